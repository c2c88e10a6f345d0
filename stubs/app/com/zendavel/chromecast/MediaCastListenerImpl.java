package com.zendavel.chromecast;

import com.google.android.gms.cast.CastDevice;

/**
 * Stand-in for the maker's cast library (not rebuilt): the callbacks of ChromeCastManager, each
 * doing nothing here; a screen overrides those it follows. Player states are the cast ones (1
 * idle, 2 playing, 3 paused, 4 buffering).
 */
public class MediaCastListenerImpl {

    /** The cast application took the media: the device now plays it. */
    public void onRemoteMediaInvoke() {
    }

    public void onDeviceConnected(CastDevice castDevice) {
    }

    public void onDeviceDisconnected() {
    }

    public void onFailed(String resourceId, int resourceOfStringId, int statusCode) {
    }

    /** Position and duration in milliseconds, while the refresh timer runs. */
    public void updateSeekbar(int position, int duration) {
    }

    public void updateMediaStatus(int mediaStatus) {
    }

    public void onMediaPlayEnd() {
    }

    public void onVolumeChanged(double volume) {
    }

    public void onRemoteMediaPlayerMetadataUpdated(int mediaPlayerState) {
    }

    public void onRemoteMediaPlayerStatusUpdated(int statusCode) {
    }
}
