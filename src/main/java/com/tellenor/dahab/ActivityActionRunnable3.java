/*
 * Hands a MainActivity and a LinearLayout to one of four static MainActivity merchant-referral
 * routines, chosen by a mode fixed at construction. One class can therefore be posted for loading,
 * panel display, refresh or the error card.
 */
package com.tellenor.dahab;

import android.widget.LinearLayout;

public final class ActivityActionRunnable3 implements Runnable {
    public final int mode;
    public final LinearLayout layout;
    public final MainActivity activity;


    public ActivityActionRunnable3(MainActivity activity, LinearLayout layout, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.layout = layout;
    }

    @Override
    public final void run() {
        // Mode picks which MainActivity card builder fills the layout; any value other than 0, 1
        // or 2 falls to showMerchantReferralError.
        switch (mode) {
            case 0: MainActivity.loadMerchantReferralCard(activity, layout); break;
            case 1: MainActivity.showMerchantReferralFromPanel(activity, layout); break;
            case 2: MainActivity.refreshMerchantReferral(activity, layout); break;
            default: MainActivity.showMerchantReferralError(activity, layout); break;
        }
    }
}
