package com.zendavel.qsyncpro.transferstatus;

import android.content.Context;
import com.zendavel.qsyncpro.common.CommonResource;
import com.zendavel.qsyncpro.commonType.EnumUtil;
import com.zendavel.qsyncpro.controller.AuthController;
import com.zendavel.qsyncpro.controller.ListController;
import com.zendavel.qsyncpro.database.OfflineFileInfoDatabaseManager;
import com.zendavel.qsyncpro.datastruct.FileItem;
import com.zendavel.qsyncpro.jsonTypeRef.qbox_get_sync_log;
import com.zendavel.qsyncpro.nasfilelist.FilterDirManager;
import com.zendavel.qsyncpro.nasfilelist.FolderSyncManager;
import com.zendavel.qsyncpro.nasfilelist.FolderSyncPairManager;
import com.lanmetro.base.wrapper.loginmanager.QBW_SessionManager;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_ServerController;
import com.lanmetro.base.wrapper.loginmanager.datastruct.QBW_SessionManagerConfiguration;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.common.library.sdcard.QCL_File;
import com.lanmetro.common.library.util.QCL_NetworkCheck;
import com.lanmetro.debugtools.DebugLog;
import java.util.ArrayList;
import java.util.Arrays;
import org.apache.commons.io.FilenameUtils;

/**
 * Carries out rename and delete work for folder sync. It talks to the NAS through a shared session
 * and keeps the local sync databases and file monitors in step with the result.
 */
public class SyncFileManager {
    private Context mContext = null;
    /**
     * When set, requestDeleteFolderSyncFileAtLocal reports SUBMIT_OK to its listener at once and
     * queues nothing.
     */
    private boolean mIsRemoteFolderSyncFolderMiss = false;

    public interface OnSetFolderSync {
        void onStopFinish(String fatherPath, boolean isFolder, boolean recursive);
    }

