/*
 * Finishes a pending save by clearing the caller's in-progress flag and restoring the button
 * label. It then either shows the error and leaves the dialog open, or closes the dialog and
 * updates the owner's state.
 */
package com.tellenor.dahab;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;

/**
 * Finishes a save on the UI thread. Mode 0 ends a field visit save for FieldRepController, mode 1
 * ends a gift send for MerchantLoyalty. The generic Object fields hold different types per mode and
 * are cast back in run.
 */
public final class DialogSaveTask implements Runnable {
    public final int mode;
    public final Object owner;
    public final boolean[] flags;
    public final TextView statusText;
    public final String errorMessage;
    public final Object context;
    public final Object view;
    public final Object callback;
    public final Object dialog;
    public final Object args;

    /**
     * Mode 1 slots: context holds the server response (null means failure), view the inline error
     * TextView, callback the gift state object, dialog the OptionDialog, and args the host
     * activity.
     */
    public DialogSaveTask(MerchantLoyalty scheduleStatsPanel, boolean[] flags, TextView statusText, JSONObject response, TextView errorView, String errorMessage, JSONObject giftState, OptionDialog banner, Activity activity) {
        this.mode = 1;
        this.owner = scheduleStatsPanel;
        this.flags = flags;
        this.statusText = statusText;
        this.context = response;
        this.view = errorView;
        this.errorMessage = errorMessage;
        this.callback = giftState;
        this.dialog = banner;
        this.args = activity;
    }

    /**
     * Mode 0 slots: context holds the activity, view the Handler, callback the pending
     * BackgroundTaskRunnable, dialog the visit dialog, and args a one-element outcome array.
     */
    public DialogSaveTask(FieldRepController fieldOpsPanel, boolean[] flags, TextView statusText, String errorMessage, MainActivity mainActivity, Handler handler, BackgroundTaskRunnable backgroundTaskRunnable, Dialog dialog, String[] outcome) {
        this.mode = 0;
        this.owner = fieldOpsPanel;
        this.flags = flags;
        this.statusText = statusText;
        this.errorMessage = errorMessage;
        this.context = mainActivity;
        this.view = handler;
        this.callback = backgroundTaskRunnable;
        this.dialog = dialog;
        this.args = outcome;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                Activity activity = (MainActivity) this.context;
                boolean[] savingFlags = this.flags;
                TextView textView = this.statusText;
                String message = this.errorMessage;
                Handler handler = (Handler) this.view;
                BackgroundTaskRunnable backgroundTaskRunnable = (BackgroundTaskRunnable) this.callback;
                Dialog dialog = (Dialog) this.dialog;
                String[] outcome = (String[]) this.args;
                // The shared flag is cleared first, so the user can save again after a failure.
                savingFlags[0] = false;
                textView.setText("حفظ الزيارة");
                // A non-null message means failure: it is shown, and the dialog, the posted task
                // and the owner's state are left as they are.
                if (message != null) {
                    UiHelper.showSnackbar(activity, message, true);
                    return;
                }
                // Removes the still-posted background task before dismissing, so it is no longer
                // pending once the dialog is gone.
                handler.removeCallbacks(backgroundTaskRunnable);
                dialog.dismiss();
                // After the snackbar, the owner's visit filter takes the outcome, with "later"
                // mapped to "plan" and any other outcome used as is. The selected business is then
                // cleared, the tab set to "visits" and the dashboard reopened.
                UiHelper.showSnackbar(activity, "حُفظت الزيارة ✓", false);
                ((FieldRepController) this.owner).internalVisitOutcomeFilter = "later".equals(outcome[0]) ? "plan" : outcome[0];
                ((FieldRepController) this.owner).internalSelectedBusiness = null;
                ((FieldRepController) this.owner).internalCurrentTab = "visits";
                ((ActivityBridge) ((FieldRepController) this.owner).host).openDashboard();
                return;
            default:
                MerchantLoyalty scheduleStatsPanel = (MerchantLoyalty) this.owner;
                JSONObject response = (JSONObject) this.context;
                TextView errorView = (TextView) this.view;
                JSONObject giftState = (JSONObject) this.callback;
                OptionDialog banner = (OptionDialog) this.dialog;
                Activity hostActivity = (Activity) this.args;
                ((boolean[]) this.flags)[0] = false;
                ((TextView) this.statusText).setText("إرسال الهدية");
                // A null response is the failure case: the message shows inline and the dialog
                // stays open for another try.
                if (response == null) {
                    errorView.setText(this.errorMessage);
                    errorView.setVisibility(View.VISIBLE);
                    return;
                }
                // Updates the gift state object in place: canGift becomes false, the last-gift
                // time is set to now, and the next-gift time comes from the response, or 0 when
                // that key is absent; a failing put is ignored.
                try {
                    giftState.put("canGift", false);
                    giftState.put("lastGiftAtMillis", System.currentTimeMillis());
                    giftState.put("nextGiftAtMillis", response.optLong("nextGiftAtMillis"));
                } catch (Exception ignored) {
                }
                // Closes the dialog held inside the OptionDialog, then confirms to the user and
                // re-renders the panel.
                banner.dialog.dismiss();
                UiHelper.showSnackbar(hostActivity, "أُرسلت الهدية، وستظهر للزبون في «الإشعارات».", false);
                scheduleStatsPanel.render();
                return;
        }
    }
}
