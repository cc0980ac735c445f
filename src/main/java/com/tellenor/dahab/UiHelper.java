package com.tellenor.dahab;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Space;
import android.widget.TextView;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * The app's UI toolkit: colours, sizes, number formats and the views that every screen is
 * built from in code. UiFactory and Ui are the same toolkit under the names other files use.
 */
public class UiHelper {
    /**
     * Opaque ARGB colours, apart from the two border colours, which carry their own alpha; tints
     * are made from these with withAlpha.
     */
    public static final int colorBackground = 0xFF0E1014;
    public static final int colorCard = 0xFF1A1D24;
    public static final int colorSurface = 0xFF242832;
    public static final int colorGold = 0xFFD4A537;
    public static final int colorGoldBorder = 0x66D4A537;
    public static final int colorWhiteBorder = 0x1FFFFFFF;
    public static final int colorOnGold = 0xFF1A1300;
    public static final int colorTextPrimary = 0xFFF5F5F5;
    public static final int colorTextSecondary = 0xFFB8BCC6;
    public static final int colorTextMuted = 0xFF80858F;
    public static final int colorSubtle = 0xFF6B7080;
    public static final int colorRed = 0xFFE5484D;
    public static final int colorGreen = 0xFF3DBE7A;
    public static final int colorBlue = 0xFF4C8DF6;
    public static final int colorOrange = 0xFFF2994A;
    public static final int colorPink = 0xFFE86AA6;
    public static final int colorTeal = 0xFF2BB8A8;

    /**
     * Used only for month names; the digits it produces are turned back into 0–9 after formatting.
     */
    public static final Locale arabicLocale = new Locale("ar");

    /** Icon name → path data on a 24-unit square, drawn as strokes by IconView and PathIconDrawable. */
    public static final HashMap<String, String> ICONS = new HashMap<>();
    /** The same map under the spelling PathIconDrawable reads. */
    public static final HashMap<String, String> icons = ICONS;

    static {
        // Names and paths alternate, so the array must have even length; a lone trailing name
        // would throw while the class initialises, and every member of the toolkit would then
        // fail.
        String[] pairs = {
            "info", "M3 12a9 9 0 1 0 18 0a9 9 0 1 0 -18 0M12 11v6M12 7.5v0.5",
            "warning", "M12 3L22 20H2zM12 9v5M12 17v0.5",
            "wifiOff", "M2 8.5a15 15 0 0 1 20 0M5 12a10 10 0 0 1 14 0M8.5 15.5a5 5 0 0 1 7 0M12 19v0.5M3 3l18 18",
            "chat", "M4 5h16v11H9l-5 4z",
            "doc", "M6 2h8l4 4v16H6zM14 2v4h4M9 12h6M9 16h6",
            "store", "M3 9l2-5h14l2 5zM5 9v11h14V9M10 20v-6h4v6",
            "calendar", "M4 5h16v15H4zM4 10h16M8 3v4M16 3v4",
            "star", "M12 3l2.8 5.8 6.2 0.9-4.5 4.4 1.1 6.2-5.6-3-5.6 3 1.1-6.2L3 9.7l6.2-0.9z",
            "user", "M8 8a4 4 0 1 0 8 0a4 4 0 1 0 -8 0M4 21a8 8 0 0 1 16 0",
            "users", "M5 8a3 3 0 1 0 6 0a3 3 0 1 0 -6 0M2 20a6 6 0 0 1 12 0M15 5a3 3 0 0 1 0 6M17 14a6 6 0 0 1 5 6",
            "wallet", "M3 6h18v14H3zM3 6l13-3v3M16 13h2",
            "gift", "M3 8h18v4H3zM5 12v9h14v-9M12 8v13M12 8L8 4M12 8l4-4",
            "lock", "M5 11h14v10H5zM8 11V7a4 4 0 0 1 8 0v4",
            "receipt", "M5 2h14v20l-3-2-2 2-2-2-2 2-2-2-3 2zM9 7h6M9 11h6M9 15h4",
            "bars", "M4 20h16M7 20v-6M12 20V8M17 20V10",
            "camera", "M3 7h4l2-3h6l2 3h4v13H3zM8 13a4 4 0 1 0 8 0a4 4 0 1 0 -8 0",
            "image", "M3 4h18v16H3zM3 16l5-5 4 4 3-3 6 6M14 9a1.5 1.5 0 1 0 3 0a1.5 1.5 0 1 0 -3 0",
            "phone", "M5 3h4l2 5-3 2a11 11 0 0 0 6 6l2-3 5 2v4a2 2 0 0 1-2 2A17 17 0 0 1 3 5a2 2 0 0 1 2-2z",
            "refresh", "M20 12a8 8 0 1 1-2.3-5.7M20 4v5h-5",
            "checkCircle", "M3 12a9 9 0 1 0 18 0a9 9 0 1 0 -18 0M8 12l3 3 5-6",
            "chevron", "M9 6l6 6-6 6",
        };
        // A repeated name overwrites the earlier entry, so the later path wins.
        for (int i = 0; i < pairs.length; i += 2) ICONS.put(pairs[i], pairs[i + 1]);
    }

