// Stand-in for a Crashlytics flag store: named true/false values (AnimationEndAction case 7
// clears one).
package app.support;

import java.util.concurrent.ConcurrentHashMap;

public final class FlagStore {
    public final ConcurrentHashMap<String, Boolean> values = new ConcurrentHashMap<>();

    public void setValue(String key, Boolean value) {
        values.put(key, value);
    }
}
