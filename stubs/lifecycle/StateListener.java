// Stand-in for the Firebase lifecycle BackgroundStateChangeListener.
package lifecycle;

public interface StateListener {
    void onForegroundChanged(boolean foreground);
}
