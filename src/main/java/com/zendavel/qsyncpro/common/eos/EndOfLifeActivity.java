/*
 * Shows the end-of-life screen by putting a new EndOfLifeFragment into the main container, and
 * forwards back presses to it so its settings get saved.
 */
package com.zendavel.qsyncpro.common.eos;

import android.os.Bundle;

import com.lanmetro.base.ui.activity.eoseol.QBU_EndOfLifeActivity;

public class EndOfLifeActivity extends QBU_EndOfLifeActivity {
    private EndOfLifeFragment endOfLifeFragment;

    @Override
    protected boolean initMainFrameControl(Bundle savedInstanceState) {
        endOfLifeFragment = new EndOfLifeFragment();
        replaceFragmentToMainContainer(endOfLifeFragment);

        return true;
    }

    @Override
    public void onBackPressed()
    {
        // The base handling runs first, and the fragment is told afterwards, only once
        // initMainFrameControl has created it.
        super.onBackPressed();
        if(endOfLifeFragment!=null)
            endOfLifeFragment.onBackPressed();
    }
}
