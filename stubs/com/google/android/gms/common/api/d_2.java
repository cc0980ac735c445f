// Stand-in for a Play services connection-failed listener: keeps the last failure.
package com.google.android.gms.common.api;

import connection.ConnectionResult;

public final class d_2 {
    public volatile ConnectionResult lastFailure;

    public void onConnectionFailed(ConnectionResult result) {
        lastFailure = result;
    }
}
