// Stand-in for the Firebase inject Deferred.DeferredHandler: told when a provider arrives.
package inject;

public interface ProviderCallback {
    void onAvailable(Provider provider);
}
