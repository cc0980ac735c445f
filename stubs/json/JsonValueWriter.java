// Stand-in for the Firebase JSON encoder context: writes a value as JSON through
// android.util.JsonWriter, using the configured encoders for classes JSON has no form for.
package json;

import android.util.JsonWriter;
import java.io.IOException;
import java.io.Writer;
import java.lang.reflect.Array;
import java.util.Map;
import java.util.function.Function;

public final class JsonValueWriter {
    public final JsonWriter jsonWriter;
    private final Map<Class<?>, Function<Object, Object>> objectEncoders;
    private final Map<Class<?>, Function<Object, Object>> valueEncoders;
    private final Function<Object, Object> fallbackEncoder;
    private final boolean ignoreNullValues;

    public JsonValueWriter(Writer writer, Map<Class<?>, Function<Object, Object>> objectEncoders,
            Map<Class<?>, Function<Object, Object>> valueEncoders, Function<Object, Object> fallbackEncoder,
            boolean ignoreNullValues) {
        this.jsonWriter = new JsonWriter(writer);
        this.objectEncoders = objectEncoders;
        this.valueEncoders = valueEncoders;
        this.fallbackEncoder = fallbackEncoder;
        this.ignoreNullValues = ignoreNullValues;
    }

    public JsonValueWriter add(Object value) throws IOException {
        if (value == null) {
            jsonWriter.nullValue();
        } else if (value instanceof Number) {
            jsonWriter.value((Number) value);
        } else if (value instanceof Boolean) {
            jsonWriter.value((Boolean) value);
        } else if (value instanceof CharSequence || value instanceof Enum) {
            jsonWriter.value(value.toString());
        } else if (value instanceof Map) {
            jsonWriter.beginObject();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                if (e.getValue() == null && ignoreNullValues) continue;
                // Keys of any type are written through String.valueOf, whereas the Firebase
                // encoder accepts only String keys and throws an EncodingException otherwise.
                jsonWriter.name(String.valueOf(e.getKey()));
                add(e.getValue());
            }
            jsonWriter.endObject();
        } else if (value instanceof Iterable || value.getClass().isArray()) {
            jsonWriter.beginArray();
            if (value instanceof Iterable) {
                for (Object item : (Iterable<?>) value) add(item);
            } else {
                // A byte array comes out here as an array of numbers; the Firebase encoder writes
                // byte[] as a Base64 string.
                for (int i = 0; i < Array.getLength(value); i++) add(Array.get(value, i));
            }
            jsonWriter.endArray();
        } else if (valueEncoders.containsKey(value.getClass())) {
            add(valueEncoders.get(value.getClass()).apply(value));
        } else if (objectEncoders.containsKey(value.getClass())) {
            add(objectEncoders.get(value.getClass()).apply(value));
        } else {
            add(fallbackEncoder.apply(value));
        }
        return this;
    }

    /** Ends the output; the caller flushes jsonWriter. */
    public void finish() throws IOException {
        jsonWriter.flush();
    }
}
