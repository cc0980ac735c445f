// Stand-in for the Play services Tasks helpers as Crashlytics calls them.
package helpers;

import java.util.Collection;
import java.util.concurrent.atomic.AtomicInteger;
import tasks.PendingTask;
import tasks.ResultTask;
import tasks.Task;
import taskutil.MapOpenListener;

public final class TaskUtils {
    private TaskUtils() {
    }

    public static ResultTask forResult(Object value) {
        return MapOpenListener.forResult(value);
    }

    /** Completes when every task has; fails with the first failure met. */
    public static ResultTask whenAll(Collection<? extends Task> tasks) {
        PendingTask all = new PendingTask();
        AtomicInteger left = new AtomicInteger(tasks.size());
        if (tasks.isEmpty()) all.setResult(null);
        for (Task t : tasks) {
            t.addOnCompleteListener(done -> {
                // This fails at once; Play services whenAll waits for all tasks.
                if (done.exception() != null) all.trySetException(done.exception());
                else if (left.decrementAndGet() == 0) all.trySetResult(null);
            });
        }
        return all;
    }
}
