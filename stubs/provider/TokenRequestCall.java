// Stand-in for the App Check exchange request: runs the provider's exchange.
package provider;

import common.Clock;
import java.util.concurrent.Callable;

public final class TokenRequestCall implements Callable {
    public final TokenExchangeProvider provider;
    public final Clock clock;

    public TokenRequestCall(TokenExchangeProvider provider, Clock clock) {
        this.provider = provider;
        this.clock = clock;
    }

    @Override
    public Object call() throws Exception {
        return provider.exchange.call();
    }
}
