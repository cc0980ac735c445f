/*
 * Relays connectivity changes to the activity's UI thread as MainActivityTask runs: mode 27 when a
 * network becomes available and 28 when one is lost.
 */
package com.tellenor.dahab;

import android.net.ConnectivityManager;
import android.net.Network;

public final class NetworkStateCallback extends ConnectivityManager.NetworkCallback {
    public final MainActivity activity;

    public NetworkStateCallback(MainActivity activity) {
        this.activity = activity;
    }
    @Override
    public final void onAvailable(Network network) {
        this.activity.runOnUiThread(new MainActivityTask(this.activity, 27));
    }
    @Override
    public final void onLost(Network network) {
        this.activity.runOnUiThread(new MainActivityTask(this.activity, 28));
    }
}
