// Stand-in for the data-transport event priority.
package priority;

public enum Priority {
    DEFAULT,
    HIGHEST
}
