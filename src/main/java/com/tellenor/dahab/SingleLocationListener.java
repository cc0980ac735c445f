/*
 * Delivers only the first location fix to a LocationCallback and cancels the pending timeout task
 * on the handler. The flag lives in a one-element array, so any holder of the same array sees that
 * a fix arrived.
 */
package com.tellenor.dahab;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.Handler;

import app.support.TaskRunnable;

public final class SingleLocationListener implements LocationListener {
    public final boolean[] fired;
    public final Handler handler;
    public final TaskRunnable timeoutTask;
    public final LocationCallback callback;

    public SingleLocationListener(boolean[] fired, Handler handler, TaskRunnable timeoutTask, LocationCallback callback) {
        this.fired = fired;
        this.handler = handler;
        this.timeoutTask = timeoutTask;
        this.callback = callback;
    }

    @Override
    public final void onLocationChanged(Location location) {
        // Later fixes, or any fix after the flag was already set elsewhere, return here without
        // touching the callback.
        if (this.fired[0]) {
            return;
        }
        this.fired[0] = true;
        this.handler.removeCallbacks(this.timeoutTask);
        // The second argument is always null on this path.
        this.callback.onLocation(location, null);
    }

    @Override
    public final void onStatusChanged(String str, int i, Bundle bundle) {
    }

    @Override
    public final void onProviderEnabled(String str) {
    }

    @Override
    public final void onProviderDisabled(String str) {
    }
}
