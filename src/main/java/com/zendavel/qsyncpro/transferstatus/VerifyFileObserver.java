package com.zendavel.qsyncpro.transferstatus;

import android.content.Context;
import android.os.FileObserver;

import com.lanmetro.debugtools.DebugLog;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Checks whether file observers report changes in a folder (on some storage, e.g. some external
 * cards, they do not, and changes must be found by comparing lists): writes and removes a probe
 * file there and waits briefly for the event.
 */
public class VerifyFileObserver {

    private static final String TAG = "VerifyFileObserver - ";
    private static final long WAIT_MS = 1000;
    private final String mPath;

    /**
     * The context is not needed: the probe is a plain file of the folder.
     */
    public VerifyFileObserver(Context context, String path) {
        mPath = path;
    }

    /**
     * True when an observer on the folder saw the probe; false when it did not, or the folder
     * cannot be written.
     */
    public boolean verify() {
        File folder = mPath == null ? null : new File(mPath);
        if (folder == null || !folder.isDirectory()) {
            return false;
        }
        final CountDownLatch seen = new CountDownLatch(1);
        final String probeName = ".verify_observer_" + System.nanoTime();
        FileObserver observer = new FileObserver(folder.getPath(), FileObserver.CREATE | FileObserver.DELETE) {
            @Override
            public void onEvent(int event, String path) {
                if (probeName.equals(path)) {
                    seen.countDown();
                }
            }
        };
        File probe = new File(folder, probeName);
        boolean result = false;
        observer.startWatching();
        try {
            if (probe.createNewFile()) {
                result = seen.await(WAIT_MS, TimeUnit.MILLISECONDS);
            }
        } catch (IOException e) {
            DebugLog.log(TAG + "cannot write in " + mPath + ": " + e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            observer.stopWatching();
            probe.delete();
        }
        DebugLog.log(TAG + mPath + " observed:" + result);
        return result;
    }
}
