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
import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Message;
import com.zendavel.qsyncpro.commonModule.VersionController;
import com.zendavel.qsyncpro.database.BlackListDatabaseManager;
import com.zendavel.qsyncpro.database.QsyncTransferDatabaseManager;
import com.zendavel.qsyncpro.database.SyncedViewDatabaseManager;
import com.zendavel.qsyncpro.nasfilelist.BaseNasFileListHD;
import com.zendavel.qsyncpro.settings.SettingsManager;
import com.lanmetro.common.library.util.QCL_NetworkCheck;
import com.lanmetro.debugtools.LogReporter;
import android.os.Build;
import com.zendavel.qsyncpro.common.CommonResource;
import com.zendavel.qsyncpro.common.DynamicPermissionManager;
import com.zendavel.qsyncpro.common.SystemConfig;
import com.zendavel.qsyncpro.common.util.ThreadTimeOut;
import com.zendavel.qsyncpro.nasfilelist.TeamFolderManager;
import java.util.Iterator;
import java.util.concurrent.Callable;
import com.zendavel.qsyncpro.common.NotificationMgr;
import com.zendavel.qsyncpro.database.KeepFileDateTimeDatabaseManager;
import com.zendavel.qsyncpro.nasfilelist.FilterDirManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import com.zendavel.qsyncpro.database.SmartDeleteDatabaseManager;
import com.zendavel.qsyncpro.process.SyncProcessDefineValue;
import java.util.Arrays;
import com.zendavel.qsyncpro.commonType.EnumUtil;
import com.zendavel.qsyncpro.controller.ListController;
import com.zendavel.qsyncpro.controller.NasDaemonTaskState;
import com.zendavel.qsyncpro.controller.AuthController;
import com.lanmetro.base.wrapper.loginmanager.datastruct.QBW_SessionManagerConfiguration;
import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import com.lanmetro.common.library.database.util.QCL_DatabaseUtil;
import com.lanmetro.common.library.util.QCL_HelperUtil;
import java.io.File;
import java.io.FileFilter;
import android.os.Looper;
import com.zendavel.qsyncpro.nasfilelist.FileDetailsController;
import com.zendavel.qsyncpro.nasfilelist.FileUpdateCenterFragment;
import com.zendavel.qsyncpro.nasfilelist.IThreadComplete;
import com.lanmetro.common.library.sdcard.QCL_StorageHelper;
import java.io.IOException;
import org.apache.commons.io.FileUtils;
import org.videolan.libvlc.util.AndroidUtil;
import com.lanmetro.common.library.sdcard.QCL_FileUtils;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import org.apache.commons.io.FileExistsException;
import android.content.ContentValues;
import com.zendavel.qsyncpro.database.FileUpdateCenterDatabaseManager;
import com.zendavel.qsyncpro.database.QsyncLogDatabaseManager;
import com.zendavel.qsyncpro.database.QsyncLogPauseDatabaseManager;
import com.zendavel.qsyncpro.QsyncApplication;
import com.zendavel.qsyncpro.transferstatus.TransferStatusDefineValue.TypeCode;
import com.lanmetro.common.library.util.QCL_MD5;
import com.lanmetro.common.library.datastruct.QCL_Cancel;
import com.zendavel.qsyncpro.jsonTypeRef.get_list;

/**
 * Singleton that keeps the file observers, the listener fan-out and the worker threads for offline
 * files and folder sync.
 */
/**
 * Tracks file observers at two levels. Each watched file has an entry keyed by its full path, and
 * all files in one directory share the observer keyed by that directory. Stopping the shared
 * observer therefore silences every file in the directory.
 */
/**
 * Turns file system events on synced folders into sync event logs, skipping events caused by the
 * sync itself.
 */
/**
 * Applies moves, renames and folder creation from folder-sync logs to the NAS and to the device,
 * and keeps the transfer database in step. Each task reports a SubmitTaskResult that tells the
 * caller whether to keep the log for retry or drop it.
 */
/**
 * Applies folder sync renames and deletions to local storage and keeps the offline file info and
 * synced view tables in line with them. The int results 1, 5 and -3 and the SubmitTaskResult
 * values go back to the task runner.
 */
/**
 * Carries out rename and delete work for folder sync. It talks to the NAS through a shared session
 * and keeps the local sync databases and file monitors in step with the result.
 */
/**
 * <p>模擬系統檔案管理器執行檔案操作行為，管理FileObserver監測指定檔案變化，將檔案事件傳遞給相應的地方
 */
/**
 * Covers local file and folder event handling, folder sync routing,
 * offline rename and delete bookkeeping, and the offline thread pool.
 */
