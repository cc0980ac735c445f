// Stand-in for the Firebase components ComponentContainer: where a factory finds its dependencies.
package components;

import inject.Provider;

public interface ComponentContainer {
    Object get(Class type);

    Provider getProvider(Class type);

    Object getQualified(ComponentProvider qualified);
}
