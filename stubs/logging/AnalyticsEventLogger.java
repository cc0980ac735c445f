// Stand-in for the Crashlytics AnalyticsEventLogger.
package logging;

import android.os.Bundle;

public interface AnalyticsEventLogger {
    void logEvent(Bundle params);
}
