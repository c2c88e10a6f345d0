package com.zendavel.qsyncpro.mediaplayer.component;

import com.zendavel.qsyncpro.datastruct.FileItem;

import java.util.ArrayList;

/**
 * What a player output tells its screen: status codes (onPlayerStatusChanged), list changes
 * (notifyChange, 65536 for the now-playing list) and the title and buttons to refresh.
 */
public interface MediaPlayerStatusListener {

    void onPlayerStatusChanged(int status);

    void notifyChange(int updateType);

    void updateMediaTitle(String title);

    void updateButtonStatus();

    void updatePlayListStatus();

    void updatePlayListAndIndex(ArrayList<FileItem> list, int currentIndex);

    void updateMiniPlayerStatus(int status);

    void onProgressBarShow(boolean isShow);
}
