/*
 * Wraps one MainActivity action on a string as a Runnable, so it can be posted or run later. The
 * constructor fixes the activity, the text and an integer mode, and run picks the action by mode.
 * Mode 0 opens the phone dialer on the text. Modes 1 to 27 each call a different static
 * MainActivity helper with the activity and the text. Every other value, negative ones included,
 * calls uploadFcmTokenFor.
 */
package com.tellenor.dahab;

import android.content.Intent;
import android.net.Uri;

/**
 * Single-line actions dispatched on field {@code mode}:
 * case 0 opens the dialer, the others call MainActivity helpers with the text.
 */
public final class ActivityActionRunnable2 implements Runnable {
    /**
     * Final and set once in the constructor, so an instance performs the same action every time it
     * runs.
     */
    public final int mode;
    public final MainActivity activity;
    public final String text;

    public ActivityActionRunnable2(MainActivity activity, String text, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.text = text;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0: {
                // ACTION_DIAL with a tel: URI shows the number in the dialer without placing the
                // call. Any exception is dropped and the runnable returns quietly, for example
                // when no app handles the intent or a null text makes concat throw.
                try { activity.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:".concat(text)))); } catch (Exception ignored) {}
                return;
            }
            case 1: MainActivity.setOverlayMessage(activity, text); return;
            case 2: MainActivity.showInfoSnackbar(activity, text); return;
            case 3: MainActivity.uploadMerchantMedia(activity, text); return;
            case 4: MainActivity.onMediaActionSelected(activity, text); return;
            case 5: MainActivity.showErrorSnackbar(activity, text); return;
            case 6: MainActivity.showBusinessDetailsFor(activity, text); return;
            case 7: MainActivity.showAlertMessage(activity, text); return;
            case 8: MainActivity.selectOfferFilter(activity, text); return;
            case 9: MainActivity.showNameInBar(activity, text); return;
            case 10: MainActivity.toastText(activity, text); return;
            case 11: MainActivity.fillMerchantReferralFigures(activity, text); return;
            case 12: MainActivity.openLinkUrl(activity, text); return;
            case 13: MainActivity.openMerchantTool(activity, text); return;
            case 14: MainActivity.selectRedeemOffer(activity, text); return;
            case 15: MainActivity.askSupportChat(activity, text); return;
            case 16: MainActivity.onScannedCode(activity, text); return;
            case 17: MainActivity.copyText(activity, text); return;
            case 18: MainActivity.runAnnouncementsSheet(activity, text); return;
            case 19: MainActivity.shareText(activity, text); return;
            case 20: MainActivity.openTicketPage(activity, text); return;
            case 21: MainActivity.showTip(activity, text); return;
            case 22: MainActivity.advanceTipIndex(activity, text); return;
            case 23: MainActivity.renderMerchantMediaList(activity, text); return;
            case 24: MainActivity.openMailTo(activity, text); return;
            case 25: MainActivity.addPlainNoticeCard(activity, text); return;
            case 26: MainActivity.saveMapProvider(activity, text); return;
            case 27: MainActivity.filterAdminRewards(activity, text); return;
            // Any mode outside 0 to 27 lands here, so an unexpected value runs uploadFcmTokenFor
            // rather than throwing.
            default: MainActivity.uploadFcmTokenFor(activity, text); return;
        }
    }
}
