// Stand-in for the Firebase heartbeat store: a private preferences file of the given name.
package local;

import android.content.Context;
import android.content.SharedPreferences;

public final class NamedStore {
    public final SharedPreferences preferences;

    public NamedStore(Context context, String name) {
        this.preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }
}
