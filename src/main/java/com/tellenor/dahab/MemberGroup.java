package com.tellenor.dahab;

/** Formats a team member entry in the owner entry form. */
public final class MemberGroup {
}
