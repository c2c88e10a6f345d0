package com.zendavel.qsyncpro.preference;

import android.os.Bundle;

import com.zendavel.qsyncpro.Interface.IServer;
import com.zendavel.qsyncpro.R;
import com.zendavel.qsyncpro.common.CommonActionBarActivity;

/**
 * The sync preferences (name-conflict policy) of the server of extra "server": hosts
 * PreferenceFragment, which takes the server from this page (IServer).
 */
public class PreferenceActivity extends CommonActionBarActivity implements IServer {

    @Override
    protected boolean initMainFrameControl(Bundle savedInstanceState) {
        super.initMainFrameControl(savedInstanceState);
        if (SelServer == null) {
            finish();
            return false;
        }
        setActionBarTitle(R.string.preferences);
        setActionBarDisplayHomeAsUpEnabled(true);
        if (savedInstanceState == null) {
            replaceFragmentToMainContainer(new PreferenceFragment());
        }
        return true;
    }
}
