/*
 * Comparator over JSONObject items whose kind picks the MainActivity ordering: distance, name,
 * newest first or notification order. The second field holds a MainActivity for kinds 0 to 3 but a
 * String for any other kind.
 */
package com.tellenor.dahab;

import org.json.JSONObject;

public final class DistanceComparator implements java.util.Comparator {
    public final int kind;
    public final Object activity;

    public DistanceComparator(final int kind, final Object activity) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final int compare(Object a, Object b) {
        switch (kind) {
            case 0:
                return MainActivity.compareByDistance((MainActivity) activity, (JSONObject) a, (JSONObject) b);
            case 1:
                return MainActivity.compareByName((MainActivity) activity, (JSONObject) a, (JSONObject) b);
            case 2:
                return MainActivity.compareNewestFirst((MainActivity) activity, (JSONObject) a, (JSONObject) b);
            case 3:
                return MainActivity.compareNotifications((MainActivity) activity, (JSONObject) a, (JSONObject) b);
            default:
                // Any kind other than 0 to 3 casts the stored object to String, so it must have
                // been constructed with one.
                return MainActivity.forwardRenderNearbyMerchants((String) activity, (JSONObject) a, (JSONObject) b);
        }
    }
}
