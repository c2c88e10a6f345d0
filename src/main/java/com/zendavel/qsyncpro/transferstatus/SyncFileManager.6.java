package com.zendavel.qsyncpro.transferstatus;
import android.content.Context;
import com.zendavel.qsyncpro.common.CommonResource;
import com.zendavel.qsyncpro.commonType.EnumUtil;
import com.zendavel.qsyncpro.controller.ListController;
import com.zendavel.qsyncpro.controller.NasDaemonTaskState;
import com.zendavel.qsyncpro.database.QsyncTransferDatabaseManager;
import com.zendavel.qsyncpro.datastruct.FileItem;
import com.zendavel.qsyncpro.jsonTypeRef.qbox_get_sync_log;
import com.zendavel.qsyncpro.nasfilelist.FolderSyncManager;
import com.zendavel.qsyncpro.nasfilelist.FolderSyncPairManager;
import com.lanmetro.base.wrapper.loginmanager.QBW_SessionManager;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_ServerController;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.common.library.sdcard.QCL_File;
import com.lanmetro.debugtools.DebugLog;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import org.apache.commons.io.FilenameUtils;

/**
 * Applies moves, renames and folder creation from folder-sync logs to the NAS and to the device,
 * and keeps the transfer database in step. Each task reports a SubmitTaskResult that tells the
 * caller whether to keep the log for retry or drop it.
 */
public class SyncFileManager {
    private Context mContext = null;

