// Stand-in for the data-transport TransportContext as newTransport builds it.
package eventtransport;

import backends.MapClientBinder;
import priority.Priority;

public final class TransportContext extends SendContext {
    public TransportContext(String backendName, byte[] extras) {
        super(backendName, extras, Priority.DEFAULT);
    }

    public static MapClientBinder builder() {
        return new MapClientBinder();
    }
}
