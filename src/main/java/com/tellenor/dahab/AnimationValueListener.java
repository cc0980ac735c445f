/*
 * Applies each frame of a ValueAnimator to one view. The kind fixed at construction picks what the
 * frame drives: a view's alpha, the progress field of a bar or donut chart followed by a redraw,
 * or an image's alpha.
 */
package com.tellenor.dahab;

import android.animation.ValueAnimator;
import android.view.View;

public final class AnimationValueListener implements ValueAnimator.AnimatorUpdateListener {

    public final int kind;

    public final View target;

    public AnimationValueListener(View target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator animator) {
        switch (kind) {
        case 0: {
                // The animated value is unboxed as a Float, so kinds 0 to 2 need a float animator;
                // any other type throws ClassCastException.
                float alpha = (float) animator.getAnimatedValue();
                target.setAlpha(alpha);
                return;
            }
        case 1: {
                BarChartView self = (BarChartView) target;
                self.progress = (float) animator.getAnimatedValue();
                // Setting progress alone does not repaint; invalidate makes the chart draw again
                // with the new fraction.
                self.invalidate();
                return;
            }
        case 2: {
                DonutChartView self = (DonutChartView) target;
                self.progress = (float) animator.getAnimatedValue();
                self.invalidate();
                return;
            }
        // Every kind other than 0, 1 and 2 lands here. The value is unboxed as an Integer, so this
        // kind needs an int animator.
        default:
            ((AsyncImageView) target).setImageAlpha((int) animator.getAnimatedValue());
        }
    }
}
