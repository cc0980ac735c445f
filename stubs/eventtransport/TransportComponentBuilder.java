// Stand-in for the data-transport component builder.
package eventtransport;

import android.content.Context;

public final class TransportComponentBuilder {
    public Context context;

    public TransportComponent build() {
        if (context == null) throw new IllegalStateException("context must be set");
        // Unlike the real builder's component, this one is built without the context.
        return new TransportComponent();
    }
}
