/*
 * Adapts the platform's back-invoked callback to the activity, so predictive back gestures run the
 * same handling as onBackPressed.
 */
package com.tellenor.dahab;

import android.window.OnBackInvokedCallback;

/** Android 13+ predictive back callback routing to {@link MainActivity#onBackPressed}. */
public final class BackPressCallback implements OnBackInvokedCallback {
    public final MainActivity activity;

    public BackPressCallback(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onBackInvoked() {
        activity.onBackPressed();
    }
}
