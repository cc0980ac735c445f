/*
 * Immutable text with a kind and a delay. A negative delay is stored as 0, so -50 becomes 0.
 */
package com.tellenor.dahab;

public final class TimedText {
    public final long delayMillis;

    public final int kind;

    public final String text;

    public TimedText(int kind, long delayMillis, String text) {
        this.text = text;
        this.delayMillis = Math.max(0L, delayMillis);
        this.kind = kind;
    }
}
