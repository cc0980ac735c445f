// Stand-in for the measurement SDK client: its log tag (a), the registered event listeners with
// their wrappers (e), the measurement service when bound (h) and its worker (b).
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

    public final String a;
    public final List e = new ArrayList();
    public final Service h;
    private final Executor worker = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "measurement-client");
        t.setDaemon(true);
        return t;
    });

    public h0_2(String a, Service h) {
        this.a = a;
        this.h = h;
    }

    public void b(Runnable job) {
        worker.execute(job);
    }
}
