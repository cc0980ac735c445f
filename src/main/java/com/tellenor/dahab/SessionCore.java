/*
 * Runnable that multiplexes several jobs by kind, with target, payload and flag cast to a
 * different meaning for each. Kind 1 fetches a page of media and posts either kind 0 or a
 * LoadErrorTask back to the UI thread. Kind 0 merges that page into the DocumentRequestDialog
 * list. Kind 2 opens the owner add-member dialog, and any other kind configures the app's
 * notification delegate and always completes its callback.
 */
package com.tellenor.dahab;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Binder;
import android.util.Log;

import org.json.JSONObject;

import compat.NotificationDelegates;
import messaging.NotificationPrefs;
import tasks.CompletionCallback;

public final class SessionCore implements Runnable {
    public final int kind;
    public final Object target;
    public final boolean flag;
    public final Object payload;

    public SessionCore(final int kind, final Object target, final Object payload, final boolean flag) {
        this.kind = kind;
        this.target = target;
        this.flag = flag;
        this.payload = payload;
    }

    /**
     * Builds kind 1: payload is the paging cursor given to listMediaPage, and flag decides whether
     * the arriving page replaces the list.
     */
    public SessionCore(final DocumentRequestDialog target, final JSONObject payload, final boolean flag) {
        this.kind = 1;
        this.target = target;
        this.payload = payload;
        this.flag = flag;
    }

    @Override
    public final void run() {
        switch (kind) {
        case 0: {
            final DocumentRequestDialog sheet = (DocumentRequestDialog) target;
            final java.util.ArrayList<org.json.JSONObject> page = (java.util.ArrayList<org.json.JSONObject>) payload;
            final MainActivity act = sheet.activity;
            final java.util.ArrayList<org.json.JSONObject> items = sheet.items;
            sheet.loading = false;
            // loading is cleared before the showing check, so it resets even when the page is
            // thrown away.
            if (!sheet.isShowing()) { return; }
            // flag true replaces the list with this page; false appends it after the pages already
            // shown.
            if (flag) { items.clear(); }
            items.addAll(page);
            // A full page of 60 means more items may follow; its last entry is the next cursor.
            sheet.lastPayload = (page.size() == 60)
                ? page.get(page.size() - 1) : null;
            sheet.rebuildList();
            // rebuildList runs first, so the hint or button lands after the items. For example, 60
            // items shows the show-more button, 12 items shows nothing extra, and 0 items shows
            // the placeholder text.
            if (items.isEmpty()) {
                sheet.listContainer.addView(UiHelper.createSmallText(act,
                    "ستظهر هنا الملفات التي يرسلها إليكم فريق لامع."));
            } else if (sheet.lastPayload != null) {
                sheet.listContainer.addView(UiHelper.createTextButton(act,
                    "عرض المزيد", new ChatTask(sheet, 5)));
            }
            return;
        }
        case 1: {
            final DocumentRequestDialog sheet = (DocumentRequestDialog) target;
            final org.json.JSONObject cursor = (org.json.JSONObject) payload;
            final boolean reset = flag;
            final Activity act = sheet.activity;
            try {
                final java.util.ArrayList<org.json.JSONObject> page =
                    sheet.model.listMediaPage(cursor);
                // The page is fetched on whatever thread calls run(), and the result goes back
                // through runOnUiThread because kind 0 touches views; reset becomes kind 0's flag.
                act.runOnUiThread(new SessionCore(0, sheet, page, reset));
            } catch (Exception ex) {
                // Any exception from listMediaPage shows the retry card instead of the list.
                act.runOnUiThread(new LoadErrorTask(sheet, ex, 0));
            }
            return;
        }
        case 2: {
            final MainActivity mainActivity = (MainActivity) target;
            final AlertDialog accessDialog = (AlertDialog) payload;
            final boolean enabledState = flag;
            // Kind 2 only forwards: flag becomes the enabled state and payload the AlertDialog.
            MainActivity.showOwnerAddMemberDialog(mainActivity, enabledState,
                    accessDialog);
            return;
        }
        default: {
            final Context context = (Context) target;
            final CompletionCallback callback = (CompletionCallback) payload;
            final boolean enabled = flag;
            try {
                // Continues only when Binder's calling uid equals this app's uid; otherwise it
                // logs and returns, and the finally block still completes the callback.
                final boolean callerIsApp = Binder.getCallingUid() == context.getApplicationInfo().uid;
                if (!callerIsApp) {
                    Log.e("FirebaseMessaging",
                            "error configuring notification delegate for package "
                                    + context.getPackageName());
                    return;
                }
                final SharedPreferences prefs = NotificationPrefs.get(context);
                // The initialized marker is written before the delegate changes, so it is set even
                // if a later step throws; apply() saves asynchronously.
                prefs.edit().putBoolean(
                        "proxy_notification_initialized", true).apply();
                final NotificationManager notificationManager =
                        context.getSystemService(NotificationManager.class);
                // Enabling always sets the delegate. Disabling clears it only when the current
                // delegate is com.google.android.gms and leaves any other delegate in place.
                if (enabled) {
                    NotificationDelegates.enableDelegate(notificationManager);
                } else {
                    if ("com.google.android.gms".equals(notificationManager.getNotificationDelegate())) {
                        NotificationDelegates.clearDelegate(notificationManager);
                    }
                }
            } finally {
                // The callback is completed on every path, including errors.
                callback.complete(null);
            }
            return;
        }
        }
    }
}
