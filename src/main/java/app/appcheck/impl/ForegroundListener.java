/*
 * Receives app foreground changes and ignores every one of them.
 */
package app.appcheck.impl;

import lifecycle.StateListener;

public final class ForegroundListener implements StateListener {
    @Override
    public final void onForegroundChanged(boolean foreground) {
    }
}
