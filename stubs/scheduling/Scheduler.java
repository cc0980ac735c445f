// Stand-in for the data-transport uploader: upload(context, attempt) sends the context's stored events
// to its backend. The backend's server is a plain stand-in at the SDK's edge that keeps what it
// receives.
package scheduling;

import eventtransport.SendContext;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import persistence.EventStore;

public final class Scheduler {
    public static final List<byte[]> received = new CopyOnWriteArrayList<>();
    public final EventStore store;

    public Scheduler(EventStore store) {
        this.store = store;
    }

    /**
     * The attempt is ignored and the network is not checked here, unlike the real uploader.
     */
    public void upload(SendContext context, int attempt) {
        received.addAll(store.take(context));
    }
}
