/*
 * Runnable that performs one field-rep action on a FieldRepController, picked by mode. Most modes
 * reset one piece of presenter state, such as chat data, the selected rep, the tab, the selected
 * business or the note, and then redraw through host.openDashboard; others open a dialog. Modes 6
 * and 8 block on a backend function call and hand the result to the UI thread through
 * TaskRunnable.
 */
package com.tellenor.dahab;

import app.support.TaskRunnable;
import org.json.JSONArray;
import org.json.JSONObject;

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
            this.presenter.chatsData = null;
            this.presenter.host.openDashboard();
            return;
        case 1:
            this.presenter.internalSelectedRepName = "";
            this.presenter.host.openDashboard();
            return;
        case 2:
            this.presenter.showDeskDialog(false);
            return;
        case 3:
            this.presenter.showDeskDialog(true);
            return;
        case 4:
            presenter.internalCurrentTab = "visits";
            presenter.host.openDashboard();
            return;
        case 5:
            this.presenter.showNewVisitDialog();
            return;
        case 6:
            String error = "";
            JSONObject result;
            try {
                // On failure, result is null and error holds the host's message, so TaskRunnable
                // mode 5 can tell failure from success.
                result = presenter.host.invokeFunction("fieldRepVisits", new JSONObject());
            } catch (Exception e) {
                error = presenter.host.errorMessageFor(e);
                result = null;
            }
            presenter.host.activity.runOnUiThread(new TaskRunnable(presenter, result, error, 5));
            return;
        case 7:
            this.presenter.chatsData = null;
            this.presenter.host.openDashboard();
            return;
        case 8:
            JSONArray chats = null;
            String error2 = "";
            try {
                chats = presenter.host.invokeFunction("fieldRepChats", new JSONObject()).optJSONArray("chats");
                // A reply without a chats array becomes an empty array, so a null chats value
                // passed on in mode 4 signals a failed call.
                if (chats == null) {
                    chats = new JSONArray();
                }
            } catch (Exception exception) {
                error2 = presenter.host.errorMessageFor(exception);
            }
            presenter.host.activity.runOnUiThread(new TaskRunnable(presenter, chats, error2, 4));
            return;
        case 9:
            this.presenter.deskDialog = null;
            return;
        case 10:
            presenter.internalSelectedBusiness = null;
            presenter.internalNoteText = "";
            presenter.host.openDashboard();
            return;
        // Mode 11 and any unlisted value clear only the note before redrawing.
        default:
            presenter.internalNoteText = "";
            presenter.host.openDashboard();
            return;
        }
    }
}
