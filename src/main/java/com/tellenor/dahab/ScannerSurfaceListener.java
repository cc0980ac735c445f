/*
 * Ties the scanner camera to its TextureView: the camera starts once the surface texture exists
 * and the scanner stops when it is destroyed; size changes and frame updates are ignored.
 */
package com.tellenor.dahab;

import android.graphics.SurfaceTexture;
import android.view.TextureView;

public final class ScannerSurfaceListener implements TextureView.SurfaceTextureListener
{
    public final MainActivity activity;

    public ScannerSurfaceListener(MainActivity activity) { this.activity = activity; }

    @Override
    public final void onSurfaceTextureAvailable(SurfaceTexture s, int w, int h)
    {
        this.activity.startCamera(s);
    }

    @Override
    public final void onSurfaceTextureSizeChanged(SurfaceTexture s, int w, int h)
    {
    }

    @Override
    public final boolean onSurfaceTextureDestroyed(SurfaceTexture s)
    {
        this.activity.stopScanner();
        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true;
    }

    @Override
    public final void onSurfaceTextureUpdated(SurfaceTexture s)
    {
    }
}
