package com.tellenor.dahab;

/** Where MainActivity.deliverResult hands a backend result. */
public interface ResultTarget {
}
