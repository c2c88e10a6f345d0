/*
 * Keeps the app's status-bar notifications: a transfer summary in a fixed slot, a media-player
 * control panel, and a stack of sync notifications that take turns in one shared slot. Sync posts
 * go through showTransferNotification, which moves the id to the front of mNotificationShowingList
 * and stores the built Notification in mNotificationShowingMap. closeTransferNotification removes
 * an id and, when that id was in front, reposts the next stored one. A main-thread Handler can
 * rebuild the transfer summary from TransferManager counts after a delay. The three synchronized
 * methods share the list and map; the other methods do not lock.
 */
package com.zendavel.qsyncpro.common;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.RemoteViews;

import androidx.annotation.IntDef;
import androidx.core.app.NotificationCompat;

import com.zendavel.qsyncpro.R;
import com.zendavel.qsyncpro.common.util.NotificationUtil;
import com.zendavel.qsyncpro.nasfilelist.FileUpdateCenterFragment;
import com.zendavel.qsyncpro.transferstatus.NotificationLaunchActivity;
import com.zendavel.qsyncpro.transferstatus.SyncFileManager;
import com.zendavel.qsyncpro.transferstatus.TransferManager;
import com.zendavel.qsyncpro.transferstatus.TransferStatusDefineValue;
import com.zendavel.qsyncpro.transferstatus.TransferStatusViewPager;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.debugtools.DebugLog;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TimeZone;

public class NotificationMgr {

    /**
     * These channel-name strings are passed as the display name when a channel is built: the Done
     * name in showNotification, the Media Control name in showMediaControlNotification (where
     * setName then replaces it).
     */
    public static final String NOTIFICATION_CHANNEL_TRANSFER = "Channel Transfer";
    public static final String NOTIFICATION_CHANNEL_DONE = "Channel Done";
    public static final String NOTIFICATION_CHANNEL_SERVICE = "Channel Service";
    public static final String NOTIFICATION_CHANNEL_MEDIA_CONTROL = "Channel Media Control";
    public static final String INTENT_NOTIFICATION_OPEN_ACTIVITY = "notificationMgr.intent_notification_open_activity";
    /**
     * Channel id and notification slot shared by the sync-processing, sync-complete and
     * network-resume ids, so those three replace one another on screen rather than stacking.
     */
    public static final int NOTIFI_CHANNEL_ID_QSYNC   = 5664788;
    public static final int NOTIFI_CHANNEL_NAME_QSYNC = (R.string.synchronization);
    public static final int NOTIFI_CHANNEL_ID_IMPORT = 5664789;
    public static final int NOTIFI_CHANNEL_NAME_IMPORT = (R.string.subtitle_import);
    public static final int NOTIFI_SYSTEM_ID_MESSAGE = 5664768;
    public static final int NOTIFI_ID_MEDIA_CONTROL_NAME = R.string.notifi_id_media_control_name;
    public static final int NOTIFI_ID_SYNC_PROCESSING = 5664784;	//同步處理中
    public static final int NOTIFI_ID_SYNC_PROCESSING_NAME = R.string.notification_id_sync_processing_name;
    public static final int NOTIFI_ID_SYNC_COMPLETE = 5664785;	//同步完成
    public static final int NOTIFI_ID_SYNC_COMPLETE_NAME = R.string.notifi_id_sync_complete_name;
    public static final int NOTIFI_ID_TRANSFER_NETWORK_RESUME = 5664786;	//網路恢復通知
    public static final int NOTIFI_ID_TRANSFER_NETWORK_RESUME_NAME = R.string.notifi_id_transfer_network_resume_name;
    public static final int NOTIFI_ID_QSYNC_SERVICE = 5664787;
    public static final int NOTIFI_ID_QSYNC_SERVICE_NAME = R.string.notifi_id_qsync_service_name;
    //for progress dialog
    public static final int PROGRESS_DIALOG_ID_SYNC = 90101;
    public static final int PROGRESS_DIALOG_ID_VERSION_UPGRADE = 90103;
    public static final int PROGRESS_DIALOG_ID_SCANNING_FOLDER = 90104;
    public static final int PROGRESS_DIALOG_ID_IMPORT_FILE = 90105;
    public static final int PROGRESS_DIALOG_ID_SHARE_AND_DOWNLOAD_FILE = 90106;
    public static final int PROGRESS_DIALOG_ID_EDIT_NAS = 90107;
    public static final int PROGRESS_DIALOG_ID_CANCEL_OFFLINE = 90102;

