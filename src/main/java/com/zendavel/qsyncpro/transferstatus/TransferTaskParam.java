package com.zendavel.qsyncpro.transferstatus;

import com.zendavel.qsyncpro.datastruct.FileItem;
import com.zendavel.qsyncpro.nasfilelist.FolderSyncManager;
import com.lanmetro.common.library.datastruct.QCL_Server;

/**
 * What one transfer task is to do: the action, the server and item, the NAS folder, the job it
 * belongs to (SyncType) and, for sync jobs, the event log id and the listener told when it ends.
 */
public class TransferTaskParam {

    /**
     * The job a task belongs to. The ordinal is stored as the item's did and as the
     * folder_sync_type column, in the order of OfflineFileInfoDatabaseManager.SyncType.
     */
    public enum SyncType {
        NOT_SYNC,
        FOLDER_SYNC,
        OFFLINE_BROWSE,
        STOP_SYNC
    }

    /**
     * Told when a sync task has ended, with its item, the event log id it was given and whether
     * the event log entry is done with (SUBMIT_OK) or kept for a retry.
     */
    public interface TransferTaskListener {
        void onTaskComplete(FileItem fileItem, long qsyncLogId, FolderSyncManager.SubmitTaskResult result);
    }

    private final String mCaller;
    private final TransferStatusDefineValue.ActionTodo mActionTodo;
    private final QCL_Server mServer;
    private final FileItem mFileItem;
    private final String mTargetPath;
    private final SyncType mSyncType;
    private final long mQsyncLogId;
    private final TransferTaskListener mTransferTaskListener;
    private boolean mSmartDeleteItem = false;
    private boolean mSmartDeleteRestoreItem = false;
    private boolean mShowInTransferState = true;
    private TransferStatusDefineValue.ActionTodo mCopyMoveToFolderSyncFolder = TransferStatusDefineValue.ActionTodo.NONE;

    /**
     * A task outside sync (log id 0, no listener).
     */
    public TransferTaskParam(String caller, TransferStatusDefineValue.ActionTodo actionTodo, QCL_Server server,
                             FileItem fileItem, String targetPath, SyncType syncType) {
        this(caller, actionTodo, server, fileItem, targetPath, syncType, 0, null);
    }

    /**
     * A folder-sync task.
     */
    public TransferTaskParam(String caller, TransferStatusDefineValue.ActionTodo actionTodo, QCL_Server server,
                             FileItem fileItem, String targetPath, long qsyncLogId, TransferTaskListener listener) {
        this(caller, actionTodo, server, fileItem, targetPath, SyncType.FOLDER_SYNC, qsyncLogId, listener);
    }

    public TransferTaskParam(String caller, TransferStatusDefineValue.ActionTodo actionTodo, QCL_Server server,
                             FileItem fileItem, String targetPath, SyncType syncType, long qsyncLogId,
                             TransferTaskListener listener) {
        mCaller = caller;
        mActionTodo = actionTodo == null ? TransferStatusDefineValue.ActionTodo.NONE : actionTodo;
        mServer = server;
        mFileItem = fileItem;
        mTargetPath = targetPath;
        mSyncType = syncType == null ? SyncType.NOT_SYNC : syncType;
        mQsyncLogId = qsyncLogId;
        mTransferTaskListener = listener;
    }

    public String getCaller() {
        return mCaller;
    }

    public TransferStatusDefineValue.ActionTodo getActionTodo() {
        return mActionTodo;
    }

    public QCL_Server getServer() {
        return mServer;
    }

    public FileItem getFileItem() {
        return mFileItem;
    }

    public String getTargetPath() {
        return mTargetPath;
    }

    public SyncType getSyncType() {
        return mSyncType;
    }

    public long getQsyncLogId() {
        return mQsyncLogId;
    }

    public TransferTaskListener getTransferTaskListener() {
        return mTransferTaskListener;
    }

    public boolean isSmartDeleteItem() {
        return mSmartDeleteItem;
    }

    /**
     * The delete comes from a smart-delete entry.
     */
    public void setSmartDeleteItem(boolean smartDeleteItem) {
        mSmartDeleteItem = smartDeleteItem;
    }

    public boolean isSmartDeleteRestoreItem() {
        return mSmartDeleteRestoreItem;
    }

    /**
     * The task brings back an item that smart delete held.
     */
    public void setSmartDeleteRestoreItem(boolean smartDeleteRestoreItem) {
        mSmartDeleteRestoreItem = smartDeleteRestoreItem;
    }

    public boolean isShowInTransferState() {
        return mShowInTransferState;
    }

    /**
     * False keeps the task out of the transfer list (no TransferStatus row).
     */
    public void setShowInTransferState(boolean showInTransferState) {
        mShowInTransferState = showInTransferState;
    }

    public TransferStatusDefineValue.ActionTodo getCopyMoveToFolderSyncFolder() {
        return mCopyMoveToFolderSyncFolder;
    }

    /**
     * COPY_AT_LOCAL or MOVE_AT_LOCAL: the upload carries a file copied or moved into a folder
     * sync folder, so it also belongs to the pair.
     */
    public void setCopyMoveToFolderSyncFolder(TransferStatusDefineValue.ActionTodo copyMoveToFolderSyncFolder) {
        mCopyMoveToFolderSyncFolder = copyMoveToFolderSyncFolder;
    }
}
