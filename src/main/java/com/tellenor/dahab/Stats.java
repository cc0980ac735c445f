package com.tellenor.dahab;

public final class Stats {
    /**
     * Every field starts at zero. Their meaning comes from whoever fills them.
     */
    public int size, count;
    public double ratio;
    public long elapsedMillis, startMillis, endMillis, lastMillis;
    /** Sort key for branch lists, larger first. */
    public long total;
}
