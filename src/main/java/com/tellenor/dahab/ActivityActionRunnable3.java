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
        // or 2 falls to merchantToMerchantCard2.
        switch (mode) {
            case 0: MainActivity.merchantToMerchantCardFor(activity, layout); break;
            case 1: MainActivity.buildMerchantReferralCard(activity, layout); break;
            case 2: MainActivity.refreshMerchantReferral(activity, layout); break;
            default: MainActivity.merchantToMerchantCard2(activity, layout); break;
        }
    }
}
