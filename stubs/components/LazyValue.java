// Stand-in for the Firebase components Lazy: asks its provider once, on first use.
package components;

import inject.Provider;

public final class LazyValue implements Provider {
    private Provider provider;
    private volatile Object value;

    public LazyValue(Provider provider) {
        this.provider = provider;
    }

    @Override
    public Object get() {
        if (provider != null) {
            synchronized (this) {
                if (provider != null) {
                    value = provider.get();
                    provider = null;
                }
            }
        }
        return value;
    }
}
