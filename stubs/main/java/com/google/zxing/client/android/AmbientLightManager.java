package com.google.zxing.client.android;

import android.content.Context;

/**
 * Stand-in for the zxing Android scanner's AmbientLightManager (not served here): it would switch
 * the torch by the ambient light; this one leaves the torch alone, so start and stop do nothing.
 */
public final class AmbientLightManager {

    public AmbientLightManager(Context context) {
    }

    public void start(CameraPreviewManager cameraPreviewManager) {
    }

    public void stop() {
    }
}
