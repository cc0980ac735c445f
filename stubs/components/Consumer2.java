// Stand-in for the Firebase components ComponentFactory.
package components;

public interface Consumer2 {
    Object create(ComponentContainer container);
}
