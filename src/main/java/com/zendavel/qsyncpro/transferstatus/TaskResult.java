package com.zendavel.qsyncpro.transferstatus;

/**
 * Outcome of one TransferTask run, handed to the task's observers.
 */
public class TaskResult {

    public enum ReturnCode {
        SUCCESS,
        FAILED,
        CANCELED
    }

    private ReturnCode mError = ReturnCode.FAILED;
    /**
     * True when the run changed nothing on either side (nothing to send, or cancelled).
     */
    private boolean mNotChange = false;
    /**
     * 0 for a task of its own; TransferMultiPart's UpdateResultAsMultipartItem or
     * UpdateResultAfterMultipartItemExecuted for a multipart batch.
     */
    private int mMultiPartUploadResult = 0;

    public ReturnCode getError() {
        return mError;
    }

    public void setError(ReturnCode error) {
        mError = error;
    }

    public boolean isNotChange() {
        return mNotChange;
    }

    public void setNotChange(boolean notChange) {
        mNotChange = notChange;
    }

    public int getMultiPartUploadResult() {
        return mMultiPartUploadResult;
    }

    public void setMultiPartUploadResult(int multiPartUploadResult) {
        mMultiPartUploadResult = multiPartUploadResult;
    }
}
