// Stand-in for the App Check token: the token string, when it was received and how long it lasts.
package app.appcheck.impl;

import org.json.JSONException;
import org.json.JSONObject;

public class AppCheckToken {
    public final String token;
    public final long receivedAt;
    public final long expiresIn;

    public AppCheckToken(String token, long receivedAt, long expiresIn) {
        this.token = token;
        this.receivedAt = receivedAt;
        this.expiresIn = expiresIn;
    }

    /** Reads the JSON form that AnimationEndAction case 1 stores; a bad one is an IllegalArgumentException. */
    public static AppCheckToken fromJson(String json) {
        try {
            JSONObject o = new JSONObject(json);
            return new AppCheckToken(o.getString("token"), o.getLong("receivedAt"), o.getLong("expiresIn"));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    /** A bare token string carries no lifetime, so it counts as expired and is exchanged again. */
    public static AppCheckToken fromToken(String token) {
        return new AppCheckToken(token, System.currentTimeMillis(), 0L);
    }
}
