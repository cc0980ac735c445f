/*
 * Static wrappers over platform calls that exist only from Android 11 (API 30) on, so callers must
 * check the SDK level before reaching them.
 */
package app.support;

import android.app.ActivityManager;
import android.os.Build;
import android.location.LocationManager;
import android.os.ext.SdkExtensions;

import com.tellenor.dahab.LocationResultCallback;

import java.util.List;
import java.util.concurrent.Executor;

public abstract class SdkCompat {

    public static int getExtensionVersionR() {
        return SdkExtensions.getExtensionVersion(Build.VERSION_CODES.R);
    }

    public static int getExtensionVersionBase() {
        return SdkExtensions.getExtensionVersion(SdkExtensions.AD_SERVICES);
    }

    public static List getHistoricalProcessExitReasons(ActivityManager manager) {
        // A null package name, pid 0 and max count 0 ask for the calling package's exit records
        // across all its processes, with no cap on how many.
        return manager.getHistoricalProcessExitReasons(null, 0, 0);
    }

    public static void requestCurrentLocation(LocationManager locationManager, String provider,
            Executor executor, LocationResultCallback callback) {
        // A null cancellation signal means this request cannot be cancelled; the callback gets the
        // result on the given executor.
        locationManager.getCurrentLocation(provider, null, executor,
                callback);
    }
}
