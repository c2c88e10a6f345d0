package com.zendavel.qsyncpro.nasfilelist;

import android.os.Bundle;

import com.zendavel.qsyncpro.R;
import com.zendavel.qsyncpro.mediaplayer.MediaPlayerManager;

/**
 * The download folder screen: the files downloaded from the NAS given by the extra "server"
 * (DownloadFolderFileListFragment), with the drawer locked and Up going back.
 */
public class DownloadFolderActivity extends BaseNasFileListHD {

    @Override
    protected boolean enableSlideMenuManualControl() {
        return false;
    }

    @Override
    protected boolean initMainFrameControl(Bundle savedInstanceState) {
        super.initMainFrameControl(savedInstanceState);

        mPhotoPlayerManager = MediaPlayerManager.initialize(this, SelServer, null, "photo");
        mVideoPlayerManager = MediaPlayerManager.initialize(this, SelServer, null, "video");
        mAudioPlayerManager = MediaPlayerManager.initialize(this, SelServer, null, "audio");

        replaceFragmentToMainContainer(new DownloadFolderFileListFragment());
        lockLeftDrawerClosed(true);
        setActionBarDisplayHomeAsUpEnabled(true);
        setActionBarTitle(R.string.qbu_download_folder);
        return true;
    }
}