    /**
     * responseStatus is a one-element out array, and element 0 must already be set because the
     * local-only branch calls setStatus on it. SUBMIT_OK is returned only when the database rename
     * succeeds. Network, session or unexpected-status failures keep the log, while exceptions and
     * status 5 drop it.
     */
    public FolderSyncManager.SubmitTaskResult moveFolderSyncFile(FileItem fileItem, QCL_Server curServer, long schedId, TransferTaskParam.SyncType syncType, EnumUtil.SyncMethod remoteSyncMethod, final NasDaemonTaskState[] responseStatus) {
        FolderSyncManager.SubmitTaskResult result;
        try {
            boolean isFolderType = fileItem.isFolderType();
            String localOldPath = SyncUtils.formatPath(isFolderType,fileItem.getDownloadDestPath(), fileItem.getName());
            String localNewPath = fileItem.getNewLocalPath();

            String remoteOldPath = SyncUtils.formatPath(isFolderType, fileItem.getTargetPath(), fileItem.getName());
            String remoteNewPath = fileItem.getNewRemotePath();

            String oldRootFolder, oldName, newRootFolder, newName, localOldRootFolder, localNewRootFolder;
            // Folders are split with the SyncUtils parent helpers and files with FilenameUtils;
            // for example, getFullPath("/s/a/c.txt") gives "/s/a/" and getName gives "c.txt".
            if(isFolderType){
                oldRootFolder = SyncUtils.getParentFolderDir(remoteOldPath);
                oldName = SyncUtils.getParentFolderName(remoteOldPath);

                newRootFolder = SyncUtils.getParentFolderDir(remoteNewPath);
                newName = SyncUtils.getParentFolderName(remoteNewPath);

                localOldRootFolder = SyncUtils.getParentFolderDir(localOldPath);
                localNewRootFolder = SyncUtils.getParentFolderDir(fileItem.getNewLocalPath());
            }else{
                oldRootFolder = FilenameUtils.getFullPath(remoteOldPath);
                oldName = FilenameUtils.getName(remoteOldPath);
                newRootFolder = FilenameUtils.getFullPath(remoteNewPath);
                newName = FilenameUtils.getName(remoteNewPath);

                localOldRootFolder = FilenameUtils.getFullPath(localOldPath);
                localNewRootFolder = FilenameUtils.getFullPath(fileItem.getNewLocalPath());
            }

            // When the remote method is not applied, the NAS is not contacted and status is forced
            // to 1, so only the database record is renamed.
            if (SyncUtils.isApplyRemoteSyncMethod(remoteSyncMethod)) {
                // Returning before acquiring a session keeps the log, so the move is retried once
                // the network returns.
                if (isNetworkNotAvailable()) {
                    result = FolderSyncManager.SubmitTaskResult.SUBMIT_ERR_KEEP_LOG;
                    return result;
                }
                QBW_CommandResultController returnValue = new QBW_CommandResultController();
                QCL_Session curSession = QBW_SessionManager.acquireSingletonObject().acquireSession(curServer, true, returnValue);
                if (curSession == null || curSession.getSid().isEmpty()) {
                    result = FolderSyncManager.SubmitTaskResult.SUBMIT_ERR_KEEP_LOG;
                    DebugLog.log("get session fail, errorCode:" + returnValue.getErrorCode());
                    return result;
                }

                // Move on the NAS, then check where the item ended up
                responseStatus[0] = ListController.moveAfterCheck(mContext, curSession, isFolderType, oldRootFolder, oldName, newRootFolder, newName, fileItem.getSize(), fileItem.getTime());

                // This item pairs the old local path with the new remote path, so the NAS check
                // looks at the destination, not the source.
                FileItem tmpFileItem = FileItem.newFileItem(isFolderType, localOldPath, remoteNewPath);
                int isOnNas =SyncProcessHelper.getInstance(mContext).isFileOnNas(tmpFileItem, curSession);
                DebugLog.log("[Move] moveAfterCheck:" + responseStatus[0].getStatus()+", isOnNas:"+isOnNas+", newRemotePath:"+remoteNewPath);
                QCL_File tmpOldFile = new QCL_File(this.mContext, localOldPath);
                // When the NAS check returns 0 and the old local copy is gone, whatever exists at
                // the new local path is queued for upload instead.
                if (isOnNas == 0 && !tmpOldFile.exists())
                    uploadIfNewLocalPathExist("moveFolderSyncFile", curServer, isFolderType, fileItem.getNewLocalPath(), oldRootFolder, oldName);
                // If the check returns 1 but neither the old nor the new local path exists, there
                // is nothing left locally to rename, so the log is dropped.
                if (isOnNas == 1 && !tmpOldFile.exists() && !(new QCL_File(this.mContext, localNewPath)).exists()) {
                    DebugLog.log("[Move] isOnNas:1, old & new Local file was not exist, old:" + localOldPath + ", new:" + localNewPath);
                    result = FolderSyncManager.SubmitTaskResult.SUBMIT_ERR_DROP_LOG;
                    return result;
                }
            } else {
                responseStatus[0].setStatus(1);
            }

            if(responseStatus[0].getStatus() == 1){
                // Only a SUBMIT_OK rename returns here; any other rename result falls through to
                // SUBMIT_ERR_KEEP_LOG.
                result = renameTaskUpdateDb(fileItem.getServerUniqueId(), isFolderType, localOldRootFolder, localNewRootFolder, oldName, newName, TransferStatusDefineValue.ActionTodo.valueOf(fileItem.getActionTodo()), schedId, syncType, null);
                if (result == FolderSyncManager.SubmitTaskResult.SUBMIT_OK)
                    return result;
            }else if(responseStatus[0].getStatus() == 5){
                // Status 5 removes the record for the old remote path and drops the log without
                // renaming anything.
                QsyncTransferDatabaseManager.getInstance().delete(curServer.getNASUid(), curServer.getNasUserId(), FilenameUtils.getFullPath(remoteOldPath), FilenameUtils.getName(remoteOldPath));
                result = FolderSyncManager.SubmitTaskResult.SUBMIT_ERR_DROP_LOG;
                return result;
            }
        } catch (Exception e) {
            DebugLog.log(e);
            result = FolderSyncManager.SubmitTaskResult.SUBMIT_ERR_DROP_LOG;
            return result;
        }
        // Reached when the status is neither 1 nor 5, or when the rename did not succeed, so the
        // log is kept for retry.
        result = FolderSyncManager.SubmitTaskResult.SUBMIT_ERR_KEEP_LOG;
        return result;
    }


    /**
     * Folder paths must end with a separator. "/s/a/b/" becomes "/s/a/b", so the root is "/s/a/"
     * and the name is "b". Without the trailing separator, the last component would be cut off.
     */
    public FolderSyncManager.SubmitTaskResult requestMoveFolderSyncFileAtLocal(QCL_Server curServer, boolean isFolderType, String oldLocalPath, String newLocalPath, long schedId, TransferTaskParam.SyncType syncType, TransferTaskParam.TransferTaskListener listener) {
        String oldRootFolder = null, newRootFolder = null, name = null, newName = null;
        if (isFolderType) {
            oldLocalPath  = FilenameUtils.getFullPathNoEndSeparator(oldLocalPath );
            newLocalPath  = FilenameUtils.getFullPathNoEndSeparator(newLocalPath );
            oldRootFolder = FilenameUtils.getFullPath(oldLocalPath);
            newRootFolder = FilenameUtils.getFullPath(newLocalPath);
            name = FilenameUtils.getName(oldLocalPath);
            newName = FilenameUtils.getName(newLocalPath);
        } else {
            oldRootFolder = FilenameUtils.getFullPath(oldLocalPath);
            newRootFolder = FilenameUtils.getFullPath(newLocalPath);
            name = FilenameUtils.getName(oldLocalPath);
            newName = FilenameUtils.getName(newLocalPath);
        }
        return requestRenameTask(curServer.getUniqueID(), isFolderType, oldRootFolder, newRootFolder, name, newName, TransferStatusDefineValue.ActionTodo.MOVE_AT_LOCAL, schedId, syncType, listener);
    }


