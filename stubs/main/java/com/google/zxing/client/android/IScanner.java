package com.google.zxing.client.android;

import android.graphics.Bitmap;
import android.os.Handler;

import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;

/**
 * Stand-in for the zxing Android scanner's IScanner (not served here): the view that hosts the
 * camera preview, as ScanHandler sees it.
 */
public interface IScanner {

    PlanarYUVLuminanceSource buildLuminanceSource(byte[] data, int width, int height);

    void drawViewfinder();

    Handler getHandler();

    ViewfinderView getViewfinder();

    void handleDecode(Result rawResult, Bitmap barcode, float scaleFactor);
}
