/*
 * Keeps one long-lived player per media type in a static map and routes every playback call to the
 * current output controller. initialize creates or updates the manager, playbackSongList and
 * addToNowPlayingList fill the list, and play, pause, next and the rest go straight to the
 * controller. switchOutputMode copies the list and the current file out of the old controller and
 * releases it. It then builds the new one with createController, which passes on the session,
 * server id, activity, file type and handler callback. All controllers report to one
 * StatusForwarder, which updates the audio notification and passes each report to the single
 * registered screen listener.
 */
package com.zendavel.qsyncpro.mediaplayer;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Handler;

import com.zendavel.qsyncpro.QsyncApplication;
import com.zendavel.qsyncpro.common.CommonResource;
import com.zendavel.qsyncpro.common.NotificationMgr;
import com.zendavel.qsyncpro.common.SystemConfig;
import com.zendavel.qsyncpro.datastruct.FileItem;
import com.zendavel.qsyncpro.filestation.CgiResult;
import com.zendavel.qsyncpro.mediaplayer.component.AudioErrorListener;
import com.zendavel.qsyncpro.mediaplayer.component.AudioPlayerService;
import com.zendavel.qsyncpro.mediaplayer.component.ChromecastController;
import com.zendavel.qsyncpro.mediaplayer.component.DmcController;
import com.zendavel.qsyncpro.mediaplayer.component.MediaPlayerInterface;
import com.zendavel.qsyncpro.mediaplayer.component.MediaPlayerStatusListener;
import com.zendavel.qsyncpro.multizone.OutputDeviceInfo;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.common.library.util.QCL_EncodeStringHelper;
import com.lanmetro.debugtools.DebugLog;

import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

/**
 * The player of one media type ("audio", "video" or "photo"; one manager each, made by
 * initialize): the now-playing list, the current file and the output they play on. The output is
 * a MediaPlayerInterface: the phone itself (mode 0), a renderer reached through the NAS (2 DLNA,
 * 3 AirPlay, 6 a cast device of the NAS: DmcController) or a cast device (4: ChromecastController).
 * Switching the output carries the list and the current file over. Screens follow the player
 * through setOnPlayerStatusChangeListener; the audio player also shows its media-control
 * notification while it plays on the phone.
 */
public class MediaPlayerManager {

    private static final String TAG = "MediaPlayerManager - ";
    public static final String TYPE_AUDIO = "audio";
    public static final String TYPE_VIDEO = "video";
    public static final String TYPE_PHOTO = "photo";
    /** Output modes. */
    public static final int OUTPUT_LOCAL = 0;
    public static final int OUTPUT_DLNA = 2;
    public static final int OUTPUT_AIRPLAY = 3;
    public static final int OUTPUT_CHROMECAST = 4;
    public static final int OUTPUT_NAS_CHROMECAST = 6;
    /** File types, as the outputs know them. */
    public static final int FILE_TYPE_PHOTO = 1;
    public static final int FILE_TYPE_VIDEO = 2;
    public static final int FILE_TYPE_AUDIO = 3;
    /** The media-control notification of the audio player. */
    public static final int MEDIA_CONTROL_NOTIFICATION_ID = 5664790;

    /**
     * Keyed by the type string; a type has at most one manager until deInitialize removes it. All
     * access goes through the map's own lock.
     */
    private static final HashMap<String, MediaPlayerManager> sManagers = new HashMap<String, MediaPlayerManager>();

    private final String mType;
    private Context mContext;
    /**
     * Weak so the manager, which outlives screens, does not keep a closed activity alive; get()
     * may return null.
     */
    private WeakReference<Activity> mActivity = new WeakReference<Activity>(null);
    private QCL_Session mSession;
    private String mServerId = "";
    /**
     * Starts on the phone; only switchOutputMode changes it.
     */
    private int mOutputMode = OUTPUT_LOCAL;
    private int mFileType;
    private MediaPlayerInterface mController;
    private MediaPlayerStatusListener mStatusListener = null;
    /**
     * Kept so that a controller created later gets the same handler.
     */
    private Handler mHandlerCallback = null;
    /**
     * One forwarder is shared by every controller, so the screen listener needs no new
     * registration when the output changes.
     */
    private final MediaPlayerStatusListener mForwarder = new StatusForwarder();

    private MediaPlayerManager(Context context, String type) {
        mType = type;
        // The application context is kept rather than the screen's, since the manager lives as
        // long as the process.
        mContext = context.getApplicationContext();
        // Derived from the type: "photo" gives 1, "video" gives 2, and any other string gives 3.
        mFileType = TYPE_PHOTO.equals(type) ? FILE_TYPE_PHOTO : TYPE_VIDEO.equals(type) ? FILE_TYPE_VIDEO : FILE_TYPE_AUDIO;
        mController = new LocalController();
        mController.setPlayerStatusListener(mForwarder);
    }

