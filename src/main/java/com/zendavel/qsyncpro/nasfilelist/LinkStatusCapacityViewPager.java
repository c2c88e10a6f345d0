/*
 * Shows two pages of LinkStatusCapacityFragment in a view pager, the first marked local and the
 * second not, titled with the device and server-list strings. The page opened first is whatever
 * setStartPosition stored, handed to the base class through getViewPagerStartPosition, while
 * onViewPagerSwitch keeps the shown index in mCurrentPosition. Title, subtitle and options menu
 * are all left empty.
 */
package com.zendavel.qsyncpro.nasfilelist;

import android.content.res.Configuration;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.zendavel.qsyncpro.R;
import com.lanmetro.base.ui.activity.fragment.QBU_BaseFragment;
import com.lanmetro.base.ui.activity.viewpager.QBU_ViewpagerFragment;

public final class LinkStatusCapacityViewPager extends QBU_ViewpagerFragment {
    private int mCurrentPosition = 0;
    private int mStartPosition = 0;

    @Override
    protected QBU_BaseFragment[] getFragmentArray() {
        // Page 0 is the local fragment and page 1 the remote one; getFragmentTitleArray lists the
        // titles in that same order, so reordering one array means reordering the other.
        LinkStatusCapacityFragment localLinkStatusCapacityFragment = new LinkStatusCapacityFragment();
        localLinkStatusCapacityFragment.setLocal(true);
        LinkStatusCapacityFragment remoteLinkStatusCapacityFragment = new LinkStatusCapacityFragment();
        remoteLinkStatusCapacityFragment.setLocal(false);
        return new QBU_BaseFragment[]{localLinkStatusCapacityFragment, remoteLinkStatusCapacityFragment};
    }

    @Override
    protected String[] getFragmentTitleArray() {
        return new String[]{getString(R.string.device), getString(R.string.server_list)};
    }

    @Override
    public String getActionBarSubtitleString() {
        return null;
    }

    @Override
    public String getActionBarTitleString() {
        return null;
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

    @Override
    protected void onViewPagerSwitch(int position) {
        mCurrentPosition = position;
    }

    @Override
    protected int getViewPagerStartPosition() {
        return this.mStartPosition;
    }

    /**
     * With two pages, 0 opens the local page and 1 the remote one; the stored value is returned
     * unchanged by getViewPagerStartPosition.
     */
    public final void setStartPosition(int position){
        this.mStartPosition = position;
    }

}
