/*
 * Groups a failure counter with a last-attempt time that starts at -1.
 */
package app.appcheck.impl;

import common.Clock;

public final class RetryState {
    public long failureCount = 0;
    public long lastAttemptTime = -1;
    public final Clock backoffLock = new Clock(4, false);
}
