package com.tellenor.dahab;

import java.util.concurrent.Callable;

/**
 * A Callable whose result comes from the MainActivity loader chosen by kind; kind 9 and any
 * unlisted kind use loadWorkspace2.
 */
public final class MainActivitySupplier implements Callable {
    public final int kind;
    public final MainActivity activity;

    public MainActivitySupplier(final MainActivity activity, final int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    /**
     * Returns whatever the selected loader returns, with no wrapping or checks.
     */
    @Override
    public final Object call() {
        switch (kind) {
            case 0:
                return MainActivity.loadWorkspaceItems2(activity);
            case 1:
                return MainActivity.invokeLoadWorkspace2(activity);
            case 2:
                return MainActivity.loadWorkspaceList2(activity);
            case 3:
                return MainActivity.loadWorkspaceItems(activity);
            case 4:
                return MainActivity.loadWorkspace3(activity);
            case 5:
                return MainActivity.invokeLoadWorkspaceResult(activity);
            case 6:
                return MainActivity.loadWorkspaceList(activity);
            case 7:
                return MainActivity.invokeLoadWorkspace3(activity);
            case 8:
                return MainActivity.loadOwnerData(activity);
            default:
                return MainActivity.loadWorkspace2(activity);
        }
    }
}
