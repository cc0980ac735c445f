// Stand-in for a Play services connection listener: keeps whether the client is connected and
// why it was last suspended.
package com.google.android.gms.common.api;

public final class c_2 {
    public volatile boolean connected;
    public volatile int suspendedCause = -1;

    public void onConnectionSuspended(int cause) {
        connected = false;
        suspendedCause = cause;
    }

    public void onConnected() {
        connected = true;
    }
}
