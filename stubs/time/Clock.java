// Stand-in for the data-transport Clock.
package time;

public final class Clock {
    public long getTime() {
        return System.currentTimeMillis();
    }
}
