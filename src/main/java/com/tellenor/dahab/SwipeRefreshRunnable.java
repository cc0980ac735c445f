/*
 * Deferred swipe-to-refresh step for MainActivity: id 0 calls startSwipeRefresh, and id 1 or any
 * other id calls reloadForSwipeRefresh, each with the activity and the SwipeRefreshLayout given at
 * construction.
 */
package com.tellenor.dahab;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public final class SwipeRefreshRunnable implements Runnable
{
    public final int id;
    public final MainActivity activity;
    public final SwipeRefreshLayout layout;

    public SwipeRefreshRunnable(MainActivity activity, SwipeRefreshLayout layout, int id)
    {
        this.id = id;
        this.activity = activity;
        this.layout = layout;
    }

    @Override
    public final void run()
    {
        switch (this.id)
        {
            case 0:
                MainActivity.startSwipeRefresh(this.activity, this.layout);
                break;
            case 1:
            default:
                MainActivity.reloadForSwipeRefresh(this.activity, this.layout);
        }
    }
}
