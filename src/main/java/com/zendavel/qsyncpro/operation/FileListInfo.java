package com.zendavel.qsyncpro.operation;

import com.zendavel.qsyncpro.datastruct.FileItem;

import java.util.ArrayList;

/**
 * A list of items an operation fetched and the total count the NAS reported for it.
 */
public class FileListInfo {

    private final ArrayList<FileItem> mFileList;
    private final int mTotalCounts;

    public FileListInfo(ArrayList<FileItem> fileList, int totalCounts) {
        mFileList = fileList;
        mTotalCounts = totalCounts;
    }

    public ArrayList<FileItem> getFileList() {
        return mFileList;
    }

    public int getTotalCounts() {
        return mTotalCounts;
    }
}
