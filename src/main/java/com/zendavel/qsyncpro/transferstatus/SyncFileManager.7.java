package com.zendavel.qsyncpro.transferstatus;
import android.content.Context;
import com.zendavel.qsyncpro.common.CommonResource;
import com.zendavel.qsyncpro.commonType.EnumUtil;
import com.zendavel.qsyncpro.commonType.PairFolderInfo;
import com.zendavel.qsyncpro.controller.NasDaemonTaskState;
import com.zendavel.qsyncpro.database.OfflineFileInfoDatabaseManager;
import com.zendavel.qsyncpro.database.SyncedViewDatabaseManager;
import com.zendavel.qsyncpro.datastruct.FileItem;
import com.zendavel.qsyncpro.nasfilelist.FolderSyncManager;
import com.zendavel.qsyncpro.nasfilelist.FolderSyncPairManager;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_ServerController;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.common.library.sdcard.QCL_File;
import com.lanmetro.debugtools.DebugLog;
import java.util.Collections;
import java.util.HashSet;
import org.apache.commons.io.FilenameUtils;

/**
 * Applies folder sync renames and deletions to local storage and keeps the offline file info and
 * synced view tables in line with them. The int results 1, 5 and -3 and the SubmitTaskResult
 * values go back to the task runner.
 */
public class SyncFileManager {
    private Context mContext = null;


    private String mFolderSyncServer = null;

    // delete from local side when syncing
    protected int deleteForLocal(String method, FileItem fileItem, QCL_Server server, EnumUtil.SyncMethod syncMethod)
    {
        // The status is reset and the smart-delete log cleared before anything else, even when the
        // local sync method does not apply and the method just returns 1.
        fileItem.setTransferStatus(0);
        DeleteSmartDeleteLogByFileWasGone(server, fileItem, false, new NasDaemonTaskState());
        if (SyncUtils.isApplyLocalSyncMethod(syncMethod)) {

            TransferManager transferManager = TransferManager.getInstance();

            String localPath = fileItem.getDownloadDestPath() + fileItem.getName();
            QCL_File file = new QCL_File(mContext, localPath);
            // A local file that is already gone only needs the media store rescanned. No session
            // or network is needed.
            if (!file.exists()) {
                HashSet<String> pathSet = new HashSet<>(Collections.singleton(localPath));
                mediaStoreRescan(pathSet);
                return 5;
            }
            // The network is checked only after the local existence check, so a missing file never
            // returns -3.
            if (isNetworkNotAvailable()) {
                return -3;
            }

            int result[] = new int[1];
            QBW_CommandResultController commandResultController = new QBW_CommandResultController();
            QCL_Session qs = SessionManager.getSingletonObject().acquireSession(server, commandResultController);
            // A null session or an empty sid ends with -3 before any remote lookup.
            if (qs == null || qs.getSid().isEmpty()) {
                DebugLog.log("get session fail, errorCode:" + commandResultController.getErrorCode());
                return -3;
            }

            SyncProcessHelper.getInstance(mContext).getNasFileInfo(fileItem, qs, result, commandResultController);

            // during a multiple deletion a missing remote file is handled like a missing local one
            if (method != null && method.startsWith("doMultipleDeletion") && result[0] == 2) {
                result[0] = 5;
            }

            // The remote lookup gave 2 with error 81, so the local file is left in place and only
            // rescanned.
            if (result[0] == 2 && commandResultController.getErrorCode() == 81) {
                HashSet<String> pathSet = new HashSet<>(Collections.singleton(localPath));
                mediaStoreRescan(pathSet);
                return 5;
            }

            // Only a folder that is the root of a local sync folder pauses its pair and flags the
            // NAS folder as lost. The local delete below still goes ahead.
            if (result[0] == 5 && commandResultController.getErrorCode() == 81) {
                FolderSyncPairManager pairMgr = FolderSyncPairManager.getInstance(mContext);
                String uniqueID = fileItem.getServerUniqueId();
                if (fileItem.isFolderType() && pairMgr.isRootOfSyncLocalFolder(uniqueID, localPath)) {
                    PairFolderInfo pairFolderInfo = pairMgr.getPairFolderInfoByLocal(uniqueID, localPath);
                    pairFolderInfo.setErrorPaused(true);
                    pairFolderInfo.setNasPairFolderLost(true);
                    pairMgr.pausePairFolder(uniqueID, null, pairFolderInfo.remotePath);
                }
            }

            // Both the upload and download queue entries are dropped and the offline record
            // removed before the files are deleted. On a delete exception they stay removed.
            transferManager.removeTransferProcessItem(TransferStatusDefineValue.TypeCode.TYPE_SYNC_DOWNLOAD, server, fileItem, false);
            transferManager.removeTransferProcessItem(TransferStatusDefineValue.TypeCode.TYPE_SYNC_UPLOAD, server, fileItem, false);
            SyncProcessHelper.getInstance(mContext).removeFileInfoByLocal(fileItem, server);
            try {
                notTriggerEventDelete(localPath, fileItem.isFolderType());
                // The partial download temp file is deleted along with the item itself.
                notTriggerEventDelete(SyncUtils.getDownloadTempPath(fileItem.getDownloadDestPath(), fileItem.getName()), fileItem.isFolderType());
            } catch (Exception err) {
                err.printStackTrace();
                return -3;
            }
            StopMonitorFile(fileItem, true);
            HashSet<String> pathSet = new HashSet<>(Collections.singleton(localPath));
            mediaStoreRescan(pathSet);
        }
        return 1;
    }


