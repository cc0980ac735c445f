// Stand-in for the Firebase lifecycle BackgroundDetector: counts started activities and tells its
// listeners when the app comes to the foreground or leaves it.
package lifecycle;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import java.util.concurrent.CopyOnWriteArrayList;

public final class AppStateTracker implements Application.ActivityLifecycleCallbacks {
    public static volatile AppStateTracker instance;
    private final CopyOnWriteArrayList<StateListener> listeners = new CopyOnWriteArrayList<>();
    private int started;

    public static synchronized void initialize(Application application) {
        if (instance == null) {
            instance = new AppStateTracker();
            application.registerActivityLifecycleCallbacks(instance);
        }
    }

    public void addListener(StateListener listener) {
        listeners.add(listener);
    }

    private void changed(boolean foreground) {
        for (StateListener l : listeners) l.onForegroundChanged(foreground);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // The foreground is judged by a count of started activities; the Play services
        // BackgroundDetector goes instead by created or resumed activities and by onTrimMemory's
        // UI-hidden signal.
        if (started++ == 0) changed(true);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (started > 0 && --started == 0) changed(false);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle state) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle state) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
