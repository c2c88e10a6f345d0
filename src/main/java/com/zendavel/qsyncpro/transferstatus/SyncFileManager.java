package com.zendavel.qsyncpro.transferstatus;
import android.content.Context;
import android.database.Cursor;
import android.os.FileObserver;
import android.os.Handler;
import android.widget.Toast;
import com.zendavel.qsyncpro.R;
import com.zendavel.qsyncpro.common.broadcastreceiver.BatteryMonitorReceiver;
import com.zendavel.qsyncpro.common.broadcastreceiver.MediaContentObserver;
import com.zendavel.qsyncpro.commonType.PairFolderInfo;
import com.zendavel.qsyncpro.database.OfflineFileInfoDatabaseManager;
import com.zendavel.qsyncpro.datastruct.FileItem;
import com.zendavel.qsyncpro.jsonTypeRef.qbox_get_sync_log;
import com.zendavel.qsyncpro.nasfilelist.FolderSyncManager;
import com.zendavel.qsyncpro.nasfilelist.FolderSyncPairManager;
import com.zendavel.qsyncpro.nasfilelist.INotifyToFragCallback;
import com.zendavel.qsyncpro.nasfilelist.IOnListItemListener;
import com.zendavel.qsyncpro.nasfilelist.OfflineRefreshManager;
import com.lanmetro.base.ui.widget.dialog.QBU_ProgressDialog;
import com.lanmetro.base.wrapper.loginmanager.QBW_SessionManager;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_ServerController;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.common.library.sdcard.QCL_File;
import com.lanmetro.common.library.thread.QCL_EasyHandlerThread;
import com.lanmetro.common.library.threadpool.QCL_ThreadPool;
import com.lanmetro.debugtools.DebugLog;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import org.apache.commons.io.FilenameUtils;

/**
 * Singleton that keeps the file observers, the listener fan-out and the worker threads for offline
 * files and folder sync.
 */
public class SyncFileManager {
    public static final String DO_MULTIPLE_DELETION = "doMultipleDeletion";

    /**
     * These are distinct message codes and are not declared in numeric order. A new code must not
     * reuse one of them.
     */
    private static final int MESSAGE_PREPARE_UPLOAD = 1;
    private static final int MESSAGE_PREPARE_DELETE = 2;
    private static final int MESSAGE_PREPARE_DELETE_FOLDER = 3;
    private static final int MESSAGE_PREPARE_CREATE_FOLDER = 4;
    private static final int MESSAGE_PREPARE_CREATE_FILE = 5;
    private static final int MESSAGE_MOVEFROM_CHECK_MOVETO = 8;
    private static final int MESSAGE_SHOW_TOAST = 7;


    private static SyncFileManager sInstance = null;

    private QCL_ThreadPool mFileObserverThreadPool = null;

    private Context mContext = null;
    private Hashtable<String, FileObserverItem> mObserverSet = new Hashtable<String, FileObserverItem>();
    private Hashtable<String, FileObserver> mObserverItemSet = new Hashtable<String, FileObserver>();
    private boolean mObserverSetRemoving = false;

    private boolean mIsCharging = false;
    private BatteryMonitorReceiver mBatteryMonitorReceiver = null;
    private MediaContentObserver mMediaContentObserver = null;
    private QCL_Server mCurrentLoggedInServer = null;
    private long mAutoSyncUpdateInterval = -1;
    private boolean mIsDoingSetOfflineFiles = false;
    private boolean mIsDoingCancelOfflineFiles = false;
    private INotifyToFragCallback mNotifyToFragCallback = null;


