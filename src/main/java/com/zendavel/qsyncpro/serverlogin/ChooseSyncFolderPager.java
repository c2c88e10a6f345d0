/*
 * Presents the remote and local sync-folder choosers as two swipeable pages through the base
 * view-pager fragment. getFragmentArray builds the fragments in the same order as the titles from
 * getFragmentTitleArray. Paging starts at position 0, the remote chooser. The pager sets no action
 * bar title or subtitle, has no options menu of its own, and does nothing on page switches,
 * configuration changes or back presses.
 */
package com.zendavel.qsyncpro.serverlogin;

import android.content.res.Configuration;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.ViewGroup;

import com.lanmetro.base.ui.activity.fragment.QBU_BaseFragment;
import com.lanmetro.base.ui.activity.viewpager.QBU_ViewpagerFragment;

public class ChooseSyncFolderPager extends QBU_ViewpagerFragment
{
    @Override
    protected boolean init(ViewGroup rootView) {
        return super.init(rootView);
    }

    @Override
    protected QBU_BaseFragment[] getFragmentArray() {
        // Creates a new pair of fragment instances on each call.
        return new QBU_BaseFragment[]{new ChooseSyncFolderFragment(), new ChooseLocalSyncFolderFragment()};
    }

    @Override
    protected String[] getFragmentTitleArray() {
        return new String[]{"chooseSyncFolder", "chooseLocalSyncFolder"};
    }

    @Override
    protected int getViewPagerStartPosition() {
        return 0;
    }

    @Override
    protected void onViewPagerSwitch(int position) {

    }

    @Override
    public String getActionBarTitleString() {
        return null;
    }

    @Override
    public String getActionBarSubtitleString() {
        return null;
    }

    @Override
    protected boolean hasFragmentOptionsMenu() {
        return false;
    }

    @Override
    protected void doConfigurationChanged(Configuration newConfig) {

    }

    @Override
    protected void doCreateOptionsMenu(Menu menu, MenuInflater inflater) {

    }

    @Override
    protected void doPrepareOptionsMenu(Menu menu) {

    }

    @Override
    protected boolean doOptionsItemSelected(MenuItem item) {
        return false;
    }

    @Override
    public boolean processBackPressed() {
        return false;
    }
}