    /**
     * Applies a move on the device, then renames the database records. Returns SUBMIT_ERR_DROP_LOG
     * when the source is already gone (after queuing a download) and SUBMIT_ERR_KEEP_LOG on
     * exceptions. Otherwise it returns SUBMIT_OK, even when the rename is skipped or fails.
     */
    protected FolderSyncManager.SubmitTaskResult moveTaskForLocal(FileItem fileItem, QCL_Server curServer, long schedId, TransferTaskParam.SyncType syncType, EnumUtil.SyncMethod localSyncMethod) {
        FolderSyncManager.SubmitTaskResult result;

        boolean isFolderType = fileItem.isFolderType();
        String oldLocalPath = SyncUtils.formatPath(isFolderType,fileItem.getDownloadDestPath(), fileItem.getName());
        String newLocalPath = fileItem.getNewLocalPath();

        String oldRemoteTmpPath = FolderSyncPairManager.getInstance(mContext).getFolderSyncRemoteDir(fileItem.getServerUniqueId(), oldLocalPath);

        QCL_File oldFile = new QCL_File(this.mContext, oldLocalPath);
        QCL_File newFile = new QCL_File(this.mContext, newLocalPath);
        // When the source exists, what is on disk decides isFolderType, not the logged item type.
        if(oldFile.exists()){
            if(oldFile.isDirectory()!=isFolderType){
                isFolderType = oldFile.isDirectory();
                fileItem.setType(CommonResource.FOLDER_TYPE);
            }
        }


        String oldRootFolder, oldName, newRootFolder, newName;
        if (isFolderType) {
            oldRootFolder = SyncUtils.getParentFolderDir(oldLocalPath);
            oldName = SyncUtils.getParentFolderName(oldLocalPath);
            newRootFolder = SyncUtils.getParentFolderDir(newLocalPath);
            newName = SyncUtils.getParentFolderName(newLocalPath);
        } else {
            oldRootFolder = FilenameUtils.getFullPath(oldLocalPath);
            oldName = FilenameUtils.getName(oldLocalPath);
            newRootFolder = FilenameUtils.getFullPath(newLocalPath);
            newName = FilenameUtils.getName(newLocalPath);
        }
        NasDaemonTaskState responseStatus = new NasDaemonTaskState();
        // Stale smart-delete log entries for this item are cleared before anything is moved.
        DeleteSmartDeleteLogByFileWasGone(curServer, fileItem, false, responseStatus);
        boolean runRenameTask = true;
        try {
            if (SyncUtils.isApplyLocalSyncMethod(localSyncMethod)) {
                // Identical old and new paths need no filesystem move; only the database rename
                // runs.
                if (oldFile.exists() && !oldLocalPath.equals(newLocalPath)) {
                    boolean isRename = false;
                    if (!isFolderType && newFile.exists()
                            && oldFile.length() == newFile.length() && oldFile.lastModified() == newFile.lastModified()){
                        //當Source檔案與Destination檔案的size和last modified date完全相同的時候
                        //就當作是Destination存在且與Source相同
                        //因此不需要搬移到Destination，而刪除Source檔案
                        isRename = false;
                        // The old remote record and the source are removed here, but runRenameTask
                        // stays true, so the database rename still runs.
                        QsyncTransferDatabaseManager.getInstance().delete(curServer.getNASUid(), curServer.getNasUserId(), FilenameUtils.getFullPath(oldRemoteTmpPath), FilenameUtils.getName(oldRemoteTmpPath));
                        notTriggerEventDelete(oldLocalPath, fileItem.isFolderType());
                        DebugLog.log("200716 - Delete source due to source file is equal to destination");
                    }
                    else
                    {
                        isRename = true;
                    }
                    if (isRename) {
                        // The parent of the new path is created before the move. The move's result
                        // decides whether the database rename runs at all.
                        notTriggerEventCreate(FilenameUtils.getFullPath(newLocalPath), isFolderType);
                        runRenameTask = notTriggerEventMove(oldLocalPath, newLocalPath, isFolderType);
                        DebugLog.log(String.format("move %s on local from: %s to %s", isFolderType ? "directory" : "file", oldLocalPath, newLocalPath));
                    }
                } else if (!oldFile.exists()) {
                    downloadIfNewRemotePathExist("moveTaskForLocal", curServer, isFolderType, newLocalPath, oldRootFolder, oldName);
                    QsyncTransferDatabaseManager.getInstance().delete(curServer.getNASUid(), curServer.getNasUserId(), FilenameUtils.getFullPath(oldRemoteTmpPath), FilenameUtils.getName(oldRemoteTmpPath));
                    result = FolderSyncManager.SubmitTaskResult.SUBMIT_ERR_DROP_LOG;
                    return result;
                }

            }
            // If the local method is not applied, no file is touched and only the database records
            // are renamed.
            if (runRenameTask) {
                result = renameTaskUpdateDb(fileItem.getServerUniqueId(), isFolderType, oldRootFolder, newRootFolder, oldName, newName, TransferStatusDefineValue.ActionTodo.valueOf(fileItem.getActionTodo()), schedId, syncType, null);
                if (result == FolderSyncManager.SubmitTaskResult.SUBMIT_OK) {
                    if (isFolderType){
                        // A folder rescans its old parent and a file rescans its old path, so
                        // MediaStore drops entries for the old location.
                        final Set<String> foldersNeedMediaStoreRescan = new HashSet<>(Collections.singleton(oldRootFolder));
                        mediaStoreRescan(foldersNeedMediaStoreRescan);
                    }
                    else{
                        final Set<String> foldersNeedMediaStoreRescan = new HashSet<>(Collections.singleton(oldLocalPath));
                        mediaStoreRescan(foldersNeedMediaStoreRescan);
                    }
                    return result;
                }
            }
        } catch (Exception e) {
            DebugLog.log(e);
            result = FolderSyncManager.SubmitTaskResult.SUBMIT_ERR_KEEP_LOG;
            return result;
        }
        // Reached when the rename was skipped or did not succeed; the old location is still
        // rescanned and the task reports SUBMIT_OK.
        if (isFolderType){
            final Set<String> foldersNeedMediaStoreRescan = new HashSet<>(Collections.singleton(oldRootFolder));
            mediaStoreRescan(foldersNeedMediaStoreRescan);
        }
        else{
            final Set<String> foldersNeedMediaStoreRescan = new HashSet<>(Collections.singleton(oldLocalPath));
            mediaStoreRescan(foldersNeedMediaStoreRescan);
        }
        result =FolderSyncManager.SubmitTaskResult.SUBMIT_OK;
        return result;
    }



