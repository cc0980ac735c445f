package com.tellenor.dahab;

/** The admin confirmation that goes with an account status change. */
public final class AccountStatusConfirm {
}
