// Stand-in for FirebaseApp: the app's context and the name that keys its stored state.
package firebase;

import android.content.Context;

public final class FirebaseApp {
    public final Context applicationContext;
    public final String name;
    public volatile boolean deleted;

    public FirebaseApp(Context context, String name) {
        this.applicationContext = context.getApplicationContext();
        this.name = name;
    }

    public void checkNotDeleted() {
        if (deleted) throw new IllegalStateException("FirebaseApp was deleted");
    }

    public String getPersistenceKey() {
        return name + "+" + applicationContext.getPackageName();
    }
}
