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
import android.app.Activity;
import android.content.SharedPreferences;
import android.media.ExifInterface;
import android.os.Environment;
import android.os.Looper;
import android.os.StatFs;
import android.widget.Toast;
import com.zendavel.qsyncpro.QsyncApplication;
import com.zendavel.qsyncpro.controller.AuthController;
import com.zendavel.qsyncpro.filestation.CgiResult;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogManagerV2;
import com.lanmetro.common.library.sdcard.QCL_File;
import com.lanmetro.common.library.util.QCL_FileSizeConvert;
import com.lanmetro.common.library.util.QCL_PhotoUtil;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import javax.net.ssl.HttpsURLConnection;
import org.talraren.util.FileSizeConvert;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.database.Cursor;
import android.provider.MediaStore;
import com.zendavel.qsyncpro.common.dialogFrag.DialogDef;
import com.zendavel.qsyncpro.qid.QidControllerManager;
import com.zendavel.qsyncpro.transferstatus.TransferManager;
import com.zendavel.qsyncpro.transferstatus.TransferStatusDefineValue;
import com.zendavel.qsyncpro.transferstatus.TransferTaskParam;
import com.zendavel.tutkcontroller.VlinkController1_1;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogMgr;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_QidController;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_ServerController;
import com.lanmetro.common.library.sdcard.QCL_Uri;
import com.lanmetro.common.library.util.QCL_FirmwareParserUtil;
import com.lanmetro.common.library.util.QCL_QNAPCommonResource;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentUris;
import android.content.Intent;
import android.graphics.Canvas;
import android.os.Build;
import android.widget.RemoteViews;
import com.zendavel.qsyncpro.common.util.NotificationIntentReceiver;
import com.zendavel.qsyncpro.controller.FileController;
import com.zendavel.qsyncpro.transferstatus.TransferStatusSummaryActivity;
import com.lanmetro.common.library.util.QCL_HashUtil;
import android.content.ActivityNotFoundException;
import android.content.SharedPreferences.Editor;
import android.content.res.XmlResourceParser;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.TextView;
import com.zendavel.chromecast.ChromeCastManager;
import com.zendavel.qsyncpro.common.videoplaybackprocess.VideoInfo;
import com.zendavel.qsyncpro.controller.VideoTranscodeController;
import com.zendavel.qsyncpro.mediaplayer.NativeVideoPlayerActivity;
import com.zendavel.qsyncpro.mediaplayer.VideoPlayerActivity;
import com.lanmetro.base.ui.widget.dialog.QBU_UtilViewHolder;
import org.talraren.filemanager.util.MimeTypeParser;
import org.talraren.filemanager.util.MimeTypes;
import org.xmlpull.v1.XmlPullParserException;
import com.bumptech.glide.RequestBuilder;
import com.zendavel.qsyncpro.common.glide.GlideManager;
import com.zendavel.qsyncpro.common.util.MultiIconUtil;
import com.zendavel.qsyncpro.common.videoplaybackprocess.VideoPlaybackProcess;
import com.zendavel.qsyncpro.controller.ListController;
import com.zendavel.qsyncpro.jsonTypeRef.get_sys_setting;
import com.zendavel.qsyncpro.nasfilelist.IThreadCallback;
import android.content.ContentValues;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import com.zendavel.qsyncpro.common.util.HttpRequestUtil;
import com.zendavel.qsyncpro.database.OfflineFileInfoDatabaseManager;
import com.zendavel.qsyncpro.database.SyncedViewDatabaseManager;
import com.zendavel.qsyncpro.transferstatus.FileListDefineValue;
import com.lanmetro.common.library.util.QCL_HelperUtil;
import com.lanmetro.util.HttpRequestSSLUtil;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.os.Handler;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import com.zendavel.qsyncpro.settings.SettingsManager;
import com.zendavel.tutkcontroller.definevalue.CloudDeviceConnectionInfo;
import com.lanmetro.base.wrapper.loginmanager.cloud.QBW_CloudLinkInfoManager;
import com.lanmetro.base.wrapper.loginmanager.datastruct.QBW_VlinkInfoConfiguration;
import com.lanmetro.common.library.util.QCL_ABI_Helper;
import java.util.List;

/*
 * Shared static state and helpers for video resolutions, advanced search, server and output
 * settings, paths, transfer HTTP server control and thumbnail URLs.
 */
public class CommonResource {
    /**
     * Layout mode values; within this class only SINGLE_AUDIO_MODE is read, as the starting value
     * of mOutputMode.
     */
    public static final int FULL_PHOTO_NONE_MODE=0;
    public static final int FULL_PHOTO_VERTICAL_MODE=1;
    public static final int FULL_PHOTO_HORIZONTAL_MODE=2;
    public static final int SINGLE_AUDIO_MODE=0;

    /**
     * Targets for a login flow; updateDomainList passes the literal 1, the same value as
     * GOTO_SERVER_LOGIN, to the domain update thread.
     */
    public static final int GOTO_SERVER_LOGIN = 1;
    public static final int GOTO_CHOOSE_AUTO_UPLOAD_NAS = 2;

    public static final int PROGRESS_DIALOG_SHOW = 1;
    public static final int PROGRESS_DIALOG_DISMISS = 2;

    /**
     * Result codes of checkFolderAvailableSize, which returns the same literals: 0 when the file
     * fits, 1 when folder usage plus the new size passes the configured limit, 2 when the device
     * has less free space than the configured limit, and 3 when no bytes are free.
     */
    public static final int CONFIG_SIZE_GREATER_THAN_DOWNLOAD_FOLDER_USED_SIZE = 0;
    public static final int CONFIG_SIZE_LESS_THAN_DOWNLOAD_FOLDER_USED_SIZE = 1;
    public static final int STORAGE_SIZE_LESS_THAN_CONFIG_SIZE = 2;
    public static final int NO_SPACE_LEFT_ON_DEVICE = 3;
    /**
     * Folder type strings are plain public statics, not final, so any code can reassign them.
     * isFolderType matches by prefix, so every "Folder_..." value counts as a folder, while
     * isFolderTypeOnList accepts only FOLDER_TYPE and FOLDER_TYPE_TEAM_SHARED.
     */
    public static String FOLDER_TYPE = "Folder";
    public static String FOLDER_TYPE_QSYNC = "Folder_QSync";
    public static String FOLDER_TYPE_QSYNC_TEAM = "Folder_QSyncTeam";
    public static String FOLDER_TYPE_QSYNC_TEAM_SUB = "Folder_QSyncTeamSub";
    public static String FOLDER_TYPE_SHARE_FOLDER= "Folder_share_folder";
    public static String FOLDER_TYPE_TEAM_SHARED= "Folder_team_shared";
    /**
     * Category values stored as the map values below; showThumbnailByImageLoader also compares an
     * item's type against these strings.
     */
    public static String AUDIO_TYPE = "audio";
    public static String PHOTO_TYPE = "image";
    public static String VIDEO_TYPE = "video";
    public static String DOCUMENT_TYPE = "document";
    public static String ARCHIVE_TYPE = "archive";
    public static String SUBTITLE_TYPE = "text";
    /**
     * Key names for video info variants; none of them is read inside this class.
     */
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
     * Extension lookup tables keyed by the lower-cased extension without its dot. Callers test
     * only whether get() returns non-null, so the value matters only as a marker. These are
     * unsynchronized HashMaps, and SYSTEM_PLAYER_SUPPORT_VIDEO_TYPE_LIST is also written at run
     * time by showVideoPlayerSelectDlg.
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

        // Video extensions; checkFileSupportStreaming and the MediaStore helpers treat any key
        // here as a video.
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


        // Extensions the Android system player is trusted with. Only 3gp and mp4 are present at
        // start; showVideoPlayerSelectDlg adds webm on API 14 and later, and that entry then stays
        // for the life of the process.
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


        // Chromecast-playable types are built from an array, so adding a type means adding to the
        // array. showVideoPlayerSelectDlg looks up file.getExtension() without lower-casing it, so
        // the keys must match the case that method returns.
        String[] ChromcastSupportType = { "mp4"};
        for(String type : ChromcastSupportType){
            CHROMECAST_SUPPORT_VIDEO_TYPE_LIST.put(type, VIDEO_TYPE);
        }

