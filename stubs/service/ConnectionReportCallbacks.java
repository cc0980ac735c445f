// Stand-in for the Play services connection-progress callback.
package service;

import connection.ConnectionResult;

public interface ConnectionReportCallbacks {
    void onConnectionResult(ConnectionResult result);
}
