/*
 * Every mode leads to the panel's reload, unless mode 0 skips it; the default mode also changes
 * the limit first.
 */
package com.tellenor.dahab;

/**
 * Triggers a MerchantLoyalty reload. Mode 0 skips it while loading, and modes 2 and above first
 * raise the limit to 300.
 */
public final class ReloadRunnable implements Runnable {
    public final int mode;
    public final MerchantLoyalty owner;

    public ReloadRunnable(MerchantLoyalty scheduleStatsPanel, int mode) {
        this.mode = mode;
        this.owner = scheduleStatsPanel;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                // Skipping while loading is true keeps a second request from starting while one is
                // already in flight.
                if (!((MerchantLoyalty) this.owner).loading) {
                    ((MerchantLoyalty) this.owner).reload();
                    return;
                }
                return;
            case 1:
                ((MerchantLoyalty) this.owner).reload();
                return;
            default:
                ((MerchantLoyalty) this.owner).limit = 300;
                ((MerchantLoyalty) this.owner).reload();
                return;
        }
    }
}
