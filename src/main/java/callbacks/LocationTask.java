package callbacks;

import android.location.Location;
import android.widget.LinearLayout;

import com.tellenor.dahab.DashboardStats;
import com.tellenor.dahab.IntAction;
import com.tellenor.dahab.LocationCallback;
import com.tellenor.dahab.TransactionLog;
import com.tellenor.dahab.VisitSaveTask;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Callback whose action is chosen by {@code mode}: 6 and 8 are read by ScheduledDateListener, 7
 * receives a location, 14 and 15 are segment selections.
 */
public final class LocationTask implements IntAction, LocationCallback {
    public final int mode;
    public final Object owner;
    public final Object payload;

    public LocationTask(Object owner, Object payload, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.payload = payload;
    }

    public LocationTask(Object payload, int mode, Object owner) {
        this.mode = mode;
        this.owner = owner;
        this.payload = payload;
    }

    @Override
    public final void accept(int index) {
        switch (mode) {
            case 14: {
                DashboardStats stats = (DashboardStats) payload;
                String range = DashboardStats.RANGE_KEYS[index];
                // Reselecting the shown range keeps the figures; a new range shows its cache at
                // once and fetches only if that cache is stale.
                if (!range.equals(stats.selectedRange)) {
                    stats.selectedRange = range;
                    stats.load(false);
                }
                return;
            }
            default: {
                TransactionLog log = (TransactionLog) payload;
                String filter = (String) ((ArrayList) owner).get(index);
                // Same reset as the filter chips: paging back to 100 and the failure flag cleared.
                if (!filter.equals(log.selectedFilter)) {
                    log.selectedFilter = filter;
                    log.pageSize = 100;
                    log.loadFailed = false;
                    log.renderContent();
                    log.loadCurrentFilter();
                }
                return;
            }
        }
    }

    /** Mode 7: the visit is saved with the location when one was found, and without it otherwise. */
    @Override
    public final void onLocation(Location location, String provider) {
        JSONObject visit = (JSONObject) payload;
        if (location != null) {
            try {
                visit.put("lat", location.getLatitude()).put("lng", location.getLongitude());
            } catch (Exception ignored) {
            }
        }
        ((VisitSaveTask) owner).run();
    }
}
