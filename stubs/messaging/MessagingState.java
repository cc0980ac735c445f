// Stand-in for the FCM token store: a private preferences file holding this install's token.
package messaging;

import android.content.Context;
import android.content.SharedPreferences;
import java.util.UUID;

public final class MessagingState {
    public final SharedPreferences prefs;

    public MessagingState(Context context) {
        this.prefs = context.getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE);
    }

    public synchronized String token() {
        String token = prefs.getString("token", null);
        if (token == null) {
            // The token is made locally here; FCM tokens come from the server.
            token = UUID.randomUUID().toString();
            prefs.edit().putString("token", token).apply();
        }
        return token;
    }
}
