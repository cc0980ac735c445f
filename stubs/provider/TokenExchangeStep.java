// Stand-in for the App Check exchange steps: kind 1 reads the answer as JSON, kind 0 makes the
// token of it, received now.
package provider;

import app.appcheck.impl.AppCheckToken;
import org.json.JSONObject;
import tasks.ResultTask;
import tasks.TaskContinuation;
import taskutil.MapOpenListener;

public final class TokenExchangeStep implements TaskContinuation {
    public final TokenExchangeProvider provider;
    public final int kind;

    public TokenExchangeStep(TokenExchangeProvider provider, int kind) {
        this.provider = provider;
        this.kind = kind;
    }

    @Override
    public ResultTask handleToken(Object value) throws Exception {
        if (kind == 1) return MapOpenListener.forResult(new JSONObject((String) value));
        JSONObject answer = (JSONObject) value;
        return MapOpenListener.forResult(new AppCheckToken(answer.getString("token"),
                System.currentTimeMillis(), answer.getLong("expiresIn")));
    }
}
