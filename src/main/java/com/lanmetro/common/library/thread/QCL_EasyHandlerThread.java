package com.lanmetro.common.library.thread;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import com.lanmetro.debugtools.DebugLog;

/**
 * A handler thread that starts when its handler is first asked for and quits by itself once it
 * has had nothing to do for the idle time given to the constructor (no message handled, none
 * due and none scheduled within that time). The next {@link #useHandler()} starts it again.
 * A handler handed out earlier stays usable: a message sent to it after its thread quit is passed
 * on to the current thread, which is started for it.
 */
public class QCL_EasyHandlerThread {
    private static final String TAG = "QCL_EasyHandlerThread - ";

    private final Object mLock = new Object();
    private final String mName;
    private final int mPriority;
    private final long mIdleTimeout;
    private final Handler.Callback mCallback;

    private HandlerThread mThread = null;
    private EasyHandler mHandler = null;
    private Handler mIdleHandler = null;
    /** Uptime after which the thread counts as idle, moved on by every message sent or handled. */
    private long mBusyUntil = 0;

    /**
     * @param name        thread name
     * @param priority    java.lang.Thread priority, e.g. Thread.NORM_PRIORITY
     * @param idleTimeout milliseconds without work after which the thread quits
     * @param callback    handles the messages
     */
    public QCL_EasyHandlerThread(String name, int priority, int idleTimeout, Handler.Callback callback) {
        mName = name;
        mPriority = priority;
        mIdleTimeout = Math.max(0, idleTimeout);
        mCallback = callback;
    }

    /**
     * Returns the handler of the running thread, starting the thread first if needed.
     */
    public Handler useHandler() {
        synchronized (mLock) {
            if (mHandler == null) {
                mThread = new HandlerThread(mName);
                mThread.setPriority(mPriority);
                mThread.start();
                Looper looper = mThread.getLooper();
                mHandler = new EasyHandler(looper);
                mIdleHandler = new Handler(looper);
                touch(SystemClock.uptimeMillis());
            }
            return mHandler;
        }
    }

    /**
     * Stops the thread; pending messages are dropped. A later useHandler() starts a new one.
     */
    public void quit() {
        synchronized (mLock) {
            stopThread();
        }
    }

    private void stopThread() {
        if (mThread != null) {
            mThread.quit();
        }
        mThread = null;
        mHandler = null;
        mIdleHandler = null;
    }

    /** Marks activity up to the given uptime and (re)arms the idle check. Holds mLock. */
    private void touch(long uptime) {
        long busyUntil = uptime + mIdleTimeout;
        if (busyUntil < 0) {
            busyUntil = Long.MAX_VALUE;
        }
        if (busyUntil > mBusyUntil) {
            mBusyUntil = busyUntil;
        }
        if (mIdleHandler != null) {
            mIdleHandler.removeCallbacks(mIdleCheck);
            mIdleHandler.postAtTime(mIdleCheck, mBusyUntil);
        }
    }

    private final Runnable mIdleCheck = new Runnable() {
        @Override
        public void run() {
            synchronized (mLock) {
                if (mHandler == null) {
                    return;
                }
                if (SystemClock.uptimeMillis() >= mBusyUntil) {
                    DebugLog.log(TAG + mName + " idle, quit");
                    stopThread();
                } else {
                    touch(0);
                }
            }
        }
    };

    private class EasyHandler extends Handler {
        EasyHandler(Looper looper) {
            super(looper, mCallback);
        }

        @Override
        public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
            synchronized (mLock) {
                if (this != mHandler) {
                    // This thread has quit: the message goes to the current one.
                    return useHandler().sendMessageAtTime(msg, uptimeMillis);
                }
                touch(Math.max(uptimeMillis, SystemClock.uptimeMillis()));
                return super.sendMessageAtTime(msg, uptimeMillis);
            }
        }

        @Override
        public void dispatchMessage(Message msg) {
            super.dispatchMessage(msg);
            synchronized (mLock) {
                if (this == mHandler) {
                    touch(SystemClock.uptimeMillis());
                }
            }
        }
    }
}
