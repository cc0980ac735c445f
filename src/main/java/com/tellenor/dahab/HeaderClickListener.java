package com.tellenor.dahab;

import android.view.View;

/** The insights header's refresh button: a forced reload. */
public final class HeaderClickListener implements View.OnClickListener {
    public final int kind;
    public final DashboardStats stats;

    public HeaderClickListener(int kind, DashboardStats stats) {
        this.kind = kind;
        this.stats = stats;
    }

    @Override
    public final void onClick(View view) {
        stats.load(true);
    }
}
