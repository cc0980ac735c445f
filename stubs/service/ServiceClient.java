// Stand-in for a Play services client: the scopes it needs, and a remote-service request that
// connects it and tells its callbacks.
package service;

import java.util.HashSet;
import java.util.Set;

public class ServiceClient {
    public final Set scopes = new HashSet();
    public ConnectionCallbacks connectionCallbacks;
    public ConnectionFailedListener connectionFailedListener;
    public volatile boolean connected;

    public Set requiredScopes() {
        return scopes;
    }

    public void getRemoteService(Object account, Set scopes) {
        connected = true;
        if (connectionCallbacks != null) connectionCallbacks.onConnected();
    }
}
