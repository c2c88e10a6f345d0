package com.zendavel.qsyncpro.mediaplayer.component;

import android.os.Handler;

import com.zendavel.qsyncpro.datastruct.FileItem;
import com.lanmetro.common.library.datastruct.QCL_Session;

import java.util.ArrayList;

/**
 * An output back-end of MediaPlayerManager: the local player, a renderer reached through the NAS
 * (DmcController) or a cast device (ChromecastController). It holds the now-playing list and the
 * current file, plays through its output, and reports player status codes (0 idle, 1 playing,
 * 2 paused, 3 stopped, 4 preparing, 5 prepared ...) to its MediaPlayerStatusListener.
 */
public interface MediaPlayerInterface {

    void initController();

    /** Starts what the output needs to follow its device (status polling for a renderer). */
    void initStatus();

    void deinitStatus();

    void connectDevice(String devicePath, String deviceTitle);

    void disconnectDevice(String devicePath, String deviceTitle);

    void play();

    void play(FileItem fileItem);

    /** Plays the file from seekPos (milliseconds; 0 or less from the start). */
    void play(FileItem fileItem, int seekPos);

    void pause();

    void stop();

    void next();

    void previous();

    /** Clears the list and the current file and ends playback. */
    void reset();

    void release();

    /** Milliseconds; returns the position reached or 0. */
    long seek(long position);

    boolean canSeek();

    boolean isPlaying();

    int getPlayerStatus();

    int getPlayBackStatus();

    /** Milliseconds. */
    int getDuration();

    /** Milliseconds. */
    int getCurrentPosition();

    long getPositionWithAppendOffset();

    long getDurationWithAppendOffset();

    int getUrlCurrentOffset();

    int getCurrentVolume();

    int getMaxVolume();

    void setVolume(int volume);

    void setRepeatMode(int repeatMode);

    int getRepeatMode();

    void setShuffleMode(int shuffleMode);

    int getShuffleMode();

    /** 1 after a move to the next item, 2 after a move back, 0 otherwise. */
    int getSlideDirection();

    FileItem getCurrentPlaybackFile();

    String getCurrentPlaybackTitle();

    String getCurrentPlaybackPath();

    /** The live now-playing list. */
    ArrayList<FileItem> getPlaylist();

    /** byMethod 1 inserts after the current file, 0 at the front, anything else appends. */
    void addPlaylistItems(ArrayList<FileItem> list, int byMethod);

    void deletePlaylistItems(ArrayList<FileItem> list);

    void changeAudioListData(int position, FileItem fileItem);

    /** Empties the now-playing list, under the list's lock as the outputs take it. */
    default void clearPlaylist() {
        ArrayList<FileItem> list = getPlaylist();
        if (list != null) {
            synchronized (list) {
                list.clear();
            }
        }
    }

    /** Called when the output becomes the active zone; outputs without zones ignore it. */
    default void switchMultiZone() {
    }

    boolean isNowPlayinglistReady();

    boolean isPlayerStatusReady();

    void setPlayerStatusListener(MediaPlayerStatusListener listener);

    void setErrorListener(AudioErrorListener listener);

    /** A handler of the screen that receives the output's connection messages (what codes). */
    void setHandlerCallback(Handler handler);

    /** The user chose another video quality at playTime (milliseconds). */
    void onSelectQualityItem(int index, long playTime);

    String generatePhotoOriginalSizeDownloadUrl(QCL_Session session, FileItem fileItem);

    String generatePhotoThumbnailDownloadUrl(QCL_Session session, FileItem fileItem, int size);

    /** The original or the 640 px thumbnail, after SystemConfig.VIEW_PHOTO_RULE. */
    String generateDownloadUrlByPreference(QCL_Session session, FileItem fileItem);

    String generateThumbUrlByPreference(QCL_Session session, FileItem fileItem);

    String generateOriginalSizeDownloadUrl(QCL_Session session, FileItem fileItem);
}
