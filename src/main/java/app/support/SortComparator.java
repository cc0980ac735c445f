/*
 * Comparator whose mode picks one ordering for files, keyed entries or JSON objects; every case
 * casts both arguments, so a list of another element type throws ClassCastException.
 */
package app.support;

import V0.F_2;

import com.tellenor.dahab.FieldMediaFile;
import com.tellenor.dahab.MainActivity;

import java.io.File;
import java.util.Comparator;

import org.json.JSONObject;

/** Comparator whose ordering is chosen by {@code mode}. */
public final class SortComparator implements Comparator {
    public final int mode;

    public SortComparator(int mode) {
        this.mode = mode;
    }

    @Override
    public final int compare(Object obj, Object obj2) {
        switch (this.mode) {
            case 0:
                // Arguments are swapped to put newest first: a modified at 100 and b at 200 gives
                // compare(a, b) > 0, so b sorts before a.
                return Long.compare(((File) obj2).lastModified(), ((File) obj).lastModified());
            case 1:
                return ((F_2) obj).key.compareTo(((F_2) obj2).key);
            case 2:
                // Swapped arguments, so names sort in descending order.
                return ((File) obj2).getName().compareTo(((File) obj).getName());
            case 3:
                // Compare only the leading prefix of both file names.
                String name = ((File) obj).getName();
                // Both names must be at least this long, or substring throws
                // StringIndexOutOfBoundsException.
                int prefixLength = Y0.a_2.TIME_PREFIX_LENGTH;
                return name.substring(0, prefixLength).compareTo(((File) obj2).getName().substring(0, prefixLength));
            case 4:
                // PDFs first: if only obj is a PDF, Boolean.compare(false, true) is -1, so obj
                // sorts ahead.
                return Boolean.compare("application/pdf".equals(((FieldMediaFile) obj2).mimeType), "application/pdf".equals(((FieldMediaFile) obj).mimeType));
            case 5:
                // A missing nextVisitDay counts as the empty string and so sorts before any dated
                // entry.
                return ((JSONObject) obj).optString("nextVisitDay", "").compareTo(((JSONObject) obj2).optString("nextVisitDay", ""));
            case 6:
                // Descending by atMillis; a missing value reads as 0 and sorts after any positive
                // time.
                return Long.compare(((JSONObject) obj2).optLong("atMillis"), ((JSONObject) obj).optLong("atMillis"));
            case 7:
                return ((JSONObject) obj).optString("nextVisitDay", "").compareTo(((JSONObject) obj2).optString("nextVisitDay", ""));
            case 8:
                return Long.compare(((JSONObject) obj2).optLong("atMillis"), ((JSONObject) obj).optLong("atMillis"));
            case 9:
                return MainActivity.invokeRenderMerchants((JSONObject) obj, (JSONObject) obj2);
            case 10:
                return MainActivity.compareMostPointsFirst((JSONObject) obj, (JSONObject) obj2);
            case 11:
                return MainActivity.compareSavedAccounts((JSONObject) obj, (JSONObject) obj2);
            default:
                // Any mode not matched above, 12 or higher or negative, lands here.
                return MainActivity.compareByOrderThenName((JSONObject) obj, (JSONObject) obj2);
        }
    }
}
