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
        MainActivity mainActivity = activity;
        mainActivity.runOnUiThread(new CameraErrorToast(this, 0));
    }

    @Override
    public void onConfigured(CameraCaptureSession session) {
        MainActivity mainActivity = activity;
        // The session is stored before the request is started, so it is kept even if starting the
        // preview fails.
        mainActivity.scannerSession = session;
        try {
            // Frames repeat on scannerHandler. With a null capture callback, no per-capture
            // results are observed here.
            session.setRepeatingRequest(requestBuilder.build(), null, mainActivity.scannerHandler);
        } catch (CameraAccessException exception) {
            MainActivity mainActivity2 = activity;
            // Camera callbacks arrive off the UI thread, so the toast is posted through
            // runOnUiThread.
            mainActivity2.runOnUiThread(new CameraErrorToast(this, 1));
        }
    }
}
