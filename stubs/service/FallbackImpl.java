// Stand-in for the Crashlytics default settings (settings of an unknown version: none, kept an
// hour) and, as kind 6, the wall clock of a transport context.
package service;

import org.json.JSONObject;
import settings.AppSettings;
import settings.SettingsTransform;
import util.ClockImpl;

public final class FallbackImpl implements SettingsTransform {
    public final int kind;
    public final boolean flag;

    public FallbackImpl(int kind, boolean flag) {
        this.kind = kind;
        this.flag = flag;
    }

    @Override
    public AppSettings parse(ClockImpl clock, JSONObject json) {
        return new AppSettings(clock.now() + 3600_000L, new JSONObject());
    }
}
