// Stand-in for the Firebase Logger: the tag and the lowest level it writes.
package logging;

public final class LogTag {
    public final String tag;
    public final int level;

    public LogTag(String tag, int level) {
        this.tag = tag;
        this.level = level;
    }
}
