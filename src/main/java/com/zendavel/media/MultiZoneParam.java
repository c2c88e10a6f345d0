package com.zendavel.media;

/**
 * What the player shows of a media that plays on another output (a cast device or a renderer):
 * its duration and position in milliseconds and the output's volume (0 to 100).
 */
public class MultiZoneParam {

    private final long mDuration;
    private final long mPlayTime;
    private final int mVolume;

    public MultiZoneParam(long duration, long playTime, int volume) {
        mDuration = duration;
        mPlayTime = playTime;
        mVolume = volume;
    }

    public long getDuration() {
        return mDuration;
    }

    public long getPlayTime() {
        return mPlayTime;
    }

    public int getVolume() {
        return mVolume;
    }
}
