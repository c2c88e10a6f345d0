package com.zendavel.qsyncpro.common;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.widget.RemoteViews;
import com.zendavel.qsyncpro.R;
import com.zendavel.qsyncpro.common.util.NotificationIntentReceiver;
import com.zendavel.qsyncpro.controller.FileController;
import com.zendavel.qsyncpro.transferstatus.TransferManager;
import com.zendavel.qsyncpro.transferstatus.TransferStatusDefineValue;
import com.zendavel.qsyncpro.transferstatus.TransferStatusSummaryActivity;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_ServerController;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.util.QCL_HashUtil;
import com.lanmetro.debugtools.DebugLog;
import java.io.File;
import java.util.HashMap;

/**
 * Static holder for the media extension tables, the last fetched transfer counts and the helpers
 * that read or show them; every member is static, so all callers share one copy of each value.
 */
public class CommonResource {

    /**
     * Keyed by lowercase file extension without the dot; only whether a key is present is ever
     * checked, never the mapped value.
     */
    public static HashMap<String, String> PHOTO_TYPE_LIST = new HashMap<String, String>();
    public static HashMap<String, String> VIDEO_TYPE_LIST = new HashMap<String, String>();
    private static Context mContext;
    private static QCL_Server mActiveServer = null;
    /**
     * The count fields hold whatever the matching getter returned last, so they are snapshots, not
     * live values.
     */
    private static  String mDownloadTotalCount;
    private static  String mDownloadCompletedCount;
    private static  String mDownloadFailedCount;
    private static  String mDownloadIncompleteCount;
    private static  String mOfflineDownloadTotalCount;
    private static  String mOfflineDownloadCompletedCount;
    private static  String mOfflineDownloadFailedCount;
    private static  String mOfflineDownloadIncompleteCount;
    private static  String mUploadTotalCount;
    private static  String mUploadCompletedCount;
    private static  String mUploadFailedCount;
    private static  String mUploadIncompleteCount;
    private static  String mOfflineUploadTotalCount;
    private static  String mOfflineUploadCompletedCount;
    private static  String mOfflineUploadFailedCount;
    private static  String mAutoPhotoUploadTotalCount;
    private static  String mAutoPhotoUploadCompletedCount;
    private static  String mAutoPhotoUploadIncompleteCount;
    private static  float mAutoPhotoUploadAverageSpeed;
    private static  int mCalcGridViewColumnWidth;
    private static  String mCurrentExtractFolderPath;

    /**
     * Clears the cached files of a server when its unique ID differs from the one stored last, or
     * when its login refresh value is not empty.
     */
    public static void checkServer(Context context, QCL_Server server)
    {
        // Check for different Server logins.
        String serverID = server.getUniqueID();
        String forceRelogin =server.getLoginRefresh();
        SharedPreferences sharedpreferences = context.getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE);
        String OldServerID = sharedpreferences.getString("serverID", "");

