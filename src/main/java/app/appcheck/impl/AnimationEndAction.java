/*
 * Runs one of many small deferred jobs, picked by taskType, so that a single Runnable class can be
 * queued on executors, handlers and UI threads. Each branch casts receiver and payload to the
 * types it expects, so whoever builds the action must pair them with the matching taskType or
 * run() throws ClassCastException. Branches 0 and 1 restore and persist the App Check token in
 * SharedPreferences under the same two keys, which AppCheckImpl and TokenProvider rely on. Other
 * branches complete futures and task sources, deliver deferred providers, schedule uploads, and
 * update dialogs and screens of the app. Every branch ends in a return, so none falls through to
 * the next.
 */
package app.appcheck.impl;

import AndroidCompat.CallableFuture;
import AndroidCompat.PriorityThreadFactory;

import app.support.FlagStore;

import android.app.Activity;
import android.app.Dialog;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.StrictMode;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.tellenor.dahab.LoadAttachmentTask;
import com.tellenor.dahab.ImageLoader;
import com.tellenor.dahab.AttachmentViewer;
import com.tellenor.dahab.DocumentRequestDialog;
import com.tellenor.dahab.FieldMediaFile;
import com.tellenor.dahab.ChatOutboxTask;
import com.tellenor.dahab.FieldMediaRepository;
import com.tellenor.dahab.MainActivity;
import com.tellenor.dahab.TransactionLog;
import com.tellenor.dahab.FieldRepController;
import com.tellenor.dahab.UiHelper;
import com.tellenor.dahab.ChatTask;
import com.tellenor.dahab.DismissListener2;
import com.tellenor.dahab.Record;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService;
import com.google.android.gms.internal.measurement.I1_2;
import com.google.firebase.messaging.FirebaseMessaging;

