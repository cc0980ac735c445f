// Stand-in for the measurement feature flags; H0 (trigger URIs) is on.
package q0;

public final class w_2 {
    public static final Object H0 = Boolean.TRUE;

    private w_2() {
    }
}
