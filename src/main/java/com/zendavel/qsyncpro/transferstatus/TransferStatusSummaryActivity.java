/*
 * Screen that shows the background transfer summary. It puts a TransferStatusSummaryFragment into
 * its container and sets up the action bar with an up button and a title.
 */
package com.zendavel.qsyncpro.transferstatus;

import android.os.Bundle;

import com.zendavel.qsyncpro.R;
import com.zendavel.qsyncpro.common.CommonActionBarActivity;

public class TransferStatusSummaryActivity extends CommonActionBarActivity{

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public boolean initMainFrameControl(Bundle savedInstanceState) {
        // The base setup must run first; the fragment and action bar setup below depend on it.
        super.initMainFrameControl(savedInstanceState);

        TransferStatusSummaryFragment fragment = new TransferStatusSummaryFragment();
        // A new fragment replaces whatever is in fragment_container, so calling this again does
        // not stack copies.
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).commit();
        // The action bar may be absent, in which case only the fragment is set up.
        if (mActionBar != null)
        {
            mActionBar.setDisplayHomeAsUpEnabled(true);
            mActionBar.setHomeButtonEnabled(true);
            mActionBar.setTitle(R.string.str_background_task);
        }
        return true;
    }

    @Override
    protected boolean processBackPressed() {
        return false;
    }

    @Override
    protected int getIdMainContentLayout() {
        return R.layout.activity_transfer_status_summary;
    }
}
