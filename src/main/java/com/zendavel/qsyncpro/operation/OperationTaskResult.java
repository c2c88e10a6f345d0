package com.zendavel.qsyncpro.operation;

import com.lanmetro.common.library.datastruct.QCL_Session;

/**
 * The outcome of an OperationAsyncTask: its result (0 on success, else the error code of the
 * request), the session it used and, for list actions, the list.
 */
public class OperationTaskResult {

    private final int mActionResult;
    private final QCL_Session mSession;
    private final FileListInfo mFileListInfo;

    public OperationTaskResult(int actionResult, QCL_Session session, FileListInfo fileListInfo) {
        mActionResult = actionResult;
        mSession = session;
        mFileListInfo = fileListInfo;
    }

    public int getActionResult() {
        return mActionResult;
    }

    public QCL_Session getSession() {
        return mSession;
    }

    public FileListInfo getFileListInfo() {
        return mFileListInfo;
    }
}
