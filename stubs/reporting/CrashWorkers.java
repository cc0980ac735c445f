// Stand-in for the Crashlytics workers: serial queues (common, and diskWrite) whose jobs
// run one after another, each chained on the queue's tail task.
package reporting;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import tasks.Task;
import taskutil.MapOpenListener;

public final class CrashWorkers {
    public final Worker common = new Worker();
    public final Worker diskWrite = new Worker();

    public static final class Worker implements Executor {
        public final Object lock = new Object();
        public Task tail = MapOpenListener.forResult(null);
        public final Executor executor = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "crash-worker");
            t.setDaemon(true);
            return t;
        });

        public Task submit(Runnable job) {
            synchronized (lock) {
                tail = tail.continueWithTask(executor, previous -> {
                    job.run();
                    return null;
                });
                return tail;
            }
        }

        @Override
        public void execute(Runnable job) {
            submit(job);
        }
    }
}
