package com.zendavel.qsyncpro.transferstatus;
import android.content.Context;
import android.os.FileObserver;
import com.zendavel.qsyncpro.common.CommonResource;
import com.zendavel.qsyncpro.commonType.EnumUtil;
import com.zendavel.qsyncpro.commonType.PairFolderInfo;
import com.zendavel.qsyncpro.datastruct.FileItem;
import com.zendavel.qsyncpro.nasfilelist.FolderSyncPairManager;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.common.library.sdcard.QCL_File;
import com.lanmetro.common.library.sdcard.QCL_StorageHelper;
import com.lanmetro.common.library.threadpool.QCL_ThreadPool;
import com.lanmetro.debugtools.DebugLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SyncFileManager {

    private QCL_ThreadPool mFileObserverThreadPool = null;
    private Context mContext = null;
    private QCL_ThreadPool mFolderSyncThreadPool = null;

    private String mFolderSyncServer = null;

    public interface OnSetFolderSync {
        void onStopFinish(String serverUniqueId, boolean isSuccess, boolean isResult);
    }

    /**
     * Pairs a FileObserver with the item it watches. A new item always starts as watching.
     */
    private class FileObserverItem {
        boolean isWatching = false;
        boolean isFolderSync = false;
        FileObserver mSingleFileObserver;
        FileItem mFileItem;

        public FileObserverItem(FileObserver singleFileObserver, FileItem item, boolean isFolderSync) {
            mSingleFileObserver = singleFileObserver;
            mFileItem = item;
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

    /**
     * Watches a folder and queues a FolderChangeObserverJobTask on the observer pool for each
     * relevant event.
     */
    private class FolderChangeObserver extends FileObserver {
        private static final int MOINTOR_MASK = 3014;
        private String mPathDir = null;
        private boolean isStartedWatch = false;

        public FolderChangeObserver(File file) {
            super(file, MOINTOR_MASK);
            // Directories are kept in formatted directory form and files as their raw path.
            // fullPath building depends on this.
            mPathDir = file.isDirectory() ? SyncUtils.formatDir(file.getPath()) : file.getPath();
        }

        @Deprecated
        public FolderChangeObserver(String pathDir) {
            super(pathDir, MOINTOR_MASK);
            mPathDir = pathDir;
        }

        @Override
        public void startWatching() {
            // A path that does not exist is never watched, and nothing records that the start was
            // skipped.
            if (!new QCL_File(mContext, mPathDir).exists()) {
                return;
            }
            // The flag keeps a second start from registering the watch twice.
            if (!isStartedWatch) {
                super.startWatching();
                isStartedWatch = true;
            }
        }

        @Override
        public void stopWatching() {
            // The flag is reset unconditionally so a later startWatching can register again.
            super.stopWatching();
            isStartedWatch = false;
        }

        @Override
        public void onEvent(int event, String fileName) {
            // Events that carry no relative name are ignored.
            if (fileName == null) {
                return;
            }
            try {
                DebugLog.log("SyncFileManager, event-3:" + event + ", pathDir:" + mPathDir + ", filename:" + fileName);
                // upper bits hold the event flags, lower bits the event type
                int eventFlags = ~0xffff & event;
                int eventType = event & 0xffff;
                // Any event bit above the low 16 marks the name as a directory, and that choice
                // decides how fullPath is formatted.
                boolean isDir = eventFlags > 0;
                String fullPath = SyncUtils.formatPath(isDir, SyncUtils.formatDir(mPathDir), fileName);
                // Skipped names also drop any pending NAS-side sync action for that path before
                // returning.
                if (getSkipFileFilter(fileName)) {
                    removeFormattedPathToSyncActionByNasSide(isDir, fullPath);
                    return;
                }
                QCL_File file = new QCL_File(mContext, fullPath);
                // Files whose name contains the storage helper's dummy prefix never produce sync
                // jobs.
                if (file.getName().contains(QCL_StorageHelper.DUMMY_PREFIX)) {
                    return;
                }
                // Apart from the four listed types, an event is dropped when its path is missing
                // or is neither a file nor a directory.
                if (eventType != 512 && eventType != 1024 && eventType != 64 && eventType != 128
                        && (!file.exists() || (!file.isDirectory() && !file.isFile()))) {
                    DebugLog.log("SyncFileManager, file not exist, event:" + eventType + ", pathDir:" + mPathDir
                            + ", filename:" + fileName);
                    return;
                }
                DebugLog.log("SyncFileManager, event-1:" + eventType + ", pathDir:" + mPathDir + ", filename:" + fileName);
                FolderChangeObserverJobTask task = new FolderChangeObserverJobTask(eventType, fileName, mPathDir, eventFlags);
                // The pool is created lazily, right before each submit.
                CreateFileObserverThreadPool();
                // The job id hashes event type, path and flags concatenated as text, so 256,
                // "/sdcard/a/" and 0 give "256/sdcard/a/0". A repeat of the same event on the same
                // path gets the same id.
                mFileObserverThreadPool.SubmitJob((eventType + fullPath + eventFlags).hashCode(), 0, task);
            } catch (Exception e) {
                DebugLog.log(e);
            }
        }

        @Deprecated
        private void onRescan(int event, String fileName) {
            if (getSkipFileFilter(fileName)) {
                return;
            }
            int eventFlags = ~0xffff & event;
            int eventType = event & 0xffff;
            String fullPath = SyncUtils.formatPath(eventFlags > 0, mPathDir, fileName);
            String dirPath;
            if (eventFlags > 0) {
                dirPath = fullPath;
            } else {
                dirPath = SyncUtils.getDirFromPath(fullPath);
            }
            QCL_File file = new QCL_File(mContext, fullPath);
            if (eventType == 256) {
                FileItem item = FileItem.valueOf(file);
                if (item == null) {
                    return;
                }
                item.setDownloadDestPath(dirPath);
                if (eventFlags > 0) {
                    item.setType(CommonResource.FOLDER_TYPE);
                    // An empty name makes the item stand for the directory itself, with dirPath as
                    // its location.
                    item.setName("");
                    StartMonitorFile(item, true);
                    if (file.isDirectory()) {
                        File[] subFiles = file.listFiles();
                        if (subFiles != null) {
                            for (File subFile : subFiles) {
                                String subPath;
                                if (subFile.isDirectory()) {
                                    subPath = SyncUtils.getParentFolderDir(subFile.getPath());
                                } else {
                                    subPath = SyncUtils.getDirFromPath(subFile.getPath());
                                }
                                if (subFile.isDirectory()) {
                                    // Subfolders are rescanned recursively with a directory flag
                                    // set, so recursion depth follows the folder tree depth.
                                    onRescan(536805632, subPath);
                                    DebugLog.log("create subPath folder:" + subPath);
                                } else {
                                    onRescan(256, subPath);
                                    DebugLog.log("create subPath file:" + subPath);
                                }
                            }
                        }
                    }
                    // The item is tagged with the current folder-sync server and the remote dir
                    // paired with dirPath before the create is handled.
                    FileObserverItem observerItem = new FileObserverItem(null, item, true);
                    String remoteDir = FolderSyncPairManager.getInstance(mContext)
                            .getFolderSyncRemoteDir(mFolderSyncServer, dirPath);
                    observerItem.mFileItem.setServerUniqueId(mFolderSyncServer);
                    observerItem.mFileItem.setTargetPath(remoteDir);
                    onHandleCreateEvent(true, mFolderSyncServer, observerItem.mFileItem.getPath());
                } else {
                    item.setName(file.getName());
                    item.setSize(String.valueOf(file.length()));
                    item.setLocalLastModifyTime(String.valueOf(file.lastModified()));
                    StartMonitorFile(item, true);
                    FileObserverItem observerItem = new FileObserverItem(null, item, true);
                    String remoteDir = FolderSyncPairManager.getInstance(mContext)
                            .getFolderSyncRemoteDir(mFolderSyncServer, dirPath);
                    observerItem.mFileItem.setServerUniqueId(mFolderSyncServer);
                    observerItem.mFileItem.setTargetPath(remoteDir);
                    onHandleCreateEvent(false, mFolderSyncServer, observerItem.mFileItem.getPath());
                }
            }
        }
    }

    /**
     * Watches with its own mask and queues a SingleFileObserverJobTask for each relevant event.
     */
    private class SingleFileObserver extends FileObserver {
        private static final int MOINTOR_MASK = 646;
        private String mPathDir = null;
        private boolean isStartedWatch = false;

        public SingleFileObserver(File file) {
            super(file, MOINTOR_MASK);
            mPathDir = file.isDirectory() ? SyncUtils.formatDir(file.getPath()) : file.getPath();
        }

        @Deprecated
        public SingleFileObserver(String pathDir) {
            super(pathDir, MOINTOR_MASK);
            mPathDir = pathDir;
        }

        @Override
        public void startWatching() {
            if (!new QCL_File(mContext, mPathDir).exists()) {
                return;
            }
            if (!isStartedWatch) {
                super.startWatching();
                isStartedWatch = true;
            }
        }

        @Override
        public void stopWatching() {
            super.stopWatching();
            isStartedWatch = false;
        }

        @Override
        public void onEvent(int event, String fileName) {
            if (fileName == null) {
                return;
            }
            if (getSkipFileFilter(fileName)) {
                return;
            }
            // upper bits hold the event flags, lower bits the event type
            int eventFlags = ~0xffff & event;
            int eventType = event & 0xffff;
            String fullPath = SyncUtils.formatPath(eventFlags > 0, SyncUtils.formatDir(mPathDir), fileName);
            // Unlike the folder observer, only these two types bypass the existence check, and
            // there is no file-or-directory test.
            if (eventType != 512 && eventType != 1024 && !new QCL_File(mContext, fullPath).exists()) {
                DebugLog.log("SyncFileManager, file not exist, event:" + eventType + ", pathDir:" + mPathDir + ", filename:"
                        + fileName);
                return;
            }
            SingleFileObserverJobTask task = new SingleFileObserverJobTask(eventType, fileName, mPathDir, eventFlags);
            CreateFileObserverThreadPool();
            mFileObserverThreadPool.SubmitJob((eventType + fullPath + eventFlags).hashCode(), 0, task);
        }
    }

    /**
     * Runs one folder-sync operation of the type set through setParam for one server.
     */
    private class FolderSyncTask extends QCL_ThreadPool.QCL_Job {
        /**
         * Task types passed as taskType to setParam.
         */
        public static final int FOLDER_SYNC_START = 1;
        public static final int FOLDER_SYNC_STOP = 2;
        public static final int FOLDER_SYNC_AGAIN = 3;
        public static final int FOLDER_SYNC_MIGRATE = 4;
        private int mTaskType;
        private String mServerUniqueId = null;
        private ArrayList<String> mLocalDirList = new ArrayList<String>();
        private ArrayList<String> mRemoteDirList = new ArrayList<String>();
        private ArrayList<String> mRemoteRootDirList = new ArrayList<String>();
        private ArrayList<EnumUtil.SyncMethod> mSyncMethodList = new ArrayList<EnumUtil.SyncMethod>();
        private ArrayList<Boolean> mSyncEnabledList = new ArrayList<Boolean>();
        private ArrayList<Long> mQsyncLogMaxLogIdList = new ArrayList<Long>();
        private OnSetFolderSync mOnSetFolderSync = null;
        private boolean mIsDeleteAllFolderSyncFlag = false;
        private boolean mIsDeleteServer = false;
        private boolean mTest = false;
        private boolean mIsHideDialog = false;
        private boolean mIsEndTask = false;

        private QBW_CommandResultController commandResult = new QBW_CommandResultController();

        public FolderSyncTask() {}

        @Override
        public void interrupt(boolean needCancel) {
            super.interrupt(needCancel);
            if(needCancel){
                commandResult.cancel();
            }
        }

        public ArrayList<String> getRemoteDirList() {
            return mRemoteDirList;
        }

        /**
         * Local dirs with no pair info are skipped, so each list holds only paired folders and the
         * lists share indexes.
         */
        public void setParam(int taskType, String serverUniqueId, boolean isEndTask, OnSetFolderSync onSetFolderSync, String... localDirs) {
            mTaskType = taskType;
            mServerUniqueId = serverUniqueId;
            mIsEndTask = isEndTask;
            mLocalDirList.clear();
            mRemoteDirList.clear();
            mSyncMethodList.clear();
            mSyncEnabledList.clear();
            for (String localDir : localDirs) {
                PairFolderInfo pairFolderInfo = FolderSyncPairManager.getInstance(mContext).getPairFolderInfo(mServerUniqueId, localDir);
                if (pairFolderInfo != null) {
                    mLocalDirList.add(pairFolderInfo.localPath);
                    mRemoteDirList.add(pairFolderInfo.remotePath);
                    mRemoteRootDirList = mRemoteDirList;
                    mSyncMethodList.add(pairFolderInfo.syncMethod);
                    boolean syncEnabled = pairFolderInfo.enabled;

                    // For a team folder, the enabled state comes from the "/home/.Qsync/" pair
                    // when that pair exists. Otherwise the folder's own flag stands.
                    if (pairFolderInfo.isTeamFolder) {
                        PairFolderInfo qsyncPairFolderInfo = FolderSyncPairManager.getInstance(mContext).searchPairFolderInfo(mServerUniqueId, "/home/.Qsync/");
                        if (qsyncPairFolderInfo != null) {
                            syncEnabled = qsyncPairFolderInfo.enabled;
                        }
                    }
                    mSyncEnabledList.add(syncEnabled);
                    // A permission check is made per paired local path.
                    QCL_File localPathFile = new QCL_File(mContext, pairFolderInfo.localPath);
                    SyncFileManager.access$2876(SyncFileManager.this, localPathFile.shouldGetPermission() ? 1 : 0);
                }
            }
            mOnSetFolderSync = onSetFolderSync;
        }
        /**
         * mLocalDirList and mRemoteDirList get one entry per remoteDir. The method and enabled
         * lists grow only when remoteRootDirsPath is non-null and a pair is found for the matching
         * root. remoteRootDirsPath is read by the same index as remoteDirs, so it needs at least
         * as many entries.
         */
        public void setParam(int taskType, String serverUniqueId, boolean isEndTask, OnSetFolderSync onSetFolderSync, boolean hideDialog, List<Long> logIds, List<String> remoteRootDirsPath, String... remoteDirs) {
            mTaskType = taskType;
            mServerUniqueId = serverUniqueId;
            mIsEndTask = isEndTask;
            mIsHideDialog = hideDialog;
            mLocalDirList.clear();
            mRemoteDirList.clear();
            mSyncMethodList.clear();
            mSyncEnabledList.clear();
            int i = 0;
            for (String remoteDir : remoteDirs) {
                String localDir = FolderSyncPairManager.getInstance(mContext).getFolderSyncLocalDir(mServerUniqueId, remoteDir);
                mLocalDirList.add(localDir);
                mRemoteDirList.add(remoteDir);
                if(remoteRootDirsPath != null){
                    PairFolderInfo pairFolderInfo = FolderSyncPairManager.getInstance(mContext).searchPairFolderInfo(mServerUniqueId, remoteRootDirsPath.get(i));
                    if(pairFolderInfo == null){
                        continue;
                    }
                    mRemoteRootDirList.add(pairFolderInfo.remotePath);
                    mSyncMethodList.add(pairFolderInfo.syncMethod);
                    boolean syncEnabled = pairFolderInfo.enabled;

                    if (pairFolderInfo.isTeamFolder) {
                        PairFolderInfo qsyncPairFolderInfo = FolderSyncPairManager.getInstance(mContext).searchPairFolderInfo(mServerUniqueId, "/home/.Qsync/");
                        if (qsyncPairFolderInfo != null) {
                            syncEnabled = qsyncPairFolderInfo.enabled;
                        }
                    }
                    mSyncEnabledList.add(syncEnabled);
                }
                if(logIds != null && logIds.size() > 0) {
                    mQsyncLogMaxLogIdList.addAll(logIds);
                }
                QCL_File localPathFile = new QCL_File(mContext, localDir);
                SyncFileManager.access$2876(SyncFileManager.this, localPathFile.shouldGetPermission() ? 1 : 0);
                ++i;
            }
            mOnSetFolderSync = onSetFolderSync;
        }

        public void setDeleteAllFolderSyncFlag(boolean isDelete) {
            mIsDeleteAllFolderSyncFlag = isDelete;
        }

        public void setDeleteServer(boolean isDelete) {
            mIsDeleteServer = isDelete;
        }

        /**
         * This is true when nothing is executing, or when exactly one job is executing and this
         * task's command was not cancelled. Executing size 1 and not cancelled gives true; size 2
         * gives false. With no pool it is always false.
         */
        private boolean getIsEndTask() {
            boolean isEndTask = false;
            if (mFolderSyncThreadPool != null) {
                int executingSize = mFolderSyncThreadPool.getExecutingSize();
                if (executingSize == 0 || (executingSize == 1 && !commandResult.isCancelled())) {
                    isEndTask = true;
                }
                DebugLog.log("180930 - executing size:" + executingSize + ", isEndTask:" + isEndTask);
            }
            return isEndTask;
        }
    }
}
