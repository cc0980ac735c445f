// Part of the stand-in backend (see Backend.java): the callable functions of field reps, the field desk and the admin,
// the Firestore REST subset of the field desk (opsFieldChat, opsFieldMedia and its parts) and the field media files.
// The field data is the seed's "field" object; "daysAgo" in it becomes "atMillis" when first read.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.tellenor.dahab.TransactionLog;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Answers the app's callable functions for field reps, business owners and the admin by reading
 * and changing the shared in-memory database, and also serves HTTP requests that imitate a small
 * part of the Firestore REST interface for a signed-in rep's desk chat and media library. Most
 * requests run through field(), which fills in the field object's missing lists and, on first use,
 * spreads repeated seed media and turns "daysAgo" into absolute times.
 */
final class FieldAndAdminFunctions implements Backend.Functions {
    static final long DAY = 86400000L;
    static final String[] OUTCOMES = {"agreed", "refused", "later"};

    @Override
    public JSONObject call(Backend backend, String name, JSONObject data, JSONObject user) throws Exception {
        JSONObject db = backend.db;
        JSONObject field = field(db);
        switch (name) {
            case "fieldRepSignIn": {
                JSONObject rep = repByCode(db, data.optString("code").trim().toUpperCase(Locale.ROOT));
                if (rep == null || !rep.optString("password").equals(data.optString("password"))) {
                    throw new Backend.Fail("UNAUTHENTICATED", "رمز المندوب أو كلمة المرور غير صحيحة.");
                }
                String uid = "rep-" + rep.getString("code");
                if (backend.userById(uid) == null) {
                    db.getJSONArray("users").put(new JSONObject().put("uid", uid).put("role", "fieldRep")
                            .put("code", rep.getString("code")).put("name", rep.optString("name")));
                }
                String token = UUID.randomUUID().toString();
                backend.tokens.put(token, uid);
                return new JSONObject().put("token", token).put("rep", repPublic(rep).put("uid", uid));
            }
            case "fieldRepChangePassword": {
                JSONObject rep = me(db, user);
                String password = data.optString("password");
                if (password.length() < 8) throw new Backend.Fail("INVALID_ARGUMENT", "كلمة المرور 8 أحرف على الأقل.");
                rep.put("password", password).remove("mustChangePassword");
                return new JSONObject();
            }
            case "fieldRepWorkspace": {
                JSONObject rep = subject(db, user, data);
                JSONArray businesses = new JSONArray();
                for (JSONObject b : list(field, "businesses")) {
                    if (rep.getString("code").equals(b.optString("repCode"))) businesses.put(businessView(db, field, b));
                }
                return new JSONObject().put("rep", repPublic(rep)).put("businesses", businesses);
            }
            case "fieldVisitCheck": {
                me(db, user);
                String wanted = norm(data.optString("name"));
                String area = norm(data.optString("area"));
                JSONArray matches = new JSONArray();
                if (wanted.length() >= 2) {
                    for (JSONObject v : list(field, "visits")) {
                        String seen = norm(v.optString("name"));
                        if ((seen.contains(wanted) || wanted.contains(seen)) && (area.isEmpty() || area.equals(norm(v.optString("area"))))) {
                            matches.put(visitView(db, v));
                        }
                    }
                }
                return new JSONObject().put("matches", matches);
            }
            case "fieldRepAddVisit": {
                JSONObject rep = me(db, user);
                String visitName = data.optString("name").trim();
                String outcome = data.optString("outcome");
                if (visitName.length() < 2) throw new Backend.Fail("INVALID_ARGUMENT", "يُرجى كتابة اسم المنشأة.");
                if (!java.util.Arrays.asList(OUTCOMES).contains(outcome)) throw new Backend.Fail("INVALID_ARGUMENT", "يُرجى اختيار نتيجة الزيارة.");
                String day = "later".equals(outcome) ? data.optString("nextVisitDay") : "";
                if ("later".equals(outcome) && !day.matches("\\d{4}-\\d{2}-\\d{2}")) {
                    throw new Backend.Fail("INVALID_ARGUMENT", "يُرجى تحديد موعد الزيارة اللاحقة.");
                }
                JSONObject visit = new JSONObject().put("id", "v-" + UUID.randomUUID()).put("repCode", rep.getString("code"))
                        .put("atMillis", System.currentTimeMillis()).put("nextVisitDay", day).put("outcome", outcome).put("name", visitName);
                for (String key : new String[] {"type", "area", "contactName", "phone", "note"}) visit.put(key, data.optString(key).trim());
                if (data.has("lat") && data.has("lng")) visit.put("lat", data.getDouble("lat")).put("lng", data.getDouble("lng"));
                field.getJSONArray("visits").put(visit);
                return new JSONObject().put("id", visit.getString("id"));
            }
            case "fieldRepVisits": {
                JSONObject rep = subject(db, user, data);
                String today = today();
                JSONArray visits = new JSONArray();
                JSONObject counts = new JSONObject().put("agreed", 0).put("refused", 0).put("later", 0).put("dueToday", 0).put("total", 0);
                for (JSONObject v : list(field, "visits")) {
                    if (!rep.getString("code").equals(v.optString("repCode"))) continue;
                    visits.put(visitView(db, v));
                    String outcome = v.optString("outcome", "later");
                    counts.put(outcome, counts.optInt(outcome) + 1).put("total", counts.optInt("total") + 1);
                    String next = v.optString("nextVisitDay");
                    if ("later".equals(outcome) && !next.isEmpty() && next.compareTo(today) <= 0) counts.put("dueToday", counts.optInt("dueToday") + 1);
                }
                return new JSONObject().put("visits", visits).put("counts", counts);
            }
            case "fieldRepUpdateVisit": {
                JSONObject v = find(list(field, "visits"), "id", data.optString("id"));
                if (v == null) throw new Backend.Fail("NOT_FOUND", "الزيارة غير موجودة.");
                allowed(db, user, v.optString("repCode"));
                String outcome = data.optString("outcome");
                String day = data.optString("nextVisitDay");
                if (!java.util.Arrays.asList(OUTCOMES).contains(outcome) || "later".equals(outcome) && day.isEmpty()) {
                    throw new Backend.Fail("INVALID_ARGUMENT", "يُرجى تحديد موعد الزيارة اللاحقة.");
                }
                v.put("outcome", outcome).put("nextVisitDay", "later".equals(outcome) ? day : "");
                return new JSONObject();
            }
            case "fieldRepChats": {
                JSONObject rep = me(db, user);
                ArrayList<JSONObject> chats = new ArrayList<>();
                for (JSONObject b : list(field, "businesses")) {
                    JSONArray thread = b.optJSONArray("thread");
                    if (!rep.getString("code").equals(b.optString("repCode")) || thread == null || thread.length() == 0) continue;
                    JSONObject last = thread.getJSONObject(thread.length() - 1);
                    chats.add(new JSONObject().put("businessKey", b.getString("key")).put("name", b.optString("name"))
                            .put("last", last.optString("text")).put("atMillis", last.optLong("atMillis")).put("unread", unread(thread, "rep")));
                }
                chats.sort((x, y) -> Long.compare(y.optLong("atMillis"), x.optLong("atMillis")));
                return new JSONObject().put("chats", new JSONArray(chats));
            }
            case "fieldRepChatThread": case "fieldRepChatSend": case "fieldRepChatToAdmin": {
                boolean isRep = user != null && "fieldRep".equals(user.optString("role"));
                JSONObject b = chatBusiness(db, field, user, data, isRep);
                JSONObject rep = repByCode(db, b.optString("repCode"));
                if (!b.has("thread")) b.put("thread", new JSONArray());
                JSONArray thread = b.getJSONArray("thread");
                if ("fieldRepChatSend".equals(name)) {
                    String text = data.optString("text").trim();
                    if (text.isEmpty()) throw new Backend.Fail("INVALID_ARGUMENT", "اكتبوا رسالة أولاً.");
                    thread.put(new JSONObject().put("by", isRep ? "rep" : "business").put("text", text).put("atMillis", System.currentTimeMillis()));
                } else if ("fieldRepChatToAdmin".equals(name)) {
                    String note = data.optString("note").trim();
                    thread.put(new JSONObject().put("by", "system").put("atMillis", System.currentTimeMillis())
                            .put("text", "حُوِّلت المحادثة إلى الإدارة" + (note.isEmpty() ? "" : ": " + note)));
                    field.getJSONArray("adminQueue").put(new JSONObject().put("businessKey", b.getString("key"))
                            .put("from", isRep ? "rep" : "business").put("note", note).put("atMillis", System.currentTimeMillis()));
                } else {
                    for (int i = 0; i < thread.length(); i++) thread.getJSONObject(i).put(isRep ? "readByRep" : "readByBusiness", true);
                }
                return new JSONObject().put("businessName", b.optString("name")).put("repName", rep == null ? "" : rep.optString("name"))
                        .put("messages", thread);
            }
            case "myFieldRep": {
                JSONObject b = ownBusiness(field, user);
                JSONObject rep = b == null ? null : repByCode(db, b.optString("repCode"));
                if (rep == null) return new JSONObject().put("hasRep", false);
                JSONArray thread = b.optJSONArray("thread");
                return new JSONObject().put("hasRep", true).put("repName", rep.optString("name"))
                        .put("unread", thread == null ? 0 : unread(thread, "business"));
            }
            case "adminFieldReps": {
                admin(user);
                JSONArray reps = new JSONArray();
                for (JSONObject rep : list(db, "fieldReps")) {
                    int count = 0;
                    for (JSONObject b : list(field, "businesses")) if (rep.getString("code").equals(b.optString("repCode"))) count++;
                    reps.put(repPublic(rep).put("businesses", count));
                }
                return new JSONObject().put("reps", reps);
            }
            case "adminDeleteFieldRep": {
                admin(user);
                String code = data.optString("code");
                JSONArray reps = db.getJSONArray("fieldReps");
                int index = indexOf(reps, "code", code);
                if (index < 0) throw new Backend.Fail("NOT_FOUND", "المندوب غير موجود.");
                reps.remove(index);
                int unassigned = 0;
                for (JSONObject b : list(field, "businesses")) {
                    if (code.equals(b.optString("repCode"))) {
                        b.remove("repCode");
                        unassigned++;
                    }
                }
                JSONArray users = db.getJSONArray("users");
                int login = indexOf(users, "uid", "rep-" + code);
                if (login >= 0) users.remove(login);
                backend.tokens.values().removeIf(("rep-" + code)::equals);
                return new JSONObject().put("unassigned", unassigned);
            }
            case "adminAssignFieldRep": {
                admin(user);
                JSONObject b = find(list(field, "businesses"), "key", data.optString("businessKey"));
                if (b == null || repByCode(db, data.optString("code")) == null) throw new Backend.Fail("NOT_FOUND", "المنشأة أو المندوب غير موجود.");
                b.put("repCode", data.optString("code")).put("assignNote", data.optString("note"));
                return new JSONObject();
            }
            default:
                return adminCall(backend, name, data, user);
        }
    }

