// Stand-in for the Play services OnConnectionFailedListener.
package service;

import connection.ConnectionResult;

public interface ConnectionFailedListener {
    void onConnectionFailed(ConnectionResult result);
}
