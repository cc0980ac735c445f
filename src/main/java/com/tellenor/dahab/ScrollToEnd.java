/*
 * A Runnable that scrolls a ScrollView. Mode 0 scrolls fully down itself, mode 1 calls
 * invokeSupportScrollToEnd, and any other mode calls scrollTicketPageToEnd.
 */
package com.tellenor.dahab;

import android.view.View;
import android.widget.ScrollView;

public final class ScrollToEnd implements Runnable {
    public final int mode;
    public final ScrollView scrollView;

    public ScrollToEnd(ScrollView scrollView, int mode) {
        this.mode = mode;
        this.scrollView = scrollView;
    }

    @Override
    public final void run() {
        switch (mode) {
        case 0:
            scrollView.fullScroll(View.FOCUS_DOWN);
            return;
        case 1:
            MainActivity.invokeSupportScrollToEnd(scrollView);
            return;
        default:
            MainActivity.scrollTicketPageToEnd(scrollView);
        }
    }
}
