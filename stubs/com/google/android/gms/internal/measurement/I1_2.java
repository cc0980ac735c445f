// Stand-in for a Play services pair holder: two values and the kind of pair they form.
package com.google.android.gms.internal.measurement;

public final class I1_2 {
    public final Object j;
    public final int kind;
    public final Object k;

    public I1_2(Object j, int kind, Object k) {
        this.j = j;
        this.kind = kind;
        this.k = k;
    }
}
