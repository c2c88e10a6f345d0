package com.zendavel.qsyncpro.mediaplayer;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.zendavel.media.QnapPlayListPlayerFragment;
import com.zendavel.qsyncpro.QsyncApplication;
import com.zendavel.qsyncpro.R;
import com.zendavel.qsyncpro.common.CommonActionBarActivity;
import com.zendavel.qsyncpro.common.CommonResource;
import com.zendavel.qsyncpro.common.videoplaybackprocess.VideoInfo;
import com.zendavel.qsyncpro.common.videoplaybackprocess.VideoPlaybackProcess;
import com.zendavel.qsyncpro.datastruct.FileItem;
import com.zendavel.qsyncpro.mediaplayer.component.ChromecastController;
import com.zendavel.qsyncpro.mediaplayer.component.DmcController;
import com.zendavel.qsyncpro.mediaplayer.component.MediaPlayerInterface;
import com.zendavel.qsyncpro.mediaplayer.component.VideoPlayBackUtil;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;

/**
 * The app's own video player, in the maker's player panel (QnapPlayListPlayerFragment). The
 * video is set before the screen starts (setVideoInfo, or setVideoFile alone). It plays on the
 * phone with a quality choice from VideoPlayBackUtil; or, while a cast device is connected (or the
 * caller asks for cast streaming), on the cast device; or, in DMC view mode or while the video
 * player's output is a renderer, on that renderer. For the last two the panel only mirrors the
 * output (ChromecastController or DmcController) and hands the user's actions to it.
 */
public class VideoPlayerActivity extends CommonActionBarActivity implements QnapPlayListPlayerFragment.OnPlayerActionListener {

    private static final String TAG = "VideoPlayerActivity - ";

    private static FileItem sFileItem = null;
    private static QCL_Session sSession = null;
    private static VideoInfo sVideoInfo = null;
    private static String sCurrentFolderPath = "";
    private static String sIsAdmin = "1";
    private static boolean sChromecastStreaming = false;

    private QnapPlayListPlayerFragment mPlayerFragment = null;
    private QCL_Session mSession = null;
    private FileItem mFileItem = null;
    private VideoInfo mVideoInfo = null;
    /** The output the panel mirrors; null while the phone plays. */
    private MediaPlayerInterface mRemoteController = null;

    /**
     * The video to play: its file, session, stream (quality and URL), folder, "1" for an admin
     * user, and whether to play it on the connected cast device.
     */
    public static void setVideoInfo(FileItem fileItem, QCL_Session session, VideoInfo videoInfo, String currentFolderPath, String isAdmin,
                                    boolean isChromecastStreaming) {
        sFileItem = fileItem;
        sSession = session;
        sVideoInfo = videoInfo;
        sCurrentFolderPath = currentFolderPath == null ? "" : currentFolderPath;
        sIsAdmin = isAdmin;
        sChromecastStreaming = isChromecastStreaming;
    }

    /** The video alone; its stream comes later through setVideoInfo, else from its http path. */
    public static void setVideoFile(FileItem fileItem, QCL_Session session) {
        sFileItem = fileItem;
        sSession = session;
        sVideoInfo = null;
        sChromecastStreaming = false;
    }

    @Override
    protected int getIdMainContentLayout() {
        return R.layout.activity_video_player;
    }

    @Override
    protected int getIdMainContainerView() {
        return R.id.video_player_container;
    }

    @Override
    protected boolean initMainFrameControl(Bundle savedInstanceState) {
        super.initMainFrameControl(savedInstanceState);
        Intent intent = getIntent();
        mSession = intent.hasExtra("session") ? (QCL_Session) intent.getParcelableExtra("session") : null;
        if (mSession == null) {
            mSession = sSession;
        }
        boolean dmcViewMode = intent.getBooleanExtra("dmcviewmode", false);
        mFileItem = sFileItem;
        mVideoInfo = sVideoInfo;
        if (mActionBar != null) {
            mActionBar.setDisplayHomeAsUpEnabled(true);
            mActionBar.setTitle(mFileItem == null ? "" : mFileItem.getName());
        }

        mPlayerFragment = new QnapPlayListPlayerFragment();
        mPlayerFragment.setOnPlayerActionListener(this);
        replaceFragmentToMainContainer(mPlayerFragment);

        mVideoPlayerManager = MediaPlayerManager.initialize(this, SelServer, mSession, MediaPlayerManager.TYPE_VIDEO);
        mVideoPlayerManager.setContext(this);
        mVideoPlayerManager.setCurrentPlaybackFileType(MediaPlayerManager.FILE_TYPE_VIDEO);
        int outputMode = mVideoPlayerManager.getOutputMode();
        boolean rendererOutput = outputMode == MediaPlayerManager.OUTPUT_DLNA || outputMode == MediaPlayerManager.OUTPUT_AIRPLAY
                || outputMode == MediaPlayerManager.OUTPUT_NAS_CHROMECAST;
        boolean castConnected = CommonResource.canEnableChromecastFunction(mSession)
                && QsyncApplication.getCastManager(this).isApplicationConnected();
        if (dmcViewMode || rendererOutput) {
            startOnRenderer();
        } else if (castConnected && mFileItem != null && mVideoInfo != null) {
            startOnCastDevice();
        } else {
            if (sChromecastStreaming) {
                DebugLog.log(TAG + "no cast device connected, playing on the phone");
            }
            startOnPhone();
        }
        return true;
    }

