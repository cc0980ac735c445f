// Stand-in for the Firebase JSON data-encoder setup: encoders by class for objects (to a field
// map) and for plain values, the encoder for any other class, and whether null fields are left out.
package json;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

public final class EncoderConfig {
    public final Map<Class<?>, Function<Object, Object>> objectEncoders = new HashMap<>();
    public final Map<Class<?>, Function<Object, Object>> valueEncoders = new HashMap<>();
    /**
     * This writes any class as its string; the Firebase default fallback throws EncodingException.
     */
    public Function<Object, Object> fallbackEncoder = String::valueOf;
    public boolean ignoreNullValues;
}