    public FolderSyncManager.SubmitTaskResult requestRenameFolderSyncFileAtLocal(QCL_Server server, boolean isFolder, String oldPath, String newPath, long batchCode, TransferTaskParam.SyncType syncType, TransferTaskParam.TransferTaskListener listener) {
        String oldDir, newDir, oldName, newName;
        if (isFolder) {
            // Folder paths end in a separator, which is stripped first. For example,
            // "/sd/Sync/Docs/" gives oldDir "/sd/Sync/" and oldName "Docs".
            String tempOldPath = FilenameUtils.getFullPathNoEndSeparator(oldPath);
            oldDir = FilenameUtils.getFullPath(tempOldPath);
            // A folder rename is only ever within the same parent. The parent of newPath is
            // ignored.
            newDir = oldDir;
            oldName = FilenameUtils.getName(tempOldPath);
            newName = FilenameUtils.getName(FilenameUtils.getFullPathNoEndSeparator(newPath));
        } else {
            oldDir = FilenameUtils.getFullPath(oldPath);
            newDir = FilenameUtils.getFullPath(newPath);
            // A file rename must keep its directory. A move to another directory is dropped.
            if (!oldDir.equals(newDir)) {
                DebugLog.log("old directory must equal to new directory");
                return FolderSyncManager.SubmitTaskResult.SUBMIT_ERR_DROP_LOG;
            } else {
                newDir = oldDir;
            }
            oldName = FilenameUtils.getName(oldPath);
            newName = FilenameUtils.getName(newPath);
        }
        return requestRenameTask(server.getUniqueID(), isFolder, oldDir, newDir, oldName, newName, TransferStatusDefineValue.ActionTodo.RENAME_AT_LOCAL, batchCode, syncType, listener);
    }

