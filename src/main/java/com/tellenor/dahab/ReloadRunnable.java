package com.tellenor.dahab;

/**
 * Triggers a ScheduleStatsPanel reload. Mode 0 skips it while loading, and modes 2 and above first
 * raise the limit to 300.
 */
public final class ReloadRunnable implements Runnable{
    public final int mode;
    public final ScheduleStatsPanel owner;

    public ReloadRunnable(ScheduleStatsPanel scheduleStatsPanel, int mode) {        this.mode = mode;
        this.owner = scheduleStatsPanel;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                if (!((ScheduleStatsPanel) this.owner).loading) {
                    ((ScheduleStatsPanel) this.owner).reload();
                    return;
                }
                return;
            case 1:
                ((ScheduleStatsPanel) this.owner).reload();
                return;
            default:
                ((ScheduleStatsPanel) this.owner).limit = 300;
                ((ScheduleStatsPanel) this.owner).reload();
                return;
        }
    }
}
