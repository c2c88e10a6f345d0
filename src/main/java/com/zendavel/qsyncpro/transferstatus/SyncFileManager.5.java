package com.zendavel.qsyncpro.transferstatus;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import com.zendavel.qsyncpro.database.OfflineFileInfoDatabaseManager;
import com.zendavel.qsyncpro.database.SmartDeleteDatabaseManager;
import com.zendavel.qsyncpro.database.SyncedViewDatabaseManager;
import com.zendavel.qsyncpro.datastruct.FileItem;
import com.zendavel.qsyncpro.jsonTypeRef.qbox_get_sync_log;
import com.zendavel.qsyncpro.nasfilelist.FolderSyncManager;
import com.zendavel.qsyncpro.nasfilelist.FolderSyncPairManager;
import com.zendavel.qsyncpro.nasfilelist.TeamFolderManager;
import com.zendavel.qsyncpro.process.SyncProcessDefineValue;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_ServerController;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.sdcard.QCL_File;
import com.lanmetro.common.library.thread.QCL_EasyHandlerThread;
import com.lanmetro.debugtools.DebugLog;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import org.apache.commons.io.FilenameUtils;

/**
 * Turns file system events on synced folders into sync event logs, skipping events caused by the
 * sync itself.
 */
public class SyncFileManager {
    private Context mContext = null;
    private QCL_Server mCurrentLoggedInServer = null;
    private String mFolderSyncServer = null;
    private boolean mIsHandlingDelete = false;
    private OnHandleDeleteRunnable mOnHandleDeleteRunnable = new OnHandleDeleteRunnable();
    private ArrayList<qbox_get_sync_log.Data> mOnHandleDeleteList = new ArrayList<>();

