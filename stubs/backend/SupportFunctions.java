// Part of the stand-in backend (see Backend.java): the callable functions of support, media and push.
package backend;

import org.json.JSONObject;

final class SupportFunctions implements Backend.Functions {
    @Override
    public JSONObject call(Backend backend, String name, JSONObject data, JSONObject user) throws Exception {
        switch (name) {
            default:
                return null;
        }
    }
}
