// Stand-in for the analytics connector: passes each logged event to the receiver listening.
package measurement;

import analytics.AnalyticsEventReceiver;
import android.os.Bundle;

public final class AnalyticsConnectorImpl {
    public final AnalyticsEventReceiver receiver;

    public AnalyticsConnectorImpl(AnalyticsEventReceiver receiver) {
        this.receiver = receiver;
    }

    public void logEvent(String origin, String name, Bundle params) {
        if (receiver != null) receiver.onEvent(params, name);
    }
}
