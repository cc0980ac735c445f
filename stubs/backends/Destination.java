// Stand-in for the data-transport CCT destination: where events go and the encodings it takes.
package backends;

import encoding.Encoding;
import eventtransport.TransportTarget;
import java.util.Collections;
import java.util.Set;

public final class Destination implements TransportTarget {
    public static final Set supportedEncodings = Collections.singleton(new Encoding("proto"));
    public final String endpoint;
    public final String apiKey;

    public Destination(String endpoint, String apiKey) {
        this.endpoint = endpoint;
        this.apiKey = apiKey;
    }
}
