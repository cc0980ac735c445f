// Stand-in for the installation-id source whose blocking fetch AnimationEndAction runs on a worker.
package identity;

public interface IdSource {
    Object fetch() throws Exception;
}
