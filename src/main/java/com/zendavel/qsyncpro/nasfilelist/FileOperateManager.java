package com.zendavel.qsyncpro.nasfilelist;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;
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
 * Hands files to other apps (ACTION_SEND through the chooser): "share file" sends any file with
 * its MIME type, "share now" sends a photo as an image. A NAS file is first downloaded to a
 * temporary copy (ListController.downloadFilefromServer) off the UI thread.
 */
public class FileOperateManager {
    private static final String TAG = "FileOperateManager - ";

    private static FileOperateManager sInstance = null;

    private FileOperateManager() {
    }

    public static synchronized FileOperateManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new FileOperateManager();
        }
        return sInstance;
    }

    /** Sends a local file to an app the user picks. */
    public void LocalShareFile(Activity activity, File file) {
        share(activity, file, getMimeType(file.getName()), R.string.share_file);
    }

    /** Sends a local photo to an app the user picks. */
    public void LocalShareNow(Activity activity, File file) {
        share(activity, file, "image/*", R.string.str_share_now);
    }

    /** Downloads a NAS file and sends it to an app the user picks. */
    public void RemoteShareFile(final Activity activity, final FileItem fileItem, final QCL_Session session) {
        downloadThenShare(activity, fileItem, session, false);
    }

    /** Downloads a NAS photo (in folder path) and sends it to an app the user picks. */
    public void RemoteShareNow(final Activity activity, String path, final FileItem fileItem, final QCL_Session session) {
        DebugLog.log(TAG + "share now " + path + fileItem.getName());
        downloadThenShare(activity, fileItem, session, true);
    }

    private void downloadThenShare(final Activity activity, final FileItem fileItem, final QCL_Session session, final boolean isPhoto) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final File file = session == null ? null : ListController.downloadFilefromServer(activity, session, fileItem);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (activity.isFinishing() || activity.isDestroyed()) {
                            return;
                        }
                        if (file == null || !file.exists()) {
                            Toast.makeText(activity, R.string.str_message_failed, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        if (isPhoto) {
                            LocalShareNow(activity, file);
                        } else {
                            LocalShareFile(activity, file);
                        }
                    }
                });
            }
        }, "RemoteShare").start();
    }

    private void share(Activity activity, File file, String mimeType, int titleResId) {
        if (file == null || !file.exists()) {
            Toast.makeText(activity, R.string.str_message_failed, Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        Uri uri = QCL_Uri.fromFile(file, activity, intent);
        intent.setType(mimeType);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        activity.startActivity(Intent.createChooser(intent, activity.getString(titleResId)));
    }

    /** The MIME type of a file name's extension, a generic type when unknown. */
    static String getMimeType(String fileName) {
        int dot = fileName.lastIndexOf('.');
        String type = dot < 0 ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileName.substring(dot + 1).toLowerCase(Locale.US));
        return type != null ? type : "*/*";
    }
}
