/*
 * Turns a finger position on a BarChartView into a bar index, mirroring the right-to-left layout
 * of onDraw. When the index changes, it stores it, vibrates, notifies onSelect and redraws.
 */
package com.tellenor.dahab;

import android.view.MotionEvent;
import android.view.View;

import ui.callbacks.ProfileIdentityJob;

public final class BarTouchListener implements View.OnTouchListener {
    public final BarChartView bar;

    public BarTouchListener(BarChartView barChartView) {
        this.bar = barChartView;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        BarChartView barChartView = this.bar;
        // With no bars there is nothing to select, so the event is left to other handlers.
        if (barChartView.values.length == 0) {
            return false;
        }
        // Only down and move select; up is consumed, and other actions pass through.
        if (motionEvent.getAction() != MotionEvent.ACTION_DOWN && motionEvent.getAction() != MotionEvent.ACTION_MOVE) {
            if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                return true;
            }
            return false;
        }
        float x = motionEvent.getX();
        int length = barChartView.values.length;
        // The slot counted from the left is clamped to 0..length-1 and then flipped; with width
        // 400 and 4 bars, x 50 gives slot 0 and index 3, and an x past the right edge gives index
        // 0.
        int index = (length - 1) - ((int) Math.max(0.0f, Math.min(length - 1, x / ((float) barChartView.getWidth() / length))));
        // Dragging within the same bar repeats neither the vibration nor the callback.
        if (index != barChartView.selectedIndex) {
            barChartView.selectedIndex = index;
            RewardsUtils.vibrateTap(view);
            ProfileIdentityJob consumerAction = barChartView.onSelect;
            if (consumerAction != null) {
                consumerAction.accept(index);
            }
            barChartView.invalidate();
        }
        // Stops the parent from intercepting the rest of the gesture, so a drag stays on the
        // chart.
        view.getParent().requestDisallowInterceptTouchEvent(true);
        return true;
    }
}
