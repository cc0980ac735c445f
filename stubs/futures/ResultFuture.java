// Stand-in for a settable future: set once with a value or an exception.
package futures;

import java.util.concurrent.CompletableFuture;

public class ResultFuture extends CompletableFuture<Object> {
    public boolean set(Object value) {
        return complete(value);
    }

    public boolean setException(Exception e) {
        return completeExceptionally(e);
    }
}
