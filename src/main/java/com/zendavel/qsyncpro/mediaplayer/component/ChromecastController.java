/*
 * Plays audio, photos and video on a Cast receiver through one shared ChromeCastManager, behind
 * the MediaPlayerInterface used by the player screens. A play request records the current
 * FileItem. A worker thread then refreshes the item's stat data, builds a CastMediaItem (URL, MIME
 * type, thumbnail, duration) and asks the manager to load it. Receiver callbacks arrive on the
 * inner MediaChromecastListener, which updates mAudioPlayerStatus, the status listener, the
 * handler callback and the player fragment. The playlist mAudioList and mCurrentPlaybackFile are
 * shared by navigation, playlist edits and those callbacks. The file type, video info, admin flag
 * and folder path are static, so every instance sees the same values.
 */
package com.zendavel.qsyncpro.mediaplayer.component;

import android.app.Activity;
import android.content.Context;
import android.content.res.XmlResourceParser;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.android.gms.cast.CastDevice;
import com.zendavel.chromecast.CastMediaItem;
import com.zendavel.chromecast.ChromeCastManager;
import com.zendavel.chromecast.MediaCastListenerImpl;
import com.zendavel.media.MultiZoneParam;
import com.zendavel.media.QnapPlayListPlayerFragment;
import com.zendavel.qsyncpro.QsyncApplication;
import com.zendavel.qsyncpro.R;
import com.zendavel.qsyncpro.common.CommonResource;
import com.zendavel.qsyncpro.common.SystemConfig;
import com.zendavel.qsyncpro.common.uicomponent.MultiSelectAdapter;
import com.zendavel.qsyncpro.common.videoplaybackprocess.VideoInfo;
import com.zendavel.qsyncpro.common.videoplaybackprocess.VideoPlaybackProcess;
import com.zendavel.qsyncpro.controller.ListController;
import com.zendavel.qsyncpro.datastruct.FileItem;
import com.zendavel.qsyncpro.filestation.CgiResult;
import com.zendavel.qsyncpro.transferstatus.SyncUtils;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogManagerV2;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.common.library.util.QCL_EncodeStringHelper;
import com.lanmetro.debugtools.DebugLog;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Random;

import org.talraren.filemanager.util.FileUtils;
import org.talraren.filemanager.util.MimeTypeParser;
import org.talraren.filemanager.util.MimeTypes;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Type 2 takes the video path (VideoInfo URL, quality list, player fragment), type 1 the photo
 * path (download URL by preference, image MIME), and any other type the audio path. Only type 3
 * uses repeat and shuffle in next() and previous().
 */
public class ChromecastController implements MediaPlayerInterface {

    private static final String TAG = "ChromecastController - ";

    /**
     * 640 is the same size that the photo URL builders below pass as a literal.
     */
    public static final int THUMBNAIL_SIZE_SMALL = 80;
    public static final int THUMBNAIL_SIZE_MEDIUM = 640;

    /**
     * Created with the controller, registered in init(), registered again after every
     * refreshCastMediaItem, and detached in release().
     */
    private MediaCastListenerImpl mMediaCastListenerImpl = new MediaChromecastListener();
    /**
     * Read only through getChromeCastManager(), which fetches it on first use.
     */
    private ChromeCastManager mCastManager = null;

    /**
     * 0 means a server file and 1 a local file. refreshCastMediaItem derives it from the path
     * except for video, which keeps whatever setContentType stored. It chooses both the URL route
     * and the duration source.
     */
    private int mContentType = 0;

    private FileItem mCurrentPlaybackFile = null;

    /**
     * next() and previous() find the current item with indexOf (equals). Playlist add and delete
     * compare entries by reference.
     */
    private ArrayList<FileItem> mAudioList = new ArrayList<FileItem>();

    private Handler mHandlerCallback = null;
    private QnapPlayListPlayerFragment mPlayerFragment = null;
    private AudioErrorListener mAudioPlayerErrorListener = null;
    private MediaPlayerStatusListener mAudioPlayerStatusListener = null;

    /**
     * Holds the last value given to updatePlayerStatus, or set directly by updateMediaStatus: 1
     * after the receiver reports 2, 2 after 3, and 3 after 1, after a stop or after a failure. 0
     * follows reset(). 4, 5, 40 and 41 are passed on as notices.
     */
    private int mAudioPlayerStatus = 0;

    /**
     * 3 replays the current item and 2 wraps around at either end of the list. Any other value
     * stops there. These are only read for type 3 files.
     */
    private int mCurrentLoopStatus = 2;
    /**
     * 1 makes next() and previous() pick a random list entry.
     */
    private int mCurrentShuffleStatus = 0;

    /**
     * Device volume on a 0..100 scale, refreshed from the manager on init, on multi-zone switch
     * and on volume callbacks.
     */
    private int mVolume = 50;
    /**
     * Last position in ms from updateSeekbar. It is zeroed on stop and on reset.
     */
    private int mLastPlayedTime = 0;
    /**
     * Start position asked for by play(fi, seekPos). getCurrentPosition reports it until the first
     * seekbar update sets it back to -1.
     */
    private int mPlayThenSeekPos = -1;

    /**
     * True when playback should begin at 0. sendMediaToChromecast then ignores the fragment's play
     * time.
     */
    private boolean mIsFromStart = false;
    /**
     * Set when playback ends, stops or fails. With it set, play() reloads the current file from 0
     * instead of resuming, and video positions are read one second back.
     */
    private boolean mEndReached = false;
    /**
     * Set by the disconnect callback and cleared by the connect callback.
     */
    private boolean mDisconnectToResetCastManager = false;

    /**
     * Static, so a VideoInfo stored through setVideoInfo by other code is what the next video load
     * uses.
     */
    private static VideoInfo mVideoInfo;

    private static int currentPlaybackFileType;

    /**
     * MIME type cached by setVideoInfo. It is the fallback when the current VideoInfo has none.
     */
    private static String mMediaMime = "";

    /**
     * Static values passed to the resolution table lookup in generateVideoQuality.
     */
    private static String mIsAdmin = "";
    private static String mCurrentFolderPath = "";


    private String mServerId = "";
    private QCL_Session mSession = null;
    private Context mContext = null;
    private Activity mActivity = null;

    /**
     * Quality labels and the selected index handed to the player fragment by startPlayContent.
     */
    protected String[] mQualityList = null;
    protected int mQualityListIndex = 0;

    /**
     * Last URL applied by a quality change. An equal URL skips the reload.
     */
    private String mMediaPreviousUrl = "";
    /**
     * URL the fragment shows for video. refreshVideoInfo also derives the title from it.
     */
    private String mMediaUrl = "";
    protected String mMediaTitle = "";
    private MimeTypes mMimeTypes;
    /**
     * Duration in ms of a local video, from the item's seconds value.
     */
    private long mLocalMediaDuration = 0;

    /**
     * Values for multiZoneStatus. Play and Pause are set by play and pause. Stop is compared in
     * the metadata callback to hold back resuming the video UI.
     */
    public static final int MultiZoneIdle = 0;
    public static final int MultiZonePlay = 1;
    public static final int MultiZonePause = 2;
    public static final int MultiZonePlayEnd = 3;
    public static final int MultiZoneStop = 4;

    private int multiZoneStatus = MultiZoneIdle;

    /**
     * Fallback duration for server videos whose item has no duration. It is used only when
     * positive.
     */
    private long mVideoDuration = 0;

    /**
     * Set after items are added to the playlist. The next generateVideoQuality then skips
     * switching the source once and clears the flag.
     */
    private boolean mFirstItem = false;

    /**
     * 1 after next(), 2 after previous(), 0 when the step hit a list edge. It is only set for
     * files other than type 3.
     */
    private int slideDirection = 0;

    /**
     * Only stores the context. The manager is fetched on the first call that needs it.
     */
    public ChromecastController(Context mContext) {
        this.mContext = mContext;
    }

