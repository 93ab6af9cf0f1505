/*
 * Base for fragments that host a QR scanner view. attachScannerView looks up the scanner in the
 * fragment's layout and registers the activity and this fragment as its scan monitor. Each decoded
 * result plays a short tone and is then passed to the subclass's processScanResult. scanAgain
 * restarts the preview, and detachScannerView frees the tone generator and unregisters from the
 * scanner.
 */
package com.brinodex.chat.qrcode;

import android.media.AudioManager;
import android.media.ToneGenerator;
import android.view.View;

import com.brinodex.chat.BaseChatFragmentWithoutRetry;
import com.brinodex.chat.R;
import com.google.zxing.Result;
import com.google.zxing.client.android.IScanMonitor;

public abstract class GenericQRCodeFragment extends BaseChatFragmentWithoutRetry
    implements IScanMonitor {

  protected void attachScannerView(View view) {
    QRCodeScannerView scannerView =
        (QRCodeScannerView) (view == null ? null : view.findViewById(R.id.scan_qr_fragment));
    // The field is set even when the lookup fails, so scanAgain and detachScannerView then do
    // nothing.
    mScannerView = scannerView;
    if (scannerView != null) {
      scannerView.setActivityAndScanMonitor(getActivity(), this);
    }
  }

  protected void detachScannerView() {
    if (mBeep != null) {
      mBeep.release();
      mBeep = null;
    }
    QRCodeScannerView scannerView = mScannerView;
    if (scannerView != null) {
      // Null activity and monitor make the scanner shut down its camera and drop its surface
      // callback.
      scannerView.setActivityAndScanMonitor(null, null);
      mScannerView = null;
    }
  }

  protected void scanAgain() {
    if (mScannerView != null) {
      mScannerView.restartPreview();
    }
  }

  @Override
  public void onScanResult(final Result result) {
    // Beep as soon as we know we have a good scan, even before processing the result.
    if (mBeep == null) {
      // Created on the first scan and kept until detach; 100 is the top of ToneGenerator's 0 to
      // 100 volume range.
      mBeep = new ToneGenerator(AudioManager.STREAM_ALARM, 100);
    }
    // The tone plays for 200 ms.
    mBeep.startTone(93, 200);
    processScanResult(result);
  }

  protected abstract void processScanResult(final Result result);

  ////////////////////////////////////////////////////////////////////////////////////////////////
  // private instance fields

  private QRCodeScannerView mScannerView;

  private ToneGenerator mBeep;
}
