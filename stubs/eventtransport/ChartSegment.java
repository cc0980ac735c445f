// Stand-in for the data-transport TransportFactory: the encodings and context its transports use.
package eventtransport;

import java.util.Set;

public final class ChartSegment {
    public final Set encodings;
    public final SegmentClickListener transportContext;
    public final TransportRuntime runtime;

    public ChartSegment(Set encodings, SegmentClickListener transportContext, TransportRuntime runtime) {
        this.encodings = encodings;
        this.transportContext = transportContext;
        this.runtime = runtime;
    }
}
