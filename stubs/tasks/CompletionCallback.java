// Stand-in for the Play services TaskCompletionSource: the side that completes its task.
package tasks;

public final class CompletionCallback {
    public final PendingTask task = new PendingTask();

    public void setResult(Object value) {
        task.setResult(value);
    }

    public void complete(Object value) {
        task.setResult(value);
    }

    public boolean trySetResult(Object value) {
        return task.trySetResult(value);
    }
}
