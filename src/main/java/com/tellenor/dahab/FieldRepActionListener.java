package com.tellenor.dahab;

import app.support.TaskRunnable;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Behaviour depends on mode. Modes 6 and 8 call invokeFunction and post the outcome with
 * runOnUiThread. The other modes change presenter state or open UI directly.
 */
public final class FieldRepActionListener implements Runnable {
    public final int mode;
    public final FieldRepController presenter;

    public FieldRepActionListener(FieldRepController presenter, int mode) {
        this.mode = mode;
        this.presenter = presenter;
    }

    @Override
    public void run() {
        switch (this.mode) {
        case 0:
            // State is cleared before openDashboard so the rebuilt dashboard does not reuse the
            // old value. Modes 0 and 7 are identical.
            this.presenter.internalVisitsData = null;
            ((ActivityBridge) this.presenter.host).openDashboard();
            return;
        case 1:
            this.presenter.internalSelectedRepName = "";
            ((ActivityBridge) this.presenter.host).openDashboard();
            return;
        case 2:
            this.presenter.showDeskDialog(false);
            return;
        case 3:
            this.presenter.showDeskDialog(true);
            return;
        case 4:
            FieldRepController fieldRepController = this.presenter;
            fieldRepController.internalCurrentTab = "visits";
            ((ActivityBridge) fieldRepController.host).openDashboard();
            return;
        case 5:
            this.presenter.showNewVisitDialog();
            return;
        case 6:
            FieldRepController fieldRepController2 = this.presenter;
            String error = "";
            JSONObject result;
            try {
                // On any exception, result stays null and error holds the message. The mode 5 task
                // receives both and must handle a null result.
                result = ((ActivityBridge) fieldRepController2.host).invokeFunction("fieldRepVisits", new JSONObject());
            } catch (Exception e) {
                error = ((ActivityBridge) fieldRepController2.host).errorMessageFor(e);
                result = null;
            }
            ((ActivityBridge) fieldRepController2.host).activity.runOnUiThread(new TaskRunnable(fieldRepController2, result, error, 5));
            return;
        case 7:
            this.presenter.internalVisitsData = null;
            ((ActivityBridge) this.presenter.host).openDashboard();
            return;
        case 8:
            FieldRepController fieldRepController3 = this.presenter;
            JSONArray chats = null;
            String error2 = "";
            try {
                chats = ((ActivityBridge) fieldRepController3.host).invokeFunction("fieldRepChats", new JSONObject()).optJSONArray("chats");
                // A response without "chats" becomes an empty array, so only a failed call yields
                // null. That case is always paired with a non-empty error2 from errorMessageFor.
                if (chats == null) {
                    chats = new JSONArray();
                }
            } catch (Exception exception) {
                error2 = ((ActivityBridge) fieldRepController3.host).errorMessageFor(exception);
            }
            ((ActivityBridge) fieldRepController3.host).activity.runOnUiThread(new TaskRunnable(fieldRepController3, chats, error2, 4));
            return;
        case 9:
            // This only drops the reference. The dialog itself is not dismissed here.
            this.presenter.deskDialog = null;
            return;
        case 10:
            FieldRepController fieldRepController4 = this.presenter;
            fieldRepController4.internalSelectedBusiness = null;
            fieldRepController4.internalNoteText = "";
            ((ActivityBridge) fieldRepController4.host).openDashboard();
            return;
        // Any mode other than 0 through 10 ends up here: it clears the note but keeps
        // selectedBusiness.
        default:
            FieldRepController fieldRepController5 = this.presenter;
            fieldRepController5.internalNoteText = "";
            ((ActivityBridge) fieldRepController5.host).openDashboard();
            return;
        }
    }
}
