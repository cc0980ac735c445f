// Stand-in for the Crashlytics core: its controller (g), when it started, and its workers (named
// executors by the Kotlin callers and o by the Java ones).
package S0;

import reporting.CrashWorkers;

public final class u_2 {
    public final p_2 g;
    public final long startTime = System.currentTimeMillis();
    public final CrashWorkers executors = new CrashWorkers();
    public final CrashWorkers o = executors;

    public u_2(p_2 g) {
        this.g = g;
    }

    /** Runs the action on the caller's thread (ActionRunnable is already on a worker). */
    public void a(F.s_2 action) {
        action.run();
    }
}
