package com.tellenor.dahab;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/** A solid-color bar of fixed height that stops endInset pixels short of the right
 *  edge of its bounds. */
public final class ColorBarDrawable extends Drawable {
    public final Paint paint = new Paint();
    public final int height, endInset;

    /**
     * Creates a new color bar drawable with the given data.
     */
    public ColorBarDrawable(int color, int height, int endInset) {
        // The color is fixed at construction; setAlpha and setColorFilter ignore their arguments,
        // so the paint never changes afterwards.
        paint.setColor(color);
        this.height = height;
        this.endInset = endInset;
    }

    /**
     * Renders this object onto the given canvas.
     */
    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        float left = bounds.left;
        int top = bounds.top;
        // Only the right edge is inset; with endInset 0 the bar spans the full width of the
        // bounds.
        float right = bounds.right - endInset;
        // The bar is height pixels tall from the top of the bounds, whatever the bounds' own
        // height is.
        canvas.drawRect(left, top, right, top + height, paint);
    }

    /**
     * Returns the intrinsic height of this object in pixels.
     */
    @Override
    public int getIntrinsicHeight() {
        return height;
    }

    @Override public void setAlpha(int alpha) {}
    @Override public void setColorFilter(ColorFilter f) {}

    /**
     * Returns the appropriate opacity/alpha mode for this objects content.
     */
    @Override
    public int getOpacity() {
        // Translucent because the bar need not cover all of its bounds.
        return PixelFormat.TRANSLUCENT;
    }
}
