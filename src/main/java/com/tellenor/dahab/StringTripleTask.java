package com.tellenor.dahab;

/**
 * Passes three strings to MainActivity; mode 0 ends a field rep's sign-in or password change, any
 * other mode adds a notice card.
 */
public final class StringTripleTask implements Runnable {
    public final int mode;
    public final MainActivity activity;
    public final String first;
    public final String second;
    public final String third;

    public StringTripleTask(MainActivity mainActivity, String first, String second, String third, int mode) {
        this.mode = mode;
        this.activity = mainActivity;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                MainActivity.onFieldRepAuthResult(this.activity, this.first, this.second, this.third);
                return;
            default:
                MainActivity.addNoticeCard(this.activity, this.first, this.second, this.third);
                return;
        }
    }
}
