package com.zendavel.qsyncpro.common.FolderSelector;

/**
 * One folder row of the folder picker: where it is shown (display dir and name) and where it
 * really is (real name and path). Going up a level rewrites the display dir and real path of the
 * same object.
 */
public class FolderInfo {
    private String mDisplayDir;
    private final String mDisplayName;
    private final String mRealName;
    private String mRealPath;
    private final String mFolderType;
    /** Marks the home sync folder among the root entries. */
    private boolean mIsQsyncFolder = false;
    /** Marks the row that leads to the parent level. */
    private boolean mIsFolderToUpperLayer = false;

    public FolderInfo(String displayDir, String displayName, String realName, String realPath, String folderType) {
        mDisplayDir = displayDir;
        mDisplayName = displayName;
        mRealName = realName;
        mRealPath = realPath;
        mFolderType = folderType;
    }

    public String getDisplayDir() {
        return mDisplayDir;
    }

    public void setDisplayDir(String displayDir) {
        mDisplayDir = displayDir;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public String getRealPath() {
        return mRealPath;
    }

    public void setRealPath(String realPath) {
        mRealPath = realPath;
    }

    public boolean isQsyncFolder() {
        return mIsQsyncFolder;
    }

    public void setQsyncFolder(boolean isQsyncFolder) {
        mIsQsyncFolder = isQsyncFolder;
    }

    public boolean isFolderToUpperLayer() {
        return mIsFolderToUpperLayer;
    }

    public void setFolderToUpperLayer(boolean isFolderToUpperLayer) {
        mIsFolderToUpperLayer = isFolderToUpperLayer;
    }
}
