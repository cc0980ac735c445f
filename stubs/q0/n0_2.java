// Stand-in for the measurement service: its log, its flag config and its worker.
package q0;

import android.util.Log;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public final class n0_2 {
    public final Logger log = new Logger();
    public final Config config = new Config();
    public final Worker worker = new Worker();

    /** A part used before it was made is an error. */
    public static void checkCreated(Object part) {
        if (part == null) throw new IllegalStateException("Component not created");
    }

    public static final class Logger {
        public final Level error = new Level(Log.ERROR);
        public final Level verbose = new Level(Log.VERBOSE);
    }

    public static final class Level {
        public final int priority;

        Level(int priority) {
            this.priority = priority;
        }

        public void log(String message) {
            Log.println(priority, "FA", message);
        }
    }

    public static final class Config {
        /** A flag is on when its value is true; there are no per-app overrides here. */
        public boolean isEnabled(String appId, Object flag) {
            return Boolean.TRUE.equals(flag);
        }
    }

    public static final class Worker {
        private final Executor executor = Executors.newSingleThreadExecutor(job -> {
            Thread t = new Thread(job, "measurement");
            t.setDaemon(true);
            return t;
        });

        public void execute(Runnable job) {
            executor.execute(job);
        }
    }
}
