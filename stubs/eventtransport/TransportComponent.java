// Stand-in for the data-transport component: makes the one TransportRuntime on first use.
package eventtransport;

import components.LazyValue;
import persistence.EventStore;
import scheduling.Executor2;
import scheduling.Scheduler;
import time.Clock;

public final class TransportComponent {
    public final LazyValue runtimeProvider;

    public TransportComponent() {
        runtimeProvider = new LazyValue(() -> {
            EventStore store = new EventStore();
            return new TransportRuntime(new Clock(), new Clock(), store, new Scheduler(store), new Executor2());
        });
    }
}
