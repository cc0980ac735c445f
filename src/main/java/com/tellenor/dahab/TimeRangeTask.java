/*
 * An Action that carries a from/to string pair and a long array for a MainActivity range report:
 * mode 0 goes to loadMerchantRangeReport, and any other mode to showRangeReportTotals.
 */
package com.tellenor.dahab;

public final class TimeRangeTask implements Action {
    public final int mode;
    public final MainActivity activity;
    public final String from;
    public final String to;
    public final long[] values;

    /**
     * Both bounds and the array are passed unchanged, in this order, to whichever method runs.
     */
    public TimeRangeTask(MainActivity mainActivity, String from, String to, long[] values, int mode) {
        this.mode = mode;
        this.activity = mainActivity;
        this.from = from;
        this.to = to;
        this.values = values;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                MainActivity.loadMerchantRangeReport(this.activity, this.from, this.to, this.values);
                return;
            default:
                MainActivity.showRangeReportTotals(this.activity, this.from, this.to, this.values);
                return;
        }
    }
}