    private QCL_ThreadPool mFolderSyncThreadPool = null;
    private QCL_ThreadPool mFolderSyncStopThreadPool = null;
    private QCL_ThreadPool mRefreshQsyncLogThreadPool = null;
    private QBU_ProgressDialog mQBU_ProgressDialog = null;
    /**
     * Forwards every callback to each listener registered in mIOnListItemListenerSet. Null entries
     * are skipped, and the order of calls follows HashMap iteration, which is unspecified.
     */
    private IOnListItemListener mIOnListItemListener = new IOnListItemListener() {
        @Override
        public void onListSubThumbnailChanged(FileItem fileItem) {
            Collection<IOnListItemListener> listener_collect = mIOnListItemListenerSet.values();
            for (IOnListItemListener onListItemListener : listener_collect) {
                if (onListItemListener != null) {
                    onListItemListener.onListSubThumbnailChanged(fileItem);
                }
            }
        }

        @Override
        public void onItemProgress(FileItem fileItem, int iProgress) {
            Collection<IOnListItemListener> listener_collect = mIOnListItemListenerSet.values();
            for (IOnListItemListener onListItemListener : listener_collect) {
                if (onListItemListener != null) {
                    onListItemListener.onItemProgress(fileItem, iProgress);
                }
            }
        }

        @Override
        public void onListRefresh(boolean showToast) {
            Collection<IOnListItemListener> listener_collect = mIOnListItemListenerSet.values();
            for (IOnListItemListener onListItemListener : listener_collect) {
                if (onListItemListener != null) {
                    onListItemListener.onListRefresh(showToast);
                }
            }
        }

        @Override
        public void onListRefreshListDataSet() {
            Collection<IOnListItemListener> listener_collect = mIOnListItemListenerSet.values();
            for (IOnListItemListener onListItemListener : listener_collect) {
                if (onListItemListener != null) {
                    onListItemListener.onListRefreshListDataSet();
                }
            }
        }

        @Override
        public void onItemRemove(FileItem fileItem) {
            Collection<IOnListItemListener> listener_collect = mIOnListItemListenerSet.values();
            for (IOnListItemListener onListItemListener : listener_collect) {
                if (onListItemListener != null) {
                    onListItemListener.onItemRemove(fileItem);
                }
            }
        }

        @Override
        public void onRefreshFab(boolean isMPlusFileList) {
            Collection<IOnListItemListener> listener_collect = mIOnListItemListenerSet.values();
            for (IOnListItemListener onListItemListener : listener_collect) {
                if (onListItemListener != null) {
                    onListItemListener.onRefreshFab(isMPlusFileList);
                }
            }
        }
    };
    /**
     * The map is read by the forwarding listener above only when a callback fires, so it is
     * already set by then even though it is declared later.
     */
    private HashMap<String, IOnListItemListener> mIOnListItemListenerSet = new HashMap<String, IOnListItemListener>();

    private OfflineRefreshManager mOfflineRefreshManager = null;

    private boolean mIsDoingStopFolderSync = false;
    private String mFolderSyncServer = null;

    private Hashtable<String, TransferStatusDefineValue.ActionTodo> mSyncActionByNasSide = new Hashtable<String, TransferStatusDefineValue.ActionTodo>();
    private String mEventMoveFromPath = null;
    private HashSet<String> mEventMoveFromSet = new HashSet<String>();

    private HashMap<String, String> mEventRenameLostMap = new HashMap<String, String>();
    private String mEventMoveFromDir = null; // for check the rename lost file.

    private boolean mIsRemoteFolderSyncFolderMiss = false;

    /**
     * Same value as the initial mAutoSyncUpdateInterval, so a new instance starts with auto sync
     * off.
     */
    public static final int AUTO_FILE_SYNC_OFF = -1;

    private boolean mIsSyncFileManualFromExternalSD = false;
    private boolean mIsHandlingDelete = false;

    public interface OnSetFolderSync {
        void onStopFinish(String serverUniqueID, boolean isLogin, boolean isStartFolderSync);
    }

    // Keeps a file observer together with the watched item
    private class FileObserverItem {
        boolean isWatching = false;
        boolean isFolderSync = false;
        FileObserver mSingleFileObserver;
        FileItem mFileItem;

        /**
         * A new item always starts in the watching state.
         */
        public FileObserverItem(FileObserver singleFileObserver, FileItem fileItem, boolean folderSync) {
            mSingleFileObserver = singleFileObserver;
            mFileItem = fileItem;
            isWatching = true;
            isFolderSync = folderSync;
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

        public void setWatching(boolean watching) {
            isWatching = watching;
        }
    }

    private OnSetFolderSync mISetStartFolderSync = null;

    /**
     * volatile only makes replacing the set visible across threads. Adding to or removing from the
     * set is not covered by it.
     */
    private volatile HashSet<String> mDisableFileObserverSet = new HashSet<String>();

    private OnHandleDeleteRunnable mOnHandleDeleteRunnable = new OnHandleDeleteRunnable();
    private ArrayList<qbox_get_sync_log.Data> mOnHandleDeleteList = new ArrayList<qbox_get_sync_log.Data>();
    private Object mOnHandleDeleteObj = new Object();

    private DoMultiOfflineThread mDoMultiOfflineThread = null;

    private Thread mPrepareFileObserverThread = null;
    private QCL_EasyHandlerThread mEasyHandlerThread = null;
    private QCL_EasyHandlerThread mRecycleRecoveryThread = null;
    private QCL_EasyHandlerThread mTutkHandlerThread = null;
    private QCL_ThreadPool mOfflineThreadPool = null;
    private HashSet<Integer> mPreDownloadItemSet = new HashSet<Integer>();

