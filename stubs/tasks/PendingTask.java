// Stand-in for the Play services Task that App Check chains: the one concrete task; every task
// made here is a PendingTask.
package tasks;

public final class PendingTask extends ReviewTask {
    public PendingTask() {
    }
}