        // An empty stored ID (first run) never equals a real ID, so the first call always takes
        // this branch.
        if(!serverID.toString().equals(OldServerID.toString()) || !forceRelogin.toString().equals(""))
        {
            // Server Change, clear cache.
            SharedPreferences.Editor editor = sharedpreferences.edit();
            // commit() writes synchronously, so the new ID is stored before any files are removed.
            editor.putString("serverID", serverID).commit();

            QBW_ServerController ServerController = new QBW_ServerController(context);

            File cacheRoot = context.getCacheDir();
            String targetDir = "";
            if (server != null && !serverID.isEmpty()) {
                // The per-server cache folder name is the 64 character SHA-256 hex string of the
                // unique ID, so the same server always maps to the same folder.
                targetDir = QCL_HashUtil.computeSha256HexString(server.getUniqueID()) + "/";
                boolean success = FileController.checkDirectory(cacheRoot, targetDir);
                // If the folder check fails, targetDir falls back to "" and the path below becomes
                // the cache root itself.
                if (!success) {
                    targetDir = "";
                }
            }
            File targetFolder = new File(cacheRoot.getAbsolutePath() + targetDir + "/");

            // File.delete removes only files and empty folders, so subfolders that still hold
            // files stay in place.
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
            // Resetting the flag means a later call with the same server ID leaves the cache
            // alone.
            server.setLoginRefresh("");
        }
    }

    /**
     * Each count getter creates the TransferManager from the stored context and server when no
     * instance exists yet, then reuses it. The count is returned as a String and also kept in the
     * matching field.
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
     * The offline getters read the TYPE_SYNC_DOWNLOAD and TYPE_SYNC_UPLOAD counts, not the plain
     * transfer types.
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

    /**
     * Returns null until setCurrentExtractFolderPath has been called.
     */
    public static String getCurrentExtractFolderPath()
    {
        return mCurrentExtractFolderPath;
    }


    /**
     * Matches servers by unique ID only. A null argument or no configured auto upload server gives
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
     * Same ID comparison as isAutoUploadServer, but against the QGenie auto upload server.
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
     * Reads only the cached fields, so the result reflects the last getDownloadIncompleteCount,
     * getUploadIncompleteCount or resetAutoPhotoUploadInfo call. A null field counts as no tasks,
     * and a non-numeric one throws NumberFormatException.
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

    /**
     * Stores "0" rather than null, so hasIncompleteTransferTasks parses these fields as zero.
     */
    public static void resetAutoPhotoUploadInfo()
    {
        mAutoPhotoUploadTotalCount = "0";
        mAutoPhotoUploadCompletedCount = "0";
        mAutoPhotoUploadIncompleteCount = "0";
        mAutoPhotoUploadAverageSpeed = 0;
    }

    /**
     * Shows, refreshes or removes the ongoing transfer status notification. Any exception is
     * logged and the notification is left as it was.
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
                // FLAG_IMMUTABLE exists only from API 23. FLAG_UPDATE_CURRENT makes the pending
                // intent for request code 0 be reused and refreshed, not duplicated.
                refreshPending = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            }else {
                refreshPending = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            }


            RemoteViews viewsCancel = new RemoteViews(context.getPackageName(), R.layout.notification_transfer_summary);
            String downloadTotalCount = getDownloadTotalCount();
            String uploadTotalCount = getUploadTotalCount();
            // The counts arrive as Strings; a non-numeric value throws here and the catch below
            // skips the whole update.
            int downloadCount = Integer.parseInt(downloadTotalCount);
            int uploadCount = Integer.parseInt(uploadTotalCount);

            // The notification is shown only while at least one download or upload exists. With
            // none, it is removed.
            if(downloadCount>0||uploadCount>0) {
                String downloadStatusString = context.getResources().getString(R.string.str_download_incomplete_tasks)
                        + context.getResources().getString(R.string.comma) + getDownloadIncompleteCount();
                String uploadStatusString = context.getResources().getString(R.string.str_upload_incomplete_tasks)
                        + context.getResources().getString(R.string.comma) + getUploadIncompleteCount();
                DebugLog.log("uploadStatusString: "+uploadStatusString);
                DebugLog.log("downloadStatusString: "+downloadStatusString);

                // The auto upload text stays empty and is not appended to the message.
                String autoUploadStatusString = "";
                DebugLog.log("autoUploadStatusString: "+autoUploadStatusString);
                String statusString = downloadStatusString + "  " + uploadStatusString + "  ";

                viewsCancel.setTextViewText(R.id.textView_Title, context.getString(R.string.str_transfer_status));
                viewsCancel.setTextViewText(R.id.textView_Message, statusString);
                Intent intentCancel = new Intent(context, NotificationIntentReceiver.class);

                PendingIntent pendingIntentCancel;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // Tapping the cancel button sends a broadcast to NotificationIntentReceiver.
                    pendingIntentCancel = PendingIntent.getBroadcast(context, 0, intentCancel, PendingIntent.FLAG_IMMUTABLE);
                }else {
                    pendingIntentCancel = PendingIntent.getBroadcast(context, 0, intentCancel, 0);
                }

                viewsCancel.setOnClickPendingIntent(R.id.notification_btn_cancel, pendingIntentCancel);
                SharedPreferences sharedpreferences = context.getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE);
                int value = sharedpreferences.getInt("show_transfer_status_notification", 0);
                // The notification shows only when the preference is 1; any other value, including
                // a missing key (default 0), cancels it.
                if (value == 1)
                {
                    notification.contentView = viewsCancel;
                    notification.contentIntent = refreshPending;
                    notification.icon = R.drawable.ic_notification_qsync;
                    // FLAG_ONGOING_EVENT keeps the user from swiping the notification away.
                    notification.flags = Notification.FLAG_ONGOING_EVENT;
                    // notify and both cancel calls must use the same ID, 555555, or the old
                    // notification would remain.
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
     * Looks up the MediaStore row whose DATA column equals the given absolute path and returns a
     * content URI built from its ID, or null when the extension is unknown, no row matches or the
     * query throws.
     */
    public static Uri getMediaStoreThumbnailContentUri(Context context, String picUri) {
        Cursor cursor = null;
        Uri contentUri = null;
        try {
            int delimiterPos = picUri.lastIndexOf('.');
            String extensionFileName = "";
            // Position > 0 skips names that only start with a dot, and < length - 1 skips a
            // trailing dot. "/sdcard/DCIM/a.JPG" gives "jpg". A dot in a folder name with none in
            // the file name, as in "/dir.v2/file", gives "v2/file", which matches no type.
            if ((delimiterPos > 0) && (delimiterPos < (picUri.length() - 1)))
            {
                extensionFileName  = picUri.substring(delimiterPos + 1).toLowerCase();
            }

            String photoFile = PHOTO_TYPE_LIST.get(extensionFileName);
            String mediaFile = VIDEO_TYPE_LIST.get(extensionFileName);
            // Photo is checked first, so an extension listed in both tables is treated as a photo.
            if (photoFile != null) {
                cursor = context.getContentResolver().query(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        new String[]{MediaStore.Images.ImageColumns._ID},
                        MediaStore.Images.ImageColumns.DATA + "=? ",
                        new String[]{picUri},
                        null);

                // Only the first matching row is used.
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
                    // The video ID is appended to the video thumbnails URI, while
                    // getMediaStoreThumbnailContentUriPath appends it to the video media URI.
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

    /**
     * True only for extensions listed in PHOTO_TYPE_LIST. A null path throws inside the try, is
     * logged, and gives false.
     */
    public static boolean isImage(String cloudFilePathName)
    {
        try {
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
     * Same lookup as getMediaStoreThumbnailContentUri, but returns the URI as a String and builds
     * video URIs on the video media table.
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
     * Returns a MICRO_KIND MediaStore thumbnail for a photo, or for a video one with the video
     * icon drawn over it. Returns null when nothing matches or any step throws.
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
            // -1 marks that no row was found, since MediaStore IDs are never negative.
            long dbIndex = -1;
            if (cursor != null && cursor.moveToFirst()) {
                // The images _ID column name is used for the video cursor too; both are the shared
                // BaseColumns "_id".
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

                    // Video thumbnails are also rescaled to the grid column width in
                    // bitmapOverlay.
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
     * Draws bitmap2, stretched to the size of bitmap1, on top of bitmap1, then scales the result
     * to a square of mCalcGridViewColumnWidth. Returns null if any step throws, for example a null
     * bitmap1 or a column width of 0, which createScaledBitmap rejects.
     */
    public static Bitmap bitmapOverlay(Bitmap bitmap1, Bitmap bitmap2) {
        try{
            Bitmap outbitmap =
                    Bitmap.createBitmap(bitmap1.getWidth(),
                            bitmap1.getHeight(),
                            bitmap1.getConfig());
            // filter false uses nearest neighbour scaling, which is faster but blockier.
            Bitmap bitmap2_scale =
                    Bitmap.createScaledBitmap(bitmap2,
                            bitmap1.getWidth(),
                            bitmap1.getHeight(),
                            false);

            Canvas
                    canvas=
                    new Canvas(outbitmap);
            canvas.drawBitmap(bitmap1, 0, 0, null);
            // Drawing order matters: bitmap2 goes second so it lies over bitmap1.
            canvas.drawBitmap(bitmap2_scale, 0, 0, null);
            // Only the scaled copy is recycled; the caller's two bitmaps are left untouched.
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

    /**
     * Equal paths always give the same 64 character hex name, so it can serve as a stable
     * thumbnail file name.
     */
    public static String thumbnailFileNameGenerator(String cloudRelativePathFileNameExt) {
        return QCL_HashUtil.computeSha256HexString(cloudRelativePathFileNameExt);
    }
}
