package com.tellenor.dahab;

import android.graphics.Outline;
import android.view.View;
import android.view.ViewOutlineProvider;

/** Clips a view to a circle or to rounded corners of the given radius in pixels. */
public final class RoundedOutlineProvider extends ViewOutlineProvider {
    public final boolean circle;
    public final int radius;

    public RoundedOutlineProvider(boolean circle, int radius) {
        // True gives an oval over the whole view, false gives a rounded rectangle.
        this.circle = circle;
        this.radius = radius;
    }

    @Override
    public final void getOutline(View view, Outline outline) {
        if (circle) {
            // The oval spans the view's full bounds, so it is a circle only when width equals
            // height.
            outline.setOval(0, 0, view.getWidth(), view.getHeight());
        } else {
            // The radius is used as pixels, with no dp conversion.
            outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), radius);
        }
    }
}
