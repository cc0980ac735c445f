package com.tellenor.dahab;

import android.app.AlertDialog;
import android.view.HapticFeedbackConstants;
import android.view.SoundEffectConstants;
import android.view.View;
import android.widget.Button;
import java.util.Locale;
import model.CategoryEntry;
import org.json.JSONObject;

/** Touch feedback, the business categories and the record helpers that several screens share. */
public final class RewardsUtils {
    private RewardsUtils() {}

    /** Business categories in the order they are offered; the key is what a business or visit stores. */
    public static final CategoryEntry[] categories = {
        new CategoryEntry("restaurant", "مطعم"),
        new CategoryEntry("cafe", "مقهى"),
        new CategoryEntry("grocery", "بقالة"),
        new CategoryEntry("clothing", "ملابس"),
        new CategoryEntry("electronics", "إلكترونيات"),
        new CategoryEntry("pharmacy", "صيدلية"),
        new CategoryEntry("beauty", "تجميل"),
        new CategoryEntry("other", "أخرى"),
    };

    /** Periods of an official record, counted back from the chosen day. */
    public static final String[] periodKeys = {"day", "month", "year"};

    public static void vibrateLight(View view) {
        view.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK);
    }

    public static void vibrateTap(View view) {
        view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
    }

    /** The click sound with a light tick, for plain buttons. */
    public static void clickFeedback(View view) {
        view.playSoundEffect(SoundEffectConstants.CLICK);
        vibrateLight(view);
    }

    /**
     * The category key for a stored type, matched by key or by Arabic label; an unknown type comes
     * back trimmed and lower-cased, so it matches no entry.
     */
    public static String normalizeCategory(String type) {
        // Null is treated as an empty type.
        String value = type == null ? "" : type.trim();
        for (CategoryEntry entry : categories) {
            // Keys match ignoring case; labels must match exactly once trimmed.
            if (entry.key.equalsIgnoreCase(value) || entry.label.equals(value)) return entry.key;
        }
        // Locale.ROOT keeps lower-casing the same whatever the device language is.
        return value.toLowerCase(Locale.ROOT);
    }

    public static long readCreatedAt(JSONObject record) {
        // A missing or non-numeric field reads as 0.
        return record.optLong("createdAtMillis");
    }

    /** The admin's official-record dialog for one user: the period, the day it ends on, then the print. */
    public static void showStatementDialog(Host host, String userType, String userId, String label) {
        // The host must be an ActivityBridge, or this cast throws ClassCastException.
        MainActivity a = ((ActivityBridge) host).activity;
        // One-element arrays let the choice lambda and the listeners write back the chosen period
        // and day; index 0 matches the preselected first item.
        int[] period = {0};
        String[] day = {FieldRepController.todayKey()};
        Button dayButton = new Button(a);
        dayButton.setText(day[0]);
        dayButton.setOnClickListener(new ViewClickHandler(a, day, dayButton, 7));
        // The choice labels must stay in the same order as periodKeys, since the selected index is
        // what period holds.
        new AlertDialog.Builder(a).setTitle("السجل الرسمي: " + label)
                .setSingleChoiceItems(new String[] {"يوم", "شهر", "سنة"}, 0, (d, which) -> period[0] = which)
                .setView(dayButton)
                .setPositiveButton("طباعة", new DialogChoiceListener(host, userType, userId, period, day, 3))
                .setNegativeButton("إلغاء", null).show();
    }
}
