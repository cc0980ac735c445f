// Stand-in for the measurement EventParcel: one logged event.
package measurement;

/**
 * Unlike the measurement EventParcel, this one is not Parcelable.
 */
public final class EventParcel {
    public final String name;
    public final EventParams params;
    public final String origin;
    public final long timeMillis;

    public EventParcel(String name, EventParams params, String origin, long timeMillis) {
        this.name = name;
        this.params = params;
        this.origin = origin;
        this.timeMillis = timeMillis;
    }
}
