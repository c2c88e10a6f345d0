package com.zendavel.qsyncpro.filedetail;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.common.library.sdcard.QCL_Uri;
import com.lanmetro.debugtools.DebugLog;
import com.zendavel.qsyncpro.R;
import com.zendavel.qsyncpro.controller.ListController;
import com.zendavel.qsyncpro.datastruct.FileItem;

import java.io.File;
import java.util.Locale;

/**
 * Opens a NAS file of the file details in an app of the device: the file is downloaded to the
 * temporary folder (ListController.downloadFilefromServer) under a waiting dialog whose Cancel
 * stops it, then handed on with ACTION_VIEW. Action ACTION_OPEN_IN lets the user pick the app
 * every time (the chooser); any other action opens the file with the default app.
 */
public class FileDetailDownloadFile {
    private static final String TAG = "FileDetailDownloadFile - ";

    /** "Open in": the user picks the app. */
    public static final int ACTION_OPEN_IN = 4;

    private final Activity mActivity;
    private volatile boolean mCancelled = false;

    public FileDetailDownloadFile(Activity activity) {
        mActivity = activity;
    }

    /** Downloads the file over the session and opens it as the action says. */
    public void startDownloadFile(final QCL_Session session, final FileItem file, final int action) {
        if (session == null || file == null) {
            Toast.makeText(mActivity, R.string.str_cannot_open_file, Toast.LENGTH_SHORT).show();
            return;
        }
        ProgressBar progressBar = new ProgressBar(mActivity);
        progressBar.setIndeterminate(true);
        final AlertDialog dialog = new AlertDialog.Builder(mActivity)
                .setTitle(file.getName())
                .setView(progressBar)
                .setCancelable(false)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The running download stops at its next block once the flag is cleared.
                        mCancelled = true;
                        ListController.isloading = false;
                    }
                })
                .create();
        dialog.show();
        // Set before the download starts, so that clearing it (Cancel) stops the download.
        ListController.isloading = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                File downloaded = null;
                try {
                    downloaded = ListController.downloadFilefromServer(mActivity, session, file);
                } catch (Exception e) {
                    DebugLog.log(TAG + e);
                } finally {
                    ListController.isloading = false;
                }
                final File result = downloaded;
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        finish(result, action);
                    }
                });
            }
        }, "FileDetailDownloadFile").start();
    }

    private void finish(File downloaded, int action) {
        if (mCancelled) {
            // The download removed its partial copy; one that ended meanwhile is not wanted.
            if (downloaded != null && downloaded.exists() && !downloaded.delete()) {
                DebugLog.log(TAG + "cannot delete " + downloaded);
            }
            return;
        }
        if (mActivity.isFinishing() || mActivity.isDestroyed()) {
            return;
        }
        if (downloaded == null || !downloaded.exists()) {
            Toast.makeText(mActivity, R.string.str_cannot_open_file, Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri uri = QCL_Uri.fromFile(downloaded, mActivity, intent);
        intent.setDataAndType(uri, getMimeType(downloaded.getName()));
        try {
            if (action == ACTION_OPEN_IN) {
                mActivity.startActivity(Intent.createChooser(intent, mActivity.getString(R.string.str_open_in)));
            } else {
                mActivity.startActivity(intent);
            }
        } catch (ActivityNotFoundException e) {
            Toast.makeText(mActivity, R.string.application_not_available, Toast.LENGTH_SHORT).show();
        }
    }

    /** The MIME type of the name's extension, a generic type when unknown. */
    private static String getMimeType(String name) {
        int dot = name.lastIndexOf('.');
        String type = dot < 0 ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase(Locale.US));
        return type != null ? type : "*/*";
    }
}
