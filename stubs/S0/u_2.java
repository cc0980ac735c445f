// Stand-in for the Crashlytics core: its controller, when it started, and its workers.
package S0;

import reporting.CrashWorkers;

public final class u_2 {
    public final p_2 controller;
    public final long startTime = System.currentTimeMillis();
    public final CrashWorkers executors = new CrashWorkers();

    public u_2(p_2 controller) {
        this.controller = controller;
    }

    /** Runs the action on the caller's thread (ActionRunnable is already on a worker). */
    public void a(F.s_2 action) {
        action.run();
    }
}
