// Stand-in for the measurement SDK client: its log tag, the registered event listeners with their
// wrappers, the measurement service when bound and its worker.
package com.google.android.gms.internal.measurement;

import android.os.RemoteException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public final class h0_2 {
    public interface Service {
        void registerOnMeasurementEventListener(f0_2 listener) throws RemoteException;
    }

    public final String tag;
    public final List listeners = new ArrayList();
    public final Service service;
    private final Executor worker = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "measurement-client");
        t.setDaemon(true);
        return t;
    });

    public h0_2(String tag, Service service) {
        this.tag = tag;
        this.service = service;
    }

    public void runOnWorker(Runnable job) {
        worker.execute(job);
    }
}
