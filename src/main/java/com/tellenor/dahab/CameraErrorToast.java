/*
 * Shows one of two Arabic camera error toasts through the activity reached via the camera
 * callback: mode 0 says the camera could not be prepared for scanning, and any other mode says the
 * preview could not start.
 */
package com.tellenor.dahab;

public final class CameraErrorToast implements Runnable {
    public final CameraSessionCallback cameraCallback;
    public final int mode;

    public CameraErrorToast(CameraSessionCallback cameraCallback, int mode) {
        this.mode = mode;
        this.cameraCallback = cameraCallback;
    }

    @Override
    public void run() {
        switch (this.mode) {
        case 0:
            this.cameraCallback.activity.toast("تعذر تجهيز الكاميرا للمسح.");
            return;
        default:
            this.cameraCallback.activity.toast("تعذر بدء معاينة الكاميرا.");
            return;
        }
    }
}