    /**
     * Maps the new local path to its remote path and queues download log entries only when
     * getNasFileInfo reports 2. A folder yields one entry per item in its recursive NAS listing,
     * and each local target is mapped through the folder-sync pair.
     */
    private void downloadIfNewRemotePathExist(String caller, QCL_Server curServer, boolean isFolderType, String localPath, String oldRootFolder, String oldName) {
        String remotePath = FolderSyncPairManager.getInstance(mContext).getFolderSyncRemoteDir(curServer.getUniqueID(), localPath);
        String remoteRootFolder = isFolderType ? SyncUtils.getParentFolderDir(remotePath) : FilenameUtils.getFullPath(remotePath);
        String remoteName = isFolderType ? SyncUtils.getParentFolderName(remotePath) : FilenameUtils.getName(remotePath);
        QCL_Session curSession = SessionManager.getSingletonObject().acquireSession(curServer, new QBW_CommandResultController());
        int[] isOnNasSynced = new int[1];
        SyncProcessHelper.getInstance(mContext).getNasFileInfo(isFolderType, remoteRootFolder, remoteName, curSession, isOnNasSynced, null);
        if (isOnNasSynced[0] == 2) {
            if (isFolderType) {
                ArrayList<String> remoteFileList = new ArrayList<>();
                String remoteTmpPath = SyncUtils.formatDirNoEndSeparator(remotePath);
                getNASFolderItemRecursive(remoteFileList, curSession, remoteTmpPath, remoteTmpPath);
                for (Iterator<String> iterator = remoteFileList.iterator(); iterator.hasNext(); ) {
                    String path = iterator.next();
                    String toPath = FolderSyncPairManager.getInstance(mContext).getFolderSyncLocalDir(curServer.getUniqueID(), path);
                    boolean isDir = SyncUtils.isDirectoryByPath(path);
                    qbox_get_sync_log.Data reData = new qbox_get_sync_log.Data(isDir, 4, "", path, toPath, TransferTaskParam.SyncType.FOLDER_SYNC);
                    // Download entries get a remote log id; the upload entries below do not.
                    reData.setRemoteLogId();
                    FolderSyncManager.getInstance(this.mContext).insertEventLogToDb(caller, reData, curServer.getUniqueID());
                }
            } else {
                qbox_get_sync_log.Data reData = new qbox_get_sync_log.Data(isFolderType, 4, "", remotePath, localPath, TransferTaskParam.SyncType.FOLDER_SYNC);
                reData.setRemoteLogId();
                FolderSyncManager.getInstance(this.mContext).insertEventLogToDb(caller, reData, curServer.getUniqueID());
            }

            // File info for the old location is removed only when nothing exists there any more. A
            // null or empty root is only logged.
            if (oldRootFolder != null && !oldRootFolder.isEmpty()) {
                String strOldPath = isFolderType ? SyncUtils.formatPath(oldRootFolder, oldName) : oldRootFolder;
                FileItem showFileItem = new FileItem();
                showFileItem.setDownloadDestPath(strOldPath);
                showFileItem.setName(isFolderType ? "" : oldName);
                showFileItem.setType(isFolderType ? CommonResource.FOLDER_TYPE : "");
                // For a folder the name is empty and the destination is root plus folder name; for
                // a file they are the root and the file name. Either way the same full path is
                // checked.
                QCL_File oldPath = new QCL_File(this.mContext, SyncUtils.formatPath(true, showFileItem.getDownloadDestPath(), showFileItem.getName()));
                if (!oldPath.exists()) {
                    SyncProcessHelper.getInstance(mContext).removeFileInfoByLocal(showFileItem, curServer);
                }
            } else {
                DebugLog.log("oldDir is null or empty");
            }
        }
    }

