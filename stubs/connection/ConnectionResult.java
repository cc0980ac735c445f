// Stand-in for the Play services ConnectionResult: 0 is success, anything else an error code.
package connection;

public final class ConnectionResult {
    public final int errorCode;

    public ConnectionResult(int errorCode) {
        this.errorCode = errorCode;
    }
}
