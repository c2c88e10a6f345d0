package com.zendavel.qsyncpro.globalsettings;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.zendavel.qsyncpro.Interface.IServer;
import com.zendavel.qsyncpro.R;
import com.zendavel.qsyncpro.common.CommonActionBarActivity;

/**
 * The Settings page outside the drawer (from the start page and the server list): hosts
 * GlobalSettingsFragment for the server of extra "server" (may be none), which it gives as
 * IServer.
 */
public class GlobalSettingsActivity extends CommonActionBarActivity implements IServer {

    @Override
    protected boolean initMainFrameControl(Bundle savedInstanceState) {
        super.initMainFrameControl(savedInstanceState);
        setActionBarTitle(R.string.setting);
        setActionBarDisplayHomeAsUpEnabled(true);
        if (savedInstanceState == null) {
            replaceFragmentToMainContainer(new GlobalSettingsFragment());
        }
        return true;
    }

    /**
     * The fragment starts some pages through this activity (QID sign-in, QID details); their
     * results are handed on to it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Fragment fragment = getVisibleFragmentFromMainContainer();
        if (fragment instanceof GlobalSettingsFragment) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }
}
