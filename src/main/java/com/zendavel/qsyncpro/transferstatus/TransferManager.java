package com.zendavel.qsyncpro.transferstatus;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.zendavel.qsyncpro.R;
import com.zendavel.qsyncpro.common.NotificationMgr;
import com.zendavel.qsyncpro.common.util.ItemProcessListenerInterface;
import com.zendavel.qsyncpro.database.QsyncTransferDatabaseManager;
import com.zendavel.qsyncpro.datastruct.FileItem;
import com.zendavel.qsyncpro.nasfilelist.FolderSyncManager;
import com.zendavel.qsyncpro.transferstatus.TransferStatusDefineValue.TypeCode;
import com.lanmetro.common.library.datastruct.QCL_IPInfoItem;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.util.QCL_NetworkCheck;
import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The app's entry to the transfer queues: starts and binds TransferService, forwards to its
 * queues, fans the queues' events out to every registered OnTransferStatusListener, reads the
 * TransferStatus table for the transfer lists and applies the transfer rules of the settings.
 * Tasks added before the service is bound are handed to it once it is.
 */
public class TransferManager {

    private static final String TAG = "TransferManager - ";
    private static final String ACTION_AUTO_SYNC_INTERVAL = "com.zendavel.qsyncpro.autosync.interval";
    private static final String PREFERENCES_NAME = "qsync_preferences";
    private static final TypeCode[] PROCESS_TYPES = {TypeCode.TYPE_SYNC_UPLOAD, TypeCode.TYPE_SYNC_DOWNLOAD,
            TypeCode.TYPE_DOWNLOAD, TypeCode.TYPE_UPLOAD};
    /**
     * Statuses of the ongoing list: waiting, transferring, or failed and taken up again by the app.
     */
    private static final int[] EXECUTING_LIST_STATUS = {0, 1, 4, 3, 7, 113, 114, 124};
    private static final int[] DONE_STATUS = {2, 100, 101, 102, 103};

    private static TransferManager sInstance = null;
    private static volatile ITransferCenterUICallback sTransferCenterUICallback = null;

    /**
     * The transfer center screens hear when a queue prepares its tasks (restoring them after a
     * restart, removing or stopping many) and when it is done, with the tasks concerned.
     */
    public interface ITransferCenterUICallback {
        void onPrepare(TypeCode typeCode);

        void onComplete(TypeCode typeCode, int totalTaskCount);
    }

    private final Context mContext;
    private QCL_Server mServer;
    private volatile TransferService mService = null;
    private boolean mBound = false;
    /** The connections bound for callers of changeService, unbound with the manager's own. */
    private final ArrayList<ServiceConnection> mExtraConnections = new ArrayList<>();
    private final CopyOnWriteArrayList<OnTransferStatusListener> mStatusListeners = new CopyOnWriteArrayList<>();
    private ItemProcessListenerInterface mItemProcessListener = null;
    private final ArrayList<Object[]> mPendingItems = new ArrayList<>();
    private long mAutoUpdateInterval = -1;
    /**
     * The transfer notification shows running tasks, so the completed one follows when they end.
     */
    private volatile boolean mTransferNotificationShown = false;

