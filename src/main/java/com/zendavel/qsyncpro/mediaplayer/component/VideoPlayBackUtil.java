package com.zendavel.qsyncpro.mediaplayer.component;

import android.app.Activity;
import android.content.Context;

import com.zendavel.qsyncpro.QsyncApplication;
import com.zendavel.qsyncpro.R;
import com.zendavel.qsyncpro.common.videoplaybackprocess.VideoInfo;
import com.zendavel.qsyncpro.common.videoplaybackprocess.VideoPlaybackProcess;
import com.zendavel.qsyncpro.datastruct.FileItem;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The video quality table the players offer: one entry per transcoded quality of the file
 * (240P to 1080P, as the file's flags and its shorter side allow) and the original last. Each
 * entry's position is also its key in the shared process map, whose VideoPlaybackProcess makes
 * the stream URL of that quality. Same rules as NativeVideoPlayerActivity's own helpers.
 */
public class VideoPlayBackUtil {

    private static final String TAG = "VideoPlayBackUtil - ";
    private static final String ITEM_KEY = "item_master_info";
    private static final String[] QUALITY_NAMES = {"240P", "360P", "480P", "720P", "1080P"};
    private static final int[] QUALITY_MIN_SIDE = {240, 360, 480, 720, 1080};

    private static final HashMap<Integer, VideoPlaybackProcess> sVideoPlaybackProcessMap = new HashMap<Integer, VideoPlaybackProcess>();

    /**
     * Rebuilds the table and the process map for the file. An empty folder path gives an empty
     * table (no quality choice). The result holds one map per entry, {"item_master_info": label}.
     */
    public static ArrayList<HashMap<String, String>> getVideoResolutionTable(Activity activity, QCL_Session session, String isAdmin,
            String folderPath, FileItem fileItem, VideoInfo videoInfo) {
        ArrayList<HashMap<String, String>> results = new ArrayList<HashMap<String, String>>();
        synchronized (sVideoPlaybackProcessMap) {
            sVideoPlaybackProcessMap.clear();
            if (folderPath == null || folderPath.equals("") || fileItem == null) {
                return results;
            }
            String[] flags = {fileItem.getVideoTranscoded240P(), fileItem.getVideoTranscoded360P(), fileItem.getVideoTranscoded480P(),
                    fileItem.getVideoTranscoded720P(), fileItem.getVideoTranscoded1080P()};
            int minSide = Math.min(fileItem.getWidth(), fileItem.getHeight());
            int index = 0;
            for (int i = 0; i < flags.length; i++) {
                // A quality counts only when its flag is exactly "1" and the video is big enough.
                if ("1".equals(flags[i]) && minSide >= QUALITY_MIN_SIDE[i]) {
                    results.add(entry(QUALITY_NAMES[i]));
                    sVideoPlaybackProcessMap.put(index++, new VideoPlaybackProcess(activity, session, fileItem, new VideoInfo(i + 1, false)));
                }
            }
            Context context = activity != null ? activity : QsyncApplication.mAppContext;
            results.add(entry(context.getString(R.string.str_rule_video_quality_original)));
            sVideoPlaybackProcessMap.put(index, new VideoPlaybackProcess(activity, session, fileItem, new VideoInfo(0, false)));
        }
        DebugLog.log(TAG + "quality entries: " + results.size() + " (admin " + isAdmin + ")");
        return results;
    }

    private static HashMap<String, String> entry(String label) {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put(ITEM_KEY, label);
        return map;
    }

    /** The labels of the table, in its order. */
    public static String[] convertToQualityList(ArrayList<HashMap<String, String>> table) {
        ArrayList<String> qualities = new ArrayList<String>();
        for (HashMap<String, String> map : table) {
            for (Map.Entry<String, String> item : map.entrySet()) {
                qualities.add(item.getValue());
            }
        }
        return qualities.toArray(new String[qualities.size()]);
    }

    /**
     * The entry of the info's resolution (1 to 5 for 240P to 1080P; the 0x1000 on-the-fly bit is
     * ignored); the last entry, the original, when none matches.
     */
    public static int getSelectResolutionIndex(VideoInfo videoInfo, String[] qualityList) {
        if (qualityList == null || qualityList.length == 0) {
            return 0;
        }
        int resolution = videoInfo == null ? 0 : (videoInfo.getResolution() & ~0x1000);
        int index = qualityList.length - 1;
        if (resolution >= 1 && resolution <= QUALITY_NAMES.length) {
            for (int i = 0; i < qualityList.length; i++) {
                if (qualityList[i].contains(QUALITY_NAMES[resolution - 1])) {
                    index = i;
                }
            }
        }
        return index;
    }

    /** The processes of the last table built, by entry position. */
    public static Map<Integer, VideoPlaybackProcess> getVideoPlaybackProcessMap() {
        return sVideoPlaybackProcessMap;
    }

    /**
     * True when a position can only be reached through the stream URL: a NAS stream transcoded
     * on the fly starts at 0 and takes its start second as "&ss=", which it does not carry yet.
     */
    public static boolean needSeekCallback(VideoInfo videoInfo, QCL_Session session) {
        if (videoInfo == null || session == null || !videoInfo.isRealTimeTranscode()) {
            return false;
        }
        String url = videoInfo.getMediaURL();
        return url != null && !url.contains("&ss=");
    }
}