    /**
     * The only message code the timer handler uses; start and stop both match on it.
     */
    private static final int MESSAGE_UPDATE_NOTIFICATION_MESSAGE = 19001;
    /**
     * Set back to -1 each time cancelNotification runs.
     */
    private long mLastDisplayTime = -1;
    /**
     * Bound to the main looper, so the summary rebuild runs on the UI thread whatever thread
     * started the timer.
     */
    private Handler handlerCheckNotification = new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg) {
            // startNotificationTimer puts the Context in obj; without one there is nothing to post
            // with.
            if(msg.obj != null) {
                Context context = (Context)msg.obj;
                TransferManager transferManager = TransferManager.getInstance();
                int[] syncDownloadCount = transferManager.getTransferCountForNotification(TransferStatusDefineValue.TypeCode.TYPE_SYNC_DOWNLOAD);
                int[] syncUploadCount = transferManager.getTransferCountForNotification(TransferStatusDefineValue.TypeCode.TYPE_SYNC_UPLOAD);
                int[] uploadCount = transferManager.getTransferCountForNotification(TransferStatusDefineValue.TypeCode.TYPE_UPLOAD);
                // Element 0 of each count array is passed as a total and element 1 as a finished
                // count; the intent is null, so showNotification builds a fresh one.
                showNotificationTransferring(context, null, syncDownloadCount[0], syncDownloadCount[1], syncUploadCount[0], syncUploadCount[1], uploadCount[0], uploadCount[1]);
            }
        }
    };

    /**
     * Created when the class loads, so every caller shares one list, map and timer.
     */
    static private NotificationMgr ourInstance = new NotificationMgr();
    /**
     * Ids of the sync notifications now held, with index 0 the one on screen. An id appears at
     * most once, because it is only added when contains() fails.
     */
    private ArrayList<Integer> mNotificationShowingList = new ArrayList<>();
    /**
     * Last Notification built for each id, kept so it can be reposted when the id above it is
     * closed. An id added while not in front never gets an entry.
     */
    private HashMap<Integer, Notification> mNotificationShowingMap = new HashMap<>();

    /**
     * 10 * 60 * 1000 = 600000 ms.
     */
    public int mNotificationTime = 10 * 60 * 1000; // 10 minute



    static public NotificationMgr getInstance() {
        return ourInstance;
    }

    private NotificationMgr() {
    }

    /**
     * Builds the in-progress summary text and posts it into the fixed slot 555555 through
     * showNotification, replacing whatever summary was there. The same path runs when the timer
     * handler fires.
     */
    public void showNotificationTransferring(Context context,
                                             Intent intent,
                                             int totalDownloadCount,
                                             int finishedDownloadCount,
                                             int totalUploadCount,
                                             int finishedUploadCount,
                                             int totalOfflineDownloadCount,
                                             int finishedOfflineDownloadCount)
    {
        // The counts are shown in the order getTransferStatusMessageString labels them.
        String message = getTransferStatusMessageString(context, totalDownloadCount, finishedDownloadCount, totalUploadCount,
                finishedUploadCount, totalOfflineDownloadCount, finishedOfflineDownloadCount);
        showNotification(context, intent, createTransferRemoteView(context, R.string.str_transfer_status, message));
	}

	/**
	 * Posts the finished-task totals into the same fixed slot, so a completed summary replaces an
	 * in-progress one.
	 */
	public void showNotificationTransferCompleted(Context context, Intent intent, int uploadCount, int downloadCount, int offlineDownloadCount) {
        String message = getTransferStatusMessageString(context, downloadCount, uploadCount, offlineDownloadCount);
        showNotification(context, intent, createTransferRemoteView(context, R.string.str_completed_tasks, message));
	}

    /**
     * The transfer summary layout with a title and the counts; its cancel button has no use here.
     */
    private RemoteViews createTransferRemoteView(Context context, int titleResId, String message) {
        RemoteViews remoteView = new RemoteViews(context.getPackageName(), R.layout.notification_transfer_summary);
        remoteView.setTextViewText(R.id.textView_Title, context.getString(titleResId));
        remoteView.setTextViewText(R.id.textView_Message, message);
        remoteView.setViewVisibility(R.id.notification_btn_cancel, View.GONE);
        return remoteView;
    }


    /**
     * Posts the "last sync" notice only when neither sync download nor sync upload is running;
     * otherwise it only logs. Synchronized with the other sync-notification methods because they
     * all change the shared list.
     */
    public synchronized void showSyncCompleteNotification(Context context, boolean isAlwaysShow) {
        boolean isDownloadExecuting= false;
        boolean isUploadExecuting= false;

        // If either query throws, both flags keep false, so a failure counts as "not executing"
        // and the notice is still posted.
        try{
            isDownloadExecuting = TransferManager.getInstance().isTaskExecuting(TransferStatusDefineValue.TypeCode.TYPE_SYNC_DOWNLOAD);
            isUploadExecuting   = TransferManager.getInstance().isTaskExecuting(TransferStatusDefineValue.TypeCode.TYPE_SYNC_UPLOAD);
        }catch (Exception e){
            e.printStackTrace();
        }

        if (!isDownloadExecuting && !isUploadExecuting){
            int status = R.drawable.ic_cab_done_mtrl_alpha;

            // No title is given, so only the memo text (label plus current time) and the done icon
            // are shown. isAlwaysShow decides whether an id already in the list is pulled to the
            // front.
            showTransferNotification(context, NOTIFI_ID_SYNC_COMPLETE, null, context.getString(R.string.last_sync)+": ("+getCurrentTime()+")", status, isAlwaysShow);
        }else{
            DebugLog.log("Not Complete, isDownloadExecuting:"+isDownloadExecuting+", isUploadExecuting:"+isUploadExecuting);
        }
    }

    /**
     * Builds the tap action that opens NotificationLaunchActivity for a given notification id.
     * Processing opens the transfer-status screen, complete opens the file-update screen, and any
     * other id adds no target.
     */
    private PendingIntent getPendingIntentByNotifyId(Context context, int notifi_Id) {
        Intent intent = new Intent(context, NotificationLaunchActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        QCL_Server server = SyncFileManager.getInstance(context).getLoginServer();
        // The launch activity receives a new QCL_Server built from the current login server.
        intent.putExtra("server", new QCL_Server(server));
        switch (notifi_Id) {
            case NOTIFI_ID_SYNC_PROCESSING:
                intent.putExtra(INTENT_NOTIFICATION_OPEN_ACTIVITY, TransferStatusViewPager.class);
                break;
            case NOTIFI_ID_SYNC_COMPLETE:
                intent.putExtra(INTENT_NOTIFICATION_OPEN_ACTIVITY, FileUpdateCenterFragment.class);
                break;
            default:
                break;
        }
        PendingIntent pendingIntent;
        // The notification id is the request code, so each id keeps its own PendingIntent instead
        // of overwriting the others. FLAG_IMMUTABLE is added from API 23.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            pendingIntent = PendingIntent.getActivity(context, notifi_Id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingIntent = PendingIntent.getActivity(context, notifi_Id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        return pendingIntent;
    }

    /**
     * Posts a custom-layout transfer summary under the fixed id 555555, or cancels that id when
     * the user preference turns these summaries off. A caller's intent is reused, but its server
     * and target extras and its flags are overwritten.
     */
    private void showNotification(Context context, Intent intent, RemoteViews remoteView) {

		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Service.NOTIFICATION_SERVICE);
		// The same literal is the notification id, the channel id string and the PendingIntent
		// request code; cancelNotification(Context) uses it too.
		int notification_id = 555555;
        NotificationCompat.Builder builder;
        if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
            builder = new NotificationCompat.Builder(context);
        }else{
            // Android 8 以上需要設定 channel ID
            String channelId= String.valueOf(notification_id);
            // The channel is built on every call. Creating a channel whose id already exists does
            // not make a second one.
            NotificationChannel mChannel = new NotificationChannel(channelId, NOTIFICATION_CHANNEL_DONE, NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(mChannel);
            builder = new NotificationCompat.Builder(context, channelId);
        }

		QCL_Server server = SyncFileManager.getInstance(context).getLoginServer();
		// A null intent gets a default that targets NotificationLaunchActivity.
		if(intent == null){

			intent = new Intent(context, NotificationLaunchActivity.class);
		}
		intent.putExtra("server", new QCL_Server(server));
        intent.putExtra(INTENT_NOTIFICATION_OPEN_ACTIVITY, TransferStatusViewPager.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);

		PendingIntent pendingIntent;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			pendingIntent = PendingIntent.getActivity(context, notification_id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		}else {
			pendingIntent = PendingIntent.getActivity(context, notification_id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		}

        SharedPreferences prefs = context.getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE);
        // Missing key reads as 1, so summaries are on unless the preference was stored as
        // something other than 1.
        boolean isOpenNotification = (prefs.getInt("show_transfer_status_notification", 1) == 1) ? true : false;

        if(isOpenNotification){
            builder.setContent(remoteView);
            builder.setContentIntent(pendingIntent);
            builder.setSmallIcon(R.drawable.ic_launcher_qsync);
            // Later updates to the same id replace the content without sounding again.
            builder.setOnlyAlertOnce(true);
            notificationManager.notify(notification_id, builder.build());
        }else{
            // The disabled path also resets mLastDisplayTime and stops the timer.
            cancelNotification(context, notification_id);
        }
    }

    /**
     * Cancels the fixed summary slot that showNotification uses.
     */
    public void cancelNotification(Context context) {
        cancelNotification(context, 555555);
    }
    
    /**
     * Removes the notification, then resets the display time and drops any pending timer rebuild.
     */
    public void cancelNotification(Context context, int notificationId) {
    	cancelNotificationById(context, notificationId);
    	mLastDisplayTime = -1;
    	// Cancel Timer
        stopNotificationTimer();
    }
    
    /**
     * Joins up to three "label, done/total" parts with ",  ". Example: totals 5, 3, 0 and done 2,
     * 1, 0 give the offline_download label, comma, " 2/5", then ",  ", then the offline_upload
     * label, comma, " 1/3". A part is skipped when its total is 0 or less or its done count is
     * negative, and all-skipped input returns "".
     */
    public static String getTransferStatusMessageString(
    			Context context, 
    			int downloadTotal,
	            int downloadDone,
	            int uploadTotal,
	            int uploadDone,
	            int offlineDownloadTotal,
	            int offlineDownloadDone){
		String statusBarMessage = "";
		if(downloadTotal>0 && downloadDone>=0) {
            String msg = context.getResources().getString(R.string.offline_download)+
                         context.getResources().getString(R.string.comma)+
                         " "+downloadDone+"/"+downloadTotal;
            statusBarMessage += msg;
        }
        if(uploadTotal>0 && uploadDone>=0) {
            String msg = context.getResources().getString(R.string.offline_upload) +
                         context.getResources().getString(R.string.comma) +
                         " " + uploadDone + "/" + uploadTotal;
            // The separator only goes in once an earlier part was written, so there is never a
            // leading comma.
            if (!statusBarMessage.equals("")) {
                statusBarMessage = statusBarMessage + ",  ";
            }
            statusBarMessage += msg;
        }
        if(offlineDownloadTotal>0 && offlineDownloadDone>=0) {
            String msg = context.getResources().getString(R.string.upload) +
                         context.getResources().getString(R.string.comma) +
                         " " + offlineDownloadDone + "/" + offlineDownloadTotal;
            if (!statusBarMessage.equals("")) {
                statusBarMessage = statusBarMessage + ",  ";
            }
            statusBarMessage += msg;
        }
		return statusBarMessage;	
	}

	/**
	 * Same three labels and joining as the version above, but each part shows only its total.
	 * Example: 0, 4, 2 give the offline_upload part with " 4", then ",  ", then the upload part
	 * with " 2".
	 */
	public static String getTransferStatusMessageString(
			Context context,
			int downloadTotal,
			int uploadTotal,
			int offlineDownloadTotal){
		String statusBarMessage = "";
		if(downloadTotal>0) {
            String msg = context.getResources().getString(R.string.offline_download)+
                         context.getResources().getString(R.string.comma)+
                         " "+downloadTotal;
            statusBarMessage += msg;
        }
        if(uploadTotal>0) {
            String msg = context.getResources().getString(R.string.offline_upload) +
                         context.getResources().getString(R.string.comma) +
                         " " + uploadTotal;
            if (!statusBarMessage.equals("")) {
                statusBarMessage = statusBarMessage + ",  ";
            }
            statusBarMessage += msg;
        }
        if(offlineDownloadTotal>0) {
            String msg = context.getResources().getString(R.string.upload) +
                         context.getResources().getString(R.string.comma) +
                         " " + offlineDownloadTotal;
            if (!statusBarMessage.equals("")) {
                statusBarMessage = statusBarMessage + ",  ";
            }
            statusBarMessage += msg;
        }
		return statusBarMessage;
	}

    /**
     * Cancels one id without touching the timer or the sync-notification list.
     */
    public void cancelNotificationById(Context context, int notification_id) {
    	NotificationManager notificationManager = (NotificationManager) context.getSystemService(Service.NOTIFICATION_SERVICE);
    	notificationManager.cancel(notification_id);
    }
    
    /**
     * Schedules one summary rebuild after notificationTime ms. If one is already pending the call
     * does nothing, so repeated calls do not stack or push back the first deadline.
     */
    protected void startNotificationTimer(Context context, int notificationTime) {
        if (!handlerCheckNotification.hasMessages(MESSAGE_UPDATE_NOTIFICATION_MESSAGE)) {
            // The Context travels as the message's obj and is held until the message runs or is
            // removed.
            Message msg = Message.obtain(handlerCheckNotification, MESSAGE_UPDATE_NOTIFICATION_MESSAGE, context);
            handlerCheckNotification.sendMessageDelayed(msg, notificationTime);
        }
    }
    
    /**
     * Drops any pending rebuild; the method is safe to call when none is scheduled.
     */
    public void stopNotificationTimer() {
    	handlerCheckNotification.removeMessages(MESSAGE_UPDATE_NOTIFICATION_MESSAGE);
    }

    /**
     * SimpleDateFormat with no pattern uses the default locale's short date-time format, here in
     * the device's default time zone.
     */
    public static String getCurrentTime(){
		SimpleDateFormat timeStampFormat;
		timeStampFormat = new SimpleDateFormat();
		timeStampFormat.setTimeZone(TimeZone.getDefault());
		return timeStampFormat.format(new Date());
	}

    /**
     * Posts an ongoing player notification under the caller's id, with buttons that send actions
     * to serviceClass. It returns early when notifications for that id are disabled.
     */
    public void showMediaControlNotification(Context context, Class<?> mainActivityClass, Class<?> serviceClass, int playerState, String audioTitle, int NOTIFI_ID){
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Service.NOTIFICATION_SERVICE);

        if(!NotificationUtil.isNotificationPermissionEnable(context, String.valueOf(NOTIFI_ID))){
            DebugLog.log("Notification permission is not enabled, notificationId:" + NOTIFI_ID);
            return;
        }

        NotificationCompat.Builder builder = null;
        if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
            builder = new NotificationCompat.Builder(context);
        }else{
        	// Each caller id gets its own channel, named from the media-control string resource.
        	String channelId= String.valueOf(NOTIFI_ID);
        	NotificationChannel  mChannel = new NotificationChannel(channelId, NOTIFICATION_CHANNEL_MEDIA_CONTROL, NotificationManager.IMPORTANCE_LOW);
            mChannel.setName(context.getString(NOTIFI_ID_MEDIA_CONTROL_NAME));
        	notificationManager.createNotificationChannel(mChannel);
            builder = new NotificationCompat.Builder(context, channelId);
        }
        Intent notificationIntent = new Intent(context, mainActivityClass);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        PendingIntent pendingIntent;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// Request code 0 means a later call with the same activity class updates this
			// PendingIntent instead of making a new one.
			pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		}else {
			pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		}
        builder.setSmallIcon(android.R.drawable.ic_media_play);
        builder.setContentIntent(pendingIntent);
        builder.setOngoing(true);
        builder.setOnlyAlertOnce(true);
        // Zero max with indeterminate true shows a looping bar instead of a fill level.
        builder.setProgress(0, 0, true);
        // From API 31 player notifications go into their own group, apart from the "gpTransfer"
        // sync group.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            builder.setGroup("gpMedia");
            builder.setGroupSummary(false);
        }

        String audioActionPreviousId = "com.zendavel.qsync.mediaplayer.audioplayer.play_previous";
        String audioActionPlayPauseId = "com.zendavel.qsync.mediaplayer.audioplayer.play_pause";
        String audioActionNext = "com.zendavel.qsync.mediaplayer.audioplayer.play_next";
        String audioActionStop = "com.zendavel.qsync.mediaplayer.audioplayer.stop";
        // All four share request code 0, but their actions differ, so each is a distinct
        // PendingIntent.
        PendingIntent pendingIntentPrevious = generatePendingIntentByAction(audioActionPreviousId, context, serviceClass);
        PendingIntent pendingIntentPlayPause = generatePendingIntentByAction(audioActionPlayPauseId, context, serviceClass);
        PendingIntent pendingIntentNext = generatePendingIntentByAction(audioActionNext, context, serviceClass);
        PendingIntent pendingIntentStop = generatePendingIntentByAction(audioActionStop, context, serviceClass);
		Hashtable<Integer, PendingIntent> pendingIntentHashtable = new Hashtable<Integer, PendingIntent>();
		pendingIntentHashtable.put(R.id.imageButton_Previous, pendingIntentPrevious);
		pendingIntentHashtable.put(R.id.imageButton_Play, pendingIntentPlayPause);
		// Play and Pause both send play_pause; the service toggles, and the view shows whichever
		// button fits the state.
		pendingIntentHashtable.put(R.id.imageButton_Pause, pendingIntentPlayPause);
		pendingIntentHashtable.put(R.id.imageButton_Next, pendingIntentNext);
		pendingIntentHashtable.put(R.id.imageButton_Close, pendingIntentStop);
		RemoteViews mediaControlRemoteView = createPlayerControlRemoteView(context, playerState, audioTitle, pendingIntentHashtable);
		// Close is made visible again after the view is built.
		mediaControlRemoteView.setViewVisibility(R.id.imageButton_Close, View.VISIBLE);
		builder.setContent(mediaControlRemoteView);
		// The notification is only posted when the system service is present; the permission check
		// above has already passed.
		if(notificationManager!=null) {
			notificationManager.notify(NOTIFI_ID, builder.build());
		}
    }
    
	/**
	 * Wraps one action in a service PendingIntent aimed at serviceClass. The action string alone
	 * tells the four button intents apart.
	 */
	private PendingIntent generatePendingIntentByAction(String actionId, Context context, Class<?> serviceClass){
		final Intent buttonIntentPause = new Intent(context, serviceClass);
		buttonIntentPause.setAction(actionId);
		PendingIntent pendingIntentPause;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			pendingIntentPause = PendingIntent.getService(context, 0, buttonIntentPause, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		}else {
			pendingIntentPause = PendingIntent.getService(context, 0, buttonIntentPause, PendingIntent.FLAG_UPDATE_CURRENT);
		}
		return pendingIntentPause;
	}

	/**
	 * Sets the title, shows the buttons or spinner that fit playerState, then binds each entry of
	 * the table as a click action on its view id.
	 */
	private RemoteViews createPlayerControlRemoteView(Context context, int playerState, String audioTitle, Hashtable<Integer, PendingIntent> pendingIntentHashtable){
		RemoteViews notificationRemoteView = new RemoteViews(context.getPackageName(), R.layout.notification_audio_player_controls);
		notificationRemoteView.setTextViewText(R.id.textView_Title, audioTitle);
		// States 1, 2 and 5 hide the spinner and show Previous and Next. Only 1 and 2 set
		// Play/Pause, so state 5 leaves them as the layout has them.
		switch (playerState) {
			case 1: // playing
			case 2: // paused
			case 5:
				notificationRemoteView.setViewVisibility(R.id.progressBar_Preparing, View.GONE);
				notificationRemoteView.setViewVisibility(R.id.imageButton_Previous, View.VISIBLE);
				notificationRemoteView.setViewVisibility(R.id.imageButton_Next, View.VISIBLE);
				if (playerState == 1) {
					notificationRemoteView.setViewVisibility(R.id.imageButton_Play, View.GONE);
					notificationRemoteView.setViewVisibility(R.id.imageButton_Pause, View.VISIBLE);
				} else if (playerState == 2) {
					notificationRemoteView.setViewVisibility(R.id.imageButton_Play, View.VISIBLE);
					notificationRemoteView.setViewVisibility(R.id.imageButton_Pause, View.GONE);
				}
				break;
			case 4: // preparing
				notificationRemoteView.setViewVisibility(R.id.progressBar_Preparing, View.VISIBLE);
				notificationRemoteView.setViewVisibility(R.id.imageButton_Previous, View.GONE);
				notificationRemoteView.setViewVisibility(R.id.imageButton_Play, View.GONE);
				notificationRemoteView.setViewVisibility(R.id.imageButton_Pause, View.GONE);
				notificationRemoteView.setViewVisibility(R.id.imageButton_Next, View.GONE);
				break;
			// Any other state leaves every control as the layout defines it.
			default:
				break;
		}
		// After binding, the caller's table is emptied, so it cannot be reused for another view.
		if(pendingIntentHashtable!=null) {
			for(Iterator<Integer> i = pendingIntentHashtable.keySet().iterator(); i.hasNext(); ) {
				int id= i.next();
				notificationRemoteView.setOnClickPendingIntent(id, pendingIntentHashtable.get(id));
			}
			pendingIntentHashtable.clear();
		}
		notificationRemoteView.setViewVisibility(R.id.imageButton_Close, View.VISIBLE);
		return notificationRemoteView;
	}

    /**
     * True for the three ids that share NOTIFI_CHANNEL_ID_QSYNC as channel and slot; every other
     * id uses its own value.
     */
    private boolean assignIdToQsyncNotificationChannel(int notificationId){
        switch(notificationId){
            case NOTIFI_ID_SYNC_PROCESSING:
            case NOTIFI_ID_SYNC_COMPLETE:
            case NOTIFI_ID_TRANSFER_NETWORK_RESUME:
                 return true;
        }
        return false;
    }

    /**
     * Source-only annotation, so lint can flag an int argument that is not one of the listed
     * constants; nothing of it exists at run time.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({NOTIFI_ID_QSYNC_SERVICE,
            NOTIFI_ID_MEDIA_CONTROL_NAME,
            NOTIFI_ID_SYNC_PROCESSING,
            NOTIFI_ID_SYNC_COMPLETE,
            NOTIFI_ID_TRANSFER_NETWORK_RESUME
    })
    public @interface NOTIFI_ID {}

    /**
     * Lint-only marker for the system message id, like NOTIFI_ID above.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({NOTIFI_SYSTEM_ID_MESSAGE})
    public @interface NOTIFI_ID_SYSTEM {}

    /**
     * Posts a sync notification only when its id ends up in front of the list. An id already in
     * the list is moved to the front only when isAlwaysShow is true; otherwise nothing is posted
     * and the current front notification stays.
     */
    public synchronized void showTransferNotification(Context context, int notifi_Id, String contentTitle, String memo, int iconId, boolean isAlwaysShow) {
        /**
         * 1.mNotificationShowingList 為目前正在顯示的通知,
         *   順序由排在index的0到最後.
         *   當有新的通知出現時,
         *   其notificationId在list中會被置換到最頂部(index=0), 優先顯示;
         *   共用的notificationId也會被置換到index=0.
         * 2.當在List中,index=0, 的notificationId被拆除的時候,
         *   可從該List中取得下一個應顯示的notification顯示.
         * */
        boolean isExist= mNotificationShowingList.contains(notifi_Id);
        // is the first element of list
        boolean isTop= true;
        // A new id is appended, then swapped with index 0. Example: [A, B] plus C becomes [A, B,
        // C], then [C, B, A], so the old front moves to the end. An empty list gives a swap of 0
        // with 0.
        if(!isExist){
            /*
                 1.當有陌生的notificationId出現時, 加在最頂 index=0
                 2.若已經存在該item, 可能去做顯示最優先動作,
                   在這種情況下須先取得其在list中的index後,
                   才能將該id移至top
            * */
            mNotificationShowingList.add(notifi_Id);
            Collections.swap(mNotificationShowingList, 0, mNotificationShowingList.indexOf(notifi_Id));
            isTop= true;
        }else if(isAlwaysShow && mNotificationShowingList.size() > 0){
            if( mNotificationShowingList.get(0) != notifi_Id ) {
                Collections.swap(mNotificationShowingList, 0, mNotificationShowingList.indexOf(notifi_Id));
            }
            isTop= true;
        }else{
            isTop= false;
        }
        // Picks the channel name for this id; ids not listed fall back to the QSync channel name.
        String chlDesc_Name= null;
        switch(notifi_Id){
            case NOTIFI_ID_SYNC_PROCESSING:
                chlDesc_Name= context.getString(NOTIFI_ID_SYNC_PROCESSING_NAME);
                break;
            case NOTIFI_ID_TRANSFER_NETWORK_RESUME:
                chlDesc_Name= context.getString(NOTIFI_ID_TRANSFER_NETWORK_RESUME_NAME);
                break;
            case NOTIFI_ID_SYNC_COMPLETE:
                chlDesc_Name= context.getString(NOTIFI_ID_SYNC_COMPLETE_NAME);
                break;
            case NOTIFI_ID_QSYNC_SERVICE:
                chlDesc_Name= context.getString(NOTIFI_ID_QSYNC_SERVICE_NAME);
                break;
            default: /* Transferring */
                chlDesc_Name= context.getString(NOTIFI_CHANNEL_NAME_QSYNC);
        }

        // The list was already changed above, so an id is recorded even when this check stops the
        // post.
        if(!NotificationUtil.isNotificationPermissionEnable(context, String.valueOf(notifi_Id))){
            DebugLog.log("Notification permission is not enabled, notificationId:" + notifi_Id);
            return;
        }

        if(isTop){
			final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Service.NOTIFICATION_SERVICE);

			if (null == notificationManager) {
				return;
			}
			String channelId= String.valueOf(notifi_Id);
            // The three shared ids are posted under the QSync channel and slot, so they replace
            // each other in one notification.
            if(assignIdToQsyncNotificationChannel(notifi_Id)) {
                channelId= String.valueOf(NOTIFI_CHANNEL_ID_QSYNC);
                chlDesc_Name= context.getString(NOTIFI_CHANNEL_NAME_QSYNC);
            }
            NotificationCompat.Builder builder;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            	// Android 8 以上需要設定 channel ID
            	NotificationChannel  mChannel = notificationManager.getNotificationChannel(channelId);
            	if(mChannel == null){
            		mChannel = new NotificationChannel(channelId, chlDesc_Name, NotificationManager.IMPORTANCE_LOW);
                    notificationManager.createNotificationChannel(mChannel);
                }else{
                	mChannel.setName(chlDesc_Name);
                }
                builder = new NotificationCompat.Builder(context, channelId);
            } else {
                builder = new NotificationCompat.Builder(context);
            }

            if(contentTitle!=null){
                builder.setContentTitle(contentTitle);
            }
            if(memo!=null){
                builder.setContentText(memo);
            }
            builder.setSmallIcon(iconId);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                builder.setGroup("gpTransfer");
                builder.setGroupSummary(false);
            }
            Notification notification = builder.build();
            // Stored before posting so closeTransferNotification can repost it later without
            // rebuilding.
            mNotificationShowingMap.put(notifi_Id, notification);

            // The slot is the parsed channel id: the shared QSync value for the three grouped ids,
            // and the notification id itself for all others.
            notificationManager.notify(Integer.parseInt(channelId), notification);
        }
	}

	/**
	 * Removes one id from the list and map and cancels its slot. If it was in front, the first
	 * remaining id that has a stored Notification is reposted. Ids not in the list are ignored.
	 */
	public synchronized void closeTransferNotification(Context context, int notifi_Id) {
        if(mNotificationShowingList.size() == 0 || !mNotificationShowingList.contains(notifi_Id)) {
            return;
        }
		boolean isTop= false;
        // Integer from the list unboxes for the compare, so this is a value test.
        if( mNotificationShowingList.get(0) == notifi_Id ){
            isTop= true;        }
		String channelId= String.valueOf(notifi_Id);
        if(assignIdToQsyncNotificationChannel(notifi_Id)) {
            channelId= String.valueOf(NOTIFI_CHANNEL_ID_QSYNC);
        }
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Service.NOTIFICATION_SERVICE);
        // For a grouped id this cancels the shared slot, which may hold another grouped id's
        // content; the repost below puts one back.
        notificationManager.cancel(Integer.parseInt(channelId));

        // indexOf gives a position, so this calls remove(int) and deletes by index, not by value.
        mNotificationShowingList.remove(mNotificationShowingList.indexOf(notifi_Id));
        mNotificationShowingMap.remove(notifi_Id);
        mNotificationShowingList.trimToSize();

        // Ids that never reached the front have no stored Notification and are skipped, so the
        // repost may come from further down the list.
        if(isTop && mNotificationShowingList.size() > 0){
            for(int chId: mNotificationShowingList){
                Notification notification= mNotificationShowingMap.get(chId);
                if(notification != null){
                    // The repost uses the slot id of the entry being shown.
                    int slotId = assignIdToQsyncNotificationChannel(chId) ? NOTIFI_CHANNEL_ID_QSYNC : chId;
                    notificationManager.notify(slotId, notification);
                    break;
                }
            }
        }
	}

	/**
	 * Cancels only the shared QSync slot and forgets every listed id; notifications posted under
	 * their own ids stay on screen.
	 */
	public synchronized void closeAllTransferNotification(Context context){
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Service.NOTIFICATION_SERVICE);
        notificationManager.cancel(NOTIFI_CHANNEL_ID_QSYNC);
		mNotificationShowingList.clear();
		mNotificationShowingMap.clear();
	}
}
