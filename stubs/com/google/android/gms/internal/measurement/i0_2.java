// Stand-in for a measurement client job; kind 3 registers the listener wrapper with the service
// from the client's worker.
package com.google.android.gms.internal.measurement;

import android.os.RemoteException;
import android.util.Log;

public final class i0_2 implements Runnable {
    public final h0_2 client;
    public final f0_2 listener;
    public final int kind;

    public i0_2(h0_2 client, f0_2 listener, int kind) {
        this.client = client;
        this.listener = listener;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (client.service == null) {
            Log.w(client.tag, "No measurement service to register the listener with");
            return;
        }
        try {
            client.service.registerOnMeasurementEventListener(listener);
        } catch (RemoteException e) {
            Log.w(client.tag, "Failed to register event listener", e);
        }
    }
}
