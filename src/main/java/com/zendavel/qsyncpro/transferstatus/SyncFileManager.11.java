package com.zendavel.qsyncpro.transferstatus;

import android.content.Context;
import android.os.FileObserver;
import android.os.Looper;
import android.widget.Toast;
import com.zendavel.qsyncpro.R;
import com.zendavel.qsyncpro.common.CommonResource;
import com.zendavel.qsyncpro.common.broadcastreceiver.MediaContentObserver;
import com.zendavel.qsyncpro.datastruct.FileItem;
import com.zendavel.qsyncpro.nasfilelist.FileDetailsController;
import com.zendavel.qsyncpro.nasfilelist.FileUpdateCenterFragment;
import com.zendavel.qsyncpro.nasfilelist.FolderSyncManager;
import com.zendavel.qsyncpro.nasfilelist.FolderSyncPairManager;
import com.zendavel.qsyncpro.nasfilelist.IThreadComplete;
import com.zendavel.qsyncpro.nasfilelist.OfflineRefreshManager;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_ServerController;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.sdcard.QCL_File;
import com.lanmetro.common.library.sdcard.QCL_StorageHelper;
import com.lanmetro.common.library.thread.QCL_EasyHandlerThread;
import com.lanmetro.common.library.threadpool.QCL_ThreadPool;
import com.lanmetro.debugtools.DebugLog;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.videolan.libvlc.util.AndroidUtil;

public class SyncFileManager{
    private Context mContext = null;

    private class FileObserverItem
    {
        FileObserver mSingleFileObserver;
        FileItem mFileItem;
        boolean isWatching = false;
        boolean isFolderSync = false;

        public FileObserverItem(FileObserver observer, FileItem fileItem, boolean isFolderSync)
        {
            mSingleFileObserver = observer;
            mFileItem = fileItem;
            isWatching = true;
            this.isFolderSync = isFolderSync;
        }

        public String getPathDir()
        {
            return mFileItem.getDownloadDestPath();
        }

        public String getPathFileName()
        {
            return mFileItem.getName();
        }

        public boolean isWatching()
        {
            return isWatching;
        }

        public void setWatching(boolean isWatching)
        {
            this.isWatching = isWatching;
        }

    }

    private Hashtable<String, FileObserverItem> mObserverSet = new Hashtable<>();
    private boolean mIsCharging = false;
    private MediaContentObserver mMediaContentObserver = null;
    private QCL_Server mCurrentLoggedInServer = null;
    private long mAutoSyncUpdateInterval = -1; //unit:ms
    private QCL_ThreadPool mRefreshQsyncLogThreadPool = null;
    private OfflineRefreshManager mOfflineRefreshManager = null;
    private boolean mIsRemoteFolderSyncFolderMiss = false;
    private DoMultiOfflineThread mDoMultiOfflineThread = null;
    private QCL_EasyHandlerThread mEasyHandlerThread = null;
    private QCL_EasyHandlerThread mRecycleRecoveryThread = null;

    /**
     * The refresh runs only when isLastTask() is true; call() always returns null.
     */
    private class JobTask extends QCL_ThreadPool.QCL_Job
    {
        private FolderSyncManager.IFolderSyncListener folderSyncListener = null;
        private Class<?> fromFrag;
        private String serverUniqueId;

        public JobTask(Class<?> from, String serverId, FolderSyncManager.IFolderSyncListener listener)
        {
            fromFrag = from;
            serverUniqueId = serverId;
            folderSyncListener = listener;
        }

        @Override
        public Long call() throws Exception {
            if (isLastTask())
            {
                getInstance(mContext).updateAllOfflineFileByServerUniqueId(fromFrag, serverUniqueId, folderSyncListener);
            }
            return null;
        }

        @Override
        public void onThreadStart(long l, int i, int i1) {

        }

    }

