package com.zendavel.qsyncpro.common.videoplaybackprocess;

/**
 * What a video is played as: the quality (0 the original, 1 to 5 for 240P, 360P, 480P, 720P and
 * 1080P), whether the NAS transcodes it on the fly, and the stream URL and MIME type made for it.
 */
public class VideoInfo {

    private int mResolution;
    private boolean mRealTimeTranscode;
    private String mMediaURL = "";
    private String mMimeType = "";

    public VideoInfo(int resolution, boolean realTimeTranscode) {
        mResolution = resolution;
        mRealTimeTranscode = realTimeTranscode;
    }

    /** A copy, so a choice made from it leaves the original as it was. */
    public VideoInfo(VideoInfo videoInfo) {
        mResolution = videoInfo.mResolution;
        mRealTimeTranscode = videoInfo.mRealTimeTranscode;
        mMediaURL = videoInfo.mMediaURL;
        mMimeType = videoInfo.mMimeType;
    }

    public int getResolution() {
        return mResolution;
    }

    public void setResolution(int resolution) {
        mResolution = resolution;
    }

    public boolean isRealTimeTranscode() {
        return mRealTimeTranscode;
    }

    public String getMediaURL() {
        return mMediaURL;
    }

    public void setMediaURL(String mediaURL) {
        mMediaURL = mediaURL;
    }

    public String getMimeType() {
        return mMimeType;
    }

    public void setMimeType(String mimeType) {
        mMimeType = mimeType;
    }
}