    /**
     * Does nothing unless the new local path exists. A folder list starts with the folder itself,
     * followed by everything below it, so each gets its own upload log entry.
     */
    private void uploadIfNewLocalPathExist(String caller, QCL_Server curServer, boolean isFolderType, String localPath, String oldRootFolder, String oldName) {
        String path = FolderSyncPairManager.getInstance(mContext).getFolderSyncRemoteDir(curServer.getUniqueID(), localPath);
        QCL_File file = new QCL_File(this.mContext, localPath);
        if (file.exists()) {
            if (isFolderType) {
                ArrayList<String> localFileList = new ArrayList<>();
                localFileList.add(localPath);
                getLocalFolderItemRecursive(localFileList, file);
                for (Iterator<String> iterator = localFileList.iterator(); iterator.hasNext(); ) {
                    String fromPath = iterator.next();
                    String toPath = FolderSyncPairManager.getInstance(mContext).getFolderSyncRemoteDir(curServer.getUniqueID(), fromPath);
                    // Whether an entry is a directory is decided from the mapped remote path
                    // string, not from the local file.
                    boolean isDir = SyncUtils.isDirectoryByPath(toPath);
                    qbox_get_sync_log.Data reData = new qbox_get_sync_log.Data(isDir, 14, "", toPath, fromPath, TransferTaskParam.SyncType.FOLDER_SYNC);
                    FolderSyncManager.getInstance(this.mContext).insertEventLogToDb(caller, reData, curServer.getUniqueID());
                }

            } else {
                qbox_get_sync_log.Data reData = new qbox_get_sync_log.Data(isFolderType, 14, "", path, localPath, TransferTaskParam.SyncType.FOLDER_SYNC);
                FolderSyncManager.getInstance(this.mContext).insertEventLogToDb(caller, reData, curServer.getUniqueID());
            }


            if (oldRootFolder != null && !oldRootFolder.isEmpty()) {
                String strOldPath = isFolderType ? SyncUtils.formatPath(oldRootFolder, oldName) : oldRootFolder;
                FileItem showFileItem = new FileItem();
                showFileItem.setDownloadDestPath(strOldPath);
                showFileItem.setName(isFolderType ? "" : oldName);
                showFileItem.setType(isFolderType ? CommonResource.FOLDER_TYPE : "");
                QCL_File oldPath = new QCL_File(this.mContext, SyncUtils.formatPath(true, showFileItem.getDownloadDestPath(), showFileItem.getName()));
                if (!oldPath.exists()) {
                    SyncProcessHelper.getInstance(mContext).removeFileInfoByLocal(showFileItem, curServer);
                }
            } else {
                DebugLog.log("oldDir is null or empty");
            }
        }
    }

