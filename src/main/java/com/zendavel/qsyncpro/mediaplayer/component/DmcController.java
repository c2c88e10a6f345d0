/*
 * Drives playback on a remote renderer, chosen by a render ID, through ListController calls, and
 * keeps a local mirror of that renderer's playlist and status. Two background loops feed the
 * mirror: a thread polls the renderer status once a second, and a Timer fetches its playlist every
 * 1500 ms. Both loops are started, paused and stopped through messages to
 * updatePlaybackStatusHandler. User commands such as play, pause, next or setVolume go through
 * operationCommand, which starts a worker thread that pauses status polling, calls the server,
 * reports status codes through updatePlayerStatus and resumes polling. When the shared file type
 * is 2, status codes and play times are also relayed to videoPlayerStatusChangeHandler, which
 * updates the player fragment on the main thread. Every network step is skipped while the session
 * is null, so setSession must be called before polling or commands reach the server.
 */
package com.zendavel.qsyncpro.mediaplayer.component;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.zendavel.media.MultiZoneParam;
import com.zendavel.media.QnapPlayListPlayerFragment;
import com.zendavel.qsyncpro.common.CommonResource;
import com.zendavel.qsyncpro.common.SystemConfig;
import com.zendavel.qsyncpro.common.videoplaybackprocess.VideoInfo;
import com.zendavel.qsyncpro.common.videoplaybackprocess.VideoPlaybackProcess;
import com.zendavel.qsyncpro.controller.ListController;
import com.zendavel.qsyncpro.datastruct.FileItem;
import com.zendavel.qsyncpro.filestation.CgiResult;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.common.library.datastruct.multizone.QCL_DmcPlayerStatus;
import com.lanmetro.common.library.util.QCL_EncodeStringHelper;
import com.lanmetro.debugtools.DebugLog;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class DmcController implements MediaPlayerInterface {
    private static final String TAG = "ChromecastController - 0409 ";
    /**
     * Size value passed to generatePhotoThumbnailDownloadUrl by both preference-based URL builders
     * further down.
     */
    public static final int THUMBNAIL_SIZE_MEDIUM = 640;
    public static final int THUMBNAIL_SIZE_SMALL = 80;
    /**
     * Item of mDmcPlayList that the renderer reports as current. next, previous, addPlaylistItems
     * and deletePlaylistItems find it with ==, so it must be the very object held in the list, not
     * an equal copy.
     */
    private FileItem mCurrentPlaybackFile = null;
    private MediaPlayerStatusListener mPlayerStatusListener = null;
    private AudioErrorListener mPlayerErrorListener = null;
    /**
     * Local mirror of the renderer's playlist. It is never reassigned; its contents are swapped in
     * place with clear and addAll, so the object used as a lock and the reference returned by
     * getPlaylist stay valid. Where both locks are taken, this is locked before this list.
     */
    private ArrayList<FileItem> mDmcPlayList = new ArrayList<FileItem>();
    private Context mContext = null;
    /**
     * Last status read by the polling thread. It is replaced only while polling is not paused.
     * Between successful polls, its current time is pushed forward one second per tick while the
     * state is PLAY.
     */
    private QCL_DmcPlayerStatus mPlaybackStatus = null;
    /**
     * Last code passed to updatePlayerStatus, or stored by the video handler for codes 0, 1, 2 and
     * 24. The listener is only told when this value changes.
     */
    private int mPlayerStatus = 0;
    /**
     * Repeat mode as next and previous read it. 3 repeats the current item, 2 wraps around at the
     * ends, and anything else stops at the ends. reset sets it back to 1.
     */
    private int mCurrentLoopStatus = 1;
    /**
     * When this is 1 and repeat mode is not 3, next and previous pick a random item.
     */
    private int mCurrentShuffleStatus = 0;
    /**
     * Track position the renderer last reported, counted from 1. -1 after reset means nothing is
     * selected, and updatePlayerInfo then keeps the current file.
     */
    private int mSelectIndex = -1;
    /**
     * Last volume requested or read, in 0..100. getCurrentVolume returns it while a volume request
     * is still running.
     */
    private int mVolume = 50;
    /**
     * Play position in seconds. getCurrentPosition returns it when the renderer is neither playing
     * nor paused. seek, play and the position reads refresh it.
     */
    private int mLastPlayedTime = 0;
    /**
     * Position in milliseconds used by operation 7, which resets it to -1 once it has been used.
     */
    private int mPlayThenSeekPos = -1;
    /**
     * Single worker thread for play, pause, stop, next and previous. Each new command interrupts
     * the previous one and replaces it.
     */
    private Thread mOperationThread = null;
    private Thread mOperationRepeatThread = null;
    /**
     * Holds the volume request thread from execution_setVolume. getCurrentVolume tests whether it
     * is alive.
     */
    private Thread mOperationSeekThread = null;
    private Thread mOperationPlaylistChangeThread = null;
    private Thread mUpdatePlaybackStatusThread = null;
    private Thread mUpdatePlaylistThread = null;
    /**
     * Runs the playlist task. stopUpdatePlaylistStatus cancels it and sets it to null, and
     * startUpdatePlaylistStatus builds a new one, because a cancelled java.util.Timer cannot
     * schedule again.
     */
    private Timer mTimer = new Timer();
    private UpdataPlaylistTimerTask mUpdatePlaylistTimerTask = null;
    /**
     * True when no status request is outstanding. The polling loop starts a new request only then,
     * so at most one runs at a time.
     */
    private boolean mGetPlaybackStatusFinish = true;
    private boolean mStopUpdatePlaybackStatus = false;
    private boolean mStopUpdatePlaylist = false;
    /**
     * Set by handler message 2 while a command runs, and set directly by play requests. While it
     * is true, polled status is neither stored nor applied.
     */
    private boolean mPauseUpdatePlaybackStatus = false;
    private boolean mPauseUpdatePlaylistStatus = false;
    /**
     * While true, getRepeatMode returns the local mode instead of the renderer's.
     */
    private boolean mSetRepeatModeProcessing = false;
    /**
     * The status request in the polling loop only runs while this is false. reset clears it.
     */
    private boolean mNowPlayingListReady = false;
    /**
     * Becomes true on the first successful status read, so codes 12 and 22 are sent only once per
     * session. reset clears it.
     */
    private boolean mPlayerStatusReady = false;
    private String mRenderID = "";
    private String mDeviceType = "";
    private String mServerId = "";
    private QCL_Session mSession = null;
    private Activity mActivity = null;
    private QnapPlayListPlayerFragment mPlayerFragment = null;
    /**
     * 0 makes getVideoDuration read the duration from the file item or the renderer. Any other
     * value uses mLocalMediaDuration.
     */
    private int mContentType = 0;
    private String mMediaPreviousUrl = "";
    private String mMediaUrl = "";
    protected String mMediaTitle = "";
    private long mLocalMediaDuration = 0;
    private long mVideoDuration = 0;
    /**
     * Labels built from the resolution table by generateVideoQuality. Null when that table is
     * empty.
     */
    protected String[] mQualityList = null;
    protected int mQualityListIndex = 0;
    /**
     * Static, so every controller instance shares these four values.
     */
    private static VideoInfo mVideoInfo = null;
    private static String mIsAdmin = "1";
    private static String mCurrentFolderPath = "";
    private static String mMediaMime = "";
    /**
     * Receives a message with what 8 from initStatus and what 9 from deinitStatus.
     */
    private Handler mHandlerCallback=null;


    /**
     * Static and shared by every instance. The value 2 turns on all the video-only paths that post
     * to videoPlayerStatusChangeHandler.
     */
    private static int currentPlaybackFileType;

    /**
     * Status strings compared with the status field of a renderer reply: "0" for success, "-4" for
     * a renderer that was not found.
     */
    private static final String STATUS_SUCCESS = "0";
    private static final String STATUS_RENDER_NOT_FOUND = "-4";

    /**
     * Only stores the renderer identity. Nothing is polled until initStatus runs, and nothing
     * reaches the server until setSession provides a session.
     */
    public DmcController(Context context, String renderID, String deviceType) {
        mContext = context;
        mRenderID = renderID;
        mDeviceType = deviceType;
        DebugLog.log("[DmcController] construct DmcController");
    }

    @Override
    public void onSelectQualityItem(int qualityItemIndex, long convertPosition) {

    }

    /**
     * Until a fragment is set, updatePlayerInfo, updateSeekTime and setPlaybackStatus return
     * without doing anything.
     */
    public void setPlayerFragment(QnapPlayListPlayerFragment fragment){
        mPlayerFragment=fragment;
    }

    public void setActivity(Activity activity){
        mActivity=activity;
    }

    /**
     * The playlist task captures the render ID before its fetch and drops the result if the ID
     * changed meanwhile, so switching devices here discards a fetch still in progress.
     */
    public void setDeviceInfo(String renderID, String deviceType) {
        mRenderID = renderID;
        mDeviceType = deviceType;
    }

    public String getRenderID() {
        return mRenderID;
    }

    public String getDeviceType() {
        return mDeviceType;
    }

    @Override
    public String getCurrentPlaybackPath() {
        return null;
    }
    @Override
    public String getCurrentPlaybackTitle() {
        return null;
    }
    /**
     * While a volume request thread is alive, the renderer's status may still hold the old level,
     * so mVolume is returned instead. Otherwise a non-empty status volume is parsed and cached, so
     * "35" returns 35 and sets mVolume. An empty volume string returns 0 and leaves mVolume as it
     * is. A non-numeric string throws NumberFormatException.
     */
    @Override
    public int getCurrentVolume() {
        int volume = 0;

        if ((mOperationSeekThread != null && !mOperationSeekThread.isAlive()) || mOperationSeekThread == null) {
            if (mPlaybackStatus != null) {
                if (mPlaybackStatus.getVolume() != null && !mPlaybackStatus.getVolume().equals("")) {
                    volume = Integer.parseInt(mPlaybackStatus.getVolume());
                    mVolume = volume;
                }
            } else {
                volume = mVolume;
            }
        } else {
            volume = mVolume;
        }
        DebugLog.log("getCurrentVolume: " + volume + " mVolume: " + mVolume);
        return volume;
    }

    @Override
    public int getMaxVolume() {
        return 100;
    }

    /**
     * Values outside 0..100 become 0, so 150 and -5 both send 0. The value is stored first, so
     * getCurrentVolume reports it at once, and it is then sent by operation 6 on its own thread.
     */
    @Override
    public void setVolume(int volume) {
        if (volume > 100 || volume < 0) {
            volume = 0;
        }
        DebugLog.log("setVolume: " + volume);
        mVolume = volume;
        operationCommand(6, mVolume);
    }

    @Override
    public int getUrlCurrentOffset() {
        return -1;
    }

    @Override
    public void initController() {

    }

    /**
     * Message 0 starts both the status poll and the playlist poll. The handler only acts if it was
     * built on the main looper. Code 21 goes to the listener, and the callback handler, if set,
     * gets what 8.
     */
    @Override
    public void initStatus() {
        updatePlaybackStatusHandler.sendEmptyMessage(0);
        updatePlayerStatus(21);
        if(mHandlerCallback!=null){
            Message msg= Message.obtain();
            msg.what=8;
            mHandlerCallback.sendMessage(msg);
        }
    }

    /**
     * Message 1 asks the handler to stop polling. reset also stops it directly and clears the
     * playlist, selection and status flags before the callback handler gets what 9.
     */
    @Override
    public void deinitStatus() {
        updatePlaybackStatusHandler.sendEmptyMessage(1);
        reset();

        if(mHandlerCallback!=null){
            Message msg=Message.obtain();
            msg.what=9;
            mHandlerCallback.sendMessage(msg);
        }
    }

    /**
     * With an empty playlist and no current file, the fragment is stopped, set to multi-zone mode
     * with zero duration, position and volume, and titled "N/A". Otherwise the current file is
     * taken from mSelectIndex, its quality list and video info are rebuilt, the listener is told
     * the new title, and the fragment plays mMediaUrl with the file's duration and the current
     * volume.
     */
    public void updatePlayerInfo(){
        DebugLog.log("updatePlayerInfo");
        if(mPlayerFragment==null){
            return;
        }
        if(mDmcPlayList.size() == 0 && mCurrentPlaybackFile == null) {
            if(mPlayerFragment != null) {
                mPlayerFragment.showControlBarLayout(true);
                mPlayerFragment.stop();
                MultiZoneParam param = new MultiZoneParam(0,0,0);
                mPlayerFragment.enableMultiZoneMode(param);
                mPlayerFragment.updatePlayerTitle("N/A");
            }
            if(mPlayerStatusListener!=null){
                mPlayerStatusListener.updateMediaTitle("N/A");
                mPlayerStatusListener.updateButtonStatus();
                mPlayerStatusListener.updatePlayListStatus();
            }
            return;
        }
        if (mDmcPlayList != null && mDmcPlayList.size() > 0) {
            int newIndex = mSelectIndex;
            if (newIndex >= 0) {
                // mSelectIndex counts from 1. With 5 items, index 3 gives list entry 2. Index 0,
                // or any index above the size, falls back to entry 0.
                mCurrentPlaybackFile = (newIndex > 0 && newIndex <= mDmcPlayList.size()) ? mDmcPlayList.get(newIndex - 1) : mDmcPlayList.get(0);
                generateVideoQuality(mCurrentPlaybackFile);
                refreshVideoInfo();
            }
        }
        DebugLog.log("updatePlayerInfo title:" + mMediaTitle);
        DebugLog.log("updatePlayerInfo mMediaUrl:" + mMediaUrl);

        if(mPlayerStatusListener!=null){
            mPlayerStatusListener.updateMediaTitle(mMediaTitle);
            mPlayerStatusListener.updateButtonStatus();
            mPlayerStatusListener.updatePlayListStatus();
        }
        if(mPlayerFragment!=null){
            // Duration in milliseconds, taken from getVideoDuration for the file just chosen.
            long mediaDuration = getVideoDuration(mCurrentPlaybackFile);
            MultiZoneParam param = new MultiZoneParam(mediaDuration,0,getCurrentVolume());
            mPlayerFragment.showControlBarLayout(true);
            mPlayerFragment.playLocation(mMediaUrl, mMediaTitle, null, 0, param);
        }
    }


    private void updateSeekTime(int seekTime){
        // The renderer's first report can come before the video screen hands over its fragment.
        if(mPlayerFragment==null){
            return;
        }
        // The renderer reports seconds while the fragment takes milliseconds, so 75 becomes 75000.
        mPlayerFragment.updateMultiZonePlayTime(seekTime * 1000);
    }

    /**
     * Maps controller codes to fragment states: 0 and 24 give 1, 1 gives 2, and 2 gives 3. Any
     * other code leaves the fragment unchanged.
     */
    protected void setPlaybackStatus(int status) {
        if(mPlayerFragment==null){
            return;
        }
        DebugLog.log("SystemConfig - setPlaybackStatus() state:" + status);
        switch (status) {
            case 0:
            case 24:
                mPlayerFragment.setPlayerState(1);
                break;
            case 1:
                mPlayerFragment.setPlayerState(2);
                break;
            case 2:
                mPlayerFragment.setPlayerState(3);
                break;
        }
    }

    /**
     * The static folder path is taken from the file's search path only while it is empty, so the
     * first file with a search path fixes it for later calls. The resolution table becomes the
     * quality labels, and entry length-1 of the process map is run to load its VideoInfo. The
     * selected index is then 0 for a single entry, or is worked out from that VideoInfo. An empty
     * table clears the list and the index. A null search path throws from isEmpty.
     */
    private void generateVideoQuality(FileItem currentPlaybackFile) {
        DebugLog.log( TAG + "generateVideoQuality");
        if (mCurrentFolderPath == null || mCurrentFolderPath.isEmpty()) {
            if (!currentPlaybackFile.getSearchPath().isEmpty()) {
                mCurrentFolderPath = currentPlaybackFile.getSearchPath();
            }
        }
        ArrayList arrayChoiceList = VideoPlayBackUtil.getVideoResolutionTable(mActivity, mSession, mIsAdmin, mCurrentFolderPath, currentPlaybackFile, mVideoInfo);
        DebugLog.log( TAG + "generateVideoQuality arrayChoiceList size:" + arrayChoiceList.size());
        if (arrayChoiceList.size() > 0) {
            mQualityList = VideoPlayBackUtil.convertToQualityList(arrayChoiceList);
        } else {
            mQualityList = null;
            mQualityListIndex = 0;
        }
        if (mQualityList != null) {
            changeVideoSource(mQualityList.length - 1);
            if (mQualityList.length == 1){
                mQualityListIndex = 0;
            }else {
                mQualityListIndex = VideoPlayBackUtil.getSelectResolutionIndex(mVideoInfo, mQualityList);
            }
        }

        DebugLog.log( TAG + "generateVideoQuality mQualityListIndex:" + mQualityListIndex);
    }
    /**
     * Returns milliseconds. For content type 0, a non-empty duration string on the file wins, so
     * "95" gives 95000. Next comes mVideoDuration, and last the renderer's total time through
     * getDuration. A null file gives 0. Other content types return mLocalMediaDuration.
     */
    private long getVideoDuration(FileItem currentPlaybackFile){
        long mediaDuration = 0;
        if(mContentType == 0) {
            if (currentPlaybackFile != null) {
                if (!currentPlaybackFile.getDuration().equals("")) {
                    // The product is computed in int before it is widened to long, so durations
                    // above 2147483 seconds wrap around. A non-numeric string throws
                    // NumberFormatException.
                    mediaDuration = Integer.valueOf(currentPlaybackFile.getDuration()) * 1000;
                } else if (mVideoDuration > 0) {
                    mediaDuration = mVideoDuration;
                } else {
                    mediaDuration = getDuration();
                }
            }
        }else{
            mediaDuration = this.mLocalMediaDuration;
        }
        return  mediaDuration;
    }

    // Maps player status changes onto the player fragment on the main thread
    private Handler videoPlayerStatusChangeHandler = new Handler(Looper.getMainLooper()) {
        // Codes 0, 1, 2 and 24 are stored and shown. Code 4 is shown like 24 but does not
        // overwrite mPlayerStatus. Codes 8 and 29 rebuild the player info, 30 clears the playlist,
        // and 28 moves the fragment to arg1 seconds.
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                case 24:
                    mPlayerStatus = msg.what;
                    setPlaybackStatus(24);
                    break;
                case 1:
                    mPlayerStatus = msg.what;
                    setPlaybackStatus(1);
                    break;
                case 2:
                    mPlayerStatus = msg.what;
                    setPlaybackStatus(2);
                    break;
                case 4:
                    setPlaybackStatus(24);
                    break;
                case 8:
                case 29:
                    updatePlayerInfo();
                    break;
                case 30:
                    resetPlayListInfo();
                    break;
                case 28:
                    updateSeekTime(msg.arg1);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Clearing the list and the current file makes updatePlayerInfo take its empty branch and show
     * "N/A".
     */
    private void resetPlayListInfo(){
        DebugLog.log("resetPlayListInfo");
        mDmcPlayList.clear();
        mCurrentPlaybackFile = null;
        updatePlayerInfo();
    }

    /**
     * Accepts only "h:m:s", so "1:02:03" gives 3723. A string with another number of parts, such
     * as "02:03", gives 0. A null or non-numeric input throws inside the try and also gives 0
     * after logging.
     */
    private int parseTimeToSec(String timeStr) {
        int time = 0;

        try {
            if (timeStr.contains(":")) {
                String []timeList = timeStr.split(":");
                if (timeList.length == 3) {
                    int hour = Integer.parseInt(timeList[0]);
                    int min = Integer.parseInt(timeList[1]);
                    int sec = Integer.parseInt(timeList[2]);
                    time = hour * 3600 + min * 60 + sec;
                    DebugLog.log("[DmcController] parseTimeToSec time = " + timeStr + " hour = " + hour + " min = " + min + " sec = " + sec);
                }
            }
        } catch (Exception e) {
            DebugLog.log(e);
        }

        return time;
    }

    /**
     * Writes no zero padding, so 3723 gives "1:2:3". parseTimeToSec reads that back to 3723
     * because Integer.parseInt accepts unpadded digits.
     */
    private String parseSecToTime(int time) {
        String hms = "";
        int hour = 0;
        int min = 0;
        int sec = 0;

        min = time / 60;
        hour = min / 60;
        min = min % 60;
        sec = time % 60;
        hms = hour + ":" + min + ":" + sec;
        DebugLog.log("[DmcController] parseSecToTime time = " + time + " hms = " + hms);

        return hms;
    }

    /**
     * Holds the playlist lock so the list cannot be swapped while an item is read from it. An
     * empty mirror clears the current file. While polling is paused, or when no status is given,
     * nothing changes.
     */
    private void checkCurrentPlayingFile(QCL_DmcPlayerStatus currentStatus) {
        synchronized (mDmcPlayList) {
            if (mDmcPlayList == null || mDmcPlayList.size() <= 0) {
                mCurrentPlaybackFile = null;
                DebugLog.log("[DmcController] checkCurrentPlayingFile() mCurrentPlaybackFile = null");
                return;
            }
            else {
                if (!mPauseUpdatePlaybackStatus) {
                    if (currentStatus != null) {
                        // For this app type, the track reported by the renderer, counted from 1,
                        // picks the item. An empty track or a value of 0 or less is read as 1.
                        if (currentStatus.getAppType().equalsIgnoreCase("FileStation")) {
                            boolean changeCurrentPlaybackFile = true;
                            int playIndex = 1;
                            if (currentStatus.getCurrTrack() != null && !currentStatus.getCurrTrack().equals("")) {
                                playIndex = Integer.parseInt(currentStatus.getCurrTrack());
                                if (playIndex <= 0) {
                                    playIndex = 1;
                                }
                            }
                            // Code 8 and a position update are only sent when the track differs
                            // from the last one seen. This keeps a steady poll from rebuilding the
                            // video player each second.
                            if (playIndex == mSelectIndex) {
                                changeCurrentPlaybackFile = false;
                            }
                            // A track past the end selects entry 0, but mSelectIndex still stores
                            // the reported number. With 5 items and track "7", entry 0 is current
                            // and mSelectIndex is 7.
                            if (playIndex > mDmcPlayList.size()) {
                                mCurrentPlaybackFile = mDmcPlayList.get(0);
                            } else if (playIndex > 0) {
                                mCurrentPlaybackFile = mDmcPlayList.get(playIndex - 1);
                            } else {
                                mCurrentPlaybackFile = mDmcPlayList.get(0);
                            }
                            DebugLog.log("[DmcController] checkCurrentPlayingFile() mCurrentPlaybackFile != null, file name = " + mCurrentPlaybackFile.getName());
                            mSelectIndex = playIndex;
                            if (changeCurrentPlaybackFile) {
                                updatePlayerStatus(8);
                                if(currentPlaybackFileType == 2) {
                                    int lastPlayedTime = parseTimeToSec(mPlaybackStatus.getCurrTime());
                                    Message msg = Message.obtain();
                                    msg.what = 28;
                                    msg.arg1 = lastPlayedTime;
                                    videoPlayerStatusChangeHandler.sendMessage(msg);
                                }
                            }
                            DebugLog.log("[DmcController] checkCurrentPlayingFile() mCurrentPlaybackFile != null " + mCurrentPlaybackFile);
                        } else {
                            // For any other app type, the first entry is always treated as
                            // current, and code 8 plus a position update go out on every poll when
                            // video is active.
                            mCurrentPlaybackFile = mDmcPlayList.get(0);
                            updatePlayerStatus(8);
                            if(currentPlaybackFileType == 2) {
                                int lastPlayedTime = parseTimeToSec(mPlaybackStatus.getCurrTime());
                                Message msg = Message.obtain();
                                msg.what = 28;
                                msg.arg1 = lastPlayedTime;
                                videoPlayerStatusChangeHandler.sendMessage(msg);
                            }
                        }
                    }
                }
            }
        }
    }
    /**
     * Takes this before mDmcPlayList, the same order used when addPlaylistItems reaches
     * execution_changePlaylist. The lists count as different when their sizes differ, when an item
     * is null on either side, or when two names at the same position differ. So [a,b] against
     * [a,c] changes at position 1. Two null names count as equal.
     */
    private void checkPlaylist(ArrayList<FileItem> playlist) {
        synchronized (this) {
            ArrayList<FileItem> oldPlaylist = mDmcPlayList;
            boolean changePlaylist = false;
            int playlistSize = playlist.size();
            int oldPlaylistSize = oldPlaylist.size();
            if (playlistSize != oldPlaylistSize) {
                changePlaylist = true;
            }
            else {
                for (int i=0; i<playlist.size(); i++) {
                    FileItem item1 = playlist.get(i);
                    FileItem item2 = null;
                    if (i < oldPlaylist.size()) {
                        item2 = oldPlaylist.get(i);
                    }
                    if (item1 != null && item2 != null) {
                        String str1 = item1.getName();
                        String str2 = item2.getName();
                        if (str1 != null && str2 != null) {
                            if (str1.compareTo(str2) != 0) {
                                changePlaylist = true;
                                break;
                            }
                        }
                    }
                    else {
                        changePlaylist = true;
                        break;
                    }
                }
            }
            synchronized (mDmcPlayList) {
                // On a change the mirror is refilled in place, listeners get refresh type 65536,
                // and the current file is worked out again from the latest status.
                if (changePlaylist) {
                    mDmcPlayList.clear();
                    mDmcPlayList.addAll(playlist);
                    notifyChange(65536);
                    checkCurrentPlayingFile(mPlaybackStatus);
                }
                // While the now-playing list is not ready, code 11 and the renderer's play time
                // are sent each time a playlist arrives, whether or not it changed.
                if (!mNowPlayingListReady) {
                    updatePlayerStatus(11);
                    if(currentPlaybackFileType == 2) {
                        int lastPlayedTime = parseTimeToSec(mPlaybackStatus.getCurrTime());
                        Message msg = Message.obtain();
                        msg.what = 28;
                        msg.arg1 = lastPlayedTime;
                        videoPlayerStatusChangeHandler.sendMessage(msg);
                    }
                }
            }
        }
    }

    /**
     * Does nothing when no status listener is set.
     */
    private void notifyChange(int refreshType){
        if(mPlayerStatusListener!=null){
            mPlayerStatusListener.notifyChange(refreshType);
        }
    }

    /**
     * The listener only hears about real changes, but the video handler gets every call. Calling
     * this twice with 1 notifies the listener once and posts two messages. It is called from
     * worker threads, so the listener callback runs on whichever thread made the call.
     */
    private void updatePlayerStatus(int status){
        boolean statusChanged = false;
        if(mPlayerStatus != status){
            statusChanged= true;
        }
        mPlayerStatus = status;
        if(mPlayerStatusListener!=null && statusChanged){
            mPlayerStatusListener.onPlayerStatusChanged(status);
        }
        if(currentPlaybackFileType == 2) {
            videoPlayerStatusChangeHandler.sendEmptyMessage(mPlayerStatus);
        }
    }

    // Starts, stops, pauses and resumes the status polling; only acts on the main looper
    private Handler updatePlaybackStatusHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            if(Looper.myLooper() == Looper.getMainLooper()) {
                switch (msg.what) {
                    case 0:
                        startUpdateStatus();
                        break;
                    case 1:
                        stopUpdateStatus();
                        break;
                    case 2:
                        mPauseUpdatePlaybackStatus = true;
                        stopUpdatePlaybackStatus();
                        break;
                    case 3:
                        mPauseUpdatePlaybackStatus = false;
                        startUpdatePlaybackStatus();
                        break;
                    case 4:
                        mPauseUpdatePlaylistStatus = true;
                        stopUpdatePlaylistStatus();
                        break;
                    case 5:
                        mPauseUpdatePlaylistStatus = false;
                        startUpdatePlaylistStatus();
                        break;
                    case 6:
                        resetPlayListInfo();
                        break;
                    default:
                        break;
                }
            }
        }
    };


    /**
     * Each tick sleeps one second. A status request is only started when the previous one has
     * finished, and when a request is still running, the local play time is pushed forward
     * instead. Without a session, the loop just sleeps.
     */
    private Runnable updatePlaybackStatusRunnable = new Runnable() {
        @Override
        public void run() {
            mGetPlaybackStatusFinish = true;
            Thread getSettingThread = null;
            while (!mStopUpdatePlaybackStatus) {
                if(mSession != null){
                    if(!mPauseUpdatePlaybackStatus){
                        if(!mNowPlayingListReady){
                            if(mGetPlaybackStatusFinish){
                                mGetPlaybackStatusFinish = false;
                                getSettingThread = new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            QCL_DmcPlayerStatus status = new QCL_DmcPlayerStatus();
                                            DebugLog.log("0703 run()  PlaybackStatus: getDmcPlaybackStatus start");
                                            // Fills the given status object in place and returns 0
                                            // when the call itself succeeded. The status field
                                            // inside then tells success from renderer-not-found.
                                            int result = ListController.getDmcPlaybackStatus(mSession, mRenderID, status);
                                            DebugLog.log("0703 run()  PlaybackStatus: getDmcPlaybackStatus end");
                                            if (result == 0) {
                                                if (status.getStatus().equalsIgnoreCase(STATUS_SUCCESS)) {
                                                    if (!mPauseUpdatePlaybackStatus) {
                                                        mPlaybackStatus = status;
                                                    }
                                                    checkCurrentPlayingFile(mPlaybackStatus);
                                                    DebugLog.log("0703 run()  PlaybackStatus: checkCurrentPlayingFile end");
                                                    // Only the first successful read sends 12 and 22 and
                                                    // seeds the video play time. After that, the flag
                                                    // stays set until reset clears it.
                                                    if(!mPlayerStatusReady){
                                                        mPlayerStatusReady = true;
                                                        updatePlayerStatus(12);
                                                        updatePlayerStatus(22);
                                                        if(currentPlaybackFileType == 2) {
                                                            int lastPlayedTime = parseTimeToSec(mPlaybackStatus.getCurrTime());
                                                            Message msg = Message.obtain();
                                                            msg.what = 28;
                                                            msg.arg1 = lastPlayedTime;
                                                            videoPlayerStatusChangeHandler.sendMessage(msg);
                                                        }
                                                    }
                                                    // PLAY for this app type maps to 1. Any other state
                                                    // maps to 2 while the mirror holds items, and to 0
                                                    // when it is empty.
                                                    if (mPlaybackStatus != null && mPlaybackStatus.getPlayerState().equalsIgnoreCase("PLAY") &&
                                                            mPlaybackStatus.getAppType().equalsIgnoreCase("FileStation")) {
                                                        if(currentPlaybackFileType == 2) {
                                                            int lastPlayedTime = parseTimeToSec(mPlaybackStatus.getCurrTime());
                                                            Message msg = Message.obtain();
                                                            msg.what = 28;
                                                            msg.arg1 = lastPlayedTime;
                                                            videoPlayerStatusChangeHandler.sendMessage(msg);
                                                        }
                                                        updatePlayerStatus(1);
                                                    } else if (mDmcPlayList != null && mDmcPlayList.size() > 0) {
                                                        updatePlayerStatus(2);
                                                    } else {
                                                        updatePlayerStatus(0);
                                                    }

                                                    if (mPlaybackStatus != null) {
                                                        DebugLog.log("[DmcController] PlaybackStatus: " + "current time: " + mPlaybackStatus.getCurrTime() + ", player status: " + mPlaybackStatus.getPlayerState());
                                                    }
                                                } else if (status.getStatus().equalsIgnoreCase(STATUS_RENDER_NOT_FOUND)) {
                                                    if (!mPauseUpdatePlaybackStatus) {
                                                        mPlaybackStatus = status;
                                                    }
                                                    updatePlayerStatus(12);
                                                    updatePlayerStatus(22);
                                                }
                                            } else if (mPlaybackStatus != null && mPlaybackStatus.getPlayerState().equalsIgnoreCase("STOP") &&
                                                    mPlaybackStatus.getAppType().equalsIgnoreCase("FileStation")) {
                                                updatePlayerStatus(0);
                                                DebugLog.log("0703 run()  PlaybackStatus: REMOTE_PLAYER_STATUS_STOP && FILE_STATION");
                                            } else {
                                                DebugLog.log("0703 PlaybackStatus: error");
                                                if (mPlaybackStatus != null && mPlaybackStatus.getPlayerState().equalsIgnoreCase("PLAY")) {
                                                    // Advances the last known time by the one-second
                                                    // tick, capped at the total. With "0:1:59" of
                                                    // "0:2:0" it becomes 120 seconds, stored as "0:2:0",
                                                    // and the next tick stays at 120.
                                                    int lastPlayedTime = parseTimeToSec(mPlaybackStatus.getCurrTime());
                                                    lastPlayedTime += 1;
                                                    int totalTime = parseTimeToSec(mPlaybackStatus.getTotalTime());
                                                    if(lastPlayedTime > totalTime){
                                                        lastPlayedTime = totalTime;
                                                    }
                                                    if(currentPlaybackFileType == 2) {
                                                        Message msg = Message.obtain();
                                                        msg.what = 28;
                                                        msg.arg1 = lastPlayedTime;
                                                        videoPlayerStatusChangeHandler.sendMessage(msg);
                                                    }
                                                    mPlaybackStatus.setCurrTime(parseSecToTime(lastPlayedTime));
                                                }
                                            }
                                        } catch (Exception e) {
                                            DebugLog.log(e);
                                        }
                                        // Runs even after an exception, so one failed request
                                        // cannot block the next poll.
                                        mGetPlaybackStatusFinish = true;
                                    }
                                });
                                getSettingThread.start();
                            }
                            else{
                                DebugLog.log("0703 [DmcController] get player status not finish");
                                // While a request is still in flight, the position advances one
                                // second per tick with the same cap at the total time, so the UI
                                // keeps moving.
                                if(mPlaybackStatus != null && mPlaybackStatus.getPlayerState().equalsIgnoreCase("PLAY")){
                                    int lastPlayedTime = parseTimeToSec(mPlaybackStatus.getCurrTime());
                                    lastPlayedTime += 1;

                                    DebugLog.log("0703 [DmcController] currentLastPlayedTime = " + lastPlayedTime + " mPlaybackStatus.getCurrTime() " + mPlaybackStatus.getCurrTime());
                                    int totalTime = parseTimeToSec(mPlaybackStatus.getTotalTime());
                                    if(lastPlayedTime > totalTime){
                                        lastPlayedTime = totalTime;
                                    }
                                    if(currentPlaybackFileType == 2) {
                                        Message msg = Message.obtain();
                                        msg.what = 28;
                                        msg.arg1 = lastPlayedTime;
                                        videoPlayerStatusChangeHandler.sendMessage(msg);
                                    }
                                    DebugLog.log("[DmcController] get player status not finish setCurrTime parseSecToTime = " + parseSecToTime(lastPlayedTime));
                                    mPlaybackStatus.setCurrTime(parseSecToTime(lastPlayedTime));
                                }
                            }
                        } else {
                            DebugLog.log("0703 [DmcController] updatePlaybackStatusRunnable but get now playing list not finish ");
                        }
                    }else{
                        DebugLog.log("0703 [DmcController] Pause UpdatePlaybackStatus");
                        if(mPlaybackStatus!=null){
                            mPlaybackStatus.setPlayerState("STOP");
                        }
                        if (getSettingThread != null) {
                            getSettingThread.interrupt();
                        }
                        mGetPlaybackStatusFinish = true;
                    }
                }
                // stopUpdatePlaybackStatus interrupts this sleep. The interrupt also sets the stop
                // flag, so the loop ends at once instead of after the next tick.
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    DebugLog.log(e);
                    mStopUpdatePlaybackStatus=true;
                }
            }

            if(getSettingThread != null) {
                getSettingThread.interrupt();
            }
            if(mPauseUpdatePlaybackStatus && mPlaybackStatus!=null) {
                mPlaybackStatus.setPlayerState("STOP");
            }
        }
    };

    /**
     * Turns off the fragment's settings button before starting both polls.
     */
    private void startUpdateStatus() {
        if(mPlayerFragment!=null){
            mPlayerFragment.setSettingBtnStatus(false);
        }
        startUpdatePlaybackStatus();
        startUpdatePlaylistStatus();
    }

    private void stopUpdateStatus() {
        stopUpdatePlaybackStatus();
        stopUpdatePlaylistStatus();
    }

    /**
     * The stop flag is cleared before the alive check, so a thread that is still running keeps
     * looping instead of being duplicated.
     */
    private void startUpdatePlaybackStatus() {
        mStopUpdatePlaybackStatus = false;
        if(mUpdatePlaybackStatusThread == null || !mUpdatePlaybackStatusThread.isAlive()){
            mUpdatePlaybackStatusThread = new Thread(updatePlaybackStatusRunnable);
            mUpdatePlaybackStatusThread.start();
        }
    }

    /**
     * The interrupt cuts the one-second sleep short, so the loop sees the flag right away.
     */
    private void stopUpdatePlaybackStatus() {
        mStopUpdatePlaybackStatus = true;
        if(mUpdatePlaybackStatusThread!=null){
            mUpdatePlaybackStatusThread.interrupt();
            mUpdatePlaybackStatusThread=null;
        }
    }

    /**
     * Reads the playlist named by the latest status. It skips the run when there is no session or
     * no status yet. An empty playlist title gives an empty list, which checkPlaylist treats as a
     * change that empties a non-empty mirror. A null fetch result is ignored, and a result that
     * arrives after a pause, a stop or a render ID change is dropped.
     */
    private class UpdataPlaylistTimerTask extends TimerTask {
        @Override
        public void run() {
            DebugLog.log("SystemConfig - UpdataPlaylistTimerTask run() ");
            ArrayList<FileItem> list= null;
            if(mStopUpdatePlaylist){
                return;
            }
            else if(mSession != null) {
                String renderID = mRenderID;
                if(mPlaybackStatus==null){
                    return;
                }
                String playlistId=mPlaybackStatus.getPlaylistTitle();
                list = new ArrayList<>();
                if (playlistId.length() != 0) {
                    list = ListController.getDmcPlayList(DmcController.this.mSession, playlistId, 0, 50);
                }
                if(list!=null){
                    if(!mPauseUpdatePlaylistStatus && !mStopUpdatePlaylist && renderID.equals(mRenderID)){
                        checkPlaylist(list);
                    }
                }
            }
        }
    }

    /**
     * Builds a Timer if stopping removed the old one. Scheduling happens only when no task exists:
     * the first run is immediate, then one every 1500 ms. An exception from scheduling is logged
     * and swallowed.
     */
    private void startUpdatePlaylistStatus() {
        mStopUpdatePlaylist = false;
        if(mTimer == null){
            mTimer = new Timer();
        }
        try {
            if(mUpdatePlaylistTimerTask == null) {
                mUpdatePlaylistTimerTask = new UpdataPlaylistTimerTask();
                mTimer.scheduleAtFixedRate(mUpdatePlaylistTimerTask, 0, 1500);
            }
        } catch(Exception e){
            DebugLog.log(e);
        }
    }

    /**
     * Cancels both the task and the Timer and sets them to null, so the next start schedules on a
     * fresh Timer.
     */
    private void stopUpdatePlaylistStatus() {
        mStopUpdatePlaylist = true;
        if(mUpdatePlaylistTimerTask != null){
            mUpdatePlaylistTimerTask.cancel();
            mUpdatePlaylistTimerTask = null;
        }
        if(mTimer != null){
            mTimer.cancel();
            mTimer = null;
        }
    }

    /**
     * Returns a uniform index in [0, size). Random.nextInt throws IllegalArgumentException for
     * size 0, so callers must check for an empty list first.
     */
    private int getRandomIndex(){
        Random r = new Random();
        int index = r.nextInt(mDmcPlayList.size());
        for(int i = 0; i < mDmcPlayList.size(); i++){
            if(mCurrentPlaybackFile == mDmcPlayList.get(i)){
                break;
            }
        }
        DebugLog.log("Random index: " + index);
        return index;
    }

    /**
     * Works on a copy and leaves the mirror untouched. A negative index inserts at the front, and
     * an index past the end is clamped to append. With [a,b,c] and [x,y]: index 1 gives
     * [a,x,y,b,c], Integer.MAX_VALUE gives [a,b,c,x,y], and -1 gives [x,y,a,b,c].
     */
    private ArrayList<FileItem> addToPlayList(ArrayList<FileItem> addList, int index){
        ArrayList<FileItem> newList = new ArrayList<>();

        newList.addAll(mDmcPlayList);
        int addListSize = addList.size();
        int playListSize;
        int newIndex = index;

        if(index < 0){
            playListSize = 0;
            newIndex = 0;
        }
        else{
            playListSize = newList.size();
        }

        int newSize = playListSize + addListSize;
        int listSize = newList.size();
        if (newSize > listSize){
            newList.ensureCapacity(newSize);
        }
        if(newIndex > playListSize){
            newIndex = playListSize;
        }
        for(int i=0; i < addListSize; i++){
            newList.add(newIndex + i, addList.get(i));
        }

        return newList;
    }

    /**
     * Codes: 0 play, 1 pause, 2 stop, 3 repeat, 4 seek, 5 replace playlist, 6 volume, 7 play then
     * seek, 8 toggle through pause/play, 9 next, 10 previous. Codes 3 to 6 do nothing when data is
     * null. Their values are parsed from data.toString(), so a non-numeric string throws
     * NumberFormatException. Every branch returns 0, because the work finishes later on a thread.
     */
    private int operationCommand(int type, Object data){
        int h = 0;
        String tempString = "0";
        switch (type) {
            case 0:
                // Set before the worker starts, so a status poll already running cannot store a
                // reply that would undo the play request.
                mPauseUpdatePlaybackStatus = true;
                h = execution_play((FileItem)data);
                break;
            case 1:
                h = execution_pause();
                break;
            case 2:
                h = execution_stop();
                break;
            case 3:
                if(data==null){
                    break;
                }
                tempString = data.toString();
                if (tempString == null || tempString.equals("")) {
                    tempString = "0";
                }
                h = execution_repeat(Integer.valueOf(tempString));
                break;
            case 4:
                if(data==null){
                    break;
                }
                tempString = data.toString();
                if (tempString == null || tempString.equals("")) {
                    tempString = "0";
                }
                h = execution_seek(Integer.valueOf(tempString));
                break;
            case 5:
                if(data==null){
                    break;
                }
                h = execution_changePlaylist((ArrayList<FileItem>) data);
                break;
            case 6:
                if(data==null){
                    break;
                }
                tempString = data.toString();
                if (tempString == null || tempString.equals("")) {
                    tempString = "50";
                }
                h = execution_setVolume(Integer.valueOf(tempString));
                break;
            case 7:
                h = execution_play_seek((FileItem) data, mPlayThenSeekPos);
                mPlayThenSeekPos = -1;
                break;
            case 8:
                h = execution_pause_play((FileItem) data);
                break;
            case 9:
                h = execution_next((FileItem) data);
                break;
            case 10:
                h = execution_previous((FileItem) data);
                break;
            }
        return h;
    }

    /**
     * Runs on the caller's thread before the worker starts: the file becomes current at once and
     * code 4 is sent, or code 9 when the file is null. The worker pauses status polling and sends
     * the names of every item plus the folder path and the current item's 0-based index. It then
     * sends code 5, then 1 or 3 depending on the result, and resumes polling one second later.
     */
    private int execution_play(final FileItem playFile){
        if(mOperationThread!=null){
            mOperationThread.interrupt();
            mOperationThread = null;
        }
        if(playFile!=null){
            mCurrentPlaybackFile = playFile;
            updatePlayerStatus(4);
        }
        else{
            updatePlayerStatus(9);
        }

        mOperationThread = new Thread(new Runnable() {
            @Override
            public void run() {

                if(mPlaybackStatus != null) {
                    DebugLog.log("0703 execution_play: currentPosition: " + mPlaybackStatus.getCurrTime() + ", player status: " + mPlaybackStatus.getPlayerState());
                }

                updatePlaybackStatusHandler.sendEmptyMessage(2);
                if(playFile!=null){
                    mLastPlayedTime = 0;
                }
                DebugLog.log("0703 execution_play: volume: " + mVolume);
                int taskResult = -1;

                if (mSession != null && mDmcPlayList != null && mDmcPlayList.size() > 0) {
                    String[] fileNames = new String[mDmcPlayList.size()];
                    for (int i = 0; i < mDmcPlayList.size(); i++) {
                        fileNames[i] = mDmcPlayList.get(i).getName();
                    }
                    DebugLog.log("0409 execution_play: volume: " + mVolume);
                    String hosterFolderName = CommonResource.getCurrentFolderPath();
                    int playIndex = 0;
                    if(mCurrentPlaybackFile != null){
                        // indexOf compares with equals. A current file that is not in the mirror
                        // gives -1, so nothing is sent and the result stays -1, which ends in code
                        // 3.
                        playIndex = mDmcPlayList.indexOf(mCurrentPlaybackFile);
                    }
                    if (playIndex >= 0 && playIndex < mDmcPlayList.size()) {
                        // mSelectIndex is the renderer's 1-based track, as checkCurrentPlayingFile keeps it.
                        mSelectIndex = playIndex + 1;
                        taskResult = ListController.dmcPlay(mContext, mSession, mRenderID, fileNames, hosterFolderName, playIndex, mPlaybackStatus);
                        boolean statusSuccess = false;
                        DebugLog.log("ChromecastController - 0409 0409 [DmcController] dmcPlay statusSuccess:" + statusSuccess);
                        DebugLog.log("ChromecastController - 0409 0409 [DmcController] dmcPlay currentPlaybackFileType:" + currentPlaybackFileType);
                    }
                }
                updatePlayerStatus(5);
                if(taskResult==0){
                    updatePlayerStatus(1);
                }else{
                    updatePlayerStatus(3);
                }
                updatePlaybackStatusHandler.sendEmptyMessageDelayed(3, 1000);
            }
        });
        mOperationThread.start();
        return 0;
    }

    /**
     * Uses the renderer's pause/play toggle. A seekPos of 90500 ms stores 90 seconds as the last
     * played time.
     */
    private int execution_play_seek(final FileItem playFile, final int seekPos){
        if(mOperationThread!=null){
            mOperationThread.interrupt();
            mOperationThread = null;
        }
        mOperationThread = new Thread(new Runnable() {
            @Override
            public void run() {

                if(mPlaybackStatus != null) {
                    DebugLog.log("execution_play: currentPosition: " + mPlaybackStatus.getCurrTime() + ", player status: " + mPlaybackStatus.getPlayerState());
                }

                updatePlaybackStatusHandler.sendEmptyMessage(2);
                if(playFile!=null){
                    updatePlayerStatus(4);
                    mLastPlayedTime = seekPos/1000;
                }
                else{
                    updatePlayerStatus(9);
                }
                DebugLog.log("execution_play: volume: " + mVolume);
                int taskResult = -1;
                if(mSession!=null) {
                    switchToDmcRepeatMode(mCurrentLoopStatus);
                    if (playFile != null || mCurrentPlaybackFile != null) {
                        if (playFile != null) {
                            mCurrentPlaybackFile = playFile;
                        }
                        taskResult = ListController.dmcPausePlay(mSession, mRenderID);
                    }
                }
                updatePlayerStatus(5);
                if(taskResult==0){
                    updatePlayerStatus(1);
                }
                else{
                    updatePlayerStatus(3);
                }
                updatePlaybackStatusHandler.sendEmptyMessageDelayed(3, 1000);
            }
        });
        mOperationThread.start();
        return 0;
    }

    /**
     * Used by play() without a file. The renderer's pause/play toggle decides whether it pauses or
     * resumes. Without a session, or with neither a given nor a current file, the result stays -1
     * and code 3 is sent.
     */
    private int execution_pause_play(final FileItem playFile){
        if(mOperationThread!=null){
            mOperationThread.interrupt();
            mOperationThread = null;
        }
        mOperationThread = new Thread(new Runnable() {
            @Override
            public void run() {

                if(mPlaybackStatus != null) {
                    DebugLog.log("execution_play: currentPosition: " + mPlaybackStatus.getCurrTime() + ", player status: " + mPlaybackStatus.getPlayerState());
                }

                updatePlaybackStatusHandler.sendEmptyMessage(2);
                if(playFile!=null){
                    updatePlayerStatus(4);
                }
                else{
                    updatePlayerStatus(9);
                }
                DebugLog.log("execution_play: volume: " + mVolume);
                int taskResult = -1;
                if(mSession!=null) {
                    switchToDmcRepeatMode(mCurrentLoopStatus);
                    if (playFile != null || mCurrentPlaybackFile != null) {
                        if (playFile != null) {
                            mCurrentPlaybackFile = playFile;
                        }
                        taskResult = ListController.dmcPausePlay(mSession, mRenderID);
                    }
                }
                updatePlayerStatus(5);
                if(taskResult==0){
                    updatePlayerStatus(1);
                }
                else{
                    updatePlayerStatus(3);
                }
                updatePlaybackStatusHandler.sendEmptyMessageDelayed(3, 1000);
            }
        });
        mOperationThread.start();
        return 0;
    }
    /**
     * The renderer picks the previous track itself. The given item only becomes the local current
     * file until the next poll reports the real track. dmcPrevious returns a boolean, so true
     * gives code 1 and false gives 3.
     */
    private int execution_previous(final FileItem playFile){
        if(mOperationThread!=null){
            mOperationThread.interrupt();
            mOperationThread = null;
        }
        mOperationThread = new Thread(new Runnable() {
            @Override
            public void run() {
                if(mPlaybackStatus != null) {
                    DebugLog.log("execution_play: currentPosition: " + mPlaybackStatus.getCurrTime() + ", player status: " + mPlaybackStatus.getPlayerState());
                }

                updatePlaybackStatusHandler.sendEmptyMessage(2);
                if(playFile!=null){
                    updatePlayerStatus(4);
                }
                else{
                    updatePlayerStatus(9);
                }
                DebugLog.log("execution_play: volume: " + mVolume);
                boolean taskResult = false;
                if(mSession!=null) {
                    switchToDmcRepeatMode(mCurrentLoopStatus);
                    if (playFile != null || mCurrentPlaybackFile != null) {
                        if (playFile != null) {
                            mCurrentPlaybackFile = playFile;
                        }
                        taskResult = ListController.dmcPrevious(mSession, mRenderID);
                    }
                }
                updatePlayerStatus(5);
                if(taskResult){
                    updatePlayerStatus(1);
                }else{
                    updatePlayerStatus(3);
                }
                updatePlaybackStatusHandler.sendEmptyMessageDelayed(3, 1000);
            }
        });
        mOperationThread.start();
        return 0;
    }

    /**
     * As with previous, the renderer advances its own track. The given item is only the local
     * guess of what comes next, and polling corrects it.
     */
    private int execution_next(final FileItem playFile){

        if(mOperationThread!=null){
            mOperationThread.interrupt();
            mOperationThread = null;
        }
        mOperationThread = new Thread(new Runnable() {
            @Override
            public void run() {
                if(mPlaybackStatus != null) {
                    DebugLog.log("execution_next: currentPosition: " + mPlaybackStatus.getCurrTime() + ", player status: " + mPlaybackStatus.getPlayerState());
                }

                updatePlaybackStatusHandler.sendEmptyMessage(2);
                if(playFile!=null){
                    updatePlayerStatus(4);
                }
                else{
                    updatePlayerStatus(9);
                }
                DebugLog.log("execution_next: volume: " + mVolume);
                boolean taskResult = false;
                if(mSession!=null) {
                    switchToDmcRepeatMode(mCurrentLoopStatus);
                    if (playFile != null || mCurrentPlaybackFile != null) {
                        if (playFile != null) {
                            mCurrentPlaybackFile = playFile;
                        }
                        taskResult = ListController.dmcNext(mSession, mRenderID);
                    }
                }
                updatePlayerStatus(5);
                if(taskResult){
                    updatePlayerStatus(1);
                }else{
                    updatePlayerStatus(3);
                }
                updatePlaybackStatusHandler.sendEmptyMessageDelayed(3, 1000);
            }
        });
        mOperationThread.start();
        return 0;
    }

    private int execution_seek(final int time){
        return 0;
    }

    /**
     * The result is not checked, so code 5 always follows. Polling resumes right away, with no
     * one-second delay.
     */
    private int execution_pause(){
        if(mOperationThread!=null){
            mOperationThread.interrupt();
            mOperationThread = null;
        }
        mOperationThread = new Thread(new Runnable() {
            @Override
            public void run() {
                updatePlaybackStatusHandler.sendEmptyMessage(2);
                updatePlayerStatus(9);
                if(mSession!=null) {
                    ListController.dmcPause(mSession, mRenderID);
                }
                updatePlayerStatus(5);
                updatePlaybackStatusHandler.sendEmptyMessage(3);
            }
        });
        mOperationThread.start();
        return 0;
    }

    /**
     * Like pause: code 9, the stop request, code 5, then polling resumes at once.
     */
    private int execution_stop(){
        if(mOperationThread!=null){
            mOperationThread.interrupt();
            mOperationThread = null;
        }
        mOperationThread = new Thread(new Runnable() {
            @Override
            public void run() {

                updatePlaybackStatusHandler.sendEmptyMessage(2);
                updatePlayerStatus(9);
                if(mSession!=null) {
                    ListController.dmcStop(mSession, mRenderID);
                }
                updatePlayerStatus(5);
                updatePlaybackStatusHandler.sendEmptyMessage(3);
            }
        });
        mOperationThread.start();
        return 0;
    }

    /**
     * Passes 1, 2 and 3 through unchanged and maps every other value to 1, so 0 and 7 both give 1.
     */
    private int switchToDmcRepeatMode(int repeatMode) {
        int mode = 1;
        switch (repeatMode) {
            case 3:
                mode = 3;
                break;
            case 2:
                mode = 2;
                break;
            case 1:
                mode = 1;
                break;
        }
        return mode;
    }

    /**
     * The same mapping, applied by getRepeatMode to the renderer's repeat value.
     */
    private int switchToPlayerRepeatMode(int repeatMode) {
        int mode = 1;
        switch (repeatMode) {
            case 3:
                mode = 3;
                break;
            case 2:
                mode = 2;
                break;
            case 1:
                mode = 1;
                break;
        }
        return mode;
    }

    private int execution_repeat(final int repeatMode){
        if(mOperationRepeatThread!=null){
            mOperationRepeatThread.interrupt();
            mOperationRepeatThread = null;
        }
        mOperationRepeatThread = new Thread(new Runnable() {
            @Override
            public void run() {
                mSetRepeatModeProcessing=true;
                mSetRepeatModeProcessing=false;
            }
        });
        mOperationRepeatThread.start();
        return 0;
    }

    /**
     * The mirror is replaced right away under its lock, so next, previous and getPlaylist see the
     * new order before the worker runs. Message 4 pauses playlist polling while the worker runs
     * and message 5 resumes it. A playlist fetch that finishes in that window hits the pause check
     * and is dropped.
     */
    private int execution_changePlaylist(final ArrayList<FileItem> list){
        if(mOperationPlaylistChangeThread!=null){
            mOperationPlaylistChangeThread.interrupt();
            mOperationPlaylistChangeThread = null;
        }
        DebugLog.log("0409 execution_changePlaylist");
        synchronized (mDmcPlayList) {
            mDmcPlayList.clear();
            mDmcPlayList.addAll(list);
        }
        mOperationPlaylistChangeThread = new Thread(new Runnable() {
            @Override
            public void run() {
                updatePlaybackStatusHandler.sendEmptyMessage(4);
                if(mSession!=null && mDmcPlayList!=null && mDmcPlayList.size()>0) {
                    String[] fileNames = new String[mDmcPlayList.size()];
                    for (int i = 0; i < mDmcPlayList.size(); i++) {
                        fileNames[i] = mDmcPlayList.get(i).getName();
                    }
                    CommonResource.getCurrentFolderPath();
                }
                updatePlaybackStatusHandler.sendEmptyMessage(5);
            }
        });
        mOperationPlaylistChangeThread.start();
        return 0;
    }

    /**
     * Reuses the field that getCurrentVolume tests, so the cached volume is reported while this
     * request is in flight. A new request interrupts the previous thread.
     */
    private int execution_setVolume(final int volume){

        if(mOperationSeekThread!=null){
            mOperationSeekThread.interrupt();
            mOperationSeekThread = null;
        }
        mOperationSeekThread = new Thread(new Runnable() {
            @Override
            public void run() {
                if(mSession!=null) {
                    ListController.dmcSetVolume(mSession, mRenderID, volume);
                }
            }
        });
        mOperationSeekThread.start();
        return 0;
    }

    /**
     * Restores default loop mode, selection and volume, empties the mirror, and stops both polls.
     * Shuffle mode and the last polled status are kept. Code 0 reaches the listener only when the
     * status was not already 0.
     */
    @Override
    public void reset(){
        DebugLog.log("[DmcController] reset()");
        mPlayerStatus = 0;
        mCurrentLoopStatus = 1;
        mSelectIndex = -1;
        mVolume = 50;
        mNowPlayingListReady=false;
        mPlayerStatusReady = false;
        mCurrentPlaybackFile=null;
        mDmcPlayList.clear();
        updatePlayerStatus(0);
        stopUpdateStatus();
    }

    /**
     * Only stops polling. The playlist and the status are kept.
     */
    @Override
    public void release() {
        stopUpdateStatus();
    }

    @Override
    public boolean canSeek(){
        return false;
    }
    /**
     * Passes a null file, so the worker sends code 9 first and relies on the current file, if
     * there is one.
     */
    @Override
    public void play(){
        operationCommand(8, null);
    }
    @Override
    public void play(FileItem playFile){
        operationCommand(0, playFile);
    }
    @Override
    public void play(FileItem playFile, int pos){
        mPlayThenSeekPos = pos;
        operationCommand(0, playFile);
    }
    @Override
    public void pause(){
        operationCommand(1, null);
    }

    @Override
    public void stop(){
        operationCommand(2, null);
    }

    /**
     * Takes milliseconds, so 65400 becomes 65 seconds, and zero or negative times become 0. The
     * long is cast to int, so values above the int range wrap before the division. Polling is
     * paused so the stored position is not replaced by a stale reply, and it resumes after one
     * second. Always returns 0.
     */
    @Override
    public long seek(long time){
        int newPos = (int) time;
        int lastPlayTime = 0;
        if(newPos > 0){
            lastPlayTime = newPos / 1000;
        }

        updatePlaybackStatusHandler.sendEmptyMessage(2);
        mLastPlayedTime = lastPlayTime;

        operationCommand(4,lastPlayTime);
        updatePlaybackStatusHandler.sendEmptyMessageDelayed(3, 1000);

        return 0;
    }
    @Override
    public long getPositionWithAppendOffset(){
        return 0;
    }
    @Override
    public long getDurationWithAppendOffset(){
        return 0;
    }

    @Override
    public void setErrorListener(AudioErrorListener listener){
        mPlayerErrorListener = listener;
    }
    @Override
    public void setPlayerStatusListener(MediaPlayerStatusListener listener){
        mPlayerStatusListener=listener;
    }

    /**
     * Finds the current index by reference. With no break, the last match is kept, and a missing
     * file counts as index 0. Repeat-one replays the same item, shuffle picks a random one, and
     * otherwise the item before is chosen. At index 0 with repeat-all, the last item is chosen.
     * For example, with 4 items, index 0 and mode 2, item 3 is chosen. Otherwise nothing happens.
     */
    @Override
    public void previous(){
        int currentIndex = 0;
        for(int i = 0; i < mDmcPlayList.size(); i++){
            if(mCurrentPlaybackFile == mDmcPlayList.get(i)){
                currentIndex = i;
            }
        }
        if (mDmcPlayList.size() > 0 && currentIndex == mDmcPlayList.size()) {
            DebugLog.log("cannot find correct index");
        }
        DebugLog.log("Current Audio Index: " + currentIndex);
        if(mCurrentPlaybackFile != null) {
            if(mCurrentPlaybackFile.getTitle() != null) {
                DebugLog.log("Current Audio File: " + mCurrentPlaybackFile.getTitle());
                DebugLog.log("Audio List Size: " + mDmcPlayList.size());
            }
        }

        FileItem previousItem = null;
        if(mDmcPlayList.size() == 0){
            return;
        }
        if(mCurrentLoopStatus == 3){
            previousItem = mDmcPlayList.get(currentIndex);
        }
        else if(mCurrentShuffleStatus == 1){
            previousItem = mDmcPlayList.get(getRandomIndex());
        }
        else if(currentIndex - 1 >= 0){
            previousItem = mDmcPlayList.get(currentIndex - 1);
        }
        else if(mCurrentLoopStatus == 2){
            previousItem = mDmcPlayList.get(mDmcPlayList.size() - 1);
        }
        else{
            return;
        }

        if(previousItem != null) {
            DebugLog.log("0401 Previous Audio File: " + previousItem.getName());
        }
        // For video the player info is rebuilt right away, before the renderer confirms the
        // change.
        operationCommand(10, previousItem);
        if(currentPlaybackFileType == 2) {
            updatePlayerInfo();
        }
    }
    /**
     * Same choice as previous, but scanning forward and stopping at the first match. At the last
     * of 4 items, mode 2 wraps to item 0, while mode 1 returns without sending anything.
     */
    @Override
    public void next(){
        int currentIndex = 0;
        for(int i = 0; i < mDmcPlayList.size(); i++){
            if(mCurrentPlaybackFile == mDmcPlayList.get(i)){
                currentIndex = i;
                break;
            }
        }
        if (mDmcPlayList.size() > 0 && currentIndex == mDmcPlayList.size()) {
            DebugLog.log("cannot find correct index");
        }
        DebugLog.log("Current Audio Index: " + currentIndex);
        if(mCurrentPlaybackFile != null) {
            if(mCurrentPlaybackFile.getTitle() != null) {
                DebugLog.log("Current Audio File: " + mCurrentPlaybackFile.getTitle());
                DebugLog.log("Audio List Size: " + mDmcPlayList.size());
            }
        }
        FileItem nextItem = null;
        if(mDmcPlayList.size() == 0){
            return;
        }
        if(mCurrentLoopStatus == 3){
            nextItem = mDmcPlayList.get(currentIndex);
        }
        else if(mCurrentShuffleStatus == 1){
            nextItem = mDmcPlayList.get(getRandomIndex());
        }
        else if(currentIndex < mDmcPlayList.size() - 1){
            nextItem = mDmcPlayList.get(currentIndex + 1);
        }

        else if(mCurrentLoopStatus == 2){
            nextItem = mDmcPlayList.get(0);
        }
        else{
            return;
        }
        if(nextItem != null) {
            DebugLog.log("0401 Next Audio File: " + nextItem.getName());
        }
        operationCommand(9, nextItem);
        if(currentPlaybackFileType == 2) {
            updatePlayerInfo();
        }

    }

    /**
     * The flag keeps getRepeatMode from reading back the renderer's old mode until the worker
     * started by operation 3 clears it.
     */
    @Override
    public void setRepeatMode(int mode){
        mSetRepeatModeProcessing=true;
        mCurrentLoopStatus = mode;
        operationCommand(3, mCurrentLoopStatus);
    }

    @Override
    public void setShuffleMode(int mode){
        mCurrentShuffleStatus = mode;
    }

    @Override
    public int getPlayerStatus(){
        return mPlayerStatus;
    }

    /**
     * Returns milliseconds from the renderer's total time, so "0:3:30" gives 210000. It is 0 when
     * there is no status yet or the mirror is empty.
     */
    @Override
    public int getDuration() {
        int totalDuration = 0;

        if(mPlaybackStatus != null) {
            if(mDmcPlayList.size() > 0){
                totalDuration = parseTimeToSec(mPlaybackStatus.getTotalTime());
            }
        }

        return totalDuration * 1000;
    }

    /**
     * Reads the status once into a local, so a poll that swaps mPlaybackStatus mid-call cannot mix
     * two replies. Only PLAY and PAUSE trust the renderer's time, which is then cached. Other
     * states return the cached or seeked seconds. The result is in milliseconds.
     */
    @Override
    public int getCurrentPosition() {
        QCL_DmcPlayerStatus currentStatus = mPlaybackStatus;
        int currentPosition = 0;

        if(currentStatus != null && (currentStatus.getPlayerState().equalsIgnoreCase("PLAY") ||
                currentStatus.getPlayerState().equalsIgnoreCase("PAUSE"))) {
            DebugLog.log("[DmcController] getCurrentPosition() mPlaybackStatus.getCurrTime() = " + currentStatus.getCurrTime());
            currentPosition = parseTimeToSec(currentStatus.getCurrTime());
            mLastPlayedTime = currentPosition;
        }
        else{
            currentPosition = mLastPlayedTime;
        }

        DebugLog.log("[DmcController] getCurrentPosition() currentPosition = " + currentPosition);

        return currentPosition * 1000;
    }

    /**
     * Unless a repeat change is in progress, the renderer's value replaces the local mode through
     * the 1..3 mapping. A non-numeric value throws NumberFormatException.
     */
    @Override
    public int getRepeatMode(){
        if(!mSetRepeatModeProcessing){
            if(mPlaybackStatus!=null && mPlaybackStatus.getRepeatMode()!= null && !mPlaybackStatus.getRepeatMode().equals("")) {
                mCurrentLoopStatus = switchToPlayerRepeatMode(Integer.parseInt(mPlaybackStatus.getRepeatMode()));
            }
        }
        return mCurrentLoopStatus;
    }

    @Override
    public int getShuffleMode(){
        return mCurrentShuffleStatus;
    }

    @Override
    public FileItem getCurrentPlaybackFile(){
        return mCurrentPlaybackFile;
    }

    /**
     * playNext 1 inserts after the current item, found by reference. A current item that is not
     * found gives position -1, so the items go to the front. If the current item is last, the
     * items are appended. With the current item at 2 of 5, they are inserted at 3. playNext 0
     * inserts at the front and any other value appends. The result then replaces the playlist
     * through operation 5.
     */
    @Override
    public void addPlaylistItems(ArrayList<FileItem> addItems, int playNext){
        synchronized (this) {
            ArrayList<FileItem> newList = null;
            if (playNext == 1) {
                int currentPositoin = -1;
                if (mDmcPlayList != null) {
                    if (mCurrentPlaybackFile != null) {
                        for (int i = 0; i < mDmcPlayList.size(); i++) {
                            if (mCurrentPlaybackFile == mDmcPlayList.get(i)) {
                                currentPositoin = i;
                                break;
                            }
                        }
                    }
                    if (currentPositoin + 1 < mDmcPlayList.size()) {
                        newList = addToPlayList(addItems, currentPositoin + 1);
                    } else if (mDmcPlayList.size() == 0) {
                        newList = addToPlayList(addItems, 0);
                    } else {
                        newList = addToPlayList(addItems, Integer.MAX_VALUE);
                    }
                }
            } else if (playNext == 0) {
                newList = addToPlayList(addItems, 0);
            } else {
                newList = addToPlayList(addItems, Integer.MAX_VALUE);
            }
            operationCommand(5, newList);
            if(currentPlaybackFileType == 2) {
                updatePlayerInfo();
            }
        }
    }

    /**
     * Removes by reference, scanning from the end so removals do not shift unvisited entries, and
     * drops every copy of each item. If the current file was removed, the item now at its lowest
     * removed position plays next. With [a,b,c] and b current, c plays. With c current, the
     * position is past the end, so a plays. If nothing is left, playback stops. A null or empty
     * delete list changes nothing.
     */
    @Override
    public void deletePlaylistItems(ArrayList<FileItem> deleteItems){
        synchronized (this) {
            ArrayList<FileItem> newList = new ArrayList<FileItem>();
            newList.addAll(mDmcPlayList);
            if (deleteItems != null && deleteItems.size() > 0) {
                int index = -1;
                for (FileItem deleteItem : deleteItems) {
                    for (int i = newList.size() - 1; i >= 0; i--) {
                        if (deleteItem == newList.get(i)) {
                            newList.remove(i);
                            if (deleteItem == mCurrentPlaybackFile) {
                                index = i;
                            }
                        }
                    }
                }
                operationCommand(5, newList);
                if (index >= 0) {
                    FileItem playFile = null;
                    if (index < newList.size()) {
                        playFile = newList.get(index);
                    } else if (index >= newList.size() && newList.size() > 0) {
                        playFile = newList.get(0);
                    }
                    if (playFile != null) {
                        execution_play(playFile);
                    } else {
                        execution_stop();
                    }
                }
            }
        }
    }

    /**
     * Reflects the last polled state, not a live query.
     */
    @Override
    public boolean isPlaying(){
        if(mPlaybackStatus != null && mPlaybackStatus.getPlayerState().equalsIgnoreCase("PLAY")){
            return true;
        }
        return false;
    }

    /**
     * Replaces one entry in place without taking the playlist lock. An index outside the list
     * throws IndexOutOfBoundsException.
     */
    @Override
    public void changeAudioListData(int index, FileItem newItem) {
        if(mDmcPlayList != null){
            mDmcPlayList.set(index, newItem);
        }
    }

    /**
     * Returns the live mirror, whose contents change when polling or commands refill it.
     */
    @Override
    public ArrayList<FileItem> getPlaylist(){
        return mDmcPlayList;
    }

    @Override
    public boolean isNowPlayinglistReady(){
        return mNowPlayingListReady;
    }

    @Override
    public boolean isPlayerStatusReady(){
        return mPlayerStatusReady;
    }
    @Override
    public void setHandlerCallback(Handler handler){
        mHandlerCallback = handler;
    }

    @Override
    public void connectDevice(String ip, String name) {

    }

    @Override
    public void disconnectDevice(String ip, String name) {

    }

    public QCL_Session getSession() { return mSession; }

    public void setSession(QCL_Session session) { mSession = session; }

    public int getCurrentPlaybackFileType() { return currentPlaybackFileType; }
    /**
     * The field is static, so this changes the file type seen by every controller instance.
     */
    public void setCurrentPlaybackFileType(int fileType) { currentPlaybackFileType = fileType; }

    @Override
    public int getPlayBackStatus() {
        return 0;
    }

    /**
     * Without a session, a local file URL is built from fileItem. With a session, the name comes
     * from fileItem but the folder comes from the current playback file: its search path, or its
     * target path when that is empty. Both are URL-encoded in UTF-8. Any exception, such as a null
     * current file, is logged and yields "".
     */
    @Override
    public String generatePhotoOriginalSizeDownloadUrl(QCL_Session session, FileItem fileItem){
        String url = "";
        if(mSession==null) {
            url = CommonResource.getLocalFileUrl(fileItem, true);
        }
        else {
            try {
                String encodedName = URLEncoder.encode(fileItem.getName(), "UTF-8");
                // blanks must be replaced so names containing spaces produce a valid link
                encodedName = QCL_EncodeStringHelper.replaceBlank(encodedName);
                String encodedPath = "";
                if(mCurrentPlaybackFile.getSearchPath() != null && !mCurrentPlaybackFile.getSearchPath().equals("")){
                    encodedPath = URLEncoder.encode(mCurrentPlaybackFile.getSearchPath(), "UTF-8");
                    encodedPath = QCL_EncodeStringHelper.replaceBlank(encodedPath);
                }
                else {
                    encodedPath = URLEncoder.encode(mCurrentPlaybackFile.getTargetPath(), "UTF-8");
                    encodedPath = QCL_EncodeStringHelper.replaceBlank(encodedPath);
                }

                url = CgiResult.genUrlDownloadOneFile(mSession, encodedPath, encodedName);
            } catch (Exception e) {
                DebugLog.log(e);
            }
        }
        return url;
    }
    /**
     * Builds the thumbnail for the current playback file at the given size, using the controller's
     * own session.
     */
    @Override
    public String generatePhotoThumbnailDownloadUrl(QCL_Session session, FileItem fileItem, int size){
        String url = "";

        url = CommonResource.generateThumbUrl(mSession, mCurrentPlaybackFile, size);

        return url;
    }

    /**
     * VIEW_PHOTO_RULE 1 gives the original-size link and 0 gives the medium thumbnail. Any other
     * value returns "".
     */
    @Override
    public String generateDownloadUrlByPreference(QCL_Session session, FileItem fileItem) {
        String url = "";
        try {
            if (SystemConfig.VIEW_PHOTO_RULE == 1) {
                url = generatePhotoOriginalSizeDownloadUrl(mSession, mCurrentPlaybackFile);
            } else if (SystemConfig.VIEW_PHOTO_RULE == 0) {
                url = generatePhotoThumbnailDownloadUrl(mSession, mCurrentPlaybackFile, THUMBNAIL_SIZE_MEDIUM);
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
            url = generatePhotoThumbnailDownloadUrl(mSession, mCurrentPlaybackFile, THUMBNAIL_SIZE_MEDIUM);
        } catch (Exception e) {
            DebugLog.log(e);
        }
        return url;
    }

    @Override
    public String generateOriginalSizeDownloadUrl(QCL_Session session, FileItem fileItem) {
        String url = "";
        try {
            url = generatePhotoOriginalSizeDownloadUrl(mSession, mCurrentPlaybackFile);
        } catch (Exception e) {
            DebugLog.log(e);
        }
        return url;
    }

    /**
     * Loads entry 0 of the process map, so the URL comes from that entry even after
     * generateVideoQuality loaded the last one. If no video info is available, the previous URL is
     * kept.
     */
    private void refreshVideoInfo() {
        changeVideoSource(0);
        if (mCurrentPlaybackFile != null) {
            mMediaTitle = mCurrentPlaybackFile.getName();
        }
        if (mVideoInfo != null) {
            mMediaUrl = mVideoInfo.getMediaURL();
        }
        DebugLog.log("mMediaTitle:" + mMediaTitle);
        DebugLog.log("mMediaUrl:" + mMediaUrl);
    }
    /**
     * A missing map entry leaves mVideoInfo unchanged. Otherwise the process runs with streaming
     * turned off, and its VideoInfo becomes the shared static value.
     */
    private void changeVideoSource(int selectIndex) {
        DebugLog.log( TAG + "changeVideoSource index:" + selectIndex);
        VideoPlaybackProcess videoProcess = VideoPlayBackUtil.getVideoPlaybackProcessMap().get(selectIndex);
        if (videoProcess != null) {
            DebugLog.log( TAG + "videoProcess is not null");
            videoProcess.enableStreamProcess(false);
            videoProcess.process();
            mVideoInfo = videoProcess.getVideoInfo();
        } else {
            DebugLog.log( TAG + "videoProcess is null");
        }
    }

    @Override
    public int getSlideDirection() { return 0; }

    public int getContentType() {
        return mContentType;
    }

    public void setContentType(int contentType) {
        mContentType = contentType;
    }

    public static VideoInfo getVideoInfo() {
        return mVideoInfo;
    }

    /**
     * Also copies the MIME type. A null value leaves the previous MIME type in place.
     */
    public static void setVideoInfo(VideoInfo videoInfo) {
        mVideoInfo = videoInfo;
        if(mVideoInfo != null) {
            mMediaMime = mVideoInfo.getMimeType();
        }
    }

    public static String getIsAdmin() {
        return mIsAdmin;
    }

    public static void setIsAdmin(String isAdmin) {
        mIsAdmin = isAdmin;
    }

    public static String getCurrentFolderPath() {
        return mCurrentFolderPath;
    }

    /**
     * A non-empty value keeps generateVideoQuality from replacing it with a file's search path.
     */
    public static void setCurrentFolderPath(String currentFolderPath) {
        mCurrentFolderPath = currentFolderPath;
    }
}
