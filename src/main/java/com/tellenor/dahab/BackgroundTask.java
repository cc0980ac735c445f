/*
 * Runs one of several deferred jobs chosen by kind, using four untyped slots and an int token
 * whose meaning each kind sets. Kinds 0, 1 and 3 update views, but first compare token with a
 * current request number held by their owner and stop when it differs, so a late reply cannot
 * overwrite newer state. Kind 2 calls the remote merchantTransactions function and posts a kind 3
 * task with the same token through runOnUiThread, or posts a LoadTask if anything throws. The
 * image kind fills ImageLoader's bitmap cache and then posts a completion callback.
 */
package com.tellenor.dahab;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

import tasks.LoadTask;

public final class BackgroundTask implements Runnable {

    public final int kind;
    public final Object first;
    public final Object second;
    public final Object third;
    public final Object fourth;
    /**
     * In kinds 0 to 3 this is a request number checked for staleness; in the image kind it carries
     * the pixel size.
     */
    public final int token;

    public BackgroundTask(Object first, int token, Object second, Object third, Object fourth, int kind) {
        this.kind = kind;
        this.first = first;
        this.token = token;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
    }

    @Override
    public final void run() {
        switch (kind) {
        case 0: {
                int[] tokenRef = (int[]) first;
                Dialog dialog = (Dialog) second;
                JSONArray cached = (JSONArray) third;
                TextView tag = (TextView) fourth;
                // tokenRef is a one-element array shared with the caller, so this reads its
                // current value. A mismatch or a dismissed dialog means the result is obsolete and
                // nothing is touched.
                if (token != tokenRef[0] || !dialog.isShowing()) return;
                // A missing or empty visit history hides the tag instead of showing blank text.
                if (cached == null || cached.length() == 0) { tag.setVisibility(View.GONE); return; }
                StringBuilder sb = new StringBuilder();
                // At most three visits are shown; with five cached entries only indices 0 to 2 are
                // read. Null entries are skipped but still use up one of the three slots.
                for (int i = 0, n = Math.min(3, cached.length()); i < n; i++) {
                    JSONObject visit = cached.optJSONObject(i);
                    if (visit == null) continue;
                    String repName = visit.optString("repName", "").trim();
                    String area = visit.optString("area", "").trim();
                    String visitNote = visit.optString("note", "").trim();
                    // A newline goes before every visit except the first.
                    if (sb.length() > 0) sb.append("\n");
                    // An empty repName falls back to a generic team wording. The area clause is
                    // added only when area is non-empty, and the relative day text comes from
                    // atMillis.
                    sb.append("زارها من قبل ").append(repName.isEmpty() ? "أحد الفريق" : repName)
                            .append(" (").append(FieldRepController.relativeDaysAgo(visit.optLong("atMillis"))).append(")")
                            .append(area.isEmpty() ? "" : " في " + area)
                            .append(": ");
                    String outcome = visit.optString("outcome", "");
                    String outcomeLabel = "زيارة لاحقة";
                    String[][] outcomes = FieldRepController.visitOutcomeLabels;
                    // Only the first three rows of visitOutcomeLabels are searched; an unknown outcome
                    // keeps the fallback label.
                    for (int j = 0; j < 3; j++) {
                        if (outcomes[j][0].equals(outcome)) {
                            outcomeLabel = outcomes[j][1];
                            break;
                        }
                    }
                    sb.append(outcomeLabel)
                            .append(visitNote.isEmpty() ? "" : "، " + visitNote);
                }
                tag.setText(sb.toString());
                // If all three read entries were null, sb stays empty and the tag is hidden.
                tag.setVisibility(sb.length() > 0 ? View.VISIBLE : View.GONE);
                return;
            }
        case 1: {
                DashboardStats self = (DashboardStats) first;
                String endKey = (String) second;
                Activity act = (Activity) third;
                String errorMessage = (String) fourth;
                // A request number that no longer matches, or a container that is gone, means this
                // error belongs to an outdated load.
                if (token != self.requestSeq || self.container == null) return;
                // When a payload is already cached for endKey, the visible content is kept and
                // only a snackbar reports the error. Otherwise the container is replaced by an
                // empty state whose retry button runs CallbackRunnable kind 1.
                if (self.payloadCache.get(endKey) != null) UiFactory.showSnackbar(act, errorMessage, true);
                else {
                    self.container.removeAllViews();
                    self.container.addView(UiFactory.createEmptyState(act, "warning",
                            "تعذّر التحميل", errorMessage, "إعادة المحاولة",
                            new CallbackRunnable(self, 1)));
                }
                return;
            }
        case 2: {
                TransactionLog self = (TransactionLog) first;
                JSONObject rangeSnapshot = (JSONObject) second;
                String key = (String) third;
                Activity activity = (Activity) fourth;
                // The request id is captured so the follow-up task can be matched against
                // TransactionLog.requestId.
                int rid = token;
                try {
                    com.google.android.gms.internal.measurement.I1_2 host = self.parent;
                    // The request asks for up to 1000 transactions of this kind inside the
                    // snapshot's fromMillis to toMillis range, including top-ups.
                    JSONObject request = new JSONObject()
                            .put("fromMillis", rangeSnapshot.optLong("fromMillis"))
                            .put("toMillis", rangeSnapshot.optLong("toMillis"))
                            .put("limit", 1000)
                            .put("kind", key)
                            .put("includeTopups", true);
                    String merchantKey = (String) host.first;
                    // merchantKey is sent only when non-empty; host.first must not be null or isEmpty
                    // throws inside the try and the failure path runs.
                    if (!merchantKey.isEmpty()) request.put("merchantKey", merchantKey);
                    MainActivity main = (MainActivity) host.second;
                    JSONObject response = main.callableResult(main.callFunction("merchantTransactions", request));
                    // The same rid and the same snapshot object are passed on, so case 3 can tell
                    // whether the range or request changed in the meantime.
                    activity.runOnUiThread(new BackgroundTask(self, rid, rangeSnapshot, key, response, 3));
                } catch (Exception ignored) {
                    // Any exception, including a failed cast or a failing remote call, posts
                    // LoadTask kind 3 with the same id instead of a result.
                    activity.runOnUiThread(new LoadTask(self, rid, rangeSnapshot, key, 3));
                }
                return;
            }
        case 3: {
                TransactionLog self = (TransactionLog) first;
                JSONObject rangeSnapshot = (JSONObject) second;
                String key = (String) third;
                JSONObject response = (JSONObject) fourth;
                // data is compared by reference, not content. Once the range is replaced
                // (TimestampDateListener sets data to null), replies for the old snapshot are
                // dropped.
                if (token != self.requestId || self.data != rangeSnapshot || self.listContainer == null) return;
                // pendingFilter is cleared only when it names this key, so a different pending
                // filter is left alone.
                if (key.equals(self.pendingFilter)) self.pendingFilter = null;
                JSONArray tx = response.optJSONArray("transactions");
                // A missing transactions array is stored as empty, so the key still counts as
                // loaded.
                self.extraTransactions.put(key, tx == null ? new JSONArray() : tx);
                // The result is always stored, but it is rendered only if this filter is still the
                // selected one.
                if (key.equals(self.selectedFilter)) self.renderContent();
                return;
            }
        default: {
                String key = (String) first;
                String path = (String) second;
                int px = token;
                Activity activity = (Activity) third;
                Runnable done = (Runnable) fourth;
                try {
                    // The download is skipped when the key is already cached. A null bitmap or an
                    // exception leaves the cache unchanged.
                    if (ImageLoader.bitmapCache.get(key) == null) {
                        Bitmap bmp = ImageLoader.downloadBitmap(px, path);
                        if (bmp != null) ImageLoader.bitmapCache.put(key, bmp);
                    }
                } catch (Exception ignored) {
                }
                // done runs even after a failed download, unless the activity is finishing.
                if (!activity.isFinishing()) activity.runOnUiThread(done);
                return;
            }
        }
    }

    /**
     * Builds the kind 2 transaction fetch; token is the request id that the kind 3 follow-up
     * checks.
     */
    public BackgroundTask(TransactionLog self, JSONObject rangeSnapshot, String key, Activity activity, int token) {
        kind = 2;
        this.first = self;
        this.second = rangeSnapshot;
        this.third = key;
        this.fourth = activity;
        this.token = token;
    }

    /**
     * Builds the kind 0 visit-history task; id is compared against idRef[0] when the task runs.
     */
    public BackgroundTask(int id, int[] idRef, Dialog dialog, JSONArray rawTx, TextView tag) {
        kind = 0;
        this.token = id;
        this.first = idRef;
        this.second = dialog;
        this.third = rawTx;
        this.fourth = tag;
    }

    /**
     * Builds the image-decode task; px travels in token and is the size passed to downloadBitmap.
     * Kind 4 falls through to default.
     */
    public BackgroundTask(String key, String path, int px, Activity activity, Runnable done) {
        kind = 4;
        this.first = key;
        this.second = path;
        this.token = px;
        this.third = activity;
        this.fourth = done;
    }

}
