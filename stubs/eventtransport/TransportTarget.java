// Stand-in for the data-transport Destination interface.
package eventtransport;

public interface TransportTarget {
}
