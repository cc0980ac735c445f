/*
 * Implements pinch zoom, one-finger panning and double-tap reset on an ImageView by setting its
 * scale and translation properties. The last touch point and last tap time live in arrays supplied
 * by the creator, so that state persists between events and is shared with whoever else holds
 * those arrays.
 */
package com.tellenor.dahab;

import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

/**
 * تقريب/تحريك باللمس: كاشف القياس يتولى التقريب بإصبعين، وإصبع واحد يحرّك الصورة المكبّرة
 * ضمن حدودها، ونقرة مزدوجة تعيد الضبط.
 */
public final class ZoomTouchListener implements View.OnTouchListener {
    public final ScaleGestureDetector scaleDetector;
    public final float[] lastPoint;
    public final long[] lastTapTime;
    public final ImageView image;

    public ZoomTouchListener(ScaleGestureDetector scaleDetector, float[] lastPoint, long[] lastTapTime, ImageView image) {
        this.scaleDetector = scaleDetector;
        this.lastPoint = lastPoint;
        this.lastTapTime = lastTapTime;
        this.image = image;
    }

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        // Every event reaches the scale detector first, so pinches are tracked even for events the
        // switch also handles.
        scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastPoint[0] = event.getRawX();
                lastPoint[1] = event.getRawY();
                long now = System.currentTimeMillis();
                // Timing runs from down to down, and any down counts, including the start of a
                // drag: downs at 1000 and 1250 ms reset, but 1000 and 1350 do not.
                if (now - lastTapTime[0] < 300) {
                    image.setScaleX(1f);
                    image.setScaleY(1f);
                    image.setTranslationX(0f);
                    image.setTranslationY(0f);
                }
                lastTapTime[0] = now;
                break;
            case MotionEvent.ACTION_MOVE:
                // Panning happens only with no pinch in progress, with exactly one finger, and
                // while the horizontal scale is above 1.
                if (!scaleDetector.isInProgress() && event.getPointerCount() == 1 && image.getScaleX() > 1f) {
                    // Limits keep the scaled image covering the view: at scale 2 on a 400 px wide
                    // image, maxX = 400 × 1 / 2 = 200, so X translation stays within −200 to 200.
                    float maxX = image.getWidth() * (image.getScaleX() - 1f) / 2f;
                    float maxY = image.getHeight() * (image.getScaleY() - 1f) / 2f;
                    image.setTranslationX(Math.max(-maxX, Math.min(maxX, image.getTranslationX() + event.getRawX() - lastPoint[0])));
                    image.setTranslationY(Math.max(-maxY, Math.min(maxY, image.getTranslationY() + event.getRawY() - lastPoint[1])));
                }
                // The point updates even when no pan happens, so the first pan move after a pinch
                // does not jump by the distance moved during it.
                lastPoint[0] = event.getRawX();
                lastPoint[1] = event.getRawY();
                break;
        }
        // Returning true claims every event, so the view keeps receiving the MOVE events of each
        // gesture.
        return true;
    }
}
