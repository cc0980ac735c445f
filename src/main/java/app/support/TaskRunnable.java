/*
 * Runnable that dispatches on mode to one of many small UI and background jobs, reading its three
 * Object slots with casts that depend on that mode. Several branches work in pairs: one makes a
 * remote call, then posts another task through runOnUiThread so the result is applied on the UI
 * thread (mode 6 hands off to mode 3, mode 8 to RemoveAgentTask). Result branches store data and
 * an error on a shared controller or context object, then ask the host to redraw the dashboard.
 * Modes 10 to 21 only forward their slots to MainActivity static helpers.
 */
package app.support;

import S0.p_2;
import S0.u_2;
import app.appcheck.impl.AnimationEndAction;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.tellenor.dahab.ActivityBridge;
import com.tellenor.dahab.AnimationValueListener;
import com.tellenor.dahab.AsyncImageView;
import com.tellenor.dahab.FieldRepActionListener;
import com.tellenor.dahab.FieldRepContext;
import com.tellenor.dahab.FieldRepController;
import com.tellenor.dahab.Host;
import com.tellenor.dahab.ImageLoader;
import com.tellenor.dahab.LocationCallback;
import com.tellenor.dahab.MainActivity;
import com.tellenor.dahab.ProgressAnimator;
import com.tellenor.dahab.RemoveAgentTask;
import com.tellenor.dahab.ResultTarget;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/** Runnable whose action is chosen by {@code mode}. */
public final class TaskRunnable implements Runnable {
    /**
     * Selects the branch in run; the three slots mean different things per mode, and each branch
     * casts them to the types it needs.
     */
    public final int mode;
    public final Object first;
    public final Object second;
    public final Object third;

