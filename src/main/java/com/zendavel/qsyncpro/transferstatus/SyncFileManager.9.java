package com.zendavel.qsyncpro.transferstatus;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.IBinder;
import com.zendavel.qsyncpro.common.CommonResource;
import com.zendavel.qsyncpro.commonType.EnumUtil;
import com.zendavel.qsyncpro.controller.AuthController;
import com.zendavel.qsyncpro.controller.ListController;
import com.zendavel.qsyncpro.controller.NasDaemonTaskState;
import com.zendavel.qsyncpro.database.OfflineFileInfoDatabaseManager;
import com.zendavel.qsyncpro.datastruct.FileItem;
import com.zendavel.qsyncpro.jsonTypeRef.qbox_get_sync_log;
import com.zendavel.qsyncpro.nasfilelist.FolderSyncManager;
import com.zendavel.qsyncpro.nasfilelist.FolderSyncPairManager;
import com.lanmetro.base.wrapper.loginmanager.QBW_SessionManager;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_ServerController;
import com.lanmetro.base.wrapper.loginmanager.datastruct.QBW_SessionManagerConfiguration;
import com.lanmetro.common.library.database.util.QCL_DatabaseUtil;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.common.library.sdcard.QCL_File;
import com.lanmetro.common.library.util.QCL_HelperUtil;
import com.lanmetro.debugtools.DebugLog;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.apache.commons.io.FilenameUtils;

public class SyncFileManager {



    private Context mContext = null;

