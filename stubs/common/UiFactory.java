// Stand-in for Play services' argument checks (Preconditions) that the App Check code calls.
package common;

public final class UiFactory {
    private UiFactory() {}

    public static <T> T checkNotNull(T value) {
        if (value == null) throw new NullPointerException("null reference");
        return value;
    }

    public static String checkNotEmpty(String value) {
        if (value == null || value.isEmpty()) throw new IllegalArgumentException("Given String is empty or null");
        return value;
    }
}
