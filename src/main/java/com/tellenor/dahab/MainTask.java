/*
 * A Runnable that maps a fixed integer mode to one no-argument static MainActivity method and
 * calls it with the captured activity. One class can carry any of these calls as a Runnable. Modes
 * 0 to 28 each select one method, and any other value runs showNotificationReachPrompt.
 */
package com.tellenor.dahab;

public final class MainTask implements Runnable {
    /**
     * Callers choose behaviour by this number alone. Renumbering, inserting or removing cases
     * changes what every existing caller runs, and nothing checks the range.
     */
    public final int mode;
    public final MainActivity activity;

    public MainTask(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void run() {
        // The default is written first, but Java still tries the explicit cases before it, so the
        // default runs only for values outside 0 to 28, such as -1 or 29.
        switch (this.mode) {
            default:
                MainActivity.showNotificationReachPrompt(this.activity);
                return;
            case 0:
                MainActivity.startVersionCheck(this.activity);
                return;
            case 1:
                MainActivity.refreshDashboard(this.activity);
                return;
            case 2:
                MainActivity.addOwnerTabs(this.activity);
                return;
            case 3:
                MainActivity.refreshSupportList(this.activity);
                return;
            case 4:
                MainActivity.openRewardsPanel(this.activity);
                return;
            case 5:
                MainActivity.openNearbyAreaPicker(this.activity);
                return;
            case 6:
                MainActivity.showAdminPanelAction(this.activity);
                return;
            case 7:
                // Modes 7, 9 and 28 call three different cancel-registration methods and are not
                // interchangeable.
                MainActivity.confirmCancelBusinessRegistration(this.activity);
                return;
            case 8:
                MainActivity.openMerchantMediaPicker(this.activity);
                return;
            case 9:
                MainActivity.forwardConfirmCancelBusinessRegistration(this.activity);
                return;
            case 10:
                MainActivity.loadApplicationThread(this.activity);
                return;
            case 11:
                MainActivity.updateMerchantPanel(this.activity);
                return;
            case 12:
                MainActivity.showApplicationThread(this.activity);
                return;
            case 13:
                MainActivity.openOwnerConsolePage(this.activity);
                return;
            case 14:
                MainActivity.openMenu(this.activity);
                return;
            case 15:
                MainActivity.showFieldRepLogin(this.activity);
                return;
            case 16:
                MainActivity.removeAllMerchantMedia(this.activity);
                return;
            case 17:
                MainActivity.openStoreRatingPage(this.activity);
                return;
            case 18:
                MainActivity.showNewTicketDialog(this.activity);
                return;
            case 19:
                MainActivity.onFlipWalletCard(this.activity);
                return;
            case 20:
                MainActivity.openAccountSettings(this.activity);
                return;
            case 21:
                MainActivity.showBranchesDialog(this.activity);
                return;
            case 22:
                MainActivity.openMerchantPanelAction(this.activity);
                return;
            case 23:
                MainActivity.showMerchantPanel(this.activity);
                return;
            case 24:
                MainActivity.runSupportChat(this.activity);
                return;
            case 25:
                MainActivity.loadMerchantPanel(this.activity);
                return;
            case 26:
                MainActivity.showMerchantBusinessInfo(this.activity);
                return;
            case 27:
                MainActivity.openSupportTickets(this.activity);
                return;
            case 28:
                break;
        }
        // Reached only from mode 28, because every other case returns before this line.
        MainActivity.cancelBusinessRegistrationAction(this.activity);
    }
}
