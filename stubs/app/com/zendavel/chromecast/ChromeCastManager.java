package com.zendavel.chromecast;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;

import com.google.android.gms.cast.MediaStatus;
import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;

/**
 * Stand-in for the maker's cast library (not rebuilt), which drives a cast device over the cast
 * SDK. No cast device is reachable from this host, so no session opens unless a test chooses a
 * device (connect): until then the application is not connected, loadMedia refuses, and the app
 * keeps playing on the phone. What the app gives
 * the manager (media item, content type, duration, volume, listeners) is kept and reported back
 * by the getters. Player states are the cast ones: 1 idle, 2 playing, 3 paused, 4 buffering.
 */
public class ChromeCastManager {

    private static final String TAG = "ChromeCastManager - ";
    private static final int REFRESH_INTERVAL_MS = 1000;

    private static ChromeCastManager sInstance = null;

    private final ArrayList<MediaCastListenerImpl> mListeners = new ArrayList<MediaCastListenerImpl>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /** The name of the connected device; null until one is chosen (connect). */
    private String mDeviceName = null;
    private CastMediaItem mMediaItem = null;
    private boolean mMediaLoaded = false;
    private int mPlayerState = MediaStatus.PLAYER_STATE_IDLE;
    private int mIdleReason = MediaStatus.IDLE_REASON_NONE;
    private long mPositionMs = 0;
    private long mMediaDurationMs = 0;
    private double mVolume = 50;
    private boolean mRefreshing = false;

    private final Runnable mRefreshRunnable = new Runnable() {
        @Override
        public void run() {
            if (!mRefreshing) {
                return;
            }
            if (mMediaLoaded && mPlayerState == MediaStatus.PLAYER_STATE_PLAYING) {
                mPositionMs = Math.min(mPositionMs + REFRESH_INTERVAL_MS, mMediaDurationMs > 0 ? mMediaDurationMs : Long.MAX_VALUE);
                for (MediaCastListenerImpl listener : listeners()) {
                    listener.updateSeekbar((int) mPositionMs, (int) mMediaDurationMs);
                }
            }
            mHandler.postDelayed(this, REFRESH_INTERVAL_MS);
        }
    };

    private ChromeCastManager() {
    }

    /** The one manager of the app, made on first use for the receiver application id. */
    public static synchronized ChromeCastManager initialize(Context context, String applicationId) {
        if (sInstance == null) {
            sInstance = new ChromeCastManager();
            DebugLog.log(TAG + "initialized for receiver " + applicationId + " (stand-in: no cast device)");
        }
        return sInstance;
    }

    public boolean isApplicationConnected() {
        return mDeviceName != null;
    }

    /** The connected device's name; "" when none. */
    public String getConnectDeviceName() {
        return mDeviceName == null ? "" : mDeviceName;
    }

    /**
     * The user chose this device in the cast button's list: the session opens and the listeners
     * hear of it. The cast SDK's device object is the SDK's own to make, so they get null for it.
     */
    public void connect(String deviceName) {
        mDeviceName = deviceName;
        for (MediaCastListenerImpl listener : listeners()) {
            listener.onDeviceConnected(null);
        }
    }

    /** The media item last given (setPlayMediaContent), null when none. */
    public CastMediaItem getMediaItem() {
        return mMediaItem;
    }

    /** Whether the last item was sent to the device (loadMedia) and not stopped since. */
    public boolean isMediaLoaded() {
        return mMediaLoaded;
    }

    /** The cast button lives in the menu item; with no device around it offers nothing. */
    public MenuItem addMediaRouterButton(Menu menu, int menuItemId) {
        return menu == null ? null : menu.findItem(menuItemId);
    }

