/*
 * Fetches loyal customers for a period and a row limit by calling the "merchantLoyalCustomers"
 * function. It then posts the outcome, with requestId, to the UI thread as a LoadTask of mode 5.
 */
package com.tellenor.dahab;

import tasks.LoadTask;

import org.json.JSONObject;

public final class LoyaltyRunnable implements Runnable {
    public final MerchantLoyalty owner;
    public final String period;
    public final int limit;
    public final int requestId;

    public LoyaltyRunnable(MerchantLoyalty scheduleStatsPanel, String period, int limit, int requestId) {
        this.owner = scheduleStatsPanel;
        this.period = period;
        this.limit = limit;
        this.requestId = requestId;
    }

    @Override
    public final void run() {
        String period = this.period;
        int limit = this.limit;
        MerchantLoyalty scheduleStatsPanel = this.owner;
        MainActivity mainActivity = scheduleStatsPanel.bridge.activity;
        // On success, result holds the reply and message stays empty; on failure, result stays
        // null and message holds the error text.
        String message = "";
        JSONObject result = null;
        try {
            result = mainActivity.callableResult(mainActivity.callFunction("merchantLoyalCustomers", new JSONObject().put("period", period).put("limit", limit)));
        } catch (Exception e) {
            // A null exception message stays an empty string, which is then passed to
            // friendlyError to get the text to show.
            if (e.getMessage() != null) {
                message = e.getMessage();
            }
            message = mainActivity.friendlyError(message);
        }
        mainActivity.runOnUiThread(new LoadTask(scheduleStatsPanel, this.requestId, result, message, 5));
    }
}