    /**
     * Rounds to the nearest pixel: 16 dp at density 2.75 gives 44 px. Very small values at low
     * density can round to 0, which is why stroke and divider widths are clamped to at least 1.
     */
    public static int dp(Context context, float value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    /** The colour with its alpha replaced (0–255). */
    public static int withAlpha(int color, int alpha) {
        // The alpha must be 0–255; higher bits are shifted out of the int. Example:
        // withAlpha(colorGold, 48) gives 0x30D4A537.
        return (color & 0x00FFFFFF) | (alpha << 24);
    }

    /** Grouped number with Western digits, as every amount and count is shown. */
    public static String formatNumber(long value) {
        // Locale.US fixes Western digits and comma grouping whatever the device locale: 1234567
        // becomes "1,234,567".
        return NumberFormat.getIntegerInstance(Locale.US).format(value);
    }

    /** Day and Arabic month name, digits kept Western like every other number. */
    public static String formatDate(long millis) {
        // A new SimpleDateFormat each call, because one instance must not be shared across
        // threads.
        return toWesternDigits(new SimpleDateFormat("d MMMM yyyy", arabicLocale).format(new Date(millis)));
    }

    public static String formatDateTime(long millis) {
        // The Arabic comma separates the date from the 24-hour time.
        return toWesternDigits(new SimpleDateFormat("d MMMM yyyy، HH:mm", arabicLocale).format(new Date(millis)));
    }

    /** Arabic-Indic and Persian digits, as Arabic keyboards and the ar locale write them, become 0–9. */
    public static String toWesternDigits(String text) {
        // Null gives an empty string rather than "null".
        if (text == null) return "";
        StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Each block is ten consecutive code points, so the offset maps U+0663 to '3'; every
            // other character passes unchanged.
            if (c >= '\u0660' && c <= '\u0669') c = (char) ('0' + c - '\u0660');
            else if (c >= '\u06F0' && c <= '\u06F9') c = (char) ('0' + c - '\u06F0');
            out.append(c);
        }
        return out.toString();
    }

