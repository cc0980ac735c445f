// Stand-in for the data-transport creation-context factory: the context and its two clocks.
package runtime;

import android.content.Context;
import service.FallbackImpl;
import util.ClockImpl;

public final class ContextFactory {
    public final Context context;
    public final FallbackImpl wallClock;
    public final ClockImpl monotonicClock;

    public ContextFactory(Context context, FallbackImpl wallClock, ClockImpl monotonicClock) {
        this.context = context;
        this.wallClock = wallClock;
        this.monotonicClock = monotonicClock;
    }
}
