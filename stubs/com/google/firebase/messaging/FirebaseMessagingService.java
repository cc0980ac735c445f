// Stand-in for FirebaseMessagingService: a Service that turns each intent it is started with into
// onNewToken (action NEW_TOKEN, extra "token") or onMessageReceived (the extras as the data map),
// on a worker thread as pushes may do network work.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import messaging.BirthDateConfirmListener;

public class FirebaseMessagingService extends Service implements BirthDateConfirmListener {
    public static final String ACTION_NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN";
    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "fcm-service");
        t.setDaemon(true);
        return t;
    });

    public void onNewToken(String token) {
    }

    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        worker.execute(() -> {
            try {
                if (intent != null) handleIntent(intent);
            } finally {
                stopSelf(startId);
            }
        });
        return START_NOT_STICKY;
    }

    @Override
    public void handleIntent(Intent intent) {
        if (ACTION_NEW_TOKEN.equals(intent.getAction())) {
            // The new token is this install's token from now on, as FirebaseMessaging hands it out.
            new FirebaseMessaging(this);
            FirebaseMessaging.store.prefs.edit().putString("token", intent.getStringExtra("token")).commit();
            onNewToken(intent.getStringExtra("token"));
            return;
        }
        HashMap<String, String> data = new HashMap<>();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                if (value != null) data.put(key, value.toString());
            }
        }
        // Here every non-null extra becomes data and the notification is always null, unlike FCM,
        // which builds a notification and leaves reserved keys out.
        onMessageReceived(new RemoteMessage(data, null));
    }
}