    public static LinearLayout createVerticalLayout(Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    public static LinearLayout createHorizontalLayout(Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        // Children are centred vertically; createGrid overrides this with TOP so cells of
        // different heights line up at their tops.
        layout.setGravity(Gravity.CENTER_VERTICAL);
        return layout;
    }

    public static LinearLayout createCardLayout(Context context) {
        LinearLayout card = createVerticalLayout(context);
        int pad = dp(context, 16);
        card.setPadding(pad, pad, pad, pad);
        card.setBackground(createRoundedDrawable(context, colorCard, 16));
        return card;
    }

    /** A card washed in the given colour, for states that need to stand out (goals met, due today). */
    public static LinearLayout createTintedCard(Context context, int color) {
        LinearLayout card = createCardLayout(context);
        // Keeps the card's 16 dp padding and swaps only the background: fill at alpha 26 and
        // border at alpha 90 of the same colour.
        card.setBackground(createStrokedDrawable(context, withAlpha(color, 26), withAlpha(color, 90), 16));
        return card;
    }

    /** A card whose rows are separated by thin lines. */
    public static LinearLayout createDividedList(Context context) {
        LinearLayout list = createVerticalLayout(context);
        list.setBackground(createStrokedDrawable(context, colorCard, colorWhiteBorder, 16));
        GradientDrawable line = new GradientDrawable();
        line.setColor(colorWhiteBorder);
        // The divider needs an intrinsic height to be drawn; at least one pixel, even where 1 dp
        // rounds to 0.
        line.setSize(1, Math.max(1, dp(context, 1)));
        list.setDividerDrawable(line);
        // Lines go only between rows: a list with one row shows none.
        list.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
        // The params sit on the list itself, so a parent that adds it without params keeps these
        // margins.
        list.setLayoutParams(createMarginParams(context, 6, 6));
        return list;
    }

    public static HorizontalScrollView createHorizontalScroll(Context context, View child) {
        HorizontalScrollView scroll = new HorizontalScrollView(context);
        scroll.setHorizontalScrollBarEnabled(false);
        scroll.addView(child);
        scroll.setLayoutParams(createMarginParams(context, 4, 4));
        return scroll;
    }

    /** Two cells a row; an odd last cell keeps half the width. */
    public static LinearLayout createGrid(Context context, View... cells) {
        LinearLayout grid = createVerticalLayout(context);
        // Cells are taken in pairs: 5 cells give 3 rows, the last holding one cell and a Space. No
        // cells give an empty layout.
        for (int i = 0; i < cells.length; i += 2) {
            LinearLayout row = createHorizontalLayout(context);
            row.setGravity(Gravity.TOP);
            row.addView(cells[i], createCellParams(context, 4));
            // The Space takes the second equal share, so an odd last cell stays half width. A view
            // can have only one parent, so no cell may already be attached elsewhere.
            row.addView(i + 1 < cells.length ? cells[i + 1] : new Space(context), createCellParams(context, 4));
            grid.addView(row);
        }
        return grid;
    }

    /** Full width, with the given top and bottom margins in dp. */
    public static LinearLayout.LayoutParams createMarginParams(Context context, int topDp, int bottomDp) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        params.setMargins(0, dp(context, topDp), 0, dp(context, bottomDp));
        return params;
    }

    /** An equal share of a row, with the given margin in dp on every side. */
    public static LinearLayout.LayoutParams createCellParams(Context context, int marginDp) {
        // Zero width with weight 1 splits the row equally, whatever each cell's content measures.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f);
        int m = dp(context, marginDp);
        params.setMargins(m, m, m, m);
        return params;
    }

    public static TextView createTextView(Context context, String text, int sp, int color, boolean bold) {
        TextView view = new TextView(context);
        view.setText(text);
        // The size is read as sp.
        view.setTextSize(sp);
        view.setTextColor(color);
        view.setTypeface(Typeface.DEFAULT, bold ? Typeface.BOLD : Typeface.NORMAL);
        // Text is laid out right to left for Arabic, whatever the device's direction.
        view.setTextDirection(View.TEXT_DIRECTION_RTL);
        return view;
    }

    public static TextView createSmallText(Context context, String text) {
        return createTextView(context, text, 13, colorTextSecondary, false);
    }

    public static TextView createCaption(Context context, String text) {
        return createTextView(context, text, 12, colorTextMuted, false);
    }

    /** A small pill in the given colour. */
    public static TextView createBadge(int color, Context context, String text) {
        TextView badge = createTextView(context, text, 11, color, true);
        badge.setPadding(dp(context, 8), dp(context, 2), dp(context, 8), dp(context, 2));
        // A 999 dp radius rounds the ends fully at any height, giving a pill.
        badge.setBackground(createRoundedDrawable(context, withAlpha(color, 38), 999));
        return badge;
    }

