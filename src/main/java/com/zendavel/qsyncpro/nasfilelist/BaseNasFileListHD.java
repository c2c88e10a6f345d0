package com.zendavel.qsyncpro.nasfilelist;

import android.content.res.Configuration;
import android.content.res.TypedArray;

import com.zendavel.qsyncpro.R;
import com.zendavel.qsyncpro.common.SystemConfig;
import com.zendavel.qsyncpro.commonModule.CommonDrawerActivity;

/**
 * Base of the NAS browsing screens (drawer activities). It tells whether one of its screens is
 * in the foreground (the sync engine keeps the cloud-link sessions while one is) and the grid's
 * column count for the orientation.
 */
public abstract class BaseNasFileListHD extends CommonDrawerActivity {

    /** The Up (home) button at the top folder closes the screen. */
    public static final boolean SUPPORT_ACTION_HOME_KEY_TO_FINISH = true;

    private static int sResumedCount = 0;

    /** True while one of these screens is resumed. */
    public static synchronized boolean isActivityForeground() {
        return sResumedCount > 0;
    }

    private static synchronized void changeResumedCount(int delta) {
        sResumedCount = Math.max(0, sResumedCount + delta);
    }

    @Override
    protected void onResume() {
        super.onResume();
        changeResumedCount(1);
    }

    @Override
    protected void onPause() {
        changeResumedCount(-1);
        super.onPause();
    }

    @Override
    protected String getCurrentServerUniqueID() {
        return SelServer != null ? SelServer.getUniqueID() : null;
    }

    /**
     * The grid's columns: one style in portrait; in landscape the style depends on whether the
     * left panel is pinned. 4 when the style has none.
     */
    public int getGridViewNumColumns() {
        int idTheme;
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            idTheme = R.style.DownloadFileListGridItemNumColumns;
        } else if (SystemConfig.PIN_THE_LEFT_PANEL) {
            idTheme = R.style.DownloadFileListGridItemNumColumns_Landscape_PinLeftDrawer;
        } else {
            idTheme = R.style.DownloadFileListGridItemNumColumns_Landscape_LeftDrawerClose;
        }
        TypedArray ta = obtainStyledAttributes(idTheme, new int[]{android.R.attr.numColumns});
        int numColumns = ta.getInt(0, 4);
        ta.recycle();
        return numColumns;
    }
}
