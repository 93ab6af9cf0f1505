package com.google.zxing.client.android;

import com.google.zxing.Result;

/**
 * Stand-in for the zxing Android scanner's IScanMonitor (not served here): told of each decoded
 * result, on the main thread.
 */
public interface IScanMonitor {

    void onScanResult(Result result);
}
