/*
 * One BroadcastReceiver type serves three owners, chosen by which constructor built it; the mode
 * decides how target is cast and used. Mode 0 either uploads a new messaging token or reloads
 * whichever support or rewards view the activity shows. Mode 1 logs malformed measurement
 * broadcasts and queues a task for a valid one. Mode 2 is registered through
 * registerConnectivityReceiver; on the first broadcast that finds the device connected, it
 * schedules a messaging sync, unregisters itself and drops its target.
 */
package com.tellenor.dahab;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.google.android.gms.internal.measurement.Z3;
import com.google.firebase.messaging.FirebaseMessaging;

/**
 * Shared receiver: mode 0 refreshes support tickets for the activity,
 * mode 1 handles measurement trigger broadcasts, mode 2 resumes messaging sync on connectivity.
 */
public final class ConnectivityReceiver extends BroadcastReceiver {
    public final int mode;
    /**
     * Cast per mode: MainActivity in mode 0, q0.n0_2 in mode 1 and q0.N0_2 in mode 2; mode 2
     * clears it after the sync is scheduled.
     */
    public Object target;

    @Override
    public void onReceive(final Context context, final Intent intent) {
        switch (this.mode) {
            case 0: {
                final MainActivity activity = (MainActivity) this.target;
                // A new messaging token (DahabMessagingService.onNewToken) goes up at once.
                if (intent.hasExtra("fcmToken")) {
                    activity.executor.execute(new ActivityActionRunnable2(activity, intent.getStringExtra("fcmToken"), 28));
                    return;
                }
                // A reload happens only when a profile is loaded, neither the scanner nor the
                // support chat is open, and the session has a token; otherwise the broadcast is
                // ignored.
                if (activity.profile != null && !activity.scannerVisible && !activity.supportChatOpen && !activity.session.token.isEmpty()) {
                    // An open ticket thread takes priority over the ticket list; with neither
                    // showing, the rewards data is reloaded in the background.
                    if (activity.ticketPageVisible()) {
                        activity.loadTicketThread();
                    } else if (activity.ticketListVisible()) {
                        activity.loadMySupportTickets();
                    } else {
                        activity.runAsync(new AdminRewardsLoadTask(activity, 11), new MainActivityTask(activity, 25));
                    }
                    return;
                }
                break;
            }
            case 1: {
                final q0.n0_2 service = (q0.n0_2) this.target;
                // A null intent, a null action or an unknown action is only logged. Only the
                // triggers-available action goes further, and then only if the check on
                // q0.w_2.TRIGGER_URIS passes.
                if (intent == null) {
                    q0.n0_2.checkCreated(service.log);
                    service.log.error.log("App receiver called with null intent");
                }
                else {
                    final String action = intent.getAction();
                    if (action == null) {
                        q0.n0_2.checkCreated(service.log);
                        service.log.error.log("App receiver called with null action");
                    }
                    else if (!action.equals("com.google.android.gms.measurement.TRIGGERS_AVAILABLE")) {
                        q0.n0_2.checkCreated(service.log);
                        service.log.error.log("App receiver called with unknown action");
                    }
                    else {
                        Z3.a();
                        if (service.config.isEnabled(null, q0.w_2.TRIGGER_URIS)) {
                            q0.n0_2.checkCreated(service.log);
                            service.log.verbose.log("App receiver notified triggers are available");
                            q0.n0_2.checkCreated(service.worker);
                            final S.e_2 triggerTask = new S.e_2(8);
                            triggerTask.service = service;
                            service.worker.execute(triggerTask);
                        }
                    }
                }
                break;
            }
            case 2:
                final q0.N0_2 syncTask = (q0.N0_2) this.target;
                // A null target, as after a completed sync, makes a late broadcast do nothing.
                if (syncTask == null) {
                    return;
                }
                // Until syncTask.isDeviceConnected() is true, the receiver stays registered and
                // waits for the next connectivity broadcast.
                if (!syncTask.isDeviceConnected()) {
                    return;
                }
                if (Log.isLoggable("FirebaseMessaging", Log.DEBUG)) {
                    Log.d("FirebaseMessaging", "Connectivity changed. Starting background sync.");
                }
                FirebaseMessaging.scheduleSync(syncTask, 0L);
                // Unregistering after scheduling makes the sync start at most once per
                // registration.
                syncTask.messaging.context.unregisterReceiver(this);
                this.target = null;
                break;
        }
    }

    /**
     * target must first be set to a q0.N0_2, because the mode 2 constructor leaves it null;
     * broadcasts then arrive through that object's messaging context.
     */
    public void registerConnectivityReceiver() {
        if (Log.isLoggable("FirebaseMessaging", Log.DEBUG)) {
            Log.d("FirebaseMessaging", "Connectivity change received registered");
        }
        final IntentFilter intentFilter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
        ((q0.N0_2) this.target).messaging.context.registerReceiver(this, intentFilter);
    }

    public ConnectivityReceiver(final MainActivity target) {
        super();
        this.mode = 0;
        this.target = target;
    }

    public ConnectivityReceiver(final q0.n0_2 target) {
        super();
        this.mode = 1;
        this.target = target;
    }

    public ConnectivityReceiver() {
        super();
        this.mode = 2;
    }
}
