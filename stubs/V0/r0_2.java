// Stand-in for a Crashlytics report entry.
package V0;

public class r0_2 {
}
