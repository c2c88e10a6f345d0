package com.zendavel.qsyncpro.nasfilelist;

import android.os.Bundle;

import com.zendavel.qsyncpro.mediaplayer.MediaPlayerManager;

/**
 * The NAS file list screen: the drawer around a NasFileListFragment that starts at the NAS's
 * share roots. Started with the extra "server" (QCL_Server); the fragment also gets the starting
 * intent (argument "Intent"), e.g. a BROWSE_FOLDER request.
 */
public class NasFileListHD extends BaseNasFileListHD {

    private NasFileListFragment mNasFileListFragment = null;

    @Override
    protected boolean enableSlideMenuManualControl() {
        return true;
    }

    @Override
    protected boolean initMainFrameControl(Bundle savedInstanceState) {
        super.initMainFrameControl(savedInstanceState);

        mPhotoPlayerManager = MediaPlayerManager.initialize(this, SelServer, null, "photo");
        mVideoPlayerManager = MediaPlayerManager.initialize(this, SelServer, null, "video");
        mAudioPlayerManager = MediaPlayerManager.initialize(this, SelServer, null, "audio");

        if (SelServer != null) {
            setActionBarTitle(SelServer.getName());
        }
        mNasFileListFragment = new NasFileListFragment();
        Bundle arguments = new Bundle();
        arguments.putParcelable("Intent", getIntent());
        arguments.putBoolean("DoRootList", true);
        mNasFileListFragment.setArguments(arguments);
        replaceFragmentToMainContainer(mNasFileListFragment);
        return true;
    }
}
