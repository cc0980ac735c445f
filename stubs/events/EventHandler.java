// Stand-in for the Crashlytics analytics event handler; the drain only installs it.
package events;

public interface EventHandler {
}
