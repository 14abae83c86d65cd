/*
 * Stand-in for the AWS Mobile SDK's TransferListener: what the app sets on a TransferObserver to
 * learn how its upload went. Calls arrive on the main thread.
 */
package com.amazonaws.mobileconnectors.s3.transferutility;

public interface TransferListener {

    void onStateChanged(int id, TransferState state);

    void onProgressChanged(int id, long bytesCurrent, long bytesTotal);

    void onError(int id, Exception ex);
}
