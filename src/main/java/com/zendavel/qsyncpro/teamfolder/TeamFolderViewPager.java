/*
 * Builds a two-page pager from the two array methods, matched by index, and tracks the selected
 * tab. onViewPagerSwitch stores each switch in mCurrentPosition, and getViewPagerStartPosition
 * hands that back as the page to start on. Every menu and configuration hook is left empty.
 */
package com.zendavel.qsyncpro.teamfolder;

import android.content.res.Configuration;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.lanmetro.base.ui.activity.fragment.QBU_BaseFragment;
import com.lanmetro.base.ui.activity.viewpager.QBU_ViewpagerFragment;
import com.zendavel.qsyncpro.R;
import com.zendavel.qsyncpro.filestation.QtsFileStationDefineValue;

/**
 * The drawer's team folder manager: two tabs of TeamFolderFragment, the folders the user shares
 * (event type SHARE) and the folders shared with the user (SHARED). Each page has its own
 * refresh menu; the pager adds none.
 */
public class TeamFolderViewPager extends QBU_ViewpagerFragment {

    /**
     * Starts at 0, the shared-by-me page, and holds only for this fragment instance.
     */
    private int mCurrentPosition = 0;

    @Override
    protected QBU_BaseFragment[] getFragmentArray() {
        // The order must match getFragmentTitleArray.
        TeamFolderFragment sharedByMe = new TeamFolderFragment();
        // The event type set here is the only thing that tells the two pages apart.
        sharedByMe.setEventType(QtsFileStationDefineValue.EventType.SHARE);
        TeamFolderFragment sharedWithMe = new TeamFolderFragment();
        sharedWithMe.setEventType(QtsFileStationDefineValue.EventType.SHARED);
        return new QBU_BaseFragment[]{sharedByMe, sharedWithMe};
    }

    @Override
    protected String[] getFragmentTitleArray() {
        // Index 0 titles the SHARE page and index 1 the SHARED page, as getFragmentArray orders
        // them.
        return new String[]{getString(R.string.share_from_me), getString(R.string.share_with_me)};
    }

    @Override
    protected int getViewPagerStartPosition() {
        return mCurrentPosition;
    }

    @Override
    protected void onViewPagerSwitch(int position) {
        // Any tab change, including a swipe, is stored so a later start position returns to that
        // tab.
        mCurrentPosition = position;
    }

    @Override
    public String getActionBarTitleString() {
        return getString(R.string.team_folder_manager);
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
    protected void doConfigurationChanged(Configuration newConfig) {
    }
}