    /** Style 0 is the filled gold button, any other style the outlined one; the icon sits before the label. */
    public static TextView createButton(Context context, String label, String icon, int style) {
        int textColor = style == 0 ? colorOnGold : colorGold;
        TextView button = createTextView(context, label, 15, textColor, true);
        button.setGravity(Gravity.CENTER);
        int pad = dp(context, 12);
        button.setPadding(pad, pad, pad, pad);
        GradientDrawable shape = createRoundedDrawable(context, style == 0 ? colorGold : colorCard, 12);
        if (style != 0) {
            shape.setStroke(dp(context, 1), colorGoldBorder);
        }
        button.setBackground(shape);
        // No listener is set here; callers attach their own, as createEmptyState does.
        button.setClickable(true);
        if (icon != null) {
            // The icon sits on the start side and takes the label's colour, so it matches both
            // styles.
            button.setCompoundDrawablesRelative(new PathIconDrawable(icon, textColor, dp(context, 18)), null, null, null);
            button.setCompoundDrawablePadding(dp(context, 8));
        }
        return button;
    }

    public static TextView createTextButton(Context context, String label, Runnable action) {
        TextView button = createTextView(context, label, 14, colorGold, true);
        button.setPadding(dp(context, 10), dp(context, 8), dp(context, 10), dp(context, 8));
        button.setOnClickListener(new RunnableClickListener(action, 0));
        return button;
    }

    /** A pill that shows whether its option is the chosen one; the action re-renders the row. */
    public static TextView createChip(Context context, String label, boolean selected, Runnable action) {
        // The chip keeps no state of its own; a change of selection shows only once the action
        // rebuilds the chips.
        TextView chip = createTextView(context, label, 13, selected ? colorOnGold : colorTextSecondary, true);
        chip.setPadding(dp(context, 14), dp(context, 7), dp(context, 14), dp(context, 7));
        chip.setBackground(selected ? createRoundedDrawable(context, colorGold, 999)
                : createStrokedDrawable(context, colorCard, colorWhiteBorder, 999));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        // The end margin spaces chips in a row, and follows layout direction.
        params.setMarginEnd(dp(context, 6));
        chip.setLayoutParams(params);
        chip.setOnClickListener(new RunnableClickListener(action, 1));
        return chip;
    }

    /** Equal options in one bar; a tap on another option reports its index to the action. */
    public static LinearLayout createSegmentedControl(Context context, String[] labels, int selected, IntAction action) {
        LinearLayout bar = createHorizontalLayout(context);
        int pad = dp(context, 3);
        bar.setPadding(pad, pad, pad, pad);
        bar.setBackground(createStrokedDrawable(context, colorCard, colorWhiteBorder, 12));
        for (int i = 0; i < labels.length; i++) {
            TextView option = createTextView(context, labels[i], 13, colorTextSecondary, true);
            option.setGravity(Gravity.CENTER);
            option.setPadding(0, dp(context, 8), 0, dp(context, 8));
            // Equal weights give every option the same width, whatever its label length.
            bar.addView(option, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));
        }
        // Must run after the options are added, because it walks the bar's children.
        selectSegment(bar, selected, action);
        bar.setLayoutParams(new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        return bar;
    }

    /** Highlights the picked option and re-arms every option with it, so each option can be chosen again. */
    public static void selectSegment(LinearLayout bar, int selected, IntAction action) {
        for (int i = 0; i < bar.getChildCount(); i++) {
            // The bar must hold only TextViews; this cast covers every child. A selected index
            // outside the range leaves no option highlighted.
            TextView option = (TextView) bar.getChildAt(i);
            option.setTextColor(i == selected ? colorOnGold : colorTextSecondary);
            option.setBackground(i == selected ? createRoundedDrawable(bar.getContext(), colorGold, 10) : null);
            // Every pass installs fresh listeners that carry the new selection, which is how a
            // later tap knows what is current.
            option.setOnClickListener(new SelectionClickListener(i, selected, index -> {
                // The bar is repainted before the action runs, so the highlight is already current
                // when the action reacts.
                selectSegment(bar, index, action);
                action.accept(index);
            }));
        }
    }

