// Part of the stand-in backend (see Backend.java): the callable functions of the business owner's and staff's screens.
// Every figure is computed from the stored businesses and transactions: a purchase recorded here
// feeds the transaction log, the performance dashboard and the loyal-customer list.
package backend;

import com.tellenor.dahab.MainActivity;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Answers a fixed set of named calls against the one in-memory JSON store held by the backend, and
 * returns null for any other name. Before it answers, prepare expands the seeded transactions, but
 * only once, which the merchantReady flag records. The store claim and the business-application
 * calls run without a business. Every later call first looks up the caller's business and team
 * entry: a null entry marks the owner, for whom may() grants every permission, and staff are
 * refused outside the times their branch rule allows. Calls that reach the last switch are refused
 * to any staff member. The spendable balance is never stored; available() recomputes it from the
 * welcome grant plus the merchantDelta of every transaction that was not rejected or reversed.
 * Point awards lower it, including held ones, while redemptions and coupon top-ups raise it. Day
 * boundaries are fixed at UTC+3.
 */
final class MerchantFunctions implements Backend.Functions {
    static final long DAY = 86400000L;
    static final TimeZone ZONE = TimeZone.getTimeZone("GMT+03:00");
    static final java.util.Set<String> NAMES = new HashSet<>(java.util.Arrays.asList("storeClaim", "businessApplicationThread",
            "businessApplicationReply", "cancelBusinessRegistration", "merchantPanel", "merchantAwardPoints", "merchantCustomer",
            "merchantRedeem", "merchantTransactions", "merchantInsights", "merchantLoyalCustomers", "merchantSendCustomerGift",
            "merchantShamCashCard", "merchantRedeemCoupon", "merchantSetDoublePoints", "merchantSetOfferLimit", "merchantSaveOffer",
            "merchantDeleteOffer", "merchantMediaRemove", "merchantMediaUpload", "merchantReferral", "ownerTeam", "ownerAddMember",
            "ownerSaveMember", "ownerRemoveMember"));
    // Gift rules the loyal-customer screen shows and the gift call enforces.
    static final int GIFT_MIN_PURCHASES = 2, GIFT_GAP_DAYS = 30, GIFT_PER_DAY = 10, PRIZE_MIN = 3, PRIZE_MAX = 80;

