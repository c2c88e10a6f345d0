package com.lanmetro.base.ui.activity.debuglog;

import android.app.Activity;

import com.lanmetro.base.ui.activity.fragment.QBU_BaseFragment;

/**
 * Base of the developer pages. A page sets mActivity to its host in init and then calls
 * updateCallback.
 */
public abstract class QBU_DevelopBaseFragment extends QBU_BaseFragment {

    /** The host activity, set by the page in init. */
    protected Activity mActivity = null;

    /**
     * Shows the page's title and subtitle in the host's action bar at once, before the page
     * resumes.
     */
    protected void updateCallback() {
        updateActionBarTitle();
    }
}