    /**
     * Deletes one synced item on the NAS, when the sync method applies remote changes, and then
     * drops its local record. Only status 1 removes the local record. A NAS entry value of 5
     * always ends with status 7, even after that removal.
     */
    protected final NasDaemonTaskState deleteFolderSyncFile(QCL_Server myServer, FileItem mFileItem, TransferTaskParam.SyncType mSyncType, EnumUtil.SyncMethod mySyncMethod, boolean isTaskEntry, boolean isSmartDeleteRestoreTask) {
        QCL_Session session = null;
        NasDaemonTaskState taskState = new NasDaemonTaskState();
        SyncProcessHelper syncProcessHelper = SyncProcessHelper.getInstance(mContext);
        int[] fileEntryValue = new int[1];

        //if the file should delete, when sync again, then this file can't be deleted, so delete database and return
        if(DeleteSmartDeleteLogByFileWasGone(myServer, mFileItem, isTaskEntry, taskState)){
            return taskState;
        }

        boolean isRemoteSyncMethod = SyncUtils.isApplyRemoteSyncMethod(mySyncMethod);
        // Methods that do not apply remote changes skip the NAS entirely (see the else branch).
        if(isRemoteSyncMethod){
            // The session manager is set up lazily, and only once per process, before any session
            // is acquired.
            if(!QBW_SessionManager.getSingletonObject().isInited()){
                QBW_SessionManagerConfiguration config = new QBW_SessionManagerConfiguration.Builder(mContext).setAuthenticationAPI(new AuthController(mContext)).seLoginStatusListener(null).setSupportRedirect(true).build();
                QBW_SessionManager.getSingletonObject().init(config);
            }
            if(isNetworkNotAvailable()){
                taskState.setStatus(-1);
                return taskState;
            }
            QBW_CommandResultController preCommandResult = new QBW_CommandResultController();
            session = QBW_SessionManager.acquireSingletonObject().acquireSession(myServer, true, preCommandResult);
            // A session with an empty sid counts as a failed login, the same as a null session.
            if (session == null || session.getSid().isEmpty() ) {
                DebugLog.log("@deleteFolderSyncFile, get session fail, errorCode:"+preCommandResult.getErrorCode());
                taskState.setStatus(-1);
                return taskState;
            }
            // Reset so the file-info lookup does not carry over the error code from acquiring the
            // session.
            preCommandResult.reset();
            syncProcessHelper.getNasFileInfo(mFileItem, session, fileEntryValue, preCommandResult);
            String folderPath = SyncUtils.formatDir(mFileItem.getTargetPath());
            String fileName = mFileItem.getName();
            boolean isFolderType = CommonResource.isFolderType(mFileItem.getType());
            if(isFolderType){
                // A shared folder's root is never deleted on the NAS. Only its local records are
                // cleared, and the task reports 7.
                if(SyncUtils.isAtRootSharedFolder(mFileItem.getTargetPath())){
                    DebugLog.log("Task want to delete root of share folder, forbid it");
                    syncProcessHelper.removeAllFileInfoByLocal(mFileItem, myServer, false);
                    taskState.setStatus(7);
                    return taskState;
                }
                // A folder is deleted as a named item of its parent. The name must be read before
                // folderPath is replaced by the parent dir.
                fileName = SyncUtils.getParentFolderName(folderPath);
                folderPath = SyncUtils.getParentFolderDir(folderPath);
            }
            ArrayList<String> itemNameList = new ArrayList<>();
            itemNameList.add(fileName);
            FileItem fileItem = mFileItem;

            // For a smart-delete restore whose NAS entry value is 2, the stored snapshot is not
            // looked up. The passed item's own size and time are used instead.
            boolean shouldIgnoreCheckRemoteItemModified = isSmartDeleteRestoreTask && fileEntryValue[0] == 2;
            if(!shouldIgnoreCheckRemoteItemModified){
                // For other sync types fileItem becomes null. That is harmless, because only
                // FOLDER_SYNC and OFFLINE_BROWSE read it below.
                if(mSyncType == TransferTaskParam.SyncType.FOLDER_SYNC || mSyncType == TransferTaskParam.SyncType.OFFLINE_BROWSE){
                    fileItem = SyncProcessHelper.getInstance(mContext).getOfflineFileInfo(myServer.getNASUid(), myServer.getNasUserId(), mFileItem.getTargetPath(), mFileItem.getName());
                    if(fileItem == null){
                        fileItem = SyncProcessHelper.getInstance(mContext).getSyncedViewInfo(mFileItem.getTargetPath(),mFileItem.getName(),session.getServer());
                        if(fileItem == null){
                            // No offline or synced-view record means nothing to compare against. A
                            // restore reports 5 and other tasks report 7.
                            if (isSmartDeleteRestoreTask) {
                                taskState.setStatus(5);
                            } else {
                                taskState.setStatus(7);
                            }
                            return taskState;
                        }
                    }
                } else {
                    fileItem = null;
                }
            }

            // Only entry value 2 triggers a remote delete. Any other value is logged as the remote
            // file not existing and leaves status unchanged.
            if( fileEntryValue[0] == 2 ){
                if(mSyncType == TransferTaskParam.SyncType.FOLDER_SYNC || mSyncType == TransferTaskParam.SyncType.OFFLINE_BROWSE){
                    // deleteAfterCheck compares the stored size and time with the NAS copy, so
                    // both must be present; otherwise the delete is skipped with status 7.
                    if( !SyncUtils.isStringNotEmpty(fileItem.getSize()) || !SyncUtils.isStringNotEmpty(fileItem.getTime())){
                        taskState.setStatus(7);
                        return taskState;
                    }
                    taskState = ListController.deleteAfterCheck(mContext, session, isFolderType, folderPath, fileName, Long.parseLong(fileItem.getSize()), Long.parseLong(fileItem.getTime()));
                    DebugLog.log("[SYNC] - deleteAfterCheck, path:"+folderPath+fileName+ ", result:"+taskState.getStatus());
                }else if(mSyncType == TransferTaskParam.SyncType.STOP_SYNC) {
                    // Stop-sync always deletes as a folder and passes 0 for size and time.
                    taskState = ListController.deleteAfterCheck(mContext, session, true, folderPath, fileName, 0, 0);
                }else {
                    taskState = ListController.multiDelete(mContext, session, folderPath, itemNameList,1,null);
                }
                DebugLog.log("[SYNC] - Path delete, result:"+taskState.getStatus()+ ", folderPath:"+folderPath+", fileName:"+fileName);
                // Any result other than 1 is written to the event log. The log entry is always
                // tagged FOLDER_SYNC, whatever mSyncType is.
                if( taskState.getStatus() != 1){
                    String path = SyncUtils.formatPath(isFolderType, folderPath, fileName);
                    String targetLocalPath = FolderSyncPairManager.getInstance(mContext).getFolderSyncLocalDir(mFileItem.getServerUniqueId(), path);
                    qbox_get_sync_log.Data data = new qbox_get_sync_log.Data(isFolderType, 4, "", path,  targetLocalPath, TransferTaskParam.SyncType.FOLDER_SYNC);
                    data.setRemoteLogId();
                    FolderSyncManager.getInstance(mContext).insertEventLogToDb("deleteFolderSyncFile3",data, mFileItem.getServerUniqueId());
                }
            }else{
                DebugLog.log(String.format("[SYNC] - Path delete, Remote file not exist"));
            }
        }else{
            // The local file is deleted elsewhere; here only the record is cleared.
            taskState.setStatus(1);//just delete local file
            fileEntryValue[0] = 2;
        }
        if(taskState.getStatus() == 1){
            syncProcessHelper.removeFileInfoByLocal(mFileItem,myServer);
        }

        // Runs after the local record removal, so the record is gone even though 7 is returned.
        if(fileEntryValue[0] == 5) {
            taskState.setStatus(7);
        }
        return taskState;
    }

