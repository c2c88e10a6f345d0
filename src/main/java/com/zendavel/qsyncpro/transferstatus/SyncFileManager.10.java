package com.zendavel.qsyncpro.transferstatus;

import android.content.Context;

import com.zendavel.qsyncpro.common.CommonResource;
import com.zendavel.qsyncpro.commonType.PairFolderInfo;
import com.zendavel.qsyncpro.controller.ListController;
import com.zendavel.qsyncpro.database.BlackListDatabaseManager;
import com.zendavel.qsyncpro.datastruct.FileItem;
import com.zendavel.qsyncpro.jsonTypeRef.qbox_get_sync_log;
import com.zendavel.qsyncpro.nasfilelist.FilterDirManager;
import com.zendavel.qsyncpro.nasfilelist.FolderSyncManager;
import com.zendavel.qsyncpro.nasfilelist.FolderSyncPairManager;
import com.zendavel.qsyncpro.nasfilelist.TeamFolderManager;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.common.library.sdcard.QCL_File;
import com.lanmetro.common.library.threadpool.QCL_ThreadPool;
import com.lanmetro.debugtools.DebugLog;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Hashtable;
import java.util.List;

public class SyncFileManager {
    private Context mContext = null;
    private QCL_ThreadPool mFolderSyncThreadPool = null;
    private QCL_ThreadPool mFolderSyncStopThreadPool = null;
    private String mFolderSyncServer = null;
    private Hashtable<String, TransferStatusDefineValue.ActionTodo> mSyncActionByNasSide = new Hashtable<>();
    private OnSetFolderSync mISetStartFolderSync = null;

    public interface OnSetFolderSync
    {
        void onStopFinish(String uniqueId, boolean isDeleteAllFolderSyncFlag, boolean isDeleteServer);
    }

    /**
     * Queues one start job (code 1) per remote dir, keyed by the dir name so a dir that already
     * has a job is not queued twice. The end flag follows the position in remoteDirList, not what
     * was submitted, so if the last entry is already queued, no job from this call carries it.
     */
    public final void StartFolderSync(String uniqueId, boolean isFirstRun, List<String> remoteDirList)
    {
        if (uniqueId == null || uniqueId.isEmpty()) {
            DebugLog.log("Error folder sync server unique id!!");
            return;
        }

        // Pair folder info is loaded before anything reads it, including the team folder and
        // blacklist lookups below.
        FolderSyncPairManager.getInstance(mContext).initPairFolderInfo();

        mFolderSyncServer = uniqueId;

        // Clears the per-path actions left from the previous run before new jobs can add any.
        if (mSyncActionByNasSide != null)
            mSyncActionByNasSide.clear();

        /**
         * Media Content Observer
         * */
        StartMediaContentObserver(uniqueId);

        // A pool that was shut down cannot take jobs, so it is replaced rather than reused. The
        // same check comes before each submit loop in this class.
        if (mFolderSyncThreadPool == null || mFolderSyncThreadPool.isShutdown()) {
            mFolderSyncThreadPool = new QCL_ThreadPool("FolderSyncThreadPool", true);
        }

        for (int i=0;i<remoteDirList.size();i++)
        {
            String remoteDir = remoteDirList.get(i);
            String[] dirList;
            boolean isEndTask = false;

            if (!mFolderSyncThreadPool.hasThreadByName(remoteDir))
            {
                FolderSyncTask folderSyncTask = new FolderSyncTask();
                // The Qsync home root runs as one job together with the accepted team folders. A
                // team folder is added only when its enable pref is 1 and its root is not
                // blacklisted.
                if(remoteDir.equals("/home/.Qsync/")){
                    ArrayList<String> remoteDirArray = new ArrayList<String>();
                    remoteDirArray.add(remoteDir);
                    Collection<String> acceptedTeamFolderRemotePathList = TeamFolderManager.getInstance().getAcceptTeamFolderQtfSetPref(mContext,
                        mFolderSyncServer);
                    for(String teamFolderRemotePath: acceptedTeamFolderRemotePathList){
                        int isTeamRootSyncOn = TeamFolderManager.getInstance().getAcceptTeamFolderEnablePref(mContext, mFolderSyncServer, true, teamFolderRemotePath);
                        boolean isTeamFolderRootPathInBlackList =FilterDirManager.getInstance(mContext).isPathInBlackList(mFolderSyncServer, teamFolderRemotePath, true);
                        if (!isTeamFolderRootPathInBlackList && isTeamRootSyncOn == 1  && !isTeamFolderRootPathInBlackList){
                            remoteDirArray.add(teamFolderRemotePath);
                        }
                    }
                    dirList = remoteDirArray.toArray(new String[]{});
                    isEndTask = (i==(remoteDirList.size()-1));
                    folderSyncTask.setParam(1, mFolderSyncServer, isEndTask, mISetStartFolderSync, dirList);
                }else {
                    isEndTask = (i==(remoteDirList.size()-1));
                    folderSyncTask.setParam(1, mFolderSyncServer, isEndTask, mISetStartFolderSync, remoteDir);
                }
                mFolderSyncThreadPool.SubmitJob(remoteDir, 1, folderSyncTask);

                DebugLog.log("[SYNC] - StartFolderSync, uid:" + uniqueId + ", isFirstRun:"+isFirstRun+", remoteDir:" + remoteDir);

            }else
            {
                DebugLog.log("[SYNC] - StartFolderSync, thread pool has in queue, remoteDir:" + remoteDirList);
            }
        }
    }