    // ---- shared helpers ----

    static JSONObject field(JSONObject db) throws Exception {
        JSONObject field = db.optJSONObject("field");
        if (field == null) db.put("field", field = new JSONObject());
        for (String key : new String[] {"businesses", "visits", "media", "deskChat", "adminQueue", "campaigns"}) {
            if (!field.has(key)) field.put(key, new JSONArray());
        }
        if (!field.optBoolean("ready")) {
            field.put("ready", true);
            long now = System.currentTimeMillis();
            JSONArray media = field.getJSONArray("media");
            for (JSONObject m : list(field, "media")) {
                // One seeded item with "repeat" stands for that many numbered library files.
                for (int i = 1; i < m.optInt("repeat"); i++) {
                    media.put(new JSONObject(m.toString()).put("id", m.getString("id") + "-" + i).put("name", i + "-" + m.optString("name"))
                            .put("daysAgo", m.optDouble("daysAgo") + i / 100.0).put("repeat", 0));
                }
            }
            for (String key : new String[] {"visits", "media", "deskChat"}) for (JSONObject item : list(field, key)) relative(item, now);
            for (JSONObject b : list(field, "businesses")) {
                JSONArray thread = b.optJSONArray("thread");
                for (int i = 0; thread != null && i < thread.length(); i++) relative(thread.getJSONObject(i), now);
            }
        }
        return field;
    }

