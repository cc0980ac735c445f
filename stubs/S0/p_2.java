// Stand-in for the Crashlytics controller state: the context, the custom keys, the crash-handler
// flag holder and the log store.
package S0;

import android.content.Context;
import java.io.File;

public final class p_2 {
    public final Context context;
    public final Metadata metadata = new Metadata();
    public final w_2 crashHandler = new w_2();
    public final Logs logs;

    public p_2(Context context, File logFile) {
        this.context = context;
        this.logs = new Logs(logFile);
    }

    public static final class Metadata {
        public final U0.n_2 customKeys = new U0.n_2();
    }

    public static final class Logs {
        public final U0.c_2 logStore;

        Logs(File logFile) {
            logStore = new U0.c_2(logFile);
        }
    }
}
