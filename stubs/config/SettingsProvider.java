// Stand-in for the Crashlytics SettingsProvider; the crash path only carries it along.
package config;

public interface SettingsProvider {
}
