/*
 * Hosts the offline browsing screen inside the common drawer activity, installing either a two-tab
 * OfflineFolderViewPager or a single OfflineFolderFileListFragment depending on the
 * folder_sync_is_enabled preference. That choice is read once in initMainFrameControl and then
 * decides which fragment is offered the back key first. The file list's grid column count comes
 * from a style picked by orientation and left-panel pinning, and is reapplied after every
 * configuration change.
 */
package com.zendavel.qsyncpro.nasfilelist;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.KeyEvent;

import com.zendavel.qsyncpro.R;
import com.zendavel.qsyncpro.common.SystemConfig;
import com.zendavel.qsyncpro.commonModule.CommonDrawerActivity;
import com.zendavel.qsyncpro.mediaplayer.MediaPlayerManager;

@Deprecated
public class OfflineFolderActivity extends CommonDrawerActivity {

    private OfflineFolderFileListFragment mOfflineFolderFileListFragment = null;
    private OfflineFolderViewPager mOfflineFolderViewPager = null;
    private boolean mRestoreCurrentFolder = false;
    /**
     * Set once from preferences in initMainFrameControl; onKeyDown relies on it to pick the same
     * fragment that was installed.
     */
    private boolean mIsFolderSyncEnabled = false;

    @Override
    protected int getIdMainContentLayout() {
        return R.layout.activity_offline_folder;
    }

    @Override
    protected int getIdMainContainerView() {
        return R.id.item_offline_folder_list;
    }

    @Override
    protected boolean enableSlideMenuManualControl() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public boolean initMainFrameControl(Bundle savedInstanceState) {
        super.initMainFrameControl(savedInstanceState);

        // Three media player managers, for photo, video and audio, are set up for SelServer with a
        // null third argument before any fragment is shown.
        mPhotoPlayerManager = MediaPlayerManager.initialize(this, SelServer, null, "photo");
        mVideoPlayerManager = MediaPlayerManager.initialize(this, SelServer, null, "video");
        mAudioPlayerManager = MediaPlayerManager.initialize(this, SelServer, null, "audio");

        // The flag is read from the private qsync_preferences file and defaults to false, so with
        // no saved value the plain file list is shown.
        SharedPreferences prefs = mActivity.getSharedPreferences("qsync_preferences",Context.MODE_PRIVATE);
        mIsFolderSyncEnabled = prefs.getBoolean("folder_sync_is_enabled", false);
        if(mIsFolderSyncEnabled) {
            // Created only when null, so a repeated call reuses the same instance.
            if (mOfflineFolderViewPager == null) {
                mOfflineFolderViewPager = new OfflineFolderViewPager();
            }
            replaceFragmentToMainContainer(mOfflineFolderViewPager);
        }else {
            if (mOfflineFolderFileListFragment == null) {
                mOfflineFolderFileListFragment = new OfflineFolderFileListFragment();
            }
            replaceFragmentToMainContainer(mOfflineFolderFileListFragment);
            // In file-list mode the launching intent's BrowseFolder extra, when non-null and
            // non-empty, becomes the list's starting folder and mRestoreCurrentFolder is set; an
            // empty string is treated like an absent one.
            Bundle bundle = getIntent().getExtras();
            String BrowseFolder = bundle.getString("BrowseFolder");
            if (null != BrowseFolder && BrowseFolder.length() > 0) {
                mOfflineFolderFileListFragment.setDefaultBrowseFolder(BrowseFolder);
                mRestoreCurrentFolder = true;
            }
        }

        // Applies the column count right away, though it only reaches the grid if the file list
        // fragment already has one; the drawer is then locked closed for this screen.
        changeGridViewNumColumns();
        setActionBarDisplayHomeAsUpEnabled(true);
        setActionBarTitle(R.string.offline_browsing);
        lockLeftDrawerClosed(true);

        return true;
    }

    @Override
    protected String getCurrentServerUniqueID() {
        return null;
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rotation changes which style getGridViewNumColumns reads, so the count is recomputed
        // here.
        changeGridViewNumColumns();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is first offered to the installed fragment. If the fragment consumes it,
        // true stops the default handling.
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            return super.onKeyDown(keyCode, event);
        }
        if(mIsFolderSyncEnabled){
            if(mOfflineFolderViewPager != null && mOfflineFolderViewPager.processBackPressed()){
                return true;
            }
        }else{
            if (mOfflineFolderFileListFragment != null && mOfflineFolderFileListFragment.processBackPressed()) {
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    private void changeGridViewNumColumns() {
        int numColumns = getGridViewNumColumns();
        // A zero or negative count leaves the grid untouched; in pager mode
        // mOfflineFolderFileListFragment stays null, so nothing is changed at all.
        if (numColumns <= 0)
            return;
        OfflineFolderFileListFragment offlineFolderFileListFragment = mOfflineFolderFileListFragment;
        if (offlineFolderFileListFragment != null) {
            if (offlineFolderFileListFragment.mGridView != null)
                if (mOfflineFolderFileListFragment.mGridView.getNumColumns() != numColumns) {
                    mOfflineFolderFileListFragment.mGridView.setNumColumns(numColumns);
                }
        }
    }

    public int getGridViewNumColumns() {
        final int[] attributes = new int[]{
                android.R.attr.numColumns
        };
        int idTheme;
        Configuration curConfig = getResources().getConfiguration();
        // For example, landscape with SystemConfig.PIN_THE_LEFT_PANEL true reads the PinLeftDrawer
        // landscape style, landscape without it reads the LeftDrawerClose style, and portrait
        // always reads the base style.
        if (curConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            idTheme = R.style.DownloadFileListGridItemNumColumns;
        } else {
            if (SystemConfig.PIN_THE_LEFT_PANEL) {
                idTheme = R.style.DownloadFileListGridItemNumColumns_Landscape_PinLeftDrawer;
            } else {
                idTheme = R.style.DownloadFileListGridItemNumColumns_Landscape_LeftDrawerClose;
            }
        }
        TypedArray ta = obtainStyledAttributes(idTheme, attributes);
        // Reads android:numColumns from the chosen style, falling back to 4 when the style does
        // not set it.
        return ta.getInt(0, 4);
    }
}
