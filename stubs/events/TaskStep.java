// Stand-in for a Crashlytics worker step; kind 9 runs the crash task once the work before it
// is done.
package events;

import reporting.CrashTask;
import tasks.ResultContinuation;
import tasks.ReviewTask;

public final class TaskStep implements ResultContinuation {
    public final int kind;
    public final CrashTask task;

    public TaskStep(int kind, CrashTask task) {
        this.kind = kind;
        this.task = task;
    }

    @Override
    public Object getToken(ReviewTask previous) throws Exception {
        return task.call();
    }
}