    /**
     * Stops every paired remote folder of the server. The same list serves as both the update list
     * and the dir list.
     */
    public final boolean StopAllFolderSync(String uniqueId, OnSetFolderSync iSetStartFolderSync, boolean isDeleteAllFolderSyncFlag)
    {
        ArrayList<String> remoteFolderPathList = FolderSyncPairManager.getInstance(mContext).getPairFolderRemoteList(uniqueId);
        return StopFolderSync(uniqueId, iSetStartFolderSync, isDeleteAllFolderSyncFlag, true, remoteFolderPathList, remoteFolderPathList.toArray(new String[]{}));
    }

    /**
     * Returns false only for a null dirList. Stop jobs use code 2 and run on a separate pool, so a
     * stop is never queued behind the start job it cancels.
     */
    public final boolean StopFolderSync(String uniqueId, OnSetFolderSync iSetStartFolderSync, boolean isDeleteAllFolderSyncFlag, boolean isDeleteServer, ArrayList<String> needToUpdateList, String... dirList)
    {
        if (dirList == null)
            return false;

        if (mFolderSyncStopThreadPool == null ||mFolderSyncStopThreadPool.isShutdown())
        {
            mFolderSyncStopThreadPool = new QCL_ThreadPool("FolderSyncThreadPool.Stop", true);
        }

        /**
         * shutdown first and check thread pool status after submit the task
         * */
        for (String remoteDir : dirList)
        {
            if (!mFolderSyncStopThreadPool.hasThreadByName(remoteDir))
            {
                if (mFolderSyncThreadPool != null)
                    mFolderSyncThreadPool.shutdownNowByName(remoteDir);
            }
        }

        for (int i=0; i<dirList.length; i++)
        {
            String remoteDir = dirList[i];

            if (!mFolderSyncStopThreadPool.hasThreadByName(remoteDir))
            {
                // Only dirs with stored pair info get a stop job. The end flag is still set by
                // index, so if the last dir has no pair info, no job carries it.
                PairFolderInfo pairFolderInfo =  FolderSyncPairManager.getInstance(mContext).searchPairFolderInfo(uniqueId, remoteDir);
                if(pairFolderInfo != null) {
                    DebugLog.log("[SYNC] - StopFolderSync, uid:" + uniqueId + ", isDFlag:" + isDeleteAllFolderSyncFlag + ", isDServer:" + isDeleteServer + ", remoteDir:" + remoteDir);

                    // Unlike start, stopping the Qsync root covers every accepted team folder,
                    // whether it is enabled or blacklisted or not.
                    if(remoteDir.equals("/home/.Qsync/")){
                        ArrayList<String> remoteDirArray = new ArrayList<String>();
                        remoteDirArray.add(remoteDir);
                        Collection<String> acceptedTeamFolderRemotePathList = TeamFolderManager.getInstance().getAcceptTeamFolderQtfSetPref(mContext, uniqueId);
                        for(String teamFolderRemotePath: acceptedTeamFolderRemotePathList){
                            remoteDirArray.add(teamFolderRemotePath);
                        }

                        FolderSyncTask folderSyncTask = new FolderSyncTask();
                        folderSyncTask.setParam(2, uniqueId, (i == (dirList.length - 1)), iSetStartFolderSync, remoteDirArray.toArray(new String[]{}));
                        folderSyncTask.setDeleteAllFolderSyncFlag(isDeleteAllFolderSyncFlag);
                        folderSyncTask.setDeleteServer(isDeleteServer);
                        mFolderSyncStopThreadPool.SubmitJob(remoteDir, 2, folderSyncTask);
                    }else {
                        FolderSyncTask folderSyncTask = new FolderSyncTask();
                        folderSyncTask.setParam(2, uniqueId, (i == (dirList.length - 1)), iSetStartFolderSync, remoteDir);
                        folderSyncTask.setDeleteAllFolderSyncFlag(isDeleteAllFolderSyncFlag);
                        folderSyncTask.setDeleteServer(isDeleteServer);
                        mFolderSyncStopThreadPool.SubmitJob(remoteDir, 2, folderSyncTask);
                    }
                }
            }
        }

        return true;
    }