    /**
     * On first use this fetches the application's manager, then runs init() and loads the MIME
     * table. mCastManager is assigned before init(), so init's own calls here return at once
     * instead of recursing.
     */
    private ChromeCastManager getChromeCastManager(final Context mContext) {
        if (mCastManager == null) {
            mCastManager = QsyncApplication.getCastManager(mContext);
            init();
            getMimeTypes();

        }
        return mCastManager;
    }

    @Override
    public void connectDevice(String devicePath, String deviceTitle) {

    }

    @Override
    public void disconnectDevice(String devicePath, String deviceTitle) {

    }

    @Override
    public void deinitStatus() {

    }

    @Override
    public void initStatus() {

    }

    /**
     * sendMediaToChromecast uses the fragment without a null check, so it must be set before any
     * video is sent.
     */
    public void setPlayerFragment(QnapPlayListPlayerFragment playerFragment) {
        mPlayerFragment = playerFragment;
    }

    /**
     * Needed to resolve content: URIs in refreshVideoInfo, for the resolution table and for the
     * transcode dialog.
     */
    public void setActivity(Activity mActivity) {
        this.mActivity = mActivity;
    }

    /**
     * With the check mRetryCount >= 0 and the default of 3, failed loads are retried at 3, 2, 1
     * and 0. That is four delayed retries, after which the next failure resets the count to 3
     * without retrying.
     */
    private static final int RETRY_COUNT_DEFAULT = 3;
    private int mRetryCount = RETRY_COUNT_DEFAULT;