    protected int renameTaskForLocal(FileItem fileItem, QCL_Server server, long batchCode, TransferTaskParam.SyncType syncType, EnumUtil.SyncMethod syncMethod) {
        boolean isFolder = fileItem.isFolderType();
        String oldPath = SyncUtils.formatPath(isFolder, fileItem.getDownloadDestPath(), fileItem.getName());
        String newPath = fileItem.getNewLocalPath();
        QCL_File oldPathFile = new QCL_File(mContext, oldPath);
        QCL_File newPathFile = new QCL_File(mContext, newPath);
        boolean moveResult = true;
        String oldDir, newDir, oldName, newName;
        if (isFolder) {
            oldDir = SyncUtils.getParentFolderDir(oldPath);
            oldName = SyncUtils.getParentFolderName(oldPath);
            newDir = SyncUtils.getParentFolderDir(newPath);
            newName = SyncUtils.getParentFolderName(newPath);
        } else {
            oldDir = FilenameUtils.getFullPath(oldPath);
            oldName = FilenameUtils.getName(oldPath);
            newDir = FilenameUtils.getFullPath(newPath);
            newName = FilenameUtils.getName(newPath);
        }
        DeleteSmartDeleteLogByFileWasGone(server, fileItem, false, new NasDaemonTaskState());
        try {

            if (SyncUtils.isApplyLocalSyncMethod(syncMethod)) {
                boolean fileExist = oldPathFile.exists();
                boolean newFileExist = newPathFile.exists();
                // When the old local item is already gone, nothing is moved and no table is
                // updated. Only RENAME_AT_LOCAL tries to fetch the item from its new remote path,
                // and 5 is returned either way.
                if (!fileExist) {
                    // valueOf throws on an unknown or null action string. The catch below turns
                    // that into -3.
                    TransferStatusDefineValue.ActionTodo actionTodo = TransferStatusDefineValue.ActionTodo.valueOf(fileItem.getActionTodo());
                    switch (actionTodo) {
                        case RENAME_AT_LOCAL:
                            downloadIfNewRemotePathExist("renameTaskForLocal", server, isFolder, newPath, oldDir, oldName);
                            break;
                        default:
                            break;
                    }
                    return 5;
                }

                // Old and new paths are equal, so no move is needed and only the tables are
                // updated.
                if (oldPath.equals(newPath) || (!fileExist && newFileExist)) {
                    moveResult = true;
                } else {
                    if (isFolder) {
                        moveResult = notTriggerEventMove(oldPathFile.getPath(), newPathFile.getPath(), isFolder);
                        DebugLog.log("move directory on local, from:" + oldPathFile + ", to:" + newPathFile + ", moveResult:" + moveResult);
                    } else {
                        String newExtension = FilenameUtils.getExtension(newPath);
                        String oldExtension = FilenameUtils.getExtension(oldPath);
                        // With the same extension, the file moves through newPath + ".temp" in two
                        // steps, e.g. a.txt -> A.txt.temp -> A.txt. The move results are not read,
                        // and moveResult stays true.
                        if (oldExtension.equalsIgnoreCase(newExtension)) {
                            String tempFile = newPath + ".temp";
                            QCL_File temPathFile = new QCL_File(mContext, tempFile);
                            notTriggerEventMove(oldPathFile.getPath(), temPathFile.getPath(), isFolder);
                            notTriggerEventMove(temPathFile.getPath(), newPathFile.getPath(), isFolder);
                        } else {
                            notTriggerEventMove(oldPathFile.getPath(), newPathFile.getPath(), isFolder);
                        }
                        moveResult = true;
                        DebugLog.log("move file on local, from:" + oldPathFile + ", to:" + newPathFile);
                    }
                }
            } else {
                // Without the local sync method, nothing is moved and the tables get a file-style
                // rename. No folder download, directory monitoring or folder rescan follows.
                isFolder = false;
            }

            if (moveResult) {
                String actionTodo = fileItem.getActionTodo();
                FolderSyncManager.SubmitTaskResult submitTaskResult = renameTaskUpdateDb(fileItem.getServerUniqueId(), isFolder, oldDir, newDir, oldName, newName, TransferStatusDefineValue.ActionTodo.valueOf(actionTodo), batchCode, syncType, null);
                if (submitTaskResult != FolderSyncManager.SubmitTaskResult.SUBMIT_OK) {
                    // A table update failure only fails the task when the local sync method
                    // applies. Otherwise the task still ends with 1.
                    if (SyncUtils.isApplyLocalSyncMethod(syncMethod)) {
                        return -3;
                    }
                }
                if (isFolder) {
                    downloadIfNewRemotePathExist("renameTaskForLocal-Folder", server, isFolder, newPath, oldDir, oldName);
                }
            }
        } catch (Exception err) {
            // newPath goes to removeFormattedPathToSyncActionByNasSide before -3 is returned.
            removeFormattedPathToSyncActionByNasSide(isFolder, newPath);
            err.printStackTrace();
            return -3;
        }
        // Monitoring restarts on every path that gets here, even when moveResult is false. For
        // folders the parent of the old path is rescanned, and for files the old file path.
        StartMonitorFile(fileItem, true);
        if (isFolder) {
            StartMonitorDirectory(newPath, true);
            HashSet<String> pathSet = new HashSet<>(Collections.singleton(oldDir));
            mediaStoreRescan(pathSet);
        } else {
            HashSet<String> pathSet = new HashSet<>(Collections.singleton(oldPath));
            mediaStoreRescan(pathSet);
        }

        return 1;
    }

