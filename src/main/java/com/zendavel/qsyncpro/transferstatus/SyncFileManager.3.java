package com.zendavel.qsyncpro.transferstatus;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.FileObserver;
import android.os.Handler;
import com.zendavel.qsyncpro.common.CommonResource;
import com.zendavel.qsyncpro.common.DynamicPermissionManager;
import com.zendavel.qsyncpro.common.SystemConfig;
import com.zendavel.qsyncpro.common.util.ThreadTimeOut;
import com.zendavel.qsyncpro.commonType.PairFolderInfo;
import com.zendavel.qsyncpro.database.OfflineFileInfoDatabaseManager;
import com.zendavel.qsyncpro.datastruct.FileItem;
import com.zendavel.qsyncpro.jsonTypeRef.qbox_get_sync_log;
import com.zendavel.qsyncpro.nasfilelist.FolderSyncManager;
import com.zendavel.qsyncpro.nasfilelist.FolderSyncPairManager;
import com.zendavel.qsyncpro.nasfilelist.TeamFolderManager;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_ServerController;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.sdcard.QCL_File;
import com.lanmetro.common.library.thread.QCL_EasyHandlerThread;
import com.lanmetro.debugtools.DebugLog;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import org.apache.commons.io.FilenameUtils;

/**
 * Tracks file observers at two levels. Each watched file has an entry keyed by its full path, and
 * all files in one directory share the observer keyed by that directory. Stopping the shared
 * observer therefore silences every file in the directory.
 */
public class SyncFileManager {

    private Context mContext = null;

    /**
     * Keyed by SyncUtils.formatPath(download dest path, name), the same key that StartMonitorFile
     * and both stop methods build.
     */
    private Hashtable<String, FileObserverItem> mObserverSet = new Hashtable<>();       //file level
    /**
     * Keyed by the download dest path alone. At most one observer exists per directory, and its
     * type is fixed by the first StartMonitorFile call for it.
     */
    private Hashtable<String, FileObserver> mObserverItemSet = new Hashtable<>();       //folder level

    /**
     * While true, StartMonitorFile returns before touching either map.
     */
    private boolean mObserverSetRemoving = false;
    /**
     * Read only by isNeedCheckFileChangeByManual. The API 23–24 branch is taken only when this is
     * non-empty.
     */
    private String mFolderSyncServer = null;

    private QCL_EasyHandlerThread mEasyHandlerThread = null;

    /**
     * One watched file. It holds the observer of its directory, so several items can point at the
     * same FileObserver.
     */
    private class FileObserverItem {
        FileItem mFileItem;
        FileObserver mSingleFileObserver;
        boolean isWatching = false;
        boolean isFolderSync = false;

        public FileObserverItem(FileObserver observer, FileItem fileItem, boolean isFolderSync){
            this.mSingleFileObserver =  observer;
            this.mFileItem = fileItem;
            // New items are always created as watching.
            this.isWatching = true;
            this.isFolderSync = isFolderSync;
        }

        public String getPathDir(){
            return mFileItem.getDownloadDestPath();
        }

        public String getPathFileName(){
            return mFileItem.getName();
        }

        public boolean isWatching(){
            return isWatching;
        }

        public void setWatching(boolean isWatching){
            this.isWatching = isWatching;
        }
    }

