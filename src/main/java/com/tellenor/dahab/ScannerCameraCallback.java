/*
 * Tracks the scanner camera's lifecycle on MainActivity: when the device opens it is stored and a
 * capture session is built for the preview surface and the image reader's surface; on disconnect
 * or error it is closed and cleared.
 */
package com.tellenor.dahab;

import android.hardware.camera2.CameraDevice;
import android.view.Surface;

import tasks.SessionTask;

public final class ScannerCameraCallback extends CameraDevice.StateCallback
{
    public final MainActivity activity;
    public final Surface surface;

    public ScannerCameraCallback(MainActivity activity, Surface surface)
    {
        this.activity = activity;
        this.surface = surface;
    }

    @Override
    public final void onOpened(CameraDevice device)
    {
        this.activity.scannerCamera = device;
        Surface surface = this.activity.scannerImageReader.getSurface();
        this.activity.createScannerSession(this.surface, surface);
    }

    @Override
    public final void onDisconnected(CameraDevice camera)
    {
        camera.close();
        this.activity.scannerCamera = null;
    }

    @Override
    public final void onError(CameraDevice camera, int error)
    {
        camera.close();
        this.activity.scannerCamera = null;
        // Unlike a disconnect, an error also runs a SessionTask on the UI thread.
        this.activity.runOnUiThread(new SessionTask(4, this));
    }
}