    /**
     * Creates every level of the target path on the NAS. Returns false only when the network or
     * session is unavailable. The addFolder results are only logged, and the method also returns
     * true when the remote method is not applied.
     */
    protected boolean mkdirForRemote(FileItem fileItem, QCL_Server curServer, EnumUtil.SyncMethod remoteSyncMethod){
        int result = -1;
        if (SyncUtils.isApplyRemoteSyncMethod(remoteSyncMethod)) {
            if (isNetworkNotAvailable()) {
                return false;
            }
            QBW_CommandResultController returnValue = new QBW_CommandResultController();
            QCL_Session curSession = SessionManager.getSingletonObject().acquireSession(curServer, returnValue);
            String remotePath, remoteRootFolder;
            String[] remoteSubFolders;
            if (curSession == null || curSession.getSid().isEmpty()) {
                DebugLog.log("get session fail, errorCode:" + returnValue.getErrorCode());
                return false;
            }else{
                remotePath = fileItem.getTargetPath();
                remoteRootFolder = SyncUtils.getRootFolder(remotePath);
                String leftRemotePath = remotePath.replace(remoteRootFolder, "");
                remoteSubFolders = leftRemotePath.split("/");
                int totalRemoteFolders =  remoteSubFolders.length;
                ArrayList<String> remoteFullFolderPathList = new ArrayList<>();

                //First Level
                String curRemoteRootFolder = remoteRootFolder;
                String name = remoteSubFolders[0];
                String fullPath =  SyncUtils.formatPath(true, curRemoteRootFolder,name);
                remoteFullFolderPathList.add(fullPath);

                if(totalRemoteFolders>1){
                    for(int i=1;i<remoteSubFolders.length;i++){
                        curRemoteRootFolder = fullPath;
                        name = remoteSubFolders[i];
                        fullPath =  SyncUtils.formatPath(true, curRemoteRootFolder,name);
                        remoteFullFolderPathList.add(fullPath);
                    }
                }

                // Folders are created in list order, so each parent exists before its child is
                // added.
                for(String remoteFullFolderPath:remoteFullFolderPathList){
                    remoteRootFolder = SyncUtils.getParentFolderDir(remoteFullFolderPath);
                    name = SyncUtils.getParentFolderName(remoteFullFolderPath);
                    result = ListController.addFolder(curSession, remoteRootFolder, name, null);
                    DebugLog.log("[SYNC] - Create folder task @mkdirForRemote, status:" + result + ", root:" + remoteRootFolder + ", name:" + name);
                }
            }

        }
        return true;
    }
    /**
     * Always returns true. The database insert and synced-view entry happen only when local
     * creation reports true, while monitoring starts in every case where the local method applies.
     */
    protected boolean mkdirForLocal(FileItem fileItem, TransferTaskParam.SyncType syncType,EnumUtil.SyncMethod localSyncMethod) {

        if (SyncUtils.isApplyLocalSyncMethod(localSyncMethod)) {
            String downloadDestPath = fileItem.getDownloadDestPath();
            boolean isFolderType = CommonResource.isFolderType(fileItem.getType());
            if (notTriggerEventCreate(downloadDestPath, isFolderType)) {
                QCL_Server curServer = new QBW_ServerController(mContext).getMonitorServer(fileItem.getServerUniqueId(), syncType.ordinal());
                // The status is set before the insert, so the stored record carries it.
                fileItem.setTransferStatus(2);
                SyncProcessHelper mSyncProcessHelper = SyncProcessHelper.getInstance(mContext);
                mSyncProcessHelper.insertFileItemIntoDb(mContext, curServer, fileItem, syncType, TransferStatusDefineValue.TypeCode.TYPE_SYNC_DOWNLOAD);
                mSyncProcessHelper.insertFileItemToSyncedView(mContext, curServer, fileItem, syncType);
            }
            // The item is monitored even when creation returned false; a folder also gets its
            // directory monitored.
            StartMonitorFile(fileItem, true);
            if (isFolderType) {
                StartMonitorDirectory(downloadDestPath, true);
            }
            return true;
        } else {
            return true;
        }
    }
}
