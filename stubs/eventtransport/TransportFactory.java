// Stand-in for the data-transport TransportFactory: the encodings and context its transports use.
package eventtransport;

import java.util.Set;

public final class TransportFactory {
    public final Set encodings;
    public final TransportContext transportContext;
    public final TransportRuntime runtime;

    public TransportFactory(Set encodings, TransportContext transportContext, TransportRuntime runtime) {
        this.encodings = encodings;
        this.transportContext = transportContext;
        this.runtime = runtime;
    }
}