    /**
     * Applies only to an item that is not a task entry, with smart delete enabled in preferences
     * and its remote path registered as a folder sync remote folder. The smart-delete record is
     * dropped and the offline entry is unmarked as deleted. Returning true tells the caller to
     * stop.
     */
    private boolean DeleteSmartDeleteLogByFileWasGone(QCL_Server myServer, FileItem mFileItem, boolean isTaskEntry, NasDaemonTaskState taskState) {
        SharedPreferences pref = mContext.getSharedPreferences("qsync_preferences", 0);
        boolean smartDelete_enabled = pref.getBoolean("pref_global_setting_smart_delete", false);
        boolean isFolderSyncRemoteFolder = FolderSyncPairManager.getInstance(mContext).isFolderSyncRemoteFolder(mFileItem.getServerUniqueId(), mFileItem.getRemotePath());
        if (!isTaskEntry && smartDelete_enabled && isFolderSyncRemoteFolder)
        {
            String serverId = mFileItem.getServerUniqueId();
            SmartDeleteManager.getInstance().deleteSmartDelete("DeleteSmartDeleteLogByFileWasGone", mFileItem.isFolderType(),serverId, mFileItem.getRemotePath());
            taskState.setStatus(7);
            OfflineFileInfoDatabaseManager.getInstance().unMarkAsDeleted(serverId, myServer.getNASUid(), myServer.getNasUserId(), mFileItem.getTargetPath(), mFileItem.getName());
            String parentDir = mFileItem.getRemotePath();
            // Schedules the detection with a value of 4*1000 (4000) for the item's remote path.
            updateDetectFileForFilterItem(serverId, parentDir, 4*1000);//force a scan of this folder later
            return true;
        }
        return false;
    }

