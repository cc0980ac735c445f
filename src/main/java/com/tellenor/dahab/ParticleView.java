/*
 * An animated backdrop of gold dots that drift upward and pulse in opacity. The particle arrays
 * are sized and seeded each time the view's size changes. onDraw moves every particle one step per
 * frame and asks for the next animation frame each time, so it keeps redrawing without stopping.
 */
package com.tellenor.dahab;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import java.util.Random;

public final class ParticleView extends View {
    public final Random random = new Random();
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final float density;
    public boolean ready = false;
    public int width, height, particleCount;
    public float[] xs, ys, radii, alphas, speeds, drifts;
    public int[] directions;

    public ParticleView(MainActivity activity) {
        super(activity);
        density = activity.getResources().getDisplayMetrics().density;
        paint.setColor(Color.rgb(232, 199, 90));
    }

    @Override
    public final void onSizeChanged(int w, int h, int oldw, int oldh) {
        width = w;
        height = h;
        // The count scales with area at one dot per 7000 square pixels, clamped to 70..190. For
        // example, 1080x1920 gives 296, which is capped to 190.
        particleCount = Math.max(70, Math.min(190, (w * h) / 7000));
        xs = new float[particleCount];
        ys = new float[particleCount];
        radii = new float[particleCount];
        alphas = new float[particleCount];
        speeds = new float[particleCount];
        drifts = new float[particleCount];
        directions = new int[particleCount];
        for (int i = 0; i < particleCount; i++) {
            xs[i] = random.nextFloat() * width;
            ys[i] = random.nextFloat() * height;
            // Radii and drift steps are multiplied by the display density, so dots look alike on
            // screens of different density.
            radii[i] = (0.55f + random.nextFloat() * 1.1f) * density;
            alphas[i] = 0.25f + random.nextFloat() * 0.6f;
            speeds[i] = 0.006f + random.nextFloat() * 0.02f;
            drifts[i] = (0.18f + random.nextFloat() * 0.5f) * density;
            directions[i] = random.nextBoolean() ? 1 : -1;
        }
        ready = true;
        postInvalidateOnAnimation();
    }

    @Override
    public final void onDraw(Canvas c) {
        // The arrays are null until the first size is known, so drawing waits and keeps asking for
        // frames.
        if (!ready) {
            postInvalidateOnAnimation();
            return;
        }
        for (int i = 0; i < particleCount; i++) {
            alphas[i] += speeds[i] * directions[i];
            // Direction flips once alpha leaves 0.18..0.92. A step can overshoot slightly, and the
            // clamp below absorbs that.
            if (alphas[i] > 0.92f || alphas[i] < 0.18f) directions[i] *= -1;
            ys[i] -= drifts[i];
            // A dot that rises more than 3px above the top comes back 3px below the bottom at a
            // new random x.
            if (ys[i] < -3) {
                ys[i] = height + 3;
                xs[i] = random.nextFloat() * width;
            }
            float a = Math.max(0f, Math.min(1f, alphas[i]));
            // Each dot is drawn twice: a faint halo at 2.4 times the radius with alpha up to 70,
            // then the core at alpha up to 255.
            paint.setAlpha((int) (a * 70));
            c.drawCircle(xs[i], ys[i], radii[i] * 2.4f, paint);
            paint.setAlpha((int) (a * 255));
            c.drawCircle(xs[i], ys[i], radii[i], paint);
        }
        postInvalidateOnAnimation();
    }
}
