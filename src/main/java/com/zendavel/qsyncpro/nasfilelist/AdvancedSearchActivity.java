package com.zendavel.qsyncpro.nasfilelist;

import android.os.Bundle;

import com.zendavel.qsyncpro.R;
import com.zendavel.qsyncpro.mediaplayer.MediaPlayerManager;

/**
 * The advanced search result screen: AdvancedSearchFileListFragment over the NAS given by the
 * extra "server", searching with the filter AdvancedSearchFragment set. The drawer is locked and
 * Up goes back (or up a folder inside the results).
 */
public class AdvancedSearchActivity extends BaseNasFileListHD {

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

        replaceFragmentToMainContainer(new AdvancedSearchFileListFragment());
        lockLeftDrawerClosed(true);
        setActionBarDisplayHomeAsUpEnabled(true);
        setActionBarTitle(R.string.advanced_search);
        return true;
    }
}