    /**
     * Records a local file as a pending upload and submits it to TransferManager. It returns
     * SUBMIT_ERR_FILE_NOT_EXIST_LOCAL or SUBMIT_ERR_DROP_LOG before anything is written to the
     * database.
     */
    public FolderSyncManager.SubmitTaskResult requestUploadFolderSyncFile(String serverUniqueId, boolean isQnapNas, String targetPath, String inFullPath, String inName, int retryMaxCount, TransferTaskParam.SyncType mSyncType, String originalSize, long additionalInfo, TransferTaskParam.TransferTaskListener listener) {
        String localDir;
        String localName;
        // With isQnapNas, inFullPath is used whole as a directory, and the NAS path equals the
        // formatted targetPath.
        if (isQnapNas)// isQnapNas means the first param fullPath exist
        {
            localDir = SyncUtils.formatDir(inFullPath);
            localName = "";// mark as it is really full path
        }
        else
        {
            // Otherwise the path is split. For example, "/storage/x/a.txt" gives localDir
            // "/storage/x/" and localName "a.txt", so nasPath is targetPath's dir plus "a.txt".
            localDir = FilenameUtils.getFullPath(inFullPath);
            localName = FilenameUtils.getName(inFullPath);
        }

        String localFullPath = localDir + localName;
        String nasPath = SyncUtils.formatDir(targetPath) + localName;

        QCL_File file = new QCL_File(mContext,localFullPath);
        if(!file.exists()){
            return FolderSyncManager.SubmitTaskResult.SUBMIT_ERR_FILE_NOT_EXIST_LOCAL;
        }

        QBW_ServerController serverController = new QBW_ServerController(mContext);
        QCL_Server myServer = serverController.getMonitorServer(serverUniqueId, mSyncType.ordinal());
        if (myServer == null) {
            DebugLog.log("Error @uploadSyncFile, server is null");
            return FolderSyncManager.SubmitTaskResult.SUBMIT_ERR_DROP_LOG;
        }
        myServer.setSameNasConfirmSuccess(true);

        FileItem mFileItem = SyncUtils.genBasicFileItem(true, myServer, mContext, null , isQnapNas, nasPath, localFullPath, inName);

        // Later steps use the paths as genBasicFileItem normalized them, not the raw inputs.
        String fullPath = mFileItem.getDownloadDestPath();
        nasPath = mFileItem.getTargetPath();


        // These checks run after the item is built but before the database inserts, so a rejection
        // leaves no rows behind.
        if(serverUniqueId == null || serverUniqueId.isEmpty()) {
            DebugLog.log("Error @uploadSyncFile, server uniqueID is null");
            return FolderSyncManager.SubmitTaskResult.SUBMIT_ERR_DROP_LOG;
        }
        if(fullPath == null || fullPath.isEmpty()){
            DebugLog.log("Error @uploadSyncFile, downloadDestPath is null");
            return FolderSyncManager.SubmitTaskResult.SUBMIT_ERR_DROP_LOG;
        }
        if(nasPath == null || nasPath.isEmpty()){
            DebugLog.log("Error @uploadSyncFile, nasPath is null");
            return FolderSyncManager.SubmitTaskResult.SUBMIT_ERR_DROP_LOG;
        }

        mFileItem.setInsertTime(QCL_HelperUtil.getUTCDateTimeNow());
        mFileItem.setCompleteTime("");
        // Size and modify time come from the local file as it is at submission.
        mFileItem.setSize(Long.toString(file.length()));
        mFileItem.setOriginalSize(originalSize);
        mFileItem.setLocalLastModifyTime(String.valueOf(file.lastModified()));
        mFileItem.setActionTodo(String.valueOf(TransferStatusDefineValue.ActionTodo.UPLOAD));
        SyncProcessHelper syncProcessHelper = SyncProcessHelper.getInstance(mContext);
        syncProcessHelper.insertFileItemIntoDb(mContext, myServer, mFileItem, mSyncType, TransferStatusDefineValue.TypeCode.TYPE_SYNC_UPLOAD);
        syncProcessHelper.insertFileItemToSyncedView(mContext, myServer, mFileItem, mSyncType);
        DebugLog.log("[SYNCED]On file changed ready to upload: target:" + mFileItem.getTargetPath() + ", fileName:" +mFileItem.getName());
        mFileItem.setTransferStatus(1);
        FolderSyncManager.SubmitTaskResult result = FolderSyncManager.SubmitTaskResult.SUBMIT_NONE;

        // A retry count of exactly 12 submits the item as MKDIR. Any other value submits it as
        // UPLOAD.
        if(retryMaxCount == 12){
            result = TransferManager.getInstance().addTransferItem(TransferStatusDefineValue.TypeCode.TYPE_SYNC_UPLOAD, new TransferTaskParam("uploadFolderSyncFile", TransferStatusDefineValue.ActionTodo.MKDIR, myServer, mFileItem, mFileItem.getTargetPath(), mSyncType, additionalInfo, listener));
        } else {
            result = TransferManager.getInstance().addTransferItem(TransferStatusDefineValue.TypeCode.TYPE_SYNC_UPLOAD, new TransferTaskParam("uploadFolderSyncFile", TransferStatusDefineValue.ActionTodo.UPLOAD, myServer, mFileItem, mFileItem.getTargetPath(), mSyncType, additionalInfo, listener));
        }
        return result;
    }

    /**
     * Same as the full overload with originalSize null, which stores size "0".
     */
    public FolderSyncManager.SubmitTaskResult requestDownloadFolderSyncFile(String serverUniqueId, boolean isFolderTypeTask, String targetPath, String downloadFullPath, String inName, TransferStatusDefineValue.ActionTodo task, TransferTaskParam.SyncType mSyncType, long additionalInfo, boolean isSmartDeleteRestoreTask, TransferTaskParam.TransferTaskListener listener){
        return requestDownloadFolderSyncFile(serverUniqueId, isFolderTypeTask, targetPath, downloadFullPath, inName, null, task, mSyncType, additionalInfo, isSmartDeleteRestoreTask, listener);
    }

