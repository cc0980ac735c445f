// Stand-in for the Crashlytics report queue: the transport its reports leave through.
package crashreports;

import eventtransport.ReportTransport;

public final class ReportQueue {
    public final ReportTransport transport;

    public ReportQueue(ReportTransport transport) {
        this.transport = transport;
    }
}
