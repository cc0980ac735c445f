// Stand-in for the Play services ConnectionCallbacks.
package service;

public interface ConnectionCallbacks {
    void onConnected();

    void onConnectionSuspended(int cause);
}
