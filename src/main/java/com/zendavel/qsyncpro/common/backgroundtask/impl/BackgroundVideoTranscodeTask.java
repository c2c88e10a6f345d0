/*
 * Sends one transcode request for a video and reports its outcome. The constructor stores the
 * session, action code, folder and file name. When the task is executed, doInBackground builds the
 * request with buildUrl, sends it through HttpRequestUtil and reads the JSON reply's status off
 * the UI thread. onPostExecute then picks a toast message on the UI thread.
 */
package com.zendavel.qsyncpro.common.backgroundtask.impl;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.zendavel.qsyncpro.R;
import com.zendavel.qsyncpro.common.util.HttpRequestUtil;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.debugtools.DebugLog;

import org.json.JSONObject;

import java.net.URLEncoder;
import java.util.Locale;

/**
 * Puts a video into the NAS's transcode queue (action ACTION_ADD) or takes it out (ACTION_REMOVE),
 * on older firmware that has no transcode settings screen:
 * utilRequest.cgi?func=video_transcode&sid&action&path&file_name, answered {"status":1} when done.
 * The user is told the outcome in a toast.
 */
public class BackgroundVideoTranscodeTask extends AsyncTask<Void, Void, Boolean> {

    private static final String TAG = "BackgroundVideoTranscodeTask - ";

    /**
     * These are the action codes sent in the action parameter. Any other value passed to the
     * constructor is sent unchanged.
     */
    private static final int ACTION_ADD = 3;
    private static final int ACTION_REMOVE = 5;

    private final Context mContext;
    private final QCL_Session mSession;
    private final int mAction;
    private final String mPath;
    private final String mFileName;

    public BackgroundVideoTranscodeTask(Context context, QCL_Session session, int action, String path, String fileName) {
        mContext = context;
        mSession = session;
        mAction = action;
        mPath = path;
        mFileName = fileName;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // A missing session, session id, path or file name skips the request and counts as a
        // failure, so the failure toast still shows.
        if (mSession == null || mSession.getSid() == null || mSession.getSid().isEmpty() || mPath == null || mFileName == null) {
            return false;
        }
        try {
            String url = buildUrl(mSession, mAction, mPath, mFileName);
            QBW_CommandResultController controller = new QBW_CommandResultController();
            String reply = HttpRequestUtil.get(mContext, url, HttpRequestUtil.DEFAULT_CONNECT_TIMEOUT, mSession.getServer(), controller);
            // A blank reply counts as a failure before any JSON parsing is attempted.
            if (reply == null || reply.trim().isEmpty()) {
                return false;
            }
            // Only a status of 1 counts as done. A missing status defaults to 0, and a reply that
            // is not JSON is caught below, so both report failure.
            return new JSONObject(reply).optInt("status", 0) == 1;
        } catch (Exception e) {
            DebugLog.log(TAG + e);
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean done) {
        if (mContext == null) {
            return;
        }
        int message;
        // On success, every action other than ACTION_REMOVE gets the "added" message.
        if (!done) {
            message = R.string.str_video_transcode_failed;
        } else if (mAction == ACTION_REMOVE) {
            message = R.string.str_video_transcode_removed;
        } else {
            message = R.string.str_video_transcode_added;
        }
        Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
    }

    static String buildUrl(QCL_Session session, int action, String path, String fileName) throws Exception {
        // HTTPS is used only when the server's SSL flag is "1"; a null server or any other flag
        // gives HTTP.
        String ssl = (session.getServer() != null && "1".equals(session.getServer().getSSL())) ? "https://" : "http://";
        // The path and name are URL-encoded in UTF-8 before replaceBlank is applied. For example,
        // "/a b" encodes to "%2Fa+b".
        return String.format(Locale.US, "%s%s:%d/cgi-bin/filemanager/utilRequest.cgi?func=video_transcode&sid=%s&action=%d&path=%s&file_name=%s",
                ssl, session.getServerHost(), session.getPortInt(), session.getSid(), action,
                HttpRequestUtil.replaceBlank(URLEncoder.encode(path, "UTF-8")),
                HttpRequestUtil.replaceBlank(URLEncoder.encode(fileName, "UTF-8")));
    }
}
