package com.zendavel.qsyncpro.common;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.widget.ImageView;
import com.zendavel.TransferHttpServer.Service.TransferHttpServer;
import com.zendavel.qsyncpro.R;
import com.zendavel.qsyncpro.common.component.FolderInfo;
import com.zendavel.qsyncpro.datastruct.FileItem;
import com.zendavel.qsyncpro.multizone.OutputDeviceInfo;
import com.zendavel.qsyncpro.nasfilelist.TeamFolderManager;
import com.zendavel.qsyncpro.transferstatus.SyncUtils;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.debugtools.DebugLog;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

public class CommonResource {
    public static final int FULL_PHOTO_NONE_MODE=0;
    public static final int FULL_PHOTO_VERTICAL_MODE=1;
    public static final int FULL_PHOTO_HORIZONTAL_MODE=2;
    /**
     * Shares the value 0 with FULL_PHOTO_NONE_MODE; the two sets of constants are compared
     * separately and must not be mixed.
     */
    public static final int SINGLE_AUDIO_MODE=0;

    public static final int GOTO_SERVER_LOGIN = 1;
    public static final int GOTO_CHOOSE_AUTO_UPLOAD_NAS = 2;

    public static final int PROGRESS_DIALOG_SHOW = 1;
    public static final int PROGRESS_DIALOG_DISMISS = 2;

    /**
     * Four distinct codes, 0 to 3, for comparing the configured size with used and available
     * storage.
     */
    public static final int CONFIG_SIZE_GREATER_THAN_DOWNLOAD_FOLDER_USED_SIZE = 0;
    public static final int CONFIG_SIZE_LESS_THAN_DOWNLOAD_FOLDER_USED_SIZE = 1;
    public static final int STORAGE_SIZE_LESS_THAN_CONFIG_SIZE = 2;
    public static final int NO_SPACE_LEFT_ON_DEVICE = 3;
    public static String FOLDER_TYPE = "Folder";
    public static String FOLDER_TYPE_QSYNC = "Folder_QSync";
    public static String FOLDER_TYPE_QSYNC_TEAM = "Folder_QSyncTeam";
    public static String FOLDER_TYPE_QSYNC_TEAM_SUB = "Folder_QSyncTeamSub";
    public static String FOLDER_TYPE_SHARE_FOLDER= "Folder_share_folder";
    public static String FOLDER_TYPE_TEAM_SHARED= "Folder_team_shared";
    public static String AUDIO_TYPE = "audio";
    public static String PHOTO_TYPE = "image";
    public static String VIDEO_TYPE = "video";
    public static String DOCUMENT_TYPE = "document";
    public static String ARCHIVE_TYPE = "archive";
    public static String SUBTITLE_TYPE = "text";
    public static final String FILELIST_VIDEOINFO_RTT_SUPPORT = "rtt_support";
    public static final String FILELIST_VIDEOINFO_MP4_1080 = "mp4_1080";
    public static final String FILELIST_VIDEOINFO_MP4_720 = "mp4_720";
    public static final String FILELIST_VIDEOINFO_MP4_480 = "mp4_480";
    public static final String FILELIST_VIDEOINFO_MP4_360 = "mp4_360";
    public static final String FILELIST_VIDEOINFO_MP4_240 = "mp4_240";
    public static final String FILELIST_VIDEOINFO_FLV_720 = "flv_720";
    //TUTK action type
    public static final String ACTION_TRY_TUTK="connecttutk";
    public static final String ACTION_LOGOUT="logout";

    /**
     * These maps are public and mutable and have no synchronization; writes after class loading
     * are visible to every caller.
     */
    public static HashMap<String, String> AUDIO_TYPE_LIST = new HashMap<String, String>();
    public static HashMap<String, String> PHOTO_TYPE_LIST = new HashMap<String, String>();
    public static HashMap<String, String> VIDEO_TYPE_LIST = new HashMap<String, String>();
    public static HashMap<String, String> DOCUMENT_TYPE_LIST = new HashMap<String, String>();
    public static HashMap<String, String> ARCHIVE_TYPE_LIST = new HashMap<String, String>();
    public static HashMap<String, String> SUBTITLE_TYPE_LIST = new HashMap<String, String>();
    public static HashMap<String, String> SYSTEM_PLAYER_SUPPORT_VIDEO_TYPE_LIST = new HashMap<String, String>();
    public static HashMap<String, String> CHROMECAST_SUPPORT_VIDEO_TYPE_LIST = new HashMap<String, String>();

