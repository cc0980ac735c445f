// Stand-in for the Crashlytics uncaught-exception handler state: handlingCrash is set while a crash
// is handled.
package S0;

import java.util.concurrent.atomic.AtomicBoolean;

public final class w_2 {
    public final AtomicBoolean handlingCrash = new AtomicBoolean();
}
