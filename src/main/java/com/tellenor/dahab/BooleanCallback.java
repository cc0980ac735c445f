package com.tellenor.dahab;

/** Callback receiving a boolean result. */
public interface BooleanCallback {
    /**
     * Receives one boolean result.
     */
    void onResult(boolean value);
}
