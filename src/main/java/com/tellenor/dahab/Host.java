package com.tellenor.dahab;

/**
 * Marker type for controller hosts; callers cast it to ActivityBridge.
 */
public interface Host {}
