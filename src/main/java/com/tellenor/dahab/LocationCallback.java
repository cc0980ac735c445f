package com.tellenor.dahab;

import android.location.Location;

/** Receives a location together with a provider string. */
public interface LocationCallback {
    /**
     * Delivers a location along with its provider string.
     */
    void onLocation(Location loc, String provider);
}
