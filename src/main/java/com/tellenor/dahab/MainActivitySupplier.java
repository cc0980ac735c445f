/*
 * Lets one class act as the Callable for ten different MainActivity loaders, choosing among them
 * by an integer kind.
 */
package com.tellenor.dahab;

import java.util.concurrent.Callable;

/**
 * A Callable whose result comes from the MainActivity loader chosen by kind; kind 9 and any
 * unlisted kind use loadAppStatus.
 */
public final class MainActivitySupplier implements Callable {
    public final int kind;
    public final MainActivity activity;

    public MainActivitySupplier(final MainActivity activity, final int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final Object call() {
        // call() returns whatever the chosen loader returns, so the caller must cast the Object
        // according to the kind it picked.
        switch (kind) {
            case 0:
                return MainActivity.loadTips(activity);
            case 1:
                return MainActivity.loadProfile(activity);
            case 2:
                return MainActivity.loadHeaderAds(activity);
            case 3:
                return MainActivity.loadSocialLinks(activity);
            case 4:
                return MainActivity.loadAppTuning(activity);
            case 5:
                return MainActivity.loadMobileAppUrls(activity);
            case 6:
                return MainActivity.loadMapProviders(activity);
            case 7:
                return MainActivity.loadAppVersion(activity);
            case 8:
                return MainActivity.loadOwnerTeam(activity);
            default:
                return MainActivity.loadAppStatus(activity);
        }
    }
}
