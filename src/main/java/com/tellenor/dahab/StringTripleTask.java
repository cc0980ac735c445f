package com.tellenor.dahab;

/**
 * Passes three strings to MainActivity; mode 0 opens the field-rep password dialog, any other mode
 * applies the text.
 */
public final class StringTripleTask implements Runnable{
    public final int mode;
    public final MainActivity activity;
    public final String first;
    public final String second;
    public final String third;

    public StringTripleTask(MainActivity mainActivity, String first, String second, String third, int mode) {        this.mode = mode;
        this.activity = mainActivity;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                MainActivity.runFieldRepPasswordDialog(this.activity, this.first, this.second, this.third);
                return;
            default:
                MainActivity.applyTextTriple(this.activity, this.first, this.second, this.third);
                return;
        }
    }
}