    /**
     * The manager of the type, made on the first call; later calls keep it and take the context,
     * server and session given (null keeps the old one).
     */
    public static MediaPlayerManager initialize(Context context, QCL_Server server, QCL_Session session, String type) {
        MediaPlayerManager manager;
        synchronized (sManagers) {
            manager = sManagers.get(type);
            if (manager == null) {
                manager = new MediaPlayerManager(context, type);
                sManagers.put(type, manager);
            }
        }
        // Runs for new and existing managers alike, so the latest caller's activity becomes the
        // one remote controllers use.
        manager.setContext(context);
        // A null server or session keeps the previous one instead of clearing it.
        if (server != null) {
            manager.mServerId = server.getUniqueID();
        }
        if (session != null) {
            manager.setSession(session);
        }
        return manager;
    }

    /** Stops and drops the manager of the type. */
    public static void deInitialize(String type) {
        MediaPlayerManager manager;
        // Removed under the lock and released after it, so the release does not hold the map.
        synchronized (sManagers) {
            manager = sManagers.remove(type);
        }
        if (manager != null) {
            // A later initialize for this type builds a fresh manager that starts on the phone.
            manager.mController.release();
            manager.hideNotificationBar();
        }
    }

    /** The manager of the type, or null before initialize. */
    public static MediaPlayerManager getInstance(String type) {
        synchronized (sManagers) {
            return sManagers.get(type);
        }
    }

    /** The output the list plays on, for the screens that drive it directly. */
    public MediaPlayerInterface getPlayerController() {
        return mController;
    }

    public int getOutputMode() {
        return mOutputMode;
    }

    /** Moves to the output mode, on the device chosen last for remote modes. */
    public void setOutputMode(int mode) {
        // Passes -1 so the file type stays as it is.
        switchOutputMode(mode, CommonResource.getOutputDeviceInfo(), -1);
    }

    /**
     * Plays on another output: mode (see OUTPUT_*), the renderer for modes 2, 3 and 6, and the
     * file type to take (below 0 keeps it). The list and the current file move to the new output,
     * which goes on playing the current file when the old one played it (a photo is always shown).
     * A remote mode without a device stays on the phone.
     */
    public synchronized void switchOutputMode(int mode, OutputDeviceInfo deviceInfo, int fileType) {
        // Set first so that the controller created below starts with the new type.
        if (fileType >= 0) {
            setCurrentPlaybackFileType(fileType);
        }
        boolean remote = mode == OUTPUT_DLNA || mode == OUTPUT_AIRPLAY || mode == OUTPUT_NAS_CHROMECAST;
        // Remote modes need a renderer. For example, mode 2 with a null device becomes mode 0, and
        // no device is stored.
        if (remote && deviceInfo == null) {
            DebugLog.log(TAG + mType + ": output " + mode + " without a device, staying on the phone");
            mode = OUTPUT_LOCAL;
        }
        // The requested mode and device are stored even when the check below returns without
        // switching.
        CommonResource.setRenderDeviceOutputMode(mode);
        CommonResource.setOutputDeviceInfo(remote ? deviceInfo : null);
        // The same mode returns at once, except a remote mode aimed at another renderer, which
        // rebuilds the controller for that renderer.
        if (mode == mOutputMode && !(remote && isOtherDevice(deviceInfo))) {
            return;
        }
        DebugLog.log(TAG + mType + ": output " + mOutputMode + " -> " + mode);
        MediaPlayerInterface old = mController;
        // Copied because the old controller's list can be its live list (the phone's is), and it
        // is lost on release.
        ArrayList<FileItem> list = new ArrayList<FileItem>(old.getPlaylist());
        FileItem current = old.getCurrentPlaybackFile();
        // Read before stop, which changes the status. Photos count as playing, so the current
        // photo is shown on the new output.
        boolean wasPlaying = old.getPlayerStatus() == 1 || mFileType == FILE_TYPE_PHOTO;
        // The old output is stopped, its status tracking ended and its resources released before
        // the new one is made, so the two outputs do not play at once.
        old.stop();
        old.deinitStatus();
        old.release();

        mOutputMode = mode;
        mController = createController(mode, deviceInfo);
        // For example, with three tracks and the second playing on the phone, the new output gets
        // all three appended (method 2, the end) and starts the second. A paused track is carried
        // over but not started.
        mController.initStatus();
        if (!list.isEmpty()) {
            mController.addPlaylistItems(list, 2);
            if (current != null && wasPlaying) {
                mController.play(current);
            }
        }
    }