    /**
     * A forced call returns at once and compares nothing. Otherwise pathDir is compared with
     * remoteDir, and the results are turned into event log rows or delete and modify events.
     */
    public void doFolderSyncCheck(boolean bForced, final String szServerUniqueId, String pathDir, String remoteDir){
        if(bForced){
            return;
        }
        DetectFileChange.getInstance(mContext).doCompare(szServerUniqueId, DetectFileChange.CompareType.BY_TIME_AND_SIZE, pathDir, "/.sync", remoteDir, new DetectFileChange.IDetectFileChangeListener() {
            @Override
            public void onFileUpload(Set<String> fileSet, Hashtable<String, String> localFileSize, Hashtable<String, String> localFileModify) {
            }

            @Override
            public void onFileAdded(Set<String> fileSet, Hashtable<String, String> localFileSize, Hashtable<String, String> localFileModify) {
                // Sorting puts a folder ahead of its contents, because a prefix sorts first: "a/"
                // < "a/b.txt". Each folder's event row is then inserted before the rows of its
                // children.
                List<String> fileList = new ArrayList(fileSet);
                Collections.sort(fileList);
                ArrayList<qbox_get_sync_log.Data> listData = new ArrayList<>();
                for (String localfile : fileList) {
                    DebugLog.log("DetectFileChange, onFileAdded: " + localfile);

                    // Folders are told apart only by a trailing "/" in the path.
                    boolean isDir = (localfile.endsWith("/")) ? true : false;
                    String realRemoteDir = FolderSyncPairManager.getInstance(mContext).getFolderSyncRemoteDir(szServerUniqueId, localfile);

                    String remoteModTime = localFileModify.get(localfile);
                    // A missing or empty time becomes null, but a missing size becomes "". The two
                    // defaults differ.
                    remoteModTime = (SyncUtils.isStringNotEmpty(remoteModTime)) ? remoteModTime : null;
                    String remoteFileSize = localFileSize.get(localfile);
                    remoteFileSize = (SyncUtils.isStringNotEmpty(remoteFileSize)) ? remoteFileSize : "";

                    // 12: new folder event, 14: new file event
                    qbox_get_sync_log.Data data =  (isDir)? new qbox_get_sync_log.Data(isDir, 12, remoteModTime, remoteFileSize, "",
                            realRemoteDir, localfile, "", TransferTaskParam.SyncType.FOLDER_SYNC) :
                            new qbox_get_sync_log.Data(isDir, 14, remoteModTime, remoteFileSize, "",
                                    realRemoteDir, localfile, "", TransferTaskParam.SyncType.FOLDER_SYNC);
                    listData.add(data);
                }
                // All added entries go to the database in one call after the loop. An empty set
                // still makes the call, with an empty list.
                FolderSyncManager.getInstance(mContext).insertEventLogToDb("doFolderSyncCheck", listData,szServerUniqueId);

            }

            @Override
            public void onFileDeleted(Set<String> fileSet, Hashtable<String, String> localFileSize, Hashtable<String, String> localFileModify) {
                Iterator it = fileSet.iterator();
                while (it.hasNext()) {
                    String filename = (String) it.next();
                    if (getSkipFileFilter(filename)) {
                        continue;
                    }

                    //Check file still exist, do not notify file deleted
                    QCL_File testFile = new QCL_File(mContext, filename);
                    // A result of 1 means the file still exists, and -1 means it cannot be
                    // checked. Both skip the delete event, so only other results report a
                    // deletion.
                    int ret = testFile.existsAndPermission();
                    if(ret == 1){
                        DebugLog.log(String.format("File %s still exist, do not add to delete log - (%d)", filename, ret));
                        continue;
                    } else if(ret == -1){
                        DebugLog.log(String.format("File %s can't get permission, do not add to delete log - (%d)", filename, 1));
                        continue;
                    }
                    DebugLog.log("DetectFileChange, onFileDeleted: " + filename);
                    boolean isDir = SyncUtils.isDirectoryByPath(filename);
                    // This is the parent folder with its trailing separator, e.g. "/sd/a/b.txt" ->
                    // "/sd/a/".
                    String folderPath = FilenameUtils.getFullPath(filename);
                    onHandleDeleteEvent("doFolderSyncCheck", isDir ? 1 : 0, folderPath, filename);

                }
            }

            @Override
            public void onFileIdentical(Set<String> fileSet, Hashtable<String, String> localFiles_File_Size, Hashtable<String, String> localFiles_File_LastModify, Hashtable<String, String> remoteFiles_File_Size, Hashtable<String, String> remoteFiles_File_LastModify) {

            }

            @Override
            public void onFileModified(Set<String> fileSet, Hashtable<String, String> localFiles_File_Size, Hashtable<String, String> localFiles_File_LastModify, Hashtable<String, String> remoteFiles_File_LastModify) {
                QBW_ServerController serverController = new QBW_ServerController(mContext);
                // The server is looked up once per batch and shared by every file item built
                // below.
                QCL_Server mServerInfo= serverController.getMonitorServer(szServerUniqueId, TransferTaskParam.SyncType.FOLDER_SYNC.ordinal());

                Iterator it = fileSet.iterator();
                while (it.hasNext()) {
                    String filename = (String) it.next();
                    if (getSkipFileFilter(filename)) {
                        continue;
                    }

                    boolean isDir = SyncUtils.isDirectoryByPath(filename);
                    String realRemoteFile = FolderSyncPairManager.getInstance(mContext).getFolderSyncRemoteDir(szServerUniqueId, filename);
                    FileItem fileItem = SyncUtils.genBasicFileItem(true, mServerInfo, mContext, null, isDir, realRemoteFile, filename, "");

                    onHandleModifyEvent("onFileModified2", isDir, szServerUniqueId, fileItem, TransferTaskParam.SyncType.FOLDER_SYNC);
                }
            }
        });
    }

