/*
 * Runs the background Android service that owns four transfer queues (sync download, sync upload,
 * download, upload) and exposes them to in-process callers through a local binder. onCreate builds
 * one TransferProcess per type code in a map and initializes each; onDestroy de-initializes them.
 * onStartCommand either tears the app's transfer machinery down on the shutdown action, or
 * initializes the shared managers, registers system receivers once and switches the foreground
 * notification on or off. Every public operation takes a type code, looks up that process and
 * forwards the call, returning a neutral default when no process exists. Task status changes come
 * back through update(), which routes them to the matching process.
 */
package com.zendavel.qsyncpro.transferstatus;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.zendavel.qsyncpro.R;
import com.zendavel.qsyncpro.common.CommonResource;
import com.zendavel.qsyncpro.common.NotificationMgr;
import com.zendavel.qsyncpro.common.broadcastreceiver.AlarmReceiver;
import com.zendavel.qsyncpro.common.broadcastreceiver.ConnectivityChangeBroadcastReceiver;
import com.zendavel.qsyncpro.common.broadcastreceiver.ExternalStorageReceiver;
import com.zendavel.qsyncpro.common.broadcastreceiver.ScreenStateReceiver;
import com.zendavel.qsyncpro.common.component.SummaryInfo;
import com.zendavel.qsyncpro.common.util.ItemProcessListenerInterface;
import com.zendavel.qsyncpro.controller.AuthController;
import com.zendavel.qsyncpro.datastruct.FileItem;
import com.zendavel.qsyncpro.mediaplayer.MediaPlayerManager;
import com.zendavel.qsyncpro.nasfilelist.CloseAppDialogActivity;
import com.zendavel.qsyncpro.nasfilelist.FileOperateManager;
import com.zendavel.qsyncpro.nasfilelist.FilterDirManager;
import com.zendavel.qsyncpro.nasfilelist.FolderSyncManager;
import com.zendavel.qsyncpro.nasfilelist.FolderSyncPairManager;
import com.zendavel.qsyncpro.settings.SettingsManager;
import com.zendavel.qsyncpro.transferstatus.TransferStatusDefineValue.TypeCode;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogMgr;
import com.lanmetro.base.wrapper.loginmanager.QBW_SessionManager;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_ServerController;
import com.lanmetro.base.wrapper.loginmanager.datastruct.QBW_SessionManagerConfiguration;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.definevalue.QCL_FileTransferPolicy;
import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

/**
 * Also acts as the Observer handed to every TransferProcess, so task callbacks from all four
 * queues arrive at update() here before being dispatched per type.
 */
public class TransferService extends Service implements Observer {
    private static final String TAG = "TransferService";
    /**
     * Intent actions read in onStartCommand; the start and stop actions are package-private while
     * the shutdown action is public so other packages of the app can send it.
     */
    static final String ACTION_START_FOREGROUND_SERVICE = "ACTION_START_FOREGROUND_SERVICE";
    static final String ACTION_STOP_FOREGROUND_SERVICE = "ACTION_STOP_FOREGROUND_SERVICE";
    public static final String ACTION_SHUTDOWN_SERVICE = "ACTION_SHUTDOWN_SERVICE";
    /**
     * Returned from onBind; clients cast it to TransferServiceBinder and call getService() to
     * reach this instance directly.
     */
    private final IBinder mBinder = new TransferServiceBinder();
    /**
     * Keyed by transfer type; filled in prepareTransferProcessMap during onCreate, so it is empty
     * for any call made before onCreate has run.
     */
    private HashMap<TypeCode, TransferProcess> mTransferProcessMap = new HashMap<>();
    private Context mContext = null;
    /**
     * Initialized to this service, so each TransferProcess built in prepareTransferProcessMap
     * reports back into update() below.
     */
    private Observer mObserver = this;
    /**
     * Kept so the same listener can be pushed into each process in the type range used by
     * setStatusListener.
     */
    private OnTransferStatusListener mStatusListener = null;
    private ItemProcessListenerInterface mItemProcessListener = null;
    private SyncFileManager mSyncFileManager = null;
    /**
     * Each receiver field doubles as a registered-once flag: onStartCommand only registers when
     * the field is still null.
     */
    private ConnectivityChangeBroadcastReceiver mConnectivityChangeBR = null;
    private AlarmReceiver mAlarmReceiver = null;
    private ExternalStorageReceiver mExternalStorageReceiver = null;
    private ScreenStateReceiver mScreenStateReceiver = null;

    /**
     * Local binder: getService() returns the live service object, so it only works for clients in
     * the same process.
     */
    public class TransferServiceBinder extends Binder {
        public TransferService getService() {
            return TransferService.this;
        }
    }

