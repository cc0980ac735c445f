/*
 * Turns a tap on a view into one of many MainActivity actions, chosen by the mode fixed at
 * construction. Every branch receives the same activity and string, so the string's meaning
 * depends on the mode: a referral code to share in mode 0, a number to dial in mode 1, and an
 * image reference in mode 22 and the default. Modes 2 to 21 only hand the activity, the string and
 * the tapped view to a static MainActivity handler.
 */
package com.tellenor.dahab;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

public final class AccountActionListener implements View.OnClickListener {
    public final int mode;
    /**
     * Passed unchanged to every branch; despite its name, it holds whatever string the chosen mode
     * needs.
     */
    public final String referralCode;
    public final MainActivity activity;

    public AccountActionListener(final MainActivity activity, final String referralCode, final int mode) {
        this.mode = mode;
        this.activity = activity;
        this.referralCode = referralCode;
    }

    /**
     * Defaults to mode 0, so listeners built with this constructor share the referral link.
     */
    public AccountActionListener(final MainActivity activity, final String referralCode) {
        this.mode = 0;
        this.referralCode = referralCode;
        this.activity = activity;
    }

    @Override
    public void onClick(final View view) {
        switch (this.mode) {
            // Any mode not listed below, including values above 22 or below 0, lands here and
            // shows the string as a full-screen image after click feedback.
            default: {
                RewardsUtils.clickFeedback(view);
                ImageLoader.showFullscreenImage(this.activity, this.referralCode);
                return;
            }
            // Shows the same image as the default case, without click feedback.
            case 22: {
                ImageLoader.showFullscreenImage(this.activity, this.referralCode);
                return;
            }
            case 21: {
                MainActivity.onAdminMoreLinkTap(this.activity, this.referralCode, view);
                return;
            }
            case 20: {
                MainActivity.openAdminAccountDetail(this.activity, this.referralCode, view);
                return;
            }
            case 19: {
                MainActivity.invokeAccountDetailClick(this.activity, this.referralCode, view);
                return;
            }
            case 18: {
                MainActivity.onMerchantUnreadBannerTap(this.activity, this.referralCode, view);
                return;
            }
            case 17: {
                MainActivity.onQrCardClick(this.activity, this.referralCode, view);
                return;
            }
            case 16: {
                MainActivity.onMapChipTap(this.activity, this.referralCode, view);
                return;
            }
            case 15: {
                MainActivity.onUpdateBadgeTap(this.activity, this.referralCode, view);
                return;
            }
            case 14: {
                MainActivity.onFoldCardTap(this.activity, this.referralCode, view);
                return;
            }
            case 13: {
                MainActivity.onRefTap(this.activity, this.referralCode, view);
                return;
            }
            case 12: {
                MainActivity.onHeaderAdTap(this.activity, this.referralCode, view);
                return;
            }
            case 11: {
                MainActivity.onCopyTap(this.activity, this.referralCode, view);
                return;
            }
            case 10: {
                MainActivity.showSuspendedAccountDialog(this.activity, this.referralCode, view);
                return;
            }
            case 9: {
                MainActivity.onMerchantQuickAction(this.activity, this.referralCode, view);
                return;
            }
            case 8: {
                MainActivity.onLinkTap(this.activity, this.referralCode, view);
                return;
            }
            case 7: {
                MainActivity.showAdminPanelTab(this.activity, this.referralCode, view);
                return;
            }
            case 6: {
                MainActivity.selectAdminTab(this.activity, this.referralCode, view);
                return;
            }
            case 5: {
                MainActivity.onNoticeCardTap(this.activity, this.referralCode, view);
                return;
            }
            case 4: {
                MainActivity.onTipCardTap(this.activity, this.referralCode, view);
                return;
            }
            case 3: {
                MainActivity.invokeShowAdminPanel(this.activity, this.referralCode, view);
                return;
            }
            case 2: {
                MainActivity.onMenuItemTap(this.activity, this.referralCode, view);
                return;
            }
            case 1: {
                // Example: a string of "123" becomes the URI tel:123, which opens the dialer with
                // that number filled in but does not place the call.
                final Activity activity = this.activity;
                final String referralCode = this.referralCode;
                RewardsUtils.clickFeedback(view);
                // Starting the dialer can fail, for example when no app handles the dial intent;
                // the exception is dropped and the tap does nothing more.
                try {
                    activity.startActivity(new Intent("android.intent.action.DIAL", Uri.parse("tel:".concat(referralCode))));
                    return;
                }
                catch (Exception ex) {
                    return;
                }
            }
            case 0: {
                RewardsUtils.clickFeedback(view);
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                final String referralCode2 = this.referralCode;
                // Uri.encode percent-escapes the code before it goes into the link's query, so a
                // code such as "AB 12" appears as "AB%2012" in the link while the raw code is
                // still shown in the message text.
                final String s = "https://rewards.example/join?ref=" + Uri.encode(referralCode2);
                // The Arabic message asks readers to join through the link or to type the code
                // into the invitation-code field at sign-up, then gives the code and the link on
                // separate lines.
                intent.putExtra("android.intent.extra.TEXT", "انضمّوا إلى دهب من هذا الرابط، أو اكتبوا الرمز في خانة «رمز الدعوة» عند التسجيل.\nالرمز: " + referralCode2 + "\n" + s);
                // Wrapping the intent in a chooser lets the user pick the sharing app each time;
                // as the last case, this branch needs no return.
                this.activity.startActivity(Intent.createChooser(intent, "مشاركة رابط التسجيل"));
            }
        }
    }
}
