// Stand-in for the Crashlytics settings JSON reader.
package settings;

import org.json.JSONObject;
import util.ClockImpl;

public interface SettingsTransform {
    AppSettings parse(ClockImpl clock, JSONObject json);
}