    /** Section title with an optional subtitle and an optional text action at the end. */
    public static LinearLayout createHeader(Context context, String title, String subtitle, String action, Runnable onAction) {
        LinearLayout row = createHorizontalLayout(context);
        LinearLayout texts = createVerticalLayout(context);
        texts.addView(createTextView(context, title, 18, colorTextPrimary, true));
        // A null subtitle is skipped, but an empty one still adds an empty line.
        if (subtitle != null) texts.addView(createSmallText(context, subtitle));
        row.addView(texts, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));
        // The action button appears only when both a label and a callback are given.
        if (action != null && onAction != null) row.addView(createTextButton(context, action, onAction));
        if ("رجوع".equals(action) && context instanceof MainActivity) {
            // A screen's "رجوع" and the back key go the same way: both run its backAction.
            ((MainActivity) context).backAction = onAction;
            // Child 1 is the text button added above, after the titles at index 0; this listener
            // replaces the one createTextButton set.
            row.getChildAt(1).setOnClickListener(new MainActivityClickListener((MainActivity) context, 11));
        }
        row.setLayoutParams(createMarginParams(context, 14, 6));
        return row;
    }

    /** A card's first line: icon, title and an optional view at the end. */
    public static LinearLayout createRowHeader(Context context, String icon, String title, View trailing) {
        LinearLayout row = createHorizontalLayout(context);
        row.addView(createIcon(context, icon, colorGold, 20));
        TextView text = createTextView(context, title, 16, colorTextPrimary, true);
        text.setPadding(dp(context, 8), 0, dp(context, 8), 0);
        row.addView(text, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));
        if (trailing != null) row.addView(trailing);
        // The bottom padding separates the header from the card's body.
        row.setPadding(0, 0, 0, dp(context, 10));
        return row;
    }

    /**
     * A row: tinted icon, title over subtitle, then an optional value and badge at the end. With an
     * action the whole row is tappable.
     */
    public static LinearLayout createListItem(Context context, String icon, int color, String title, String subtitle,
            String value, String badge, int badgeColor, Runnable action) {
        LinearLayout row = createHorizontalLayout(context);
        int pad = dp(context, 14);
        row.setPadding(pad, dp(context, 12), pad, dp(context, 12));
        FrameLayout iconBox = new FrameLayout(context);
        iconBox.setBackground(createRoundedDrawable(context, withAlpha(color, 31), 12));
        // A 20 dp icon centred in a 40 dp tinted box.
        iconBox.addView(createIcon(context, icon, color, 20), new FrameLayout.LayoutParams(dp(context, 20), dp(context, 20), Gravity.CENTER));
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(dp(context, 40), dp(context, 40));
        iconParams.setMarginEnd(dp(context, 12));
        row.addView(iconBox, iconParams);
        LinearLayout texts = createVerticalLayout(context);
        texts.addView(createTextView(context, title, 15, colorTextPrimary, true));
        // A null or empty subtitle is left out, leaving the title alone beside the icon.
        if (subtitle != null && !subtitle.isEmpty()) texts.addView(createCaption(context, subtitle));
        row.addView(texts, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));
        if (value != null) row.addView(createTextView(context, value, 14, colorGold, true));
        if (badge != null) row.addView(createBadge(badgeColor, context, badge));
        if (action != null) {
            // Only tappable rows get a ripple. The transparent content keeps the row unfilled, and
            // radius 0 keeps the ripple square.
            row.setBackground(createRipple(context, new ColorDrawable(Color.TRANSPARENT), 0));
            row.setOnClickListener(new RunnableClickListener(action, 3));
        }
        return row;
    }

    /** A number on a card with its label, an optional hint and an optional accent colour for the number. */
    public static LinearLayout createStatCard(Context context, String label, String value, String hint, int accent) {
        LinearLayout card = createCardLayout(context);
        card.addView(createCaption(context, label));
        // An accent of 0 means the default text colour, so fully transparent black cannot be used
        // as an accent.
        card.addView(createTextView(context, value, 22, accent != 0 ? accent : colorTextPrimary, true));
        if (hint != null) card.addView(createCaption(context, hint));
        return card;
    }

    /** A donut of the items (value = delayMillis, colour = kind) with a legend and a note under it. */
    public static LinearLayout createBreakdownCard(Context context, String icon, String title, ArrayList<TimedText> items,
            String centerValue, String centerLabel, String note) {
        LinearLayout card = createCardLayout(context);
        card.addView(createRowHeader(context, icon, title, null));
        LinearLayout body = createHorizontalLayout(context);
        DonutChartView donut = new DonutChartView(context);
        // The donut and the legend read the same items: kind is the colour and delayMillis the
        // value.
        donut.segments.addAll(items);
        donut.centerText = centerValue;
        donut.subtitle = centerLabel;
        // The ring is revealed over 700 ms, as the bar chart's days are.
        android.animation.ValueAnimator reveal = android.animation.ValueAnimator.ofFloat(0f, 1f);
        reveal.setDuration(700);
        reveal.addUpdateListener(new AnimationValueListener(donut, 2));
        // Starts as soon as the card is built, not when it is attached.
        reveal.start();
        body.addView(donut, new LinearLayout.LayoutParams(dp(context, 120), dp(context, 120)));
        LinearLayout legend = createVerticalLayout(context);
        legend.setPadding(dp(context, 14), 0, 0, 0);
        for (TimedText item : items) {
            LinearLayout line = createHorizontalLayout(context);
            View dot = new View(context);
            dot.setBackground(createRoundedDrawable(context, item.kind, 999));
            LinearLayout.LayoutParams dotParams = new LinearLayout.LayoutParams(dp(context, 10), dp(context, 10));
            dotParams.setMarginEnd(dp(context, 8));
            line.addView(dot, dotParams);
            // The label and the grouped value, e.g. "x · 1,200" for delayMillis 1200.
            line.addView(createSmallText(context, item.text + " · " + formatNumber(item.delayMillis)));
            line.setPadding(0, dp(context, 3), 0, dp(context, 3));
            legend.addView(line);
        }
        body.addView(legend, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));
        card.addView(body);
        // A null or empty note is left out.
        if (note != null && !note.isEmpty()) {
            TextView noteView = createCaption(context, note);
            noteView.setPadding(0, dp(context, 10), 0, 0);
            card.addView(noteView);
        }
        return card;
    }

    /** Centred icon, title and message for an empty list or a failed load, with an optional action button. */
    public static LinearLayout createEmptyState(Context context, String icon, String title, String message,
            String action, Runnable onAction) {
        LinearLayout box = createCardLayout(context);
        box.setGravity(Gravity.CENTER_HORIZONTAL);
        box.addView(createIcon(context, icon, colorTextMuted, 40));
        TextView titleView = createTextView(context, title, 16, colorTextPrimary, true);
        titleView.setGravity(Gravity.CENTER);
        titleView.setPadding(0, dp(context, 10), 0, dp(context, 4));
        box.addView(titleView);
        if (message != null) {
            TextView messageView = createSmallText(context, message);
            messageView.setGravity(Gravity.CENTER);
            box.addView(messageView);
        }
        if (action != null && onAction != null) {
            // Style 1 is the outlined button, with no icon.
            TextView button = createButton(context, action, null, 1);
            // createButton sets no listener, so the action is attached here.
            button.setOnClickListener(new RunnableClickListener(onAction, 0));
            box.addView(button, createMarginParams(context, 12, 0));
        }
        return box;
    }

    /** A placeholder block of the given height shown while content loads. */
    public static View createShimmer(Context context, int heightDp, int radiusDp) {
        View block = new View(context);
        block.setBackground(createRoundedDrawable(context, colorSurface, radiusDp));
        LinearLayout.LayoutParams params = createMarginParams(context, 6, 6);
        // The given height replaces the WRAP_CONTENT height from createMarginParams.
        params.height = dp(context, heightDp);
        block.setLayoutParams(params);
        // The height holds in whichever layout params the caller adds the block with.
        block.setMinimumHeight(params.height);
        // The block pulses while it is on screen: AttachListener starts and stops its animator.
        ValueAnimator pulse = ValueAnimator.ofFloat(1f, 0.4f);
        pulse.setDuration(700);
        pulse.setRepeatMode(ValueAnimator.REVERSE);
        pulse.setRepeatCount(ValueAnimator.INFINITE);
        pulse.addUpdateListener(new AnimationValueListener(block, 0));
        block.addOnAttachStateChangeListener(new AttachListener(pulse));
        return block;
    }

    public static GradientDrawable createRoundedDrawable(Context context, int color, int radiusDp) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(color);
        // The radius is in dp and converted here.
        shape.setCornerRadius(dp(context, radiusDp));
        return shape;
    }

    public static GradientDrawable createStrokedDrawable(Context context, int fill, int stroke, int radiusDp) {
        GradientDrawable shape = createRoundedDrawable(context, fill, radiusDp);
        // The border is at least one pixel wide, even where 1 dp rounds to 0.
        shape.setStroke(Math.max(1, dp(context, 1)), stroke);
        return shape;
    }

    /** The content with a gold touch ripple clipped to the same corners. */
    public static RippleDrawable createRipple(Context context, Drawable content, int radiusDp) {
        // The white shape is the ripple's mask: only its outline matters, so the ripple stays
        // inside the same rounded corners.
        return new RippleDrawable(ColorStateList.valueOf(withAlpha(colorGold, 48)), content,
                createRoundedDrawable(context, Color.WHITE, radiusDp));
    }

    /** A short message at the bottom of the screen that removes itself. */
    public static void showSnackbar(Activity activity, String message, boolean isError) {
        // The bar is laid over the activity's content frame, pinned to the bottom with 16 dp
        // margins.
        FrameLayout frame = activity.findViewById(android.R.id.content);
        // The bar is a LinearLayout holding the text: its fade-out (TaskRunnable 1) animates the bar.
        LinearLayout bar = createVerticalLayout(activity);
        bar.addView(createTextView(activity, message, 14, isError ? Color.WHITE : colorTextPrimary, true));
        int pad = dp(activity, 14);
        bar.setPadding(pad, pad, pad, pad);
        bar.setBackground(createRoundedDrawable(activity, isError ? colorRed : colorSurface, 12));
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.BOTTOM);
        int margin = dp(activity, 16);
        params.setMargins(margin, margin, margin, margin);
        frame.addView(bar, params);
        // The bar stays 3500 ms before TaskRunnable starts its removal.
        bar.postDelayed(new app.support.TaskRunnable(bar, activity, frame, 1), 3500);
    }

    /** A dialog with an icon and title; callers add content to header and buttons to container, then show it. */
    public static OptionDialog createDialog(Activity activity, String icon, String title, String subtitle) {
        Dialog dialog = new Dialog(activity);
        if (activity instanceof MainActivity) {
            // A sheet over one of the app's screens: back closes it first, and its closing hands back to that screen.
            ((MainActivity) activity).sheet = dialog;
            dialog.setOnDismissListener(new DismissListener2(3, activity));
        }
        LinearLayout root = createCardLayout(activity);
        LinearLayout header = createVerticalLayout(activity);
        header.addView(createRowHeader(activity, icon, title, null));
        if (subtitle != null) header.addView(createSmallText(activity, subtitle));
        LinearLayout container = createVerticalLayout(activity);
        root.addView(header);
        // The content container sits 12 dp below the header.
        root.addView(container, createMarginParams(activity, 12, 0));
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(root);
        dialog.setContentView(scroll);
        // A transparent window lets only the card's rounded corners show.
        if (dialog.getWindow() != null) dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Once laid out, a sheet taller than most of the screen is capped there and scrolls.
        root.post(new ViewRunnable((int) (activity.getResources().getDisplayMetrics().heightPixels * 0.85f), 0, root, dialog.getWindow()));
        return new OptionDialog(dialog, header, container);
    }

    /** An IconView of the given size in dp. */
    static View createIcon(Context context, String icon, int color, int sizeDp) {
        View view = new IconView(color, context, icon);
        // LinearLayout params; createListItem replaces them with FrameLayout params when it adds
        // the icon to its box.
        view.setLayoutParams(new LinearLayout.LayoutParams(dp(context, sizeDp), dp(context, sizeDp)));
        return view;
    }
}
