// Stand-in for the Crashlytics controller state: the context (a), the custom keys (d.l), the
// crash-handler flag holder (n) and the log store (i.b).
package S0;

import android.content.Context;
import java.io.File;

public final class p_2 {
    public final Context a;
    public final Metadata d = new Metadata();
    public final w_2 n = new w_2();
    public final Logs i;

    public p_2(Context a, File logFile) {
        this.a = a;
        this.i = new Logs(logFile);
    }

    public static final class Metadata {
        public final Object l = new U0.n_2();
    }

    public static final class Logs {
        public final Object b;

        Logs(File logFile) {
            b = new U0.c_2(logFile);
        }
    }
}
