// Stand-in for the FCM sync task: waits for a network, then fetches the token.
package q0;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import com.google.firebase.messaging.FirebaseMessaging;

public final class N0_2 implements Runnable {
    public final Object l;

    public N0_2(FirebaseMessaging messaging) {
        this.l = messaging;
    }

    /** True while the device has a connected network. */
    public boolean a() {
        ConnectivityManager cm = (ConnectivityManager) ((FirebaseMessaging) l).b.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    @Override
    public void run() {
        try {
            ((FirebaseMessaging) l).a();
        } catch (RuntimeException e) {
            Log.w("FirebaseMessaging", "Token sync failed", e);
        }
    }
}
