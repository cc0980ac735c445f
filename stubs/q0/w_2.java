// Stand-in for the measurement feature flags; TRIGGER_URIS is on.
package q0;

public final class w_2 {
    public static final Object TRIGGER_URIS = Boolean.TRUE;

    private w_2() {
    }
}
