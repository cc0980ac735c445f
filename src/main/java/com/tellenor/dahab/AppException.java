package com.tellenor.dahab;

/** Checked exception carrying a message. */
public final class AppException extends Exception {
    /**
     * Checked, so callers must catch or declare it.
     */
    public AppException(String message) {
        super(message);
    }
}
