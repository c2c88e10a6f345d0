package com.zendavel.qsyncpro.controller;

import android.app.Activity;
import android.os.Environment;

import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.debugtools.DebugLog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Where a photo or video taken with the camera for an upload to the NAS is kept before it goes:
 * a new file named by the time ("IMG_20240131_235959.jpg", "VID_....mp4") in the app's pictures or
 * movies folder, in a folder of the NAS it is for (its name, or "camera" without a session).
 */
public class FileUploadController {

    private static final String TAG = "FileUploadController - ";

    /** The file a camera photo for the session's NAS goes to. */
    public static File getCameraUploadFile(QCL_Session session, Activity activity) {
        return newFile(activity, Environment.DIRECTORY_PICTURES, session, "IMG_", ".jpg");
    }

    /** The file a camera video for the session's NAS goes to. */
    public static File getVideoCameraUploadFile(QCL_Session session, Activity activity) {
        return newFile(activity, Environment.DIRECTORY_MOVIES, session, "VID_", ".mp4");
    }

    private static File newFile(Activity activity, String type, QCL_Session session, String prefix, String suffix) {
        File base = activity.getExternalFilesDir(type);
        if (base == null) {
            base = new File(activity.getFilesDir(), type);
        }
        String nasName = session == null || session.getServerName() == null || session.getServerName().isEmpty()
                ? "camera" : session.getServerName().replaceAll("[^A-Za-z0-9._-]", "_");
        File folder = new File(base, nasName);
        if (!folder.isDirectory() && !folder.mkdirs()) {
            DebugLog.log(TAG + "cannot make " + folder);
        }
        String time = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        File file = new File(folder, prefix + time + suffix);
        for (int i = 1; file.exists(); i++) {
            file = new File(folder, prefix + time + "_" + i + suffix);
        }
        return file;
    }
}
