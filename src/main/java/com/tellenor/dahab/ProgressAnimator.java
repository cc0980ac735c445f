package com.tellenor.dahab;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.support.TaskRunnable;

/**
 * Splash progress bar redrawn about every 16 ms until finished, then the overlay fades out.
 */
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

    public ProgressAnimator(MainActivity provider, long start, long[] ends, float[] startScales, View view, int min, int max, TextView textView, FrameLayout frameLayout, ViewGroup receiver) {
        activity = provider;
        startTime = start;
        endTimes = ends;
        scales = startScales;
        target = view;
        minWidth = min;
        maxWidth = max;
        label = textView;
        overlay = frameLayout;
        this.parent = receiver;
    }
    @Override
    public final void run() {
        float max;
        long currentTimeMillis = System.currentTimeMillis() - startTime;
        // Progress stays at 0 for 2.2 s, then eases toward 0.9 with a 1.3 s time constant; at 3.5
        // s it is about 0.57.
        float exp = 1.0f - (float) Math.exp(-(Math.max(0.0f, (((float) currentTimeMillis) - 2200.0f) / 1000.0f) / 1.3f));
        float f = exp * 0.9f;
        long[] times = endTimes;
        // The end is latched once, at 2.6 s if the splash is ready or at 7.2 s regardless,
        // recording the value reached.
        if (times[0] < 0 && ((currentTimeMillis >= 2600 && activity.splashReady) || currentTimeMillis >= 7200)) {
            times[0] = currentTimeMillis;
            scales[0] = f;
        }
        long endTime = times[0];
        if (endTime >= 0) {
            // From the latch point the bar moves linearly to 100% over 450 ms, e.g. 0.6 reaches
            // 0.8 after 225 ms.
            max = Math.min(1.0f, ((float) (currentTimeMillis - endTime)) / 450.0f);
            float[] from = scales;
            f = from[0] + ((1.0f - from[0]) * max);
        }
        ViewGroup.LayoutParams layoutParams = target.getLayoutParams();
        layoutParams.width = Math.max(minWidth, (int) (maxWidth * f));
        target.setLayoutParams(layoutParams);
        label.setText(((int) (100.0f * f)) + "%");
        // Rescheduling stops here; the fade's end action takes over.
        if (times[0] >= 0 && currentTimeMillis - times[0] >= 450) {
            overlay.animate().alpha(0.0f).setDuration(450)
                .withEndAction(new TaskRunnable(this, parent, overlay, 22))
                .start();
            return;
        }
        overlay.postDelayed(this, 16);
    }



}
