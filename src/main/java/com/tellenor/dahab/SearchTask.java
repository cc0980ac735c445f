/*
 * Looks up a typed invitation code in two hops and reports what it means, or else runs a dialog
 * search. Mode 0, run from a DebouncedTextWatcher, only re-posts a mode 1 copy onto the activity's
 * executor. Mode 1 calls the referralCodeInfo function and posts a message to the UI through
 * Listener mode 14. The second constructor sets mode 2, which reuses the generic fields for
 * MainActivity.runDialogSearch.
 */
package com.tellenor.dahab;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;

public final class SearchTask implements Runnable {
    public final int mode;
    public final Object owner;
    public final Object code;
    public final Object input;
    /**
     * In mode 1, true selects the business-invite wording instead of the sign-up wording; in mode
     * 2, it carries the reset flag.
     */
    public final boolean forRecipient;
    public final Object statusView;

    public SearchTask(DebouncedTextWatcher owner, String code, boolean forRecipient, EditText input, TextView statusView, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.code = code;
        this.forRecipient = forRecipient;
        this.input = input;
        this.statusView = statusView;
    }

    public SearchTask(MainActivity owner, AlertDialog dialog, JSONObject[] found, boolean reset, Runnable afterSearch) {
        this.mode = 2;
        this.owner = owner;
        this.code = dialog;
        this.input = found;
        this.forRecipient = reset;
        this.statusView = afterSearch;
    }

    @Override
    public void run() {
        switch (this.mode) {
        case 0:
            DebouncedTextWatcher watcher = (DebouncedTextWatcher) this.owner;
            watcher.activity.executor.execute(new SearchTask(watcher, (String) this.code, this.forRecipient, (EditText) this.input, (TextView) this.statusView, 1));
            return;
        case 1:
            String query = (String) this.code;
            MainActivity activity = ((DebouncedTextWatcher) this.owner).activity;
            String message = "";
            try {
                JSONObject result = activity.callableResult(activity.callFunctionPublic("referralCodeInfo", new JSONObject().put("code", query)));
                String kind = result.optString("kind", "unknown");
                // The business wording accepts only a merchant code with a business name. The
                // sign-up wording also covers a customer code with a positive inviteeBonus; for
                // example, an inviteeBonus of 10 yields a message promising 10 gift points after
                // the first purchase.
                if (this.forRecipient) {
                    if ("merchant".equals(kind) && !result.optString("businessName", "").isEmpty()) {
                        message = "✓ ستُسجَّل «" + result.optString("businessName") + "» منشأةً داعية لمنشأتكم.";
                    } else {
                        message = "هذا الرمز لا يخصّ منشأة مفعّلة. إذا دعتك منشأة إلى دهب، أدخل رمزها.";
                    }
                } else if ("merchant".equals(kind) && !result.optString("businessName", "").isEmpty()) {
                    message = "🎁 سجّل عن طريق " + result.optString("businessName") + " وخود ٢٥ نقطة هدية فوراً";
                } else if ("customer".equals(kind) && result.optInt("inviteeBonus", 0) > 0) {
                    message = "🎁 رمز دعوة خاص — ستحصل على " + result.optInt("inviteeBonus") + " نقطة هدية بعد أول عملية شراء لك.";
                } else if ("unknown".equals(kind)) {
                    message = "ما لقينا هالرمز. تأكّد منه أو اتركه فاضي.";
                }
                activity.runOnUiThread(new Listener(query, (EditText) this.input, (TextView) this.statusView, message, 14));
                return;
            } catch (Exception exc) {
                return;
            }
        default:
            MainActivity.runDialogSearch((MainActivity) this.owner, (AlertDialog) this.code, (JSONObject[]) this.input, this.forRecipient, (Runnable) this.statusView);
            return;
        }
    }
}
