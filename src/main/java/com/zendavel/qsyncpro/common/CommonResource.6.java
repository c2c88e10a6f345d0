package com.zendavel.qsyncpro.common;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.StatFs;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;

import com.bumptech.glide.RequestBuilder;
import com.zendavel.qsyncpro.R;
import com.zendavel.qsyncpro.common.component.FolderInfo;
import com.zendavel.qsyncpro.common.glide.GlideManager;
import com.zendavel.qsyncpro.common.util.MultiIconUtil;
import com.zendavel.qsyncpro.common.videoplaybackprocess.VideoInfo;
import com.zendavel.qsyncpro.common.videoplaybackprocess.VideoPlaybackProcess;
import com.zendavel.qsyncpro.controller.ListController;
import com.zendavel.qsyncpro.controller.VideoTranscodeController;
import com.zendavel.qsyncpro.datastruct.FileItem;
import com.zendavel.qsyncpro.jsonTypeRef.get_sys_setting;
import com.zendavel.qsyncpro.nasfilelist.IThreadCallback;
import com.zendavel.qsyncpro.transferstatus.SyncUtils;
import com.lanmetro.base.ui.widget.dialog.QBU_UtilViewHolder;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogManagerV2;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogMgr;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.common.library.util.QCL_FileSizeConvert;
import com.lanmetro.common.library.util.QCL_FirmwareParserUtil;
import com.lanmetro.debugtools.DebugLog;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

public class CommonResource {
    private static Context mContext = null;
    public static String AUDIO_TYPE = "audio";
    public static String MUSIC_TYPE = "music";
    public static String VIDEO_TYPE = "video";
    public static String PHOTO_TYPE = "image";
    private static LinkedList<FolderInfo> currentFolderPath;
    private static boolean isRememberVideoSelect = false;

