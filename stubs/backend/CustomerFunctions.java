// Part of the stand-in backend (see Backend.java): the callable functions of the customer's screens.
package backend;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import org.json.JSONArray;
import org.json.JSONObject;

final class CustomerFunctions implements Backend.Functions {
    @Override
    public JSONObject call(Backend backend, String name, JSONObject data, JSONObject user) throws Exception {
        JSONObject db = backend.db;
        long now = System.currentTimeMillis();
        switch (name) {
            case "pointsHistory":
                AccountFunctions.signedIn(user);
                return new JSONObject().put("items", newestFirst(mine(db.getJSONArray("pointsHistory"), user)));
            case "notifications":
                AccountFunctions.signedIn(user);
                return new JSONObject().put("notifications", newestFirst(mine(db.getJSONArray("notifications"), user)))
                        .put("announcements", newestFirst(db.getJSONArray("announcements")));
            case "clearNotifications": {
                AccountFunctions.signedIn(user);
                JSONArray all = db.getJSONArray("notifications");
                int before = all.length();
                db.put("notifications", without(all, "uid", user.getString("uid")));
                return new JSONObject().put("cleared", before - db.getJSONArray("notifications").length());
            }
            case "transferPoints": {
                AccountFunctions.signedIn(user);
                int points = data.optInt("points");
                JSONObject to = AccountFunctions.byField(db.getJSONArray("users"), "code", data.optString("toCode").trim());
                if (to == null || to == user || !"customer".equals(to.optString("role"))) {
                    throw new Backend.Fail("NOT_FOUND", "لا يوجد عميل آخر بهذا الرمز.");
                }
                if (points <= 0 || points > user.optInt("points")) {
                    throw new Backend.Fail("FAILED_PRECONDITION", "رصيد النقاط لا يكفي لهذا التحويل.");
                }
                addPoints(db, user, -points, "تحويل إلى " + to.optString("name"), now);
                addPoints(db, to, points, "تحويل من " + user.optString("name"), now);
                return new JSONObject().put("points", user.optInt("points"));
            }
            case "offers": {
                String query = data.optString("query").trim();
                String category = data.optString("category");
                JSONArray out = new JSONArray();
                for (JSONObject offer : allOffers(db)) {
                    if ((query.isEmpty() || offer.optString("title").contains(query) || offer.optString("businessName").contains(query))
                            && (category.isEmpty() || category.equals(offer.optString("category")))) {
                        out.put(offer);
                    }
                }
                return new JSONObject().put("offers", out);
            }
            case "redeemOffer": {
                AccountFunctions.signedIn(user);
                JSONObject offer = null;
                for (JSONObject o : allOffers(db)) {
                    offer = o.optString("id").equals(data.optString("offerId")) ? o : offer;
                }
                if (offer == null) {
                    throw new Backend.Fail("NOT_FOUND", "العرض غير موجود.");
                }
                JSONObject business = AccountFunctions.byField(db.getJSONArray("businesses"), "id", offer.optString("businessId"));
                // The code scanned at the counter proves the customer is at the offer's business.
                if (business == null || !business.optString("inviteCode").equalsIgnoreCase(data.optString("code").trim())) {
                    throw new Backend.Fail("INVALID_ARGUMENT", "الرمز الممسوح لا يخصّ منشأة هذا العرض.");
                }
                int cost = offer.optInt("points");
                if (cost > user.optInt("points")) {
                    throw new Backend.Fail("FAILED_PRECONDITION", "نقاطك لا تكفي لهذا العرض.");
                }
                addPoints(db, user, -cost, "استبدال: " + offer.optString("title"), now);
                JSONObject redemption = new JSONObject().put("id", "r-" + UUID.randomUUID()).put("uid", user.getString("uid"))
                        .put("offerId", offer.getString("id")).put("businessId", business.getString("id"))
                        .put("points", cost).put("atMillis", now);
                db.getJSONArray("redemptions").put(redemption);
                // The business sees the redemption in its transaction log and dashboard, as when it redeems at the counter.
                MerchantFunctions.record(db, business, user, user, "redemption", 0, cost, cost, "confirmed").put("offerTitle", offer.optString("title"));
                return new JSONObject().put("points", user.optInt("points")).put("redemption", redemption);
            }
            case "rewards": {
                JSONArray out = new JSONArray();
                JSONArray rewards = db.getJSONArray("rewards");
                for (int i = 0; i < rewards.length(); i++) {
                    JSONObject reward = new JSONObject(rewards.getJSONObject(i).toString());
                    JSONArray people = reward.optJSONArray("participants");
                    reward.remove("participants");
                    reward.put("participantCount", people == null ? 0 : people.length());
                    reward.put("joined", user != null && people != null && people.toString().contains("\"" + user.getString("uid") + "\""));
                    if (data.optString("kind").isEmpty() || data.optString("kind").equals(reward.optString("kind"))) {
                        out.put(reward);
                    }
                }
                return new JSONObject().put("rewards", out);
            }
            case "joinDraw": {
                AccountFunctions.signedIn(user);
                JSONObject draw = AccountFunctions.byField(db.getJSONArray("rewards"), "id", data.optString("id"));
                if (draw == null || !"draw".equals(draw.optString("kind"))) {
                    throw new Backend.Fail("NOT_FOUND", "السحب غير موجود.");
                }
                JSONArray people = draw.getJSONArray("participants");
                if (people.toString().contains("\"" + user.getString("uid") + "\"")) {
                    throw new Backend.Fail("ALREADY_EXISTS", "أنت مشارك في هذا السحب.");
                }
                int cost = draw.optInt("entryPoints");
                if (cost > user.optInt("points")) {
                    throw new Backend.Fail("FAILED_PRECONDITION", "نقاطك لا تكفي للمشاركة.");
                }
                if (cost > 0) {
                    addPoints(db, user, -cost, "مشاركة في سحب: " + draw.optString("title"), now);
                }
                people.put(user.getString("uid"));
                return new JSONObject().put("points", user.optInt("points")).put("participantCount", people.length());
            }
            case "participants": {
                JSONObject reward = AccountFunctions.byField(db.getJSONArray("rewards"), "id", data.optString("id"));
                if (reward == null) {
                    throw new Backend.Fail("NOT_FOUND", "غير موجود.");
                }
                JSONArray out = new JSONArray();
                JSONArray people = reward.getJSONArray("participants");
                for (int i = 0; i < people.length(); i++) {
                    JSONObject who = backend.userById(people.getString(i));
                    out.put(new JSONObject().put("uid", people.getString(i)).put("name", who == null ? "—" : who.optString("name"))
                            .put("points", who == null ? 0 : who.optInt("points")));
                }
                return new JSONObject().put("participants", out);
            }
            case "merchants": {
                boolean located = data.has("lat") && data.has("lng");
                String query = data.optString("query").trim();
                List<JSONObject> found = new ArrayList<>();
                JSONArray businesses = db.getJSONArray("businesses");
                for (int i = 0; i < businesses.length(); i++) {
                    JSONObject business = new JSONObject(businesses.getJSONObject(i).toString());
                    if ((data.optString("category").isEmpty() || data.optString("category").equals(business.optString("category")))
                            && (query.isEmpty() || business.optString("name").contains(query))) {
                        if (located) {
                            business.put("distanceKm", distanceKm(data.getDouble("lat"), data.getDouble("lng"),
                                    business.getDouble("lat"), business.getDouble("lng")));
                        }
                        found.add(business);
                    }
                }
                if (located) {
                    found.sort(Comparator.comparingDouble(b -> b.optDouble("distanceKm")));
                }
                return new JSONObject().put("merchants", new JSONArray(found));
            }
            case "businessDetails": {
                JSONObject business = AccountFunctions.byField(db.getJSONArray("businesses"), "id", data.optString("businessId"));
                if (business == null) {
                    throw new Backend.Fail("NOT_FOUND", "المنشأة غير موجودة.");
                }
                return business;
            }
            case "communityPosts":
                return new JSONObject().put("posts", newestFirst(db.getJSONArray("communityPosts")));
            case "createCommunityPost": {
                AccountFunctions.signedIn(user);
                String text = data.optString("text").trim();
                if (text.isEmpty()) {
                    throw new Backend.Fail("INVALID_ARGUMENT", "اكتب نص المنشور.");
                }
                JSONObject post = new JSONObject().put("id", "p-" + UUID.randomUUID()).put("uid", user.getString("uid"))
                        .put("authorName", user.optString("name")).put("text", text).put("atMillis", now);
                db.getJSONArray("communityPosts").put(post);
                return post;
            }
            default:
                return null;
        }
    }

