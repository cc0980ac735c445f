/*
 * Carries one of five jobs for the merchant screens, picked by mode, in four untyped slots that
 * each case casts back to its own types. Mode 1 fetches merchant insights for a range off the UI
 * thread and posts the answer to the UI thread as a mode 2 task, or posts the error text as a
 * BackgroundTask. Mode 4 does the same for a page of transactions through ViewRunnable. Modes 2
 * and 3 and the default case apply results on the UI thread and check the owner's request
 * counters, so a late answer for a superseded request is cached or dropped but never drawn.
 */
package tasks;

import com.tellenor.dahab.BackgroundTask;
import com.tellenor.dahab.DashboardStats;
import com.tellenor.dahab.MainActivity;
import com.tellenor.dahab.MerchantLoyalty;
import com.tellenor.dahab.TransactionLog;
import com.tellenor.dahab.ViewRunnable;

import org.json.JSONObject;

/**
 * Loads for the merchant screens; the meaning of first through fourth depends on mode. Modes 1
 * and 4 run on the executor, the others on the UI thread.
 */
public final class LoadTask implements Runnable {
    /**
     * Picks the case in run: 1 through 4 have their own cases, and any other value falls to the
     * loyalty update.
     */
    public final int mode;
    /**
     * Each case casts these slots to its own types. A wrong type for the mode fails in run with
     * ClassCastException, and a null in a slot that is unboxed to int fails with
     * NullPointerException.
     */
    public final Object first;
    public final Object second;
    public final Object third;
    public final Object fourth;

    /**
     * Takes mode last, unlike the field order, so a call reads as the four slots and then the
     * case, e.g. new LoadTask(stats, range, result, seq, 2).
     */
    public LoadTask(Object first, Object second, Object third, Object fourth, int mode) {
        this.mode = mode;
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 1: {
                DashboardStats stats = (DashboardStats) first;
                String range = (String) second;
                MainActivity activity = (MainActivity) third;
                // The sequence number goes unchanged into the mode 2 task or the error task, so
                // the UI side can tell whether this answer is still the latest one.
                int seq = (Integer) fourth;
                try {
                    JSONObject result = activity.callableResult(activity.callFunction("merchantInsights",
                            new JSONObject().put("range", range)));
                    // The answer is handled back on the UI thread because handling it touches the
                    // stats view; this thread only fetches.
                    activity.runOnUiThread(new LoadTask(stats, range, result, seq, 2));
                } catch (Exception e) {
                    // A null exception message is passed on as empty text, so friendlyError always
                    // gets a string.
                    String message = activity.friendlyError(e.getMessage() == null ? "" : e.getMessage());
                    activity.runOnUiThread(new BackgroundTask(stats, seq, range, activity, message, 1));
                }
                return;
            }
            case 2: {
                DashboardStats stats = (DashboardStats) first;
                String range = (String) second;
                // The figures are cached for their range either way; only the latest request of
                // the range still shown is drawn.
                stats.payloadCache.put(range, third);
                stats.fetchTimes.put(range, System.currentTimeMillis());
                // All three must hold. For example, answers to requests 3 and 4 of one range both
                // reach the cache, but when requestSeq is 4 only request 4 is drawn. With a null
                // container nothing is drawn.
                if ((Integer) fourth == stats.requestSeq && range.equals(stats.selectedRange) && stats.container != null) {
                    stats.render((JSONObject) third, false);
                }
                return;
            }
            case 3: {
                TransactionLog log = (TransactionLog) first;
                String key = (String) fourth;
                // A failure for an older request or range is dropped, as BackgroundTask 3 drops
                // its results.
                if ((Integer) second != log.requestId || log.data != third || log.listContainer == null) return;
                // The pending marker is cleared only when it names this request's filter, so a
                // newer pending filter stays in place.
                if (key.equals(log.pendingFilter)) log.pendingFilter = null;
                log.loadFailed = true;
                // loadFailed is set even while another filter is on screen, but only a failure of
                // the selected filter redraws.
                if (key.equals(log.selectedFilter)) log.renderContent();
                return;
            }
            case 4: {
                TransactionLog log = (TransactionLog) first;
                long[] range = (long[]) second;
                MainActivity activity = (MainActivity) third;
                int id = (Integer) fourth;
                try {
                    // The request spans range[0] to range[1] in milliseconds, caps the rows at the
                    // log's page size and asks for top-ups as well.
                    JSONObject request = new JSONObject()
                            .put("fromMillis", range[0])
                            .put("toMillis", range[1])
                            .put("limit", log.pageSize)
                            .put("includeTopups", true);
                    String merchantKey = (String) log.parent.first;
                    // A null or empty merchant key is left out of the request rather than sent
                    // blank.
                    if (merchantKey != null && !merchantKey.isEmpty()) request.put("merchantKey", merchantKey);
                    JSONObject result = activity.callableResult(activity.callFunction("merchantTransactions", request));
                    // ViewRunnable mode 2 carries the answer and mode 3 carries the error text;
                    // both are tagged with this request's id.
                    activity.runOnUiThread(new ViewRunnable(id, 2, log, result));
                } catch (Exception e) {
                    activity.runOnUiThread(new ViewRunnable(id, 3, log,
                            activity.friendlyError(e.getMessage() == null ? "" : e.getMessage())));
                }
                return;
            }
            default: {
                MerchantLoyalty loyalty = (MerchantLoyalty) first;
                JSONObject result = (JSONObject) third;
                // Only the latest reload is applied; a failure keeps the earlier figures under the
                // error text.
                if ((Integer) second != loyalty.requestId) return;
                // Loading ends on success and on failure alike, before render, so render always
                // sees the finished state.
                loyalty.loading = false;
                if (result != null) {
                    loyalty.stats = result;
                    loyalty.lastUpdate = System.currentTimeMillis();
                    loyalty.error = "";
                } else {
                    // The fourth slot is read only on failure, where it holds the error text.
                    loyalty.error = (String) fourth;
                }
                loyalty.render();
                return;
            }
        }
    }
}
