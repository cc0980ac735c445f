/*
 * Mutable holder for two long values, both starting at zero.
 */
package com.tellenor.dahab;

public final class LongPair {
    public long firstValue;
    public long secondValue;
}
