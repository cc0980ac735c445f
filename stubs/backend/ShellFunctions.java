// Part of the stand-in backend (see Backend.java): the callable functions of the app shell (version check, links, the dashboard loads).
package backend;

import org.json.JSONObject;

final class ShellFunctions implements Backend.Functions {
    @Override
    public JSONObject call(Backend backend, String name, JSONObject data, JSONObject user) throws Exception {
        switch (name) {
            default:
                return null;
        }
    }
}