    private boolean isOtherDevice(OutputDeviceInfo deviceInfo) {
        // Also true when the current controller is not a DmcController, so moving from the phone
        // or a cast device to a renderer always rebuilds.
        return !(mController instanceof DmcController)
                || !((DmcController) mController).getRenderID().equals(deviceInfo.getRenderDeviceID());
    }

    private MediaPlayerInterface createController(int mode, OutputDeviceInfo deviceInfo) {
        MediaPlayerInterface controller;
        // May be null when the screen has been collected; the controller then gets null.
        Activity activity = mActivity.get();
        // Mode 4 makes a cast controller and mode 0 the phone's. Every other mode makes a
        // DmcController for the renderer in deviceInfo, which switchOutputMode has already checked
        // for modes 2, 3 and 6.
        if (mode == OUTPUT_CHROMECAST) {
            ChromecastController cast = new ChromecastController(mContext);
            cast.setSession(mSession);
            cast.setServerId(mServerId);
            cast.setActivity(activity);
            cast.setCurrentPlaybackFileType(mFileType);
            controller = cast;
        } else if (mode == OUTPUT_LOCAL) {
            controller = new LocalController();
        } else {
            DmcController dmc = new DmcController(mContext, deviceInfo.getRenderDeviceID(), deviceInfo.getRenderDeviceType());
            dmc.setSession(mSession);
            dmc.setActivity(activity);
            dmc.setCurrentPlaybackFileType(mFileType);
            controller = dmc;
        }
        // Every controller reports through the forwarder and gets the stored handler, whatever its
        // kind.
        controller.setPlayerStatusListener(mForwarder);
        controller.setHandlerCallback(mHandlerCallback);
        return controller;
    }

    /** Back to the phone from a cast device, or onto it (a photo at once, others as they play). */
    public void localStreamingPlaybackAndChromecastSwitch(boolean toChromecast, int fileType) {
        // No device is passed, because modes 0 and 4 do not use one.
        switchOutputMode(toChromecast ? OUTPUT_CHROMECAST : OUTPUT_LOCAL, null, fileType);
    }

    /**
     * Makes the list the now-playing list and plays current in it, of fileType: on the cast
     * device when useCast and one is connected, else on the output in use (the phone instead of a
     * cast device that is gone). serverId names the server of the files.
     */
    public void playbackSongList(ArrayList<FileItem> list, FileItem current, boolean useCast, String serverId, int fileType) {
        // A null or empty id keeps the id the manager already has.
        if (serverId != null && !serverId.isEmpty()) {
            mServerId = serverId;
        }
        setCurrentPlaybackFileType(fileType);
        // Cast counts as connected only when the session allows the cast function and the cast
        // manager has its application connected.
        boolean castConnected = CommonResource.canEnableChromecastFunction(mSession)
                && QsyncApplication.getCastManager(mContext).isApplicationConnected();
        // Choice of output: useCast with a connection gives 4, and a manager on 4 whose connection
        // is gone falls back to 0. Otherwise the current output stays, so a DLNA renderer, for
        // example, plays the new list.
        int mode = mOutputMode;
        if (useCast && castConnected) {
            mode = OUTPUT_CHROMECAST;
        } else if (mode == OUTPUT_CHROMECAST && !castConnected) {
            mode = OUTPUT_LOCAL;
        }
        if (mode != mOutputMode) {
            // Cleared first so that switchOutputMode carries no old list over and starts nothing
            // before the new list is loaded.
            mController.clearPlaylist();
            switchOutputMode(mode, CommonResource.getOutputDeviceInfo(), fileType);
        }
        // The cast controller builds its URLs with the server id, which may just have changed.
        if (mController instanceof ChromecastController) {
            ((ChromecastController) mController).setServerId(mServerId);
        }
        // Stop, clear and append replace the whole list, and the copy keeps the caller's list
        // apart from the player's. A null current loads the list without playing.
        mController.stop();
        mController.clearPlaylist();
        mController.addPlaylistItems(new ArrayList<FileItem>(list), 2);
        if (current != null) {
            mController.play(current);
        }
    }

