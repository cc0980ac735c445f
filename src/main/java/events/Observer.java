package events;

/** Receives the value and payload that ViewRunnable delivers. */
public final class Observer {
    public interface Callback {
        void deliver(int value, Object payload);
    }

    /**
     * Null until someone assigns it.
     */
    public Callback callback;
}
