package com.tellenor.dahab;

import java.util.Comparator;

import org.json.JSONObject;

/** Ordering rules used by sorts, distinguished by {@link #mode}. */
public final class RecordComparator implements Comparator {
    public final int mode;

    public RecordComparator(int mode) {
        this.mode = mode;
    }

    @Override
    public int compare(Object a, Object b) {
        switch (mode) {
            case 0: {
                BranchRule l = (BranchRule) a; BranchRule r = (BranchRule) b; return l.label.compareTo(r.label);
            }
            case 1: {
                // Arguments are swapped so newer createdAt values sort first, giving descending
                // time order.
                JSONObject a2 = (JSONObject) a; return Long.compare(RewardsUtils.readCreatedAt((JSONObject) b), RewardsUtils.readCreatedAt(a2));
            }
            case 2: {
                // Compares right to left, so larger totals come first.
                SettingsHolder l2 = (SettingsHolder) a; SettingsHolder r2 = (SettingsHolder) b; return Long.compare(r2.stats.total, l2.stats.total);
            }
            case 3: {
                JSONObject a3 = (JSONObject) a; return Long.compare(RewardsUtils.readCreatedAt((JSONObject) b), RewardsUtils.readCreatedAt(a3));
            }
            default: {
                // The default mode expects Long elements and sorts ascending; other types throw
                // ClassCastException.
                Long l3 = (Long) a; Long r3 = (Long) b; return Long.compare(l3, r3);
            }
        }
    }
}
