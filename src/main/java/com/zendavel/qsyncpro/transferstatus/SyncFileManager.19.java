package com.zendavel.qsyncpro.transferstatus;
import android.content.Context;
import android.os.Handler;
import android.widget.Toast;
import com.zendavel.qsyncpro.R;
import com.zendavel.qsyncpro.common.SystemConfig;
import com.zendavel.qsyncpro.controller.ListController;
import com.zendavel.qsyncpro.database.OfflineFileInfoDatabaseManager;
import com.zendavel.qsyncpro.database.QsyncLogDatabaseManager;
import com.zendavel.qsyncpro.datastruct.FileItem;
import com.zendavel.qsyncpro.jsonTypeRef.qbox_get_sync_log;
import com.zendavel.qsyncpro.nasfilelist.FileUpdateCenterFragment;
import com.zendavel.qsyncpro.nasfilelist.FolderSyncManager;
import com.zendavel.qsyncpro.nasfilelist.FolderSyncPairManager;
import com.zendavel.qsyncpro.nasfilelist.IThreadComplete;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.common.library.sdcard.QCL_File;
import com.lanmetro.common.library.threadpool.QCL_ThreadPool;
import com.lanmetro.debugtools.DebugLog;
import java.io.IOException;
import org.apache.commons.io.FileUtils;

public class SyncFileManager {
    private Context mContext = null;

    /**
     * Toggles offline browsing for one item off the caller's thread. With no offline copy it
     * checks the NAS and queues a download; otherwise it undoes the offline state and deletes the
     * local copies. isSingle limits toasts and FAB updates to single-item actions.
     */
    private final class DoOfflineBrowsingRunnable implements Runnable {
        private String flagAt;
        private FileItem fileItem;
        private QCL_Server finalServer;
        private QCL_Server SelServer;
        private String finalTargetPath;
        private String localDir;
        private boolean isOfflineFileExist;
        private boolean isSingle;
        private TransferManager transferManager;

        private DoOfflineBrowsingRunnable(boolean isOfflineFileExist, QCL_Server finalServer, QCL_Server selServer, FileItem fileItem, String localDir, String finalTargetPath, boolean isSingle, String flagAt, TransferManager transferManager) {
            this.isOfflineFileExist = isOfflineFileExist;
            this.finalServer = finalServer;
            this.SelServer = selServer;
            this.fileItem = fileItem;
            this.localDir = localDir;
            this.finalTargetPath = finalTargetPath;
            this.isSingle = isSingle;
            this.flagAt = flagAt;
            this.transferManager = transferManager;

        }

        @Override
        public void run() {
            if (!this.isOfflineFileExist) {
                // No offline copy yet: check the file on the NAS, then queue it for download
                QCL_Session mySession = SessionManager.getSingletonObject().acquireSession(finalServer, new QBW_CommandResultController());
                QBW_CommandResultController tmpController = new QBW_CommandResultController();
                // One-element array used as an out-parameter that getNasFileInfo fills in.
                int[] nasStatus = new int[1];
                SyncProcessHelper.getInstance(mContext).getNasFileInfo(fileItem, mySession, nasStatus, tmpController);
                // Any NAS status other than 2 aborts. The toast is posted to the main looper so it
                // can be shown from this worker thread.
                if (nasStatus[0] != 2) {
                    new Handler(mContext.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(mContext, mContext.getString(R.string.downloading_fail_file_not_exist), Toast.LENGTH_LONG).show();
                        }
                    });

                    // This refresh runs on the current thread, not the main looper. The early
                    // return also skips onListSubThumbnailChanged at the end.
                    if (mIOnListItemListener != null) {
                        mIOnListItemListener.onListRefresh(true);
                    }
                    return;
                }

                // The local directory is created before the item is monitored and logged; the
                // result of mkdirs is not checked.
                QCL_File mLocalFile = new QCL_File(mContext, localDir);
                if (!mLocalFile.exists()) {
                    DebugLog.log("200724 - mkdirs:" + mLocalFile.getPath());
                    mLocalFile.mkdirs();
                }
                fileItem.setServerUniqueId(finalServer.getUniqueID());
                StartMonitorFile(fileItem, false);

                fileItem.setActionTodo(String.valueOf(TransferStatusDefineValue.ActionTodo.DOWNLOAD));
                fileItem.setTransferStatus(4);

