// Stand-in for a Crashlytics custom attribute entry: its key (a) and value.
package V0;

public final class F_2 extends r0_2 {
    public final String a;
    public final String value;

    public F_2(String a, String value) {
        this.a = a;
        this.value = value;
    }
}
