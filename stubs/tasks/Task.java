// Stand-in for the Play services Task: a result that is set once and then runs the
// continuations and listeners waiting on it, each on its executor.
package tasks;

import java.util.ArrayList;
import java.util.concurrent.Executor;

public class Task {
    private boolean complete;
    private Object result;
    private Exception error;
    private ArrayList<Runnable> waiting = new ArrayList<>();

    Task() {
    }

    public final synchronized boolean isComplete() {
        return complete;
    }

    public final synchronized Exception exception() {
        return error;
    }

    /**
     * This returns null while incomplete or after a failure, where Play services getResult throws
     * in both cases.
     */
    public final synchronized Object result() {
        return result;
    }

    public final boolean trySetResult(Object value) {
        return finish(value, null);
    }

    public final boolean trySetException(Exception e) {
        return finish(null, e);
    }

    public final void setResult(Object value) {
        if (!finish(value, null)) throw new IllegalStateException("Task is already complete");
    }

    public final void setException(Exception e) {
        if (!finish(null, e)) throw new IllegalStateException("Task is already complete");
    }

    private boolean finish(Object value, Exception e) {
        ArrayList<Runnable> run;
        synchronized (this) {
            if (complete) return false;
            complete = true;
            result = value;
            error = e;
            run = waiting;
            waiting = null;
        }
        for (Runnable r : run) r.run();
        return true;
    }

    /** Runs action on executor once this task is complete (at once if it already is). */
    private void whenDone(Executor executor, Runnable action) {
        Runnable r = () -> executor.execute(action);
        synchronized (this) {
            if (!complete) {
                waiting.add(r);
                return;
            }
        }
        r.run();
    }

    /** The next task ends as the value does: a Task value is waited for, anything else is the result. */
    static void follow(PendingTask next, Object value) {
        if (value instanceof Task) {
            Task t = (Task) value;
            t.whenDone(Runnable::run, () -> {
                if (t.exception() != null) next.trySetException(t.exception());
                else next.trySetResult(t.result());
            });
        } else {
            next.trySetResult(value);
        }
    }

    /** Runs the step with this task once it is complete, failed or not. */
    public final Task continueWithTask(Executor executor, ResultContinuation step) {
        PendingTask next = new PendingTask();
        whenDone(executor, () -> {
            try {
                follow(next, step.getToken((ReviewTask) this));
            } catch (Exception e) {
                next.trySetException(e);
            }
        });
        return next;
    }

    /** Runs the step with this task's result; a failure skips the step and is passed on. */
    public final PendingTask continueWith(Executor executor, TaskContinuation step) {
        PendingTask next = new PendingTask();
        whenDone(executor, () -> {
            if (exception() != null) {
                next.trySetException(exception());
                return;
            }
            try {
                follow(next, step.handleToken(result()));
            } catch (Exception e) {
                next.trySetException(e);
            }
        });
        return next;
    }

    public final Task addOnCompleteListener(OnCompleteListener listener) {
        // The listener runs on the completing thread; Play services runs listeners added without
        // an executor on the main thread.
        whenDone(Runnable::run, () -> listener.onComplete(this));
        return this;
    }
}
