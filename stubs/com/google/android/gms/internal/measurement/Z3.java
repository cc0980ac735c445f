// Stand-in for a measurement flag check run before the trigger flag is read; with no flag store
// here there is nothing to load.
package com.google.android.gms.internal.measurement;

public final class Z3 {
    private Z3() {
    }

    public static void a() {
    }
}