    /**
     * Returns true only in these cases: the database update is submitted, the sync method is not
     * remote, or one of the early branches has already handled the rename itself. Every false
     * return leaves the local database as it was.
     */
    protected boolean renameTask(QCL_Server mNasServer, FileItem srcTransferItem, long checkNasId, TransferTaskParam.SyncType checkFrom, EnumUtil.SyncMethod syncMethod){
        boolean result = false;
        boolean isOldLocalPathExist = false;
        int cgiResult = -1;
        boolean insertSyncedView = false;
        boolean deleteSyncedView = false;
        boolean isFolderType = srcTransferItem.isFolderType();
        // The old paths come from the item's current target and download paths plus its name. The
        // new paths arrive already computed on the item.
        String oldRemotePath = SyncUtils.formatPath(isFolderType, srcTransferItem.getTargetPath(), srcTransferItem.getName());
        String oldRemoteDir = "";
        String oldRemoteName = "";
        String newRemoteDir = "";
        String newRemoteName = "";
        String newRemotePath = srcTransferItem.getNewRemotePath();
        String oldLocalDir = "";
        String newLocalDir = "";
        String newLocalPath = srcTransferItem.getNewLocalPath();
        String oldLocalPath = SyncUtils.formatPath(isFolderType, srcTransferItem.getDownloadDestPath(), srcTransferItem.getName());
        // Folders are split with the SyncUtils parent helpers. Files use FilenameUtils, whose
        // getFullPath keeps the trailing separator: "/a/b/c.txt" gives dir "/a/b/" and name
        // "c.txt".
        if (isFolderType){
            oldRemoteDir = SyncUtils.getParentFolderDir(oldRemotePath);
            oldRemoteName = SyncUtils.getParentFolderName(oldRemotePath);
            newRemoteDir = SyncUtils.getParentFolderDir(newRemotePath);
            newRemoteName = SyncUtils.getParentFolderName(newRemotePath);
            oldLocalDir = SyncUtils.getParentFolderDir(oldLocalPath);
            newLocalDir = SyncUtils.getParentFolderDir(newLocalPath);
        }else{
            oldRemoteDir = FilenameUtils.getFullPath(oldRemotePath);
            oldRemoteName = FilenameUtils.getName(oldRemotePath);
            newRemoteDir = FilenameUtils.getFullPath(newRemotePath);
            newRemoteName = FilenameUtils.getName(newRemotePath);
            oldLocalDir = FilenameUtils.getFullPath(oldLocalPath);
            newLocalDir = FilenameUtils.getFullPath(newLocalPath);
        }
        if (SyncUtils.isApplyRemoteSyncMethod(syncMethod)) {
            int []nasFileStatus = new int[1];
            // The session manager singleton is set up lazily, because acquireSingletonObject is
            // used just below.
            if (!QBW_SessionManager.getSingletonObject().isInited()) {
                QBW_SessionManagerConfiguration.Builder ConfigBuilder =
                        new QBW_SessionManagerConfiguration.Builder(mContext)
                                .setAuthenticationAPI(new AuthController(mContext))
                                .seLoginStatusListener(null).setSupportRedirect(true);
                QBW_SessionManagerConfiguration config = ConfigBuilder.build();
                QBW_SessionManager.getSingletonObject().init(config);
            }
            if (isNetworkNotAvailable()) {
                return false;
            }
            QBW_CommandResultController cmdrc =
                    new QBW_CommandResultController();
            QCL_Session session =
                    QBW_SessionManager.acquireSingletonObject().acquireSession(mNasServer, true, cmdrc);
            // With no session or an empty sid, nothing has been renamed and nothing in the
            // database has changed.
            if (session == null || session.getSid().isEmpty()) {
                DebugLog.log("get session fail, errorCode:"+cmdrc.getErrorCode());
                return false;
            }

            // nasFileStatus is an out parameter, and only element 0 is read.
            SyncProcessHelper.getInstance(mContext).getNasFileInfo(isFolderType, oldRemoteDir,
                    oldRemoteName, session, nasFileStatus, null);
            if (nasFileStatus[0] == 2) { // file or folder exist
                cgiResult = ListController.rename(session, newRemoteDir, oldRemoteName, newRemoteName, null);

                DebugLog.log("[Rename] command result:" + cgiResult);
                if (cgiResult != 1) {
                    // A result of 2 is not a failure. It is handled separately below for folders
                    // and for files, and both branches return before renameTaskUpdateDb.
                    if (cgiResult == 2) {
                        DebugLog.log("Change cgiResult from 2 to 1");
                        cgiResult = 1;
                        if (isFolderType) {
                            // For a folder, smart-delete entries and folder sync for the new path
                            // are rescanned, and the local file info is dropped.
                            ArrayList<String> delSyncList = new ArrayList<String>(
                                    Arrays.asList(newRemotePath));
                            SmartDeleteManager.getInstance().deleteSmartDelete("renameTask@" + String.valueOf(cgiResult),
                                    srcTransferItem.getServerUniqueId(), delSyncList);
                            getInstance(mContext).ReScanFolderSync(false, new OnSetFolderSync() {
                                @Override
                                public void onStopFinish(String fatherPath, boolean isFolder, boolean recursive) {

                                }
                            }, null, delSyncList, delSyncList);
                            SyncProcessHelper.getInstance(mContext).removeFileInfoByLocal(srcTransferItem, mNasServer);
                            return true;
                        } else {
                            int delCgiResult;
                            // cgiResult is reset so that only a successful delete followed by a
                            // repeat rename reaches 1.
                            cgiResult = 0;
                            int []nasFileStatus2 = new int[1];
                            FileItem deletedItem = SyncProcessHelper.getInstance(mContext).getNasFileInfo(isFolderType,
                                    newRemoteDir, newRemoteName, session, nasFileStatus2, null);
                            // The size and time of the item already at the new name feed
                            // deleteAfterCheck. Missing values count as 0.
                            long localItemSize = (deletedItem.getSize()!=null) ? Long.parseLong(deletedItem.getSize()) : 0;
                            long localItemTime = (deletedItem.getTime()!=null) ? Long.parseLong(deletedItem.getTime()) : 0;
                            delCgiResult = ListController.deleteAfterCheck(mContext, session, isFolderType, newRemoteDir, newRemoteName, localItemSize, localItemTime).getStatus();
                            if (delCgiResult == 1) {
                                cgiResult = ListController.rename(session, newRemoteDir, oldRemoteName, newRemoteName, null);
                            }
                            if (cgiResult != 1) {
                                return false;
                            }
                            // the old local item is logged for upload again if it is still there
                            QCL_File oldLocalFile = new QCL_File(mContext, srcTransferItem.getDownloadDestPath() + srcTransferItem.getName());
                            isOldLocalPathExist = oldLocalFile.exists();
                            // A missing file is checked once more after 500 ms before it is
                            // treated as gone.
                            if (!isOldLocalPathExist) {
                                try {
                                    Thread.sleep(500);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                isOldLocalPathExist = oldLocalFile.exists();
                            }
                            // If the old local item still exists, its synced view entry is removed
                            // and it is logged for upload under the old remote path. Otherwise
                            // only its file info is removed.
                            if (isOldLocalPathExist) {
                                SyncProcessHelper.getInstance(mContext).removeSyncedViewByLocal(srcTransferItem, mNasServer);
                                qbox_get_sync_log.Data uploadSyncLog = new qbox_get_sync_log.Data(isFolderType, 14,
                                        "", SyncUtils.formatPath(isFolderType, oldRemoteDir, oldRemoteName), oldLocalPath,
                                        TransferTaskParam.SyncType.FOLDER_SYNC);
                                FolderSyncManager.getInstance(mContext).insertEventLogToDb("renameTask1", uploadSyncLog, srcTransferItem.getServerUniqueId());
                            } else {
                                SyncProcessHelper.getInstance(mContext).removeFileInfoByLocal(srcTransferItem, mNasServer);
                            }
                            return true;
                        }
                    } else {
                        return false;
                    }
                } else {
                    // On a clean rename, a folder with earlier failed uploads under its target
                    // path has every item beneath the new local folder logged for upload again. A
                    // file instead has its synced view rebuilt further down.
                    if (isFolderType) {
                        if (OfflineFileInfoDatabaseManager.getInstance().itemFailCount(mNasServer.getUniqueID(),
                                srcTransferItem.getTargetPath(), TransferStatusDefineValue.ActionTodo.UPLOAD.toString()) > 0) {
                            ArrayList<String> localItemList = new ArrayList<>();
                            getLocalFolderItemRecursive(localItemList, new QCL_File(mContext, newLocalPath));
                            for (String localItemPath : localItemList) {
                                String syncRemoteDir = FolderSyncPairManager.getInstance(mContext).getFolderSyncRemoteDir(mNasServer.getUniqueID(), localItemPath);
                                boolean isDirectory = SyncUtils.isDirectoryByPath(localItemPath);
                                qbox_get_sync_log.Data uploadSyncLog = new qbox_get_sync_log.Data(isDirectory, 14,
                                        "", syncRemoteDir, localItemPath, TransferTaskParam.SyncType.FOLDER_SYNC);
                                FolderSyncManager.getInstance(mContext).insertEventLogToDb("renameTask.for.folder", uploadSyncLog, srcTransferItem.getServerUniqueId());
                            }
                            deleteSyncedView = true;
                        }
                    } else {
                        insertSyncedView = true;
                    }
                }
            }else if(nasFileStatus[0] == 5){
                QCL_File oldLocalFile = new QCL_File(mContext, oldLocalPath);
                isOldLocalPathExist = oldLocalFile.exists();
                DebugLog.log("200117 - old item exist:" + isOldLocalPathExist);
                if (isOldLocalPathExist) {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    isOldLocalPathExist = oldLocalFile.exists();
                    DebugLog.log("200117 - old item exist 2:" + isOldLocalPathExist);
                }

                if(isOldLocalPathExist) {
                    EnumUtil.FilterReason filteringPath = FilterDirManager.getInstance(mContext).isPathInAllFilterList(srcTransferItem.getServerUniqueId(), oldRemotePath);
                    if (filteringPath == EnumUtil.FilterReason.FILTER_NONE) {
                        qbox_get_sync_log.Data uploadSyncLog = new qbox_get_sync_log.Data(isFolderType, 14,
                                "", SyncUtils.formatPath(isFolderType, oldRemoteDir,oldRemoteName), oldLocalPath,
                                TransferTaskParam.SyncType.FOLDER_SYNC);
                        FolderSyncManager.getInstance(mContext).insertEventLogToDb("renameTask3", uploadSyncLog, srcTransferItem.getServerUniqueId());
                        DebugLog.log("200117 - old item exist and upload");
                    } else {
                        DebugLog.log("20200623 - oldRemotePath:" + oldRemotePath + ", filter reason:" + filteringPath);
                    }
                    return true;
                }else{
                    // Otherwise the new local item is uploaded if present, and the flow continues
                    // as a successful rename.
                    uploadIfNewLocalPathExist("renameTask2", mNasServer, isFolderType, newLocalPath, oldRemoteDir,oldRemoteName);
                    cgiResult = 1;
                    deleteSyncedView = true;
                }
            }
        } else {
            // Non-remote sync methods make no NAS call, so the rename only touches the local
            // database.
            cgiResult = 1;
            deleteSyncedView = true;
        }
        // Any other NAS status leaves cgiResult at -1, so the result stays false.
        if (cgiResult == 1) {
            FolderSyncManager.SubmitTaskResult subTaskResult =
                renameTaskUpdateDb(srcTransferItem.getServerUniqueId(), isFolderType, oldLocalDir, newLocalDir, oldRemoteName, newRemoteName,
                        TransferStatusDefineValue.ActionTodo.valueOf(srcTransferItem.getActionTodo()), checkNasId, checkFrom, null);
                // The synced view is rewritten from the NAS info of the renamed file. The local
                // modify time comes from the new local file, or from the current time if that file
                // is absent. The file is then logged for upload again.
                if (insertSyncedView) {
                    QBW_CommandResultController cmdrc =new QBW_CommandResultController();
                    QCL_Session session = QBW_SessionManager.acquireSingletonObject().acquireSession(mNasServer, true, cmdrc);

                    // The status array here is passed but never read.
                    FileItem netItem = SyncProcessHelper.getInstance(mContext).getNasFileInfo(isFolderType,newRemoteDir, newRemoteName, session, new int[2], null);
                    if (netItem != null) {
                        netItem.setTargetPath(netItem.getPath());
                    }
                    FileItem localItem = SyncProcessHelper.getInstance(mContext).getOfflineFileInfo(newRemoteDir, newRemoteName, mNasServer);
                    QCL_File localFile = new QCL_File(mContext, newLocalPath);
                    if (localFile.exists()) {
                        netItem.setLocalLastModifyTime(String.valueOf(localFile.lastModified()));
                    } else {
                        netItem.setLocalLastModifyTime(String.valueOf(System.currentTimeMillis()));
                    }

                    SyncProcessHelper.getInstance(mContext).updateSyncedViewInfo(netItem, mNasServer, checkFrom);
                    DebugLog.log("20200806 - local item:" + String.format("L.time:%s, L.size:%s, L.name:%s", localItem.getTime(), localItem.getSize(), localItem.getName()));
                    DebugLog.log("20200806 - nas item:" + String.format("N.time:%s, N.size:%s, N.name:%s", netItem.getTime(), netItem.getSize(), netItem.getName()));
                    FileItem synedItem = SyncProcessHelper.getInstance(mContext).getSyncedViewInfo(newRemoteDir, newRemoteName, mNasServer);
                    DebugLog.log("20200806 - synced item:" + String.format("S.time:%s, S.size:%s, S.name:%s", synedItem.getTime(), synedItem.getSize(), synedItem.getName()));

                    qbox_get_sync_log.Data uploadSyncLog = new qbox_get_sync_log.Data(isFolderType, 14,
                            "", SyncUtils.formatPath(isFolderType, newRemoteDir,newRemoteName), newLocalPath,
                            TransferTaskParam.SyncType.FOLDER_SYNC);
                    FolderSyncManager.getInstance(mContext).insertEventLogToDb("renameTask.for.file", uploadSyncLog, srcTransferItem.getServerUniqueId());
                }
                if(deleteSyncedView){
                    // This minimal item only serves as a key for removal. Its info is removed only
                    // when nothing exists at the old local path, so an item recreated there keeps
                    // its records.
                    FileItem localItem = new FileItem();
                    localItem.setDownloadDestPath(FilenameUtils.getFullPath(oldLocalPath));
                    localItem.setName(FilenameUtils.getName(oldLocalPath));
                    localItem.setType(isFolderType?CommonResource.FOLDER_TYPE:"");

                    QCL_File oldLocalFile = new QCL_File(mContext, oldLocalPath);
                    if(!oldLocalFile.exists()) {
                        SyncProcessHelper.getInstance(mContext).removeAllFileInfoByLocal(localItem, mNasServer, true);
                    }
                }

                // For non-remote methods the rename counts as done whatever the submit result.
                if (subTaskResult == FolderSyncManager.SubmitTaskResult.SUBMIT_OK
                        || !SyncUtils.isApplyRemoteSyncMethod(syncMethod)) {
                    result = true;
                }else{
                    DebugLog.log("renameTask update db fail");
                }
            }
        return result;
    }

    private boolean isNetworkNotAvailable() {
        if (!QCL_NetworkCheck.networkIsAvailable(mContext)) {
            DebugLog.log("Network is not available");
            return true;
        }
        return false;
    }

    /**
     * Builds the item and starts monitoring it. For folders, the directory holding localRootFolder
     * is also monitored: "/sd/sync/Root" gives "/sd/sync/", while "/sd/sync/Root/" gives
     * "/sd/sync/Root/".
     */
    public FileItem genBasicFileItemWithMonitor(boolean parentIsSyncFolder, QCL_Server server, FileItem localItemForIcon, boolean isFolderType,
                                       String fatherPath, String localRootFolder, String syncFolderRemoteDir){
        FileItem item = SyncUtils.genBasicFileItem(parentIsSyncFolder, server, mContext, localItemForIcon, isFolderType, fatherPath, localRootFolder, syncFolderRemoteDir);
        String baseLocalDir = FilenameUtils.getFullPath(localRootFolder);
        if (isFolderType) {
            StartMonitorFile(item, true);
            StartMonitorDirectory(baseLocalDir, false);
        } else {
            StartMonitorFile(item, true);
        }
        return  item;
    }

    /**
     * Queues a delete task for a local sync item on the upload queue. Returns SUBMIT_ERR_DROP_LOG
     * when the server id is empty or no monitor server matches it.
     */
    public FolderSyncManager.SubmitTaskResult requestDeleteFolderSyncFile(String serverUniqueId, boolean isFolderType,
            String remoteFolder, String localFolder, String syncFolderLocalDir, TransferTaskParam.SyncType checkFrom,
            String size, String time,
            long checkNasId, boolean isSmartDelete,
            TransferTaskParam.TransferTaskListener taskListener){
        String deleteFromDir = "";
        String deleteElementName = "";
        // For a folder, localFolder is the whole path and no element name is split off. A file
        // "/sd/a/b.txt" gives dir "/sd/a/" and name "b.txt".
        if (isFolderType) {
            deleteFromDir = SyncUtils.formatDir(localFolder);
        } else {
            deleteFromDir = FilenameUtils.getFullPath(localFolder);
            deleteElementName = FilenameUtils.getName(localFolder);
        }
        String deleteFullPath = deleteFromDir + deleteElementName;
        String deleteRemoteDir = remoteFolder;
        // A null remoteFolder is looked up from the sync pair that contains deleteFromDir.
        if(remoteFolder == null){
            deleteRemoteDir = FolderSyncPairManager.getInstance(mContext).getFolderSyncRemoteDir(serverUniqueId, deleteFromDir);
        }
        FileItem item = SyncUtils.genBasicFileItem(mContext, null, isFolderType, deleteRemoteDir, deleteFullPath, syncFolderLocalDir);
        item.setServerUniqueId(serverUniqueId);
        // Size and time are set only when they are non-empty, so blank values never overwrite what
        // genBasicFileItem filled in.
        if(SyncUtils.isStringNotEmpty(size)) {
            item.setSize(size);
        }
        if(SyncUtils.isStringNotEmpty(time)) {
            item.setTime(time);
        }
        if (isFolderType) {
            item.setType(CommonResource.FOLDER_TYPE);
            item.setName(deleteElementName);
            DebugLog.log("SyncFileManager, message delete folder:" + deleteFullPath);
        } else {
            item.setName(deleteElementName);
            DebugLog.log("SyncFileManager, message delete file:" + deleteFullPath);
        }
        QBW_ServerController serverController = new QBW_ServerController(mContext);
        // The item is already built at this point, but nothing is monitored or queued before this
        // check.
        if (serverUniqueId == null || serverUniqueId.isEmpty()) {
            DebugLog.log("Error @uploadSyncFile, server uniqueID is null");
            return FolderSyncManager.SubmitTaskResult.SUBMIT_ERR_DROP_LOG;
        }
        // The monitor server is looked up by the ordinal of checkFrom.
        QCL_Server server = serverController.getMonitorServer(serverUniqueId, checkFrom.ordinal());

        if (server == null) {
            DebugLog.log("Error @uploadSyncFile, server is null");
            return FolderSyncManager.SubmitTaskResult.SUBMIT_ERR_DROP_LOG;
        }
        // Monitoring stops before queuing, even if addTransferItem then fails to accept the task.
        StopMonitorFile(item, true);
        TransferTaskParam deleteSyncFileTask = new TransferTaskParam("deleteFolderSyncFile",
                TransferStatusDefineValue.ActionTodo.DELETE, server, item,
                item.getTargetPath(), checkFrom, checkNasId, taskListener);
        deleteSyncFileTask.setSmartDeleteItem(isSmartDelete);
        // Deletes made by stopping a sync stay out of the transfer status list.
        if (checkFrom == TransferTaskParam.SyncType.STOP_SYNC) {
            deleteSyncFileTask.setShowInTransferState(false);
        }
        return TransferManager.getInstance().addTransferItem(TransferStatusDefineValue.TypeCode.TYPE_SYNC_UPLOAD, deleteSyncFileTask);
    }

    /**
     * Synchronized so that concurrent callers read the flag and queue one at a time. The listener
     * must be non-null whenever the flag is set. Otherwise a DELETE_AT_LOCAL task goes to the
     * download queue.
     */
    public synchronized FolderSyncManager.SubmitTaskResult requestDeleteFolderSyncFileAtLocal(
            QCL_Server server,
            FileItem item,
            long checkNasId,
            TransferTaskParam.TransferTaskListener psl){
        FolderSyncManager.SubmitTaskResult subTaskResult = FolderSyncManager.SubmitTaskResult.SUBMIT_NONE;
        if (mIsRemoteFolderSyncFolderMiss) {
            psl.onTaskComplete(item, checkNasId, FolderSyncManager.SubmitTaskResult.SUBMIT_OK);
            return FolderSyncManager.SubmitTaskResult.SUBMIT_OK;
        }
        TransferTaskParam deleteSyncFileTask = new TransferTaskParam("deleteFolderSyncFileAtLocal",
                TransferStatusDefineValue.ActionTodo.DELETE_AT_LOCAL, server, item,
                item.getTargetPath(), checkNasId, psl);
        return TransferManager.getInstance().addTransferItem(TransferStatusDefineValue.TypeCode.TYPE_SYNC_DOWNLOAD, deleteSyncFileTask);
    }
}
