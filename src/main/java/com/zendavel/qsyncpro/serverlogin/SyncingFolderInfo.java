package com.zendavel.qsyncpro.serverlogin;

import com.zendavel.qsyncpro.datastruct.FileItem;

/**
 * A NAS share folder offered for sync, with whether the user chose it and whether the NAS refused
 * access to it (SyncingFolderInfoManager fills it).
 */
public class SyncingFolderInfo {
    private FileItem mFolderInfo = null;
    private boolean mSelected = false;
    private boolean mAccessDenied = false;

    public void setFolderInfo(FileItem folderInfo) {
        mFolderInfo = folderInfo;
    }

    public void setSelected(boolean selected) {
        mSelected = selected;
    }

    public void setAccessDenied(boolean accessDenied) {
        mAccessDenied = accessDenied;
    }
}