    /** Every business's offers, each with its business's id, name, category and first picture. */
    private static List<JSONObject> allOffers(JSONObject db) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        JSONArray businesses = db.getJSONArray("businesses");
        for (int i = 0; i < businesses.length(); i++) {
            JSONObject business = businesses.getJSONObject(i);
            JSONArray offers = business.optJSONArray("offers");
            JSONArray media = business.optJSONArray("media");
            for (int j = 0; offers != null && j < offers.length(); j++) {
                out.add(new JSONObject(offers.getJSONObject(j).toString()).put("businessId", business.getString("id"))
                        .put("businessName", business.optString("name")).put("category", business.optString("category"))
                        .put("image", media != null && media.length() > 0 ? media.getJSONObject(0).optString("url") : ""));
            }
        }
        return out;
    }

    private static void addPoints(JSONObject db, JSONObject user, int points, String title, long now) throws Exception {
        user.put("points", user.optInt("points") + points);
        db.getJSONArray("pointsHistory").put(new JSONObject().put("uid", user.getString("uid")).put("points", points)
                .put("title", title).put("atMillis", now));
    }

    private static JSONArray mine(JSONArray items, JSONObject user) throws Exception {
        JSONArray out = new JSONArray();
        for (int i = 0; i < items.length(); i++) {
            if (user.getString("uid").equals(items.getJSONObject(i).optString("uid"))) {
                out.put(items.getJSONObject(i));
            }
        }
        return out;
    }

    private static JSONArray without(JSONArray items, String field, String value) throws Exception {
        JSONArray out = new JSONArray();
        for (int i = 0; i < items.length(); i++) {
            if (!value.equals(items.getJSONObject(i).optString(field))) {
                out.put(items.getJSONObject(i));
            }
        }
        return out;
    }

    private static JSONArray newestFirst(JSONArray items) throws Exception {
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) {
            list.add(items.getJSONObject(i));
        }
        list.sort((x, y) -> Long.compare(y.optLong("atMillis"), x.optLong("atMillis")));
        return new JSONArray(list);
    }

    static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371 * 2 * Math.asin(Math.sqrt(h));
    }
}