    @Override
    public JSONObject call(Backend backend, String name, JSONObject data, JSONObject user) throws Exception {
        if (!NAMES.contains(name)) return null;
        JSONObject db = backend.db;
        prepare(db);
        switch (name) {
            case "storeClaim": {
                if (user == null) throw new Backend.Fail("UNAUTHENTICATED", "سجّل الدخول أولاً.");
                String store = data.optString("businessName").trim();
                if (store.length() < 2 || data.optString("phone").trim().length() < 6) {
                    throw new Backend.Fail("INVALID_ARGUMENT", "اكتبوا اسم المتجر ورقم هاتف صحيحاً.");
                }
                JSONObject claim = new JSONObject().put("id", "sc-" + UUID.randomUUID()).put("uid", user.optString("uid"))
                        .put("businessName", store).put("phone", data.optString("phone").trim())
                        .put("status", "pending").put("createdAtMillis", System.currentTimeMillis());
                array(db, "storeClaims").put(claim);
                return claim;
            }
            case "businessApplicationThread":
            case "businessApplicationReply":
            case "cancelBusinessRegistration":
                return lifecycle(db, name, data, user);
            default:
                break;
        }
        JSONObject biz = business(db, user);
        JSONObject member = member(biz, user);
        switch (name) {
            case "merchantPanel": {
                JSONObject info = new JSONObject().put("id", biz.optString("id")).put("name", biz.optString("name"))
                        .put("inviteCode", biz.optString("inviteCode")).put("offerLimit", biz.optInt("offerLimit"))
                        .put("doublePointsUntil", biz.optLong("doublePointsUntil")).put("media", biz.optJSONArray("media"))
                        .put("offers", biz.optJSONArray("offers"));
                long todayStart = dayStart(System.currentTimeMillis());
                long count = 0, points = 0;
                for (JSONObject t : txs(db, biz)) {
                    if (givenPurchase(t) && t.optLong("createdAtMillis") >= todayStart) {
                        count++;
                        points += t.optLong("points");
                    }
                }
                return new JSONObject().put("business", info).put("isOwner", member == null).put("member", member)
                        .put("permissions", member == null ? new JSONObject() : member.getJSONObject("permissions"))
                        .put("balance", may(member, "canViewBalance") ? available(db, biz) : -1)
                        .put("today", new JSONObject().put("purchases", count).put("points", points));
            }
            case "merchantAwardPoints":
                return award(db, biz, member, user, data);
            case "merchantCustomer": {
                String code = normalize(data.optString("customerCode"));
                JSONObject customer = customer(db, code);
                JSONArray history = new JSONArray();
                for (JSONObject t : txs(db, biz)) if (code.equals(normalize(t.optString("customerCode")))) history.put(t);
                if (customer == null && history.length() == 0) throw new Backend.Fail("NOT_FOUND", "لا يوجد زبون بهذا الرمز.");
                JSONObject answer = new JSONObject().put("customerCode", code)
                        .put("customerName", customer != null ? customer.optString("name") : history.getJSONObject(0).optString("customerName"));
                if (customer != null && may(member, "canViewBalance")) answer.put("points", customer.optLong("points"));
                if (may(member, "canViewHistory")) answer.put("history", history);
                return answer;
            }
            case "merchantRedeem": {
                if (!may(member, "canRedeemOffers")) {
                    throw new Backend.Fail("PERMISSION_DENIED", "لا يملك هذا الحساب صلاحية الاستبدال.");
                }
                JSONObject offer = null;
                JSONArray offers = biz.optJSONArray("offers");
                for (int i = 0; offers != null && i < offers.length(); i++) {
                    if (offers.getJSONObject(i).optString("id").equals(data.optString("offerId"))) offer = offers.getJSONObject(i);
                }
                JSONObject customer = customer(db, normalize(data.optString("customerCode")));
                if (offer == null || customer == null) throw new Backend.Fail("NOT_FOUND", "الزبون أو العرض غير موجود.");
                long cost = offer.optLong("points");
                if (customer.optLong("points") < cost) throw new Backend.Fail("FAILED_PRECONDITION", "رصيد الزبون لا يكفي لهذا العرض.");
                customer.put("points", customer.optLong("points") - cost);
                JSONObject t = record(db, biz, user, customer, "redemption", 0, cost, cost, "confirmed").put("offerTitle", offer.optString("title"));
                return new JSONObject().put("transaction", t).put("customerPoints", customer.optLong("points"));
            }
            case "merchantTransactions":
                if (!may(member, "canViewHistory")) throw new Backend.Fail("PERMISSION_DENIED", "لا يملك هذا الحساب صلاحية عرض السجل.");
                return transactions(db, biz, data);
            case "merchantInsights":
                return insights(db, biz, member, data.optString("range", "7d"));
            case "merchantLoyalCustomers":
                return loyal(db, biz, member, data.optString("period", "30d"), data.optInt("limit", 100));
            case "merchantSendCustomerGift": {
                if (member != null) throw new Backend.Fail("PERMISSION_DENIED", "إرسال الهدايا لصاحب المنشأة فقط.");
                String prize = data.optString("prize").trim().replaceAll("\\s+", " ");
                if (prize.length() < PRIZE_MIN || prize.length() > PRIZE_MAX) throw new Backend.Fail("INVALID_ARGUMENT", "يُرجى كتابة اسم الهدية.");
                JSONObject row = null;
                JSONArray rows = loyal(db, biz, null, "365d", 100000).getJSONArray("customers");
                for (int i = 0; i < rows.length(); i++) {
                    if (rows.getJSONObject(i).optString("customerCode").equals(normalize(data.optString("customerCode")))) row = rows.getJSONObject(i);
                }
                if (row == null || !row.optBoolean("canGift")) {
                    throw new Backend.Fail("FAILED_PRECONDITION", "لا يمكن إرسال هدية لهذا الزبون الآن: هدية واحدة لكل زبون كل " + GIFT_GAP_DAYS + " يوماً.");
                }
                long now = System.currentTimeMillis();
                array(db, "gifts").put(new JSONObject().put("businessId", biz.optString("id")).put("customerCode", row.optString("customerCode"))
                        .put("prize", prize).put("atMillis", now));
                JSONObject customer = customer(db, row.optString("customerCode"));
                if (customer != null) {
                    array(db, "notifications").put(new JSONObject().put("uid", customer.optString("uid")).put("title", "هدية من " + biz.optString("name"))
                            .put("body", prize).put("createdAtMillis", now));
                }
                return new JSONObject().put("nextGiftAtMillis", now + GIFT_GAP_DAYS * DAY);
            }
            case "merchantShamCashCard":
                return db.optJSONObject("shamCash");
            default:
                break;
        }
        // What follows changes the business itself: the owner's console.
        if (member != null) throw new Backend.Fail("PERMISSION_DENIED", "هذه العملية لصاحب المنشأة فقط.");
        switch (name) {
            case "merchantRedeemCoupon": {
                JSONArray coupons = array(db, "topupCoupons");
                for (int i = 0; i < coupons.length(); i++) {
                    JSONObject c = coupons.getJSONObject(i);
                    if (c.optString("code").equalsIgnoreCase(data.optString("code").trim()) && !c.optBoolean("used")) {
                        c.put("used", true);
                        JSONObject t = record(db, biz, user, null, "topup", c.optDouble("amount"), c.optLong("points"), c.optLong("points"), "confirmed")
                                .put("paymentMethod", "sham-cash").put("couponCode", c.optString("code"));
                        return new JSONObject().put("transaction", t).put("balance", available(db, biz));
                    }
                }
                throw new Backend.Fail("NOT_FOUND", "الكوبون غير صحيح أو مستخدم.");
            }
            case "merchantSetDoublePoints": {
                int days = data.optInt("days");
                biz.put("doublePointsUntil", days <= 0 ? 0 : System.currentTimeMillis() + days * DAY);
                return new JSONObject().put("doublePointsUntil", biz.optLong("doublePointsUntil"));
            }
            case "merchantSetOfferLimit":
                biz.put("offerLimit", Math.max(0, data.optInt("limit")));
                return new JSONObject().put("offerLimit", biz.optInt("offerLimit"));
            case "merchantSaveOffer": {
                if (data.optString("title").trim().length() < 2 || data.optLong("points") <= 0) {
                    throw new Backend.Fail("INVALID_ARGUMENT", "اكتبوا اسم العرض وعدد نقاطه.");
                }
                JSONObject offer = new JSONObject().put("id", "o-" + UUID.randomUUID()).put("title", data.optString("title").trim())
                        .put("points", data.optLong("points")).put("note", data.optString("note"))
                        .put("until", data.optString("until")).put("kind", data.optString("kind"));
                biz.getJSONArray("offers").put(offer);
                return offer;
            }
            case "merchantDeleteOffer":
            case "merchantMediaRemove": {
                JSONArray list = biz.getJSONArray(name.equals("merchantDeleteOffer") ? "offers" : "media");
                for (int i = list.length() - 1; i >= 0; i--) {
                    if (data.optBoolean("all") || list.getJSONObject(i).optString("id").equals(data.optString("id"))) list.remove(i);
                }
                return new JSONObject().put("count", list.length());
            }
            case "merchantMediaUpload": {
                String image = data.optString("image");
                if (image.isEmpty()) throw new Backend.Fail("INVALID_ARGUMENT", "لم تُختر صورة.");
                String id = "m-" + UUID.randomUUID();
                JSONObject media = new JSONObject().put("id", id).put("kind", data.optString("kind", "photo"))
                        .put("url", "/media/merchant/" + id).put("bytes", image.length() * 3 / 4);
                biz.getJSONArray("media").put(media);
                // The file itself is served at its url (GET /media/merchant/<id>).
                SupportFunctions.media(backend).put("merchant/" + id, image);
                return media;
            }
            case "merchantReferral": {
                int invited = 0;
                JSONArray businesses = array(db, "businesses");
                for (int i = 0; i < businesses.length(); i++) {
                    if (biz.optString("inviteCode").equals(businesses.getJSONObject(i).optString("invitedBy"))) invited++;
                }
                return new JSONObject().put("inviteCode", biz.optString("inviteCode")).put("invitedMerchants", invited)
                        .put("rewardPoints", 1000);
            }
            case "ownerTeam": {
                JSONArray members = new JSONArray();
                JSONObject team = biz.getJSONObject("team");
                for (String uid : team.keySet()) {
                    JSONObject u = backend.userById(uid);
                    // Each account's total: the sales of the purchases it recorded and that were given points.
                    long total = 0;
                    for (JSONObject t : txs(db, biz)) {
                        if (uid.equals(t.optString("byUid")) && givenPurchase(t)) {
                            total += (long) t.optDouble("amount");
                        }
                    }
                    members.put(new JSONObject(team.getJSONObject(uid).toString()).put("id", uid).put("total", total)
                            .put("label", u == null ? uid : u.optString("name")).put("email", u == null ? "" : u.optString("email")));
                }
                return new JSONObject().put("members", members);
            }
            case "ownerAddMember": {
                String email = data.optString("email").trim().toLowerCase();
                if (data.optString("name").trim().length() < 2 || !email.contains("@") || data.optString("password").length() < 6) {
                    throw new Backend.Fail("INVALID_ARGUMENT", "أكملوا الاسم والبريد وكلمة مرور من ٦ أحرف على الأقل.");
                }
                JSONArray users = db.getJSONArray("users");
                for (int i = 0; i < users.length(); i++) {
                    if (users.getJSONObject(i).optString("email").equalsIgnoreCase(email)) throw new Backend.Fail("ALREADY_EXISTS", "هذا البريد مستخدم.");
                }
                String uid = "u-" + UUID.randomUUID();
                users.put(new JSONObject().put("uid", uid).put("email", email).put("password", data.optString("password"))
                        .put("role", "staff").put("name", data.optString("name").trim()).put("businessId", biz.optString("id")));
                boolean branch = "branch".equals(data.optString("kind"));
                biz.getJSONObject("team").put(uid, new JSONObject().put("kind", branch ? "branch" : "staff").put("active", true)
                        .put("permissions", data.getJSONObject("permissions"))
                        .put("schedule", new JSONObject().put("isEnabled", false).put("weekdays", new JSONArray("[1,2,3,4,5,6,7]"))
                                .put("startMinutes", 540).put("endMinutes", 1380)));
                return new JSONObject().put("id", uid);
            }
            case "ownerSaveMember":
            case "ownerRemoveMember": {
                JSONObject team = biz.getJSONObject("team");
                String id = data.optString("id");
                if (!team.has(id)) throw new Backend.Fail("NOT_FOUND", "العضو غير موجود.");
                if (name.equals("ownerRemoveMember")) {
                    team.remove(id);
                    return new JSONObject().put("removed", id);
                }
                JSONObject m = team.getJSONObject(id);
                for (String key : new String[] {"active", "permissions", "schedule", "kind"}) if (data.has(key)) m.put(key, data.get(key));
                JSONObject u = backend.userById(id);
                if (u != null && data.optString("label").trim().length() > 1) u.put("name", data.optString("label").trim());
                return m;
            }
            default:
                return null;
        }
    }

