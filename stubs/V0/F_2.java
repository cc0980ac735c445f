// Stand-in for a Crashlytics custom attribute entry: its key and value.
package V0;

public final class F_2 extends r0_2 {
    public final String key;
    public final String value;

    public F_2(String key, String value) {
        this.key = key;
        this.value = value;
    }
}