    /**
     * Adds the files to the now-playing list (after the current file with playNext, else at the
     * end) and plays startItem when given; a session given becomes the player's.
     */
    public void addToNowPlayingList(QCL_Session session, ArrayList<FileItem> list, FileItem startItem, boolean playNext) {
        if (session != null) {
            setSession(session);
        }
        if (list != null && !list.isEmpty()) {
            // Method 1 inserts right after the current file and 2 appends, as the phone's
            // controller reads them.
            mController.addPlaylistItems(new ArrayList<FileItem>(list), playNext ? 1 : 2);
        }
        if (startItem != null) {
            mController.play(startItem);
        }
    }

    /** The live now-playing list of the output. */
    public ArrayList<FileItem> getNowPlayingList() {
        // Live, not a copy: changing it changes the player's list.
        return mController.getPlaylist();
    }

    /** True when the file is the one loaded in this player. */
    public boolean iSamesAudio(FileItem fileItem) {
        FileItem current = mController.getCurrentPlaybackFile();
        if (current == null || fileItem == null) {
            return false;
        }
        // Names must match, and then either the paths or the target paths, each compared
        // null-safely. No loaded file, or a null argument, gives false.
        return equal(current.getName(), fileItem.getName())
                && (equal(current.getPath(), fileItem.getPath()) || equal(current.getTargetPath(), fileItem.getTargetPath()));
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public int getPlayerStatus() {
        return mController.getPlayerStatus();
    }

    public FileItem getCurrentPlaybackFile() {
        return mController.getCurrentPlaybackFile();
    }

    public boolean isPlayerStatusReady() {
        return mController.isPlayerStatusReady();
    }

    public boolean isNowPlayinglistReady() {
        return mController.isNowPlayinglistReady();
    }

    public int getSlideDirection() {
        return mController.getSlideDirection();
    }

    public void reset() {
        mController.reset();
    }

    public void clearNowPlayingList() {
        mController.clearPlaylist();
    }

    public int getCurrentPlaybackFileType() {
        return mFileType;
    }

    /** 1 photo, 2 video, 3 audio (0 none). */
    public void setCurrentPlaybackFileType(int fileType) {
        // The phone's controller reads this field directly; remote controllers keep their own
        // copy, so the type is forwarded to them.
        mFileType = fileType;
        if (mController instanceof ChromecastController) {
            ((ChromecastController) mController).setCurrentPlaybackFileType(fileType);
        } else if (mController instanceof DmcController) {
            ((DmcController) mController).setCurrentPlaybackFileType(fileType);
        }
    }

    public void setOnPlayerStatusChangeListener(MediaPlayerStatusListener listener) {
        // Holds one listener: a new registration replaces the previous screen's, and null stops
        // the forwarding.
        mStatusListener = listener;
    }

    public void setHandlerCallback(Handler handler) {
        // Stored for controllers created later and passed to the current one.
        mHandlerCallback = handler;
        mController.setHandlerCallback(handler);
    }

    public void setSession(QCL_Session session) {
        mSession = session;
        // The server id follows the session's server when the session has one.
        if (session != null && session.getServer() != null) {
            mServerId = session.getServer().getUniqueID();
        }
        if (mController instanceof ChromecastController) {
            ((ChromecastController) mController).setSession(session);
        } else if (mController instanceof DmcController) {
            ((DmcController) mController).setSession(session);
        }
    }

    /** The screen the player works for (dialogs, the video quality table). */
    public void setContext(Context context) {
        // Null is ignored. A context that is not an activity changes only the application context
        // and leaves the stored activity as it was.
        if (context == null) {
            return;
        }
        mContext = context.getApplicationContext();
        if (context instanceof Activity) {
            mActivity = new WeakReference<Activity>((Activity) context);
            if (mController instanceof ChromecastController) {
                ((ChromecastController) mController).setActivity((Activity) context);
            } else if (mController instanceof DmcController) {
                ((DmcController) mController).setActivity((Activity) context);
            }
        }
    }

    public String generateOriginalSizeDownloadUrl(QCL_Session session, FileItem fileItem) {
        return mController.generateOriginalSizeDownloadUrl(session, fileItem);
    }

    public String generateThumbUrlByPreference(QCL_Session session, FileItem fileItem) {
        return mController.generateThumbUrlByPreference(session, fileItem);
    }

    public String generateDownloadUrlByPreference(QCL_Session session, FileItem fileItem) {
        return mController.generateDownloadUrlByPreference(session, fileItem);
    }

    public void play() {
        mController.play();
    }

    public void play(FileItem fileItem, int seekPos) {
        mController.play(fileItem, seekPos);
    }

    public void pause() {
        mController.pause();
    }

    public void stop() {
        mController.stop();
    }

    public void next() {
        mController.next();
    }

    public void previous() {
        mController.previous();
    }

    /** Stops the playback and takes the notification away. */
    public void stopMediaPlay() {
        mController.stop();
        hideNotificationBar();
    }

    public void hideNotificationBar() {
        // Cancels by the fixed notification id, whether or not the notification is showing.
        NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.cancel(MEDIA_CONTROL_NOTIFICATION_ID);
        }
    }

