// Stand-in for the Crashlytics report naming: report files begin with their 13-digit time in ms
// (see reporting.CrashTask), so that prefix orders them.
package Y0;

public final class a_2 {
    public static final int TIME_PREFIX_LENGTH = 13;

    private a_2() {
    }
}
