package com.zendavel.qsyncpro.operation;

/**
 * Reports an OperationAsyncTask's progress on the UI thread.
 */
public interface OperationTaskCallback {

    /** Before the request starts. */
    void onPreparing();

    /** The task was cancelled; onCompleted is not called then. */
    void onCancelled();

    /** The task finished; the result tells success (0) or the error code. */
    void onCompleted(OperationTaskResult result);
}