    /** Turns the seed's relative times and repeated rows into stored transactions, once. */
    static void prepare(JSONObject db) throws Exception {
        if (db.optBoolean("merchantReady")) return;
        db.put("merchantReady", true);
        long now = System.currentTimeMillis();
        JSONArray out = new JSONArray(), in = array(db, "transactions");
        for (int i = 0; i < in.length(); i++) {
            JSONObject t = in.getJSONObject(i);
            int repeat = Math.max(1, t.optInt("repeat", 1));
            for (int r = 0; r < repeat; r++) {
                JSONObject copy = new JSONObject(t.toString());
                copy.remove("repeat");
                copy.remove("daysAgo");
                if (!copy.has("createdAtMillis")) copy.put("createdAtMillis", now - (long) (t.optDouble("daysAgo") * DAY) - r * 60000L);
                if (!copy.has("id")) copy.put("id", "t-" + i + "-" + r);
                if (!copy.has("category")) copy.put("category", "award".equals(t.optString("kind")) ? "purchase" : t.optString("kind"));
                if (!copy.has("state")) copy.put("state", "confirmed");
                out.put(copy);
            }
        }
        db.put("transactions", out);
        JSONArray businesses = array(db, "businesses");
        for (int i = 0; i < businesses.length(); i++) {
            JSONArray thread = businesses.getJSONObject(i).optJSONArray("thread");
            for (int j = 0; thread != null && j < thread.length(); j++) {
                JSONObject m = thread.getJSONObject(j);
                if (m.has("daysAgo")) m.put("atMillis", now - (long) (m.optDouble("daysAgo") * DAY)).remove("daysAgo");
            }
        }
    }

