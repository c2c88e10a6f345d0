package com.zendavel.qsyncpro.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import com.lanmetro.common.library.sdcard.QCL_File;
import com.zendavel.qsyncpro.datastruct.FileItem;

import java.io.File;
import java.util.ArrayList;

/**
 * App-wide flags and the local folders the app keeps files in.
 *
 * The settings flags mirror values GlobalSettingsFragment stores in the "qsync_preferences"
 * file; their initial values are the defaults it reads those keys with.
 */
public class SystemConfig {
    private static final String PREFERENCES_NAME = "qsync_preferences";
    /** Folder chosen in the settings; it always ends with "/". */
    private static final String PREF_DOWNLOAD_FOLDER_PATH = "download_folder_path";
    private static final String PREF_CURRENT_LOGIN_SERVER = "current_login_server_uniqueid";
    private static final String OFFLINE_FOLDER_NAME = "offline";

    public enum PlayerStatus {
        STOP,
        PLAYING,
        PAUSED
    }

    /** Set from the application's debuggable flag at start. */
    public static boolean SYSTEM_DEBUG_MODE = false;
    public static boolean ENABLE_INTERNAL_DEBUG_MODE = false;
    /** "debug_toast": 1 shows debug toasts. */
    public static int ENABLE_DEBUG_TOAST = 0;

    /** 1 while the app was started by the matching intent action of another app. */
    public static int ACTION_SEND = 0;
    public static int ACTION_SEND_MULTIPLE = 0;
    public static int ACTION_GET_CONTENT = 0;
    public static boolean ACTION_SEND_ADD_TO_UPLOAD = false;

    /** The server list screen reloads its list once when this is set. */
    public static boolean UPDATE_SERVERLIST = false;
    /** The auto-upload SSL certificate prompt is shown once per process. */
    public static boolean SHOW_SSL_CERTIFICATE_AUTO_UPLOAD = true;

    /** "webdav_enable". */
    public static int WEBDAV_TURNON = 0;
    public static String WEBDAV_PORT = "";
    /** Version of the sync package of the NAS checked last. */
    public static String QSYNC_QPKG_VERSION = "";

    /** "display_photo_thumb_on_listing". */
    public static int DISPLAY_PHOTO_THUMB = 1;
    /** "filelist_text_marquee". */
    public static int titleTextEllipsizeMarqueeEnable = 1;
    /** "pin_the_left_panel". */
    public static boolean PIN_THE_LEFT_PANEL = false;
    /** "view_photo_rule": 0 thumbnail, 1 original. */
    public static int VIEW_PHOTO_RULE = 0;
    /** "video_quality_rule". */
    public static int VIDEO_QUALITY_RULE = 2;
    /** From "upload_rule" 0 (overwrite): moves 0 and uploads 1; skip gives the opposite. */
    public static int MOVE_WRITE_RULE = 0;
    public static int UPLOAD_WRITE_RULE = 1;
    /** From "download_rule": 0 overwrite, 1 skip. */
    public static int DOWNLOAD_WRITE_RULE = 0;

    /** Screen size the list layouts scale against (a 480 x 800 screen scales by 1). */
    public static int WINDOW_WIDTH = 480;
    public static int WINDOW_HEIGHT = 800;

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    private static String formatDir(String path) {
        return path.endsWith("/") ? path : path + "/";
    }

    /**
     * The app's folder on the primary shared storage, named after the app, ending with "/".
     */
    public static String getDefaultDownloadPath(Context context) {
        String appName = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
        return formatDir(Environment.getExternalStorageDirectory().getPath()) + appName + "/";
    }

    /**
     * The download folder saved in the settings ("download_folder_path"), or the default one;
     * it ends with "/".
     */
    public static String getDownloadPath(Context context) {
        String path = getPreferences(context).getString(PREF_DOWNLOAD_FOLDER_PATH, "");
        if (path == null || path.isEmpty()) {
            return getDefaultDownloadPath(context);
        }
        return formatDir(path);
    }

