// Stand-in for a Firebase task step; the App Check chain's kind 5 hands the token on unchanged.
package firebase;

import tasks.ResultTask;
import tasks.TaskContinuation;
import taskutil.MapOpenListener;

public final class ContinuationStep implements TaskContinuation {
    public final int kind;

    public ContinuationStep(int kind) {
        this.kind = kind;
    }

    @Override
    public ResultTask handleToken(Object value) {
        return MapOpenListener.forResult(value);
    }
}
