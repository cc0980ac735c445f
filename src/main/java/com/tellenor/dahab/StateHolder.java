package com.tellenor.dahab;

/** Draft state of the field desk composer; a sent message clears it. */
public final class StateHolder {
}
