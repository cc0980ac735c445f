/*
 * A deferred action that passes the captured list to MainActivity.loadBranchRules for the captured
 * activity when run.
 */
package com.tellenor.dahab;

import java.util.ArrayList;

public final class BranchesLoadTask implements Action {
    public final MainActivity activity;

    public final ArrayList list;

    public BranchesLoadTask(MainActivity activity, ArrayList list) {
        this.activity = activity;
        this.list = list;
    }

    @Override
    public void run() {
        MainActivity.loadBranchRules(this.activity, this.list);
    }
}
