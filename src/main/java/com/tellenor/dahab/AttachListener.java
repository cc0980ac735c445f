/*
 * Ties a ValueAnimator to a view's window attachment: the animator starts when the view attaches
 * and is cancelled when it detaches.
 */
package com.tellenor.dahab;

import android.animation.ValueAnimator;
import android.view.View;

public final class AttachListener implements View.OnAttachStateChangeListener {
    public final ValueAnimator animator;

    public AttachListener(ValueAnimator animator) {
        this.animator = animator;
    }

    @Override
    public final void onViewAttachedToWindow(View view) {
        animator.start();
    }

    @Override
    public final void onViewDetachedFromWindow(View view) {
        animator.cancel();
    }
}
