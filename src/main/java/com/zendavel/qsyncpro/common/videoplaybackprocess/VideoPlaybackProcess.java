package com.zendavel.qsyncpro.common.videoplaybackprocess;

import android.app.Activity;

import com.zendavel.qsyncpro.common.CommonResource;
import com.zendavel.qsyncpro.common.util.HttpRequestUtil;
import com.zendavel.qsyncpro.datastruct.FileItem;
import com.zendavel.qsyncpro.filestation.CgiResult;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.debugtools.DebugLog;

import java.net.URLEncoder;

/**
 * Plays a NAS video at one quality (its VideoInfo): process() makes the stream URL of that quality
 * and, unless the stream process is turned off, goes on to the playback flow (transcoding checks,
 * then the player choice). A player that only switches quality turns the stream process off and
 * reads the new URL from getVideoInfo().
 *
 * URLs: the file's viewer link (func=get_viewer) for the original; a quality adds
 * "&format=mp4_<height>" (the NAS's transcoded copy), and on-the-fly transcoding adds "&rrt=1".
 */
public class VideoPlaybackProcess {

    private static final String TAG = "VideoPlaybackProcess - ";
    private static final int[] HEIGHTS = {0, 240, 360, 480, 720, 1080};

    private final Activity mActivity;
    private final QCL_Session mSession;
    private final FileItem mFileItem;
    private final VideoInfo mVideoInfo;
    private boolean mStreamProcess = true;

    public VideoPlaybackProcess(Activity activity, QCL_Session session, FileItem fileItem, VideoInfo videoInfo) {
        mActivity = activity;
        mSession = session;
        mFileItem = fileItem;
        mVideoInfo = videoInfo;
    }

    /** With false, process() only makes the URL. */
    public void enableStreamProcess(boolean enable) {
        mStreamProcess = enable;
    }

    public VideoInfo getVideoInfo() {
        return mVideoInfo;
    }

    public void process() {
        mVideoInfo.setMediaURL(buildMediaUrl());
        DebugLog.log(TAG + "resolution:" + mVideoInfo.getResolution() + ", realtime:" + mVideoInfo.isRealTimeTranscode()
                + ", url:" + mVideoInfo.getMediaURL());
        if (mStreamProcess && mActivity != null) {
            CommonResource.streamingVideoPlaybackProcess(mActivity, mSession, mFileItem, mVideoInfo);
        }
    }

    /** The stream URL of the file at the info's quality. */
    String buildMediaUrl() {
        String url = getViewerUrl();
        int resolution = mVideoInfo.getResolution() & ~0x1000;
        if (resolution > 0 && resolution < HEIGHTS.length) {
            url += "&format=mp4_" + HEIGHTS[resolution];
        }
        if (resolution > 0 && mVideoInfo.isRealTimeTranscode()) {
            url += "&rrt=1";
        }
        return url;
    }

    /**
     * The file's viewer link without a quality: its http path (set by the list from its download
     * link), or one made from its folder and name.
     */
    private String getViewerUrl() {
        String url = mFileItem.getHttpPath();
        if (url == null || url.isEmpty()) {
            url = mFileItem.getPath();
        }
        if ((url == null || !url.contains("func=")) && mSession != null) {
            String folder = (mFileItem.getSearchPath() != null && !mFileItem.getSearchPath().isEmpty())
                    ? mFileItem.getSearchPath() : CommonResource.getCurrentFolderPath();
            try {
                url = CgiResult.genUrlDownloadOneFile(mSession,
                        HttpRequestUtil.replaceBlank(URLEncoder.encode(folder, "UTF-8")),
                        HttpRequestUtil.replaceBlank(URLEncoder.encode(mFileItem.getName(), "UTF-8")));
            } catch (Exception e) {
                DebugLog.log(e);
            }
        }
        if (url == null) {
            return "";
        }
        return url.replace("func=download", "func=get_viewer")
                .replaceAll("&format=mp4_\\d+", "")
                .replace("&rrt=1", "");
    }
}
