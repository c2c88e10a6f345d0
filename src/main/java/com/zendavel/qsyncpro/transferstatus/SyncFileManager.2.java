package com.zendavel.qsyncpro.transferstatus;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.FileObserver;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;
import com.zendavel.qsyncpro.R;
import com.zendavel.qsyncpro.common.broadcastreceiver.BatteryMonitorReceiver;
import com.zendavel.qsyncpro.commonModule.VersionController;
import com.zendavel.qsyncpro.commonType.PairFolderInfo;
import com.zendavel.qsyncpro.database.BlackListDatabaseManager;
import com.zendavel.qsyncpro.database.OfflineFileInfoDatabaseManager;
import com.zendavel.qsyncpro.database.QsyncTransferDatabaseManager;
import com.zendavel.qsyncpro.database.SyncedViewDatabaseManager;
import com.zendavel.qsyncpro.datastruct.FileItem;
import com.zendavel.qsyncpro.nasfilelist.BaseNasFileListHD;
import com.zendavel.qsyncpro.nasfilelist.FolderSyncPairManager;
import com.zendavel.qsyncpro.nasfilelist.IOnListItemListener;
import com.zendavel.qsyncpro.settings.SettingsManager;
import com.lanmetro.base.wrapper.loginmanager.QBW_SessionManager;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_ServerController;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.thread.QCL_EasyHandlerThread;
import com.lanmetro.common.library.threadpool.QCL_ThreadPool;
import com.lanmetro.common.library.util.QCL_NetworkCheck;
import com.lanmetro.debugtools.DebugLog;
import com.lanmetro.debugtools.LogReporter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import org.apache.commons.io.FilenameUtils;

public class SyncFileManager {

    private static SyncFileManager sInstance = null;
    private QCL_ThreadPool mFileObserverThreadPool = null;
    private Context mContext = null;

    private Hashtable<String, FileObserverItem> mObserverSet = new Hashtable<String, FileObserverItem>();
    private Hashtable<String, FileObserver> mObserverItemSet = new Hashtable<String, FileObserver>();

    private BatteryMonitorReceiver mBatteryMonitorReceiver = null;

    private QCL_Server mCurrentLoggedInServer = null;

    private boolean mIsDoingSetOfflineFiles = false;
    private boolean mIsDoingCancelOfflineFiles = false;

    private HashMap<String, IOnListItemListener> mIOnListItemListenerSet = new HashMap<String, IOnListItemListener>();

    private String mFolderSyncServer = null;
    private String mEventMoveFromPath = null;
    private HashSet<String> mEventMoveFromSet = new HashSet<String>();
    /**
     * Maps a move-from path to the path used in its place when the move event is checked.
     */
    private HashMap<String, String> mEventRenameLostMap = new HashMap<String, String>();
    private String mEventMoveFromDir = null;

    private boolean mIsSyncFileManualFromExternalSD = false;

    private boolean mIsHandlingDelete = false;

    private Thread mPrepareFileObserverThread = null;

    private QCL_EasyHandlerThread mEasyHandlerThread = null;
    private QCL_EasyHandlerThread mRecycleRecoveryThread = null;

