// Stand-in for the Crashlytics FileStore: its folder under the app's files directory.
package files;

import android.content.Context;
import java.io.File;

public final class FileStore {
    public final File filesDir;

    public FileStore(Context context) {
        filesDir = new File(context.getFilesDir(), ".crashlytics");
        filesDir.mkdirs();
    }
}
