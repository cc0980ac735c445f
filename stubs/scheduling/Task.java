// Stand-in for the data-transport start-up job (kind 0): it would reschedule uploads of events
// stored by an earlier run; the store here starts empty, so there are none.
package scheduling;

public final class Task implements Runnable {
    public final int kind;
    public final Executor2 executor;

    public Task(int kind, Executor2 executor) {
        this.kind = kind;
        this.executor = executor;
    }

    @Override
    public void run() {
    }
}
