// Stand-in for the Crashlytics blocking await: waits up to 4 s for the task and returns its result.
package reporting;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import tasks.Task;

public final class TaskAwaiter {
    private TaskAwaiter() {
    }

    public static Object await(Task task) throws InterruptedException, ExecutionException, TimeoutException {
        CountDownLatch done = new CountDownLatch(1);
        task.addOnCompleteListener(t -> done.countDown());
        if (!done.await(4, TimeUnit.SECONDS)) throw new TimeoutException();
        if (task.exception() != null) throw new ExecutionException(task.exception());
        return task.result();
    }
}