    /**
     * The no-argument Handler uses the looper of the thread that builds the controller. The resend
     * runs only on the main looper, and uses the current mIsFromStart.
     */
    private Handler RetryLoadMediaHandler = new Handler(){
        @Override
        public void handleMessage(Message message) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                sendMediaToChromecast(mIsFromStart);
            }
        }
    };
    /**
     * Bound to the looper of the thread that builds the controller. onSelectQualityItem's worker
     * thread posts here, so processQualityChange runs on that thread. msg.obj carries the play
     * time as a boxed Long.
     */
    private Handler mQualityChangeHandler = new Handler(Looper.myLooper()) {
        @Override
        public void handleMessage(Message msg) {
            int selectIndex = msg.arg1;
            long playTime = (Long) msg.obj;
            processQualityChange(selectIndex, playTime);
        }
    };

    /**
     * Once playback has ended, this reloads the current file from 0 with notice 4. Otherwise it
     * resumes the receiver unless it already reports 2 (playing, per isPlaying) and restarts the
     * progress timer.
     */
    @Override
    public void play() {

        DebugLog.log(TAG + "play()");
        if (mEndReached) {
            updatePlayerStatus(4);
            mLastPlayedTime = 0;
            mPlayThenSeekPos = -1;
            multiZoneStatus = MultiZonePlay;
            getMediaInfo(mCurrentPlaybackFile, 0);
        } else if (getChromeCastManager(mContext).getPlayerState() != 2) {

            // Calls play() on the manager, then starts the refresh timer that drives
            // updateSeekbar.
            getChromeCastManager(mContext).play();
            getChromeCastManager(mContext).startRefreshTimer();
        }

    }

    @Override
    public void play(FileItem fi) {
        // Seek position 0 marks the request as starting from the beginning.
        play(fi,0);
    }

    /**
     * A null item is ignored, which is how next() and previous() end at a list edge. For type 2
     * only the state is recorded, and startPlayContent does the loading. Other types load on a
     * worker thread.
     */
    @Override
    public void play(FileItem fi, int seekPos) {

        if(seekPos<=0)
            mIsFromStart=true;
        else
            mIsFromStart=false;

        if (fi != null) {
            DebugLog.log(TAG + "play() fileItem: " + fi.getName() + "seekPos: "+seekPos);

            mPlayThenSeekPos = seekPos;
            mCurrentPlaybackFile = fi;
            multiZoneStatus = MultiZonePlay;
            if(currentPlaybackFileType!=2) {
                getMediaInfo(fi,seekPos);
            }

        }
    }

    /**
     * Runs off the caller's thread. Server files first get their stat data, such as duration, then
     * the cast item is rebuilt and loaded. Photos always load at 0. Any exception is only logged,
     * so a failed load leaves the player status unchanged.
     */
    private void getMediaInfo(final FileItem fileItem, int seekPos) {

        final int finalSeekPos = seekPos;
        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    mCurrentPlaybackFile = fileItem;
                    if (!CommonResource.isLocalFile(fileItem.getPath())) {
                        ListController.getMediaFileStat(mContext, mSession, CommonResource.getCurrentFolderPath(), null, fileItem);
                    }

                    refreshCastMediaItem(fileItem);
                    // Cleared before loading, so play() resumes normally afterwards instead of
                    // reloading.
                    mEndReached = false;
                    if(currentPlaybackFileType==1) {
                        getChromeCastManager(mContext).loadMedia(true, 0);
                    }
                    else
                        getChromeCastManager(mContext).loadMedia(true, finalSeekPos);

                    // Restarts the position updates after each load.
                    getChromeCastManager(mContext).startRefreshTimer();

                } catch (Exception e) {
                    DebugLog.log(e);
                }
            }

        });
        thread.start();
    }

    @Override
    public void pause() {

        // multiZoneStatus and the status listener are updated right after the pause request,
        // without waiting for the receiver.
        getChromeCastManager(mContext).pause();
        multiZoneStatus = MultiZonePause;
        updatePlayerStatus(2);

    }

    @Override
    public void stop() {
        DebugLog.log(TAG + "stop()");
        stopMediaPlayer();
    }

    @Override
    public void previous() {
        // Navigation always starts the new item at 0.
        mIsFromStart=true;
        int currentIndex = mAudioList.indexOf(mCurrentPlaybackFile);
        FileItem nextFileItem = null;

        if (mAudioList.size() > 0 && currentIndex == mAudioList.size()) {
            DebugLog.log(TAG + "cannot find correct index");
        }

        DebugLog.log(TAG + "Current Audio Index: " + currentIndex);
        if (mCurrentPlaybackFile != null && mCurrentPlaybackFile.getName() != null) {
            DebugLog.log(TAG + "Current Audio File: " + mCurrentPlaybackFile.getName());
            DebugLog.log(TAG + "Audio List Size: " + mAudioList.size());
        }

        // With type 3 and repeat-one (3) the current item plays again. If the current file is not
        // in the list, it plays that file itself.
        if (currentPlaybackFileType == 3) {
            if (mCurrentLoopStatus == 3) {
                nextFileItem = currentIndex >= 0 ? mAudioList.get(currentIndex) : mCurrentPlaybackFile;
            } else {
                if (mCurrentShuffleStatus == 1) {
                    // Shuffle may choose the current index again.
                    nextFileItem = mAudioList.get(getRandomIndex());
                } else {
                    if ((currentIndex - 1) >= 0) {
                        nextFileItem = mAudioList.get(currentIndex - 1);
                    } else if (mCurrentLoopStatus == 2) {
                        nextFileItem = mAudioList.get(mAudioList.size() - 1);
                    } else {
                        updatePlayerStatus(3);
                        return;
                    }
                }
            }
        } else {
            // Other types only step back inside the list. At index 0, nextFileItem stays null,
            // slideDirection becomes 0, and play(null) does nothing.
            if ((currentIndex - 1) >= 0) {
                nextFileItem = mAudioList.get(currentIndex - 1);
                mCurrentPlaybackFile = nextFileItem;
                slideDirection = 2;
            } else {
                slideDirection = 0;
            }
        }
        if (nextFileItem != null) {
            DebugLog.log(TAG + "Previous Audio File: " + nextFileItem.getName());
        }
        play(nextFileItem);
    }

    @Override
    public void next() {
        // Also called from onMediaPlayEnd, so auto-advance follows the same repeat and shuffle
        // rules.
        mIsFromStart=true;
        int currentIndex = mAudioList.indexOf(mCurrentPlaybackFile);
        FileItem nextFileItem = null;
        if (mAudioList.size() > 0 && currentIndex == mAudioList.size()) {
            DebugLog.log(TAG + "cannot find correct index");
        }

        DebugLog.log(TAG + "Current Audio Index: " + currentIndex);
        if (mCurrentPlaybackFile != null && mCurrentPlaybackFile.getName() != null) {
            DebugLog.log(TAG + "Current Audio File: " + mCurrentPlaybackFile.getName());
            DebugLog.log(TAG + "Audio List Size: " + mAudioList.size());
        }

        if (currentPlaybackFileType == 3) {
            if (mCurrentLoopStatus == 3) {
                nextFileItem = currentIndex >= 0 ? mAudioList.get(currentIndex) : mCurrentPlaybackFile;
            } else {
                if (mCurrentShuffleStatus == 1) {
                    nextFileItem = mAudioList.get(getRandomIndex());
                } else {
                    if ((currentIndex + 1) < mAudioList.size()) {
                        nextFileItem = mAudioList.get(currentIndex + 1);
                    } else if (mCurrentLoopStatus == 2) {
                        nextFileItem = mAudioList.get(0);
                    } else {
                        updatePlayerStatus(3);
                        return;
                    }
                }
            }
        } else {
            // Other types advance only while a later item exists. At the end, nextFileItem stays
            // null and nothing is played.
            if ((currentIndex + 1) < mAudioList.size()) {
                nextFileItem = mAudioList.get(currentIndex + 1);
                mCurrentPlaybackFile = nextFileItem;
                slideDirection = 1;
            } else {
                slideDirection = 0;
            }
        }
        if (nextFileItem != null) {
            DebugLog.log(TAG + "Next Audio File: " + nextFileItem.getName());
        }
        play(nextFileItem);
    }

    /**
     * Empties the playlist, clears the manager's media state, stops the progress timer and sends
     * status 0.
     */
    @Override
    public void reset() {
        mCurrentPlaybackFile = null;
        clearPlaylist();
        getChromeCastManager(mContext).clearMediaState();
        getChromeCastManager(mContext).cancelRefreshTimer();
        updatePlayerStatus(0);
    }

    /**
     * Runs reset() before detaching the listener, so no more callbacks reach this controller.
     */
    @Override
    public void release() {
        reset();

        if (getChromeCastManager(mContext) != null) {
            getChromeCastManager(mContext).removeCastListener(mMediaCastListenerImpl);
        }
    }

    @Override
    public void setRepeatMode(int repeatmode) {
        mCurrentLoopStatus = repeatmode;
    }

    @Override
    public void setShuffleMode(int shufflemode) {
        mCurrentShuffleStatus = shufflemode;
    }

    @Override
    public void setPlayerStatusListener(MediaPlayerStatusListener listener) {
        mAudioPlayerStatusListener = listener;
    }

    @Override
    public void setErrorListener(AudioErrorListener listener) {
        mAudioPlayerErrorListener = listener;
    }

    /**
     * Only logs, and only when the current file type is video.
     */
    public void updateVideoFragment() {
        if (currentPlaybackFileType == 2) {
            DebugLog.log("0331 updateVideoFragment XDDDDD  ");
        }
    }

    /**
     * Sets mMediaTitle for the video panel. For local content it comes from the URL: a content:
     * URI asks the resolver, so mActivity must be set. A file:/ URL uses the current item's name.
     * Anything else uses the last path segment, so ".../movies/a.mp4" gives "a.mp4", and a URL
     * whose only slash is at index 0 keeps the old title.
     */
    private void refreshVideoInfo()
    {
        DebugLog.log(TAG + "refreshVideoInfo");
        if(mContentType == 1)
        {
            if(mMediaUrl.contains("content:"))
            {
                Uri videoUri=Uri.parse(mMediaUrl);
                CommonResource.getFilePathFromContentUri(videoUri, mActivity.getContentResolver());
                mMediaTitle=CommonResource.getFileNameByUri(videoUri, mActivity.getContentResolver());
                CommonResource.getFolderPath(mMediaUrl);
            }
            else
            {
                if(mMediaUrl.contains("file:/"))
                {
                    if(mCurrentPlaybackFile!=null) {
                        mMediaTitle=mCurrentPlaybackFile.getName();
                        mCurrentPlaybackFile.getOriginalPath();

                    }
                }
                else
                {
                    int lastindex = mMediaUrl.lastIndexOf("/");
                    if(lastindex > 0) {
                        mMediaTitle = mMediaUrl.substring(lastindex + 1, mMediaUrl.length());
                    }
                    CommonResource.getFolderPath(mMediaUrl);
                }
            }
        }
        else
        {
            if (mVideoInfo != null) {
                // Server videos take the item's name when a VideoInfo is present, which requires
                // mCurrentPlaybackFile to be non-null.
                mMediaTitle =mCurrentPlaybackFile.getName();
            }
        }

        DebugLog.log(TAG + "refreshVideoInfo mMediaUrl:"+mMediaUrl);

    }

    /**
     * Caches the device volume so the fragment's multi-zone parameters start from it.
     */
    @Override
    public void switchMultiZone() {
        mVolume=(int)getChromeCastManager(mContext).getDeviceVolume();
        if(mPlayerFragment!=null) {
            mPlayerFragment.showControlBarLayout(true);
        }
    }

    /**
     * Entry point for video. It builds the quality list first because that can switch the source
     * and replace mVideoInfo, then derives the title, then builds the cast item from the new URL.
     * Next it updates the listener and the fragment (duration, play time, volume, qualities). The
     * media is sent only when the Cast application is already connected.
     */
    public void startPlayContent() {
        updatePlayerStatus(4);
        generateVideoQuality(mCurrentPlaybackFile);
        refreshVideoInfo();
        refreshCastMediaItem(mCurrentPlaybackFile);

        DebugLog.log("0408 startPlayContent title:"+mMediaTitle);
        DebugLog.log("0408 startPlayContent mMediaUrl:"+mMediaUrl);

        if(mAudioPlayerStatusListener!=null) {
            mAudioPlayerStatusListener.updateMediaTitle(mMediaTitle);
            mAudioPlayerStatusListener.updateButtonStatus();
            mAudioPlayerStatusListener.updatePlayListStatus();
        }
        if(mPlayerFragment!=null){
            long videoLength =getVideoDuration(mCurrentPlaybackFile);
            long videoPlayTime=mPlayerFragment.getPlayTime();

            DebugLog.log("0408 startPlayContent chromecast length:" + videoLength);
            DebugLog.log("0408 startPlayContent chromecast playTime:" + videoPlayTime);
            DebugLog.log("0408 startPlayContent chromecast mMediaTitle:" + mMediaTitle);

            MultiZoneParam mMultiZoneParam = new MultiZoneParam(videoLength,videoPlayTime,mVolume);
            mPlayerFragment.showControlBarLayout(true);
            mPlayerFragment.playLocation(mMediaUrl,mMediaTitle,mQualityList,mQualityListIndex, mMultiZoneParam);
        }

        if(getChromeCastManager(mContext).isApplicationConnected()) {
            sendMediaToChromecast(mIsFromStart);
        }
    }

    /**
     * The start position comes from the fragment unless b asks for 0, in which case the fragment's
     * time is also zeroed. After the end was reached the position moves back one second, floored
     * at 0: 5000 ms becomes 4000, and 600 ms becomes 0.
     */
    public void sendMediaToChromecast(boolean b) {

        DebugLog.log("0408 sendMediaToChromecast() fromStart:"+b);
        long videoPlayTime=0;
        if(b){
            videoPlayTime=0;
            mPlayerFragment.updateMultiZonePlayTime(0);
        } else{
            videoPlayTime=mPlayerFragment.getPlayTime();
        }

        if(mEndReached) {
            videoPlayTime = mPlayerFragment.getPlayTime() - 1000;
            if(videoPlayTime < 0)
                videoPlayTime = 0;
        }
        DebugLog.log("408 sendMediaToChromecast() videoPlayTime:"+videoPlayTime);

        // A failed load is retried one second later through RetryLoadMediaHandler. Any success, or
        // running out of retries, puts the counter back to 3.
        if( !getChromeCastManager(mContext).loadMedia(true, videoPlayTime) && mRetryCount >= 0){
            RetryLoadMediaHandler.sendEmptyMessageDelayed(0, 1000);
            mRetryCount--;
        } else {
            mRetryCount = RETRY_COUNT_DEFAULT;
        }
    }

    /**
     * Clamps the value to 0..getMaxVolume(), so 130 becomes 100 and -5 becomes 0.
     */
    @Override
    public void setVolume(int volumeturn) {
        if(volumeturn > getMaxVolume()){
            volumeturn = getMaxVolume();
        }else if(volumeturn < 0){
            volumeturn = 0;
        }
        getChromeCastManager(mContext).setVolume(volumeturn);
    }

    @Override
    public int getMaxVolume() {
        return 100;
    }

    @Override
    public void clearPlaylist() {
        if (mAudioList != null) {
            mAudioList.clear();
        }
        mCurrentPlaybackFile = null;
    }

    /**
     * The refresh timer is stopped so stale positions are not reported during the seek. Metadata
     * callbacks restart it once the receiver plays again. The return value is always 0.
     */
    @Override
    public long seek(long location) {

        getChromeCastManager(mContext).cancelRefreshTimer();
        getChromeCastManager(mContext).seek(location);

        return 0;
    }

    @Override
    public int getPlayBackStatus() {
        return 0;
    }

    @Override
    public int getPlayerStatus() {
        return mAudioPlayerStatus;
    }

    @Override
    public int getRepeatMode() {
        return mCurrentLoopStatus;
    }

    @Override
    public int getShuffleMode() {
        return mCurrentShuffleStatus;
    }

    /**
     * Item durations are stored as whole seconds and converted to ms, so "245" gives 245000. With
     * no item or an empty value, the manager's media duration is used.
     */
    @Override
    public int getDuration() {
        if (mCurrentPlaybackFile != null && !mCurrentPlaybackFile.getDuration().equals("")) {
            return Integer.valueOf(mCurrentPlaybackFile.getDuration()) * 1000;
        } else {
            return (int)getChromeCastManager(mContext).getMediaDuration();
        }
    }

    /**
     * Video takes the fragment's play time, one second back (floored at 0) after the end. Other
     * types report a pending seek position until the first seekbar update, and after that the last
     * reported position.
     */
    @Override
    public int getCurrentPosition() {

        long currentTime = 0;

        if(currentPlaybackFileType==2) {
            if (mPlayerFragment != null) {
                currentTime = mPlayerFragment.getPlayTime();
            }
            if(mEndReached) {
                if(mPlayerFragment != null) {
                    currentTime = mPlayerFragment.getPlayTime() - 1000;
                    if(currentTime < 0)
                        currentTime = 0;
                }
            }
        }
        else {
            if(mPlayThenSeekPos > 0){
                currentTime = mPlayThenSeekPos;
            } else {
                currentTime = mLastPlayedTime;
            }
        }

        return (int)currentTime;
    }

    @Override
    public String getCurrentPlaybackTitle() {
        return null;
    }

    @Override
    public String getCurrentPlaybackPath() {
        return null;
    }

    @Override
    public int getCurrentVolume() {

            // Device volume from the manager, cut to an int.
            return (int)getChromeCastManager(mContext).getDeviceVolume();
        }

    /**
     * With no current item, the first playlist entry becomes current, but only while the status is
     * 0 (reset) or 3 (stopped or ended).
     */
    @Override
    public FileItem getCurrentPlaybackFile() {
        DebugLog.log("SystemConfig -  chromecast >>>>>>getCurrentPlaybackFile");
        if (mCurrentPlaybackFile == null) {
            if (mAudioList.size() > 0) {
                if(mAudioPlayerStatus == 0 || mAudioPlayerStatus == 3) {
                    mCurrentPlaybackFile = mAudioList.get(0);
                }
            }
        }

        return mCurrentPlaybackFile;
    }

    @Override
    public ArrayList<FileItem> getPlaylist() {
        return mAudioList;
    }

    @Override
    public void changeAudioListData(int position, FileItem fileItem) {
        // Replaces the entry in place; an index outside the list makes ArrayList throw.
        if (mAudioList != null) {
            mAudioList.set(position, fileItem);
        }
    }

    @Override
    public void addPlaylistItems(ArrayList<FileItem> list, int byMethod) {

        // Shares the controller's lock with deletePlaylistItems and stopMediaPlayer.
        synchronized (this) {

            // 1: play next, 0: front of playlist, otherwise append
            if (byMethod == 1) {

                // The current item is found by reference. If it is not found, current stays -1 and
                // the new items go to the front. Example: with 5 items and the current one at
                // index 2, the new items start at index 3. With the current one last, they are
                // appended.
                int current = -1;
                if (mAudioList != null) {
                    if (mCurrentPlaybackFile != null) {
                        for (int i = 0; i < mAudioList.size(); i++) {
                            if (mCurrentPlaybackFile == mAudioList.get(i)) {
                                current = i;
                                break;
                            }
                        }
                    }

                    if ((current + 1) < mAudioList.size()) {
                        addToPlayList(list, current + 1);
                    } else if (mAudioList.size() == 0) {
                        addToPlayList(list, 0);
                    } else {
                        addToPlayList(list, Integer.MAX_VALUE);
                    }
                }
            } else if (byMethod == 0) {
                addToPlayList(list, 0);
            } else {
                addToPlayList(list, Integer.MAX_VALUE);
            }
            // Tells the status listener that the playlist changed, using the update code 65536.
            notifyChange(65536);
        }
    }

    @Override
    public void deletePlaylistItems(ArrayList<FileItem> deleteItem) {

        synchronized (this) {

            // Every entry that is the same object as a deleted item is removed. The inner loop
            // runs backwards so that removing an entry does not shift entries still to be checked.
            if (deleteItem != null && deleteItem.size() > 0) {
                for (FileItem fi : deleteItem) {
                    for (int i = (mAudioList.size() - 1); i >= 0; i--) {

                        if (fi == mAudioList.get(i)) {

                            mAudioList.remove(i);

                            // Deleting the playing item starts whatever moved into its slot. If it
                            // was last, the first entry plays, and an empty list stops the
                            // receiver.
                            if (fi == mCurrentPlaybackFile) {
                                playItem(i);
                            }

                        }
                    }
                }
            }
            // An emptied list also clears the current item.
            if (mAudioList.size() == 0) {
                clearPlaylist();
            }
        }
    }

    @Override
    public boolean isPlaying() {
        // The manager's state 2 is the only one treated as playing.
        if (getChromeCastManager(mContext).getPlayerState() == 2) {
            return true;
        }
        return false;
    }

    @Override
    public void setHandlerCallback(Handler handlerCallback) {
        mHandlerCallback = handlerCallback;
    }

    public void setContext(Context context) {
        mContext = context;
    }

    /**
     * Only receiver states 3 and 2 reach the fragment's button. Other states are ignored.
     */
    private void updatePlayerButtonStatus(int mediaPlayerState) {

        if (mediaPlayerState == 3) {
            mPlayerFragment.setPlayerState(3);
        } else if (mediaPlayerState == 2) {
            mPlayerFragment.setPlayerState(2);
        }
    }

    /**
     * Reached only from getChromeCastManager after the manager is assigned. It caches the device
     * volume and registers the listener.
     */
    private void init() {

        mVolume = (int)getChromeCastManager(mContext).getDeviceVolume();
        getChromeCastManager(mContext).setCastListener(mMediaCastListenerImpl);
    }


    /**
     * Maps a controller state to the fragment's state, with video using other values: 1 becomes 2
     * for video and 1 otherwise, 2 becomes 3 or 2, 24 becomes 1 or 24, and 0 always becomes 24.
     * Without a fragment nothing happens.
     */
    protected void setPlaybackStatus(int state) {
        if(mPlayerFragment == null){return;}

        switch (state) {
            case 1:
                if (currentPlaybackFileType == 2) {

                    mPlayerFragment.setPlayerState(2);
                } else {

                    mPlayerFragment.setPlayerState(1);
                }
                break;
            case 2:
                if (currentPlaybackFileType == 2) {
                    mPlayerFragment.setPlayerState(3);
                } else {
                    mPlayerFragment.setPlayerState(2);
                }
                break;
            case 24:
                if (currentPlaybackFileType == 2) {
                    mPlayerFragment.setPlayerState(1);
                } else {
                    mPlayerFragment.setPlayerState(24);
                }
                break;
            case 0:
                mPlayerFragment.setPlayerState(24);
                break;
            default:
                break;
        }
    }

    /**
     * An empty resolution table leaves no quality list and index 0. Otherwise the source switches
     * to the last entry, unless a playlist add just set mFirstItem. A single entry selects index
     * 0, and longer lists take the index from the current VideoInfo.
     */
    private void generateVideoQuality(FileItem mCurrentPlaybackFile) {
        DebugLog.log(TAG + "generateVideoQuality");
        ArrayList arrayChoiceList = VideoPlayBackUtil.getVideoResolutionTable(mActivity, mSession, mIsAdmin, mCurrentFolderPath, mCurrentPlaybackFile, mVideoInfo);
        DebugLog.log(TAG + "generateVideoQuality arrayChoiceList size:" + arrayChoiceList.size());
        if (arrayChoiceList.size() > 0) {
            mQualityList = VideoPlayBackUtil.convertToQualityList(arrayChoiceList);
        } else {
            mQualityList = null;
            mQualityListIndex = 0;
        }

        if (mQualityList != null) {
            if(mFirstItem) {
                mFirstItem = false;
            } else {
                changeVideoSource(mQualityList.length-1);
            }
            if (mQualityList.length == 1) {
                mQualityListIndex = 0;
            } else {
                mQualityListIndex = VideoPlayBackUtil.getSelectResolutionIndex(mVideoInfo, mQualityList);
            }
        }

        DebugLog.log(TAG + "generateVideoQuality mQualityListIndex:" + mQualityListIndex);
    }

    /**
     * Looks up the playback process for the index and runs it with stream processing turned off.
     * Its VideoInfo then becomes the shared static one. With no process for the index, mVideoInfo
     * stays as it was.
     */
    private void changeVideoSource(int currentResolution) {
        DebugLog.log(TAG + "changeVideoSource index:" + currentResolution);
        VideoPlaybackProcess videoProcess = VideoPlayBackUtil.getVideoPlaybackProcessMap().get(currentResolution);
        if (videoProcess != null) {
            DebugLog.log(TAG + "videoProcess is not null");
            videoProcess.enableStreamProcess(false);
            videoProcess.process();
            mVideoInfo = videoProcess.getVideoInfo();
        } else {
            DebugLog.log(TAG + "videoProcess is null");
        }
    }

    private String getPhotoMimeaType(String filePath) {
        String result = "image/*";

        MimeTypeParser mtp = new MimeTypeParser();
        MimeTypes mimeTypesXML = null;
        XmlResourceParser in = mContext.getResources().getXml(R.xml.mimetypes);

        try {
            mimeTypesXML = mtp.fromXmlResource(in);
        } catch (XmlPullParserException e) {
            DebugLog.log(e);
        } catch (IOException e) {
            DebugLog.log(e);
        }

        if (mimeTypesXML != null) {
            result = mimeTypesXML.getMimeType(filePath);
        }

        return result;
    }


    /**
     * Builds the CastMediaItem for a file and hands it to the manager. A null file does nothing.
     * Video URLs come from mVideoInfo, photos from the download preference, and audio from the
     * item path. Local files are then routed through the transfer HTTP server.
     */
    private void refreshCastMediaItem(FileItem file) {
        if(file != null) {
            String ret = "";
            CastMediaItem mediaItem = null;
            try {

                this.mCurrentPlaybackFile = file;
                // Video keeps the content type set through setContentType. Other types are classed
                // local or server by their path.
                if (currentPlaybackFileType != 2) {
                    if (!CommonResource.isLocalFile(file.getPath())) {
                        mContentType = 0;
                    } else {
                        mContentType = 1;
                    }
                }

                String title = null;
                // Falls back to the file name when the title is null or empty. The result also
                // drives the MIME lookup by extension.
                if (this.mCurrentPlaybackFile.getTitle() == null
                        || (this.mCurrentPlaybackFile.getTitle() != null && this.mCurrentPlaybackFile.getTitle().equals(""))) {
                    title = this.mCurrentPlaybackFile.getName();
                } else {
                    title = this.mCurrentPlaybackFile.getTitle();
                }
                String playUrl = this.mCurrentPlaybackFile.getPath();
                // Makes sure the manager exists, and with it mMimeTypes, before the MIME table is
                // read on the next line.
                getChromeCastManager(mContext);
                String mimeType = mMimeTypes.getMimeType(title);
                mMediaTitle = title;
                if (currentPlaybackFileType == 2) {
                    playUrl = mVideoInfo.getMediaURL();
                    mimeType = mVideoInfo.getMimeType();
                    if(mimeType == null || mimeType.isEmpty()) {
                        mimeType = mMediaMime;
                    }
                    if(mimeType == null || mimeType.isEmpty()) {
                        mimeType = "video/*";
                    }
                    mMediaUrl = playUrl;
                } else if (currentPlaybackFileType == 1) {
                    playUrl = generateDownloadUrlByPreference(mSession, mCurrentPlaybackFile);
                    mimeType = getPhotoMimeaType(mCurrentPlaybackFile.getName());
                    if (mimeType == null || mimeType.isEmpty())
                        mimeType = "image/*";
                } else {
                    if (mimeType == null || mimeType.isEmpty())
                        mimeType = "audio/*";
                }

                // Local video is served from its download location, photos lose their file URL
                // prefix, and audio uses the local file URL. Each is then exposed through the
                // transfer HTTP server for mServerId.
                if (mContentType == 1) {
                    if (currentPlaybackFileType == 2) {
                        if(mCurrentPlaybackFile != null && !mCurrentPlaybackFile.getDuration().isEmpty()) {
                            mLocalMediaDuration = 1000 *Integer.valueOf(mCurrentPlaybackFile.getDuration());
                        }

                        playUrl = SyncUtils.formatPath(mCurrentPlaybackFile.getDownloadDestPath(), mCurrentPlaybackFile.getName());
                        mMediaUrl = playUrl;
                    } else if (currentPlaybackFileType == 1) {
                        playUrl = CommonResource.removeFileUrl(playUrl);
                    } else {
                        playUrl = CommonResource.getLocalFileUrl(mCurrentPlaybackFile, false);
                    }

                    playUrl = CommonResource.getUrlFromTransferHttpServer(mContext, playUrl, mServerId);
                    mediaItem = new CastMediaItem();
                    mediaItem.setTitle(title);
                    mediaItem.setFileUrl(playUrl);
                    // Stores the duration measured from the local file back on the item, so later
                    // reads of getDuration see it.
                    mCurrentPlaybackFile.setDuration(String.valueOf(FileUtils.getLocalFileDuration(mCurrentPlaybackFile.getPath() + "/" + mCurrentPlaybackFile.getName())));
                    ret = "";
                } else {
                    if (currentPlaybackFileType == 2 && mVideoInfo != null) {
                        playUrl = mVideoInfo.getMediaURL();
                        mMediaUrl = playUrl;
                    }
                    if (!playUrl.isEmpty() && (playUrl.startsWith("https") || playUrl.contains("127.0.0.1"))) {
                        DebugLog.log("1. playUrl: " + playUrl);
                        playUrl = CommonResource.getUrlFromTransferHttpServer(mContext, playUrl, mServerId);
                        DebugLog.log("2. playUrl: " + playUrl);
                    }
                    ret = MultiSelectAdapter.generateUrl(mSession, mCurrentPlaybackFile);
                    mediaItem = new CastMediaItem();
                    mediaItem.setTitle(title);
                    mediaItem.setFileUrl(playUrl);
                    mediaItem.setImageUrl(ret);
                }

                // Non-photo items pass a duration in ms to the manager: the item's seconds times
                // 1000, or for video with no value, getVideoDuration. Otherwise it is 0.
                if (currentPlaybackFileType != 1) {
                    long mediaDuration = 0l;
                    if (!mCurrentPlaybackFile.getDuration().equals("")) {
                        mediaDuration = Integer.valueOf(mCurrentPlaybackFile.getDuration()) * 1000;
                    } else if (currentPlaybackFileType == 2) {
                        mediaDuration = getVideoDuration(mCurrentPlaybackFile);
                    }
                    getChromeCastManager(mContext).setMediaDuration(mediaDuration);

                } else if (currentPlaybackFileType != 2) {
                    updateVideoFragment();
                }
                mediaItem.setMimeaType(mimeType);
                DebugLog.log(TAG + "title: " + title);
                DebugLog.log(TAG + "url: " + playUrl);
                DebugLog.log(TAG + "mimeType: " + mimeType);
                DebugLog.log(TAG + "imageUrl: " + ret);
                DebugLog.log(TAG + "mContentType: " + mContentType);

                // The content type is passed on so the manager knows whether the URL is local or
                // remote. Status notice 5 is sent for types other than video.
                getChromeCastManager(mContext).setPlayMediaContent(mediaItem, mContentType);
                if (currentPlaybackFileType != 2) {
                    updatePlayerStatus(5);
                }

                getChromeCastManager(mContext).setCastListener(mMediaCastListenerImpl);
            } catch (Exception e) {
                DebugLog.log("Exception: " + e.toString());
            }
        }
    }

    /**
     * Without a session the local file URL is returned. Otherwise the name and the folder path are
     * URL-encoded, with blanks replaced by the helper. The search path is used when it is
     * non-empty, the target path otherwise. On an encoding failure the result is "".
     */
    @Override
    public String generatePhotoOriginalSizeDownloadUrl(QCL_Session session, FileItem fileItem) {
        String url = "";
        if (session == null) {
            return CommonResource.getLocalFileUrl(fileItem, true);
        }
        try {
            String fileName = new String(fileItem.getName());
            fileName = QCL_EncodeStringHelper.replaceBlank(URLEncoder.encode(fileName, "UTF-8"));
            String searchPath = fileItem.getSearchPath();
            if (searchPath == null || searchPath.equals("")) {
                String path = fileItem.getTargetPath();
                path = QCL_EncodeStringHelper.replaceBlank(URLEncoder.encode(path, "UTF-8"));
                url = CgiResult.genUrlDownloadOneFile(session, path, fileName);
            } else {
                searchPath = QCL_EncodeStringHelper.replaceBlank(URLEncoder.encode(searchPath, "UTF-8"));
                url = CgiResult.genUrlDownloadOneFile(session, searchPath, fileName);
            }
        } catch (Exception e) {
            DebugLog.log(e);
        }
        return url;
    }

    @Override
    public String generatePhotoThumbnailDownloadUrl(QCL_Session session, FileItem fileItem, int size) {
        String ret = "";
        ret = CommonResource.generateThumbUrl(session, fileItem, size);
        return ret;
    }

    /**
     * View rule 1 gives the original-size URL and rule 0 a 640 thumbnail. Any other rule, or an
     * exception, gives "".
     */
    @Override
    public String generateDownloadUrlByPreference(QCL_Session session, FileItem fileItem) {
        String url = "";
        try {
            if (SystemConfig.VIEW_PHOTO_RULE == 1) {
                url = generatePhotoOriginalSizeDownloadUrl(session, fileItem);
            } else if (SystemConfig.VIEW_PHOTO_RULE == 0) {
                url = generatePhotoThumbnailDownloadUrl(session, fileItem, 640);
            }
        } catch (Exception e) {
            DebugLog.log(e);
        }
        return url;
    }

    @Override
    public String generateThumbUrlByPreference(QCL_Session session, FileItem fileItem) {
        String url = "";
        try {
            // Always the 640 thumbnail, whatever the view rule.
            url = generatePhotoThumbnailDownloadUrl(session, fileItem, 640);
        } catch (Exception e) {
            DebugLog.log(e);
        }
        return url;
    }

    @Override
    public String generateOriginalSizeDownloadUrl(QCL_Session session, FileItem fileItem) {
        String url = "";
        try {
            url = generatePhotoOriginalSizeDownloadUrl(session, fileItem);
        } catch (Exception e) {
            DebugLog.log(e);
        }
        return url;
    }

    /**
     * Turns manager callbacks into controller state. Messages to mHandlerCallback use what codes:
     * 1 remote invoke, 2 connected, 3 disconnected, 4 volume changed on a non-video type, and 5
     * finished or idle on a non-video type.
     */
    protected class MediaChromecastListener extends MediaCastListenerImpl {

        @Override
        public void onRemoteMediaInvoke() {

            DebugLog.log(TAG + "onRemoteMediaInvoke: ");
            // After a remote-side start, later sends resume from the fragment's time instead of 0.
            mIsFromStart=false;

            if (mHandlerCallback != null) {
                updatePlayerStatus(4);
                Message msg = Message.obtain();
                msg.what = 1;
                mHandlerCallback.sendMessage(msg);
            }
        }

        @Override
        public void onDeviceConnected(CastDevice castDevice) {

            DebugLog.log(TAG + "onDeviceConnected: ");
            // Sends notice 4 and what=2 only when a handler callback is set.
            mDisconnectToResetCastManager = false;
            if (mHandlerCallback != null) {
                updatePlayerStatus(4);
                Message msg = Message.obtain();
                msg.what = 2;
                mHandlerCallback.sendMessage(msg);
            }
        }

        @Override
        public void onDeviceDisconnected() {

            DebugLog.log(TAG + "onDeviceDisconnected: ");
            mDisconnectToResetCastManager = true;
            if (mHandlerCallback != null) {
                Message msg = Message.obtain();
                msg.what = 3;
                mHandlerCallback.sendMessage(msg);
            }
        }

        @Override
        public void onFailed(String resourceId, int resourceOfStringId,
                             int statusCode) {

            DebugLog.log(TAG + "onFailed: ");
            // Stops the timer and marks playback ended first. Status codes 6 and 7 also drop the
            // connection. The error listener always gets code -2, and video also refreshes the
            // fragment's Cast UI.
            resetPlayerStatus();


            if(statusCode == 7 ||
                    statusCode == 6) {
                getChromeCastManager(mContext).disconnect();
            }

            if (mAudioPlayerErrorListener != null) {
                mAudioPlayerErrorListener.onAudioError(-2, 0);
            }

            if (currentPlaybackFileType == 2) {
                resetPlayerStatus();
                if(mPlayerFragment!=null) {
                    mPlayerFragment.updateChromecastUIStatus(true);
                }
            }
        }

        @Override
        public void updateSeekbar(int position, int duration) {

            // Each report also clears a pending seek, so getCurrentPosition switches to live
            // positions.
            mLastPlayedTime = position;
            mPlayThenSeekPos = -1;
            if (currentPlaybackFileType == 2) {
                // For video, a position of 0 while the manager is in neither state 4 nor 1 counts
                // as playback ended. The fragment is set to 1 and then 3.
                if (position == 0) {
                    if (getChromeCastManager(mContext).getPlayerState() != 4 && getChromeCastManager(mContext).getPlayerState() != 1) {
                        mEndReached = true;
                        if(mPlayerFragment!=null) {
                            mPlayerFragment.setPlayerState(1);
                            mPlayerFragment.setPlayerState(3);
                        }
                    }
                } else {
                    mEndReached = false;
                }
                if (mPlayerFragment != null) {
                    mPlayerFragment.updateMultiZonePlayTime(position);
                }
            }
        }

        /**
         * Maps receiver state 2 to 1, 3 to 2 and 1 to 3. Listeners are told only on a change, so
         * two state-2 reports in a row notify once. Other states are ignored.
         */
        @Override
        public void updateMediaStatus(int mediaStatus) {

            DebugLog.log(TAG + "updateMediaStatus() mediaStatus :" + mediaStatus);
            DebugLog.log(TAG + "updateMediaStatus() mAudioPlayerStatus :" + mAudioPlayerStatus);
            // The video panel's play/pause button follows the device (its pause, its resume).
            if (currentPlaybackFileType == 2 && mPlayerFragment != null) {
                updatePlayerButtonStatus(mediaStatus);
            }
            if (mediaStatus == 2) {
                if (mAudioPlayerStatus != 1) {
                    updatePlayerStatus(1);
                }
                mAudioPlayerStatus = 1;
            } else if (mediaStatus == 3) {
                if (mAudioPlayerStatus != 2) {
                    updatePlayerStatus(2);
                }
                mAudioPlayerStatus = 2;
            } else if (mediaStatus == 1) {
                if (mAudioPlayerStatus != 3) {
                    updatePlayerStatus(3);
                }
                mAudioPlayerStatus = 3;
            }
        }

        @Override
        public void onMediaPlayEnd() {
            // Set before next() so a video play() in this state restarts from 0. next() then
            // applies repeat and shuffle.
            mEndReached = true;
            next();
        }

        @Override
        public void onVolumeChanged(double volume) {
            // Video puts the volume on the fragment's seek bar. Other types post what=4 to the
            // handler instead.
            mVolume = (int)volume;
            if (currentPlaybackFileType == 2) {
                if (mPlayerFragment != null) {
                    mPlayerFragment.setVolumeSeekBarValue(mVolume);
                }
            } else {
                if (mHandlerCallback != null) {
                    Message msg = Message.obtain();
                    msg.what = 4;
                    mHandlerCallback.sendMessage(msg);
                }
            }
        }

        @Override
        public void onRemoteMediaPlayerMetadataUpdated(int mediaPlayerState) {

            // For video, states 1 and 3 end the session unless the manager is in state 1. State 2
            // restores the playing UI and timer unless multi-zone is stopped. Other states end on
            // idle reason 3, or restart the timer while playing. Busy notice 41 is cleared along
            // the way.
            if (currentPlaybackFileType == 2) {

                if (mediaPlayerState == 1 || mediaPlayerState == 3) {
                    if (getChromeCastManager(mContext).getPlayerState() != 1) {
                        resetPlayerStatus();
                        mPlayerFragment.updateChromecastUIStatus(true);
                        updatePlayerStatus(41);
                        return;
                    }
                } else if (mediaPlayerState == 2) {
                    if (multiZoneStatus != MultiZoneStop) {
                        if (getChromeCastManager(mContext).getPlayerState() == 2) {
                            setPlaybackStatus(1);
                            getChromeCastManager(mContext).startRefreshTimer();
                            updatePlayerStatus(41);
                        }
                    }
                } else {
                    int reason = getChromeCastManager(mContext).getRemoteMediaPlayer().getMediaStatus().getIdleReason();
                    if (reason == 3) {
                        resetPlayerStatus();
                        mPlayerFragment.updateChromecastUIStatus(true);
                        updatePlayerStatus(41);
                        return;
                    } else if (getChromeCastManager(mContext).getPlayerState() == 2) {
                        getChromeCastManager(mContext).startRefreshTimer();
                        setPlaybackStatus(1);
                        updatePlayerStatus(41);
                    }

                    if (multiZoneStatus == MultiZoneStop) {
                        updatePlayerStatus(41);
                    }

                    // Keeps the fragment's play/pause button in line with the manager after an
                    // idle-type update. The fragment is used without a null check here.
                    updatePlayerButtonStatus(getChromeCastManager(mContext).getPlayerState());
                }
            } else {
                // Non-video types end on states 1 and 3 and post what=5. Any other state restarts
                // the progress timer.
                if (mediaPlayerState == 1 || mediaPlayerState == 3) {
                    resetPlayerStatus();
                    if (mHandlerCallback != null) {
                        Message msg = Message.obtain();
                        msg.what = 5;
                        mHandlerCallback.sendMessage(msg);
                    }
                } else {
                    getChromeCastManager(mContext).startRefreshTimer();
                }
            }

            DebugLog.log(TAG + "onRemoteMediaPlayerMetadataUpdated: " + mediaPlayerState);
        }

        @Override
        public void onRemoteMediaPlayerStatusUpdated(int statusCode) {


            // Status code 5 ends playback the same way a failure does. Other codes are only
            // logged.
            if (statusCode == 5) {

                resetPlayerStatus();

            }

            DebugLog.log(TAG + "onRemoteMediaPlayerStatusUpdated: " + statusCode);
        }
    }

    /**
     * Server video uses the item's seconds times 1000, so "90" gives 90000, or the positive
     * fallback mVideoDuration. Local video uses mLocalMediaDuration. Otherwise the result is 0.
     */
    private long getVideoDuration(FileItem qfs) {

        long duration=0;
        if(mContentType == 0) {
            if (qfs != null) {
                if (!qfs.getDuration().equals("")) {
                    duration = Integer.valueOf(qfs.getDuration()) * 1000;
                } else if (mVideoDuration > 0l){
                    duration = mVideoDuration;
                }
            }
        }else{
            duration= mLocalMediaDuration;
        }

        return duration;
    }

    /**
     * Called once, when the manager is first fetched. If parsing fails, mMimeTypes stays null and
     * refreshCastMediaItem's lookup throws into its catch.
     */
    private void getMimeTypes() {


        MimeTypeParser mtp = new MimeTypeParser();
        XmlResourceParser in = mContext.getResources().getXml(R.xml.mimetypes);

        try {
            mMimeTypes = mtp.fromXmlResource(in);
        } catch (XmlPullParserException e) {
            DebugLog.log(e);
        } catch (IOException e) {
            DebugLog.log(e);
        } catch(Exception e){
            DebugLog.log(e);
        }
    }

    /**
     * Synchronized with the playlist edits. Marking the end makes the next play() reload from 0.
     * Only manager states 2, 3 and 4 are sent a stop, but status 3 is always sent.
     */
    private synchronized void stopMediaPlayer() {

        DebugLog.log(TAG + "stopMediaPlayer()");
        mEndReached = true;
        mLastPlayedTime = 0;
        if (getChromeCastManager(mContext).getPlayerState() == 2
                || getChromeCastManager(mContext).getPlayerState() == 3
                || getChromeCastManager(mContext).getPlayerState() == 4) {
            getChromeCastManager(mContext).stop();
        }
        updatePlayerStatus(3);
    }

    /**
     * Every status change passes through here, so mAudioPlayerStatus and the listener stay in
     * step.
     */
    private void updatePlayerStatus(int status)
    {
        DebugLog.log("SystemConfig -  chromecastcontroll -----> updatePlayerStatus :"+status);
        mAudioPlayerStatus = status;
        if (mAudioPlayerStatusListener != null) {
            mAudioPlayerStatusListener.onPlayerStatusChanged(status);
        }
    }


    /**
     * Draws a uniform index over the whole list, which can be the current item again. An empty
     * list makes nextInt throw.
     */
    private int getRandomIndex() {

        Random rand = new Random();
        int randomIndex = rand.nextInt(mAudioList.size());

        for (int i = 0; i < mAudioList.size(); i++) {
            if (mCurrentPlaybackFile == mAudioList.get(i)) {
            }
        }

        DebugLog.log(TAG + "Random index: " + randomIndex);

        return randomIndex;
    }

    /**
     * Clamps the position to 0..size, so Integer.MAX_VALUE appends and a negative position inserts
     * at the front. The items keep their order at consecutive indexes.
     */
    private void addToPlayList(ArrayList<FileItem> list, int position) {
        int addSize = list.size();
        if (position < 0) {
            position = 0;
        }
        int oldPlayListSize = 0;
        if (mAudioList != null) {
            oldPlayListSize = mAudioList.size();
        }
        ensurePlayListCapacity(oldPlayListSize + addSize);
        if (position > oldPlayListSize) {
            position = oldPlayListSize;
        }

        for (int i = 0; i < addSize; i++) {
            mAudioList.add(position + i, list.get(i));
        }

        // Makes the next quality build keep the current source.
        mFirstItem = true;
    }

    /**
     * Creates the list if needed and reserves room before the inserts.
     */
    private void ensurePlayListCapacity(int size) {

        if (mAudioList == null) {
            mAudioList = new ArrayList<FileItem>();
        }
        if (size > mAudioList.size()) {
            mAudioList.ensureCapacity(size);
        }
    }

    private void notifyChange(int updateType) {

        if (mAudioPlayerStatusListener != null) {
            mAudioPlayerStatusListener.notifyChange(updateType);
        }
    }

    /**
     * A negative index or an empty list stops playback. An index past the end wraps to the first
     * entry.
     */
    private void playItem(int position) {
        if (mAudioList.size() > 0) {

            if (position < 0) {
                stopMediaPlayer();
            } else if (position < mAudioList.size()) {
                play(mAudioList.get(position));
            } else {
                play(mAudioList.get(0));
            }
        } else {
            stopMediaPlayer();
        }
    }

    /**
     * Stops position updates, marks playback ended, zeroes the last position and sends status 3.
     */
    private void resetPlayerStatus() {

        getChromeCastManager(mContext).cancelRefreshTimer();
        mEndReached = true;
        mLastPlayedTime = 0;
        updatePlayerStatus(3);
    }

    public QCL_Session getSession() {
        return mSession;
    }

    public void setSession(QCL_Session mSession) {
        this.mSession = mSession;
    }

    public void setServerId(String id){
        // Null or empty ids are ignored, so the last valid id stays in use.
        if(id==null || id.isEmpty()) return;

        mServerId=id;
    }

    /**
     * Stores the index, then sends busy notice 40. The Video Station check runs on a new thread.
     * On success the switch is posted to mQualityChangeHandler. Otherwise the fragment's selection
     * is put back and notice 41 clears the busy state.
     */
    @Override
    public void onSelectQualityItem(final int index, final long playtime) {
        DebugLog.log(TAG + "onSelectQualityItem CHROMOCAST mode:" + index);
        mQualityListIndex = index;
        updatePlayerStatus(40);

        new Thread(new Runnable() {
            @Override
            public void run() {
                if (checkVideoStationEnable(index)) {

                    Message msg = Message.obtain();
                    msg.arg1 = index;
                    msg.obj = playtime;
                    mQualityChangeHandler.sendMessage(msg);
                } else {
                    mPlayerFragment.resetQualityToLastSelectValue();
                    updatePlayerStatus(41);
                }
            }
        }).start();
    }

    /**
     * Only a non-zero resolution with real-time transcoding needs Video Station to be enabled, and
     * a dialog is shown when it is not. A missing process, or any other entry, passes.
     */
    private boolean checkVideoStationEnable(int index) {

        VideoPlaybackProcess videoProcess = VideoPlayBackUtil.getVideoPlaybackProcessMap().get(index);
        if (videoProcess != null) {
            int resolution = videoProcess.getVideoInfo().getResolution();
            boolean enableTranscode = videoProcess.getVideoInfo().isRealTimeTranscode();
            if (resolution != 0 && enableTranscode) {
                if (!CommonResource.checkVideoStationStatus(mSession)) {
                    QBU_DialogManagerV2.showMessageDialog(mActivity, "", mActivity.getResources().getString(R.string.str_to_transcode_and_play_video_on_the_fly));
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Switches the source, and with no VideoInfo only clears busy. Transcoded streams that need a
     * seek callback get the start in whole seconds: 83500 ms appends "&ss=83". https URLs are
     * routed through the transfer HTTP server.
     */
    private void processQualityChange(int index, long playtime) {
        changeVideoSource(index);
        if(mVideoInfo==null)
        {
            updatePlayerStatus(41);
            return;
        }
        String location = mVideoInfo.getMediaURL();
        DebugLog.log(TAG + "onSelectQualityItem CHROMOCAST location:" + location);

        if (mVideoInfo.isRealTimeTranscode()) {
            if (VideoPlayBackUtil.needSeekCallback(mVideoInfo, mSession)) {
                location += ("&ss=" + (int) (playtime / 1000));
            }
        }

        if (location!=null && !location.isEmpty() && location.startsWith("https")) {
            DebugLog.log(TAG + "1. playUrl: " + location);
            location = CommonResource.getUrlFromTransferHttpServer(mActivity, location, mServerId);
            DebugLog.log(TAG + "2. playUrl: " + location);
        }
        mMediaUrl = location;
        DebugLog.log(TAG + "onSelectQualityItem() mMediaPreviousUrl:" + mMediaPreviousUrl);
        DebugLog.log(TAG + "onSelectQualityItem() location:" + location);


        // Only a new URL rebuilds and resends the media, resuming from the fragment's time, and
        // moves the fragment to the new location. The same URL just clears busy with notice 41.
        if (!mMediaPreviousUrl.equals(location)) {
            mMediaPreviousUrl = location;
            resetTimerAndStatus();
            refreshCastMediaItem(mCurrentPlaybackFile);
            sendMediaToChromecast(false);

            if(mPlayerFragment!=null){
                long videoLength=getVideoDuration(mCurrentPlaybackFile);
                long videoPlayTime=playtime;

                DebugLog.log("0408 startPlayContent chromecast length:" + videoLength);
                DebugLog.log("0408 startPlayContent chromecast playTime:" + videoPlayTime);
                DebugLog.log("0408 startPlayContent chromecast mMediaTitle:" + mMediaTitle);

                mPlayerFragment.showControlBarLayout(true);
                mPlayerFragment.changeLocation(location,playtime,true);
            }
        } else {
            updatePlayerStatus(41);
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

    public int getCurrentPlaybackFileType() {
        return currentPlaybackFileType;
    }

    /**
     * Writes the static type, so every controller instance picks up the change.
     */
    public void setCurrentPlaybackFileType(int currentPlaybackFileType) {
        ChromecastController.currentPlaybackFileType = currentPlaybackFileType;
    }
    /**
     * Clears the manager's media state and stops the progress timer without touching the playlist
     * or status.
     */
    public void resetTimerAndStatus() {
        getChromeCastManager(mContext).clearMediaState();
        getChromeCastManager(mContext).cancelRefreshTimer();
    }

    @Override
    public int getSlideDirection() {
        return slideDirection;
    }

    @Override
    public long getPositionWithAppendOffset() {
        // No append offset is tracked, so both offset getters return 0.
        return 0;
    }

    @Override
    public long getDurationWithAppendOffset() {
        return 0;
    }

    @Override
    public boolean canSeek() {
        return true;
    }

    public static VideoInfo getVideoInfo() {
        return mVideoInfo;
    }

    /**
     * Also caches the MIME type as the video fallback. Passing null keeps the previously cached
     * MIME type.
     */
    public static void setVideoInfo(VideoInfo videoInfo) {
        mVideoInfo = videoInfo;
        if(mVideoInfo!=null) {
            mMediaMime = videoInfo.getMimeType();
        }
    }

    @Override
    public void initController() {

    }

    @Override
    public int getUrlCurrentOffset() {
        // -1 is returned because no URL offset is tracked.
        return -1;
    }

    public static String  getIsAdmin() {
        return mIsAdmin;
    }

    public static void setIsAdmin(String isAdmin) {
        mIsAdmin = isAdmin;
    }

    public static String getCurrentFolderPath() {
        return mCurrentFolderPath;
    }

    public static void setCurrentFolderPath(String currentFolderPath) {
        mCurrentFolderPath = currentFolderPath;
    }

    public int getContentType() {
        return mContentType;
    }

    /**
     * Video relies on this value, since refreshCastMediaItem does not derive the content type for
     * type 2.
     */
    public void setContentType(int mContentType) {
        this.mContentType = mContentType;
    }
}
