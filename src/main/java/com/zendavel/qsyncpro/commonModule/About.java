/*
 * Hosts AboutFragment in the main container, under the help-and-feedback title with an up arrow.
 */
package com.zendavel.qsyncpro.commonModule;

import android.os.Bundle;

import com.zendavel.qsyncpro.R;
import com.zendavel.qsyncpro.common.CommonActionBarActivity;

/**
 * The "About" page of the server list: AboutFragment on its own page.
 */
public class About extends CommonActionBarActivity {

    @Override
    protected boolean initMainFrameControl(Bundle savedInstanceState) {
        super.initMainFrameControl(savedInstanceState);
        setActionBarTitle(R.string.qbu_help_and_feedback);
        setActionBarDisplayHomeAsUpEnabled(true);
        // Only on a fresh start, so a fragment restored after recreation is kept rather than
        // replaced by a new one.
        if (savedInstanceState == null) {
            replaceFragmentToMainContainer(new AboutFragment());
        }
        return true;
    }
}
