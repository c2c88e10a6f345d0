package com.zendavel.qsyncpro.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.widget.TextView;
import com.zendavel.TransferHttpServer.Service.TransferHttpServer;
import com.zendavel.qsyncpro.R;
import com.zendavel.qsyncpro.common.util.HttpRequestUtil;
import com.zendavel.qsyncpro.common.videoplaybackprocess.VideoInfo;
import com.zendavel.qsyncpro.common.videoplaybackprocess.VideoPlaybackProcess;
import com.zendavel.qsyncpro.database.OfflineFileInfoDatabaseManager;
import com.zendavel.qsyncpro.database.SyncedViewDatabaseManager;
import com.zendavel.qsyncpro.datastruct.FileItem;
import com.zendavel.qsyncpro.filestation.CgiResult;
import com.zendavel.qsyncpro.multizone.OutputDeviceInfo;
import com.zendavel.qsyncpro.nasfilelist.TeamFolderManager;
import com.zendavel.qsyncpro.transferstatus.FileListDefineValue;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogManagerV2;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.common.library.sdcard.QCL_File;
import com.lanmetro.common.library.util.QCL_FirmwareParserUtil;
import com.lanmetro.common.library.util.QCL_HelperUtil;
import com.lanmetro.debugtools.DebugLog;
import com.lanmetro.util.HttpRequestSSLUtil;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import javax.net.ssl.HttpsURLConnection;

/*
 * Shared static state and helpers for video resolutions, advanced search, server and output
 * settings, paths, transfer HTTP server control and thumbnail URLs.
 */
public class CommonResource {

    protected static OutputDeviceInfo mOutputDeviceInfo = null;
    private static int mOutputMode;

    public static String AUDIO_TYPE = "audio";
    public static String MUSIC_TYPE = "music";
    public static String FOLDER_TYPE = "Folder";

    public static void setActiveServer(QCL_Server server){
        mActiveServer = server;
    }

    public static QCL_Server getActiveServer(){
        return mActiveServer;
    }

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
        if(session.getFirmwareVersion().compareToIgnoreCase("3.1.1-A11") >= 0)
            return true;
        else
            return false;
    }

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

    private static int getVideoResolutionRTTCaseCheck2(QCL_Session session, FileItem fileItem) {
        int videoResolution = 0;
        if(fileItem.getSupportRealTimeTranscoding().equals("1") && session.isAdmin()){
            videoResolution = 1;
        }
        return videoResolution;
    }

    private static QCL_Server mActiveServer = null;
    private static ArrayList<FileItem> advancedSearchPathList;

    private static String advanced_search_keyword;
    private static String advanced_search_location;
    private static String advanced_search_fileType;
    private static String advanced_search_fileTypeInput;
    private static String advanced_search_fileSizeType;
    private static String advanced_search_fileSize;
    private static String advanced_search_fileSizeUnit;
    private static String advanced_search_modifydatetype;
    private static String advanced_search_modifydate1;
    private static String advanced_search_modifydate2;
    private static String advanced_search_ownerType;
    private static String advanced_search_owner;
    private static boolean advanced_search_qsirch;

    public static void setSearchPathList(ArrayList<FileItem> list) {
        advancedSearchPathList.clear();
        for ( int i = 0; i < list.size(); i++ ) {
            FileItem fileItem = new FileItem( list.get(i) );
            advancedSearchPathList.add( fileItem );
        }
    }

    public static ArrayList<FileItem> getAdvancedSearchPathList() {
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
        lastIndex = fullPath.lastIndexOf("/");

        if(lastIndex > 0)
            fullPath = fullPath.substring(0,lastIndex+1);

        return fullPath;
    }

    public static boolean isLocalFile(String fileURL){
        if(fileURL != null && !fileURL.contains("http:") && !fileURL.contains("https:")){
            return true;
        }
        return false;
    }

    public static String getLocalFileUrl(FileItem fileiItem, boolean isQnapDevice){
        String localFileUrl = "";
        if(fileiItem != null){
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
        lastSlash = filePath.lastIndexOf("/");
        if(lastSlash > 0)
            filePath = filePath.substring(lastSlash + 1, filePath.length());
        return filePath;
    }

    public static String getExtention(String filename) {
        int lastSlash = 0;
        String extention = filename;

        lastSlash = extention.lastIndexOf(".");
        if(lastSlash > 0)
            extention = extention.substring(lastSlash + 1, extention.length());

        return extention;
    }

    private static TransferHttpServer mTransferHttpServer;
    public static boolean isTransferHttpServerStarted()
    {
        if( mTransferHttpServer != null && mTransferHttpServer.isHttpServerListening())
            return true;
        else
            return false;
    }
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
    private static boolean isInAdvancedSearchMode;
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

    private static Context mApplicationContext;
    public static Context getApplicationContext(){
        return mApplicationContext;
    }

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
    public static String FOLDER_TYPE_TEAM_SHARED = "Folder_team_shared";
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
}
