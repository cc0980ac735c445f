// Stand-in for an analytics action queued until its handler is there.
package deferred;

public interface PendingAction {
    void run();
}
