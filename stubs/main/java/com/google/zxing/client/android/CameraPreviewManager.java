package com.google.zxing.client.android;

import android.content.Context;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.view.SurfaceHolder;

import com.google.zxing.PlanarYUVLuminanceSource;

import java.io.IOException;

/**
 * Stand-in for the zxing Android scanner's CameraPreviewManager (not served here): opens the back
 * camera of android.hardware.Camera, runs its preview on the given surface and hands single preview
 * frames (NV21, at the camera's preview size) to a callback.
 * <p>
 * Tests reach the open camera through {@link #getOpenCamera()}; under Robolectric a frame is handed
 * over with {@code Shadows.shadowOf(CameraPreviewManager.getOpenCamera()).invokePreviewCallback(nv21)}.
 */
public final class CameraPreviewManager {

    private static volatile Camera sOpenCamera;

    private final Context mContext;
    private Camera mCamera;
    private boolean mPreviewing;
    private int mPreviewWidth;
    private int mPreviewHeight;

    /** The camera a CameraPreviewManager holds open, or null. */
    public static Camera getOpenCamera() {
        return sOpenCamera;
    }

    public CameraPreviewManager(Context context) {
        mContext = context;
    }

    public synchronized boolean isOpen() {
        return mCamera != null;
    }

    /**
     * Returns false when there is no camera or it cannot be opened. The camera keeps its own
     * preview size; width and height (the view's) are not needed for that.
     */
    public synchronized boolean openDriver(SurfaceHolder holder, int width, int height) {
        Camera camera = null;
        try {
            camera = Camera.open();
            if (camera != null) {
                if (mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    camera.setDisplayOrientation(90);
                }
                camera.setPreviewDisplay(holder);
                Camera.Size size = camera.getParameters().getPreviewSize();
                mPreviewWidth = size.width;
                mPreviewHeight = size.height;
                mCamera = camera;
                sOpenCamera = camera;
            }
        } catch (IOException | RuntimeException ex) {
            if (camera != null) {
                camera.release();
            }
        }
        return mCamera != null;
    }

    public synchronized void closeDriver() {
        if (mCamera != null) {
            stopPreview();
            mCamera.release();
            if (sOpenCamera == mCamera) {
                sOpenCamera = null;
            }
            mCamera = null;
        }
    }

    public synchronized void startPreview() {
        if (mCamera != null && !mPreviewing) {
            mCamera.startPreview();
            mPreviewing = true;
        }
    }

    public synchronized void stopPreview() {
        if (mCamera != null && mPreviewing) {
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mPreviewing = false;
        }
    }

    /** The callback gets the next preview frame, once. */
    public synchronized void requestPreviewFrame(Camera.PreviewCallback callback) {
        if (mCamera != null && mPreviewing) {
            mCamera.setOneShotPreviewCallback(callback);
        }
    }

    public synchronized int getPreviewWidth() {
        return mPreviewWidth;
    }

    public synchronized int getPreviewHeight() {
        return mPreviewHeight;
    }

    /** The whole frame is scanned. */
    public PlanarYUVLuminanceSource buildLuminanceSource(byte[] data, int width, int height) {
        return new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
    }
}
