// Stand-in for a consent state.
package consent;

public enum ConsentState {
    UNINITIALIZED,
    GRANTED,
    DENIED
}
