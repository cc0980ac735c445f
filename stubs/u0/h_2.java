// Stand-in for the FCM intent completion: completes the task the sender waits on.
package u0;

import tasks.CompletionCallback;

public final class h_2 {
    public final CompletionCallback done;

    public h_2(CompletionCallback done) {
        this.done = done;
    }

    public void finish(Object result) {
        done.trySetResult(result);
    }
}