    public void triggerMoveEvent(boolean isFolder, String sourcePath, String destination) {
        onHandleMoveEvent(isFolder, sourcePath, destination);
    }
    public void triggerRenameEvent(int flag, String sourcePath, String destination, String flagAt, String oldName, String newName) {
        OnHandleRenameEvent(flag, sourcePath, destination, flagAt, oldName, newName);
    }
    public void triggerDeleteEvent(String mode, int flag, String localPath, String remotePath) {
        onHandleDeleteEvent(mode, flag, localPath, remotePath);
    }
    private synchronized void onHandleDeleteEvent(String mode, int flag, String localPath, String remotePath) {
        // Any flag above 0 means a folder. A folder is checked by localPath, a file by the
        // remotePath argument, which is a device path here, since it is checked on disk and then
        // mapped through getFolderSyncRemoteDir.
        boolean isFolder = (flag > 0)?true:false;
        String checkPath = localPath;

        if(isFolder)
            checkPath = localPath;
        else //file
            checkPath = remotePath;

        // A pending DELETE_AT_LOCAL mark means the sync itself removed this entry, so the mark is
        // consumed and no delete is logged.
        TransferStatusDefineValue.ActionTodo prevAction = getFormattedPathToSyncActionByNasSide(isFolder,checkPath);
        if(prevAction != null && prevAction == TransferStatusDefineValue.ActionTodo.DELETE_AT_LOCAL) {
            removeFormattedPathToSyncActionByNasSide(isFolder, remotePath);
            DebugLog.log("Trigger by local file changes, action delete");
            return;
        }

        QCL_File file = new QCL_File(mContext, checkPath);
        // Entry still on disk means the event is stale.
        if(file.exists()) { // not deleted
            return;
        }
        // The flag stays true until 3 s after the latest delete; cancelling first makes a burst
        // extend the window instead of ending on the first event's timer.
        mIsHandlingDelete = true;
        mEasyHandlerThread.useHandler().removeCallbacks(mReSetHandlingDelete);
        mEasyHandlerThread.useHandler().postDelayed(mReSetHandlingDelete,3000);
        QBW_ServerController serverController = new QBW_ServerController(mContext);
        QCL_Server tmpServer = serverController.getMonitorServer(mFolderSyncServer,TransferTaskParam.SyncType.FOLDER_SYNC.ordinal());

        String originPath = remotePath;
        // originPath keeps the device path for the pair check; remotePath now holds the mapped NAS
        // path. For a folder the name is empty, so the lookup matches the directory record.
        String remoteDir = FolderSyncPairManager.getInstance(mContext).getFolderSyncRemoteDir(mFolderSyncServer, localPath);
        remotePath = FolderSyncPairManager.getInstance(mContext).getFolderSyncRemoteDir(mFolderSyncServer, remotePath);
        String remoteFileName = (flag > 0)?"":FilenameUtils.getName(remotePath);

        FileItem item = SyncProcessHelper.getInstance(mContext).getOfflineFileInfo(tmpServer.getNASUid(), tmpServer.getNasUserId(),remoteDir,remoteFileName);
        boolean enableSmartDelete = SmartDeleteManager.getInstance().isEnableSmartDelete();
        boolean isPairPath = FolderSyncPairManager.getInstance(mContext).isFolderSyncLocalFolder(mFolderSyncServer, originPath, false);
        if(isPairPath) {
            if (enableSmartDelete) {
                // No offline record: one is built from the event paths so Smart Delete still gets
                // an entry.
                if (item == null) {
                    item = FileItem.newFileItem(isFolder, checkPath, remotePath);
                    item.setServerUniqueId(mFolderSyncServer);
                    item.setSize(String.valueOf(file.length()));
                    item.setTime(String.valueOf(file.lastModified()));
                }
                String accessId = item.getServerUniqueId();
                if (item.isFolderType()) {
                    List<FileItem> subFileList = SyncProcessHelper.getInstance(mContext).getOfflineDirList(tmpServer, remoteDir, true);
                    // An empty listing still records the folder itself.
                    if (subFileList.size() == 0) {
                        subFileList.add(item);
                    }
                    SmartDeleteManager.getInstance().insertSmartDeleteItem(accessId, subFileList);
                } else {
                    SmartDeleteManager.getInstance().insertSmartDeleteItem(accessId, Arrays.asList(new FileItem[]{item}));
                }
                // Offline and synced-view records are dropped so the entry no longer counts as
                // synced.
                OfflineFileInfoDatabaseManager.getInstance().deleteByRemotePath(item.isFolderType(),tmpServer.getNASUid(), tmpServer.getNasUserId(), item.getTargetPath(), item.getName());
                SyncedViewDatabaseManager.getInstance().deleteByRemotePath(item.isFolderType(),tmpServer.getNASUid(), tmpServer.getNasUserId(), item.getTargetPath(), item.getName());

                updateDetectFilePure(accessId, remotePath, 4000);
                // With Smart Delete on, no delete log is produced; a non-paired path, or Smart
                // Delete off, falls through to the log below.
                return;
            }
        } else {
            DebugLog.log("onHandleDeleteEvent, Smart Delete is not paired folder:"+originPath);
        }
        DebugLog.log("onHandleDeleteEvent, flagAt: "+mode + ", local:"+ checkPath+", remote:"+remotePath);
        // Size and time stay "0" when no offline record exists.
        String fileSize = "0";
        String lastModifyTime = "0";
        if(item != null) {
            fileSize = item.getSize();
            lastModifyTime = item.getTime();
        }
        qbox_get_sync_log.Data log_item = new qbox_get_sync_log.Data(flag > 0, 10, fileSize,lastModifyTime, "", remotePath, checkPath, "", TransferTaskParam.SyncType.FOLDER_SYNC);
        log_item.setServerInfo(tmpServer.getUniqueID(), tmpServer.getNASUid(), tmpServer.getNasUserId());

        genDeleteQsyncLog("onHandleDeleteEvent",isFolder,remotePath,checkPath,tmpServer,log_item);
    }
    public void genDeleteQsyncLog(String caller, boolean isFolder, String remotePath, String localPath, QCL_Server server, qbox_get_sync_log.Data log_item) {
        boolean isDeleteFolderSyncRootFolder = isFolder&&FolderSyncPairManager.getInstance(mContext).isRootOfSyncLocalFolder(server.getUniqueID(),localPath);
        if(isDeleteFolderSyncRootFolder) { //shared folder root path remove:
            // Only a log carrying action 124, as built in the unshare branch below, is the
            // expected case for a pair root; any other action drops every queued delete log and
            // clears the pair's local file info.
            boolean isAbnormalCase = log_item.getAction() != 124;
            if(isAbnormalCase){
                // Pending delete logs are discarded and their flush cancelled, so nothing queued
                // before the root vanished is sent.
                synchronized (mOnHandleDeleteObj) {
                    mOnHandleDeleteList.clear();
                    mEasyHandlerThread.useHandler().removeCallbacks(mOnHandleDeleteRunnable);
                }
                FileItem deleteFileItem = FileItem.newFileItem(isFolder, localPath, remotePath);
                SyncProcessHelper.getInstance(mContext).removeAllFileInfoByLocal(deleteFileItem, server, true);
            }
            if(remotePath.startsWith("qtf://")) { //team folder:
                qbox_get_sync_log.Data teamFolderLeaveLog = new qbox_get_sync_log.Data(isFolder, 125, "0", "0", "", remotePath, localPath, "", TransferTaskParam.SyncType.FOLDER_SYNC);
                teamFolderLeaveLog.setServerInfo(server.getUniqueID(), server.getNASUid(), server.getNasUserId());
                FolderSyncManager.getInstance(mContext).insertEventLogToDb(caller + ".teamFolderLeaveLog", teamFolderLeaveLog, mFolderSyncServer);
            }else{
                if(isAbnormalCase){
                    DebugLog.log("onHandleDeleteEvent, Delete a root of share folder (not team folder), path:"+remotePath);
                }else {
                    synchronized (mOnHandleDeleteObj) {
                        // Every offline entry under the root gets its own delete log with the
                        // incoming action and sync type.
                        List<FileItem> deleteList = SyncProcessHelper.getInstance(mContext).getOfflineDirList(server, remotePath, true);
                        for (FileItem i : deleteList) {
                            if (i != null) {
                                String forceDeleteLocalPath = SyncUtils.formatPath(i.getTargetPath(), i.getName());
                                String forceDeleteRemoteDirPath= SyncUtils.formatPath(i.getDownloadDestPath(), i.getName());

                                String fileSize = "0";
                                String lastModifyTime = "0";
                                if(i != null) {
                                    fileSize = i.getSize();
                                    lastModifyTime = i.getTime();
                                }

                                qbox_get_sync_log.Data forceDeleteLog = new qbox_get_sync_log.Data(i.isFolderType(), log_item.getAction(), fileSize, lastModifyTime, "",forceDeleteLocalPath, forceDeleteRemoteDirPath, "", log_item.getSyncType());
                                forceDeleteLog.setServerInfo(server.getUniqueID(), server.getNASUid(), server.getNasUserId());
                                mOnHandleDeleteList.add(forceDeleteLog);
                                DebugLog.log("onHandleDeleteEvent, Force Delete file (not team folder), path:" + forceDeleteLocalPath);
                            }
                        }
                    }
                    DebugLog.log("onHandleDeleteEvent, Force Delete a root of share folder (not team folder), path:" + remotePath);
                }
                // The pair is paused whether the root removal was expected or not.
                FolderSyncPairManager.getInstance(mContext).pausePairFolderByErrorPause(server.getUniqueID(), null, remotePath);
            }
            // Returning here skips the flush scheduling below, so the just-cleared queue is not
            // posted again.
            if(isAbnormalCase) {
                return; //share folder don't trigger delete event
            }
        }else if(isFolder) {
            // The display path is mapped to its qtf path and back; a round trip that returns
            // remotePath unchanged marks the root of a shared team folder.
            String originRemoteDir = TeamFolderManager.getInstance().getSharedTeamFolderDispMappingQtfPath(mContext,log_item.getServerUniqueId(),remotePath);
            String remoteQtfPath = TeamFolderManager.getInstance().getSharedTeamFolderQtfMappingDispPath(mContext,isFolder,log_item.getServerUniqueId(),originRemoteDir);
            if(SyncUtils.isStringNotEmpty(originRemoteDir)) {//shared to folder:
                // The unshare log is written at once, and a 124 log is queued in place of the
                // incoming one.
                if (remoteQtfPath.equals(remotePath)) {
                    qbox_get_sync_log.Data unShareLog = new qbox_get_sync_log.Data(isFolder, 126, "0", "0", "", originRemoteDir, localPath, "", TransferTaskParam.SyncType.FOLDER_SYNC);
                    unShareLog.setServerInfo(server.getUniqueID(), server.getNASUid(), server.getNasUserId());
                    FolderSyncManager.getInstance(mContext).insertEventLogToDb(caller + ".teamFolderUnShareLog", unShareLog, mFolderSyncServer);
                    synchronized (mOnHandleDeleteObj) {
                        qbox_get_sync_log.Data log_item_new = new qbox_get_sync_log.Data(isFolder, 124, "0", "0", "", remotePath, localPath, "", TransferTaskParam.SyncType.FOLDER_SYNC);
                        log_item_new.setServerInfo(server.getUniqueID(), server.getNASUid(), server.getNasUserId());
                        mOnHandleDeleteList.add(log_item_new);
                    }
                } else {
                    synchronized (mOnHandleDeleteObj) {
                        mOnHandleDeleteList.add(log_item);
                    }
                }
            }else{
                synchronized (mOnHandleDeleteObj) {
                    mOnHandleDeleteList.add(log_item);
                }
            }
        }else {
            synchronized (mOnHandleDeleteObj) {
                mOnHandleDeleteList.add(log_item);
            }
        }

        // Flush is debounced: each call cancels the pending run, so the queue is handed over 2 s
        // after the last delete in a burst.
        mEasyHandlerThread.useHandler().removeCallbacks(mOnHandleDeleteRunnable);
        mEasyHandlerThread.useHandler().postDelayed(mOnHandleDeleteRunnable, 2000);
    }
    /**
     * Every access to mOnHandleDeleteList goes through this lock; genDeleteQsyncLog is public and
     * not synchronized on the manager.
     */
    private Object mOnHandleDeleteObj = new Object();
    private QCL_EasyHandlerThread mEasyHandlerThread=null;
    private Runnable mReSetHandlingDelete = new Runnable() {
        @Override
        public void run() {
            mIsHandlingDelete = false;
        }
    };

