/*
 * A click handler for one item in a set of choices; it reports the item's index through the
 * IntAction unless that index is already selected.
 */
package com.tellenor.dahab;

import android.view.View;

public final class SelectionClickListener implements View.OnClickListener {
    public final int index;
    public final int selected;
    public final IntAction callback;

    public SelectionClickListener(int index, int selected, IntAction intAction) {
        this.index = index;
        this.selected = selected;
        this.callback = intAction;
    }

    @Override
    public final void onClick(View view) {
        int i = this.index;
        // Tapping the current choice, for example index 2 when selected is 2, does nothing: no
        // vibration and no callback.
        if (i == this.selected) {
            return;
        }
        RewardsUtils.vibrateTap(view);
        this.callback.accept(i);
    }
}
