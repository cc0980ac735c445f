// Stand-in for the Crashlytics clock and (kind 10) the version-3 settings reader: keeps the
// settings for their "cache_duration" seconds (an hour when absent).
package util;

import org.json.JSONObject;
import settings.AppSettings;
import settings.SettingsTransform;

public final class ClockImpl implements SettingsTransform {
    public final int kind;

    public ClockImpl(int kind) {
        this.kind = kind;
    }

    public long now() {
        return System.currentTimeMillis();
    }

    @Override
    public AppSettings parse(ClockImpl clock, JSONObject json) {
        return new AppSettings(clock.now() + json.optLong("cache_duration", 3600) * 1000L, json);
    }
}
