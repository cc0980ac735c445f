// Stand-in for the Play services Tasks helpers: finished tasks and tasks run on an executor.
package taskutil;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import tasks.PendingTask;

public final class MapOpenListener {
    private MapOpenListener() {
    }

    public static PendingTask forResult(Object value) {
        PendingTask t = new PendingTask();
        t.setResult(value);
        return t;
    }

    public static PendingTask forException(Exception e) {
        PendingTask t = new PendingTask();
        t.setException(e);
        return t;
    }

    /**
     * A null callable here fails the returned task, unlike Play services Tasks.call, which throws
     * at once.
     */
    public static PendingTask call(Executor executor, Callable callable) {
        PendingTask t = new PendingTask();
        executor.execute(() -> {
            try {
                t.trySetResult(callable.call());
            } catch (Exception e) {
                t.trySetException(e);
            }
        });
        return t;
    }
}
