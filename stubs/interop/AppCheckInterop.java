// Stand-in for the App Check interop interface; the app's AppCheckImpl implements none of it.
package interop;

public interface AppCheckInterop {
}
