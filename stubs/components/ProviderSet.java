// Stand-in for the Firebase components LazySet: providers gathered until the set is first read,
// then their values (AnimationEndAction case 4 adds to either).
package components;

import inject.Provider;
import java.util.HashSet;
import java.util.Set;

public final class ProviderSet implements Provider {
    public volatile Set values;
    public final Set providers = new HashSet();

    @Override
    public synchronized Object get() {
        if (values == null) {
            Set resolved = new HashSet();
            for (Object p : providers) resolved.add(((Provider) p).get());
            providers.clear();
            values = resolved;
        }
        return values;
    }
}
