// Part of the stand-in backend (see Backend.java): the callable functions of the business owner's and staff's screens.
package backend;

import org.json.JSONObject;

final class MerchantFunctions implements Backend.Functions {
    @Override
    public JSONObject call(Backend backend, String name, JSONObject data, JSONObject user) throws Exception {
        switch (name) {
            default:
                return null;
        }
    }
}
