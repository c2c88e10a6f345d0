/*
 * Two-tab pager for transfer status, with an "ongoing" tab and an "incomplete" tab. Both tabs are
 * TransferStatusFragment instances, told apart by their executing flag. It has no action bar
 * titles and no options menu. The caller can choose the first tab shown with setStartPosition.
 */
package com.zendavel.qsyncpro.transferstatus;

import android.content.res.Configuration;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.zendavel.qsyncpro.R;
import com.lanmetro.base.ui.activity.fragment.QBU_BaseFragment;
import com.lanmetro.base.ui.activity.viewpager.QBU_ViewpagerFragment;

public final class TransferStatusViewPager extends QBU_ViewpagerFragment {


    private int mCurrentPosition = 0;
    private int mStartPosition = 0;

    /**
     * Returning null for both the title and the subtitle leaves them unset.
     */
    @Override
    public String getActionBarTitleString(){
        return null;
    }
    @Override
    public String getActionBarSubtitleString()
    {
        return null;
    }

    @Override
    protected String[] getFragmentTitleArray() {
        // The title order must match the fragment order in getFragmentArray.
        return new String[]{getString(R.string.ongoing),getString(R.string.incomplete)};
    }

    /**
     * Builds a new pair of fragments on every call. Index 0 (executing true) is the ongoing tab
     * and index 1 (executing false) is the incomplete tab.
     */
    @Override
    protected QBU_BaseFragment[] getFragmentArray()
    {
        QBU_BaseFragment fragmentArr[] = new QBU_BaseFragment[2];
        TransferStatusFragment fragment = new TransferStatusFragment();
        fragment.setExecuting(true);
        fragmentArr[0] = fragment;
        fragment = new TransferStatusFragment();
        fragment.setExecuting(false);
        fragmentArr[1] = fragment;
        return fragmentArr;
    }

    @Override
    protected boolean hasFragmentOptionsMenu()
    {
        return false;
    }

    @Override
    protected void doCreateOptionsMenu(Menu menu, MenuInflater inflater) {

    }

    @Override
    protected boolean doOptionsItemSelected(MenuItem item) {
        return false;
    }

    @Override
    protected void doPrepareOptionsMenu(Menu menu) {

    }

    @Override
    protected void onViewPagerSwitch(int newPosition) {
        // Keeps the index of the selected tab.
        mCurrentPosition = newPosition;
    }

    @Override
    protected void doConfigurationChanged(Configuration configuration) {

    }

    /**
     * Sets the index returned by getViewPagerStartPosition; the default of 0 selects the ongoing
     * tab.
     */
    public final void setStartPosition(int pos)
    {
        mStartPosition = pos;
    }

    @Override
    protected int getViewPagerStartPosition()
    {
        return mStartPosition;
    }
}
