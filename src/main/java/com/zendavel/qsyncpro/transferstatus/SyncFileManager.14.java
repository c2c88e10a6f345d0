package com.zendavel.qsyncpro.transferstatus;

import android.content.Context;
import android.database.Cursor;
import android.os.FileObserver;

import com.zendavel.qsyncpro.QsyncApplication;
import com.zendavel.qsyncpro.R;
import com.zendavel.qsyncpro.common.CommonResource;
import com.zendavel.qsyncpro.common.SystemConfig;
import com.zendavel.qsyncpro.database.OfflineFileInfoDatabaseManager;
import com.zendavel.qsyncpro.datastruct.FileItem;
import com.zendavel.qsyncpro.jsonTypeRef.qbox_get_sync_log;
import com.zendavel.qsyncpro.nasfilelist.FolderSyncManager;
import com.zendavel.qsyncpro.nasfilelist.IThreadComplete;
import com.zendavel.qsyncpro.transferstatus.TransferStatusDefineValue.TypeCode;
import com.lanmetro.base.ui.widget.dialog.QBU_ProgressDialog;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.common.library.sdcard.QCL_File;
import com.lanmetro.common.library.util.QCL_MD5;
import com.lanmetro.common.library.util.QCL_NetworkCheck;
import com.lanmetro.debugtools.DebugLog;
import java.util.ArrayList;
import java.util.HashSet;
import org.apache.commons.io.FilenameUtils;

public class SyncFileManager {
    private Context mContext = null;

    private boolean mIsDoingSetOfflineFiles = false;
    private boolean mIsDoingCancelOfflineFiles = false;

    private QBU_ProgressDialog mQBU_ProgressDialog = null;
    private String mFolderSyncServer = null;
    private Object mOnHandleDeleteObj = new Object();
    private ArrayList<qbox_get_sync_log.Data> mOnHandleDeleteList = new ArrayList<>();

    /**
     * An observer item starts in the watching state.
     */
    private class FileObserverItem {
        boolean isWatching = false;
        boolean isFolderSync = false;
        FileObserver mSingleFileObserver;
        FileItem mFileItem;

        public FileObserverItem(FileObserver singleFileObserver, FileItem fileItem, boolean isFolderSync) {
            mSingleFileObserver = singleFileObserver;
            mFileItem = fileItem;
            isWatching = true;
            this.isFolderSync = isFolderSync;
        }

        public String getPathDir() {
            return mFileItem.getDownloadDestPath();
        }

        public String getPathFileName() {
            return mFileItem.getName();
        }

        public boolean isWatching() {
            return isWatching;
        }

        public void setWatching(boolean isWatching) {
            this.isWatching = isWatching;
        }
    }

    private class DoMultiOfflineThread extends Thread {
        private IThreadComplete completeCallback = null;
        private boolean isFolder = false;
        private ArrayList<FileItem> items = null;
        private boolean cancel = false;
        private QCL_Server SelServer = null;
        private boolean isOfflineFileExist = false;
        private QBU_ProgressDialog mQBU_ProgressDialog = null;
        private ArrayList<String> mRemotePathList = null;
        private int mItemsWhichSubfolderIsEmpty = 0;

        public void setParam(boolean isOfflineFileExist, QCL_Server server, ArrayList<FileItem> items, IThreadComplete completeCallback) {
            this.isOfflineFileExist = isOfflineFileExist;
            SelServer = server;
            // The items are copied so that later changes to the caller's list do not affect what
            // this thread iterates.
            ArrayList<FileItem> cloneItems = new ArrayList<>();
            cloneItems.addAll(items);
            this.items = cloneItems;
            this.completeCallback = completeCallback;
            this.cancel = false;
            this.isFolder = false;
        }

        /**
         * The path list is kept by reference, not copied. prepareFolderListItem clears it in its
         * finally block, so the caller's list ends up empty after the thread runs.
         */
        public void setParamForFolder(boolean isOfflineFileExist, ArrayList<String> remotePathList, QCL_Server server, IThreadComplete completeCallback) {
            this.isOfflineFileExist = isOfflineFileExist;
            SelServer = server;
            this.completeCallback = completeCallback;
            this.cancel = false;
            this.isFolder = true;
            mRemotePathList = remotePathList;
        }

