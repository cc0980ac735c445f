/*
 * Packs the arguments for one of several deferred jobs into six untyped slots, and run() casts
 * them back by kind. Kind 0 checks typed search text and hands a visit check to the activity's
 * executor. Kinds 1 and 3 call a remote function, then post the error or result to the UI thread
 * with runOnUiThread. Kind 2 renders category rows, and kind 4 or any unmatched kind finishes an
 * image load on a view. Each constructor fixes which object sits in which slot, so the casts in
 * run() must match the constructor used for that kind.
 */
package com.tellenor.dahab;

import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.Serializable;
import java.util.concurrent.Executor;

import org.json.JSONObject;

import views.InputTextReader;

public final class BackgroundTaskRunnable implements Runnable {
    public final MainActivity activity;
    /**
     * Untyped argument slots whose meaning depends on kind, as the casts in run() show.
     */
    public final Object firstArg;
    public final int kind;
    public final Object secondArg;
    public final Object fourthArg;
    public final Object thirdArg;
    public final Object fifthArg;
    public final Object sixthArg;

    /**
     * Builds kind 1, which sends a note about the payload to the admin chat and then restores the
     * busy flag and status label on the UI thread.
     */
    public BackgroundTaskRunnable(FieldRepController fieldOpsPanel, JSONObject jSONObject, String str, MainActivity activity, boolean[] zArr, TextView textView, Runnable runnable) {
        this.kind = 1;
        this.firstArg = fieldOpsPanel;
        this.secondArg = jSONObject;
        this.thirdArg = str;
        this.activity = activity;
        this.fourthArg = zArr;
        this.fifthArg = textView;
        this.sixthArg = runnable;
    }

    /**
     * Builds kind 2, which only forwards its arguments to MainActivity.renderCategoryRows.
     */
    public BackgroundTaskRunnable(MainActivity activity, String[] firstArg, LabeledName secondArg, Runnable[] thirdArg, OptionDialog fourthArg, LinearLayout fifthArg, String sixthArg) {
        this.kind = 2;
        this.activity = activity;
        this.firstArg = firstArg;
        this.secondArg = secondArg;
        this.thirdArg = thirdArg;
        this.fourthArg = fourthArg;
        this.fifthArg = fifthArg;
        this.sixthArg = sixthArg;
    }

    /**
     * General constructor that stores the dialog in the sixth slot. The caller's kind must match
     * the slot layout: kind 0 reads a panel, two fields, an int counter and a result view, and
     * kind 3 reads a host, four strings and a progress dialog.
     */
    public BackgroundTaskRunnable(Object firstArg, Object secondArg, Object thirdArg, Serializable fourthArg, Object fifthArg, MainActivity activity, Dialog dialog, int kind) {
        this.kind = kind;
        this.firstArg = firstArg;
        this.secondArg = secondArg;
        this.thirdArg = thirdArg;
        this.fourthArg = fourthArg;
        this.fifthArg = fifthArg;
        this.activity = activity;
        this.sixthArg = dialog;
    }

    /**
     * Builds kind 4. The frame layout goes into the fourth slot and the text view into the fifth,
     * which is the reverse of the parameter order.
     */
    public BackgroundTaskRunnable(String str, ImageView imageView, ProgressBar progressBar, TextView textView, MainActivity activity, FrameLayout frameLayout, Runnable[] runnables) {
        this.kind = 4;
        this.firstArg = str;
        this.secondArg = imageView;
        this.thirdArg = progressBar;
        this.fifthArg = textView;
        this.activity = activity;
        this.fourthArg = frameLayout;
        this.sixthArg = runnables;
    }

