// Stand-in for the Firebase components OptionalProvider: empty until a provider is handed in
// once (AnimationEndAction case 3), which the waiting handler then hears of.
package components;

import inject.Provider;
import inject.ProviderCallback;

public final class PendingProvider implements Provider {
    public static final Provider EMPTY_PROVIDER = () -> null;
    public volatile Provider delegate = EMPTY_PROVIDER;
    public ProviderCallback handler = p -> { };

    @Override
    public Object get() {
        return delegate.get();
    }
}