        public boolean isOfflineFileExist() {
            return isOfflineFileExist;
        }

        private ArrayList<FileItem> prepareFolderListItem(QCL_Server server, ArrayList<String> pathList) {
            ArrayList<String> dirItemList = new ArrayList<>(); // files under folder synced path.
            ArrayList<FileItem> setOfflineItems = new ArrayList<>();    //items to set or cancel as offline files.

            try {
                // The dialog is created only if none exists yet. An existing one is reused.
                if (mQBU_ProgressDialog == null) {
                    mQBU_ProgressDialog = new QBU_ProgressDialog(mContext);
                    mQBU_ProgressDialog.setDialogParam(mContext.getString(R.string.scanning_folder),
                            mContext.getString(R.string.qbu_start),
                            true, true, true,
                            5664788,
                            QsyncApplication.mAppContext.getString(R.string.synchronization),
                            90104,
                            R.drawable.ic_launcher_qsync, R.string.hide,
                            null, 0, null, 0, null, null);
                    mQBU_ProgressDialog.show();
                }

                QCL_Session session = null;
                // Without network the session stays null and is passed on to the folder scan as
                // is.
                if (QCL_NetworkCheck.networkIsAvailable(mContext)) {
                    session = SessionManager.getSingletonObject().acquireSession(SelServer, new QBW_CommandResultController());
                }

                //notify each folder to syncing on Nas view
                for (String remotePath : pathList) {
                    FileItem item = SyncUtils.convertToNASFileItem(mContext, remotePath, server);
                    if (isFolder)
                        item.setTransferStatus(2);
                    mIOnListItemListener.onListSubThumbnailChanged(item);
                }

                // The in-progress flag is raised before scanning, so it already holds while the
                // folder contents are listed.
                if (isOfflineFileExist) {
                    mIsDoingCancelOfflineFiles = true;
                } else {
                    mIsDoingSetOfflineFiles = true;
                }

                for (String remotePath : pathList) {
                    // This local isFolder hides the field and refers only to the current path.
                    boolean isFolder = SyncUtils.isDirectoryByPath(remotePath);
                    if (isFolder) {
                        String folderPath = SyncUtils.formatDirNoEndSeparator(remotePath);
                        long size = getNASFolderItemRecursive(dirItemList, session, folderPath, folderPath);
                        // A size of -1 means the NAS listing could not be used. The folder's
                        // contents are then taken from the offline file database instead.
                        if (size == -1) {
                            // fall back to the locally known files under this folder
                            OfflineFileInfoDatabaseManager dbManager = OfflineFileInfoDatabaseManager.getInstance();
                            Cursor cursor = null;
                            try {
                                cursor = dbManager.queryByStartWithFolder(SelServer.getUniqueID(), SelServer.getNASUid(), SelServer.getNasUserId(), remotePath);
                                if (cursor != null && cursor.moveToFirst()) {
                                    do {
                                        String tempPath = cursor.getString(cursor.getColumnIndex("from_path"));
                                        String tempFileName = cursor.getString(cursor.getColumnIndex("file_name"));
                                        // No separator is inserted between the two columns, so
                                        // from_path must end with one. For example, "/a/" +
                                        // "b.txt" gives "/a/b.txt".
                                        String fullPath = tempPath + tempFileName;
                                        dirItemList.add(fullPath);
                                    } while (cursor.moveToNext());
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                if (cursor != null)
                                    cursor.close();
                            }
                        }

                        FileItem item = SyncUtils.convertToQCLFileItem(mContext, remotePath, server);
                        // When cancelling, every folder is added, even an empty one. When setting,
                        // a folder with a size of 0 is left out.
                        if (isOfflineFileExist || (size != 0))
                            setOfflineItems.add(item);

                        if (!isOfflineFileExist) {
                            // An empty folder gets status 0 and is counted in
                            // mItemsWhichSubfolderIsEmpty. It is skipped without being stored in
                            // the database or the synced view.
                            if (size == 0) {
                                FileItem emptyForlderItem = SyncUtils.convertToNASFileItem(mContext, remotePath, server);
                                emptyForlderItem.setTransferStatus(0);
                                mIOnListItemListener.onListSubThumbnailChanged(emptyForlderItem);
                                mItemsWhichSubfolderIsEmpty++;
                                continue;
                            } else {
                                item.setTransferStatus(2);
                                SyncProcessHelper.getInstance(mContext).insertFileItemIntoDb(mContext, SelServer, item, TransferTaskParam.SyncType.OFFLINE_BROWSE, TypeCode.TYPE_SYNC_DOWNLOAD);
                                SyncProcessHelper.getInstance(mContext).insertFileItemToSyncedView(mContext, SelServer, item, TransferTaskParam.SyncType.OFFLINE_BROWSE);
                            }
                        }

                        for (String subItemPath : dirItemList) {
                            FileItem subItem = SyncUtils.convertToQCLFileItem(mContext, subItemPath, server);
                            setOfflineItems.add(subItem);
                            if (CommonResource.isFolderType(subItem.getType())) {
                                item.setTransferStatus(2);
                                SyncProcessHelper.getInstance(mContext).insertFileItemIntoDb(mContext, SelServer, subItem, TransferTaskParam.SyncType.OFFLINE_BROWSE, TypeCode.TYPE_SYNC_DOWNLOAD);
                                SyncProcessHelper.getInstance(mContext).insertFileItemToSyncedView(mContext, SelServer, subItem, TransferTaskParam.SyncType.OFFLINE_BROWSE);
                            }

                            String displayPath = SyncUtils.isStringNotEmpty(subItem.getDisplayPath()) ? subItem.getDisplayPath() : subItem.getTargetPath() + subItem.getName();
                            mQBU_ProgressDialog.setDialogMessage(mContext.getString(R.string.str_extract_full_path) + ":\n" + displayPath);
                        }
                    } else {
                        FileItem item = SyncUtils.convertToQCLFileItem(mContext, remotePath, server);
                        setOfflineItems.add(item);

                        String displayPath = SyncUtils.isStringNotEmpty(item.getDisplayPath()) ? item.getDisplayPath() : item.getTargetPath() + item.getName();
                        mQBU_ProgressDialog.setDialogMessage(mContext.getString(R.string.str_extract_full_path) + ":\n" + displayPath);
                    }
                }
            } catch (Throwable e) {
                dirItemList.clear();
                if (mQBU_ProgressDialog != null) {
                    mQBU_ProgressDialog.setDialogTerminated();
                }
                mQBU_ProgressDialog = null;
                if (pathList != null) {
                    pathList.clear();
                }
                return setOfflineItems;
            } finally {
                dirItemList.clear();
                if (mQBU_ProgressDialog != null) {
                    mQBU_ProgressDialog.setDialogTerminated();
                }
                mQBU_ProgressDialog = null;
                if (pathList != null) {
                    pathList.clear();
                }
            }
            return setOfflineItems;
        }

        @Override
        public void run() {
            super.run();
            TransferManager TM = TransferManager.getInstance();
            long runningDOWNLOAD = 0;
            long runningUPLOAD = 0;
            try {
                if (isFolder) {
                    items = prepareFolderListItem(SelServer, mRemotePathList);
                }
                int itemNum = items.size();
                int currentItemIndex = 0;
                int percent = 0;
                // The running task counts are read before the tasks are stopped. The finally block
                // restarts only the kinds that were running.
                if (isOfflineFileExist) {
                    mIsDoingCancelOfflineFiles = true;
                    runningDOWNLOAD = TM.getRunningTransferTask(TypeCode.TYPE_SYNC_DOWNLOAD);
                    runningUPLOAD = TM.getRunningTransferTask(TypeCode.TYPE_SYNC_UPLOAD);
                    //Stop all transfer task and folder sync
                    OfflineThreadPoolShutdown();
                    FolderSyncManager.getInstance(mContext).stopAllProcessQsyncLog();
                    TransferManager.getInstance().stopAllTask(TypeCode.TYPE_SYNC_DOWNLOAD);
                    TransferManager.getInstance().stopAllTask(TypeCode.TYPE_SYNC_UPLOAD);
                    if (mQBU_ProgressDialog == null) {
                        mQBU_ProgressDialog = new QBU_ProgressDialog(mContext);
                        mQBU_ProgressDialog.setDialogParam(mContext.getString(R.string.cancel_offline_file),
                                mContext.getString(R.string.str_preparing),
                                true, false, true,
                                5664788,
                                QsyncApplication.mAppContext.getString(R.string.synchronization),
                                90102,
                                android.R.drawable.ic_menu_close_clear_cancel, R.string.hide,
                                null, 0, null, 0, null, null);
                        mQBU_ProgressDialog.show();
                    }

                    if (mIOnListItemListener != null)
                        mIOnListItemListener.onRefreshFab(false);
                    try {
                        // The pause lasts 3 seconds after transfers are stopped and before any
                        // item is cancelled. An interrupt is only logged, but the loop below still
                        // ends because interrupt() sets cancel.
                        Thread.sleep(3000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else {

                    if (mItemsWhichSubfolderIsEmpty > 0) {
                        DebugLog.log("171116 - mItemsWhichSubfolderIsEmpty is:" + mItemsWhichSubfolderIsEmpty);
                    }

                    mIsDoingSetOfflineFiles = true;
                    // Items are visited from last to first, the same order as the processing loop
                    // below.
                    for (int i = itemNum - 1; i >= 0; i--) {
                        FileItem item = items.get(i);
                        String destFolderPath = CommonResource.getDownloadDestFolderPath(mContext, item.getTargetPath(), SelServer.getUniqueID(), true);
                        QCL_File destFile = new QCL_File(mContext, destFolderPath, item.getName());
                        // Items whose local copy is missing get status 4 before they are
                        // processed.
                        if (!destFile.exists())
                            item.setTransferStatus(4);

                        boolean isFileTypeFolder = CommonResource.isFolderType(item.getType());
                        String remotePath = item.getTargetPath() + item.getName();

                        if (isFileTypeFolder) {
                            SyncUtils.convertToNASFileItem(mContext, remotePath, SelServer);
                        } else {
                            // Only non-folders are registered as pre-download items, keyed by
                            // their NAS file hash code.
                            int key = SystemConfig.getNasFileHashCode(item);
                            SyncFileManager.getInstance(mContext).setPreDownloadItem(key);
                        }
                    }
                    mIOnListItemListener.onListRefreshListDataSet();
                }

                // The loop stops once interrupt() has set cancel. Items not yet reached are left
                // unprocessed.
                for (int i = itemNum - 1; i >= 0 && !cancel; i--) {
                    FileItem item = items.get(i);
                    boolean isFileTypeFolder = CommonResource.isFolderType(item.getType());
                    String remotePath = item.getTargetPath() + item.getName();
                    DebugLog.log("170531 - i:" + i + ", setOffline:" + isOfflineFileExist + ", remotePath:" + remotePath);
                    if (isOfflineFileExist) {
                        String displayPath = SyncUtils.isStringNotEmpty(item.getDisplayPath())
                                ? item.getDisplayPath() :
                                item.getTargetPath() + item.getName();
                        // Progress is taken before the counter is incremented, so the first item
                        // shows 0% and the last never reaches 100%. For example, with 4 items the
                        // steps are 0, 25, 50 and 75. When itemNum is 0 the loop body never runs,
                        // so there is no division by zero.
                        percent = (int) Math.round((double) currentItemIndex / itemNum * 100.0);
                        mQBU_ProgressDialog.setDialogProgress(percent);
                        mQBU_ProgressDialog.setDialogMessage(String.format(mContext.getString(R.string.canceling_offline_file), displayPath));
                        currentItemIndex++;
                    }
                    doOfflineBrowsing(isOfflineFileExist, "DoMultiOfflineThread", SelServer, item.getTargetPath(), item, false);
                }
            } finally {
                // This runs even when an exception escapes, so the in-progress flags are always
                // cleared and the dialog is closed.
                if (isOfflineFileExist) {
                    mIsDoingCancelOfflineFiles = false;
                    if (mQBU_ProgressDialog != null) {
                        mQBU_ProgressDialog.setDialogTerminated();
                        mQBU_ProgressDialog = null;
                    }
                    DebugLog.log("170531 - runningDOWNLOAD:" + runningDOWNLOAD + ", runningUPLOAD:" + runningUPLOAD);
                    if (runningDOWNLOAD > 0)
                        TM.startAllTask(TypeCode.TYPE_SYNC_DOWNLOAD);
                    if (runningUPLOAD > 0)
                        TM.startAllTask(TypeCode.TYPE_SYNC_UPLOAD);
                } else {
                    mIsDoingSetOfflineFiles = false;
                }
                if (mIOnListItemListener != null)
                    mIOnListItemListener.onRefreshFab(!isOfflineFileExist);
            }
            // The callback runs only if no exception left the try block. It receives the number of
            // empty folders that were skipped.
            if (completeCallback != null)
                completeCallback.onCompleted(mItemsWhichSubfolderIsEmpty);
        }

        private String getFileMd5(FileItem item, QCL_Server server) {
            String suffix = "";
            if (server != null)
                suffix = server.getNASUid() + server.getNasUserId();

            // The key is the server unique id, then the NAS uid and user id when a server is
            // given, then the target path and name, hashed with MD5.
            String checkString = item.getServerUniqueId() + suffix + item.getTargetPath() + item.getName();
            return QCL_MD5.getMD5(checkString.getBytes());
        }

        @Override
        public void interrupt() {
            super.interrupt();
            cancel = true;
        }

        /**
         * This reports the cancel flag set by interrupt(), not the thread's own interrupt status.
         */
        @Override
        public boolean isInterrupted() {
            DebugLog.log("170531 - isInterrupted, setOffline:" + isOfflineFileExist);
            return cancel;
        }
    }

    private class OnHandleDeleteRunnable implements Runnable {

        @Override
        public void run() {
            // The lock is held for the whole batch. The list is cleared in finally, so each queued
            // entry is handled at most once, even after a failure.
            synchronized (mOnHandleDeleteObj) {
                try {
                    HashSet<String> syncedFold = new HashSet<>();
                    for (qbox_get_sync_log.Data logData : mOnHandleDeleteList) {
                        String remotePath = logData.getFilepath();
                        if (!SyncUtils.isStringNotEmpty(remotePath)) {
                            DebugLog.log("OnHandleDeleteRunnable, remotePath is empty");
                            continue;
                        }

                        QCL_File remoteFile = new QCL_File(mContext, logData.getFileLocalPath());
                        // Only entries whose local file is really gone are marked as deleted.
                        if (remoteFile.exists()) {
                            DebugLog.log("OnHandleDeleteRunnable, remotePath still exist, path:" + logData.getFileLocalPath());
                            continue;
                        }

                        // For example, "/a/b/c.txt" gives the path "/a/b/" and the name "c.txt".
                        String filePath = FilenameUtils.getFullPath(logData.getFilepath());
                        String fileName = FilenameUtils.getName(logData.getFilepath());

                        OfflineFileInfoDatabaseManager.getInstance().markAsDeleted(mFolderSyncServer, logData.getNasUid(), logData.getNasUserId(),
                                filePath, fileName);
                        syncedFold.add(logData.getFileLocalPath());
                        FolderSyncManager.getInstance(mContext).insertEventLogToDb("onHandleDeleteEvent", logData, mFolderSyncServer);
                    }
                    // The rescan runs once after the loop. The set removes duplicate local paths.
                    mediaStoreRescan(syncedFold);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    mOnHandleDeleteList.clear();
                }
            }
        }
    }
}