    /**
     * On API 23 and 24 with a folder sync server set, a check is needed if any external SD pair is
     * enabled. Otherwise it is needed only when an external SD path exists and a FileObserver on
     * it fails verification. An empty path means no external SD card, so no check.
     */
    public boolean isNeedCheckFileChangeByManual(){
        boolean needDetect = true;

        String serverUid = mFolderSyncServer;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1 &&
                SyncUtils.isStringNotEmpty(mFolderSyncServer)) {
            needDetect = FolderSyncPairManager.getInstance(mContext).isHavingEnabledExternalSDPath(serverUid);
        } else{
            String extSDPath = FolderSyncPairManager.getInstance(mContext).isHavingExternalSDPath(serverUid);
            needDetect = (!extSDPath.isEmpty() && (!(new VerifyFileObserver(mContext, extSDPath).verify())));
        }
        return needDetect;

    }

    public void updateDetectFileForFilterItem(final String server, final String targetFolder, long interval){
        // A negative interval means the 4000 ms default. Zero is kept and posts at once.
        if(interval < 0){
            interval = 4*1000;
        }
        // Nothing is scheduled unless a check is needed.
        if(isNeedCheckFileChangeByManual()){
            updateDetectFilePure(server, targetFolder, interval);
        }
    }

    public void updateDetectFilePure(final String server, final String targetFolder, long interval){
        final Handler handler = mEasyHandlerThread.useHandler();
        String sdPath = (targetFolder.contains("qtf://"))? TeamFolderManager.getTeamFolderDir(targetFolder) : targetFolder;
        UpdateDetectFileChangeRunnable detectRunnable = new UpdateDetectFileChangeRunnable(mContext, server, sdPath);
        handler.removeCallbacks(detectRunnable);
        DebugLog.log("DetectFileChange, update file list again from external sd");
        // The update runs on mEasyHandlerThread after interval milliseconds.
        handler.postDelayed(detectRunnable, interval);
    }

    // Compares the enabled external SD card pair folders with the database
    // and dispatches create, delete or modify events for the differences.
    public synchronized void checkFileChangeByManual() {
        // Any exception in these precondition checks ends the run without comparing.
        try{
            if(!isNeedCheckFileChangeByManual()){
                return;
            }
            if(!DynamicPermissionManager.getInstance().hasStoragePermission(mContext)) {
                DebugLog.log("[SYNC] - Does not has storage permission");
                return;
            }
            if(!checkFolderSyncFolderExist()){
                return;
            }
            TransferManager manager = TransferManager.getInstance();
            // A sync download or upload in progress skips the whole run. Nothing is queued, so a
            // later call has to start it again.
            if(manager.isTaskExecuting(TransferStatusDefineValue.TypeCode.TYPE_SYNC_DOWNLOAD)|| manager.isTaskExecuting(TransferStatusDefineValue.TypeCode.TYPE_SYNC_UPLOAD)) {
                DebugLog.log("[SYNC] - Exist a task is executing on Background task.");
                return;
            }

        } catch(Exception e){
            e.printStackTrace();
            return;
        }

        SharedPreferences layoutSettings = mContext.getSharedPreferences("qsync_preferences", 0);
        // The pair list and server lookups below use this id. It is "" when no folder sync server
        // has been stored.
        final String szServerUniqueId = layoutSettings.getString("folder_sync_server_uniqueid", "");

        DebugLog.log("[SYNC] - start checkFileChangeByManual");
        FolderSyncPairManager fsPairManager = FolderSyncPairManager.getInstance(mContext);
        List<PairFolderInfo> pfiList = fsPairManager.getPairFolderInfoList(szServerUniqueId);

        for(PairFolderInfo pfi: pfiList){
            if(!pfi.enabled){
                continue;
            }

            // Only pairs with an SD card UUID, meaning external SD pairs, are compared here.
            if(pfi.sdcardUUID == null){
                continue;
            }
            DetectFileChange.getInstance(mContext).doCompare(szServerUniqueId, DetectFileChange.CompareType.BY_TIME_AND_SIZE, pfi.localPath, "/.sync", pfi.remotePath, new DetectFileChange.IDetectFileChangeListener() {
                @Override
                public void onFileUpload(Set<String> fileSet, Hashtable<String, String> localFileSize, Hashtable<String, String> localFileModify) {
                }

                @Override
                public void onFileAdded(Set<String> fileSet, Hashtable<String, String> localFileSize, Hashtable<String, String> localFileModify) {
                    OfflineFileInfoDatabaseManager oifdm = OfflineFileInfoDatabaseManager.getInstance();
                    QBW_ServerController serverController = new QBW_ServerController(mContext);
                    QCL_Server mServerInfo= serverController.getMonitorServer(szServerUniqueId, TransferTaskParam.SyncType.FOLDER_SYNC.ordinal());
                    Iterator it = fileSet.iterator();
                    while (it.hasNext()) {
                        String filename = (String) it.next();
                        if(getSkipFileFilter(filename)){
                            continue;
                        }

                        DebugLog.log("checkFileChangeByManual, onFileAdded: " + filename);
                        boolean isDir = SyncUtils.isDirectoryByPath(filename);
                        String realRemoteFile = FolderSyncPairManager.getInstance(mContext).getFolderSyncRemoteDir(szServerUniqueId, filename);
                        String realRemoteDir = FilenameUtils.getFullPath(realRemoteFile);
                        String realRemoteName = FilenameUtils.getName(realRemoteFile);
                        // Files already in the offline file table, whether or not enabled, get no
                        // create event.
                        if (oifdm.queryFileExistIgnoreEnable(mServerInfo.getUniqueID(),mServerInfo.getNASUid(),mServerInfo.getNasUserId(),realRemoteDir,realRemoteName,TransferTaskParam.SyncType.FOLDER_SYNC.ordinal())){
                            DebugLog.log(String.format("180925 - File %s exist on DB, do not add to log - (%d)", filename, 2));
                            continue;
                        }
                        onHandleCreateEvent(isDir, szServerUniqueId, filename);
                    }
                }

                @Override
                public void onFileDeleted(Set<String> fileSet, Hashtable<String, String> localFileSize, Hashtable<String, String> localFileModify) {
                    QBW_ServerController serverController = new QBW_ServerController(mContext);
                    QCL_Server mServerInfo= serverController.getMonitorServer(szServerUniqueId, TransferTaskParam.SyncType.FOLDER_SYNC.ordinal());
                    // Without the server record no deletion in this batch is reported.
                    if(mServerInfo == null) {
                        DebugLog.log("can not get QCL_Server info");
                        return;
                    }

                    Iterator it = fileSet.iterator();
                    while (it.hasNext()) {
                        String filename = (String) it.next();
                        if (getSkipFileFilter(filename)) {
                            continue;
                        }

                        //Check file still exist, do not notify file deleted
                        QCL_File testFile = new QCL_File(mContext, filename);
                        int ret = testFile.existsAndPermission();
                        if (ret == 1){
                            DebugLog.log(String.format("File %s still exist, do not add to delete log - (%d)", filename, ret));
                            continue;
                        } else if(ret == -1){
                            DebugLog.log(String.format("File %s can't get permission, do not add to delete log - (%d)", filename, 1));
                            continue;
                        }
                        boolean isDir = SyncUtils.isDirectoryByPath(filename);
                        String realRemoteFile = FolderSyncPairManager.getInstance(mContext).getFolderSyncRemoteDir(szServerUniqueId, filename);
                        // A deleted folder passes its own path, and a file passes its parent
                        // folder.
                        String fullPath = (isDir) ? filename : FilenameUtils.getFullPath(filename);
                        String realRemoteDir = FilenameUtils.getFullPath(realRemoteFile);
                        String realRemoteName = FilenameUtils.getName(realRemoteFile);
                        if(SyncProcessHelper.getInstance(mContext).getOfflineFileInfo(realRemoteDir,realRemoteName,mServerInfo) == null){
                            SyncUtils.genBasicFileItem(mContext, null, isDir, realRemoteFile, filename, "");
                        }
                        DebugLog.log("checkFileChangeByManual onFileDeleted, onHandleDeleteEvent, path:"+fullPath);
                        onHandleDeleteEvent("checkFileChangeByManual", (isDir ? 1 : 0), fullPath, filename);
                    }
                }

                @Override
                public void onFileModified(Set<String> fileSet, Hashtable<String, String> localFileSize, Hashtable<String, String> localFileModify, Hashtable<String, String> localFileLastModify) {
                    QBW_ServerController serverController = new QBW_ServerController(mContext);
                    QCL_Server mServerInfo= serverController.getMonitorServer(szServerUniqueId, TransferTaskParam.SyncType.FOLDER_SYNC.ordinal());
                    Iterator it = fileSet.iterator();
                    while(it.hasNext()){
                        String filename = (String) it.next();
                        if(getSkipFileFilter(filename)){
                            continue;
                        }

                        DebugLog.log("checkFileChangeByManual, onFileModified: " + filename);
                        boolean isDir = SyncUtils.isDirectoryByPath(filename);
                        String realRemoteFile = FolderSyncPairManager.getInstance(mContext).getFolderSyncRemoteDir(szServerUniqueId, filename);
                        FileItem fileItem = SyncUtils.genBasicFileItem(true, mServerInfo , mContext, null, isDir, realRemoteFile, filename, "");
                        onHandleModifyEvent("onFileModified3", isDir, szServerUniqueId, fileItem, TransferTaskParam.SyncType.FOLDER_SYNC);

                    }
                }

                @Override
                public void onFileIdentical(Set<String> fileSet, Hashtable<String, String> localFiles_File_Size, Hashtable<String, String> localFiles_File_LastModify, Hashtable<String, String> remoteFiles_File_Size, Hashtable<String, String> remoteFiles_File_LastModify) {

                }
            });
        }


    }

    /**
     * Always true, so checkFileChangeByManual never stops at this check.
     */
    public synchronized boolean checkFolderSyncFolderExist(){
        return true;
    }

    /**
     * Registers fileItem for watching. A null item, a pending removal, missing storage permission
     * or a folder with observers disabled returns without changes. Exceptions are logged and
     * swallowed.
     */
    public synchronized void StartMonitorFile(FileItem fileItem, boolean isFolderSync){
        try{
            if(fileItem == null){
                DebugLog.log("@SyncFileManager:StartMonitorFile, fileItem is null");
                return;
            }
            if(mObserverSetRemoving){
                DebugLog.log("@SyncFileManager:StartMonitorFile, mObserverSetRemoving:" + mObserverSetRemoving);
                return;
            }
            if(!DynamicPermissionManager.getInstance().hasStoragePermission(mContext)) {
                DebugLog.log("[SYNC] - Does not has storage permission@StartMonitorFile");
                return;
            }
            String pathDir = fileItem.getDownloadDestPath();
            String pathFileName = fileItem.getName();
            String fullPath = SyncUtils.formatPath(pathDir, pathFileName);
            if(isDisableFileObserverByFolder(pathDir)){
                return;
            }
            // files in the offline folder are watched one by one
            if(pathDir.startsWith(SystemConfig.getOfflineFileDestPath(mContext))){
                isFolderSync = false;
            }
            DebugLog.log("SyncFileManager, message create [StartMonitorFile] 1. pathDir:" + pathDir + ", pathFileName:" + pathFileName);
            FileObserverItem observerItem = mObserverSet.get(fullPath);
            // An existing entry is restarted only if the file is still on disk, and no new entry
            // is made.
            if(observerItem != null){
                if(new QCL_File(mContext, fullPath).exists()){
                    FileObserverDoStartWatching(pathDir, observerItem.mSingleFileObserver);
                }
            } else {
                FileObserver observer = mObserverItemSet.get(pathDir);
                // The observer is made once per directory. A later call with a different
                // isFolderSync reuses whatever type was made first.
                if(observer == null){
                    QCL_File folder = new QCL_File(mContext, pathDir);
                    if(isFolderSync){
                        // The File constructor of FileObserver exists only from API 29, so older
                        // versions pass the path string.
                        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.P){
                            observer = new FolderChangeObserver(folder);
                        } else {
                            observer = new FolderChangeObserver(pathDir);
                        }
                    } else if(Build.VERSION.SDK_INT > Build.VERSION_CODES.P){
                        observer = new SingleFileObserver(folder);
                    } else {
                        observer = new SingleFileObserver(pathDir);
                    }
                    mObserverItemSet.put(pathDir, observer);
                }
                FileObserverDoStartWatching(pathDir, observer);
                DebugLog.log("SyncFileManager, startWatching, pathDir:" + pathDir + ", filename:" + pathFileName);
                // The entry is stored after watching starts, and it keeps the isFolderSync value
                // forced off for the offline folder.
                mObserverSet.put(fullPath, new FileObserverItem(observer, fileItem, isFolderSync));
            }
        } catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * For a folder-type item, every entry in the same directory is stopped, because they share one
     * observer. For a file item, only its entry is dropped when removeItem is set. The shared
     * observer keeps running for the other files in the directory.
     */
    public synchronized void StopMonitorFile(FileItem fileItem, boolean removeItem){
        if(fileItem == null){
            DebugLog.log("@SyncFileManager:StopMonitorFile, fileItem is null");
            return;
        }
        try{
            String pathDir = fileItem.getDownloadDestPath();
            String pathFileName = fileItem.getName();
            String fullPath = SyncUtils.formatPath(pathDir, pathFileName);
            ArrayList<FileObserverItem> stopList = new ArrayList<>();
            // Nothing is stopped or removed unless fileItem itself has an entry.
            if(mObserverSet.get(fullPath) != null){
                if(CommonResource.isFolderType(fileItem.getType())){
                    for(FileObserverItem observerItem : mObserverSet.values()){
                        if(pathDir.equals(observerItem.getPathDir())){
                            DebugLog.log("SyncFileManager, stopWatching - stopMonitorDir, pathDir:" + pathDir + ", filename:" + pathFileName);
                            stopList.add(observerItem);
                        }
                    }
                } else if(removeItem){
                    mObserverSet.remove(fullPath);
                }
            }
            for(FileObserverItem observerItem : stopList){
                FileObserverStopWatching(observerItem.mSingleFileObserver);
                if(removeItem){
                    mObserverSet.remove(SyncUtils.formatPath(observerItem.getPathDir(), observerItem.getPathFileName()));
                    // The directory observer is dropped too, so the next StartMonitorFile for this
                    // folder creates a fresh one.
                    mObserverItemSet.remove(pathDir);
                }
            }
            DebugLog.log("SyncFileManager, stopWatching - removeItem, pathDir:" + pathDir + ", filename:" + pathFileName);
        } catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Stops the observers for a folder but keeps both map entries. A later StartMonitorFile finds
     * the entry and restarts the same observer.
     */
    public synchronized void StopMonitorCurrentPath(FileItem fileItem){
        boolean isStopFileObserver = false;
        if(fileItem == null){
            DebugLog.log("@SyncFileManager:StopMonitorCurrentPath, fileItem is null");
            return;
        }
        try{
            String pathDir = fileItem.getDownloadDestPath();
            String pathFileName = fileItem.getName();
            String fullPath = SyncUtils.formatPath(pathDir, pathFileName);
            FileObserverItem observerItem = mObserverSet.get(fullPath);
            // File items stop nothing here. Stopping their shared observer would silence the other
            // files in the directory.
            if(observerItem != null && CommonResource.isFolderType(fileItem.getType())){
                FileObserverStopWatching(observerItem.mSingleFileObserver);
                isStopFileObserver = true;
            }
            FileObserver observer;
            if(fileItem.isFolderType() && (observer = mObserverItemSet.get(pathDir)) != null){
                FileObserverStopWatching(observer);
                isStopFileObserver = true;
            }
            DebugLog.log("SyncFileManager, stopWatching - removeItem, pathDir:" + pathDir + ", filename:" + pathFileName + ", isStopFileObserver:" + isStopFileObserver);
        } catch(Exception e){
            e.printStackTrace();
        }
    }

    // stopWatching may block, so it runs with a timeout of 1
    private void FileObserverStopWatching(final FileObserver fileObserver){
        try{
            // On timeout this only logs and returns. The stop call may still be running on its own
            // thread.
            ThreadTimeOut threadTimeOut = new ThreadTimeOut(new Callable<String>() {
                @Override
                public String call() throws Exception {
                    if(fileObserver != null){
                        FileObserverDoStopWatching(fileObserver);
                    }
                    return null;
                }
            }, 1);
            if(threadTimeOut.isTimeout()){
                DebugLog.log("180129 - FileObserverStopWatching timeout");
            }
        } catch(Exception e){
            DebugLog.log(e);
        }
    }

}