/**
 * Routes FileObserver events through thread-pool jobs and posts the results to mEasyHandlerThread
 * with a delay. The move tracking fields below hold state from one event to the next.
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
    /**
     * Keyed by SyncUtils.formatPath(download dest path, name), the same key that StartMonitorFile
     * and both stop methods build.
     */
    /**
     * Keyed by path string. Hashtable keeps each single get or put synchronized when observers are
     * touched from more than one thread.
     */
    /**
     * Keyed by the path formatted with SyncUtils.formatPath. A file event is acted on only if its
     * entry here still has the same directory and name.
     */
    private Hashtable<String, FileObserverItem> mObserverSet = new Hashtable<String, FileObserverItem>();       //file level
    private final Hashtable<String, FileObserverItem> mPendingModifySet = new Hashtable<String, FileObserverItem>(); // folder task's pending message 1 by path
    /**
     * Keyed by the download dest path alone. At most one observer exists per directory, and its
     * type is fixed by the first StartMonitorFile call for it.
     */
    /**
     * Keyed by SyncUtils.formatDir of the watched directory; a MOVED_FROM looks up its directory
     * here.
     */
    private Hashtable<String, FileObserver> mObserverItemSet = new Hashtable<String, FileObserver>();       //folder level
    /**
     * While true, StartMonitorFile returns before touching either map.
     */
    private boolean mObserverSetRemoving = false;

    private boolean mIsCharging = false;
    private BatteryMonitorReceiver mBatteryMonitorReceiver = null;
    private MediaContentObserver mMediaContentObserver = null;
    private QCL_Server mCurrentLoggedInServer = null;
    private long mAutoSyncUpdateInterval = -1; //unit:ms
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
    /**
     * Read only by isNeedCheckFileChangeByManual. The API 23–24 branch is taken only when this is
     * non-empty.
     */
    private String mFolderSyncServer = null;

    private Hashtable<String, TransferStatusDefineValue.ActionTodo> mSyncActionByNasSide = new Hashtable<String, TransferStatusDefineValue.ActionTodo>();
    private String mEventMoveFromPath = null;
    private HashSet<String> mEventMoveFromSet = new HashSet<String>();

    /**
     * Maps a move-from path to the path used in its place when the move event is checked.
     */
    /**
     * Maps a rename target that vanished before it could be checked to the path it was renamed
     * from.
     */
    private HashMap<String, String> mEventRenameLostMap = new HashMap<String, String>();
    private String mEventMoveFromDir = null; // for check the rename lost file.

    /**
     * When set, requestDeleteFolderSyncFileAtLocal reports SUBMIT_OK to its listener at once and
     * queues nothing.
     */
    private boolean mIsRemoteFolderSyncFolderMiss = false;

    /**
     * Same value as the initial mAutoSyncUpdateInterval, so a new instance starts with auto sync
     * off.
     */
    public static final int AUTO_FILE_SYNC_OFF = -1;

    private boolean mIsSyncFileManualFromExternalSD = false;
    private boolean mIsHandlingDelete = false;

    /**
     * Callback for a rescan of a folder sync pair.
     */
    public interface OnSetFolderSync {
        void onStopFinish(String serverUniqueID, boolean isLogin, boolean isStartFolderSync);
    }

    // Keeps a file observer together with the watched item
    /**
     * One watched file. It holds the observer of its directory, so several items can point at the
     * same FileObserver.
     */
    /**
     * Pairs an observer with the FileItem it watches. The directory comes from the download
     * destination path, and the name from the item name.
     */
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
    /**
     * Every access to mOnHandleDeleteList goes through this lock; genDeleteQsyncLog is public and
     * not synchronized on the manager.
     */
    private Object mOnHandleDeleteObj = new Object();

    private DoMultiOfflineThread mDoMultiOfflineThread = null;

    private Thread mPrepareFileObserverThread = null;
    private QCL_EasyHandlerThread mEasyHandlerThread = null;
    private QCL_EasyHandlerThread mRecycleRecoveryThread = null;
    private QCL_EasyHandlerThread mTutkHandlerThread = null;
    private QCL_ThreadPool mOfflineThreadPool = null;
    /*** Ids of items marked for pre-download ***/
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
                                            localOfflineFileInfo = new qbox_get_sync_log.Data(isDir, 12, fileSize, date, "", destPath, filePath, "",
                                                    TransferTaskParam.SyncType.FOLDER_SYNC);
                                        } else {
                                            localOfflineFileInfo = new qbox_get_sync_log.Data(isDir, 14, fileSize, date, "", destPath, filePath, "",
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
                case MESSAGE_PREPARE_UPLOAD:
                    fileObserverItem = (FileObserverItem) msg.obj;
                    mPendingModifySet.values().remove(fileObserverItem);
                    fileItem = fileObserverItem.mFileItem;
                    // arg2 carries a SyncType ordinal. A value outside the enum throws here, and
                    // no catch surrounds this case.
                    TransferTaskParam.SyncType syncType = TransferTaskParam.SyncType.values()[msg.arg2];
                    onHandleModifyEvent("MESSAGE_PREPARE_UPLOAD", false, fileItem.getServerUniqueId(), fileItem, syncType);
                    break;

                case MESSAGE_PREPARE_CREATE_FOLDER: // create folder
                    fileObserverItem = (FileObserverItem) msg.obj;
                    // Folder paths go through SyncUtils.formatDir before the create event. File
                    // paths are used as they are.
                    path = SyncUtils.formatDir(fileObserverItem.mFileItem.getPath());
                    serverUniqueId = fileObserverItem.mFileItem.getServerUniqueId();
                    onHandleCreateEvent(true, serverUniqueId, path);

                    DebugLog.log("SyncFileManager, message create folder:" + path);
                    break;

                case MESSAGE_PREPARE_CREATE_FILE: // create file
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
                case MESSAGE_PREPARE_DELETE_FOLDER: // delete folder
                    path = (String) msg.obj;
                    DebugLog.log("SyncFileManager, message delete folder:" + path);
                    break;

                case MESSAGE_PREPARE_DELETE: // delete file
                    path = (String) msg.obj;
                    DebugLog.log("SyncFileManager, message delete file:" + path);
                    
                    break;
                case MESSAGE_MOVEFROM_CHECK_MOVETO:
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
                case MESSAGE_SHOW_TOAST: // sync file fail from external SD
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
                    qbox_get_sync_log.Data data =  (isDir)? new qbox_get_sync_log.Data(isDir, 12, remoteFileSize, remoteModTime, "",
                            realRemoteDir, localfile, "", TransferTaskParam.SyncType.FOLDER_SYNC) :
                            new qbox_get_sync_log.Data(isDir, 14, remoteFileSize, remoteModTime, "",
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
            String extSDPath = FolderSyncPairManager.getInstance(mContext).getExternalSDPairLocalPath(serverUid);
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

        SharedPreferences layoutSettings = mContext.getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE);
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
     * Registers fileItem for watching. A null item, a pending removal, missing storage permission,
     * a folder with observers disabled or a folder not on disk yet returns without changes. Exceptions are logged and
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
                    // A folder not made yet gets no observer: it is started once the sync makes it.
                    if(!folder.isDirectory()){
                        return;
                    }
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

	private void StopMonitorFolderSync(final String macAddress,final OnSetFolderSync onSetFolderSync,ArrayList<String> localPathList,ArrayList<String> remotePathList,boolean isDeleteAction,boolean isClearAll){
		// Editor is taken before the try so the finally block can commit it.
		SharedPreferences config = mContext.getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = config.edit();
		try {
		    // Counted before this call deletes any pair, so the media observer is dropped only if
		    // the server already had no pairs.
		    if(FolderSyncPairManager.getInstance(mContext).getPairFolderCount(macAddress)==0){
                try {
                    if(mMediaContentObserver!=null) {
                        mMediaContentObserver.unregisterObserver();
                        DebugLog.log("MediaContentObserver, unregisterObserver");
                        mMediaContentObserver = null;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
			if(mObserverSet !=null){
			    removeFileObserverByRemoteList(macAddress,remotePathList);
                FolderSyncManager.getInstance(mContext).stopProcessQsyncLog(macAddress, remotePathList,true);
                //清除數據庫中保存的文件最后修改時間
                KeepFileDateTimeDatabaseManager keepFileDateTimeDatabaseManager=KeepFileDateTimeDatabaseManager.getInstance();
                keepFileDateTimeDatabaseManager.clearData(mContext,remotePathList,macAddress);
                // Stored times are cleared first. Fresh ones are recorded only when the folder is
                // kept, not deleted.
                if(!isDeleteAction){
                    keepFileDateTimeDatabaseManager.insertFileDateTime(remotePathList);
                }
                //移除未處理完成的同步下載與上傳任務
                for(String remotePath:remotePathList){
                    TransferManager.getInstance().removeFolderSyncItem(TransferStatusDefineValue.TypeCode.TYPE_SYNC_DOWNLOAD,macAddress,remotePath);
                    TransferManager.getInstance().removeFolderSyncItem(TransferStatusDefineValue.TypeCode.TYPE_SYNC_UPLOAD,macAddress,remotePath);
                }
                // Server-wide removal only when clearing all for a delete; otherwise only the
                // listed remote paths.
                if(isClearAll){
                    if(isDeleteAction){
                        deleteFromBDWhenDeleteServer(macAddress);
                    }else{
                        deleteFromBDWhenDeleteServer(macAddress,remotePathList);
                    }
                }else {
                    deleteFromBDWhenDeleteServer(macAddress,remotePathList);
                }
                if(isDeleteAction){
                    for(String remotePath:remotePathList){
                        notTriggerEventDelete(FolderSyncPairManager.getInstance(mContext).getFolderSyncLocalDir(macAddress,remotePath),true);
                    }
                }
                // index steps through localPathList in step with remotePathList. Both lists must
                // line up by position, and localPathList must be at least as long. Otherwise
                // get(index) throws, and the catch below skips all remaining steps.
                int index = 0;
                for (String remotePath:remotePathList){
                    DetectFileChange.getInstance(mContext).deleteCompareFile("/.initsync",remotePath);
                    DetectFileChange.getInstance(mContext).deleteCompareFile("/.sync",remotePath);
                    if(localPathList!=null && localPathList.size()>0) {
                        QCL_Server qcl_server = new QBW_ServerController(mContext).getServer(macAddress);
                        // A "qtf" prefix marks a team folder.
                        boolean isTeamFolder = remotePath.startsWith("qtf");
                        FolderSyncPairManager.getInstance(mContext).delPairFolder(localPathList.get(index),qcl_server ,isTeamFolder,isDeleteAction);
                    }
                    // When only some pairs stop, the blacklist is cleared at the parent folder. If
                    // the parent still appears in a remaining pair's remote path, only this path's
                    // entries are cleared. Example: stopping /a/b while /a/c is still paired keeps
                    // /a's list and clears /a/b.
                    if(!isClearAll){
                        String remoteTargetStr = remotePath;
                        if(!SyncUtils.isAtRootFolder(remotePath)){
                            remoteTargetStr = SyncUtils.getParentFolderDir(remotePath);
                        }
                        if(isStartWithRemotePath(macAddress,remoteTargetStr)){
                            remoteTargetStr = remotePath;
                        }
                        FilterDirManager.getInstance(mContext).deleteBlackList(macAddress,remoteTargetStr ,null);
                    }
                    ++index;
                    DebugLog.log("[SYNC] - Done stop folder sync path:"+remotePath);
                }
                if(isClearAll){
                    SyncUtils.deleteAllMetadataFile(mContext,macAddress);
                }
                if(localPathList!=null){
                    NotificationMgr.getInstance().closeAllTransferNotification(mContext);
                }
            }
		} catch (Exception e) {
			DebugLog.log(e);
		}finally {
			// Counted again after delPairFolder, so the flags reset and onDeInit runs only once
			// this server has no pairs left. This runs even if a step above threw.
			if(FolderSyncPairManager.getInstance(mContext).getPairFolderCount(macAddress)==0) {
				editor.putBoolean("folder_sync_is_enabled", false)
						.putBoolean("folder_sync_init_scan_ok", false)
						.putBoolean("folder_sync_stopping", false).commit();
				SyncFileManager.getInstance(mContext).onDeInit();
			}
			// Cleared in finally so a failure never leaves the stop marked as in progress. The
			// callback always gets skippedSuc false and isDeleteAction as allFolder.
			mIsDoingStopFolderSync = false;
			if(onSetFolderSync!=null){
				onSetFolderSync.onStopFinish(macAddress,false,isDeleteAction);
			}
		}
	}

	/**
	 * Matches on contains, not a prefix test: any remaining pair path holding remoteTarget
	 * anywhere counts. An empty pair list gives false.
	 */
	private boolean isStartWithRemotePath(String macAddress,String remoteTarget){
        List<String> remoteList = FolderSyncPairManager.getInstance(mContext).getPairFolderRemoteList(macAddress);
        boolean isStartWith=false;
        for(String remotePath:remoteList){
            isStartWith = remotePath.contains(remoteTarget);
            if(isStartWith){
                break;
            }
        }
        return isStartWith;
    }

	public void removeFileObserverByRemoteList(String serverUniId,List<String> pathList){
        List<String> localPathList = new ArrayList<String>();
        for(String remotePath:pathList){
            localPathList.add(FolderSyncPairManager.getInstance(mContext).getFolderSyncLocalDir(serverUniId,remotePath));
        }
        List<FileObserverItem> deleteFileObeserverItemList = new ArrayList<>();
        try {
            if (mObserverSet != null) {
                mObserverSetRemoving = true;
                Collection<FileObserverItem> observers = mObserverSet.values();
                for (FileObserverItem item : observers) {
                    if (!item.isFolderSync) { //Only folder sync FileObserver items are removed
                        continue;
                    }
                    boolean isFind = false;
                    for(String localPath:localPathList){
                        if (item.mFileItem.getDownloadDestPath().startsWith(localPath)) {
                            isFind = true;
                            break;
                        }
                    }
                    if (isFind) {
                        DebugLog.log("SyncFileManager, stopWatching, pathDir:" + item.mFileItem.getDownloadDestPath() + ", filename:" + item.mFileItem.getName());
                        FileObserverStopWatching(item.mSingleFileObserver);
                        if (mObserverItemSet != null) {
                            mObserverItemSet.remove(item.mFileItem.getDownloadDestPath());
                        }
                        deleteFileObeserverItemList.add(item);
                    }
                }
            }
            // Entries leave mObserverSet only after the loop over values(), because removing from
            // a Hashtable while iterating its values throws ConcurrentModificationException. The
            // key must be built the same way as when the entry was added.
            for (FileObserverItem item : deleteFileObeserverItemList) {
                mObserverSet.remove(SyncUtils.formatPath(item.getPathDir(), item.getPathFileName()));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Reset in finally so a failed removal does not leave the flag raised.
            mObserverSetRemoving = false;
        }
    }

	private boolean getSkipFileFilter(String path){
	    boolean isSkip=false;
	    // Files with these working suffixes are skipped.
	    if(path.endsWith(".markdelete") || path.endsWith(".download") ||path.endsWith(".temp")){
	        isSkip=true;
        }
        return isSkip;
    }

	/**
	 * Only FolderChangeObserver and SingleFileObserver are started; null and other types are
	 * ignored.
	 */
	private void FileObserverDoStartWatching(String path_str,FileObserver fo){
		if(fo == null)
			return;
		if(fo instanceof FolderChangeObserver){
			FolderChangeObserver mfo = (FolderChangeObserver)fo;
			mfo.startWatching();
		}else if (fo instanceof SingleFileObserver) {
			SingleFileObserver mfo = (SingleFileObserver)fo;
			mfo.startWatching();
		}
	}
	
	private void FileObserverDoStopWatching(FileObserver fo){
		if(fo == null)
			return;
		if(fo instanceof FolderChangeObserver){
			FolderChangeObserver mfo = (FolderChangeObserver)fo;
			mfo.stopWatching();
		}else if (fo instanceof SingleFileObserver) {
			SingleFileObserver mfo = (SingleFileObserver)fo;
			mfo.stopWatching();
		}
	}
	
	private synchronized void onHandleMoveEvent(boolean isDirectory,String from,String to) {
        String fromRemoteDir = FolderSyncPairManager.getInstance(mContext).getFolderSyncRemoteDir(mFolderSyncServer,from);
        String toRemoteDir = FolderSyncPairManager.getInstance(mContext).getFolderSyncRemoteDir(mFolderSyncServer,to);
        FileItem mfileItemTo = FileItem.newFileItem(isDirectory, to, toRemoteDir);
        FileItem mfileItemFrom = FileItem.newFileItem(isDirectory, from, fromRemoteDir);
        // The old path's observers are stopped before the new path's start, for both the file and,
        // for folders, the directory tree.
        if(isDirectory){
            StopMonitorFile(mfileItemFrom,true);
            StopMonitorDirectory(from,true);
            StartMonitorFile(mfileItemTo,true);
            StartMonitorDirectory(to, true);
        }else{
            StopMonitorFile(mfileItemFrom,true);
            StartMonitorFile(mfileItemTo, true);
        }
        // A moved pair root is fully handled there, so no move event is logged and no rescan is
        // run.
        if(handleLocalRootFolderGoneByRenameMove(isDirectory, from, to,fromRemoteDir))return;
		qbox_get_sync_log.Data data = new qbox_get_sync_log.Data(isDirectory, 8, fromRemoteDir, toRemoteDir, to, TransferTaskParam.SyncType.FOLDER_SYNC);
        FolderSyncManager.getInstance(mContext).insertEventLogToDb("Folder.onEvent.doMove",data, mFolderSyncServer);
		DebugLog.log("on event move, folder:" + isDirectory + ", from:" + from + ", to:" + to);
        HashSet<String> set = new HashSet<>();
        // Only the old location is rescanned.
        set.add(from);
        mediaStoreRescan(set);
    }

	private synchronized void OnHandleRenameEvent(int index, String path, String oldShortPath, String newShortPath, String oldRemotePath, String newRemotePath) {
        // Any index above zero is treated as a directory.
        boolean isDirectory = (index > 0);
        PairFolderInfo pairFolderInfo = FolderSyncPairManager.getInstance(mContext).getPairFolderInfoByLocal(mFolderSyncServer,SyncUtils.formatDir(path + newShortPath));
        // Events for a pair paused by an error are dropped.
        if(pairFolderInfo!=null && pairFolderInfo.isErrorPaused()){
            DebugLog.log("190919 - Pair Folder was error paused, drop event, path:"+pairFolderInfo.remotePath);
            return;
        }
        if(handleLocalRootFolderGoneByRenameMove(isDirectory, path + oldShortPath, path + newShortPath,oldRemotePath))return;
        qbox_get_sync_log.Data data = new qbox_get_sync_log.Data(index > 0, 11, oldRemotePath, newRemotePath, path + newShortPath, TransferTaskParam.SyncType.FOLDER_SYNC);
        FolderSyncManager.getInstance(mContext).insertEventLogToDb("Folder.onEvent.doRename",data, mFolderSyncServer);
        HashSet<String> set = new HashSet<>();
        set.add(path+oldShortPath);
        mediaStoreRescan(set);
	}

    private boolean handleLocalRootFolderGoneByRenameMove(boolean isDirectory, String from, String to,String fromRemoteDir) {
	    // Applies only to a directory that is the root of a paired remote folder. Team folders log
	    // a leave event and report the new contents as created. Other pairs are paused with an
	    // error. Returning true tells the caller to skip its usual event logging.
	    if(isDirectory && FolderSyncPairManager.getInstance(mContext).isRootOfSyncRemoteFolder(mFolderSyncServer,fromRemoteDir)){
            if(fromRemoteDir.startsWith("qtf://")){
                qbox_get_sync_log.Data data = new qbox_get_sync_log.Data(isDirectory, 125, "0", "0", "",fromRemoteDir, from,"", TransferTaskParam.SyncType.FOLDER_SYNC);
                FolderSyncManager.getInstance(mContext).insertEventLogToDb("OnHandleRenameEvent.teamFolderLeaveLog",data, mFolderSyncServer);
            }else{
                FolderSyncPairManager.getInstance(mContext).pausePairFolderByErrorPause(mFolderSyncServer,null,fromRemoteDir);
            }
            if(fromRemoteDir.startsWith("qtf://")){
                //Report every item under the new location as created
                ArrayList<String> filePath = new ArrayList<>();
                getLocalFolderItemRecursive(filePath,new QCL_File(mContext,to));
                for(String localPath:filePath){
                    // isDirectory is reset for each item found under the new location.
                    isDirectory = SyncUtils.isDirectoryByPath(localPath);
                    DebugLog.log("handleLocalRootFolderGoneByRenameMove.onHandleCreateEvent, localPath:" + localPath);
                    onHandleCreateEvent(isDirectory, mFolderSyncServer, localPath);
                }
            }
            return true;
        }
        return false;
    }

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
        int deleteCount = SmartDeleteManager.getInstance().deleteSmartDelete("onHandleCreateEvent",isFolder,serverUniqueId,remotePath);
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
    private void mediaStoreRescan(Set<String> onHandleMediaSet) {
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
     * responseStatus is a one-element out array, and element 0 must already be set because the
     * local-only branch calls setStatus on it. SUBMIT_OK is returned only when the database rename
     * succeeds. Network, session or unexpected-status failures keep the log, while exceptions and
     * status 5 drop it.
     */
    public FolderSyncManager.SubmitTaskResult moveFolderSyncFile(FileItem fileItem, QCL_Server curServer, long schedId, TransferTaskParam.SyncType syncType, EnumUtil.SyncMethod remoteSyncMethod, final NasDaemonTaskState[] responseStatus) {
        FolderSyncManager.SubmitTaskResult result;
        try {
            boolean isFolderType = fileItem.isFolderType();
            String localOldPath = SyncUtils.formatPath(isFolderType,fileItem.getDownloadDestPath(), fileItem.getName());
            String localNewPath = fileItem.getNewLocalPath();

            String remoteOldPath = SyncUtils.formatPath(isFolderType, fileItem.getTargetPath(), fileItem.getName());
            String remoteNewPath = fileItem.getNewRemotePath();

            String oldRootFolder, oldName, newRootFolder, newName, localOldRootFolder, localNewRootFolder;
            // Folders are split with the SyncUtils parent helpers and files with FilenameUtils;
            // for example, getFullPath("/s/a/c.txt") gives "/s/a/" and getName gives "c.txt".
            if(isFolderType){
                oldRootFolder = SyncUtils.getParentFolderDir(remoteOldPath);
                oldName = SyncUtils.getParentFolderName(remoteOldPath);

                newRootFolder = SyncUtils.getParentFolderDir(remoteNewPath);
                newName = SyncUtils.getParentFolderName(remoteNewPath);

                localOldRootFolder = SyncUtils.getParentFolderDir(localOldPath);
                localNewRootFolder = SyncUtils.getParentFolderDir(fileItem.getNewLocalPath());
            }else{
                oldRootFolder = FilenameUtils.getFullPath(remoteOldPath);
                oldName = FilenameUtils.getName(remoteOldPath);
                newRootFolder = FilenameUtils.getFullPath(remoteNewPath);
                newName = FilenameUtils.getName(remoteNewPath);

                localOldRootFolder = FilenameUtils.getFullPath(localOldPath);
                localNewRootFolder = FilenameUtils.getFullPath(fileItem.getNewLocalPath());
            }

            // When the remote method is not applied, the NAS is not contacted and status is forced
            // to 1, so only the database record is renamed.
            if (SyncUtils.isApplyRemoteSyncMethod(remoteSyncMethod)) {
                // Returning before acquiring a session keeps the log, so the move is retried once
                // the network returns.
                if (isNetworkNotAvailable()) {
                    result = FolderSyncManager.SubmitTaskResult.SUBMIT_ERR_KEEP_LOG;
                    return result;
                }
                QBW_CommandResultController returnValue = new QBW_CommandResultController();
                QCL_Session curSession = QBW_SessionManager.acquireSingletonObject().acquireSession(curServer, true, returnValue);
                if (curSession == null || curSession.getSid().isEmpty()) {
                    result = FolderSyncManager.SubmitTaskResult.SUBMIT_ERR_KEEP_LOG;
                    DebugLog.log("get session fail, errorCode:" + returnValue.getErrorCode());
                    return result;
                }

                // Move on the NAS, then check where the item ended up
                responseStatus[0] = ListController.moveAfterCheck(mContext, curSession, isFolderType, oldRootFolder, oldName, newRootFolder, newName, fileItem.getSize(), fileItem.getTime());

                // This item pairs the old local path with the new remote path, so the NAS check
                // looks at the destination, not the source.
                FileItem tmpFileItem = FileItem.newFileItem(isFolderType, localOldPath, remoteNewPath);
                int isOnNas =SyncProcessHelper.getInstance(mContext).isFileOnNas(tmpFileItem, curSession);
                DebugLog.log("[Move] moveAfterCheck:" + responseStatus[0].getStatus()+", isOnNas:"+isOnNas+", newRemotePath:"+remoteNewPath);
                QCL_File tmpOldFile = new QCL_File(this.mContext, localOldPath);
                // When the NAS check returns 0 and the old local copy is gone, whatever exists at
                // the new local path is queued for upload instead.
                if (isOnNas == 0 && !tmpOldFile.exists())
                    uploadIfNewLocalPathExist("moveFolderSyncFile", curServer, isFolderType, fileItem.getNewLocalPath(), oldRootFolder, oldName);
                // If the check returns 1 but neither the old nor the new local path exists, there
                // is nothing left locally to rename, so the log is dropped.
                if (isOnNas == 1 && !tmpOldFile.exists() && !(new QCL_File(this.mContext, localNewPath)).exists()) {
                    DebugLog.log("[Move] isOnNas:1, old & new Local file was not exist, old:" + localOldPath + ", new:" + localNewPath);
                    result = FolderSyncManager.SubmitTaskResult.SUBMIT_ERR_DROP_LOG;
                    return result;
                }
            } else {
                responseStatus[0].setStatus(1);
            }

            if(responseStatus[0].getStatus() == 1){
                // Only a SUBMIT_OK rename returns here; any other rename result falls through to
                // SUBMIT_ERR_KEEP_LOG.
                result = renameTaskUpdateDb(fileItem.getServerUniqueId(), isFolderType, localOldRootFolder, localNewRootFolder, oldName, newName, TransferStatusDefineValue.ActionTodo.valueOf(fileItem.getActionTodo()), schedId, syncType, null);
                if (result == FolderSyncManager.SubmitTaskResult.SUBMIT_OK)
                    return result;
            }else if(responseStatus[0].getStatus() == 5){
                // Status 5 removes the record for the old remote path and drops the log without
                // renaming anything.
                QsyncTransferDatabaseManager.getInstance().delete(curServer.getNASUid(), curServer.getNasUserId(), FilenameUtils.getFullPath(remoteOldPath), FilenameUtils.getName(remoteOldPath));
                result = FolderSyncManager.SubmitTaskResult.SUBMIT_ERR_DROP_LOG;
                return result;
            }
        } catch (Exception e) {
            DebugLog.log(e);
            result = FolderSyncManager.SubmitTaskResult.SUBMIT_ERR_DROP_LOG;
            return result;
        }
        // Reached when the status is neither 1 nor 5, or when the rename did not succeed, so the
        // log is kept for retry.
        result = FolderSyncManager.SubmitTaskResult.SUBMIT_ERR_KEEP_LOG;
        return result;
    }


    /**
     * Folder paths must end with a separator. "/s/a/b/" becomes "/s/a/b", so the root is "/s/a/"
     * and the name is "b". Without the trailing separator, the last component would be cut off.
     */
    public FolderSyncManager.SubmitTaskResult requestMoveFolderSyncFileAtLocal(QCL_Server curServer, boolean isFolderType, String oldLocalPath, String newLocalPath, long schedId, TransferTaskParam.SyncType syncType, TransferTaskParam.TransferTaskListener listener) {
        String oldRootFolder = null, newRootFolder = null, name = null, newName = null;
        if (isFolderType) {
            oldLocalPath  = FilenameUtils.getFullPathNoEndSeparator(oldLocalPath );
            newLocalPath  = FilenameUtils.getFullPathNoEndSeparator(newLocalPath );
            oldRootFolder = FilenameUtils.getFullPath(oldLocalPath);
            newRootFolder = FilenameUtils.getFullPath(newLocalPath);
            name = FilenameUtils.getName(oldLocalPath);
            newName = FilenameUtils.getName(newLocalPath);
        } else {
            oldRootFolder = FilenameUtils.getFullPath(oldLocalPath);
            newRootFolder = FilenameUtils.getFullPath(newLocalPath);
            name = FilenameUtils.getName(oldLocalPath);
            newName = FilenameUtils.getName(newLocalPath);
        }
        return requestRenameTask(curServer.getUniqueID(), isFolderType, oldRootFolder, newRootFolder, name, newName, TransferStatusDefineValue.ActionTodo.MOVE_AT_LOCAL, schedId, syncType, listener);
    }


    /**
     * Applies a move on the device, then renames the database records. Returns SUBMIT_ERR_DROP_LOG
     * when the source is already gone (after queuing a download) and SUBMIT_ERR_KEEP_LOG on
     * exceptions. Otherwise it returns SUBMIT_OK, even when the rename is skipped or fails.
     */
    protected FolderSyncManager.SubmitTaskResult moveTaskForLocal(FileItem fileItem, QCL_Server curServer, long schedId, TransferTaskParam.SyncType syncType, EnumUtil.SyncMethod localSyncMethod) {
        FolderSyncManager.SubmitTaskResult result;

        boolean isFolderType = fileItem.isFolderType();
        String oldLocalPath = SyncUtils.formatPath(isFolderType,fileItem.getDownloadDestPath(), fileItem.getName());
        String newLocalPath = fileItem.getNewLocalPath();

        String oldRemoteTmpPath = FolderSyncPairManager.getInstance(mContext).getFolderSyncRemoteDir(fileItem.getServerUniqueId(), oldLocalPath);

        QCL_File oldFile = new QCL_File(this.mContext, oldLocalPath);
        QCL_File newFile = new QCL_File(this.mContext, newLocalPath);
        // When the source exists, what is on disk decides isFolderType, not the logged item type.
        if(oldFile.exists()){
            if(oldFile.isDirectory()!=isFolderType){
                isFolderType = oldFile.isDirectory();
                fileItem.setType(CommonResource.FOLDER_TYPE);
            }
        }


        String oldRootFolder, oldName, newRootFolder, newName;
        if (isFolderType) {
            oldRootFolder = SyncUtils.getParentFolderDir(oldLocalPath);
            oldName = SyncUtils.getParentFolderName(oldLocalPath);
            newRootFolder = SyncUtils.getParentFolderDir(newLocalPath);
            newName = SyncUtils.getParentFolderName(newLocalPath);
        } else {
            oldRootFolder = FilenameUtils.getFullPath(oldLocalPath);
            oldName = FilenameUtils.getName(oldLocalPath);
            newRootFolder = FilenameUtils.getFullPath(newLocalPath);
            newName = FilenameUtils.getName(newLocalPath);
        }
        NasDaemonTaskState responseStatus = new NasDaemonTaskState();
        // Stale smart-delete log entries for this item are cleared before anything is moved.
        DeleteSmartDeleteLogByFileWasGone(curServer, fileItem, false, responseStatus);
        boolean runRenameTask = true;
        try {
            if (SyncUtils.isApplyLocalSyncMethod(localSyncMethod)) {
                // Identical old and new paths need no filesystem move; only the database rename
                // runs.
                if (oldFile.exists() && !oldLocalPath.equals(newLocalPath)) {
                    boolean isRename = false;
                    if (!isFolderType && newFile.exists()
                            && oldFile.length() == newFile.length() && oldFile.lastModified() == newFile.lastModified()){
                        //當Source檔案與Destination檔案的size和last modified date完全相同的時候
                        //就當作是Destination存在且與Source相同
                        //因此不需要搬移到Destination，而刪除Source檔案
                        isRename = false;
                        // The old remote record and the source are removed here, but runRenameTask
                        // stays true, so the database rename still runs.
                        QsyncTransferDatabaseManager.getInstance().delete(curServer.getNASUid(), curServer.getNasUserId(), FilenameUtils.getFullPath(oldRemoteTmpPath), FilenameUtils.getName(oldRemoteTmpPath));
                        notTriggerEventDelete(oldLocalPath, fileItem.isFolderType());
                        DebugLog.log("200716 - Delete source due to source file is equal to destination");
                    }
                    else
                    {
                        isRename = true;
                    }
                    if (isRename) {
                        // The parent of the new path is created before the move. The move's result
                        // decides whether the database rename runs at all.
                        notTriggerEventCreate(FilenameUtils.getFullPath(newLocalPath), isFolderType);
                        runRenameTask = notTriggerEventMove(oldLocalPath, newLocalPath, isFolderType);
                        DebugLog.log(String.format("move %s on local from: %s to %s", isFolderType ? "directory" : "file", oldLocalPath, newLocalPath));
                    }
                } else if (!oldFile.exists()) {
                    downloadIfNewRemotePathExist("moveTaskForLocal", curServer, isFolderType, newLocalPath, oldRootFolder, oldName);
                    QsyncTransferDatabaseManager.getInstance().delete(curServer.getNASUid(), curServer.getNasUserId(), FilenameUtils.getFullPath(oldRemoteTmpPath), FilenameUtils.getName(oldRemoteTmpPath));
                    result = FolderSyncManager.SubmitTaskResult.SUBMIT_ERR_DROP_LOG;
                    return result;
                }

            }
            // If the local method is not applied, no file is touched and only the database records
            // are renamed.
            if (runRenameTask) {
                result = renameTaskUpdateDb(fileItem.getServerUniqueId(), isFolderType, oldRootFolder, newRootFolder, oldName, newName, TransferStatusDefineValue.ActionTodo.valueOf(fileItem.getActionTodo()), schedId, syncType, null);
                if (result == FolderSyncManager.SubmitTaskResult.SUBMIT_OK) {
                    if (isFolderType){
                        // A folder rescans its old parent and a file rescans its old path, so
                        // MediaStore drops entries for the old location.
                        final Set<String> foldersNeedMediaStoreRescan = new HashSet<>(Collections.singleton(oldRootFolder));
                        mediaStoreRescan(foldersNeedMediaStoreRescan);
                    }
                    else{
                        final Set<String> foldersNeedMediaStoreRescan = new HashSet<>(Collections.singleton(oldLocalPath));
                        mediaStoreRescan(foldersNeedMediaStoreRescan);
                    }
                    return result;
                }
            }
        } catch (Exception e) {
            DebugLog.log(e);
            result = FolderSyncManager.SubmitTaskResult.SUBMIT_ERR_KEEP_LOG;
            return result;
        }
        // Reached when the rename was skipped or did not succeed; the old location is still
        // rescanned and the task reports SUBMIT_OK.
        if (isFolderType){
            final Set<String> foldersNeedMediaStoreRescan = new HashSet<>(Collections.singleton(oldRootFolder));
            mediaStoreRescan(foldersNeedMediaStoreRescan);
        }
        else{
            final Set<String> foldersNeedMediaStoreRescan = new HashSet<>(Collections.singleton(oldLocalPath));
            mediaStoreRescan(foldersNeedMediaStoreRescan);
        }
        result =FolderSyncManager.SubmitTaskResult.SUBMIT_OK;
        return result;
    }



    /**
     * Maps the new local path to its remote path and queues download log entries only when
     * getNasFileInfo reports 2. A folder yields one entry per item in its recursive NAS listing,
     * and each local target is mapped through the folder-sync pair.
     */
    private void downloadIfNewRemotePathExist(String caller, QCL_Server curServer, boolean isFolderType, String localPath, String oldRootFolder, String oldName) {
        String remotePath = FolderSyncPairManager.getInstance(mContext).getFolderSyncRemoteDir(curServer.getUniqueID(), localPath);
        String remoteRootFolder = isFolderType ? SyncUtils.getParentFolderDir(remotePath) : FilenameUtils.getFullPath(remotePath);
        String remoteName = isFolderType ? SyncUtils.getParentFolderName(remotePath) : FilenameUtils.getName(remotePath);
        QCL_Session curSession = SessionManager.getSingletonObject().acquireSession(curServer, new QBW_CommandResultController());
        int[] isOnNasSynced = new int[1];
        SyncProcessHelper.getInstance(mContext).getNasFileInfo(isFolderType, remoteRootFolder, remoteName, curSession, isOnNasSynced, null);
        if (isOnNasSynced[0] == 2) {
            if (isFolderType) {
                ArrayList<String> remoteFileList = new ArrayList<>();
                String remoteTmpPath = SyncUtils.formatDirNoEndSeparator(remotePath);
                getNASFolderItemRecursive(remoteFileList, curSession, remoteTmpPath, remoteTmpPath);
                for (Iterator<String> iterator = remoteFileList.iterator(); iterator.hasNext(); ) {
                    String path = iterator.next();
                    String toPath = FolderSyncPairManager.getInstance(mContext).getFolderSyncLocalDir(curServer.getUniqueID(), path);
                    boolean isDir = SyncUtils.isDirectoryByPath(path);
                    qbox_get_sync_log.Data reData = new qbox_get_sync_log.Data(isDir, 4, "", path, toPath, TransferTaskParam.SyncType.FOLDER_SYNC);
                    // Download entries get a remote log id; the upload entries below do not.
                    reData.setRemoteLogId();
                    FolderSyncManager.getInstance(this.mContext).insertEventLogToDb(caller, reData, curServer.getUniqueID());
                }
            } else {
                qbox_get_sync_log.Data reData = new qbox_get_sync_log.Data(isFolderType, 4, "", remotePath, localPath, TransferTaskParam.SyncType.FOLDER_SYNC);
                reData.setRemoteLogId();
                FolderSyncManager.getInstance(this.mContext).insertEventLogToDb(caller, reData, curServer.getUniqueID());
            }

            // File info for the old location is removed only when nothing exists there any more. A
            // null or empty root is only logged.
            if (oldRootFolder != null && !oldRootFolder.isEmpty()) {
                String strOldPath = isFolderType ? SyncUtils.formatPath(oldRootFolder, oldName) : oldRootFolder;
                FileItem showFileItem = new FileItem();
                showFileItem.setDownloadDestPath(strOldPath);
                showFileItem.setName(isFolderType ? "" : oldName);
                showFileItem.setType(isFolderType ? CommonResource.FOLDER_TYPE : "");
                // For a folder the name is empty and the destination is root plus folder name; for
                // a file they are the root and the file name. Either way the same full path is
                // checked.
                QCL_File oldPath = new QCL_File(this.mContext, SyncUtils.formatPath(true, showFileItem.getDownloadDestPath(), showFileItem.getName()));
                if (!oldPath.exists()) {
                    SyncProcessHelper.getInstance(mContext).removeFileInfoByLocal(showFileItem, curServer);
                }
            } else {
                DebugLog.log("oldDir is null or empty");
            }
        }
    }

    /**
     * Does nothing unless the new local path exists. A folder list starts with the folder itself,
     * followed by everything below it, so each gets its own upload log entry.
     */
    private void uploadIfNewLocalPathExist(String caller, QCL_Server curServer, boolean isFolderType, String localPath, String oldRootFolder, String oldName) {
        String path = FolderSyncPairManager.getInstance(mContext).getFolderSyncRemoteDir(curServer.getUniqueID(), localPath);
        QCL_File file = new QCL_File(this.mContext, localPath);
        if (file.exists()) {
            if (isFolderType) {
                ArrayList<String> localFileList = new ArrayList<>();
                localFileList.add(localPath);
                getLocalFolderItemRecursive(localFileList, file);
                for (Iterator<String> iterator = localFileList.iterator(); iterator.hasNext(); ) {
                    String fromPath = iterator.next();
                    String toPath = FolderSyncPairManager.getInstance(mContext).getFolderSyncRemoteDir(curServer.getUniqueID(), fromPath);
                    // Whether an entry is a directory is decided from the mapped remote path
                    // string, not from the local file.
                    boolean isDir = SyncUtils.isDirectoryByPath(toPath);
                    qbox_get_sync_log.Data reData = new qbox_get_sync_log.Data(isDir, 14, "", toPath, fromPath, TransferTaskParam.SyncType.FOLDER_SYNC);
                    FolderSyncManager.getInstance(this.mContext).insertEventLogToDb(caller, reData, curServer.getUniqueID());
                }

            } else {
                qbox_get_sync_log.Data reData = new qbox_get_sync_log.Data(isFolderType, 14, "", path, localPath, TransferTaskParam.SyncType.FOLDER_SYNC);
                FolderSyncManager.getInstance(this.mContext).insertEventLogToDb(caller, reData, curServer.getUniqueID());
            }


            if (oldRootFolder != null && !oldRootFolder.isEmpty()) {
                String strOldPath = isFolderType ? SyncUtils.formatPath(oldRootFolder, oldName) : oldRootFolder;
                FileItem showFileItem = new FileItem();
                showFileItem.setDownloadDestPath(strOldPath);
                showFileItem.setName(isFolderType ? "" : oldName);
                showFileItem.setType(isFolderType ? CommonResource.FOLDER_TYPE : "");
                QCL_File oldPath = new QCL_File(this.mContext, SyncUtils.formatPath(true, showFileItem.getDownloadDestPath(), showFileItem.getName()));
                if (!oldPath.exists()) {
                    SyncProcessHelper.getInstance(mContext).removeFileInfoByLocal(showFileItem, curServer);
                }
            } else {
                DebugLog.log("oldDir is null or empty");
            }
        }
    }

    /**
     * Creates every level of the target path on the NAS. Returns false when the network or
     * session is unavailable or the NAS neither made nor had the last level (no permission, quota
     * ...). The method also returns true when the remote method is not applied.
     */
    protected boolean mkdirForRemote(FileItem fileItem, QCL_Server curServer, EnumUtil.SyncMethod remoteSyncMethod){
        int result = -1;
        if (SyncUtils.isApplyRemoteSyncMethod(remoteSyncMethod)) {
            if (isNetworkNotAvailable()) {
                return false;
            }
            QBW_CommandResultController returnValue = new QBW_CommandResultController();
            QCL_Session curSession = SessionManager.getSingletonObject().acquireSession(curServer, returnValue);
            String remotePath, remoteRootFolder;
            String[] remoteSubFolders;
            if (curSession == null || curSession.getSid().isEmpty()) {
                DebugLog.log("get session fail, errorCode:" + returnValue.getErrorCode());
                return false;
            }else{
                // A folder item holds its parent as target path and its own name.
                remotePath = SyncUtils.formatPath(true, fileItem.getTargetPath(), fileItem.getName());
                remoteRootFolder = SyncUtils.getRootFolder(remotePath);
                String leftRemotePath = remotePath.replace(remoteRootFolder, "");
                remoteSubFolders = leftRemotePath.split("/");
                int totalRemoteFolders =  remoteSubFolders.length;
                ArrayList<String> remoteFullFolderPathList = new ArrayList<>();

                //First Level
                String curRemoteRootFolder = remoteRootFolder;
                String name = remoteSubFolders[0];
                String fullPath =  SyncUtils.formatPath(true, curRemoteRootFolder,name);
                remoteFullFolderPathList.add(fullPath);

                if(totalRemoteFolders>1){
                    for(int i=1;i<remoteSubFolders.length;i++){
                        curRemoteRootFolder = fullPath;
                        name = remoteSubFolders[i];
                        fullPath =  SyncUtils.formatPath(true, curRemoteRootFolder,name);
                        remoteFullFolderPathList.add(fullPath);
                    }
                }

                // Folders are created in list order, so each parent exists before its child is
                // added.
                for(String remoteFullFolderPath:remoteFullFolderPathList){
                    remoteRootFolder = SyncUtils.getParentFolderDir(remoteFullFolderPath);
                    name = SyncUtils.getParentFolderName(remoteFullFolderPath);
                    result = ListController.addFolder(curSession, remoteRootFolder, name, null);
                    DebugLog.log("[SYNC] - Create folder task @mkdirForRemote, status:" + result + ", root:" + remoteRootFolder + ", name:" + name);
                }
                // The folder is there only when the NAS made it (1) or already had it (2, 33).
                if (result != 1 && result != 2 && result != 33) {
                    return false;
                }
            }

        }
        return true;
    }
    /**
     * Always returns true. The database insert and synced-view entry happen only when local
     * creation reports true, while monitoring starts in every case where the local method applies.
     */
    protected boolean mkdirForLocal(FileItem fileItem, TransferTaskParam.SyncType syncType,EnumUtil.SyncMethod localSyncMethod) {

        if (SyncUtils.isApplyLocalSyncMethod(localSyncMethod)) {
            boolean isFolderType = CommonResource.isFolderType(fileItem.getType());
            // A folder item's destination is its parent folder: the folder itself is made.
            String downloadDestPath = isFolderType ? SyncUtils.formatPath(true, fileItem.getDownloadDestPath(), fileItem.getName())
                    : fileItem.getDownloadDestPath();
            if (notTriggerEventCreate(downloadDestPath, isFolderType)) {
                QCL_Server curServer = new QBW_ServerController(mContext).getMonitorServer(fileItem.getServerUniqueId(), syncType.ordinal());
                // The status is set before the insert, so the stored record carries it.
                fileItem.setTransferStatus(2);
                SyncProcessHelper mSyncProcessHelper = SyncProcessHelper.getInstance(mContext);
                mSyncProcessHelper.insertFileItemIntoDb(mContext, curServer, fileItem, syncType, TransferStatusDefineValue.TypeCode.TYPE_SYNC_DOWNLOAD);
                mSyncProcessHelper.insertFileItemToSyncedView(mContext, curServer, fileItem, syncType);
            }
            // The item is monitored even when creation returned false; for a folder the sub-folders
            // of its parent are monitored, the folder itself among them.
            StartMonitorFile(fileItem, true);
            if (isFolderType) {
                StartMonitorDirectory(fileItem.getDownloadDestPath(), true);
            }
            return true;
        } else {
            return true;
        }
    }

    // delete from local side when syncing
    protected int deleteForLocal(String method, FileItem fileItem, QCL_Server server, EnumUtil.SyncMethod syncMethod)
    {
        // The status is reset and the smart-delete log cleared before anything else, even when the
        // local sync method does not apply and the method just returns 1.
        fileItem.setTransferStatus(0);
        DeleteSmartDeleteLogByFileWasGone(server, fileItem, false, new NasDaemonTaskState());
        if (SyncUtils.isApplyLocalSyncMethod(syncMethod)) {

            TransferManager transferManager = TransferManager.getInstance();

            String localPath = fileItem.getDownloadDestPath() + fileItem.getName();
            QCL_File file = new QCL_File(mContext, localPath);
            // A local file that is already gone only needs the media store rescanned. No session
            // or network is needed.
            if (!file.exists()) {
                HashSet<String> pathSet = new HashSet<>(Collections.singleton(localPath));
                mediaStoreRescan(pathSet);
                return 5;
            }
            // The network is checked only after the local existence check, so a missing file never
            // returns -3.
            if (isNetworkNotAvailable()) {
                return -3;
            }

            int result[] = new int[1];
            QBW_CommandResultController commandResultController = new QBW_CommandResultController();
            QCL_Session qs = SessionManager.getSingletonObject().acquireSession(server, commandResultController);
            // A null session or an empty sid ends with -3 before any remote lookup.
            if (qs == null || qs.getSid().isEmpty()) {
                DebugLog.log("get session fail, errorCode:" + commandResultController.getErrorCode());
                return -3;
            }

            SyncProcessHelper.getInstance(mContext).getNasFileInfo(fileItem, qs, result, commandResultController);

            // during a multiple deletion a missing remote file is handled like a missing local one
            if (method != null && method.startsWith("doMultipleDeletion") && result[0] == 2) {
                result[0] = 5;
            }

            // The remote lookup gave 2 with error 81, so the local file is left in place and only
            // rescanned.
            if (result[0] == 2 && commandResultController.getErrorCode() == 81) {
                HashSet<String> pathSet = new HashSet<>(Collections.singleton(localPath));
                mediaStoreRescan(pathSet);
                return 5;
            }

            // Only a folder that is the root of a local sync folder pauses its pair and flags the
            // NAS folder as lost. The local delete below still goes ahead.
            if (result[0] == 5 && commandResultController.getErrorCode() == 81) {
                FolderSyncPairManager pairMgr = FolderSyncPairManager.getInstance(mContext);
                String uniqueID = fileItem.getServerUniqueId();
                if (fileItem.isFolderType() && pairMgr.isRootOfSyncLocalFolder(uniqueID, localPath)) {
                    PairFolderInfo pairFolderInfo = pairMgr.getPairFolderInfoByLocal(uniqueID, localPath);
                    pairFolderInfo.setErrorPaused(true);
                    pairFolderInfo.setNasPairFolderLost(true);
                    pairMgr.pausePairFolder(uniqueID, null, pairFolderInfo.remotePath);
                }
            }

            // Both the upload and download queue entries are dropped and the offline record
            // removed before the files are deleted. On a delete exception they stay removed.
            transferManager.removeTransferProcessItem(TransferStatusDefineValue.TypeCode.TYPE_SYNC_DOWNLOAD, server, fileItem, false);
            transferManager.removeTransferProcessItem(TransferStatusDefineValue.TypeCode.TYPE_SYNC_UPLOAD, server, fileItem, false);
            SyncProcessHelper.getInstance(mContext).removeFileInfoByLocal(fileItem, server);
            try {
                notTriggerEventDelete(localPath, fileItem.isFolderType());
                // The partial download temp file is deleted along with the item itself.
                notTriggerEventDelete(SyncUtils.getDownloadTempPath(fileItem.getDownloadDestPath(), fileItem.getName()), fileItem.isFolderType());
            } catch (Exception err) {
                err.printStackTrace();
                return -3;
            }
            StopMonitorFile(fileItem, true);
            HashSet<String> pathSet = new HashSet<>(Collections.singleton(localPath));
            mediaStoreRescan(pathSet);
        }
        return 1;
    }


    public FolderSyncManager.SubmitTaskResult requestRenameFolderSyncFileAtLocal(QCL_Server server, boolean isFolder, String oldPath, String newPath, long batchCode, TransferTaskParam.SyncType syncType, TransferTaskParam.TransferTaskListener listener) {
        String oldDir, newDir, oldName, newName;
        if (isFolder) {
            // Folder paths end in a separator, which is stripped first. For example,
            // "/sd/Sync/Docs/" gives oldDir "/sd/Sync/" and oldName "Docs".
            String tempOldPath = FilenameUtils.getFullPathNoEndSeparator(oldPath);
            oldDir = FilenameUtils.getFullPath(tempOldPath);
            // A folder rename is only ever within the same parent. The parent of newPath is
            // ignored.
            newDir = oldDir;
            oldName = FilenameUtils.getName(tempOldPath);
            newName = FilenameUtils.getName(FilenameUtils.getFullPathNoEndSeparator(newPath));
        } else {
            oldDir = FilenameUtils.getFullPath(oldPath);
            newDir = FilenameUtils.getFullPath(newPath);
            // A file rename must keep its directory. A move to another directory is dropped.
            if (!oldDir.equals(newDir)) {
                DebugLog.log("old directory must equal to new directory");
                return FolderSyncManager.SubmitTaskResult.SUBMIT_ERR_DROP_LOG;
            } else {
                newDir = oldDir;
            }
            oldName = FilenameUtils.getName(oldPath);
            newName = FilenameUtils.getName(newPath);
        }
        return requestRenameTask(server.getUniqueID(), isFolder, oldDir, newDir, oldName, newName, TransferStatusDefineValue.ActionTodo.RENAME_AT_LOCAL, batchCode, syncType, listener);
    }

    protected int renameTaskForLocal(FileItem fileItem, QCL_Server server, long batchCode, TransferTaskParam.SyncType syncType, EnumUtil.SyncMethod syncMethod) {
        boolean isFolder = fileItem.isFolderType();
        String oldPath = SyncUtils.formatPath(isFolder, fileItem.getDownloadDestPath(), fileItem.getName());
        String newPath = fileItem.getNewLocalPath();
        QCL_File oldPathFile = new QCL_File(mContext, oldPath);
        QCL_File newPathFile = new QCL_File(mContext, newPath);
        boolean moveResult = true;
        String oldDir, newDir, oldName, newName;
        if (isFolder) {
            oldDir = SyncUtils.getParentFolderDir(oldPath);
            oldName = SyncUtils.getParentFolderName(oldPath);
            newDir = SyncUtils.getParentFolderDir(newPath);
            newName = SyncUtils.getParentFolderName(newPath);
        } else {
            oldDir = FilenameUtils.getFullPath(oldPath);
            oldName = FilenameUtils.getName(oldPath);
            newDir = FilenameUtils.getFullPath(newPath);
            newName = FilenameUtils.getName(newPath);
        }
        DeleteSmartDeleteLogByFileWasGone(server, fileItem, false, new NasDaemonTaskState());
        try {

            if (SyncUtils.isApplyLocalSyncMethod(syncMethod)) {
                boolean fileExist = oldPathFile.exists();
                boolean newFileExist = newPathFile.exists();
                // When the old local item is already gone, nothing is moved and no table is
                // updated. Only RENAME_AT_LOCAL tries to fetch the item from its new remote path,
                // and 5 is returned either way.
                if (!fileExist) {
                    // valueOf throws on an unknown or null action string. The catch below turns
                    // that into -3.
                    TransferStatusDefineValue.ActionTodo actionTodo = TransferStatusDefineValue.ActionTodo.valueOf(fileItem.getActionTodo());
                    switch (actionTodo) {
                        case RENAME_AT_LOCAL:
                            downloadIfNewRemotePathExist("renameTaskForLocal", server, isFolder, newPath, oldDir, oldName);
                            break;
                        default:
                            break;
                    }
                    return 5;
                }

                // Old and new paths are equal, so no move is needed and only the tables are
                // updated.
                if (oldPath.equals(newPath) || (!fileExist && newFileExist)) {
                    moveResult = true;
                } else {
                    if (isFolder) {
                        moveResult = notTriggerEventMove(oldPathFile.getPath(), newPathFile.getPath(), isFolder);
                        DebugLog.log("move directory on local, from:" + oldPathFile + ", to:" + newPathFile + ", moveResult:" + moveResult);
                    } else {
                        String newExtension = FilenameUtils.getExtension(newPath);
                        String oldExtension = FilenameUtils.getExtension(oldPath);
                        // With the same extension, the file moves through newPath + ".temp" in two
                        // steps, e.g. a.txt -> A.txt.temp -> A.txt. The move results are not read,
                        // and moveResult stays true.
                        if (oldExtension.equalsIgnoreCase(newExtension)) {
                            String tempFile = newPath + ".temp";
                            QCL_File temPathFile = new QCL_File(mContext, tempFile);
                            notTriggerEventMove(oldPathFile.getPath(), temPathFile.getPath(), isFolder);
                            notTriggerEventMove(temPathFile.getPath(), newPathFile.getPath(), isFolder);
                        } else {
                            notTriggerEventMove(oldPathFile.getPath(), newPathFile.getPath(), isFolder);
                        }
                        moveResult = true;
                        DebugLog.log("move file on local, from:" + oldPathFile + ", to:" + newPathFile);
                    }
                }
            } else {
                // Without the local sync method, nothing is moved and the tables get a file-style
                // rename. No folder download, directory monitoring or folder rescan follows.
                isFolder = false;
            }

            if (moveResult) {
                String actionTodo = fileItem.getActionTodo();
                FolderSyncManager.SubmitTaskResult submitTaskResult = renameTaskUpdateDb(fileItem.getServerUniqueId(), isFolder, oldDir, newDir, oldName, newName, TransferStatusDefineValue.ActionTodo.valueOf(actionTodo), batchCode, syncType, null);
                if (submitTaskResult != FolderSyncManager.SubmitTaskResult.SUBMIT_OK) {
                    // A table update failure only fails the task when the local sync method
                    // applies. Otherwise the task still ends with 1.
                    if (SyncUtils.isApplyLocalSyncMethod(syncMethod)) {
                        return -3;
                    }
                }
                if (isFolder) {
                    downloadIfNewRemotePathExist("renameTaskForLocal-Folder", server, isFolder, newPath, oldDir, oldName);
                }
            }
        } catch (Exception err) {
            // newPath goes to removeFormattedPathToSyncActionByNasSide before -3 is returned.
            removeFormattedPathToSyncActionByNasSide(isFolder, newPath);
            err.printStackTrace();
            return -3;
        }
        // Monitoring restarts on every path that gets here, even when moveResult is false. For
        // folders the parent of the old path is rescanned, and for files the old file path.
        StartMonitorFile(fileItem, true);
        if (isFolder) {
            StartMonitorDirectory(newPath, true);
            HashSet<String> pathSet = new HashSet<>(Collections.singleton(oldDir));
            mediaStoreRescan(pathSet);
        } else {
            HashSet<String> pathSet = new HashSet<>(Collections.singleton(oldPath));
            mediaStoreRescan(pathSet);
        }

        return 1;
    }

    public FolderSyncManager.SubmitTaskResult requestRenameTask(String uniqueId, boolean isFolder, String oldDir, String newDir, String oldName, String newName, TransferStatusDefineValue.ActionTodo actionTodo, long batchCode, TransferTaskParam.SyncType syncType, TransferTaskParam.TransferTaskListener listener) {
        try {
            QBW_ServerController serverController = new QBW_ServerController(mContext);
            if (uniqueId == null || uniqueId.isEmpty()) {
                String errorMsg = "Error @uploadSyncFile, server uniqueID is null";
                DebugLog.log(errorMsg);
                return FolderSyncManager.SubmitTaskResult.SUBMIT_ERR_DROP_LOG;
            }
            QCL_Server server = serverController.getMonitorServer(uniqueId, syncType.ordinal());

            if (server == null) {
                String errorMsg = "Error @uploadSyncFile, server is null";
                DebugLog.log(errorMsg);
                return FolderSyncManager.SubmitTaskResult.SUBMIT_ERR_DROP_LOG;
            }

            String oldFullPath = SyncUtils.formatPath(isFolder, oldDir, oldName);
            String newFullPath = SyncUtils.formatPath(isFolder, newDir, newName);
            String oldLocalDir = FolderSyncPairManager.getInstance(mContext).getFolderSyncLocalDir(uniqueId, oldFullPath);
            String newLocalDir = FolderSyncPairManager.getInstance(mContext).getFolderSyncLocalDir(uniqueId, newFullPath);

            FileItem fileItem;
            if (isFolder) {
                fileItem = SyncProcessHelper.getInstance(mContext).getOfflineFileInfo(server.getNASUid(), server.getNasUserId(), oldFullPath, "");
            } else {
                fileItem = SyncProcessHelper.getInstance(mContext).getOfflineFileInfo(server.getNASUid(), server.getNasUserId(), oldDir, oldName);
            }
            // With no offline record, the item is built from the local path. Its size comes from
            // whichever of the old or new file exists and stays unset if neither does.
            if (fileItem == null) {
                fileItem = FileItem.newFileItem(isFolder, oldLocalDir, oldFullPath);

                QCL_File oldFile = new QCL_File(mContext, oldLocalDir);
                QCL_File newFile = new QCL_File(mContext, newLocalDir);
                if (oldFile.exists()) {
                    fileItem.setSize(String.valueOf(oldFile.length()));
                } else if (newFile.exists()) {
                    fileItem.setSize(String.valueOf(newFile.length()));
                }
            }

            String newRemotePath = newFullPath;
            if (newRemotePath == null || !(newRemotePath.startsWith("qtf://") || newRemotePath.startsWith("/"))) {
                DebugLog.log("Error move directory, at request, newRemotePath:" + newRemotePath);
                return FolderSyncManager.SubmitTaskResult.SUBMIT_ERR_DROP_LOG;
            }
            fileItem.setNewLocalPath(newLocalDir);
            fileItem.setNewRemotePath(newRemotePath);
            fileItem.setServerUniqueId(mFolderSyncServer);
            fileItem.setOriginalPath(oldLocalDir);
            fileItem.setPath(newLocalDir);

            if (isFolder) {
                fileItem.setSize("0");
                fileItem.setType("Folder");
            } else {
                fileItem.setExtension(FilenameUtils.getExtension(newLocalDir));
            }
            // The item always carries RENAME. The caller's actionTodo only goes into the task
            // parameters and picks the queue below.
            fileItem.setActionTodo(String.valueOf(TransferStatusDefineValue.ActionTodo.RENAME));
            fileItem.setTransferStatus(0);

            // RENAME and MOVE go to the sync upload queue. Every other action, e.g.
            // RENAME_AT_LOCAL, goes to sync download.
            TransferStatusDefineValue.TypeCode code = (TransferStatusDefineValue.ActionTodo.RENAME == actionTodo || TransferStatusDefineValue.ActionTodo.MOVE == actionTodo) ? TransferStatusDefineValue.TypeCode.TYPE_SYNC_UPLOAD : TransferStatusDefineValue.TypeCode.TYPE_SYNC_DOWNLOAD;
            TransferManager transferManager = TransferManager.getInstance();
            return transferManager.addTransferItem(code, new TransferTaskParam("requestRenameTask", actionTodo, server, fileItem, fileItem.getTargetPath(), syncType, batchCode, listener));
        } catch (Exception e) {
            e.printStackTrace();
            return FolderSyncManager.SubmitTaskResult.SUBMIT_ERR_KEEP_LOG;
        }

    }

    public FolderSyncManager.SubmitTaskResult renameTaskUpdateDb(String uniqueId, boolean isFolder, String oldDir, String newDir, String oldName, String newName, TransferStatusDefineValue.ActionTodo actionTodo, long batchCode, TransferTaskParam.SyncType syncType, TransferTaskParam.TransferTaskListener listener) {
        try {
            String fileNameNoExt = newName;
            QBW_ServerController serverController = new QBW_ServerController(mContext);
            if (uniqueId == null || uniqueId.isEmpty()) {
                String errorMsg = "Error @uploadSyncFile, server uniqueID is null";
                DebugLog.log(errorMsg);
                return FolderSyncManager.SubmitTaskResult.SUBMIT_ERR_DROP_LOG;
            }
            QCL_Server server = serverController.getMonitorServer(uniqueId, syncType.ordinal());

            if (server == null) {
                String errorMsg = "Error @uploadSyncFile, server is null";
                DebugLog.log(errorMsg);
                return FolderSyncManager.SubmitTaskResult.SUBMIT_ERR_DROP_LOG;
            }

            // An empty old or new directory is reported as not existing remotely, not as a server
            // error.
            if (!SyncUtils.isStringNotEmpty(oldDir) || !SyncUtils.isStringNotEmpty(newDir)) {
                DebugLog.log(String.format("oldDir:%s, newDir:%s", oldDir, newDir));
                return FolderSyncManager.SubmitTaskResult.SUBMIT_ERR_FILE_NOT_EXIST_REMOTE;
            }

            String oldFullPath = SyncUtils.formatPath(isFolder, oldDir, oldName);
            String newFullPath = SyncUtils.formatPath(isFolder, newDir, newName);
            QCL_File oldFile = new QCL_File(mContext, oldFullPath);

            String oldRemoteDir = FolderSyncPairManager.getInstance(mContext).getFolderSyncRemoteDir(uniqueId, oldDir);
            FileItem fileItem;
            if (isFolder) {
                fileItem = SyncProcessHelper.getInstance(mContext).getOfflineFileInfo(server.getNASUid(), server.getNasUserId(), SyncUtils.formatDir(oldRemoteDir + oldName), "");
            } else {
                fileItem = SyncProcessHelper.getInstance(mContext).getOfflineFileInfo(server.getNASUid(), server.getNasUserId(), oldRemoteDir, oldName);
            }
            // When the exact record is missing, a record with empty dir and name is tried before
            // giving up.
            if (fileItem == null) {
                if (isFolder) {
                    fileItem = SyncProcessHelper.getInstance(mContext).getOfflineFileInfo(server.getNASUid(), server.getNasUserId(), SyncUtils.formatDir(""), "");
                } else {
                    fileItem = SyncProcessHelper.getInstance(mContext).getOfflineFileInfo(server.getNASUid(), server.getNasUserId(), "", "");
                }
            }

            if (fileItem == null) {
                SyncUtils.genBasicFileItem(true, server, mContext, null, isFolder, "", "", "");
                return FolderSyncManager.SubmitTaskResult.SUBMIT_ERR_DROP_LOG;
            }

            // The earlier oldRemoteDir came from the directory and only served the lookup. From
            // here on it is mapped from the full old path.
            oldRemoteDir = FolderSyncPairManager.getInstance(mContext).getFolderSyncRemoteDir(uniqueId, oldFullPath);
            fileItem.setServerUniqueId(uniqueId);
            fileItem.setOriginalPath(oldFullPath);
            fileItem.setPath(newFullPath);
            String tempNewDir;
            String tempOldDir;
            if (isFolder) {
                // Folder items keep an empty name and a zero size, and their dirs are the full
                // paths themselves.
                tempOldDir = SyncUtils.formatDir(oldFullPath);
                tempNewDir = SyncUtils.formatDir(newFullPath);
                fileItem.setType(CommonResource.FOLDER_TYPE);
                fileItem.setName("");
                fileItem.setDownloadDestPath(tempOldDir);
                fileItem.setTargetPath(oldRemoteDir);
                fileItem.setSize("0");
            } else {
                tempOldDir = FilenameUtils.getFullPath(oldFullPath);
                tempNewDir = FilenameUtils.getFullPath(newFullPath);
                fileItem.setName(fileNameNoExt);
                fileItem.setDownloadDestPath(tempOldDir);
                fileItem.setTargetPath(oldRemoteDir);
                fileItem.setExtension(FilenameUtils.getExtension(tempNewDir));
                if (oldFile.exists()) {
                    fileItem.setSize(String.valueOf(oldFile.length()));
                }
            }

            fileItem.setActionTodo(String.valueOf(TransferStatusDefineValue.ActionTodo.RENAME));
            fileItem.setTransferStatus(102);
            String newRemoteDir = FolderSyncPairManager.getInstance(mContext).getFolderSyncRemoteDir(uniqueId, tempNewDir);
            String oldLocalDir = FolderSyncPairManager.getInstance(mContext).getMappedLocalDirByRemoteDir(uniqueId, oldRemoteDir);
            String newLocalDir = FolderSyncPairManager.getInstance(mContext).getMappedLocalDirByRemoteDir(uniqueId, newRemoteDir);
            tempOldDir.replace(oldLocalDir, "");
            tempNewDir.replace(newLocalDir, "");
            int dbResult;
            OfflineFileInfoDatabaseManager dbManager = OfflineFileInfoDatabaseManager.getInstance();
            if (isFolder) {
                dbResult = dbManager.renameDirectory(uniqueId, oldRemoteDir, newRemoteDir, tempOldDir, tempNewDir, OfflineFileInfoDatabaseManager.SyncType.FOLDER_SYNC);
            } else {
                dbResult = dbManager.renameFile(uniqueId, newRemoteDir, tempOldDir, tempNewDir, oldName, newName, OfflineFileInfoDatabaseManager.SyncType.FOLDER_SYNC);
            }
            // The table is only reorganised when rows changed. Folders pass an empty name.
            if (dbResult > 0) {
                dbManager.reOrganizeTable(newRemoteDir, isFolder ? "" : fileNameNoExt, uniqueId, server.getNASUid(), server.getNasUserId());

            }
            DebugLog.log("[Rename] OfflineFileInfoTable dbResult :" + dbResult);

            // The synced view table is updated whatever the offline table result was. SUBMIT_OK is
            // returned even when no rows changed in either table.
            SyncedViewDatabaseManager syncedViewDatabaseManager = SyncedViewDatabaseManager.getInstance();
            int syncedDbResult;
            if (isFolder) {
                syncedDbResult = syncedViewDatabaseManager.renameDirectory(uniqueId, oldRemoteDir, newRemoteDir, tempOldDir, tempNewDir, OfflineFileInfoDatabaseManager.SyncType.FOLDER_SYNC);
            } else {
                syncedDbResult = syncedViewDatabaseManager.renameFile(uniqueId, newRemoteDir, tempOldDir, tempNewDir, oldName, newName, OfflineFileInfoDatabaseManager.SyncType.FOLDER_SYNC);
            }
            if (syncedDbResult > 0) {
                syncedViewDatabaseManager.reOrganizeTable(newRemoteDir, isFolder ? "" : fileNameNoExt, uniqueId, server.getNASUid(), server.getNasUserId());
            }
            DebugLog.log("[Rename] syncedViewInfoTable dbResult :" + syncedDbResult);
            return FolderSyncManager.SubmitTaskResult.SUBMIT_OK;
        } catch (Exception e) {
            e.printStackTrace();
            return FolderSyncManager.SubmitTaskResult.SUBMIT_ERR_KEEP_LOG;
        }
    }

    /**
     * Returns true only in these cases: the database update is submitted, the sync method is not
     * remote, or one of the early branches has already handled the rename itself. Every false
     * return leaves the local database as it was.
     */
    protected boolean renameTask(QCL_Server mNasServer, FileItem srcTransferItem, long checkNasId, TransferTaskParam.SyncType checkFrom, EnumUtil.SyncMethod syncMethod){
        boolean result = false;
        boolean isOldLocalPathExist = false;
        int cgiResult = -1;
        boolean insertSyncedView = false;
        boolean deleteSyncedView = false;
        boolean isFolderType = srcTransferItem.isFolderType();
        // The old paths come from the item's current target and download paths plus its name. The
        // new paths arrive already computed on the item.
        String oldRemotePath = SyncUtils.formatPath(isFolderType, srcTransferItem.getTargetPath(), srcTransferItem.getName());
        String oldRemoteDir = "";
        String oldRemoteName = "";
        String newRemoteDir = "";
        String newRemoteName = "";
        String newRemotePath = srcTransferItem.getNewRemotePath();
        String oldLocalDir = "";
        String newLocalDir = "";
        String newLocalPath = srcTransferItem.getNewLocalPath();
        String oldLocalPath = SyncUtils.formatPath(isFolderType, srcTransferItem.getDownloadDestPath(), srcTransferItem.getName());
        // Folders are split with the SyncUtils parent helpers. Files use FilenameUtils, whose
        // getFullPath keeps the trailing separator: "/a/b/c.txt" gives dir "/a/b/" and name
        // "c.txt".
        if (isFolderType){
            oldRemoteDir = SyncUtils.getParentFolderDir(oldRemotePath);
            oldRemoteName = SyncUtils.getParentFolderName(oldRemotePath);
            newRemoteDir = SyncUtils.getParentFolderDir(newRemotePath);
            newRemoteName = SyncUtils.getParentFolderName(newRemotePath);
            oldLocalDir = SyncUtils.getParentFolderDir(oldLocalPath);
            newLocalDir = SyncUtils.getParentFolderDir(newLocalPath);
        }else{
            oldRemoteDir = FilenameUtils.getFullPath(oldRemotePath);
            oldRemoteName = FilenameUtils.getName(oldRemotePath);
            newRemoteDir = FilenameUtils.getFullPath(newRemotePath);
            newRemoteName = FilenameUtils.getName(newRemotePath);
            oldLocalDir = FilenameUtils.getFullPath(oldLocalPath);
            newLocalDir = FilenameUtils.getFullPath(newLocalPath);
        }
        if (SyncUtils.isApplyRemoteSyncMethod(syncMethod)) {
            int []nasFileStatus = new int[1];
            // The session manager singleton is set up lazily, because acquireSingletonObject is
            // used just below.
            if (!QBW_SessionManager.getSingletonObject().isInited()) {
                QBW_SessionManagerConfiguration.Builder ConfigBuilder =
                        new QBW_SessionManagerConfiguration.Builder(mContext)
                                .setAuthenticationAPI(new AuthController(mContext))
                                .seLoginStatusListener(null).setSupportRedirect(true);
                QBW_SessionManagerConfiguration config = ConfigBuilder.build();
                QBW_SessionManager.getSingletonObject().init(config);
            }
            if (isNetworkNotAvailable()) {
                return false;
            }
            QBW_CommandResultController cmdrc =
                    new QBW_CommandResultController();
            QCL_Session session =
                    QBW_SessionManager.acquireSingletonObject().acquireSession(mNasServer, true, cmdrc);
            // With no session or an empty sid, nothing has been renamed and nothing in the
            // database has changed.
            if (session == null || session.getSid().isEmpty()) {
                DebugLog.log("get session fail, errorCode:"+cmdrc.getErrorCode());
                return false;
            }

            // nasFileStatus is an out parameter, and only element 0 is read.
            SyncProcessHelper.getInstance(mContext).getNasFileInfo(isFolderType, oldRemoteDir,
                    oldRemoteName, session, nasFileStatus, null);
            if (nasFileStatus[0] == 2) { // file or folder exist
                cgiResult = ListController.rename(session, newRemoteDir, oldRemoteName, newRemoteName, null);

                DebugLog.log("[Rename] command result:" + cgiResult);
                if (cgiResult != 1) {
                    // A result of 2 is not a failure. It is handled separately below for folders
                    // and for files, and both branches return before renameTaskUpdateDb.
                    if (cgiResult == 2) {
                        DebugLog.log("Change cgiResult from 2 to 1");
                        cgiResult = 1;
                        if (isFolderType) {
                            // For a folder, smart-delete entries and folder sync for the new path
                            // are rescanned, and the local file info is dropped.
                            ArrayList<String> delSyncList = new ArrayList<String>(
                                    Arrays.asList(newRemotePath));
                            SmartDeleteManager.getInstance().deleteSmartDelete("renameTask@" + String.valueOf(cgiResult),
                                    srcTransferItem.getServerUniqueId(), delSyncList);
                            getInstance(mContext).ReScanFolderSync(false, new OnSetFolderSync() {
                                @Override
                                public void onStopFinish(String fatherPath, boolean isFolder, boolean recursive) {

                                }
                            }, null, delSyncList, delSyncList);
                            SyncProcessHelper.getInstance(mContext).removeFileInfoByLocal(srcTransferItem, mNasServer);
                            return true;
                        } else {
                            int delCgiResult;
                            // cgiResult is reset so that only a successful delete followed by a
                            // repeat rename reaches 1.
                            cgiResult = 0;
                            int []nasFileStatus2 = new int[1];
                            FileItem deletedItem = SyncProcessHelper.getInstance(mContext).getNasFileInfo(isFolderType,
                                    newRemoteDir, newRemoteName, session, nasFileStatus2, null);
                            // The size and time of the item already at the new name feed
                            // deleteAfterCheck. Missing values count as 0.
                            long localItemSize = (deletedItem.getSize()!=null) ? Long.parseLong(deletedItem.getSize()) : 0;
                            long localItemTime = (deletedItem.getTime()!=null) ? Long.parseLong(deletedItem.getTime()) : 0;
                            delCgiResult = ListController.deleteAfterCheck(mContext, session, isFolderType, newRemoteDir, newRemoteName, localItemSize, localItemTime).getStatus();
                            if (delCgiResult == 1) {
                                cgiResult = ListController.rename(session, newRemoteDir, oldRemoteName, newRemoteName, null);
                            }
                            if (cgiResult != 1) {
                                return false;
                            }
                            // the old local item is logged for upload again if it is still there
                            QCL_File oldLocalFile = new QCL_File(mContext, srcTransferItem.getDownloadDestPath() + srcTransferItem.getName());
                            isOldLocalPathExist = oldLocalFile.exists();
                            // A missing file is checked once more after 500 ms before it is
                            // treated as gone.
                            if (!isOldLocalPathExist) {
                                try {
                                    Thread.sleep(500);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                isOldLocalPathExist = oldLocalFile.exists();
                            }
                            // If the old local item still exists, its synced view entry is removed
                            // and it is logged for upload under the old remote path. Otherwise
                            // only its file info is removed.
                            if (isOldLocalPathExist) {
                                SyncProcessHelper.getInstance(mContext).removeSyncedViewByLocal(srcTransferItem, mNasServer);
                                qbox_get_sync_log.Data uploadSyncLog = new qbox_get_sync_log.Data(isFolderType, 14,
                                        "", SyncUtils.formatPath(isFolderType, oldRemoteDir, oldRemoteName), oldLocalPath,
                                        TransferTaskParam.SyncType.FOLDER_SYNC);
                                FolderSyncManager.getInstance(mContext).insertEventLogToDb("renameTask1", uploadSyncLog, srcTransferItem.getServerUniqueId());
                            } else {
                                SyncProcessHelper.getInstance(mContext).removeFileInfoByLocal(srcTransferItem, mNasServer);
                            }
                            return true;
                        }
                    } else {
                        return false;
                    }
                } else {
                    // On a clean rename, a folder with earlier failed uploads under its target
                    // path has every item beneath the new local folder logged for upload again. A
                    // file instead has its synced view rebuilt further down.
                    if (isFolderType) {
                        if (OfflineFileInfoDatabaseManager.getInstance().itemFailCount(mNasServer.getUniqueID(),
                                srcTransferItem.getTargetPath(), TransferStatusDefineValue.ActionTodo.UPLOAD.toString()) > 0) {
                            ArrayList<String> localItemList = new ArrayList<>();
                            getLocalFolderItemRecursive(localItemList, new QCL_File(mContext, newLocalPath));
                            for (String localItemPath : localItemList) {
                                String syncRemoteDir = FolderSyncPairManager.getInstance(mContext).getFolderSyncRemoteDir(mNasServer.getUniqueID(), localItemPath);
                                boolean isDirectory = SyncUtils.isDirectoryByPath(localItemPath);
                                qbox_get_sync_log.Data uploadSyncLog = new qbox_get_sync_log.Data(isDirectory, 14,
                                        "", syncRemoteDir, localItemPath, TransferTaskParam.SyncType.FOLDER_SYNC);
                                FolderSyncManager.getInstance(mContext).insertEventLogToDb("renameTask.for.folder", uploadSyncLog, srcTransferItem.getServerUniqueId());
                            }
                            deleteSyncedView = true;
                        }
                    } else {
                        insertSyncedView = true;
                    }
                }
            }else if(nasFileStatus[0] == 5){
                QCL_File oldLocalFile = new QCL_File(mContext, oldLocalPath);
                isOldLocalPathExist = oldLocalFile.exists();
                DebugLog.log("200117 - old item exist:" + isOldLocalPathExist);
                if (isOldLocalPathExist) {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    isOldLocalPathExist = oldLocalFile.exists();
                    DebugLog.log("200117 - old item exist 2:" + isOldLocalPathExist);
                }

                if(isOldLocalPathExist) {
                    EnumUtil.FilterReason filteringPath = FilterDirManager.getInstance(mContext).isPathInAllFilterList(srcTransferItem.getServerUniqueId(), oldRemotePath);
                    if (filteringPath == EnumUtil.FilterReason.FILTER_NONE) {
                        qbox_get_sync_log.Data uploadSyncLog = new qbox_get_sync_log.Data(isFolderType, 14,
                                "", SyncUtils.formatPath(isFolderType, oldRemoteDir,oldRemoteName), oldLocalPath,
                                TransferTaskParam.SyncType.FOLDER_SYNC);
                        FolderSyncManager.getInstance(mContext).insertEventLogToDb("renameTask3", uploadSyncLog, srcTransferItem.getServerUniqueId());
                        DebugLog.log("200117 - old item exist and upload");
                    } else {
                        DebugLog.log("20200623 - oldRemotePath:" + oldRemotePath + ", filter reason:" + filteringPath);
                    }
                    return true;
                }else{
                    // Otherwise the new local item is uploaded if present, and the flow continues
                    // as a successful rename.
                    uploadIfNewLocalPathExist("renameTask2", mNasServer, isFolderType, newLocalPath, oldRemoteDir,oldRemoteName);
                    cgiResult = 1;
                    deleteSyncedView = true;
                }
            }
        } else {
            // Non-remote sync methods make no NAS call, so the rename only touches the local
            // database.
            cgiResult = 1;
            deleteSyncedView = true;
        }
        // Any other NAS status leaves cgiResult at -1, so the result stays false.
        if (cgiResult == 1) {
            FolderSyncManager.SubmitTaskResult subTaskResult =
                renameTaskUpdateDb(srcTransferItem.getServerUniqueId(), isFolderType, oldLocalDir, newLocalDir, oldRemoteName, newRemoteName,
                        TransferStatusDefineValue.ActionTodo.valueOf(srcTransferItem.getActionTodo()), checkNasId, checkFrom, null);
                // The synced view is rewritten from the NAS info of the renamed file. The local
                // modify time comes from the new local file, or from the current time if that file
                // is absent. The file is then logged for upload again.
                if (insertSyncedView) {
                    QBW_CommandResultController cmdrc =new QBW_CommandResultController();
                    QCL_Session session = QBW_SessionManager.acquireSingletonObject().acquireSession(mNasServer, true, cmdrc);

                    // The status array here is passed but never read.
                    FileItem netItem = SyncProcessHelper.getInstance(mContext).getNasFileInfo(isFolderType,newRemoteDir, newRemoteName, session, new int[2], null);
                    if (netItem != null) {
                        netItem.setTargetPath(netItem.getPath());
                    }
                    FileItem localItem = SyncProcessHelper.getInstance(mContext).getOfflineFileInfo(newRemoteDir, newRemoteName, mNasServer);
                    QCL_File localFile = new QCL_File(mContext, newLocalPath);
                    if (localFile.exists()) {
                        netItem.setLocalLastModifyTime(String.valueOf(localFile.lastModified()));
                    } else {
                        netItem.setLocalLastModifyTime(String.valueOf(System.currentTimeMillis()));
                    }

                    SyncProcessHelper.getInstance(mContext).updateSyncedViewInfo(netItem, mNasServer, checkFrom);
                    DebugLog.log("20200806 - local item:" + String.format("L.time:%s, L.size:%s, L.name:%s", localItem.getTime(), localItem.getSize(), localItem.getName()));
                    DebugLog.log("20200806 - nas item:" + String.format("N.time:%s, N.size:%s, N.name:%s", netItem.getTime(), netItem.getSize(), netItem.getName()));
                    FileItem synedItem = SyncProcessHelper.getInstance(mContext).getSyncedViewInfo(newRemoteDir, newRemoteName, mNasServer);
                    DebugLog.log("20200806 - synced item:" + String.format("S.time:%s, S.size:%s, S.name:%s", synedItem.getTime(), synedItem.getSize(), synedItem.getName()));

                    qbox_get_sync_log.Data uploadSyncLog = new qbox_get_sync_log.Data(isFolderType, 14,
                            "", SyncUtils.formatPath(isFolderType, newRemoteDir,newRemoteName), newLocalPath,
                            TransferTaskParam.SyncType.FOLDER_SYNC);
                    FolderSyncManager.getInstance(mContext).insertEventLogToDb("renameTask.for.file", uploadSyncLog, srcTransferItem.getServerUniqueId());
                }
                if(deleteSyncedView){
                    // This minimal item only serves as a key for removal. Its info is removed only
                    // when nothing exists at the old local path, so an item recreated there keeps
                    // its records.
                    FileItem localItem = new FileItem();
                    localItem.setDownloadDestPath(FilenameUtils.getFullPath(oldLocalPath));
                    localItem.setName(FilenameUtils.getName(oldLocalPath));
                    localItem.setType(isFolderType?CommonResource.FOLDER_TYPE:"");

                    QCL_File oldLocalFile = new QCL_File(mContext, oldLocalPath);
                    if(!oldLocalFile.exists()) {
                        SyncProcessHelper.getInstance(mContext).removeAllFileInfoByLocal(localItem, mNasServer, true);
                    }
                }

                // For non-remote methods the rename counts as done whatever the submit result.
                if (subTaskResult == FolderSyncManager.SubmitTaskResult.SUBMIT_OK
                        || !SyncUtils.isApplyRemoteSyncMethod(syncMethod)) {
                    result = true;
                }else{
                    DebugLog.log("renameTask update db fail");
                }
            }
        return result;
    }

    private boolean isNetworkNotAvailable() {
        if (!QCL_NetworkCheck.networkIsAvailable(mContext)) {
            DebugLog.log("Network is not available");
            return true;
        }
        return false;
    }

    /**
     * Builds the item and starts monitoring it. For folders, the directory holding localRootFolder
     * is also monitored: "/sd/sync/Root" gives "/sd/sync/", while "/sd/sync/Root/" gives
     * "/sd/sync/Root/".
     */
    public FileItem genBasicFileItemWithMonitor(boolean parentIsSyncFolder, QCL_Server server, FileItem localItemForIcon, boolean isFolderType,
                                       String fatherPath, String localRootFolder, String syncFolderRemoteDir){
        FileItem item = SyncUtils.genBasicFileItem(parentIsSyncFolder, server, mContext, localItemForIcon, isFolderType, fatherPath, localRootFolder, syncFolderRemoteDir);
        String baseLocalDir = FilenameUtils.getFullPath(localRootFolder);
        if (isFolderType) {
            StartMonitorFile(item, true);
            StartMonitorDirectory(baseLocalDir, false);
        } else {
            StartMonitorFile(item, true);
        }
        return  item;
    }

    /**
     * Queues a delete task for a local sync item on the upload queue. Returns SUBMIT_ERR_DROP_LOG
     * when the server id is empty or no monitor server matches it.
     */
    public FolderSyncManager.SubmitTaskResult requestDeleteFolderSyncFile(String serverUniqueId, boolean isFolderType,
            String remoteFolder, String localFolder, String syncFolderLocalDir, TransferTaskParam.SyncType checkFrom,
            String size, String time,
            long checkNasId, boolean isSmartDelete,
            TransferTaskParam.TransferTaskListener taskListener){
        String deleteFromDir = "";
        String deleteElementName = "";
        // For a folder, localFolder is the whole path and no element name is split off. A file
        // "/sd/a/b.txt" gives dir "/sd/a/" and name "b.txt".
        if (isFolderType) {
            deleteFromDir = SyncUtils.formatDir(localFolder);
        } else {
            deleteFromDir = FilenameUtils.getFullPath(localFolder);
            deleteElementName = FilenameUtils.getName(localFolder);
        }
        String deleteFullPath = deleteFromDir + deleteElementName;
        String deleteRemoteDir = remoteFolder;
        // A null remoteFolder is looked up from the sync pair that contains deleteFromDir.
        if(remoteFolder == null){
            deleteRemoteDir = FolderSyncPairManager.getInstance(mContext).getFolderSyncRemoteDir(serverUniqueId, deleteFromDir);
        }
        FileItem item = SyncUtils.genBasicFileItem(mContext, null, isFolderType, deleteRemoteDir, deleteFullPath, syncFolderLocalDir);
        item.setServerUniqueId(serverUniqueId);
        // Size and time are set only when they are non-empty, so blank values never overwrite what
        // genBasicFileItem filled in.
        if(SyncUtils.isStringNotEmpty(size)) {
            item.setSize(size);
        }
        if(SyncUtils.isStringNotEmpty(time)) {
            item.setTime(time);
        }
        if (isFolderType) {
            item.setType(CommonResource.FOLDER_TYPE);
            item.setName(deleteElementName);
            DebugLog.log("SyncFileManager, message delete folder:" + deleteFullPath);
        } else {
            item.setName(deleteElementName);
            DebugLog.log("SyncFileManager, message delete file:" + deleteFullPath);
        }
        QBW_ServerController serverController = new QBW_ServerController(mContext);
        // The item is already built at this point, but nothing is monitored or queued before this
        // check.
        if (serverUniqueId == null || serverUniqueId.isEmpty()) {
            DebugLog.log("Error @uploadSyncFile, server uniqueID is null");
            return FolderSyncManager.SubmitTaskResult.SUBMIT_ERR_DROP_LOG;
        }
        // The monitor server is looked up by the ordinal of checkFrom.
        QCL_Server server = serverController.getMonitorServer(serverUniqueId, checkFrom.ordinal());

        if (server == null) {
            DebugLog.log("Error @uploadSyncFile, server is null");
            return FolderSyncManager.SubmitTaskResult.SUBMIT_ERR_DROP_LOG;
        }
        // Monitoring stops before queuing, even if addTransferItem then fails to accept the task.
        StopMonitorFile(item, true);
        TransferTaskParam deleteSyncFileTask = new TransferTaskParam("deleteFolderSyncFile",
                TransferStatusDefineValue.ActionTodo.DELETE, server, item,
                item.getTargetPath(), checkFrom, checkNasId, taskListener);
        deleteSyncFileTask.setSmartDeleteItem(isSmartDelete);
        // Deletes made by stopping a sync stay out of the transfer status list.
        if (checkFrom == TransferTaskParam.SyncType.STOP_SYNC) {
            deleteSyncFileTask.setShowInTransferState(false);
        }
        return TransferManager.getInstance().addTransferItem(TransferStatusDefineValue.TypeCode.TYPE_SYNC_UPLOAD, deleteSyncFileTask);
    }

    /**
     * Synchronized so that concurrent callers read the flag and queue one at a time. The listener
     * must be non-null whenever the flag is set. Otherwise a DELETE_AT_LOCAL task goes to the
     * download queue.
     */
    public synchronized FolderSyncManager.SubmitTaskResult requestDeleteFolderSyncFileAtLocal(
            QCL_Server server,
            FileItem item,
            long checkNasId,
            TransferTaskParam.TransferTaskListener psl){
        FolderSyncManager.SubmitTaskResult subTaskResult = FolderSyncManager.SubmitTaskResult.SUBMIT_NONE;
        if (mIsRemoteFolderSyncFolderMiss) {
            psl.onTaskComplete(item, checkNasId, FolderSyncManager.SubmitTaskResult.SUBMIT_OK);
            return FolderSyncManager.SubmitTaskResult.SUBMIT_OK;
        }
        TransferTaskParam deleteSyncFileTask = new TransferTaskParam("deleteFolderSyncFileAtLocal",
                TransferStatusDefineValue.ActionTodo.DELETE_AT_LOCAL, server, item,
                item.getTargetPath(), checkNasId, psl);
        return TransferManager.getInstance().addTransferItem(TransferStatusDefineValue.TypeCode.TYPE_SYNC_DOWNLOAD, deleteSyncFileTask);
    }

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
        SharedPreferences pref = mContext.getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE);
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
        SharedPreferences pref = mContext.getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE);
        // This must be read before the per-server preference file is created below; otherwise
        // every call would look like a repeat.
        final boolean isExistSyncData = SyncUtils.isExistSharePrefrence(mContext,"by_server_pref_"+ server.getUniqueID());
        boolean isFirstTime = !isExistSyncData;

        pref.edit()
                .putString("folder_sync_server_uniqueid", server.getUniqueID())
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
            SharedPreferences folderCachePref = mContext.getSharedPreferences("by_server_pref_"+ server.getUniqueID(), Context.MODE_PRIVATE);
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
        SharedPreferences pref = mContext.getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE);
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

    /**
     * true arms one delayed message 0 that fires after 300 * 1000 = 300000 ms, which is five
     * minutes. Pending 0 messages are cleared first, so each call restarts the countdown instead
     * of queueing another. false quits the thread and drops it, so a later true builds a fresh
     * one.
     */
    public void setTUTKConnectionCheckThread(boolean start){
        if(start){
            if(mTutkHandlerThread == null){
                mTutkHandlerThread = new QCL_EasyHandlerThread("Tutk.HandlerThread", Thread.NORM_PRIORITY, Integer.MAX_VALUE, mTutkHandlerCallback);
            }
            Handler handler = mTutkHandlerThread.useHandler();
            handler.removeMessages(0);
            handler.sendEmptyMessageDelayed(0, 300 * 1000);
            DebugLog.log("191227 - start disconnect handler after:" + 300 * 1000);
        }else{
            if(mTutkHandlerThread != null){
                mTutkHandlerThread.quit();
                mTutkHandlerThread = null;
            }
        }
    }

    public boolean isCharging(){
        return mIsCharging;
    }

    /**
     * Swaps only the FileItem, and the existing observer keeps running. Paths that are not
     * registered are ignored.
     */
    private void replaceObserverFileItem(String path, FileItem fileItem) {
        FileObserverItem item = mObserverSet.get(path);
        if (item != null) {
            item.mFileItem = fileItem;
        }
    }

    /**
     * Unlike notTriggerEventMove, this does not pause any observer around the move.
     */
    @Deprecated
    public boolean notTriggerEventMoveFile(String oldPath, String newPath) {
        boolean isSuccess = false;
        DebugLog.log("notTriggerEventMove, path:" + newPath);
        QCL_File oldPathFile = new QCL_File(mContext, oldPath);
        QCL_File newPathFile = new QCL_File(mContext, newPath);

        try {
            QCL_FileUtils.moveFile(oldPathFile, newPathFile);
            isSuccess = true;
        } catch (FileNotFoundException e) {
            removeFormattedPathToSyncActionByNasSide(false, oldPath);
            removeFormattedPathToSyncActionByNasSide(false, newPath);
            isSuccess = false;
        } catch (FileExistsException e) {
            DebugLog.log(e);
            // Same size and timestamp is taken to mean the destination already holds this file, so
            // only the source is removed.
            if (oldPathFile.length() == newPathFile.length()
                    && oldPathFile.lastModified() == newPathFile.lastModified()) {
                notTriggerEventDelete(oldPath, false);
                isSuccess = true;
            } else {
                // Otherwise the destination is removed and the move is tried again. The retry
                // happens only if that delete succeeded.
                if (notTriggerEventDelete(newPath, false)) {
                    notTriggerEventMoveFile(oldPath, newPath);
                }
                isSuccess = true;
            }

        } catch (IOException e) {
            DebugLog.log(e);
            removeFormattedPathToSyncActionByNasSide(false, oldPath);
            removeFormattedPathToSyncActionByNasSide(false, newPath);
            isSuccess = false;
        }
        return isSuccess;
    }

    /**
     * Moves a file or folder with the observers on both ends paused, so the change is not reported
     * as a local event. Every observer paused in the try is resumed in the finally, even after an
     * exception, so the two lists must stay in step.
     */
    public boolean notTriggerEventMove(String oldPath, String newPath, boolean isFolderAction) {
        String oldP = oldPath;
        String newP = newPath;
        if (isFolderAction) {
            oldP = SyncUtils.formatDir(oldP);
            newP = SyncUtils.formatDir(newP);
        }
        // getFullPath keeps the trailing separator. "/a/b/x.txt" and "/a/b/y.txt" both give
        // "/a/b/", so isSameParent is true and that folder is paused only once.
        String oldPathFolder = FilenameUtils.getFullPath(newP);
        String currentPathFolder = FilenameUtils.getFullPath(oldP);
        boolean isSameParent = oldPathFolder.equals(currentPathFolder);
        // Folder moves pause these parent-level items instead of the direct folders.
        // isSameMainParent likewise keeps a shared one from being paused twice.
        String oldParent = SyncUtils.getParentFolderDir(newP);
        String newParent = SyncUtils.getParentFolderDir(oldP);
        boolean isSameMainParent = oldParent.equals(newParent);
        DebugLog.log("notTriggerEventMove, path:" + newP);
        QCL_File oldPathFile = new QCL_File(mContext, oldP);
        QCL_File newPathFile = new QCL_File(mContext, newP);
        FileItem oldFileItem = null;
        FileItem newFileItem = null;
        FileItem oldFolderItem = null;
        FileItem newFolderItem = null;
        FileItem oldMainFolderItem = null;
        FileItem newMainFolderItem = null;
        oldFileItem = FileItem.newFileItem(isFolderAction, newP, "");
        newFileItem = FileItem.newFileItem(isFolderAction, oldP, "");

        oldFolderItem = FileItem.newFileItem(true, oldPathFolder, "");
        newFolderItem = FileItem.newFileItem(true, currentPathFolder, "");

        oldMainFolderItem = FileItem.newFileItem(true, oldParent, "");
        newMainFolderItem = FileItem.newFileItem(true, newParent, "");
        boolean isSuccess = false;
        try {
            StopMonitorCurrentPath(oldFileItem);
            StopMonitorCurrentPath(newFileItem);
            if (isFolderAction) {
                if (isSameMainParent) {
                    disableFileObserverByFolder(oldMainFolderItem.getDownloadDestPath());//防止開啟同資料夾的fileobserver
                    StopMonitorCurrentPath(oldMainFolderItem);
                } else {
                    disableFileObserverByFolder(oldMainFolderItem.getDownloadDestPath());//防止開啟同資料夾的fileobserver
                    disableFileObserverByFolder(newMainFolderItem.getDownloadDestPath());//防止開啟同資料夾的fileobserver
                    StopMonitorCurrentPath(oldMainFolderItem);
                    StopMonitorCurrentPath(newMainFolderItem);
                }
                // Recursive watches below both roots are stopped before the tree moves.
                StopMonitorDirectory(oldP, false);
                StopMonitorDirectory(newP, false);
                DebugLog.log("SyncFileManager, notTriggerEventMove folder, oldP:" + oldP + ", newP:" + newP);
                QCL_FileUtils.moveDirectory(oldPathFile, newPathFile);
            } else {
                if (isSameParent) {
                    disableFileObserverByFolder(oldFolderItem.getDownloadDestPath());
                    StopMonitorCurrentPath(oldFolderItem);
                } else {
                    disableFileObserverByFolder(oldFolderItem.getDownloadDestPath());
                    disableFileObserverByFolder(newFolderItem.getDownloadDestPath());
                    StopMonitorCurrentPath(oldFolderItem);
                    StopMonitorCurrentPath(newFolderItem);
                }
                DebugLog.log("SyncFileManager, notTriggerEventMove file, oldP:" + oldP + ", newP:" + newP);
                QCL_FileUtils.moveFile(oldPathFile, newPathFile);
            }
            isSuccess = true;
        } catch (FileNotFoundException e) {
            isSuccess = false;
        } catch (FileExistsException e) {
            DebugLog.log(e);
            // Same rule as notTriggerEventMoveFile: matching size and timestamp means the copy
            // already exists, so only the source is deleted.
            if (oldPathFile.length() == newPathFile.length()
                    && oldPathFile.lastModified() == newPathFile.lastModified()) {
                notTriggerEventDelete(oldP, isFolderAction);
                isSuccess = true;
            } else {
                if (notTriggerEventDelete(newP, isFolderAction)) {
                    notTriggerEventMove(oldP, newP, isFolderAction);
                }
                isSuccess = true;
            }

        } catch (IOException e) {
            DebugLog.log(e);
            isSuccess = false;
            // A source that no longer exists is treated as a completed move, even though an
            // IOException was raised.
            if (!oldPathFile.exists()) {
                isSuccess = true;
            }else{
                // wait for the source to disappear, deleting it once it is empty
                int count = 100;
                while(count > 0){
                    if(!oldPathFile.exists()){
                        isSuccess = true;
                        break;
                    }
                    File[] ss = oldPathFile.listFiles();
                    DebugLog.log("SyncFileManager, *** src path:" + oldPathFile.getPath() + ", items:"+(ss == null ? 0 : ss.length)+ ", count:" + count);
                    if(ss == null || oldPathFile.listFiles().length == 0){
                        DebugLog.log("SyncFileManager, delete result: "+ oldPathFile.delete());
                    }
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e1) {
                        // An interrupt is only printed, and the loop keeps polling.
                        e1.printStackTrace();
                    }
                    count--;
                }
            }
        } finally {
            StartMonitorFile(oldFileItem, true);
            StartMonitorFile(newFileItem, true);
            if (isFolderAction) {
                if (isSameMainParent) {
                    enableFileObserverByFolder(oldMainFolderItem.getDownloadDestPath());
                    StartMonitorFile(oldMainFolderItem, true);
                } else {
                    enableFileObserverByFolder(oldMainFolderItem.getDownloadDestPath());
                    enableFileObserverByFolder(newMainFolderItem.getDownloadDestPath());
                    StartMonitorFile(oldMainFolderItem, true);
                    StartMonitorFile(newMainFolderItem, true);
                }
                // Only the destination tree is watched again, since the source tree is gone after
                // a successful move.
                StartMonitorDirectory(newP, true);
            } else {
                if (isSameParent) {
                    enableFileObserverByFolder(oldFolderItem.getDownloadDestPath());
                    StartMonitorFile(oldFolderItem, true);
                } else {
                    enableFileObserverByFolder(oldFolderItem.getDownloadDestPath());
                    enableFileObserverByFolder(newFolderItem.getDownloadDestPath());
                    StartMonitorFile(oldFolderItem, true);
                    StartMonitorFile(newFolderItem, true);
                }
            }
        }
        return isSuccess;
    }

    /**
     * Copy counterpart of notTriggerEventMove. Both trees exist afterwards, so both are watched
     * again in the finally.
     */
    public boolean notTriggerEventCopy(String oldPath, String newPath, boolean isFolderAction) {
        String oldP = oldPath;
        String newP = newPath;
        if (isFolderAction) {
            oldP = SyncUtils.formatDir(oldPath);
            newP = SyncUtils.formatDir(newPath);
        }
        boolean isSuccess = false;
        QCL_File oldPathFile = new QCL_File(mContext, oldP);
        QCL_File newPathFile = new QCL_File(mContext, newP);
        FileItem oldFileItem = null;
        FileItem newFileItem = null;
        FileItem oldFolderItem = null;
        FileItem newFolderItem = null;
        FileItem oldMainFolderItem = null;
        FileItem newMainFolderItem = null;
        oldFileItem = FileItem.newFileItem(isFolderAction, newP, "");
        newFileItem = FileItem.newFileItem(isFolderAction, oldP, "");

        oldFolderItem = FileItem.newFileItem(true, FilenameUtils.getFullPath(newP), "");
        newFolderItem = FileItem.newFileItem(true, FilenameUtils.getFullPath(oldP), "");

        oldMainFolderItem = FileItem.newFileItem(true, SyncUtils.getParentFolderDir(newP), "");
        newMainFolderItem = FileItem.newFileItem(true, SyncUtils.getParentFolderDir(oldP), "");
        try {
            StopMonitorCurrentPath(oldFileItem);
            StopMonitorCurrentPath(newFileItem);
            if (isFolderAction) {
                StopMonitorCurrentPath(oldMainFolderItem);
                StopMonitorCurrentPath(newMainFolderItem);
                StopMonitorDirectory(oldP, false);
                StopMonitorDirectory(newP, false);
                QCL_FileUtils.copyDirectory(oldPathFile, newPathFile);
            } else {
                StopMonitorCurrentPath(oldFolderItem);
                StopMonitorCurrentPath(newFolderItem);
                QCL_FileUtils.copyFile(oldPathFile, newPathFile);
            }
            isSuccess = true;
        } catch (IOException e) {
            e.printStackTrace();
            isSuccess = false;
            // A failed copy drops the destination path from the NAS-side sync actions.
            removeFormattedPathToSyncActionByNasSide(isFolderAction, newP);
        } finally {
            StartMonitorFile(oldFileItem, true);
            StartMonitorFile(newFileItem, true);
            if (isFolderAction) {
                StartMonitorFile(oldMainFolderItem, true);
                StartMonitorFile(newMainFolderItem, true);
                StartMonitorDirectory(oldP, true);
                StartMonitorDirectory(newP, true);
            } else {
                StartMonitorFile(oldFolderItem, true);
                StartMonitorFile(newFolderItem, true);
            }
        }
        return isSuccess;
    }

    /**
     * Writes the content behind uri to path while the file and its folder are unwatched. Returns
     * false for a null context, a destroyed Activity or a directory target.
     */
    public boolean notTriggerEventCopyFromUri(Context context, Uri uri, String path) {
        if (context == null)
            return false;

        try {
            // The destroyed check applies only when context is an Activity and uri is given. Any
            // exception raised in it is just printed.
            if (uri != null && context instanceof Activity) {
                Activity activity = (Activity) context;
                if (activity == null || activity.isDestroyed()) {
                    DebugLog.log("Context/Activity was destroyed, can not parsing uri to inputStream..");
                    return false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        FileItem oldFileItem = null;
        FileItem oldFolderItem = null;
        oldFileItem = FileItem.newFileItem(false, path, "");

        oldFolderItem = FileItem.newFileItem(true, FilenameUtils.getFullPath(path), "");

        try {
            StopMonitorCurrentPath(oldFileItem);
            StopMonitorCurrentPath(oldFolderItem);
            try {
                QCL_File file = new QCL_File(context, path);
                // Returning here still runs the outer finally, so the observers are resumed.
                if (file.isDirectory()) return false;
                OutputStream os = null;
                InputStream is = null;
                try {
                    os = file.getOutputStream(false);
                    is = context.getContentResolver().openInputStream(uri);
                    byte[] buffer = new byte[8192];
                    int read;
                    // Copies 8192 bytes at a time until read returns -1 at end of stream.
                    while ((read = is.read(buffer)) >= 0) {
                        os.write(buffer, 0, read);
                    }
                } finally {
                    if (is != null) {
                        try {
                            is.close();
                        } catch (IOException ignored) {
                        }
                    }
                    // The input stream is closed first and quietly. A flush or close failure on
                    // the output falls through to the catch below.
                    if (os != null) {
                        os.flush();
                        os.close();
                    }
                }
            } catch (Exception e2) {
                // a failed copy is only logged; the call still reports success
                e2.printStackTrace();
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            StartMonitorFile(oldFileItem, true);
            StartMonitorFile(oldFolderItem, true);
        }
    }

    /**
     * Creates a folder without reporting it. A path that already exists returns true at once and
     * leaves observers untouched.
     */
    public boolean notTriggerEventCreate(String path, boolean isFolderAction) {
        String oldP = path;
        QCL_File oldPathFile = new QCL_File(mContext, oldP);

        if (!oldPathFile.exists()) {
            FileItem oldMainFolderItem = FileItem.newFileItem(true, SyncUtils.getParentFolderDir(oldP), "");
            try {
                // Only the parent level is paused while the folder is created, and the finally
                // resumes it even when creation fails.
                disableFileObserverByFolder(oldMainFolderItem.getDownloadDestPath());
                StopMonitorCurrentPath(oldMainFolderItem);
                QCL_FileUtils.forceMkdir(oldPathFile);
                DebugLog.log("200724 - not trigger mkdir:"+ oldPathFile.getPath());
            } catch (Exception e) {
                DebugLog.log(e);
                return false;
            }finally {
                enableFileObserverByFolder(oldMainFolderItem.getDownloadDestPath());
                StartMonitorFile(oldMainFolderItem, true);
            }
        } else {
            return true;
        }

        try{
            // The newly created folder is then watched itself, so later changes inside it are
            // reported.
            if(oldPathFile.exists()){
                FileItem newFileItem = FileItem.newFileItem(true, oldP, "");
                StartMonitorFile(newFileItem, true);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Sets the timestamp with the surrounding observers paused. A missing path counts as success
     * with nothing changed.
     */
    public boolean notTriggerEventSetLastModifiedTime(String path, long currentTime) {
        String oldP = path;
        QCL_File oldPathFile = new QCL_File(mContext, oldP);

        if (!oldPathFile.exists()) {
            return true;
        } else {
            boolean isFolderAction = oldPathFile.isDirectory();
            FileItem oldFileItem = null;
            FileItem oldFolderItem = null;
            FileItem oldMainFolderItem = null;
            oldFileItem = FileItem.newFileItem(isFolderAction, oldP, "");

            oldFolderItem = FileItem.newFileItem(true, FilenameUtils.getFullPath(oldP), "");

            oldMainFolderItem = FileItem.newFileItem(true, SyncUtils.getParentFolderDir(oldP), "");
            try {
                StopMonitorCurrentPath(oldFileItem);
                // A folder pauses its parent level and its recursive watches. A file pauses only
                // its containing folder.
                if (isFolderAction) {
                    disableFileObserverByFolder(oldMainFolderItem.getDownloadDestPath());
                    StopMonitorCurrentPath(oldMainFolderItem);
                    StopMonitorDirectory(oldP, false);
                } else {
                    disableFileObserverByFolder(oldFolderItem.getDownloadDestPath());
                    StopMonitorCurrentPath(oldFolderItem);
                }
                oldPathFile.setLastModified(currentTime);
                DebugLog.log("200724 - not trigger SetLastModifiedTime:"+oldP);
                return true;
            } catch (Exception e) {
                DebugLog.log(e);
                return false;
            } finally {
                StartMonitorFile(oldFileItem, true);
                if (isFolderAction) {
                    enableFileObserverByFolder(oldMainFolderItem.getDownloadDestPath());
                    StartMonitorFile(oldMainFolderItem, true);
                    StartMonitorDirectory(oldP, true);
                } else {
                    enableFileObserverByFolder(oldFolderItem.getDownloadDestPath());
                    StartMonitorFile(oldFolderItem, true);
                }
            }
        }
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
        SharedPreferences settings = mContext.getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE);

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
                // Without the IN_ISDIR flag (0x40000000), as some observers give their events, a
                // folder on disk is still taken as one.
                if (eventFlags == 0 && new QCL_File(mContext, SyncUtils.formatDir(mPathDir) + fileName).isDirectory()) {
                    eventFlags = 0x40000000;
                }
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
    /**
     * Pool job whose mTaskType picks the work: 1 starts syncing each folder, 2 stops monitoring,
     * and 3 and 4 scan each folder, with 4 also finishing a migration. The per-folder lists are
     * read by the same index i, so entry i of each list describes one folder pair.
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
        // when set, the progress dialog is not updated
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
                    mIsSyncFileManualFromExternalSD |= localPathFile.shouldGetPermission();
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
            if(logIds != null && logIds.size() > 0) {
                mQsyncLogMaxLogIdList.addAll(logIds);
            }
            for (String remoteDir : remoteDirs) {
                String localDir = FolderSyncPairManager.getInstance(mContext).getFolderSyncLocalDir(mServerUniqueId, remoteDir);
                mLocalDirList.add(localDir);
                mRemoteDirList.add(remoteDir);
                if(remoteRootDirsPath != null){
                    PairFolderInfo pairFolderInfo = FolderSyncPairManager.getInstance(mContext).searchPairFolderInfo(mServerUniqueId, remoteRootDirsPath.get(i));
                    if(pairFolderInfo == null){
                        ++i;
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
                QCL_File localPathFile = new QCL_File(mContext, localDir);
                mIsSyncFileManualFromExternalSD |= localPathFile.shouldGetPermission();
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

        @Override
        public Long call() throws Exception {
            // Cancelling from the progress dialog cancels commandResult. The folder loops check
            // that after every folder, and the sync calls receive it too.
            QCL_Cancel cancel = new QCL_Cancel();
            cancel.setOnCancelListener(new QCL_Cancel.OnCancelListener() {
                @Override
                public void onCancel() {
                    DebugLog.log("Progress dialog on cancel");
                    if (commandResult != null) {
                        commandResult.cancel();
                    }
                }
            });

            // Sums of the three per-folder counters returned by the sync calls
            int[] result = null;

            try {
                switch (mTaskType) {
                    // Case 1 reports to the outer mISetStartFolderSync, not the task's own
                    // mOnSetFolderSync.
                    case 1:
                        result = new int[0];
                        try {
                            if (mQBU_ProgressDialog == null) {
                                mQBU_ProgressDialog = new QBU_ProgressDialog(mContext);
                                mQBU_ProgressDialog.setDialogParam(mContext.getString(R.string.start_prepare_sync), mContext.getString(R.string.qbu_start), true, true, false,
                                        5664788, QsyncApplication.mAppContext.getString(R.string.synchronization),
                                        90101,
                                        R.drawable.ic_launcher_qsync, R.string.hide, null, 0, null, 0, null, cancel);
                                mQBU_ProgressDialog.show();
                            }

                            // Three counters are summed over the enabled folders only. An all-zero
                            // total is what triggers the sync-complete notification.
                            result = new int[3];
                            for (int i = 0; i < mRemoteDirList.size(); i++) {
                                String strRemoteDir = null;
                                try {
                                    strRemoteDir = mRemoteDirList.get(i);
                                    if (mSyncEnabledList.get(i)) {
                                        FolderSyncPairManager.getInstance(mContext).updatePairFolderInfoSyncingStatus(mServerUniqueId, strRemoteDir, true);
                                        int[] startResult = doFolderSyncStart(mLocalDirList.get(i), strRemoteDir, mSyncMethodList.get(i), commandResult);
                                        result[0] += startResult[0];
                                        result[1] += startResult[1];
                                        result[2] += startResult[2];
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                } finally {
                                    // The syncing flag is cleared for every index, including
                                    // disabled folders and folders whose sync threw. This ensures
                                    // none stays marked as syncing.
                                    FolderSyncPairManager.getInstance(mContext).updatePairFolderInfoSyncingStatus(mServerUniqueId, strRemoteDir, false);
                                    // stop with the remaining folders once cancelled
                                    if (commandResult.isCancelled()) {
                                        break;
                                    }
                                }
                            }
                        } catch (Exception e) {
                            DebugLog.log(e);
                        } finally {
                            // The dialog is closed, the init-scan flag is written and the listener
                            // is told only when getIsEndTask() returns true.
                            boolean isEndTask = getIsEndTask();
                            if (!mTest) {
                                if (mQBU_ProgressDialog != null) {
                                    if (isEndTask) {
                                        mQBU_ProgressDialog.setDialogTerminated();
                                        mQBU_ProgressDialog = null;

                                        //notify sync complete
                                        if (result[0] + result[1] + result[2] == 0) {
                                            NotificationMgr.getInstance().showSyncCompleteNotification(mContext, true);
                                        }

                                    }
                                }
                            }
                            if (isEndTask) {
                                // This flag is set once the task ends, whether or not it was
                                // cancelled.
                                mContext.getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE).edit().putBoolean("folder_sync_init_scan_ok", true).commit();
                            }
                            if (mISetStartFolderSync != null && isEndTask) {
                                // The listener learns whether the run was cancelled, so it can
                                // tell a stop apart from a finished sync.
                                mISetStartFolderSync.onStopFinish(mServerUniqueId, commandResult.isCancelled(), mIsDeleteAllFolderSyncFlag);
                            }
                        }
                        break;
                    case 2:
                        StopMonitorFolderSync(mServerUniqueId, mOnSetFolderSync, mRemoteRootDirList, mRemoteDirList, mIsDeleteAllFolderSyncFlag, mIsDeleteServer);
                        break;
                    case 3:
                    case 4:
                        result = new int[0];
                        try {
                            // In test mode no dialog is created, and the finally block never
                            // closes one.
                            if (!mTest && mQBU_ProgressDialog == null) {
                                mQBU_ProgressDialog = new QBU_ProgressDialog(mContext);
                                mQBU_ProgressDialog.setDialogParam(mContext.getString(R.string.start_prepare_sync), mContext.getString(R.string.qbu_start), true, true, true,
                                        5664788, QsyncApplication.mAppContext.getString(R.string.synchronization),
                                        90101,
                                        R.drawable.ic_launcher_qsync, R.string.hide, null, 0, null, 0, null, cancel);
                                // When hidden, only the notification shows and the dialog stays
                                // off screen.
                                if (mIsHideDialog) {
                                    mQBU_ProgressDialog.showNotificationAndHideDialog();
                                } else {
                                    mQBU_ProgressDialog.show();
                                }
                            }
                            // The syncing notification appears only when there is at least one
                            // folder to scan.
                            if (mRemoteDirList.size() > 0) {
                                NotificationMgr.getInstance().showTransferNotification(mContext, 5664784,
                                        null, mContext.getString(R.string.str_syncing), android.R.drawable.ic_popup_sync, false);
                            }

                            result = new int[3];
                            for (int i = 0; i < mRemoteDirList.size(); i++) {
                                // The loop stops at the shortest of the remote, root and enabled
                                // lists, so a shorter root or enabled list ends the scan early
                                // instead of throwing.
                                if (i >= mRemoteRootDirList.size() || i >= mSyncEnabledList.size()) {
                                    break;
                                }

                                String strRemoteRootDir = null;
                                try {
                                    String strRemoteDir = mRemoteDirList.get(i);
                                    strRemoteRootDir = mRemoteRootDirList.get(i);
                                    if (mSyncEnabledList.get(i)) {
                                        // Here the syncing flag is keyed by the root dir. Case 1
                                        // keys it by the remote dir.
                                        FolderSyncPairManager.getInstance(mContext).updatePairFolderInfoSyncingStatus(mServerUniqueId, strRemoteRootDir, true);
                                        int[] scanResult = doFolderSyncScan(true, mLocalDirList.get(i), strRemoteRootDir, strRemoteDir, mSyncMethodList.get(i), commandResult);
                                        result[0] += scanResult[0];
                                        result[1] += scanResult[1];
                                        result[2] += scanResult[2];
                                        // An empty or null log-id list skips this update. A
                                        // non-empty one must have an entry for every index i that
                                        // is scanned.
                                        if (mQsyncLogMaxLogIdList != null && mQsyncLogMaxLogIdList.size() > 0) {
                                            FolderSyncManager.getInstance(mContext).updateCurrentMaxQsyncLogId(mServerUniqueId, strRemoteDir, mQsyncLogMaxLogIdList.get(i));
                                        }
                                    }
                                } catch (Exception e) {
                                    DebugLog.log(e);
                                } finally {
                                    FolderSyncPairManager.getInstance(mContext).updatePairFolderInfoSyncingStatus(mServerUniqueId, strRemoteRootDir, false);
                                    // stop with the remaining folders once cancelled
                                    if (commandResult.isCancelled()) {
                                        break;
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            boolean isEndTask = getIsEndTask();
                            if (!mTest) {
                                if (mQBU_ProgressDialog != null) {
                                    if (isEndTask) {
                                        mQBU_ProgressDialog.setDialogTerminated();
                                        mQBU_ProgressDialog = null;

                                        //notify sync complete
                                        if (result[0] + result[1] + result[2] == 0) {
                                            NotificationMgr.getInstance().showSyncCompleteNotification(mContext, true);
                                        }
                                        // Migration is completed only after the dialog has been
                                        // closed, and only for type 4.
                                        if (mTaskType == 4) {
                                            completeMigrate();
                                        }
                                    }
                                }
                            }
                            if (mOnSetFolderSync != null && isEndTask) {
                                mOnSetFolderSync.onStopFinish(mServerUniqueId, commandResult.isCancelled(), mIsDeleteAllFolderSyncFlag);
                            }
                        }
                        break;
                }
            } catch (Exception e) {
                DebugLog.log(e);
            }

            return null;
        }

		/**
		 * Runs the initial sync of one local folder against one remote folder. It returns null
		 * only when the local folder is missing and cannot be created. Otherwise it returns three
		 * counts: added or uploaded, deleted, and modified. Folders are never counted.
		 */
		private int[] doFolderSyncStart(String localPath, final String remoteDir, EnumUtil.SyncMethod syncMethod, final QBW_CommandResultController commandResult) {

			DebugLog.log("200131 - doFolderSyncStart, remoteDir:" + remoteDir);

			QCL_File localFile = new QCL_File(mContext, localPath);
			// The parent is taken before the folder may be created, and it is passed on to the
			// observer thread.
			QCL_File parentDir = localFile.getParentFile();
			if (!localFile.exists()) {
				try {
					DebugLog.log("200724 - mkdir:" + localFile.getPath());
					QCL_FileUtils.forceMkdir(localFile);
				} catch (IOException e) {
					e.printStackTrace();
					DebugLog.log("FOLDER_SYNC_START :" + localPath + " error, path not found");
					return null;
				}
			}
			QBW_ServerController serverController = new QBW_ServerController(mContext);
			QCL_Server server = serverController.getServer(mServerUniqueId);
			// The old compare file is deleted before a new one is created, so the comparison
			// starts from a fresh baseline for this remote folder.
			DetectFileChange.getInstance(mContext).deleteCompareFileForInitSync(remoteDir);
			DetectFileChange.getInstance(mContext).createCompareFileForInitSync(localPath, server.getUniqueID(), remoteDir, "/.initsync", remoteDir);

			DebugLog.log("200131 - doParseNasFolderRecursive start, remoteDir:" + remoteDir);
			QCL_Session session = SessionManager.getSingletonObject().acquireSession(server, new QBW_CommandResultController());
			// Without a session holding a non-empty sid, the remote listing is not written, and
			// the compare below runs without it.
			if (session != null && session.getSid().length() > 0) {
				// The same trailing-separator-free path is passed as both the root and the folder
				// to scan.
				String checkFolder = SyncUtils.formatDirNoEndSeparator(remoteDir);
				doParseNasFolderRecursive(false, true, session,checkFolder, checkFolder,
						DetectFileChange.getInstance(mContext).getResultPath("/.initsync", "/.currentFileList", remoteDir),commandResult);
			}
			DebugLog.log("200131 - doParseNasFolderRecursive end, remoteDir:" + remoteDir);

			// counts of added (or uploaded), deleted and modified files
			final int[] bCopyNasFolderToFileStation = {0, 0, 0};
			// A cancel after the remote scan returns zero counts. It writes no root log, runs no
			// compare and starts no folder observer.
			if ((commandResult != null) && commandResult.isCancelled()) {
				return bCopyNasFolderToFileStation;
			}

			DebugLog.log("200131 - insertEventLogToDb start, remoteDir:" + remoteDir);
			// The existence check is repeated here. If the folder is present, the root is logged
			// as code 4 with a remote log id; if not, it is logged as a mkdir with code 12.
			if (new QCL_File(mContext, localPath).exists()) {
				qbox_get_sync_log.Data recData = new qbox_get_sync_log.Data(true, 4, "0", "", "", remoteDir, localPath, "", TransferTaskParam.SyncType.FOLDER_SYNC);
				recData.setRemoteLogId();
				FolderSyncManager.getInstance(mContext).insertEventLogToDb("FolderSyncTask.Download.root", recData, mServerUniqueId);
			} else {
				qbox_get_sync_log.Data recData = new qbox_get_sync_log.Data(true, 12, "", remoteDir, localPath, TransferTaskParam.SyncType.FOLDER_SYNC);
				FolderSyncManager.getInstance(mContext).insertEventLogToDb("FolderSyncTask.Mkdir", recData, mServerUniqueId);
			}
			DebugLog.log("200131 - insertEventLogToDb end, remoteDir:" + remoteDir);

			DebugLog.log("200131 - doCompare start, remoteDir:" + remoteDir);
			DetectFileChange.getInstance(mContext).doCompare(mServerUniqueId, DetectFileChange.CompareType.BY_KEEP_TIME_AND_SIZE, localPath, "/.initsync", remoteDir, new DetectFileChange.IDetectFileChangeListener() {
				@Override
				public void onFileAdded(Set<String> addedFiles, Hashtable<String, String> sizeArray, Hashtable<String, String> timeArray) {

					DebugLog.log("200131 - onFileAdded start");

					if (addedFiles != null) {

						DebugLog.log("200131 - onFileAdded sort start");
						List<String> list = new ArrayList<String>(addedFiles);
						// Sorted so that a folder path, being a prefix of its contents' paths, is
						// logged before them. For example, "/a" sorts ahead of "/a/b".
						Collections.sort(list);
						DebugLog.log("200131 - onFileAdded sort end");

						final List<ContentValues> fileList = new ArrayList<ContentValues>();
						// Index 0 is shared with onFileUpload, which also resets it. The value
						// left is the count from whichever of the two callbacks ran last.
						bCopyNasFolderToFileStation[0] = 0;
						QBW_ServerController serverController = new QBW_ServerController(mContext);
						QCL_Server server = serverController.getServer(mServerUniqueId);
						for (String fullRemotePath : list) {
							// Cancelling returns before insertEventLogToDb, so none of the rows
							// collected so far are written.
							if ((commandResult != null) && commandResult.isCancelled()) {
								return;
							}
							if (getSkipFileFilter(fullRemotePath)) {
								continue;
							}

							boolean isFolder = SyncUtils.isDirectoryByPath(fullRemotePath);

							String local = FolderSyncPairManager.getInstance(mContext).getFolderSyncLocalDir(mServerUniqueId, fullRemotePath);

							// A missing time stays null and a missing size becomes "". The
							// modified and upload callbacks use the opposite defaults.
							String time = null;
							if (SyncUtils.isStringNotEmpty(timeArray.get(fullRemotePath))) {
								time = timeArray.get(fullRemotePath);
							}
							String size = "";
							if (SyncUtils.isStringNotEmpty(sizeArray.get(fullRemotePath))) {
								size = sizeArray.get(fullRemotePath);
							}
							qbox_get_sync_log.Data recData;
							if (isFolder) {
								recData = new qbox_get_sync_log.Data(isFolder, 12, size, time, "", fullRemotePath, local, "", TransferTaskParam.SyncType.FOLDER_SYNC);
							} else {
								recData = new qbox_get_sync_log.Data(isFolder, 4, size, time, "", fullRemotePath, local, "", TransferTaskParam.SyncType.FOLDER_SYNC);
							}
							recData.setRemoteLogId();

							fileList.add(FolderSyncManager.getInstance(mContext).getQsyncLogDBContentValue(recData, server));

							// Folders get a log row but are left out of the count.
							if (!isFolder) {
								bCopyNasFolderToFileStation[0]++;
							}

						}
						DebugLog.log("200131 - onFileAdded end");
						DebugLog.log("200131 - onFileAdded insertEventLogToDb start");
						FolderSyncManager.getInstance(mContext).insertEventLogToDb("SyncStartFileAdded", fileList, mServerUniqueId);
						DebugLog.log("200131 - onFileAdded insertEventLogToDb end");
					}

				}

				@Override
				public void onFileDeleted(Set<String> deletedFiles, Hashtable<String, String> sizeArray, Hashtable<String, String> timeArray) {
					if (deletedFiles != null) {
						bCopyNasFolderToFileStation[1] = 0;
						ArrayList<qbox_get_sync_log.Data> fileList = new ArrayList<>();
						for (String fullRemotePath : deletedFiles) {
							if ((commandResult != null) && commandResult.isCancelled()) {
								return;
							}
							if (getSkipFileFilter(fullRemotePath)) {
								continue;
							}

							boolean isFolder = SyncUtils.isDirectoryByPath(fullRemotePath);

							String local = FolderSyncPairManager.getInstance(mContext).getFolderSyncLocalDir(mServerUniqueId, fullRemotePath);

							QCL_File localFile = new QCL_File(mContext, local);
							// Only other status values reach the delete log. A value of 1 means
							// the local copy still exists, and -1 means it could not be checked.
							int compStatus = localFile.existsAndPermission();
							if (compStatus == 1) {
								DebugLog.log(String.format("File %s still exist, do not add to delete log - (%d)", fullRemotePath, compStatus));
								continue;
							} else if (compStatus == -1) {
								DebugLog.log(String.format("File %s can't get permission, do not add to delete log - (%d)", fullRemotePath, 1));
								continue;
							}

							String time = null;
							if (SyncUtils.isStringNotEmpty(timeArray.get(fullRemotePath))) {
								time = timeArray.get(fullRemotePath);
							}
							String size = "";
							if (SyncUtils.isStringNotEmpty(sizeArray.get(fullRemotePath))) {
								size = sizeArray.get(fullRemotePath);
							}

							qbox_get_sync_log.Data data;
							if (isFolder) {
								data = new qbox_get_sync_log.Data(isFolder, 12, size, time, "", fullRemotePath, local, "", TransferTaskParam.SyncType.FOLDER_SYNC);
							} else {
								// Deleted files use code 14, while folders keep the code 12 used
								// for added folders.
								data = new qbox_get_sync_log.Data(isFolder, 14, size, time, "", fullRemotePath, local, "", TransferTaskParam.SyncType.FOLDER_SYNC);

							}
							fileList.add(data);

							if (!isFolder) {
								bCopyNasFolderToFileStation[1]++;
							}
						}
						FolderSyncManager.getInstance(mContext).insertEventLogToDb("SyncStartFileDeleted", fileList, mServerUniqueId);
					}
				}

				@Override
				public void onFileModified(Set<String> modifiedFiles, Hashtable<String, String> oldTimeArray, Hashtable<String, String> timeArray, Hashtable<String, String> sizeArray) {
					if (modifiedFiles != null) {
						bCopyNasFolderToFileStation[2] = 0;
						ArrayList<qbox_get_sync_log.Data> fileList = new ArrayList<>();
						for (String fullRemotePath : modifiedFiles) {
							if ((commandResult != null) && commandResult.isCancelled()) {
								return;
							}
							if (getSkipFileFilter(fullRemotePath)) {
								continue;
							}

							boolean isFolder = SyncUtils.isDirectoryByPath(fullRemotePath);

							String local = FolderSyncPairManager.getInstance(mContext).getFolderSyncLocalDir(mServerUniqueId, fullRemotePath);

							String size = null;
							if (SyncUtils.isStringNotEmpty(sizeArray.get(fullRemotePath))) {
                                size = sizeArray.get(fullRemotePath);
                            }
							String newTime = "";
							if (SyncUtils.isStringNotEmpty(timeArray.get(fullRemotePath))) {
                                newTime = timeArray.get(fullRemotePath);
                            }
							String oldTime = oldTimeArray.get(fullRemotePath);
							try {
								// Equal times count as a download (14). Only an older new time
								// gives an upload (4) with a remote log id. An empty new time or a
								// missing old time throws here, so that row is dropped, but the
								// file is still counted below.
								boolean isFileDownload = Long.valueOf(newTime) - Long.valueOf(oldTime) >= 0;
								int type = isFileDownload ? 14 : 4;
								qbox_get_sync_log.Data data = new qbox_get_sync_log.Data(isFolder, type, size, newTime, "", fullRemotePath, local, "", TransferTaskParam.SyncType.FOLDER_SYNC);
								if (!isFileDownload) {
									data.setRemoteLogId();
								}

								fileList.add(data);
							} catch (Exception e) {
								e.printStackTrace();
							}

							if (!isFolder) {
								bCopyNasFolderToFileStation[2]++;
							}
						}
						FolderSyncManager.getInstance(mContext).insertEventLogToDb("SyncStartFileMod", fileList, mServerUniqueId);
					}
				}

				@Override
				public void onFileIdentical(Set<String> modifiedFiles, Hashtable<String, String> timeZoneArray, Hashtable<String, String> timeArray, Hashtable<String, String> sizeArray, Hashtable<String, String> oldTimeArray) {
					// Identical files adjust no counts. Each one is written straight to the
					// transfer table and the synced view as an already-handled upload.
					if (modifiedFiles != null) {
						SyncProcessHelper mSyncProcessHelper = SyncProcessHelper.getInstance(mContext);
						QCL_Server server = new QBW_ServerController(mContext).getMonitorServer(mServerUniqueId, TransferTaskParam.SyncType.FOLDER_SYNC.ordinal());
						for (String fullRemotePath : modifiedFiles) {
							if ((commandResult != null) && commandResult.isCancelled()) {
								return;
							}
							if (getSkipFileFilter(fullRemotePath)) {
								continue;
							}

							boolean isFolder = SyncUtils.isDirectoryByPath(fullRemotePath);

							String local = FolderSyncPairManager.getInstance(mContext).getFolderSyncLocalDir(mServerUniqueId, fullRemotePath);

							FileItem fileItem = SyncUtils.genBasicFileItem(true, server, mContext, null, isFolder, fullRemotePath, local, "");
							fileItem.setInsertTime(String.valueOf(System.currentTimeMillis()));
							fileItem.setActionTodo(String.valueOf(TransferStatusDefineValue.ActionTodo.UPLOAD));
							fileItem.setTransferStatus(2);

							// The time is taken from the new time first, then the old time, then
							// the time-zone value converted to a timestamp. If none is present,
							// the time is left unset.
							if (timeArray.get(fullRemotePath) != null) {
								fileItem.setTime(String.valueOf(timeArray.get(fullRemotePath)));
							} else {
								if (oldTimeArray.get(fullRemotePath) != null) {
									fileItem.setTime(oldTimeArray.get(fullRemotePath));
								} else if (timeZoneArray.get(fullRemotePath) != null) {
									long timeZoneLong = SyncUtils.transferLinuxFileTimeToTimestamp(timeZoneArray.get(fullRemotePath));
									fileItem.setTime(String.valueOf(timeZoneLong));
								}
							}

							if (sizeArray.get(fullRemotePath) != null) {
								fileItem.setSize(sizeArray.get(fullRemotePath));
							}

							QCL_File f = new QCL_File(mContext, fullRemotePath);
							if (f.exists()) {
								fileItem.setLocalLastModifyTime(String.valueOf(f.lastModified()));
							}

							mSyncProcessHelper.insertFileItemIntoDb(mContext, server, fileItem, TransferTaskParam.SyncType.FOLDER_SYNC, TransferStatusDefineValue.TypeCode.TYPE_SYNC_UPLOAD);
							mSyncProcessHelper.insertFileItemToSyncedView(mContext, server, fileItem, TransferTaskParam.SyncType.FOLDER_SYNC);

							// This passes the local modify time set just above, which is still
							// unset when the file does not exist.
							mSyncProcessHelper.updateTableTimeAndSize(mContext, server, fileItem, fileItem.getLocalLastModifyTime());
						}
					}
				}

				@Override
				public void onFileUpload(Set<String> modifiedFiles, Hashtable<String, String> timeArray, Hashtable<String, String> sizeArray) {
					if (modifiedFiles != null) {
						bCopyNasFolderToFileStation[0] = 0;
						ArrayList<qbox_get_sync_log.Data> fileList = new ArrayList<>();
						QBW_ServerController serverController = new QBW_ServerController(mContext);
						QCL_Server server = serverController.getMonitorServer(mServerUniqueId, TransferTaskParam.SyncType.FOLDER_SYNC.ordinal());
						for (String fullRemotePath : modifiedFiles) {
							if (getSkipFileFilter(fullRemotePath)) {
								continue;
							}

							boolean isFolder = SyncUtils.isDirectoryByPath(fullRemotePath);

							String local = FolderSyncPairManager.getInstance(mContext).getFolderSyncLocalDir(mServerUniqueId, fullRemotePath);

							String size = null;
							if (SyncUtils.isStringNotEmpty(sizeArray.get(fullRemotePath))) {
								size = sizeArray.get(fullRemotePath);
							}
							String time = "";
							if (SyncUtils.isStringNotEmpty(timeArray.get(fullRemotePath))) {
								time = timeArray.get(fullRemotePath);
							}

							// getFullPath keeps the trailing separator. For example, "/a/b/c.txt"
							// gives "/a/b/" and "c.txt", matching how the synced-view row is
							// keyed.
							String mFilePath = FilenameUtils.getFullPath(fullRemotePath);
							String mFileName = FilenameUtils.getName(fullRemotePath);
							// The old synced-view row is removed before the upload is logged.
							SyncedViewDatabaseManager.getInstance().delete(server.getUniqueID(), server.getNASUid(), server.getNasUserId(), mFilePath, mFileName);
							qbox_get_sync_log.Data data = new qbox_get_sync_log.Data(isFolder, 14, size, time, "", fullRemotePath, local, "", TransferTaskParam.SyncType.FOLDER_SYNC);
							data.setsize(size);
							fileList.add(data);

							if (!isFolder) {
								bCopyNasFolderToFileStation[0]++;
							}
						}
						FolderSyncManager.getInstance(mContext).insertEventLogToDb("StartFileUpload", fileList, mServerUniqueId);
					}
				}
			});

			FileItem fileItem = FileItem.valueOf(localFile);
			// The observer is started whether or not the path is a directory. Monitoring below
			// starts only for a directory.
			FolderObserverThread p = new FolderObserverThread(localFile, parentDir, mServerUniqueId, localPath, remoteDir);
			p.start();
			fileItem = FileItem.valueOf(localFile);
			if (localFile.isDirectory()) {
				fileItem.setType(CommonResource.FOLDER_TYPE);
				// The name is empty and the destination ends in "/", so the item stands for the
				// folder itself.
				fileItem.setName("");
				fileItem.setTargetPath(remoteDir);
				fileItem.setServerUniqueId(mServerUniqueId);
				fileItem.setDownloadDestPath(localFile.getPath() + "/");
				StartMonitorFile(fileItem, true);
			}

			// The array holds whatever counts the compare callbacks stored.
			return bCopyNasFolderToFileStation;

		}

        private int[] doFolderSyncScan(boolean needMatchedBlackList, final String localDir, String nasFolderPath, final String remoteDir, EnumUtil.SyncMethod syncMethod, QBW_CommandResultController commandResult) {

            final QCL_File file = new QCL_File(mContext, localDir);
            final QCL_File parentFile = file.getParentFile();

            QBW_ServerController controller = new QBW_ServerController(mContext);
            QCL_Server server = controller.getServer(mServerUniqueId);
            String uid = server.getUniqueID();

            // recreate the compare file under /.resync
            DetectFileChange.getInstance(mContext).deleteCompareFile("/.resync", remoteDir);
            DetectFileChange.getInstance(mContext).createCompareFileForInitSync(localDir, uid, remoteDir, "/.resync", remoteDir);

            SessionManager sm = SessionManager.getSingletonObject();
            QCL_Session session = sm.acquireSession(server, new QBW_CommandResultController());
            // The NAS listing runs only with a session whose sid is non-empty. Without one,
            // doCompare still runs.
            if (session != null && session.getSid().length() > 0) {
                String localDiffListFile = DetectFileChange.getInstance(mContext).getResultPath("/.resync", "/.currentFileList", remoteDir);
                doParseNasFolderRecursive(true, needMatchedBlackList, session, SyncUtils.formatDirNoEndSeparator(nasFolderPath), SyncUtils.formatDirNoEndSeparator(remoteDir), localDiffListFile, commandResult);
            }

            // stop here if the scan was cancelled
            int filesCount[] = {0, 0, 0}; //add, delete, modify
            // A cancelled scan returns {0, 0, 0}, since the counts are filled only by the compare
            // callbacks below.
            if (commandResult != null && commandResult.isCancelled()) {
                return filesCount;
            }

            // A missing local folder only writes an event log with operation 12. The scan goes on
            // to the compare.
            if (!new QCL_File(mContext, localDir).exists()) {
                qbox_get_sync_log.Data data = new qbox_get_sync_log.Data(true, 12, "", remoteDir, localDir, TransferTaskParam.SyncType.FOLDER_SYNC);
                FolderSyncManager.getInstance(mContext).insertEventLogToDb("ReFolderSyncTask.Mkdir", data, mServerUniqueId);
            }

            DetectFileChange.getInstance(mContext).doCompare(mServerUniqueId, DetectFileChange.CompareType.BY_KEEP_TIME_AND_SIZE, localDir, "/.resync", remoteDir, new DetectFileChange.IDetectFileChangeListener() {
                @Override
                public void onFileIdentical(Set<String> remoteNonDirFileSet, Hashtable<String, String> localFileHashtable, Hashtable<String, String> remoteFileHashtable, Hashtable<String, String> targetPathLocalDirHashtable, Hashtable<String, String> targetPathServerUniqueIdHashtable) {
                }

                // logs a folder add or a file download for each added entry; the compare gives the
                // NAS sizes first, then the NAS times
                @Override
                public void onFileAdded(Set<String> remoteNonDirFileSet, Hashtable<String, String> remoteFileHashtable, Hashtable<String, String> localFileHashtable) {
                    if (remoteNonDirFileSet != null) {
                        List<String> addList = new ArrayList<String>(remoteNonDirFileSet);
                        // Sorting puts a folder before the paths inside it, e.g. "/a" before
                        // "/a/b.txt", so the folder entry is logged before its files.
                        Collections.sort(addList);

                        // Only non-directory entries are counted. Folders are logged but not
                        // counted.
                        filesCount[0] = 0;
                        ArrayList<qbox_get_sync_log.Data> logDataList = new ArrayList();
                        for (String remoteFilePath : addList) {
                            if (getSkipFileFilter(remoteFilePath))
                                continue;
                            boolean isDirectoryByPath = SyncUtils.isDirectoryByPath(remoteFilePath);
                            String fileLocalDir = FolderSyncPairManager.getInstance(mContext).getFolderSyncLocalDir(mServerUniqueId, remoteFilePath);
                            String size = "";
                            // A missing or empty size is passed on as null, while a missing date
                            // stays "".
                            if (SyncUtils.isStringNotEmpty(remoteFileHashtable.get(remoteFilePath))) {
                                size = remoteFileHashtable.get(remoteFilePath);
                            } else {
                                size = null;
                            }

                            // add date
                            String date = "";
                            if (SyncUtils.isStringNotEmpty(localFileHashtable.get(remoteFilePath))) {
                                date = localFileHashtable.get(remoteFilePath);
                            }

                            qbox_get_sync_log.Data logData = null;
                            if (isDirectoryByPath) {
                                logData = new qbox_get_sync_log.Data(isDirectoryByPath, 12, size, date, "", remoteFilePath, fileLocalDir, "", TransferTaskParam.SyncType.FOLDER_SYNC);
                            } else {
                                logData = new qbox_get_sync_log.Data(isDirectoryByPath, 4, size, date, "", remoteFilePath, fileLocalDir, "", TransferTaskParam.SyncType.FOLDER_SYNC);
                            }
                            logData.setRemoteLogId();
                            logDataList.add(logData);

                            if (!isDirectoryByPath) {
                                filesCount[0]++;
                            }
                        }
                        FolderSyncManager.getInstance(mContext).insertEventLogToDb("ReSyncStartFileAdded", logDataList, mServerUniqueId);
                    }
                }

                // counts deleted files; entries that still exist or can't be accessed are skipped
                @Override
                public void onFileDeleted(Set<String> localNonDirFileSet, Hashtable<String, String> localFileHashtable, Hashtable<String, String> remoteFileHashtable) {
                    if (localNonDirFileSet != null) {
                        filesCount[1] = 0;

                        ArrayList<qbox_get_sync_log.Data> logDataList = new ArrayList();
                        for (String remoteFilePath : localNonDirFileSet) {
                            if (getSkipFileFilter(remoteFilePath))
                                continue;
                            // Results 1 and -1 are skipped, as the log messages describe. Any
                            // other result treats the entry as deleted and counts it.
                            int existsAndPermission = new QCL_File(mContext, remoteFilePath).existsAndPermission();
                            if (1 == existsAndPermission) {
                                DebugLog.log(String.format("File %s still exist, do not add to delete log - (%d)", remoteFilePath, Integer.valueOf(1)));
                                continue;
                            } else if (-1 == existsAndPermission) {
                                DebugLog.log(String.format("File %s can't get permission, do not add to delete log - (%d)", remoteFilePath, Integer.valueOf(1)));
                                continue;
                            }

                            boolean isDirectoryByPath = SyncUtils.isDirectoryByPath(remoteFilePath);
                            String fileLocalDir = FolderSyncPairManager.getInstance(mContext).getFolderSyncLocalDir(mServerUniqueId, remoteFilePath);
                            String size = "";
                            if (SyncUtils.isStringNotEmpty(remoteFileHashtable.get(remoteFilePath))) {
                                size = remoteFileHashtable.get(remoteFilePath);
                            } else {
                                size = null;
                            }

                            // add date
                            String date = "";
                            if (SyncUtils.isStringNotEmpty(localFileHashtable.get(remoteFilePath))) {
                                date = localFileHashtable.get(remoteFilePath);
                            }

                            qbox_get_sync_log.Data data = new qbox_get_sync_log.Data(isDirectoryByPath, 14, size, date, "", remoteFilePath, fileLocalDir, "", TransferTaskParam.SyncType.FOLDER_SYNC);
                            logDataList.add(data);

                            if (!isDirectoryByPath) {
                                filesCount[1]++;
                            }
                        }
                    }
                }

                // logs an upload when the device's time (current) is not older than the NAS's (the
                // known one), otherwise a download; the compare gives the NAS times first
                @Override
                public void onFileModified(Set<String> remoteNonDirFileSet, Hashtable<String, String> timeHashtable, Hashtable<String, String> currentTimeHashtable, Hashtable<String, String> sizeHashtable) {
                    if (remoteNonDirFileSet != null) {
                        QBW_ServerController controller = new QBW_ServerController(mContext);
                        QCL_Server server = controller.getMonitorServer(mServerUniqueId, TransferTaskParam.SyncType.FOLDER_SYNC.ordinal());

                        filesCount[2] = 0;

                        ArrayList<qbox_get_sync_log.Data> logDataList = new ArrayList();
                        for (String remoteFilePath : remoteNonDirFileSet) {
                            if (getSkipFileFilter(remoteFilePath))
                                continue;
                            boolean isDirectoryByPath = SyncUtils.isDirectoryByPath(remoteFilePath);
                            String fileLocalDir = FolderSyncPairManager.getInstance(mContext).getFolderSyncLocalDir(mServerUniqueId, remoteFilePath);
                            String size = "";
                            if (SyncUtils.isStringNotEmpty(sizeHashtable.get(remoteFilePath))) {
                                size = sizeHashtable.get(remoteFilePath);
                            } else {
                                size = null;
                            }

                            // add date
                            String date = "";
                            if (SyncUtils.isStringNotEmpty(timeHashtable.get(remoteFilePath))) {
                                date = timeHashtable.get(remoteFilePath);
                            } else {
                                // With no stored time the date becomes "0", so any non-negative
                                // current time gives operation 14 below.
                                date = "0";
                            }

                            FileItem item = SyncUtils.genBasicFileItem(true, server, mContext, null, isDirectoryByPath, remoteFilePath, fileLocalDir, "");
                            // An entry is logged only when no file item can be built or its time
                            // or size differs from the stored values.
                            if ((item == null) || !item.getTime().equals(date) || !item.getSize().equals(size)) {

                                String currentModifiedDate = currentTimeHashtable.get(remoteFilePath);

                                try {
                                    boolean isRemoteModify = false;
                                    // A current time of 1700 against a stored 1600 gives 14. A
                                    // current time of 1500 gives 4, and only that case gets a
                                    // remote log id. If either value is null or not a number,
                                    // Long.valueOf throws and the entry is not logged, but it is
                                    // still counted below.
                                    if ((Long.valueOf(currentModifiedDate).longValue() - Long.valueOf(date).longValue()) >= 0) {
                                        isRemoteModify = true;
                                    }

                                    int operationType = isRemoteModify ? 14 : 4;
                                    qbox_get_sync_log.Data logData = new qbox_get_sync_log.Data(isDirectoryByPath, operationType, size, date, "", remoteFilePath, fileLocalDir, "", TransferTaskParam.SyncType.FOLDER_SYNC);
                                    if (!isRemoteModify) {
                                        logData.setRemoteLogId();
                                    }
                                    logDataList.add(logData);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                if (!isDirectoryByPath) {
                                    filesCount[2]++;
                                }
                            }
                        }
                        FolderSyncManager.getInstance(mContext).insertEventLogToDb("ReSyncStartFileMod", logDataList, mServerUniqueId);
                    }
                }

                // removes the synced view entry and logs the file again
                @Override
                public void onFileUpload(Set<String> localNonDirSet, Hashtable<String, String> localTimeHashtable, Hashtable<String, String> localSizeHashtable) {
                    if (localNonDirSet != null) {
                        // This writes into index 0, the same slot onFileAdded uses. Whichever of
                        // the two runs later sets the add count.
                        filesCount[0] = 0;

                        ArrayList<qbox_get_sync_log.Data> logDataList = new ArrayList();

                        QBW_ServerController controller = new QBW_ServerController(mContext);
                        QCL_Server server = controller.getMonitorServer(mServerUniqueId, TransferTaskParam.SyncType.FOLDER_SYNC.ordinal());

                        SyncedViewDatabaseManager svdm = SyncedViewDatabaseManager.getInstance();

                        for (String localFilePath : localNonDirSet) {
                            if (getSkipFileFilter(localFilePath))
                                continue;
                            boolean isDirectoryByPath = SyncUtils.isDirectoryByPath(localFilePath);
                            String fileLocalDir = FolderSyncPairManager.getInstance(mContext).getFolderSyncLocalDir(mServerUniqueId, localFilePath);
                            String size = "";
                            if (SyncUtils.isStringNotEmpty(localSizeHashtable.get(localFilePath))) {
                                size = localSizeHashtable.get(localFilePath);
                            } else {
                                size = null;
                            }

                            // add date
                            String date = "";
                            if (SyncUtils.isStringNotEmpty(localTimeHashtable.get(localFilePath))) {
                                date = localTimeHashtable.get(localFilePath);
                            }

                            // For "/a/b/c.txt" the path is "/a/b/" and the name is "c.txt". The
                            // synced view row for that file is removed before the file is logged
                            // again.
                            String path = FilenameUtils.getFullPath(localFilePath);
                            String name = FilenameUtils.getName(localFilePath);
                            svdm.delete(server.getUniqueID(), server.getNASUid(), server.getNasUserId(), path, name);

                            qbox_get_sync_log.Data logData = new qbox_get_sync_log.Data(isDirectoryByPath, 14, size, date, "", localFilePath, fileLocalDir, "", TransferTaskParam.SyncType.FOLDER_SYNC);
                            logData.setsize(size);
                            logDataList.add(logData);
                            if (!isDirectoryByPath) {
                                filesCount[0]++;
                            }
                        }
                        FolderSyncManager.getInstance(mContext).insertEventLogToDb("ReSyncStartFileUpload", logDataList, mServerUniqueId);
                    }
                }
            });

            // drop the observers of the previous folder sync server for this remote folder
            if (mTaskType == 4) {
                SharedPreferences sPref = mContext.getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE);
                String preUniqeIdS = sPref.getString("folder_sync_server_uniqueid_prev", "");
                removeFileObserverByRemoteList(preUniqeIdS, Arrays.asList(remoteDir));
            }

            // The observer thread sets up monitoring on its own thread while this method goes on.
            new FolderObserverThread(file, parentFile, mServerUniqueId, localDir, remoteDir).start();

            FileItem item = FileItem.valueOf(file);
            if (file.isDirectory()) {
                item.setType(CommonResource.FOLDER_TYPE);
                item.setName("");
                item.setTargetPath(remoteDir);
                item.setServerUniqueId(mServerUniqueId);
                item.setDownloadDestPath(file.getPath() + "/");
                StartMonitorFile(item, true);
            }
            return filesCount;
        }

        /**
         * Lists one NAS folder page by page, appends its entries to localDiffListFile and recurses
         * into every subfolder found. It returns this folder's total plus the totals of all
         * subfolders below it. A blacklisted path lists nothing: offset and total[0] both stay 0,
         * so the loop ends after one pass.
         */
        private long doParseNasFolderRecursive(boolean createEmptyMetaFile, boolean needMatchedBlackList, QCL_Session session, String nasFolderPath, String displayPath, String localDiffListFile, QBW_CommandResultController cmdResult) {
            long total[] = {0};
            long totalCount = 0;
            try {
                long offset = 0;
                // The parser sets total[0] from the server reply, and pages of 500 are fetched
                // until offset reaches it. For a total of 1200 the offsets are 0, 500 and 1000,
                // and the loop stops at 1500. A total of 0 ends the loop after the first page.
                do {
                    // Cancellation is checked before each page. Breaking out still adds the total
                    // seen so far. If nothing was seen yet, it can still lead to the empty
                    // metadata file below.
                    if (cmdResult != null && cmdResult.isCancelled()) {
                        DebugLog.log("commandResult is canceled");
                        break;
                    }

                    if (!needMatchedBlackList || !FilterDirManager.getInstance(mContext).isPathInBlackList(mServerUniqueId, SyncUtils.formatDir(displayPath), true)) {
                        String displayDir = displayPath;
                        // The team folder path is converted only for the dialog text. The listing
                        // below still uses the raw displayPath.
                        if (displayPath.contains("qtf://")) {
                            displayDir = TeamFolderManager.getInstance().getAcceptTeamFolderPathToDisplayPath(mContext, mServerUniqueId, true, displayPath);
                        }

                        if (!mTest) {
                            // Show full path on progress dialog if nas path is team folder
                            mQBU_ProgressDialog.setDialogMessage(mContext.getString(R.string.scanning_folder) + ":\n" + displayDir);
                        }

                        String output = ListController.getFileList(mContext, session, displayPath, offset, 500, null, true, 0, 0, true, false, cmdResult, null);
                        DebugLog.log("191120 - getFileList response:" + output);
                        ArrayList<String> dirListInSameLayer = ListController.JSONParser.parseFileListToFile(output, session.getServer(), null, total, 1, localDiffListFile, nasFolderPath, displayPath, true, new QBW_CommandResultController());
                        if (dirListInSameLayer != null && dirListInSameLayer.size() > 0) {
                            for (String subDirName : dirListInSameLayer) {
                                DebugLog.log("191120 - getFileList item of dirList:" + subDirName);
                                // displayPath has no trailing separator, so joining with "/" gives
                                // a single separator. The recursive call repeats the blacklist and
                                // cancel checks for the subfolder.
                                totalCount += doParseNasFolderRecursive(createEmptyMetaFile, needMatchedBlackList, session, nasFolderPath, displayPath + "/" + subDirName, localDiffListFile, cmdResult);
                            }
                        }

                        offset += 500;
                        DebugLog.log("191120 - currentPosition:" + offset + ", total[0]:" + total[0]);
                    }
                } while (offset < total[0]);

                totalCount += total[0];
                // The empty metadata file is written only when this folder and everything listed
                // below it reported no entries.
                if (createEmptyMetaFile && totalCount == 0) {
                    get_list.WriteItemToFormatlsCommand.createEmptyMetadataFile(localDiffListFile, displayPath);
                }
                return totalCount;
            } catch (Exception e) {
                DebugLog.log(e);
            }
            return totalCount;
        }

        @Override
        public void onThreadStart(long threadId, int defaultQueueSize, int threadQueueSize) {
        }
    }

    private class FolderObserverThread extends Thread {
        private String mServerUniqueId;
        private File fileRoot;
        private File file;
        private String mLocalDir, mRemoteDir;

        public FolderObserverThread(File file, File fileRoot, String sud, String localDir, String remoteDir) {
            super();
            this.file = file;
            this.fileRoot = fileRoot;
            mServerUniqueId = sud;
            mLocalDir = localDir;
            mRemoteDir = remoteDir;
        }

        @Override
        public void run() {
            super.run();

            // The priority is lowered from inside run, so it applies only once the thread is
            // already running.
            this.setPriority(Thread.NORM_PRIORITY - 1);
            DebugLog.log("SyncFileManager, ** START - FolderObserverThread");
            FileItem item = FileItem.valueOf(file);
            FileItem itemRoot = FileItem.valueOf(fileRoot);
            // The folder and its parent are monitored only when localDir is a directory.
            // StartMonitorDirectory runs in every case.
            if (file.isDirectory()) {
                item.setType(CommonResource.FOLDER_TYPE);
                item.setName("");
                item.setTargetPath(mRemoteDir);
                item.setServerUniqueId(mServerUniqueId);
                item.setDownloadDestPath(file.getPath() + "/");

                StartMonitorFile(item, true);


                itemRoot.setType(CommonResource.FOLDER_TYPE);
                // The root item's name comes from localDir: "/sdcard/Sync/Photos/" gives "Photos",
                // while "/sdcard/Sync/Photos" gives "Sync".
                String name = FilenameUtils.getName(FilenameUtils.getFullPathNoEndSeparator(mLocalDir));
                itemRoot.setName(name);
                itemRoot.setTargetPath("");
                itemRoot.setServerUniqueId(mServerUniqueId);
                itemRoot.setDownloadDestPath(fileRoot.getPath() + "/");

                StartMonitorFile(itemRoot, true);

            }

            StartMonitorDirectory(mLocalDir, true);
            DebugLog.log("SyncFileManager, ** END - FolderObserverThread");
        }
    }

    /**
     * Toggles offline browsing for one item off the caller's thread. With no offline copy it
     * checks the NAS and queues a download; otherwise it undoes the offline state and deletes the
     * local copies. isSingle limits toasts and FAB updates to single-item actions.
     */
    private final class DoOfflineBrowsingRunnable implements Runnable {
        private String flagAt;
        private FileItem fileItem;
        private QCL_Server finalServer;
        private QCL_Server SelServer;
        private String finalTargetPath;
        private String localDir;
        private boolean isOfflineFileExist;
        private boolean isSingle;
        private TransferManager transferManager;

        private DoOfflineBrowsingRunnable(boolean isOfflineFileExist, QCL_Server finalServer, QCL_Server selServer, FileItem fileItem, String localDir, String finalTargetPath, boolean isSingle, String flagAt, TransferManager transferManager) {
            this.isOfflineFileExist = isOfflineFileExist;
            this.finalServer = finalServer;
            this.SelServer = selServer;
            this.fileItem = fileItem;
            this.localDir = localDir;
            this.finalTargetPath = finalTargetPath;
            this.isSingle = isSingle;
            this.flagAt = flagAt;
            this.transferManager = transferManager;

        }

        @Override
        public void run() {
            if (!this.isOfflineFileExist) {
                // No offline copy yet: check the file on the NAS, then queue it for download
                QCL_Session mySession = SessionManager.getSingletonObject().acquireSession(finalServer, new QBW_CommandResultController());
                QBW_CommandResultController tmpController = new QBW_CommandResultController();
                // One-element array used as an out-parameter that getNasFileInfo fills in.
                int[] nasStatus = new int[1];
                SyncProcessHelper.getInstance(mContext).getNasFileInfo(fileItem, mySession, nasStatus, tmpController);
                // Any NAS status other than 2 aborts. The toast is posted to the main looper so it
                // can be shown from this worker thread.
                if (nasStatus[0] != 2) {
                    new Handler(mContext.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(mContext, mContext.getString(R.string.downloading_fail_file_not_exist), Toast.LENGTH_LONG).show();
                        }
                    });

                    // This refresh runs on the current thread, not the main looper. The early
                    // return also skips onListSubThumbnailChanged at the end.
                    if (mIOnListItemListener != null) {
                        mIOnListItemListener.onListRefresh(true);
                    }
                    return;
                }

                // The local directory is created before the item is monitored and logged; the
                // result of mkdirs is not checked.
                QCL_File mLocalFile = new QCL_File(mContext, localDir);
                if (!mLocalFile.exists()) {
                    DebugLog.log("200724 - mkdirs:" + mLocalFile.getPath());
                    mLocalFile.mkdirs();
                }
                fileItem.setServerUniqueId(finalServer.getUniqueID());
                StartMonitorFile(fileItem, false);

                fileItem.setActionTodo(String.valueOf(TransferStatusDefineValue.ActionTodo.DOWNLOAD));
                fileItem.setTransferStatus(4);

                // formatPath joins finalTargetPath with the item name to give the path recorded in
                // the log entry.
                String destinationPath = SyncUtils.formatPath(finalTargetPath, fileItem.getName());
                qbox_get_sync_log.Data dataFile = new qbox_get_sync_log.Data(fileItem.isFolderType(), 120, fileItem.getSize(), fileItem.getTime(), "", destinationPath, "", fileItem.getDisplayPath(), TransferTaskParam.SyncType.OFFLINE_BROWSE);

                FolderSyncManager.getInstance(mContext).insertEventLogToDb("doOfflineBrowsing", dataFile, finalServer.getUniqueID());

                // The FAB is refreshed only for single-item actions, so batch calls do not refresh
                // once per item.
                if (isSingle) {
                    if (mIOnListItemListener != null) {
                        mIOnListItemListener.onRefreshFab(true);
                    }
                }

            } else {
                // Offline copy exists: cancel offline browsing and remove the local files
                int hashCode = SystemConfig.getNasFileHashCode(fileItem);
                // The pending download is dropped first, keyed by the NAS file hash code, before
                // the database and transfer lists are cleaned.
                removePreDownloadItem(hashCode);

                String targetPath = fileItem.getTargetPath();
                String fileName = fileItem.getName();
                // Plain concatenation, so targetPath must end with a separator: "/Share/" +
                // "a.txt" gives "/Share/a.txt". The same applies to getDownloadDestPath below.
                String filePath = targetPath + fileName;
                String localFilePath = fileItem.getDownloadDestPath() + fileItem.getName();
                DebugLog.log("Do cancel offline, flagAt:" + flagAt + ", file:" + filePath);

                QsyncLogDatabaseManager.getInstance().deleteByFilePath(filePath, OfflineFileInfoDatabaseManager.SyncType.OFFLINE_BROWSE);
                // Both the download and upload transfer entries for this item are removed.
                transferManager.removeTransferProcessItem(TransferStatusDefineValue.TypeCode.TYPE_SYNC_DOWNLOAD, finalServer, fileItem, false);
                transferManager.removeTransferProcessItem(TransferStatusDefineValue.TypeCode.TYPE_SYNC_UPLOAD, finalServer, fileItem, false);
                SyncProcessHelper.getInstance(mContext).deleteOfflineFileItemFromDB(finalServer, fileItem);
                StopMonitorFile(fileItem, true);

                fileItem.setTransferStatus(0);

                QCL_File mLocalFile = new QCL_File(mContext, localFilePath);
                // isRemoved is true only if the local copy existed and forceDelete succeeded. If
                // the copy was already missing, there is no update-center log, toast or list
                // refresh.
                boolean isRemoved = false;
                if (mLocalFile.exists()) {
                    try {
                        // forceDelete also removes folders recursively.
                        FileUtils.forceDelete(mLocalFile);
                        isRemoved = true;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // The temporary download file is removed too; a failure here does not affect
                // isRemoved.
                String tempMountPath = SyncUtils.getDownloadTempPath(fileItem.getDownloadDestPath(), fileItem.getName());
                QCL_File mTempMountFile = new QCL_File(mContext, tempMountPath);
                if (mTempMountFile.exists()) {
                    try {
                        FileUtils.forceDelete(mTempMountFile);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                if (isRemoved) {
                    FileUpdateCenterFragment.LogDisplayAction logDisplayAction = FileUpdateCenterFragment.LogDisplayAction.FILE_DELETED;
                    if (fileItem.isFolderType()) {
                        logDisplayAction = FileUpdateCenterFragment.LogDisplayAction.FOLDER_DELETED;
                    }

                    int targetFrom = 1;
                    if (isLoginServer()) {
                        targetFrom = 2;
                    } else {
                        targetFrom = 1;
                    }
                    // The update-center entry uses SelServer, while the cleanup above uses
                    // finalServer.
                    TransferExTask.insertLogToFileUpdateCenter(mContext, TransferStatusDefineValue.TypeCode.TYPE_SYNC_DOWNLOAD, fileItem, SelServer, targetFrom, TransferStatusDefineValue.ActionTodo.DELETE_AT_LOCAL, logDisplayAction.ordinal(), TransferTaskParam.SyncType.OFFLINE_BROWSE.ordinal(), null);
                    if (isSingle) {
                        if(mIOnListItemListener != null) {
                            mIOnListItemListener.onListRefresh(true);
                            mIOnListItemListener.onRefreshFab(false);
                        }
                        new Handler(mContext.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(mContext, mContext.getString(R.string.cancel_offline_file_success), Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
            }
            // Runs after both branches unless the NAS check returned early.
            if (isSingle) {
                if (mIOnListItemListener != null) {
                    mIOnListItemListener.onListSubThumbnailChanged(fileItem);
                }
            }
        }
    }

    /**
     * Pool job that reloads every offline file of one server. Only the job for which isLastTask()
     * is true does the work, so a burst of queued jobs results in a single update.
     */
    private class JobTask extends QCL_ThreadPool.QCL_Job {
        private Class<?> fromFrag;
        private String serverUniqueId;
        private FolderSyncManager.IFolderSyncListener folderSyncListener = null;

        public JobTask(Class<?> fromFrag, String serverUniqueId, FolderSyncManager.IFolderSyncListener folderSyncListener) {
            this.fromFrag = fromFrag;
            this.serverUniqueId = serverUniqueId;
            this.folderSyncListener = folderSyncListener;
        }

        @Override
        public Long call() throws Exception {
            if (isLastTask()) {
                SyncFileManager.getInstance(mContext).updateAllOfflineFileByServerUniqueId(this.fromFrag, this.serverUniqueId, this.folderSyncListener);
            }
            // The return value is always null.
            return null;
        }

        @Override
        public void onThreadStart(long threadId, int queueSize, int finishFlag) {

        }
    }

    /**
     * Restores a file or folder from the NAS trash and records the restore as a folder-sync event.
     */
    private class TrashRecoveryRunnable implements Runnable {
        private Context context;
        private QCL_Server server;
        private boolean isFolder;
        private String fileDir;
        private String fileName;
        private IThreadComplete threadComplete;

        public TrashRecoveryRunnable(Context context, QCL_Server server, boolean isFolder, String fileDir, String fileName, IThreadComplete threadComplete) {
            this.context = context;
            this.server = server;
            this.isFolder = isFolder;
            this.fileDir = fileDir;
            this.fileName = fileName;
            this.threadComplete = threadComplete;
        }

        @Override
        public void run() {
            QBW_CommandResultController resultController = new QBW_CommandResultController();
            QCL_Session mySession = SessionManager.getSingletonObject().acquireSession(server, resultController);
            // Reset after acquiring the session so the recovery status is not mixed with the
            // result of session acquisition.
            resultController.reset();
            // A status of 1 counts as success. Any other status passes null to threadComplete, if
            // one is set.
            if (ListController.trashRecovery(context, mySession, isFolder, fileDir, fileName, resultController).getStatus() == 1) {
                String serverUniqueId = server.getUniqueID();
                String remotePath = SyncUtils.formatPath(isFolder, fileDir, fileName);
                String folderSyncLocalDir = FolderSyncPairManager.getInstance(mContext).getFolderSyncLocalDir(serverUniqueId, remotePath);
                // Folders carry the folder-sync local directory in the log entry and then trigger
                // downloadIfNewRemotePathExist. Files get only a log entry with an empty local
                // directory.
                if (isFolder) {
                    qbox_get_sync_log.Data trashRecoveryData = new qbox_get_sync_log.Data(isFolder, 4, "", remotePath, folderSyncLocalDir, TransferTaskParam.SyncType.FOLDER_SYNC);
                    // The remote log id is set before the entry is inserted.
                    trashRecoveryData.setRemoteLogId();
                    FolderSyncManager.getInstance(mContext).insertEventLogToDb("TrashRecoveryRunnable1", trashRecoveryData, serverUniqueId);
                    downloadIfNewRemotePathExist("TrashRecoveryRunnable", server, isFolder, folderSyncLocalDir, "", "");
                } else {
                    qbox_get_sync_log.Data trashRecoveryData = new qbox_get_sync_log.Data(isFolder, 4, "", remotePath, "", TransferTaskParam.SyncType.FOLDER_SYNC);
                    trashRecoveryData.setRemoteLogId();
                    FolderSyncManager.getInstance(mContext).insertEventLogToDb("TrashRecoveryRunnable2", trashRecoveryData, serverUniqueId);
                }
            } else {
                if(threadComplete != null) {
                    threadComplete.onCompleted(null);
                }
            }
        }
    }

    /**
     * Handles events for a single watched file. Only MODIFY, ATTRIB and MOVED_TO are forwarded.
     */
    private final class SingleFileObserverJobTask extends QCL_ThreadPool.QCL_Job {
        private String path = null;
        private String mPathDir = null;
        private int event = 0;
        private int isFromFolder = 0;

        public SingleFileObserverJobTask(int event, String path, String pathDir, int isFromFolder) {
            this.event = event;
            this.path = path;
            this.mPathDir = pathDir;
            this.isFromFolder = isFromFolder;
        }

        @Override
        public Long call() throws Exception {
            String filePath = SyncUtils.formatPath(this.isFromFolder > 0, SyncUtils.formatDir(mPathDir), this.path);

            // Keeps only the low 16 bits so the equality tests against FileObserver constants
            // still match when high flag bits are set. An event that still combines several low
            // bits matches none of them and is ignored.
            this.event &= 0xffff;
            DebugLog.log("SyncFileManager, event-4:" + event + ", pathDir:" + mPathDir + ", filename:" + this.path);

            // Events for a path with no registered item, or whose item now points at another
            // directory or name, are dropped.
            FileObserverItem mFileObserverItem = mObserverSet.get(filePath);

            boolean bIsMatchPath = false;
            if (mFileObserverItem != null) {
                if (mPathDir.equals(mFileObserverItem.getPathDir()) && this.path.equals(mFileObserverItem.getPathFileName())) {
                    bIsMatchPath = true;
                }
            }

            if (bIsMatchPath == false) {
                return null;
            }

            if (event == FileObserver.MODIFY || event == FileObserver.ATTRIB || event == FileObserver.MOVED_TO) {
                // Removing this file's pending message 1 before posting makes its bursts collapse
                // to the last event within 1 s; other files' messages stay.
                mEasyHandlerThread.useHandler().removeMessages(MESSAGE_PREPARE_UPLOAD, mFileObserverItem);
                Message msg = mEasyHandlerThread.useHandler().obtainMessage(MESSAGE_PREPARE_UPLOAD, event, TransferTaskParam.SyncType.OFFLINE_BROWSE.ordinal(), mFileObserverItem);
                mEasyHandlerThread.useHandler().sendMessageDelayed(msg, 1000L);
            }
            return null;
        }

        @Override
        public void onThreadStart(long currentTime, int remainCount, int poolSize) {
        }
    }

    /**
     * Handles events inside watched folders. A MOVED_FROM is held until the matching MOVED_TO, or
     * for 5 s, to tell a rename from a move or a removal.
     */
    private final class FolderChangeObserverJobTask extends QCL_ThreadPool.QCL_Job {
        private String path = null;
        private String mPathDir = null;
        private int event = 0;
        private int isFromFolder = 0;

        public FolderChangeObserverJobTask(int event, String path, String pathDir, int isFromFolder) {
            this.event = event;
            this.path = path;
            this.mPathDir = pathDir;
            this.isFromFolder = isFromFolder;
        }

        @Override
        public Long call() throws Exception {
            // Snapshot of the server id, so this job uses one value for all of its lookups.
            String mServerUniqueID = mFolderSyncServer;

            boolean mIsDir = this.isFromFolder > 0 ? true : false;

            String filePath = SyncUtils.formatPath(mIsDir, SyncUtils.formatDir(mPathDir), this.path);

            String pathDir = null;
            if (mIsDir) {
                pathDir = filePath;
            } else {
                pathDir = SyncUtils.getDirFromPath(filePath);
            }

            QCL_File file = new QCL_File(mContext, filePath);
            this.event &= 0xffff;
            DebugLog.log("SyncFileManager, event-2:" + event + ", pathDir:" + mPathDir + ", filename:" + this.path);

            // A pending RENAME_AT_LOCAL action means this move was expected. It is consumed here
            // so that it suppresses only one event.
            if (event == FileObserver.MOVED_FROM) {
                TransferStatusDefineValue.ActionTodo todo = getFormattedPathToSyncActionByNasSide(mIsDir, filePath);
                if (todo != null) {
                    if (todo == TransferStatusDefineValue.ActionTodo.RENAME_AT_LOCAL) {
                        removeFormattedPathToSyncActionByNasSide(mIsDir, filePath);
                        DebugLog.log("Trigger by local file changes, action rename");
                        return null;
                    }
                }

                // An earlier MOVED_FROM from another directory that never got its MOVED_TO is
                // taken as an item leaving the watched tree, and is handled as a delete.
                if (mEventMoveFromDir != null && mEventMoveFromDir.equals(mPathDir) == false) {
                    // A path equals its own full path only when it ends in a separator, which
                    // marks it as a folder.
                    boolean bIsMoveFormFolder = mEventMoveFromPath.equals(FilenameUtils.getFullPath(mEventMoveFromPath));
                    String moveFormPathDir = bIsMoveFormFolder ? mEventMoveFromPath : FilenameUtils.getFullPath(mEventMoveFromPath);
                    DebugLog.log("onEvent.MOVE, onHandleDeleteEvent, path:" + pathDir);
                    onHandleDeleteEvent("onEvent.MOVE", (bIsMoveFormFolder) ? 1 : 0, moveFormPathDir, mEventMoveFromPath);
                    DebugLog.log("Move dir/file to a non-monitor path, orig path:" + mEventMoveFromPath);
                }
                mEventMoveFromPath = filePath;
                mEventMoveFromDir = mPathDir;

                synchronized(mEventMoveFromSet) {
                    mEventMoveFromSet.add(filePath);
                }

                // Restarts the 5 s timeout for this pending move. A later MOVED_TO cancels it;
                // otherwise message 8 fires with this directory's observer.
                mEasyHandlerThread.useHandler().removeMessages(MESSAGE_MOVEFROM_CHECK_MOVETO);

                FileObserver mFileObserverItem = mObserverItemSet.get(SyncUtils.formatDir(mPathDir));
                Message msg = mEasyHandlerThread.useHandler().obtainMessage(MESSAGE_MOVEFROM_CHECK_MOVETO, mFileObserverItem);
                mEasyHandlerThread.useHandler().sendMessageDelayed(msg, 5000L);
            } else if (event == FileObserver.MOVED_TO) {
                // These hold the pending MOVED_FROM source, not the destination.
                String mEventMoveToPath = mEventMoveFromPath;
                String mEventMoveToDir = mEventMoveFromDir;

                // Cleared first so the next MOVED_FROM does not treat this move as still pending.
                mEventMoveFromPath = null;
                mEventMoveFromDir = null;

                mEasyHandlerThread.useHandler().removeMessages(MESSAGE_MOVEFROM_CHECK_MOVETO);

                TransferStatusDefineValue.ActionTodo todo = getFormattedPathToSyncActionByNasSide(mIsDir, filePath);
                if (todo != null) {
                    if (todo == TransferStatusDefineValue.ActionTodo.RENAME_AT_LOCAL) {
                        removeFormattedPathToSyncActionByNasSide(mIsDir, filePath);
                        DebugLog.log("Trigger by local file changes, action rename, at:MOVED_TO");
                        return null;
                    }
                }

                // With no pending source, the item arrived from outside the watched paths, so it
                // is resubmitted as a creation.
                boolean bIsRenameEvent = mEventMoveToDir == null ?  false : true;
                boolean bRenameEvent = false;
                boolean bMoveEvent = false;

                if (bIsRenameEvent == false) {
                    CreateFileObserverThreadPool();

                    if (this.isFromFolder > 0) {
                        // the low 16 bits of this event value are CREATE
                        FolderChangeObserverJobTask folderFileObserver = new FolderChangeObserverJobTask(536805632, this.path, mPathDir, this.isFromFolder);
                        mFileObserverThreadPool.SubmitJob(System.currentTimeMillis(), 0, folderFileObserver);
                    } else {
                        FolderChangeObserverJobTask singleFileObserver = new FolderChangeObserverJobTask(FileObserver.CREATE, this.path, mPathDir, this.isFromFolder);
                        mFileObserverThreadPool.SubmitJob(System.currentTimeMillis(), 0, singleFileObserver);
                    }
                } else if (mEventMoveToDir.equals(mPathDir)) {
                    bRenameEvent = true;
                } else {
                    bMoveEvent = true;
                }

                if (bRenameEvent) {
                    String[] splitFilePath = null;
                    splitFilePath = SyncUtils.getNASPathFormat(mEventMoveToPath);
                    if (splitFilePath == null) {
                        return null;
                    }

                    // getNASPathFormat yields the directory at index 0 and the name at index 1.
                    String mOriName = splitFilePath[1];
                    String origPathDir = splitFilePath[0];

                    splitFilePath = SyncUtils.getNASPathFormat(filePath);

                    String mNewName = splitFilePath[1];
                    String newPathDir = splitFilePath[0];

                    long tcheckEnd = 0;
                    long tcheckStart = System.currentTimeMillis();

                    // With 100 ms between checks, a folder is polled for up to 3 s (30 checks) and
                    // a file for up to 0.5 s (5 checks).
                    int checkCount = 30;

                    if (mIsDir) {
                        checkCount = 30;
                    } else {
                        checkCount = 5;
                    }

                    // a dot-named target may be temporary, wait briefly for it to disappear
                    if (mNewName.startsWith(".")) {
                        // Stops as soon as the target is gone. An interrupt is only logged, and
                        // polling continues.
                        for (int c=0; c < checkCount; ++c) {
                            file = new QCL_File(mContext, filePath);
                            if (file.exists() == false) {
                                break;
                            }
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        tcheckEnd = System.currentTimeMillis();
                        DebugLog.log("201228 - checking time, diff:" + (tcheckEnd - tcheckStart) +  ", filePath:" + mEventMoveToPath);
                    }

                    file = new QCL_File(mContext, filePath);
                    // A target that no longer exists is recorded by its new path with its source
                    // path, and the rename is not sent.
                    if (file.exists() == false) {
                        DebugLog.log("SyncFileManager, Rename error, original:" + mEventMoveToPath + ", filePath:" + filePath);
                        mEventRenameLostMap.put(filePath, mEventMoveToPath);
                        return null;
                    }

                    // A rename is sent only when the parent directory is unchanged.
                    if (origPathDir.equals(newPathDir) == false) {
                        DebugLog.log("SyncFileManager, Rename error, got different folder path, original:" + origPathDir + ", new:" + newPathDir);
                        return null;
                    }

                    // An unchanged name needs neither new monitors nor a rename.
                    if (mOriName.equals(mNewName) == false) {
                        String origFileRemoteDir = FolderSyncPairManager.getInstance(mContext).getFolderSyncRemoteDir(mServerUniqueID, mEventMoveToPath);
                        String newFileRemoteDir = FolderSyncPairManager.getInstance(mContext).getFolderSyncRemoteDir(mServerUniqueID, filePath);

                        FileItem newFileItem = FileItem.newFileItem(mIsDir, filePath, newFileRemoteDir);
                        FileItem origFileItem = FileItem.newFileItem(mIsDir, mEventMoveToPath, origFileRemoteDir);

                        // Old monitors are stopped before new ones start, so the old path is not
                        // watched alongside the new one. Folders swap both the item monitor and
                        // the directory monitor.
                        if (mIsDir) {
                            StopMonitorFile(origFileItem, true);
                            StopMonitorDirectory(mEventMoveToPath, true);

                            StartMonitorFile(newFileItem, true);
                            StartMonitorDirectory(filePath, true);

                        } else {
                            StopMonitorFile(origFileItem, true);
                            StartMonitorFile(newFileItem, true);
                        }

                        OnHandleRenameEvent(this.isFromFolder, origPathDir, mOriName, mNewName, origFileRemoteDir, newFileRemoteDir);
                    }
                }

                if (bMoveEvent) {
                    onHandleMoveEvent(mIsDir, mEventMoveToPath, filePath);
                }
            } else if (event == FileObserver.CREATE){
                FileItem fileItem = FileItem.valueOf(file);

                // A path FileItem.valueOf cannot turn into an item is ignored.
                if (fileItem == null) {
                    return null;
                }

                fileItem.setDownloadDestPath(pathDir);

                // A folder item carries an empty name. Its path and download destination are both
                // the folder path.
                if (this.isFromFolder > 0) {
                    fileItem.setType(CommonResource.FOLDER_TYPE);
                    fileItem.setName("");

                    StartMonitorFile(fileItem, true);

                    // Entries already inside a new folder, such as one moved in, produce no events
                    // of their own. Each one is resubmitted as a creation, and subfolders recurse
                    // the same way.
                    if (file.isDirectory()) {
                        File[] localFileList = file.listFiles();
                        if (null != localFileList) {
                            CreateFileObserverThreadPool();
                            for (File subFile : localFileList) {
                                boolean bIsDir = subFile.isDirectory();
                                String path = subFile.getPath();

                                // Directory paths are put into directory form first, so the parent
                                // folder helpers split them as folders.
                                if (bIsDir) {
                                    path = SyncUtils.formatDir(path);
                                }

                                String subPathDir = bIsDir ? SyncUtils.getParentFolderDir(path) : SyncUtils.getDirFromPath(path);
                                String subpath = bIsDir ? SyncUtils.getParentFolderName(path) : FilenameUtils.getName(path);

                                if (subFile.isDirectory()) {
                                    FolderChangeObserverJobTask folderFileObserver = new FolderChangeObserverJobTask(536805632, subpath, subPathDir, bIsDir ? 1 : 0);
                                    mFileObserverThreadPool.SubmitJob(System.currentTimeMillis(), 0, folderFileObserver);
                                    DebugLog.log("create pathDir:" + subPathDir + ", path:" + subpath);
                                } else {
                                    FolderChangeObserverJobTask singleFileObserver = new FolderChangeObserverJobTask(FileObserver.CREATE, subpath, subPathDir, bIsDir ? 1 : 0);
                                    mFileObserverThreadPool.SubmitJob(System.currentTimeMillis(), 0, singleFileObserver);
                                    DebugLog.log("create pathDir:" + subPathDir + ", path:" + subpath);
                                }
                            }
                        }
                    }

                    FileObserverItem mFileObserverItemTmp = new FileObserverItem(null, fileItem, true);
                    String fileRemoteDir = FolderSyncPairManager.getInstance(mContext).getFolderSyncRemoteDir(mServerUniqueID, pathDir);

                    mFileObserverItemTmp.mFileItem.setServerUniqueId(mServerUniqueID);
                    mFileObserverItemTmp.mFileItem.setTargetPath(fileRemoteDir);
                    mFileObserverItemTmp.mFileItem.setPath(pathDir);

                    // Message 4 carries the folder path. Pending ones are not removed, so every
                    // created folder is delivered.
                    Message msg = mEasyHandlerThread.useHandler().obtainMessage(MESSAGE_PREPARE_CREATE_FOLDER, event, 0, mFileObserverItemTmp);
                    mEasyHandlerThread.useHandler().sendMessageDelayed(msg, 1000L);
                } else {
                    fileItem.setName(file.getName());
                    fileItem.setSize(String.valueOf(file.length()));
                    fileItem.setLocalLastModifyTime(String.valueOf(file.lastModified()));

                    StartMonitorFile(fileItem, true);

                    FileObserverItem mFileObserverItemTmp = new FileObserverItem(null, fileItem, true);
                    String fileRemoteDir = FolderSyncPairManager.getInstance(mContext).getFolderSyncRemoteDir(mServerUniqueID, pathDir);

                    mFileObserverItemTmp.mFileItem.setServerUniqueId(mServerUniqueID);
                    mFileObserverItemTmp.mFileItem.setTargetPath(fileRemoteDir);
                    mFileObserverItemTmp.mFileItem.setPath(filePath);

                    // Message 5 carries the full file path. Like folder creations, each one is
                    // kept.
                    Message msg = mEasyHandlerThread.useHandler().obtainMessage(MESSAGE_PREPARE_CREATE_FILE, event, 0, mFileObserverItemTmp);
                    mEasyHandlerThread.useHandler().sendMessageDelayed(msg, 1000L);
                }
            } else if (event == FileObserver.MODIFY || event == FileObserver.ATTRIB) {
                FileItem fileItem = new FileItem();

                mServerUniqueID = mFolderSyncServer;
                String fileRemoteDir = FolderSyncPairManager.getInstance(mContext).getFolderSyncRemoteDir(mServerUniqueID, pathDir);
                fileItem.setServerUniqueId(mServerUniqueID);
                fileItem.setDownloadDestPath(pathDir);
                fileItem.setTargetPath(fileRemoteDir);
                fileItem.setPath(filePath);
                fileItem.setName(FilenameUtils.getName(filePath));

                FileObserverItem mFileObserverItemTmp = new FileObserverItem(null, fileItem, true);

                // A 2 s debounce per file: this file's pending message 1 is replaced, other files'
                // messages stay.
                FileObserverItem pending = mPendingModifySet.put(filePath, mFileObserverItemTmp);
                if (pending != null) {
                    mEasyHandlerThread.useHandler().removeMessages(MESSAGE_PREPARE_UPLOAD, pending);
                }
                Message msg = mEasyHandlerThread.useHandler().obtainMessage(MESSAGE_PREPARE_UPLOAD, event, TransferTaskParam.SyncType.FOLDER_SYNC.ordinal(), mFileObserverItemTmp);
                mEasyHandlerThread.useHandler().sendMessageDelayed(msg, 2000L);
            } else if (event == FileObserver.DELETE || event == FileObserver.DELETE_SELF) {
                DebugLog.log("onEvent.DELETE, onHandleDeleteEvent2, path:" + pathDir);
                onHandleDeleteEvent("onEvent.DELETE", this.isFromFolder, pathDir, filePath);
            }
            return null;
        }

        @Override
        public void onThreadStart(long currentTime, int remainCount, int poolSize) {
        }
    }
}