    /** Updates the audio notification after a status of the phone's player. */
    private void updateNotification(int status) {
        // Only the audio manager on the phone shows a notification; remote outputs and other types
        // leave it alone.
        if (!TYPE_AUDIO.equals(mType) || mOutputMode != OUTPUT_LOCAL) {
            return;
        }
        FileItem current = mController.getCurrentPlaybackFile();
        // By the phone controller's codes, playing, paused and preparing show or update the
        // notification and idle removes it. Stopped and prepared leave it as it is.
        if ((status == 1 || status == 2 || status == 4) && current != null) {
            NotificationMgr.getInstance().showMediaControlNotification(mContext, AudioPlayerActivity.class, AudioPlayerService.class,
                    status, current.getName(), MEDIA_CONTROL_NOTIFICATION_ID);
        } else if (status == 0) {
            hideNotificationBar();
        }
    }

    /** Hands the output's reports to the screen's listener. */
    private class StatusForwarder implements MediaPlayerStatusListener {
        @Override
        public void onPlayerStatusChanged(int status) {
            // Only status changes update the notification; the other reports are forwarded
            // unchanged.
            updateNotification(status);
            // Read once into a local, so a listener replaced or cleared between the check and the
            // call cannot lead to a call on null.
            MediaPlayerStatusListener listener = mStatusListener;
            if (listener != null) {
                listener.onPlayerStatusChanged(status);
            }
        }

        @Override
        public void notifyChange(int updateType) {
            MediaPlayerStatusListener listener = mStatusListener;
            if (listener != null) {
                listener.notifyChange(updateType);
            }
        }

        @Override
        public void updateMediaTitle(String title) {
            MediaPlayerStatusListener listener = mStatusListener;
            if (listener != null) {
                listener.updateMediaTitle(title);
            }
        }

        @Override
        public void updateButtonStatus() {
            MediaPlayerStatusListener listener = mStatusListener;
            if (listener != null) {
                listener.updateButtonStatus();
            }
        }

        @Override
        public void updatePlayListStatus() {
            MediaPlayerStatusListener listener = mStatusListener;
            if (listener != null) {
                listener.updatePlayListStatus();
            }
        }

        @Override
        public void updatePlayListAndIndex(ArrayList<FileItem> list, int currentIndex) {
            MediaPlayerStatusListener listener = mStatusListener;
            if (listener != null) {
                listener.updatePlayListAndIndex(list, currentIndex);
            }
        }

        @Override
        public void updateMiniPlayerStatus(int status) {
            MediaPlayerStatusListener listener = mStatusListener;
            if (listener != null) {
                listener.updateMiniPlayerStatus(status);
            }
        }

        @Override
        public void onProgressBarShow(boolean isShow) {
            MediaPlayerStatusListener listener = mStatusListener;
            if (listener != null) {
                listener.onProgressBarShow(isShow);
            }
        }
    }

    /**
     * The phone as output. Audio plays in an android MediaPlayer (https NAS URLs through the
     * transfer HTTP server, which holds the NAS's certificate trust); a photo or a video is only
     * made current, as its screen shows it. Status codes: 0 idle, 4 preparing, 5 prepared,
     * 1 playing, 2 paused, 3 stopped. Audio moves on by the repeat (1 none, 2 all, 3 one) and
     * shuffle (1) modes; photos and videos move without wrapping.
     */
    private class LocalController implements MediaPlayerInterface {

        /**
         * The list as the phone plays it; getPlaylist hands it out live, so changes made by
         * callers are seen here.
         */
        private final ArrayList<FileItem> mList = new ArrayList<FileItem>();
        private FileItem mCurrent = null;
        private int mStatus = 0;
        /**
         * Repeat starts at 1 (none), shuffle at 0 (off), and volume ranges from 0 to 100.
         */
        private int mRepeatMode = 1;
        private int mShuffleMode = 0;
        private int mVolume = 100;
        /**
         * 0 none, 1 forward, 2 back; only moves through photos and videos set it.
         */
        private int mSlideDirection = 0;
        private MediaPlayer mAudioPlayer = null;
        /**
         * True only between onPrepared and the next release; position, duration, seek and resume
         * all require it.
         */
        private boolean mPrepared = false;
        private MediaPlayerStatusListener mListener = null;
        private AudioErrorListener mErrorListener = null;