                // formatPath joins finalTargetPath with the item name to give the path recorded in
                // the log entry.
                String destinationPath = SyncUtils.formatPath(finalTargetPath, fileItem.getName());
                qbox_get_sync_log.Data dataFile = new qbox_get_sync_log.Data(fileItem.isFolderType(), 120, fileItem.getSize(), fileItem.getTime(), "", destinationPath, "", fileItem.getDisplayPath(), TransferTaskParam.SyncType.OFFLINE_BROWSE);

                FolderSyncManager.getInstance(mContext).insertEventLogToDb("doOfflineBrowsing", dataFile, finalServer.getUniqueID());

                // The FAB is refreshed only for single-item actions, so batch calls do not refresh
                // once per item.
                if (isSingle) {
                    if (mIOnListItemListener != null) {
                        mIOnListItemListener.onRefreshFab(true);
                    }
                }

            } else {
                // Offline copy exists: cancel offline browsing and remove the local files
                int hashCode = SystemConfig.getNasFileHashCode(fileItem);
                // The pending download is dropped first, keyed by the NAS file hash code, before
                // the database and transfer lists are cleaned.
                removePreDownloadItem(hashCode);

                String targetPath = fileItem.getTargetPath();
                String fileName = fileItem.getName();
                // Plain concatenation, so targetPath must end with a separator: "/Share/" +
                // "a.txt" gives "/Share/a.txt". The same applies to getDownloadDestPath below.
                String filePath = targetPath + fileName;
                String localFilePath = fileItem.getDownloadDestPath() + fileItem.getName();
                DebugLog.log("Do cancel offline, flagAt:" + flagAt + ", file:" + filePath);

                QsyncLogDatabaseManager.getInstance().deleteByFilePath(filePath, OfflineFileInfoDatabaseManager.SyncType.OFFLINE_BROWSE);
                // Both the download and upload transfer entries for this item are removed.
                transferManager.removeTransferProcessItem(TransferStatusDefineValue.TypeCode.TYPE_SYNC_DOWNLOAD, finalServer, fileItem, false);
                transferManager.removeTransferProcessItem(TransferStatusDefineValue.TypeCode.TYPE_SYNC_UPLOAD, finalServer, fileItem, false);
                SyncProcessHelper.getInstance(mContext).deleteOfflineFileItemFromDB(finalServer, fileItem);
                StopMonitorFile(fileItem, true);

                fileItem.setTransferStatus(0);

                QCL_File mLocalFile = new QCL_File(mContext, localFilePath);
                // isRemoved is true only if the local copy existed and forceDelete succeeded. If
                // the copy was already missing, there is no update-center log, toast or list
                // refresh.
                boolean isRemoved = false;
                if (mLocalFile.exists()) {
                    try {
                        // forceDelete also removes folders recursively.
                        FileUtils.forceDelete(mLocalFile);
                        isRemoved = true;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // The temporary download file is removed too; a failure here does not affect
                // isRemoved.
                String tempMountPath = SyncUtils.getDownloadTempPath(fileItem.getDownloadDestPath(), fileItem.getName());
                QCL_File mTempMountFile = new QCL_File(mContext, tempMountPath);
                if (mTempMountFile.exists()) {
                    try {
                        FileUtils.forceDelete(mTempMountFile);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                if (isRemoved) {
                    FileUpdateCenterFragment.LogDisplayAction logDisplayAction = FileUpdateCenterFragment.LogDisplayAction.FILE_DELETED;
                    if (fileItem.isFolderType()) {
                        logDisplayAction = FileUpdateCenterFragment.LogDisplayAction.FOLDER_DELETED;
                    }

                    int targetFrom = 1;
                    if (isLoginServer()) {
                        targetFrom = 2;
                    } else {
                        targetFrom = 1;
                    }
                    // The update-center entry uses SelServer, while the cleanup above uses
                    // finalServer.
                    TransferExTask.insertLogToFileUpdateCenter(mContext, TransferStatusDefineValue.TypeCode.TYPE_SYNC_DOWNLOAD, fileItem, SelServer, targetFrom, TransferStatusDefineValue.ActionTodo.DELETE_AT_LOCAL, logDisplayAction.ordinal(), TransferTaskParam.SyncType.OFFLINE_BROWSE.ordinal(), null);
                    if (isSingle) {
                        if(mIOnListItemListener != null) {
                            mIOnListItemListener.onListRefresh(true);
                            mIOnListItemListener.onRefreshFab(false);
                        }
                        new Handler(mContext.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(mContext, mContext.getString(R.string.cancel_offline_file_success), Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
            }
            // Runs after both branches unless the NAS check returned early.
            if (isSingle) {
                if (mIOnListItemListener != null) {
                    mIOnListItemListener.onListSubThumbnailChanged(fileItem);
                }
            }
        }
    }

    /**
     * Pool job that reloads every offline file of one server. Only the job for which isLastTask()
     * is true does the work, so a burst of queued jobs results in a single update.
     */
    private class JobTask extends QCL_ThreadPool.QCL_Job {
        private Class<?> fromFrag;
        private String serverUniqueId;
        private FolderSyncManager.IFolderSyncListener folderSyncListener = null;

        public JobTask(Class<?> fromFrag, String serverUniqueId, FolderSyncManager.IFolderSyncListener folderSyncListener) {
            this.fromFrag = fromFrag;
            this.serverUniqueId = serverUniqueId;
            this.folderSyncListener = folderSyncListener;
        }

        @Override
        public Long call() throws Exception {
            if (isLastTask()) {
                SyncFileManager.getInstance(mContext).updateAllOfflineFileByServerUniqueId(this.fromFrag, this.serverUniqueId, this.folderSyncListener);
            }
            // The return value is always null.
            return null;
        }

        @Override
        public void onThreadStart(long threadId, int queueSize, int finishFlag) {

        }
    }

    /**
     * Restores a file or folder from the NAS trash and records the restore as a folder-sync event.
     */
    private class TrashRecoveryRunnable implements Runnable {
        private Context context;
        private QCL_Server server;
        private boolean isFolder;
        private String fileDir;
        private String fileName;
        private IThreadComplete threadComplete;

        public TrashRecoveryRunnable(Context context, QCL_Server server, boolean isFolder, String fileDir, String fileName, IThreadComplete threadComplete) {
            this.context = context;
            this.server = server;
            this.isFolder = isFolder;
            this.fileDir = fileDir;
            this.fileName = fileName;
            this.threadComplete = threadComplete;
        }

        @Override
        public void run() {
            QBW_CommandResultController resultController = new QBW_CommandResultController();
            QCL_Session mySession = SessionManager.getSingletonObject().acquireSession(server, resultController);
            // Reset after acquiring the session so the recovery status is not mixed with the
            // result of session acquisition.
            resultController.reset();
            // A status of 1 counts as success. Any other status passes null to threadComplete, if
            // one is set.
            if (ListController.trashRecovery(context, mySession, isFolder, fileDir, fileName, resultController).getStatus() == 1) {
                String serverUniqueId = server.getUniqueID();
                String remotePath = SyncUtils.formatPath(isFolder, fileDir, fileName);
                String folderSyncLocalDir = FolderSyncPairManager.getInstance(mContext).getFolderSyncLocalDir(serverUniqueId, remotePath);
                // Folders carry the folder-sync local directory in the log entry and then trigger
                // downloadIfNewRemotePathExist. Files get only a log entry with an empty local
                // directory.
                if (isFolder) {
                    qbox_get_sync_log.Data trashRecoveryData = new qbox_get_sync_log.Data(isFolder, 4, "", remotePath, folderSyncLocalDir, TransferTaskParam.SyncType.FOLDER_SYNC);
                    // The remote log id is set before the entry is inserted.
                    trashRecoveryData.setRemoteLogId();
                    FolderSyncManager.getInstance(mContext).insertEventLogToDb("TrashRecoveryRunnable1", trashRecoveryData, serverUniqueId);
                    downloadIfNewRemotePathExist("TrashRecoveryRunnable", server, isFolder, folderSyncLocalDir, "", "");
                } else {
                    qbox_get_sync_log.Data trashRecoveryData = new qbox_get_sync_log.Data(isFolder, 4, "", remotePath, "", TransferTaskParam.SyncType.FOLDER_SYNC);
                    trashRecoveryData.setRemoteLogId();
                    FolderSyncManager.getInstance(mContext).insertEventLogToDb("TrashRecoveryRunnable2", trashRecoveryData, serverUniqueId);
                }
            } else {
                if(threadComplete != null) {
                    threadComplete.onCompleted(null);
                }
            }
        }
    }

}
