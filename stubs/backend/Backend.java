// Stand-in for the app's backend (callable functions, sign-in service, data): a small HTTP
// server on loopback that keeps its data in memory, loaded from seed.json beside this file.
// Callable protocol: POST /<name> {"data": {...}} answers {"result": {...}} or an error status
// with {"error": {"status": "...", "message": "..."}}; the signed-in user's token comes as
// "Authorization: Bearer <token>".
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import org.json.JSONArray;
import org.json.JSONObject;

public final class Backend {
    /** An error answer of a callable function. */
    public static final class Fail extends Exception {
        public final String status;

        public Fail(String status, String message) {
            super(message);
            this.status = status;
        }
    }

    public final JSONObject db;
    public final HttpServer server;
    public final Map<String, String> tokens = new ConcurrentHashMap<>();

    private Backend(JSONObject db, HttpServer server) {
        this.db = db;
        this.server = server;
    }

    /** Starts on the given loopback port (0 for any free one) with the seed data. */
    public static Backend start(int port) throws IOException {
        String seed = new String(Files.readAllBytes(new File("stubs/backend/seed.json").toPath()), StandardCharsets.UTF_8);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        Backend backend;
        try {
            backend = new Backend(new JSONObject(seed), server);
        } catch (Exception e) {
            throw new IOException("seed.json: " + e.getMessage(), e);
        }
        server.createContext("/", backend::handle);
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
        return backend;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        if (exchange.getRequestURI().getPath().startsWith("/media/") && !exchange.getRequestURI().getPath().startsWith("/media/field/")) {
            SupportFunctions.serveMedia(this, exchange);
            return;
        }
        if (exchange.getRequestURI().getPath().matches("/(v1|media)/.*")) {
            FieldAndAdminFunctions.serve(this, exchange);
            return;
        }
        int status = 200;
        JSONObject answer = new JSONObject();
        try {
            String name = exchange.getRequestURI().getPath().substring(1);
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JSONObject request = body.isEmpty() ? new JSONObject() : new JSONObject(body);
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            JSONObject user = auth == null ? null : userById(tokens.get(auth.replaceFirst("^Bearer ", "")));
            JSONObject data = request.optJSONObject("data");
            synchronized (this) {
                answer.put("result", call(name, data == null ? new JSONObject() : data, user));
            }
        } catch (Fail f) {
            // PERMISSION_DENIED and ALREADY_EXISTS answer 400 here, while the callable protocol
            // gives them 403 and 409.
            status = "NOT_FOUND".equals(f.status) ? 404 : "UNAUTHENTICATED".equals(f.status) ? 401 : 400;
            answer = error(f.status, f.getMessage());
        } catch (Exception e) {
            status = 500;
            answer = error("INTERNAL", String.valueOf(e));
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static JSONObject error(String status, String message) {
        try {
            return new JSONObject().put("error", new JSONObject().put("status", status).put("message", message));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The functions of one part of the app; answers null for a name it does not serve. */
    interface Functions {
        JSONObject call(Backend backend, String name, JSONObject data, JSONObject user) throws Exception;
    }

    private static final Functions[] AREAS = {
        new ShellFunctions(), new AccountFunctions(), new CustomerFunctions(), new MerchantFunctions(),
        new FieldAndAdminFunctions(), new SupportFunctions()
    };

    /** Runs one callable function for the signed-in user (null when the call carries no token). */
    JSONObject call(String name, JSONObject data, JSONObject user) throws Exception {
        if ("signIn".equals(name)) {
            return signIn(data);
        }
        for (Functions area : AREAS) {
            JSONObject result = area.call(this, name, data, user);
            if (result != null) {
                return result;
            }
        }
        throw new Fail("NOT_FOUND", "Unknown function " + name);
    }

    private JSONObject signIn(JSONObject data) throws Exception {
        String email = data.optString("email").trim().toLowerCase();
        boolean staff = data.optBoolean("staff");
        JSONArray users = db.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            JSONObject user = users.getJSONObject(i);
            if (user.optString("email").equalsIgnoreCase(email) && user.optString("password").equals(data.optString("password"))) {
                // Staff accounts open the merchant panel only through its own sign-in.
                if (staff != "staff".equals(user.optString("role"))) {
                    throw new Fail("PERMISSION_DENIED", staff ? "هذا الحساب ليس حساب موظف متجر." : "حسابات الموظفين تدخل من لوحة التاجر.");
                }
                // A disabled account is refused as the sign-in service refuses it; a suspended one signs in.
                if ("disabled".equals(user.optString("status"))) {
                    throw new Fail("PERMISSION_DENIED", "USER_DISABLED");
                }
                String token = UUID.randomUUID().toString();
                tokens.put(token, user.getString("uid"));
                return new JSONObject().put("token", token).put("profile", publicProfile(user));
            }
        }
        throw new Fail("UNAUTHENTICATED", "البريد الإلكتروني أو كلمة المرور غير صحيحة.");
    }

    JSONObject userById(String uid) throws Exception {
        JSONArray users = db.getJSONArray("users");
        for (int i = 0; uid != null && i < users.length(); i++) {
            if (uid.equals(users.getJSONObject(i).optString("uid"))) {
                return users.getJSONObject(i);
            }
        }
        return null;
    }

    /** The user's record as the app may see it: everything but the password. */
    static JSONObject publicProfile(JSONObject user) throws Exception {
        JSONObject copy = new JSONObject();
        for (Iterator<String> keys = user.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (!"password".equals(key)) {
                copy.put(key, user.get(key));
            }
        }
        return copy;
    }
}
