package com.tellenor.dahab;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.View;

import java.util.ArrayList;

/** Reusable donut / ring chart. Draws colored arc segments around a faint track with a
 *  thick stroke, and centers a big bold value + a smaller label — no chart library
 *  needed. Entries that are zero are skipped; an empty dataset shows only the track. */
public final class DonutChartView extends View {
    public final ArrayList<TimedText> segments = new ArrayList<>();
  public String centerText = "", subtitle = "";
  public float progress = 0f;      // 0–1: how much of the ring is revealed
    public final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint titlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint subtitlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final RectF arcBounds = new RectF();

    /**
     * Creates a new donut chart view with the given context.
     */
    public DonutChartView(Context context) {
        super(context);
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setColor(Color.argb(16, 255, 255, 255));
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeCap(Paint.Cap.BUTT);
        titlePaint.setColor(UiHelper.colorTextPrimary);
        titlePaint.setTypeface(Typeface.DEFAULT_BOLD);
        titlePaint.setTextAlign(Paint.Align.CENTER);
        subtitlePaint.setColor(UiHelper.colorTextSecondary);
        subtitlePaint.setTypeface(Typeface.DEFAULT_BOLD);
        subtitlePaint.setTextAlign(Paint.Align.CENTER);
        setContentDescription("مخطط دائري");
    }

    /**
     * Renders this object onto the given canvas.
     */
    @Override
    public void onDraw(Canvas canvas) {
        int w = getWidth(), h = getHeight();
        // The ring fits the smaller side. For a 200x300 view: size 200, stroke 26, inset 15, so the
        // arc box is 170 square.
        float size = Math.min(w, h), stroke = size * 0.13f, inset = stroke / 2f + 2f;
        // Centers the square in the view along its longer side.
        float left = (w - size) / 2f, top = (h - size) / 2f;
        arcBounds.set(left + inset, top + inset, left + size - inset, top + size - inset);
        trackPaint.setStrokeWidth(stroke);
        progressPaint.setStrokeWidth(stroke);
        // the empty track, always full circle
        canvas.drawArc(arcBounds, 0f, 360f, false, trackPaint);
        // colored segments swept in proportion to their values, clipped by `progress`.
        // A small gap is inserted between segments so they read as separate slices; every
        // segment keeps at least 0.6° so tiny values still show, and the gap is dropped
        // entirely on a single-segment ring.
        long total = 0;
        int nonZero = 0;
        // delayMillis is used as the segment value and kind as its color; negative values lower the
        // total but are never drawn.
        for (TimedText s : segments) { total += s.delayMillis; if (s.delayMillis > 0) nonZero++; }
        if (total > 0) {
            // start -90 puts the first segment at twelve o'clock, and budget is the end angle reached
            // at this progress, also measured from twelve o'clock.
            float segGap = nonZero > 1 ? 2.2f : 0f, start = -90f, budget = 360f * progress;
            for (TimedText s : segments) {
                if (s.delayMillis <= 0) continue;
                float sweep = 360f * s.delayMillis / total;
                float segStart = segGap / 2f + start;
                // Clamps the segment's end to -90 + budget. Example: two segments of 30 and 70 at progress
                // 0.5 give a budget of 180; the first sweeps 108, starts at -88.9 and draws 105.8; the
                // second would start at 20.1 but is cut at 90, so it draws 69.9.
                float drawn = Math.min(Math.max(0.6f, sweep - segGap) + segStart, budget - 90f) - segStart;
                // Segments lying fully past the budget come out zero or negative and are skipped.
                if (drawn > 0f) {
                    progressPaint.setColor(s.kind);
                    canvas.drawArc(arcBounds, segStart, drawn, false, progressPaint);
                }
                // Advances by the full sweep, gap included, so the gaps add up to exactly 360.
                start += sweep;
            }
        }
        // center labels — scale the numeral down for longer value strings so it never spills
        // outside the inner ring.
        float titleSize = size * (centerText.length() > 6 ? 0.15f : 0.19f);
        titlePaint.setTextSize(titleSize);
        subtitlePaint.setTextSize(size * 0.085f);
        float cx = w / 2f, cy = h / 2f;
        // The 0.22 text-size offset moves the baseline down so the numeral sits roughly centered on
        // cy.
        canvas.drawText(centerText, cx, cy + titlePaint.getTextSize() * 0.22f, titlePaint);
        if (!subtitle.isEmpty())
            canvas.drawText(subtitle, cx, cy + titlePaint.getTextSize() * 0.22f + subtitlePaint.getTextSize() * 1.5f, subtitlePaint);
    }
}
