package com.lanmetro.common.library.datastruct;

/**
 * A cancel handle that a long task hands to its progress dialog: the dialog calls cancel() when
 * the user cancels, which marks the handle and tells the task's listener once.
 */
public class QCL_Cancel {

    public interface OnCancelListener {
        void onCancel();
    }

    private volatile boolean mCancelled = false;
    private OnCancelListener mOnCancelListener = null;

    /**
     * Replaces any earlier listener; null stops notifications.
     */
    public synchronized void setOnCancelListener(OnCancelListener listener) {
        mOnCancelListener = listener;
    }

    /**
     * Marks the handle cancelled and notifies the listener; later calls do nothing.
     */
    public void cancel() {
        OnCancelListener listener;
        synchronized (this) {
            if (mCancelled) {
                return;
            }
            mCancelled = true;
            listener = mOnCancelListener;
        }
        if (listener != null) {
            listener.onCancel();
        }
    }

    public boolean isCancelled() {
        return mCancelled;
    }
}
