/*
 * Offers offline browsing and folder sync as two tabs of a view pager, with
 * OfflineFolderFileListFragment first and FolderSyncFragment second. It always opens on the first
 * tab and titles the action bar with the offline-browsing string. The shown tab index is kept in
 * mCurrentPosition as the user swipes, and no options menu or configuration handling is added.
 */
package com.zendavel.qsyncpro.nasfilelist;

import android.content.res.Configuration;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.zendavel.qsyncpro.R;
import com.lanmetro.base.ui.activity.fragment.QBU_BaseFragment;
import com.lanmetro.base.ui.activity.viewpager.QBU_ViewpagerFragment;

@Deprecated
public class OfflineFolderViewPager extends QBU_ViewpagerFragment {

    private int mCurrentPosition = 0;


    @Override
    protected QBU_BaseFragment[] getFragmentArray() {
        // Order must match getFragmentTitleArray: index 0 is offline browsing and index 1 folder
        // sync; new fragment instances are built on each call.
        QBU_BaseFragment[] fragmentArray = new QBU_BaseFragment[]{
                new OfflineFolderFileListFragment(),
                new FolderSyncFragment()
        };
        return fragmentArray;
    }

    @Override
    protected String[] getFragmentTitleArray() {
        return new String[]{getString(R.string.offline_browsing),getString(R.string.folder_sync)};
    }

    @Override
    protected void onViewPagerSwitch(int position) {
        mCurrentPosition = position;
    }

    @Override
    public String getActionBarSubtitleString() {
        return null;
    }

    @Override
    public String getActionBarTitleString() {
        return getString(R.string.offline_browsing);
    }

    @Override
    protected void doConfigurationChanged(Configuration newConfig) {

    }

    @Override
    protected boolean hasFragmentOptionsMenu() {
        return false;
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

    /**
     * Fixed at 0, so the pager always opens on the offline browsing list.
     */
    @Override
    protected int getViewPagerStartPosition() {
        return 0;
    }
}
