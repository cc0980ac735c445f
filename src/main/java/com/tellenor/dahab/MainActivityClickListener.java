/*
 * Routes a click to one of seventeen MainActivity static handlers by index, passing the stored
 * activity and the clicked view. The listener holds no other state.
 */
package com.tellenor.dahab;

import android.view.View;

public final class MainActivityClickListener implements View.OnClickListener {

    /**
     * Fixed at construction; 0 to 15 select specific handlers, and any other value, including a
     * negative one, reaches onCommunitySubmit.
     */
    public final int index;
    public final MainActivity activity;

    /**
     * The same activity is handed unchanged to every handler. Callers depend on each number's
     * position, so renumbering a case changes what existing listeners do.
     */
    public MainActivityClickListener(MainActivity activity, int index) {
        this.index = index;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (index) {
        case 0:
            MainActivity.onMerchantPanelRetryClick(activity, view);
            return;
        case 1:
            MainActivity.onAdminPanelClick(activity, view);
            return;
        case 2:
            MainActivity.onStaffPanelClick(activity, view);
            return;
        case 3:
            MainActivity.onStoreClaimClick(activity, view);
            return;
        case 4:
            MainActivity.onCommunityClick(activity, view);
            return;
        case 5:
            MainActivity.openCommunityCompose(activity, view);
            return;
        case 6:
            MainActivity.onRedeemPanelClick(activity, view);
            return;
        case 7:
            MainActivity.onOffersClick(activity, view);
            return;
        case 8:
            MainActivity.onOffersSearchClick(activity, view);
            return;
        case 9:
            MainActivity.onCloseCardClick(activity, view);
            return;
        case 10:
            MainActivity.onMenuButtonClick(activity, view);
            return;
        case 11:
            MainActivity.onBackClick(activity, view);
            return;
        case 12:
            MainActivity.onShareAppClick(activity, view);
            return;
        case 13:
            MainActivity.onCloseAdClick(activity, view);
            return;
        case 14:
            MainActivity.onOfflineRetryClick(activity, view);
            return;
        case 15:
            MainActivity.onBarTitleClick(activity, view);
            return;
        // Catch-all branch; an index added by callers without a matching case ends up submitting
        // to the community handler.
        default:
            MainActivity.onCommunitySubmit(activity, view);
        }
    }
}