    /** The renderer plays the video player's list; the panel follows its status polls. */
    private void startOnRenderer() {
        MediaPlayerInterface controller = mVideoPlayerManager.getPlayerController();
        if (!(controller instanceof DmcController)) {
            startOnPhone();
            return;
        }
        DmcController dmc = (DmcController) controller;
        DmcController.setIsAdmin(sIsAdmin);
        DmcController.setCurrentFolderPath(sCurrentFolderPath);
        DmcController.setVideoInfo(mVideoInfo);
        dmc.setActivity(this);
        dmc.setPlayerFragment(mPlayerFragment);
        mRemoteController = dmc;
        dmc.updatePlayerInfo();
    }

    private void startOnCastDevice() {
        mVideoPlayerManager.switchOutputMode(MediaPlayerManager.OUTPUT_CHROMECAST, null, MediaPlayerManager.FILE_TYPE_VIDEO);
        ChromecastController cast = (ChromecastController) mVideoPlayerManager.getPlayerController();
        ChromecastController.setVideoInfo(mVideoInfo);
        ChromecastController.setIsAdmin(sIsAdmin);
        ChromecastController.setCurrentFolderPath(sCurrentFolderPath);
        cast.setActivity(this);
        cast.setSession(mSession);
        cast.setContentType(mSession == null ? 1 : 0);
        cast.setPlayerFragment(mPlayerFragment);
        ArrayList<FileItem> list = new ArrayList<FileItem>();
        list.add(mFileItem);
        // As for a new list (MediaPlayerManager.playbackSongList): what plays stops first, which
        // also readies the controller (its cast manager and mime table).
        cast.stop();
        cast.clearPlaylist();
        cast.addPlaylistItems(list, 2);
        cast.play(mFileItem);
        mRemoteController = cast;
        cast.startPlayContent();
    }

    /** The panel plays the stream, with the file's quality list. */
    private void startOnPhone() {
        mRemoteController = null;
        String url = "";
        if (mVideoInfo != null && mVideoInfo.getMediaURL() != null) {
            url = mVideoInfo.getMediaURL();
        } else if (mFileItem != null && mFileItem.getHttpPath() != null) {
            url = mFileItem.getHttpPath();
        }
        String[] qualityList = null;
        int qualityIndex = 0;
        if (mFileItem != null && mVideoInfo != null) {
            qualityList = VideoPlayBackUtil.convertToQualityList(VideoPlayBackUtil.getVideoResolutionTable(this, mSession, sIsAdmin,
                    sCurrentFolderPath, mFileItem, mVideoInfo));
            qualityIndex = VideoPlayBackUtil.getSelectResolutionIndex(mVideoInfo, qualityList);
        }
        DebugLog.log(TAG + "playing " + url);
        mPlayerFragment.playLocation(url, mFileItem == null ? "" : mFileItem.getName(), qualityList, qualityIndex, null);
    }

    @Override
    public void onRemotePlay() {
        if (mRemoteController != null) {
            mRemoteController.play();
        }
    }

    @Override
    public void onRemotePause() {
        if (mRemoteController != null) {
            mRemoteController.pause();
        }
    }

    @Override
    public void onRemoteSeek(long positionMs) {
        if (mRemoteController != null) {
            mRemoteController.seek(positionMs);
        }
    }

    @Override
    public void onRemoteVolumeChanged(int volume) {
        if (mRemoteController != null) {
            mRemoteController.setVolume(volume);
        }
    }

    /**
     * The output switches itself; on the phone the quality's stream replaces the current one at
     * the same point (a stream transcoded on the fly is asked to start there, "&ss=").
     */
    @Override
    public void onSelectQualityItem(int index, long playTime) {
        if (mRemoteController != null) {
            mRemoteController.onSelectQualityItem(index, playTime);
            return;
        }
        VideoPlaybackProcess process = VideoPlayBackUtil.getVideoPlaybackProcessMap().get(index);
        if (process == null) {
            return;
        }
        process.enableStreamProcess(false);
        process.process();
        mVideoInfo = process.getVideoInfo();
        String url = mVideoInfo.getMediaURL();
        long startAt = playTime;
        if (VideoPlayBackUtil.needSeekCallback(mVideoInfo, mSession)) {
            url += "&ss=" + (playTime / 1000);
            startAt = 0;
        }
        mPlayerFragment.changeLocation(url, startAt, false);
    }

    @Override
    public void onPlayEnd(boolean error) {
        if (error) {
            Toast.makeText(this, R.string.nosupport_MPEG, Toast.LENGTH_LONG).show();
            setResult(1);
        }
        finish();
    }
}