    public TaskRunnable(Object first, Object second, Object third, int mode) {
        this.mode = mode;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    /**
     * Parameter order differs from the first constructor: the String argument is stored in second
     * and the middle argument in third.
     */
    public TaskRunnable(Object first, Object third, String second, int mode) {
        this.mode = mode;
        this.first = first;
        this.third = third;
        this.second = second;
    }

    /**
     * Fixed to mode 23, with the view in first, the expected tag in second and the cache key in
     * third.
     */
    public TaskRunnable(String tag, AsyncImageView imageView, String cacheKey) {
        this.mode = 23;
        this.second = tag;
        this.first = imageView;
        this.third = cacheKey;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                u_2 core = (u_2) this.first;
                String key = (String) this.second;
                String value = (String) this.third;
                p_2 controller = core.controller;
                try {
                    controller.metadata.customKeys.setCustomKey(key, value);
                    return;
                } catch (IllegalArgumentException e) {
                    // A null context falls through to logging rather than rethrowing.
                    Context context = controller.context;
                    // The debuggable flag decides: a debug build rethrows so the bad key surfaces,
                    // any other build logs it and carries on.
                    if (context != null && (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                        throw e;
                    }
                    Log.e("FirebaseCrashlytics", "Attempting to set custom attribute with null key, ignoring.", null);
                    return;
                }
            case 1:
                View panel = (LinearLayout) this.first;
                Activity activity = (Activity) this.second;
                ViewGroup parent = (ViewGroup) this.third;
                // Fades the panel to transparent and moves it along Y by the value UiHelper.dp
                // returns for 12, over 200 ms; the end action gets the panel and its parent once
                // the animation ends.
                panel.animate().alpha(0.0f).translationY(com.tellenor.dahab.UiHelper.dp(activity, 12.0f)).setDuration(200).withEndAction(new AnimationEndAction(panel, 9, parent)).start();
                return;
            case 2:
                FieldRepController chatController = (FieldRepController) this.first;
                // Opens the chat dialog with the two strings in slot order and a mode 7 listener
                // bound to the same controller.
                chatController.showChatDialog((String) this.second, (String) this.third, new FieldRepActionListener(chatController, 7));
                return;
            case 3:
                FieldRepController repController = (FieldRepController) this.first;
                JSONObject myRep = (JSONObject) this.second;
                LinearLayout container = (LinearLayout) this.third;
                // A null result, as mode 6 posts when its fetch fails, leaves the previous rep
                // data and section untouched.
                if (myRep != null) {
                    repController.repInfo = myRep;
                    // The refresh time is stamped only when new data arrived.
                    repController.lastRefreshMillis = System.currentTimeMillis();
                    repController.buildRepSection(container);
                }
                return;
            case 4:
                FieldRepController chatsController = (FieldRepController) this.first;
                JSONArray chats = (JSONArray) this.third;
                String chatsError = (String) this.second;
                chatsController.chatsLoading = false;
                chatsController.chatsData = chats;
                // The error is stored as given, with no fallback text, unlike mode 5.
                chatsController.chatsError = chatsError;
                // Data is always stored, but the dashboard is redrawn only while the chats tab is
                // current.
                if ("chats".equals(chatsController.internalCurrentTab)) {
                    ((Host) chatsController.host).openDashboard();
                    return;
                }
                return;
            case 5:
                FieldRepController visitsController = (FieldRepController) this.first;
                JSONObject visits = (JSONObject) this.third;
                String error = (String) this.second;
                visitsController.visitsLoading = false;
                visitsController.visitsData = visits;
                // With data the error is cleared; without data an empty error becomes a fixed
                // fallback message. For example visits null with error "" gives the fallback,
                // visits present with error "timeout" gives "". The error must be non-null
                // whenever visits is null, or isEmpty throws.
                if (visits == null) {
                    if (error.isEmpty()) {
                        error = "\u062a\u0639\u0630\u0651\u0631 \u062a\u062d\u0645\u064a\u0644 \u0633\u062c\u0644 \u0627\u0644\u0632\u064a\u0627\u0631\u0627\u062a.";
                    }
                } else {
                    error = "";
                }
                visitsController.visitsError = error;
                // Redraw only while the visits tab is current.
                if ("visits".equals(visitsController.internalCurrentTab)) {
                    ((Host) visitsController.host).openDashboard();
                    return;
                }
                return;
            case 6:
                FieldRepController fetchController = (FieldRepController) this.first;
                MainActivity mainActivity = (MainActivity) this.second;
                LinearLayout linearLayout = (LinearLayout) this.third;
                // Stays null on any failure, which mode 3 treats as nothing to apply.
                JSONObject myRepResult = null;
                try {
                    ActivityBridge bridge = fetchController.host;
                    JSONObject request = new JSONObject();
                    // The request is an empty JSON object, and any exception from the call is
                    // swallowed.
                    myRepResult = ((Host) bridge).invokeFunction("myFieldRep", request);
                } catch (Exception unused) {
                }
                // A JSONObject argument selects the first constructor, so the result lands in
                // second and the container in third, as mode 3 reads them.
                mainActivity.runOnUiThread(new TaskRunnable(fetchController, myRepResult, linearLayout, 3));
                return;
            case 7:
                FieldRepContext repContext = (FieldRepContext) this.first;
                String repUserId = (String) this.second;
                JSONObject repData = (JSONObject) this.third;
                // A reply for a target other than the current one is dropped, so it cannot
                // overwrite newer data; repUserId must be non-null.
                if (repUserId.equals(repContext.targetId)) {
                    repContext.pending = repData;
                    ((Host) repContext.host).openDashboard();
                    return;
                }
                return;
            case 8:
                FieldRepContext deleteContext = (FieldRepContext) this.first;
                String code = (String) this.second;
                MainActivity hostActivity = (MainActivity) this.third;
                ActivityBridge deleteBridge = deleteContext.host;
                JSONObject deleteResult = null;
                String deleteError;
                try {
                    // The code is the only request field.
                    JSONObject deleteRequest = new JSONObject().put("code", code);
                    deleteResult = ((Host) deleteBridge).invokeFunction("adminDeleteFieldRep", deleteRequest);
                    // Exactly one of result and error ends up set: success leaves error null,
                    // failure leaves result null and takes its message from errorMessageFor.
                    deleteError = null;
                } catch (Exception e) {
                    deleteError = ((Host) deleteBridge).errorMessageFor(e);
                }
                // A failed call or a missing field both give 0; a result of {"unassigned": 3}
                // gives 3.
                long unassigned = deleteResult == null ? 0L : deleteResult.optLong("unassigned");
                // The outcome is applied on the UI thread by RemoveAgentTask.
                hostActivity.runOnUiThread(new RemoveAgentTask(deleteContext, deleteError, hostActivity, unassigned));
                return;
            case 9:
                FieldRepContext listContext = (FieldRepContext) this.first;
                JSONArray reps = (JSONArray) this.third;
                String listError = (String) this.second;
                // The busy flag is cleared before storing, so the redraw below sees loading as
                // finished.
                listContext.busy = false;
                listContext.records = reps;
                // Same normalization as mode 5: data clears the error, and no data with an empty
                // error takes a fixed fallback; unlike modes 4 and 5, the dashboard is redrawn
                // whatever tab is current.
                if (reps != null) {
                    listError = "";
                } else if (listError.isEmpty()) {
                    listError = "\u062a\u0639\u0630\u0651\u0631 \u062a\u062d\u0645\u064a\u0644 \u0627\u0644\u0645\u0646\u062f\u0648\u0628\u064a\u0646.";
                }
                listContext.status = listError;
                ((Host) listContext.host).openDashboard();
                return;
            case 10:
                MainActivity.onBitmapLoaded((MainActivity) this.first, (String) this.second, (Bitmap) this.third);
                return;
            case 11:
                MainActivity.deliverResult((MainActivity) this.first, (ResultTarget) this.second, (JSONObject) this.third);
                return;
            case 12:
                MainActivity.showUpdateDialog((MainActivity) this.first, (boolean[]) this.second, (long[]) this.third);
                return;
            case 13:
                MainActivity.onWorkspaceLoaded((MainActivity) this.first, (JSONArray[]) this.second, (JSONObject[]) this.third);
                return;
            case 14:
                MainActivity.populateContainer((MainActivity) this.first, (LinearLayout) this.second, (ArrayList) this.third);
                return;
            case 15:
                MainActivity.renderAnnouncementsSheet((MainActivity) this.first, (LinearLayout) this.second, (View) this.third);
                return;
            case 16:
                MainActivity.sendInviteCodeShareIntent((MainActivity) this.first, (String) this.second, (JSONObject) this.third);
                return;
            case 17:
                // Third is passed before second, matching the helper's parameter order.
                MainActivity.finishRefresh((MainActivity) this.first, (SwipeRefreshLayout) this.third, (String) this.second);
                return;
            case 18:
                MainActivity.onLocationTimeout((boolean[]) this.first, (Location) this.second, (LocationCallback) this.third);
                return;
            case 19:
                MainActivity.fitDayToMonth((NumberPicker) this.first, (NumberPicker) this.second, (NumberPicker) this.third);
                return;
            case 20:
                MainActivity.fillAboutDialog((MainActivity) this.first, (AlertDialog) this.second, (JSONObject[]) this.third);
                return;
            case 21:
                MainActivity.submitSupportTicket((MainActivity) this.first, (AlertDialog) this.second, (TextView) this.third);
                return;
            case 22:
                ProgressAnimator splash = (ProgressAnimator) this.first;
                ViewGroup viewGroup = (ViewGroup) this.second;
                FrameLayout frameLayout = (FrameLayout) this.third;
                MainActivity splashActivity = splash.activity;
                try {
                    // A failed removal is ignored, so the flag and the gates below still run.
                    viewGroup.removeView(frameLayout);
                } catch (Exception e) {
                }
                splashActivity.splashGone = true;
                // The name prompt appears only when the terms gate reports that it did not show.
                if (!splashActivity.maybeShowTermsGate()) {
                    splashActivity.maybePromptCompleteName();
                    return;
                }
                return;
            case 23:
                String tag = (String) this.second;
                AsyncImageView asyncImageView = (AsyncImageView) this.first;
                String cacheKey = (String) this.third;
                // Fade the cached bitmap in only if the view still carries the same tag.
                if (tag.equals(asyncImageView.getTag())) {
                    Bitmap bitmap = (Bitmap) ImageLoader.bitmapCache.get(cacheKey);
                    // A cache miss leaves the view as it was.
                    if (bitmap != null) {
                        asyncImageView.setImageBitmap(bitmap);
                        // The view is made fully transparent before the 0 to 255 animation over
                        // 220 ms starts.
                        asyncImageView.setImageAlpha(0);
                        ValueAnimator fadeIn = ValueAnimator.ofInt(0, 255);
                        fadeIn.setDuration(220);
                        fadeIn.addUpdateListener(new AnimationValueListener(asyncImageView, 3));
                        fadeIn.start();
                        return;
                    }
                    return;
                }
                return;
            default:
                // Any mode not matched above, 24 or higher or negative, lands here.
                t1.h_2 handler = (t1.h_2) this.first;
                Intent intent = (Intent) this.second;
                u0.h_2 completion = (u0.h_2) this.third;
                try {
                    handler.handleIntent(intent);
                } finally {
                    completion.finish(null);
                }
                return;
        }
    }
}