    /**
     * Rescans without cancelling jobs that are already running for these dirs.
     */
    public final void ReScanFolderSync(boolean hideWarningMessage, OnSetFolderSync iSetStartFolderSync, List<Long> pairFolderIdList, List<String> rescanRootDirList, List<String> rescanRemoteDirList)
    {
        if (rescanRemoteDirList == null) return;

        ReScanFolderSync(hideWarningMessage, false, iSetStartFolderSync, pairFolderIdList, rescanRootDirList, rescanRemoteDirList.toArray(new String[]{}));
    }

    public final void ReScanFolderSync(boolean hideWarningMessage, boolean deleteExistingSyncTask, OnSetFolderSync iSetStartFolderSync, List<Long> pairFolderIdList, List<String> rescanRootDirList, List<String> rescanRemoteDirList)
    {
        if (rescanRemoteDirList == null) return;

        ReScanFolderSync(hideWarningMessage, deleteExistingSyncTask, iSetStartFolderSync, pairFolderIdList, rescanRootDirList, rescanRemoteDirList.toArray(new String[]{}));
    }

    /**
     *  @param deleteExistingSyncTask if deleteExistingSyncTask set to true
     *                                then shutdownNow the previous sync task
     * */
    private final void ReScanFolderSync(boolean hideWarningMessage, boolean deleteExistingSyncTask, OnSetFolderSync iSetStartFolderSync, List<Long> pairFolderIdList, List<String> rescanRootDirList, String... rescanRemoteDirList)
    {
        if (rescanRemoteDirList == null || rescanRootDirList == null)
        {
            DebugLog.log("Null list, dirList:" + rescanRemoteDirList + ", rootDirList:"+rescanRootDirList);
            return;
        }

        if (rescanRemoteDirList.length != rescanRootDirList.size())
        {
            DebugLog.log("Different list size, dirList:" + rescanRemoteDirList.length + ", rootDirList:" + rescanRootDirList.size());
            return;
        }

        // The server id comes from preferences, not mFolderSyncServer. The default is empty when
        // nothing is stored.
        String uid = mContext.getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE).getString("folder_sync_server_uniqueid", "");

        // Cancellation runs before the pool check and the hasThreadByName check below, so those
        // checks see the pool after the shutdown.
        if (deleteExistingSyncTask && mFolderSyncThreadPool != null)
        {
            for (int i=0; i<rescanRemoteDirList.length; i++)
            {
                String remoteDir = rescanRemoteDirList[i];

                DebugLog.log("shutdownNowByName, remoteDir:" + remoteDir + ", result:" + mFolderSyncThreadPool.shutdownNowByName(remoteDir));
            }
        }

        if (mFolderSyncThreadPool == null || mFolderSyncThreadPool.isShutdown())
        {
            mFolderSyncThreadPool = new QCL_ThreadPool("FolderSyncThreadPool", true);
        }