    @Override
    public void onCreate() {
        // Builds and initializes the transfer processes before anything else, so the map is ready
        // when clients bind or start commands arrive.
        DebugLog.log("onCreate() called");
        super.onCreate();
        mContext = getApplicationContext();
        prepareTransferProcessMap();

        // Calls onInit on every process in the map; HashMap iteration order is unspecified, so no
        // process may depend on another being initialized first.
        if (mTransferProcessMap != null) {
            for (Map.Entry<TypeCode, TransferProcess> entry : mTransferProcessMap.entrySet()) {
                TransferProcess value = entry.getValue();
                value.onInit();
            }
        }
        // Initializes the server controller synchronously unless another init is already running;
        // the log records whether this ran on the main thread and how many milliseconds init took.
        QBW_ServerController mQBW_ServerController = new QBW_ServerController(this);
        if(!mQBW_ServerController.isIniting()) {
            long startTime = System.currentTimeMillis();
            mQBW_ServerController.init();
            long stopTime = System.currentTimeMillis();
            DebugLog.log("Current Running thread in " + TAG + " at: " + (Looper.myLooper() == Looper.getMainLooper()) + ",time:" + (stopTime - startTime));
        }else{
            DebugLog.log("server controller is initing");
        }
    }

    @Override
    public void onDestroy() {
        Log.v("TransferService", "onDestroy");
        // Gives each process its onDeInit before the framework destroys the service, mirroring the
        // onInit loop in onCreate.
        if (mTransferProcessMap != null) {
            for (Map.Entry<TypeCode, TransferProcess> entry : mTransferProcessMap.entrySet()) {
                TransferProcess process = entry.getValue();
                process.onDeInit();
            }
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.v("TransferService", "onBind");
        // Same binder instance for every client, so all bound callers share this one service
        // object.
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.v("TransferService", "onUnbind");
        return super.onUnbind(intent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Log.v("TransferService", "onLowMemory");
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
        Log.v("TransferService", "onRebind");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.v("TransferService", "onStartCommand");

        // The shutdown action stops the foreground notification, tears down the transfer manager,
        // sync file manager and the three media players, closes transfer notifications and returns
        // at once, skipping the initialization below.
        if (intent != null) {
            String intentAction = intent.getAction();
            Log.v("TransferService", "intentAction:" + intentAction);
            if (ACTION_SHUTDOWN_SERVICE.equals(intentAction)) {
                stopForegroundService();

                // TransferManager is re-initialized by the normal path further down, so a later
                // ordinary start command brings it back.
                TransferManager.deInitialize();
                SyncFileManager.getInstance(mContext).onDestroy();
                MediaPlayerManager.deInitialize("photo");
                MediaPlayerManager.deInitialize("audio");
                MediaPlayerManager.deInitialize("video");
                NotificationMgr.getInstance().closeAllTransferNotification(mContext);

                return super.onStartCommand(intent, flags, startId);
            }
        }
        // Everything from here runs on every non-shutdown start command, including when the intent
        // is null; the managers are singletons fetched through getInstance, and the init calls run
        // again on each start.
        SettingsManager.getInstance().initQsyncStorageInfo(mContext);

        mSyncFileManager = SyncFileManager.getInstance(mContext);
        // Points the sync file manager at this service object rather than the application context
        // used by getInstance.
        mSyncFileManager.setContext(TransferService.this);
        FilterDirManager.getInstance(mContext).initFilterList(true);
        FileOperateManager.getInstance(mContext);
        FolderSyncPairManager.getInstance(mContext).initPairFolderInfo();
        mSyncFileManager.initFolderSync();
        SyncFileConflictPolicy.getInstance(mContext);
        // TransferManager and TransferStatusManager are set up after folder-sync pairs and
        // conflict policy have been prepared above.
        TransferManager.initialize(mContext, null);
        TransferStatusManager.getInstance(mContext).init();
        try {
            // This field is assigned before registerReceiver, so if registration throws the field
            // is already non-null and later starts will not try again.
            if (mConnectivityChangeBR == null) {

                mConnectivityChangeBR = new ConnectivityChangeBroadcastReceiver();
                IntentFilter ci = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
                mContext.registerReceiver(mConnectivityChangeBR, ci);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // The field is assigned only after registration succeeds, so an exception leaves it
            // null and the next start command retries.
            if (mExternalStorageReceiver == null) {
                ExternalStorageReceiver externalStorageReceiver = ExternalStorageReceiver.getInstance();
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction(Intent.ACTION_MEDIA_EJECT);
                intentFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
                // Media mount and eject broadcasts carry a file: data URI, so without this scheme
                // the filter would not match them.
                intentFilter.addDataScheme("file");
                mContext.registerReceiver(externalStorageReceiver, intentFilter);
                mExternalStorageReceiver = externalStorageReceiver;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // Registers for the auto-sync interval broadcast on the application context; like the
            // connectivity receiver, the field is set before registering.
            if (mAlarmReceiver == null) {
                mAlarmReceiver = new AlarmReceiver();
                IntentFilter intentFilter = new IntentFilter("com.zendavel.qsyncpro.autosync.interval");
                mContext.registerReceiver(mAlarmReceiver, intentFilter);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // Screen on and off broadcasts are only delivered to receivers registered at runtime,
            // which is why this is done here instead of in a manifest.
            if (mScreenStateReceiver == null) {
                ScreenStateReceiver screenStateReceiver = ScreenStateReceiver.getInstance();
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction(Intent.ACTION_SCREEN_ON);
                intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
                mContext.registerReceiver(screenStateReceiver, intentFilter);
                mScreenStateReceiver = screenStateReceiver;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Session manager setup runs only once per process: the isInited check skips it on later
        // start commands.
        CommonResource.setContext(mContext);
        if(!QBW_SessionManager.getSingletonObject().isInited())
        {
            // Uses AuthController for authentication, no login status listener, and redirect
            // support turned on.
            QBW_SessionManagerConfiguration configuration
                    = new QBW_SessionManagerConfiguration.Builder(mContext)
                    .setAuthenticationAPI(new AuthController(mContext))
                    .seLoginStatusListener(null)
                    .setSupportRedirect(true)
                    .build();
            QBW_SessionManager.getSingletonObject().init(configuration);
        }
        // The foreground switch is handled last, after receivers and session setup; an intent with
        // no action or an unknown action only performs the initialization above.
        if(intent != null){
            String action = intent.getAction();
            if(action != null) {
                if(action.equals(ACTION_START_FOREGROUND_SERVICE)){
                    startForegroundService();
                    DebugLog.log(TAG + " - Foreground service is started.");
                } else if(action.equals(ACTION_STOP_FOREGROUND_SERVICE)){
                    stopForegroundService();
                    DebugLog.log(TAG + " - Foreground service is stopped.");
                }
            }
        }
        // Returns whatever the base Service class returns for this start, on every path including
        // a null intent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        Log.v("TransferService", "onTaskRemoved");
         // Closing any open dialog when the user swipes the app away; an exception here is only
         // printed so task removal still completes.
         try {
            QBU_DialogMgr.getInstance().closeDialog();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        Log.v("TransferService", "onTrimMemory");
    }

    /**
     * Builds the persistent notification and promotes the service to the foreground; called only
     * from the start action in onStartCommand.
     */
    private void startForegroundService() {
        DebugLog.log(TAG + " - Start foreground service.");

        // Notification
        NotificationManager mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        String pkgName = this.getApplicationContext().getPackageName();
        // The launch intent may be null if the package has no launcher activity; the flag is added
        // only when it exists.
        Intent launchIntent = this.getPackageManager().getLaunchIntentForPackage(pkgName);
        if (launchIntent != null) {
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        PendingIntent launchAppIntent = null;
        // From Android 6.0 the pending intent is marked immutable; FLAG_UPDATE_CURRENT replaces
        // extras of an existing pending intent with request code 0.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){ // Android 6.0+
            launchAppIntent = PendingIntent.getActivity(TransferService.this,0,launchIntent,PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            launchAppIntent = PendingIntent.getActivity(TransferService.this,0,launchIntent,PendingIntent.FLAG_UPDATE_CURRENT);
        }
        NotificationCompat.Builder mBuilderNoti;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Notifications need a channel on Android 8+
            String notifyChannelID =  String.valueOf(5664787);
            // Creates the channel only if it does not already exist, so repeated starts reuse it;
            // the channel is created with low importance and its name is then set from a string
            // resource.
            if(mNotificationManager.getNotificationChannel(notifyChannelID) == null) {
                NotificationChannel channel = new NotificationChannel(notifyChannelID, "Channel Service", NotificationManager.IMPORTANCE_LOW);
                channel.setName(mContext.getString(R.string.notifi_id_qsync_service_name));
                mNotificationManager.createNotificationChannel(channel);
            }
            mBuilderNoti = new NotificationCompat.Builder(this, notifyChannelID);
        }else{
            // Before Android 8 the builder is created without a channel id, since channels do not
            // exist there.
            mBuilderNoti = new NotificationCompat.Builder(this);
        }

        mBuilderNoti.setContentIntent(launchAppIntent);
        mBuilderNoti.setSmallIcon(R.drawable.ic_launcher_qsync);
        mBuilderNoti.setOnlyAlertOnce(true); // Set only alert once
        mBuilderNoti.setContentTitle(getString(R.string.appName));
        mBuilderNoti.setContentText(getString(R.string.str_current_running));
        mBuilderNoti.setWhen(System.currentTimeMillis());

        // "Close app completely" action
        Intent mainActivityIntent = new Intent(getBaseContext(), CloseAppDialogActivity.class);
        PendingIntent closeAppPendingIntent = null;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { // Android 6.0+
            closeAppPendingIntent = PendingIntent.getActivity(TransferService.this, 0, mainActivityIntent, PendingIntent.FLAG_IMMUTABLE);
        } else {
            closeAppPendingIntent = PendingIntent.getActivity(TransferService.this, 0, mainActivityIntent, 0);
        }
        mBuilderNoti.addAction(R.drawable.ic_launcher_qsync, getString(R.string.close_app_completely_notification), closeAppPendingIntent);

        mBuilderNoti.setPriority(NotificationCompat.PRIORITY_DEFAULT);
        // Auto-cancel makes a tap on the notification dismiss it, in addition to opening the app.
        mBuilderNoti.setAutoCancel(true);
        // From Android 12 the notification joins a named group and is marked as a non-summary
        // member of it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) { // Android 12
            mBuilderNoti.setGroup("gpQsyncService");
            mBuilderNoti.setGroupSummary(false);
        }

        // The id passed here identifies this notification for the system; stopForeground later
        // removes the same notification.
        startForeground(5664768, mBuilderNoti.build());
        DebugLog.log(TAG + " - Start foreground service");
    }

    private void stopForegroundService() {
        DebugLog.log(TAG + " - Stop foreground service.");
        // Passing true also removes the ongoing notification, not just the foreground status.
        stopForeground(true);
    }

    /**
     * Observer callback for task changes: the observable is cast to TransferTask and its action
     * type picks the process that receives the same arguments.
     */
    @Override
    public void update(Observable observable, Object data) {
        // A wrong observable or data type makes the cast throw; the catch logs it, so a bad
        // notification never propagates back into the task that fired it.
        try {
            TransferTask fileItem = (TransferTask) observable;
            TaskResult taskResult = (TaskResult) data;
            TypeCode type = fileItem.getActionType();
            if (mTransferProcessMap != null && mTransferProcessMap.get(type) != null) {
                mTransferProcessMap.get(type).update(observable, data);
            }
        } catch (Exception e) {
            DebugLog.log(e);
        }
    }

    /**
     * All forwarding methods below share one pattern: look up the process for the type and, if
     * none exists, return a neutral default instead of throwing.
     */
    public synchronized boolean stopProcessingNotification(TypeCode type) {
        if (mTransferProcessMap != null && mTransferProcessMap.get(type) != null) {
            return mTransferProcessMap.get(type).stopProcessingNotification();
        }
        return false;
    }

    /**
     * A type counts as working while it has at least one incomplete file; for example 3 incomplete
     * returns true, 0 returns false.
     */
    public synchronized boolean isWorking(TypeCode type) {
        if (mTransferProcessMap != null && mTransferProcessMap.get(type) != null) {
            return (mTransferProcessMap.get(type).getFileIncompleteCount() > 0);
        }
        return false;
    }

    /**
     * Returns the process's own list object when the type exists, otherwise a fresh empty list, so
     * callers should not assume they own the result.
     */
    public ArrayList<FileItem> getTransferringProcessList(TypeCode type) {
        ArrayList<FileItem> processList = new ArrayList<>();
        if (mTransferProcessMap != null && mTransferProcessMap.get(type) != null) {
            processList = mTransferProcessMap.get(type).getTransferringProcessList();
        }
        return processList;
    }

    /**
     * Copies the process list into a new ArrayList with addAll, so a caller changing the result
     * does not alter the list the process returned.
     */
    public ArrayList<FileItem> getTransferProcessList(TypeCode type) {
        ArrayList<FileItem> processList = new ArrayList<>();
        if (mTransferProcessMap != null && mTransferProcessMap.get(type) != null) {
            processList.addAll(mTransferProcessMap.get(type).getTransferProcessList());
        }
        return processList;
    }

    /**
     * Returns 0 for an unknown type; the count and the index used by
     * getRunningTransferTaskFileItem are long values supplied by the process.
     */
    public long getRunningTransferTaskCount(TypeCode type) {
        long count = 0;
        if (mTransferProcessMap != null && mTransferProcessMap.get(type) != null) {
            count = mTransferProcessMap.get(type).runningTransferTaskCount();
        }
        return count;
    }

    public FileItem getRunningTransferTaskFileItem(TypeCode type, long index) {
        FileItem runningTransferTaskFileItem = null;
        if (mTransferProcessMap != null && mTransferProcessMap.get(type) != null) {
            runningTransferTaskFileItem = mTransferProcessMap.get(type).runningTransferTask(index);
        }
        return runningTransferTaskFileItem;
    }

    /**
     * Checks every process and stops at the first one with tasks for the server; the answer is an
     * OR, so map iteration order does not affect it, and an empty map gives false.
     */
    public synchronized boolean hasTasks(QCL_Server server) {
        boolean result = false;
        if (mTransferProcessMap != null) {
            for (Map.Entry<TypeCode, TransferProcess> entry : mTransferProcessMap.entrySet()) {
                TransferProcess process = entry.getValue();
                result = process.hasTasks(server);
                if (result) {
                    break;
                }
            }
        }
        return result;
    }

    public synchronized boolean hasTasks(TypeCode type, QCL_Server server) {
        boolean result = false;
        if (mTransferProcessMap != null && mTransferProcessMap.get(type) != null) {
            result = mTransferProcessMap.get(type).hasTasks(server);
        }
        return result;
    }

    @Deprecated
    public synchronized boolean isInTransferProcessList(TypeCode type, FileItem fileItem) {
        boolean isInTransferProcessList = false;
        if (mTransferProcessMap != null && mTransferProcessMap.get(type) != null) {
            isInTransferProcessList = mTransferProcessMap.get(type).isInTransferProcessList(fileItem);
        }
        return isInTransferProcessList;
    }

    /**
     * For an unknown type, builds a SummaryInfo whose four count fields are "0" and whose rate
     * field is the float zero as text.
     */
    public SummaryInfo getTransferProcessStatusInfo(TypeCode type) {
        if (mTransferProcessMap != null && mTransferProcessMap.get(type) != null) {
            return mTransferProcessMap.get(type).getTransferProcessStatusInfo();
        } else {
            return new SummaryInfo(mContext, Integer.toString(0), Integer.toString(0), Integer.toString(0), Integer.toString(0), Float.toString(0));
        }
    }
    /**
     * Defaults to SUBMIT_ERR_DROP_LOG when the type has no process, so callers see a failed submit
     * rather than a silent success.
     */
    public synchronized FolderSyncManager.SubmitTaskResult addTransferProcessItem(TypeCode type, TransferTaskParam param, boolean isAddTaskToQueue, QCL_FileTransferPolicy.OverWriteRule object){
        FolderSyncManager.SubmitTaskResult result = FolderSyncManager.SubmitTaskResult.SUBMIT_ERR_DROP_LOG;
        if (mTransferProcessMap != null && mTransferProcessMap.get(type) != null) {
            result = mTransferProcessMap.get(type).addProcessItem(param,isAddTaskToQueue,object);
        }
        return result;
    }

    public synchronized void removeTransferProcessItem(TypeCode type, FileItem fileItem, boolean needCheckNasOrigin) {
        if (mTransferProcessMap != null && mTransferProcessMap.get(type) != null) {
            mTransferProcessMap.get(type).removeProcessItem(fileItem, needCheckNasOrigin);
        }
    }

    /**
     * Package-private; removes only the stored file record for the server through the process,
     * without the queue handling done by removeTransferProcessItem.
     */
    synchronized void removeTransferProcessItemFromDB(TypeCode type, QCL_Server server, FileItem fileItem) {
        if (mTransferProcessMap != null && mTransferProcessMap.get(type) != null) {
            mTransferProcessMap.get(type).deleteFileInfoFromDB(server, fileItem);
        }
    }

    public TransferExTask getTask(TypeCode type, FileItem fileItem) {
        TransferExTask task = null;

        if (mTransferProcessMap != null && mTransferProcessMap.get(type) != null) {
            task = mTransferProcessMap.get(type).getTask(fileItem);
        }
        return task;
    }

    public boolean hasTask(TypeCode type, FileItem fileItem) {
        boolean hasTask = false;

        if (mTransferProcessMap != null && mTransferProcessMap.get(type) != null) {
            hasTask = mTransferProcessMap.get(type).hasTask(fileItem);
        }
        return hasTask;
    }

    public void notifyTaskManagerThread(TypeCode type) {
        if (mTransferProcessMap != null && mTransferProcessMap.get(type) != null) {
            mTransferProcessMap.get(type).notifyTaskManagerThread();
        }
    }

    /**
     * startItem and startItemForce3G differ only in the boolean passed on: false here, true in the
     * Force3G variant.
     */
    public synchronized void startItem(TypeCode type, FileItem fileItem) {
        if (mTransferProcessMap != null && mTransferProcessMap.get(type) != null) {
            mTransferProcessMap.get(type).startItem(fileItem, false);
        }
    }

    public synchronized void startItemForce3G(TypeCode type, FileItem fileItem) {
        if (mTransferProcessMap != null && mTransferProcessMap.get(type) != null) {
            mTransferProcessMap.get(type).startItem(fileItem, true);
        }
    }

    public synchronized void updateTransferringStatusNow(TypeCode type) {
        if (mTransferProcessMap != null && mTransferProcessMap.get(type) != null) {
            mTransferProcessMap.get(type).updateTransferringStatusNow();
        }
    }

    public synchronized void updateAllIncompletedTaskOverwritePolicy(TypeCode type) {
        if (mTransferProcessMap != null && mTransferProcessMap.get(type) != null) {
            mTransferProcessMap.get(type).updateAllIncompleteTaskOverwritePolicy();
        }
    }

    public synchronized void changeAllIncompletedTaskDownloadPath(TypeCode type, String path, boolean overwrite) {
        if (mTransferProcessMap != null && mTransferProcessMap.get(type) != null) {
            mTransferProcessMap.get(type).changeAllIncompleteTaskDownloadPath(path, overwrite);
        }
    }

    /**
     * Same split as startItem: this variant passes false and the Force3G variant passes true to
     * startAllIncompleteTasks.
     */
    public synchronized void startAllIncompletedTasks(TypeCode type) {
        if (mTransferProcessMap != null && mTransferProcessMap.get(type) != null) {
            mTransferProcessMap.get(type).startAllIncompleteTasks(false);
        }
    }

    public synchronized void startAllIncompletedTasksForce3G(TypeCode type) {
        if (mTransferProcessMap != null && mTransferProcessMap.get(type) != null) {
            mTransferProcessMap.get(type).startAllIncompleteTasks(true);
        }
    }

    public synchronized void startAllOverwriteSkippedTasks(TypeCode type) {
        if (mTransferProcessMap != null && mTransferProcessMap.get(type) != null) {
            mTransferProcessMap.get(type).startAllOverwriteSkippedTasks();
        }
    }

    /**
     * Chooses the process overload by callback: a null callback calls the no-argument
     * stopAllTasks, otherwise the callback is passed through.
     */
    public synchronized void stopAllTasks(TypeCode type, TransferManager.ITransferCenterUICallback callback) {
        if (mTransferProcessMap != null && mTransferProcessMap.get(type) != null) {
            if (callback == null) {
                mTransferProcessMap.get(type).stopAllTasks();
            } else {
                mTransferProcessMap.get(type).stopAllTasks(callback);
            }
        }
    }

    public synchronized void pauseAllTasks(TypeCode type, int autoLogoutStopType) {
        if (mTransferProcessMap != null && mTransferProcessMap.get(type) != null) {
            mTransferProcessMap.get(type).pauseAllTasks(autoLogoutStopType);
        }
    }

    public synchronized void pauseTasks(TypeCode type, int autoLogoutStopType, List<String> files) {
        if (mTransferProcessMap != null && mTransferProcessMap.get(type) != null) {
            mTransferProcessMap.get(type).pauseTasks(autoLogoutStopType, files);
        }
    }

    public synchronized void removeAllCompletedTasks(TypeCode type, boolean needDelete) {
        if (mTransferProcessMap != null && mTransferProcessMap.get(type) != null) {
            mTransferProcessMap.get(type).removeAllCompletedTasks(needDelete);
        }
    }

    public synchronized void removeAllServerTasks(TypeCode type, QCL_Server server, boolean needDelete) {
        if (mTransferProcessMap != null && mTransferProcessMap.get(type) != null) {
            mTransferProcessMap.get(type).removeAllServerTasks(server, needDelete);
        }
    }

    public synchronized void removeCurrentNasUserAllTasks(TypeCode type, QCL_Server server, boolean needDelete) {
        if (mTransferProcessMap != null && mTransferProcessMap.get(type) != null) {
            mTransferProcessMap.get(type).removeCurrentNasUserAllTasks(server, needDelete);
        }
    }

    public synchronized void removeAllTasks(TypeCode type, boolean needDelete) {
        if (mTransferProcessMap != null && mTransferProcessMap.get(type) != null) {
            mTransferProcessMap.get(type).removeAllTasks(needDelete);
        }
    }

    public synchronized void removeIncompleteTasks(TypeCode type, boolean needDelete, TransferManager.ITransferCenterUICallback callback) {
        if (mTransferProcessMap != null && mTransferProcessMap.get(type) != null) {
            mTransferProcessMap.get(type).removeIncompleteTasks(needDelete, callback);
        }
    }

    public synchronized void removeAllFolderSyncItems(TypeCode type, String serverId) {
        if (mTransferProcessMap != null && mTransferProcessMap.get(type) != null) {
            mTransferProcessMap.get(type).removeAllFolderSyncItems(serverId);
        }
    }

    /**
     * Passes false as the middle argument, so only this fixed setting of removeFolderSyncItems is
     * reachable through the service.
     */
    public synchronized void removeFolderSyncItems(TypeCode type, String serverId, String folderPath) {
        if (mTransferProcessMap != null && mTransferProcessMap.get(type) != null) {
            mTransferProcessMap.get(type).removeFolderSyncItems(serverId, false, folderPath);
        }
    }

    /**
     * Always passes true as the second argument to the process's stopItem.
     */
    public synchronized void stopItem(TypeCode type, FileItem fileItem) {
        if (mTransferProcessMap != null && mTransferProcessMap.get(type) != null) {
            mTransferProcessMap.get(type).stopItem(fileItem, true);
        }
    }

    public synchronized String getServerName(TypeCode type, FileItem fileItem) {
        String serverName = "";
        if (mTransferProcessMap != null && mTransferProcessMap.get(type) != null) {
            serverName = mTransferProcessMap.get(type).getServerName(fileItem);
        }
        return serverName;
    }

    /**
     * Returns -1 for an unknown type so callers can tell no data from a real zero progress;
     * getAverageSpeed uses the same -1 default.
     */
    public synchronized int getProgress(TypeCode type, FileItem fileItem) {
        int progress = -1;
        if (mTransferProcessMap != null && mTransferProcessMap.get(type) != null) {
            progress = mTransferProcessMap.get(type).getProgress(fileItem);
        }
        return progress;
    }

    public synchronized float getAverageSpeed(TypeCode type, FileItem fileItem) {
        float averageSpeed = -1;
        if (mTransferProcessMap != null && mTransferProcessMap.get(type) != null) {
            averageSpeed = mTransferProcessMap.get(type).getAverageSpeed(fileItem);
        }
        return averageSpeed;
    }

    /**
     * Byte counts default to 0 for an unknown type, unlike the -1 defaults for progress and speed.
     */
    public synchronized long getTransferedFileLengthInBytes(TypeCode type, FileItem fileItem) {
        long transferFileLength = 0L;
        if (mTransferProcessMap != null && mTransferProcessMap.get(type) != null) {
            transferFileLength = mTransferProcessMap.get(type).getTransferredFileLengthInBytes(fileItem);
        }
        return transferFileLength;
    }

    public synchronized long getTotalFileLengthInBytes(TypeCode type, FileItem fileItem) {
        long totalFileLength = 0L;
        if (mTransferProcessMap != null && mTransferProcessMap.get(type) != null) {
            totalFileLength = mTransferProcessMap.get(type).getTotalFileLengthInBytes(fileItem);
        }
        return totalFileLength;
    }

    /**
     * Not synchronized, unlike most per-item queries; the count getters below are also
     * unsynchronized and return 0 for an unknown type.
     */
    public String getInsertTime(TypeCode type, FileItem fileItem) {
        String insertTime = "";
        if (mTransferProcessMap != null && mTransferProcessMap.get(type) != null) {
            insertTime = mTransferProcessMap.get(type).getInsertTime(fileItem);
        }
        return insertTime;
    }

    public int getFileTotalCount(TypeCode type) {
        int fileTotalCount = 0;
        if (mTransferProcessMap != null && mTransferProcessMap.get(type) != null) {
            fileTotalCount = mTransferProcessMap.get(type).getFileTotalCount();
        }
        return fileTotalCount;
    }

    public int getFileTransferringTotalCount(TypeCode type) {
        int fileTransferringCount = 0;
        if (mTransferProcessMap != null && mTransferProcessMap.get(type) != null) {
            fileTransferringCount = mTransferProcessMap.get(type).getTransferringTotal();
        }
        return fileTransferringCount;
    }

    public void setFileTransferComplete(TypeCode type) {
        if (mTransferProcessMap != null && mTransferProcessMap.get(type) != null) {
            mTransferProcessMap.get(type).setTransferringCompleted();
        }
    }

    public int getFileCompletedCount(TypeCode type) {
        int fileCompletedCount = 0;
        if (mTransferProcessMap != null && mTransferProcessMap.get(type) != null) {
            fileCompletedCount = mTransferProcessMap.get(type).getFileCompletedCount();
        }
        return fileCompletedCount;
    }

    public int getFileFailedCount(TypeCode type) {
        int fileFailedCount = 0;
        if (mTransferProcessMap != null && mTransferProcessMap.get(type) != null) {
            fileFailedCount = mTransferProcessMap.get(type).getFileFailedCount();
        }
        return fileFailedCount;
    }

    public int getFileWaitingCount(TypeCode type) {
        int fileWaitingCount = 0;
        if (mTransferProcessMap != null && mTransferProcessMap.get(type) != null) {
            fileWaitingCount = mTransferProcessMap.get(type).getFileWaitingCount();
        }
        return fileWaitingCount;
    }

    public int getFileIncompleteCount(TypeCode type) {
        int fileIncomplete = 0;
        if (mTransferProcessMap != null && mTransferProcessMap.get(type) != null) {
            fileIncomplete = mTransferProcessMap.get(type).getFileIncompleteCount();
        }
        return fileIncomplete;
    }

    /**
     * Returns 0.0 when the type has no process.
     */
    public synchronized float getTransferRate(TypeCode type) {
        float averageSpeed = 0.0f;

        if (mTransferProcessMap != null && mTransferProcessMap.get(type) != null) {
            averageSpeed = mTransferProcessMap.get(type).getTransferRate();
        }
        return averageSpeed;
    }

    /**
     * Stores the listener and forwards it to each type code from TYPE_SYNC_UPLOAD through
     * TYPE_AUTO_UPLOAD in enum declaration order; codes in that range without a process are
     * skipped by setOnStatusListener.
     */
    public void setStatusListener(OnTransferStatusListener listener) {
        mStatusListener = listener;
        for (TypeCode type : EnumSet.range(TypeCode.TYPE_SYNC_UPLOAD, TypeCode.TYPE_AUTO_UPLOAD)) {
            setOnStatusListener(type, mStatusListener);
        }
    }

    /**
     * Short-circuits to false when there is no process for the type, so notifyProgressData is
     * called only on an existing process.
     */
    public boolean notifyProgressData(TypeCode type){
        return mTransferProcessMap != null && mTransferProcessMap.get(type) != null && mTransferProcessMap.get(type).notifyProgressData();
    }

    public synchronized boolean isFileInfoExist(TypeCode type, QCL_Server server, FileItem fileItem) {
        return mTransferProcessMap != null &&
               mTransferProcessMap.get(type) != null &&
               mTransferProcessMap.get(type).isFileInfoExist(server, fileItem);
    }

    public synchronized boolean isOnTasksPreparing(TypeCode type) {
        return mTransferProcessMap != null &&
                mTransferProcessMap.get(type) != null &&
                mTransferProcessMap.get(type).isOnTasksPreparing();
    }

    public synchronized boolean isTaskExecuting(TypeCode type) {
        return mTransferProcessMap != null &&
                mTransferProcessMap.get(type) != null &&
                mTransferProcessMap.get(type).isTaskExecuting();
    }

    /**
     * Uses the same enum range as setStatusListener, so both listeners reach exactly the same set
     * of processes.
     */
    public void setItemProcessListener(ItemProcessListenerInterface listener) {
        mItemProcessListener = listener;
        for (TypeCode type : EnumSet.range(TypeCode.TYPE_SYNC_UPLOAD, TypeCode.TYPE_AUTO_UPLOAD)) {
            setOnProcessListener(type, mItemProcessListener);
        }
    }

    private void setOnStatusListener(TypeCode type, OnTransferStatusListener listener) {
        if (mTransferProcessMap != null && mTransferProcessMap.get(type) != null) {
            mTransferProcessMap.get(type).setOnStatusListener(listener);
        }
    }

    private void setOnProcessListener(TypeCode type, ItemProcessListenerInterface listener) {
        if (mTransferProcessMap != null && mTransferProcessMap.get(type) != null) {
            mTransferProcessMap.get(type).setOnProcessListener(listener);
        }
    }

    /**
     * Creates exactly four processes, each given the application context, this service as observer
     * and its own type code; other type codes have no process and fall through to defaults.
     */
    private void prepareTransferProcessMap() {
        mTransferProcessMap.put(TypeCode.TYPE_SYNC_DOWNLOAD, new TransferProcess(mContext, mObserver, TypeCode.TYPE_SYNC_DOWNLOAD));
        mTransferProcessMap.put(TypeCode.TYPE_SYNC_UPLOAD, new TransferProcess(mContext, mObserver, TypeCode.TYPE_SYNC_UPLOAD));
        mTransferProcessMap.put(TypeCode.TYPE_DOWNLOAD, new TransferProcess(mContext, mObserver, TypeCode.TYPE_DOWNLOAD));
        mTransferProcessMap.put(TypeCode.TYPE_UPLOAD, new TransferProcess(mContext, mObserver, TypeCode.TYPE_UPLOAD));
    }
}
