/*
 * Builds and holds one process-wide transport component and turns a destination into a transport
 * factory. initialize creates the component once under a class lock, and getInstance reads the
 * runtime out of it, so initialize must run first. newTransport chooses the encodings, packs the
 * destination's endpoint and key into a byte array of extras for a context named "cct", and passes
 * the encodings, that context and this runtime to a TransportFactory.
 */
package eventtransport;

import android.content.Context;

import backends.Destination;
import backends.MapClientBinder;
import encoding.Encoding;
import persistence.EventStore;
import scheduling.Executor2;
import scheduling.Scheduler;
import scheduling.Task;
import time.Clock;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Set;

public final class TransportRuntime {
    /**
     * Volatile so the double-checked locking in initialize publishes a fully built component to
     * threads that skip the lock.
     */
    public static volatile TransportComponent instance;
    public final Clock wallClock;
    public final Clock monotonicClock;
    public final EventStore eventStore;
    public final Scheduler workScheduler;

    public TransportRuntime(Clock wallClock, Clock monotonicClock, EventStore eventStore, Scheduler workScheduler, Executor2 executor) {
        this.wallClock = wallClock;
        this.monotonicClock = monotonicClock;
        this.eventStore = eventStore;
        this.workScheduler = workScheduler;
        // Construction at once hands a new Task to the supplied executor's inner executor, so
        // building a runtime already starts work.
        executor.executor.execute(new Task(0, executor));
    }

    public static TransportRuntime getInstance() {
        // The volatile field is read once into a local so the null check and the use see the same
        // component.
        TransportComponent transportComponent = instance;
        if (transportComponent != null) {
            return (TransportRuntime) transportComponent.runtimeProvider.get();
        }
        throw new IllegalStateException("Not initialized!");
    }

    public static void initialize(Context context) {
        if (instance == null) {
            synchronized (TransportRuntime.class) {
                if (instance == null) {
                    TransportComponentBuilder builder = new TransportComponentBuilder();
                    // Throws NullPointerException on a null context before anything is stored.
                    context.getClass();
                    builder.context = context;
                    // Only the first call builds the component; later calls return without reading
                    // their context.
                    instance = builder.build();
                }
            }
        }
    }

    public final TransportFactory newTransport(TransportTarget transportContext) {
        Set encodings;
        if (transportContext != null) {
            // A destination gets its own supported encodings as a read-only view; the single proto
            // encoding is the other branch.
            encodings = Collections.unmodifiableSet(Destination.supportedEncodings);
        } else {
            encodings = Collections.singleton(new Encoding("proto"));
        }
        MapClientBinder builder = TransportContext.builder();
        transportContext.getClass();
        builder.backendName = "cct";
        Destination destination = (Destination) transportContext;
        String endpoint = destination.endpoint;
        String apiKey = destination.apiKey;
        // With both values null no extras are sent at all.
        if (apiKey == null && endpoint == null) {
            builder.extras = null;
        } else {
            // extras are encoded as "1$<endpoint>\<apiKey>"
            StringBuilder sb = new StringBuilder("1$");
            sb.append(endpoint);
            sb.append("\\");
            // A missing key becomes empty, so endpoint "e" with no key gives "1$e\".
            if (apiKey == null) {
                apiKey = "";
            }
            sb.append(apiKey);
            builder.extras = sb.toString().getBytes(StandardCharsets.UTF_8);
        }
        TransportContext context = builder.build();
        return new TransportFactory(encodings, context, this);
    }
}
