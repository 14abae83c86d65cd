/*
 * Stand-in for the AWS Mobile SDK's TransferState: the states TransferListener.onStateChanged
 * reports (the app acts on COMPLETED).
 */
package com.amazonaws.mobileconnectors.s3.transferutility;

public enum TransferState {
    WAITING,
    IN_PROGRESS,
    COMPLETED,
    FAILED
}