    /**
     * Folder of the offline-browsing copies, in the app's own files folder on shared storage (the
     * internal files folder when there is none); it ends with "/". Each server gets a sub-folder.
     */
    public static String getOfflineFileDestPath(Context context) {
        File filesDir = context.getExternalFilesDir(null);
        if (filesDir == null) {
            filesDir = context.getFilesDir();
        }
        return formatDir(filesDir.getAbsolutePath()) + OFFLINE_FOLDER_NAME + "/";
    }

    /**
     * The app's cache folder on shared storage, or null when that storage is not available.
     */
    public static QCL_File getExternalCacheDir(Context context) {
        File cacheDir = context.getExternalCacheDir();
        if (cacheDir == null) {
            return null;
        }
        return new QCL_File(context, cacheDir.getAbsolutePath());
    }

    /**
     * Sets the settings flags from the values saved in the settings, with the defaults the
     * settings screen reads them with; the app's start calls it, so a new process keeps them.
     */
    public static void loadSettings(Context context) {
        SharedPreferences preferences = getPreferences(context);
        DISPLAY_PHOTO_THUMB = preferences.getInt("display_photo_thumb_on_listing", 1);
        titleTextEllipsizeMarqueeEnable = preferences.getInt("filelist_text_marquee", 1);
        PIN_THE_LEFT_PANEL = preferences.getBoolean("pin_the_left_panel", false);
        VIEW_PHOTO_RULE = preferences.getInt("view_photo_rule", 0);
        VIDEO_QUALITY_RULE = preferences.getInt("video_quality_rule", 2);
        int uploadRule = preferences.getInt("upload_rule", 0);
        MOVE_WRITE_RULE = uploadRule == 0 ? 0 : 1;
        UPLOAD_WRITE_RULE = uploadRule == 0 ? 1 : 0;
        DOWNLOAD_WRITE_RULE = preferences.getInt("download_rule", 0) != 0 ? 1 : 0;
    }

    /**
     * Records the server the user works with. With isLogin false the record is cleared, if it is
     * that server.
     */
    public static void setCurrentLoginServer(Context context, String serverUniqueId, boolean isLogin) {
        SharedPreferences preferences = getPreferences(context);
        if (isLogin) {
            preferences.edit().putString(PREF_CURRENT_LOGIN_SERVER, serverUniqueId).commit();
        } else if (serverUniqueId != null && serverUniqueId.equals(preferences.getString(PREF_CURRENT_LOGIN_SERVER, ""))) {
            preferences.edit().remove(PREF_CURRENT_LOGIN_SERVER).commit();
        }
    }

    /**
     * Unique id of the server set by setCurrentLoginServer, or "" when none is set.
     */
    public static String getCurrentLoginServer(Context context) {
        return getPreferences(context).getString(PREF_CURRENT_LOGIN_SERVER, "");
    }

    /**
     * Key of a file by its NAS location: the target folder and the name. A list entry and a
     * transfer entry of the same NAS file get the same key, whatever else they hold.
     */
    public static int getNasFileHashCode(FileItem fileItem) {
        if (fileItem == null) {
            return 0;
        }
        String folder = fileItem.getTargetPath() == null ? "" : fileItem.getTargetPath();
        if (!folder.isEmpty()) {
            folder = formatDir(folder);
        }
        String name = fileItem.getName() == null ? "" : fileItem.getName();
        while (name.endsWith("/")) {
            name = name.substring(0, name.length() - 1);
        }
        return (folder + name).hashCode();
    }

    /**
     * Index of fileItem in list: the same object, else the first task row (list type 0) with the
     * same NAS key; -1 when there is none.
     */
    public static int findFileItemInList(ArrayList<FileItem> list, FileItem fileItem) {
        if (list == null || fileItem == null) {
            return -1;
        }
        int index = list.indexOf(fileItem);
        if (index >= 0) {
            return index;
        }
        int key = getNasFileHashCode(fileItem);
        for (int i = 0; i < list.size(); i++) {
            FileItem item = list.get(i);
            if (item != null && item.getListType() == 0 && getNasFileHashCode(item) == key) {
                return i;
            }
        }
        return -1;
    }
}
