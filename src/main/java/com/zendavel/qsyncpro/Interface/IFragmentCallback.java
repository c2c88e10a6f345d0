package com.zendavel.qsyncpro.Interface;

/**
 * Lets the parts of a list fragment ask the fragment to change its view.
 */
public interface IFragmentCallback {

    /** Shows (true) or hides (false) the floating action button. */
    void onShowFab(boolean showFab);
}
