/*
 * Looks up icon path data by name in UiFactory.icons and parses it once in the constructor. Each
 * draw scales the path from the 24-unit grid to the current bounds and strokes it with round caps
 * and joins. Unknown names fall back to the "info" entry, and a parse exception leaves an empty
 * path, so the icon draws nothing instead of throwing.
 */
package com.tellenor.dahab;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/** أيقونة متجهية من مسار بمقياس 24، تُرسم خطاً بلون واحد. */
public final class PathIconDrawable extends Drawable {
    public final Path path;
    /**
     * Reused as the transform target so draw() does not allocate a new Path each time.
     */
    public final Path scaledPath = new Path();
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final int size;

    public PathIconDrawable(String name, int color, int sizePx) {
        String data = (String) UiFactory.icons.get(name);
        if (data == null) data = (String) UiFactory.icons.get("info");
        Path parsed;
        try { parsed = svg.SvgPathParser.parse(data); } catch (Exception ignored) { parsed = new Path(); }
        path = parsed;
        size = sizePx;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setColor(color);
        // Starting bounds match the requested size, so the icon draws at that size even if the
        // host never sets bounds.
        setBounds(0, 0, sizePx, sizePx);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        // Uses the smaller side so non-square bounds keep the shape's proportions: 48x36 bounds
        // give scale 1.5 and stroke max(1.4, 2.625) = 2.625.
        float scale = Math.min(b.width(), b.height()) / 24f;
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        // Scales first and then shifts to the bounds origin, so the offset stays in pixels and is
        // not multiplied by the scale.
        matrix.postTranslate(b.left, b.top);
        path.transform(matrix, scaledPath);
        paint.setStrokeWidth(Math.max(1.4f, scale * 1.75f)); // سماكة تتبع المقياس بحد أدنى 1.4
        canvas.drawPath(scaledPath, paint);
    }

    @Override
    public void setAlpha(int alpha) { paint.setAlpha(alpha); }

    @Override
    public void setColorFilter(ColorFilter filter) { paint.setColorFilter(filter); }

    /**
     * Reported as translucent because only stroked lines are painted and the rest of the bounds
     * stays transparent.
     */
    @Override
    public int getOpacity() { return PixelFormat.TRANSLUCENT; }

    @Override
    public int getIntrinsicWidth() { return size; }

    @Override
    public int getIntrinsicHeight() { return size; }
}
