// Stand-in for the consent-state code reader: '1' granted, '0' denied, else uninitialized.
package consent;

public final class ConsentParser {
    private ConsentParser() {
    }

    public static ConsentState parseState(char code) {
        return code == '1' ? ConsentState.GRANTED : code == '0' ? ConsentState.DENIED : ConsentState.UNINITIALIZED;
    }
}
