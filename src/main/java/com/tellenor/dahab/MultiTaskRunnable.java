/*
 * Holds the arguments for one of several small jobs in four untyped slots, and run() casts them
 * back by taskKind. Some kinds build UI: outcome chips, save feedback and the print dialog. Others
 * forward straight to MainActivity helpers, and kind 2 makes the remote visit update and posts its
 * result to the UI thread. Each constructor fixes the slot order for its kinds, so a kind must be
 * built with the constructor whose layout run() expects.
 */
package com.tellenor.dahab;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.Serializable;

import org.json.JSONObject;

public final class MultiTaskRunnable implements Runnable {
    public final MainActivity activity;
    public final Object firstArg;
    public final Object secondArg;
    public final Object thirdArg;
    public final Object fourthArg;
    public final int taskKind;

    /**
     * Generic constructor with a view or dialog first. It fits kind 0 (a layout first) and the
     * print job (a dialog first), since views and dialogs are both KeyEvent.Callback.
     */
    public MultiTaskRunnable(KeyEvent.Callback firstArg, MainActivity activity, Serializable secondArg, Object thirdArg, Object fourthArg, int taskKind) {
        this.taskKind = taskKind;
        this.firstArg = firstArg;
        this.activity = activity;
        this.secondArg = secondArg;
        this.thirdArg = thirdArg;
        this.fourthArg = fourthArg;
    }

    /**
     * Kind 1 constructor. The error string goes to the second slot and the button to the fourth.
     */
    public MultiTaskRunnable(boolean[] firstArg, TextView fourthArg, String secondArg, MainActivity activity, Runnable thirdArg) {
        this.taskKind = 1;
        this.firstArg = firstArg;
        this.fourthArg = fourthArg;
        this.secondArg = secondArg;
        this.activity = activity;
        this.thirdArg = thirdArg;
    }

    /**
     * Kind 7 constructor. The string array is stored in the second slot and the first string in
     * the third, and run() passes them back in parameter order.
     */
    public MultiTaskRunnable(MainActivity activity, AlertDialog firstArg, String thirdArg, String[] secondArg, String fourthArg) {
        this.taskKind = 7;
        this.activity = activity;
        this.firstArg = firstArg;
        this.thirdArg = thirdArg;
        this.secondArg = secondArg;
        this.fourthArg = fourthArg;
    }

    /**
     * Kind 5 constructor. The layout is stored in the first slot.
     */
    public MultiTaskRunnable(MainActivity activity, String secondArg, String thirdArg, Conversation fourthArg, LinearLayout firstArg) {
        this.taskKind = 5;
        this.activity = activity;
        this.secondArg = secondArg;
        this.thirdArg = thirdArg;
        this.fourthArg = fourthArg;
        this.firstArg = firstArg;
    }

    public MultiTaskRunnable(MainActivity activity, Object firstArg, Object secondArg, Object thirdArg, Object fourthArg, int taskKind) {
        this.taskKind = taskKind;
        this.activity = activity;
        this.firstArg = firstArg;
        this.secondArg = secondArg;
        this.thirdArg = thirdArg;
        this.fourthArg = fourthArg;
    }

    /**
     * Kind 2 constructor. That job makes the remote call itself, then posts a VisitUpdateTask to
     * the UI thread.
     */
    public MultiTaskRunnable(FieldRepController firstArg, String secondArg, String thirdArg, String fourthArg, MainActivity activity) {
        this.taskKind = 2;
        this.firstArg = firstArg;
        this.secondArg = secondArg;
        this.thirdArg = thirdArg;
        this.fourthArg = fourthArg;
        this.activity = activity;
    }

