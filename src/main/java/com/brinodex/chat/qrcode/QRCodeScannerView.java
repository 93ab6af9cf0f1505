package com.brinodex.chat.qrcode;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.RelativeLayout;

import com.brinodex.chat.BitTorrentChatApplication;
import com.brinodex.chat.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.client.android.AmbientLightManager;
import com.google.zxing.client.android.CameraPreviewManager;
import com.google.zxing.client.android.IScanMonitor;
import com.google.zxing.client.android.IScanner;
import com.google.zxing.client.android.ScanHandler;
import com.google.zxing.client.android.ViewfinderView;

/**
 * Camera preview with a viewfinder overlay. The camera opens only once an activity is set and a
 * surface exists, and it is released when the activity is cleared or the view stops being visible.
 */
public final class QRCodeScannerView extends RelativeLayout implements IScanner, SurfaceHolder.Callback {

  public QRCodeScannerView(Context context, AttributeSet attrs) {
    super(context, attrs);
    construct(context);
  }

  public QRCodeScannerView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    construct(context);
  }

  public void setActivityAndScanMonitor(Activity activity, IScanMonitor monitor) {
    // Passing a null activity stops the camera and unregisters the surface callbacks.
    setScanMonitor(monitor);
    mActivity = activity;
    attachSurfaceCallback(activity != null);
  }

  @Override
  protected void onVisibilityChanged(View changedView, int visibility) {
    super.onVisibilityChanged(changedView, visibility);
    // Any state other than VISIBLE releases the camera. Becoming visible re-registers the
    // callbacks so a later surfaceChanged can start the camera again.
    attachSurfaceCallback(visibility == VISIBLE);
  }

  public void restartPreview() {
    // Pause after a scan before restarting preview.
    if (handler != null) {
      // Scanning resumes only after a 1000 ms pause. Without a handler nothing restarts, but the
      // viewfinder is still shown.
      handler.sendEmptyMessageDelayed(R.id.restart_preview, BULK_MODE_SCAN_DELAY_MS);
    }
    showViewFinder();
  }

  ////////////////////////////////////////////////////////////////////////////////////////////////
  // IScanner implementation

  /**
   * A factory method to build the appropriate LuminanceSource object based on the format of the
   * preview buffers, as described by Camera.Parameters.
   *
   * @param data A preview frame.
   * @param width The width of the image.
   * @param height The height of the image.
   * @return A PlanarYUVLuminanceSource instance.
   */
  public PlanarYUVLuminanceSource buildLuminanceSource(byte[] data, int width, int height) {
    return cameraPreviewManager.buildLuminanceSource(data, width, height);
  }

  public void drawViewfinder() {
    viewfinderView.drawViewfinder();
  }

  public Handler getHandler() {
    return handler;
  }

  public ViewfinderView getViewfinder() {
    return viewfinderView;
  }

  public void handleDecode(Result rawResult, Bitmap barcode, float scaleFactor) {
    // A null bitmap means there is no image to mark up, but the result is still delivered.
    boolean fromLiveScan = (barcode != null);
    if (fromLiveScan) {
      // Then not from history, so we have an image to draw on
      drawResultPoints(barcode, scaleFactor, rawResult);
    }

    handleDecodeInternally(rawResult, barcode);
  }

  ////////////////////////////////////////////////////////////////////////////////////////////////
  // SurfaceHolder.Callback implementation

  public void surfaceCreated(SurfaceHolder holder) {
    Activity activity = mActivity;
    // A surface counts only while the activity is known, because initialize needs the activity to
    // open the camera.
    mHasSurface = (activity != null);
    if (activity == null) {
      BitTorrentChatApplication.warn(TAG, "surfaceCreated() called while activity is unknown");
    }
  }

  public void surfaceDestroyed(SurfaceHolder holder) {
    mHasSurface = false;
  }

  public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    if (mHasSurface) {
      // Post init at the end of the queue to ensure that we're ready for that.
      post(
          new Runnable() {
            @Override
            public void run() {
              // Checked again because the surface may be destroyed before the posted runnable
              // runs.
              if (mHasSurface) {
                initialize();
              }
            }
          });
    }
  }

  ////////////////////////////////////////////////////////////////////////////////////////////////
  // private implementation

  private void attachSurfaceCallback(boolean bAttach) {
    SurfaceHolder surfaceHolder = surfaceView.getHolder();
    if (bAttach) {
      surfaceHolder.addCallback(this);
      surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    } else {
      // The camera is shut down before the callbacks are removed, so the view stops without
      // waiting for a surface event.
      terminate();
      surfaceHolder.removeCallback(this);
    }
  }

  private void construct(Context context) {
    mInitialized = false;
    mHasSurface = false;

    LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    this.surfaceView = new SurfaceView(context);
    this.surfaceView.setLayoutParams(params);

    params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    this.viewfinderView = new ViewfinderView(context);
    this.viewfinderView.setLayoutParams(params);

    // Added after the surface so the viewfinder draws on top of the preview.
    this.addView(this.surfaceView);
    this.addView(this.viewfinderView);

    ambientLightManager = new AmbientLightManager(context);
  }

  /**
   * Synchronized so a monitor change is visible to whichever thread delivers results.
   */
  private synchronized IScanMonitor getScanMonitor() {
    return mScanMonitor;
  }

  private synchronized void setScanMonitor(IScanMonitor monitor) {
    mScanMonitor = monitor;
  }

  /**
   * Superimpose a line for 1D or dots for 2D to highlight the key features of the barcode.
   *
   * @param barcode A bitmap of the captured image.
   * @param scaleFactor amount by which thumbnail was scaled
   * @param rawResult The decoded results which contains the points to draw.
   */
  private void drawResultPoints(Bitmap barcode, float scaleFactor, Result rawResult) {
    ResultPoint[] points = rawResult.getResultPoints();
    if (points != null && points.length > 0) {
      Canvas canvas = new Canvas(barcode);
      Paint paint = new Paint();
      paint.setColor(Color.parseColor("#c099cc00"));
      // Points are scaled into thumbnail space. For example, (100, 50) with scaleFactor 0.5 is
      // drawn at (50, 25).
      if (points.length == 2) {
        paint.setStrokeWidth(4.0f);
        drawLine(canvas, paint, points[0], points[1], scaleFactor);
      } else if (points.length == 4
          && (rawResult.getBarcodeFormat() == BarcodeFormat.UPC_A
              || rawResult.getBarcodeFormat() == BarcodeFormat.EAN_13)) {
        // Hacky special case -- draw two lines, for the barcode and metadata
        drawLine(canvas, paint, points[0], points[1], scaleFactor);
        // These two lines keep the paint's default stroke width.
        drawLine(canvas, paint, points[2], points[3], scaleFactor);
      } else {
        paint.setStrokeWidth(10.0f);
        for (ResultPoint point : points) {
          canvas.drawPoint(scaleFactor * point.getX(), scaleFactor * point.getY(), paint);
        }
      }
    }
  }

  /**
   * Draws a line on the provided canvas.
   *
   * @param canvas The canvas to draw on
   * @param paint The paint to draw
   * @param a The first point
   * @param b The second point
   * @param scaleFactor amount by which thumbnail was scaled
   */
  private static void drawLine(Canvas canvas, Paint paint, ResultPoint a, ResultPoint b, float scaleFactor) {
    if (a != null && b != null) {
      canvas.drawLine(
          scaleFactor * a.getX(),
          scaleFactor * a.getY(),
          scaleFactor * b.getX(),
          scaleFactor * b.getY(),
          paint);
    }
  }

  /** Hides the viewfinder and passes the result on to the scan monitor. */
  private void handleDecodeInternally(Result result, Bitmap barcode) {
    // The viewfinder stays hidden until showViewFinder runs, through restartPreview or initialize.
    viewfinderView.setVisibility(View.GONE);
    IScanMonitor monitor = getScanMonitor();
    if (monitor != null) {
      monitor.onScanResult(result);
    }
  }

  private void initialize() {
    // Repeated calls do nothing until terminate clears mInitialized. The camera is never touched
    // in the layout editor.
    if (!mInitialized && !this.isInEditMode()) {
      Activity activity = mActivity;
      if (activity == null) {
        BitTorrentChatApplication.err(TAG, "initialize(): activity has not been set");
      } else {
        // Set before the background work starts, so a second surfaceChanged cannot start a second
        // initialization.
        mInitialized = true;
        // Cleared so initializeCamera always builds a fresh ScanHandler.
        handler = null;
        showViewFinder();
        if (mHasSurface) {
          // Opening the camera runs off the UI thread. onPostExecute runs on the UI thread, so the
          // error dialog can be shown there.
          AsyncTask<Void, Void, Boolean> initTask = new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
              boolean result = initializeCamera();
              if (result) {
                ambientLightManager.start(cameraPreviewManager);
              }
              return result;
            }

            @Override
            protected void onPostExecute(Boolean result) {
              super.onPostExecute(result);
              if (result == null || result.booleanValue() == false) {
                reportInitializationError();
              }
            }
          };
          initTask.execute();
        } else {
          // Without a surface, re-register so the next surface callbacks can retry.
          attachSurfaceCallback(true);
        }
      }
    }
  }

  private boolean initializeCamera() {
    SurfaceHolder surfaceHolder = surfaceView.getHolder();

    // An already open camera is reused rather than reopened.
    boolean bIsClosed = true;
    if (cameraPreviewManager == null) {
      cameraPreviewManager = new CameraPreviewManager(mActivity);
    } else if (cameraPreviewManager.isOpen()) {
      BitTorrentChatApplication.warn(
          TAG, "initCamera() while already open -- late SurfaceView callback?");
      bIsClosed = false;
    }

    viewfinderView.setCameraPreviewManager(cameraPreviewManager);

    boolean open = true;
    if (bIsClosed) {
      open = cameraPreviewManager.openDriver(surfaceHolder, this.getWidth(), this.getHeight());
    }

    if (open && handler == null) {
      try {
        // Failing to build the handler counts as an open failure, which leads to the error dialog.
        handler = new ScanHandler(this, cameraPreviewManager);
      } catch (RuntimeException ex) {
        open = false;
        BitTorrentChatApplication.warn(TAG, "Failed to create scan handler", ex);
      }
    }

    // A pending result is replayed at most once, since it is cleared even when no handler exists.
    if (savedResultToShow != null) {
      if (handler != null) {
        Message message = Message.obtain(handler, R.id.decode_succeeded, savedResultToShow);
        handler.sendMessage(message);
      }
      savedResultToShow = null;
    }

    return open;
  }

  private void terminate() {
    if (mInitialized) {
      // Cleared right away so initialize can run again while shutdown is still finishing in the
      // background.
      mInitialized = false;
      if (!isInEditMode()) {
        // This does a blocking wait to for the handler to complete shutdown. It also
        // blocks on a stop call for the ambient light manager. We keep all this work
        // in a background task to avoid suspending the UI thread.
        AsyncTask<Void, Void, Void> terminateTask = new AsyncTask<Void, Void, Void>() {
          @Override
          protected Void doInBackground(Void... params) {
            ambientLightManager.stop();
            terminateCamera();
            return null;
          }};
         terminateTask.execute();
       }
    }
  }

  private void terminateCamera() {
    if (handler != null) {
      // The handler is stopped before the driver it uses is closed.
      handler.quitSynchronously();
      handler = null;
    }

    if (cameraPreviewManager != null) {
      viewfinderView.setCameraPreviewManager(null);
      cameraPreviewManager.closeDriver();
      cameraPreviewManager = null;
    }
  }

  private void reportInitializationError() {
    Context context = this.getContext();
    AlertDialog.Builder dialog = new AlertDialog.Builder(context);
    dialog.setTitle(context.getString(R.string.app_name));
    dialog.setMessage("Sorry, the Android camera encountered a problem. You may need to restart the device.");
    dialog.show();
  }

  private void showViewFinder() {
    viewfinderView.setVisibility(View.VISIBLE);
  }

  ////////////////////////////////////////////////////////////////////////////////////////////////
  // private instance fields

  private Activity mActivity;
  private boolean mInitialized;
  private boolean mHasSurface;
  private SurfaceView surfaceView;
  private ViewfinderView viewfinderView;
  private IScanMonitor mScanMonitor;
  private ScanHandler handler;
  private com.google.zxing.Result savedResultToShow;
  private CameraPreviewManager cameraPreviewManager;
  private AmbientLightManager ambientLightManager;

  ////////////////////////////////////////////////////////////////////////////////////////////////
  // Members

  private static final String TAG = QRCodeScannerView.class.getSimpleName();
  private static final long BULK_MODE_SCAN_DELAY_MS = 1000L;
}
