// Stand-in for a Crashlytics file filter; kind 0 takes the "aqs." session markers.
package S0;

import java.io.File;
import java.io.FilenameFilter;

public final class i_2 implements FilenameFilter {
    public final int kind;

    public i_2(int kind) {
        this.kind = kind;
    }

    @Override
    public boolean accept(File dir, String name) {
        return name.startsWith("aqs.");
    }
}