    public synchronized void setCastListener(MediaCastListenerImpl listener) {
        if (listener != null && !mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public synchronized void removeCastListener(MediaCastListenerImpl listener) {
        mListeners.remove(listener);
    }

    private synchronized ArrayList<MediaCastListenerImpl> listeners() {
        return new ArrayList<MediaCastListenerImpl>(mListeners);
    }

    /** The media the next loadMedia sends; contentType 0 is a NAS URL, 1 a file served by the phone. */
    public void setPlayMediaContent(CastMediaItem mediaItem, int contentType) {
        mMediaItem = mediaItem;
        DebugLog.log(TAG + "media " + (mediaItem == null ? "none" : mediaItem.getFileUrl()) + " type " + contentType);
    }

    /**
     * Sends the media item to the device, from positionMs; the listeners hear that the device took
     * it, its state and that its media (metadata) changed. False when there is no device or no
     * item, and nothing is sent.
     */
    public boolean loadMedia(boolean autoPlay, long positionMs) {
        if (!isApplicationConnected() || mMediaItem == null) {
            DebugLog.log(TAG + "loadMedia refused: " + (isApplicationConnected() ? "no media item" : "no cast device"));
            return false;
        }
        mMediaLoaded = true;
        mPositionMs = Math.max(0, positionMs);
        mPlayerState = autoPlay ? MediaStatus.PLAYER_STATE_PLAYING : MediaStatus.PLAYER_STATE_PAUSED;
        mIdleReason = MediaStatus.IDLE_REASON_NONE;
        for (MediaCastListenerImpl listener : listeners()) {
            listener.onRemoteMediaInvoke();
            listener.updateMediaStatus(mPlayerState);
            listener.onRemoteMediaPlayerMetadataUpdated(mPlayerState);
        }
        return true;
    }

    public void play() {
        changeState(MediaStatus.PLAYER_STATE_PLAYING);
    }

    public void pause() {
        changeState(MediaStatus.PLAYER_STATE_PAUSED);
    }

    public void stop() {
        if (mMediaLoaded) {
            mIdleReason = MediaStatus.IDLE_REASON_INTERRUPTED;
        }
        changeState(MediaStatus.PLAYER_STATE_IDLE);
        mMediaLoaded = false;
    }

    private void changeState(int state) {
        if (!mMediaLoaded || mPlayerState == state) {
            return;
        }
        mPlayerState = state;
        for (MediaCastListenerImpl listener : listeners()) {
            listener.updateMediaStatus(state);
        }
    }

    public void seek(long positionMs) {
        if (mMediaLoaded) {
            mPositionMs = Math.max(0, positionMs);
        }
    }

    public int getPlayerState() {
        return mPlayerState;
    }

    public long getMediaDuration() {
        return mMediaDurationMs;
    }

    public void setMediaDuration(long durationMs) {
        mMediaDurationMs = durationMs;
    }

    public double getDeviceVolume() {
        return mVolume;
    }

    public void setVolume(int volume) {
        mVolume = volume;
        if (isApplicationConnected()) {
            for (MediaCastListenerImpl listener : listeners()) {
                listener.onVolumeChanged(mVolume);
            }
        }
    }

    /** Reports the position to the listeners every second while media plays. */
    public void startRefreshTimer() {
        if (!mRefreshing) {
            mRefreshing = true;
            mHandler.postDelayed(mRefreshRunnable, REFRESH_INTERVAL_MS);
        }
    }

    public void cancelRefreshTimer() {
        mRefreshing = false;
        mHandler.removeCallbacks(mRefreshRunnable);
    }

    /** Forgets the media: no item, nothing loaded, idle at 0. */
    public void clearMediaState() {
        mMediaItem = null;
        mMediaLoaded = false;
        mPlayerState = MediaStatus.PLAYER_STATE_IDLE;
        mPositionMs = 0;
        mMediaDurationMs = 0;
    }

    /** Ends the session with the device, if one is open. */
    public void disconnect() {
        cancelRefreshTimer();
        clearMediaState();
        if (mDeviceName != null) {
            mDeviceName = null;
            for (MediaCastListenerImpl listener : listeners()) {
                listener.onDeviceDisconnected();
            }
        }
    }

    /** Whether a screen with cast controls shows; the library looks for devices only then (none here). */
    public void onUiVisibilityChanged(boolean visible) {
        DebugLog.log(TAG + "cast controls " + (visible ? "shown" : "hidden"));
    }

    public RemotePlayer getRemoteMediaPlayer() {
        return new RemotePlayer();
    }

    /** The device's media player as the app reads it: its last media status. */
    public class RemotePlayer {
        public MediaStatus getMediaStatus() {
            return new MediaStatus.Builder().setPlayerState(mPlayerState).setIdleReason(mIdleReason)
                    .setStreamPosition(mPositionMs).setStreamVolume(mVolume / 100.0).build();
        }
    }
}
