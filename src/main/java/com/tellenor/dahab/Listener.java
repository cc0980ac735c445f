package com.tellenor.dahab;

import android.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import model.CategoryEntry;

import org.json.JSONObject;

/** UI-thread runnable whose action is chosen by {@code mode}; first to fourth depend on it. */
public final class Listener implements Runnable {
    public final int mode;
    public final Object first;
    public final Object second;
    public final Object third;
    public final Object fourth;

    public Listener(Object first, Object second, Object third, Object fourth, int mode) {
        this.mode = mode;
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 2: {
                // Visit type chips; a tap stores the key and redraws the row through slot 0.
                LinearLayout row = (LinearLayout) first;
                MainActivity activity = (MainActivity) second;
                String[] selected = (String[]) third;
                Runnable[] self = (Runnable[]) fourth;
                row.removeAllViews();
                for (CategoryEntry entry : RewardsUtils.categories) {
                    String key = (String) entry.key;
                    row.addView(UiHelper.createChip(activity, (String) entry.label, key.equals(selected[0]),
                            new StringArrayRunnable(selected, key, self, 0)));
                }
                return;
            }
            case 3: {
                FieldRepContext context = (FieldRepContext) first;
                // A workspace for a rep that is no longer the target is dropped, as in TaskRunnable 7.
                if (!((String) second).equals(context.targetId)) return;
                context.selected = (JSONObject) third;
                context.status = (String) fourth;
                context.host.openDashboard();
                return;
            }
            case 17: {
                // Nearby merchants from the device's fix in the coordinates (fourth).
                MainActivity.onNearbyFix((MainActivity) first, (EditText) second, (android.widget.Button) third, (double[]) fourth);
                return;
            }
            case 14: {
                EditText input = (EditText) second;
                TextView status = (TextView) third;
                String message = (String) fourth;
                // A hint for a code the user has since changed is not shown.
                if (!((String) first).equals(input.getText().toString().trim())) return;
                status.setText(message);
                status.setVisibility(message.isEmpty() ? View.GONE : View.VISIBLE);
                return;
            }
            default: {
                // Official record: the html is laid out off screen, then PageLoadClient prints it
                // and closes the progress dialog.
                AlertDialog progress = (AlertDialog) third;
                MainActivity activity = (MainActivity) fourth;
                if (first != null) {
                    progress.dismiss();
                    UiHelper.showSnackbar(activity, (String) first, true);
                    return;
                }
                JSONObject record = (JSONObject) second;
                WebView page = new WebView(activity);
                page.setWebViewClient(new PageLoadClient(new boolean[1], progress, activity,
                        record.optString("title", "السجل الرسمي"), record.optString("reference", "")));
                // In the window (1 px, out of sight) the page runs the print step it posts when loaded.
                activity.root.addView(page, 0, new LinearLayout.LayoutParams(1, 1));
                page.loadDataWithBaseURL(null, record.optString("html"), "text/html", "utf-8", null);
                return;
            }
        }
    }
}