    /**
     * Registers at most one MediaContentObserver. It is registered only on Marshmallow or later,
     * with folder sync enabled, and only when a DCIM or Pictures folder under some storage path is
     * a folder-sync local folder for this server. With no match the field is cleared, so a later
     * call can register a new one.
     */
    private void StartMediaContentObserver(String serverUniqueId)
    {
        if(!AndroidUtil.isMarshMallowOrLater)
        {
            return;
        }

        boolean isHasSyncDCIM = false;
        boolean isHasSyncPictures = false;
        boolean isLocalFolderMatchMediaFolder = false;

        if (!isEnableFolderSync())
        {
            return;
        }

        QCL_StorageHelper.determineStorageOptions(mContext);
        for (int i = 0; i < QCL_StorageHelper.getPaths().length; i++)
        {
            String DCIMLocalPath = QCL_StorageHelper.getPaths()[i] + "/DCIM/";
            String PicturesLocalPath = QCL_StorageHelper.getPaths()[i] + "/Pictures/";

            isHasSyncDCIM = FolderSyncPairManager.getInstance(mContext).isFolderSyncLocalFolder(serverUniqueId, DCIMLocalPath, true);
            // Pictures is looked up only when DCIM did not match. One match on any storage path
            // ends the search.
            if (!isHasSyncDCIM)
                isHasSyncPictures = FolderSyncPairManager.getInstance(mContext).isFolderSyncLocalFolder(serverUniqueId, PicturesLocalPath, true);

            if (isHasSyncDCIM || isHasSyncPictures)
            {
                isLocalFolderMatchMediaFolder = true;
                break;
            }
        }

        if(isLocalFolderMatchMediaFolder)
        {
            if(mMediaContentObserver != null)
            {
                //Already registered so skip.
            }
            else
            {

                // Callbacks run on mEasyHandlerThread's handler, so that thread must exist before
                // this point.
                mMediaContentObserver = new MediaContentObserver(mEasyHandlerThread.useHandler(), mContext, new MediaContentObserver.ObserverCallback() {
                    @Override
                    public void onReceive(String filePath) {
                        DebugLog.log("MediaContentObserver, filePath:" + filePath);

                        // Any exception is printed and swallowed, so a bad path does not end the
                        // callback.
                        try
                        {
                            if(!SyncUtils.isStringNotEmpty(filePath))
                            {
                                return;
                            }
                            // The directory keeps its trailing separator. For example,
                            // "/storage/emulated/0/DCIM/Camera/a.jpg" gives
                            // "/storage/emulated/0/DCIM/Camera/" and "a.jpg". It is matched
                            // against each watched download destination, case-insensitively if
                            // needed, and the first hit wins.
                            String fileDir =  FilenameUtils.getFullPath(filePath);
                            String fileName =  FilenameUtils.getName(filePath);
                            FileObserverItem findObserverItem = null;

                            for (FileObserverItem item : mObserverSet.values())
                            {
                                String path = item.mFileItem.getDownloadDestPath();
                                if(fileDir.equals(path) || fileDir.toLowerCase().equals(path.toLowerCase()))
                                {
                                    findObserverItem = item;
                                    break;
                                }
                            }

                            if (findObserverItem != null)
                            {
                                // The media-provider report is replayed as a CREATE event, so the
                                // file observer handles it the same way as its own events.
                                findObserverItem.mSingleFileObserver.onEvent(FileObserver.CREATE, fileName);
                            }
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                });

                mMediaContentObserver.registerObserver();
            }
        }
        else
        {
            mMediaContentObserver = null;
        }
    }

    /**
     * Returns false when either argument is null. Paths starting with "qtf" are checked against
     * the "/home/.Qsync/" pair. A folder already in a sync pair cannot go offline; the string
     * resource id is then passed to m_threadComplete.
     */
    public boolean doOfflineBrowsingAddCondition(String from, QCL_Server reqServer, FileItem reqFileItem, IThreadComplete m_threadComplete)
    {
        boolean doOfflineBrowsing = false;
        if(reqServer == null || reqFileItem == null)
            return false;
        String serverUniqueID = reqServer.getUniqueID();
        String selectedPathDir = reqFileItem.getTargetPath();
        Object pairInfo;
        if(selectedPathDir.startsWith("qtf"))
            pairInfo = FolderSyncPairManager.getInstance(mContext).searchPairFolderInfo(serverUniqueID, "/home/.Qsync/");
        else
            pairInfo = FolderSyncPairManager.getInstance(mContext).searchPairFolderInfo(serverUniqueID, selectedPathDir);
        if (pairInfo != null)
        {
            if (m_threadComplete != null)
                m_threadComplete.onCompleted(R.string.can_not_set_to_offline_browsing_file);
        }
        else
            doOfflineBrowsing = true;

        DebugLog.log("doOfflineBrowsingAddCondition, flagAt:" + from + ", result:" + doOfflineBrowsing);
        return doOfflineBrowsing;
    }

    /**
     *doOfflineBrowsing()
     * @param isOfflineBrowsing - true:doOfflineBrowsing, false:CancelOfflineBrowsing
     * @param server
     * @param serverDisplayFolderPath - current on server folder path
     * @param reqFileItem - target file
     */
    public void doOfflineBrowsing(final boolean isOfflineBrowsing, String serverUniqueId, QCL_Server server, final String serverDisplayFolderPath,final FileItem reqFileItem, boolean is_not_fix_type) {
        if(reqFileItem == null)
            return;
        QCL_Server tmpServer = null;
        // Without a server, it is looked up by the item's own id. A server whose id differs from
        // the item's leaves tmpServer null. tmpServer is dereferenced below, so it must resolve.
        if(server == null) {
            QBW_ServerController serverCtl = new QBW_ServerController(mContext);
            tmpServer = serverCtl.getServer(reqFileItem.getServerUniqueId());
        }else {
            if(reqFileItem.getServerUniqueId().equals(server.getUniqueID()))
                tmpServer = server;
            else
                tmpServer = null;
        }

        String targetPathDir;
        // An explicit display path wins. Otherwise the current folder is used, unless the item
        // carries a non-empty search path.
        if(serverDisplayFolderPath == null || serverDisplayFolderPath.equals(""))
        {
            targetPathDir = new String(CommonResource.getCurrentFolderPath());
            if (reqFileItem.getSearchPath() != null && reqFileItem.getSearchPath().length() > 0)
                targetPathDir = reqFileItem.getSearchPath();
        }
        else
            targetPathDir = serverDisplayFolderPath;

        String displayPath = reqFileItem.getDisplayPath();
        final String offlineSourcePathDir = CommonResource.getDownloadDestFolderPath( mContext, targetPathDir, tmpServer.getUniqueID(), true);

        reqFileItem.setTargetPathAndDisplayPath(targetPathDir, displayPath);
        reqFileItem.setDownloadDestPath(offlineSourcePathDir);
        TransferManager tm = TransferManager.initialize(mContext, server);
        // Nothing is done when TransferManager.initialize returns null.
        if(tm == null)
        {
            return;
        }
        else
        {
            Runnable doRunnable = new DoOfflineBrowsingRunnable(isOfflineBrowsing, tmpServer, server, reqFileItem, offlineSourcePathDir, targetPathDir, is_not_fix_type, serverUniqueId, tm);
            // From the main thread the work moves to a new thread. From any other thread it runs
            // inline and the caller blocks until it finishes.
            if(Looper.myLooper() == Looper.getMainLooper())
            {
                new Thread(doRunnable).start();
            }
            else
            {
                doRunnable.run();
            }
        }
    }

    public void doOfflineBrowsingMulti(final boolean isDoAdd, QCL_Server server, ArrayList<FileItem> reqFileItems, final IThreadComplete threadComplete)
    {
        // All three batch entry points share one DoMultiOfflineThread. A running thread whose
        // isOfflineFileExist() differs from the requested add/remove mode is interrupted and
        // dropped, so add and remove work never mix in one thread.
        if(mDoMultiOfflineThread != null && mDoMultiOfflineThread.isOfflineFileExist() != isDoAdd )
        {
            mDoMultiOfflineThread.interrupt();
            mDoMultiOfflineThread = null;
        }

        if(mDoMultiOfflineThread == null || !mDoMultiOfflineThread.isAlive()){
            mDoMultiOfflineThread = new DoMultiOfflineThread();
            mDoMultiOfflineThread.setName("DoMultiOfflineThread");
        }

        mDoMultiOfflineThread.setParam(isDoAdd, server, reqFileItems, threadComplete);

        // Only a thread that was never started is started here. A live one keeps running and just
        // receives the new parameters through setParam, so back-to-back requests do not spawn
        // extra threads.
        if(mDoMultiOfflineThread.getState() == Thread.State.NEW || mDoMultiOfflineThread.getState() == Thread.State.TERMINATED)
        {
            mDoMultiOfflineThread.start();
        }
    }

    public void doOfflineBrowsingByFolder(final String folderName, final boolean isDoAdd, QCL_Server server, final IThreadComplete threadComplete)
    {
        if(mDoMultiOfflineThread != null && mDoMultiOfflineThread.isOfflineFileExist() != isDoAdd )
        {
            mDoMultiOfflineThread.interrupt();
            mDoMultiOfflineThread = null;
        }

        if(mDoMultiOfflineThread == null || !mDoMultiOfflineThread.isAlive()){
            mDoMultiOfflineThread = new DoMultiOfflineThread();
            mDoMultiOfflineThread.setName("DoMultiOfflineThread_Folder");
        }

        // A single folder is wrapped in a list so it can use the same mixed-path call.
        ArrayList<String> mixPathData = new ArrayList<>();
        mixPathData.add(folderName);
        mDoMultiOfflineThread.setParamForFolder(isDoAdd, mixPathData, server, threadComplete);

        if(mDoMultiOfflineThread.getState() == Thread.State.NEW || mDoMultiOfflineThread.getState() == Thread.State.TERMINATED)
        {
            mDoMultiOfflineThread.start();
        }
    }

    public void doOfflineBrowsingByFolderFileMix(final ArrayList<String> folderName, final boolean isDoAdd, QCL_Server server, final IThreadComplete threadComplete)
    {
        if(mDoMultiOfflineThread != null && mDoMultiOfflineThread.isOfflineFileExist() != isDoAdd )
        {
            mDoMultiOfflineThread.interrupt();
            mDoMultiOfflineThread = null;
        }

        if(mDoMultiOfflineThread == null || !mDoMultiOfflineThread.isAlive()){
            mDoMultiOfflineThread = new DoMultiOfflineThread();
            mDoMultiOfflineThread.setName("DoMultiOfflineThread_FF_Mix");
        }

        mDoMultiOfflineThread.setParamForFolder(isDoAdd, folderName, server, threadComplete);

        if(mDoMultiOfflineThread.getState() == Thread.State.NEW || mDoMultiOfflineThread.getState() == Thread.State.TERMINATED)
        {
            mDoMultiOfflineThread.start();
        }
    }

    /**
     * Reads the first folderCount entries of the three parallel lists. If any entry is a folder,
     * the whole selection goes as path strings; otherwise it goes as FileItems. Only entries that
     * are currently offline-browsing are kept. An empty result starts nothing, and the list is not
     * refreshed.
     */
    public void doCancelMultipleOffline(ArrayList<String> folderPaths, ArrayList<String> names, ArrayList<String> types, QCL_Server server, int folderCount)
    {
        if(types.contains(CommonResource.FOLDER_TYPE))
        {
            String fileName;
            ArrayList<String> folderList = new ArrayList<>();
            for(int i=0; i<folderCount; i++)
            {
                if(CommonResource.isFolderType(types.get(i)))
                    fileName = SyncUtils.formatDir(folderPaths.get(i)+names.get(i));
                else
                    fileName = folderPaths.get(i)+names.get(i);
                FileItem reqFileItem = FileItem.newFileItem(CommonResource.isFolderType(types.get(i)), "", fileName);
                if(FileDetailsController.isOfflineBrowsingFile(mContext, reqFileItem, server))
                    folderList.add(fileName);
            }
            if(folderList.size() > 0 )
                doOfflineBrowsingByFolderFileMix(folderList, true, server, new IThreadComplete() {
                    @Override
                    public void onCompleted(Object param) {
                        mIOnListItemListener.onListRefresh(true);
                    }
                });
        }
        else
        {
            ArrayList<FileItem> reqFileItems = new ArrayList<>();
            for(int i=0; i<folderCount; i++)
            {
                boolean isFolder = CommonResource.isFolderType(types.get(i));
                FileItem reqFileItem = FileItem.newFileItem(isFolder, "", isFolder?SyncUtils.formatDir(folderPaths.get(i)+names.get(i)):folderPaths.get(i)+names.get(i));
                reqFileItem.setServerUniqueId(server.getUniqueID());
                if(FileDetailsController.isOfflineBrowsingFile(mContext, reqFileItem, server))
                    reqFileItems.add(reqFileItem);
            }
            if(reqFileItems.size() > 0 )
                doOfflineBrowsingMulti(true, server, reqFileItems, new IThreadComplete() {
                    @Override
                    public void onCompleted(Object param) {
                        mIOnListItemListener.onListRefresh(true);
                    }
                });
        }
    }

    /**
     * Walks up from the target and deletes each empty ancestor folder, both on disk and as an
     * offline record, logging every delete. It works on a copy, so targetItem is not changed. The
     * walk stops at a missing folder, the first non-empty folder, or a root folder.
     */
    public void setParentFolderDisableOffline(FileItem targetItem, QCL_Server server)
    {
        boolean deleteResult = false;
        int actionType;
        int sourceType;
        int syncType = TransferTaskParam.SyncType.OFFLINE_BROWSE.ordinal();

        String tempTargetPath = "";
        FileItem tempItem = new FileItem(targetItem);
        do
        {
            deleteResult = false;
            QCL_File checkFile;
            // A folder target moves to its parent before the check. A file target checks its
            // download destination directory first, since that is the folder holding it.
            if(CommonResource.isFolderType(tempItem.getType()))
            {
                tempItem.setDownloadDestPath(SyncUtils.getParentFolderDir(tempItem.getDownloadDestPath()));
                tempItem.setTargetPath(SyncUtils.getParentFolderDir(tempItem.getTargetPath()));
                checkFile = new QCL_File(mContext, tempItem.getDownloadDestPath());
                tempTargetPath = tempItem.getTargetPath();
            }
            else
            {
                checkFile = new QCL_File(mContext, tempItem.getDownloadDestPath());
                tempTargetPath = tempItem.getTargetPath();
            }

            if(!checkFile.exists())
            {
                break;
            }

            String[] list = checkFile.list();
            // A null from list() means the path is not a readable directory. It is treated like an
            // empty folder, so the walk goes on to delete it.
            if (list != null && list.length != 0)
            {
                return;
            }

            // The copy is rewritten to describe the folder itself. The DB record is removed before
            // the disk delete and stays removed even if forceDelete throws.
            tempItem.setName("");
            tempItem.setType("Folder");
            SyncProcessHelper.getInstance(mContext).deleteOfflineFileItemFromDB(server, tempItem);
            try
            {
                FileUtils.forceDelete(checkFile);
                deleteResult = true;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }

            if (deleteResult)
            {
                actionType = tempItem.isFolderType() ? FileUpdateCenterFragment.LogDisplayAction.FOLDER_DELETED.ordinal() : FileUpdateCenterFragment.LogDisplayAction.FILE_DELETED.ordinal();
                sourceType = isLoginServer() ? 2 : 1;
                TransferExTask.insertLogToFileUpdateCenter(mContext, TransferStatusDefineValue.TypeCode.TYPE_SYNC_DOWNLOAD, tempItem, server, sourceType, TransferStatusDefineValue.ActionTodo.DELETE_AT_LOCAL, actionType, syncType, null);
            }

            if(!CommonResource.isFolderType(tempItem.getType()))
            {
                //step up to the parent folder for the next round
                tempItem.setDownloadDestPath(SyncUtils.getParentFolderDir(tempItem.getDownloadDestPath()));
                tempItem.setTargetPath(SyncUtils.getParentFolderDir(tempItem.getTargetPath()));
            }
            // The walk ends once the level just handled is a root folder.
            if(SyncUtils.isAtRootFolder(tempItem.getTargetPath()))
                break;
        }while(tempTargetPath != null && tempTargetPath.length() > 0);
    }

    /**
     * Walks up from the target and registers each parent as an offline-browse folder in the DB and
     * the synced view. A root folder is checked before any insert, so it is never registered. The
     * walk stops at a missing or empty folder.
     */
    public void setParentFolderEnableOffline(FileItem targetItem, QCL_Server server)
    {
        boolean setEnableOffline = true;

        String tempTargetPath = "";
        FileItem tempItem = new FileItem(targetItem);
        do
        {
            QCL_File checkFile;
            if(CommonResource.isFolderType(tempItem.getType()))
            {
                tempItem.setDownloadDestPath(SyncUtils.getParentFolderDir(tempItem.getDownloadDestPath()));
                tempItem.setTargetPath(SyncUtils.getParentFolderDir(tempItem.getTargetPath()));
                checkFile = new QCL_File(mContext, tempItem.getDownloadDestPath());
                tempTargetPath = tempItem.getTargetPath();
            }
            else
            {
                checkFile = new QCL_File(mContext, tempItem.getDownloadDestPath());
                tempTargetPath = tempItem.getTargetPath();
            }


            if(SyncUtils.isAtRootFolder(tempItem.getTargetPath()))
                break;

            if(!checkFile.exists())
            {
                break;
            }

            // the first parent folder must hold only the target; folders above it just need to be non-empty
            String[] list = checkFile.list();
            if (list == null || list.length == 0 || (setEnableOffline && list.length != 1))
            {
                break;
            }

            // Clears the file-specific fields so the DB row describes a bare folder with size "0".
            tempItem.setName("");
            tempItem.setExtension("");
            tempItem.setSize("0");
            tempItem.setType("Folder");
            tempItem.setTransferStatus(0);
            SyncProcessHelper.getInstance(mContext).insertFileItemIntoDb(mContext, server, tempItem, TransferTaskParam.SyncType.OFFLINE_BROWSE, TransferStatusDefineValue.TypeCode.TYPE_SYNC_DOWNLOAD, 2);
            SyncProcessHelper.getInstance(mContext).insertFileItemToSyncedView(mContext, server, tempItem, TransferTaskParam.SyncType.OFFLINE_BROWSE);

            if(!CommonResource.isFolderType(tempItem.getType()))
            {
                //step up to the parent folder for the next round
                tempItem.setDownloadDestPath(SyncUtils.getParentFolderDir(tempItem.getDownloadDestPath()));
                tempItem.setTargetPath(SyncUtils.getParentFolderDir(tempItem.getTargetPath()));
            }

            // Only the first parent must hold exactly one entry; every level above it passes when
            // non-empty.
            setEnableOffline = false;
        }while(tempTargetPath != null && tempTargetPath.length() > 0);
    }

    /**
     * One job per server id runs at a time; a null id is named "null". A request for an id whose
     * thread is still alive is dropped. The pool is recreated after a shutdown.
     */
    public void doQuickSync(final Class<?> fromFrag, final String serverUniqueId, final FolderSyncManager.IFolderSyncListener folderSyncListener)
    {
        String createThreadName = serverUniqueId == null?"null":serverUniqueId;
        if (mRefreshQsyncLogThreadPool == null || mRefreshQsyncLogThreadPool.isShutdown())
        {
            mRefreshQsyncLogThreadPool = new QCL_ThreadPool("doQuickSync", true);
        }

        if (!mRefreshQsyncLogThreadPool.hasThreadByName(createThreadName))
        {
            mRefreshQsyncLogThreadPool.SubmitJob(createThreadName, 0 , new JobTask(fromFrag, serverUniqueId, folderSyncListener));
        }
    }

    /**
     * Work that starts on the main thread is moved to a new thread.
     */
    private void AutoUpdateOfflineFileFromNasFile()
    {
        if(Looper.myLooper() == Looper.getMainLooper())
        {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    _AutoUpdateOfflineFileFromNasFile();
                }
            }).start();
        }
        else
        {
            _AutoUpdateOfflineFileFromNasFile();
        }

    }

    /**
     * Order: manual change check, then folder sync for every pair, then the offline refresh for
     * all servers.
     */
    private void _AutoUpdateOfflineFileFromNasFile()
    {
        getInstance(mContext).checkFileChangeByManual();
        FolderSyncPairManager.getInstance(mContext).startFolderSync(null);
        updateOfflineFileFromNasFile(null, null, null);
    }

    public void updateAllOfflineFileByServerUniqueId(final Class <?> fromFrag, String serverUniqueId, final FolderSyncManager.IFolderSyncListener folderSyncListener) {
        updateOfflineFileFromNasFile(fromFrag, serverUniqueId, folderSyncListener);
    }

    /**
     * A running refresh is interrupted and replaced, so only the newest one goes on. The folder
     * comes from mCurrentLoggedInServer whatever the id. An empty id leaves selectedServer null.
     */
    private void updateOfflineFileFromNasFile(final Class<?> fromFrag, String serverUniqueId, final FolderSyncManager.IFolderSyncListener folderSyncListener)
    {
        String folderPath = null;
        QCL_Server selectedServer = null;

        if (SyncUtils.isStringNotEmpty(serverUniqueId))
            selectedServer = new QBW_ServerController(mContext).getServer(serverUniqueId);

        folderPath = CommonResource.getOfflineFileDestFolder(mContext, mCurrentLoggedInServer);
        if(mOfflineRefreshManager != null){
            mOfflineRefreshManager.interrupt();
            mOfflineRefreshManager = null;
        }

        mOfflineRefreshManager = new OfflineRefreshManager(fromFrag, mContext, false, false, folderPath, null, false, selectedServer, true, true, true, mIOnListItemListener, null, null, folderSyncListener);
        mOfflineRefreshManager.setName("OfflineRefreshManager@Auto");

        mOfflineRefreshManager.start();
    }


    /**
     * Always returns false. Turning off interrupts a running refresh but keeps the stored
     * interval.
     */
    public boolean doAutoUpdateOnCharging(boolean turnOn, long autoSyncUpdateInterval)
    {
        boolean result = false;
        if(turnOn)
        {
            if (autoSyncUpdateInterval == 65244) // special value: update right away and show a toast
            {
                AutoUpdateOfflineFileFromNasFile();
                Toast.makeText(mContext, "AutoUpdateOfflineFile", Toast.LENGTH_LONG).show();
                return false;
            }

            mAutoSyncUpdateInterval = autoSyncUpdateInterval;
            // Intervals below 1 ms, for example 0 or -5, are stored as -1.
            if (mAutoSyncUpdateInterval < 1)
                mAutoSyncUpdateInterval = -1;
            AutoUpdateOfflineFileFromNasFile();
            DebugLog.log("[SYNC] - Auto offline sync after " + mAutoSyncUpdateInterval +"(ms), isEnableAutoSync:" + true + ", IsCharging:" + mIsCharging);
        }
        else
        {
            if (mOfflineRefreshManager != null)
                mOfflineRefreshManager.interrupt();
        }
        return result;
    }

    public void setRemoteFolderSyncFolderMiss(boolean on_off)
    {
        mIsRemoteFolderSyncFolderMiss = on_off;
    }

    public void trashRecovery(Context context, QCL_Server server, boolean isFileOverWrite, String trashPath, String destPath, IThreadComplete returnCb)
    {
        // Recovery jobs run one at a time on mRecycleRecoveryThread's handler, which must be set
        // up before this call.
        mRecycleRecoveryThread.useHandler().post(new TrashRecoveryRunnable(context, server, isFileOverWrite, trashPath, destPath, returnCb));
    }

}
