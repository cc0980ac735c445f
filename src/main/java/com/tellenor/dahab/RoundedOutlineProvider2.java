/*
 * Clips a view to a rounded rectangle covering its current width and height. The corner radius is
 * activity.dp(14) for mode 0, dp(16) for mode 1 and dp(18) for any other mode, and the size is
 * read again on each call.
 */
package com.tellenor.dahab;

import android.graphics.Outline;
import android.view.View;
import android.view.ViewOutlineProvider;

public final class RoundedOutlineProvider2 extends ViewOutlineProvider {
    public final int mode;
    public final MainActivity activity;

    public RoundedOutlineProvider2(MainActivity activity, int i) {
        mode = i;
        this.activity = activity;
    }
    @Override
    public final void getOutline(View view, Outline outline) {
        switch (mode) {
            case 0: {
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), activity.dp(14));
                break;
            }
            case 1: {
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), activity.dp(16));
                break;
            }
            default: {
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), activity.dp(18));
                break;
            }
        }
    }
}
