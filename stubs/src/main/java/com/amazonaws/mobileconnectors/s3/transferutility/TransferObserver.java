/*
 * Stand-in for the AWS Mobile SDK's TransferObserver: TransferUtility.upload returns one per
 * transfer. The app reads its key and id and sets a TransferListener on it after upload returns.
 * The outcome is reported on the main thread once both the transfer has finished and a listener
 * is set, whichever comes last: IN_PROGRESS, the progress, then COMPLETED; or onError, then FAILED.
 */
package com.amazonaws.mobileconnectors.s3.transferutility;

import android.os.Handler;
import android.os.Looper;

public class TransferObserver {

    private final int id;
    private final String key;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private TransferListener listener;
    private boolean finished;
    private boolean reported;
    private long bytesTotal;
    private Exception error;

    TransferObserver(int id, String key) {
        this.id = id;
        this.key = key;
    }

    public int getId() {
        return id;
    }

    public String getKey() {
        return key;
    }

    public synchronized void setTransferListener(TransferListener listener) {
        this.listener = listener;
        postReport();
    }

    synchronized void finish(long bytesTotal, Exception error) {
        this.bytesTotal = bytesTotal;
        this.error = error;
        finished = true;
        postReport();
    }

    private void postReport() {
        if (!finished || listener == null || reported) return;
        reported = true;
        final TransferListener target = listener;
        final long total = bytesTotal;
        final Exception failure = error;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (failure == null) {
                    target.onStateChanged(id, TransferState.IN_PROGRESS);
                    target.onProgressChanged(id, total, total);
                    target.onStateChanged(id, TransferState.COMPLETED);
                } else {
                    target.onError(id, failure);
                    target.onStateChanged(id, TransferState.FAILED);
                }
            }
        });
    }
}
