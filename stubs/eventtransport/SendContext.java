// Stand-in for the data-transport TransportContext: backend, extras and priority of the events
// sent through it.
package eventtransport;

import priority.Priority;

public class SendContext {
    public final String backendName;
    public final byte[] extras;
    public final Priority priority;

    public SendContext(String backendName, byte[] extras, Priority priority) {
        this.backendName = backendName;
        this.extras = extras;
        this.priority = priority;
    }

    public SendContext withPriority(Priority priority) {
        return new SendContext(backendName, extras, priority);
    }
}