    public FolderSyncManager.SubmitTaskResult requestDownloadFolderSyncFile(String serverUniqueId, boolean isFolderTypeTask, String targetPath, String downloadFullPath, String inName, String originalSize, TransferStatusDefineValue.ActionTodo task, TransferTaskParam.SyncType mSyncType, long additionalInfo, boolean isSmartDeleteRestoreTask, TransferTaskParam.TransferTaskListener listener){
        QBW_ServerController controller = new QBW_ServerController(mContext);
        // The stored item's transfer status is 4. The offline table is updated only after the task
        // has been handed to TransferManager.
        QCL_Server myServer = controller.getMonitorServer(serverUniqueId, mSyncType.ordinal());
        FileItem mFileItem = genBasicFileItemWithMonitor(true, myServer,null, isFolderTypeTask, targetPath, downloadFullPath, inName);
        mFileItem.setSize((originalSize!=null)?(originalSize):"0");
        mFileItem.setServerUniqueId(serverUniqueId);
        mFileItem.setTransferStatus(4);
        SyncProcessHelper syncProcessHelper = SyncProcessHelper.getInstance(mContext);
        syncProcessHelper.insertFileItemIntoDb(mContext, myServer, mFileItem, mSyncType, TransferStatusDefineValue.TypeCode.TYPE_SYNC_DOWNLOAD);
        syncProcessHelper.insertFileItemToSyncedView(mContext, myServer, mFileItem, mSyncType);
        TransferTaskParam transferTaskParam = new TransferTaskParam("requestDownloadFolderSyncFile", task, myServer, mFileItem, mFileItem.getTargetPath(), mSyncType, additionalInfo, listener);
        transferTaskParam.setSmartDeleteRestoreItem(isSmartDeleteRestoreTask);
        FolderSyncManager.SubmitTaskResult result = TransferManager.getInstance().addTransferItem(TransferStatusDefineValue.TypeCode.TYPE_SYNC_DOWNLOAD, transferTaskParam);
        SyncProcessHelper.getInstance(mContext).updateOfflineTableTransferStatus(mContext, myServer, mFileItem);
        return result;
    }

    /**
     * Same steps as requestDownloadFolderSyncFile, also under TYPE_SYNC_DOWNLOAD, but the task
     * label differs.
     */
    public FolderSyncManager.SubmitTaskResult requestMKDirFolderSyncFile(String serverUniqueId, boolean isFolderTypeTask, String targetPath, String downloadFullPath, String inName, String originalSize, TransferStatusDefineValue.ActionTodo task, TransferTaskParam.SyncType mSyncType, long additionalInfo, boolean isSmartDeleteRestoreTask, TransferTaskParam.TransferTaskListener listener){
        QBW_ServerController controller = new QBW_ServerController(mContext);
        QCL_Server myServer = controller.getMonitorServer(serverUniqueId, mSyncType.ordinal());
        FileItem mFileItem = genBasicFileItemWithMonitor(true, myServer,null, isFolderTypeTask, targetPath, downloadFullPath, inName);
        mFileItem.setSize((originalSize!=null)?(originalSize):"0");
        mFileItem.setServerUniqueId(serverUniqueId);
        mFileItem.setTransferStatus(4);
        SyncProcessHelper syncProcessHelper = SyncProcessHelper.getInstance(mContext);
        syncProcessHelper.insertFileItemIntoDb(mContext, myServer, mFileItem, mSyncType, TransferStatusDefineValue.TypeCode.TYPE_SYNC_DOWNLOAD);
        syncProcessHelper.insertFileItemToSyncedView(mContext, myServer, mFileItem, mSyncType);
        FolderSyncManager.SubmitTaskResult result = FolderSyncManager.SubmitTaskResult.SUBMIT_NONE;
        TransferTaskParam transferTaskParam = new TransferTaskParam("requestMKDirFolderSyncFile", task, myServer, mFileItem, mFileItem.getTargetPath(), mSyncType, additionalInfo, listener);
        transferTaskParam.setSmartDeleteRestoreItem(isSmartDeleteRestoreTask);
        result = TransferManager.getInstance().addTransferItem(TransferStatusDefineValue.TypeCode.TYPE_SYNC_DOWNLOAD, transferTaskParam);
        SyncProcessHelper.getInstance(mContext).updateOfflineTableTransferStatus(mContext, myServer, mFileItem);
        return result;
    }

