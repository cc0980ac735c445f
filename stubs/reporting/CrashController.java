// Stand-in for the Crashlytics controller: crash reports are files in its reports folder;
// submitReports queues them and the upload task hands the queue to the sender, when there is one.
package reporting;

import files.FileStore;
import java.io.File;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.function.Consumer;
import tasks.CompletionCallback;
import tasks.Task;
import taskutil.MapOpenListener;

public final class CrashController {
    public final CrashWorkers executors = new CrashWorkers();
    public final CompletionCallback unsentReportsAvailable = new CompletionCallback();
    public final UploadTask uploadTask = new UploadTask();
    public final File reportsDir;

    public CrashController(FileStore store) {
        reportsDir = new File(store.filesDir, "reports");
        reportsDir.mkdirs();
    }

    /** Queues every report written so far; the task ends with how many are queued. */
    public static Task submitReports(CrashController controller) {
        File[] files = controller.reportsDir.listFiles();
        if (files != null) {
            for (File f : files) {
                if (!controller.uploadTask.queue.contains(f)) controller.uploadTask.queue.add(f);
            }
        }
        return MapOpenListener.forResult(controller.uploadTask.queue.size());
    }

    public static final class UploadTask {
        public final ConcurrentLinkedQueue<File> queue = new ConcurrentLinkedQueue<>();
        public volatile Consumer<File> sender;

        /** Sends the queued reports on the executor; without a sender they stay queued. */
        public Task schedule(Object settings, Executor executor) {
            return MapOpenListener.call(executor, () -> {
                Consumer<File> to = sender;
                for (File f; to != null && (f = queue.poll()) != null; ) {
                    to.accept(f);
                    f.delete();
                }
                return null;
            });
        }
    }
}
