// Part of the stand-in backend (see Backend.java): the callable functions of support, media and push,
// and the media files that image URLs name (GET /media/<path>).
package backend;

import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Base64;
import org.json.JSONArray;
import org.json.JSONObject;

public final class SupportFunctions implements Backend.Functions {
    @Override
    public JSONObject call(Backend backend, String name, JSONObject data, JSONObject user) throws Exception {
        switch (name) {
            case "mySupportTickets": {
                AccountFunctions.signedIn(user);
                JSONArray all = tickets(backend);
                JSONArray mine = new JSONArray();
                // Newest activity first, as the list shows it.
                for (int i = all.length() - 1; i >= 0; i--) {
                    JSONObject ticket = all.getJSONObject(i);
                    if (ticket.optString("uid").equals(user.optString("uid"))) {
                        JSONArray messages = ticket.getJSONArray("messages");
                        JSONObject last = messages.optJSONObject(messages.length() - 1);
                        JSONObject row = summary(ticket).put("lastMessage", last == null ? "" : last.optString("text"))
                                .put("lastFrom", last == null ? "" : last.optString("from"));
                        int at = 0;
                        while (at < mine.length() && mine.getJSONObject(at).optLong("updatedAt") >= row.optLong("updatedAt")) {
                            at++;
                        }
                        insert(mine, at, row);
                    }
                }
                return new JSONObject().put("tickets", mine);
            }
            case "createSupportTicket": {
                AccountFunctions.signedIn(user);
                String message = data.optString("message").trim();
                if (message.length() < 3) {
                    throw new Backend.Fail("INVALID_ARGUMENT", "اكتب وصف المشكلة.");
                }
                JSONArray all = tickets(backend);
                long now = System.currentTimeMillis();
                String id = "t-" + (all.length() + 1) + "-" + now;
                String code = "S" + (1000 + all.length() + 1);
                String subject = message.length() > 40 ? message.substring(0, 40) + "…" : message;
                JSONObject ticket = new JSONObject().put("id", id).put("code", code).put("uid", user.getString("uid"))
                        .put("category", data.optString("category")).put("subject", subject).put("status", "open")
                        .put("createdAt", now).put("updatedAt", now).put("rating", 0)
                        .put("messages", new JSONArray().put(message(user.optString("name"), "user", message)));
                all.put(ticket);
                return new JSONObject().put("ticketId", id).put("code", code);
            }
            case "supportTicketImage": {
                JSONObject ticket = ownTicket(backend, data, user);
                byte[] bytes;
                try {
                    bytes = Base64.getDecoder().decode(data.optString("imageBase64"));
                } catch (IllegalArgumentException e) {
                    bytes = new byte[0];
                }
                if (bytes.length == 0) {
                    throw new Backend.Fail("INVALID_ARGUMENT", "الصورة غير صالحة.");
                }
                JSONArray messages = ticket.getJSONArray("messages");
                String path = "support/" + ticket.getString("id") + "-" + messages.length() + ".jpg";
                media(backend).put(path, data.optString("imageBase64"));
                // The picture belongs to the user's last message unless that one has a picture already.
                JSONObject last = messages.getJSONObject(messages.length() - 1);
                if (!"user".equals(last.optString("from")) || last.has("image")) {
                    last = message(user.optString("name"), "user", data.optString("caption"));
                    messages.put(last);
                }
                last.put("image", path);
                ticket.put("updatedAt", System.currentTimeMillis());
                return new JSONObject().put("image", path);
            }
            case "supportTicketThread":
                return new JSONObject().put("ticket", ownTicket(backend, data, user));
            case "supportTicketReply": {
                JSONObject ticket = ownTicket(backend, data, user);
                String text = data.optString("text").trim();
                if (text.isEmpty()) {
                    throw new Backend.Fail("INVALID_ARGUMENT", "اكتب رسالتك.");
                }
                ticket.getJSONArray("messages").put(message(user.optString("name"), "user", text));
                // A new message from the user opens the ticket again for the support team.
                ticket.put("status", "open").put("updatedAt", System.currentTimeMillis());
                return summary(ticket);
            }
            case "rateSupportTicket": {
                JSONObject ticket = ownTicket(backend, data, user);
                int rating = data.optInt("rating");
                if (rating < 1 || rating > 5) {
                    throw new Backend.Fail("INVALID_ARGUMENT", "اختر تقييماً من ١ إلى ٥.");
                }
                ticket.put("rating", rating).put("status", "closed").put("updatedAt", System.currentTimeMillis());
                return summary(ticket);
            }
            case "supportChat": {
                AccountFunctions.signedIn(user);
                JSONArray topics = backend.db.optJSONArray("supportTopics");
                JSONObject topic = AccountFunctions.byField(topics, "key", data.optString("topic"));
                JSONObject reply = topic == null
                        ? new JSONObject().put("title", "مرحباً " + user.optString("name") + "، كيف نساعدك؟")
                                .put("lines", new JSONArray().put("اختر موضوعاً، أو افتح تذكرة دعم ليرد عليك فريقنا."))
                        : new JSONObject().put("title", topic.optString("title")).put("lines", topic.optJSONArray("lines"));
                JSONArray list = new JSONArray();
                for (int i = 0; i < topics.length(); i++) {
                    list.put(new JSONObject().put("key", topics.getJSONObject(i).optString("key"))
                            .put("title", topics.getJSONObject(i).optString("title")));
                }
                return new JSONObject().put("reply", reply).put("topics", list);
            }
            case "registerFcmToken": {
                AccountFunctions.signedIn(user);
                String token = data.optString("token").trim();
                if (token.isEmpty()) {
                    throw new Backend.Fail("INVALID_ARGUMENT", "رمز الإشعارات فارغ.");
                }
                user.put("fcmToken", token).put("fcmTokenAt", System.currentTimeMillis());
                return new JSONObject().put("stored", true);
            }
            default:
                return null;
        }
    }