    private synchronized void onHandleCreateEvent(boolean isFolder, String serverUniqueId, String filePath) {
        String path = filePath;

        // Folder keys carry a trailing '/', so lookups must use the same form.
        if(isFolder)
            path = SyncUtils.formatDir(filePath); //folder -- add '/'
        else //file
            path = filePath;

        TransferStatusDefineValue.ActionTodo prevAction = getFormattedPathToSyncActionByNasSide(isFolder,path);
        // MKDIR_AT_LOCAL or RENAME_AT_LOCAL means the sync created the entry; the mark is
        // consumed.
        if(prevAction != null && (prevAction == TransferStatusDefineValue.ActionTodo.MKDIR_AT_LOCAL || prevAction == TransferStatusDefineValue.ActionTodo.RENAME_AT_LOCAL)) {
            removeFormattedPathToSyncActionByNasSide(isFolder, path);
            DebugLog.log("Trigger by local file changes, action mkdir");
            return;
        }

        QCL_File file = new QCL_File(mContext, path);
        if(!file.exists())
            return;

        boolean isDirectory = file.isDirectory();
        String remoteFileName = isDirectory?"":file.getName();
        // "/s/A/pic.jpg" maps dir "/s/A/" plus "pic.jpg"; folder "/s/A/B/" maps dir "/s/A/B/" plus
        // an empty name.
        String remoteDir = FolderSyncPairManager.getInstance(mContext).getFolderSyncRemoteDir(serverUniqueId, FilenameUtils.getFullPath(path));
        String remotePath = remoteDir + remoteFileName;

        if(remotePath == null || remotePath.isEmpty()){
            DebugLog.log("210223 - error remotePath:"+remotePath+", isFolder:"+isFolder+", filePath:"+path+", remoteDir:"+remoteDir+", fileName:"+remoteFileName);
            return;
        }

        QCL_Server tmpServer = SyncUtils.compareServer(mContext, serverUniqueId, mCurrentLoggedInServer, TransferTaskParam.SyncType.FOLDER_SYNC);
        if(tmpServer == null) { //not the same server.
            return;
        }
        // Creating something where Smart Delete records exist clears them; for a folder the pair
        // is rescanned for that path.
        int deleteCount = SmartDeleteDatabaseManager.getInstance().deleteByRemotePath("onHandleCreateEvent",isFolder,serverUniqueId,remotePath);
        if(isFolder && deleteCount > 0) {
            // The rescan runs on its own thread, so it does not run while this synchronized method
            // holds the manager's lock.
            Thread runThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    ArrayList<String> arrayList = new ArrayList<>();
                    arrayList.add(remotePath);
                    SyncFileManager.getInstance(mContext).ReScanFolderSync(false, new OnSetFolderSync() {
                        @Override
                        public void onStopFinish(String serverUniqueId, boolean isSuccess, boolean isFolderSyncOwnTrigger) {
                        }
                    }, null, arrayList, arrayList);
                }
            });
            runThread.setName("Create Folder under Smart Delete");
            runThread.start();
        }

        // Only paired paths are logged; the action follows what is on disk (14 file, 12 folder),
        // not the isFolder argument.
        if(FolderSyncPairManager.getInstance(mContext).isFolderSyncLocalFolder(serverUniqueId, path, true) == true) {
            qbox_get_sync_log.Data log_item;
            if(!isDirectory)
                log_item = new qbox_get_sync_log.Data(isDirectory, 14, "", remotePath, path, TransferTaskParam.SyncType.FOLDER_SYNC);
            else
                log_item = new qbox_get_sync_log.Data(isDirectory, 12, "", remotePath, path, TransferTaskParam.SyncType.FOLDER_SYNC);
            log_item.setsize(String.valueOf(file.length()));
            FolderSyncManager.getInstance(mContext).insertEventLogToDb("onHandleCreateEvent", log_item, serverUniqueId);
        }else {
            DebugLog.log("onHandleCreateEvent, not in Pair Folder, path:"+path);
        }

        return;
    }

    private synchronized void onHandleModifyEvent(String flagAt, boolean isFolder, String serverUniqueId, FileItem item, TransferTaskParam.SyncType syncType) {
        String remoteDir = item.getTargetPath();
        String remoteDisplayPath = item.getDownloadDestPath();
        String fileName = item.getName();
        String localPath = SyncUtils.formatPath(remoteDisplayPath, fileName);
        QCL_File file = new QCL_File(mContext, localPath);
        if(!file.exists())
            return;
        boolean isFolderSyncFile = file.isDirectory();

        TransferStatusDefineValue.ActionTodo prevAction = getFormattedPathToSyncActionByNasSide(isFolder,localPath);
        // DOWNLOAD or RENAME_AT_LOCAL means the change was written by the sync; the mark is
        // consumed.
        if(prevAction != null && (prevAction == TransferStatusDefineValue.ActionTodo.DOWNLOAD || prevAction == TransferStatusDefineValue.ActionTodo.RENAME_AT_LOCAL)) {
            removeFormattedPathToSyncActionByNasSide(isFolder, localPath);
            DebugLog.log("Trigger by download from nas to local");
            return;
        }

        int modifyAction;
        String from = "";
        // Only FOLDER_SYNC and OFFLINE_BROWSE produce modify logs; other sync types are ignored.
        switch(syncType){
            case FOLDER_SYNC:
                modifyAction = 14;
                from = SyncUtils.formatPath(remoteDir, fileName);
                break;
            case OFFLINE_BROWSE:
                modifyAction = 121;
                from = SyncUtils.formatPath(remoteDir, fileName);
                break;
            default:
                return;
        }

        // The caller's item is updated with the current disk state, even when no log follows.
        item.setLocalLastModifyTime(String.valueOf(file.lastModified()));
        item.setSize(String.valueOf(file.length()));

        QCL_Server tmpServer = SyncUtils.compareServer(mContext, serverUniqueId, mCurrentLoggedInServer, syncType);
        if(tmpServer == null) { //not the same server.
                return;
        }
        FileItem offlineItem = SyncProcessHelper.getInstance(mContext).getOfflineFileInfo(tmpServer.getNASUid(), tmpServer.getNasUserId(),
                remoteDir, fileName);
        // Without a stored record, size and local time there is no baseline, so no modify is
        // logged.
        if(offlineItem == null){
            DebugLog.log("Offline item is null");
            return;
        }
        if(!SyncUtils.isStringNotEmpty(offlineItem.getSize()) || !SyncUtils.isStringNotEmpty(offlineItem.getLocalLastModifyTime())) {
            DebugLog.log("Offline item size or lastModifyTime is null, size:"+offlineItem.getSize()+", time:"+offlineItem.getLocalLastModifyTime());
            return;
        }

        SyncProcessDefineValue.CompareResult compareResult = SyncProcessHelper.checkFileForLocal(offlineItem, item);
        // Logged only when the local file differs from the stored record.
        if(compareResult == SyncProcessDefineValue.CompareResult.EQUAL){
            DebugLog.log("File is not modify, path:"+localPath);
            return;
        }

        // Current size with the stored record's time.
        qbox_get_sync_log.Data log_item = new qbox_get_sync_log.Data(isFolderSyncFile, modifyAction,
                item.getSize(), offlineItem.getTime(), "", from, localPath, item.getDisplayPath(),syncType);
        FolderSyncManager.getInstance(mContext).insertEventLogToDb("onHandleModifyEvent",log_item, serverUniqueId);

        DebugLog.log("SyncFileManager, message upload file:"+item.getPath()+", flatAt:"+flagAt);
        return;
    }
    private void mediaStoreRescan(HashSet<String> onHandleMediaSet) {
        // One scan call per path, each in its own try, so one failure does not stop the rest; an
        // empty set does nothing.
        if(onHandleMediaSet.size() > 0) {
            final String[] paths = onHandleMediaSet.toArray(new String[0]);
            for (String onHandleMediaPath : paths) {
                try {
                    DebugLog.log("200409 - mediaStoreRescan - do scan:" + paths.length);
                    MediaScannerConnection.scanFile(mContext, new String[]{onHandleMediaPath}, new String[]{"image/*", "video/*"}, new MediaScannerConnection.OnScanCompletedListener() {
                        @Override
                        public void onScanCompleted(String path, Uri uri) {
                            DebugLog.log("200409 - mediaStoreRescan, path:" + path);
                        }
                    });
                }catch (Exception e){
                    DebugLog.log(e);
                }
            }
        }
    }

    public FolderSyncManager.SubmitTaskResult requestMoveFolderSyncFile(String serverUniqueId, boolean isFolder, String sourcePath, String destinationPath, long itemId, TransferTaskParam.SyncType syncType, TransferTaskParam.TransferTaskListener transferTaskListener){
        Boolean result = false;
        String sourceDirPath = "";
        String destinationDirPath = "";
        String sourceName = "";
        String destinationName = "";
        try {
            if (serverUniqueId == null || serverUniqueId.isEmpty()) {
                DebugLog.log("Error @uploadSyncFile, server uniqueID is null");
                return FolderSyncManager.SubmitTaskResult.SUBMIT_ERR_DROP_LOG;
            }

            if (isFolder) {
                // Folder paths must end with a separator: "/a/b/c/" gives parent "/a/b/" and name
                // "c", while "/a/b/c" would give parent "/a/" and name "b".
                sourceDirPath = FilenameUtils.getFullPath(FilenameUtils.getFullPathNoEndSeparator(sourcePath));
                destinationDirPath = FilenameUtils.getFullPath(FilenameUtils.getFullPathNoEndSeparator(destinationPath));
                sourceName = FilenameUtils.getName(FilenameUtils.getFullPathNoEndSeparator(sourcePath));
                destinationName = FilenameUtils.getName(FilenameUtils.getFullPathNoEndSeparator(destinationPath));
            } else {
                sourceDirPath = FilenameUtils.getFullPath(sourcePath);
                destinationDirPath = FilenameUtils.getFullPath(destinationPath);
                sourceName = FilenameUtils.getName(sourcePath);
                destinationName = FilenameUtils.getName(destinationPath);
            }

            FolderSyncManager.SubmitTaskResult submitTaskResult = requestRenameTask(serverUniqueId, isFolder, sourceDirPath, destinationDirPath, sourceName, destinationName, TransferStatusDefineValue.ActionTodo.MOVE, itemId,syncType,transferTaskListener);
            // Any result other than SUBMIT_OK, and any exception, collapses to
            // SUBMIT_ERR_DROP_LOG.
            return (submitTaskResult == FolderSyncManager.SubmitTaskResult.SUBMIT_OK)?FolderSyncManager.SubmitTaskResult.SUBMIT_OK:FolderSyncManager.SubmitTaskResult.SUBMIT_ERR_DROP_LOG;
        }catch (Exception e){
            DebugLog.log(e);
        }
        return FolderSyncManager.SubmitTaskResult.SUBMIT_ERR_DROP_LOG;
    }
    /**
     * Callback for a rescan of a folder sync pair.
     */
    public interface OnSetFolderSync{
        void onStopFinish(String serverUniqueId, boolean isSuccess, boolean isFolderSyncOwnTrigger);
    }
}
