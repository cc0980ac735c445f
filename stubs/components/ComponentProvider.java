// Stand-in for the Firebase components Qualified: a type under a qualifier annotation.
package components;

public final class ComponentProvider {
    public final Class qualifier;
    public final Class type;

    public ComponentProvider(Class qualifier, Class type) {
        this.qualifier = qualifier;
        this.type = type;
    }
}
