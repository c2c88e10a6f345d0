package com.zendavel.qsyncpro.common.util;

/**
 * Why a process told to an ItemProcessListenerInterface failed.
 */
public class FailedReason {

    private final String mMessage;
    private final Throwable mCause;

    /**
     * @param message what failed, for the log
     * @param cause the error behind it, or null
     */
    public FailedReason(String message, Throwable cause) {
        mMessage = message;
        mCause = cause;
    }

    @Override
    public String toString() {
        return mCause == null ? mMessage : mMessage + ": " + mCause;
    }
}
