package com.tellenor.dahab;

/** Asked between download steps: true while the work may go on. */
public interface CancelCheck {
    boolean getAsBoolean();
}