        private void setStatus(int status) {
            // Every status change reaches the forwarder, which keeps the notification and the
            // screen in step.
            mStatus = status;
            if (mListener != null) {
                mListener.onPlayerStatusChanged(status);
            }
        }

        private boolean isAudio() {
            return mFileType == FILE_TYPE_AUDIO;
        }

        @Override
        public void initController() {
        }

        @Override
        public void initStatus() {
        }

        @Override
        public void deinitStatus() {
        }

        @Override
        public void connectDevice(String devicePath, String deviceTitle) {
        }

        @Override
        public void disconnectDevice(String devicePath, String deviceTitle) {
        }

        @Override
        public void play() {
            // Resumes a prepared track; without one it starts the current file from 0, and with no
            // current file nothing happens.
            if (mAudioPlayer != null && mPrepared) {
                mAudioPlayer.start();
                setStatus(1);
            } else if (mCurrent != null) {
                play(mCurrent, 0);
            }
        }

        @Override
        public void play(FileItem fileItem) {
            play(fileItem, 0);
        }

        @Override
        public void play(FileItem fileItem, int seekPos) {
            if (fileItem == null) {
                return;
            }
            // A photo or video becomes current without a status report or any player.
            mCurrent = fileItem;
            if (isAudio()) {
                startAudio(fileItem, seekPos);
            }
        }