    static {
        AUDIO_TYPE_LIST.put("mp3", AUDIO_TYPE);
        AUDIO_TYPE_LIST.put("m4a", AUDIO_TYPE);
        AUDIO_TYPE_LIST.put("aac", AUDIO_TYPE);
        AUDIO_TYPE_LIST.put("wav", AUDIO_TYPE);
        AUDIO_TYPE_LIST.put("flac", AUDIO_TYPE);

        PHOTO_TYPE_LIST.put("jpg", PHOTO_TYPE);
        PHOTO_TYPE_LIST.put("jpeg", PHOTO_TYPE);
        PHOTO_TYPE_LIST.put("png", PHOTO_TYPE);
        PHOTO_TYPE_LIST.put("gif", PHOTO_TYPE);
        PHOTO_TYPE_LIST.put("bmp", PHOTO_TYPE);
        PHOTO_TYPE_LIST.put("webp", PHOTO_TYPE);

        // camera raw formats
        PHOTO_TYPE_LIST.put("arw", PHOTO_TYPE);
        PHOTO_TYPE_LIST.put("srf", PHOTO_TYPE);
        PHOTO_TYPE_LIST.put("sr2", PHOTO_TYPE);
        PHOTO_TYPE_LIST.put("dcr", PHOTO_TYPE);
        PHOTO_TYPE_LIST.put("k25", PHOTO_TYPE);
        PHOTO_TYPE_LIST.put("kdc", PHOTO_TYPE);
        PHOTO_TYPE_LIST.put("cr2", PHOTO_TYPE);
        PHOTO_TYPE_LIST.put("crw", PHOTO_TYPE);
        PHOTO_TYPE_LIST.put("nef", PHOTO_TYPE);
        PHOTO_TYPE_LIST.put("mrw", PHOTO_TYPE);
        PHOTO_TYPE_LIST.put("ptx", PHOTO_TYPE);
        PHOTO_TYPE_LIST.put("pef", PHOTO_TYPE);
        PHOTO_TYPE_LIST.put("raf", PHOTO_TYPE);
        PHOTO_TYPE_LIST.put("3fr", PHOTO_TYPE);
        PHOTO_TYPE_LIST.put("erf", PHOTO_TYPE);
        PHOTO_TYPE_LIST.put("mef", PHOTO_TYPE);
        PHOTO_TYPE_LIST.put("mos", PHOTO_TYPE);
        PHOTO_TYPE_LIST.put("orf", PHOTO_TYPE);
        PHOTO_TYPE_LIST.put("rw2", PHOTO_TYPE);
        PHOTO_TYPE_LIST.put("dng", PHOTO_TYPE);
        PHOTO_TYPE_LIST.put("x3f", PHOTO_TYPE);

        VIDEO_TYPE_LIST.put("3gp", VIDEO_TYPE);
        VIDEO_TYPE_LIST.put("mp4", VIDEO_TYPE);
        VIDEO_TYPE_LIST.put("avi", VIDEO_TYPE);
        VIDEO_TYPE_LIST.put("mpg", VIDEO_TYPE);
        VIDEO_TYPE_LIST.put("mpeg", VIDEO_TYPE);
        VIDEO_TYPE_LIST.put("ts", VIDEO_TYPE);
        VIDEO_TYPE_LIST.put("m2ts", VIDEO_TYPE);
        VIDEO_TYPE_LIST.put("wmv", VIDEO_TYPE);
        VIDEO_TYPE_LIST.put("divx", VIDEO_TYPE);
        VIDEO_TYPE_LIST.put("mov", VIDEO_TYPE);
        VIDEO_TYPE_LIST.put("mkv", VIDEO_TYPE);
        VIDEO_TYPE_LIST.put("flv", VIDEO_TYPE);
        VIDEO_TYPE_LIST.put("rm", VIDEO_TYPE);
        VIDEO_TYPE_LIST.put("rmvb", VIDEO_TYPE);
        VIDEO_TYPE_LIST.put("vob", VIDEO_TYPE);

        VIDEO_TYPE_LIST.put("m4v", VIDEO_TYPE);
        VIDEO_TYPE_LIST.put("asf", VIDEO_TYPE);
        VIDEO_TYPE_LIST.put("trp", VIDEO_TYPE);
        VIDEO_TYPE_LIST.put("m1v", VIDEO_TYPE);
        VIDEO_TYPE_LIST.put("m2t", VIDEO_TYPE);
        VIDEO_TYPE_LIST.put("mts", VIDEO_TYPE);
        VIDEO_TYPE_LIST.put("mod", VIDEO_TYPE);
        VIDEO_TYPE_LIST.put("tod", VIDEO_TYPE);
        VIDEO_TYPE_LIST.put("m2v", VIDEO_TYPE);
        VIDEO_TYPE_LIST.put("tp", VIDEO_TYPE);
        VIDEO_TYPE_LIST.put("rmp4", VIDEO_TYPE);


        // This list and the Chromecast list are subsets of VIDEO_TYPE_LIST; an extension added
        // here should also be in VIDEO_TYPE_LIST.
        SYSTEM_PLAYER_SUPPORT_VIDEO_TYPE_LIST.put("3gp", VIDEO_TYPE);
        SYSTEM_PLAYER_SUPPORT_VIDEO_TYPE_LIST.put("mp4", VIDEO_TYPE);

        DOCUMENT_TYPE_LIST.put("txt", DOCUMENT_TYPE);
        DOCUMENT_TYPE_LIST.put("doc", DOCUMENT_TYPE);
        DOCUMENT_TYPE_LIST.put("docx", DOCUMENT_TYPE);
        DOCUMENT_TYPE_LIST.put("xls", DOCUMENT_TYPE);
        DOCUMENT_TYPE_LIST.put("xlsx", DOCUMENT_TYPE);
        DOCUMENT_TYPE_LIST.put("pdf", DOCUMENT_TYPE);
        DOCUMENT_TYPE_LIST.put("htm", DOCUMENT_TYPE);
        DOCUMENT_TYPE_LIST.put("html", DOCUMENT_TYPE);
        DOCUMENT_TYPE_LIST.put("ppt", DOCUMENT_TYPE);
        DOCUMENT_TYPE_LIST.put("pptx", DOCUMENT_TYPE);

        ARCHIVE_TYPE_LIST.put("7z", ARCHIVE_TYPE);
        ARCHIVE_TYPE_LIST.put("gzip", ARCHIVE_TYPE);
        ARCHIVE_TYPE_LIST.put("gz", ARCHIVE_TYPE);
        ARCHIVE_TYPE_LIST.put("zip", ARCHIVE_TYPE);
        ARCHIVE_TYPE_LIST.put("bzip2", ARCHIVE_TYPE);
        ARCHIVE_TYPE_LIST.put("bz2", ARCHIVE_TYPE);
        ARCHIVE_TYPE_LIST.put("tar", ARCHIVE_TYPE);
        ARCHIVE_TYPE_LIST.put("rar", ARCHIVE_TYPE);
        ARCHIVE_TYPE_LIST.put("tgz", ARCHIVE_TYPE);

        SUBTITLE_TYPE_LIST.put("sub", SUBTITLE_TYPE);
        SUBTITLE_TYPE_LIST.put("sst", SUBTITLE_TYPE);
        SUBTITLE_TYPE_LIST.put("son", SUBTITLE_TYPE);
        SUBTITLE_TYPE_LIST.put("srt", SUBTITLE_TYPE);
        SUBTITLE_TYPE_LIST.put("ssa", SUBTITLE_TYPE);
        SUBTITLE_TYPE_LIST.put("ass", SUBTITLE_TYPE);
        SUBTITLE_TYPE_LIST.put("smi", SUBTITLE_TYPE);
        SUBTITLE_TYPE_LIST.put("psb", SUBTITLE_TYPE);
        SUBTITLE_TYPE_LIST.put("pjs", SUBTITLE_TYPE);
        SUBTITLE_TYPE_LIST.put("stl", SUBTITLE_TYPE);
        SUBTITLE_TYPE_LIST.put("tts", SUBTITLE_TYPE);
        SUBTITLE_TYPE_LIST.put("vsf", SUBTITLE_TYPE);
        SUBTITLE_TYPE_LIST.put("zeg", SUBTITLE_TYPE);


        // To allow more Chromecast formats, add lowercase extensions to this array.
        String[] ChromcastSupportType = { "mp4"};
        for(String type : ChromcastSupportType){
            CHROMECAST_SUPPORT_VIDEO_TYPE_LIST.put(type, VIDEO_TYPE);
        }

        DebugLog.log("CommonResource has been initialized!!!");
    }