    public FolderSyncManager.SubmitTaskResult requestRenameTask(String uniqueId, boolean isFolder, String oldDir, String newDir, String oldName, String newName, TransferStatusDefineValue.ActionTodo actionTodo, long batchCode, TransferTaskParam.SyncType syncType, TransferTaskParam.TransferTaskListener listener) {
        try {
            QBW_ServerController serverController = new QBW_ServerController(mContext);
            if (uniqueId == null || uniqueId.isEmpty()) {
                String errorMsg = "Error @uploadSyncFile, server uniqueID is null";
                DebugLog.log(errorMsg);
                return FolderSyncManager.SubmitTaskResult.SUBMIT_ERR_DROP_LOG;
            }
            QCL_Server server = serverController.getMonitorServer(uniqueId, syncType.ordinal());

            if (server == null) {
                String errorMsg = "Error @uploadSyncFile, server is null";
                DebugLog.log(errorMsg);
                return FolderSyncManager.SubmitTaskResult.SUBMIT_ERR_DROP_LOG;
            }

            String oldFullPath = SyncUtils.formatPath(isFolder, oldDir, oldName);
            String newFullPath = SyncUtils.formatPath(isFolder, newDir, newName);
            String oldLocalDir = FolderSyncPairManager.getInstance(mContext).getFolderSyncLocalDir(uniqueId, oldFullPath);
            String newLocalDir = FolderSyncPairManager.getInstance(mContext).getFolderSyncLocalDir(uniqueId, newFullPath);

            FileItem fileItem;
            if (isFolder) {
                fileItem = SyncProcessHelper.getInstance(mContext).getOfflineFileInfo(server.getNASUid(), server.getNasUserId(), oldFullPath, "");
            } else {
                fileItem = SyncProcessHelper.getInstance(mContext).getOfflineFileInfo(server.getNASUid(), server.getNasUserId(), oldDir, oldName);
            }
            // With no offline record, the item is built from the local path. Its size comes from
            // whichever of the old or new file exists and stays unset if neither does.
            if (fileItem == null) {
                fileItem = FileItem.newFileItem(isFolder, oldLocalDir, oldFullPath);

                QCL_File oldFile = new QCL_File(mContext, oldLocalDir);
                QCL_File newFile = new QCL_File(mContext, newLocalDir);
                if (oldFile.exists()) {
                    fileItem.setSize(String.valueOf(oldFile.length()));
                } else if (newFile.exists()) {
                    fileItem.setSize(String.valueOf(newFile.length()));
                }
            }

            String newRemotePath = newFullPath;
            if (newRemotePath == null || !(newRemotePath.startsWith("qtf://") || newRemotePath.startsWith("/"))) {
                DebugLog.log("Error move directory, at request, newRemotePath:" + newRemotePath);
                return FolderSyncManager.SubmitTaskResult.SUBMIT_ERR_DROP_LOG;
            }
            fileItem.setNewLocalPath(newLocalDir);
            fileItem.setNewRemotePath(newRemotePath);
            fileItem.setServerUniqueId(mFolderSyncServer);
            fileItem.setOriginalPath(oldLocalDir);
            fileItem.setPath(newLocalDir);

            if (isFolder) {
                fileItem.setSize("0");
                fileItem.setType("Folder");
            } else {
                fileItem.setExtension(FilenameUtils.getExtension(newLocalDir));
            }
            // The item always carries RENAME. The caller's actionTodo only goes into the task
            // parameters and picks the queue below.
            fileItem.setActionTodo(String.valueOf(TransferStatusDefineValue.ActionTodo.RENAME));
            fileItem.setTransferStatus(0);

            // RENAME and MOVE go to the sync upload queue. Every other action, e.g.
            // RENAME_AT_LOCAL, goes to sync download.
            TransferStatusDefineValue.TypeCode code = (TransferStatusDefineValue.ActionTodo.RENAME == actionTodo || TransferStatusDefineValue.ActionTodo.MOVE == actionTodo) ? TransferStatusDefineValue.TypeCode.TYPE_SYNC_UPLOAD : TransferStatusDefineValue.TypeCode.TYPE_SYNC_DOWNLOAD;
            TransferManager transferManager = TransferManager.getInstance();
            return transferManager.addTransferItem(code, new TransferTaskParam("requestRenameTask", actionTodo, server, fileItem, fileItem.getTargetPath(), syncType, batchCode, listener));
        } catch (Exception e) {
            e.printStackTrace();
            return FolderSyncManager.SubmitTaskResult.SUBMIT_ERR_KEEP_LOG;
        }

    }

