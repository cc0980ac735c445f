package com.tellenor.dahab;

// Two Runnables dispatched on a mode flag (shared field layout):
// 0 → values[0] = value; otherwise values[0] toggles between value and "".
// Both then run callbacks[0].
public final class StringArrayRunnable implements Runnable {
    public final int mode;
    public final String[] values;
    public final String value;
    public final Runnable[] callbacks;

    public StringArrayRunnable(String[] values, String value, Runnable[] callbacks, int mode) {
        this.mode = mode;
        this.values = values;
        this.value = value;
        this.callbacks = callbacks;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0: {
                String v = value;
                values[0] = v;
                // Both modes expect a non-null callback in slot 0 and run it after the change.
                callbacks[0].run();
                return;
            }
            default: {
                String v = value;
                // Selecting the current value again clears it to empty; any other value replaces
                // it.
                values[0] = v.equals(values[0]) ? "" : v;
                callbacks[0].run();
                return;
            }
        }
    }
}
