package com.zendavel.qsyncpro.transferstatus;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Handler;
import com.zendavel.qsyncpro.common.CommonResource;
import com.zendavel.qsyncpro.database.BlackListDatabaseManager;
import com.zendavel.qsyncpro.database.FileUpdateCenterDatabaseManager;
import com.zendavel.qsyncpro.database.OfflineFileInfoDatabaseManager;
import com.zendavel.qsyncpro.database.QsyncLogDatabaseManager;
import com.zendavel.qsyncpro.database.QsyncLogPauseDatabaseManager;
import com.zendavel.qsyncpro.database.QsyncTransferDatabaseManager;
import com.zendavel.qsyncpro.database.SyncedViewDatabaseManager;
import com.zendavel.qsyncpro.datastruct.FileItem;
import com.zendavel.qsyncpro.nasfilelist.FolderSyncPairManager;
import com.zendavel.qsyncpro.nasfilelist.INotifyToFragCallback;
import com.zendavel.qsyncpro.nasfilelist.IOnListItemListener;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.common.library.sdcard.QCL_File;
import com.lanmetro.common.library.sdcard.QCL_FileUtils;
import com.lanmetro.common.library.threadpool.QCL_ThreadPool;
import com.lanmetro.common.library.util.QCL_NetworkCheck;
import com.lanmetro.debugtools.DebugLog;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import org.apache.commons.io.FilenameUtils;

/**
 * Covers local file and folder event handling, folder sync routing,
 * offline rename and delete bookkeeping, and the offline thread pool.
 */
public class SyncFileManager {
    private Context mContext = null;
    private long mAutoSyncUpdateInterval = -1;
    private INotifyToFragCallback mNotifyToFragCallback = null;
    private HashMap<String, IOnListItemListener> mIOnListItemListenerSet = new HashMap<String, IOnListItemListener>();
    private Hashtable<String, TransferStatusDefineValue.ActionTodo> mSyncActionByNasSide = new Hashtable<>();
    private OnSetFolderSync mISetStartFolderSync = null;
    private volatile HashSet<String> mDisableFileObserverSet = new HashSet<>();
    private QCL_ThreadPool mOfflineThreadPool = null;

    public interface OnSetFolderSync {
        void onStopFinish(final String path, final boolean isDir, final boolean isNasSide);
    }

    /**
     * Deletes a local path while its own observers are paused, so the deletion is not reported
     * back as a new event. Returns true when the path is already gone or a FileNotFoundException
     * occurs, and false only on another IOException.
     */
    public boolean notTriggerEventDelete(final String path, final boolean isDir) {

        final QCL_File file = new QCL_File(mContext, path);
        if(file.exists()) {
            FileItem fileItem = FileItem.newFileItem(isDir, path, "");
            final FileItem fileParentItem = FileItem.newFileItem(true, FilenameUtils.getFullPath(path), "");
            final FileItem fileModifyFolderItem = FileItem.newFileItem(true, SyncUtils.getParentFolderDir(path), "");
            try{
                StopMonitorCurrentPath(fileItem);
                // For a folder, observation is paused on the folder from
                // SyncUtils.getParentFolderDir and on the folder's own tree. For a file, it is
                // paused on its immediate parent.
                if (isDir) {
                    disableFileObserverByFolder(fileModifyFolderItem.getDownloadDestPath());
                    StopMonitorCurrentPath(fileModifyFolderItem);
                    StopMonitorDirectory(path, false);
                } else {
                    disableFileObserverByFolder(fileParentItem.getDownloadDestPath());
                    StopMonitorCurrentPath(fileParentItem);
                }
                QCL_FileUtils.forceDelete(file);
            } catch (FileNotFoundException e) {
                DebugLog.log(e);
            } catch (IOException ie) {
                DebugLog.log(ie);
                return false;
            }  finally {
                StartMonitorFile(fileItem, true);
                if (isDir) {
                    enableFileObserverByFolder(fileModifyFolderItem.getDownloadDestPath());
                    StartMonitorFile(fileModifyFolderItem, true);
                    StartMonitorDirectory(path, true);
                } else {
                    enableFileObserverByFolder(fileParentItem.getDownloadDestPath());
                    StartMonitorFile(fileParentItem, true);
                }
            }
            return true;
        } else {
            return true;
        }
    }