        for (int i=0; i<rescanRemoteDirList.length; i++)
        {
            String remoteDir = rescanRemoteDirList[i];

            if (!mFolderSyncThreadPool.hasThreadByName(remoteDir))
            {
                boolean isEndTask = (i == (rescanRemoteDirList.length - 1));

                FolderSyncTask folderSyncTask = new FolderSyncTask();

                String localDir = rescanRootDirList.get(i);

                List<Long> folderIDList = null;

                if (pairFolderIdList != null)
                {
                    Long folderId  = pairFolderIdList.get(i);

                    folderIDList = Arrays.asList(folderId);
                }

                // Rescan jobs use code 3. Each job gets a single local root and at most a single
                // pair folder id.
                folderSyncTask.setParam(3, uid, isEndTask, iSetStartFolderSync, hideWarningMessage, folderIDList, Arrays.asList(localDir), remoteDir);

                mFolderSyncThreadPool.SubmitJob(remoteDir, 3, folderSyncTask);

                DebugLog.log("[SYNC] - ReScanFolderSync, remoteDir:" + remoteDir);
            }else
            {
                DebugLog.log("[SYNC] - ReScanFolderSync, thread pool has in queue, remoteDir:" + remoteDir);
            }
        }
    }

    public final void PauseFolderSync(OnSetFolderSync iSetStartFolderSync, List<String> pairFolderList) {
        if (pairFolderList == null)
            return;

        PauseFolderSync(iSetStartFolderSync, pairFolderList.toArray(new String[]{}));
    }

    /**
     * The callback in finally always fires, with both flags false. This holds even when dirList is
     * null and the loop throws, because the exception is only logged.
     */
    public final void PauseFolderSync(OnSetFolderSync iSetStartFolderSync, String... dirList)
    {
        String uniqueId = mContext.getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE).getString("folder_sync_server_uniqueid", "");
        try
        {
            if (mFolderSyncThreadPool == null || mFolderSyncThreadPool.isShutdown())
            {
                mFolderSyncThreadPool = new QCL_ThreadPool("FolderSyncThreadPool", true);
            }

            ArrayList<String> needToUpdateList = new ArrayList<String>();
            for (String remoteDir : dirList)
            {
                mFolderSyncThreadPool.shutdownNowByName(remoteDir);
                needToUpdateList.add(remoteDir);
                DebugLog.log("180801 - PauseFolderSync, folder:" + remoteDir);
            }

            // Pausing the thread jobs does not stop transfers already queued, so both download and
            // upload tasks for these dirs are paused as well.
            TransferManager.getInstance().pauseTask(TransferStatusDefineValue.TypeCode.TYPE_SYNC_DOWNLOAD, 113, needToUpdateList);
            TransferManager.getInstance().pauseTask(TransferStatusDefineValue.TypeCode.TYPE_SYNC_UPLOAD, 113, needToUpdateList);
        }catch (Exception e)
        {
            DebugLog.log(e);
        }finally {
            if (iSetStartFolderSync != null)
                iSetStartFolderSync.onStopFinish(uniqueId, false, false);
        }
    }

    /**
     * Pair info and the blacklist are migrated before the pair list is read. The list is still
     * read under the source server id.
     */
    public final void MigrateFolderSync(QCL_Session session, QCL_Server fromServer, QCL_Server toServer, OnSetFolderSync iSetStartFolderSync, ArrayList<Long> pairFolderIDList)
    {
        ArrayList<String> rootDirList = new ArrayList<String>();
        ArrayList<String> remoteDirList = new ArrayList<String>();

        String uid = fromServer.getUniqueID();
        String toUid = toServer.getUniqueID();

        FolderSyncPairManager.getInstance(mContext).MigratePairFolderInfo(session, uid, toUid, toServer);
        BlackListDatabaseManager.getInstance().migrateBlackList(uid, toUid);

        List<PairFolderInfo> pairFolderInfoList = FolderSyncPairManager.getInstance(mContext).getPairFolderInfoList(uid);

        for (PairFolderInfo item : pairFolderInfoList)
        {
            // Team folders are not migrated. pairFolderIDList is later indexed by position in this
            // filtered list, not in the full pair list.
            if(item.isTeamFolder)
                continue;

            String localPath = SyncUtils.getRootFolder(item.remotePath);

            rootDirList.add(localPath);
            remoteDirList.add(item.remotePath);
        }

        MigrateFolderSync(toServer, iSetStartFolderSync, pairFolderIDList, rootDirList, remoteDirList.toArray(new String[]{}));
    }

    private final void MigrateFolderSync(QCL_Server toServer, OnSetFolderSync iSetStartFolderSync, ArrayList<Long> pairFolderIDList, ArrayList<String> rootDirList, String... remoteDirList) {
        if (remoteDirList == null || rootDirList == null)
        {
            DebugLog.log("Null list, dirList:" + remoteDirList + ", rootDirList:" + rootDirList);
            return;
        }

        if (remoteDirList.length != rootDirList.size())
        {
            DebugLog.log("Different list size, dirList:" + remoteDirList.length + ", rootDirList:" + rootDirList.size());
            return;
        }

        String uid = toServer.getUniqueID();

        // Migrate jobs use code 4 and are submitted under the destination server id.
        setMigrateDestServer(uid);

        if (mFolderSyncThreadPool == null || mFolderSyncThreadPool.isShutdown())
        {
            mFolderSyncThreadPool = new QCL_ThreadPool("FolderSyncThreadPool", true);
        }

        for (int i=0; i<remoteDirList.length; i++)
        {
            String remoteDir = remoteDirList[i];

            if (!mFolderSyncThreadPool.hasThreadByName(remoteDir))
            {
                boolean isEndTask = (i == (remoteDirList.length - 1));

                FolderSyncTask folderSyncTask = new FolderSyncTask();

                String localDir = rootDirList.get(i);

                List<Long> folderIDList = null;

                if (pairFolderIDList != null)
                {
                    Long folderId  = pairFolderIDList.get(i);

                    folderIDList = Arrays.asList(folderId);
                }

                folderSyncTask.setParam(4, uid, isEndTask, iSetStartFolderSync, false, folderIDList, Arrays.asList(localDir), remoteDir);

                mFolderSyncThreadPool.SubmitJob(remoteDir, 4, folderSyncTask);

                DebugLog.log("[SYNC] - MigrateFolderSync, remoteDir:" + remoteDir);
            }else
            {
                DebugLog.log("[SYNC] - MigrateFolderSync, thread pool has in queue, remoteDir:" + remoteDir);
            }
        }
    }

    /**
     * Returns -1 when the session has no sid or a listing cannot be parsed, and 0 when itemList is
     * null. Otherwise it returns the folder's item count plus the counts of all subfolders that
     * listed successfully.
     */
    public long getNASFolderItemRecursive(ArrayList<String> itemList, QCL_Session session, String srcRootPath, String src)
    {
        long itemCount = 0;
        long tmpItemCount = 0;
        // This one-element array is an out parameter. The parser stores the folder's total item
        // count in it.
        long itemRealCount[] = {0};
        int sortField = 0;
        int sortOrder = 0;
        int folderCode = 1;
        
        if (itemList == null)
        {
            DebugLog.log("ItemList does not new, please new a instance first");
            return itemCount;
        }
        
        if (session==null || session.getSid().isEmpty()) return -1;

        boolean hasNext = false;

        // Listing is paged 500 at a time. For example, with 1200 items, requests start at 0, 500
        // and 1000, then tmpItemCount reaches 1500, which is not below 1200, so the loop ends.
        do{
            String result = ListController.getFileList(mContext, session, src, tmpItemCount, 500, null, true, sortField, sortOrder, true, false, null, null);

            ArrayList<String> dirList = ListController.JSONParser.parseFileListToFile(result, session.getServer(), itemList, itemRealCount, folderCode, "/.tmp", srcRootPath, src, false, new QBW_CommandResultController());

            if (dirList == null)
                return -1;

            if (dirList != null && dirList.size() > 0)
            {
                String dir;
                for (int i=0; i<dirList.size(); i++)
                {
                    dir = dirList.get(i);
                    long count = getNASFolderItemRecursive(itemList, session, srcRootPath, src+"/"+dir);

                    // A subfolder that fails to list is left out of both itemList and the count. A
                    // folder path is added after its contents.
                    if (count != -1)
                    {
                        itemList.add(SyncUtils.formatDir(SyncUtils.formatPath(src , dir)));
                        itemCount += count;
                    }
                }
            }

            tmpItemCount += 500;
            hasNext = (tmpItemCount<itemRealCount[0]);
        }while (hasNext);

        return itemCount + itemRealCount[0];
    }

    /**
     * Walks depth first and adds each folder before its contents, ending folder paths with
     * formatDir. If listFiles returns null, because src is not a directory or cannot be read,
     * nothing is added.
     */
    public static void getLocalFolderItemRecursive(Collection<String> itemList, File src)
    {
        File[] files = src.listFiles();

        if (files != null)
        {
            for (File file : files)
            {
                if (file.isDirectory())
                {
                    /**
                     * its a folder
                     * */
                    itemList.add(SyncUtils.formatDir(file.getPath()));

                    getLocalFolderItemRecursive(itemList, file);
                }else
                {
                    /**
                     * its a file
                     * */
                    itemList.add(file.getPath());
                }
            }
        }
    }

    public void setFolderObserverThread(File home, File localFolder, String remoteFolder, String remoteDir, String serverUniqueId)
    {
        FolderObserverThread folderObserverThread = new FolderObserverThread(home, localFolder, remoteFolder, remoteDir, serverUniqueId);
        folderObserverThread.start();
    }

    /**
     * Returns false if the path is missing, cannot be listed, or has observing disabled. Failures
     * inside the loop are only printed and still return true, and results from the recursive calls
     * are ignored.
     */
    private boolean StartMonitorDirectory(String path, boolean monitorSubDirectory) {
        QCL_File localTempFile = new QCL_File(mContext, path);

        if (!localTempFile.exists()) {
            return false;
        }
        try {
            // Only subfolders are observed here; plain files in the folder are skipped.
            File[] files = localTempFile.listFiles(new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    return pathname.isDirectory();
                }
            });
            if (files == null)
                return false;

            FileItem item;
            if(isDisableFileObserverByFolder(path))
                return false;
            for (File file : files) {
                item = FileItem.valueOf(file);
                // No file item could be built for this folder, so record an event log instead
                if(item == null)
                {
                    String remoteFolder = FolderSyncPairManager.getInstance(mContext).getFolderSyncRemoteDir(mFolderSyncServer, file.getPath());
                    String remote = "";
                    String local = file.getPath();
                    // With no remote path known, an event log with code 14 is written so the
                    // skipped folder is still recorded.
                    qbox_get_sync_log.Data data = new qbox_get_sync_log.Data(file.isDirectory(), 14, remote, remoteFolder, local, TransferTaskParam.SyncType.FOLDER_SYNC);

                    FolderSyncManager.getInstance(mContext).insertEventLogToDb("StartMonitorDirectory" , data, mFolderSyncServer);
                }
                else {
                    item.setServerUniqueId(mFolderSyncServer);

                    if (file.isDirectory()) {
                        // A folder item carries its own path with a trailing slash and an empty
                        // name, so the path alone identifies it.
                        item.setDownloadDestPath(file.getPath() + "/");
                        item.setType(CommonResource.FOLDER_TYPE);
                        item.setName("");
                        StartMonitorFile(item, true);
                        if (monitorSubDirectory)
                            StartMonitorDirectory(file.getPath(), monitorSubDirectory);
                        DebugLog.log("SyncFileManager, start monitor directory: " + file.getPath());
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return true;
    }

    /**
     * Unlike start, this covers files as well as folders, always recurses, and does not check
     * whether observing is disabled.
     */
    private boolean StopMonitorDirectory(String path, boolean forceStopSocket) {
        QCL_File localTempFile = new QCL_File(mContext, path);

        if (!localTempFile.exists()) {
            return false;
        }
        try {
            File[] files = localTempFile.listFiles();
            if (files == null)
                return false;

            FileItem item;

            for (File file : files) {
                item = FileItem.valueOf(file);
                if(item!=null) {
                    item.setServerUniqueId(mFolderSyncServer);
                    if (file.isDirectory()) {
                        item.setDownloadDestPath(file.getPath() + "/");
                        item.setType(CommonResource.FOLDER_TYPE);
                        item.setName("");
                        StopMonitorFile(item, forceStopSocket);
                        StopMonitorDirectory(file.getPath(), forceStopSocket);
                    } else {
                        // A file item uses its parent folder as the path, plus its size and
                        // modified time, so the stop call can match it by those values.
                        item.setDownloadDestPath(file.getParent() + "/");
                        item.setSize(String.valueOf(file.length()));
                        item.setLocalLastModifyTime(String.valueOf(file.lastModified()));
                        StopMonitorFile(item, forceStopSocket);
                        DebugLog.log("Stop Monitor, file:" + file.getPath());
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return true;
    }
}
