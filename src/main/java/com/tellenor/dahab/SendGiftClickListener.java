/*
 * Validates a gift name from the dialog input and starts sending it in the background. A
 * one-element boolean array serves as the shared in-progress flag, so taps are ignored while it is
 * set.
 */
package com.tellenor.dahab;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;

public final class SendGiftClickListener implements View.OnClickListener {
    public final MerchantLoyalty owner;
    public final boolean[] sending;
    public final EditText nameInput;
    public final TextView errorView;
    public final TextView statusView;
    public final JSONObject gift;
    public final Activity activity;
    public final OptionDialog banner;

    public SendGiftClickListener(MerchantLoyalty scheduleStatsPanel, boolean[] sending, EditText nameInput, TextView errorView, TextView statusView, JSONObject gift, Activity activity, OptionDialog banner) {
        this.owner = scheduleStatsPanel;
        this.sending = sending;
        this.nameInput = nameInput;
        this.errorView = errorView;
        this.statusView = statusView;
        this.gift = gift;
        this.activity = activity;
        this.banner = banner;
    }

    @Override
    public final void onClick(View view) {
        if (this.sending[0]) {
            return;
        }
        // Trims the name and collapses runs of whitespace, so "  Gold   ring " becomes "Gold
        // ring".
        String giftName = this.nameInput.getText().toString().trim().replaceAll("\\s+", " ");
        // Names under 3 characters after cleanup, such as "ab", show the error and send nothing.
        if (giftName.length() < 3) {
            this.errorView.setText("يُرجى كتابة اسم الهدية.");
            this.errorView.setVisibility(View.VISIBLE);
            return;
        }
        // The flag is set before the task is queued, so a second tap in between returns at the
        // check above.
        this.sending[0] = true;
        this.statusView.setText("جارٍ الإرسال…");
        this.errorView.setVisibility(View.GONE);
        // The work runs as a MultiTaskRunnable2 in mode 3 on the activity's executor, which is
        // handed the same flag array, the status and error views, and the dialog.
        this.owner.bridge.activity.executor.execute(new MultiTaskRunnable2(this.owner, this.gift, giftName, this.activity, this.sending, this.statusView, this.errorView, this.banner, 3));
    }
}
