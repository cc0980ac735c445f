/*
 * Holds the token refresh time, which handleToken writes.
 */
package app.appcheck.impl;

public final class ExpiryHolder {
    public volatile long expiryTime;
}
