/*
 * Drawer-based activity that hosts LaunchByOtherAppFragment in fragment_container on the
 * activity_global_settings layout. The left drawer is locked shut, and the home button is shown as
 * a close icon.
 */
package com.zendavel.qsyncpro.nasfilelist;

import android.os.Bundle;

import com.zendavel.qsyncpro.R;
import com.zendavel.qsyncpro.commonModule.CommonDrawerActivity;

public class LaunchByOtherAppActivity extends CommonDrawerActivity
{

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected int getIdMainContentLayout()
    {
        return R.layout.activity_global_settings;
    }

    @Override
    protected String getCurrentServerUniqueID()
    {
        return "LaunchByOtherAppActivity";
    }

    @Override
    protected int getIdMainContainerView()
    {
        return R.id.fragment_container;
    }

    @Override
    protected boolean initMainFrameControl(Bundle savedInstanceState)
    {
        // The base class sets up the frame first; only then is the fragment swapped in and the
        // drawer and action bar adjusted.
        super.initMainFrameControl(savedInstanceState);

        replaceFragmentToMainContainer(new LaunchByOtherAppFragment());
        lockLeftDrawerClosed(true);
        setActionBarDisplayHomeAsUpEnabled(true);
        mActionBar.setHomeAsUpIndicator(R.drawable.abc_ic_clear_mtrl_am_alpha);

        return true;
    }

    @Override
    protected boolean enableSlideMenuManualControl()
    {
        return false;
    }
}
