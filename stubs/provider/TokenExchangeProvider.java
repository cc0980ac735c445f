// Stand-in for an App Check provider: the executors of a token exchange and the exchange itself,
// which answers JSON {"token": ..., "expiresIn": milliseconds}.
package provider;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

public final class TokenExchangeProvider {
    public final Executor backgroundExecutor;
    public final Executor lightweightExecutor;
    public final Callable<String> exchange;

    public TokenExchangeProvider(Executor backgroundExecutor, Executor lightweightExecutor, Callable<String> exchange) {
        this.backgroundExecutor = backgroundExecutor;
        this.lightweightExecutor = lightweightExecutor;
        this.exchange = exchange;
    }
}
