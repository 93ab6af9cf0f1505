package com.google.zxing.client.android;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.brinodex.chat.R;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

/**
 * Stand-in for the zxing Android scanner's ScanHandler (not served here): a Handler on the main
 * looper. It takes preview frames from the camera one at a time and decodes each with zxing core
 * until one holds a QR code, then posts R.id.decode_succeeded with the Result and hands it to the
 * scanner; R.id.restart_preview starts taking frames again.
 */
public final class ScanHandler extends Handler implements Camera.PreviewCallback {

    private final IScanner mScanner;
    private final CameraPreviewManager mCameraPreviewManager;
    private final QRCodeReader mReader = new QRCodeReader();
    private volatile boolean mScanning;
    private volatile boolean mQuit;

    public ScanHandler(IScanner scanner, CameraPreviewManager cameraPreviewManager) {
        super(Looper.getMainLooper());
        mScanner = scanner;
        mCameraPreviewManager = cameraPreviewManager;
        cameraPreviewManager.startPreview();
        restartPreviewAndDecode();
    }

    @Override
    public void handleMessage(Message message) {
        if (message.what == R.id.restart_preview) {
            restartPreviewAndDecode();
        } else if (message.what == R.id.decode_succeeded) {
            mScanning = false;
            mScanner.handleDecode((Result) message.obj, null, 1.0f);
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (mScanning && !mQuit && data != null) {
            Result result = decode(data);
            if (result != null) {
                mScanning = false;
                Message.obtain(this, R.id.decode_succeeded, result).sendToTarget();
            } else {
                mCameraPreviewManager.requestPreviewFrame(this);
            }
        }
    }

    public void quitSynchronously() {
        mQuit = true;
        mScanning = false;
        mCameraPreviewManager.stopPreview();
        removeMessages(R.id.decode_succeeded);
        removeMessages(R.id.restart_preview);
    }

    private void restartPreviewAndDecode() {
        if (!mQuit) {
            mScanning = true;
            mCameraPreviewManager.requestPreviewFrame(this);
            mScanner.drawViewfinder();
        }
    }

    private Result decode(byte[] data) {
        Result result = null;
        try {
            result = mReader.decode(new BinaryBitmap(new HybridBinarizer(mScanner.buildLuminanceSource(
                    data, mCameraPreviewManager.getPreviewWidth(), mCameraPreviewManager.getPreviewHeight()))));
        } catch (ReaderException ex) {
            // no QR code in this frame
        } finally {
            mReader.reset();
        }
        return result;
    }
}
