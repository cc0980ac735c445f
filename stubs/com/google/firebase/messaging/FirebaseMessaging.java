// Stand-in for FirebaseMessaging: this install's push token, kept in its store and made on first
// use, and the background sync that fetches it.
package com.google.firebase.messaging;

import android.content.Context;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import messaging.MessagingState;
import q0.N0_2;

public final class FirebaseMessaging {
    public static MessagingState store;
    private static final ScheduledExecutorService SYNC = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "fcm-sync");
        t.setDaemon(true);
        return t;
    });
    public final Context context;

    public FirebaseMessaging(Context context) {
        this.context = context.getApplicationContext();
        synchronized (FirebaseMessaging.class) {
            // One store per application (a test run starts a new one).
            if (store == null || store.prefs != this.context.getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE)) {
                store = new MessagingState(this.context);
            }
        }
    }

    /** Blocks until the token is at hand. */
    public Object blockingGetToken() {
        return store.token();
    }

    /** Runs the sync task after the delay, off the caller's thread. */
    public static void scheduleSync(N0_2 syncTask, long delaySeconds) {
        SYNC.schedule(syncTask, delaySeconds, TimeUnit.SECONDS);
    }
}
