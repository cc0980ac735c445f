package com.tellenor.dahab;

/** A record shown by MainActivity.showRecord. */
public final class Record {
}