    private Runnable mGetOfflineFileInfoFromDBTask = new Runnable() {

        @Override
        public void run() {

            // The context is captured once in a final local so the listener callbacks below use
            // the same instance even if mContext is replaced later.
            final Context context = mContext;
            String uniqueID = context.getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE).getString("folder_sync_server_uniqueid", "");

            // check path when mapping local folder and paired folders
            ArrayList<PairFolderInfo> pairFolderInfoList = FolderSyncPairManager.getInstance(context).getPairFolderInfoList(uniqueID);
            for (PairFolderInfo pairFolderInfo : pairFolderInfoList) {
                // Disabled pairs and pairs paused by an error are not compared at all, so changes
                // made in them while paused are not picked up here.
                if (pairFolderInfo.enabled && !pairFolderInfo.isErrorPaused()) {
                    DetectFileChange.getInstance(context).doCompare(uniqueID, DetectFileChange.CompareType.BY_TIME_AND_SIZE,
                            pairFolderInfo.localPath, "/.sync", pairFolderInfo.remotePath,
                            new DetectFileChange.IDetectFileChangeListener() {

                                @Override
                                public void onFileUpload(Set<String> files, Hashtable<String, String> fileSizeTable, Hashtable<String, String> fromPathTable) {
                                    // Do nothing.
                                }

                                @Override
                                public void onFileModified(Set<String> files, Hashtable<String, String> fileSizeTable, Hashtable<String, String> fromPathTable,
                                        Hashtable<String, String> toPathTable) {
                                    // The monitor server is looked up once per callback, not once
                                    // per file.
                                    final QCL_Server server = new QBW_ServerController(context).getMonitorServer(uniqueID, TransferTaskParam.SyncType.FOLDER_SYNC.ordinal());
                                    for (String filePath : files) {
                                        if (getSkipFileFilter(filePath)) {
                                            continue;
                                        }

                                        final boolean isDir = SyncUtils.isDirectoryByPath(filePath);
                                        // destPath is the remote counterpart of the local path,
                                        // computed from the pair mapping of this server.
                                        final String destPath = FolderSyncPairManager.getInstance(context).getFolderSyncRemoteDir(uniqueID, filePath);
                                        FileItem fileItem = SyncUtils.genBasicFileItem(true, server, context, null, isDir, destPath, filePath, "");
                                        onHandleModifyEvent("onFileModified1", isDir, uniqueID, fileItem, TransferTaskParam.SyncType.FOLDER_SYNC);
                                    }
                                }

                                @Override
                                public void onFileIdentical(Set<String> files, Hashtable<String, String> fileSizeTable, Hashtable<String, String> fileSizeTable2,
                                        Hashtable<String, String> fromPathTable, Hashtable<String, String> toPathTable) {
                                    // Do nothing.
                                }

                                @Override
                                public void onFileDeleted(Set<String> files, Hashtable<String, String> fileSizeTable, Hashtable<String, String> fromPathTable) {
                                    for (String filePath : files) {
                                        if (getSkipFileFilter(filePath)) {
                                            continue;
                                        }
                                        QCL_File localFile = new QCL_File(context, filePath);
                                        // existsAndPermission returns 1 when the file is there and
                                        // -1 when it cannot be accessed. Only other values count
                                        // as a real deletion.
                                        int localFileExistAndPermit = localFile.existsAndPermission();// check if file still
                                                                                                      // exists and can be read
                                                                                                      // and written
                                        if (localFileExistAndPermit == 1) {
                                            // The trailing number in this message is always 1.
                                            DebugLog.log(String.format("File %s still exist, do not add to delete log - (%d)", filePath,
                                                    1));// if file still exist,don't add to delete log
                                            continue;
                                        } else if (localFileExistAndPermit == -1) {
                                            DebugLog.log(
                                                    String.format(
                                                            "File %s can't get permission, do not add to delete log - (%d)",
                                                            filePath, 1));
                                            continue;
                                        }

                                        DebugLog.log("DetectFileChange, onFileDeleted: " + filePath);
                                        final boolean isDir = SyncUtils.isDirectoryByPath(filePath);
                                        // getFullPath keeps the trailing separator, so
                                        // "/a/b/c.txt" gives "/a/b/".
                                        final String parentFolder = FilenameUtils.getFullPath(filePath);
                                        onHandleDeleteEvent("GetOfflineFileDeleted", isDir ? 1 : 0, parentFolder, filePath);
                                    }
                                }

                                @Override
                                public void onFileAdded(Set<String> files, Hashtable<String, String> fileSizeTable, Hashtable<String, String> createTimeTable) {
                                    // Sorting puts each folder ahead of the files inside it,
                                    // because a path sorts before any longer path that starts with
                                    // it: "/a" before "/a/b" before "/a/b/c.txt". The events below
                                    // are therefore logged parent first.
                                    List<String> listFiles = new ArrayList<>(files);
                                    Collections.sort(listFiles);

                                    final ArrayList<qbox_get_sync_log.Data> dataList = new ArrayList<>();
                                    final OfflineFileInfoDatabaseManager offlineFileInfoDatabaseManager = OfflineFileInfoDatabaseManager.getInstance();
                                    final QCL_Server server = new QBW_ServerController(context).getMonitorServer(uniqueID, TransferTaskParam.SyncType.FOLDER_SYNC.ordinal());
                                    for (String filePath : listFiles) {
                                        if (getSkipFileFilter(filePath)) {
                                            continue;
                                        }

                                        DebugLog.log("DetectFileChange, onFileAdded: " + filePath);
                                        final boolean isDir = SyncUtils.isDirectoryByPath(filePath);

                                        final String destPath = FolderSyncPairManager.getInstance(context).getFolderSyncRemoteDir(uniqueID, filePath);
                                        // For a destPath of "/share/x/y.txt" this gives
                                        // "/share/x/" and "y.txt", the form the database query
                                        // expects.
                                        final String remotePath = FilenameUtils.getFullPath(destPath);
                                        final String remoteFileName = FilenameUtils.getName(destPath);

                                        // check if db contain data
                                        boolean isExist = offlineFileInfoDatabaseManager.queryFileExistIgnoreEnable(server.getUniqueID(), server.getNASUid(),
                                                server.getNasUserId(), remotePath, remoteFileName, TransferTaskParam.SyncType.FOLDER_SYNC.ordinal());
                                        if (isExist) {
                                            DebugLog.log(String.format(
                                                    "180925 - File %s exist on DB, do not add to log - (%d)", filePath, isExist ? 1 : 0));
                                            continue;
                                        }

                                        // A missing or empty create time becomes null, while a
                                        // missing or empty size becomes an empty string.
                                        final String date = SyncUtils.isStringNotEmpty(createTimeTable.get(filePath)) ? createTimeTable.get(filePath) : null;
                                        final String fileSize = SyncUtils.isStringNotEmpty(fileSizeTable.get(filePath)) ? fileSizeTable.get(filePath) : "";
                                        qbox_get_sync_log.Data localOfflineFileInfo;
                                        // The two branches differ only in the numeric code passed
                                        // with isDir.
                                        if (isDir) {
                                            localOfflineFileInfo = new qbox_get_sync_log.Data(isDir, 12, date, fileSize, "", destPath, filePath, "",
                                                    TransferTaskParam.SyncType.FOLDER_SYNC);
                                        } else {
                                            localOfflineFileInfo = new qbox_get_sync_log.Data(isDir, 14, date, fileSize, "", destPath, filePath, "",
                                                    TransferTaskParam.SyncType.FOLDER_SYNC);
                                        }
                                        dataList.add(localOfflineFileInfo);
                                    }
                                    // The whole batch goes to the event log in one call, even when
                                    // every file was skipped and the list is empty.
                                    FolderSyncManager.getInstance(context).insertEventLogToDb("GetOfflineFileAdded", dataList, uniqueID);
                                }
                            });
                } else {
                    DebugLog.log("190402 - skip comparing caused paired folder is paused, path:" + pairFolderInfo.localPath);
                }
            }

            // Rows without a to_path are only collected while the cursor is open and are deleted
            // after it is closed in the finally block.
            ArrayList<Long> deleteIdArrayList = new ArrayList<Long>();
            OfflineFileInfoDatabaseManager dbManager = OfflineFileInfoDatabaseManager.getInstance();
            Cursor cursor = null;
            try {
                cursor = dbManager.queryAll();
                if (cursor != null && cursor.moveToFirst()) {
                    FileItem item = null;
                    do {
                        long _id = cursor.getLong(cursor.getColumnIndex("_id"));
                        String serverUniqueID = cursor.getString(cursor.getColumnIndex("server_unique_id"));
                        String name = cursor.getString(cursor.getColumnIndex("file_name"));
                        String extension = cursor.getString(cursor.getColumnIndex("extension"));
                        String path = cursor.getString(cursor.getColumnIndex("from_path"));
                        String toPath = cursor.getString(cursor.getColumnIndex("to_path"));
                        String selectedFolderPath = cursor.getString(cursor.getColumnIndex("display_path"));
                        String type = cursor.getString(cursor.getColumnIndex("content_type"));
                        String fileInsertTime = cursor.getString(cursor.getColumnIndex("insert_time"));
                        String fileModifyTime = cursor.getString(cursor.getColumnIndex("modify_time"));
                        String fileCompleteTime = cursor.getString(cursor.getColumnIndex("complete_time"));
                        String fileLastModifyTime = cursor.getString(cursor.getColumnIndex("local_file_last_modify_time"));
                        String size = cursor.getString(cursor.getColumnIndex("file_size"));
                        int folderSyncType = cursor.getInt(cursor.getColumnIndex("folder_sync_type"));

                        if (toPath == null) {
                            deleteIdArrayList.add(_id);
                        } else {
                            item = new FileItem(name, extension, "", toPath, toPath, fileModifyTime, false, "", "", "", "", "", size, null);

                            // skip folder sync items whose local file is gone
                            if (folderSyncType != TransferTaskParam.SyncType.FOLDER_SYNC.ordinal() || new QCL_File(context, item.getPath()).exists()) {
                                item.setTransferStatus(cursor.getInt(cursor.getColumnIndex("task_status")));
                                item.setTargetPathAndDisplayPath(path, selectedFolderPath);
                                item.setDownloadDestPath(toPath);
                                item.setLocalFile(true);
                                item.setType(type);
                                item.setInsertTime(fileInsertTime);
                                item.setCompleteTime(fileCompleteTime);
                                item.setLocalLastModifyTime(fileLastModifyTime);
                                item.setServerUniqueId(serverUniqueID);
                                final boolean isFolderSync = folderSyncType == TransferTaskParam.SyncType.FOLDER_SYNC.ordinal();
                                // For the root folder of a local sync pair, the item is monitored
                                // twice: first with toPath as its destination, then with the
                                // parent of toPath. The destination is changed between the two
                                // calls, so the order matters.
                                if (item.isFolderType() && !path.startsWith("qtf://") && FolderSyncPairManager.getInstance(context).isRootOfSyncLocalFolder(serverUniqueID, toPath)) {
                                    StartMonitorFile(item, isFolderSync);
                                    // FileObserverItem.getPathDir reads the destination from the
                                    // item each time, so anything holding this item sees the
                                    // parent path from here on.
                                    item.setDownloadDestPath(SyncUtils.getParentFolderDir(toPath));
                                    StartMonitorFile(item, isFolderSync);
                                } else {
                                    StartMonitorFile(item, isFolderSync);
                                }
                            }

                        }

                        // The loop ends only when moveToNext fails.
                        if (!cursor.moveToNext()) {
                            break;
                        }

                    } while (true);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            for (long tmp : deleteIdArrayList) {
                dbManager.deleteByDBId(tmp);
            }

        }
    };
    /**
     * Only clears mIsHandlingDelete and touches nothing else.
     */
    private Runnable mReSetHandlingDelete = new Runnable() {
        @Override
        public void run() {
            mIsHandlingDelete = false;
        }
    };

    /**
     * After a stop finishes, this acquires a session for the folder sync monitor server and
     * enables folder sync again. isLogin and isStartFolderSync are ignored.
     */
    private final OnSetFolderSync mOnResetFolderSync = new OnSetFolderSync() {
        @Override
        public void onStopFinish(String serverUniqueID, boolean isLogin, boolean isStartFolderSync) {
            QCL_Server server = new QBW_ServerController(mContext).getMonitorServer(serverUniqueID, TransferTaskParam.SyncType.FOLDER_SYNC.ordinal());
            QCL_Session session = QBW_SessionManager.acquireSingletonObject().acquireSession(server, true, new QBW_CommandResultController());
            enableFolderSync(mContext, session, "");
        }
    };

    /**
     * After the local sync folder is removed and the stop finishes, a completion toast is shown.
     * All three arguments are ignored.
     */
    private final OnSetFolderSync mOnRemoveLocalFolderSyncFolder = new OnSetFolderSync() {
        @Override
        public void onStopFinish(String serverUniqueID, boolean isLogin, boolean isStartFolderSync) {
            // The Toast has to be created on the main looper, so the work is posted there instead
            // of running on the calling thread.
            new Handler(mContext.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // A failure to show the toast is only printed, so it never reaches the stop
                    // callback's caller.
                    try {
                        Toast.makeText(mContext, mContext.getString(R.string.setup_is_complete), Toast.LENGTH_LONG).show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    };
}
