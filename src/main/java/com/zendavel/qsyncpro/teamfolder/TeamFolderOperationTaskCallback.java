package com.zendavel.qsyncpro.teamfolder;

/**
 * Reports a TeamFolderOperationAsyncTask's progress on the UI thread.
 */
public interface TeamFolderOperationTaskCallback {

    /** Before the request starts. */
    void onPreparing();

    /** The task finished; the result tells the action, success (0) or the error, and the data. */
    void onCompleted(TeamFolderOperationTaskResult result);

    /** The task was cancelled; onCompleted is not called then. */
    void onCancelled();
}