    /**
     * Saves the server as the folder sync target and starts sync for the given paths. Null
     * arguments return false before anything is written.
     */
    public final boolean enablePairFolder(QCL_Server server, List<String> syncedPathList){
        //save sync setting

        if(server == null || syncedPathList == null){
            return false;
        }
        SharedPreferences pref = mContext.getSharedPreferences("qsync_preferences",0);
        // This must be read before the per-server preference file is created below; otherwise
        // every call would look like a repeat.
        final boolean isExistSyncData = SyncUtils.isExistSharePrefrence(mContext,"by_server_pref_"+ server.getUniqueID());
        boolean isFirstTime = !isExistSyncData;

        pref.edit()
                .putString("folder_sync_server_name", server.getName())
                .putString("folder_sync_server_uid", server.getNASUid())
                .putString("folder_sync_folder_username", server.getUsername())
                .putString("folder_sync_folder_passwd", QCL_DatabaseUtil.passwordEncode(server.getPassword(), 1))
                .putBoolean("folder_sync_is_enabled", true)
                .commit();
        //@add monitor server
        QBW_ServerController controller = new QBW_ServerController(mContext);
        controller.newMonitorServer(server);
        if (isFirstTime) {
            SharedPreferences folderCachePref = mContext.getSharedPreferences("by_server_pref_"+ server.getUniqueID(),0);
            // An empty commit creates the per-server preference file, so the next call sees
            // isFirstTime as false.
            folderCachePref.edit().commit();
        }

        //start folder sync for the selected folders
        TransferManager transferManager = TransferManager.getInstance();
        // If the transfer service is not bound yet, sync starts in the bind callback. true is
        // returned without waiting for it.
        if (transferManager.getTransferService() != null) {
            StartFolderSync(server.getUniqueID(), isFirstTime, syncedPathList);
        } else {
            transferManager.changeService(mContext, true, new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    DebugLog.log("TransferService - Service is null but connect success at enablePairFolder");
                    StartFolderSync(server.getUniqueID(), isFirstTime, syncedPathList);
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    // If the connection is lost, sync is not started and no retry happens here.
                    DebugLog.log("TransferService - Service is null and connect fail at enablePairFolder");
                }
            });
        }
        return true;
    }

    /**
     * Writes the same preferences as enablePairFolder and also stores the unique id. Pair creation
     * runs on a new thread, so true is returned before the pairs exist.
     */
    @Deprecated
    public final boolean enableFolderSync(final Context context, final QCL_Session session, String folderName) {
        //save sync setting
        SharedPreferences pref = mContext.getSharedPreferences("qsync_preferences",0);
        if (session == null || session.getSid().isEmpty()){
            return false;
        }
        pref.edit()
                .putString("folder_sync_server_name", session.getServer().getName())
                .putString("folder_sync_server_uniqueid",session.getServer().getUniqueID())
                .putString("folder_sync_server_uid", session.getServer().getNASUid())
                .putString("folder_sync_folder_username", session.getServer().getUsername())
                .putString("folder_sync_folder_passwd",
                        QCL_DatabaseUtil.passwordEncode(session.getServer().getPassword(), 1))
                .putBoolean("folder_sync_is_enabled", true)
                .commit();
        session.getServer().getUsername();
        //暫時先為模擬資料

        final ArrayList<String> syncedShareFolderPathList =  new ArrayList<String>(Arrays.asList("/home/.Qsync/Mobile/", "/test100/", "/test200/"));
        final ArrayList<String> syncedLocalPathList = new ArrayList<String>(Arrays.asList("/storage/emulated/0/000/mobile/", "/storage/emulated/0/000/test100/", "/storage/emulated/0/000/test200/"));
        final ArrayList<String> nasRealPathList = new ArrayList<String>(Arrays.asList("/home/.Qsync/", "/test100a/", "/test200b/"));
        final ArrayList<EnumUtil.SyncMethod> syncMethodList = new ArrayList<EnumUtil.SyncMethod>(Arrays.asList(EnumUtil.SyncMethod.Both, EnumUtil.SyncMethod.Both,EnumUtil.SyncMethod.Both));
        final ArrayList<Boolean> syncEnableList = new ArrayList<Boolean>(Arrays.asList(true, true, true));
        final ArrayList<Boolean> isTeamFolder = new ArrayList<Boolean>(Arrays.asList(false, false, false));


        Thread thread =  new Thread(new Runnable() {
            @Override
            public void run() {
                //@add monitor server
                QBW_ServerController serverController = new QBW_ServerController(mContext);
                serverController.newMonitorServer(session.getServer());
                FolderSyncManager.getInstance(context);

                FolderSyncPairManager folderSyncPairManager = FolderSyncPairManager.getInstance(mContext);

                folderSyncPairManager.createPairFolderInfo(session, syncedShareFolderPathList, syncedLocalPathList, nasRealPathList, syncMethodList, syncEnableList, isTeamFolder);
            }
        });
        thread.start();

        return true;
    }

}
