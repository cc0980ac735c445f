/*
 * Drives a splash progress bar frame by frame, reposting itself every 16 ms on the overlay until
 * the bar completes and the overlay fades. The one-element arrays carry state between frames:
 * endTimes[0] stays negative until the finish moment is recorded, and scales[0] keeps the progress
 * at that moment.
 */
package com.tellenor.dahab;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.support.TaskRunnable;

public final class ProgressAnimator implements Runnable {
    public final MainActivity activity;
    public final long startTime;
    public final long[] endTimes;
    public final float[] scales;
    public final View target;
    public final int minWidth;
    public final int maxWidth;
    public final TextView label;
    public final FrameLayout overlay;
    public final ViewGroup parent;

    public ProgressAnimator(MainActivity activity, long startTime, long[] endTimes, float[] scales, View target, int minWidth, int maxWidth, TextView label, FrameLayout overlay, ViewGroup parent) {
        this.activity = activity;
        this.startTime = startTime;
        this.endTimes = endTimes;
        this.scales = scales;
        this.target = target;
        this.minWidth = minWidth;
        this.maxWidth = maxWidth;
        this.label = label;
        this.overlay = overlay;
        this.parent = parent;
    }
    @Override
    public final void run() {
        float tailProgress;
        long elapsed = System.currentTimeMillis() - startTime;
        // Progress stays 0 for the first 2200 ms, then approaches 0.9. At 3500 ms the exponent is
        // -1, giving 0.632 times 0.9, shown as 56%.
        float eased = 1.0f - (float) Math.exp(-(Math.max(0.0f, (((float) elapsed) - 2200.0f) / 1000.0f) / 1.3f));
        float progress = eased * 0.9f;
        // Finishes once splashReady is set after 2600 ms, or at 7200 ms regardless, where progress
        // is already about 0.88.
        if (endTimes[0] < 0 && ((elapsed >= 2600 && activity.splashReady) || elapsed >= 7200)) {
            endTimes[0] = elapsed;
            scales[0] = progress;
        }
        long endTime = endTimes[0];
        if (endTime >= 0) {
            // From the recorded point the bar climbs linearly to 1.0 over 450 ms, then the overlay
            // fades for another 450 ms instead of reposting.
            tailProgress = Math.min(1.0f, ((float) (elapsed - endTime)) / 450.0f);
            progress = scales[0] + ((1.0f - scales[0]) * tailProgress);
        }
        ViewGroup.LayoutParams layoutParams = target.getLayoutParams();
        layoutParams.width = Math.max(minWidth, (int) (maxWidth * progress));
        target.setLayoutParams(layoutParams);
        label.setText(((int) (100.0f * progress)) + "%");
        if (endTimes[0] >= 0 && elapsed - endTimes[0] >= 450) {
            overlay.animate().alpha(0.0f).setDuration(450)
                .withEndAction(new TaskRunnable(this, parent, overlay, 22))
                .start();
            return;
        }
        overlay.postDelayed(this, 16);
    }
}
