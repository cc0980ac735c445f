package com.tellenor.dahab;

/** State of the owner access editor while a branch or POS account is edited. */
public final class AccessEditorState {
}
