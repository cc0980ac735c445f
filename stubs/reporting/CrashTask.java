// Stand-in for the Crashlytics crash write: records the uncaught exception as a report file named
// by its time, so reports sort by time (Y0.a_2.TIME_PREFIX_LENGTH is that prefix's length).
package reporting;

import config.SettingsProvider;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.concurrent.Callable;
import taskutil.MapOpenListener;

public final class CrashTask implements Callable {
    public final CrashController controller;
    public final long timeMillis;
    public final Throwable throwable;
    public final Thread thread;
    public final SettingsProvider settings;

    public CrashTask(CrashController controller, long timeMillis, Throwable throwable, Thread thread, SettingsProvider settings) {
        this.controller = controller;
        this.timeMillis = timeMillis;
        this.throwable = throwable;
        this.thread = thread;
        this.settings = settings;
    }

    @Override
    public Object call() throws Exception {
        File report = new File(controller.reportsDir, String.format("%013d-crash.txt", timeMillis));
        try (PrintWriter out = new PrintWriter(new FileWriter(report))) {
            out.println("thread: " + thread.getName());
            throwable.printStackTrace(out);
        }
        return MapOpenListener.forResult(report);
    }
}