    /**
     * Shows the loading dialog on the calling thread, then runs the status query on a new thread.
     * Every result path dismisses the dialog on the UI thread, but only while the activity is
     * still alive.
     */
    public static void streamingVideoCheckNASResourceState(final Activity activity, final QCL_Session session, final FileItem fileItem, final VideoInfo originalVideoInfo) {
        showLoadingProgressDialog(activity);
        new Thread(new Runnable() {
            @Override
            public void run() {
                ArrayList<VideoTranscodeController.OnTheFlyTranscodeTaskData> list = new ArrayList<>();
                int checkStatus = 0;
                String currentPath = getCurrentFolderPath();
                // A non-empty search path takes priority over the current folder, because a search
                // result may sit outside the folder being browsed.
                String folderPath = (fileItem.getSearchPath() != null && fileItem.getSearchPath().length() > 0) ? fileItem.getSearchPath() : currentPath;
                checkStatus = VideoTranscodeController.fetchOnTheFlyTranscodeStatus(activity, session, folderPath, fileItem.getName(), list);
                // Status 0 goes to the player choice and 2 splits on admin rights. Any other
                // value, including an unexpected one, ends in the unknown-error dialog.
                if (checkStatus == 0) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The query can outlast the activity, so dialogs are only shown if it
                            // has not been destroyed.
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
        // A null context, item or view returns silently, leaving the view unchanged.
        if (context == null || item == null || thumbnailView == null) {
            return;
        }

        RequestBuilder<?> request = GlideManager.getInstance().getGlideInstance(context);

        // Set for the item's server before the request is loaded, so the thumbnail fetch uses that
        // server's certificate setting.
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
                if (MultiIconUtil.isMultiMediaType(item)) {
                    request.load(thumbNailUrl).into(thumbnailView);
                } else {
                    // Non-media types never hit the network and get an icon chosen by the
                    // lower-cased extension.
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
        String md5Name = item.getTargetPath() + item.getName() + item.getTime() + item.getSize();

        // This is a String.hashCode of path, name, time and size, so it can be negative, e.g.
        // "-1523…". Different items can also collide on the same name.
        md5Name = String.valueOf(md5Name.hashCode());

        return md5Name;
    }

    @Deprecated
    public static int checkOfflineFolderAvailableSize(Context context, long adjustSize) {
        return checkFolderAvailableSize(context, SystemConfig.getOfflineFileDestPath(context), adjustSize);
    }

    @Deprecated
    public static int checkDownloadFolderAvailableSize(Context context, long adjustSize) {
        return checkFolderAvailableSize(context, SystemConfig.getDownloadPath(context), adjustSize);
    }

    @Deprecated
    public static int checkFolderAvailableSize(Context context, String folderPath, long adjustSize) {
        //local download folder
        File path = new File(folderPath);
        // A missing folder always yields 0. Results are 3 for no free space, 1 for over the
        // configured limit and 2 for free space below the limit. A configured limit of 0 disables
        // checks 1 and 2.
        if (path.exists()) {
            //config available
            long config_available = getConfigAvailableDownloadSize(mContext);
            StatFs stat = new StatFs(path.getPath());
            long blockSize = stat.getBlockSize();
            long availableBlocks = stat.getAvailableBlocks();
            // Both factors are long, so large volumes do not overflow int.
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

    public static long getConfigAvailableDownloadSize(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE);
        // The stored index picks an entry of R.array.limit_value and defaults to the first entry.
        // An index outside the array, or an entry that is not a number, throws.
        int defaultSelection = sharedPref.getInt("folder_size", 0);

        String[] limitSize = context.getResources().getStringArray(R.array.limit_value);
        long config_available = Long.parseLong(limitSize[defaultSelection]);

        return config_available;
    }

    //本地透過NAS的get_sys_setting.cgi來判斷是否有開啟VeidoStation的HLS串流功能(5.2.x以上才支援)
    public static boolean checkVideoStationStatus(QCL_Session session) {
        // No session or server counts as supported (true). Only a fetched setting with video
        // disabled, or a version that fails the 5.2.0 check, returns false. So does a failed
        // fetch.
        if (session == null || session.getServer() == null)
            return true;

        boolean videoStationErrorCode = true;
        QCL_Server server;
        //Support HLS video streaming feature
        server = session.getServer();
        // Servers that fail this capability check skip the query and count as supported.
        if (server.isSupport(new long[]{4L}) == true) {
            boolean support = false;

            get_sys_setting sysSetting = ListController.getSysSetting(session, new QBW_CommandResultController());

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

    /**
     * This performs blocking NAS requests (media stat and system setting), so callers should not
     * be on the UI thread.
     */
    public static void videoPlaybackPreProcess(Activity activity, QCL_Session session, FileItem fileItem) {
        videoPlaybackPreProcess(activity, session, fileItem, false);
    }

    private static void videoPlaybackPreProcess(final Activity activity, final QCL_Session session, final FileItem currentFile, boolean isCallByForceForceValue) {
        // Runs first because the width, height and transcoding support are read from currentFile
        // right after it.
        ListController.getMediaFileStat(activity, session, getCurrentFolderPath(), null, currentFile);
        // The short side is used as the video height, so 1920x1080 and 1080x1920 both give 1080.
        int videoHeight = Math.min(currentFile.getWidth(), currentFile.getHeight());
        SharedPreferences sharedPref = activity.getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE);
        int playBackResolution = sharedPref.getInt("remember_video_playback_resolution", 0);
        boolean isAdmin = session.isAdmin();
        boolean isSupportRTT = currentFile.getSupportRealTimeTranscoding().equals("1") ? true : false;
        boolean isEnableRTT = getCurrentFolderPath().contains("@Transcode") ? false : true;
        final ArrayList<HashMap<String, Object>> videoListData = new ArrayList<HashMap<String, Object>>();
        final HashMap<Integer, Integer> qualityList = new HashMap<Integer, Integer>();
        // Key 0 (original) is always present, so the original file is always a valid choice.
        qualityList.put(0, 0);
        boolean hasOffline240P = isHasOffline240P(currentFile, qualityList);
        boolean hasOffline360P = isHasOffline360P(currentFile, qualityList);
        boolean hasOffline480P = isHasOffline480P(currentFile, qualityList);
        boolean hasOffline720P = isHasOffline720P(currentFile, qualityList);
        boolean hasOffline1080P = isHasOffline1080P(currentFile, qualityList);

        // The forced re-run ignores any remembered choice and always falls through to the
        // selection menu.
        if (isCallByForceForceValue) {
            playBackResolution = 0;
        }

        // Value 1 plays a remembered choice and 0 shows the menu. Any other stored value does
        // neither.
        if (playBackResolution == 1) {//有記憶就直接轉換url進行播放
            int videoResolution = sharedPref.getInt("video_playback_resolution", 0);
            // Keeps the 0x1000 flag bit. The offline lookup below uses this raw value, so a
            // flagged value only matches an offline key if the flag was clear.
            int storedResolution = videoResolution;
            boolean enableRealtimeTranscodingControl = false;

            // Bit 0x1000 marks a remembered choice as on-the-fly transcoding. The low bits hold
            // the level, 1 to 5 for 240P to 1080P and 0 for the original.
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
                            // If the source is shorter than the remembered level, the level is
                            // picked again instead of upscaling.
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
                        // Reached only when no offline copy exists. If the source is shorter than
                        // the remembered level, 240P (1) is transcoded instead.
                        if (isSupportRealtimeTranscoding && videoHeight < transferVideoResolutionDefineToReal(videoResolution)) {//若影片解析度低於用戶設置的解析度，改用240P
                            videoResolution = 1;
                        }
                        enableRealtimeTranscodingControl = true;
                    } else {
                        videoResolution = 0;
                    }
                }
            }

            // -1 means no level could be chosen. Admins with transcoding support fall back to the
            // remembered level with the flag cleared, and everyone else gets the original.
            if (videoResolution == -1) {//無法判定解析度時，admin且支援transcode則以設定的解析度轉檔，否則播放原始檔
                if (isAdmin && isSupportRTT) {
                    videoResolution = preferredResolution;
                    enableRealtimeTranscodingControl = true;
                } else {
                    videoResolution = 0;
                }
            }

            // The original file is never transcoded, whatever the flag says.
            if (videoResolution == 0) {
                enableRealtimeTranscodingControl = false;
            }

            if (videoResolution != 0 && enableRealtimeTranscodingControl == true) {
                // Only transcoded playback depends on the Video Station check. When it fails, the
                // user is told, and OK re-runs the whole process on a new thread with the
                // remembered choice ignored. The remembered setting itself is kept.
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
            // defaultIndex grows only when an entry is added, so each key in resolutionQuality
            // equals the row position in videoListData. Rows run 240P to 1080P, then the optional
            // on-the-fly row, then Original last.
            HashMap<Integer, VideoPlaybackProcess> resolutionQuality = new HashMap<Integer, VideoPlaybackProcess>();
            int defaultIndex = 0;//根據實際數量加進去

            if (hasOffline240P) {
                // An offline copy is listed only if the source is at least that tall. A 720-high
                // source never lists 1080P.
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

            // This row only appears for the exact 4.1.0 comparison and maps to level 5 with
            // transcoding.
            if (isSupportRTT
                    && isEnableRTT
                    && isAdmin
                    && QCL_FirmwareParserUtil.compareNASFWversion("4.1.0", session.getFirmwareVersion()) == 0) {
                HashMap<String, Object> videoResolutionItem = new HashMap<String, Object>();
                videoResolutionItem.put("item_master_info", activity.getString(R.string.on_the_fly_transcoding));
                videoListData.add(videoResolutionItem);

                resolutionQuality.put(defaultIndex++, new VideoPlaybackProcess(activity, session, currentFile, new VideoInfo(5, true)));

            }
            // Original is always added last, so the map is never empty.
            HashMap<String, Object> videoResolutionItem = new HashMap<String, Object>();
            videoResolutionItem.put("item_master_info", activity.getString(R.string.str_rule_video_quality_original));
            videoListData.add(videoResolutionItem);
            resolutionQuality.put(defaultIndex++, new VideoPlaybackProcess(activity, session, currentFile, new VideoInfo(0, false)));

            // Dismissed before any dialog or direct playback, so the loading dialog never stays up
            // behind the menu.
            CommonResource.dismissLoadingProgressDialog();
            // Show a dialog for video resolution.
            isRememberVideoSelect = false;
            // Exactly one entry means only Original is available, and it plays without asking.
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
                                // A row without a view holder tag is treated as the first row.
                                int finalPosition = (tag != null) ? tag.position : 0;
                                SharedPreferences.Editor cookies = preferences.edit();
                                boolean isRealtiemTranscode;
                                int resolution;

                                resolution = resolutionQuality.get(finalPosition).getVideoInfo().getResolution();
                                isRealtiemTranscode = resolutionQuality.get(finalPosition).getVideoInfo().isRealTimeTranscode();

                                if (isRememberVideoSelect) {
                                    if (isRealtiemTranscode) {
                                        // Packs the on-the-fly flag into the stored value, e.g.
                                        // 720P with transcoding is saved as 4 | 0x1000 = 0x1004.
                                        // The remembered-path code above reads it back.
                                        resolution = resolution | 0x00001000;
                                    }
                                    // The resolution is committed before the remember flag, so
                                    // once the flag reads 1 a resolution is already stored.
                                    cookies.putInt("video_playback_resolution", resolution).commit();
                                    cookies.putInt("remember_video_playback_resolution", 1).commit();
                                }

                                QBU_DialogMgr.getInstance().closeDialog();

                                // When user choose the option of video resolution, check if On-The-Fly Transcoding has been turned on.
                                int finalVideoResolution = resolution;
                                if (!isRealtiemTranscode) {
                                    showOnTheFlyTranscodingDialog(finalPosition, finalVideoResolution, isRealtiemTranscode, resolutionQuality, session, activity);
                                } else {
                                    new CayinVideoTransCodeThread(mContext, session.getServer(), new IThreadCallback() {
                                        @Override
                                        public void onThreadStart() {

                                        }

                                        @Override
                                        public void onThreadCompleted(Object result, int completedStatus, int reqUniqeID) {
                                            // Only TRANSCODE_READY and FW_NOT_SUPPORT continue to
                                            // playback. Any other status ends here with no
                                            // message.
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

}