    /**
     * Android replaces a shown notification that has the same id, so these four ids must stay
     * distinct.
     */
    public static final int NOTIFICATION_DOWNLOAD_SERVICE_ID = 222222;
    public static final int NOTIFICATION_UPLOAD_SERVICE_ID = 333333;
    public static final int NOTIFICATION_QSYNC_SERVICE_ID=444444;
    public static final int NOTIFICATION_TRANSFER_SUMMARY_ID=555555;
    public static final String QSYNC = "/Qsync";
    public static final String QSYNC_DISP = "Qsync";
    public static final String QSYNC_FOLDER_NAME = ".Qsync";
    public static final String QSYNC_HOME_FOLDER_NAME = "home";
    public static final String QSYNC_FOLDER_PATH = "/home/.Qsync";
    /**
     * Must stay equal to QSYNC_FOLDER_PATH plus a trailing slash.
     */
    public static final String QSYNC_FOLDER_PATH_END_SEP = "/home/.Qsync/";

    public static final String QGENIE_THUMBNAIL_SUPPORT="3.1.1-A11";
    public static final String AGENT_NAME="QNAP Qsync for Android";

    public static final int REQUEST_CODE_VIDEO_STREAMING = 12345;

    /**
     * The default size is portrait: 800 high and 480 wide.
     */
    public static final int WINDOW_DEFAULT_HEIGHT = 800;
    public static final int WINDOW_DEFAULT_WIDTH = 480;

