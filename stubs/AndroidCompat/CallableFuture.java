// Stand-in for the future a Firebase executor hands back for a Callable.
package AndroidCompat;

import futures.ResultFuture;

public final class CallableFuture extends ResultFuture {
}
