package com.google.zxing.client.android;

import android.content.Context;
import android.view.View;

/**
 * Stand-in for the zxing Android scanner's ViewfinderView (not served here): a plain transparent
 * view laid over the camera preview.
 */
public final class ViewfinderView extends View {

    private CameraPreviewManager mCameraPreviewManager;

    public ViewfinderView(Context context) {
        super(context);
    }

    public void setCameraPreviewManager(CameraPreviewManager cameraPreviewManager) {
        mCameraPreviewManager = cameraPreviewManager;
    }

    /** May be called off the main thread. */
    public void drawViewfinder() {
        postInvalidate();
    }
}
