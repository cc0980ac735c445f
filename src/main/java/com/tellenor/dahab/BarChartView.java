/*
 * A custom view that draws values as rounded vertical bars, with index 0 at the right edge, scaled
 * against the largest value and an animation factor. BarTouchListener, attached in the
 * constructor, maps touches back to indexes, updates selectedIndex and reports it through
 * onSelect.
 */
package com.tellenor.dahab;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import ui.callbacks.ProfileIdentityJob;

public final class BarChartView extends View {
    /**
     * Starts empty; onDraw draws nothing while the array has no entries.
     */
    public long[] values;
    public int selectedIndex;
    public final int barColor;
    public final Paint barPaint;
    public final Paint basePaint;
    public final RectF barRect;
    /**
     * Multiplies the height of each positive bar; at its initial 0, every positive bar draws at
     * the 5px floor.
     */
    public float progress;
    public ProfileIdentityJob onSelect;

    public BarChartView(Activity activity, int barColor) {
        super(activity);
        values = new long[0];
        selectedIndex = -1;
        progress = 0.0f;
        Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.barPaint = barPaint;
        Paint barPaint2 = new Paint();
        this.basePaint = barPaint2;
        RectF barRect = new RectF();
        this.barRect = barRect;
        this.barColor = barColor;
        // Faint white with alpha 26, used for the 1.5px baseline strip.
        barPaint2.setColor(Color.argb(26, 255, 255, 255));
        setOnTouchListener(new BarTouchListener(this));
    }

    @Override
    public final void onDraw(Canvas canvas) {
        int idx;
        float cx;
        long n2;
        float barH;
        float left;
        float top;
        float right;
        long[] arr = this.values;
        int size = arr.length;
        if (size == 0) {
            return;
        }
        // Starting at 1 keeps the divisor positive when every value is zero or negative.
        long max = 1L;
        for (long v : arr) {
            max = Math.max(max, v);
        }
        float baseline = (getHeight() - 2);
        // Each bar gets an equal slot; for example, width 400 and 4 values give pitch 100, bar
        // width 62, half width 31 and corner radius 8.
        float pitch = (float) getWidth() / size;
        float barW = pitch * 0.62f;
        float halfW = barW / 2.0f;
        float radius = Math.min(halfW, 8.0f);
        for (idx = 0; idx < size; ++idx) {
            // Bars are placed right to left: with pitch 100 on width 400, idx 0 centers at 350 and
            // idx 3 at 50.
            cx = getWidth() - (idx + 0.5f) * pitch;
            n2 = values[idx];
            // Non-positive values get a 3px stub; otherwise value 50, max 100, baseline 100 and
            // progress 1 give a height of 50, and a height is never under 5.
            barH = n2 <= 0L ? 3.0f : Math.max(5.0f, (float) n2 * baseline / (float) max * progress);
            left = cx - halfW;
            top = baseline - barH;
            right = cx + halfW;
            barRect.set(left, top, right, baseline);
            // Bars with non-positive values use the faint base color, the selected bar uses full
            // barColor, and the rest use barColor passed through withAlpha with 0x8C.
            int color = values[idx] <= 0L ? Color.argb(26, 255, 255, 255) : (idx == selectedIndex ? barColor : UiHelper.withAlpha(barColor, 0x8C));
            barPaint.setColor(color);
            canvas.drawRoundRect(barRect, radius, radius, barPaint);
        }
        canvas.drawRect(0.0f, baseline, (float) getWidth(), baseline + 1.5f, basePaint);
    }
}
