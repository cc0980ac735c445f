// Stand-in for a Firebase setting the App Check code makes and drops: only its value is kept.
package local;

public final class IntSetting {
    public final int value;

    public IntSetting(int value) {
        this.value = value;
    }
}
