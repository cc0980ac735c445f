// Stand-in for the Crashlytics log store: appends each line with its time to the log file.
package U0;

import android.util.Log;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public final class c_2 {
    public final File file;

    public c_2(File file) {
        this.file = file;
    }

    public synchronized void writeToLog(String message, long timestamp) {
        try (FileWriter out = new FileWriter(file, true)) {
            out.write(timestamp + " " + message + "\n");
        } catch (IOException e) {
            Log.w("FirebaseCrashlytics", "Could not write the log line", e);
        }
    }
}
