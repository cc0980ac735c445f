/*
 * Works on a FieldRepContext's shared fields: the first three modes clear different parts of its
 * state and then reopen the dashboard through the host. Mode 3 repeats the stored search, and the
 * remaining path fetches the rep list and posts it back as TaskRunnable mode 9.
 */
package com.tellenor.dahab;

import org.json.JSONArray;
import org.json.JSONObject;

import app.support.TaskRunnable;

/**
 * Resets FieldRepContext state and reopens the dashboard, or runs a search. The default mode
 * loads field reps in the background.
 */
public final class StateRunnable implements Runnable {
    public final int mode;
    public final FieldRepContext state;

    public StateRunnable(FieldRepContext accountController, int mode) {
        this.mode = mode;
        this.state = accountController;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                // Clears both the selection and the query.
                this.state.selected = null;
                this.state.query = "";
                this.state.host.openDashboard();
                return;
            case 1:
                // Keeps the selection and clears only the query.
                this.state.query = "";
                this.state.host.openDashboard();
                return;
            case 2:
                // Clears the search text, results and error together.
                this.state.searchText = "";
                this.state.searchResults = null;
                this.state.searchError = null;
                this.state.host.openDashboard();
                return;
            case 3:
                // Searches again using the stored text and scope.
                this.state.search(this.state.searchText, this.state.searchScope);
                return;
            default:
                // The outcome is posted to the UI thread of the activity, which is reached by
                // casting host to ActivityBridge.
                FieldRepContext accountController = this.state;
                Host host = accountController.host;
                // On success, reps is non-null and error is ""; on failure, reps stays null and
                // error holds the host's message.
                JSONArray reps = null;
                String error;
                try {
                    JSONObject params = new JSONObject();
                    reps = host.invokeFunction("adminFieldReps", params).optJSONArray("reps");
                    // A reply without "reps" becomes an empty list, so null marks only a failure.
                    if (reps == null) {
                        reps = new JSONArray();
                    }
                    error = "";
                } catch (Exception e) {
                    error = host.errorMessageFor(e);
                }
                ((ActivityBridge) host).activity.runOnUiThread(new TaskRunnable(accountController, reps, error, 9));
                return;
        }
    }
}
