// Part of the stand-in backend (see Backend.java): the callable functions of the app shell (version check, links, the dashboard loads).
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

final class ShellFunctions implements Backend.Functions {
    @Override
    public JSONObject call(Backend backend, String name, JSONObject data, JSONObject user) throws Exception {
        JSONObject shell = backend.db.getJSONObject("shell");
        switch (name) {
            case "appStatus":
                return new JSONObject().put("ok", true).put("serverTime", System.currentTimeMillis())
                        .put("notice", shell.optString("notice"));
            case "appVersion":
            case "mobileAppUrls":
            case "appTuning":
                return shell.getJSONObject(name);
            case "socialLinks":
            case "mapProviders":
                return new JSONObject().put("items", shell.getJSONArray(name));
            case "didYouKnowTips":
                return new JSONObject().put("items", forRole(shell.getJSONArray("tips"), user, "text"));
            case "headerAds":
                return new JSONObject().put("items", forRole(shell.getJSONArray("ads"), user, null));
            case "myProfile":
                return Backend.publicProfile(signedIn(user));
            case "appFeedback":
                return feedback(backend, data, user);
            default:
                return null;
        }
    }

    private static JSONObject signedIn(JSONObject user) throws Backend.Fail {
        if (user == null) {
            throw new Backend.Fail("UNAUTHENTICATED", "سجّل الدخول أولاً.");
        }
        return user;
    }

    /** The entries meant for the user's role (or for everyone); with a field name, only that field. */
    private static JSONArray forRole(JSONArray entries, JSONObject user, String field) throws Exception {
        String role = user == null ? "guest" : user.optString("role");
        JSONArray out = new JSONArray();
        for (int i = 0; i < entries.length(); i++) {
            JSONObject entry = entries.getJSONObject(i);
            JSONArray roles = entry.optJSONArray("roles");
            boolean forUser = roles == null;
            for (int j = 0; roles != null && j < roles.length(); j++) {
                forUser |= role.equals(roles.optString(j));
            }
            if (forUser) {
                out.put(field == null ? entry : entry.get(field));
            }
        }
        return out;
    }

    private static JSONObject feedback(Backend backend, JSONObject data, JSONObject user) throws Exception {
        String text = data.optString("text").trim();
        if (text.isEmpty()) {
            throw new Backend.Fail("INVALID_ARGUMENT", "اكتب اقتراحك أولاً.");
        }
        JSONArray all = backend.db.optJSONArray("feedback");
        if (all == null) {
            all = new JSONArray();
            backend.db.put("feedback", all);
        }
        String id = "fb-" + (all.length() + 1);
        all.put(new JSONObject().put("id", id).put("uid", user == null ? JSONObject.NULL : user.optString("uid"))
                .put("topic", data.optString("topic", "general")).put("note", data.optString("note"))
                .put("text", text).put("createdAt", System.currentTimeMillis()));
        return new JSONObject().put("id", id);
    }
}