    /** The support team's answer on a ticket: the stand-in's support side. */
    public static JSONObject agentReply(Backend backend, String ticketId, String text) throws Exception {
        synchronized (backend) {
            JSONObject ticket = AccountFunctions.byField(tickets(backend), "id", ticketId);
            if (ticket == null) {
                throw new Backend.Fail("NOT_FOUND", "التذكرة غير موجودة.");
            }
            ticket.getJSONArray("messages").put(message("فريق الدعم", "support", text));
            ticket.put("status", "answered").put("updatedAt", System.currentTimeMillis());
            return ticket;
        }
    }

    /** Answers GET /media/<path> with the stored file, or 404. */
    static void serveMedia(Backend backend, HttpExchange exchange) throws IOException {
        String stored;
        synchronized (backend) {
            stored = media(backend).optString(exchange.getRequestURI().getPath().substring("/media/".length()), null);
        }
        byte[] bytes = stored == null ? new byte[0] : Base64.getDecoder().decode(stored);
        exchange.getResponseHeaders().set("Content-Type", "image/jpeg");
        exchange.sendResponseHeaders(stored == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static JSONArray tickets(Backend backend) throws Exception {
        if (!backend.db.has("supportTickets")) {
            backend.db.put("supportTickets", new JSONArray());
        }
        return backend.db.getJSONArray("supportTickets");
    }

    public static JSONObject media(Backend backend) {
        try {
            if (!backend.db.has("media")) {
                backend.db.put("media", new JSONObject());
            }
            return backend.db.getJSONObject("media");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject ownTicket(Backend backend, JSONObject data, JSONObject user) throws Exception {
        AccountFunctions.signedIn(user);
        JSONObject ticket = AccountFunctions.byField(tickets(backend), "id", data.optString("ticketId"));
        if (ticket == null) {
            throw new Backend.Fail("NOT_FOUND", "التذكرة غير موجودة.");
        }
        if (!ticket.optString("uid").equals(user.optString("uid"))) {
            throw new Backend.Fail("PERMISSION_DENIED", "هذه التذكرة ليست لك.");
        }
        return ticket;
    }

    private static JSONObject summary(JSONObject ticket) throws Exception {
        JSONObject row = new JSONObject();
        for (String key : new String[] {"id", "code", "category", "subject", "status", "createdAt", "updatedAt", "rating"}) {
            row.put(key, ticket.opt(key));
        }
        return row;
    }

    private static JSONObject message(String name, String from, String text) throws Exception {
        return new JSONObject().put("from", from).put("name", name).put("text", text).put("at", System.currentTimeMillis());
    }

    private static void insert(JSONArray items, int at, JSONObject item) throws Exception {
        for (int i = items.length(); i > at; i--) {
            items.put(i, items.get(i - 1));
        }
        items.put(at, item);
    }
}
