/*
 * Draws a stroked vector icon whose path is looked up by name in UiFactory.ICONS, falls back to
 * the "info" entry, and is parsed once in the constructor. Each draw reuses one Matrix and one
 * output Path, scaling and centring the grid-unit path into the view without allocating.
 */
package com.tellenor.dahab;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import java.util.HashMap;

import svg.SvgPathParser;

/** أيقونة متجهة تُرسم خطوطاً من بيانات مسار مختارة باسمها (والافتراضي "info"). */
public final class IconView extends android.view.View {
    public final Path path;
    public final Path transformedPath = new Path();
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Matrix matrix = new Matrix();

    public IconView(int color, Context context, String name) {
        super(context);
        HashMap icons = UiFactory.ICONS;
        String data = (String) icons.get(name);
        if (data == null) data = (String) icons.get("info");
        Path parsed;
        try {
            parsed = SvgPathParser.parse(data);
        } catch (Exception e) {
            // A parse failure leaves an empty path, so the view draws nothing instead of failing
            // at construction.
            parsed = new Path();
        }
        path = parsed;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setColor(color);
        setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
    }

    @Override
    public final void onDraw(Canvas canvas) {
        // المسار مصمم على شبكة 24×24؛ يُكبَّر ويُوسَّط داخل العرض.
        float scale = Math.min(getWidth(), getHeight()) / 24f;
        Matrix matrix = this.matrix;
        matrix.reset();
        matrix.setScale(scale, scale);
        matrix.postTranslate((getWidth() - 24f * scale) / 2f, (getHeight() - 24f * scale) / 2f);
        // The result goes into transformedPath, so the parsed path stays in grid units across
        // draws and resizes.
        path.transform(matrix, transformedPath);
        // The stroke is 1.75 grid units wide but never thinner than 1.4 px: at scale 0.5 it would
        // be 0.875, so it becomes 1.4.
        paint.setStrokeWidth(Math.max(1.4f, 1.75f * scale));
        canvas.drawPath(transformedPath, paint);
    }
}
