/*
 * Starts the scanner's camera preview once a capture session is configured, and reports failures
 * as toasts. onConfigured stores the session on MainActivity and then issues a repeating request
 * built from the given builder, with results delivered on the activity's scannerHandler. Failures
 * post a CameraErrorToast to the UI thread.
 */
package com.tellenor.dahab;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;

public final class CameraSessionCallback extends CameraCaptureSession.StateCallback {
    public final MainActivity activity;
    public final CaptureRequest.Builder requestBuilder;

    public CameraSessionCallback(MainActivity activity, CaptureRequest.Builder requestBuilder) {
        this.activity = activity;
        this.requestBuilder = requestBuilder;
    }

    @Override
    public void onConfigureFailed(CameraCaptureSession session) {
        activity.runOnUiThread(new CameraErrorToast(this, 0));
    }

    @Override
    public void onConfigured(CameraCaptureSession session) {
        // The session is stored before the request starts, so the activity holds it even if
        // starting the request fails.
        activity.scannerSession = session;
        try {
            session.setRepeatingRequest(requestBuilder.build(), null, activity.scannerHandler);
        } catch (CameraAccessException exception) {
            activity.runOnUiThread(new CameraErrorToast(this, 1));
        }
    }
}
