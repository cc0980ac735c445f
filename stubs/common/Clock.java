// Stand-in for a Firebase common helper the App Check code only holds (a clock / lock object).
package common;

public final class Clock {
    public final int kind;
    public final boolean flag;

    public Clock(int kind, boolean flag) {
        this.kind = kind;
        this.flag = flag;
    }
}
