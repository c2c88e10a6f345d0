package com.lanmetro.common.library.datastruct.multizone;

/**
 * The playing status of a renderer, as the NAS reports it. All values are text as received and
 * start empty:
 * status "0" (success) or "-4" (renderer not found); playerState PLAY, PAUSE or STOP; currTime and
 * totalTime as "h:m:s"; currTrack 1-based; appType is the app that started the playback.
 */
public class QCL_DmcPlayerStatus {

    private String mStatus = "";
    private String mAppType = "";
    private String mPlayerState = "";
    private String mCurrTime = "";
    private String mTotalTime = "";
    private String mCurrTrack = "";
    private String mVolume = "";
    private String mRepeatMode = "";
    private String mPlaylistTitle = "";

    public String getStatus() {
        return mStatus;
    }

    public void setStatus(String status) {
        mStatus = status;
    }

    public String getAppType() {
        return mAppType;
    }

    public void setAppType(String appType) {
        mAppType = appType;
    }

    public String getPlayerState() {
        return mPlayerState;
    }

    public void setPlayerState(String playerState) {
        mPlayerState = playerState;
    }

    public String getCurrTime() {
        return mCurrTime;
    }

    public void setCurrTime(String currTime) {
        mCurrTime = currTime;
    }

    public String getTotalTime() {
        return mTotalTime;
    }

    public void setTotalTime(String totalTime) {
        mTotalTime = totalTime;
    }

    public String getCurrTrack() {
        return mCurrTrack;
    }

    public void setCurrTrack(String currTrack) {
        mCurrTrack = currTrack;
    }

    public String getVolume() {
        return mVolume;
    }

    public void setVolume(String volume) {
        mVolume = volume;
    }

    public String getRepeatMode() {
        return mRepeatMode;
    }

    public void setRepeatMode(String repeatMode) {
        mRepeatMode = repeatMode;
    }

    public String getPlaylistTitle() {
        return mPlaylistTitle;
    }

    public void setPlaylistTitle(String playlistTitle) {
        mPlaylistTitle = playlistTitle;
    }
}
