// Stand-in for the FCM preferences: the private file the messaging code keeps its flags in.
package messaging;

import android.content.Context;
import android.content.SharedPreferences;

public final class NotificationPrefs {
    private NotificationPrefs() {
    }

    public static SharedPreferences get(Context context) {
        return context.getSharedPreferences("com.google.firebase.messaging", Context.MODE_PRIVATE);
    }
}
