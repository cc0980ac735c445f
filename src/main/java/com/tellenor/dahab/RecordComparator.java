/*
 * Raw Comparator whose ordering rule is chosen by mode, with each element cast to the type its
 * rule expects. Mode 0 orders BranchRule labels by String order. Modes 1 and 3 put newer JSON
 * records first, mode 2 puts the largest stats total first, and any other mode sorts Long values
 * ascending.
 */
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
                return ((BranchRule) a).label.compareTo(((BranchRule) b).label);
            }
            case 1: {
                // b is compared before a to reverse the order. With created times a=100 and b=200,
                // the result is positive, so the record with 200 sorts first.
                return Long.compare(RewardsUtils.readCreatedAt((JSONObject) b), RewardsUtils.readCreatedAt((JSONObject) a));
            }
            case 2: {
                return Long.compare(((SettingsHolder) b).stats.total, ((SettingsHolder) a).stats.total);
            }
            case 3: {
                return Long.compare(RewardsUtils.readCreatedAt((JSONObject) b), RewardsUtils.readCreatedAt((JSONObject) a));
            }
            default: {
                return Long.compare((Long) a, (Long) b);
            }
        }
    }
}