    static void relative(JSONObject item, long now) throws Exception {
        if (item.has("daysAgo")) item.put(item.has("createdAtMillis") || item.has("mime") ? "createdAtMillis" : "atMillis",
                now - (long) (item.getDouble("daysAgo") * DAY)).remove("daysAgo");
    }

    static ArrayList<JSONObject> list(JSONObject holder, String key) {
        ArrayList<JSONObject> out = new ArrayList<>();
        JSONArray array = holder.optJSONArray(key);
        for (int i = 0; array != null && i < array.length(); i++) out.add(array.optJSONObject(i));
        return out;
    }

    static JSONObject find(ArrayList<JSONObject> items, String key, String value) {
        for (JSONObject item : items) if (value.equals(item.optString(key))) return item;
        return null;
    }

    static int indexOf(JSONArray items, String key, String value) {
        for (int i = 0; i < items.length(); i++) if (value.equals(items.optJSONObject(i).optString(key))) return i;
        return -1;
    }

    static String norm(String text) {
        return text.trim().toLowerCase(Locale.ROOT).replaceAll("\\s+", " ");
    }

    static String today() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("Asia/Damascus"));
        return format.format(new Date());
    }

    static JSONObject repByCode(JSONObject db, String code) {
        return find(list(db, "fieldReps"), "code", code);
    }

    static JSONObject repPublic(JSONObject rep) throws Exception {
        return new JSONObject().put("code", rep.getString("code")).put("name", rep.optString("name"))
                .put("phone", rep.optString("phone")).put("desk", rep.optBoolean("desk"))
                .put("mustChangePassword", rep.optBoolean("mustChangePassword"));
    }

    /** The signed-in field rep's record. */
    static JSONObject me(JSONObject db, JSONObject user) throws Exception {
        JSONObject rep = user == null || !"fieldRep".equals(user.optString("role")) ? null : repByCode(db, user.optString("code"));
        if (rep == null) throw new Backend.Fail("UNAUTHENTICATED", "سجّل دخول المندوب من جديد.");
        return rep;
    }

    static void admin(JSONObject user) throws Exception {
        if (user == null || !"admin".equals(user.optString("role"))) throw new Backend.Fail("PERMISSION_DENIED", "هذه العملية للإدارة فقط.");
    }

    /** The rep a call is about: the signed-in rep, or for the admin the rep named by "code". */
    static JSONObject subject(JSONObject db, JSONObject user, JSONObject data) throws Exception {
        if (user != null && "admin".equals(user.optString("role"))) {
            JSONObject rep = repByCode(db, data.optString("code"));
            if (rep == null) throw new Backend.Fail("NOT_FOUND", "المندوب غير موجود.");
            return rep;
        }
        return me(db, user);
    }

    static void allowed(JSONObject db, JSONObject user, String repCode) throws Exception {
        if (user == null || !"admin".equals(user.optString("role"))) {
            if (!me(db, user).getString("code").equals(repCode)) throw new Backend.Fail("PERMISSION_DENIED", "هذه الزيارة لمندوب آخر.");
        }
    }

    static JSONObject visitView(JSONObject db, JSONObject visit) throws Exception {
        JSONObject rep = repByCode(db, visit.optString("repCode"));
        return new JSONObject(visit.toString()).put("repName", rep == null ? "" : rep.optString("name"));
    }

    /** A business of the rep tree with its depth from the parent links and its activity from the stored data. */
    static JSONObject businessView(JSONObject db, JSONObject field, JSONObject b) throws Exception {
        JSONObject view = new JSONObject(b.toString());
        view.remove("thread");
        int depth = 1;
        ArrayList<JSONObject> all = list(field, "businesses");
        for (JSONObject up = find(all, "key", b.optString("parent")); up != null && depth < 10; up = find(all, "key", up.optString("parent"))) depth++;
        int children = 0;
        for (JSONObject other : all) if (b.optString("key").equals(other.optString("parent"))) children++;
        view.put("depth", depth).put("businessesInvited", children);
        JSONObject owner = find(list(db, "users"), "businessId", b.optString("key"));
        if (owner != null) {
            view.put("ownerFirstName", owner.optString("name").split(" ")[0]).put("ownerPhone", owner.optString("phone"));
        }
        // Purchases: the business's purchases whose points were given, by the merchant figures' rule.
        long now = System.currentTimeMillis(), last = 0;
        int week = 0, month = 0;
        for (JSONObject tx : transactions(db)) {
            if (!b.optString("key").equals(tx.optString("businessId")) || !MerchantFunctions.givenPurchase(tx)) continue;
            long at = millis(tx);
            if (at >= now - 7 * DAY) week++;
            if (at >= now - 30 * DAY) month++;
            last = Math.max(last, at);
        }
        // Customers it brought: accounts that signed up with its invite code; "bought": those with a purchase whose points were given.
        JSONObject business = find(list(db, "businesses"), "id", b.optString("key"));
        String invite = business == null ? "" : business.optString("inviteCode");
        int invited = 0, bought = 0;
        for (JSONObject u : list(db, "users")) {
            if (invite.isEmpty() || !invite.equalsIgnoreCase(u.optString("referredBy"))) continue;
            invited++;
            for (JSONObject tx : transactions(db)) {
                if (MerchantFunctions.givenPurchase(tx) && (u.optString("uid").equals(tx.optString("customerUid"))
                        || !u.optString("code").isEmpty() && u.optString("code").equals(tx.optString("customerCode")))) {
                    bought++;
                    break;
                }
            }
        }
        // Open tickets: the owner's support tickets not yet closed; the latest one named.
        int open = 0;
        JSONObject latest = null;
        for (JSONObject t : list(db, "supportTickets")) {
            if (owner == null || !owner.optString("uid").equals(t.optString("uid")) || "closed".equals(t.optString("status"))) continue;
            open++;
            if (latest == null || t.optLong("createdAt") > latest.optLong("createdAt")) latest = t;
        }
        view.put("purchases7", week).put("purchases30", month).put("lastPurchaseAtMillis", last)
                .put("customersInvited", invited).put("customersBought", bought)
                .put("openTickets", open).put("latestTicket", latest == null ? "" : latest.optString("subject"));
        return view;
    }

    static int unread(JSONArray thread, String reader) {
        int count = 0;
        String flag = "rep".equals(reader) ? "readByRep" : "readByBusiness";
        String other = "rep".equals(reader) ? "business" : "rep";
        for (int i = 0; i < thread.length(); i++) {
            JSONObject m = thread.optJSONObject(i);
            if (other.equals(m.optString("by")) && !m.optBoolean(flag)) count++;
        }
        return count;
    }

    static JSONObject ownBusiness(JSONObject field, JSONObject user) {
        return user == null ? null : find(list(field, "businesses"), "key", user.optString("businessId", "-"));
    }

    /** The business of a chat: the rep names it by key; an owner talks about their own business. */
    static JSONObject chatBusiness(JSONObject db, JSONObject field, JSONObject user, JSONObject data, boolean isRep) throws Exception {
        JSONObject b;
        if (isRep) {
            b = find(list(field, "businesses"), "key", data.optString("businessKey"));
            if (b == null || !me(db, user).getString("code").equals(b.optString("repCode"))) {
                throw new Backend.Fail("NOT_FOUND", "هذه المنشأة ليست من منشآتك.");
            }
        } else {
            b = ownBusiness(field, user);
            if (b == null || b.optString("repCode").isEmpty()) throw new Backend.Fail("NOT_FOUND", "لا يوجد مندوب مربوط بمنشأتكم.");
        }
        return b;
    }

    /** The admin's account, transaction, reward and campaign functions. */
    static JSONObject adminCall(Backend backend, String name, JSONObject data, JSONObject user) throws Exception {
        JSONObject db = backend.db;
        switch (name) {
            case "adminAccounts": {
                admin(user);
                String query = norm(data.optString("query"));
                JSONArray accounts = new JSONArray();
                for (JSONObject u : list(db, "users")) {
                    String text = norm(u.optString("name") + " " + u.optString("email") + " " + u.optString("phone") + " " + u.optString("code"));
                    if (!"fieldRep".equals(u.optString("role")) && text.contains(query)) accounts.put(account(u));
                }
                return new JSONObject().put("accounts", accounts);
            }
            case "adminAccountDetail": {
                admin(user);
                JSONObject u = userOf(backend, data);
                JSONArray transactions = new JSONArray();
                for (JSONObject tx : transactions(db)) if (concerns(tx, u)) transactions.put(tx);
                return new JSONObject().put("account", account(u)).put("transactions", transactions);
            }
            case "adminSetAccountStatus": {
                admin(user);
                JSONObject u = userOf(backend, data);
                String action = data.optString("action");
                String status = "activate".equals(action) ? "active" : "suspend".equals(action) ? "suspended" : "disable".equals(action) ? "disabled" : "";
                if (status.isEmpty()) throw new Backend.Fail("INVALID_ARGUMENT", "إجراء غير معروف.");
                if (!"active".equals(status) && data.optString("statement").trim().length() < 5) {
                    throw new Backend.Fail("INVALID_ARGUMENT", "اكتب سبب الإجراء.");
                }
                u.put("status", status).put("statusReference", data.optString("reference")).put("statusStatement", data.optString("statement").trim());
                return new JSONObject().put("status", status);
            }
            case "adminResetPassword": {
                admin(user);
                JSONObject u = userOf(backend, data);
                String password = UUID.randomUUID().toString().replace("-", "").substring(0, 10);
                u.put("password", password);
                return new JSONObject().put("password", password);
            }
            case "adminReverseTransaction": {
                admin(user);
                JSONObject tx = find(transactions(db), "id", data.optString("id"));
                if (tx == null) throw new Backend.Fail("NOT_FOUND", "العملية غير موجودة.");
                String state = tx.optString("state", "confirmed");
                if ("reversed".equals(state) || "rejected".equals(state)) throw new Backend.Fail("FAILED_PRECONDITION", "هذه العملية لا تُعكس.");
                // The customer's points go back; the business balance drops a reversed row by itself.
                long points = tx.optLong("points");
                long customerDelta = "award".equals(tx.optString("kind")) ? -points : "redemption".equals(tx.optString("kind")) ? points : 0;
                JSONObject customer = find(list(db, "users"), "code", tx.optString("customerCode", "-"));
                if (customer != null) customer.put("points", customer.optLong("points") + customerDelta);
                tx.put("state", "reversed").put("reverseReason", data.optString("reason").trim());
                return new JSONObject().put("state", "reversed");
            }
            case "adminApproveTransaction": {
                admin(user);
                JSONObject tx = find(transactions(db), "id", data.optString("id"));
                if (tx == null) throw new Backend.Fail("NOT_FOUND", "العملية غير موجودة.");
                if (!"held".equals(tx.optString("state"))) throw new Backend.Fail("FAILED_PRECONDITION", "هذه الفاتورة ليست قيد المراجعة.");
                // The reserved points reach the customer on approval.
                JSONObject customer = find(list(db, "users"), "code", tx.optString("customerCode", "-"));
                if (customer != null) customer.put("points", customer.optLong("points") + tx.optLong("points"));
                tx.put("state", "confirmed").put("reviewNote", data.optString("note").trim());
                return new JSONObject().put("state", "confirmed");
            }
            case "adminOfficialRecord": {
                admin(user);
                String day = data.optString("day");
                String period = data.optString("period");
                int span = "year".equals(period) ? 365 : "month".equals(period) ? 30 : 1;
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                format.setTimeZone(TimeZone.getTimeZone("Asia/Damascus"));
                long end = format.parse(day.isEmpty() ? today() : day).getTime() + DAY;
                JSONObject u = "business".equals(data.optString("subject")) ? null : userOf(backend, new JSONObject().put("uid", data.optString("key")));
                StringBuilder rows = new StringBuilder();
                // Totals per kind of the points given (neither rejected, reversed nor held for review); awards first.
                // Kinds and states are named in the transaction log's Arabic words.
                java.util.LinkedHashMap<String, Long> totals = new java.util.LinkedHashMap<>();
                totals.put("award", 0L);
                for (JSONObject tx : transactions(db)) {
                    long at = millis(tx);
                    boolean mine = u == null ? data.optString("key").equals(tx.optString("businessId")) : concerns(tx, u);
                    if (!mine || at >= end || at < end - span * DAY) continue;
                    String kind = TransactionLog.kindLabelOf(tx);
                    if (MerchantFunctions.counted(tx) && !"held".equals(tx.optString("state"))) {
                        totals.merge("award".equals(tx.optString("kind")) ? "award" : kind, tx.optLong("points"), Long::sum);
                    }
                    rows.append("<tr><td>").append(format.format(new Date(at))).append("</td><td>").append(kind).append("</td><td>")
                            .append(tx.optLong("points")).append("</td><td>").append(TransactionLog.stateLabelOf(tx.optString("state"))).append("</td></tr>");
                }
                JSONObject business = u == null ? find(list(db, "businesses"), "id", data.optString("key")) : null;
                String title = "السجل الرسمي: " + (u != null ? u.optString("name") : business != null ? business.optString("name") : data.optString("key"));
                StringBuilder total = new StringBuilder("<p>مجموع النقاط الممنوحة: " + totals.remove("award") + "</p>");
                for (java.util.Map.Entry<String, Long> entry : totals.entrySet()) {
                    total.append("<p>مجموع ").append(entry.getKey()).append(": ").append(entry.getValue()).append("</p>");
                }
                String reference = "REC-" + Math.abs((data.toString() + System.nanoTime()).hashCode());
                String html = "<html dir=\"rtl\"><body><h2>" + title + "</h2><p>المرجع " + reference + " · " + period + " حتى " + day
                        + "</p><table border=\"1\"><tr><th>اليوم</th><th>النوع</th><th>النقاط</th><th>الحالة</th></tr>" + rows
                        + "</table>" + total + "</body></html>";
                return new JSONObject().put("html", html).put("title", title).put("reference", reference);
            }
            case "adminRewards": {
                admin(user);
                return new JSONObject().put("rewards", db.optJSONArray("rewards") == null ? new JSONArray() : db.getJSONArray("rewards"));
            }
            case "adminSetRewardStatus": {
                admin(user);
                JSONObject reward = find(list(db, "rewards"), "id", data.optString("id"));
                if (reward == null) throw new Backend.Fail("NOT_FOUND", "الجائزة غير موجودة.");
                reward.put("status", data.optString("status"));
                return new JSONObject().put("status", reward.getString("status"));
            }
            case "adminQueueCampaign": {
                admin(user);
                String message = data.optString("message").trim();
                String target = data.optString("target", "all");
                if (message.length() < 5) throw new Backend.Fail("INVALID_ARGUMENT", "اكتب نص الإشعار.");
                int recipients = 0;
                for (JSONObject u : list(db, "users")) {
                    String role = u.optString("role");
                    if (!"fieldRep".equals(role) && !"admin".equals(role) && ("all".equals(target) || target.equals(role))) recipients++;
                }
                JSONObject campaign = new JSONObject().put("id", "c-" + UUID.randomUUID()).put("title", data.optString("title").trim())
                        .put("message", message).put("target", target).put("recipients", recipients).put("status", "queued")
                        .put("atMillis", System.currentTimeMillis());
                field(db).getJSONArray("campaigns").put(campaign);
                return campaign;
            }
            default:
                return null;
        }
    }

    static JSONObject userOf(Backend backend, JSONObject data) throws Exception {
        JSONObject u = backend.userById(data.optString("uid"));
        if (u == null || "fieldRep".equals(u.optString("role"))) throw new Backend.Fail("NOT_FOUND", "الحساب غير موجود.");
        return u;
    }

    static JSONObject account(JSONObject u) throws Exception {
        return Backend.publicProfile(u).put("status", u.optString("status", "active"));
    }

    /** The stored transactions as the merchant side keeps them (seed rows expanded, each with an id and a time). */
    static ArrayList<JSONObject> transactions(JSONObject db) throws Exception {
        MerchantFunctions.prepare(db);
        return list(db, "transactions");
    }

    static long millis(JSONObject tx) {
        return tx.has("atMillis") ? tx.optLong("atMillis") : tx.has("createdAtMillis") ? tx.optLong("createdAtMillis")
                : System.currentTimeMillis() - (long) (tx.optDouble("daysAgo", 0) * DAY);
    }

    static boolean concerns(JSONObject tx, JSONObject u) {
        return u.optString("uid").equals(tx.optString("customerUid")) || !u.optString("code").isEmpty() && u.optString("code").equals(tx.optString("customerCode"))
                || !u.optString("businessId").isEmpty() && u.optString("businessId").equals(tx.optString("businessId"));
    }

    // ---- Firestore REST subset and media files ----

    /** Serves /v1/projects/<p>/databases/(default)/documents... and /media/field/<path>. */
    static void serve(Backend backend, HttpExchange exchange) throws java.io.IOException {
        int status = 200;
        String type = "application/json; charset=utf-8";
        byte[] bytes;
        try {
            String path = exchange.getRequestURI().getPath();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            synchronized (backend) {
                JSONObject field = field(backend.db);
                if (path.startsWith("/media/field/")) {
                    String file = path.substring("/media/field/".length());
                    String data = field.optJSONObject("files") == null ? null : field.getJSONObject("files").optString(file, null);
                    if (data == null) throw new Backend.Fail("NOT_FOUND", file);
                    bytes = Base64.getDecoder().decode(data);
                    type = file.endsWith(".pdf") ? "application/pdf" : file.endsWith(".mp4") ? "video/mp4" : "application/octet-stream";
                } else {
                    String auth = exchange.getRequestHeaders().getFirst("Authorization");
                    // The bearer token is only looked up in the backend's own token map, whereas
                    // Firestore checks a signed Firebase Auth ID token.
                    JSONObject user = auth == null ? null : backend.userById(backend.tokens.get(auth.replaceFirst("^Bearer ", "")));
                    JSONObject rep = me(backend.db, user);
                    // Any project id in the path is accepted, and the database name must be
                    // "(default)".
                    String doc = path.replaceFirst("^/v1/projects/[^/]+/databases/\\(default\\)/documents/?", "");
                    String prefix = path.substring(0, path.length() - doc.length()).replaceFirst("^/v1/", "").replaceFirst("/$", "");
                    bytes = rest(field, rep.getString("code"), exchange.getRequestMethod(), prefix, doc,
                            exchange.getRequestURI().getQuery(), body.isEmpty() ? null : new JSONObject(body)).getBytes(StandardCharsets.UTF_8);
                }
            }
        } catch (Backend.Fail f) {
            // Every failure status other than NOT_FOUND and UNAUTHENTICATED becomes 403 here, so
            // ALREADY_EXISTS also gets 403, where Firestore answers 409. The error body also
            // carries no numeric "code" field, unlike Firestore's error body.
            status = "NOT_FOUND".equals(f.status) ? 404 : "UNAUTHENTICATED".equals(f.status) ? 401 : 403;
            bytes = ("{\"error\":{\"status\":\"" + f.status + "\",\"message\":" + JSONObject.quote(f.getMessage()) + "}}").getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            // Every other exception, such as malformed JSON or a missing query field, becomes 400
            // with no "status" value.
            status = 400;
            bytes = ("{\"error\":{\"message\":" + JSONObject.quote(String.valueOf(e)) + "}}").getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    static String rest(JSONObject field, String repCode, String method, String prefix, String doc, String query, JSONObject body) throws Exception {
        if ("GET".equals(method)) {
            String[] parts = doc.split("/");
            // Only a two-segment path is read. Any collection name other than opsFieldMedia reads
            // the desk chat list, so a wrong collection name still finds a desk message rather
            // than giving NOT_FOUND as Firestore would.
            JSONObject item = parts.length == 2 ? find(list(field, "opsFieldMedia".equals(parts[0]) ? "media" : "deskChat"), "id", parts[1]) : null;
            if (item == null) throw new Backend.Fail("NOT_FOUND", doc);
            if (!repCode.equals(item.optString("repCode"))) throw new Backend.Fail("PERMISSION_DENIED", "ملف لمندوب آخر.");
            JSONObject shown = new JSONObject(item.toString());
            shown.remove("chunks");
            return document(prefix + "/" + doc, shown).toString();
        }
        // The HTTP method is not checked: any non-GET request that names opsFieldChat and has a
        // documentId query creates the message. Every other request is treated as a runQuery.
        if (doc.startsWith("opsFieldChat") && query != null && query.startsWith("documentId=")) {
            JSONObject message = decode(body.getJSONObject("fields"));
            String id = query.substring("documentId=".length());
            if (!repCode.equals(message.optString("repCode"))) throw new Backend.Fail("PERMISSION_DENIED", "رسالة باسم مندوب آخر.");
            if (find(list(field, "deskChat"), "id", id) != null) throw new Backend.Fail("ALREADY_EXISTS", id);
            field.getJSONArray("deskChat").put(message.put("id", id));
            return document(prefix + "/opsFieldChat/" + id, message).toString();
        }
        // runQuery: a rep's own chat or library (newest first), or the parts of one library file (by n).
        JSONObject q = body.getJSONObject("structuredQuery");
        String collection = q.getJSONArray("from").getJSONObject(0).getString("collectionId");
        // Only the cursor's values are read, not its "before" flag. Both branches below always
        // resume strictly after the cursor row, which is how Firestore treats a cursor only when
        // "before" is false (the client's startAfter).
        JSONArray cursor = q.has("startAt") ? q.getJSONObject("startAt").getJSONArray("values") : null;
        ArrayList<JSONObject[]> rows = new ArrayList<>();
        if ("parts".equals(collection)) {
            String mediaId = doc.replaceFirst(":runQuery$", "").replaceFirst("^opsFieldMedia/", "");
            JSONObject media = find(list(field, "media"), "id", mediaId);
            if (media == null || !repCode.equals(media.optString("repCode"))) throw new Backend.Fail("PERMISSION_DENIED", "ملف لمندوب آخر.");
            JSONArray chunks = media.optJSONArray("chunks");
            long after = cursor == null ? -1 : Long.parseLong(cursor.getJSONObject(0).getString("integerValue"));
            // The query's orderBy is not read here; parts always come back in ascending index
            // order. For example, a cursor value of 2 returns parts 3, 4 and so on.
            for (int n = (int) after + 1; chunks != null && n < chunks.length(); n++) {
                rows.add(new JSONObject[] {new JSONObject().put("n", n).put("data", chunks.getString(n)),
                        new JSONObject().put("path", "opsFieldMedia/" + mediaId + "/parts/p" + n)});
            }
        } else {
            // Only the fieldFilter's string value is used, and it must equal the caller's rep
            // code. The filter's field path and operator are ignored, and a compositeFilter or a
            // missing where clause fails with 400.
            JSONObject where = q.getJSONObject("where").getJSONObject("fieldFilter");
            if (!repCode.equals(where.getJSONObject("value").getString("stringValue"))) throw new Backend.Fail("PERMISSION_DENIED", "مكتبة مندوب آخر.");
            boolean chat = "opsFieldChat".equals(collection);
            String order = chat ? "atMillis" : "createdAtMillis";
            ArrayList<JSONObject> items = list(field, chat ? "deskChat" : "media");
            items.removeIf(item -> !repCode.equals(item.optString("repCode")));
            // The order is fixed: newest first by atMillis (chat) or createdAtMillis (media), with
            // ties broken by descending id. Any orderBy sent in the query is not applied.
            items.sort((x, y) -> x.optLong(order) != y.optLong(order) ? Long.compare(y.optLong(order), x.optLong(order))
                    : y.optString("id").compareTo(x.optString("id")));
            for (JSONObject item : items) {
                String path = collection + "/" + item.getString("id");
                if (cursor != null) {
                    long at = Long.parseLong(cursor.getJSONObject(0).getString("integerValue"));
                    String last = cursor.getJSONObject(1).getString("referenceValue");
                    if (item.optLong(order) > at || item.optLong(order) == at && (prefix + "/" + path).compareTo(last) >= 0) continue;
                }
                JSONObject shown = new JSONObject(item.toString());
                shown.remove("chunks");
                rows.add(new JSONObject[] {shown, new JSONObject().put("path", path)});
            }
        }
        JSONArray out = new JSONArray();
        // With no limit in the query at most 1000 rows are returned, whereas Firestore applies no
        // cap of its own. Each element carries only "document" and no "readTime", and an empty
        // result is an empty array, where Firestore returns a single element holding just
        // readTime.
        for (int i = 0; i < rows.size() && i < q.optInt("limit", 1000); i++) {
            out.put(new JSONObject().put("document", document(prefix + "/" + rows.get(i)[1].getString("path"), rows.get(i)[0])));
        }
        return out.toString();
    }

    /**
     * Only booleanValue, integerValue, doubleValue and stringValue are produced. Nested objects,
     * arrays and JSON null become a stringValue of their text, where Firestore would use mapValue,
     * arrayValue or nullValue. The document also carries no createTime or updateTime.
     */
    static JSONObject document(String name, JSONObject item) throws Exception {
        JSONObject fields = new JSONObject();
        for (Iterator<String> keys = item.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = item.get(key);
            fields.put(key, value instanceof Boolean ? new JSONObject().put("booleanValue", value)
                    : value instanceof Integer || value instanceof Long ? new JSONObject().put("integerValue", value.toString())
                    : value instanceof Number ? new JSONObject().put("doubleValue", value)
                    : new JSONObject().put("stringValue", String.valueOf(value)));
        }
        return new JSONObject().put("name", name).put("fields", fields);
    }

    /**
     * Any value kind other than integerValue, booleanValue or doubleValue, such as timestampValue,
     * mapValue or nullValue, is read as its stringValue, or as an empty string when that is
     * absent.
     */
    static JSONObject decode(JSONObject fields) throws Exception {
        JSONObject out = new JSONObject();
        for (Iterator<String> keys = fields.keys(); keys.hasNext(); ) {
            String key = keys.next();
            JSONObject value = fields.getJSONObject(key);
            out.put(key, value.has("integerValue") ? (Object) Long.parseLong(value.getString("integerValue"))
                    : value.has("booleanValue") ? value.get("booleanValue") : value.has("doubleValue") ? value.get("doubleValue")
                    : value.optString("stringValue"));
        }
        return out;
    }
}
