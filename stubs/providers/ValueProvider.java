// Stand-in for the Firebase Provider as the Crashlytics code implements it.
package providers;

public interface ValueProvider {
    Object get();
}
