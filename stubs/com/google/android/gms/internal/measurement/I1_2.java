// Stand-in for a Play services pair holder: two values and the kind of pair they form.
package com.google.android.gms.internal.measurement;

public final class I1_2 {
    public final Object first;
    public final int kind;
    public final Object second;

    public I1_2(Object first, int kind, Object second) {
        this.first = first;
        this.kind = kind;
        this.second = second;
    }
}
