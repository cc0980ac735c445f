package com.tellenor.dahab;

/** A support conversation handed between the support screens. */
public final class Conversation {
}
