package com.tellenor.dahab;

import android.widget.LinearLayout;

import org.json.JSONObject;

/** Layout tasks: builds one of two merchant cards into a layout from its data. */
public final class LayoutUpdateTask implements Runnable {
    /**
     * 0 builds the merchant-to-merchant card, and any other value builds the referral card.
     */
    public final int mode;
    public final MainActivity activity;
    public final JSONObject data;
    public final LinearLayout layout;

    /**
     * Creates a new layout update task with the given data.
     */
    public LayoutUpdateTask(MainActivity activity, LinearLayout layout, JSONObject data, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.layout = layout;
        this.data = data;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0: {
                LinearLayout layout = this.layout;
                JSONObject data = this.data;
                // Runs on whatever thread runs this task; because it builds into a view, it should
                // be posted to the UI thread.
                MainActivity.buildMerchantToMerchantCard(activity, layout, data);
                return;
            }
            default: {
                LinearLayout section = layout;
                JSONObject account = data;
                MainActivity.buildMerchantInviteCodeCard(activity, section, account);
                return;
            }
        }
    }
}
