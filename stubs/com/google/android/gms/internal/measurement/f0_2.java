// Stand-in for the measurement listener wrapper: passes each event to the app's listener.
package com.google.android.gms.internal.measurement;

import android.os.Bundle;
import listeners.OnEventListener;

public final class f0_2 {
    public final OnEventListener listener;

    public f0_2(OnEventListener listener) {
        this.listener = listener;
    }

    public void onEvent(String origin, String name, Bundle params, long timestampMillis) {
        listener.onEvent(origin, name, params, timestampMillis);
    }
}