    private static final int SUB_THUMBNAIL_FAILD = R.drawable.ic_error_sync;
    private static final int SUB_THUMBNAIL_SYNCING = R.drawable.ic_syncing;
    private static final int SUB_THUMBNAIL_SYNCED = R.drawable.ic_synced;

    private static LinkedList<FolderInfo> currentFolderPath;
    private static LinkedList<FolderInfo> currentSearchFolderPath;
    private static ArrayList<FileItem> fileList;

    private static AlertDialog isTheSameNASAlertDlg = null;

    /**
     * Blocking network I/O: on Android this must run off the main thread, or the platform throws
     * NetworkOnMainThreadException, which is not caught here.
     */
    public static Bitmap getBitmapFromServer(String src) {
        try {
            URL url = new URL(src);
            URLConnection conn = url.openConnection();
            conn.connect();
            // decodeStream also returns null when the bytes are not an image, so a null result
            // means either a failed fetch or undecodable data.
            Bitmap bmp = BitmapFactory.decodeStream(conn.getInputStream());
            return bmp;
        } catch (FileNotFoundException e) {
            DebugLog.log(e);
        } catch (MalformedURLException e) {
            DebugLog.log(e);
        } catch (IOException e) {
            DebugLog.log(e);
        }
        return null;
    }

    private static Context mContext=null;
    public static QCL_Session selectedSession = null;
    private static QCL_Server  mActiveServer = null;
    protected static OutputDeviceInfo mOutputDeviceInfo=null;
    private static int mOutputMode = SINGLE_AUDIO_MODE;
    private static boolean isRememberVideoSelect = false;
    private static Dialog mDialog=null;
    private static ArrayList<FileItem> advancedSearchPathList=new ArrayList<FileItem>();

    private static boolean advanced_search_qsirch=false;
    private static String advanced_search_keyword="";
    private static String advanced_search_location="";
    private static String advanced_search_fileType="";
    private static String advanced_search_fileTypeInput="";
    private static String advanced_search_fileSizeType="";
    private static String advanced_search_fileSize="";
    private static String advanced_search_fileSizeUnit="";
    private static String advanced_search_modifydatetype="";
    private static String advanced_search_modifydate1="";
    private static String advanced_search_modifydate2="";
    private static String advanced_search_ownerType="";
    private static String advanced_search_owner="";
    private static boolean isInAdvancedSearchMode=false;
    private static boolean mIsLimitCacheSize=true;

    private static Context mApplicationContext=null;
    private static Uri shareDataUri=null;
    private static ArrayList<Uri> shareDataUris=null;
    private static String intentType="";

    private static long mPrevTransferStatusUpdate = 0;

    private static String mDownloadTotalCount="0";
    private static String mDownloadCompletedCount="0";
    private static String mDownloadFailedCount="0";
    private static String mDownloadIncompleteCount="0";
    private static String mOfflineDownloadTotalCount="0";
    private static String mOfflineDownloadCompletedCount="0";
    private static String mOfflineDownloadFailedCount="0";
    private static String mOfflineDownloadIncompleteCount="0";
    private static String mUploadTotalCount="0";
    private static String mUploadCompletedCount="0";
    private static String mUploadFailedCount="0";
    private static String mUploadIncompleteCount="0";
    private static String mOfflineUploadTotalCount="0";
    private static String mOfflineUploadCompletedCount="0";
    private static String mOfflineUploadFailedCount="0";
    private static String mOfflineUploadIncompleteCount="0";
    private static String mAutoPhotoUploadTotalCount="0";
    private static String mAutoPhotoUploadCompletedCount="0";
    private static String mAutoPhotoUploadIncompleteCount="0";
    private static float mAutoPhotoUploadAverageSpeed=0;
    private static int   mCalcGridViewColumnWidth=96;