    static JSONArray array(JSONObject db, String key) throws Exception {
        if (!db.has(key)) db.put(key, new JSONArray());
        return db.getJSONArray(key);
    }

    /** The signed-in owner's or staff member's business; a member only while the app's BranchRule opens its panel now. */
    static JSONObject business(JSONObject db, JSONObject user) throws Exception {
        if (user == null) throw new Backend.Fail("UNAUTHENTICATED", "سجّل الدخول أولاً.");
        JSONArray businesses = array(db, "businesses");
        for (int i = 0; i < businesses.length(); i++) {
            JSONObject b = businesses.getJSONObject(i);
            if (b.optString("id").equals(user.optString("businessId"))) {
                JSONObject m = member(b, user);
                if (m != null && !MainActivity.branchRuleOf(m).isAllowedAt(System.currentTimeMillis())) {
                    throw new Backend.Fail("PERMISSION_DENIED", "حسابكم موقوف أو خارج ساعات العمل المسموحة.");
                }
                return b;
            }
        }
        throw new Backend.Fail("PERMISSION_DENIED", "هذا الحساب غير مرتبط بمنشأة.");
    }

    /** The staff member's team entry, or null for the owner. */
    static JSONObject member(JSONObject biz, JSONObject user) throws Exception {
        if (user.optString("uid").equals(biz.optString("ownerUid"))) return null;
        JSONObject m = biz.getJSONObject("team").optJSONObject(user.optString("uid"));
        if (m == null) throw new Backend.Fail("PERMISSION_DENIED", "هذا الحساب ليس من فريق المنشأة.");
        return m;
    }

    /** The owner (no team entry) may do everything; a staff member what its permissions allow. */
    static boolean may(JSONObject member, String permission) throws Exception {
        return member == null || member.getJSONObject("permissions").optBoolean(permission);
    }

    static String normalize(String code) {
        String c = code.trim().toUpperCase().replaceAll("[^A-Z0-9]", "");
        return c.startsWith("DAHAB") ? c.substring(5) : c;
    }

