package com.zendavel.qsyncpro.common.component;

/**
 * One level of the folder path a file list shows: the real folder name used in requests, the
 * name shown in the path bar, and the folder type (a CommonResource.FOLDER_TYPE* value).
 */
public class FolderInfo {
    /** Same value as CommonResource.FOLDER_TYPE. */
    private static final String FOLDER_TYPE = "Folder";

    private final String mRealName;
    private final String mDisplayName;
    private final String mFolderType;

    /**
     * A plain folder shown under its real name.
     */
    public FolderInfo(String realName) {
        this(realName, realName, FOLDER_TYPE);
    }

    public FolderInfo(String realName, String displayName, String folderType) {
        mRealName = realName;
        mDisplayName = displayName;
        mFolderType = folderType;
    }

    public String getRealName() {
        return mRealName;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public String getFolderType() {
        return mFolderType;
    }
}
