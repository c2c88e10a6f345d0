package com.zendavel.qsyncpro.common.FolderSelector;

/**
 * Work a folder picker page hands to FolderSelectorFragmentAbs.runOnUiThread: it runs on the UI
 * thread while the page is still shown.
 */
public interface IRunOnUiThreadCallback {
    void run();
}