    public FolderSyncManager.SubmitTaskResult renameTaskUpdateDb(String uniqueId, boolean isFolder, String oldDir, String newDir, String oldName, String newName, TransferStatusDefineValue.ActionTodo actionTodo, long batchCode, TransferTaskParam.SyncType syncType, TransferTaskParam.TransferTaskListener listener) {
        try {
            String fileNameNoExt = newName;
            QBW_ServerController serverController = new QBW_ServerController(mContext);
            if (uniqueId == null || uniqueId.isEmpty()) {
                String errorMsg = "Error @uploadSyncFile, server uniqueID is null";
                DebugLog.log(errorMsg);
                return FolderSyncManager.SubmitTaskResult.SUBMIT_ERR_DROP_LOG;
            }
            QCL_Server server = serverController.getMonitorServer(uniqueId, syncType.ordinal());

            if (server == null) {
                String errorMsg = "Error @uploadSyncFile, server is null";
                DebugLog.log(errorMsg);
                return FolderSyncManager.SubmitTaskResult.SUBMIT_ERR_DROP_LOG;
            }

            // An empty old or new directory is reported as not existing remotely, not as a server
            // error.
            if (!SyncUtils.isStringNotEmpty(oldDir) || !SyncUtils.isStringNotEmpty(newDir)) {
                DebugLog.log(String.format("oldDir:%s, newDir:%s", oldDir, newDir));
                return FolderSyncManager.SubmitTaskResult.SUBMIT_ERR_FILE_NOT_EXIST_REMOTE;
            }

            String oldFullPath = SyncUtils.formatPath(isFolder, oldDir, oldName);
            String newFullPath = SyncUtils.formatPath(isFolder, newDir, newName);
            QCL_File oldFile = new QCL_File(mContext, oldFullPath);

            String oldRemoteDir = FolderSyncPairManager.getInstance(mContext).getFolderSyncRemoteDir(uniqueId, oldDir);
            FileItem fileItem;
            if (isFolder) {
                fileItem = SyncProcessHelper.getInstance(mContext).getOfflineFileInfo(server.getNASUid(), server.getNasUserId(), SyncUtils.formatDir(oldRemoteDir + oldName), "");
            } else {
                fileItem = SyncProcessHelper.getInstance(mContext).getOfflineFileInfo(server.getNASUid(), server.getNasUserId(), oldRemoteDir, oldName);
            }
            // When the exact record is missing, a record with empty dir and name is tried before
            // giving up.
            if (fileItem == null) {
                if (isFolder) {
                    fileItem = SyncProcessHelper.getInstance(mContext).getOfflineFileInfo(server.getNASUid(), server.getNasUserId(), SyncUtils.formatDir(""), "");
                } else {
                    fileItem = SyncProcessHelper.getInstance(mContext).getOfflineFileInfo(server.getNASUid(), server.getNasUserId(), "", "");
                }
            }

            if (fileItem == null) {
                SyncUtils.genBasicFileItem(true, server, mContext, null, isFolder, "", "", "");
                return FolderSyncManager.SubmitTaskResult.SUBMIT_ERR_DROP_LOG;
            }

            // The earlier oldRemoteDir came from the directory and only served the lookup. From
            // here on it is mapped from the full old path.
            oldRemoteDir = FolderSyncPairManager.getInstance(mContext).getFolderSyncRemoteDir(uniqueId, oldFullPath);
            fileItem.setServerUniqueId(uniqueId);
            fileItem.setOriginalPath(oldFullPath);
            fileItem.setPath(newFullPath);
            String tempNewDir;
            String tempOldDir;
            if (isFolder) {
                // Folder items keep an empty name and a zero size, and their dirs are the full
                // paths themselves.
                tempOldDir = SyncUtils.formatDir(oldFullPath);
                tempNewDir = SyncUtils.formatDir(newFullPath);
                fileItem.setType(CommonResource.FOLDER_TYPE);
                fileItem.setName("");
                fileItem.setDownloadDestPath(tempOldDir);
                fileItem.setTargetPath(oldRemoteDir);
                fileItem.setSize("0");
            } else {
                tempOldDir = FilenameUtils.getFullPath(oldFullPath);
                tempNewDir = FilenameUtils.getFullPath(newFullPath);
                fileItem.setName(fileNameNoExt);
                fileItem.setDownloadDestPath(tempOldDir);
                fileItem.setTargetPath(oldRemoteDir);
                fileItem.setExtension(FilenameUtils.getExtension(tempNewDir));
                if (oldFile.exists()) {
                    fileItem.setSize(String.valueOf(oldFile.length()));
                }
            }

            fileItem.setActionTodo(String.valueOf(TransferStatusDefineValue.ActionTodo.RENAME));
            fileItem.setTransferStatus(102);
            String newRemoteDir = FolderSyncPairManager.getInstance(mContext).getFolderSyncRemoteDir(uniqueId, tempNewDir);
            String oldLocalDir = FolderSyncPairManager.getInstance(mContext).getMappedLocalDirByRemoteDir(uniqueId, oldRemoteDir);
            String newLocalDir = FolderSyncPairManager.getInstance(mContext).getMappedLocalDirByRemoteDir(uniqueId, newRemoteDir);
            tempOldDir.replace(oldLocalDir, "");
            tempNewDir.replace(newLocalDir, "");
            int dbResult;
            OfflineFileInfoDatabaseManager dbManager = OfflineFileInfoDatabaseManager.getInstance();
            if (isFolder) {
                dbResult = dbManager.renameDirectory(uniqueId, oldRemoteDir, newRemoteDir, tempOldDir, tempNewDir, OfflineFileInfoDatabaseManager.SyncType.FOLDER_SYNC);
            } else {
                dbResult = dbManager.renameFile(uniqueId, newRemoteDir, tempOldDir, tempNewDir, oldName, newName, OfflineFileInfoDatabaseManager.SyncType.FOLDER_SYNC);
            }
            // The table is only reorganised when rows changed. Folders pass an empty name.
            if (dbResult > 0) {
                dbManager.reOrganizeTable(newRemoteDir, isFolder ? "" : fileNameNoExt, uniqueId, server.getNASUid(), server.getNasUserId());

            }
            DebugLog.log("[Rename] OfflineFileInfoTable dbResult :" + dbResult);

            // The synced view table is updated whatever the offline table result was. SUBMIT_OK is
            // returned even when no rows changed in either table.
            SyncedViewDatabaseManager syncedViewDatabaseManager = SyncedViewDatabaseManager.getInstance();
            int syncedDbResult;
            if (isFolder) {
                syncedDbResult = syncedViewDatabaseManager.renameDirectory(uniqueId, oldRemoteDir, newRemoteDir, tempOldDir, tempNewDir, OfflineFileInfoDatabaseManager.SyncType.FOLDER_SYNC);
            } else {
                syncedDbResult = syncedViewDatabaseManager.renameFile(uniqueId, newRemoteDir, tempOldDir, tempNewDir, oldName, newName, OfflineFileInfoDatabaseManager.SyncType.FOLDER_SYNC);
            }
            if (syncedDbResult > 0) {
                syncedViewDatabaseManager.reOrganizeTable(newRemoteDir, isFolder ? "" : fileNameNoExt, uniqueId, server.getNASUid(), server.getNasUserId());
            }
            DebugLog.log("[Rename] syncedViewInfoTable dbResult :" + syncedDbResult);
            return FolderSyncManager.SubmitTaskResult.SUBMIT_OK;
        } catch (Exception e) {
            e.printStackTrace();
            return FolderSyncManager.SubmitTaskResult.SUBMIT_ERR_KEEP_LOG;
        }
    }


}
