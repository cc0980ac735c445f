// Stand-in for the heartbeat controller App Check asks its container for; used as a key only.
package dependencies;

public final class Dependency {
}
