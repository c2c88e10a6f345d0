package com.zendavel.qsyncpro.common.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.sdcard.QCL_File;
import com.lanmetro.debugtools.DebugLog;
import com.zendavel.qsyncpro.transferstatus.TransferService;
import com.zendavel.qsyncpro.transferstatus.TransferStatusDefineValue.TypeCode;

/**
 * Work over many transfer items that a screen starts and follows through an
 * ItemProcessListenerInterface (typically with a progress dialog). The work runs on its own
 * thread; the listener is told on the main thread.
 */
public class AlertDialogProcess {

    private static final String TAG = "AlertDialogProcess - ";

    /**
     * Moves every incomplete download to the download folder now set, e.g. after the user chose
     * another one. The listener hears onProcessingStarted, then onProcessingComplete, or
     * onProcessingFailed when the folder cannot be made or the service is gone.
     *
     * @param path the download folder now set (SystemConfig.getDownloadPath)
     * @param server the NAS of the item that asked for the move, for the log
     * @param overwrite passed to the service: whether a moved task may overwrite a file there
     */
    public static void changeAllIncompletedTaskDownloadPath(final Context context, final String path, final QCL_Server server,
                                                            final TransferService service, final ItemProcessListenerInterface listener,
                                                            final boolean overwrite) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onProcessingStarted();
                }
            }
        });
        new Thread(new Runnable() {
            @Override
            public void run() {
                FailedReason failedReason = null;
                try {
                    DebugLog.log(TAG + "download path -> " + path + ", server: " + (server == null ? "null" : server.getName()));
                    if (service == null) {
                        failedReason = new FailedReason("no transfer service", null);
                    } else if (path == null || path.isEmpty()) {
                        failedReason = new FailedReason("no download path", null);
                    } else {
                        QCL_File folder = new QCL_File(context, path);
                        if (!folder.exists() && !folder.mkdirs()) {
                            failedReason = new FailedReason("cannot create " + path, null);
                        } else {
                            service.changeAllIncompletedTaskDownloadPath(TypeCode.TYPE_DOWNLOAD, path, overwrite);
                        }
                    }
                } catch (Exception e) {
                    failedReason = new FailedReason("cannot change the download path to " + path, e);
                }
                if (failedReason != null) {
                    DebugLog.log(TAG + failedReason);
                }
                final FailedReason result = failedReason;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener == null) {
                            return;
                        }
                        if (result == null) {
                            listener.onProcessingComplete();
                        } else {
                            listener.onProcessingFailed(result);
                        }
                    }
                });
            }
        }, "ChangeDownloadPath").start();
    }
}