    /**
     * Lazily creates the single instance under the class lock. onDestroy clears sInstance, so the
     * next call builds a new manager and runs the whole constructor again. The context is only
     * used on that first call.
     */
    public static synchronized SyncFileManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new SyncFileManager(context);
        }
        return sInstance;
    }

    private SyncFileManager(Context context) {
        mContext = context;
        CreateFileObserverThreadPool();
        if (mObserverSet == null) {
            mObserverSet = new Hashtable<String, FileObserverItem>();
        }
        if (mObserverItemSet == null) {
            mObserverItemSet = new Hashtable<String, FileObserver>();
        }
        if (mIOnListItemListenerSet == null) {
            mIOnListItemListenerSet = new HashMap<String, IOnListItemListener>();
        }

        mEasyHandlerThread = new QCL_EasyHandlerThread("SyncFileManager.HandlerThread", 5, 30000, mHandlerCallback);
        mRecycleRecoveryThread = new QCL_EasyHandlerThread("RecycleRecoveryThread", 5, 30000, mRecycleRecoveryCallback);

        String str = mContext.getString(R.string.DEBUG_LOG_FILTER);
        LogReporter.isLogReorterEnabled(mContext,str);
        
        new VersionController(mContext).checkUpdate();

        // This must run before getMigrateSrcServer(). A rollback rewrites
        // "folder_sync_server_uniqueid", and the read below then picks up the restored value. It
        // falls back to "" when nothing is stored.
        QsyncTransferDatabaseManager.getInstance().initDatabase();

        //initial variable storage
        getMigrateSrcServer();
        mFolderSyncServer = mContext.getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE).getString("folder_sync_server_uniqueid", "");

        mBatteryMonitorReceiver = BatteryMonitorReceiver.getInstance();
        mBatteryMonitorReceiver.startMonitor(mContext, "SyncFileManager", mIPowerConnection);
        
    }

    /**
     * Only later calls are filtered. The context given to the first getInstance() is stored as it
     * is, even if it is an Activity.
     */
    public void setContext(Context context) {
        // keep the application context, never an activity
        if (context instanceof Activity) {
            return;
        }
        mContext = context;
    }

    public boolean isHandlingDeleteRemote() {
        return mIsHandlingDelete;
    }

    /**
     * Stops every observer in both maps and empties them. The pool is shut down with
     * shutdownNow(). CreateFileObserverThreadPool() replaces a shut-down pool. Any exception is
     * only printed.
     */
    public void onDeInit() {
        try {
            if (mObserverSet != null) {
                for (FileObserverItem fileObserverItem : mObserverSet.values()) {
                    FileObserverStopWatching(fileObserverItem.mSingleFileObserver);
                }
                mObserverSet.clear();
            }

            if (mObserverItemSet != null) {
                for (FileObserver fileObserver : mObserverItemSet.values()) {
                    FileObserverStopWatching(fileObserver);
                }
                mObserverItemSet.clear();
            }

            if (mFileObserverThreadPool != null) {
                mFileObserverThreadPool.shutdownNow();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * sInstance is cleared in finally, even if teardown throws.
     */
    public void onDestroy() {
        try {
            onDeInit();
            if (mBatteryMonitorReceiver != null) {
                mBatteryMonitorReceiver.stopMonitor(mContext, "SyncFileManager");
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            sInstance = null;
        }
    }

    /**
     * A new pool is built only when none exists or the current one was shut down.
     */
    private void CreateFileObserverThreadPool() {
        if (mFileObserverThreadPool == null || mFileObserverThreadPool.isShutdown()) {
            mFileObserverThreadPool = new QCL_ThreadPool("FileObserverThreadPool", true);
        }
    }


    private Handler.Callback mHandlerCallback = new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            FileObserverItem fileObserverItem = null;
            FileItem fileItem = null;
            String serverUniqueId = null;
            String path = null;
            switch (msg.what) {
                case 1: // MESSAGE_PREPARE_UPLOAD
                    fileObserverItem = (FileObserverItem) msg.obj;
                    fileItem = fileObserverItem.mFileItem;
                    // arg2 carries a SyncType ordinal. A value outside the enum throws here, and
                    // no catch surrounds this case.
                    TransferTaskParam.SyncType syncType = TransferTaskParam.SyncType.values()[msg.arg2];
                    onHandleModifyEvent("MESSAGE_PREPARE_UPLOAD", false, fileItem.getServerUniqueId(), fileItem, syncType);
                    break;

                case 4: // create folder
                    fileObserverItem = (FileObserverItem) msg.obj;
                    // Folder paths go through SyncUtils.formatDir before the create event. File
                    // paths are used as they are.
                    path = SyncUtils.formatDir(fileObserverItem.mFileItem.getPath());
                    serverUniqueId = fileObserverItem.mFileItem.getServerUniqueId();
                    onHandleCreateEvent(true, serverUniqueId, path);

                    DebugLog.log("SyncFileManager, message create folder:" + path);
                    break;

                case 5: // create file
                    fileObserverItem = (FileObserverItem) msg.obj;
                    path = fileObserverItem.mFileItem.getPath();
                    // Only an empty path falls back to destination dir plus name. A null path is
                    // passed on unchanged.
                    if (path != null && path.isEmpty()) {
                        path = fileObserverItem.mFileItem.getDownloadDestPath() + fileObserverItem.mFileItem.getName();
                    }
                    serverUniqueId = fileObserverItem.mFileItem.getServerUniqueId();
                    onHandleCreateEvent(false, serverUniqueId, path);

                    DebugLog.log("SyncFileManager, message create file:" + path);
                    break;

                // Delete messages are only logged here. Deletes reach onHandleDeleteEvent through
                // the move-from check.
                case 3: // delete folder
                    path = (String) msg.obj;
                    DebugLog.log("SyncFileManager, message delete folder:" + path);
                    break;

                case 2: // delete file
                    path = (String) msg.obj;
                    DebugLog.log("SyncFileManager, message delete file:" + path);
                    
                    break;
                case 8: // MESSAGE_MOVEFROM_CHECK_MOVETO
                    try {
                        // A null observer ends the check with nothing done. Any exception in this
                        // case is logged and swallowed, so the handler thread keeps running.
                        if ((FileObserver) msg.obj == null) {
                            return true;
                        }
                        if (mEventMoveFromDir != null) {
                            if (mEventMoveFromSet != null) {
                                for (String filePath : mEventMoveFromSet) {
                                    // A path recorded as lost during a rename is replaced by the
                                    // path mapped to it before it is classified.
                                    if (mEventRenameLostMap.containsKey(filePath)) {
                                        filePath = mEventRenameLostMap.get(filePath);
                                        DebugLog.log("SyncFileManager RenameLostMap, filePath:" + filePath);
                                    }
                                    // a directory path is its own full path
                                    boolean isDir = filePath.equals(FilenameUtils.getFullPath(filePath));
                                    // For a file, the delete event gets the parent directory plus
                                    // the full file path.
                                    String str = isDir ? filePath : FilenameUtils.getFullPath(filePath);
                                    TransferStatusDefineValue.ActionTodo act = getFormattedPathToSyncActionByNasSide(isDir, filePath);
                                    // A pending NAS-side rename means this move was caused by the
                                    // app itself. The entry is consumed and handling stops here.
                                    // The set and the move-from fields are not cleared on this
                                    // path, so any remaining entries stay for a later check.
                                    if ((act != null) && (act == TransferStatusDefineValue.ActionTodo.RENAME_AT_LOCAL)) {

                                        removeFormattedPathToSyncActionByNasSide(isDir, filePath);
                                        DebugLog.log("Trigger by local file changes, action rename");
                                        return true;

                                    }

                                    DebugLog.log("MESSAGE_MOVEFROM_CHECK_MOVETO, onHandleDeleteEvent, path:" + str);
                                    onHandleDeleteEvent("MESSAGE_MOVEFROM_CHECK_MOVETO", isDir ? 1 : 0, str, filePath);
                                    DebugLog.log("Move dir/file to a non-monitor path, orig path:" + filePath);
                                }

                                // The set is emptied only after every entry has produced a delete
                                // event. Then the move-from state is reset for the next batch.
                                synchronized (mEventMoveFromSet) {
                                    mEventMoveFromSet.clear();
                                }

                                mEventMoveFromDir = null;
                                mEventMoveFromPath = null;
                            }
                        }
                    } catch (Exception e) {
                        DebugLog.log(e);
                    }
                    break;
                case 7: // sync file fail from external SD
                    // arg1 must be a string resource id. Any arg2 other than LENGTH_LONG is shown
                    // as LENGTH_SHORT.
                    int msg_res_id = msg.arg1;
                    int toast_time = msg.arg2;
                    toast_time = (toast_time == Toast.LENGTH_LONG ? Toast.LENGTH_LONG: Toast.LENGTH_SHORT);
                    Toast.makeText(mContext, mContext.getString(msg_res_id), toast_time).show();
                    break;

                default:
                    break;
            }
            return true;
        }
    };

    private Handler.Callback mRecycleRecoveryCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Returning false means this callback consumes no message.
            return false;
        }
    };

    /**
     * Disconnects the TUTK sessions of the folder sync server when the app is
     * in the background and no sync transfer is running.
     */
    private Handler.Callback mTutkHandlerCallback = new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            boolean isDisconnectTutk = true;

            // can't disconnect when QsyncPro is foreground
            boolean isForeground = BaseNasFileListHD.isActivityForeground();
            // Both conditions must hold to disconnect: the app is in the background and the
            // incomplete transferring sync count is zero.
            isDisconnectTutk = !isForeground;

            // can't disconnect when sync tasks existed
            long Icount = QsyncTransferDatabaseManager.getInstance().getTransferStatusIncompleteCountWithTransferring(null, TransferStatusDefineValue.TypeCode.TYPE_SYNC.ordinal());
            isDisconnectTutk = isDisconnectTutk && (Icount == 0);

            DebugLog.log("191227 - TutkHandlerCallback, isFG:" + isForeground + ", Icount:" + Icount + ", isDisconnectTutk:" + isDisconnectTutk);

            if (isDisconnectTutk) {
                // TUTK
                SharedPreferences pref = mContext.getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE);
                // The server is looked up from the stored preference, not from mFolderSyncServer.
                String uniqueId = pref.getString("folder_sync_server_uniqueid", "");
                QBW_ServerController serverController = new QBW_ServerController(mContext);
                QCL_Server server = serverController.getServer(uniqueId);
                QBW_SessionManager.getSingletonObject().removeAllSession(server);

                DebugLog.log("191227 - disconnect tutk");
            }
            return false;
        }
    };

    private boolean mIsCharging = false;

    private BatteryMonitorReceiver.IPowerConnection mIPowerConnection = new BatteryMonitorReceiver.IPowerConnection() {

        @Override
        public void onPowerChanged(boolean isCharged_Usb, boolean isCharged_Ac, boolean isCharged_Wireless) {
            DebugLog.log("PowerConnection, usbCharge:" + isCharged_Usb + ", acCharge:" + isCharged_Ac + ", wirelessCharge:" + isCharged_Wireless);

            // Charging from any one of the three sources counts as charging.
            mIsCharging = isCharged_Usb || isCharged_Ac || isCharged_Wireless;

            boolean networkAvailable = QCL_NetworkCheck.isNetworkAvailable(mContext);
            // Transfer rules are re-evaluated on every power change, using the current network
            // state.
            TransferManager.getInstance().transferRuleBySettings(networkAvailable, false, false, true);
        }
    };

    /**
     * Always reports the change with the second flag set to false.
     */
    void notifyFileModified(String callBy, FileItem fileItem, TransferTaskParam.SyncType syncType){
        onHandleModifyEvent(callBy, false, fileItem.getServerUniqueId(), fileItem, syncType);
    }

    /* **************************************************************************
     * Folder Sync
     * **************************************************************************
     */
    private class FileObserverItem {
        FileObserver mSingleFileObserver;
        FileItem mFileItem;
        boolean isWatching = false;
        boolean isFolderSync = false;

        /**
         * A new item starts in the watching state.
         */
        public FileObserverItem(FileObserver singleFileObserver, FileItem fileItem, boolean isFolderSync) {
            this.mSingleFileObserver = singleFileObserver;
            this.mFileItem = fileItem;
            this.isWatching = true;
            this.isFolderSync = isFolderSync;
        }

        public String getPathDir() {
            return mFileItem.getDownloadDestPath();
        }

        public String getPathFileName() {
            return mFileItem.getName();
        }

        public boolean isWatching() {
            return this.isWatching;
        }

        public void setWatching(boolean isWatching) {
            this.isWatching = isWatching;
        }
    }

    /**
     * Only the first pair marked isSyncing is used. If the initial scan already finished, a rescan
     * is done instead of a full start. With pairs but none syncing, only the media content
     * observer is started. The offline-file observer thread is started in every case.
     */
    public void initFolderSync() {
        ArrayList<PairFolderInfo> pairFolderInfoList = FolderSyncPairManager.getInstance(mContext).getPairFolderInfoList(mFolderSyncServer);
        List<String> pairPaths = new ArrayList<String>();
        // only the first syncing pair is taken
        for (PairFolderInfo pairFolderInfo : pairFolderInfoList) {
            if (pairFolderInfo.isSyncing) {
                pairPaths.add(pairFolderInfo.remotePath);
                break;
            }
        }

        if (pairPaths.size() > 0) {
            if (mContext.getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE).getBoolean("folder_sync_init_scan_ok", false)) {
                getInstance(mContext).ReScanFolderSync(false, null, null, pairPaths, pairPaths);
            } else {
                StartFolderSync(mFolderSyncServer, false, pairPaths);
            }
        } else if (FolderSyncPairManager.getInstance(mContext).getPairFolderCount(mFolderSyncServer) > 0) {
            StartMediaContentObserver(mFolderSyncServer);
        }

        prepareFileObserverThread("SyncFileManager");
    }




    /* **************************************************************************
     * ContentObserver
     * **************************************************************************
     */

    public final void prepareFileObserverThread(String callFrom) {
        // A finished thread cannot be restarted, so a new one is created once the old one is no
        // longer alive. While it is still running, the call does nothing.
        if ((mPrepareFileObserverThread == null) || (!mPrepareFileObserverThread.isAlive())) {
            mPrepareFileObserverThread = new Thread(mGetOfflineFileInfoFromDBTask, "mGetOfflineFileInfoFromDBTask");
            mPrepareFileObserverThread.setPriority(Thread.NORM_PRIORITY - 1);
        }

        // A freshly created thread is NEW. A thread that is still running matches neither state
        // and is left alone.
        if (mPrepareFileObserverThread.getState() == Thread.State.NEW || mPrepareFileObserverThread.getState() == Thread.State.TERMINATED) {
            mPrepareFileObserverThread.start();
            DebugLog.log("prepareFileObserverThread, callFrom:" + callFrom);
        }
    }


    public final void setLoginServer(QCL_Server server) {
        mCurrentLoggedInServer = server;
    }

    public final QCL_Server getLoginServer() {
        return mCurrentLoggedInServer;
    }

    public final boolean isLoginServer() {
        return mCurrentLoggedInServer != null;
    }

    public final String getFolderSyncServerUniqueId() {
        return mFolderSyncServer;
    }

    public final String getLoginNasUid() {
        if (mCurrentLoggedInServer != null) {
            return mCurrentLoggedInServer.getNASUid();
        } else {
            return null;
        }
    }

    /**
     * Order matters here. The "_prev" keys must be written while getLoginNasUid() and
     * getFolderSyncServerUniqueId() still return the old server. Only then are the fields switched
     * and the new values stored. commit() writes synchronously, so both pairs are on disk before
     * this returns.
     */
    private final void setMigrateDestServer(String folderSyncServerUniqueId) {
        SharedPreferences pref = mContext.getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE);
        //keep current NAS
        pref.edit()
                .putString("folder_sync_server_uid_prev", getLoginNasUid())
                .putString("folder_sync_server_uniqueid_prev", getFolderSyncServerUniqueId())
                .commit();

        mFolderSyncServer = folderSyncServerUniqueId;
        mCurrentLoggedInServer = new QBW_ServerController(mContext).getServer(folderSyncServerUniqueId);

        SettingsManager.getInstance().initServerPref(mContext, folderSyncServerUniqueId);

        pref.edit()
                .putString("folder_sync_server_uid", getLoginNasUid())
                .putString("folder_sync_server_uniqueid", getFolderSyncServerUniqueId())
                .commit();
    }

    /**
     * If "_prev" keys are found at startup, the last switch never reached completeMigrate(). The
     * current server is rolled back to the previous one and the "_prev" keys are dropped. An empty
     * stored unique id leaves everything unchanged.
     */
    private final void getMigrateSrcServer() {
        try {
            SharedPreferences pref = mContext.getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE);
            String uid = "";
            String uniqueId = "";
            if (pref.contains("folder_sync_server_uniqueid_prev")) {
                //already exist previous server
                uid = pref.getString("folder_sync_server_uid_prev", "");
                uniqueId = pref.getString("folder_sync_server_uniqueid_prev", "");
            }

            if (!uniqueId.isEmpty()) {
                //set current to previous
                pref.edit()
                        .putString("folder_sync_server_uid", uid)
                        .putString("folder_sync_server_uniqueid", uniqueId)
                        .commit();

                mFolderSyncServer = uniqueId;
                mCurrentLoggedInServer = new QBW_ServerController(mContext).getServer(uniqueId);

                pref.edit()
                        .remove("folder_sync_server_uid_prev")
                        .remove("folder_sync_server_uniqueid_prev")
                        .commit();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }



    /**
     * Removes everything kept for the previous server: metadata, transfer rows, black list, synced
     * view and offline rows. The previous server must still be registered, because its NAS uid and
     * user id are read from it before deleteServer() removes it. The "_prev" keys are cleared
     * last.
     */
    private final void completeMigrate() {
        SharedPreferences pref = mContext.getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE);
        String uniqueIdPrev = pref.getString("folder_sync_server_uniqueid_prev", "");
        String uniqueId = pref.getString("folder_sync_server_uniqueid", "");

        //remove folder tree
        SyncUtils.deleteAllMetadataFile(mContext, uniqueIdPrev);

        deleteFromBDWhenDeleteServer(uniqueIdPrev);

        //remove black list files
        BlackListDatabaseManager.getInstance().deleteByServerUniqueId(uniqueIdPrev);

        //remove previous NAS
        QBW_ServerController controller = new QBW_ServerController(mContext);
        QCL_Server server = controller.getServer(uniqueIdPrev);
        SyncedViewDatabaseManager syncedViewDatabaseManager = SyncedViewDatabaseManager.getInstance();
        if(syncedViewDatabaseManager != null){
            syncedViewDatabaseManager.delete(server.getNASUid(), server.getNasUserId());
        }

        OfflineFileInfoDatabaseManager offlineFileInfoDatabaseManager = OfflineFileInfoDatabaseManager.getInstance();
        if(offlineFileInfoDatabaseManager != null) {
            offlineFileInfoDatabaseManager.delete(server.getNASUid(), server.getNasUserId());
        }
        controller.deleteServer(uniqueIdPrev);
        controller.deleteMonitorServer(uniqueIdPrev);
        

        //clear previous server
        pref.edit()
                .remove("folder_sync_server_uid_prev")
                .remove("folder_sync_server_uniqueid_prev")
                .commit();
    }

    public boolean isDoingSetOfflineFiles(){
        return mIsDoingSetOfflineFiles;
    }

    public boolean isDoingCancelOfflineFiles(){
        return mIsDoingCancelOfflineFiles;
    }


    /*** Ids of items marked for pre-download ***/
    private HashSet<Integer> mPreDownloadItemSet = new HashSet<Integer>();
    public void setPreDownloadItem(int itemId) {
        mPreDownloadItemSet.add(itemId);
    }

    public boolean getPreDownloadItem(int itemId) {

        return mPreDownloadItemSet.contains(itemId);
    }

    public void removePreDownloadItem(int itemId) {
        mPreDownloadItemSet.remove(itemId);
        DebugLog.log("170714 - remain:" + mPreDownloadItemSet.size());
    }

    public void clearAllPreDownloadItem() {
        mPreDownloadItemSet.clear();
    }

    /**
     * Each collection is cleared under its own lock, the same lock used when the move-from set is
     * cleared after a check.
     */
    void clearTempData() {
        synchronized (mEventMoveFromSet) {
            mEventMoveFromSet.clear();
        }
        synchronized (mEventRenameLostMap) {
            mEventRenameLostMap.clear();
        }
    }
}
