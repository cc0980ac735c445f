package com.tellenor.dahab;

/** مستقبِل لقيمة صحيحة. */
public interface IntAction { void accept(int value); }
