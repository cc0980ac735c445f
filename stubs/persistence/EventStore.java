// Stand-in for the data-transport event store: the events waiting to be sent, each with the
// transport context (backend and extras) it goes out in.
package persistence;

import eventtransport.SendContext;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class EventStore {
    public final List<Object[]> pending = new ArrayList<>();

    public synchronized void add(Object context, byte[] event) {
        pending.add(new Object[] {context, event});
    }

    /** Takes out the events stored for the backend and extras of the context. */
    public synchronized List<byte[]> take(SendContext context) {
        List<byte[]> out = new ArrayList<>();
        pending.removeIf(e -> {
            SendContext c = (SendContext) e[0];
            boolean same = c.backendName.equals(context.backendName) && Arrays.equals(c.extras, context.extras);
            if (same) out.add((byte[]) e[1]);
            return same;
        });
        return out;
    }
}
