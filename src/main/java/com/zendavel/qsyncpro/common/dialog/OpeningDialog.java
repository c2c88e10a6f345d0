/*
 * Once shown, the dialog starts a worker thread that runs getFile and then hands the result to
 * finish. getFile prefers the copy in a sync pair's local folder and otherwise downloads the file
 * into the cache, reporting percent progress to the UI thread. finish runs on the UI thread: it
 * dismisses the dialog, then either shows an error toast or opens the file with ACTION_VIEW and a
 * MIME type guessed from its extension. The one piece of shared state is the cancel flag. Every
 * dismissal sets it, the download loop checks it once per chunk, and finish checks it before
 * opening anything.
 */
package com.zendavel.qsyncpro.common.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zendavel.qsyncpro.R;
import com.zendavel.qsyncpro.common.util.HttpRequestUtil;
import com.zendavel.qsyncpro.filestation.CgiResult;
import com.zendavel.qsyncpro.nasfilelist.FolderSyncPairManager;
import com.zendavel.qsyncpro.transferstatus.SessionManager;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.common.library.sdcard.QCL_Uri;
import com.lanmetro.debugtools.DebugLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.Locale;

/**
 * Opens a file of the NAS (a full NAS path) in an app of the device, showing its name and the
 * progress meanwhile: the copy in a sync folder when the device has one, else the file
 * downloaded from the NAS into the cache. Cancel stops the download.
 */
public class OpeningDialog extends Dialog {

    private static final String TAG = "OpeningDialog - ";

    private final Activity mActivity;
    private final QCL_Server mServer;
    private final String mRemotePath;
    private ProgressBar mProgressBar;
    /**
     * Volatile because the dismiss listener writes it on the UI thread and the worker thread reads
     * it.
     */
    private volatile boolean mCancelled = false;

    public OpeningDialog(Context context, Activity activity, QCL_Server server, String remotePath) {
        super(context);
        mActivity = activity;
        mServer = server;
        mRemotePath = remotePath;
        // The back key cancels the dialog, which dismisses it and so sets the flag; a touch
        // outside does nothing.
        setCancelable(true);
        setCanceledOnTouchOutside(false);
    }

    @Override
    public void show() {
        // The views are looked up before the worker thread starts, so mProgressBar is already set
        // when progress arrives.
        setContentView(R.layout.opening_dialog);
        TextView name = findViewById(R.id.opening_file_name);
        mProgressBar = findViewById(R.id.opening_progress);
        Button cancel = findViewById(R.id.opening_btn_cancel);
        if (name != null) {
            name.setText(getFileName(mRemotePath));
        }
        if (cancel != null) {
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        }
        // Cancel, the back key and finish's own dismiss all end here.
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                mCancelled = true;
            }
        });
        super.show();
        // The download runs on its own thread because Android does not allow network access on the
        // main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                File file = getFile();
                finish(file);
            }
        }, "OpeningDialog").start();
    }

    /** The local copy of the file, or the file downloaded; null when neither can be had. */
    private File getFile() {
        if (mServer == null || mRemotePath == null || mRemotePath.isEmpty()) {
            return null;
        }
        String localPath = FolderSyncPairManager.getInstance(mActivity).getFolderSyncLocalDir(mServer.getUniqueID(), mRemotePath);
        // The local copy is used only if it exists as a regular file; when the pair has no such
        // file yet, the file is downloaded.
        if (localPath != null && !localPath.isEmpty() && new File(localPath).isFile()) {
            return new File(localPath);
        }
        return download();
    }

    private File download() {
        HttpURLConnection connection = null;
        // For example, "/Public/docs/a.pdf" lands in the cache as opening/a.pdf, replacing any
        // earlier file of the same name.
        File target = new File(new File(mActivity.getCacheDir(), "opening"), getFileName(mRemotePath));
        try {
            QCL_Session session = SessionManager.getSingletonObject().acquireSession(mServer, new QBW_CommandResultController());
            if (session == null || session.getSid() == null || session.getSid().isEmpty()) {
                return null;
            }
            String dir = getParentDir(mRemotePath);
            // The parent folder and the file name are URL-encoded as UTF-8 separately and passed
            // as two arguments.
            connection = CgiResult.genPostUrlDownloadOneFile(session,
                    HttpRequestUtil.replaceBlank(URLEncoder.encode(dir, "UTF-8")),
                    HttpRequestUtil.replaceBlank(URLEncoder.encode(getFileName(mRemotePath), "UTF-8")));
            if (connection == null || connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            target.getParentFile().mkdirs();
            // This is -1 when the server sends no length; progress is then never shown and the
            // completeness check below is skipped.
            long total = connection.getContentLengthLong();
            long done = 0;
            byte[] buffer = new byte[64 * 1024];
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(target)) {
                int read;
                while ((read = in.read(buffer)) != -1) {
                    // The flag is checked after each read, so a chunk that was read after a cancel
                    // is dropped, not written.
                    if (mCancelled) {
                        break;
                    }
                    out.write(buffer, 0, read);
                    done += read;
                    if (total > 0) {
                        // For example, 32768 bytes done of 131072 gives 25; the product is
                        // computed in long, so large files do not overflow int.
                        setProgress((int) (done * 100 / total));
                    }
                }
            }
            // A cancelled or short download is deleted, so a partial file is never opened.
            if (mCancelled || (total > 0 && done != total)) {
                target.delete();
                return null;
            }
            return target;
        } catch (Exception e) {
            DebugLog.log(TAG + "cannot download " + mRemotePath + ": " + e);
            target.delete();
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void setProgress(final int percent) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mProgressBar != null) {
                    mProgressBar.setProgress(percent);
                }
            }
        });
    }

    private void finish(final File file) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The flag is read before dismissing, because the dismiss listener sets it to
                // true.
                boolean cancelled = mCancelled;
                if (isShowing()) {
                    dismiss();
                }
                // Nothing is started for an activity that is finishing or destroyed.
                if (cancelled || mActivity.isFinishing() || mActivity.isDestroyed()) {
                    return;
                }
                if (file == null) {
                    Toast.makeText(mActivity, R.string.str_cannot_open_file, Toast.LENGTH_SHORT).show();
                    return;
                }
                Intent intent = new Intent(Intent.ACTION_VIEW);
                Uri uri = QCL_Uri.fromFile(file, mActivity, intent);
                intent.setDataAndType(uri, getMimeType(file.getName()));
                try {
                    mActivity.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(mActivity, R.string.application_not_available, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private static String getMimeType(String name) {
        int dot = name.lastIndexOf('.');
        String type = dot >= 0 ? MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase(Locale.US)) : null;
        return type != null ? type : "*/*";
    }

    private static String getFileName(String path) {
        if (path == null) {
            return "";
        }
        // For example, "/a/b/" gives "b" and "/a/b.txt" gives "b.txt"; a path with no slash is
        // returned whole.
        String trimmed = path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
        return trimmed.substring(trimmed.lastIndexOf('/') + 1);
    }

    private static String getParentDir(String path) {
        int slash = path.lastIndexOf('/');
        // For example, "/a/b.txt" gives "/a"; "/b.txt", or a path with no slash, gives "/".
        return slash > 0 ? path.substring(0, slash) : "/";
    }
}