    @Override
    public final void run() {
        int taskKind = this.taskKind;
        MainActivity activity = this.activity;
        switch (taskKind) {
            case 0: {
                ViewGroup optionRow = (LinearLayout) this.firstArg;
                String[] selectedOutcome = (String[]) this.secondArg;
                Runnable[] onSelected = (Runnable[]) this.thirdArg;
                View laterHint = (TextView) this.fourthArg;
                // The row is rebuilt on every run, so only the chip for the current selection is
                // highlighted.
                optionRow.removeAllViews();
                String[][] outcomes = FieldRepController.visitOutcomeLabels;
                // Exactly three outcomes are drawn, so FieldRepController.visitOutcomeLabels must
                // hold at least three entries, each with a key and a label.
                for (int index = 0; index < 3; index++) {
                    String[] outcome = outcomes[index];
                    String key = outcome[0];
                    String label = outcome[1];
                    // A chip is highlighted when its key equals the current value of the shared
                    // one-element selection.
                    boolean selected = key.equals(selectedOutcome[0]);
                    // Each chip's action, StringArrayRunnable kind 0, gets the shared selection
                    // array, this chip's key and the onSelected callbacks.
                    StringArrayRunnable action = new StringArrayRunnable(selectedOutcome, key, onSelected, 0);
                    optionRow.addView(UiHelper.createChip(activity, label, selected, action));
                }
                // The hint is visible only while "later" is the selected outcome.
                laterHint.setVisibility("later".equals(selectedOutcome[0]) ? View.VISIBLE : View.GONE);
                return;
            }
            case 1:
                boolean[] busyFlag = (boolean[]) this.firstArg;
                TextView confirmButton = (TextView) this.fourthArg;
                String errorMessage = (String) this.secondArg;
                Runnable onSuccess = (Runnable) this.thirdArg;
                // The busy flag is cleared and the button re-enabled before anything else, so the
                // user can retry after an error.
                busyFlag[0] = false;
                confirmButton.setEnabled(true);
                // A non-null message means the remote call failed, and onSuccess runs only when it
                // is null.
                if (errorMessage != null) {
                    UiHelper.showSnackbar(activity, errorMessage, true);
                    return;
                } else {
                    UiHelper.showSnackbar(activity, "\u062d\u064f\u0648\u0650\u0651\u0644\u062a \u0627\u0644\u0645\u0633\u0623\u0644\u0629 \u0625\u0644\u0649 \u0625\u062f\u0627\u0631\u0629 \u0648\u0627\u062d\u0629 \u2713", false);
                    onSuccess.run();
                    return;
                }
            case 2: {
                FieldRepController panel = (FieldRepController) this.firstArg;
                String visitId = (String) this.secondArg;
                String outcome = (String) this.thirdArg;
                String nextVisitDay = (String) this.fourthArg;
                Host host = panel.host;
                String updateError;
                try {
                    // Sends the visit id, the outcome and the next visit day to the
                    // fieldRepUpdateVisit function.
                    JSONObject body = new JSONObject().put("id", visitId).put("outcome", outcome).put("nextVisitDay", nextVisitDay);
                    host.invokeFunction("fieldRepUpdateVisit", body);
                    updateError = null;
                } catch (Exception e) {
                    // Any exception becomes the host's message. A null message tells
                    // VisitUpdateTask the update succeeded.
                    updateError = host.errorMessageFor(e);
                }
                activity.runOnUiThread(new VisitUpdateTask(panel, updateError, activity));
                return;
            }
            case 3:
                MainActivity.openOfficialRecord(activity, (String) this.firstArg, (String) this.secondArg, (String) this.thirdArg, (String) this.fourthArg);
                return;
            case 4:
                MainActivity.saveOwnerMember(activity, (BranchRule) this.firstArg, (Permissions) this.secondArg, (SendSchedule) this.thirdArg, (boolean[]) this.fourthArg);
                return;
            case 5:
                MainActivity.renderTicketThread(activity, (String) this.secondArg, (String) this.thirdArg, (Conversation) this.fourthArg, (LinearLayout) this.firstArg);
                return;
            case 6:
                MainActivity.onBusinessBoxToggled(activity, (EditText) this.firstArg, (String[]) this.secondArg, (EditText) this.thirdArg, (CheckBox) this.fourthArg);
                return;
            case 7:
                MainActivity.showDoublePointsDialog(activity, (AlertDialog) this.firstArg, (String) this.thirdArg, (String[]) this.secondArg, (String) this.fourthArg);
                return;
            // Print job for kind 8 and any unmatched kind. It dismisses the progress dialog, then
            // prints the web view.
            default: {
                Dialog progressDialog = (AlertDialog) this.firstArg;
                String title = (String) this.secondArg;
                WebView webView = (WebView) this.thirdArg;
                String reference = (String) this.fourthArg;
                try {
                    // Errors from dismiss are swallowed so printing is still attempted.
                    progressDialog.dismiss();
                } catch (Exception ignored) {
                }
                // Nothing is printed or shown once the activity is finishing.
                if (!activity.isFinishing()) {
                    try {
                        PrintManager printManager = (PrintManager) activity.getSystemService(Context.PRINT_SERVICE);
                        if (printManager == null) {
                            // A missing print service is turned into an exception, so the shared
                            // catch shows the failure snackbar.
                            throw new IllegalStateException();
                        }
                        // The print job is named by the title and uses the A4 media size.
                        printManager.print(title, webView.createPrintDocumentAdapter(title),
                                new PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A4).build());
                        // The reference is appended in parentheses only when it is non-empty.
                        UiHelper.showSnackbar(activity, new StringBuilder("\u0635\u062f\u0631 \u0627\u0644\u0633\u062c\u0644 \u0627\u0644\u0631\u0633\u0645\u064a \u2713")
                                .append(reference.isEmpty() ? "" : " (\u0627\u0644\u0645\u0631\u062c\u0639 " + reference + ")")
                                .toString(), false);
                    } catch (Exception e) {
                        UiHelper.showSnackbar(activity, "\u062a\u0639\u0630\u0651\u0631 \u0641\u062a\u062d \u0646\u0627\u0641\u0630\u0629 \u0627\u0644\u0637\u0628\u0627\u0639\u0629 \u0639\u0644\u0649 \u0647\u0630\u0627 \u0627\u0644\u062c\u0647\u0627\u0632.", true);
                    }
                }
                return;
            }
        }
    }
}