    /**
     * Hands every queue event to each registered listener.
     */
    private final OnTransferStatusListener mStatusDispatcher = new OnTransferStatusListener() {
        @Override
        public void onTransferStatus(TypeCode typeCode, int completeCount, int totalCount, int incompleteCount,
                                     int totalIncompleteCount, float transferRate) {
            for (OnTransferStatusListener listener : mStatusListeners) {
                listener.onTransferStatus(typeCode, completeCount, totalCount, incompleteCount, totalIncompleteCount, transferRate);
            }
            updateTransferNotification();
        }

        @Override
        public boolean onItemProgressChanged(TypeCode typeCode, FileItem fileItem, String serverName, int progress, float speed,
                                             long transferredSize, long totalSize) {
            boolean shown = false;
            for (OnTransferStatusListener listener : mStatusListeners) {
                shown |= listener.onItemProgressChanged(typeCode, fileItem, serverName, progress, speed, transferredSize, totalSize);
            }
            return shown;
        }

        @Override
        public void onItemInserted(TypeCode typeCode) {
            for (OnTransferStatusListener listener : mStatusListeners) {
                listener.onItemInserted(typeCode);
            }
        }

        @Override
        public void onItemStart(TypeCode typeCode, FileItem fileItem) {
            for (OnTransferStatusListener listener : mStatusListeners) {
                listener.onItemStart(typeCode, fileItem);
            }
        }

        @Override
        public void onItemStatusChanged(TypeCode typeCode, FileItem fileItem, int transferStatus) {
            for (OnTransferStatusListener listener : mStatusListeners) {
                listener.onItemStatusChanged(typeCode, fileItem, transferStatus);
            }
        }
    };

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            if (binder instanceof TransferService.TransferServiceBinder) {
                onServiceBound(((TransferService.TransferServiceBinder) binder).getService());
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            DebugLog.log(TAG + "TransferService disconnected");
            mService = null;
        }
    };

    private TransferManager(Context context, QCL_Server server) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        mServer = server;
    }

    public static synchronized TransferManager getInstance() {
        return sInstance;
    }

    /**
     * The manager, made and connected to a started TransferService on the first call. A later call
     * with a server makes it the manager's server.
     */
    public static synchronized TransferManager initialize(Context context, QCL_Server server) {
        if (sInstance == null) {
            if (context == null) {
                return null;
            }
            sInstance = new TransferManager(context, server);
            sInstance.startAndBindService(null, null);
        } else if (server != null) {
            sInstance.mServer = server;
        }
        return sInstance;
    }

    /**
     * Unbinds from the service and drops the manager (the service is shutting down).
     */
    public static synchronized void deInitialize() {
        if (sInstance == null) {
            return;
        }
        if (sInstance.mBound) {
            try {
                sInstance.mContext.unbindService(sInstance.mConnection);
            } catch (Exception e) {
                DebugLog.log(e);
            }
        }
        for (ServiceConnection connection : sInstance.mExtraConnections) {
            try {
                sInstance.mContext.unbindService(connection);
            } catch (Exception e) {
                DebugLog.log(e);
            }
        }
        sInstance.mStatusListeners.clear();
        sInstance.mService = null;
        sInstance = null;
    }

    /**
     * The bound service, or null until it is bound.
     */
    public TransferService getTransferService() {
        return mService;
    }

    private void startAndBindService(String action, final ServiceConnection extraConnection) {
        Intent intent = new Intent(mContext, TransferService.class);
        if (action != null) {
            intent.setAction(action);
        }
        try {
            if (TransferService.ACTION_START_FOREGROUND_SERVICE.equals(action) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ContextCompat.startForegroundService(mContext, intent);
            } else {
                mContext.startService(intent);
            }
        } catch (Exception e) {
            DebugLog.log(TAG + "start TransferService: " + e);
        }
        if (!mBound) {
            mBound = mContext.bindService(new Intent(mContext, TransferService.class), mConnection, Context.BIND_AUTO_CREATE);
        }
        if (extraConnection != null) {
            ServiceConnection connection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder binder) {
                    mConnection.onServiceConnected(name, binder);
                    extraConnection.onServiceConnected(name, binder);
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    extraConnection.onServiceDisconnected(name);
                }
            };
            if (mContext.bindService(new Intent(mContext, TransferService.class), connection, Context.BIND_AUTO_CREATE)) {
                synchronized (TransferManager.class) {
                    mExtraConnections.add(connection);
                }
            }
        }
    }

    /**
     * The service is bound: it gets the listeners, then the tasks added meanwhile.
     */
    private void onServiceBound(TransferService service) {
        if (service == null || mService == service) {
            return;
        }
        mService = service;
        service.setStatusListener(mStatusDispatcher);
        if (mItemProcessListener != null) {
            service.setItemProcessListener(mItemProcessListener);
        }
        ArrayList<Object[]> pending;
        synchronized (mPendingItems) {
            pending = new ArrayList<>(mPendingItems);
            mPendingItems.clear();
        }
        for (Object[] item : pending) {
            addTransferItem((TypeCode) item[0], (TransferTaskParam) item[1]);
        }
    }

    /**
     * While tasks of the sync queues or the upload queue wait or run, the transfer notification
     * shows their [done/total] counts (in the order NotificationMgr labels them); once none does,
     * the completed notification replaces it.
     */
    private void updateTransferNotification() {
        TransferService service = mService;
        if (service == null) {
            return;
        }
        try {
            int[] syncDownload = getTransferCountForNotification(TypeCode.TYPE_SYNC_DOWNLOAD);
            int[] syncUpload = getTransferCountForNotification(TypeCode.TYPE_SYNC_UPLOAD);
            int[] upload = getTransferCountForNotification(TypeCode.TYPE_UPLOAD);
            if (service.isTaskExecuting(TypeCode.TYPE_SYNC_DOWNLOAD) || service.isTaskExecuting(TypeCode.TYPE_SYNC_UPLOAD)
                    || service.isTaskExecuting(TypeCode.TYPE_UPLOAD)) {
                mTransferNotificationShown = true;
                NotificationMgr.getInstance().showNotificationTransferring(mContext, null, syncDownload[0], syncDownload[1],
                        syncUpload[0], syncUpload[1], upload[0], upload[1]);
            } else if (mTransferNotificationShown) {
                mTransferNotificationShown = false;
                NotificationMgr.getInstance().showNotificationTransferCompleted(mContext, null, syncUpload[1], syncDownload[1], upload[1]);
            }
        } catch (Exception e) {
            DebugLog.log(TAG + "transfer notification: " + e);
        }
    }

    /**
     * Starts the service in the foreground (its notification shows) or lets it run in the
     * background; connection, when given, hears when it is bound.
     */
    public void changeService(Context context, boolean isForeground, ServiceConnection connection) {
        startAndBindService(isForeground ? TransferService.ACTION_START_FOREGROUND_SERVICE
                : TransferService.ACTION_STOP_FOREGROUND_SERVICE, connection);
    }

    public void changeService(Context context, boolean isForeground) {
        changeService(context, isForeground, null);
    }

    // ---------------------------------------------------------------------------------------
    // Queues

    /**
     * Queues a task of the type, with the overwrite rule of the settings.
     */
    public FolderSyncManager.SubmitTaskResult addTransferItem(TypeCode typeCode, TransferTaskParam param) {
        if (typeCode == null || param == null || param.getFileItem() == null) {
            return FolderSyncManager.SubmitTaskResult.SUBMIT_ERR_DROP_LOG;
        }
        TransferService service = mService;
        if (service == null) {
            synchronized (mPendingItems) {
                mPendingItems.add(new Object[]{typeCode, param});
            }
            DebugLog.log(TAG + "service not bound yet, task kept: " + param.getCaller());
            return FolderSyncManager.SubmitTaskResult.SUBMIT_OK;
        }
        return service.addTransferProcessItem(typeCode, param, true, TransferProcess.getOverwriteRule(mContext, typeCode));
    }

    public TransferExTask getTask(TypeCode typeCode, FileItem fileItem) {
        TransferService service = mService;
        return service == null ? null : service.getTask(typeCode, fileItem);
    }

    /**
     * Drops the item's task from the queue (its row stays); server fills in the item's server
     * when the item has none. needCheckNasOrigin matches only a task of that server.
     */
    public void removeTransferProcessItem(TypeCode typeCode, QCL_Server server, FileItem fileItem, boolean needCheckNasOrigin) {
        TransferService service = mService;
        if (service == null || fileItem == null) {
            return;
        }
        if (server != null && (fileItem.getServerUniqueId() == null || fileItem.getServerUniqueId().isEmpty())) {
            fileItem.setServerUniqueId(server.getUniqueID());
        }
        service.removeTransferProcessItem(typeCode, fileItem, needCheckNasOrigin);
    }

    /**
     * Drops the server's folder-sync tasks inside the NAS folder.
     */
    public void removeFolderSyncItem(TypeCode typeCode, String serverUniqueId, String remotePath) {
        TransferService service = mService;
        if (service != null) {
            service.removeFolderSyncItems(typeCode, serverUniqueId, remotePath);
        }
    }

    /**
     * Stops the tasks of the type inside the NAS folders with the status given (e.g. 113 while a
     * pair folder is rescanned).
     */
    public void pauseTask(TypeCode typeCode, int status, ArrayList<String> pathList) {
        TransferService service = mService;
        if (service != null) {
            service.pauseTasks(typeCode, status, pathList);
        }
    }

    /**
     * Starts every task of the type that is not done; TYPE_SYNC is both sync types.
     */
    public void startAllTask(TypeCode typeCode) {
        TransferService service = mService;
        if (service == null) {
            return;
        }
        for (TypeCode type : expand(typeCode)) {
            service.startAllIncompletedTasks(type);
        }
    }

    /**
     * Stops every waiting or running task of the type; TYPE_SYNC is both sync types.
     */
    public void stopAllTask(TypeCode typeCode) {
        TransferService service = mService;
        if (service == null) {
            return;
        }
        for (TypeCode type : expand(typeCode)) {
            service.stopAllTasks(type, null);
        }
    }

    private static TypeCode[] expand(TypeCode typeCode) {
        if (typeCode == TypeCode.TYPE_SYNC) {
            return new TypeCode[]{TypeCode.TYPE_SYNC_UPLOAD, TypeCode.TYPE_SYNC_DOWNLOAD};
        }
        return new TypeCode[]{typeCode};
    }

    public boolean isTaskExecuting(TypeCode typeCode) {
        TransferService service = mService;
        return service != null && service.isTaskExecuting(typeCode);
    }

    /**
     * How many tasks of the type wait or run.
     */
    public long getRunningTransferTask(TypeCode typeCode) {
        TransferService service = mService;
        return service == null ? 0 : service.getRunningTransferTaskCount(typeCode);
    }

    /**
     * The items of the queue of the type.
     */
    public ArrayList<FileItem> getTransferList(TypeCode typeCode) {
        TransferService service = mService;
        ArrayList<FileItem> list = service == null ? new ArrayList<FileItem>() : service.getTransferProcessList(typeCode);
        synchronized (mPendingItems) {
            for (Object[] item : mPendingItems) {
                if (item[0] == typeCode) {
                    list.add(((TransferTaskParam) item[1]).getFileItem());
                }
            }
        }
        return list;
    }

    public void updateTransferringStatusNow(TypeCode typeCode) {
        TransferService service = mService;
        if (service != null) {
            service.updateTransferringStatusNow(typeCode);
        }
    }

    public String getTransferTotalCount(TypeCode typeCode) {
        TransferService service = mService;
        return String.valueOf(service == null ? 0 : service.getFileTotalCount(typeCode));
    }

    public String getTransferCompletedCount(TypeCode typeCode) {
        TransferService service = mService;
        return String.valueOf(service == null ? 0 : service.getFileCompletedCount(typeCode));
    }

    public String getTransferFailedCount(TypeCode typeCode) {
        TransferService service = mService;
        return String.valueOf(service == null ? 0 : service.getFileFailedCount(typeCode));
    }

    public String getTransferIncompleteCount(TypeCode typeCode) {
        TransferService service = mService;
        return String.valueOf(service == null ? 0 : service.getFileIncompleteCount(typeCode));
    }

    /**
     * [tasks, tasks done] of the queue, for the transfer notification.
     */
    public int[] getTransferCountForNotification(TypeCode typeCode) {
        TransferService service = mService;
        if (service == null) {
            return new int[]{0, 0};
        }
        return new int[]{service.getFileTotalCount(typeCode), service.getFileCompletedCount(typeCode)};
    }

    // ---------------------------------------------------------------------------------------
    // Listeners

    /**
     * Adds (isRegister) or removes a listener of every queue's events.
     */
    public void setOnTransferStatusListener(OnTransferStatusListener listener, boolean isRegister) {
        if (listener == null) {
            return;
        }
        if (isRegister) {
            mStatusListeners.addIfAbsent(listener);
        } else {
            mStatusListeners.remove(listener);
        }
    }

    /**
     * The listener told when a start, stop or remove asked of a queue is done.
     */
    public void setOnItemProcessListener(ItemProcessListenerInterface listener) {
        mItemProcessListener = listener;
        TransferService service = mService;
        if (service != null) {
            service.setItemProcessListener(listener);
        }
    }

    /**
     * The transfer center screen that hears when a queue prepares its tasks; null when it closes.
     */
    public void setTransferCenterUICallback(ITransferCenterUICallback callback) {
        sTransferCenterUICallback = callback;
    }

    static void notifyTransferCenterPrepare(final TypeCode typeCode) {
        final ITransferCenterUICallback callback = sTransferCenterUICallback;
        if (callback != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.onPrepare(typeCode);
                }
            });
        }
    }

    static void notifyTransferCenterComplete(final TypeCode typeCode, final int totalTaskCount) {
        final ITransferCenterUICallback callback = sTransferCenterUICallback;
        if (callback != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.onComplete(typeCode, totalTaskCount);
                }
            });
        }
    }

    /**
     * A login to the NAS begins (QBW_LoginStatusListener): tasks of that NAS wait for it.
     */
    public void onNasLoginStart(QCL_Server server, QCL_IPInfoItem ipInfoItem) {
        DebugLog.log(TAG + "login start: " + (server == null ? "" : server.getName())
                + (ipInfoItem == null ? "" : ", address type " + ipInfoItem.getConnectIPType()));
    }

    /**
     * A login to the NAS ended: the queues go on with their waiting tasks.
     */
    public void onNasLoginEnd(QCL_Server server, QCL_IPInfoItem ipInfoItem) {
        TransferService service = mService;
        if (service == null) {
            return;
        }
        for (TypeCode type : PROCESS_TYPES) {
            service.notifyTaskManagerThread(type);
        }
    }

    // ---------------------------------------------------------------------------------------
    // Transfer rules

    /**
     * Applies the rules of the settings to the queues: with "wifi_only" on mobile data every
     * waiting or running task stops with status 7, with "charging_only" while not charging every
     * sync task with 114; otherwise held tasks go on. isForce starts the Wi-Fi-held tasks on
     * mobile data. wifiRuleChanged and chargingRuleChanged choose the rules looked at.
     */
    public void transferRuleBySettings(boolean isNetworkAvailable, boolean isForce, boolean wifiRuleChanged, boolean chargingRuleChanged) {
        TransferService service = mService;
        if (service == null) {
            return;
        }
        android.content.SharedPreferences preferences = mContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (isNetworkAvailable) {
            QCL_NetworkCheck.networkIsAvailable(mContext);
        }
        boolean wifiBlocked = isNetworkAvailable && preferences.getBoolean("wifi_only", false) && QCL_NetworkCheck.is3GConnected();
        boolean chargingBlocked = preferences.getBoolean("charging_only", false) && !SyncFileManager.getInstance(mContext).isCharging();
        for (TypeCode type : PROCESS_TYPES) {
            boolean isSync = type == TypeCode.TYPE_SYNC_UPLOAD || type == TypeCode.TYPE_SYNC_DOWNLOAD;
            if (wifiRuleChanged && wifiBlocked && !isForce) {
                service.pauseAllTasks(type, 7);
            } else if (chargingRuleChanged && chargingBlocked && isSync) {
                service.pauseAllTasks(type, 114);
            } else if (isForce) {
                for (FileItem item : service.getTransferProcessList(type)) {
                    if (item.getTransferStatus() == 7) {
                        service.startItemForce3G(type, item);
                    }
                }
            }
            service.notifyTaskManagerThread(type);
        }
    }

    /**
     * Turns the periodic update of offline files on (every interval ms, by the alarm that
     * TransferService's AlarmReceiver receives) or off.
     */
    public void startAutoUpdateOnCharging(boolean turnOn, long interval) {
        SyncFileManager.getInstance(mContext).doAutoUpdateOnCharging(turnOn, interval);
        if (turnOn && interval > 0) {
            mAutoUpdateInterval = interval;
            AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
            if (alarmManager != null) {
                alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + interval, interval,
                        getAutoUpdatePendingIntent());
            }
        } else if (!turnOn) {
            cancelAlarm();
        }
    }

    /**
     * Keeps the chosen update interval (ms; below 1 none) in the settings.
     */
    public void setAutoUpdateOnCharging(long interval) {
        mAutoUpdateInterval = interval;
        mContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit().putLong("auto_sync_interval", interval).apply();
    }

    public void cancelAutoUpdateOnCharging() {
        SyncFileManager.getInstance(mContext).doAutoUpdateOnCharging(false, mAutoUpdateInterval);
        cancelAlarm();
    }

    private void cancelAlarm() {
        AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            alarmManager.cancel(getAutoUpdatePendingIntent());
        }
    }

    private PendingIntent getAutoUpdatePendingIntent() {
        Intent intent = new Intent(ACTION_AUTO_SYNC_INTERVAL);
        intent.setPackage(mContext.getPackageName());
        return PendingIntent.getBroadcast(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    // ---------------------------------------------------------------------------------------
    // The TransferStatus table

    /**
     * Writes the item's row with its status (e.g. after a multipart batch).
     */
    public void updateTransferStatusToDb(FileItem fileItem, long qsyncLogId, QCL_Server server, TypeCode typeCode,
                                         TransferTaskParam.SyncType syncType) {
        if (fileItem == null) {
            return;
        }
        fileItem.setQsyncLogId(qsyncLogId);
        QsyncTransferDatabaseManager manager = QsyncTransferDatabaseManager.getInstance();
        android.content.ContentValues values = QsyncTransferDatabaseManager.toContentValues(fileItem, server, typeCode.ordinal(),
                (syncType == null ? TransferTaskParam.SyncType.NOT_SYNC : syncType).ordinal(), actionTodoName(fileItem));
        if (fileItem.getItemId() > 0 && manager.updateByDBId(fileItem.getItemId(), values) > 0) {
            return;
        }
        long id = manager.insertOrUpdate(values);
        if (id > 0) {
            fileItem.setItemId((int) id);
        }
    }

    private static String actionTodoName(FileItem fileItem) {
        String actionTodo = fileItem.getActionTodo();
        return actionTodo == null || actionTodo.isEmpty() ? TransferStatusDefineValue.ActionTodo.NONE.name() : actionTodo;
    }

    public void removeDBTransferStatusList(ArrayList<Integer> itemIdList) {
        QsyncTransferDatabaseManager.getInstance().deleteByDBIdList(itemIdList);
    }

    public void removeDBTransferStatusList(int itemId) {
        ArrayList<Integer> ids = new ArrayList<>();
        ids.add(itemId);
        removeDBTransferStatusList(ids);
    }

    /**
     * How many rows the ongoing (executing) or the incomplete list of the type holds.
     */
    public long getDBTransferInCompleteStatusCount(boolean executing, QCL_Server server, TypeCode typeCode, SyncUtils.BreakFlag cancel) {
        if (cancel != null && cancel.isBreakFlag()) {
            return 0;
        }
        return QsyncTransferDatabaseManager.getInstance().getTransferStatusCount(serverId(server), typeCode.ordinal(),
                executing ? EXECUTING_LIST_STATUS : doneOrExecuting(), !executing);
    }

    /**
     * The rows of the ongoing (executing: waiting, transferring or retried by the app) or the
     * incomplete list (the other rows not done) of the type, oldest first, at most limit. With
     * withCount, count[0] receives the rows of the list without the limit and count[1] the rows
     * read. Stops early when cancel is raised.
     */
    public ArrayList<FileItem> getDBTransferInCompleteStatusList(boolean executing, boolean withCount, int limit, QCL_Server server,
                                                                 TypeCode typeCode, int[] count, SyncUtils.BreakFlag cancel) {
        int[] statuses = executing ? EXECUTING_LIST_STATUS : doneOrExecuting();
        ArrayList<FileItem> list = readRows(QsyncTransferDatabaseManager.getInstance().queryTransferStatus(serverId(server),
                typeCode.ordinal(), statuses, !executing, limit), cancel);
        if (withCount && count != null && count.length > 0 && (cancel == null || !cancel.isBreakFlag())) {
            count[0] = (int) QsyncTransferDatabaseManager.getInstance().getTransferStatusCount(serverId(server), typeCode.ordinal(),
                    statuses, !executing);
            if (count.length > 1) {
                count[1] = list.size();
            }
        }
        return list;
    }

    private static int[] doneOrExecuting() {
        int[] statuses = new int[DONE_STATUS.length + EXECUTING_LIST_STATUS.length];
        System.arraycopy(DONE_STATUS, 0, statuses, 0, DONE_STATUS.length);
        System.arraycopy(EXECUTING_LIST_STATUS, 0, statuses, DONE_STATUS.length, EXECUTING_LIST_STATUS.length);
        return statuses;
    }

    /**
     * Every row of the type, not done then done, of the server (every server when null); stops
     * early when cancel is raised.
     */
    public ArrayList<FileItem> getDBTransferStatusList(QCL_Server server, TypeCode typeCode, SyncUtils.BreakFlag cancel) {
        QsyncTransferDatabaseManager manager = QsyncTransferDatabaseManager.getInstance();
        ArrayList<FileItem> list = readRows(manager.queryTransferStatus(serverId(server), typeCode.ordinal(), false, 0), cancel);
        list.addAll(readRows(manager.queryTransferStatus(serverId(server), typeCode.ordinal(), true, 0), cancel));
        return list;
    }

    /**
     * Every row of the type that is not done.
     */
    public ArrayList<FileItem> getDBTransferAllIncompleteList(QCL_Server server, TypeCode typeCode) {
        return readRows(QsyncTransferDatabaseManager.getInstance().queryTransferStatus(serverId(server), typeCode.ordinal(), false, 0), null);
    }

    /**
     * The rows of the type held for the transfer size limit (115).
     */
    public ArrayList<FileItem> getDBTransferLimitTransferSizeList(QCL_Server server, TypeCode typeCode) {
        return readRows(QsyncTransferDatabaseManager.getInstance().queryTransferStatus(serverId(server), typeCode.ordinal(), 115), null);
    }

    private static String serverId(QCL_Server server) {
        return server == null ? null : server.getUniqueID();
    }

    private static ArrayList<FileItem> readRows(Cursor cursor, SyncUtils.BreakFlag cancel) {
        ArrayList<FileItem> list = new ArrayList<>();
        if (cursor == null) {
            return list;
        }
        try {
            while (cursor.moveToNext()) {
                if (cancel != null && cancel.isBreakFlag()) {
                    break;
                }
                list.add(QsyncTransferDatabaseManager.toFileItem(cursor));
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    // ---------------------------------------------------------------------------------------
    // The transfer lists

    /**
     * Orders a transfer list: the incomplete header (list type 1) and the tasks not done (running
     * first, then oldest first), the completed header (2) and the done tasks (latest first). The
     * headers are left out when their part is empty. countInfo receives [not done, done].
     */
    public void sortFileList(ArrayList<FileItem> fileList, int[] countInfo) {
        if (fileList == null) {
            return;
        }
        ArrayList<FileItem> incomplete = new ArrayList<>();
        ArrayList<FileItem> complete = new ArrayList<>();
        for (FileItem item : fileList) {
            if (item.getListType() != 0) {
                continue;
            }
            if (FileListDefineValue.isDone(item.getTransferStatus())) {
                complete.add(item);
            } else {
                incomplete.add(item);
            }
        }
        Collections.sort(incomplete, new Comparator<FileItem>() {
            @Override
            public int compare(FileItem a, FileItem b) {
                boolean runningA = a.getProgress() >= 0;
                boolean runningB = b.getProgress() >= 0;
                if (runningA != runningB) {
                    return runningA ? -1 : 1;
                }
                return compareTime(a.getInsertTime(), b.getInsertTime());
            }
        });
        Collections.sort(complete, new Comparator<FileItem>() {
            @Override
            public int compare(FileItem a, FileItem b) {
                return compareTime(b.getCompleteTime(), a.getCompleteTime());
            }
        });
        fileList.clear();
        if (!incomplete.isEmpty()) {
            FileItem header = new FileItem();
            header.setListType(1);
            fileList.add(header);
            fileList.addAll(incomplete);
        }
        if (!complete.isEmpty()) {
            FileItem header = new FileItem();
            header.setListType(2);
            fileList.add(header);
            fileList.addAll(complete);
        }
        if (countInfo != null && countInfo.length >= 2) {
            countInfo[0] = incomplete.size();
            countInfo[1] = complete.size();
        }
    }

    private static int compareTime(String a, String b) {
        long timeA = parseLong(a);
        long timeB = parseLong(b);
        return timeA < timeB ? -1 : (timeA == timeB ? 0 : 1);
    }

    private static long parseLong(String text) {
        try {
            return Long.parseLong(text);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Swaps two rows of a list; out-of-range positions change nothing.
     */
    public void swapItemFromFileList(List<FileItem> fileList, int from, int to) {
        if (fileList != null && from >= 0 && to >= 0 && from < fileList.size() && to < fileList.size()) {
            Collections.swap(fileList, from, to);
        }
    }

    /**
     * Shows the item's transfer status as text: waiting, uploading, downloading, done (uploaded or
     * downloaded by the item's action type), failed, stopped, skipped, held for Wi-Fi, and the
     * rename, delete, move and create results.
     */
    public void showTransferStatus(TextView textView, FileItem fileItem) {
        if (textView == null || fileItem == null) {
            return;
        }
        int actionType = fileItem.getActionType();
        boolean isUpload = actionType == TypeCode.TYPE_UPLOAD.ordinal() || actionType == TypeCode.TYPE_SYNC_UPLOAD.ordinal()
                || actionType == TypeCode.TYPE_AUTO_UPLOAD.ordinal();
        boolean isFolder = fileItem.isFolderType();
        int textId;
        switch (fileItem.getTransferStatus()) {
            case 0:
                textId = R.string.wating;
                break;
            case 1:
                textId = R.string.uploading;
                break;
            case 4:
                textId = R.string.downloading;
                break;
            case 2:
                textId = isUpload ? R.string.uploaded : R.string.downloaded;
                break;
            case 3:
                textId = isUpload ? R.string.str_upload_failed_waiting_for_retry : R.string.str_download_failed_waiting_for_retry;
                break;
            case 5:
                textId = R.string.str_stopped;
                break;
            case 6:
                textId = R.string.str_skipped;
                break;
            case 7:
                textId = R.string.only_syncs_when_connected_to_wifi;
                break;
            case 100:
                textId = R.string.renameSuccessful;
                break;
            case 101:
                textId = R.string.deleteDone;
                break;
            case 102:
                textId = isFolder ? R.string.folder_moved : R.string.file_moved;
                break;
            case 103:
                textId = isFolder ? R.string.create_new_folder : R.string.create_new_file;
                break;
            default:
                textView.setText("");
                return;
        }
        textView.setText(textId);
    }
}
