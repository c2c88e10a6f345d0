package com.zendavel.qsyncpro.common.util;

import com.lanmetro.debugtools.DebugLog;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Runs a call that may block on its own thread and waits for it at most the given time. The
 * constructor returns when the call ended or the time ran out; a call that ran out keeps running
 * on its thread.
 */
public class ThreadTimeOut {

    private static final String TAG = "ThreadTimeOut - ";

    private boolean mTimeout = false;

    /**
     * @param callable the call to run
     * @param timeoutSeconds how long to wait, in seconds
     */
    public ThreadTimeOut(Callable<?> callable, int timeoutSeconds) {
        FutureTask<?> task = new FutureTask<>(callable);
        Thread thread = new Thread(task, "ThreadTimeOut");
        // A call that never returns must not keep the process alive.
        thread.setDaemon(true);
        thread.start();
        try {
            task.get(timeoutSeconds, TimeUnit.SECONDS);
        } catch (TimeoutException e) {
            mTimeout = true;
        } catch (ExecutionException e) {
            DebugLog.log(TAG + "call failed: " + e.getCause());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** True when the call had not ended within the time. */
    public boolean isTimeout() {
        return mTimeout;
    }
}
