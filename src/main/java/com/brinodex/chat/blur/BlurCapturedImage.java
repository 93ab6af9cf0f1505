/*
 * Draws a view into a bitmap a quarter of its size and returns what BlurUtils.blur makes of it.
 * The capture bitmap and its scale matrix are kept between calls and rebuilt only when the scaled
 * size changes. setCaptureBitmap recycles any bitmap it replaces, and release recycles the current
 * one.
 */
package com.brinodex.chat.blur;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.view.View;

public class BlurCapturedImage {

    private static final float BITMAP_SCALE_FACTOR = 0.25f;
    private static final int BLUR_RADIUS = 12;

    private Bitmap mCaptureBitmap;
    private final Matrix mScaleMatrix = new Matrix();

    public Bitmap captureView(View view) {
        int width = view.getWidth();
        int height = view.getHeight();

        int bWidth = Math.round(width * BITMAP_SCALE_FACTOR);
        int bHeight = Math.round(height * BITMAP_SCALE_FACTOR);

        // A view 1 pixel wide rounds to 0, and the size is raised to 1 because createBitmap needs
        // a size of at least one.
        if(bWidth < 1) {
            bWidth = 1;
        }

        if(bHeight < 1) {
            bHeight = 1;
        }

        if(mCaptureBitmap == null
                || mCaptureBitmap.getWidth() != bWidth
                || mCaptureBitmap.getHeight() != bHeight) {
            Bitmap bmp = Bitmap.createBitmap(bWidth, bHeight, Bitmap.Config.ARGB_8888);
            setCaptureBitmap(bmp);
            // For a 1080x1920 view the bitmap is 270x480, so both factors are 0.25 and the whole
            // view fits the bitmap.
            mScaleMatrix.setScale((float)bWidth / (float)width, (float)bHeight / (float)height);
        }
        Canvas capture = new Canvas();
        capture.setBitmap(mCaptureBitmap);
        capture.setMatrix(mScaleMatrix);
        view.draw(capture);
        return BlurUtils.blur(view.getContext(), mCaptureBitmap, BLUR_RADIUS);
    }

    public void release() {
        setCaptureBitmap(null);
    }

    private void setCaptureBitmap(Bitmap bitmap) {
        if(mCaptureBitmap != bitmap) {
            if(mCaptureBitmap != null) {
                mCaptureBitmap.recycle();
            }
            mCaptureBitmap = bitmap;
        }
    }
}
