// Stand-in for the Crashlytics custom keys: a key must be given; values are kept as strings.
package U0;

import java.util.concurrent.ConcurrentHashMap;

public final class n_2 {
    public final ConcurrentHashMap<String, String> keys = new ConcurrentHashMap<>();

    public void setCustomKey(String key, String value) {
        if (key == null) throw new IllegalArgumentException("Custom attribute key must not be null.");
        // Unlike Crashlytics, which keeps at most 64 keys, this stub never limits their number.
        keys.put(key.trim(), value == null ? "" : value);
    }
}
