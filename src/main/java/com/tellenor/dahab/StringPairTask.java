/*
 * Lets a key/value pair and a MainActivity be queued as a plain Runnable, so one of ten handlers
 * runs later with both strings bound. The mode fixed at construction decides which handler every
 * run of the instance reaches.
 */
package com.tellenor.dahab;

/**
 * Runnable that forwards a key/value pair to one MainActivity handler chosen by mode; any mode
 * above 8 falls through to copyToClipboard.
 */
public final class StringPairTask implements Runnable {
    public final int mode;
    public final String key;
    public final String value;
    public final MainActivity activity;

    /**
     * The third argument, called name, is stored as value and is always passed second to the
     * handler.
     */
    public StringPairTask(MainActivity activity, String key, String name, int n) {
        this.mode = n;
        this.activity = activity;
        this.key = key;
        this.value = name;
    }
    @Override
    public final void run() {
        // Each case makes exactly one static call with the activity, key and value, in that order.
        switch (mode) {
            case 0: {
                MainActivity.setTaggedText(activity, key, value);
                break;
            }
            case 1: {
                MainActivity.saveTextSetting(activity, key, value);
                break;
            }
            case 2: {
                MainActivity.showMessageDialog(activity, key, value);
                break;
            }
            case 3: {
                MainActivity.showCallOutcome(activity, key, value);
                break;
            }
            case 4: {
                MainActivity.keepStatusText(activity, key, value);
                break;
            }
            case 5: {
                MainActivity.addInfoRow(activity, key, value);
                break;
            }
            case 6: {
                MainActivity.restoreTaggedButton(activity, key, value);
                break;
            }
            case 7: {
                MainActivity.removeTaggedPlaceholder(activity, key, value);
                break;
            }
            case 8: {
                MainActivity.openInChooser(activity, key, value);
                break;
            }
            // Negative modes land here too, not only values above 8, so any unlisted mode copies
            // to the clipboard.
            default: {
                MainActivity.copyToClipboard(activity, key, value);
                break;
            }
        }
    }
}
