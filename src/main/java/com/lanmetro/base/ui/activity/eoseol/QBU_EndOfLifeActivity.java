package com.lanmetro.base.ui.activity.eoseol;

import android.os.Bundle;

import com.lanmetro.base.ui.activity.toolbar.QBU_Toolbar;

/**
 * The screen of the end-of-service notice. The notice (a QBU_EndOfLifeFragment) fills it and
 * brings its own close button, so the screen shows no action bar. The subclass puts the notice in
 * with replaceFragmentToMainContainer from initMainFrameControl.
 */
public abstract class QBU_EndOfLifeActivity extends QBU_Toolbar {

    @Override
    protected void onInitMainFrame(Bundle savedInstanceState) {
        if (mActionBar != null) {
            mActionBar.hide();
        }
        super.onInitMainFrame(savedInstanceState);
    }
}
