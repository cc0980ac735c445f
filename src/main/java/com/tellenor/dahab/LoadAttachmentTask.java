package com.tellenor.dahab;

import app.appcheck.impl.AnimationEndAction;

/**
 * The attachment viewer's buttons and its download; the download goes on only while the viewer
 * is open.
 */
public final class LoadAttachmentTask implements Runnable, CancelCheck {
    public final int mode;
    public final AttachmentViewer viewer;

    public LoadAttachmentTask(AttachmentViewer viewer, int mode) {
        this.mode = mode;
        this.viewer = viewer;
    }

    @Override
    public final boolean getAsBoolean() {
        return viewer.active;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                viewer.dispose();
                return;
            case 1: {
                MainActivity activity = viewer.host.activity;
                // Runs on the executor; the file or the error goes back to the UI thread.
                try {
                    activity.runOnUiThread(new AnimationEndAction(viewer, 13,
                            viewer.host.model.cacheToFile(activity.getCacheDir(), viewer.target, this)));
                } catch (Exception e) {
                    activity.runOnUiThread(new AnimationEndAction(viewer, 14, e));
                }
                return;
            }
            case 2:
                viewer.shareOrView(false);
                return;
            case 3:
                viewer.shareOrView(true);
                return;
            default:
                viewer.showLoading();
                return;
        }
    }
}
