/*
 * Sends the field desk's Firestore REST requests and converts between plain JSON and Firestore's
 * typed value objects. runQuery, getDocument and createChatMessage each build a path relative to
 * the documents root and hand it to send, which does the single HTTP exchange and turns error
 * statuses into exceptions. Replies pass through flatten, decodeFields and decode to become plain
 * JSON, and outgoing bodies pass through encodeFields and encode. Each instance only keeps its
 * project id and token; every call opens its own connection.
 */
package firestore;

import com.tellenor.dahab.MainActivity;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The Firestore REST calls of the field desk, against the backend that MainActivity.backendUrl
 * names. Documents come back flattened: their fields as plain values, plus "_name" (full
 * document name) and "_id" (its last segment).
 */
public final class FirestoreRestClient {
    public final String projectId;
    /**
     * A null or empty token sends the request without an Authorization header.
     */
    public final String idToken;

    public FirestoreRestClient(String projectId, String idToken) {
        this.projectId = projectId;
        this.idToken = idToken;
    }

    /** Runs a structured query under the given document ("" = the database root). */
    public final ArrayList<JSONObject> runQuery(String parentPath, JSONObject structuredQuery) throws Exception {
        // For example "" gives ".../documents:runQuery" and "shops/a1" gives
        // ".../documents/shops/a1:runQuery".
        String path = parentPath.isEmpty() ? ":runQuery" : "/" + parentPath + ":runQuery";
        // The reply is a JSON array with one row per result, so a reply that is not an array makes
        // the JSONArray constructor throw.
        JSONArray rows = new JSONArray(send("POST", path, new JSONObject().put("structuredQuery", structuredQuery)));
        ArrayList<JSONObject> documents = new ArrayList<>();
        // Rows without a document only carry a read time (an empty result).
        for (int i = 0; i < rows.length(); i++) {
            JSONObject document = rows.getJSONObject(i).optJSONObject("document");
            if (document != null) documents.add(flatten(document));
        }
        return documents;
    }

    public final JSONObject getDocument(String path) throws Exception {
        return flatten(new JSONObject(send("GET", "/" + path, null)));
    }

    /** Creates opsFieldChat/docId; an existing id fails, so a retried send is not stored twice. */
    public final void createChatMessage(String docId, JSONObject body) throws Exception {
        // The plain JSON body is turned into typed Firestore fields, and the id goes into the
        // query string exactly as given.
        send("POST", "/opsFieldChat?documentId=" + docId, new JSONObject().put("fields", encodeFields(body)));
    }

    /**
     * Network failures stay IOExceptions and a refused permission is a SecurityException; any
     * other error status is a plain Exception carrying the server's message.
     */
    public final String send(String method, String path, JSONObject body) throws Exception {
        // The full URL is backendUrl + "/v1/projects/" + projectId +
        // "/databases/(default)/documents" + path, so path must start with "/" or ":".
        HttpURLConnection connection = (HttpURLConnection) new URL(MainActivity.backendUrl + "/v1/projects/"
                + projectId + "/databases/(default)/documents" + path).openConnection();
        connection.setRequestMethod(method);
        // A connect or read timeout surfaces as a SocketTimeoutException, which is an IOException.
        connection.setConnectTimeout(15_000);
        connection.setReadTimeout(20_000);
        if (idToken != null && !idToken.isEmpty()) connection.setRequestProperty("Authorization", "Bearer " + idToken);
        try {
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = connection.getResponseCode();
            // For status 400 and above the error stream is read instead, and it may be null, in
            // which case the text is "".
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            String text = in == null ? "" : MainActivity.readAll(in);
            if (status < 400) return text;
            String message = "HTTP " + status;
            try {
                // If the body is not JSON or has no error object, the exception is caught and the
                // message stays "HTTP " plus the status; a missing error.message also keeps that
                // text.
                message = new JSONObject(text).getJSONObject("error").optString("message", message);
            } catch (Exception ignored) {
            }
            // 401 and 403 are treated alike, so callers can tell a refused permission apart from
            // other failures.
            if (status == 401 || status == 403) throw new SecurityException(message);
            throw new Exception(message);
        } finally {
            // Runs both after a returned body and after any thrown exception.
            connection.disconnect();
        }
    }

