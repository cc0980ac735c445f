// Stand-in for the notification-channel helper: the app's default push channel.
package androidcompat;

import android.app.NotificationChannel;
import android.app.NotificationManager;

public final class ChannelFactory {
    private ChannelFactory() {
    }

    public static NotificationChannel createDefaultChannel() {
        return new NotificationChannel("dahab_default", "إشعارات دهب", NotificationManager.IMPORTANCE_HIGH);
    }
}