    private static String mCurrentExtractFolderPath="";

    private static TransferHttpServer mTransferHttpServer=null;

    /**
     * A null context throws NullPointerException. Both the given context and its application
     * context are kept in static fields.
     */
    public static void setContext(Context context) {
        mContext = context;
        mApplicationContext = context.getApplicationContext();
    }

    public static ImageView getImageViewbyFile(ImageView view, File file) {
        return getImageViewbyFile(view, file, 1);
    }

    /**
     * BitmapFactory treats values below 1 as 1 and rounds others down to a power of two; 4 gives
     * 1/4 of the width and height, so 1/16 of the pixels.
     */
    public static Bitmap getBitmapByFile(File file, int inSampleSize) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = inSampleSize;
        return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
    }

    public static ImageView getImageViewbyFile(ImageView view, File file, int inSampleSize) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = inSampleSize;
        view.setImageBitmap(BitmapFactory.decodeFile(file.getAbsolutePath(), options));
        return view;
    }

    /**
     * decodeFile returns null for a missing or undecodable file, and getWidth then throws
     * NullPointerException; callers must pass a readable image.
     */
    public static ImageView getFullImageViewbyFile(ImageView view, File file) {
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        DebugLog.log("width: " + bitmap.getWidth());
        DebugLog.log("height: " + bitmap.getHeight());
        Matrix matrix = new Matrix();
        // show landscape images rotated to portrait
        if (width > height) {
            matrix.setRotate(90.0F);
        }
        // The filter flag smooths the rotated pixels; with an identity matrix the source bitmap
        // itself may be returned.
        view.setImageBitmap(Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true));
        return view;
    }

    /**
     * Stores the caller's list itself, so later changes the caller makes to it show up here.
     */
    public static void setCurrentFolderPath(LinkedList<FolderInfo> folderPath) {
        currentFolderPath = folderPath;
    }

    public static LinkedList<FolderInfo> getCurrentFolderPathLinkedList() {
        return currentFolderPath;
    }

    /**
     * Expects setCurrentFolderPath to have been given a non-null list; a null list throws
     * NullPointerException here, unlike getCurrentFolderDisplayPath, which returns null.
     */
    public static String getCurrentFolderPath() {
        String path = "";
        // Real names are joined with no separator added, so any slashes must already be part of
        // each FolderInfo's name; an empty list yields the formatted empty path.
        for (FolderInfo folderInfo : currentFolderPath) {
            path = path + folderInfo.getRealName();
        }
        // Only this path goes through TeamFolderManager.getValidCurrentPath; the display path and
        // the search paths return the formatted string directly.
        return TeamFolderManager.getValidCurrentPath(SyncUtils.formatDir(path));
    }

    public static String getCurrentFolderDisplayPath() {
        LinkedList<FolderInfo> folderPath = currentFolderPath;
        if (folderPath == null) {
            return null;
        }
        String path = "";
        for (FolderInfo folderInfo : folderPath) {
            path = path + folderInfo.getDisplayName();
        }
        return SyncUtils.formatDir(path);
    }

    public static FolderInfo getCurrentFolderInfo() {
        // Returns null for an empty path; a null list throws NullPointerException.
        if (currentFolderPath.size() > 0) {
            return currentFolderPath.getLast();
        }
        return null;
    }

    public static void setCurrentSearchFolderPath(LinkedList<FolderInfo> searchFolderPath) {
        currentSearchFolderPath = searchFolderPath;
    }

    public static LinkedList<FolderInfo> getCurrentSearchFolderPathLinkedList() {
        return currentSearchFolderPath;
    }

    public static String getCurrentSearchFolderPath() {
        String path = "";
        // No null check: setCurrentSearchFolderPath must have been called with a non-null list
        // before this.
        for (FolderInfo folderInfo : currentSearchFolderPath) {
            path = path + folderInfo.getRealName();
        }
        return SyncUtils.formatDir(path);
    }

    public static String getCurrentSearchFolderDisplayPath() {
        String path = "";
        for (FolderInfo folderInfo : currentSearchFolderPath) {
            path = path + folderInfo.getDisplayName();
        }
        return SyncUtils.formatDir(path);
    }

    /**
     * Keeps the caller's list reference; getFileList hands back that same list.
     */
    public static void setFileList(ArrayList<FileItem> list) {
        fileList = list;
    }

    public static ArrayList<FileItem> getFileList() {
        return fileList;
    }

}
