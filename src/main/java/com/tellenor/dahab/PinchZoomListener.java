/*
 * Pinch-zooms an ImageView by multiplying its current scale by each gesture step's factor and
 * applying the clamped result to both axes.
 */
package com.tellenor.dahab;

import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/** Pinch zoom for the full-screen image, kept between normal size and four times it. */
public final class PinchZoomListener implements ScaleGestureDetector.OnScaleGestureListener {
    public final ImageView image;

    public PinchZoomListener(ImageView image) {
        this.image = image;
    }

    @Override
    public final boolean onScale(ScaleGestureDetector detector) {
        // Example: scale 3.5 times factor 1.5 gives 5.25, clamped to 4. Reading only scaleX
        // suffices because both axes get the same value.
        float scale = Math.max(1f, Math.min(4f, image.getScaleX() * detector.getScaleFactor()));
        image.setScaleX(scale);
        image.setScaleY(scale);
        return true;
    }

    @Override
    public final boolean onScaleBegin(ScaleGestureDetector detector) {
        // Returning true makes the detector go on to deliver onScale calls for this gesture.
        return true;
    }

    @Override
    public final void onScaleEnd(ScaleGestureDetector detector) {
    }
}
