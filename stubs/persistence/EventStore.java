// Stand-in for the data-transport event store; nothing here sends events through a transport,
// so it holds none.
package persistence;

public final class EventStore {
}