    static JSONObject customer(JSONObject db, String code) throws Exception {
        JSONArray users = db.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            JSONObject u = users.getJSONObject(i);
            if (!code.isEmpty() && code.equals(normalize(u.optString("code")))) return u;
        }
        return null;
    }

    static List<JSONObject> txs(JSONObject db, JSONObject biz) throws Exception {
        List<JSONObject> list = new ArrayList<>();
        JSONArray all = array(db, "transactions");
        for (int i = 0; i < all.length(); i++) {
            if (biz.optString("id").equals(all.getJSONObject(i).optString("businessId"))) list.add(all.getJSONObject(i));
        }
        list.sort((x, y) -> Long.compare(y.optLong("createdAtMillis"), x.optLong("createdAtMillis")));
        return list;
    }

    /** Rejected and reversed operations do not count. */
    static boolean counted(JSONObject t) {
        String s = t.optString("state");
        return !"rejected".equals(s) && !"reversed".equals(s);
    }

    /** A purchase whose points were given: confirmed, not held for review, rejected or reversed. */
    static boolean givenPurchase(JSONObject t) {
        return "purchase".equals(t.optString("category")) && "confirmed".equals(t.optString("state"));
    }

    static long available(JSONObject db, JSONObject biz) throws Exception {
        long sum = biz.optLong("welcome");
        for (JSONObject t : txs(db, biz)) if (counted(t)) sum += t.optLong("merchantDelta");
        return sum;
    }

    static long dayStart(long millis) {
        return Math.floorDiv(millis + 3 * 3600000L, DAY) * DAY - 3 * 3600000L;
    }

    static JSONObject record(JSONObject db, JSONObject biz, JSONObject user, JSONObject customer, String kind, double amount,
            long points, long delta, String state) throws Exception {
        JSONObject t = new JSONObject().put("id", "t-" + UUID.randomUUID()).put("businessId", biz.optString("id"))
                .put("kind", kind).put("category", "award".equals(kind) ? "purchase" : kind).put("amount", amount)
                .put("points", points).put("merchantDelta", delta).put("state", state).put("byUid", user.optString("uid"))
                .put("createdAtMillis", System.currentTimeMillis());
        if (customer != null) {
            t.put("customerUid", customer.optString("uid")).put("customerName", customer.optString("name"))
                    .put("customerCode", customer.optString("code"));
        }
        array(db, "transactions").put(t);
        return t;
    }

    /** A purchase: points at the business rate, capped by the offer limit and the staff caps, doubled in a campaign. */
    static JSONObject award(JSONObject db, JSONObject biz, JSONObject member, JSONObject user, JSONObject data) throws Exception {
        double amount = data.optDouble("amount", 0);
        JSONObject customer = customer(db, normalize(data.optString("customerCode")));
        if (customer == null) throw new Backend.Fail("NOT_FOUND", "لا يوجد زبون بهذا الرمز.");
        if (!(amount >= 1000)) throw new Backend.Fail("INVALID_ARGUMENT", "أدخلوا قيمة فاتورة لا تقل عن ١٬٠٠٠ ل.س.");
        long points = (long) Math.floor(amount / 1000 * biz.optInt("rate", 10));
        if (biz.optInt("offerLimit") > 0) points = Math.min(points, biz.optInt("offerLimit"));
        if (member != null) {
            JSONObject p = member.getJSONObject("permissions");
            if (!may(member, "canAwardPoints")) throw new Backend.Fail("PERMISSION_DENIED", "لا يملك هذا الحساب صلاحية منح النقاط.");
            if (p.optLong("maxInvoiceAmount") > 0 && amount > p.optLong("maxInvoiceAmount")) {
                throw new Backend.Fail("PERMISSION_DENIED", "قيمة الفاتورة أعلى من الحد المسموح لهذا الحساب.");
            }
            long today = 0, start = dayStart(System.currentTimeMillis());
            for (JSONObject t : txs(db, biz)) {
                if (user.optString("uid").equals(t.optString("byUid")) && "award".equals(t.optString("kind")) && counted(t)
                        && t.optLong("createdAtMillis") >= start) today += t.optLong("points");
            }
            if (p.optLong("dailyPointsCap") > 0 && today + points > p.optLong("dailyPointsCap")) {
                throw new Backend.Fail("PERMISSION_DENIED", "تتجاوز هذه العملية سقف النقاط اليومي لهذا الحساب.");
            }
        }
        if (available(db, biz) < points) throw new Backend.Fail("FAILED_PRECONDITION", "رصيد التوزيع لا يكفي. اشحنوا الرصيد أولاً.");
        // Large invoices wait for review: the points are reserved, the customer gets them on approval.
        boolean held = amount >= biz.optDouble("reviewAbove", Double.MAX_VALUE);
        JSONObject t = record(db, biz, user, customer, "award", amount, points, -points, held ? "held" : "confirmed");
        long bonus = 0;
        if (!held) {
            customer.put("points", customer.optLong("points") + points);
            if (biz.optLong("doublePointsUntil") > System.currentTimeMillis()) {
                bonus = points;
                customer.put("points", customer.optLong("points") + bonus);
                record(db, biz, user, customer, "bonus", 0, bonus, 0, "confirmed").put("category", "other").put("title", "عرض نقاط مضاعفة");
            }
        }
        return new JSONObject().put("transaction", t).put("points", points).put("bonus", bonus).put("state", t.optString("state"))
                .put("customerName", customer.optString("name")).put("customerPoints", customer.optLong("points"));
    }

    static JSONObject transactions(JSONObject db, JSONObject biz, JSONObject data) throws Exception {
        long from = data.optLong("fromMillis"), to = data.optLong("toMillis", Long.MAX_VALUE);
        String kind = data.optString("kind", "all");
        int limit = Math.max(1, data.optInt("limit", 100));
        Map<String, Long> summary = new HashMap<>();
        Map<String, Integer> counts = new HashMap<>();
        HashSet<String> buyers = new HashSet<>(), redeemers = new HashSet<>();
        JSONArray rows = new JSONArray();
        for (JSONObject t : txs(db, biz)) {
            long at = t.optLong("createdAtMillis");
            String cat = t.optString("category");
            if (at < from || at >= to || (!data.optBoolean("includeTopups") && "topup".equals(cat))) continue;
            counts.merge("all", 1, Integer::sum);
            counts.merge(cat, 1, Integer::sum);
            boolean ok = counted(t);
            if ("purchase".equals(cat)) {
                // Held points are not given until the review, as the dashboard counts them.
                boolean held = "held".equals(t.optString("state"));
                if (held) summary.merge("held", 1L, Long::sum);
                if (!ok) {
                    summary.merge("cancelled", 1L, Long::sum);
                } else if (!held) {
                    summary.merge("awards", 1L, Long::sum);
                    summary.merge("sales", (long) t.optDouble("amount"), Long::sum);
                    summary.merge("pointsGiven", t.optLong("points"), Long::sum);
                    summary.merge("pointsCharged", -t.optLong("merchantDelta"), Long::sum);
                    buyers.add(t.optString("customerCode"));
                }
            } else if ("redemption".equals(cat)) {
                if (!ok) {
                    summary.merge("redemptionsCancelled", 1L, Long::sum);
                } else {
                    summary.merge("redemptions", 1L, Long::sum);
                    summary.merge("redeemedPoints", t.optLong("points"), Long::sum);
                    summary.merge("pointsReturned", t.optLong("merchantDelta"), Long::sum);
                    redeemers.add(t.optString("customerCode"));
                }
            } else if ("topup".equals(cat) && ok) {
                summary.merge("topups", 1L, Long::sum);
                summary.merge("topupPoints", t.optLong("points"), Long::sum);
                summary.merge("topupAmount", (long) t.optDouble("amount"), Long::sum);
            }
            if (rows.length() < limit && ("all".equals(kind) || kind.equals(cat))) rows.put(t);
        }
        summary.put("buyers", (long) buyers.size());
        summary.put("redeemers", (long) redeemers.size());
        JSONObject countsJson = new JSONObject();
        for (String k : new String[] {"all", "purchase", "redemption", "topup", "other"}) countsJson.put(k, counts.getOrDefault(k, 0));
        return new JSONObject().put("fromMillis", from).put("toMillis", to).put("summary", new JSONObject(summary)).put("counts", countsJson)
                .put("transactions", rows);
    }

    static JSONObject insights(JSONObject db, JSONObject biz, JSONObject member, String range) throws Exception {
        long now = System.currentTimeMillis(), today = dayStart(now);
        long from = "today".equals(range) ? today : today - ("30d".equals(range) ? 29 : 6) * DAY;
        long count = 0, sales = 0, awarded = 0, heldNow = 0, held = 0, distributed = 0, topped = 0, redemptions = 0, redeemed = 0;
        Map<String, Long> first = new HashMap<>(), purchases = new HashMap<>();
        HashSet<String> active = new HashSet<>();
        long[][] series = new long[14][3];
        List<JSONObject> all = txs(db, biz);
        for (int i = all.size() - 1; i >= 0; i--) {
            JSONObject t = all.get(i);
            long at = t.optLong("createdAtMillis");
            String cat = t.optString("category"), code = t.optString("customerCode");
            boolean in = at >= from, ok = counted(t), confirmed = "confirmed".equals(t.optString("state"));
            if ("topup".equals(cat) && ok) topped += t.optLong("points");
            if ("redemption".equals(cat) && ok && in) {
                redemptions++;
                redeemed += t.optLong("points");
            }
            if (!"purchase".equals(cat) || !ok) continue;
            if (!confirmed) {
                heldNow++;
                held += t.optLong("points");
                continue;
            }
            distributed += t.optLong("points");
            boolean isNew = first.putIfAbsent(code, at) == null;
            purchases.merge(code, 1L, Long::sum);
            int day = (int) ((today - dayStart(at)) / DAY);
            if (day < 14) {
                series[13 - day][0] += (long) t.optDouble("amount");
                series[13 - day][1]++;
                if (isNew) series[13 - day][2]++;
            }
            if (!in) continue;
            count++;
            sales += (long) t.optDouble("amount");
            awarded += t.optLong("points");
            active.add(code);
        }
        long newIn = 0, returning = 0;
        for (String code : active) {
            if (first.get(code) >= from) newIn++;
            if (purchases.get(code) > 1) returning++;
        }
        JSONArray days = new JSONArray();
        java.text.SimpleDateFormat label = new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US);
        label.setTimeZone(ZONE);
        for (int i = 0; i < 14; i++) {
            days.put(new JSONObject().put("day", label.format(new java.util.Date(today - (13 - i) * DAY + 3600000L)))
                    .put("amountSum", series[i][0]).put("transactions", series[i][1]).put("newCustomers", series[i][2]));
        }
        boolean canView = may(member, "canViewBalance");
        JSONObject referrals = referrals(db, biz);
        return new JSONObject()
                .put("transactions", new JSONObject().put("count", count).put("amountSum", sales).put("avgInvoice", count == 0 ? 0 : sales / count)
                        .put("heldNow", heldNow))
                .put("points", new JSONObject().put("awarded", awarded).put("redeemedAtYou", redeemed))
                .put("customers", new JSONObject().put("activeInPeriod", active.size()).put("newInPeriod", newIn)
                        .put("returningInPeriod", returning).put("total", first.size()))
                .put("balance", new JSONObject().put("hidden", !canView).put("available", canView ? available(db, biz) : 0)
                        .put("welcomeGranted", biz.optLong("welcome")).put("toppedUp", topped).put("distributed", distributed)
                        .put("reservedHeld", held))
                .put("redemptions", new JSONObject().put("count", redemptions).put("pointsValue", redeemed))
                .put("statusSegments", new JSONObject().put("returning", returning).put("oneTime", active.size() - returning))
                .put("viewer", new JSONObject().put("canViewBalance", canView)).put("series14d", days)
                .put("referrals", referrals).put("branches", branches(db, biz, from))
                .put("trial", trial(db, biz, referrals.getJSONObject("customers").optLong("joinedWithCode")))
                .put("generatedAtMillis", now);
    }

    /** Who joined with this business's code: customers (and where each first bought) and businesses. */
    static JSONObject referrals(JSONObject db, JSONObject biz) throws Exception {
        String code = biz.optString("inviteCode");
        long joined = 0, here = 0, elsewhere = 0, pending = 0, qualified = 0;
        JSONArray users = db.getJSONArray("users"), all = array(db, "transactions"), businesses = array(db, "businesses");
        for (int i = 0; i < users.length(); i++) {
            JSONObject u = users.getJSONObject(i), reg = u.optJSONObject("businessRegistration");
            if (reg != null && code.equals(reg.optString("invitedBy")) && "pending".equals(reg.optString("status"))) pending++;
            if (!"customer".equals(u.optString("role")) || !code.equalsIgnoreCase(u.optString("referredBy").trim())) continue;
            joined++;
            JSONObject first = null;
            for (int j = 0; j < all.length(); j++) {
                JSONObject t = all.getJSONObject(j);
                if (givenPurchase(t)
                        && normalize(u.optString("code")).equals(normalize(t.optString("customerCode")))
                        && (first == null || t.optLong("createdAtMillis") < first.optLong("createdAtMillis"))) first = t;
            }
            if (first != null && biz.optString("id").equals(first.optString("businessId"))) here++;
            else if (first != null) elsewhere++;
        }
        for (int i = 0; i < businesses.length(); i++) if (code.equals(businesses.getJSONObject(i).optString("invitedBy"))) qualified++;
        return new JSONObject().put("customers", new JSONObject().put("joinedWithCode", joined).put("firstPurchaseHere", here)
                .put("boughtElsewhere", elsewhere)).put("merchants", new JSONObject().put("pending", pending).put("qualified", qualified));
    }

    /** The team's branch accounts with the purchases each recorded in the period, largest sales first. */
    static JSONArray branches(JSONObject db, JSONObject biz, long from) throws Exception {
        List<JSONObject> rows = new ArrayList<>();
        JSONObject team = biz.getJSONObject("team");
        for (String uid : team.keySet()) {
            if (!"branch".equals(team.getJSONObject(uid).optString("kind"))) continue;
            JSONObject u = AccountFunctions.byField(db.getJSONArray("users"), "uid", uid);
            long count = 0, points = 0, sales = 0, held = 0;
            for (JSONObject t : txs(db, biz)) {
                if (!uid.equals(t.optString("byUid")) || !"purchase".equals(t.optString("category")) || t.optLong("createdAtMillis") < from) continue;
                if ("held".equals(t.optString("state"))) held++;
                if (!"confirmed".equals(t.optString("state"))) continue;
                count++;
                points += t.optLong("points");
                sales += (long) t.optDouble("amount");
            }
            rows.add(new JSONObject().put("name", u == null ? uid : u.optString("name")).put("transactions", count)
                    .put("pointsAwarded", points).put("amountSum", sales).put("held", held));
        }
        rows.sort((x, y) -> Long.compare(y.optLong("amountSum"), x.optLong("amountSum")));
        return new JSONArray(rows);
    }

    static final long TRIAL_INVITES = 100, TRIAL_TRANSACTIONS = 500;

    /** A business accepted on trial: its end if one is stored, and its goals (customers invited, purchases given points). */
    static JSONObject trial(JSONObject db, JSONObject biz, long invites) throws Exception {
        if (biz.optString("acceptanceType").isEmpty()) return null;
        long done = 0;
        for (JSONObject t : txs(db, biz)) if (givenPurchase(t)) done++;
        JSONObject trial = new JSONObject().put("acceptanceType", biz.optString("acceptanceType")).put("goals", new JSONObject()
                .put("invites", new JSONObject().put("done", invites).put("target", TRIAL_INVITES))
                .put("transactions", new JSONObject().put("done", done).put("target", TRIAL_TRANSACTIONS))
                .put("met", invites >= TRIAL_INVITES && done >= TRIAL_TRANSACTIONS));
        long until = biz.optLong("trialUntilMillis");
        if (until > 0) trial.put("untilMillis", until).put("daysLeft", Math.max(0, (until - System.currentTimeMillis()) / DAY));
        return trial;
    }

    static JSONObject loyal(JSONObject db, JSONObject biz, JSONObject member, String period, int limit) throws Exception {
        long now = System.currentTimeMillis();
        long from = now - ("365d".equals(period) ? 365 : "90d".equals(period) ? 90 : 30) * DAY;
        Map<String, JSONObject> rows = new HashMap<>();
        Map<String, HashSet<Long>> days = new HashMap<>();
        long purchases = 0;
        for (JSONObject t : txs(db, biz)) {
            if (!givenPurchase(t) || t.optLong("createdAtMillis") < from) continue;
            purchases++;
            String code = normalize(t.optString("customerCode"));
            JSONObject row = rows.get(code);
            if (row == null) {
                // Only the first name is shown, as the list's footer says.
                rows.put(code, row = new JSONObject().put("customerCode", code).put("customerName", t.optString("customerName").trim().split("\\s+")[0])
                        .put("lastAtMillis", t.optLong("createdAtMillis")));
                days.put(code, new HashSet<>());
            }
            row.put("purchases", row.optLong("purchases") + 1).put("points", row.optLong("points") + t.optLong("points"));
            days.get(code).add(dayStart(t.optLong("createdAtMillis")));
        }
        JSONArray gifts = array(db, "gifts");
        int giftsToday = 0;
        Map<String, Long> lastGift = new HashMap<>();
        for (int i = 0; i < gifts.length(); i++) {
            JSONObject g = gifts.getJSONObject(i);
            if (!biz.optString("id").equals(g.optString("businessId"))) continue;
            lastGift.merge(g.optString("customerCode"), g.optLong("atMillis"), Math::max);
            if (g.optLong("atMillis") >= dayStart(now)) giftsToday++;
        }
        List<JSONObject> sorted = new ArrayList<>(rows.values());
        sorted.sort((x, y) -> x.optLong("purchases") != y.optLong("purchases") ? Long.compare(y.optLong("purchases"), x.optLong("purchases"))
                : Long.compare(y.optLong("lastAtMillis"), x.optLong("lastAtMillis")));
        JSONArray customers = new JSONArray();
        long returning = 0;
        for (JSONObject row : sorted) {
            if (row.optLong("purchases") > 1) returning++;
            if (customers.length() >= limit) continue;
            long last = lastGift.getOrDefault(row.optString("customerCode"), 0L);
            row.put("visitDays", days.get(row.optString("customerCode")).size());
            row.put("rank", customers.length() + 1).put("lastGiftAtMillis", last)
                    .put("canGift", row.optLong("purchases") >= GIFT_MIN_PURCHASES && now - last >= GIFT_GAP_DAYS * DAY && giftsToday < GIFT_PER_DAY);
            customers.put(row);
        }
        return new JSONObject().put("totalCustomers", rows.size()).put("returningCustomers", returning).put("purchases", purchases)
                .put("customers", customers).put("canSendGifts", member == null)
                .put("giftRules", new JSONObject().put("minPurchases", GIFT_MIN_PURCHASES).put("gapDays", GIFT_GAP_DAYS)
                        .put("perDay", GIFT_PER_DAY).put("prizeMax", PRIZE_MAX));
    }

    /** The business application of the signed-in owner: its thread with the team and its cancellation. */
    static JSONObject lifecycle(JSONObject db, String name, JSONObject data, JSONObject user) throws Exception {
        JSONObject reg = user == null ? null : user.optJSONObject("businessRegistration");
        if (reg == null) throw new Backend.Fail("FAILED_PRECONDITION", "لا يوجد طلب تسجيل منشأة لهذا الحساب.");
        JSONArray thread = null;
        JSONArray businesses = array(db, "businesses");
        for (int i = 0; i < businesses.length(); i++) {
            if (businesses.getJSONObject(i).optString("ownerUid").equals(user.optString("uid"))) thread = businesses.getJSONObject(i).optJSONArray("thread");
        }
        if (thread == null) {
            thread = reg.optJSONArray("thread") != null ? reg.getJSONArray("thread") : new JSONArray();
            reg.put("thread", thread);
        }
        boolean open = !"cancelled".equals(reg.optString("status"));
        if (name.equals("businessApplicationReply")) {
            String text = data.optString("text").trim();
            if (!open) throw new Backend.Fail("FAILED_PRECONDITION", "أُلغي طلب تسجيل المنشأة، فلا يُقبل الرد عليه.");
            if (text.isEmpty()) throw new Backend.Fail("INVALID_ARGUMENT", "اكتبوا نص الرد.");
            thread.put(new JSONObject().put("from", "merchant").put("text", text).put("atMillis", System.currentTimeMillis()));
        } else if (name.equals("cancelBusinessRegistration")) {
            if ("approved".equals(reg.optString("status"))) {
                throw new Backend.Fail("FAILED_PRECONDITION", "لا يمكن إلغاء طلب منشأة تمّت الموافقة عليها.");
            }
            reg.put("status", "cancelled");
            return new JSONObject().put("profile", Backend.publicProfile(user));
        }
        return new JSONObject().put("status", reg.optString("status")).put("businessName", reg.optString("businessName"))
                .put("messages", thread).put("canReply", open);
    }
}