    @Override
    public final void run() {
        int kind = this.kind;
        MainActivity activity = this.activity;
        switch (kind) {
            case 0: {
                FieldRepController panel = (FieldRepController) this.firstArg;
                EditText primaryField = (EditText) this.secondArg;
                EditText secondaryField = (EditText) this.thirdArg;
                int[] requestCounter = (int[]) this.fourthArg;
                TextView resultView = (TextView) this.fifthArg;
                Dialog dialog = (Dialog) this.sixthArg;
                String primaryText = InputTextReader.read(primaryField);
                String secondaryText = InputTextReader.read(secondaryField);
                // Each run bumps the counter so the lookup can tell whether it is still the latest one.
                int requestId = ++requestCounter[0];
                // With fewer than three characters the result view is hidden and no lookup starts.
                // The counter was still bumped above, so the id held by any earlier lookup no
                // longer equals requestCounter[0].
                if (primaryText.length() < 3) {
                    resultView.setVisibility(View.GONE);
                } else {
                    // The lookup runs on the activity's executor, not on the calling thread.
                    Executor executor = panel.host.activity.executor;
                    executor.execute(new VisitCheckRunnable(panel, primaryText, secondaryText, activity, requestId, requestCounter, dialog, resultView));
                }
                return;
            }
            case 1:
                FieldRepController fieldOpsPanel = (FieldRepController) this.firstArg;
                JSONObject payload = (JSONObject) this.secondArg;
                String note = (String) this.thirdArg;
                boolean[] busyFlag = (boolean[]) this.fourthArg;
                TextView statusLabel = (TextView) this.fifthArg;
                Runnable onSuccess = (Runnable) this.sixthArg;
                Host host = fieldOpsPanel.host;
                String errorMessage;
                try {
                    // The payload is copied through its string form before the note is added, so
                    // the caller's JSONObject is not changed.
                    JSONObject body = new JSONObject(payload.toString()).put("note", note);
                    host.invokeFunction("fieldRepChatToAdmin", body);
                    errorMessage = null;
                } catch (Exception e) {
                    // Any failure, including a JSON error, becomes a message from the host. A null
                    // message means success.
                    errorMessage = host.errorMessageFor(e);
                }
                // Back on the UI thread, the busy flag is cleared, and either the error or a
                // success snackbar is shown.
                activity.runOnUiThread(new MultiTaskRunnable(busyFlag, statusLabel, errorMessage, activity, onSuccess));
                return;
            case 2:
            	MainActivity.renderCategoryRows(
            			activity,
            			(String[]) this.firstArg,
            			(LabeledName) this.secondArg, 
            			(Runnable[]) this.thirdArg, 
            			(OptionDialog) this.fourthArg,
            			(LinearLayout) this.fifthArg,
            			(String) this.sixthArg
            	);
                return;
            case 3: {
                Host recordHost = (Host) this.firstArg;
                String subject = (String) this.secondArg;
                String key = (String) this.thirdArg;
                String period = (String) this.fourthArg;
                String day = (String) this.fifthArg;
                AlertDialog progressDialog = (AlertDialog) this.sixthArg;
                // Stays null when the call throws, so the listener then gets only the error text.
                Object resultBody = null;
                Object errorText;
                try {
                	JSONObject params = new JSONObject().put("subject", subject).put("key", key).put("period", period).put("day", day);
                	JSONObject statusResult = recordHost.invokeFunction("adminOfficialRecord", params);
                	resultBody = statusResult;
                    // A reply whose html field is missing or empty counts as a failure: the reply
                    // is kept, but a fixed error text is set.
                    errorText = statusResult.optString("html", "").isEmpty() ? "\u0644\u0645 \u064a\u0635\u0644 \u0627\u0644\u0633\u062c\u0644. \u064a\u064f\u0631\u062c\u0649 \u0625\u0639\u0627\u062f\u0629 \u0627\u0644\u0645\u062d\u0627\u0648\u0644\u0629." : null;
                } catch (Exception e2) {
                    errorText = recordHost.errorMessageFor(e2);
                }
                // Listener kind 16 receives the error text (null on success), the reply and the
                // progress dialog on the UI thread.
                activity.runOnUiThread(new Listener(errorText, resultBody, progressDialog, activity, 16));
                return;
            }
            // Kind 4 and any other unmatched kind finish an image load for the view tagged with
            // refCode.
            default:
                String refCode = (String) this.firstArg;
                ImageView photoView = (ImageView) this.secondArg;
                ProgressBar loader = (ProgressBar) this.thirdArg;
                TextView fallback = (TextView) this.fifthArg;
                FrameLayout bannerImage = (FrameLayout) this.fourthArg;
                Runnable[] onLoadedList = (Runnable[]) this.sixthArg;
                // Skip if the view has since been rebound to another image.
                if (refCode.equals(photoView.getTag())) {
                    // The loader is hidden whenever the view still matches. The cache then decides
                    // between showing the bitmap and showing the fallback.
                    loader.setVisibility(View.GONE);
                    // Reads the shared bitmap cache with the same code that is used as the view
                    // tag.
                    Bitmap cached = (Bitmap) ImageLoader.bitmapCache.get(refCode);
                    if (cached != null) {
                        fallback.setVisibility(View.GONE);
                        photoView.setBackground(null);
                        photoView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        photoView.setImageBitmap(cached);
                        // The image takes its bitmap's own size.
                        photoView.setLayoutParams(new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
                        // A tap on the banner passes the code to AccountActionListener kind 22.
                        bannerImage.setOnClickListener(new AccountActionListener(activity, refCode, 22));
                    } else {
                        // On a cache miss the fallback text is shown. A tap on the banner then
                        // goes to ViewClickListener together with the loader and the callbacks.
                        fallback.setVisibility(View.VISIBLE);
                        bannerImage.setOnClickListener(new ViewClickListener(bannerImage, fallback, loader, activity, refCode, onLoadedList));
                    }
                }
                return;
        }
    }
}
