// Part of the stand-in backend (see Backend.java): the callable functions of field reps, the field desk and the admin.
package backend;

import org.json.JSONObject;

final class StaffFunctions implements Backend.Functions {
    @Override
    public JSONObject call(Backend backend, String name, JSONObject data, JSONObject user) throws Exception {
        switch (name) {
            default:
                return null;
        }
    }
}
