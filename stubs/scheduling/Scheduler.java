// Stand-in for the data-transport uploader: a(context, attempt) uploads the context's stored
// events; the store here never holds any, so there is nothing to send.
package scheduling;

import eventtransport.SendContext;
import persistence.EventStore;

public final class Scheduler {
    public final EventStore store;

    public Scheduler(EventStore store) {
        this.store = store;
    }

    public void a(SendContext context, int attempt) {
    }
}