        // Logs once per process, when class initialization finishes.
        DebugLog.log("CommonResource has been initialized!!!");
    }

    /**
     * Notification ids; updateNotification uses the literal 555555, which is
     * NOTIFICATION_TRANSFER_SUMMARY_ID.
     */
    public static final int NOTIFICATION_DOWNLOAD_SERVICE_ID = 222222;
    public static final int NOTIFICATION_UPLOAD_SERVICE_ID = 333333;
    public static final int NOTIFICATION_QSYNC_SERVICE_ID=444444;
    public static final int NOTIFICATION_TRANSFER_SUMMARY_ID=555555;
    /**
     * Path pieces for the Qsync folder; QSYNC_FOLDER_PATH joins the home folder name and the
     * hidden folder name.
     */
    public static final String QSYNC = "/Qsync";
    public static final String QSYNC_DISP = "Qsync";
    public static final String QSYNC_FOLDER_NAME = ".Qsync";
    public static final String QSYNC_HOME_FOLDER_NAME = "home";
    public static final String QSYNC_FOLDER_PATH = "/home/.Qsync";
    public static final String QSYNC_FOLDER_PATH_END_SEP = "/home/.Qsync/";

    /**
     * The same literal is compared against the ToGoBox firmware string in
     * isSupportQgenieThumbnail.
     */
    public static final String QGENIE_THUMBNAIL_SUPPORT="3.1.1-A11";
    /**
     * getThumbnailFromServer sends this same text, followed by the app version, as its User-Agent.
     */
    public static final String AGENT_NAME="QNAP Qsync for Android";

    /**
     * videoPlaybackStartActivity starts the external player with the literal 12345, which equals
     * this request code, so result handling should match on it.
     */
    public static final int REQUEST_CODE_VIDEO_STREAMING = 12345;

    public static final int WINDOW_DEFAULT_HEIGHT = 800;
    public static final int WINDOW_DEFAULT_WIDTH = 480;

    /**
     * Badge drawables; showSubThumbnail returns the same resource ids directly instead of reading
     * these fields.
     */
    private static final int SUB_THUMBNAIL_FAILD = R.drawable.ic_error_sync;
    private static final int SUB_THUMBNAIL_SYNCING = R.drawable.ic_syncing;
    private static final int SUB_THUMBNAIL_SYNCED = R.drawable.ic_synced;

    /**
     * Stack of FolderInfo entries, from root to the current folder. It stays null until
     * setCurrentFolderPath runs. getCurrentFolderPath and getCurrentFolderInfo iterate over it
     * without a null check, while getCurrentFolderDisplayPath returns null for that case.
     */
    private static LinkedList<FolderInfo> currentFolderPath;
    private static LinkedList<FolderInfo> currentSearchFolderPath;
    /**
     * Reference to the list a screen last handed over; it is not copied.
     */
    private static ArrayList<FileItem> fileList;

    /**
     * Not read or written anywhere in this class.
     */
    private static AlertDialog isTheSameNASAlertDlg = null;

    /**
     * Opens a plain URLConnection and decodes the body straight into a Bitmap. It returns null on
     * any I/O failure, or when BitmapFactory cannot decode the stream. No timeouts are set, and it
     * must run off the main thread, because NetworkOnMainThreadException is not an IOException and
     * would escape these catches.
     */
    public static Bitmap getBitmapFromServer(String src) {
        try {
            URL url = new URL(src);
            URLConnection conn = url.openConnection();
            conn.connect();
            return BitmapFactory.decodeStream(conn.getInputStream());
        } catch (FileNotFoundException e) {
            DebugLog.log(e);
        } catch (MalformedURLException e) {
            DebugLog.log(e);
        } catch (IOException e) {
            DebugLog.log(e);
        }
        return null;
    }

    /**
     * Set by setContext; used for toasts, cache directories, saveFileToNas, TransferManager
     * initialization and the debug toast in getTranscodingFilePath.
     */
    private static Context mContext=null;
    public static QCL_Session selectedSession = null;
    /**
     * Passed to TransferManager.initialize when a count getter finds no TransferManager instance
     * yet.
     */
    private static QCL_Server  mActiveServer = null;
    protected static OutputDeviceInfo mOutputDeviceInfo=null;
    private static int mOutputMode = SINGLE_AUDIO_MODE;
    /**
     * Shared by both chooser dialogs (player and video quality). Each dialog resets it to false
     * before showing, its checkbox toggles it, and the item click reads it to decide whether to
     * persist the choice.
     */
    private static boolean isRememberVideoSelect = false;
    /**
     * The single loading dialog; showLoadingProgressDialog replaces it and
     * dismissLoadingProgressDialog clears it, so nested show/dismiss pairs do not stack.
     */
    private static Dialog mDialog=null;
    /**
     * Holds copies made by setSearchPathList, so changes to the caller's list do not leak into the
     * search state.
     */
    private static ArrayList<FileItem> advancedSearchPathList=new ArrayList<FileItem>();

    /**
     * Advanced search filters start empty; cleanAdvancedSearchInfo resets them but sets the file
     * size to "0" rather than "".
     */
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
    /**
     * Not read anywhere in this class.
     */
    private static boolean mIsLimitCacheSize=true;

    private static Context mApplicationContext=null;
    /**
     * Single and multiple shared URIs are kept apart; intentType is shared by both setters, so the
     * last call decides it.
     */
    private static Uri shareDataUri=null;
    private static ArrayList<Uri> shareDataUris=null;
    private static String intentType="";

    /**
     * Time of the last progress callback in saveFileToFolder. Because the field is static,
     * concurrent copies share one 100 ms throttle.
     */
    private static long mPrevTransferStatusUpdate = 0;

    /**
     * Cached count strings, refreshed only when the matching getter runs.
     * hasIncompleteTransferTasks reads them without refreshing, and the auto photo upload values
     * change only through resetAutoPhotoUploadInfo in this class.
     */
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
    /**
     * Edge length of the square bitmap that bitmapOverlay returns.
     */
    private static int   mCalcGridViewColumnWidth=96;

    private static String mCurrentExtractFolderPath="";

    /**
     * Created lazily by startTransferHttpServer and set back to null whenever starting fails or
     * the server is stopped.
     */
    private static TransferHttpServer mTransferHttpServer=null;

    /**
     * Keeps both the given context and its application context; getApplicationContext and
     * getInternalVersion read the latter. Passing null throws here.
     */
    public static void setContext(Context context) {
        mContext = context;
        mApplicationContext = context.getApplicationContext();
    }

    public static ImageView getImageViewbyFile(ImageView view, File file) {
        // A sample size of 1 decodes at full resolution.
        return getImageViewbyFile(view, file, 1);
    }

    /**
     * inSampleSize divides each dimension: a value of 4 decodes a 4000x3000 file as 1000x750.
     * decodeFile returns null when the file cannot be read or decoded.
     */
    public static Bitmap getBitmapByFile(File file, int inSampleSize) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = inSampleSize;
        return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
    }

    public static ImageView getImageViewbyFile(ImageView view, File file, int inSampleSize) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = inSampleSize;
        // A null decode result clears the view rather than throwing.
        view.setImageBitmap(BitmapFactory.decodeFile(file.getAbsolutePath(), options));
        return view;
    }

    public static ImageView getFullImageViewbyFile(ImageView view, File file) {
        // Decodes at full size with no sampling, and width/height are read without a null check,
        // so an unreadable file throws here.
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
        // The matrix is applied with filtering; for a 1920x1080 image the view gets a 1080x1920
        // bitmap, and portrait or square images pass through unrotated.
        view.setImageBitmap(Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true));
        return view;
    }

    public static void setCurrentFolderPath(LinkedList<FolderInfo> folderPath) {
        currentFolderPath = folderPath;
    }

    public static LinkedList<FolderInfo> getCurrentFolderPathLinkedList() {
        return currentFolderPath;
    }

    /**
     * Joins the real names of every entry, normalizes the result with SyncUtils.formatDir, and
     * maps it through TeamFolderManager so team folder paths become valid server paths. Thumbnail
     * cache names and playback paths depend on this value.
     */
    public static String getCurrentFolderPath() {
        String path = "";
        for (FolderInfo folderInfo : currentFolderPath) {
            path = path + folderInfo.getRealName();
        }
        return TeamFolderManager.getValidCurrentPath(SyncUtils.formatDir(path));
    }

    /**
     * Same join over display names but without the team folder mapping, so it is for showing the
     * path rather than calling the server.
     */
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

    /**
     * The last entry is the folder on screen; an empty path gives null.
     */
    public static FolderInfo getCurrentFolderInfo() {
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

    /**
     * Search-mode counterpart of getCurrentFolderPath; it applies no team folder mapping and has
     * no null check, so setCurrentSearchFolderPath must run first.
     */
    public static String getCurrentSearchFolderPath() {
        String path = "";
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

    public static void setFileList(ArrayList<FileItem> list) {
        fileList = list;
    }

    public static ArrayList<FileItem> getFileList() {
        return fileList;
    }

    
    public static boolean isExternalStorageExist()
    {
        // Only the MEDIA_MOUNTED state counts; a read-only mount is reported as absent.
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }
    
    /**
     * This multiplies block size by the available block count. For example, 4096 bytes ×
     * 1,000,000 blocks gives 4,096,000,000.
     */
    public static long getExternalFreeSpace() 
    {
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        // The int results are widened to long before multiplying, so large volumes do not overflow
        // int.
        long blockSize = stat.getBlockSize();    
        long availableBlocks = stat.getAvailableBlocks();
        
        return blockSize * availableBlocks;    
    }
    
    public static void showLoadingProgressDialog(Activity activity)
    {
    	showLoadingProgressDialog(activity, false, false);
    }
    
    /**
     * Keeps at most one loading dialog: a showing one is dismissed before the new one is created,
     * and any failure is printed instead of reaching the caller.
     */
    public static void showLoadingProgressDialog(Activity activity, boolean bCancelable, boolean bCanceledOnTouchOutside)
    {
		try
		{
			// A dialog that exists but is not showing is left as it is, and the check below then
			// skips creating a new one.
			if(mDialog != null && mDialog.isShowing())
			{
	    		mDialog.dismiss();
			    mDialog = null;	
			}
			if (mDialog == null) 
			{
				mDialog = QBU_DialogManagerV2.showTransparentDialog(activity, bCanceledOnTouchOutside, bCanceledOnTouchOutside, "");
			}
			
	    }
		catch(Exception e)
		{
			e.printStackTrace();
		}
    }
    
    /**
     * Safe to call when nothing is showing; callers often call it from several completion paths of
     * one flow.
     */
    public static void dismissLoadingProgressDialog()
    {
    	try
		{
	    	if (mDialog != null) 
	    	{
	    		mDialog.dismiss();
			    mDialog = null;
	    	}
	    }
		catch(Exception e)
		{
			e.printStackTrace();
		}
    }
    
    /**
     * Prefers the app's external cache directory and falls back to internal cache; returns null
     * when setContext was never called.
     */
    public static File getAvailableCacheDir()
    {
    	File myCacheDir = null;
    	
    	if (mContext != null)
	    {
		    //if external storage is available, cache the images in external dir.
	    	myCacheDir = mContext.getExternalCacheDir();
	    	
	    	if (myCacheDir == null)
	    	{
	    	    //if external cache is not available, cache the images in internal dir
	    		myCacheDir = mContext.getCacheDir();
	    	}
	    }
    	
    	return myCacheDir;
    }
    
    /**
     * Deprecated path that returns a decoded, EXIF-rotated thumbnail from the cache. For a local
     * file getThumbnail reports success without writing a cache file, so a bitmap comes back only
     * if a cache file already exists under the generated name.
     */
    @Deprecated
    public static Bitmap getBitmapPhotoThumbnail(Context context, QCL_Session session, FileItem photoFile, int min_width)
    {
        boolean bEnd = getThumbnail(context, session, photoFile, min_width);
    	
    	if (bEnd)
    	{
    		File myCacheDir = getAvailableCacheDir();
		
    		if (myCacheDir != null)
    		{
    		    // The cache file name is a hash of the server name, the current folder and the
    		    // file name, plus ".thumb"; getThumbnail writes to the same name, and the two must
    		    // stay in step.
    		    String orgImgName = thumbnailFileNameGenerator(getCachePhotoThumbName(session, photoFile));
    		    
    	    	File fileImg = new File(myCacheDir, orgImgName + ".thumb"); //设置缓存图片路径和名称
    	    	
    			if (fileImg.exists())
    			{
    				// Decodes with min_width as both target dimensions; rotationPhoto may then
    				// rewrite the cache file itself.
    				Bitmap bm = QCL_PhotoUtil.decodeImageBitmap(fileImg.getPath(), min_width, min_width);
    				return CommonResource.rotationPhoto(bm, fileImg);     
    			}
    		}
    	}
    	
    	return null;
    }
    
    /**
     * Returns true when a thumbnail file is available. The item's size must parse as a long, even
     * for local files, or the result is false. Local files serve as their own thumbnail; remote
     * ones are looked up in the cache and downloaded on a miss.
     */
    private static boolean getThumbnail(Context context, QCL_Session session, FileItem photoFile, int min_width)
    {
    	File photoThumbCacheFile = null;
       
       	DebugLog.log("photoFile name: "+photoFile.getName());
	    DebugLog.log("photoFile size: "+photoFile.getSize());
	    
	    long fileSize = 0;
	    
	    try
	    {
	    	fileSize = Long.parseLong(photoFile.getSize());
	    }
	    catch(Exception e)
	    {
	    	DebugLog.log(e);
	    	return false;
	    }
       	
       	if(photoFile.isLocalFile())
		{
			photoThumbCacheFile = new File(photoFile.getPath());
		}
		else
		{
		    //	檢查緩存目錄是否有該檔案
			File myCacheDir = getAvailableCacheDir();
		    
		    if (myCacheDir != null)
		    {
		    	String photoThumbName = getCachePhotoThumbName(session, photoFile);
		    	
		    	// Target path in the cache; getThumbnailFromServer writes a ".temp" sibling and
		    	// renames it to this name only after a complete download.
		    	photoThumbCacheFile = new File(myCacheDir, thumbnailFileNameGenerator(photoThumbName) + ".thumb"); //設置緩存圖片路徑和名稱
		    }
		    
		    // When no cache directory exists the target stays null; the download then throws
		    // before writing, and the catch below turns that into false.
		    if (photoThumbCacheFile == null || !photoThumbCacheFile.exists())
			{	
		        try
				{			
		        	photoThumbCacheFile = getThumbnailFromServer(context, session, photoThumbCacheFile, photoFile, min_width, fileSize);
			    }
			    catch(Exception e)
			    {
			    	DebugLog.log(e);
			    	return false;
			    }		    	
			    
			    if (photoThumbCacheFile != null)
			    {
			    	//the downloaded thumbnail is removed when the VM exits
			    	photoThumbCacheFile.deleteOnExit();
			    }
			}
		}
       	
       	// A null file means the download failed or was incomplete.
       	return (photoThumbCacheFile == null)?false:true;
    }
    
    /**
     * Synchronized on the class, so only one thumbnail download runs at a time in the process. It
     * builds the thumbnail CGI URL, streams the body into a temp file beside the cache file, and
     * renames it only when the byte count matches the expected length. It returns the cache file,
     * or null after any failure.
     */
    private static synchronized File getThumbnailFromServer(Context context, QCL_Session session, File photoThumbCacheFile, FileItem photoFile, int min_width, long photoLength)
    {
    	DebugLog.log("downloadFile: path = " + photoFile.getPath() + ", name = " + photoFile.getName());
            	
    	String fileUrl;
    	String searchname;
     	QCL_File tempFile = null;
     	HttpURLConnection tmpConn = null;
     	InputStream tmpIn = null;
		FileOutputStream outStream = null;
	    String strFileName = null;
	    int beginPoint = 0;		    
       
		try 
		{	
			// Items found by search carry their own folder in the search path, which takes
			// priority over the target path, as in generateThumbUrl.
			if(photoFile.getSearchPath()!=null && !photoFile.getSearchPath().equals(""))
			{
				searchname = replaceBlank(URLEncoder.encode(photoFile.getSearchPath(),"UTF-8"));
			}
			else
			{
				searchname = replaceBlank(URLEncoder.encode(photoFile.getTargetPath(),"UTF-8"));
			}
			fileUrl = CgiResult.genUrlGetThumb(session, searchname, replaceBlank(URLEncoder.encode(photoFile.getName(),"UTF-8")), min_width);
			DebugLog.log("fileUrl = " + fileUrl);
		    URL uc = new URL(fileUrl);
		    if(session.getSSL().equals("http://"))
		    {
		    	tmpConn = (HttpURLConnection)uc.openConnection();	
		    }
		    else
		    {
		    	tmpConn = (HttpsURLConnection)uc.openConnection();
		    	setConnectionInfo((HttpsURLConnection)tmpConn, session.getServer().getUniqueID(), session.getServer().isSslCertificatePass(), null);  
		    }
		    tmpConn.setDoInput(true);
		    tmpConn.setDoOutput(true);
		    
		    // thumbnail does not use cache
		    tmpConn.setUseCaches(false);
		    
		    tmpConn.setRequestMethod("GET");
		    tmpConn.setRequestProperty("User-Agent", "QNAP Qsync for Android " + QsyncApplication.getVersion());
		    // 15 second read timeout and 10 second connect timeout.
		    tmpConn.setReadTimeout(15*1000);
		    tmpConn.setConnectTimeout(10*1000);
		    tmpConn.setRequestProperty("Connection", "close"); 
		    tmpConn.setRequestProperty("Charset", "UTF-8");
		    
		    // The X-Forwarded-For header is sent only when AuthController has a non-empty value
		    // for this server and URL.
		    String xForwardIp =AuthController.getXForwardIpByServerUniqueId(session.getServer().getUniqueID(), fileUrl);
		    if(xForwardIp != null && xForwardIp.length() > 0)
		    	tmpConn.setRequestProperty("X-Forwarded-For", xForwardIp);
		    tmpIn = tmpConn.getInputStream();					
		    	
		    // Same hashed name as the cache file but with ".temp", in the same directory, so the
		    // final renameTo stays within one directory.
		    strFileName = thumbnailFileNameGenerator(getCachePhotoThumbName(session, photoFile));
		    DebugLog.log("tempFileName: "+strFileName);
		    	
		    tempFile = new QCL_File(context, photoThumbCacheFile.getParent(), strFileName + ".temp");
		    
		    outStream = new FileOutputStream(tempFile);
		    
		    DebugLog.log("start downloading thumbnail...");
		    
		    // 8 KB buffer; beginPoint is always 0, so each write starts at the buffer's first
		    // byte.
		    int readLen = 8192;
		    int numtotalread = 0;
		    byte[] byteBuffer = new byte[readLen];
		            
		    while (true) 
		    {
		        int numread = tmpIn.read(byteBuffer);
		            
		        // read returns -1 at end of stream; a 0 return also ends the loop.
		        if (numread <= 0) 
		        {
		        	break;
		        }
		            
		        numtotalread = numtotalread + numread;
		        DebugLog.log("total read: "+numtotalread+" bytes");
		        outStream.write(byteBuffer, beginPoint, numread);
		    }	            
		            
		    outStream.flush();
		    
		    long contentLength = 0;
		    
		    // A missing or non-numeric Content-Length falls back to the item's own size; if that
		    // is empty too, contentLength stays 0 and the download counts as failed.
		    try
		    {
		    	contentLength = Long.parseLong(tmpConn.getHeaderField("Content-Length"));
		    }
		    catch(Exception e)
		    {
		    	if(SyncUtils.isStringNotEmpty(photoFile.getSize()))
				{
		    		contentLength = Long.parseLong(photoFile.getSize());
				}
		    }
		    
		    DebugLog.log("contentLength: "+contentLength);
		    DebugLog.log("numtotalread: "+numtotalread);
		    
		    // With a header of 20480 and 20480 bytes read, the temp file becomes the cache file;
		    // with 16384 read, any old cache file is deleted and null is returned.
		    if(contentLength > 0 && numtotalread == contentLength)
		    {			    	
		    	//rename the completed temp file to the cache file
				tempFile.renameTo(photoThumbCacheFile);
		    }
		    else
	    	{
		    	if (photoThumbCacheFile != null)
			    {
			    	photoThumbCacheFile.delete();
			    }
				photoThumbCacheFile = null;
	    	}   
		} 
		catch (FileNotFoundException e) 
		{
			DebugLog.log(e);
			photoThumbCacheFile.delete();
			photoThumbCacheFile = null;
		}
		catch(MalformedURLException e)
		{
			DebugLog.log(e);
			photoThumbCacheFile.delete();
			photoThumbCacheFile = null;
		}
		catch(IOException e)
		{
			DebugLog.log(e);
			photoThumbCacheFile.delete();
			photoThumbCacheFile = null;
		}
		finally 
		{
			try 
			{
				// The temp file is deleted in every case; after a successful rename it no longer
				// exists, so this step is skipped.
				if (tempFile != null && tempFile.exists()) 
				{
					tempFile.delete();
				}
				if (outStream != null)
				{
					outStream.close();
					outStream=null;
				}
				
				if (tmpIn != null) 
				{
					tmpIn.close();
					tmpIn=null;
				}
						
				if (tmpConn != null) 
				{
					tmpConn.disconnect();
					tmpConn = null;
				}
			}
			catch (Exception e) 
			{
				DebugLog.log(e);
			}
		}	
		
		return photoThumbCacheFile;
    }
    
    /**
     * URLEncoder encodes spaces as "+", which this turns into "%20": "my photo.jpg" becomes
     * "my+photo.jpg" and then "my%20photo.jpg". A literal plus sign was already encoded as "%2B",
     * so it is not touched.
     */
    private static String replaceBlank(String name)
    {
    	if(name.contains("+"))
		{
			name = name.replace("+", "%20");
		}
    	return name;
    }
    
    /*
     * Rotates the bitmap according to the EXIF orientation of the file and saves the rotated result back to the file.
     */
    public static Bitmap rotationPhoto(Bitmap bm, File file)
    {
     	ExifInterface exif = null;
     	int orientation;
     	
     	try 
     	{
            exif = new ExifInterface(file.getPath());
        } 
     	catch (IOException e) 
        {
        	DebugLog.log(e);
        	return bm;
        }
        
        // A missing tag gives -1 and no rotation; only the 90 and 270 degree values are handled,
        // so 180 degrees and mirrored orientations are returned unchanged.
        orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
        
        if(orientation == ExifInterface.ORIENTATION_ROTATE_90)
        {
        	Matrix matrix = new Matrix();
            matrix.setRotate(90);
            bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
            // The rotated pixels overwrite the file as JPEG. Bitmap.compress writes no EXIF data,
            // so later calls see no orientation tag and do not rotate the image a second time.
            saveFile(file, bm);
        }
        else if(orientation == ExifInterface.ORIENTATION_ROTATE_270)
        {
        	Matrix matrix = new Matrix();
            matrix.setRotate(-90);
            bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
            saveFile(file, bm);
        }
        
        return bm;
    }
    
    /**
     * Overwrites the file with a quality-100 JPEG whatever its original format; failures are only
     * logged.
     */
    private static void saveFile(File file, Bitmap bm) 
    {
    	try
    	{
	        FileOutputStream out = new FileOutputStream(file);
	        bm.compress(Bitmap.CompressFormat.JPEG, 100, out);
	        out.close();
    	}catch(Exception e)
    	{
    		DebugLog.log(e);
    	}
    }
    
    /**
     * Checks a planned download against the size limit chosen by index in R.array.limit_value,
     * where 0 means no limit. With a limit of 1000, a folder using 700 and a file of 400, 1100
     * exceeds 1000 and the result is false. A missing download folder returns true.
     */
    public static boolean checkDownloadFolderAvailableSizeFromIndex(Context context, long fileSize,
			int index)
	{
    	File sdDir = new File(SystemConfig.getDownloadPath(context));

		if (sdDir.exists()) 
		{
			// An index outside the array throws out of this method, since only the folder size
			// step is guarded.
			String limit_value[]=context.getResources().getStringArray(R.array.limit_value);
			long configAvilavle = Long.parseLong(limit_value[index]);
			StatFs stat = new StatFs(sdDir.getPath());
		    long blockSize = stat.getBlockSize();
		    long availableBlocks = stat.getAvailableBlocks();
		    
		    long pathSize = 0;
		    
		    try 
		    {	
		        // If measuring the folder fails, pathSize stays 0 and only the new file counts
		        // against the limit.
		        pathSize = QCL_FileSizeConvert.getFileListSize(sdDir);
			}
		    catch (Exception e) 
		    {
				DebugLog.log(e);
			}
		    
		    //判斷空間是否足夠
		    if (fileSize + pathSize > configAvilavle && configAvilavle != 0)
		    {	
		    	DebugLog.log("adjustSize: "+fileSize+", pathSize: "+pathSize+", configavailable: "+configAvilavle);
		        return false;	
		    }
		}
	    
		return true;
	}
    
    /**
     * Inverted result: true means the file should not be downloaded, because space is short, the
     * size probe failed, or an exception occurred; false means it can go ahead.
     */
    public static boolean checkFile(Context context, FileItem file)
    {
    	try
		{
    		long fileSize = 0;
    		if(SyncUtils.isStringNotEmpty(file.getSize()))
    		{
    			fileSize = Long.parseLong(file.getSize());
    		}
    		if(hasAvailableSize(context, file.getName(), fileSize))
    		{
    			if(isFileSizeOverLimitation(context,file))
    				return true;
    			else
    				return false;
    		}else
    		{
    			return true;
    		}
		}
    	catch(Exception e)
    	{
    		DebugLog.log("Exception: "+e.toString());
    		return true;
    	}
    }
    /**
     * An empty or null size counts as 0; a non-numeric size throws NumberFormatException to the
     * caller.
     */
    public static boolean hasAvailableSize(Context context, String filename, String fileSize) {
        return hasAvailableSize(context, filename, SyncUtils.isStringNotEmpty(fileSize) ? Long.parseLong(fileSize) : 0);
    }

    /**
     * Decides whether a download fits by combining free device space with the "folder_size"
     * preference, an index into R.array.limit_value where 0 means no limit. On failure it shows an
     * out-of-space or no-storage toast through showToastInMainThread, which needs setContext to
     * have run.
     */
    public static boolean hasAvailableSize(Context context, String filename, long fileSize)
    {
    	boolean result=true;
    	File sdDir = new File(SystemConfig.getDownloadPath(context));
    	SharedPreferences pref = context.getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE);
    	int selectIndex = pref.getInt("folder_size", 0);
    	long limitSize=Long.parseLong(context.getResources().getStringArray(R.array.limit_value)[selectIndex]);
    	
		if (sdDir.exists()) 
		{
			StatFs stat = new StatFs(sdDir.getPath());
		    long blockSize = stat.getBlockSize();
		    long availableBlocks = stat.getAvailableBlocks();
		    long availableSize = blockSize * availableBlocks;
		    long pathSize =0;
		    // A non-zero limit below free space becomes the effective space: limit 2000 with 5000
		    // free gives 2000.
		    if(limitSize != 0 && limitSize < availableSize)
		    {
		    	availableSize = limitSize;
		    }
		    
		    try {
			    pathSize = FileSizeConvert.getFileSize(sdDir);
			} catch (Exception e) 
			{
				DebugLog.log(e);
			}
		    // A null name makes the toast start with a space instead of failing.
		    if(filename == null)
		    	filename="";
		    if(limitSize != 0)
		    {
		    	// When the limit fits within free space, the folder's usage counts: folder 1500
		    	// plus file 600 is 2100, over 2000, so the result is false. When the limit is
		    	// larger than free space (say 8000 against 5000 free), only the file itself is
		    	// compared with the 5000 free bytes.
		    	if(limitSize <= availableSize){
		    		if(fileSize + pathSize > availableSize )
				    {
				    	result = false;
				    	CommonResource.showToastInMainThread(context, filename + " " + context.getString(R.string.str_out_of_space), Toast.LENGTH_SHORT);
				    }
		    	}else{
		    		if(fileSize > availableSize )
				    {
				    	result = false;
				    	CommonResource.showToastInMainThread(context, filename + " " + context.getString(R.string.str_out_of_space), Toast.LENGTH_SHORT);
				    }
		    	}
		    }
		    else if (fileSize > availableSize)
		    {	
		    	result = false;
		    	CommonResource.showToastInMainThread(context, filename + " " + context.getString(R.string.str_out_of_space), Toast.LENGTH_SHORT);
		    }
		} else
		{
			// The download folder does not exist, so nothing can be stored.
			result = false;
			CommonResource.showToastInMainThread(context, context.getString(R.string.str_no_available_storage), Toast.LENGTH_SHORT);
		}
    	return result;
    }
   
    /**
     * Probes whether the download folder's filesystem accepts a file of this length by writing one
     * byte at offset size-1 of a scratch file, which the filesystem may store sparsely. Folders
     * never count as over the limit, and a non-numeric size throws NumberFormatException.
     */
    public static boolean isFileSizeOverLimitation(Context context,final FileItem fileItem)
    {	
    	boolean isOverLimitation = false;
    	if(context == null || fileItem == null || isFolderType(fileItem.getType()))
    	{
    		return false;
    	}
    	long totalLength = Long.parseLong(fileItem.getSize());
    	// 2147483648 is 2^31, one past Integer.MAX_VALUE; smaller files skip the probe.
    	final long twoGB = 2147483648l;
    	if (totalLength < twoGB)
    	{
    		return false;	//it is normal File Size
    	}
    	String traceFilePath = SystemConfig.getDownloadPath(context)+"fileSizeOverLimitation";
    	try 
    	{
    		// "rws" writes both content and metadata synchronously, so a filesystem that rejects
    		// the length fails here rather than later.
    		RandomAccessFile raf = new RandomAccessFile(traceFilePath, "rws");
    		raf.seek(totalLength - 1);
    		raf.writeByte(255);
    		raf.close();
		}
    	catch (FileNotFoundException e) 
    	{
			isOverLimitation = true;
			e.printStackTrace();
		}
    	catch (IllegalArgumentException e) 
    	{
			isOverLimitation = true;
			e.printStackTrace();
		}
		catch (IOException e) 
		{
			isOverLimitation = true;
			e.printStackTrace();
		} 
    	finally 
    	{
    		// The scratch file is deleted whether or not the probe succeeded.
    		QCL_File traceFile = new QCL_File(context, traceFilePath);
        	traceFile.delete();
		}
    	if(isOverLimitation)
    	{
    		try 
    		{
	        	// The toast runs on a new thread that prepares its own Looper, so this method can
	        	// be called from non-UI threads; Looper.loop() blocks, so that thread keeps
	        	// running after the toast.
	        	Thread t = new Thread()
	        	{
				  public void run() 
				  {
					  Looper.prepare(); //For Preparing Message Pool for the child Thread
					  Toast.makeText(context, fileItem.getName() + " file size is over limitation !!", Toast.LENGTH_SHORT).show();
					  Looper.loop(); //Loop in the message queue
				  }
				};
	
				t.start();
    		}catch (Exception e) {
    			e.printStackTrace();
    		}
    	}
    	return isOverLimitation;
    }  
    
 
    /**
     * Unlike hasAvailableSize, this calls Toast.makeText directly, so the caller must be on a
     * thread with a Looper; any exception gives false.
     */
    public static boolean checkDownloadFolderAvailable(Context context)
	{	
        try
		{
        	File sdDir = new File(SystemConfig.getDownloadPath(context));
        
        	if (sdDir.exists()) 
    		{
    		    return true;
    		}
    		else
    		{
    			Toast.makeText(context, context.getString(R.string.str_no_available_storage), Toast.LENGTH_SHORT).show();
    			return false;
    		}
		}
        catch(Exception e)
        {
        	DebugLog.log(e);
         	
	    	return false;
	    }
	}
    
    /**
     * With server name "NAS1" and a current folder path of "/Public/", the slashes become dashes
     * and the result is "NAS1-Public--a.jpg" for a.jpg. Callers hash this with
     * thumbnailFileNameGenerator.
     */
    private static String getCachePhotoThumbName(QCL_Session session, FileItem photoFile)
    {
    	String currentFolder = getCurrentFolderPath().replace("/", "-");
    	
        return session.getServerName() + currentFolder + "-" + photoFile.getName();
    }
    
    public static boolean checkFileSupportStreaming(FileItem file)
    {
    	boolean returnValue = false;
    	
    	// The extension is lower-cased before the lookup, so "MP4" and "mp4" both count.
    	String fileExtension = file.getExtension().toLowerCase();
    	
    	if (AUDIO_TYPE_LIST.get(fileExtension) != null || VIDEO_TYPE_LIST.get(fileExtension) != null)
		{
	    	returnValue = true;   	 	
		}
    	
    	return returnValue;
    }
    
    /**
     * Chooses the stream URL for a video: type 2 plays the original, type 3 uses real-time
     * transcoding when the file supports it, and other types ask for an offline transcoded copy (0
     * for 360P, 1 for 720P). Any empty result falls back to the original HTTP path, so type 1 with
     * the 720P flag "1" gives httpPath + "&format=mp4_720", and with the flag "0" gives httpPath.
     */
    public static String getTranscodingFilePath(FileItem file, int transcodeType)
    {
    	String path = "";
    	String qualityType = "";
    	
    	switch(transcodeType)
    	{
	    	case 2: // original file
	    		path = file.getHttpPath();
	    		break;
    		
	    	case 3: // real time transcoding
	    		if(file.getSupportRealTimeTranscoding().equals("1"))
	    		{
		    		path = getRealTimeTranscodingPath(file);
	    		}
	    		break;
	    		
    		default:
    			path = getOfflineTranscodedPath(file, transcodeType);
    			break;
    	}
    	
    	if (path.equals(""))
    	{
    		path = file.getHttpPath();
    	}
    	
    	// The quality label comes from the global rule and is only logged and toasted; it does not
    	// affect the returned path.
    	if (SystemConfig.VIDEO_QUALITY_RULE == 0)
     	{
     		qualityType = "360P";
     	}
     	else if (SystemConfig.VIDEO_QUALITY_RULE == 1)
     	{
     		qualityType = "720P";
     	}
     	else if (SystemConfig.VIDEO_QUALITY_RULE == 2)
     	{
     		qualityType = "Original";
     	}
     	else if (SystemConfig.VIDEO_QUALITY_RULE == 3)
     	{
     		qualityType = "Real time";
     	}
     	
     	DebugLog.log("Video quality: "+qualityType+ " path: "+path);
     	
     	ConfigDebugToast.show(mContext, "Video quality: "+qualityType+ " path: "+path, Toast.LENGTH_LONG);
    	
    	return path;
    }
	
	/**
	 * Receives a percentage from 0 to 100 from saveFileToFolder, at most once per 100 ms.
	 */
	public interface IProgressCallback
	{
		void onProgress(int iProgress);
	}
	
	private static String getOfflineTranscodedPath(FileItem rowItem, int quality)
	{
		String path = "";
		// Exceptions such as a null transcoded flag are logged and give "", which the caller turns
		// into the original path.
		try
		{
			if(quality==0 && rowItem.getVideoTranscoded360P().equals("1"))
			{
				path = rowItem.getHttpPath()+"&format=mp4_360";
			}
			else if(quality==1 && rowItem.getVideoTranscoded720P().equals("1"))
			{
				path = rowItem.getHttpPath()+"&format=mp4_720";
			}
		}
		catch (Exception e)
		{
			DebugLog.log(e);
		}
		return path;
	}
	private static String getRealTimeTranscodingPath(FileItem rowItem)
	{
		String path = rowItem.getHttpPath();
		// Returns "" when the file does not support real-time transcoding; the caller already
		// checks this flag before calling.
		if(rowItem.getSupportRealTimeTranscoding().equals("1"))
		{
			path = path + "&rrt=1";
		}
		else
		{
			path = "";
		}
		return path;
	}
	/**
	 * Setting one kind of shared data does not clear the other, so readers should check intentType
	 * and the matching getter together.
	 */
	public static void putSharingData(Uri data,String type)
	{
		shareDataUri=data;
		intentType=type;
	}
	public static void putSharingData(ArrayList<Uri> data,String type)
	{
		shareDataUris=data;
		intentType=type;
	}
	public static Uri getSharingUri()
	{
		return shareDataUri;
	}
	public static ArrayList<Uri> getSharingUris()
	{
		return shareDataUris;
	}
	public static String getIntentType()
	{
		return intentType;
	}

	public static String getFileNameByUri(Uri uri, ContentResolver mContentResolver)
	{
		// Passing null for the size array skips the size lookup.
		return getFileNameAndSizeByUri(uri, mContentResolver, null);
	}

	/**
	 * Works out a name for a shared URI. A content URI reads the provider's display name and, when
	 * size is given, writes the SIZE column into size[0]. A file URI uses its last path segment,
	 * and other schemes get "unknown_" + last segment + "_" + the current time in yyyy-MM-dd
	 * HH-mm-ss form. Null arguments, a null scheme or any exception leave "unknown".
	 */
	public static String getFileNameAndSizeByUri(Uri uri, ContentResolver mContentResolver, long []size)
	{
		String sFileName="unknown";
		try
		{
			if(uri!=null && mContentResolver!=null)
			{
				if(uri.getScheme()!=null&&uri.getScheme().toString().compareTo("content")==0)
				{
					Cursor cursor = null;
					try
					{      
			            cursor = mContentResolver.query(uri,null, null, null, null);
			            if(cursor!=null && cursor.moveToFirst())
			            {
							int nameIndex=cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);
							// The display name is first parsed as a Uri and its last segment
							// taken, then replaced by the raw column value; a missing column makes
							// getString(-1) throw, and the inner catch leaves the name as
							// "unknown".
							Uri fuJsonuri = Uri.parse(cursor.getString(nameIndex));
							sFileName=fuJsonuri.getLastPathSegment().toString();
							if(nameIndex>=0)
								sFileName=cursor.getString(nameIndex);
							if( size != null ) {
								// A provider without a SIZE column throws here; the exception is
								// caught and size[0] keeps its old value.
								size[0] = cursor.getLong(cursor.getColumnIndex(MediaStore.Files.FileColumns.SIZE));
							}
			            }
			        }
			        catch(Exception e)
			        {
			        	e.printStackTrace();
			        }
			        finally
		        	{
						if(cursor!=null)
							cursor.close();
		        	}
				}
				else if(uri.getScheme().compareTo("file")==0)
				{
					sFileName = uri.getLastPathSegment().toString();
				}
				else
				{
					Date curDate = new Date(System.currentTimeMillis());
					SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
					String sDateTime = formatter.format(curDate);
					sFileName = "unknown_" + uri.getLastPathSegment().toString() + "_"+ sDateTime.replace("/", "-").replace(":", "-");
				}
			}
		}
		catch(Exception e)	{
			DebugLog.log("Exception: "+e.toString());
		}
		return sFileName;
	}
	
	/**
	 * Resolves a shared URI to a file path: permission URIs go through QCL_Uri using mContext,
	 * others query the DATA column. The result is "" when the provider has no matching row.
	 */
	public static String getFilePathFromContentUri(Uri sharingUri,ContentResolver mContentResolver)
	{
        String[] filePathColumn = { MediaStore.Images.Media.DATA };
        String path = "";
        String uri = sharingUri.toString();
        if( QCL_Uri.isPermissionUri(sharingUri) == true ) {
            path = QCL_Uri.getPath(QCL_Uri.parse(uri, mContext, null));
        }
        else {
            Cursor cursor = null;
            try {
                cursor = mContentResolver.query(sharingUri, filePathColumn, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                    path = cursor.getString(columnIndex);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return path;
    }

	
	public static void saveFileToDownloadFolder(Context context, Uri uri, ContentResolver contentResolver)
	{
		// File URIs that resolve into the device data directory are never copied.
		if (isFileInDataDirectory(uri)) {
			DebugLog.log("Save file skipped: " + uri);
			return;
		}
		// The provider's name is reduced to its last path element, so it cannot point outside the
		// Download folder.
		String fileName = getLocalFileName(getFileNameByUri(uri, contentResolver));
		QCL_File localFile = new QCL_File(context, SystemConfig.getDownloadPath(context), fileName);
		// A name already taken in the Download folder gets a number instead of being overwritten.
		for (int i = 1; localFile.exists(); i++) {
			// Numbering goes before the last dot when the dot is not the first character:
			// "a.b.txt" becomes "a.b (1).txt", then "a.b (2).txt", while ".hidden" becomes
			// ".hidden (1)".
			int dot = fileName.lastIndexOf('.');
			localFile = new QCL_File(context, SystemConfig.getDownloadPath(context), dot > 0
					? fileName.substring(0, dot) + " (" + i + ")" + fileName.substring(dot) : fileName + " (" + i + ")");
		}
		// Size 0 with no break flag and no callback, so the copy runs to the end and reports no
		// progress.
		saveFileToFolder(context, uri, contentResolver, localFile, 0, null, null );
	}

	/**
	 * Copies a URI's stream into localFile in 1 KB chunks, reporting a percentage of fileSize
	 * through the callback. Errors are only logged, so the caller cannot tell a failed or partial
	 * copy from a complete one.
	 */
	public static void saveFileToFolder(Context context, Uri uri, ContentResolver contentResolver, QCL_File localFile, long fileSize, SyncUtils.BreakFlag flag, IProgressCallback callback )
	{
		InputStream in = null;
		OutputStream out = null;

		try
		{
			if (uri != null && !uri.equals("") && contentResolver != null )
			{
				in = new BufferedInputStream(contentResolver.openInputStream(uri));
				out = new BufferedOutputStream(new FileOutputStream(localFile));

				byte[] buf = new byte[1024];
				long download_size = 0;
				int readLen;
				// The break flag is checked before every read; setting it stops the copy and
				// leaves the partly written file.
				while( (flag == null || flag.isBreakFlag() == false) && (readLen = in.read(buf)) != -1 )
				{
					out.write(buf, 0, readLen);
					// A full 1024 is counted per read even when fewer bytes arrived, so the
					// percentage can run ahead of the real copy; that is why it is capped at 100.
					// With fileSize 10240, five reads give 5120 and 50%.
					download_size += buf.length;
					long now = System.currentTimeMillis();
					// Reports only when more than 100 ms have passed since the last report by any
					// copy.
					if( now - mPrevTransferStatusUpdate > 100 ) {
						mPrevTransferStatusUpdate = now;
						int percent = (int)Math.round( (double)download_size / (double)fileSize * 100 );
						if( percent > 100 ) {
							percent = 100;
						}
						if( callback != null ) {
							callback.onProgress(percent);
						}
					}
				}
			} else {
				DebugLog.log("Save file to download folder failed");
			}
		}
		catch (FileNotFoundException e) {
			DebugLog.log(e);
		} catch (IOException e) {
			DebugLog.log(e);
		} finally {
			if( in != null ) {
				try {
					in.close();
				} catch (IOException e) {

				}
			}
			if( out != null ) {
				try {
					out.close();
				} catch (IOException e) {

				}
			}
		}
	}
	
	private static String getLocalFileName(String fileName)
	{
		// File.getName keeps only the last path element: "../../x.txt" becomes "x.txt"; empty,
		// ".", ".." and null names become "unknown".
		String name = (fileName == null) ? "" : new File(fileName).getName();
		if (name.isEmpty() || name.equals(".") || name.equals(".."))
		{
			name = "unknown";
		}
		return name;
	}

	public static void saveFilesToDownloadFolder(Context context, ArrayList<Uri> shareUri, ContentResolver contentResolver)
	{
		// Each URI goes through the single-file path, so each one gets the data directory check
		// and name numbering.
		for(int i=0; i<shareUri.size(); i++)
		{
			saveFileToDownloadFolder(context, shareUri.get(i), contentResolver);
		}
	}

	public static void saveFilesToNas(String cwd, ArrayList<Uri> shareUri, ContentResolver contentResolver, QCL_Session session)
	{
		// Each URI is copied and queued separately; a failure on one is logged and does not stop
		// the rest.
		for(int i=0; i<shareUri.size(); i++)
		{
			saveFileToNas(cwd, shareUri.get(i), contentResolver, session);
		}
	}

	/** Whether a file URI resolves into the device's data directory (app-private storage). */
	private static boolean isFileInDataDirectory(Uri uri)
	{
		// Content URIs and other non-file schemes are not checked here and return false.
		if (uri == null || !ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
			return false;
		}
		try {
			return new File(uri.getPath()).getCanonicalPath().startsWith(Environment.getDataDirectory().getCanonicalPath() + File.separator);
		} catch (Exception e) {
			return true;
		}
	}

	/**
	 * Copies the shared content into the external cache under its provider name, overwriting a
	 * cached file of the same name, then queues an upload of that copy to cwd on the session's
	 * server through TransferManager. It depends on mContext from setContext.
	 */
	public static void saveFileToNas(String cwd, Uri uri, ContentResolver contentResolver, QCL_Session session)
	{
		if (isFileInDataDirectory(uri)) {
			DebugLog.log("Save file skipped: " + uri);
			return;
		}
		InputStream in = null;
		OutputStream out = null;
		
		try
		{
			if (uri != null && !uri.equals("") && contentResolver != null )
			{
				in = new BufferedInputStream(contentResolver.openInputStream(uri));

				String fileName = getLocalFileName(getFileNameByUri(uri, contentResolver));
				File out_file = new File(mContext.getExternalCacheDir(), fileName );
				out = new BufferedOutputStream( new FileOutputStream( out_file ) );
				byte[] buf=new byte[1024];
				int readLen;
				while((readLen = in.read(buf)) != -1)
				{
					out.write(buf, 0, readLen);
				}
				out.flush();
				
				QCL_Server server = session.getServer();
				if( server != null ) {
					// The target folder is normalized before TeamFolderManager maps it to the
					// display path shown in the transfer list.
					cwd = SyncUtils.formatDir( cwd );
					String displayCwd = TeamFolderManager.getInstance().getAcceptTeamFolderPathToDisplayPath( mContext, server.getUniqueID(), false, cwd );
					FileItem rowItem = SyncUtils.genBasicFileItem(mContext, null, false, cwd, out_file.getPath(), displayCwd);
					// Transfer status 1 is one of the codes showSubThumbnail maps to the syncing
					// badge.
					rowItem.setTransferStatus(1);
					TransferManager.getInstance().addTransferItem( TransferStatusDefineValue.TypeCode.TYPE_UPLOAD ,
							new TransferTaskParam("saveFileToNas", TransferStatusDefineValue.ActionTodo.UPLOAD, server, rowItem, rowItem.getTargetPath(), TransferTaskParam.SyncType.NOT_SYNC));
				} else {
					DebugLog.log("QCL_Session == nullSave file failed");
				}
			}
			else
			{
				DebugLog.log("Save file to Nas failed");
			}
		}
		catch (FileNotFoundException e) {
			DebugLog.log(e);
		} catch (IOException e) {
			DebugLog.log(e);
		} finally {
			if( in != null ) {
				try {
					in.close();
				} catch (IOException e) {

				}
			}
			if( out != null ) {
				try {
					out.close();
				} catch (IOException e) {

				}
			}

		}
	}

	public static void showMessageAlarm(Context context,String title,String message)
	{
		// The dialog can only be closed with its button; the context must be one that can show
		// windows, such as an Activity, on the UI thread.
		new AlertDialog.Builder(context)
	    .setCancelable(false)
	    .setTitle(title)
	    .setMessage(message)
	    .setPositiveButton(context.getResources().getString(R.string.str_ok), new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface paramDialogInterface, int paramInt) {
	            paramDialogInterface.dismiss();
	        }
	    })
	    .create().show();
	}

    /**
     * Refreshes a server's domain data in the background. Servers without a QID but with a
     * myQNAPcloud name are first merged with a matching cloud device from the QID controller and
     * stored, then UpdateDomainListExtThread fetches the domain list and writes it through
     * updateServerList. flagAt is only logged, and mContext must be set.
     */
    public static void updateDomainList(String flagAt, String newServerId, QCL_Session updateSession)
    {
        DebugLog.log("211001 - updateDomainList start, flagAt:"+flagAt+", newServerId:"+newServerId);
        Context context = mContext;
        QCL_Server server = updateSession.getServer();
        QBW_ServerController updateServerController = new QBW_ServerController(context);
        if (server.getQid().isEmpty()) {
            if (!server.getMycloudnas().isEmpty()) {
                QBW_QidController qidcontroller = QidControllerManager.getInstance(context);
                if (qidcontroller != null && qidcontroller.getCloudDeviceListCount() != 0) {
                    QCL_Server resultServer = qidcontroller.updateSimilarCloudDeviceToServer(server);
                    updateServerController.updateServer(resultServer.getUniqueID(), resultServer);
                }
            }
        }
        int mGoToWhichLogin = 1;
        QBW_CommandResultController cmdResultController = new QBW_CommandResultController();
        UpdateDomainListExtThread updateDomainThread = new UpdateDomainListExtThread(context,updateServerController,newServerId,updateSession,mGoToWhichLogin,cmdResultController);
        updateDomainThread.start();
    }

    /**
     * Writes fresh domain, port and login data into updateServer and stores it under
     * updateServerID. newDomains holds, by index, [0] comma-separated local IPs, [1] the
     * myQNAPcloud name, [2] DDNS and [3] the external IP. Null entries leave the old values. It
     * makes network calls, so it must run off the main thread.
     */
    public static void updateServerList(Context context, QCL_Server updateServer, QCL_Server newServer, QCL_Session updateSession, String updateServerID, String[] newDomains, VlinkController1_1 vlinkController)
    {
        try {
            QBW_ServerController serverController = new QBW_ServerController(context);
            QCL_Server server = updateServer;
            if(server == null)
            {
                return;
            }
            AuthController authController=new AuthController(context);
            QBW_CommandResultController commandResultController=new QBW_CommandResultController();
            String fileStationVersion=authController.getFileStationAppVersion(updateSession,commandResultController);
            if(newDomains[0]!=null)
            {
                HashMap<String,String> newLocalIP=new HashMap<String,String>();
                // "ipA,ipB" becomes a map with each IP as both key and value.
                String[] ips=newDomains[0].split(",");
                for(int i=0;i<ips.length;i++){
                    newLocalIP.put(ips[i],ips[i]);
                }
                server.setLocalIP(newLocalIP);
            }

            // An empty cloud name is ignored, unlike the other entries, which are applied whenever
            // they are non-null.
            if(newDomains[1] != null && !newDomains[1].isEmpty())
            {
                server.setMycloudnas(newDomains[1]);
            }
            if(newDomains[2]!=null)
            {
                server.setDDNS(newDomains[2]);
            }
            if(newDomains[3]!=null)
            {
                server.setExternalIP(newDomains[3]);
            }
            // The unknown-domain flag is cleared and the vlink id and mapped port copied from
            // newServer; both callers in this class pass the same object as updateServer and
            // newServer.
            server.setUnknownDomainIP(false);
            server.setVlinkId(newServer.getVlinkId());
            server.setMappedLocalPort(newServer.getMappedLocalPort());
            if(fileStationVersion!=null && fileStationVersion.length() > 0)
            {
                server.setFileStationAppVersion(fileStationVersion);
            }
            if(updateSession!=null) {
                server.setPassword(updateSession.getPassword());
            }
            // Cloud link ports replace stored ports only when they are positive.
            if(vlinkController!=null && vlinkController.getCloudDeviceConnectionInfo()!=null) {
                if (vlinkController.getCloudDeviceConnectionInfo().getInternalPort() > 0) {
                    server.setInternalHttpPort(vlinkController.getCloudDeviceConnectionInfo().getInternalPort());
                }
                if (vlinkController.getCloudDeviceConnectionInfo().getInternalSslPort() > 0) {
                    server.setInternalHttpsPort(vlinkController.getCloudDeviceConnectionInfo().getInternalSslPort());
                }
                if(vlinkController.getCloudDeviceConnectionInfo().getExternalPort()>0) {
                    server.setExternalHttpPort(vlinkController.getCloudDeviceConnectionInfo().getExternalPort());
                }
                if(vlinkController.getCloudDeviceConnectionInfo().getExternalSslPort()>0) {
                    server.setExternalHttpsPort(vlinkController.getCloudDeviceConnectionInfo().getExternalSslPort());
                }
            }
            // The system ports follow the internal ports as strings.
            if(server.getInternalHttpPort() > 0) {
                server.setSystemPort(Integer.toString(server.getInternalHttpPort()));
            }
            if(server.getInternalHttpsPort() > 0) {
                server.setSystemSSLPort(Integer.toString(server.getInternalHttpsPort()));
            }
            server.updateModifiedTime();
            // Marking the server confirmed makes UpdateDomainListThread skip the same-NAS check
            // next time.
            server.setSameNasConfirmSuccess(true);
            serverController.updateServer( updateServerID, server);

            // Runs the QID merge again on the updated server so cloud device data matches the new
            // domains.
            QBW_QidController qidcontroller = QidControllerManager.getInstance(context);
            if (qidcontroller != null && qidcontroller.getCloudDeviceListCount() != 0) {
                QCL_Server resultServer = qidcontroller.updateSimilarCloudDeviceToServer(server);
                serverController.updateServer(resultServer.getUniqueID(), resultServer);
            }

            SystemConfig.UPDATE_SERVERLIST = true;
        }
        catch(Exception e)
        {
            DebugLog.log("Exception: "+e.toString());
        }
    }
    public static boolean checkHostIsDeviceName(QCL_Server server)
    {
        // A bare host with no dot counts as a device name: "MYNAS" gives true, "nas.local" gives
        // false, and an empty host gives false.
        if(server!=null && server.getHost().isEmpty() == false)
        {
            String host=server.getHost();
            if(host.isEmpty() == false && host.indexOf(".") ==-1)
                return true;
        }
        return false;
    }

	public static boolean checkIsDDNS(String IPorDomain)
	{
		boolean bFoundKey=false;
		if(IPorDomain==null || IPorDomain.isEmpty())
		{
			return bFoundKey;
		}
		if(QCL_QNAPCommonResource.checkIsMyQNAPcloud(IPorDomain)==true)
			return false;

		if( IPorDomain.charAt(0)=='.' || IPorDomain.charAt(IPorDomain.length()-1)=='.')
		{
			return bFoundKey;
		}

		if(	IPorDomain.indexOf(".")==-1 )
		{
			return bFoundKey;
		}

		for(int i=0;i<IPorDomain.length();i++)
		{
			if( (IPorDomain.charAt(i)>='A' && IPorDomain.charAt(i)<='Z') || (IPorDomain.charAt(i)>='a' && IPorDomain.charAt(i)<='z') )
			{
				bFoundKey=true;
				break;
			}
		}
		return bFoundKey;
	}
	public static boolean checkIsLanExternalIP(String externalIP)
	{
		boolean isLanExternalIP=false;
		if(externalIP==null || externalIP.isEmpty())
		{
			return isLanExternalIP;
		}
		int key=countOccurrences(externalIP,".");
		if(key!=3)
			return isLanExternalIP;
		if(externalIP.charAt(0)==' ' || externalIP.charAt(externalIP.length()-1)==' ' )
		{
			return isLanExternalIP;
		}
		isLanExternalIP=true;
		for(int i=0;i<externalIP.length();i++)
		{
			if( externalIP.charAt(i)<'0' || externalIP.charAt(i)>'9')
			{
				if(externalIP.charAt(i) != '.')
				{
					isLanExternalIP=false;
					break;
				}
			}
		}
		return isLanExternalIP;
	}
	// Counts non-overlapping occurrences of needle in haystack
	public static int countOccurrences(String haystack, String needle){
	    int fromIndex = 0;
	    int count = 0;
	    while (true)
	    {
	        int index = haystack.indexOf(needle, fromIndex);
	        if (index == -1)
	        {
	            return count;
	        }
	        // The search resumes after the whole match, so "aaa" contains "aa" once and "a..b"
	        // contains "." twice.
	        fromIndex = index + needle.length();
	        count++;
	    }
	}
	public static boolean checkIPTheSame(String IP1,String IP2)
	{
		if( IP1!=null && IP2!=null)
		{
			// Both empty counts as a match, one empty does not, and non-empty values are compared
			// case-insensitively; a null on either side gives false.
			if( (IP1.isEmpty() && IP2.isEmpty()) || (IP1.isEmpty()==false && IP2.isEmpty()==false && IP1.toLowerCase().equals(IP2.toLowerCase())))
				return true;
		}
		return false;
	}
	public static boolean checkTwoAddressIsTheSame(String IPAddress1, String IPAddress2)
	{
		if( IPAddress1!= null && IPAddress2!=null)
		{
			// Unlike checkIPTheSame, an empty value on either side counts as a match, so a missing
			// address never reports a mismatch.
			if(IPAddress1.isEmpty() || IPAddress2.isEmpty() || IPAddress1.toLowerCase().equals(IPAddress2.toLowerCase()))
			{
				return true;
			}
		}
		return false;
	}
	/**
	 * Returns "" when the stored server still looks like the NAS that answered, or an
	 * R.string.login_wrong_nas message listing "myQNAPcloud" and/or "DDNS" as the parts that
	 * differ. A null server gives "".
	 */
	public static String checkIsSameNAS(Context context, QCL_Server unknownServer,String []newDomains)
	{
		String errorMsg="";
		if(unknownServer ==  null)
		{
			return errorMsg;
		}
		String myCloudName="myQNAPcloud";
		boolean isSupportForceLogin=QCL_FirmwareParserUtil.validNASFWversion("4.0.0", unknownServer.getFWversion());
		// The cloud name check needs firmware 4.0.0 or later by QCL_FirmwareParserUtil, a non-null
		// new name, and either an earlier confirmation or a non-empty new name; otherwise no cloud
		// mismatch is reported.
		if(isSupportForceLogin && newDomains[1]!=null && (unknownServer.isSameNasConfirmSuccess() || !newDomains[1].isEmpty()))
		{
			if(unknownServer.getMycloudnas().isEmpty()==true)
			{
				// With no stored cloud name, a mismatch is reported only when the server's full
				// host name is itself a myQNAPcloud name that differs from the new one.
				String oldMycloudname=QCL_QNAPCommonResource.getFullHostName(unknownServer);
				if(QCL_QNAPCommonResource.checkIsMyQNAPcloud(oldMycloudname)==true && checkIPTheSame(oldMycloudname, newDomains[1])==false)
				{
					myCloudName="myQNAPcloud";
				}
				else
				{
					myCloudName="";
				}
			}
			else if(checkIPTheSame(unknownServer.getMycloudnas(), newDomains[1]) ==  true)//get myCloudName
			{
				myCloudName="";
			}
			else
			{
				myCloudName="myQNAPcloud";
			}
		}
		else
		{
			myCloudName="";
		}
		String ddnsName="DDNS";
		// DDNS is not reported for servers flagged as unknown domain, when no new DDNS came back,
		// or when either side is empty or they are equal.
		if(unknownServer.isUnknownDomainIP()==true)//get ddnsName
		{
			ddnsName="";
		}
		else if(newDomains[2]==null || checkTwoAddressIsTheSame(unknownServer.getDDNS(), newDomains[2])==true)
		{
			ddnsName="";
		}
		String failedMsg="";
		if(myCloudName.isEmpty()==false)
		{
			failedMsg=myCloudName;
		}
		if(ddnsName.isEmpty()==false)
		{
			// Both parts appear on separate lines: a stored DDNS "a.example" against a new
			// "b.example", together with a cloud name mismatch, gives "myQNAPcloud\nDDNS" in the
			// message.
			if(failedMsg.isEmpty()==false)
				failedMsg+="\n";
			failedMsg+=ddnsName;
		}
		if(failedMsg.isEmpty()==false)
		{
			errorMsg=context.getResources().getString(R.string.login_wrong_nas,failedMsg);
		}
		return errorMsg;
	}
	/**
	 * Shows the confirm dialog with everything it needs to finish the update (servers, session,
	 * id, domains and login target), so a confirmation can complete the update without this class.
	 * A null context shows nothing.
	 */
	public static void showConfirmDialog(Context context, String showTitle, String showMessage, QCL_Server updateServer, QCL_Server oldServer, QCL_Session updateSession, String updateServerID, String[] newDomains, int mGoToWhichLogin, QBW_CommandResultController commandResultController)
	{
		try {
			new QBW_ServerController(context);
			if(context != null)
			{
				String dialogTag = DialogDef.ConfirmDialog;

				QBU_DialogMgr.getInstance().createDialog(context, dialogTag)
						.setTitle(showTitle)
						.setMessage(showMessage)
						.setUpdateServer(updateServer)
						.setOldeServer(oldServer)
						.setUpdateSession(updateSession)
						.setUpdateServerID(updateServerID)
						.setNewDomains(newDomains)
						.setGotoWhichLogin(mGoToWhichLogin)
						.setCommandResultController(commandResultController)
						.show();

			}
		} catch (Exception e) {
			DebugLog.log(e);
		}
}

    public static void checkServer(Context context, QCL_Server server)
    {
        // Check for different Server logins.
        String serverID = server.getUniqueID();
        // A non-empty login refresh value forces the cache wipe even when the server has not
        // changed.
        String forceRelogin =server.getLoginRefresh();
        SharedPreferences sharedpreferences = context.getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE);
        String OldServerID = sharedpreferences.getString("serverID", "");

        // Runs when the signed-in server differs from the one stored in "serverID", or a refresh
        // was requested; the new id is saved at once with commit.
        if(!serverID.toString().equals(OldServerID.toString()) || !forceRelogin.toString().equals(""))
        {
            // Server Change, clear cache.
            SharedPreferences.Editor editor = sharedpreferences.edit();
            editor.putString("serverID", serverID).commit();

            File cacheRoot = context.getCacheDir();
            String targetDir = "";
            if (server != null && !serverID.isEmpty()) {
                // The server's cache folder name is the SHA-256 hex of its unique id; when
                // FileController.checkDirectory reports failure, targetDir is cleared and the
                // cache root itself is used.
                targetDir = QCL_HashUtil.computeSha256HexString(server.getUniqueID()) + "/";
                boolean success = FileController.checkDirectory(cacheRoot, targetDir);
                if (!success) {
                    targetDir = "";
                }
            }
            File targetFolder = new File(cacheRoot.getAbsolutePath() + "/" + targetDir + "/");

            // File.delete removes only files and empty folders, so subfolders with content are
            // left in place, and so is the folder that holds them.
            if(targetFolder.isDirectory() && targetFolder.exists()) {
                File[] files = targetFolder.listFiles();
                for(File file : files)
                    file.delete();
                targetFolder.delete();
            } else {
                File[] files = cacheRoot.listFiles();
                for(File file : files)
                    file.delete();
            }
            // Cleared so the next call for the same server does not wipe the cache again.
            server.setLoginRefresh("");
        }
    }

    /**
     * Each count getter creates the TransferManager with mContext and mActiveServer if none
     * exists, refreshes the cached field for hasIncompleteTransferTasks, and returns the count as
     * a numeric string.
     */
    public static String getDownloadTotalCount()
    {
        TransferManager statusDownloadManager;
        if(TransferManager.getInstance() == null)
        {
            statusDownloadManager = TransferManager.initialize(mContext, mActiveServer);
        }
        else
        {
            statusDownloadManager = TransferManager.getInstance();
        }
        mDownloadTotalCount = statusDownloadManager.getTransferTotalCount(TransferStatusDefineValue.TypeCode.TYPE_DOWNLOAD);
        return mDownloadTotalCount;
    }

    public static String getDownloadCompletedCount()
    {
        TransferManager statusDownloadManager;
        if(TransferManager.getInstance() == null)
        {
            statusDownloadManager = TransferManager.initialize(mContext, mActiveServer);
        }
        else
        {
            statusDownloadManager = TransferManager.getInstance();
        }
        mDownloadCompletedCount = statusDownloadManager.getTransferCompletedCount(TransferStatusDefineValue.TypeCode.TYPE_DOWNLOAD);
        return mDownloadCompletedCount;
    }

    public static String getDownloadFailedCount()
    {
        TransferManager statusDownloadManager;
        if(TransferManager.getInstance() == null)
        {
            statusDownloadManager = TransferManager.initialize(mContext, mActiveServer);
        }
        else
        {
            statusDownloadManager = TransferManager.getInstance();
        }
        mDownloadFailedCount = statusDownloadManager.getTransferFailedCount(TransferStatusDefineValue.TypeCode.TYPE_DOWNLOAD);
        return mDownloadFailedCount;
    }

    public static String getDownloadIncompleteCount()
    {
        TransferManager statusDownloadManager;
        if(TransferManager.getInstance() == null)
        {
            statusDownloadManager = TransferManager.initialize(mContext, mActiveServer);
        }
        else
        {
            statusDownloadManager = TransferManager.getInstance();
        }
        mDownloadIncompleteCount = statusDownloadManager.getTransferIncompleteCount(TransferStatusDefineValue.TypeCode.TYPE_DOWNLOAD);
        return mDownloadIncompleteCount;
    }

    /**
     * Offline variants read the TYPE_SYNC_DOWNLOAD counters instead of TYPE_DOWNLOAD.
     */
    public static String getOfflineDownloadTotalCount()
    {
        TransferManager statusDownloadManager;
        if(TransferManager.getInstance() == null)
        {
            statusDownloadManager = TransferManager.initialize(mContext, mActiveServer);
        }
        else
        {
            statusDownloadManager = TransferManager.getInstance();
        }
        mOfflineDownloadTotalCount = statusDownloadManager.getTransferTotalCount(TransferStatusDefineValue.TypeCode.TYPE_SYNC_DOWNLOAD);
        return mOfflineDownloadTotalCount;
    }

    public static String getOfflineDownloadCompletedCount()
    {
        TransferManager statusDownloadManager;
        if(TransferManager.getInstance() == null)
        {
            statusDownloadManager = TransferManager.initialize(mContext, mActiveServer);
        }
        else
        {
            statusDownloadManager = TransferManager.getInstance();
        }
        mOfflineDownloadCompletedCount = statusDownloadManager.getTransferCompletedCount(TransferStatusDefineValue.TypeCode.TYPE_SYNC_DOWNLOAD);
        return mOfflineDownloadCompletedCount;
    }

    public static String geOfflineDownloadFailedCount()
    {
        TransferManager statusDownloadManager;
        if(TransferManager.getInstance() == null)
        {
            statusDownloadManager = TransferManager.initialize(mContext, mActiveServer);
        }
        else
        {
            statusDownloadManager = TransferManager.getInstance();
        }
        mOfflineDownloadFailedCount = statusDownloadManager.getTransferFailedCount(TransferStatusDefineValue.TypeCode.TYPE_SYNC_DOWNLOAD);
        return mOfflineDownloadFailedCount;
    }

    public static String getOfflineDownloadIncompleteCount()
    {
        TransferManager statusDownloadManager;
        if(TransferManager.getInstance() == null)
        {
            statusDownloadManager = TransferManager.initialize(mContext, mActiveServer);
        }
        else
        {
            statusDownloadManager = TransferManager.getInstance();
        }
        mOfflineDownloadIncompleteCount = statusDownloadManager.getTransferIncompleteCount(TransferStatusDefineValue.TypeCode.TYPE_SYNC_DOWNLOAD);
        return mOfflineDownloadIncompleteCount;
    }

    /**
     * Upload variants read TYPE_UPLOAD; the offline ones below read TYPE_SYNC_UPLOAD.
     */
    public static String getUploadTotalCount()
    {
        TransferManager statusDownloadManager;
        if(TransferManager.getInstance() == null)
        {
            statusDownloadManager = TransferManager.initialize(mContext, mActiveServer);
        }
        else
        {
            statusDownloadManager = TransferManager.getInstance();
        }
        mUploadTotalCount = statusDownloadManager.getTransferTotalCount(TransferStatusDefineValue.TypeCode.TYPE_UPLOAD);
        return mUploadTotalCount;
    }

    public static String getUploadCompletedCount()
    {
        TransferManager statusDownloadManager;
        if(TransferManager.getInstance() == null)
        {
            statusDownloadManager = TransferManager.initialize(mContext, mActiveServer);
        }
        else
        {
            statusDownloadManager = TransferManager.getInstance();
        }
        mUploadCompletedCount = statusDownloadManager.getTransferCompletedCount(TransferStatusDefineValue.TypeCode.TYPE_UPLOAD);
        return mUploadCompletedCount;
    }

    public static String getUploadFailedCount()
    {
        TransferManager statusDownloadManager;
        if(TransferManager.getInstance() == null)
        {
            statusDownloadManager = TransferManager.initialize(mContext, mActiveServer);
        }
        else
        {
            statusDownloadManager = TransferManager.getInstance();
        }
        mUploadFailedCount = statusDownloadManager.getTransferFailedCount(TransferStatusDefineValue.TypeCode.TYPE_UPLOAD);
        return mUploadFailedCount;
    }

    public static String getUploadIncompleteCount()
    {
        TransferManager statusDownloadManager;
        if(TransferManager.getInstance() == null)
        {
            statusDownloadManager = TransferManager.initialize(mContext, mActiveServer);
        }
        else
        {
            statusDownloadManager = TransferManager.getInstance();
        }
        mUploadIncompleteCount = statusDownloadManager.getTransferIncompleteCount(TransferStatusDefineValue.TypeCode.TYPE_UPLOAD);
        return mUploadIncompleteCount;
    }

    public static String getOfflineUploadTotalCount()
    {
        TransferManager statusDownloadManager;
        if(TransferManager.getInstance() == null)
        {
            statusDownloadManager = TransferManager.initialize(mContext, mActiveServer);
        }
        else
        {
            statusDownloadManager = TransferManager.getInstance();
        }
        mOfflineUploadTotalCount = statusDownloadManager.getTransferTotalCount(TransferStatusDefineValue.TypeCode.TYPE_SYNC_UPLOAD);
        return mOfflineUploadTotalCount;
    }

    public static String getOfflineUploadCompletedCount()
    {
        TransferManager statusDownloadManager;
        if(TransferManager.getInstance() == null)
        {
            statusDownloadManager = TransferManager.initialize(mContext, mActiveServer);
        }
        else
        {
            statusDownloadManager = TransferManager.getInstance();
        }
        mOfflineUploadCompletedCount = statusDownloadManager.getTransferCompletedCount(TransferStatusDefineValue.TypeCode.TYPE_SYNC_UPLOAD);
        return mOfflineUploadCompletedCount;
    }

    public static String getOfflineUploadFailedCount()
    {
        TransferManager statusDownloadManager;
        if(TransferManager.getInstance() == null)
        {
            statusDownloadManager = TransferManager.initialize(mContext, mActiveServer);
        }
        else
        {
            statusDownloadManager = TransferManager.getInstance();
        }
        mOfflineUploadFailedCount = statusDownloadManager.getTransferFailedCount(TransferStatusDefineValue.TypeCode.TYPE_SYNC_UPLOAD);
        return mOfflineUploadFailedCount;
    }

    public static void setCurrentExtractFolderPath(String path)
    {
        mCurrentExtractFolderPath = path;
    }

    public static String getCurrentExtractFolderPath()
    {
        return mCurrentExtractFolderPath;
    }


    /**
     * Compares unique ids with the stored Qsync server; a null server, or no stored one, gives
     * false.
     */
    public static boolean isAutoUploadServer(Context context, QCL_Server server)
    {
        boolean state = false;
        QBW_ServerController controller = new QBW_ServerController(context);
        QCL_Server autoUploadServer = controller.getQsyncServer();
        if( server != null && autoUploadServer != null) {
            String UniqueID = server.getUniqueID();
            String autoUploadServerUniqueID = autoUploadServer.getUniqueID();

            if (UniqueID.equals(autoUploadServerUniqueID)) {
                state = true;
            }
        }
        return state;
    }

    /**
     * Same test against the stored QGenie auto upload server.
     */
    public static boolean isQGenieAutoUploadServer(Context context, QCL_Server server)
    {
        boolean state = false;
        QBW_ServerController controller = new QBW_ServerController(context);
        QCL_Server qGenieAutoUploadServer = controller.getQGenieAutoUploadServer();
        if( server != null && qGenieAutoUploadServer != null) {
            String UniqueID = server.getUniqueID();
            String autoUploadServerUniqueID = qGenieAutoUploadServer.getUniqueID();

            if (UniqueID.equals(autoUploadServerUniqueID)) {
                state = true;
            }
        }
        return state;
    }

    /**
     * Uses only the cached counts, so it is as current as the last getter call; a non-numeric
     * cached value throws NumberFormatException.
     */
    public static boolean hasIncompleteTransferTasks()
    {
        if(mUploadIncompleteCount != null && Integer.valueOf(mUploadIncompleteCount)>0)
        {
            return true;
        }
        else if(mDownloadIncompleteCount != null && Integer.valueOf(mDownloadIncompleteCount)> 0)
        {
            return  true;
        }
        else if(mAutoPhotoUploadIncompleteCount != null && Integer.valueOf(mAutoPhotoUploadIncompleteCount)>0)
        {
            return true;
        }
        else{
            return  false;
        }
    }

    public static void resetAutoPhotoUploadInfo()
    {
        mAutoPhotoUploadTotalCount = "0";
        mAutoPhotoUploadCompletedCount = "0";
        mAutoPhotoUploadIncompleteCount = "0";
        mAutoPhotoUploadAverageSpeed = 0;
    }

    /**
     * Rebuilds the ongoing transfer summary notification. When there are downloads or uploads and
     * the "show_transfer_status_notification" preference is 1, it posts incomplete counts with a
     * cancel button; otherwise it removes the notification. Errors, such as a non-numeric count,
     * are logged and leave the notification as it was.
     */
    public static void updateNotification(Context context)
    {
        if(context==null)
        {
            return;
        }
        NotificationManager nManager;
        try {
            nManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            Notification notification = new Notification();
            Intent notificationIntent = new Intent(context, TransferStatusSummaryActivity.class);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);

            PendingIntent refreshPending;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // FLAG_IMMUTABLE exists from API 23 and is required for PendingIntents on API 31
                // and later, which is why it is added only from M on.
                refreshPending = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            }else {
                refreshPending = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            }


            RemoteViews viewsCancel = new RemoteViews(context.getPackageName(), R.layout.notification_transfer_summary);
            String downloadTotalCount = getDownloadTotalCount();
            String uploadTotalCount = getUploadTotalCount();
            // Calling the count getters here also refreshes the cached values used by
            // hasIncompleteTransferTasks.
            int downloadCount = Integer.parseInt(downloadTotalCount);
            int uploadCount = Integer.parseInt(uploadTotalCount);

            if(downloadCount>0||uploadCount>0) {
                String downloadStatusString = context.getResources().getString(R.string.str_download_incomplete_tasks)
                        + context.getResources().getString(R.string.comma) + getDownloadIncompleteCount();
                String uploadStatusString = context.getResources().getString(R.string.str_upload_incomplete_tasks)
                        + context.getResources().getString(R.string.comma) + getUploadIncompleteCount();
                DebugLog.log("uploadStatusString: "+uploadStatusString);
                DebugLog.log("downloadStatusString: "+downloadStatusString);

                String autoUploadStatusString = "";
                DebugLog.log("autoUploadStatusString: "+autoUploadStatusString);
                String statusString = downloadStatusString + "  " + uploadStatusString + "  ";

                viewsCancel.setTextViewText(R.id.textView_Title, context.getString(R.string.str_transfer_status));
                viewsCancel.setTextViewText(R.id.textView_Message, statusString);
                // The cancel button sends a broadcast to NotificationIntentReceiver rather than
                // opening a screen.
                Intent intentCancel = new Intent(context, NotificationIntentReceiver.class);

                PendingIntent pendingIntentCancel;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    pendingIntentCancel = PendingIntent.getBroadcast(context, 0, intentCancel, PendingIntent.FLAG_IMMUTABLE);
                }else {
                    pendingIntentCancel = PendingIntent.getBroadcast(context, 0, intentCancel, 0);
                }

                viewsCancel.setOnClickPendingIntent(R.id.notification_btn_cancel, pendingIntentCancel);
                SharedPreferences sharedpreferences = context.getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE);
                int value = sharedpreferences.getInt("show_transfer_status_notification", 0);
                if (value == 1)
                {
                    notification.contentView = viewsCancel;
                    notification.contentIntent = refreshPending;
                    notification.icon = R.drawable.ic_notification_qsync;
                    // FLAG_ONGOING_EVENT keeps the summary from being swiped away; it goes only
                    // through cancel(555555).
                    notification.flags = Notification.FLAG_ONGOING_EVENT;
                    nManager.notify(555555, notification);
                }
                else
                {
                    nManager.cancel(555555);
                }
            }
            else
            {
                nManager.cancel(555555);
            }
        }catch (Exception e)
        {
            DebugLog.log(e);
        }
    }

    /**
     * Looks up a local photo or video path in MediaStore and returns a content URI, or null. The
     * extension is taken only when the last dot is neither first nor last: "a.JPG" gives "jpg",
     * while ".jpg" and "a." give no extension and no query.
     */
    public static Uri getMediaStoreThumbnailContentUri(Context context, String picUri) {
        Cursor cursor = null;
        Uri contentUri = null;
        try {
            int delimiterPos = picUri.lastIndexOf('.');
            String extensionFileName = "";
            if ((delimiterPos > 0) && (delimiterPos < (picUri.length() - 1)))
            {
                extensionFileName  = picUri.substring(delimiterPos + 1).toLowerCase();
            }

            String photoFile = PHOTO_TYPE_LIST.get(extensionFileName);
            String mediaFile = VIDEO_TYPE_LIST.get(extensionFileName);
            if (photoFile != null) {
                // The DATA column must equal the full path exactly; files MediaStore has not
                // indexed give no row.
                cursor = context.getContentResolver().query(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        new String[]{MediaStore.Images.ImageColumns._ID},
                        MediaStore.Images.ImageColumns.DATA + "=? ",
                        new String[]{picUri},
                        null);

                if (cursor != null && cursor.moveToFirst()) {
                    int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media._ID);
                    int imageId = cursor.getInt(columnIndex);
                    contentUri = ContentUris.withAppendedId (MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imageId);
                }
            }
            else if(mediaFile != null) {
                cursor = context.getContentResolver().query(
                        MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                        new String[]{MediaStore.Video.Media._ID},
                        MediaStore.Video.Media.DATA + "=? ",
                        new String[]{picUri},
                        null);
                if (cursor != null && cursor.moveToFirst()) {
                    int columnIndex = cursor.getColumnIndex(MediaStore.Video.Media._ID);
                    int videoId = cursor.getInt(columnIndex);
                    // Videos get the id appended to the video thumbnails URI, unlike
                    // getMediaStoreThumbnailContentUriPath, which uses the video media URI.
                    contentUri = ContentUris.withAppendedId (MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI, videoId);
                }
            }
        }
        catch (Exception e) {
            DebugLog.log(e);
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        DebugLog.log("uri: "+contentUri);
        return contentUri;
    }

    public static boolean isImage(String cloudFilePathName)
    {
        try {
            // Same extension rule as the MediaStore helpers; "photo.PNG" gives true, and a name
            // ending in a dot gives false.
            int delimiterPos = cloudFilePathName.lastIndexOf('.');
            String extensionFileName = "";
            if ((delimiterPos > 0) && (delimiterPos < (cloudFilePathName.length() - 1)))
            {
                extensionFileName  = cloudFilePathName.substring(delimiterPos + 1).toLowerCase();
            }
            String photoFile = CommonResource.PHOTO_TYPE_LIST.get(extensionFileName);
            if (photoFile != null) {
                return true;
            }
        }
        catch (Exception e)
        {
            DebugLog.log(e);
        }
        return false;
    }

    /**
     * String variant of getMediaStoreThumbnailContentUri; here both kinds return media item URIs,
     * including the video media URI for videos.
     */
    public static String getMediaStoreThumbnailContentUriPath(Context context, String picUri) {
        Cursor cursor = null;
        String contentUri = null;
        try {
            int delimiterPos = picUri.lastIndexOf('.');
            String extensionFileName = "";
            if ((delimiterPos > 0) && (delimiterPos < (picUri.length() - 1)))
            {
                extensionFileName  = picUri.substring(delimiterPos + 1).toLowerCase();
            }

            String photoFile = PHOTO_TYPE_LIST.get(extensionFileName);
            String mediaFile = VIDEO_TYPE_LIST.get(extensionFileName);
            if (photoFile != null) {
                cursor = context.getContentResolver().query(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        new String[]{MediaStore.Images.ImageColumns._ID},
                        MediaStore.Images.ImageColumns.DATA + "=? ",
                        new String[]{picUri},
                        null);

                if (cursor != null && cursor.moveToFirst()) {
                    int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media._ID);
                    int imageId = cursor.getInt(columnIndex);
                    contentUri = ContentUris.withAppendedId (MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imageId).toString();
                }
            }
            else if(mediaFile != null) {
                cursor = context.getContentResolver().query(
                        MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                        new String[]{MediaStore.Video.Media._ID},
                        MediaStore.Video.Media.DATA + "=? ",
                        new String[]{picUri},
                        null);
                if (cursor != null && cursor.moveToFirst()) {
                    int columnIndex = cursor.getColumnIndex(MediaStore.Video.Media._ID);
                    int videoId = cursor.getInt(columnIndex);
                    contentUri = ContentUris.withAppendedId (MediaStore.Video.Media.EXTERNAL_CONTENT_URI, videoId).toString();
                }
            }
        }
        catch (Exception e) {
            DebugLog.log(e);
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        DebugLog.log("uri: "+contentUri);
        return contentUri;
    }

    /**
     * Returns a MediaStore MICRO_KIND thumbnail for a local photo or video, or null when the file
     * is not indexed or lookup fails. Videos get the video_icon drawn over them by bitmapOverlay.
     */
    public static Bitmap getMediaStoreThumbnail(Context context, String picUri) {
        Bitmap thumb = null;
        Cursor cursor = null;
        try {
            String extensionFileName = "";
            int delimiterPos = picUri.lastIndexOf('.');
            if ((delimiterPos > 0) && (delimiterPos < (picUri.length() - 1)))
            {
                extensionFileName  = picUri.substring(delimiterPos + 1).toLowerCase();
            }
            String photoFile = PHOTO_TYPE_LIST.get(extensionFileName);
            String mediaFile = VIDEO_TYPE_LIST.get(extensionFileName);
            if (photoFile != null){
                cursor = context.getContentResolver().query(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        new String[]{MediaStore.Images.ImageColumns._ID},
                        MediaStore.Images.ImageColumns.DATA + "=? ",
                        new String[]{picUri},
                        null);
            }else if(mediaFile != null) {
                cursor = context.getContentResolver().query(
                        MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                        new String[]{MediaStore.Video.Media._ID},
                        MediaStore.Video.Media.DATA + "=? ",
                        new String[]{picUri},
                        null);
            }
            long dbIndex = -1;
            if (cursor != null && cursor.moveToFirst()) {
                // Images and video both use the "_id" column from BaseColumns, so reading it
                // through the Images constant also works for the video query.
                int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media._ID);
                dbIndex = cursor.getInt(columnIndex);
                cursor.close();
            }

            if (dbIndex > -1) {
                if (photoFile != null) {
                    thumb = MediaStore.Images.Thumbnails.getThumbnail(context.getContentResolver(), dbIndex,
                            MediaStore.Images.Thumbnails.MICRO_KIND, null);
                }else if(mediaFile != null) {
                    Bitmap
                            bitmap=
                            MediaStore.Video.Thumbnails.getThumbnail(context.getContentResolver(), dbIndex,
                                    MediaStore.Video.Thumbnails.MICRO_KIND, null);

                    Bitmap
                            icon=
                            BitmapFactory.decodeResource(context.getResources(),
                                    R.drawable.video_icon);

                    thumb = bitmapOverlay(bitmap,icon);
                }
            }
        }
        catch (Exception e) {
            DebugLog.log(e);
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return thumb;
    }

    /**
     * Draws bitmap2 over bitmap1, both at bitmap1's size and config, then scales the result to a
     * square of mCalcGridViewColumnWidth. A 512x384 frame becomes 96x96 with the default width, so
     * the aspect ratio is not kept. Any failure gives null.
     */
    public static Bitmap bitmapOverlay(Bitmap bitmap1, Bitmap bitmap2) {
        try{
            Bitmap outbitmap =
                    Bitmap.createBitmap(bitmap1.getWidth(),
                            bitmap1.getHeight(),
                            bitmap1.getConfig());
            Bitmap bitmap2_scale =
                    Bitmap.createScaledBitmap(bitmap2,
                            bitmap1.getWidth(),
                            bitmap1.getHeight(),
                            false);

            Canvas
                    canvas=
                    new Canvas(outbitmap);
            canvas.drawBitmap(bitmap1, 0, 0, null);
            canvas.drawBitmap(bitmap2_scale, 0, 0, null);
            // Only the scaled copy of bitmap2 is recycled; the caller still owns both inputs.
            bitmap2_scale.recycle();
            return Bitmap.createScaledBitmap(outbitmap,
                    CommonResource.mCalcGridViewColumnWidth,
                    CommonResource.mCalcGridViewColumnWidth,
                    false);
        }catch (Exception e){
            DebugLog.log(e);
        }
        return null;
    }

    public static String thumbnailFileNameGenerator(String cloudRelativePathFileNameExt) {
        // The hex digest gives a fixed-length name with no path separators, whatever characters
        // the server or folder names contain.
        return QCL_HashUtil.computeSha256HexString(cloudRelativePathFileNameExt);
    }

	/**
	 * Shown when the NAS transcoding resources are full and the user is an admin; does nothing
	 * unless called on the main thread.
	 */
	public static void showOnlineVideoStreamingManagementOriginalChoiceDialog(final Activity activity, final QCL_Session session, final FileItem currentFile, final VideoInfo videoInfo)
	{
		if (Looper.myLooper() == Looper.getMainLooper()) {
			CharSequence[] items = {activity.getResources().getString(R.string.str_playback_now),
					activity.getResources().getString(R.string.str_online_transcode_management),
					activity.getResources().getString(R.string.str_playback_original_file),
					activity.getResources().getString(R.string.cancel)};
			AlertDialog.Builder adb = new AlertDialog.Builder(activity);
			TextView titleView = new TextView(activity);
			titleView.setText(R.string.str_online_transcode_resource_full_choose_action_title);
			titleView.setTextAppearance(activity, android.R.style.TextAppearance_Large);
			addPaddingForTitleTextView(activity, titleView);
			adb.setCustomTitle(titleView);
			adb.setItems(items, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The folder path is set on the file before any choice, preferring the search
					// path, so the player gets the folder the file was found in.
					String folderPath = getCurrentFolderPath();
					String path = (currentFile.getSearchPath() != null && currentFile.getSearchPath().length() > 0)
							? currentFile.getSearchPath() : folderPath;
					currentFile.setFolderPath(path);

					if (which == 0) {
						showVideoPlayerSelectDlg(activity, session, currentFile, videoInfo);
					} else if (which == 2) {
						// resolution 0 plays the original file
						VideoInfo originalInfo = new VideoInfo(videoInfo);
						originalInfo.setResolution(0);
						showVideoPlayerSelectDlg(activity, session, currentFile, originalInfo);
					} else if (which == 3) {
						dialog.dismiss();
					}
				}
			});
			adb.create().show();
		}
	}

	/**
	 * Non-admin users cannot manage transcoding, so their choices are retry, which reruns the
	 * resource check, play the original, or cancel.
	 */
	public static void showOnlineVideoTranscodeNonAdminUserChoiceDialog(final Activity activity, final QCL_Session session, final FileItem currentFile, final VideoInfo videoInfo)
	{
		if (Looper.myLooper() == Looper.getMainLooper()) {
			CharSequence[] items = {activity.getResources().getString(R.string.retry),
					activity.getResources().getString(R.string.str_playback_original_file),
					activity.getResources().getString(R.string.cancel)};
			AlertDialog.Builder adb = new AlertDialog.Builder(activity);
			TextView titleView = new TextView(activity);
			titleView.setText(R.string.str_online_transcode_resource_full_choose_action_title);
			titleView.setTextAppearance(activity, android.R.style.TextAppearance_Large);
			addPaddingForTitleTextView(activity, titleView);
			adb.setCustomTitle(titleView);
			adb.setItems(items, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (which == 0) {
						streamingVideoCheckNASResourceState(activity, session, currentFile, videoInfo);
						return;
					}
					if (which == 1) {
						// resolution 0 plays the original file
						VideoInfo originalInfo = new VideoInfo(videoInfo);
						originalInfo.setResolution(0);
						showVideoPlayerSelectDlg(activity, session, currentFile, originalInfo);
						return;
					}
					if (which == 2) {
						dialog.dismiss();
					}
				}
			});
			adb.create().show();
		}
	}

	/**
	 * Same choices as the non-admin dialog, with a transcode-failed title; none of its branches
	 * returns early, but only one index can match.
	 */
	public static void showOnlineVideoTranscodeUnknownErrorChoiceDialog(final Activity activity, final QCL_Session session, final FileItem currentFile, final VideoInfo videoInfo)
	{
		if (Looper.myLooper() == Looper.getMainLooper()) {
			CharSequence[] items = {activity.getResources().getString(R.string.retry),
					activity.getResources().getString(R.string.str_playback_original_file),
					activity.getResources().getString(R.string.cancel)};
			AlertDialog.Builder adb = new AlertDialog.Builder(activity);
			TextView titleView = new TextView(activity);
			titleView.setText(R.string.str_error_online_transcode_failed);
			titleView.setTextAppearance(activity, android.R.style.TextAppearance_Large);
			addPaddingForTitleTextView(activity, titleView);
			adb.setCustomTitle(titleView);
			adb.setItems(items, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (which == 0) {
						streamingVideoCheckNASResourceState(activity, session, currentFile, videoInfo);
					}
					if (which == 1) {
						// resolution 0 plays the original file
						VideoInfo originalInfo = new VideoInfo(videoInfo);
						originalInfo.setResolution(0);
						showVideoPlayerSelectDlg(activity, session, currentFile, originalInfo);
					}
					if (which == 2) {
						dialog.dismiss();
					}
				}
			});
			adb.create().show();
		}
	}

	/**
	 * Must be called on the main thread, where it shows the loading dialog and runs
	 * videoPlaybackPreProcess on a worker thread, because that makes network calls. The finally
	 * block dismisses the dialog on the UI thread unless the activity was destroyed.
	 */
	public static void startOnlineVideoStreamingProcess(final Activity activity, final QCL_Session session, final FileItem currentFile)
	{
		if (Looper.myLooper() == Looper.getMainLooper()) {
			showLoadingProgressDialog(activity, false, false);
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						videoPlaybackPreProcess(activity, session, currentFile);
					} catch (Exception e) {
						DebugLog.log(e);
					} finally {
						activity.runOnUiThread(new Runnable() {
							public void run() {
								if (activity != null && !activity.isDestroyed())
									dismissLoadingProgressDialog();
							}
						});
					}
				}
			}).start();
		}
	}

	/**
	 * Shows a one-time hint before handing the video to another app. The "show_open_video_message"
	 * preference (default 1) controls it, and the checkbox writes the preference on each toggle,
	 * even when the dialog is then cancelled.
	 */
	public static void streamingVideoWithOtherApps(final Activity activity, final QCL_Session session, final FileItem file, final VideoInfo videoInfo)
	{
		final SharedPreferences prefs = activity.getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE);
		int showMessage = prefs.getInt("show_open_video_message", 1);

		if (showMessage == 1) {
			View view = View.inflate(activity, R.layout.checkbox_framelayout,null);
			CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkbox); 
			checkBox.setText(R.string.str_do_not_show_this_message_again);
			checkBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					DebugLog.log("isChecked: " + isChecked);
					Editor editor = prefs.edit();

					if (isChecked) 
						editor.putInt("show_open_video_message", 0).commit();
					else
						editor.putInt("show_open_video_message", 1).commit();
				}
			});
			AlertDialog.Builder adb = new AlertDialog.Builder(activity);
			adb.setTitle(R.string.str_choose_application);
			adb.setMessage(R.string.str_open_video_suggestion_message)
			.setView(view)
			.setCancelable(true)
			.setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							videoPlaybackStartActivity(activity, session, file, videoInfo);
						}
					}).show();
		}else{
			videoPlaybackStartActivity(activity, session, file, videoInfo);
		}
	}

	private static void playwithVLC(final Activity activity, final QCL_Session session, final FileItem file, final VideoInfo videoInfo, boolean isChromecastStreaming) {
		showLoadingProgressDialog(activity);

		QCL_Server server = null;

		// A null session is treated as admin, and loginname carries that as "1" or "0".
		boolean isAdmin = (session == null)?true:session.isAdmin();
		QsyncApplication.getCastManager(activity);
		String loginname = isAdmin ? "1" : "0";

		MimeTypeParser mtp = new MimeTypeParser();
		MimeTypes mimeTypes = null;
		XmlResourceParser in = activity.getResources().getXml(R.xml.mimetypes);
		try {
			mimeTypes = mtp.fromXmlResource(in);
		} catch (XmlPullParserException e) {
			DebugLog.log(e);
		} catch (IOException e) {
			DebugLog.log(e);
		}

		String link = videoInfo.getMediaURL();

		Uri data = Uri.parse(link);
		ConfigDebugToast.show(activity, "http Link: " +  link, Toast.LENGTH_LONG);
		DebugLog.log("http Link: " +  link);
		String type = null;
		if (videoInfo.getResolution() == 0) {
			if (mimeTypes != null) {
				type = mimeTypes.getMimeType(file.getName());
			}
			else {
				type = "video/*";
			}
		} else {
			if (!videoInfo.isRealTimeTranscode())
				type = "video/mp4";
			else
				type = "video/flv";
		}
		DebugLog.log("Mime type: " + type);
		videoInfo.setMimeType(type);

		ArrayList<FileItem> remoteFileList = new ArrayList<FileItem>();		
		remoteFileList.add(file);

		VideoPlayerActivity.setVideoInfo(file, session, videoInfo, getCurrentFolderPath(), loginname, isChromecastStreaming);

		String deviceUniID = "";
		if (session != null)
			server = session.getServer();
		if (server != null)
			deviceUniID = server.getUniqueID();

		dismissLoadingProgressDialog();

		Intent intent = new Intent();
		intent.putExtra("session", session);
		intent.setClass(activity, VideoPlayerActivity.class);
		activity.startActivity(intent);
	}

	/**
	 * Routes playback by the "video_playback_player" preference: 0 the in-app player, 1 the system
	 * player, 2 other apps, 3 (the default) asks. When a Chromecast session is connected it
	 * bypasses the preference and plays in the app, after a format warning where needed.
	 */
	public static void showVideoPlayerSelectDlg(final Activity activity, final QCL_Session session,final FileItem file, final VideoInfo videoInfo) 
	{
		try {
			final SharedPreferences prefs = activity.getSharedPreferences(
					"qsync_preferences", Context.MODE_PRIVATE);
			int isForPlayer = prefs.getInt(
					"video_playback_player",
					3);		

			ChromeCastManager ccManager = null;

			ccManager = QsyncApplication.getCastManager(activity);
			final boolean isAdmin = (session == null)?true:session.isAdmin();
			String loginname = isAdmin ? "1" : "0";

			// canEnableChromecastFunction always returns true, so this branch depends only on the
			// cast connection.
			if (canEnableChromecastFunction(session) && ccManager != null && ccManager.isApplicationConnected()) {
				// For Chromecast, original playback of a non-mp4 file, or any real-time transcode,
				// first shows the format warning.
				if (videoInfo.getResolution() == 0) {
					if(CHROMECAST_SUPPORT_VIDEO_TYPE_LIST.get(file.getExtension()) == null){
						checkChromecastVideoFormat(activity, session,file,videoInfo);
						return;
					}
				}else {
					if(videoInfo.isRealTimeTranscode()){
						checkChromecastVideoFormat(activity, session,file,videoInfo);
						return;
					}
				}
				playwithVLC(activity, session,file,videoInfo,false);

			}else
			{
				// Added on every call in this branch; once added, webm stays in the static map.
				if(Build.VERSION.SDK_INT >= 14)
					SYSTEM_PLAYER_SUPPORT_VIDEO_TYPE_LIST.put("webm", VIDEO_TYPE);

				// The chooser is shown when no player is remembered, or when the remembered native player cannot play this video
				boolean nativePlayerCannotPlay = isForPlayer == 1 && file != null && videoInfo != null
						&& (SYSTEM_PLAYER_SUPPORT_VIDEO_TYPE_LIST.get(file.getExtension()) == null || videoInfo.isRealTimeTranscode());
				boolean isSupportRealtimeStream;
				// Because nativePlayerCannotPlay needs the value 1, the second condition only
				// reopens the chooser for a remembered system player, for example when it meets an
				// mkv file or a real-time transcode.
				if (3 == isForPlayer
						|| (isForPlayer < 3 && nativePlayerCannotPlay)) {
					// The system player entry is offered only for extensions in the system list
					// and never for real-time transcodes.
					if(file == null || videoInfo == null || SYSTEM_PLAYER_SUPPORT_VIDEO_TYPE_LIST.get(file.getExtension()) == null || videoInfo.isRealTimeTranscode()){
						isSupportRealtimeStream = false;
					}else
					{
						isSupportRealtimeStream = true;
					}

					// playerChoiseList runs parallel to arrayChoiceList and maps a row to its
					// stored preference value. Without the system player, rows 0 and 1 map to 0
					// and 2, so remembering "other" stores 2.
					final ArrayList<Integer> playerChoiseList = new ArrayList<Integer>();
					final ArrayList<HashMap<String, String>> arrayChoiceList = new ArrayList<HashMap<String, String>>();

					String strVLCPlayer = activity.getResources().getString(
							R.string.appName);
					HashMap<String, String> hashMap = new HashMap<String, String>();
					hashMap.put("item_master_info",
							strVLCPlayer);
					arrayChoiceList.add(hashMap);
					playerChoiseList.add(0);

					String strNativePlayer = activity.getResources().getString(
							R.string.android_system_native_player);
					if(isSupportRealtimeStream)
					{
						HashMap<String, String> hashMap2 = new HashMap<String, String>();
						hashMap2.put("item_master_info",
								strNativePlayer);
						arrayChoiceList.add(hashMap2);
						playerChoiseList.add(1);
					}

					// Reset before each chooser so a remember choice from an earlier dialog is not
					// reused.
					isRememberVideoSelect = false;

					String strOtherPlayer = activity.getResources().getString(
							R.string.other_video_player);
					HashMap<String, String> hashMap3 = new HashMap<String, String>();
					hashMap3.put("item_master_info",
							strOtherPlayer);
					arrayChoiceList.add(hashMap3);
					playerChoiseList.add(2);

					final String userName = loginname;
					final String VLCPlayer = strVLCPlayer;
					final String NativePlayer = strNativePlayer;
					QBU_DialogManagerV2.showMultiItemDialog(activity, activity.getResources().getString(R.string.please_select_the_video_player), arrayChoiceList,
							true,
							false, new OnCheckedChangeListener(){

								@Override
								public void onCheckedChanged(
										CompoundButton buttonView, boolean isChecked) {
									if(isChecked)
									{
										isRememberVideoSelect = true;
									}else
									{
										isRememberVideoSelect = false;
									}
								} 

							}, new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									QBU_DialogMgr.getInstance().closeDialog();
								}
							},new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									QBU_UtilViewHolder holder = (QBU_UtilViewHolder) v.getTag();
									int curValue = 0;
									if (null != holder)
									{
										// A view without a holder counts as the first row.
										curValue = holder.position;
									}
									Editor editor = prefs.edit();
									if (isRememberVideoSelect)
										editor.putInt("video_playback_player", playerChoiseList.get(curValue)).commit();
									QBU_DialogMgr.getInstance().closeDialog();

									// The row is identified by its label text, so the player
									// labels must stay distinct.
									if (arrayChoiceList.get(curValue).containsValue(VLCPlayer))
									{
										playwithVLC(activity, session,file,videoInfo,false);
									}else if (arrayChoiceList.get(curValue).containsValue(NativePlayer))
									{
										NativeVideoPlayerActivity.setVideoInfo(file, session, videoInfo, getCurrentFolderPath(), userName);

										Intent intent = new Intent();
										intent.setClass(activity, NativeVideoPlayerActivity.class);
										activity.startActivity(intent);
									}else
									{
										streamingVideoWithOtherApps(activity, session,file,videoInfo);
									}								
								}
							});

				} else if (0 == isForPlayer) {
					playwithVLC(activity, session,file,videoInfo,false);
				} else if (1 == isForPlayer) {
					NativeVideoPlayerActivity.setVideoInfo(file, session, videoInfo, getCurrentFolderPath(), loginname);

					Intent intent = new Intent();
					intent.setClass(activity, NativeVideoPlayerActivity.class);
					activity.startActivity(intent);
				}else
				{
					streamingVideoWithOtherApps(activity, session,file,videoInfo);
				}
			}

		} catch (ActivityNotFoundException e) {
			// Raised when no app can handle the view intent.
			DebugLog.log(e);
			Toast.makeText(activity, R.string.str_open_video_suggestion_message, Toast.LENGTH_SHORT)
			.show();
		} 
		catch(Exception ex) {
			DebugLog.log(ex);
		}
	}
	/**
	 * Sends the video URL and its MIME type to another app through ACTION_VIEW, and records the
	 * same playback data in VideoPlayerActivity. The result comes back with request code 12345.
	 * Any failure shows a toast asking for a suitable app.
	 */
	private static void videoPlaybackStartActivity(final Activity activity, QCL_Session session,FileItem file,VideoInfo videoInfo) {
		try {
			QCL_Server server = null;

			QsyncApplication.getCastManager(activity);

			MimeTypeParser mtp = new MimeTypeParser();
			MimeTypes mimeTypes = null;
			XmlResourceParser in = activity.getResources().getXml(R.xml.mimetypes);
			try {
				mimeTypes = mtp.fromXmlResource(in);
			} catch (XmlPullParserException e) {
				DebugLog.log(e);
			} catch (IOException e) {
				DebugLog.log(e);
			}

			boolean isAdmin = (session == null)?true:session.isAdmin();
			String loginname = isAdmin ? "1" : "0";

			Intent intent = new Intent(Intent.ACTION_VIEW);

			String link = videoInfo.getMediaURL();

			Uri data =  QCL_Uri.parse(link,activity,intent);
			ConfigDebugToast.show(activity, "http Link: " +  link, Toast.LENGTH_LONG);
			DebugLog.log("http Link: " +  link);
			String type = null;
			if (videoInfo.getResolution() == 0) {
				if (mimeTypes != null) {
					type = mimeTypes.getMimeType(file.getName());
				}
				else {
					type = "video/*";
				}
			} else {
				if (!videoInfo.isRealTimeTranscode())
					type = "video/mp4";
				else
					type = "video/flv";
			}
			videoInfo.setMimeType(type);

			ArrayList<FileItem> remoteFileList = new ArrayList<FileItem>();		
			remoteFileList.add(file);

			VideoPlayerActivity.setVideoInfo(file, session, videoInfo, getCurrentFolderPath(), loginname, false);

			String deviceUniID = "";
			if (session != null)
				server = session.getServer();
			if (server != null)
				deviceUniID = server.getUniqueID();
			DebugLog.log("Mime type: " + type);
			intent.setDataAndType(data , type);
			// Extras tell the receiving app that the request came from Qsync and which server it
			// belongs to.
			intent.putExtra("fromQsync", true);
			intent.putExtra("intent_qsync_serverunique_id", deviceUniID);

			activity.startActivityForResult(intent, 12345);
		} catch (Exception e) {
			DebugLog.log(e);
			Toast.makeText(
					activity,
					R.string.str_please_check_you_have_appropriate_application_to_open_it,
					Toast.LENGTH_SHORT).show();
		}
	}
	/**
	 * Runs on a new thread because fetching transcode capability is a network call. A real-time
	 * transcode first shows a resource warning, unless "show_realtime_transcode_warning_message"
	 * is 0, and only its OK proceeds to the NAS resource check. Other playback goes straight to
	 * the player chooser.
	 */
	public static void streamingVideoPlaybackProcess(final Activity activity, final QCL_Session session,final FileItem fileItem, final VideoInfo videoInfo)
	{

		new Thread(new Runnable() {


			@Override
			public void run() {

				if(videoInfo.isRealTimeTranscode())
				{
					String msg = activity.getResources().getString(R.string.on_the_fly_transcoding_will_use_additional_system_resources);			
					VideoTranscodeController.VideoTranscodeCapability capability = VideoTranscodeController.fetchCapability(activity, session);		
					// The codec pack hint is added only when the NAS has hardware transcoding but
					// Qtranscode is not installed.
					if(capability.hasHardwareTranscodeSupport() && capability.isQtranscodeInstalled() == false)
					{			
						msg += "\n"+activity.getResources().getString(R.string.you_can_install_a_codexpack_to_improve_transcoding_performance);
					}
					final String message = msg;

					final SharedPreferences prefs = activity.getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE);
					int showMessage = prefs.getInt("show_realtime_transcode_warning_message", 1);

					if (showMessage == 1) {
						String checkBoxMessage = activity.getResources().getString(R.string.do_not_notify_me_again);
						final OnCheckedChangeListener listener = new OnCheckedChangeListener() {

							@Override
							public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
								Editor editor = prefs.edit();

								if (isChecked) 
									editor.putInt("show_realtime_transcode_warning_message", 0).commit();
								else
									editor.putInt("show_realtime_transcode_warning_message", 1).commit();
							}
						};

						final DialogInterface.OnClickListener positive = new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								streamingVideoCheckNASResourceState(activity,session,fileItem,videoInfo); 
							}
						};

						final DialogInterface.OnClickListener negative = null;

						final String ok = activity.getResources().getString(R.string.ok);

						final String cancel = activity.getResources().getString(R.string.cancel);
						final String title = activity.getResources().getString(R.string.on_the_fly_transcoding);
						final String checkMessage = checkBoxMessage;							

						// Dialogs must be built on the UI thread, so the prepared strings and
						// listeners are passed into runOnUiThread.
						activity.runOnUiThread( 
								new Runnable(){
									public void run(){	
										QBU_DialogManagerV2.showMessageDialog2(activity, title, message, true, checkMessage, listener,ok, positive, cancel, negative);


									}
								}
								);
					}else{
						activity.runOnUiThread( 
								new Runnable(){
									public void run(){
										if(activity != null && !activity.isDestroyed())
										{
											dismissLoadingProgressDialog();
											streamingVideoCheckNASResourceState(activity,session,fileItem,videoInfo);
										}
									}
								}
								);
					}
				}else
				{
					activity.runOnUiThread( 
							new Runnable(){
								public void run(){
									if(activity != null && !activity.isDestroyed())
									{
										dismissLoadingProgressDialog();
										CommonResource.showVideoPlayerSelectDlg(activity, session,fileItem,videoInfo);
									}
								}
							}
							);
				}
			}
		}).start();
		
	}

    /**
     * Alternate audio display type; isAudioType and showThumbnailByImageLoader accept it alongside
     * AUDIO_TYPE.
     */
    public static String MUSIC_TYPE = "music";

    /**
     * Asks the NAS for on-the-fly transcode status on a worker thread, then on the UI thread:
     * status 0 opens the player chooser, status 2 opens the admin or non-admin resource-full
     * dialog, and any other status opens the unknown-error dialog. Each branch first checks that
     * the activity is still alive.
     */
    public static void streamingVideoCheckNASResourceState(final Activity activity, final QCL_Session session, final FileItem fileItem, final VideoInfo originalVideoInfo) {
        showLoadingProgressDialog(activity);
        new Thread(new Runnable() {
            @Override
            public void run() {
                ArrayList<VideoTranscodeController.OnTheFlyTranscodeTaskData> list = new ArrayList<>();
                int checkStatus = 0;
                String currentPath = getCurrentFolderPath();
                // A search path takes priority over the current folder, as in the choice dialogs.
                String folderPath = (fileItem.getSearchPath() != null && fileItem.getSearchPath().length() > 0) ? fileItem.getSearchPath() : currentPath;
                checkStatus = VideoTranscodeController.fetchOnTheFlyTranscodeStatus(activity, session, folderPath, fileItem.getName(), list);
                if (checkStatus == 0) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (activity != null && !activity.isDestroyed()) {
                                dismissLoadingProgressDialog();
                                showVideoPlayerSelectDlg(activity, session, fileItem, originalVideoInfo);
                            }
                        }
                    });
                } else {
                    if (checkStatus == 2) {
                        if (session.isAdmin()) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (activity != null && !activity.isDestroyed()) {
                                        dismissLoadingProgressDialog();
                                        showOnlineVideoStreamingManagementOriginalChoiceDialog(activity, session, fileItem, originalVideoInfo);
                                    }
                                }
                            });
                        } else {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (activity != null && !activity.isDestroyed()) {
                                        dismissLoadingProgressDialog();
                                        showOnlineVideoTranscodeNonAdminUserChoiceDialog(activity, session, fileItem, originalVideoInfo);
                                    }
                                }
                            });
                        }
                    } else {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (activity != null && !activity.isDestroyed()) {
                                    dismissLoadingProgressDialog();
                                    showOnlineVideoTranscodeUnknownErrorChoiceDialog(activity, session, fileItem, originalVideoInfo);
                                }
                            }
                        });
                    }
                }
            }
        }
        ).start();
    }
    /**
     * 利用Glide來顯示縮圖
     *
     * @param context       Call Activity或是Customer Adapter的Context
     * @param session       QCL_Session
     * @param item          FileItem
     * @param thumbnailView ImageView
     */
    public static void showThumbnailByImageLoader(
            Context context, QCL_Session session, FileItem item,
            ImageView thumbnailView) {
        // Nothing is loaded without a context, an item and a target view.
        if (context == null || item == null || thumbnailView == null) {
            return;
        }

        RequestBuilder<?> request = GlideManager.getInstance().getGlideInstance(context);

        // Glide's SSL settings are set for the item's server before the request is built.
        GlideManager.getInstance().setSSLCertification(context, item.getServerUniqueId());

        try {
            request = request
                    .centerCrop()
                    .placeholder(MultiIconUtil.getIconFilterDrawableResId(item))
                    .error(MultiIconUtil.getIconFilterDrawableResId(item));
            String thumbNailUrl = "";
            String absolutePath = "";
            boolean isNeedDefaultIcon = true;
            String item_name = item.getName();
            String extension = item.getExtension();

            if (!item.isLocalFile() && session != null && !session.getSid().isEmpty()) {
                thumbNailUrl = generateThumbUrl(session, item);

                // ToGoBox sessions do not go through Glide; they show the type icon, or an
                // embedded thumbnail for media types.
                if(session.isToGoBox() == true) {
                    thumbnailView.setImageResource(MultiIconUtil.getIconFilterResId(item));
                    if(item.getThumbnail() != null && (PHOTO_TYPE.equals(item.getType()) || AUDIO_TYPE.equals(item.getType()) || MUSIC_TYPE.equals(item.getType()) || VIDEO_TYPE.equals(item.getType()))) {
                        thumbnailView.setImageBitmap(item.getThumbnail());
                    }
                    isNeedDefaultIcon = false;
                }
            } else {
                absolutePath = SyncUtils.formatPath(item.getDownloadDestPath(), item_name);
                absolutePath = "file://" + absolutePath;
                thumbNailUrl = absolutePath;
            }

            if (isNeedDefaultIcon) {
                // Glide is used for media types, but photos only when photo thumbnails are enabled
                // (DISPLAY_PHOTO_THUMB == 1); audio and video media always use the network
                // thumbnail.
                if (MultiIconUtil.isMultiMediaType(item) && (SystemConfig.DISPLAY_PHOTO_THUMB == 1 || PHOTO_TYPE_LIST.get(extension.toLowerCase()) == null)) {
                    request.load(thumbNailUrl).into(thumbnailView);
                } else {
                    // Non-media types, and photos while the settings' photo thumbnails in lists
                    // are off, never hit the network and get an icon chosen by the lower-cased
                    // extension.
                    thumbnailView.setImageResource(MultiIconUtil.getIconResIdByExtension(extension.toLowerCase(), null));
                }
            } else {
                thumbnailView.setImageResource(MultiIconUtil.getIconResIdByExtension(extension.toLowerCase(), null));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public static String getImageLoaderCacheName(FileItem item) {
        // The key is the decimal String.hashCode of path, name, time and size, so it can be
        // negative (for example "-12345"), and different items can share a key.
        String md5Name = item.getTargetPath() + item.getName() + item.getTime() + item.getSize();

        md5Name = String.valueOf(md5Name.hashCode());

        return md5Name;
    }

    /**
     * Deprecated wrappers over checkFolderAvailableSize for the offline and download folders; they
     * return the CONFIG_/STORAGE_/NO_SPACE codes declared at the top.
     */
    @Deprecated
    public static int checkOfflineFolderAvailableSize(Context context, long adjustSize) {
        return checkFolderAvailableSize(context, SystemConfig.getOfflineFileDestPath(context), adjustSize);
    }

    @Deprecated
    public static int checkDownloadFolderAvailableSize(Context context, long adjustSize) {
        return checkFolderAvailableSize(context, SystemConfig.getDownloadPath(context), adjustSize);
    }

    /**
     * Checks in a fixed order: no free bytes gives 3, folder usage plus adjustSize over a non-zero
     * limit gives 1, free space below a non-zero limit gives 2, otherwise 0. With limit 1000,
     * usage 800 and adjustSize 300, the result is 1. The limit is read through mContext, not the
     * context argument, and a missing folder gives 0.
     */
    @Deprecated
    public static int checkFolderAvailableSize(Context context, String folderPath, long adjustSize) {
        //local download folder
        File path = new File(folderPath);
        if (path.exists()) {
            //config available
            long config_available = getConfigAvailableDownloadSize(mContext);
            StatFs stat = new StatFs(path.getPath());
            long blockSize = stat.getBlockSize();
            long availableBlocks = stat.getAvailableBlocks();
            long localAvailableBytes = availableBlocks * blockSize;
            long pathSize = 0;

            try {
                pathSize = QCL_FileSizeConvert.getFileListSize(path);
            } catch (Exception e) {
                DebugLog.log(e);
            }

            if (localAvailableBytes == 0L) {
                return 3;
            } else if (adjustSize + pathSize > config_available && config_available != Long.valueOf(0)) {
                DebugLog.log("adjustSize: " + adjustSize + ", pathSize: " + pathSize + ", configavailable: " + config_available);
                return 1;
            } else if (localAvailableBytes < config_available && config_available != Long.valueOf(0)) {
                return 2;
            }
        }
        return 0;
    }

    /**
     * The "folder_size" preference is an index into R.array.limit_value; a stored value of 0 means
     * unlimited to the callers.
     */
    public static long getConfigAvailableDownloadSize(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE);
        int defaultSelection = sharedPref.getInt("folder_size", 0);

        String[] limitSize = context.getResources().getStringArray(R.array.limit_value);
        return Long.parseLong(limitSize[defaultSelection]);
    }

    //本地透過NAS的get_sys_setting.cgi來判斷是否有開啟VeidoStation的HLS串流功能(5.2.x以上才支援)
    public static boolean checkVideoStationStatus(QCL_Session session) {
        // Missing session data counts as supported, so playback is not blocked.
        if (session == null || session.getServer() == null)
            return true;

        boolean videoStationErrorCode = true;
        QCL_Server server;
        //Support HLS video streaming feature
        server = session.getServer();
        // Only servers with feature flag 4 are asked; the others keep the default true.
        if (server.isSupport(new long[]{4L}) == true) {
            boolean support = false;

            get_sys_setting sysSetting = ListController.getSysSetting(session, new QBW_CommandResultController());

            // A null settings reply leaves support false. Otherwise VideoStation must be enabled
            // and its version must pass the 5.2.0 check.
            if (sysSetting != null) {
                support = true;
                boolean videoSupport = sysSetting.isVideo_enable();

                String videoVersion = sysSetting.getVideo_version();
                if (videoSupport == false || QCL_FirmwareParserUtil.validNASFWversion("5.2.0", videoVersion) == false) {
                    support = false;
                }
                DebugLog.log("Support HLS:" + support);
            }
            videoStationErrorCode = support;
        }

        return videoStationErrorCode;
    }

    public static void videoPlaybackPreProcess(Activity activity, QCL_Session session, FileItem fileItem) {
        videoPlaybackPreProcess(activity, session, fileItem, false);
    }

    /**
     * Picks a resolution for the current video and starts playback. With a remembered choice it
     * adapts the stored value to the offline copies, admin rights and real-time transcoding
     * support, then runs VideoPlaybackProcess. Without one it builds a quality menu. It makes
     * network calls and runs on a worker thread.
     */
    private static void videoPlaybackPreProcess(final Activity activity, final QCL_Session session, final FileItem currentFile, boolean isCallByForceForceValue) {
        // Fetches the file's media stats so width and height are current before they are compared
        // with resolutions.
        ListController.getMediaFileStat(activity, session, getCurrentFolderPath(), null, currentFile);
        // The smaller side is used as the height, so a 1080x1920 portrait video counts as 1080.
        int videoHeight = Math.min(currentFile.getWidth(), currentFile.getHeight());
        SharedPreferences sharedPref = activity.getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE);
        int playBackResolution = sharedPref.getInt("remember_video_playback_resolution", 0);
        boolean isAdmin = session.isAdmin();
        boolean isSupportRTT = currentFile.getSupportRealTimeTranscoding().equals("1") ? true : false;
        // Real-time transcoding is not offered while browsing inside an @Transcode folder.
        boolean isEnableRTT = getCurrentFolderPath().contains("@Transcode") ? false : true;
        final ArrayList<HashMap<String, Object>> videoListData = new ArrayList<HashMap<String, Object>>();
        final HashMap<Integer, Integer> qualityList = new HashMap<Integer, Integer>();
        // Key 0 (original) is always present; the isHasOffline helpers add keys 1 to 5 for each
        // offline copy from 240P to 1080P.
        qualityList.put(0, 0);
        boolean hasOffline240P = isHasOffline240P(currentFile, qualityList);
        boolean hasOffline360P = isHasOffline360P(currentFile, qualityList);
        boolean hasOffline480P = isHasOffline480P(currentFile, qualityList);
        boolean hasOffline720P = isHasOffline720P(currentFile, qualityList);
        boolean hasOffline1080P = isHasOffline1080P(currentFile, qualityList);

        // Set after the VideoStation warning, so the remembered choice is ignored and the quality
        // menu is shown.
        if (isCallByForceForceValue) {
            playBackResolution = 0;
        }

        if (playBackResolution == 1) {//有記憶就直接轉換url進行播放
            int videoResolution = sharedPref.getInt("video_playback_resolution", 0);
            int storedResolution = videoResolution;
            boolean enableRealtimeTranscodingControl = false;

            // Bit 0x1000 marks a real-time transcode choice in the stored value: 0x1004 means 720P
            // (4) transcoded on the fly.
            if ((videoResolution & 0x00001000) > 0) {
                enableRealtimeTranscodingControl = true;
            }
            else {
                enableRealtimeTranscodingControl = false;
            }
            boolean isSupportRealtimeTranscoding = QCL_FirmwareParserUtil.compareNASFWversion("4.1.1", session.getFirmwareVersion()) >= 0 ? true : false;

            //check flag again
            videoResolution = videoResolution | 0x00001000;
            videoResolution = videoResolution - 0x00001000;
            int preferredResolution = videoResolution;

            //Step 1.Real-time transcode check.
            if (enableRealtimeTranscodingControl == true && isAdmin == false) {
                //非admin不支援檔案ReatimeTranscode
                enableRealtimeTranscodingControl = false;
            }

            if (enableRealtimeTranscodingControl) {
                if (!isAdmin || !isSupportRTT) {
                    //不支援transcode，或是為非admin
                    videoResolution = getVideoResolutionRTTCaseCheck1(session, qualityList, currentFile);
                } else {
                    //為admin且支援transcode
                    if (!isEnableRTT) {//當前目錄為@Transcode目錄，無法進行real time transcode
                        videoResolution = 0;
                    } else {
                        //是否NASFW超過4.1.1
                        if (isSupportRealtimeTranscoding) {
                            // A video shorter than the stored resolution is not upscaled: 720P
                            // stored for a 480-high video drops to the lowest offline copy, or to
                            // the original if there is none.
                            if (videoHeight < transferVideoResolutionDefineToReal(videoResolution)) {//若影片解析度低於用戶設置的解析度，重新判斷解析度
                                videoResolution = getVideoResolutionRTTCaseCheck1(session, qualityList, currentFile);
                            }
                            // else 都是用轉檔的方式(On the fly)
                        }
                    }

                }
            } else {//offline_video
                //no-transcode resolution
                if (qualityList.get(storedResolution) == null) {
                    //若現有解析度沒有檔案，依序找240P、360P、480P、720P、1080P的離線檔
                    //Has offline 240P
                    if (qualityList.get(1) != null) {
                        videoResolution = 1;
                    }
                    //Has offline 360P
                    else if (qualityList.get(2) != null) {
                        videoResolution = 2;
                    }
                    //Has offline 480P
                    else if (qualityList.get(3) != null) {
                        videoResolution = 3;
                    }
                    //Has offline 720P
                    else if (qualityList.get(4) != null) {
                        videoResolution = 4;
                    }
                    //Has offline 1080P
                    else if (qualityList.get(5) != null) {
                        videoResolution = 5;
                    }
                    //判定是否用RTT播放
                    else if (isAdmin && isSupportRTT && isEnableRTT) {
                        // Falls back to real-time transcoding, dropping to 240P when the video is
                        // shorter than the stored resolution.
                        if (isSupportRealtimeTranscoding && videoHeight < transferVideoResolutionDefineToReal(videoResolution)) {//若影片解析度低於用戶設置的解析度，改用240P
                            videoResolution = 1;
                        }
                        enableRealtimeTranscodingControl = true;
                    } else {
                        videoResolution = 0;
                    }
                }
            }

            if (videoResolution == -1) {//無法判定解析度時，admin且支援transcode則以設定的解析度轉檔，否則播放原始檔
                if (isAdmin && isSupportRTT) {
                    videoResolution = preferredResolution;
                    enableRealtimeTranscodingControl = true;
                } else {
                    videoResolution = 0;
                }
            }

            // The original file never goes through the transcoder.
            if (videoResolution == 0) {
                enableRealtimeTranscodingControl = false;
            }

            if (videoResolution != 0 && enableRealtimeTranscodingControl == true) {
                // When VideoStation cannot stream, the user is told, and OK reruns this method
                // with the remembered choice ignored.
                if (checkVideoStationStatus(session) == false) {
                    QBU_DialogManagerV2.showMessageDialog(
                            activity,
                            "",
                            activity.getResources().getString(R.string.str_to_transcode_and_play_video_on_the_fly),
                            R.string.ok, new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int which) {
                                    try {
                                        new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    videoPlaybackPreProcess(activity, session, currentFile, true);
                                                } catch (Exception e) {
                                                    DebugLog.log(e);
                                                }
                                            }
                                        }).start();


                                    } catch (Exception e) {
                                        DebugLog.log(e);
                                    }
                                }
                            }
                    );
                } else {
                    new VideoPlaybackProcess(activity, session, currentFile, new VideoInfo(videoResolution, enableRealtimeTranscodingControl)).process();
                }
            } else {
                new VideoPlaybackProcess(activity, session, currentFile, new VideoInfo(videoResolution, enableRealtimeTranscodingControl)).process();
            }
        }

        //play setting
        if (playBackResolution == 0) {//沒記憶，則進入選單紀錄
            HashMap<Integer, VideoPlaybackProcess> resolutionQuality = new HashMap<Integer, VideoPlaybackProcess>();
            int defaultIndex = 0;//根據實際數量加進去

            if (hasOffline240P) {
                // An offline copy taller than the video is hidden, and no on-the-fly row replaces
                // it at that height.
                if (videoHeight >= 240) {
                    HashMap<String, Object> videoResolutionItem = new HashMap<String, Object>();
                    videoResolutionItem.put("item_master_info", "240P");
                    videoListData.add(videoResolutionItem);
                    resolutionQuality.put(defaultIndex++, new VideoPlaybackProcess(activity, session, currentFile, new VideoInfo(1, false)));
                }
            } else {
                //Support RRT video streaming
                if (isSupportRTT
                        && isEnableRTT
                        && videoHeight >= 240
                        && QCL_FirmwareParserUtil.compareNASFWversion("4.1.1", session.getFirmwareVersion()) >= 0
                        && isAdmin) {
                    HashMap<String, Object> videoResolutionItem = new HashMap<String, Object>();
                    videoResolutionItem.put("item_master_info", "240P" + " (" + activity.getString(R.string.on_the_fly_transcoding) + ")");
                    videoListData.add(videoResolutionItem);

                    resolutionQuality.put(defaultIndex++, new VideoPlaybackProcess(activity, session, currentFile, new VideoInfo(1, true)));
                }
            }

            if (hasOffline360P) {
                if (videoHeight >= 360) {
                    HashMap<String, Object> videoResolutionItem = new HashMap<String, Object>();
                    videoResolutionItem.put("item_master_info", "360P");
                    videoListData.add(videoResolutionItem);
                    resolutionQuality.put(defaultIndex++, new VideoPlaybackProcess(activity, session, currentFile, new VideoInfo(2, false)));
                }
            } else {
                //Support RRT video streaming
                if (isSupportRTT
                        && isEnableRTT
                        && videoHeight >= 360
                        && QCL_FirmwareParserUtil.compareNASFWversion("4.1.1", session.getFirmwareVersion()) >= 0
                        && isAdmin) {
                    HashMap<String, Object> videoResolutionItem = new HashMap<String, Object>();
                    videoResolutionItem.put("item_master_info", "360P" + " (" + activity.getString(R.string.on_the_fly_transcoding) + ")");
                    videoListData.add(videoResolutionItem);

                    resolutionQuality.put(defaultIndex++, new VideoPlaybackProcess(activity, session, currentFile, new VideoInfo(2, true)));
                }
            }

            if (hasOffline480P) {
                if (videoHeight >= 480) {
                    HashMap<String, Object> videoResolutionItem = new HashMap<String, Object>();
                    videoResolutionItem.put("item_master_info", "480P");
                    videoListData.add(videoResolutionItem);
                    resolutionQuality.put(defaultIndex++, new VideoPlaybackProcess(activity, session, currentFile, new VideoInfo(3, false)));
                }
            } else {
                //Support RRT video streaming
                if (isSupportRTT
                        && isEnableRTT
                        && videoHeight >= 480
                        && QCL_FirmwareParserUtil.compareNASFWversion("4.1.1", session.getFirmwareVersion()) >= 0
                        && isAdmin) {
                    HashMap<String, Object> videoResolutionItem = new HashMap<String, Object>();
                    videoResolutionItem.put("item_master_info", "480P" + " (" + activity.getString(R.string.on_the_fly_transcoding) + ")");
                    videoListData.add(videoResolutionItem);

                    resolutionQuality.put(defaultIndex++, new VideoPlaybackProcess(activity, session, currentFile, new VideoInfo(3, true)));
                }
            }

            if (hasOffline720P) {
                if (videoHeight >= 720) {
                    HashMap<String, Object> videoResolutionItem = new HashMap<String, Object>();
                    videoResolutionItem.put("item_master_info", "720P");
                    videoListData.add(videoResolutionItem);
                    resolutionQuality.put(defaultIndex++, new VideoPlaybackProcess(activity, session, currentFile, new VideoInfo(4, false)));
                }
            } else {
                //Support RRT video streaming
                if (isSupportRTT
                        && isEnableRTT
                        && videoHeight >= 720
                        && QCL_FirmwareParserUtil.compareNASFWversion("4.1.1", session.getFirmwareVersion()) >= 0
                        && isAdmin) {
                    HashMap<String, Object> videoResolutionItem = new HashMap<String, Object>();
                    videoResolutionItem.put("item_master_info", "720P" + " (" + activity.getString(R.string.on_the_fly_transcoding) + ")");
                    videoListData.add(videoResolutionItem);

                    resolutionQuality.put(defaultIndex++, new VideoPlaybackProcess(activity, session, currentFile, new VideoInfo(4, true)));
                }
            }

            if (hasOffline1080P) {
                if (videoHeight >= 1080) {
                    HashMap<String, Object> videoResolutionItem = new HashMap<String, Object>();
                    videoResolutionItem.put("item_master_info", "1080P");
                    videoListData.add(videoResolutionItem);
                    resolutionQuality.put(defaultIndex++, new VideoPlaybackProcess(activity, session, currentFile, new VideoInfo(5, false)));
                }
            } else {
                //Support RRT video streaming
                if (isSupportRTT
                        && isEnableRTT
                        && videoHeight >= 1080
                        && QCL_FirmwareParserUtil.compareNASFWversion("4.1.1", session.getFirmwareVersion()) >= 0
                        && isAdmin) {
                    HashMap<String, Object> videoResolutionItem = new HashMap<String, Object>();
                    videoResolutionItem.put("item_master_info", "1080P" + " (" + activity.getString(R.string.on_the_fly_transcoding) + ")");
                    videoListData.add(videoResolutionItem);

                    resolutionQuality.put(defaultIndex++, new VideoPlaybackProcess(activity, session, currentFile, new VideoInfo(5, true)));
                }
            }

            // This row appears only when the firmware compares exactly equal to 4.1.0, and it uses
            // 1080P on the fly.
            if (isSupportRTT
                    && isEnableRTT
                    && isAdmin
                    && QCL_FirmwareParserUtil.compareNASFWversion("4.1.0", session.getFirmwareVersion()) == 0) {
                HashMap<String, Object> videoResolutionItem = new HashMap<String, Object>();
                videoResolutionItem.put("item_master_info", activity.getString(R.string.on_the_fly_transcoding));
                videoListData.add(videoResolutionItem);

                resolutionQuality.put(defaultIndex++, new VideoPlaybackProcess(activity, session, currentFile, new VideoInfo(5, true)));

            }
            HashMap<String, Object> videoResolutionItem = new HashMap<String, Object>();
            videoResolutionItem.put("item_master_info", activity.getString(R.string.str_rule_video_quality_original));
            videoListData.add(videoResolutionItem);
            resolutionQuality.put(defaultIndex++, new VideoPlaybackProcess(activity, session, currentFile, new VideoInfo(0, false)));

            CommonResource.dismissLoadingProgressDialog();
            // Show a dialog for video resolution.
            isRememberVideoSelect = false;
            // With only Original available, playback starts without a dialog.
            if (resolutionQuality.size() > 1) {
                final SharedPreferences preferences = sharedPref;
                QBU_DialogManagerV2.showMultiItemDialog(activity, activity.getString(R.string.please_select_the_video_quality), videoListData,
                        true, false, new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView,
                                                         boolean isChecked) {

                                if (isChecked) {
                                    isRememberVideoSelect = true;
                                } else {
                                    isRememberVideoSelect = false;

                                }
                            }
                        }, (View.OnClickListener) new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                QBU_DialogMgr.getInstance().closeDialog();
                            }
                        }, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                QBU_UtilViewHolder tag = (QBU_UtilViewHolder) v.getTag();
                                int finalPosition = (tag != null) ? tag.position : 0;
                                SharedPreferences.Editor cookies = preferences.edit();
                                boolean isRealtiemTranscode;
                                int resolution;

                                resolution = resolutionQuality.get(finalPosition).getVideoInfo().getResolution();
                                isRealtiemTranscode = resolutionQuality.get(finalPosition).getVideoInfo().isRealTimeTranscode();

                                if (isRememberVideoSelect) {
                                    if (isRealtiemTranscode) {
                                        // The transcode bit is stored with the resolution: 480P on
                                        // the fly is saved as 3 | 0x1000 = 4099.
                                        resolution = resolution | 0x00001000;
                                    }
                                    cookies.putInt("video_playback_resolution", resolution).commit();
                                    cookies.putInt("remember_video_playback_resolution", 1).commit();
                                }

                                QBU_DialogMgr.getInstance().closeDialog();

                                // When user choose the option of video resolution, check if On-The-Fly Transcoding has been turned on.
                                int finalVideoResolution = resolution;
                                // Offline and original choices play at once. A real-time choice
                                // first runs CayinVideoTransCodeThread and plays only when it
                                // reports TRANSCODE_READY or FW_NOT_SUPPORT; other results end
                                // without playback.
                                if (!isRealtiemTranscode) {
                                    showOnTheFlyTranscodingDialog(finalPosition, finalVideoResolution, isRealtiemTranscode, resolutionQuality, session, activity);
                                } else {
                                    new CayinVideoTransCodeThread(mContext, session.getServer(), new IThreadCallback() {
                                        @Override
                                        public void onThreadStart() {

                                        }

                                        @Override
                                        public void onThreadCompleted(Object result, int completedStatus, int reqUniqeID) {
                                            if (completedStatus == CayinVideoTransCodeThread.ResponseStatus.TRANSCODE_READY.ordinal() || completedStatus == CayinVideoTransCodeThread.ResponseStatus.FW_NOT_SUPPORT.ordinal()) {
                                                showOnTheFlyTranscodingDialog(finalPosition, finalVideoResolution, isRealtiemTranscode, resolutionQuality, session, activity);
                                            }
                                        }

                                        @Override
                                        public void onThreadCompletedUI() {

                                        }

                                        @Override
                                        public void onCancelled() {

                                        }
                                    }).start();
                                }
                            }
                        }
                );
            } else if (resolutionQuality.size() == 1) {
                resolutionQuality.get(0).process();
            }
        }
    }

    public static void setActiveServer(QCL_Server server){
        mActiveServer = server;
    }

    public static QCL_Server getActiveServer(){
        return mActiveServer;
    }

    /**
     * Both "audio" and "music" count; a null value throws.
     */
    public static boolean isAudioType(String displayType) {
        if(displayType.equals(AUDIO_TYPE) || displayType.equals(MUSIC_TYPE)){
            return true;
        }
        return false;
    }

    public static void setRenderDeviceOutputMode(int mode){
        mOutputMode = mode;
    }

    public static int getRenderDeviceOutputMode(){
        return mOutputMode;
    }

    public static void setOutputDeviceInfo(OutputDeviceInfo info){
        mOutputDeviceInfo = info;
    }

    public static OutputDeviceInfo getOutputDeviceInfo(){
        return mOutputDeviceInfo;
    }

    public static boolean isCloudlinkConnection(QCL_Session session){
        // A loopback host marks a session reached through the cloud link connection.
        if(session != null && session.getServerHost().equals("127.0.0.1")){
            return true;
        }else{
            return false;
        }
    }

    public static boolean isSupportQgenieThumbnail(QCL_Session session){
        if(session == null || !session.isToGoBox())
            return true;
        if(session.getFirmwareVersion() == null)
            return true;
        // compareToIgnoreCase compares character by character: "3.10.0" passes ('0' sorts after
        // '.'), "3.2" passes, and "10.0" fails because '1' sorts before '3'.
        if(session.getFirmwareVersion().compareToIgnoreCase("3.1.1-A11") >= 0)
            return true;
        else
            return false;
    }

    /**
     * Shows the Chromecast format warning on the UI thread: continue plays normally, the neutral
     * button plays with Chromecast streaming set, and cancel only closes.
     */
    public static void checkChromecastVideoFormat(Activity activity, QCL_Session session, FileItem fileItem, VideoInfo videoInfo){
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(activity == null || activity.isDestroyed())return;
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(R.string.check_chromecast_format_waring);
                builder.setMessage(R.string.check_chromecast_format_message)
                        .setCancelable(false)
                        .setPositiveButton(R.string.check_chromecast_continue_play, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                playwithVLC(activity,session,fileItem,videoInfo,false);

                            }
                        })
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        })
                        .setNeutralButton(R.string.check_chromecast_switch_to_stream, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                playwithVLC(activity,session,fileItem,videoInfo,true);
                            }
                        }).show();
            }
        });
    }


    /**
     * Plays the chosen menu entry on a new thread when it is the original, not a real-time
     * transcode, or VideoStation can stream; otherwise it shows a message. A position beyond the
     * map is ignored.
     */
    private static void showOnTheFlyTranscodingDialog(int position, int videoResolution, boolean isRealtimeTranscoding, HashMap<Integer, VideoPlaybackProcess> videoPlaybackResolutionMap, QCL_Session session, Activity activity){
        if(position < videoPlaybackResolutionMap.size()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (videoResolution == 0 || !isRealtimeTranscoding || checkVideoStationStatus(session)) {
                        videoPlaybackResolutionMap.get(position).process();
                    } else {
                        QBU_DialogManagerV2.showMessageDialog(activity, "", activity.getResources().getString(R.string.str_to_transcode_and_play_video_on_the_fly));
                    }
                }
            }).start();
        }
    }

    private static boolean isHasOffline240P(FileItem fileItem, HashMap<Integer, Integer> videoPlaybackResolutionSet){
        boolean offline240P = false;
        // Only the exact flag "1" counts; the matching resolution key (1 for 240P up to 5 for
        // 1080P) is added to the shared set, which later decides which copies exist.
        if(fileItem.getVideoTranscoded240P() != null && !fileItem.getVideoTranscoded240P().equals("") && fileItem.getVideoTranscoded240P().equals("1")) {
            offline240P = true;
            videoPlaybackResolutionSet.put(1, 1);
        }

        return offline240P;
    }

    private static boolean isHasOffline360P(FileItem fileItem, HashMap<Integer, Integer> videoPlaybackResolutionSet){
        boolean offline360P = false;
        if(fileItem.getVideoTranscoded360P() != null && !fileItem.getVideoTranscoded360P().equals("") && fileItem.getVideoTranscoded360P().equals("1")) {
            offline360P = true;
            videoPlaybackResolutionSet.put(2, 2);
        }

        return offline360P;
    }

    private static boolean isHasOffline480P(FileItem fileItem, HashMap<Integer, Integer> videoPlaybackResolutionSet){
        boolean offline480P = false;
        if(fileItem.getVideoTranscoded480P() != null && !fileItem.getVideoTranscoded480P().equals("") && fileItem.getVideoTranscoded480P().equals("1")) {
            offline480P = true;
            videoPlaybackResolutionSet.put(3, 3);
        }

        return offline480P;
    }

    private static boolean isHasOffline720P(FileItem fileItem, HashMap<Integer, Integer> videoPlaybackResolutionSet){
        boolean offline720P = false;
        if(fileItem.getVideoTranscoded720P() != null && !fileItem.getVideoTranscoded720P().equals("") && fileItem.getVideoTranscoded720P().equals("1")) {
            offline720P = true;
            videoPlaybackResolutionSet.put(4, 4);
        }

        return offline720P;
    }

    private static boolean isHasOffline1080P(FileItem fileItem, HashMap<Integer, Integer> videoPlaybackResolutionSet){
        boolean offline1080P = false;
        if(fileItem.getVideoTranscoded1080P() != null && !fileItem.getVideoTranscoded1080P().equals("") && fileItem.getVideoTranscoded1080P().equals("1")) {
            offline1080P = true;
            videoPlaybackResolutionSet.put(5, 5);
        }

        return offline1080P;
    }

    private static void addPaddingForTitleTextView(Context context, TextView titleTextView){
        int padding_left_right = context.getResources().getDimensionPixelOffset(R.dimen.preference_child_padding_side);
        int padding_top_bottom = context.getResources().getDimensionPixelOffset(R.dimen.preference_item_padding_inner);
        titleTextView.setPadding(padding_left_right,padding_top_bottom,padding_left_right,padding_top_bottom);
    }

    /**
     * Picks the lowest offline copy that exists, starting at 240P; when none exists the result is
     * 0, the original.
     */
    private static int getVideoResolutionRTTCaseCheck1(QCL_Session session, HashMap<Integer, Integer> videoPlaybackResolutionSet, FileItem fileItem) {
        int videoResolution = 1;
        if(videoPlaybackResolutionSet.get(1) == null){
            if(videoPlaybackResolutionSet.get(2) != null){
                videoResolution = 2;
            }else if(videoPlaybackResolutionSet.get(3) != null){
                videoResolution = 3;
            }else if(videoPlaybackResolutionSet.get(4) != null){
                videoResolution = 4;
            }else if(videoPlaybackResolutionSet.get(5) != null){
                videoResolution = 5;
            }else{
                // the real-time transcoding check runs only when the firmware comparison against 4.1.1 allows it; its result is not used
                if (QCL_FirmwareParserUtil.compareNASFWversion("4.1.1", session.getFirmwareVersion()) >= 0) {
                    getVideoResolutionRTTCaseCheck2(session,fileItem);
                }
                videoResolution = 0;
            }
        }

        return videoResolution;
    }

    /**
     * Returns 1 when the file supports real-time transcoding and the user is an admin, otherwise
     * 0.
     */
    private static int getVideoResolutionRTTCaseCheck2(QCL_Session session, FileItem fileItem) {
        int videoResolution = 0;
        if(fileItem.getSupportRealTimeTranscoding().equals("1") && session.isAdmin()){
            videoResolution = 1;
        }
        return videoResolution;
    }

    public static void setSearchPathList(ArrayList<FileItem> list) {
        // Cleared first and filled with copies, so the stored list never shares items with the
        // caller's list.
        advancedSearchPathList.clear();
        for ( int i = 0; i < list.size(); i++ ) {
            FileItem fileItem = new FileItem( list.get(i) );
            advancedSearchPathList.add( fileItem );
        }
    }

    public static ArrayList<FileItem> getAdvancedSearchPathList() {
        // The returned list is the live one; changes to it change the search state.
        return advancedSearchPathList;
    }

    public static String getAdvancedSearchKeyword() {
        return advanced_search_keyword;
    }

    public static void setAdvancedSearchKeyword(String keyword) {
        advanced_search_keyword = keyword;
    }

    public static String getAdvancedSearchLocation() {
        return advanced_search_location;
    }

    public static void setAdvancedSearchLocation(String location){
        advanced_search_location = location;
    }

    public static String getAdvancedSearchFileType() {
        return advanced_search_fileType;
    }

    public static void setAdvancedSearchFileType(String type) { advanced_search_fileType = type; }

    public static String getAdvancedSearchFileTypeInput() {
        return advanced_search_fileTypeInput;
    }

    public static void setAdvancedSearchFileTypeInput(String fileType) {
        advanced_search_fileTypeInput = fileType;
    }

    public static String getAdvancedSearchFileSizeType() {
        return advanced_search_fileSizeType;
    }

    public static void setAdvancedSearchFileSizeType(String fileSizeType) {
        advanced_search_fileSizeType = fileSizeType;
    }

    public static String getAdvancedSearchFileSize() {
        return advanced_search_fileSize;
    }

    public static void setAdvancedSearchFileSize(String fileSize) {
        advanced_search_fileSize = fileSize;
    }

    public static String getAdvancedSearchFileSizeUnit() {
        return advanced_search_fileSizeUnit;
    }

    public static void setAdvancedSearchFileSizeUnit(String fileSizeUnit) {
        advanced_search_fileSizeUnit = fileSizeUnit;
    }

    public static String getAdvancedSearchModifydatetype() {
        return advanced_search_modifydatetype;
    }

    public static void setAdvancedSearchModifydatetype(String modifydatetype) {
        advanced_search_modifydatetype = modifydatetype;
    }

    public static String getAdvancedSearchModifydate1() {
        return advanced_search_modifydate1;
    }

    public static void setAdvancedSearchModifydate1(String modifydate1) {
        advanced_search_modifydate1 = modifydate1;
    }

    public static String getAdvancedSearchModifydate2() {
        return advanced_search_modifydate2;
    }

    public static void setAdvancedSearchModifydate2(String modifydate2) {
        advanced_search_modifydate2 = modifydate2;
    }

    public static String getAdvancedSearchQwnerType() {
        return advanced_search_ownerType;
    }

    public static void setAdvancedSearchQwnerType(String ownerType) {
        advanced_search_ownerType = ownerType;
    }

    public static String getAdvancedSearchOwner() {
        return advanced_search_owner;
    }

    public static void setAdvancedSearchOwner(String owner) {
        advanced_search_owner = owner;
    }

    /**
     * Does not clear the path list or the search-mode flag, and it sets the size filter to "0"
     * rather than the starting "".
     */
    public static void cleanAdvancedSearchInfo(){
        setQsirchAdvancedSearch(false);
        advanced_search_keyword = "";
        advanced_search_location = "";
        advanced_search_fileType = "";
        advanced_search_fileTypeInput = "";
        advanced_search_fileSizeType = "";
        advanced_search_fileSize = "0";
        advanced_search_fileSizeUnit = "";
        advanced_search_modifydatetype = "";
        advanced_search_modifydate1 = "";
        advanced_search_modifydate2 = "";
        advanced_search_ownerType = "";
        advanced_search_owner = "";
    }


    /**
     * All SSL setup is delegated to HttpRequestSSLUtil; errors are logged and the connection keeps
     * its defaults. getThumbnailFromServer passes the server's unique id as srcUrl and a null
     * context.
     */
    public static void setConnectionInfo(HttpsURLConnection conn , final String srcUrl, boolean defaultVerifyMode, android.content.Context context){
        try {
            HttpRequestSSLUtil manageSSL = new HttpRequestSSLUtil(context, srcUrl,defaultVerifyMode);
            manageSSL.setConnectionInfo(conn);
        } catch (Exception ex) {
            DebugLog.log(ex);
        }
    }

    public static void setConnectionPass(HttpsURLConnection conn ,android.content.Context context){
        try {
            HttpRequestSSLUtil manageSSL = new HttpRequestSSLUtil(context, "", true);
            // The verifier state is set before setConnectionInfo applies it to the connection.
            manageSSL.setVerifierState(0);
            manageSSL.setConnectionInfo(conn);
        } catch (Exception ex) {
            DebugLog.log(ex);
        }
    }

    public static String getFolderPath(String fullPath){
        int lastIndex = 0;
        if(fullPath == null || fullPath.isEmpty())
            return "";
        // Keeps everything up to and including the last slash: "/a/b/c.txt" gives "/a/b/". A path
        // with no slash, or only the leading one, comes back unchanged.
        lastIndex = fullPath.lastIndexOf("/");

        if(lastIndex > 0)
            fullPath = fullPath.substring(0,lastIndex+1);

        return fullPath;
    }

    public static boolean isLocalFile(String fileURL){
        // Anything without "http:" or "https:" counts as local; null does not.
        if(fileURL != null && !fileURL.contains("http:") && !fileURL.contains("https:")){
            return true;
        }
        return false;
    }

    public static String getLocalFileUrl(FileItem fileiItem, boolean isQnapDevice){
        String localFileUrl = "";
        if(fileiItem != null){
            // A null item gives "".
            localFileUrl = fileiItem.getLocalPath();
        }
        return localFileUrl;
    }

    public static String removeFileUrl(String fileURL){
        if(fileURL != null  && !fileURL.isEmpty() && fileURL.startsWith("file:/")){
            fileURL = fileURL.substring(fileURL.indexOf("/") + 1, fileURL.length());
        }

        return fileURL;
    }

    // strips the first two path segments; the full path is kept when the second one is not found
    public static String getNASPath(String fullPath){
        int lastIndex = 0;
        if(fullPath == null || fullPath.isEmpty())
            return "";

        String subPath = fullPath;
        // "/share/Public/a/b.txt" drops "/share/" and then "Public/", giving "a/b.txt"; "/share/x"
        // has no second slash, so the full path comes back.
        lastIndex = fullPath.indexOf("/", 1);

        if(lastIndex > 0)
            subPath = fullPath.substring(lastIndex+1,fullPath.length());

        lastIndex = subPath.indexOf("/", 1);

        if(lastIndex > 0)
            return subPath.substring(lastIndex+1,subPath.length());

        return fullPath;
    }

    public static String getFileName(String filePath){
        int lastSlash = 0;
        // A slash at index 0 is not cut, so "/a.txt" stays "/a.txt" while "dir/a.txt" gives
        // "a.txt"; null throws.
        lastSlash = filePath.lastIndexOf("/");
        if(lastSlash > 0)
            filePath = filePath.substring(lastSlash + 1, filePath.length());
        return filePath;
    }

    public static String getExtention(String filename) {
        int lastSlash = 0;
        String extention = filename;

        // "a.tar.gz" gives "gz", while ".bashrc" and "README" come back whole, not empty.
        lastSlash = extention.lastIndexOf(".");
        if(lastSlash > 0)
            extention = extention.substring(lastSlash + 1, extention.length());

        return extention;
    }

    public static boolean isTransferHttpServerStarted()
    {
        if( mTransferHttpServer != null && mTransferHttpServer.isHttpServerListening())
            return true;
        else
            return false;
    }
    /**
     * Starting creates the server if needed and keeps it only when startHttpServer succeeds, so a
     * failed start is retried from scratch next time. Stopping always ends with the field null and
     * returns true.
     */
    public static boolean startTransferHttpServer(Context context, boolean start, String serverId){
        //return true if start successful,otherwise false
        if(start){
            if(mTransferHttpServer == null){
                mTransferHttpServer = new TransferHttpServer(context);
            }
            if(mTransferHttpServer.startHttpServer(serverId)){
                return true;
            }else{
                mTransferHttpServer = null;
                return false;
            }
        }else{
            if(mTransferHttpServer != null){
                mTransferHttpServer.stopHttpServer();
            }
            mTransferHttpServer = null;
            return true;
        }
    }
    /**
     * Calls the start path on every call, and falls back to fullPath when the server could not
     * start or has no mapping for the path.
     */
    public static String getUrlFromTransferHttpServer(Context context, String fullPath, String serverId){
        if(fullPath == null)
            return fullPath;
        String ret = fullPath;
        DebugLog.log("0226  getUrlFromTransferHttpServer -> serverId:"+serverId);
        startTransferHttpServer(context, true, serverId);
        if(mTransferHttpServer == null)
            return ret;
        String urlFromTransferHttpServer = mTransferHttpServer.getTransferUrl(fullPath);

        if(urlFromTransferHttpServer != null){
            ret = urlFromTransferHttpServer;
        }
        return ret;
    }
    public static boolean isQsirchAdvancedSearch(){
        return advanced_search_qsirch;
    }
    public static void setQsirchAdvancedSearch(boolean bolisQsirch){
        advanced_search_qsirch = bolisQsirch;
    }
    public static boolean isInAdvancedSearchMode(){
        return isInAdvancedSearchMode;
    }

    public static void setInAdvancedSearchMode(boolean state){
        isInAdvancedSearchMode = state;
    }

    public static Context getApplicationContext(){
        return mApplicationContext;
    }

    /**
     * Reads versionName from the package manager; "" when setContext was never called.
     */
    public static String getInternalVersion(){
        String version = "";
        if (mApplicationContext != null) {
            String packageName = mApplicationContext.getPackageName();
            PackageInfo pInfo = null;
            try {
                pInfo = mApplicationContext.getPackageManager().getPackageInfo(packageName, 0);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            version = pInfo.versionName;
        }
        return version;
    }

    public static boolean isFolderType(String fileType){
        boolean ret = false;
        // Matches by prefix, so every "Folder..." type (team, shared, Qsync) counts; the match is
        // case-sensitive.
        if(fileType != null && !fileType.isEmpty() && (fileType.startsWith(FOLDER_TYPE))){
            ret = true;
        }
        return ret;
    }

    public static boolean isFolderTypeOnList(String fileType){
        boolean ret = false;
        if(fileType != null && !fileType.isEmpty() && (fileType.equals(FOLDER_TYPE) ||(fileType.equals(FOLDER_TYPE_TEAM_SHARED)) )){
            ret = true;
        }
        return ret;
    }
    /**
     * Folder for downloads from one server, named by its unique id's hashCode with the sign bit
     * cleared: a hash of -5 becomes 2147483643. Sync downloads go under the offline root followed
     * by the team folder destination path without its leading slash; other downloads go under the
     * download root, and pathSrc is not used.
     */
    public static String getDownloadDestFolderPath(Context context, String pathSrc, String serverUniqueID, boolean isSync) {
        if (isSync) {
            String destinationPath = TeamFolderManager.getDestinationPathByTargetPath(pathSrc);
            if(destinationPath.startsWith("/")){
                destinationPath = destinationPath.substring(1);
            }
            int hashCode = serverUniqueID.hashCode();
            hashCode = hashCode & 0x7FFFFFFF;
            String ret =  SystemConfig.getOfflineFileDestPath(context) + hashCode + "/" +destinationPath;
            DebugLog.log("get offline folder path: hashCode:"+hashCode);
            return ret;
        }
        int hashCode = serverUniqueID.hashCode();
        hashCode = hashCode & 0x7FFFFFFF;
        return SystemConfig.getDownloadPath(context) + String.valueOf(hashCode)+"/";
    }

    /**Get the downloaded location of the offline file.*/
    public static String getOfflineFileDestFolder(Context context, QCL_Server svr)
    {
        if(context == null || svr == null)
            return "";
        return getDownloadDestFolderPath(context,"",svr.getUniqueID(),true);
    }

    /**
     * A wiped device loses its synced-folder rows and local offline files, while offline records
     * are kept and marked device_wiped "1". Otherwise the mark is reset to "0". Both updates are
     * skipped when the database has no rows for this NAS user.
     */
    public static void deviceWipedOfflineFileProcess(Context context, QCL_Server svr, boolean deviceWiped)
    {
        if(deviceWiped){
            // 1) remove synced folder
            SyncedViewDatabaseManager syncedViewDbManager  = SyncedViewDatabaseManager.getInstance();
            if(syncedViewDbManager != null) {
                syncedViewDbManager.delete(svr.getNASUid(), svr.getNasUserId());
            }

            // 2) remove offline files in db > update special field value (Do not delete)
            OfflineFileInfoDatabaseManager offlineFileDBManager = OfflineFileInfoDatabaseManager.getInstance();
            String NASUid = svr.getNASUid();
            String NasUserId = svr.getNasUserId();
            if(offlineFileDBManager != null && offlineFileDBManager.getCount(NASUid,NasUserId) > 0) {
                ContentValues values = new ContentValues();
                values.put("device_wiped", "1");
                offlineFileDBManager.update(values, NASUid, NasUserId, false);
            }

            // 3) remove offline files in local storage (delete directory)
            QCL_File file = new QCL_File(context, CommonResource.getOfflineFileDestFolder(context, svr));
            if (file.exists()) {
                QCL_HelperUtil.deleteFileRecursive(file);
            }
        }else{
            OfflineFileInfoDatabaseManager offlineFileDBManager = OfflineFileInfoDatabaseManager.getInstance();
            String NASUid = svr.getNASUid();
            String NasUserId = svr.getNasUserId();
            if(offlineFileDBManager != null && offlineFileDBManager.getCount(NASUid,NasUserId) > 0) {
                ContentValues values = new ContentValues();
                values.put("device_wiped", "0");
                offlineFileDBManager.update(values, NASUid, NasUserId, false);
            }
        }
    }

    public static int showSubThumbnail(int status) {
        // Done statuses take the synced badge before the switch is consulted; codes not listed
        // give 0, meaning no badge.
        if (FileListDefineValue.isDone(status)) {
            return R.drawable.ic_synced;
        }
        switch (status) {
            case 1:
            case 4:
                return R.drawable.ic_syncing;
            case 3:
            case 7:
            case 8:
            case 9:
            case 12:
            case 13:
            case 14:
            case 15:
            case 110:
                return R.drawable.ic_error_sync;
            default:
                return 0;
        }
    }
    public static String generateThumbUrl(QCL_Session mSession, FileItem fileItem){
        // 80 is the thumbnail size used for list rows.
        int THUMB_SIZE = 80;
        return generateThumbUrl(mSession, fileItem,THUMB_SIZE);
    }

    public static String generateThumbUrl(QCL_Session mSession, FileItem fileItem, int thumbSize){
        String tmpUrl = "";
        try{
            if(mSession == null || mSession.getSid().isEmpty())
                return "file://" + fileItem.getPath() +"/" +fileItem.getName();
            tmpUrl = CgiResult.genUrlGetThumb(mSession,(fileItem.getSearchPath() ==null || fileItem.getSearchPath().equals("")) ? HttpRequestUtil.replaceBlank(URLEncoder.encode(fileItem.getTargetPath(), "UTF-8"))
                    :HttpRequestUtil.replaceBlank(URLEncoder.encode(fileItem.getSearchPath(), "UTF-8")),
                    HttpRequestUtil.replaceBlank(URLEncoder.encode(fileItem.getName(), "UTF-8")), thumbSize);

        }catch (Exception e){
            DebugLog.log(e);
        }
        return tmpUrl;
    }

    //Auto offline file
    /**
     * check available memory and file size
     * @param context context
     * @param fileItem given fileItem
     * @return {boolean}
     */
    @Deprecated
    public static boolean checkFileForOffline(Context context, FileItem fileItem)
    {
        long fileItemSize = 0;
        try
        {
            // Inverted result, as in checkFile: true means the file should not be made available
            // offline, including when any exception occurs.
            if(SyncUtils.isStringNotEmpty(fileItem.getSize())) {
                fileItemSize = Long.parseLong(fileItem.getSize());
            }
            if(!hasAvailableSizeForOffline(context, fileItem.getName(), fileItemSize))
            {
                return true;
            }
            else if(CommonResource.isFileSizeOverLimitationForOffline(context, fileItem))
            {
                return true;
            }
            else
            {
                return false;
            }
        }
        catch(Exception e)
        {
            DebugLog.log("Exception: " + e.toString());
            return true;
        }
    }

    /**
     * A file size option for file size smaller than choosed Size.
     * @param context context
     * @param filename filename(for toast message)
     * @param fileSize the file size
     * @return boolean
     */
    public static boolean hasAvailableSizeForOffline(Context context, String filename, long fileSize)
    {
        File offlineStorage = new File(SystemConfig.getOfflineFileDestPath(context));

        long custom_size = SettingsManager.getInstance().getQsyncStorageInfo().internalSDSelectSize;
        if (offlineStorage.exists())
        {
            StatFs stat = new StatFs(offlineStorage.getPath());
            long available_size = (long)stat.getBlockSize() *(long)stat.getAvailableBlocks();

            long final_available_size = 0;
            // A custom size of 0, or one at least as large as free space, means free space is the
            // limit; otherwise the custom size is.
            if (custom_size == 0 || custom_size >= available_size)
                final_available_size = available_size;
            else
                final_available_size = custom_size;

            long total_offline_size = 0;
            try
            {
                total_offline_size = FileSizeConvert.getFileSize(offlineStorage);
            }
            catch(Exception e)
            {
                DebugLog.log(e);
            }
            if (filename == null)
                filename = "";

            if (custom_size != 0)
            {
                // With a custom size of 2000 and 5000 free, existing offline files count: 1500
                // plus 600 is over 2000, so the result is false. With a custom size of 8000
                // against 5000 free, only the new file is compared with 5000.
                if (custom_size <= available_size)
                {
                    if (fileSize + total_offline_size > final_available_size)
                    {
                        showToastInMainThread(context, filename + " " + context.getString(R.string.str_out_of_space), Toast.LENGTH_SHORT);
                        return false;
                    }
                }
                else
                {
                    if (fileSize > final_available_size)
                    {
                        showToastInMainThread(context, filename + " " + context.getString(R.string.str_out_of_space), Toast.LENGTH_SHORT);
                        return false;
                    }
                }
            }
            else
            {
                if (fileSize > final_available_size)
                {
                    showToastInMainThread(context, filename + " " + context.getString(R.string.str_out_of_space), Toast.LENGTH_SHORT);
                    return false;
                }
            }

            return true;
        }

        // A missing offline folder always gives false with the no-storage toast.
        showToastInMainThread(context, context.getString(R.string.str_no_available_storage), Toast.LENGTH_SHORT);

        return false;
    }

    /**
     * Show the toast in main thread.
     * @param context context
     * @param text toast text
     * @param toast_length toast length
     */
    public static void showToastInMainThread(final Context context, final CharSequence text, final int toast_length)
    {
        // The Handler is built on mContext's main looper, so any thread may call this, but
        // setContext must have run; the context argument is only used for the toast itself.
        Handler handler = new Handler(mContext.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, text, toast_length).show();
            }
        });
    }

    /**
     * Offline-folder version of the 2^31-byte sparse file probe in isFileSizeOverLimitation; it
     * returns true and shows a toast when the filesystem rejects the length.
     */
    public static boolean isFileSizeOverLimitationForOffline(final Context context, final FileItem fileItem)
    {
        boolean overLimitation = false;
        if (context == null || fileItem == null || CommonResource.isFolderType(fileItem.getType()))
            return false;

        long callbackLength = Long.parseLong(fileItem.getSize());
        if (callbackLength < 2147483648L) //< 2GB
            return false;

        String tempFile = SystemConfig.getOfflineFileDestPath(context)+"fileSizeOverLimitation";
        try
        {
            RandomAccessFile raf = new RandomAccessFile(tempFile, "rws");
            raf.seek(callbackLength - 1);
            raf.writeByte(0xff);
            raf.close();
            overLimitation = false;
        }
        catch (FileNotFoundException e)
        {
            DebugLog.log(e);
            overLimitation = true;
        }
        catch (IllegalArgumentException e)
        {
            DebugLog.log(e);
            overLimitation = true;
        }
        catch (IOException e)
        {
            DebugLog.log(e);
            overLimitation = true;
        }
        finally
        {
            new File(tempFile).delete(); //Delete exist temp file
        }

        if (overLimitation)
        {
            try
            {
                Thread toast = new Thread()
                {
                    public void run()
                    {
                        Looper.prepare(); //For Preparing Message Pool for the child Thread
                        String message = fileItem.getName()+" file size is over limitation !!";
                        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                        Looper.loop(); //Loop in the message queue
                    }
                };
                toast.start();
            }
            catch (Exception e)
            {
                DebugLog.log(e);
            }
        }

        return overLimitation;
    }

    /**
     * Whether the top task belongs to this app.
     * @param context context
     * @return boolean
     */
    public static boolean isAppInForeground(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Only the most recent task is checked, and its top activity's package is compared with
        // this app's, ignoring case.
        List<ActivityManager.RunningTaskInfo> taskInfo = activityManager.getRunningTasks(1);
        if (taskInfo.isEmpty())
        {
            return false;
        }
        else
        {
            ComponentName componentInFrontActivity = taskInfo.get(0).topActivity;
            if (componentInFrontActivity.getPackageName().equalsIgnoreCase(context.getPackageName()))
            {
                return true;
            }
            else
            {
                return false;
            }
        }
    }

    public static boolean isAppRunning(Context context, String nameSpace)
    {
        boolean isRunning = false;
        ActivityManager manager= (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        // Up to 100 tasks are scanned for a base activity package containing nameSpace as a
        // substring. Since API 21 the platform returns only a limited subset of tasks here.
        List<ActivityManager.RunningTaskInfo> appList=manager.getRunningTasks(100);
        for(ActivityManager.RunningTaskInfo runInfo:appList)
        {
            if (runInfo.baseActivity.getPackageName().contains(nameSpace))
            {
                isRunning = true;
                break;
            }
        }
        return isRunning;
    }
    public static boolean is360ViewerEnable(Context context)
    {
        boolean is360ViewerEnable = false;
        // Devices that support the x86_64 ABI never get the viewer, whatever the "show_viewer360"
        // preference (default true) says.
        boolean is86ABIDevice = QCL_ABI_Helper.isSupported("x86_64");
        if (is86ABIDevice)
            return false;
        try
        {
            is360ViewerEnable = context.getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE).getBoolean("show_viewer360", true);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return is360ViewerEnable;
    }

    public static boolean isOnlySupportOriginalDisplay(QCL_Session session)
    {
        try
        {
            // Any failure, including a null session or server, gives false.
            String modelName = session.getServer().getModelName();
            return QCL_QNAPCommonResource.isQboat(modelName);
        }
        catch (Exception e)
        {
            DebugLog.log(e);
        }
        return false;
    }

    public static void setVectorIconColor(Context mContext, ImageView mImageView, int ori_colorId) {
        DrawableCompat.setTint(mImageView.getDrawable(), ContextCompat.getColor(mContext, ori_colorId));
    }

    public static boolean canEnableChromecastFunction(QCL_Session session) {
       return true;
    }

    public static boolean init()
    {
        // Calling this loads the class and so runs the static block that fills the extension maps.
        return true;
    }

    public static boolean isNetworkMediaDevice(int productVersion)
    {
        // True only for the listed product values; all others are false.
        return ((productVersion == 2) ||
                (productVersion == 3) ||
                (productVersion == 6) ||
                (productVersion == 7) ||
                (productVersion == 8) ||
                (productVersion == 9) ||
                (productVersion == 10) ||
                (productVersion == 11));
    }

    /**
     * Maps resolution codes to pixel heights: 1 to 240, 2 to 360, 3 to 480, 4 to 720, 5 to 1080.
     * Any other code, including 0 for the original, gives 240.
     */
    private static int transferVideoResolutionDefineToReal(int videoQuality)
    {
        int realQuality = 240;
        switch (videoQuality)
        {
            case 1:
                realQuality = 240;
                break;
            case 2:
                realQuality = 360;
                break;
            case 3:
                realQuality = 480;
                break;
            case 4:
                realQuality = 720;
                break;
            case 5:
                realQuality = 1080;
                break;
            default:
                break;
        }
        return realQuality;
    }

    /**
     * Refreshes one server's domain data: it loads the server, gets a vlink controller, fetches
     * the domain list, and either stores the update or asks the user to confirm when the answering
     * NAS looks different. The fields are package-visible so UpdateDomainListExtThread can reuse
     * them.
     */
    static public class UpdateDomainListThread extends Thread
    {
        Context                 context             = null;
        QBW_ServerController    controller          = null;
        String                  serverID            = null;
        QCL_Session             session             = null;
        private int gotoWhichLogin = 0;

        private QBW_CommandResultController mCommandResultController = null;
        public UpdateDomainListThread(Context context, QBW_ServerController controller, String serverID, QCL_Session session, int gotoWhichLogin, QBW_CommandResultController commandResultCtrl)
        {
            this.context       = context;
            this.controller    = controller;
            this.serverID      = serverID;
            this.session       = session;
            this.gotoWhichLogin = gotoWhichLogin;
            this.mCommandResultController = commandResultCtrl;
        }

        @Override
        public void run()
        {
            // No Runnable was passed to this Thread, so super.run() does nothing.
            super.run();
            try
            {
                QCL_Server server   = controller.getServer(serverID);
                VlinkController1_1 mVlinkController = null;
                // A server with a vlink host name but no vlink id fetches cloud link info over the
                // network and records the device and vlink ids; otherwise the controller comes
                // from the command result.
                if(!QCL_QNAPCommonResource.getVlinkHostName(server).isEmpty() && server.getVlinkId().isEmpty()){
                    QBW_VlinkInfoConfiguration vlinkConf = new QBW_VlinkInfoConfiguration.Builder()
                            .setServer(server)
                            .setLoginStatusListener(null)
                            .setContext(context).build();
                    mVlinkController = QBW_CloudLinkInfoManager.getInstance().getVlinkInfo(vlinkConf, mCommandResultController, true);
                    if (mVlinkController != null) {
                        server.setDeviceId(mVlinkController.getSearchDeviceId());
                        server.setVlinkId(mVlinkController.getCloudDeviceConnectionInfo().getVlinkId());
                    }
                }else {
                    if(mCommandResultController!= null)
                        mVlinkController = mCommandResultController.getVlinkController();
                }
                String[]  domainList    = ListController.getDomainList(session, null);

                String ConfirmResult = "";
                // Once updateServerList marks the server confirmed, the same-NAS check is skipped.
                if(!session.getServer().isSameNasConfirmSuccess()){
                    ConfirmResult = checkIsSameNAS(context, server, domainList);
                }
                // An empty result means no mismatch, so the data is stored at once; otherwise the
                // warning dialog carries it for the user to confirm.
                if(ConfirmResult.isEmpty()) {
                    updateServerList(context, server, server, session, serverID, domainList,mVlinkController);
                }else{
                    String title = context.getResources().getString(R.string.warning);
                    showConfirmDialog(context, title, ConfirmResult, server, server, session, serverID, domainList,gotoWhichLogin, mCommandResultController);
                }
            }
            catch(Exception e)
            {
                DebugLog.log("Exception: " + e.toString());
            }
        }
    }

    /**
     * Variant used by updateDomainList that never runs the same-NAS check: it always stores the
     * update. When the domain CGI did not answer, it fills what it can from the cloud link
     * connection info.
     */
    static public class UpdateDomainListExtThread extends UpdateDomainListThread
    {
        public UpdateDomainListExtThread(Context context, QBW_ServerController controller, String serverID, QCL_Session session, int gotoWhichLogin, QBW_CommandResultController commandResultCtrl)
        {
            super(context, controller, serverID, session, gotoWhichLogin,commandResultCtrl);
        }

        @Override
        public void run()
        {
            QCL_Server server   = controller.getServer(serverID);
            boolean[] isCgiResponse    = new boolean[1];
            String[]  domainList    = ListController.getDomainList(session, isCgiResponse);
            DebugLog.log("211001 - UpdateDomainListExtThread, isCgiResponse:"+isCgiResponse[0]);

            VlinkController1_1 mVlinkController = QBW_CloudLinkInfoManager.getInstance().getVlinkControllerByServer(server);
            // Cloud data is used only when the CGI gave no answer and a vlink controller exists
            // for this server.
            if(!isCgiResponse[0] && mVlinkController!=null) {
                CloudDeviceConnectionInfo cloudDeviceConnectionInfo = mVlinkController.getCloudDeviceConnectionInfo();
                server.setDeviceId(mVlinkController.getSearchDeviceId());
                if (cloudDeviceConnectionInfo != null) {
                    server.setVlinkId(cloudDeviceConnectionInfo.getVlinkId());
                    if(cloudDeviceConnectionInfo.getWanIpV4List().size()>0) {
                        String wanIp = cloudDeviceConnectionInfo.getWanIpV4List().get(0);
                        if (wanIp != null && !wanIp.equals(server.getExternalIP())) {
                            server.setExternalIP(wanIp);
                            // Also written into slot 3 so updateServerList, which copies that slot
                            // into the external IP, keeps the new WAN address.
                            domainList[3] = wanIp;
                            DebugLog.log("211001 - get wanIp:" + wanIp);
                        }
                    }
                    if(cloudDeviceConnectionInfo.getDdnsList().size()>0) {
                        // The DDNS list is replaced only when the cloud reports at least one
                        // entry.
                        server.setDdnsList(cloudDeviceConnectionInfo.getDdnsList());
                    }
                }
            }
            updateServerList(context, server, server, session, serverID, domainList,mVlinkController);
        }
    }

}
