package com.tellenor.dahab;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.text.NumberFormat;
import java.util.Locale;

/**
 * The app's UI toolkit: colours, sizes, number formats and the views that every screen is
 * built from in code. UiFactory and Ui are the same toolkit under the names other files use.
 */
public class UiHelper {
    public static final int colorBackground = 0xFF0E1014;
    public static final int colorCard = 0xFF1A1D24;
    public static final int colorGold = 0xFFD4A537;
    public static final int colorGoldBorder = 0x66D4A537;
    public static final int colorOnGold = 0xFF1A1300;
    public static final int colorTextPrimary = 0xFFF5F5F5;
    public static final int colorTextSecondary = 0xFFB8BCC6;
    public static final int colorTextMuted = 0xFF80858F;
    public static final int colorRed = 0xFFE5484D;

    public static final Locale arabicLocale = new Locale("ar");

    public static int dp(Context context, float value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    /** Grouped number with Western digits, as every amount and count is shown. */
    public static String formatNumber(long value) {
        return NumberFormat.getIntegerInstance(Locale.US).format(value);
    }

    public static LinearLayout createVerticalLayout(Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    public static LinearLayout createCardLayout(Context context) {
        LinearLayout card = createVerticalLayout(context);
        int pad = dp(context, 16);
        card.setPadding(pad, pad, pad, pad);
        card.setBackground(createRoundedDrawable(context, colorCard, 16));
        return card;
    }

    public static TextView createTextView(Context context, String text, int sp, int color, boolean bold) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextSize(sp);
        view.setTextColor(color);
        view.setTypeface(Typeface.DEFAULT, bold ? Typeface.BOLD : Typeface.NORMAL);
        view.setTextDirection(View.TEXT_DIRECTION_RTL);
        return view;
    }

    /** Style 0 is the filled gold button, any other style the outlined one. */
    public static TextView createButton(Context context, String label, String icon, int style) {
        TextView button = createTextView(context, label, 15, style == 0 ? colorOnGold : colorGold, true);
        button.setGravity(Gravity.CENTER);
        int pad = dp(context, 12);
        button.setPadding(pad, pad, pad, pad);
        GradientDrawable shape = createRoundedDrawable(context, style == 0 ? colorGold : colorCard, 12);
        if (style != 0) {
            shape.setStroke(dp(context, 1), colorGoldBorder);
        }
        button.setBackground(shape);
        button.setClickable(true);
        return button;
    }

    public static GradientDrawable createRoundedDrawable(Context context, int color, int radiusDp) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(color);
        shape.setCornerRadius(dp(context, radiusDp));
        return shape;
    }
}