import components.LazyValue;
import components.PendingProvider;
import components.ProviderSet;
import crashlytics.bridge.CrashlyticsBridge;
import crashreports.ReportQueue;
import enums.EnumOrdinals;
import eventtransport.ReportTransport;
import eventtransport.SendContext;
import eventtransport.TransportRuntime;
import futures.ResultFuture;
import identity.IdSource;
import inject.Provider;
import inject.ProviderCallback;
import messaging.BirthDateConfirmListener;
import messaging.MessagingState;
import priority.Priority;
import tasks.CompletionCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public final class AnimationEndAction implements Runnable {
    /**
     * Selects the branch of run(). Any value outside 0 to 25, negative ones included, reaches the
     * default branch, which expects an IdSource and a CompletionCallback.
     */
    public final int taskType;
    /**
     * The object the branch acts on, such as AppCheckImpl, a dialog or MainActivity. Its type
     * depends on taskType.
     */
    public final Object receiver;
    /**
     * The branch's argument, such as a token, callback, view, list or exception. Each branch casts
     * it to its own type.
     */
    public final Object payload;

    public AnimationEndAction(Object receiver, int taskType, Object payload) {
        this.taskType = taskType;
        this.receiver = receiver;
        this.payload = payload;
    }

    @Override
    public final void run() {
        // Only case 1 sets this. If JSON serialization fails it stays null, and null is what gets
        // written.
        String serialized = null;
        switch (this.taskType) {
            case 0: {
                AppCheckImpl appCheck = (AppCheckImpl) this.receiver;
                CompletionCallback taskCompletionSource = (CompletionCallback) this.payload;
                StorageHelper storageHelper = appCheck.storageHelper;
                String tag = StorageHelper.logger.tag;
                LazyValue storage = storageHelper.storage;
                // Both values come from the per-app App Check preferences file. A token is
                // restored only when both are present.
                String tokenType = ((SharedPreferences) storage.get()).getString("com.google.firebase.appcheck.TOKEN_TYPE", null);
                String storedToken = ((SharedPreferences) storage.get()).getString("com.google.firebase.appcheck.APP_CHECK_TOKEN", null);
                AppCheckToken restoredToken;
                // A successful parse breaks out of this block with restoredToken set. Every other
                // path falls through to the null assignment at its end.
                restored: {
                    if (tokenType != null && storedToken != null) {
                        // 1 for DEFAULT_APP_CHECK_TOKEN, 2 for UNKNOWN_APP_CHECK_TOKEN
                        int tokenKind = 2;
                        try {
                            if (tokenType == null) {
                                throw new NullPointerException("Name is null");
                            }
                            // DEFAULT tokens were written as JSON by case 1, and UNKNOWN tokens as
                            // the raw token string.
                            if (tokenType.equals("DEFAULT_APP_CHECK_TOKEN")) {
                                tokenKind = 1;
                            } else if (!tokenType.equals("UNKNOWN_APP_CHECK_TOKEN")) {
                                // Any other stored type name counts as unreadable and is handled
                                // by the catch below.
                                throw new IllegalArgumentException("No enum constant com.google.firebase.appcheck.internal.StorageHelper.TokenType.".concat(tokenType));
                            }
                            // Ordinal 0 selects JSON parsing and ordinal 1 wraps the raw string,
                            // matching how case 1 wrote each type.
                            int ordinal = EnumOrdinals.ordinal(tokenKind);
                            if (ordinal == 0) {
                                restoredToken = AppCheckToken.fromJson(storedToken);
                                break restored;
                            }
                            if (ordinal == 1) {
                                restoredToken = AppCheckToken.fromToken(storedToken);
                                break restored;
                            }
                            Log.e(tag, "Reached unreachable section in #retrieveAppCheckToken()", null);
                        }
                        catch (IllegalArgumentException e) {
                            Object[] args = {tokenType, e.getMessage()};
                            // The bad entry is logged, then both keys are removed, so the same
                            // unreadable value is not parsed again on the next start.
                            Log.e(tag, String.format("Failed to parse TokenType of stored token  with type [%s] with exception: %s", args), null);
                            ((SharedPreferences) storage.get()).edit().remove("com.google.firebase.appcheck.APP_CHECK_TOKEN").remove("com.google.firebase.appcheck.TOKEN_TYPE").apply();
                        }
                    }
                    // Reached when either key is missing or the type was rejected, so nothing is
                    // restored.
                    restoredToken = null;
                }
                if (restoredToken != null) {
                    // The cache is replaced only when a token was found; otherwise any existing
                    // cachedToken is kept.
                    appCheck.cachedToken = restoredToken;
                }
                // The callback is completed with null on every path, so AppCheckImpl's initTask
                // finishes even when nothing was stored.
                taskCompletionSource.setResult(null);
                return;
            }
            case 1: {
                AppCheckImpl appCheck = (AppCheckImpl) this.receiver;
                AppCheckToken appCheckToken = (AppCheckToken) this.payload;
                LazyValue storage = appCheck.storageHelper.storage;
                if (appCheckToken instanceof AppCheckToken) {
                    SharedPreferences.Editor edit = ((SharedPreferences) storage.get()).edit();
                    try {
                        // The token is stored as JSON with its text, receipt time and lifetime.
                        // This lets case 0 rebuild it with fromJson and keeps the expiry
                        // arithmetic in TokenProvider working after a restart.
                        JSONObject jSONObject = new JSONObject();
                        jSONObject.put("token", appCheckToken.token);
                        jSONObject.put("receivedAt", appCheckToken.receivedAt);
                        jSONObject.put("expiresIn", appCheckToken.expiresIn);
                        serialized = jSONObject.toString();
                    }
                    catch (JSONException e) {
                        Log.e("H0.b", "Could not serialize token: " + e.getMessage());
                    }
                    // Both keys go into one editor with one apply(), so the token and its type are
                    // written together.
                    edit.putString("com.google.firebase.appcheck.APP_CHECK_TOKEN", serialized).putString("com.google.firebase.appcheck.TOKEN_TYPE", "DEFAULT_APP_CHECK_TOKEN").apply();
                    return;
                }
                ((SharedPreferences) storage.get()).edit().putString("com.google.firebase.appcheck.APP_CHECK_TOKEN", appCheckToken.token).putString("com.google.firebase.appcheck.TOKEN_TYPE", "UNKNOWN_APP_CHECK_TOKEN").apply();
                return;
            }
            case 2: {
                JobService jobService = (JobInfoSchedulerService) this.receiver;
                JobParameters jobParameters = (JobParameters) this.payload;
                int ignored = JobInfoSchedulerService.jobsStarted;
                // Passing false tells the job scheduler not to reschedule this job.
                jobService.jobFinished(jobParameters, false);
                return;
            }
            case 3: {
                PendingProvider pendingProvider = (PendingProvider) this.receiver;
                Provider result = (Provider) this.payload;
                // A second delivery fails here, before any state is touched.
                if (pendingProvider.delegate != PendingProvider.EMPTY_PROVIDER) {
                    throw new IllegalStateException("provide() can be called only once.");
                }
                ProviderCallback other = null;
                // The handler is taken and cleared and the delegate installed in one synchronized
                // block, so these fields change together for any code that locks the same object.
                synchronized (pendingProvider) {
                    other = pendingProvider.handler;
                    pendingProvider.handler = null;
                    pendingProvider.delegate = result;
                }
                // The handler is notified only after the lock is released, so its callback never
                // runs while holding pendingProvider's monitor.
                other.onAvailable(result);
                return;
            }
            case 4: {
                ProviderSet providerSet = (ProviderSet) this.receiver;
                Provider deferred = (Provider) this.payload;
                synchronized (providerSet) {
                    // Until values exists, deferred providers are queued. After that, each one is
                    // resolved at once with get() and its value added.
                    if (providerSet.values == null) {
                        providerSet.providers.add(deferred);
                    } else {
                        providerSet.values.add(deferred.get());
                    }
                }
                return;
            }
            case 5: {
                PriorityThreadFactory threadFactory = (PriorityThreadFactory) this.receiver;
                Runnable runnable = (Runnable) this.payload;
                // Priority and StrictMode policy are applied on the current thread just before the
                // wrapped runnable, so they govern all of its work.
                android.os.Process.setThreadPriority(threadFactory.priority);
                StrictMode.ThreadPolicy threadPolicy = threadFactory.threadPolicy;
                // A null policy leaves the thread's existing StrictMode policy in place.
                if (threadPolicy != null) {
                    StrictMode.setThreadPolicy(threadPolicy);
                }
                runnable.run();
                return;
            }
            case 6: {
                Callable callable = (Callable) this.receiver;
                ResultFuture future = (CallableFuture) ((CrashlyticsBridge) this.payload).getValue();
                try {
                    // The future is completed with either the callable's result or the Exception
                    // it throws, so an Exception from call() never leaves run().
                    future.set(callable.call());
                    return;
                }
                catch (Exception e) {
                    future.setException(e);
                    return;
                }
            }
            // Sets the flag stored under the payload key to false.
            case 7:
                ((FlagStore) this.receiver).setValue((String) this.payload, Boolean.FALSE);
                return;
            case 8: {
                ReportQueue reportQueue = (ReportQueue) this.receiver;
                CountDownLatch countDownLatch = (CountDownLatch) this.payload;
                try {
                    ReportTransport transport = reportQueue.transport;
                    Priority priority = Priority.HIGHEST;
                    // A SendContext with HIGHEST priority is derived from the transport's context
                    // and handed to the work scheduler's upload together with the integer 1.
                    SendContext sendContext = ((SendContext) transport.transportContext).withPriority(priority);
                    TransportRuntime.getInstance().workScheduler.upload(sendContext, 1);
                }
                catch (Exception ignored) {
                }
                // countDown runs after the try-catch, so a thread waiting on the latch is released
                // whether or not scheduling succeeded.
                countDownLatch.countDown();
                return;
            }
            case 9: {
                View view = (LinearLayout) this.receiver;
                ViewGroup viewGroup = (ViewGroup) this.payload;
                // The view is removed only while it is still a child of this group. If it was
                // already removed or moved elsewhere, nothing happens.
                if (view.getParent() == viewGroup) {
                    viewGroup.removeView(view);
                    return;
                }
                return;
            }
            case 10: {
                DocumentRequestDialog documentRequestDialog = (DocumentRequestDialog) this.receiver;
                FieldMediaFile file = (FieldMediaFile) this.payload;
                // A viewer opens only when none is pending and the request dialog is still on
                // screen. pendingTask is set before the UI is built, so a repeated call while it
                // is pending does nothing.
                if (documentRequestDialog.pendingTask == null && documentRequestDialog.isShowing()) {
                    final MainActivity mainActivity = documentRequestDialog.activity;
                    AttachmentViewer viewer = new AttachmentViewer(documentRequestDialog, file);
                    documentRequestDialog.pendingTask = viewer;
                    LinearLayout root = UiHelper.createCardLayout(mainActivity);
                    root.addView(UiHelper.createTextView(mainActivity, viewer.target.displayName, 17, UiHelper.colorTextPrimary, true));
                    root.addView(viewer.container, UiHelper.createMarginParams(mainActivity, 10, 6));
                    root.addView(UiHelper.createTextButton(mainActivity, "إغلاق", new LoadAttachmentTask(viewer, 0)));
                    Dialog dlg = viewer.dialog;
                    dlg.setContentView(root);
                    dlg.setOnDismissListener(new DismissListener2(1, viewer));
                    Window w = dlg.getWindow();
                    w.setBackgroundDrawable(new ColorDrawable(Color.BLACK));
                    // The window gets a black background and a right-to-left layout, matching the
                    // Arabic labels.
                    w.getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
                    dlg.show();
                    // Width and height are set after show(), once the window is displayed: full
                    // screen width, and height wrapped to the content.
                    w.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    // The loading state is shown last, after the container sits in the visible
                    // dialog.
                    viewer.showLoading();
                    return;
                }
                return;
            }
            case 11: {
                DocumentRequestDialog requestDialog = (DocumentRequestDialog) this.receiver;
                ChatOutboxTask message = (ChatOutboxTask) this.payload;
                final Activity activity = requestDialog.activity;
                try {
                    // sendChatMessage runs on the thread executing this action. The outcome is
                    // reported by posting ChatTask mode 3 on success, or mode 4 on any Exception,
                    // to the UI thread.
                    requestDialog.model.sendChatMessage(message, requestDialog.deskName);
                    activity.runOnUiThread(new ChatTask(requestDialog, 3));
                    return;
                }
                catch (Exception e) {
                    activity.runOnUiThread(new ChatTask(requestDialog, 4));
                    return;
                }
            }
            case 12: {
                DocumentRequestDialog requestDialog = (DocumentRequestDialog) this.receiver;
                ArrayList posts = (ArrayList) this.payload;
                // fetching is cleared before the showing check, so it is reset even if the dialog
                // has since been closed.
                requestDialog.fetching = false;
                if (requestDialog.isShowing()) {
                    final MainActivity mainActivity = requestDialog.activity;
                    requestDialog.composerPanel.setVisibility(View.VISIBLE);
                    // The list's string form serves as a change key. An unchanged list skips both
                    // the rebuild and the scroll.
                    String status = posts.toString();
                    boolean scrollToEnd;
                    if (status.equals(requestDialog.lastStatus)) {
                        scrollToEnd = false;
                    } else {
                        // follow new messages on first load or when already close to the end
                        boolean nearBottom = true;
                        // With no previous status this is the first load, so nearBottom stays
                        // true.
                        if (requestDialog.lastStatus != null) {
                            int height = requestDialog.contentRow.getHeight();
                            View scroller = requestDialog.scrollView;
                            // Near the bottom means less than 48 dp of content remains below the
                            // viewport. For example, content of 2000 px, a viewport of 800 px and
                            // scrollY of 1170 leave 30 px, which is under 48 dp at density 1.
                            nearBottom = height - scroller.getHeight() - scroller.getScrollY() < UiHelper.dp(mainActivity, 48.0f);
                        }
                        // The new key is saved before rendering, and the list is rebuilt from
                        // scratch.
                        requestDialog.lastStatus = status;
                        requestDialog.contentRow.removeAllViews();
                        // Posts are added from the last index to the first, so the list's last
                        // element appears at the top.
                        for (int index = posts.size() - 1; index >= 0; index--) {
                            JSONObject post = (JSONObject) posts.get(index);
                            String from = post.optString("from");
                            // Posts without a sender are skipped entirely.
                            if (!from.isEmpty()) {
                                boolean isRep = "rep".equals(from);
                                LinearLayout bubble = UiHelper.createCardLayout(mainActivity);
                                // Rep posts get a gold tint at alpha 38 and a 36 dp start margin.
                                // Other posts use the plain background and a 36 dp end margin,
                                // which sets the two sides apart.
                                bubble.setBackground(UiHelper.createStrokedDrawable(mainActivity, isRep ? UiHelper.withAlpha(UiHelper.colorGold, 38) : UiHelper.colorBackground, UiHelper.colorGoldBorder, 14));
                                ViewGroup.MarginLayoutParams params = UiHelper.createMarginParams(mainActivity, 4, 4);
                                if (isRep) {
                                    params.setMarginStart(UiHelper.dp(mainActivity, 36.0f));
                                } else {
                                    params.setMarginEnd(UiHelper.dp(mainActivity, 36.0f));
                                }
                                String byName = post.optString("byName");
                                // An empty byName falls back to a fixed label chosen by the
                                // sender's side.
                                if (byName.isEmpty()) {
                                    if (isRep) {
                                        byName = "المندوب";
                                    } else {
                                        byName = "فريق الواحة";
                                    }
                                }
                                long atMillis = post.optLong("atMillis");
                                // A timestamp is appended only when atMillis is positive. A
                                // missing field reads as 0 and is left out.
                                if (atMillis > 0) {
                                    byName = byName + " · " + requestDialog.dateFormat.format(new Date(atMillis));
                                }
                                bubble.addView(UiHelper.createSmallText(mainActivity, byName));
                                String body = post.optString("says");
                                // Body text is selectable so it can be copied. An empty body adds
                                // no text view.
                                if (!body.isEmpty()) {
                                    TextView bodyView = UiHelper.createTextView(mainActivity, body, 14, UiHelper.colorTextPrimary, false);
                                    bodyView.setTextIsSelectable(true);
                                    bubble.addView(bodyView);
                                }
                                // A file row is added only for media posts that carry a mediaId;
                                // the other media fields may be empty.
                                if ("media".equals(post.optString("kind")) && !post.optString("mediaId").isEmpty()) {
                                    FieldMediaFile mediaFile = new FieldMediaFile(post.optString("mediaId"), post.optString("mediaTitle"), post.optString("mediaMime"), post.optString("mediaName"), post.optLong("mediaSize"), false);
                                    bubble.addView(requestDialog.createFileRow(mediaFile));
                                }
                                requestDialog.contentRow.addView(bubble, params);
                            }
                        }
                        // If the list is empty or every post was skipped, a placeholder caption
                        // fills the area.
                        if (requestDialog.contentRow.getChildCount() == 0) {
                            requestDialog.contentRow.addView(UiHelper.createCaption(mainActivity, "ابدؤوا المحادثة بكتابة رسالة أو اختيار أحد الطلبات أدناه."));
                        }
                        scrollToEnd = nearBottom;
                    }
                    if (scrollToEnd) {
                        // The scroll is posted to the scroll view, so it runs on a later pass of
                        // the UI thread, after this rebuild.
                        requestDialog.scrollView.post(new ChatTask(requestDialog, 1));
                    }
                    if (requestDialog.refreshEnabled) {
                        // Polling reschedules itself on every load, whether or not anything
                        // changed. It runs immediately when paused is set and otherwise after
                        // 30000 ms (30 s).
                        requestDialog.mainHandler.postDelayed(requestDialog.refreshTask, requestDialog.paused ? 0 : 30000);
                    }
                    // paused affects only the first reschedule after it is set.
                    requestDialog.paused = false;
                    return;
                }
                return;
            }
            case 13: {
                AttachmentViewer viewer = (AttachmentViewer) this.receiver;
                I1_2 result = (I1_2) this.payload;
                // The download is used only if the viewer is still active and its dialog is
                // showing.
                if (viewer.active && viewer.dialog.isShowing()) {
                    viewer.fileInfo = result;
                    viewer.container.removeAllViews();
                    // The container is rebuilt with a hidden, empty status line and then open and
                    // share buttons (LoadAttachmentTask modes 2 and 3).
                    viewer.statusText = UiHelper.createSmallText(viewer.host.activity, "");
                    // A polite live region announces later status text without interrupting.
                    viewer.statusText.setVisibility(View.GONE);
                    viewer.statusText.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
                    viewer.container.addView(viewer.statusText);
                    viewer.container.addView(UiHelper.createTextButton(viewer.host.activity, "فتح الملف", new LoadAttachmentTask(viewer, 2)));
                    viewer.container.addView(UiHelper.createTextButton(viewer.host.activity, "مشاركة الملف", new LoadAttachmentTask(viewer, 3)));
                    if (viewer.host.refreshEnabled) {
                        // When the host has refreshEnabled, shareOrView(false) runs at once after
                        // the buttons are added.
                        viewer.shareOrView(false);
                        return;
                    }
                    return;
                }
                // With nowhere to show it, the downloaded file and then its parent directory are
                // deleted. File.delete removes the directory only if it is empty by then.
                File downloadedFile = (File) result.first;
                Pattern namePattern = FieldMediaRepository.whitespacePattern;
                downloadedFile.delete();
                downloadedFile.getParentFile().delete();
                return;
            }
            case 14: {
                AttachmentViewer viewer = (AttachmentViewer) this.receiver;
                Exception error = (Exception) this.payload;
                if (viewer.active && viewer.dialog.isShowing()) {
                    viewer.container.removeAllViews();
                    String errorText = "تعذّر تنزيل الملف كاملاً. يُرجى إعادة المحاولة.";
                    // A SecurityException gets its own message; every other error gets the generic
                    // download-failed text.
                    if (error instanceof SecurityException) {
                        errorText = "هذا الملف غير متاح لحسابكم في الوقت الحالي.";
                    }
                    // The retry button in the empty state runs LoadAttachmentTask mode 4 for this
                    // viewer.
                    viewer.container.addView(UiHelper.createEmptyState(viewer.host.activity, "warning", "تعذّر التحميل", errorText, "إعادة المحاولة", new LoadAttachmentTask(viewer, 4)));
                    return;
                }
                return;
            }
            case 15: {
                FieldRepController controller = (FieldRepController) this.receiver;
                LinearLayout section = (LinearLayout) this.payload;
                JSONObject repInfo = controller.repInfo;
                // The unread counter is zeroed in the cached repInfo. A put failure is ignored, so
                // the section is still rebuilt.
                if (repInfo != null) {
                    try {
                        repInfo.put("unread", 0);
                    }
                    catch (Exception ignored) {
                    }
                }
                // With a null section, only the counter changes.
                if (section != null) {
                    controller.buildRepSection(section);
                    return;
                }
                return;
            }
            // Cases 16 to 21 forward receiver and payload to static MainActivity methods.
            case 16:
                MainActivity.setNewTicketImage((MainActivity) this.receiver, (Uri) this.payload);
                return;
            case 17:
                MainActivity.showRecord((MainActivity) this.receiver, (Record) this.payload);
                return;
            case 18:
                MainActivity.showAuthForButton((MainActivity) this.receiver, (Button) this.payload);
                return;
            case 19:
                MainActivity.keepLoadedObjects((MainActivity) this.receiver, (JSONObject[]) this.payload);
                return;
            case 20:
                MainActivity.handleError((MainActivity) this.receiver, (Exception) this.payload);
                return;
            case 21:
                MainActivity.scrollTicketToEnd((MainActivity) this.receiver, (ScrollView) this.payload);
                return;
            case 22: {
                TransactionLog transactionLog = (TransactionLog) this.receiver;
                String range = (String) this.payload;
                // Reselecting the current range does nothing. A new range resets the loaded data
                // and reloads.
                if (!range.equals(transactionLog.selectedRange)) {
                    transactionLog.selectedRange = range;
                    // Custom bounds are filled only when either one is unset (zero or negative),
                    // so bounds chosen earlier are kept.
                    if ("custom".equals(range) && (transactionLog.customFrom <= 0L || transactionLog.customTo <= 0L)) {
                        // midnight of the current UTC+3 day, and 29 days before it
                        long dayStart = Math.floorDiv(System.currentTimeMillis() + 10800000L, 86400000L) * 86400000L;
                        // customTo is that midnight as a UTC instant (dayStart minus 3 hours), and
                        // customFrom is 29 days (2505600000 ms) before it.
                        transactionLog.customTo = dayStart - 10800000L;
                        transactionLog.customFrom = dayStart - 2516400000L;
                    }
                    transactionLog.data = null;
                    transactionLog.extraTransactions.clear();
                    transactionLog.error = null;
                    // Paging restarts at 100, along with clearing the data, the extra rows and the
                    // error.
                    transactionLog.pageSize = 100;
                    transactionLog.renderRangeBar();
                    transactionLog.reload();
                }
                return;
            }
            case 23: {
                String key = (String) this.receiver;
                Activity activity = (Activity) this.payload;
                // The image opens full screen only while its bitmap is still in the cache;
                // otherwise nothing happens.
                if (ImageLoader.bitmapCache.get(key) != null) {
                    ImageLoader.showFullscreenImage(activity, key);
                    return;
                }
                return;
            }
            // Passes the Intent to the listener's handleIntent.
            case 24:
                ((BirthDateConfirmListener) this.receiver).handleIntent((Intent) this.payload);
                return;
            // Any Exception from blockingGetToken() fails the task instead of propagating out of run().
            case 25: {
                FirebaseMessaging firebaseMessaging = (FirebaseMessaging) this.receiver;
                CompletionCallback taskCompletionSource = (CompletionCallback) this.payload;
                MessagingState messagingState = FirebaseMessaging.store;
                try {
                    // blockingGetToken runs on the thread executing this action, and its result
                    // completes the task.
                    taskCompletionSource.setResult(firebaseMessaging.blockingGetToken());
                    return;
                }
                catch (Exception e) {
                    taskCompletionSource.task.setException(e);
                    return;
                }
            }
            default: {
                // Every taskType without its own case arrives here. The fetched id, or the
                // Exception thrown while fetching, completes the task.
                final IdSource idSource = (IdSource) this.receiver;
                CompletionCallback taskCompletionSource = (CompletionCallback) this.payload;
                try {
                    final Object id = idSource.fetch();
                    taskCompletionSource.setResult(id);
                    return;
                }
                catch (Exception e) {
                    taskCompletionSource.task.setException(e);
                    return;
                }
            }
        }
    }
}