    public static JSONObject flatten(JSONObject document) throws Exception {
        JSONObject fields = document.optJSONObject("fields");
        JSONObject flat = fields == null ? new JSONObject() : decodeFields(fields);
        String name = document.optString("name", "");
        // A name of ".../documents/shops/a1" gives an _id of "a1"; a name with no '/' is kept
        // whole, and a missing name gives "" for both.
        flat.put("_name", name).put("_id", name.substring(name.lastIndexOf('/') + 1));
        return flat;
    }

    public static JSONObject decodeFields(JSONObject fields) throws Exception {
        JSONObject out = new JSONObject();
        for (Iterator<String> keys = fields.keys(); keys.hasNext(); ) {
            String key = keys.next();
            out.put(key, decode(fields.getJSONObject(key)));
        }
        return out;
    }

    public static Object decode(JSONObject value) throws Exception {
        // The REST API sends 64-bit integers as strings, so "42" becomes 42L; text that is not a
        // number throws NumberFormatException.
        if (value.has("integerValue")) return Long.parseLong(value.getString("integerValue"));
        if (value.has("doubleValue")) return value.getDouble("doubleValue");
        if (value.has("booleanValue")) return value.getBoolean("booleanValue");
        if (value.has("mapValue")) {
            JSONObject fields = value.getJSONObject("mapValue").optJSONObject("fields");
            return fields == null ? new JSONObject() : decodeFields(fields);
        }
        if (value.has("arrayValue")) {
            JSONArray values = value.getJSONObject("arrayValue").optJSONArray("values");
            JSONArray out = new JSONArray();
            for (int i = 0; values != null && i < values.length(); i++) out.put(decode(values.getJSONObject(i)));
            return out;
        }
        if (value.has("nullValue")) return JSONObject.NULL;
        // stringValue, timestampValue and referenceValue are all kept as text.
        Iterator<String> kinds = value.keys();
        // Any other kind key returns its raw value, and an empty value object gives
        // JSONObject.NULL.
        return kinds.hasNext() ? value.get(kinds.next()) : JSONObject.NULL;
    }

    public static JSONObject encodeFields(JSONObject plain) throws Exception {
        JSONObject fields = new JSONObject();
        for (Iterator<String> keys = plain.keys(); keys.hasNext(); ) {
            String key = keys.next();
            fields.put(key, encode(plain.get(key)));
        }
        return fields;
    }

    public static JSONObject encode(Object value) throws Exception {
        // Integer and Long are written as decimal strings, so 42 becomes {"integerValue":"42"};
        // any other Number, such as a Double, becomes a doubleValue.
        if (value instanceof Integer || value instanceof Long) return new JSONObject().put("integerValue", value.toString());
        if (value instanceof Number) return new JSONObject().put("doubleValue", ((Number) value).doubleValue());
        if (value instanceof Boolean) return new JSONObject().put("booleanValue", value);
        if (value instanceof JSONObject) return new JSONObject().put("mapValue", new JSONObject().put("fields", encodeFields((JSONObject) value)));
        if (value instanceof JSONArray) {
            JSONArray in = (JSONArray) value;
            JSONArray values = new JSONArray();
            for (int i = 0; i < in.length(); i++) values.put(encode(in.get(i)));
            return new JSONObject().put("arrayValue", new JSONObject().put("values", values));
        }
        // A Java null fails every instanceof test above, so both null and JSONObject.NULL reach
        // this line.
        if (value == null || value == JSONObject.NULL) return new JSONObject().put("nullValue", JSONObject.NULL);
        // Strings and every remaining type are stored as their toString() text.
        return new JSONObject().put("stringValue", value.toString());
    }
}