    /**
     * Paths are normalized with formatDir so that add, remove and the prefix check all compare the
     * same form.
     */
    private void disableFileObserverByFolder(String folderPath) {
        folderPath = SyncUtils.formatDir(folderPath);
        mDisableFileObserverSet.add(folderPath);
    }

    private void enableFileObserverByFolder(String folderPath) {
        folderPath = SyncUtils.formatDir(folderPath);
        mDisableFileObserverSet.remove(folderPath);
    }

    /**
     * This is a prefix match, so a disabled folder also silences every path beneath it.
     */
    private boolean isDisableFileObserverByFolder(String folderPath) {
        folderPath = SyncUtils.formatDir(folderPath);
        Iterator<String> iterator = mDisableFileObserverSet.iterator();
        while(iterator.hasNext()) {
            String parentPath = iterator.next();
            if(folderPath.startsWith(parentPath)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Records the action expected from a transfer so the matching observer event can be recognized
     * later. Always returns true.
     */
    public boolean notTriggerEventDownload(final String path, final boolean isDir, final boolean isNasSide) {
        if(isDir) {
            setFormattedPathToSyncActionByNasSide(isNasSide, path, TransferStatusDefineValue.ActionTodo.MKDIR_AT_LOCAL);
        } else {
            setFormattedPathToSyncActionByNasSide(isNasSide, path, TransferStatusDefineValue.ActionTodo.DOWNLOAD);
        }
        return true;
    }

    /**
     * Clears the entry only while it still holds this action, so a different action recorded later
     * for the same path is kept.
     */
    public void removeCheckTriggerEvent(final String path, TransferStatusDefineValue.ActionTodo action, final boolean isNasSide) {
        if(getFormattedPathToSyncActionByNasSide(isNasSide, path) == action) {
            removeFormattedPathToSyncActionByNasSide(isNasSide, path);
        }
    }

    /**
     * A value of -1 means auto sync is off. Otherwise it is allowed only when the network is
     * available and the connection is not mobile data.
     */
    public boolean isEnableAutoSync() {
        if (mAutoSyncUpdateInterval == -1) {
            return false;
        }

        boolean isWifiAvalibale = QCL_NetworkCheck.networkIsAvailable(mContext);
        boolean is3GAvaliable = QCL_NetworkCheck.is3GConnected();

        return (isWifiAvalibale && !is3GAvaliable);
    }

    @Deprecated
    public boolean isEnableFolderSync() {
        return true;
    }

    /**
     * Purges every per-server table when the server itself is removed.
     */
    public final void deleteFromBDWhenDeleteServer(String serverUniqueId) {
        QsyncLogDatabaseManager.getInstance().deleteByServerUniqueId(serverUniqueId);
        QsyncLogPauseDatabaseManager.getInstance().deleteByServerUniqueId(serverUniqueId);
        OfflineFileInfoDatabaseManager.getInstance().deleteByServerUniqueId(serverUniqueId);
        SyncedViewDatabaseManager.getInstance().deleteByServerUniqueId(serverUniqueId);
        QsyncTransferDatabaseManager.getInstance().deleteByServerUniqueId(serverUniqueId);
        FileUpdateCenterDatabaseManager.getInstance().deleteByServerUniqueId(serverUniqueId);
        SmartDeleteManager.getInstance().deleteSmartDeleteByServerUniqueId(serverUniqueId);
        BlackListDatabaseManager.getInstance().deleteByServerUniqueId(serverUniqueId);
    }

    /**
     * Removes only the rows that belong to the listed folders of the server, and clears each
     * folder's blacklist entries one by one.
     */
    public final void deleteFromBDWhenDeleteServer(String serverUniqueId, ArrayList<String> folderList) {
        QsyncLogDatabaseManager.getInstance().deleteFolderSync(serverUniqueId, folderList);
        QsyncLogPauseDatabaseManager.getInstance().deleteFolderSync(serverUniqueId, folderList);
        QsyncTransferDatabaseManager.getInstance().deleteFolderSync(serverUniqueId, folderList);
        OfflineFileInfoDatabaseManager.getInstance().deleteFolderSync(serverUniqueId, folderList);
        SyncedViewDatabaseManager.getInstance().deleteFolderSync(serverUniqueId, folderList);
        SmartDeleteManager.getInstance().deleteSmartDelete("deleteFromBDWhenDeleteServer",serverUniqueId, folderList);
        BlackListDatabaseManager blackListDatabaseManager = BlackListDatabaseManager.getInstance();
        for(String localPath:folderList){
            blackListDatabaseManager.deleteBlackList(mContext, serverUniqueId, localPath, true);
        }
    }

    /**
     * Clearing the field lets the next submit build a fresh pool.
     */
    public void OfflineThreadPoolShutdown() {
        if(mOfflineThreadPool != null) {
            mOfflineThreadPool.shutdownNow();
            mOfflineThreadPool = null;
        }
    }

    /**
     * The pool is created lazily and rebuilt after shutdown. A job whose pId is already in the
     * pool is logged and skipped rather than queued twice.
     */
    public void OfflineThreadPoolSubmitTaskJob(long pId, int priority, QCL_ThreadPool.JobCallable job) {
        if(mOfflineThreadPool == null || mOfflineThreadPool.isShutdown()) {
            mOfflineThreadPool = new QCL_ThreadPool("OfflineRefresh", true);
        }
        if(!mOfflineThreadPool.hasThreadById(pId)) {
            mOfflineThreadPool.SubmitJob(pId, priority, job);
        } else {
            DebugLog.log("Offline submit task already in thread pool, pId:" + pId);
        }
    }

    /**
     * Does nothing until a job has been submitted.
     */
    public void OfflineThreadPoolSetPriorityFirstByGroup(int priority) {
        if(mOfflineThreadPool == null) {
            return;
        }
        mOfflineThreadPool.setPriorityFirstByGroupId(priority);
    }

    public IOnListItemListener getOnNasFileListItemListener(){
        return mIOnListItemListener;
    }

    /**
     * A null listener unregisters the one held for syncId.
     */
    public void setOnNasFileListItemListener(String syncId, IOnListItemListener IOnListItemListener){
        if(IOnListItemListener == null){
            mIOnListItemListenerSet.remove(syncId);
        }else{
            mIOnListItemListenerSet.put(syncId, IOnListItemListener);
        }
    }

    public final INotifyToFragCallback getNotifyToFragCallback() {
        return mNotifyToFragCallback;
    }

    public final void setNotifyToFragCallback(INotifyToFragCallback mNotifyToFragCallback) {
        this.mNotifyToFragCallback = mNotifyToFragCallback;
    }

    /**
     * Returns true only when folder sync is switched on in preferences, it is bound to this
     * server's unique ID, and the path is one of that server's folder sync remote folders. Mode 0
     * opens the preferences privately.
     */
    public boolean shouldHandleLocalEventToRemoteFolderSyncDirectory(QCL_Server qserver, String remotePath) {

        String serverUniqueId = qserver.getUniqueID();

        if(remotePath == null)
            return false;

        boolean retVal = false;
        SharedPreferences settings = mContext.getSharedPreferences("qsync_preferences", 0);

        if (settings.getBoolean("folder_sync_is_enabled", false)&&
                settings.getString("folder_sync_server_uniqueid", "").equals(serverUniqueId)) {
                FolderSyncPairManager fm = FolderSyncPairManager.getInstance(mContext);
                if (fm.isFolderSyncRemoteFolder(qserver.getUniqueID(), remotePath)) {
                    retVal = true;
                }
        }

        return retVal;
    }

    /**
     * Queues a transfer for fileItem and returns the type code actually used. Returns null when a
     * required argument or the item's target path is null. Also returns null when the path is not
     * under folder sync and typeCode is not TYPE_UPLOAD.
     */
    public TransferStatusDefineValue.TypeCode uploadFileToRemoteFolderSyncDirectory(String userName, TransferManager tm, QCL_Server qserver, String remotePath,
                                                                                    FileItem fileItem, TransferStatusDefineValue.TypeCode typeCode, TransferStatusDefineValue.ActionTodo eTodo) {

        if(userName == null || tm == null || qserver == null || remotePath == null || fileItem == null || eTodo == null)
            return null;

        TransferTaskParam.SyncType syncType = TransferTaskParam.SyncType.NOT_SYNC;

        String localPath = fileItem.getTargetPath();
        if(localPath == null){
            return null;
        }
        boolean shouldHandle = shouldHandleLocalEventToRemoteFolderSyncDirectory(qserver, localPath);
        if(!shouldHandle && typeCode!= TransferStatusDefineValue.TypeCode.TYPE_UPLOAD){
            return null;
        }
        TransferStatusDefineValue.ActionTodo copyMoveAction = TransferStatusDefineValue.ActionTodo.NONE;
        // This is the default status; the local mkdir and delete cases below switch it to 4.
        fileItem.setTransferStatus(1);
        // Under folder sync, the item is remapped to the paired local folder and the given remote
        // path, and the queued type becomes a sync upload.
        if(shouldHandle) {
            typeCode = TransferStatusDefineValue.TypeCode.TYPE_SYNC_UPLOAD;
            syncType = TransferTaskParam.SyncType.FOLDER_SYNC;
            switch (eTodo) {
                case UPLOAD:
                    fileItem.setDownloadDestPath(FolderSyncPairManager.getInstance(mContext).getFolderSyncLocalDir(fileItem.getServerUniqueId(), localPath));
                    fileItem.setPath(remotePath);
                    copyMoveAction = TransferStatusDefineValue.ActionTodo.COPY_AT_LOCAL;
                    break;
                case MOVE:
                    fileItem.setDownloadDestPath(FolderSyncPairManager.getInstance(mContext).getFolderSyncLocalDir(fileItem.getServerUniqueId(), localPath));
                    fileItem.setPath(remotePath);
                    copyMoveAction = TransferStatusDefineValue.ActionTodo.MOVE_AT_LOCAL;
                    break;
                // These two actions are queued as sync downloads instead.
                case MKDIR_AT_LOCAL:
                case DELETE_AT_LOCAL:
                    fileItem.setDownloadDestPath(FolderSyncPairManager.getInstance(mContext).getFolderSyncLocalDir(fileItem.getServerUniqueId(), localPath));
                    fileItem.setPath(remotePath);
                    fileItem.setTransferStatus(4);
                    typeCode = TransferStatusDefineValue.TypeCode.TYPE_SYNC_DOWNLOAD;
                    break;
                default:
                    break;
            }
        }
        fileItem.setActionTodo(String.valueOf(eTodo));
        TransferTaskParam param = new TransferTaskParam(userName, eTodo, qserver, fileItem, fileItem.getTargetPath(),
                syncType, fileItem.getQsyncLogId(), null);
        // Only UPLOAD and MOVE under folder sync mark the task as a copy or move into the folder
        // sync folder.
        if(copyMoveAction != TransferStatusDefineValue.ActionTodo.NONE) {
            param.setCopyMoveToFolderSyncFolder(copyMoveAction);
        }

        tm.addTransferItem(typeCode, param);

        return typeCode;
    }

    /**
     * Renames an offline folder's local copy and its database rows, and returns the new local
     * folder path. Returns "" when the server is null or no offline record matches. Only the first
     * matching row is used.
     */
    public String renameOfflineFolder(String path, String srcName, String dstName, QCL_Server server) {
        String replacePath2 = "";
        if(server == null) {
            DebugLog.log("server is null");
            return replacePath2;
        }
        String replacePartSrcPath = SyncUtils.formatDir(path + srcName);
        String replacePartDstPath = SyncUtils.formatDir(path + dstName);
        Hashtable<String, String> hashTable = new Hashtable<>();
        OfflineFileInfoDatabaseManager offlineFileInfoDatabaseManager = OfflineFileInfoDatabaseManager.getInstance();
        Cursor c = offlineFileInfoDatabaseManager.query(server.getNASUid(), server.getNasUserId(), replacePartSrcPath, "");
        try {
            if(c != null) {
                if(c.moveToFirst()) {
                    SyncProcessHelper.getInstance(mContext);
                    final FileItem offlineFileItem = SyncProcessHelper.parseOfflineFileInfo(c);
                    if(offlineFileItem != null && offlineFileItem.getTargetPath() != null) {
                        String localFile1 = CommonResource.getDownloadDestFolderPath(mContext, offlineFileItem.getTargetPath(), server.getUniqueID(), true);
                        // Replaces the last path segment, keeping its trailing slash: "/x/a/old/"
                        // with dstName "new" becomes "/x/a/new/". If localFile1 has no trailing
                        // slash, nothing is replaced and both paths are equal.
                        String localFile2 = localFile1.replaceFirst("([^\\/])+\\/$", dstName + "/");
                        // The disk move runs only when the folder exists, but the database rename
                        // below runs either way.
                        if(new QCL_File(mContext, localFile1).exists()) {
                            SyncFileManager.getInstance(mContext).notTriggerEventMove(localFile1, localFile2, true);
                        }
                        hashTable.put(localFile1, localFile2);
                        offlineFileInfoDatabaseManager.renameDirectory(server.getUniqueID(), replacePartSrcPath, replacePartDstPath, localFile1, localFile2, OfflineFileInfoDatabaseManager.SyncType.OFFLINE_BROWSE);

                        SyncedViewDatabaseManager.getInstance().renameDirectory(server.getUniqueID(), replacePartSrcPath, replacePartDstPath, localFile1, localFile2, OfflineFileInfoDatabaseManager.SyncType.OFFLINE_BROWSE);
                        replacePath2 = localFile2;
                    }
                }
            }
        } catch(Exception e) {
            DebugLog.log(e);
        } finally {
            if(c != null) {
                c.close();
            }
        }
        // After the rename, directory monitoring is stopped on both the old path and the new path.
        try {
            if(hashTable.size() > 0) {
                Set<String> keySet = hashTable.keySet();
                for(String path1 : keySet) {
                    String path2 = hashTable.get(path1);
                    StopMonitorDirectory(path1, true);
                    StopMonitorDirectory(path2, true);
                }
            }
        } catch(Exception e) {
            DebugLog.log(e);
        }
        return replacePath2;
    }

    /**
     * Renames one offline file's local copy and its rows. Returns the new local path only when the
     * old file existed on disk; otherwise it returns "", though the database rows are still
     * renamed.
     */
    public String renameOfflineFile(String path, String srcFileName, String dstFileName,
            QCL_Server server) {
        String replacePath2 = "";
        if(server == null) {
            DebugLog.log("server is null");
            return replacePath2;
        }
        Hashtable<String, String> hashTable = new Hashtable<String, String>();
        OfflineFileInfoDatabaseManager offlineFileInfoDatabaseManager = OfflineFileInfoDatabaseManager.getInstance();

        Cursor c = offlineFileInfoDatabaseManager.query(server.getNASUid(), server.getNasUserId(), path, srcFileName);
        if(c != null) {
            try {
                if(c.getCount() > 0) {
                    if(c.moveToFirst()) {
                        SyncProcessHelper.getInstance(mContext);
                        final FileItem offlineFileItem = SyncProcessHelper.parseOfflineFileInfo(c);
                        if(offlineFileItem != null) {
                            String localFolderPath1 = CommonResource.getOfflineFileDestFolder(mContext, server);
                            if(localFolderPath1 != null && !localFolderPath1.equals("")) {
                                String targetPath = offlineFileItem.getTargetPath();
                                // The target path is appended relative to the offline folder, so a
                                // target "/docs" is added as "docs/".
                                targetPath = (targetPath.startsWith("/")) ? (targetPath.substring(1)) : (targetPath);
                                localFolderPath1 += targetPath;
                                if(!localFolderPath1.endsWith("/")) {
                                    localFolderPath1 += "/";
                                }
                            }
                            String localFile1 = localFolderPath1 + offlineFileItem.getName();
                            String localFile2 = localFolderPath1 + dstFileName;
                            QCL_File nFile = new QCL_File(mContext, localFile1);
                            if(nFile.exists()) {
                                nFile = new QCL_File(mContext, localFile2);
                                SyncFileManager.getInstance(mContext).notTriggerEventMove(localFile1, localFile2, false);
                                replacePath2 = nFile.getPath();
                                hashTable.put(localFile1, localFile2);
                            }
                        }
                    }
                    ContentValues values = new ContentValues();
                    values.put("file_name", dstFileName);
                    offlineFileInfoDatabaseManager.update(values, server.getNASUid(), server.getNasUserId(), path, srcFileName, false);

                    SyncedViewDatabaseManager.getInstance().update(values, server.getNASUid(), server.getNasUserId(), path, srcFileName, false);

                }
            } catch(Exception e) {
                DebugLog.log(e);
            } finally {
                if(c != null) {
                    c.close();
                }
            }
        }
        // Monitoring is moved from the old file name to the new one.
        try {
            if(hashTable.size() > 0) {
                Set<String> keySet = hashTable.keySet();
                for(String path1 : keySet) {
                    String path2 = hashTable.get(path1);
                    String serverUniqueId = server.getUniqueID();
                    FileItem fileItem1 = FileItem.newFileItem(false, path1, SyncUtils.formatPath(false, path, srcFileName));
                    fileItem1.setServerUniqueId(serverUniqueId);
                    FileItem fileItem2 = FileItem.newFileItem(false, path2, SyncUtils.formatPath(false, path, dstFileName));
                    fileItem2.setServerUniqueId(serverUniqueId);

                    StopMonitorFile(fileItem1, true);
                    StartMonitorFile(fileItem2, true);
                }
            }
        } catch(Exception e) {
            DebugLog.log(e);
        }
        return replacePath2;
    }

    /**
     * Set formats the key when isNasSide is true, while get and remove format it when isDir is
     * true. For one path, callers must pass the same flag value to all three, or the lookup misses
     * the stored key.
     */
    private synchronized void setFormattedPathToSyncActionByNasSide(boolean isNasSide, String path, TransferStatusDefineValue.ActionTodo action) {
        if(isNasSide) {
            path = SyncUtils.formatDir(path);
        }
        mSyncActionByNasSide.put(path, action);
    }

    private synchronized TransferStatusDefineValue.ActionTodo removeFormattedPathToSyncActionByNasSide(boolean isDir, String path) {
        if(isDir) {
            path = SyncUtils.formatDir(path);
        }
        return mSyncActionByNasSide.remove(path);
    }

    private synchronized TransferStatusDefineValue.ActionTodo getFormattedPathToSyncActionByNasSide(boolean isDir, String path) {
        if(isDir) {
            path = SyncUtils.formatDir(path);
        }
        return mSyncActionByNasSide.get(path);
    }

    public void setSetStartFolderSync(OnSetFolderSync setStartFolderSync) {
        this.mISetStartFolderSync = setStartFolderSync;
    }

    @Deprecated
    public final void WaitForDeleteFolderSyncFolder(QCL_Session session, Handler handler, int deleteFolderSyncSessionId) {
    }
}
