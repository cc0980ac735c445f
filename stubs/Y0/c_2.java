// Stand-in for the Crashlytics FileStore's session files: one folder a session under the root.
package Y0;

import java.io.File;

public final class c_2 {
    public final File root;

    public c_2(File root) {
        this.root = root;
    }

    public File getSessionFile(String sessionId, String name) {
        File dir = new File(root, "sessions" + File.separator + sessionId);
        dir.mkdirs();
        return new File(dir, name);
    }
}
