// Stand-in for the FCM sync task: waits for a network, then fetches the token.
package q0;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import com.google.firebase.messaging.FirebaseMessaging;

public final class N0_2 implements Runnable {
    public final FirebaseMessaging messaging;

    public N0_2(FirebaseMessaging messaging) {
        this.messaging = messaging;
    }

    /** True while the device has a connected network. */
    public boolean isDeviceConnected() {
        ConnectivityManager cm = (ConnectivityManager) messaging.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    @Override
    public void run() {
        try {
            messaging.blockingGetToken();
        } catch (RuntimeException e) {
            Log.w("FirebaseMessaging", "Token sync failed", e);
        }
    }
}
