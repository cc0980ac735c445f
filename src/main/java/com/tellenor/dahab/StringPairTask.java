package com.tellenor.dahab;

/**
 * Runnable that forwards a key/value pair to one MainActivity handler chosen by mode; any mode
 * above 8 falls through to consumePairResult.
 */
public final class StringPairTask implements Runnable {
    public final int mode;
    public final String key;
    public final String value;
    public final MainActivity activity;

    public StringPairTask(MainActivity activity, String key, String name, int n) {
        this.mode = n;
        this.activity = activity;
        this.key = key;
        this.value = name;
    }
    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                MainActivity.deliverPairResult(activity, key, value);
                break;
            }
            case 1: {
                MainActivity.applyPairResult(activity, key, value);
                break;
            }
            case 2: {
                MainActivity.showPairResult(activity, key, value);
                break;
            }
            case 3: {
                MainActivity.handlePairResult(activity, key, value);
                break;
            }
            case 4: {
                MainActivity.processPairResult(activity, key, value);
                break;
            }
            case 5: {
                MainActivity.renderPairResult(activity, key, value);
                break;
            }
            case 6: {
                MainActivity.completePairTask(activity, key, value);
                break;
            }
            case 7: {
                MainActivity.finishPairTask(activity, key, value);
                break;
            }
            case 8: {
                MainActivity.postPairResult(activity, key, value);
                break;
            }
            default: {
                MainActivity.consumePairResult(activity, key, value);
                break;
            }
        }
    }
}
