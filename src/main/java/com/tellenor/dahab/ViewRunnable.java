/*
 * A UI-thread Runnable whose target, extra and int value are cast according to mode. The modes
 * cover a window height cap, a layout pair update, the success or failure result of a
 * TransactionLog load, and delivery to an Observer's callback.
 */
package com.tellenor.dahab;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import android.view.Window;
import android.widget.LinearLayout;

import events.Observer;

import org.json.JSONObject;

public final class ViewRunnable implements Runnable {
    public final int mode;
    public final Object target;
    /**
     * Holds the pixel cap in mode 0, an int passed through in mode 1, the request id in modes 2
     * and 3, and the first argument to deliver in the default mode.
     */
    public final int value;
    public final Object extra;

    public ViewRunnable(int value, int mode, Object target, Object extra) {
        this.mode = mode;
        this.target = target;
        this.value = value;
        this.extra = extra;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                LinearLayout linearLayout = (LinearLayout) this.target;
                Window window = (Window) this.extra;
                // Mode 0 caps the window height at value pixels only when the content is taller.
                if (linearLayout.getHeight() > this.value) {
                    window.setLayout(MATCH_PARENT, this.value);
                    return;
                }
                return;
            case 1:
                MainActivity.updateLayoutPair((LinearLayout) this.target, this.value, (LinearLayout) this.extra);
                return;
            case 2:
                TransactionLog transactionLog = (TransactionLog) this.target;
                JSONObject result = (JSONObject) this.extra;
                // A result is applied only if it belongs to the newest request and the list is
                // still built; for example, a reply for request 7 that arrives after request 8
                // began is dropped.
                int latestRequest = transactionLog.requestId;
                if (this.value == latestRequest && transactionLog.listContainer != null) {
                    transactionLog.loading = false;
                    transactionLog.data = result;
                    // New data drops any extra loaded rows and resets paging to 100 before
                    // rendering.
                    transactionLog.extraTransactions.clear();
                    transactionLog.pageSize = 100;
                    // A selected "other" or "topup" filter that has no rows in the new data falls
                    // back to "all".
                    if (("other".equals(transactionLog.selectedFilter) || "topup".equals(transactionLog.selectedFilter)) && transactionLog.countOf(transactionLog.selectedFilter) <= 0) {
                        transactionLog.selectedFilter = "all";
                    }
                    transactionLog.renderContent();
                    // The new data is rendered first, and then the current filter loads.
                    transactionLog.loadCurrentFilter();
                    return;
                }
                return;
            case 3:
                TransactionLog failedLog = (TransactionLog) this.target;
                String message = (String) this.extra;
                int latestRequestId = failedLog.requestId;
                // Uses the same staleness check as mode 2, so a stale failure cannot overwrite a
                // newer load.
                if (this.value == latestRequestId && failedLog.listContainer != null) {
                    failedLog.loading = false;
                    // A null or blank message is replaced by the default load-failed text.
                    failedLog.error = (message == null || message.trim().isEmpty())
                            ? "تعذّر تحميل سجل العمليات. يُرجى المحاولة مجدداً."
                            : message;
                    failedLog.renderContent();
                    return;
                }
                return;
            default:
                Observer observer = (Observer) this.target;
                Object payload = this.extra;
                // Forwards value and payload unchanged to the observer's callback.
                observer.callback.deliver(this.value, payload);
                return;
        }
    }
}
