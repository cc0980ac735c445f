// Stand-in for a data-transport Transport: the context its events are sent in.
package eventtransport;

public final class ReportTransport {
    public final Object transportContext;

    public ReportTransport(Object transportContext) {
        this.transportContext = transportContext;
    }
}
