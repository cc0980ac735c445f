// Stand-in for where a consent setting came from, each with the one-character code it is
// written as.
package consent;

public enum ConsentSource {
    UNSET('-'),
    INITIALIZATION('I'),
    API('A'),
    MANIFEST('M'),
    TCF('T');

    public final char code;

    ConsentSource(char code) {
        this.code = code;
    }
}
