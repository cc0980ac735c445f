// Stand-in for the Firebase inject Provider.
package inject;

public interface Provider {
    Object get();
}
