// Stand-in for the Crashlytics deferred analytics: actions wait in pendingActions until a handler
// is installed (CrashlyticsBridge.setCallbackAndDrain runs them).
package reporting;

import deferred.PendingAction;
import events.EventHandler;
import java.util.LinkedList;

public final class DeferredAnalytics {
    public volatile EventHandler handler;
    public final LinkedList<PendingAction> pendingActions = new LinkedList<>();
}
