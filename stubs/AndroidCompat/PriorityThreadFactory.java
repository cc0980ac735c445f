// Stand-in for the Firebase thread factory: the priority and StrictMode policy its threads take
// (AnimationEndAction case 5 applies them).
package AndroidCompat;

import android.os.StrictMode;

public final class PriorityThreadFactory {
    public final int priority;
    public final StrictMode.ThreadPolicy threadPolicy;

    public PriorityThreadFactory(int priority, StrictMode.ThreadPolicy threadPolicy) {
        this.priority = priority;
        this.threadPolicy = threadPolicy;
    }
}