        private void startAudio(FileItem fileItem, final int seekPos) {
            // The previous player is released first, so only one MediaPlayer exists at a time.
            releaseAudio();
            // Local files are turned into a URL, and NAS https URLs go through the transfer HTTP
            // server. A null or empty result stops with status 3 and no player.
            String url = CommonResource.isLocalFile(fileItem.getPath()) ? CommonResource.getLocalFileUrl(fileItem, false) : fileItem.getPath();
            if (url != null && url.startsWith("https")) {
                url = CommonResource.getUrlFromTransferHttpServer(mContext, url, mServerId);
            }
            if (url == null || url.isEmpty()) {
                setStatus(3);
                return;
            }
            mAudioPlayer = new MediaPlayer();
            mAudioPlayer.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
            mAudioPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // Order: status 5, a seek to the requested position, the volume from mVolume,
                    // start, then status 1.
                    mPrepared = true;
                    setStatus(5);
                    if (seekPos > 0) {
                        mp.seekTo(seekPos);
                    }
                    mp.setVolume(mVolume / 100f, mVolume / 100f);
                    mp.start();
                    setStatus(1);
                }
            });
            mAudioPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // Completion moves on like the next button, so repeat and shuffle apply and
                    // the end of the list without repeat stops playback.
                    next();
                }
            });
            mAudioPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    DebugLog.log(TAG + "audio error " + what + "/" + extra);
                    releaseAudio();
                    setStatus(3);
                    if (mErrorListener != null) {
                        mErrorListener.onAudioError(what, extra);
                    }
                    // Returning true marks the error as handled, so MediaPlayer does not also call
                    // the completion listener, which would skip to the next track.
                    return true;
                }
            });
            try {
                mAudioPlayer.setDataSource(url);
                // Status 4 is reported before prepareAsync, so the screen shows preparing until
                // onPrepared.
                setStatus(4);
                mAudioPlayer.prepareAsync();
            } catch (Exception e) {
                DebugLog.log(e);
                releaseAudio();
                setStatus(3);
            }
        }

        private void releaseAudio() {
            if (mAudioPlayer != null) {
                mAudioPlayer.release();
                mAudioPlayer = null;
            }
            // Cleared here so that duration, position and resume see no prepared player.
            mPrepared = false;
        }

        @Override
        public void pause() {
            // Pauses only a track that is actually playing, so status 2 is not reported for an
            // idle player.
            if (mAudioPlayer != null && mPrepared && mAudioPlayer.isPlaying()) {
                mAudioPlayer.pause();
                setStatus(2);
            }
        }

        @Override
        public void stop() {
            // The current file is kept, so a later play() restarts it from the beginning.
            if (mAudioPlayer != null) {
                releaseAudio();
                setStatus(3);
            }
        }

        @Override
        public void next() {
            move(1);
        }

        @Override
        public void previous() {
            move(-1);
        }

        /** One step through the list, forwards (1) or back (-1). */
        private void move(int step) {
            if (mList.isEmpty()) {
                mSlideDirection = 0;
                return;
            }
            // -1 when the current file is not in the list; a forward step then takes index 0.
            int index = mList.indexOf(mCurrent);
            FileItem target = null;
            if (isAudio()) {
                // For audio, repeat-one replays the current track, and shuffle picks any index,
                // possibly the same track. Otherwise the neighbour plays, and at an edge
                // repeat-all wraps: next on the last of three goes to the first, and previous on
                // the first goes to the third. Without repeat-all, playback stops with status 3.
                if (mRepeatMode == 3 && index >= 0) {
                    target = mList.get(index);
                } else if (mShuffleMode == 1) {
                    target = mList.get(new Random().nextInt(mList.size()));
                } else if (index + step >= 0 && index + step < mList.size()) {
                    target = mList.get(index + step);
                } else if (mRepeatMode == 2) {
                    target = mList.get(step > 0 ? 0 : mList.size() - 1);
                } else {
                    releaseAudio();
                    setStatus(3);
                    return;
                }
            } else if (index + step >= 0 && index + step < mList.size()) {
                // Photos and videos step without wrapping; at either end nothing moves and the
                // direction resets to 0.
                target = mList.get(index + step);
                mSlideDirection = step > 0 ? 1 : 2;
            } else {
                mSlideDirection = 0;
                return;
            }
            play(target, 0);
        }

        @Override
        public void reset() {
            // Clears everything and reports 0, which also hides the notification.
            releaseAudio();
            mList.clear();
            mCurrent = null;
            mSlideDirection = 0;
            setStatus(0);
        }

        @Override
        public void release() {
            // Only the audio player is released; the list and the current file stay.
            releaseAudio();
        }

        @Override
        public long seek(long position) {
            // Positions are milliseconds; an unprepared player ignores the seek and returns 0.
            if (mAudioPlayer != null && mPrepared) {
                mAudioPlayer.seekTo((int) position);
                return position;
            }
            return 0;
        }

        @Override
        public boolean canSeek() {
            // Only audio can seek here; photos and videos are handled by their own screens.
            return isAudio();
        }

        @Override
        public boolean isPlaying() {
            return mAudioPlayer != null && mPrepared && mAudioPlayer.isPlaying();
        }

        @Override
        public int getPlayerStatus() {
            return mStatus;
        }

        @Override
        public int getPlayBackStatus() {
            return mStatus;
        }

        @Override
        public int getDuration() {
            return mAudioPlayer != null && mPrepared ? mAudioPlayer.getDuration() : 0;
        }

        @Override
        public int getCurrentPosition() {
            return mAudioPlayer != null && mPrepared ? mAudioPlayer.getCurrentPosition() : 0;
        }

        @Override
        public long getPositionWithAppendOffset() {
            return getCurrentPosition();
        }

        @Override
        public long getDurationWithAppendOffset() {
            return getDuration();
        }

        @Override
        public int getUrlCurrentOffset() {
            return -1;
        }

        @Override
        public int getCurrentVolume() {
            return mVolume;
        }

        @Override
        public int getMaxVolume() {
            return 100;
        }

        @Override
        public void setVolume(int volume) {
            // Clamped to 0..100, so 150 becomes 100, then applied to both channels as a fraction.
            mVolume = Math.max(0, Math.min(100, volume));
            if (mAudioPlayer != null) {
                mAudioPlayer.setVolume(mVolume / 100f, mVolume / 100f);
            }
        }

        @Override
        public void setRepeatMode(int repeatMode) {
            mRepeatMode = repeatMode;
        }

        @Override
        public int getRepeatMode() {
            return mRepeatMode;
        }

        @Override
        public void setShuffleMode(int shuffleMode) {
            mShuffleMode = shuffleMode;
        }

        @Override
        public int getShuffleMode() {
            return mShuffleMode;
        }

        @Override
        public int getSlideDirection() {
            return mSlideDirection;
        }

        @Override
        public FileItem getCurrentPlaybackFile() {
            return mCurrent;
        }

        @Override
        public String getCurrentPlaybackTitle() {
            return mCurrent == null ? null : mCurrent.getName();
        }

        @Override
        public String getCurrentPlaybackPath() {
            return mCurrent == null ? null : mCurrent.getPath();
        }

        @Override
        public ArrayList<FileItem> getPlaylist() {
            return mList;
        }

        @Override
        public void addPlaylistItems(ArrayList<FileItem> list, int byMethod) {
            synchronized (mList) {
                // Method 1 inserts after the current file (at 0 when the current file is not in
                // the list), 0 inserts at the start, and anything else at the end. For example,
                // [a,b,c] with b current and [x] by 1 gives [a,b,x,c].
                int position = mList.size();
                if (byMethod == 1) {
                    position = mList.indexOf(mCurrent) + 1;
                } else if (byMethod == 0) {
                    position = 0;
                }
                mList.addAll(position, list);
            }
            // Reports the list change through the forwarder, outside the lock.
            mForwarder.notifyChange(65536);
        }

        @Override
        public void deletePlaylistItems(ArrayList<FileItem> list) {
            if (list == null) {
                return;
            }
            FileItem moveTo = null;
            boolean currentRemoved = false;
            int moveIndex = -1;
            synchronized (mList) {
                for (FileItem item : list) {
                    // Matches by identity, not equals, scanning backwards so that removals do not
                    // shift indices not yet visited.
                    for (int i = mList.size() - 1; i >= 0; i--) {
                        if (mList.get(i) == item) {
                            mList.remove(i);
                            // moveIndex tracks the slot the current file held, shifted down when
                            // an earlier item is removed later. For example, [a,b,c,d] with c
                            // current and [c,a] deleted removes c at 2, then a at 0 moves the slot
                            // to 1, so d plays.
                            if (item == mCurrent) {
                                currentRemoved = true;
                                moveIndex = i;
                            } else if (i < moveIndex) {
                                moveIndex--;
                            }
                        }
                    }
                }
                if (currentRemoved) {
                    // When the current file was last, playback wraps to the first remaining item;
                    // an empty list gives null.
                    moveTo = moveIndex < mList.size() ? mList.get(moveIndex) : (mList.isEmpty() ? null : mList.get(0));
                }
            }
            if (currentRemoved) {
                if (moveTo != null) {
                    play(moveTo, 0);
                } else {
                    // With nothing left the player stops and no file is current.
                    stop();
                    mCurrent = null;
                }
            }
            mForwarder.notifyChange(65536);
        }

        @Override
        public void changeAudioListData(int position, FileItem fileItem) {
            synchronized (mList) {
                // Replaces the item in place without playing or reporting. The position must be
                // within the list, or ArrayList.set throws.
                mList.set(position, fileItem);
            }
        }

        @Override
        public boolean isNowPlayinglistReady() {
            return true;
        }

        @Override
        public boolean isPlayerStatusReady() {
            return true;
        }

        @Override
        public void setPlayerStatusListener(MediaPlayerStatusListener listener) {
            mListener = listener;
        }

        @Override
        public void setErrorListener(AudioErrorListener listener) {
            mErrorListener = listener;
        }

        @Override
        public void setHandlerCallback(Handler handler) {
        }

        @Override
        public void onSelectQualityItem(int index, long playTime) {
            // The phone's video screen switches its own stream.
        }

        @Override
        public String generatePhotoOriginalSizeDownloadUrl(QCL_Session session, FileItem fileItem) {
            // Without a session the file is treated as local and its local URL is returned.
            if (session == null) {
                return CommonResource.getLocalFileUrl(fileItem, true);
            }
            try {
                // Name and folder are URL-encoded as UTF-8 and then passed through replaceBlank;
                // the search path is used when set, else the target path. Any failure gives "".
                String name = QCL_EncodeStringHelper.replaceBlank(URLEncoder.encode(fileItem.getName(), "UTF-8"));
                String folder = fileItem.getSearchPath() != null && !fileItem.getSearchPath().isEmpty()
                        ? fileItem.getSearchPath() : fileItem.getTargetPath();
                folder = QCL_EncodeStringHelper.replaceBlank(URLEncoder.encode(folder, "UTF-8"));
                return CgiResult.genUrlDownloadOneFile(session, folder, name);
            } catch (Exception e) {
                DebugLog.log(e);
                return "";
            }
        }

        @Override
        public String generatePhotoThumbnailDownloadUrl(QCL_Session session, FileItem fileItem, int size) {
            return CommonResource.generateThumbUrl(session, fileItem, size);
        }

        @Override
        public String generateDownloadUrlByPreference(QCL_Session session, FileItem fileItem) {
            // Rule 1 gives the original file, 0 a 640 thumbnail, and any other value "".
            if (SystemConfig.VIEW_PHOTO_RULE == 1) {
                return generatePhotoOriginalSizeDownloadUrl(session, fileItem);
            }
            return SystemConfig.VIEW_PHOTO_RULE == 0 ? generatePhotoThumbnailDownloadUrl(session, fileItem, 640) : "";
        }

        @Override
        public String generateThumbUrlByPreference(QCL_Session session, FileItem fileItem) {
            return generatePhotoThumbnailDownloadUrl(session, fileItem, 640);
        }

        @Override
        public String generateOriginalSizeDownloadUrl(QCL_Session session, FileItem fileItem) {
            return generatePhotoOriginalSizeDownloadUrl(session, fileItem);
        }
    }
}
