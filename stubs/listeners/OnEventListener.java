// Stand-in for the measurement OnEventListener: hears each logged analytics event.
package listeners;

import android.os.Bundle;

public interface OnEventListener {
    void onEvent(String origin, String name, Bundle params, long timestampMillis);
}
