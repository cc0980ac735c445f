// Part of the stand-in backend (see Backend.java): the callable functions of the shell and accounts.
package backend;

import java.util.UUID;
import org.json.JSONArray;
import org.json.JSONObject;

final class AccountFunctions implements Backend.Functions {
    @Override
    public JSONObject call(Backend backend, String name, JSONObject data, JSONObject user) throws Exception {
        JSONArray users = backend.db.getJSONArray("users");
        switch (name) {
            case "referralCodeInfo": {
                String code = data.optString("code").trim();
                JSONObject customer = byField(users, "code", code);
                if (customer != null && "customer".equals(customer.optString("role"))) {
                    return new JSONObject().put("kind", "customer")
                            .put("inviteeBonus", backend.db.getJSONObject("accountSettings").optInt("inviteeBonus"));
                }
                JSONObject business = byField(backend.db.getJSONArray("businesses"), "inviteCode", code);
                JSONObject owner = business == null ? null : backend.userById(business.optString("ownerUid"));
                JSONObject registration = owner == null ? null : owner.optJSONObject("businessRegistration");
                // Only an approved business counts as an inviting business.
                if (registration != null && "approved".equals(registration.optString("status"))) {
                    return new JSONObject().put("kind", "merchant").put("businessName", business.optString("name"));
                }
                return new JSONObject().put("kind", "unknown");
            }
            case "registerAccount": {
                String email = data.optString("email").trim().toLowerCase();
                if (!email.contains("@") || data.optString("password").length() < 6) {
                    throw new Backend.Fail("INVALID_ARGUMENT", "أدخل بريداً صحيحاً وكلمة مرور من ٦ أحرف على الأقل.");
                }
                if (byField(users, "email", email) != null) {
                    throw new Backend.Fail("ALREADY_EXISTS", "هذا البريد مسجّل من قبل.");
                }
                boolean merchant = "merchant".equals(data.optString("role"));
                // Only a code that referralCodeInfo knows is kept as the referrer.
                String referral = data.optString("referralCode").trim();
                String referralKind = call(backend, "referralCodeInfo", new JSONObject().put("code", referral), null).optString("kind");
                if ("unknown".equals(referralKind)) {
                    referral = "";
                }
                int number = 1001 + users.length();
                while (byField(users, "code", (merchant ? "B" : "C") + number) != null) {
                    number++;
                }
                JSONObject created = new JSONObject().put("uid", "u-" + UUID.randomUUID()).put("email", email)
                        .put("password", data.optString("password")).put("role", merchant ? "merchant" : "customer")
                        .put("name", data.optString("name")).put("phone", data.optString("phone"))
                        .put("governorate", data.optString("governorate")).put("referredBy", referral)
                        .put("code", (merchant ? "B" : "C") + number).put("points", 0);
                if (merchant) {
                    // A business waits for review before it can invite or take part.
                    created.put("businessRegistration", new JSONObject().put("businessName", data.optString("businessName"))
                            .put("category", data.optString("category")).put("governorate", data.optString("governorate"))
                            .put("status", "pending").put("invitedBy", "merchant".equals(referralKind) ? referral : ""));
                }
                users.put(created);
                return new JSONObject().put("uid", created.getString("uid")).put("role", created.getString("role")).put("code", created.getString("code"));
            }
            case "requestPasswordReset": {
                JSONObject owner = byField(users, "email", data.optString("email").trim().toLowerCase());
                if (owner == null) {
                    throw new Backend.Fail("NOT_FOUND", "لا يوجد حساب بهذا البريد.");
                }
                backend.db.getJSONArray("passwordResets").put(new JSONObject().put("uid", owner.getString("uid"))
                        .put("atMillis", System.currentTimeMillis()));
                return new JSONObject().put("sent", true);
            }
            case "changePassword":
                signedIn(user);
                if (!user.optString("password").equals(data.optString("currentPassword"))) {
                    throw new Backend.Fail("PERMISSION_DENIED", "كلمة المرور الحالية غير صحيحة.");
                }
                if (data.optString("newPassword").length() < 6) {
                    throw new Backend.Fail("INVALID_ARGUMENT", "كلمة المرور الجديدة قصيرة (٦ أحرف على الأقل).");
                }
                user.put("password", data.optString("newPassword"));
                return new JSONObject().put("changed", true);
            case "updateProfile":
                signedIn(user);
                user.put("name", data.optString("name", user.optString("name")));
                user.put("birthDate", data.optString("birthDate", user.optString("birthDate")));
                return Backend.publicProfile(user);
            case "acceptTerms":
                signedIn(user);
                user.put("termsVersion", data.optInt("version"));
                return Backend.publicProfile(user);
            case "deleteAccount":
                signedIn(user);
                if (!user.optString("password").equals(data.optString("password"))) {
                    throw new Backend.Fail("PERMISSION_DENIED", "كلمة المرور غير صحيحة.");
                }
                for (int i = 0; i < users.length(); i++) {
                    if (users.getJSONObject(i) == user) {
                        users.remove(i);
                    }
                }
                backend.tokens.values().removeIf(user.getString("uid")::equals);
                return new JSONObject().put("deleted", true);
            default:
                return null;
        }
    }

    static void signedIn(JSONObject user) throws Backend.Fail {
        if (user == null) {
            throw new Backend.Fail("UNAUTHENTICATED", "سجّل الدخول أولاً.");
        }
    }

    /** The first item whose field equals the value (case-insensitive), or null. */
    static JSONObject byField(JSONArray items, String field, String value) throws Exception {
        for (int i = 0; i < items.length(); i++) {
            if (!value.isEmpty() && value.equalsIgnoreCase(items.getJSONObject(i).optString(field))) {
                return items.getJSONObject(i);
            }
        }
        return null;
    }
}
