// Stand-in for the data-transport SafeLoggingExecutor: one background thread that logs, rather
// than throws, a job's failure.
package scheduling;

import android.util.Log;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public final class Executor2 {
    private final Executor thread = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "transport");
        t.setDaemon(true);
        return t;
    });
    public final Executor executor = job -> thread.execute(() -> {
        try {
            job.run();
        } catch (RuntimeException e) {
            Log.e("TransportRuntime", "Background job failed", e);
        }
    });
}
