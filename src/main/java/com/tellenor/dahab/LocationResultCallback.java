package com.tellenor.dahab;

import app.support.TaskRunnable;
import android.location.Location;
import android.os.Handler;

import java.util.function.Consumer;

/**
 * Forwards a location result to MainActivity.onCurrentLocation. Because Consumer is raw, the
 * argument is cast to Location, and any other type throws ClassCastException.
 */
public final class LocationResultCallback implements Consumer {
    public final boolean[] completed;
    public final Handler handler;
    public final TaskRunnable callback;
    public final LocationCallback tracker;
    public final Location lastLocation;

    public LocationResultCallback(boolean[] completed, Handler handler, TaskRunnable callback, LocationCallback tracker, Location lastLocation) {
        this.completed = completed;
        this.handler = handler;
        this.callback = callback;
        this.tracker = tracker;
        this.lastLocation = lastLocation;
    }

    @Override
    public void accept(Object o) {
        // The last known location and the new fix are both passed, so the handler can compare or
        // fall back.
        MainActivity.onCurrentLocation(this.completed, this.handler, this.callback, this.tracker, this.lastLocation, (Location) o);
    }
}
