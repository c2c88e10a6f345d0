/*
 * Shows the photos of a now-playing list one at a time in a zoomable image view, with swipe and
 * button navigation, a timed slideshow, and file actions on the current photo. The shared media
 * player manager holds the position: each move calls its previous or next, then reads the current
 * file and list back into the static currentPhotoItem and photoList. The display methods then load
 * the image through Glide and preload the neighbouring photos. Player and cast events arrive
 * through a status listener and a handler callback, and are turned into main-thread messages that
 * update the buttons, the header and the progress dialog. Most file actions open another screen or
 * start background work, then finish this activity.
 */
package com.zendavel.qsyncpro.mediaplayer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.request.Request;
import com.bumptech.glide.request.target.SizeReadyCallback;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.zendavel.common.imagezoom.ImageViewMatrix;
import com.zendavel.qsyncpro.QsyncApplication;
import com.zendavel.qsyncpro.R;
import com.zendavel.qsyncpro.backgroundtask.BackgroundTaskListActivity;
import com.zendavel.qsyncpro.common.CommonFunctions;
import com.zendavel.qsyncpro.common.CommonResource;
import com.zendavel.qsyncpro.common.SystemConfig;
import com.zendavel.qsyncpro.common.backgroundtask.BackgroundTaskManager;
import com.zendavel.qsyncpro.common.backgroundtask.impl.BackgroundDeleteTask;
import com.zendavel.qsyncpro.common.glide.GlideManager;
import com.zendavel.qsyncpro.common.util.CacheParse;
import com.zendavel.qsyncpro.controller.ListController;
import com.zendavel.qsyncpro.controller.NasDaemonTaskState;
import com.zendavel.qsyncpro.datastruct.FileItem;
import com.zendavel.qsyncpro.jsonTypeRef.qbox_get_sync_log;
import com.zendavel.qsyncpro.mediaplayer.component.MediaPlayerStatusListener;
import com.zendavel.qsyncpro.multimediadevicelist.MultiMediaDeviceActivity;
import com.zendavel.qsyncpro.multizone.MultiZoneManager;
import com.zendavel.qsyncpro.multizone.MultiZoneUtil;
import com.zendavel.qsyncpro.nasfilelist.FileOperateManager;
import com.zendavel.qsyncpro.nasfilelist.FolderSyncManager;
import com.zendavel.qsyncpro.sharelinksetting.ShareLinkSettingExActivity;
import com.zendavel.qsyncpro.transferstatus.SyncFileManager;
import com.zendavel.qsyncpro.transferstatus.SyncProcessHelper;
import com.zendavel.qsyncpro.transferstatus.SyncUtils;
import com.zendavel.qsyncpro.transferstatus.TransferManager;
import com.zendavel.qsyncpro.transferstatus.TransferStatusDefineValue;
import com.zendavel.qsyncpro.transferstatus.TransferTaskParam;
import com.zendavel.qsyncpro.uploadfile.UploadFolderSelectorActivity;
import com.zendavel.qsyncpro.zipsettings.ZipSettingsActivity;
import com.lanmetro.base.ui.widget.dialog.QBU_MessageDialog;
import com.lanmetro.base.wrapper.loginmanager.QBW_SessionManager;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.common.library.boxremoteserver.QCL_BoxServerUtil;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.common.library.util.QCL_ABI_Helper;
import com.lanmetro.common.library.util.QCL_AndroidVersion;
import com.lanmetro.common.library.util.QCL_FirmwareParserUtil;
import com.lanmetro.common.library.util.QCL_HelperUtil;
import com.lanmetro.common.library.util.QCL_NetworkCheck;
import com.lanmetro.common.library.util.QCL_ScreenUtil;
import com.lanmetro.debugtools.DebugLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;

import org.talraren.filemanager.util.MimeTypeParser;
import org.talraren.filemanager.util.MimeTypes;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Implements OnTouchListener so the zoomable image view forwards raw touches to the gesture
 * detector. Fields used here but not declared here come from the class hierarchy, such as
 * mActionBar, mCastManager, mMultiZoneManager, mActivity and SelServer.
 */
public class PhotoPlayerActivity extends Photo360Abstract implements View.OnTouchListener{
    public final static String TAG = "PhotoPlayer - ";
    public final static int THUMBNAIL_SIZE_SMALL = 80;
    public final static int THUMBNAIL_SIZE_MEDIUM = 640;
    /**
     * Selects the swipe axis in onFling. A value of 2 means vertical swipes and any other value
     * means horizontal swipes. It starts at 0 and nothing in this class changes it.
     */
    private int fullPhotoViewMode = 0;
	/**
	 * Holds the most recent instance to run initMainFrameControl, so the static getInstance and
	 * closePlayer can reach it.
	 */
	static PhotoPlayerActivity activityPhoto; 

	private QCL_Session mSession = null;
	private TransferManager mTransferManager = null;
    protected GestureDetector.OnGestureListener mGestureListener;
	/**
	 * Shared static state. photoList and currentPhotoItem can be seeded by setPhotoList, are
	 * replaced from the player manager in initMainFrameControl and on each navigation, and are
	 * reset in onDestroy. currentPhotoBitmap is only read when a bitmap is handed to the
	 * share-link screen.
	 */
	private static volatile FileItem currentPhotoItem;
	private static ArrayList<FileItem> photoList = new ArrayList<FileItem>();
	private static volatile Bitmap currentPhotoBitmap;
	private GestureDetector gestureDetector = null;
	private Animation slideInRight = null;
	private Animation slideInLeft = null;
	/**
	 * Set from the manager on each navigation and consumed once by the display methods to pick the
	 * slide-in animation.
	 */
	private SlideDirection slideDirection = SlideDirection.NONE;
	private View bottomLayout = null;
	private ImageViewMatrix currentImage = null;
	private TextView currentPhotoTitle = null;
	private Drawable pauseBackground = null;
	private Drawable playBackground = null;
	private ImageButton playButton = null;
	private ImageButton previousButton;
	private ImageButton nextButton;
	private RelativeLayout mNoticeTextViewLayout = null;
	private View reloadLayout = null;
	private ImageButton reloadButton = null;
	private int mContentType = 0;

    private TextView mDeviceNameTextView = null;
    private String mRemotedeviceName = "";
    
    private MediaPlayerManager mPlayerManager = null;    
    private Menu mMenu = null;
    /**
     * Delay between slideshow advances in milliseconds. It is SLIDESHOW_TIMER_STREAMING (5000) for
     * local viewing and SLIDESHOW_TIMER_REMOTE (10000) while a cast device is connected or remote
     * media was invoked.
     */
    private int mSlideshowTime = SLIDESHOW_TIMER_STREAMING;
    /**
     * True when the intent carries the dmcviewmode extra. It routes play taps to the manager and
     * keeps the cast route button out of the menu.
     */
    private boolean isDmcViewMode = false;
    private int mFileCount = 0;
    private Menu optionMenu = null;
	private boolean mChromecastConnected = false;
    /**
     * Local slideshow state, kept apart from the manager's player status. While it is PLAYING, the
     * file actions in the options menu are disabled.
     */
    private SystemConfig.PlayerStatus mCurrentPlayerStatus = SystemConfig.PlayerStatus.STOP;
    private final Handler handler = new Handler();
    /**
     * A separate handler owns the slideshow timer, so removeCallbacks(waitResultRunnable) on it
     * cancels only the pending advance and leaves other queued messages alone.
     */
    private Handler handlerDelay = new Handler();
    /**
     * Slideshow tick: advances one photo and reposts itself only while the local status is
     * PLAYING, so pausing only needs the pending callback removed. With the 5000 ms delay,
     * pressing play at t=0 shows new photos at 5 s, 10 s, 15 s and so on.
     */
    private Runnable waitResultRunnable = new Runnable()
    {
    	@Override
        public void run()
        {
    		Activity activity = PhotoPlayerActivity.this;
    		// Stops ticking once the activity is finishing, so no advance touches views that are
    		// being torn down.
    		if (activity == null || activity.isFinishing())
    			return;
    		
    		showNextPhoto();
    		SystemConfig.PlayerStatus status = getCurrentPlayerStatus();
    		if (status.equals(SystemConfig.PlayerStatus.PLAYING))
    			handlerDelay.postDelayed(PhotoPlayerActivity.this.waitResultRunnable, mSlideshowTime);
		}
    };
	private static final int SLIDESHOW_TIMER_REMOTE = 10000;
	private static final int SLIDESHOW_TIMER_STREAMING = 5000;
    
	/**
	 * Message codes for the UI handlers. progressDialogHandler treats 1 (EDITMODE) as show
	 * progress and 2 (SEEKTIMEPROGRESS) as hide progress, which is how the rest of the class uses
	 * them.
	 */
	private static final int UIINFOUPDATE_EDITMODE = 1;
	private static final int UIINFOUPDATE_SEEKTIMEPROGRESS = 2;
	private static final int UIINFOUPDATE_SLIDE_THUMB_GALLERY = 3;
	private static final int UIINFOUPDATE_LIST_ITEM = 4;
	private static final int UIINFOUPDATE_PLAYSTATUS_BUTTON = 5;
	private static final int UIINFOUPDATE_UPDATEHANDLER = 6;
	/**
	 * Fling thresholds in pixels and pixels per second. A swipe must travel more than 100 px along
	 * the active axis, faster than 50 px/s, to change the photo.
	 */
	private static final int FLING_MIN_DISTANCE = 100;
	private static final int FLING_MIN_VELOCITY = 50;
	
    /**
     * Receives results from the MultiZoneManager created in initMainFrameControl. Only
     * UIINFOUPDATE_UPDATEHANDLER is acted on, by rebuilding the menu so the output-device icon
     * follows the new render target.
     */
    private Handler multiZoneResultHandler = new Handler(){
		@Override
		public void handleMessage(Message msg)
		{
            if (Looper.myLooper() == Looper.getMainLooper())
            {
                DebugLog.log("multiZoneResultHandler() msg.what:" + msg.what);
                switch (msg.what)
                {
     	            case UIINFOUPDATE_UPDATEHANDLER:
     	            	updateActionbarIcon();
     	            	break;
     	            default:
     	            	break;
                }
            }
        }
    };

	/**
	 * Opens the output-device dropdown anchored to the tapped view and shifted 30 px left.
	 * onOptionsItemSelected calls it directly with the menu item's view.
	 */
	private View.OnClickListener deviceOutputDeviceOnClickListener = new View.OnClickListener(){
		@Override
		public void onClick(View v)
		{
			mMultiZoneManager.deviceOutputPopupWindowsShowAsDropDown(v, -30, 0);
		}
	};
	
    /**
     * Callback given to the player manager for cast and remote-device events. Each case keeps
     * mChromecastConnected, the slideshow delay, the device-name label and the menu consistent
     * with the current output.
     */
    private Handler handlerCallback = new Handler(){
		public void handleMessage(Message msg)
		{
            if (Looper.myLooper() == Looper.getMainLooper())
            {
                switch (msg.what)
                {
                case 1: // Chromecast remote media invoked
                	// Case 1 shows progress and switches to the remote delay. If a slideshow is
                	// running, it restarts the timer, so a pending 5000 ms tick is replaced by a
                	// 10000 ms one.
                	progressDialogHandler.sendEmptyMessage(UIINFOUPDATE_EDITMODE);
           		 	mSlideshowTime = SLIDESHOW_TIMER_REMOTE;
           		 	if (getCurrentPlayerStatus().equals(SystemConfig.PlayerStatus.PLAYING)){
           			 	handlerDelay.removeCallbacks(waitResultRunnable);
           			 	handlerDelay.postDelayed(waitResultRunnable, mSlideshowTime);
           		 	}
           		 	DebugLog.log("0331 CHROMECAST_REMOTE_MEDIA_INVOKE show");
           		 	if(mPlayerManager != null)
           		 		mPlayerManager.localStreamingPlaybackAndChromecastSwitch(true , 1);
                	showChromecastDeviceName(mChromecastConnected);
                	break;
                	
                case 2: // Chromecast connected
                	// On connect, the pending slideshow tick is cancelled while the local status
                	// stays PLAYING. The output-device menu is disabled while casting.
                	mChromecastConnected = true;
           		 	if (getCurrentPlayerStatus().equals(SystemConfig.PlayerStatus.PLAYING)){
           			 	handlerDelay.removeCallbacks(waitResultRunnable);
           		 	}
           		 	if(mMultiZoneManager != null)
           		 		mMultiZoneManager.setCanShowDeviceOutputMenu(false);
           		 	updateActionbarIcon();
                	break;
                	
                case 3: // Chromecast disconnected
                	// On disconnect, playback returns to local streaming with the 5000 ms delay
                	// and the device menu is allowed again. The next photo is shown at once, which
                	// also refreshes the local image.
                	mChromecastConnected = false;
           		 	mSlideshowTime = SLIDESHOW_TIMER_STREAMING;
           		 	if(mPlayerManager != null)
           		 		mPlayerManager.localStreamingPlaybackAndChromecastSwitch(false , 1);
					if(mMultiZoneManager != null)
						mMultiZoneManager.setCanShowDeviceOutputMenu(true);
					updateActionbarIcon();
                	showChromecastDeviceName(mChromecastConnected);
                	showNextPhoto();
                	break;
                	
                // Cases 8 and 9 show or hide the multizone render device name.
                case 8:
                	showRemoteDeviceName(true);
                	break;
                case 9:
                	showRemoteDeviceName(false);
                	break;
                }            	
            }
		}
	};
	/**
	 * Turns player status codes from onPlayerStatusChanged into UI updates on the main thread. The
	 * inline comments mark 1 playing, 2 paused, 3 stopped, 4 preparing, 5 prepared and 8 title
	 * changed. Codes with no case reset the button through setPlayerCtrlBtnStatus(0).
	 */
	private Handler playbackStatusHandler = new Handler(){
		public void handleMessage(Message msg)
		{
            if (Looper.myLooper() == Looper.getMainLooper())
            {
            	switch(msg.what)
            	{
            	case 4: // preparing
            	case 10:
            		DebugLog.log("0331 PLAYER_STATUS_PREPARING !!!  333  ");
            		progressDialogHandler.sendEmptyMessage(UIINFOUPDATE_EDITMODE);
            		setPlayerCtrlBtnStatus(4);
            		break;
            	case 1: // playing
            		DebugLog.log("0331 PLAYER_STATUS_PLAYING !!!  111  ");
            		progressDialogHandler.sendEmptyMessage(UIINFOUPDATE_SEEKTIMEPROGRESS);
            		setPlayerCtrlBtnStatus(1);
            		break;
            	case 2: // paused
            		setPlayerCtrlBtnStatus(2);
            		break;
            	case 5: // prepared
            		DebugLog.log("0331 PLAYER_STATUS_PREPARED !!!  222  ");
            		progressDialogHandler.sendEmptyMessage(UIINFOUPDATE_SEEKTIMEPROGRESS);
            		setPlayerCtrlBtnStatus(5);
            		break;
            	case 3: // stopped
            		DebugLog.log("0331 PLAYER_STATUS_STOP !!!  444  ");
            		progressDialogHandler.sendEmptyMessage(UIINFOUPDATE_SEEKTIMEPROGRESS);
            		// A stop reported while the local slideshow is PLAYING, with output
            		// OUTPUT_LOCAL or OUTPUT_NAS_CHROMECAST, ends the slideshow. The status
            		// becomes PAUSED, the play icon returns and the pending tick is removed, the
            		// same as a pause tap in PlayCtrlOnClickListener.
            		if (getCurrentPlayerStatus().equals(SystemConfig.PlayerStatus.PLAYING) && 
            				(mPlayerManager.getOutputMode() == MediaPlayerManager.OUTPUT_LOCAL ||
            				mPlayerManager.getOutputMode() == MediaPlayerManager.OUTPUT_NAS_CHROMECAST)){
            			DebugLog.log("SystemConfig -  PlayCtrlOnClickListener play>  pause");
            			setCurrentPlayerStatus(SystemConfig.PlayerStatus.PAUSED);
            			playButton.setImageDrawable(playBackground);
            			handlerDelay.removeCallbacks(waitResultRunnable);
                	}
            		setPlayerCtrlBtnStatus(3);
            		break;
            	case 21:
            		// Reads the manager's own status instead of the message code.
            		setPlayerCtrlBtnStatus(mPlayerManager.getPlayerStatus());
            		break;
            	case 8: // title info changed
            		invalidateOptionsMenu();
            		setHeader();
            		showPhotoInfo();
            		break;
            	case 9:
            		setPlayerCtrlBtnStatus(9);
            		break;
            	case 11: // now playing list ready
            		
            		DebugLog.log("0331 PLAYER_STATUS_NOW_PLAYING_LIST_READY !!!  555  ");
	       			 // The condition reduces to a list that is non-null and non-empty, and then
	       			 // the UI is refreshed only once the player reports ready. A null or empty
	       			 // list always hides progress and refreshes, which lets setFileList show the
	       			 // no-file notice.
	       			 if (mPlayerManager.getNowPlayingList() != null && 
	       			     	!(mPlayerManager.getNowPlayingList() != null && mPlayerManager.getNowPlayingList().size() == 0)){
	              				if(mPlayerManager.isPlayerStatusReady()){
	              					progressDialogHandler.sendEmptyMessage(UIINFOUPDATE_SEEKTIMEPROGRESS);
	              					DebugLog.log("217PLAYER_STATUS_NOW_PLAYING_LIST_READY!!!!  mPlayerManager.isPlayerStatusReady() progressDialogDismiss");
	              					updateListItem();
	              				}
	       			 }
	       			 else{
		         		 progressDialogHandler.sendEmptyMessage(UIINFOUPDATE_SEEKTIMEPROGRESS);
		             	 updateListItem();
	       			 }
	       			 // Refreshes photoList and mFileCount from the manager in both branches.
	       			 doGetOperationTask();
                	 break;
            	case 12:
            		// Case 12 re-syncs the header and the button, and in DMC view mode shows the
            		// remote device name again.
            		setHeader();
	           		setPlayerCtrlBtnStatus(mPlayerManager.getPlayerStatus());
	           		if(isDmcViewMode)
	           			showRemoteDeviceName(true);
                	break;
                case 13:
                	uiInfoUpdataHandler.sendEmptyMessage(UIINFOUPDATE_SEEKTIMEPROGRESS);
                	break;
                default:
                	setPlayerCtrlBtnStatus(0);
                	break;
                }
            }
		}
	};
	
	/**
	 * Main-thread handler for list refreshes and for re-binding this activity to the shared player
	 * manager.
	 */
	private Handler uiInfoUpdataHandler = new Handler(){
		public void handleMessage(Message msg)
		{
            if (Looper.myLooper() == Looper.getMainLooper())
            {
            	switch(msg.what)
            	{
            	case UIINFOUPDATE_LIST_ITEM:
       				updateListItem();
       				break;
            	case UIINFOUPDATE_UPDATEHANDLER:
            	{
             		 		// Re-attaches the status listener and the callback. It then switches
             		 		// output to OUTPUT_CHROMECAST when a cast device is connected,
             		 		// otherwise to OUTPUT_LOCAL, for the photo file type, and finally
             		 		// refreshes the session and context.
             		 		if(mPlayerManager != null){
	       			 	mPlayerManager.setOnPlayerStatusChangeListener(mPhotoPlayerCtrlStatusListener);
	       			 	mPlayerManager.setHandlerCallback(handlerCallback);
	 	        		DebugLog.log("audio player status: " + mPlayerManager.getPlayerStatus());
	                 	int playerOutputMode = MediaPlayerManager.OUTPUT_LOCAL;
	                 	if(mChromecastConnected) playerOutputMode = MediaPlayerManager.OUTPUT_CHROMECAST;
	          		 	mPlayerManager.switchOutputMode(playerOutputMode, null, MediaPlayerManager.FILE_TYPE_PHOTO);
             		 	mPlayerManager.setSession(mSession);
                 	 	mPlayerManager.setContext(PhotoPlayerActivity.this);
	       			 	}
            	}
                	 break;
            }
        }
    }
    };
    
    /**
     * Seeds the static state before the activity starts. The list entries are added into photoList
     * and the item reference is stored as given. initMainFrameControl later overwrites both with
     * the manager's values.
     */
    public static void setPhotoList(ArrayList<FileItem> _photoList, FileItem _currentPhotoItem ){
		photoList.clear();
    	photoList.addAll(_photoList);
    	currentPhotoItem = _currentPhotoItem;  
    }
    
    /**
     * Listener registered with the player manager. Only onPlayerStatusChanged, notifyChange and
     * onProgressBarShow forward anything, and they always do so as handler messages, so the UI
     * work runs on the main looper whichever thread calls.
     */
    private MediaPlayerStatusListener mPhotoPlayerCtrlStatusListener = new MediaPlayerStatusListener()
    {
		@Override
		public void updateButtonStatus() {
		}

		@Override
		public void updatePlayListAndIndex(ArrayList<FileItem> list,
				int curIndex) {
		}

		@Override
		public void updatePlayListStatus() {
		}

		@Override
		public void updateMiniPlayerStatus(int param) {
		}

		@Override
		public void onPlayerStatusChanged(int param) {
			playbackStatusHandler.sendEmptyMessage(param);
		}

		@Override
		public void notifyChange(int param) {
			// Only notification 65536 is handled. It queues a list refresh and, when the
			// now-playing list is ready, takes the same path as status 11.
			if(param == 65536){
				uiInfoUpdataHandler.sendEmptyMessage(UIINFOUPDATE_LIST_ITEM);
				if(mPlayerManager.isNowPlayinglistReady())
					playbackStatusHandler.sendEmptyMessage(11);
				uiInfoUpdataHandler.sendEmptyMessage(UIINFOUPDATE_PLAYSTATUS_BUTTON);
			}
		}
	
		@Override
		public void onProgressBarShow(boolean isShow) {
			DebugLog.log("0331 onProgressBarShow isShow:"+isShow);
			// Maps the manager's progress request to progressDialogHandler: true shows the dialog
			// with code 1 and false hides it with code 2.
			if(isShow){
				progressDialogHandler.sendEmptyMessage(UIINFOUPDATE_EDITMODE);
			} else {
				progressDialogHandler.sendEmptyMessage(UIINFOUPDATE_SEEKTIMEPROGRESS);				
			}
		}

		@Override
		public void updateMediaTitle(String title) {

		}
    };

    /**
     * Glide target that ties a load to the progress dialog. Start shows a cancelable dialog whose
     * cancel aborts the display task, and success, failure or clearing hide it. A cleared load
     * also shows the canceled toast on the UI thread.
     */
    private Target<Drawable> mLoadImageListener = new Target<Drawable>() {		
		@Override
		public void onStart() {
			
		}
		
		@Override
		public void onStop() {
			
		}
		
		@Override
		public void onLoadStarted(Drawable placeholder) {
			showProgressDialogOnCancel(true, false, true, new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					GlideManager.getInstance().cancelDisplayTask(PhotoPlayerActivity.this, mLoadImageListener);
				}
			});			
		}
		
		@Override
		public void onLoadFailed(Drawable errorDrawable) {
			showProgressDialog(false, false, true, null);
		}
		
		@Override
		public void onResourceReady(Drawable arg0, Transition<? super Drawable> arg1) {
			showProgressDialog(false, false, true, null);
		}
		
		@Override
		public void onLoadCleared(Drawable placeholder) {
			showProgressDialog(false, false, true, null);
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					Toast.makeText(PhotoPlayerActivity.this, getString(R.string.str_canceled), Toast.LENGTH_SHORT).show();
				}
			});
		}

		@Override
		public void getSize(SizeReadyCallback cb) {
			
		}

		@Override
		public void removeCallback(SizeReadyCallback cb) {
			
		}

		@Override
		public void setRequest(Request request) {
			
		}

		@Override
		public Request getRequest() {
			return null;
		}
		
		@Override
		public void onDestroy() {
			
		}
    };
    
    /**
     * Back button handler. It routes through onKeyDown with a null event and falls back to
     * finish() if that path throws NullPointerException.
     */
    private View.OnClickListener backEvent = new View.OnClickListener() {
		public void onClick(View v) {
			try{
				onKeyDown(KeyEvent.KEYCODE_BACK, null);
			}catch(NullPointerException e){
				finish();
			}
		}
    };
    private View.OnClickListener previousPhotoClickEvent = new View.OnClickListener() {
		public void onClick(View v) {
			showPreviousPhoto();
    	}
	};
	private View.OnClickListener nextPhotoClickEvent = new View.OnClickListener() {
		public void onClick(View v) {
			showNextPhoto();
	    }
	};
    /**
     * Dialog action menu. It requires a network connection, then picks a variant from the session.
     * For isToGoBox sessions, battery 5 while not charging gets the low-battery menu, and battery
     * 8 or any level while charging gets the full one. Other servers get showActionMenu when
     * validNASFWversion accepts the firmware against 4.0.0, otherwise showOldActionMenu. Any
     * exception finishes the activity.
     */
    private View.OnClickListener actionMenuEvent = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				if(!QCL_NetworkCheck.networkIsAvailable(PhotoPlayerActivity.this)){
		        	Toast.makeText(PhotoPlayerActivity.this, R.string.noNetwork, Toast.LENGTH_LONG).show();
		        	return;
				}
				
				if(mSession != null) {
					boolean is_q_genie = mSession.isToGoBox();
					if(is_q_genie)
					{
						QCL_Server server = mSession.getServer();
						boolean isCharging = server.isCharging();
						int Power = server.getBattery();
						boolean low_battery = (!isCharging && Power <= 7);
						if(low_battery)
							showQgenieLowBatteryActionMenu();
						else
							showQgenieActionMenu();
					}else {
						String firmwareVersion = mSession.getFirmwareVersion();
						String compareVersion = "4.0.0";
						if(QCL_FirmwareParserUtil.validNASFWversion(compareVersion, firmwareVersion)){
							showActionMenu();
						}else{
							showOldActionMenu();
						}
					}
				}
			} catch (Exception e) {
				DebugLog.log(e);
				finish();
			}
		}
	};

    /**
     * Shows (1) or hides (2) the shared progress dialog and ignores other codes. Callers send
     * these as UIINFOUPDATE_EDITMODE and UIINFOUPDATE_SEEKTIMEPROGRESS.
     */
    private Handler progressDialogHandler = new Handler(){
		@Override
		public void handleMessage(Message msg)
		{
            if (Looper.myLooper() == Looper.getMainLooper())
            {
                switch (msg.what)
                {
                case 1:
                	showProgressDialog(true, false, true, null);
                	break;
                case 2:
                	showProgressDialog(false, false, true, null);
                	break;
                default:
                	break;
                }
            }
		}
	};
	
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
    	super.onCreate(savedInstanceState);
    }

	/**
	 * Builds the screen after the base class has set up its frame. The order matters: views and
	 * the gesture detector are bound first, then the player manager is wired, then the cast state
	 * sets the delay. The first photo is shown only after currentPhotoItem and photoList are read
	 * from the manager. Always returns true.
	 */
	@Override
	protected boolean initMainFrameControl(Bundle savedInstanceState) {
		super.initMainFrameControl(savedInstanceState);
		
    	DebugLog.log("onCreate");
		Intent intent = getIntent();
		activityPhoto = this;

		if(intent != null)
        {
        	// The session and the DMC flag come from intent extras. Without an intent they keep
        	// their defaults, null and false.
        	mSession = intent.getParcelableExtra("session");
            this.isDmcViewMode = intent.getBooleanExtra("dmcviewmode", false);
        }

		// A view_photo_rule of 0, the default, displays through showPhotoInfo with
		// preference-sized images. Any other value uses the original-size path.
		SharedPreferences app_preferences = mActivity.getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE);
        int view_photo_rule = app_preferences.getInt("view_photo_rule", 0);
        boolean canShowPhotoInfo = view_photo_rule == 0;
        
		slideInRight = AnimationUtils.loadAnimation(this, R.anim.slide_right_in);
		slideInLeft = AnimationUtils.loadAnimation(this, R.anim.slide_left_in);

		mCastManager = QsyncApplication.getCastManager(this);
        enableSystemBarDimmedMode(true);
        bottomLayout = findViewById(R.id.BottomMenu);
        mGestureListener =  new GestureListener();
        
	    gestureDetector = new GestureDetector(this, mGestureListener,null, true);
	    currentImage = (ImageViewMatrix)findViewById(R.id.CurrentPhoto);
	    // The image fits the screen at scale 1. onFling only navigates at that scale, so zooming
	    // in disables swipe navigation.
	    currentImage.setFitToScreen(true);
	    currentImage.setLongClickable(true);
	    currentImage.setOnTouchListener(this);

	    init360();
	    currentPhotoTitle = (TextView)findViewById(R.id.CurrentPhotoTitle);
	    nextButton = (ImageButton) findViewById(R.id.imageButton_Next);
		previousButton = (ImageButton) findViewById(R.id.imageButton_Previous);
		
		playButton = (ImageButton) findViewById(R.id.imageButton_Play);
        pauseBackground = getResources().getDrawable(R.drawable.hd_btn_player_pause);
        playBackground = getResources().getDrawable(R.drawable.hd_btn_player_play);
        playButton.setImageDrawable(playBackground);
        playButton.setOnClickListener(new PlayCtrlOnClickListener());
		// The local slideshow starts paused, and the play button toggles it.
		this.setCurrentPlayerStatus(SystemConfig.PlayerStatus.PAUSED);		
		
		previousButton.setOnClickListener(previousPhotoClickEvent);
		nextButton.setOnClickListener(nextPhotoClickEvent);		
		mNoticeTextViewLayout = (RelativeLayout)findViewById(R.id.NoSuchTypeFileNoticeLayout);
		
        mDeviceNameTextView = (TextView) findViewById(R.id.textView_remoteDeviceName);

		// Gets the manager keyed "photo"; its current file and now-playing list become this
		// screen's data. The server argument is null when no session came with the intent.
		mPlayerManager = MediaPlayerManager.initialize(this, mSession!=null?mSession.getServer():null, mSession, "photo");
		mPlayerManager.setOnPlayerStatusChangeListener(mPhotoPlayerCtrlStatusListener);
		if (mPlayerManager != null){
            mPlayerManager.setCurrentPlaybackFileType(1); // photo type
            mPlayerManager.setContext(this);
            mPlayerManager.setSession(mSession);
            mPlayerManager.setHandlerCallback(handlerCallback);
		}
        mMultiZoneManager = MultiZoneManager.getInstance(this, multiZoneResultHandler, getServer());
        
        if(mActionBar !=null){
        	mActionBar.setDisplayHomeAsUpEnabled(true);
			mActionBar.setHomeButtonEnabled(true);
			mActionBar.setTitle("");
        }

        resizePlayerControllerContainer(this, getScreenOrientation(this));
        
		// Cast counts as connected only when the session allows the feature and the cast manager
		// reports an application connection. In that case the device label is placed under the
		// bars and the 10000 ms delay is used.
		mChromecastConnected = CommonResource.canEnableChromecastFunction(mSession) && mCastManager.isApplicationConnected();
		if (mChromecastConnected) {
			int length = mCastManager.getConnectDeviceName().length();
			if(length > 0 ){
				mRemotedeviceName = getResources().getString(R.string.remote_device_name, mCastManager.getConnectDeviceName());
				mDeviceNameTextView.setText(mRemotedeviceName);
				updateDeviceNameHeight();
				mDeviceNameTextView.setVisibility(View.VISIBLE);
				mDeviceNameTextView.bringToFront();
			}
			mSlideshowTime = SLIDESHOW_TIMER_REMOTE;	
		}else {
			mSlideshowTime = SLIDESHOW_TIMER_STREAMING;
		}
		// Overwrites anything passed through setPhotoList with the manager's state.
		currentPhotoItem = mPlayerManager.getCurrentPlaybackFile();
		photoList = mPlayerManager.getNowPlayingList();
		
        // With OUTPUT_DLNA or OUTPUT_AIRPLAY the remote renderer shows the photo, so only a
        // progress dialog is raised until playbackStatusHandler hears back.
        if(mPlayerManager.getOutputMode() == MediaPlayerManager.OUTPUT_DLNA || mPlayerManager.getOutputMode() == MediaPlayerManager.OUTPUT_AIRPLAY) {
        	progressDialogHandler.sendEmptyMessage(UIINFOUPDATE_EDITMODE);
        }else{
        	if(canShowPhotoInfo){
        		showPhotoInfo();
        	}else{
        		showOriginalPhotoInfo();
        	}
        }

        mTransferManager = TransferManager.initialize(mActivity, SelServer);
        return true;
	}

	@Override
	protected int getIdMainContentLayout() {
		// Devices that report x86_64 support get the layout without the VR widget.
		if(QCL_ABI_Helper.isSupported("x86_64")){
			return R.layout.hd_photo_player_no_vr;
		}else{
			return R.layout.hd_photo_player;
		}
	}
	
    /**
     * Places the remote device label just under the action bar. Its top margin is the action bar
     * height plus the status bar height, for example 56 + 24 = 80 px.
     */
    public void updateDeviceNameHeight() {
    	int actionBarHeight = QCL_ScreenUtil.getActionBarHeight(this);
    	int statusBarHeight = QCL_ScreenUtil.getStatusBarHeight(this);
    	ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) mDeviceNameTextView.getLayoutParams();
    	params.topMargin = actionBarHeight + statusBarHeight;
    	
    	mDeviceNameTextView.setLayoutParams(params);
    	mDeviceNameTextView.requestLayout();
    }

    public static PhotoPlayerActivity getInstance(){
		return activityPhoto;
	}
	
    /**
     * Finishes the recorded instance if there is one; otherwise does nothing.
     */
    public static void closePlayer(){
    	if(getInstance()!= null){
        	getInstance().finish();
    	}
    }
    
    /**
     * Used only when no cast application is connected, so a label set by showChromecastDeviceName
     * is left alone. The name comes from the multizone output device, or is empty when none is
     * known.
     */
    protected void showRemoteDeviceName(boolean isShow){
    	if(!mCastManager.isApplicationConnected())
			showMultizoneDeviceName(isShow , getString(R.string.remote_device_name, (mMultiZoneManager!=null && mMultiZoneManager.getOutputDeviceInfo()!=null ) ? mMultiZoneManager.getOutputDeviceInfo().getRenderDeviceName():""));
    }
    
    /**
     * Looks the label up again if the field is still null. A null or empty name keeps the previous
     * text and only the visibility changes. The menu is rebuilt afterwards so its icons follow.
     */
    private void showMultizoneDeviceName(boolean isShow , String deviceName){
        if(mDeviceNameTextView == null)
        	mDeviceNameTextView = (TextView) findViewById(R.id.textView_remoteDeviceName);
        
        if(mDeviceNameTextView != null) {
	        if(deviceName != null){
	        	if(!deviceName.equals("")){
	        		mDeviceNameTextView.setText(deviceName);
	            }
	        }
	        if(isShow == true){
				mDeviceNameTextView.setVisibility(View.VISIBLE);
	        }else{
				mDeviceNameTextView.setVisibility(View.GONE);
	        }
	        invalidateOptionsMenu();
	    }
    }

    /**
     * Swaps the output-device menu icon for the given multizone output mode. It does nothing
     * before onPrepareOptionsMenu has stored the menu.
     */
    private void outputModeIconChange(final int playModeOutputMode) {
		if (mMenu != null) {
			MenuItem item = mMenu.findItem(R.id.action_select_output_device);
			if (item != null) {
				MultiZoneUtil.menuItemIconChange(item, playModeOutputMode, true);
			}
		}
	}
    
	/**
	 * Rebuilds the options menu so onPrepareOptionsMenu recomputes visibility and enabled states.
	 */
	private void updateActionbarIcon(){
		if(QCL_AndroidVersion.isHoneycombOrLater())
			invalidateOptionsMenu();
		else
			supportInvalidateOptionsMenu();
    }
	
    /**
     * Uses the connected cast device's name, or a fixed label when that name is empty, in the
     * remote_device_name format. isToggle chooses between visible and gone.
     */
    private void showChromecastDeviceName(boolean isToggle){
    	String deviceName = (mCastManager.getConnectDeviceName().length() > 0 ) ? mCastManager.getConnectDeviceName() : "Chromecast";
		mRemotedeviceName = getResources().getString(R.string.remote_device_name, deviceName);
		mDeviceNameTextView.setText(mRemotedeviceName);
    	if(isToggle == true){   	    		
    		mDeviceNameTextView.setVisibility(View.VISIBLE);
    		mDeviceNameTextView.bringToFront();
        }else{
    		mDeviceNameTextView.setVisibility(View.GONE);
        }
    	invalidateOptionsMenu();
    }
    
    /**
     * Reads the now-playing list from the manager and sets mFileCount to its size, or 0 for a null
     * list. Without a manager, both keep their values.
     */
    private void doGetOperationTask(){
    	if(mPlayerManager != null){
	    	photoList = mPlayerManager.getNowPlayingList();
	    	if(photoList == null){
	    		mFileCount = 0;
	    	}else {
	    		mFileCount = photoList.size();
	    	}
    	}
	}
    
	/**
	 * Refresh path: reloads the list, then passes it through setFileList as a replacement, not an
	 * append.
	 */
	private void updateListItem(){
    	doGetOperationTask();
    	setFileList(photoList, mFileCount, false);
	}
	
    /**
     * With isLoadMore and an existing list, the new items are appended; otherwise fileList
     * replaces photoList. The notice depends on fileList itself: when it is null or empty, the
     * image is hidden and the title becomes N/A.
     */
    private void setFileList(ArrayList<FileItem> fileList, int totalCount, boolean isLoadMore){
    	if (isLoadMore && photoList != null) {
    		photoList.addAll(fileList);
    	} else {
    		photoList = fileList;
    	}

		mFileCount = totalCount;
    	setHeader();

		if (Looper.myLooper() == Looper.getMainLooper())
		{
			int listCount = 0;
			if(photoList != null){
				listCount = photoList.size();
			}

			if(fileList != null && fileList.size() > 0 ){
				initNoFileNoticeView(false);
			}else {
				initNoFileNoticeView(true);
			}
		}
    }
    
	/**
	 * Switches between the no-file notice and the image. The bottom bar stays visible in both
	 * cases.
	 */
	private void initNoFileNoticeView(boolean isShow){
		if(isShow){
			mNoticeTextViewLayout.setVisibility(View.VISIBLE);
			currentImage.setVisibility(View.GONE);	
			setPanoWidgetViewVisibility(View.GONE);	
			bottomLayout.setVisibility(View.VISIBLE);
			currentPhotoTitle.setText("N/A");
		}else{
			mNoticeTextViewLayout.setVisibility(View.GONE);
			currentImage.setVisibility(View.VISIBLE);
			bottomLayout.setVisibility(View.VISIBLE);
		}
    }

	/**
	 * Drives the play button only in OUTPUT_DLNA and OUTPUT_AIRPLAY modes, where the renderer owns
	 * playback. In local mode PlayCtrlOnClickListener controls the button. Preparing (4) disables
	 * the button and also refreshes the header; 9 disables it without changing the icon.
	 */
	private void setPlayerCtrlBtnStatus(int status) {
    	if (mPlayerManager != null && (mPlayerManager!=null && (mPlayerManager.getOutputMode() == MediaPlayerManager.OUTPUT_DLNA || mPlayerManager.getOutputMode() == MediaPlayerManager.OUTPUT_AIRPLAY)) ) {
    		switch(status) {
	    		case 1: // playing
	    		case 5: // prepared
	        		playButton.setEnabled(true);
	        		playButton.setImageDrawable(pauseBackground);
	    			break;
	    		case 2: // paused
	        		playButton.setImageDrawable(playBackground);
	    			break;
	    		case 4: // preparing
	        		playButton.setEnabled(false);
	        		playButton.setImageDrawable(playBackground);
	    			break;
	    		case 0:
	    		case 3: // stopped
	    			playButton.setEnabled(true);
	        		playButton.setImageDrawable(playBackground);
		    		break;
	    		case 9:
	    			playButton.setEnabled(false);
	    			break;
	    		default:
	    			break;
	    		}
    		if (status == 4) {
                 setHeader();
    		}
		 }
    }
	/**
	 * Re-reads the current file from the manager and writes its name and 1-based position. Index 2
	 * of 10 gives 3 / 10, and an item missing from the list gives 0 / 10.
	 */
	private void setHeader() {
		
		if(mPlayerManager!=null)
			currentPhotoItem=mPlayerManager.getCurrentPlaybackFile();
		if(currentPhotoItem != null ){
    		currentPhotoTitle.setText(currentPhotoItem.getName());
    		if(mActionBar != null){
	      		String photoIndex = String.valueOf(photoList.indexOf(currentPhotoItem)+1);
	    		String photoCount = String.valueOf(photoList.size());
	       		mActionBar.setTitle(photoIndex + " / "+ photoCount);
    		}
    	}
    }
	
	private String getPhotoMimeaType(String filePath){

		MimeTypeParser mtp = new MimeTypeParser();

		XmlResourceParser in = getResources().getXml(R.xml.mimetypes);

		MimeTypes mimeTypes = null;

		try {

			mimeTypes = mtp.fromXmlResource(in);

		} catch (XmlPullParserException e) {

			DebugLog.log(e);

		} catch (IOException e) {

			DebugLog.log(e);

		}

		if (mimeTypes != null) {

			return mimeTypes.getMimeType(filePath);

		} else {

			return "image/*";

		}
	}
	/**
	 * Teardown order: stop the panorama widget and the slideshow timer, reset and detach the
	 * shared player, return a remote renderer to OUTPUT_LOCAL, clear cast state and hide progress.
	 * If the audio manager reports file type 3 with status 1, the cast is disconnected and the
	 * photo player leaves cast output. The static photo state is cleared last.
	 */
	@Override
    protected void onDestroy()
    {
    	DebugLog.log("onDestroy");
    	setPanoWidgetViewShutdown();
    	handlerDelay.removeCallbacks(waitResultRunnable);

    	if(mPlayerManager != null){
    		mPlayerManager.reset();
    		mPlayerManager.setHandlerCallback(null);
    	}
    	
    	if (mPlayerManager.getOutputMode() == MediaPlayerManager.OUTPUT_DLNA || mPlayerManager.getOutputMode() == MediaPlayerManager.OUTPUT_AIRPLAY){
        	mPlayerManager.switchOutputMode(MediaPlayerManager.OUTPUT_LOCAL, null, 0);
        }
    	
    	if(mCastManager!= null) {
			mCastManager.clearMediaState();
			mCastManager.cancelRefreshTimer();
		}
    	
    	showProgressDialog(false, false, true, null);
    	mAudioPlayerManager = MediaPlayerManager.getInstance("audio");
		if(mAudioPlayerManager != null&&mAudioPlayerManager.getCurrentPlaybackFileType() == 3 
				&& mAudioPlayerManager.getPlayerStatus() == 1){
			if(mCastManager != null){
				mCastManager.disconnect();
			}
			
	    	if(mPlayerManager != null){
				mPlayerManager.localStreamingPlaybackAndChromecastSwitch(false , 1);
	    	}
		}

		currentPhotoItem = null;
		if(photoList != null)
			photoList.clear();
    	
    	super.onDestroy();
    }
    
    @Override
	protected void onPause(){
    	// Pauses the panorama renderer before the base class pauses; onResume resumes it after the
    	// base class resumes.
    	onPauseRendering();
		super.onPause();
    	DebugLog.log("onPause");
	}
	@Override
	protected void onRestart(){
		super.onRestart();
		DebugLog.log("onRestart");
	}		
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState ){
		super.onRestoreInstanceState(savedInstanceState);
		DebugLog.log("onRestoreInstanceState");
	}

    @Override
	protected void onResume() {
		super.onResume();
		// Rebuilds the menu on resume so visibility reflects the current output and cast state.
		invalidateOptionsMenu();
		onResumeRendering();
        DebugLog.log("onResume");
	}

	@Override
	protected void onStart(){
		super.onStart();
		DebugLog.log("onStart");
	}

    @Override
	protected void onStop() {
		super.onStop();
		DebugLog.log("onStop");
	}

    /**
     * Every touch on the image goes to the gesture detector. Its return value tells the view
     * whether the event was consumed.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
    	return gestureDetector.onTouchEvent(event);
    }
    
    /**
     * Adds tap and fling behaviour; the other overrides defer to the defaults.
     */
    public class GestureListener extends GestureDetector.SimpleOnGestureListener {
    	
		@Override
		public boolean onDoubleTapEvent(MotionEvent e)
		{
			return super.onDoubleTapEvent(e);
		}

		/**
		 * A single tap toggles the chrome. If the bottom bar is visible, the action bar and the
		 * bar are hidden and the screen dims into fullscreen; otherwise both come back.
		 */
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e)
		{
			if(bottomLayout.getVisibility() == View.VISIBLE){
		        if(mActionBar != null){
		        	mActionBar.hide();
		        }
				bottomLayout.setVisibility(View.GONE);
				fullscreenOnSystemBarDimmedMode(true);
			}else{
		        if(mActionBar != null){
		        	mActionBar.show();
		        }
				bottomLayout.setVisibility(View.VISIBLE);
				fullscreenOnSystemBarDimmedMode(false);
			}
			return super.onSingleTapConfirmed(e);
		}

		@Override
		public boolean onDoubleTap(MotionEvent e)
		{
			return super.onDoubleTap(e);
		}

		@Override
		public boolean onDown(MotionEvent event)
		{
			return super.onDown(event);
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
		{
			Log.d("status", "On Fling");
			// Ignores flings while zoomed, so panning a zoomed photo does not change it. Missing
			// start or end events also abort.
			if (currentImage.getScale() != 1)
				return false;
			
			if (e1 == null || e2 == null)
				return false;
			// mode 2 swipes vertically, every other mode horizontally
			if (fullPhotoViewMode != 2) {
				// Swiping left goes forward. A start x of 500 and an end x of 350 is 150 px, above
				// 100, so with speed over 50 the next photo shows; an end x of 650 shows the
				// previous one.
				if (e1.getX() - e2.getX() > FLING_MIN_DISTANCE && Math.abs(velocityX) > FLING_MIN_VELOCITY) {
					showNextPhoto();
				} else if (e2.getX() - e1.getX() > FLING_MIN_DISTANCE && Math.abs(velocityX) > FLING_MIN_VELOCITY) {
					showPreviousPhoto();
				}
			}
			else {
				// In vertical mode, swiping up shows the next photo and swiping down the previous
				// one.
				if ( e1.getY() - e2.getY() > FLING_MIN_DISTANCE && Math.abs(velocityY) > FLING_MIN_VELOCITY ) {
					showNextPhoto();
				}else if (e2.getY() - e1.getY() > FLING_MIN_DISTANCE && Math.abs(velocityY) > FLING_MIN_VELOCITY) {
					showPreviousPhoto();
				}
			}
			return super.onFling(e1, e2, velocityX, velocityY);
		}

		@Override
		public void onLongPress(MotionEvent e)
		{
			super.onLongPress(e);
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
		{
			return super.onScroll(e1, e2, distanceX, distanceY);
		}

		@Override
		public void onShowPress(MotionEvent e)
		{
			super.onShowPress(e);
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e)
		{
			return super.onSingleTapUp(e);
		}

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
    	// Recomputes the controller weights for the new orientation.
    	resizePlayerControllerContainer(PhotoPlayerActivity.this, newConfig.orientation);
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        // Keeps the inflated menu. mMenu is set separately each time the menu is prepared.
        this.optionMenu = menu;
        inflater.inflate(R.menu.activity_photo_player_actions, menu);

        // The cast route button is added only for sessions that allow the feature, outside DMC
        // view mode, and with a cast manager present.
        if (CommonResource.canEnableChromecastFunction(mSession) && !isDmcViewMode && mCastManager != null) 
			mCastManager.addMediaRouterButton(menu, R.id.action_media_route);
        
        return super.onCreateOptionsMenu(menu);
	}
	
	/**
	 * Recomputes the menu on each invalidation. With a remote renderer (OUTPUT_DLNA or
	 * OUTPUT_AIRPLAY), everything except the output-device item is hidden. Otherwise items depend
	 * on the server kind, and file actions are disabled while the local slideshow is PLAYING.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		mMenu = menu;
		// The cast route button shows only for cast-capable sessions, outside DMC view, and when
		// output is not a remote renderer.
		boolean state = CommonResource.canEnableChromecastFunction(mSession) && !isDmcViewMode && !(mPlayerManager.getOutputMode() == MediaPlayerManager.OUTPUT_DLNA || mPlayerManager.getOutputMode() == MediaPlayerManager.OUTPUT_AIRPLAY);
		menu.findItem(R.id.action_media_route).setVisible(state);
		
		boolean isNas3 = false;
		boolean isTogo = false;
		boolean isOldNas = false;
		
		// With a session, exactly one of isTogo, isNas3 and isOldNas becomes true; without one,
		// all stay false and every file action below is hidden. isNas3 needs the firmware accepted
		// against 4.2.0 plus local output and an allowed output menu, or accepted against 4.0.0.
		if(mSession != null){
			if(mSession.isToGoBox())
				isTogo = true;
			else{
				String firmwareVersion = mSession.getFirmwareVersion();
				String compareVersion = "4.0.0";
				String compareVersionForFileStation = "4.2.0";
				
				if(QCL_FirmwareParserUtil.validNASFWversion(compareVersionForFileStation, firmwareVersion) && (mPlayerManager.getOutputMode() == MediaPlayerManager.OUTPUT_LOCAL)&& (mMultiZoneManager.isCanShowDeviceOutputMenu())){
					isNas3 = true;
	        	}else if(QCL_FirmwareParserUtil.validNASFWversion(compareVersion, firmwareVersion)){
	        		isNas3 = true;
	        	}
				else{
					isOldNas = true;
				}
			}
		}
		
        // Any state other than PLAYING, STOP included, counts as not playing.
        boolean isStatusNotPlaying = getCurrentPlayerStatus().equals(SystemConfig.PlayerStatus.PLAYING) ? false:true;
	    for (int i = 0; i < menu.size(); i++) {
	        menu.getItem(i);
	        if(mPlayerManager.getOutputMode() == MediaPlayerManager.OUTPUT_DLNA || mPlayerManager.getOutputMode() == MediaPlayerManager.OUTPUT_AIRPLAY) {
	        	menu.getItem(i).setVisible(menu.getItem(i).getItemId() == R.id.action_select_output_device);
	        }else{
		        switch (menu.getItem(i).getItemId()) {
		        case R.id.action_copy :
		        case R.id.action_move :
		        case R.id.action_delete :
		        case R.id.action_rename:
		        	menu.getItem(i).setVisible( (isTogo || isNas3 || isOldNas));
		        	menu.getItem(i).setEnabled((isStatusNotPlaying));
		        	break;
		        case R.id.action_share_link :
		        	// Share link is never offered for isToGoBox sessions, and compress only for
		        	// isNas3.
		        	menu.getItem(i).setVisible( (isNas3 || isOldNas));
		        	menu.getItem(i).setEnabled((isStatusNotPlaying));
	        		break;
		        case R.id.action_share_now:
		        	menu.getItem(i).setVisible( (isTogo || isNas3 || isOldNas));
            		menu.getItem(i).setEnabled((isStatusNotPlaying));
		        	break;
		        case R.id.action_compress:
		        	menu.getItem(i).setVisible( (isNas3));
		        	menu.getItem(i).setEnabled((isStatusNotPlaying));
		        	break;
			    // These two route items are always hidden here; the dialog action menus offer them
			    // instead.
			    case R.id.action_from_nas_to_airplay: 
			    	menu.getItem(i).setVisible(false);
            		menu.getItem(i).setEnabled((isStatusNotPlaying));
			    	break; 
			    case R.id.action_from_nas_to_dlna: 
			    	menu.getItem(i).setVisible(false);
            		menu.getItem(i).setEnabled((isStatusNotPlaying));
		    		break;
		    	}
	        }
	    }
	    
		//set DMC device
		boolean canShowDeviceOutput_Menu = mMultiZoneManager.isCanShowDeviceOutputMenu() && mSession != null && !QCL_BoxServerUtil.isTASDevice();
		// The output-device item appears only with a session, when the multizone manager allows
		// it, and on non-TAS devices. Its icon tracks the render output mode, and it is disabled
		// during a slideshow.
		if(canShowDeviceOutput_Menu) {
			int multizoneOutputMode = mMultiZoneManager.getRenderDeviceOutputMode();
			outputModeIconChange(multizoneOutputMode);
	        if(menu.findItem(R.id.action_select_output_device)!=null)
	        	menu.findItem(R.id.action_select_output_device).setEnabled(isStatusNotPlaying);
		}else{
            if(menu.findItem(R.id.action_select_output_device)!=null)
            	menu.findItem(R.id.action_select_output_device).setVisible(false);
		}

		//Streaming To
		menu.findItem(R.id.action_streamingto).setVisible(false);//hide menu item
		
		// Passes the same state to the base class so it can adjust the items it manages.
		super.onPrepareOptionsMenu(menu, isDmcViewMode, mPlayerManager, isStatusNotPlaying, currentPhotoItem,mSession);
		return super.onPrepareOptionsMenu(menu);
	}
    
	/**
	 * The two route items and move fall through to the final return true. Move, like copy,
	 * finishes this screen.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.action_share_now:
			actionMenuShareNow();
			return true;
		case R.id.action_share_link:
			actionMenuSharelink();
			return true;
		case R.id.action_from_nas_to_airplay:
		case R.id.action_from_nas_to_dlna:
			break;
		case R.id.action_streamingto:
			actionMenuStreamingTo() ;
			return true;
		case R.id.action_select_output_device:
    		deviceOutputDeviceOnClickListener.onClick(findViewById(R.id.action_select_output_device));
			return true;		
		case R.id.action_copy:
			actionMenuCopy();
			return true;
		case R.id.action_move:
			actionMenuMove();
			break;
		case R.id.action_compress:
			actionMenuCompress();
			return true;
		case R.id.action_rename:
			actionMenuRename();
			return true;			
		case R.id.action_delete:
			actionMenuDelete();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	/**
	 * Sizes the controller container as a share of the bar using weights. Portrait uses weight 2
	 * of sum 4 (half) and landscape 1 of 3 (a third); any other orientation, such as square, keeps
	 * 2 of 4. Margins are then adjusted for the navigation bar.
	 */
	public static void resizePlayerControllerContainer(Activity activity , int orientation) {
		float layoutWeightSum = 4.0f;
        LinearLayout playerContoller = (LinearLayout) activity.findViewById(R.id.PlayerControllerBar);
        LinearLayout.LayoutParams lp;
        ViewGroup playerControllerContainer = (ViewGroup) activity.findViewById(R.id.PlayerControllerContainer);
		float layoutWeight = 2.0f;
        switch (orientation) {
        case Configuration.ORIENTATION_PORTRAIT:
        	layoutWeightSum = 4.0f;
        	layoutWeight = 2.0f;
            break;
  
        case Configuration.ORIENTATION_LANDSCAPE:
        	layoutWeightSum = 3.0f;
        	layoutWeight = 1.0f;
            break;

        default:
            break;
        }
        
        if (playerContoller != null) {
        	playerContoller.setWeightSum(layoutWeightSum);
        }
        
        if(playerControllerContainer != null){
            lp = new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT, layoutWeight);
            
            playerControllerContainer.setLayoutParams(lp);        	
        }
        
        QCL_ScreenUtil.changeMarginRightBottomForNavigationBar(activity, playerControllerContainer);
	}

    /**
     * Derives orientation from the display size. Equal width and height gives ORIENTATION_SQUARE,
     * narrower than tall gives portrait, and anything else landscape; for example, 1080x1920 gives
     * portrait.
     */
    public static int getScreenOrientation(Activity activity) {
    	Display getOrient = activity.getWindowManager().getDefaultDisplay();
    	
        // WARNING - this will only work if the orientation is currently locked to a specific
        // orientation, otherwise it only tells you how the screen is currently rotated.
    	int orientation = 0;
        if(getOrient.getWidth()==getOrient.getHeight()){
        	orientation = Configuration.ORIENTATION_SQUARE;
        } else{ 
        	if(getOrient.getWidth() < getOrient.getHeight()){
        		orientation = Configuration.ORIENTATION_PORTRAIT;
        	}else { 
        		orientation = Configuration.ORIENTATION_LANDSCAPE;
        	}
        }
        return orientation;
    }
	
	/**
	 * Enables previous when the current index is above 0, and next when another item follows.
	 * Index 0 of 3 disables previous and index 2 of 3 disables next. An item not in the list
	 * (index -1) disables previous and enables next if the list is non-empty.
	 */
	private void setChangePhotoButtons(){
		int currentPhotoIndex = photoList.indexOf(currentPhotoItem);
		int previousPhotoIndex = currentPhotoIndex - 1;
		if(previousPhotoIndex < 0){
			previousButton.setEnabled(false);
			previousButton.setFocusable(false);
		}else{
			previousButton.setEnabled(true);
			previousButton.setFocusable(true);
		}
		
		DebugLog.log("photoList.size(): " + photoList.size() + ", currentPhotoIndex: " + currentPhotoIndex);
		if(currentPhotoIndex + 1 >= photoList.size()){
			nextButton.setEnabled(false);
			nextButton.setFocusable(false);

		}else{
			nextButton.setEnabled(true);
			nextButton.setFocusable(true);
		}
	}
	
    /**
     * Loads the preference-sized URL through Glide into the image view, sets SSL certification for
     * the item's server, and passes the same URL to the base class. The URL is always built from
     * currentPhotoItem; fileItem supplies only the server id.
     */
    private void displayImage(QCL_Session session, FileItem fileItem) {
    	String imageUrl = mPlayerManager.generateThumbUrlByPreference(mSession, currentPhotoItem);
		GlideManager.getInstance().getGlideInstance(mActivity)
        .load(imageUrl)
        .into(currentImage);
		GlideManager.getInstance().setSSLCertification(QsyncApplication.mAppContext, fileItem.getServerUniqueId());
    	super.displayImage(session, fileItem, imageUrl);
    }
    
    /**
     * Same as displayImage, but with the original-size download URL.
     */
    private void displayOriginalSizeImage(QCL_Session session, FileItem fileItem){
    	String imageUrl = mPlayerManager.generateOriginalSizeDownloadUrl(mSession, currentPhotoItem);
    	String uri = CommonResource.getImageLoaderCacheName(fileItem)+"ori";

		GlideManager.getInstance().getGlideInstance(mActivity).load(imageUrl).into(currentImage);
		GlideManager.getInstance().setSSLCertification(QsyncApplication.mAppContext,fileItem.getServerUniqueId());
    	super.displayOriginalSizeImage(session, fileItem, imageUrl);
    }
    
    /**
     * Preloads into Glide's cache without showing anything, so a neighbour can display sooner.
     * Unlike displayImage, it builds the URL from the item passed in.
     */
    private void downloadImage(QCL_Session session, FileItem fileItem){
    	String imageUrl = mPlayerManager.generateDownloadUrlByPreference(session, fileItem);
		GlideManager.getInstance().getGlideInstance(mActivity).load(imageUrl).preload();
		GlideManager.getInstance().setSSLCertification(QsyncApplication.mAppContext, fileItem.getServerUniqueId());
    }

    private void downloadOriginalSizeImage(QCL_Session session, FileItem fileItem){
    	String imageUrl = mPlayerManager.generateOriginalSizeDownloadUrl(session, fileItem);
    	String uri = CommonResource.getImageLoaderCacheName(fileItem)+"ori";

		GlideManager.getInstance().getGlideInstance(mActivity).load(imageUrl).preload();
		GlideManager.getInstance().setSSLCertification(QsyncApplication.mAppContext,fileItem.getServerUniqueId());
    }
    
    /**
     * Shows currentPhotoItem: turns off 360 mode, sets the title and position, starts the 360
     * check, displays the image, prefetches neighbours, animates and updates the buttons. Without
     * a current item it does nothing.
     */
    private void showPhotoInfo() {

    	if(currentPhotoItem == null) {
			return;
    	}
    	enable360(false);
    	
    	currentPhotoTitle.setText(currentPhotoItem.getName());
       	if(mActionBar != null){
       		String photoIndex = String.valueOf(photoList.indexOf(currentPhotoItem)+1);
    		String photoCount = String.valueOf(photoList.size());
       		mActionBar.setTitle(photoIndex + " / "+ photoCount);
       	}
		start360Process(currentPhotoItem, mSession);
		displayImage(mSession, currentPhotoItem);

		// Prefetches the previous photo, the one after next, and the next one. At index 2 of 5
		// that is indices 1, 4 and 3; at the last index, only the previous photo.
		FileItem _currentPhotoItem = currentPhotoItem;
		int previousPhotoIndex = photoList.indexOf(_currentPhotoItem) -1;
		int nextPhotoIndex = photoList.indexOf(_currentPhotoItem) +1;
		// Previous photo
		if (previousPhotoIndex >= 0) {
			downloadImage(mSession, photoList.get(previousPhotoIndex));
		}
		// Photo after the next one
		if (nextPhotoIndex + 1 < photoList.size()) {
			downloadImage(mSession, photoList.get(nextPhotoIndex + 1));
		}
		// Next photo
		if (nextPhotoIndex < photoList.size()) {
			downloadImage(mSession, photoList.get(nextPhotoIndex));
		}

		// The slide animation runs only when the panorama widget is enabled and a direction was
		// set. The direction is always reset, so a later refresh does not animate again.
		if (isPanoWidgetViewEnable() && slideDirection != SlideDirection.NONE)
			switch (slideDirection) {
			case LEFT:
				currentImage.startAnimation(slideInLeft);
				break;
			case RIGHT:
				currentImage.startAnimation(slideInRight);
				break;
			}
		slideDirection = SlideDirection.NONE;
		
       	setChangePhotoButtons();
    }
    
    /**
     * Original-size counterpart of showPhotoInfo with the same prefetch pattern. It does not turn
     * off 360 mode or update the action bar title.
     */
    private void showOriginalPhotoInfo(){
    	
    	if(currentPhotoItem == null)
    		return;
    	currentPhotoTitle.setText(currentPhotoItem.getName());
		start360Process(currentPhotoItem, mSession);
       	displayOriginalSizeImage(mSession, currentPhotoItem);
		FileItem _currentPhotoItem = currentPhotoItem;
		int previousPhotoIndex = photoList.indexOf(_currentPhotoItem) -1;
		int nextPhotoIndex = photoList.indexOf(_currentPhotoItem) +1;
		// Previous photo
		if (previousPhotoIndex >= 0) {
			downloadOriginalSizeImage(mSession, photoList.get(previousPhotoIndex));
		}
		
		if (nextPhotoIndex + 1 < photoList.size()) {
			downloadOriginalSizeImage(mSession, photoList.get(nextPhotoIndex + 1));
		}
		
		if (nextPhotoIndex < photoList.size()) {
			downloadOriginalSizeImage(mSession, photoList.get(nextPhotoIndex));
		}
         
		if (isPanoWidgetViewEnable() && slideDirection != SlideDirection.NONE)
			switch (slideDirection) {
			case LEFT:
				currentImage.startAnimation(slideInLeft);
				break;
			case RIGHT:
				currentImage.startAnimation(slideInRight);
				break;
			}
		slideDirection = SlideDirection.NONE;
		
       	setChangePhotoButtons();
    }
    
    
    private void actionMenuDownload(){
    }
    
    /**
     * Copies the list into MultiMediaDeviceActivity with the device type string in the bundle,
     * passes the server, then finishes. actionMenuDLNA does the same with the other type.
     */
    private void actionMenuAirplay(){
    	ArrayList<FileItem> fileList = new ArrayList<FileItem>();
    	fileList.addAll(photoList);
    	
		Intent intent = new Intent(PhotoPlayerActivity.this, MultiMediaDeviceActivity.class); 	
		
		Bundle bundle = new Bundle();
		bundle.putString("MultiMediaDeviceType", "Airplay");
		intent.putExtras(bundle);
		intent.putExtra("server", SelServer);
		MultiMediaDeviceActivity.setFileList(fileList);
		
		startActivity(intent);
		finish();
    }
    
    private void actionMenuDLNA(){
    	ArrayList<FileItem> fileList = new ArrayList<FileItem>();
    	fileList.addAll(photoList);
    	
		Intent intent = new Intent(PhotoPlayerActivity.this, MultiMediaDeviceActivity.class); 	
		Bundle bundle = new Bundle();
		bundle.putString("MultiMediaDeviceType", "DLNA");
		intent.putExtras(bundle);
		intent.putExtra("server", SelServer);
		MultiMediaDeviceActivity.setFileList(fileList);
		
		startActivity(intent);
		finish();
    }
    
	/**
	 * Opens share-link settings for admins, or when validNASFWversion accepts the firmware against
	 * 4.1.0. The folder is the item's search path when it is non-empty, otherwise the current
	 * folder. Other users get the only_admin toast.
	 */
	private void actionMenuSharelink(){
		if(mSession != null && (mSession.isAdmin() || QCL_FirmwareParserUtil.validNASFWversion("4.1.0",mSession.getFirmwareVersion()))){
			String selectFolderPath = CommonResource.getCurrentFolderPath();
			if((currentPhotoItem.getSearchPath() != null) && (!currentPhotoItem.getSearchPath().isEmpty())){
				selectFolderPath = currentPhotoItem.getSearchPath();
			}
			Intent intent = ShareLinkSettingExActivity.createIntent(this, SelServer, selectFolderPath, currentPhotoItem);

			ShareLinkSettingExActivity.setFileImageBitmap(currentPhotoBitmap);
			startActivity(intent);
			finish();
		}else{
			Toast.makeText(this, R.string.only_admin, Toast.LENGTH_LONG).show();
		}
	}

    /**
     * Prefers the external cache directory and falls back to the internal one when the external
     * one is null or does not exist.
     */
    public File getAvailableCacheDir(){
        File cacheDir;
        
        cacheDir = getExternalCacheDir();
        if(cacheDir == null || !cacheDir.exists())
        	cacheDir = getCacheDir();
        
    	return cacheDir;
    }
    
	/**
	 * Copies in 1024-byte chunks until read returns no more bytes, then closes both streams.
	 */
	private static void copyFileUsingFileStreams(File source, File dest)
			throws IOException {
		InputStream input = null;
		OutputStream output = null;
		try {
			input = new FileInputStream(source);
			output = new FileOutputStream(dest);
			byte[] buf = new byte[1024];
			int bytesRead;
			while ((bytesRead = input.read(buf)) > 0) {
				output.write(buf, 0, bytesRead);
			}
		} finally {
			input.close();
			output.close();
		}
	}
    /**
     * Action dialog for isToGoBox sessions. The clicked position indexes the list built above, so
     * the switch cases follow the same order. Rename, move and delete are added only for admins,
     * so positions 3 to 5 exist only for them.
     */
    private void showQgenieActionMenu(){
		try {
			ArrayList<String> list = new ArrayList<String>();
			
			list.add(getResources().getString(R.string.download));
			list.add(getResources().getString(R.string.str_share_now));
			list.add(getResources().getString(R.string.copy));
	        if(mSession != null && mSession.isAdmin()){			
				list.add(getResources().getString(R.string.rename));
				list.add(getResources().getString(R.string.move));
				list.add(getResources().getString(R.string.delete));
	        }

			ArrayAdapter<String> adapter = new ArrayAdapter<String>(PhotoPlayerActivity.this, android.R.layout.select_dialog_item);
			for (int i = 0; i < list.size(); i++) {
				adapter.add(list.get(i));
			}
		
			AlertDialog.Builder builder = new AlertDialog.Builder(PhotoPlayerActivity.this);
			builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case 0:
						// Download runs only when checkFile returns false for the current item.
						if(!CommonResource.checkFile(PhotoPlayerActivity.this, currentPhotoItem))
							actionMenuDownload();
						break;
					case 1:
						actionMenuShareNow();
						break;
					case 2:
						actionMenuCopy();
						break;
					case 3:
						actionMenuRename();
						break;
					case 4:
						actionMenuMove();
						break;
					case 5:
						actionMenuDelete();
						break;
					}
					dialog.dismiss();
				}
			});
	
			AlertDialog alert = builder.create();
			alert.show();
		} catch (Throwable e) {
			DebugLog.log(e);
		}
    }
    
    /**
     * Reduced dialog for low battery: download, share now and, for admins, rename at position 2.
     */
    private void showQgenieLowBatteryActionMenu(){
		try {
			ArrayList<String> list = new ArrayList<String>();
			
			list.add(getResources().getString(R.string.download));
			list.add(getResources().getString(R.string.str_share_now));
	        if(mSession != null && mSession.isAdmin()){			
				list.add(getResources().getString(R.string.rename));
	        }

			ArrayAdapter<String> adapter = new ArrayAdapter<String>(PhotoPlayerActivity.this, android.R.layout.select_dialog_item);
			for (int i = 0; i < list.size(); i++) {
				adapter.add(list.get(i));
			}
		
			AlertDialog.Builder builder = new AlertDialog.Builder(PhotoPlayerActivity.this);
			builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
					switch (which) {
					case 0:
						if(!CommonResource.checkFile(PhotoPlayerActivity.this, currentPhotoItem))
							actionMenuDownload();
						break;
					case 1:
						actionMenuShareNow();
						break;
					case 2:
						actionMenuRename();
						break;
					case 3:
						actionMenuRename();
						break;
					}
					dialog.dismiss();
				}
			});
	
			AlertDialog alert = builder.create();
			alert.show();
		} catch (Throwable e) {
			DebugLog.log(e);
		}
    }
    
	/**
	 * Full dialog for firmware accepted against 4.0.0. The ten labels and the ten switch cases
	 * share the same order.
	 */
	private void showActionMenu(){
		try {
			ArrayList<String> list = new ArrayList<String>();
			
			list.add(getResources().getString(R.string.download));
			list.add(getResources().getString(R.string.str_from_nas_to_airplay));
			list.add(getResources().getString(R.string.str_from_nas_to_dlna));
			list.add(getResources().getString(R.string.share_link_title));
			list.add(getResources().getString(R.string.str_share_now));
			list.add(getResources().getString(R.string.str_compress));
			list.add(getResources().getString(R.string.rename));
			list.add(getResources().getString(R.string.copy));
			list.add(getResources().getString(R.string.move));
			list.add(getResources().getString(R.string.delete));
	
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(PhotoPlayerActivity.this, android.R.layout.select_dialog_item);
			for (int i = 0; i < list.size(); i++) {
				adapter.add(list.get(i));
			}
		
			AlertDialog.Builder builder = new AlertDialog.Builder(PhotoPlayerActivity.this);
			builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case 0:
						if(!CommonResource.checkFile(PhotoPlayerActivity.this, currentPhotoItem))
							actionMenuDownload();
						break;
					case 1:
						actionMenuAirplay();
						break;
					case 2:
						actionMenuDLNA();
						break;
					case 3:
						actionMenuSharelink();
						break;
					case 4:
						actionMenuShareNow();
						break;
					case 5:
						actionMenuCompress();
						break;
					case 6:
						actionMenuRename();
						break;
					case 7:
						actionMenuCopy();
						break;
					case 8:
						actionMenuMove();
						break;
					case 9:
						actionMenuDelete();
						break;
					}
					dialog.dismiss();
				}
			});
	
			AlertDialog alert = builder.create();
			alert.show();
		} catch (Throwable e) {
			DebugLog.log(e);
		}
	}
	
	/**
	 * Dialog for older firmware. It is like showActionMenu without compress, so every later
	 * position is one lower.
	 */
	private void showOldActionMenu(){
		try {
			ArrayList<String> list = new ArrayList<String>();
			
			list.add(getResources().getString(R.string.download));
			list.add(getResources().getString(R.string.str_from_nas_to_airplay));
			list.add(getResources().getString(R.string.str_from_nas_to_dlna));		
			list.add(getResources().getString(R.string.share_link_title));
			list.add(getResources().getString(R.string.str_share_now));
			list.add(getResources().getString(R.string.rename));
			list.add(getResources().getString(R.string.copy));
			list.add(getResources().getString(R.string.move));
			list.add(getResources().getString(R.string.delete));
	
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(PhotoPlayerActivity.this, android.R.layout.select_dialog_item);
			for (int i = 0; i < list.size(); i++) {
				adapter.add(list.get(i));
			}
		
			AlertDialog.Builder builder = new AlertDialog.Builder(PhotoPlayerActivity.this);
			builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case 0:
						if(!CommonResource.checkFile(PhotoPlayerActivity.this, currentPhotoItem))
							actionMenuDownload();
						break;
					case 1:
						actionMenuAirplay();
						break;
					case 2:
						actionMenuDLNA();
						break;
					case 3:
						actionMenuSharelink();
						break;
					case 4:
						actionMenuShareNow();
						break;
					case 5:
						actionMenuRename();
						break;
					case 6:
						actionMenuCopy();
						break;
					case 7:
						actionMenuMove();
						break;
					case 8:
						actionMenuDelete();
						break;
					}
					dialog.dismiss();
				}
			});
	
			AlertDialog alert = builder.create();
			alert.show();
			
		} catch (Throwable e) {
			DebugLog.log(e);
		}
	}
	
	/**
	 * Moves back through the manager, then reads its current file and list, since the manager
	 * holds the position. Sessions without thumbnail support display through the original-size
	 * path.
	 */
	private void showPreviousPhoto(){
		if(mPlayerManager == null){
			return;
		}

		mPlayerManager.previous();
		currentPhotoItem = mPlayerManager.getCurrentPlaybackFile();
		photoList = mPlayerManager.getNowPlayingList();
		slideDirection = getSlideDirection();
		if(!CommonResource.isSupportQgenieThumbnail(mSession)){		//support thumbnail or not
			showOriginalPhotoInfo();
		}else{
			showPhotoInfo();
		}
	}
	
	/**
	 * Forward counterpart. It is also called by each slideshow tick and on cast disconnect.
	 */
	private void showNextPhoto(){
		if(mPlayerManager == null){
			return;
		}

		mPlayerManager.next();
		currentPhotoItem = mPlayerManager.getCurrentPlaybackFile();
		photoList = mPlayerManager.getNowPlayingList();
		slideDirection = getSlideDirection();
		if(!CommonResource.isSupportQgenieThumbnail(mSession)){			//support thumbnail or not
			showOriginalPhotoInfo();
		}else{
			showPhotoInfo();
		}
	}

	/**
	 * Maps the manager's slide direction: 1 to LEFT, 2 to RIGHT, anything else to NONE.
	 */
	private SlideDirection getSlideDirection() {
		int swipeMode = mPlayerManager.getSlideDirection();
		if (swipeMode == 1)
			return SlideDirection.LEFT;
		else if (swipeMode == 2)
			return SlideDirection.RIGHT;
		else
			return SlideDirection.NONE;
	}

	/**
	 * Acquires a session for SelServer and runs the remote share on a new thread, off the UI
	 * thread. currentPhotoItem is read when the thread runs, not when the tap happens.
	 */
	private void actionMenuShareNow(){		
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				
				QBW_CommandResultController cmdCtrl = new QBW_CommandResultController();
				QCL_Session remoteSession = QBW_SessionManager.acquireSingletonObject().acquireSession(SelServer, true, cmdCtrl);
				FileOperateManager.getInstance(mActivity).RemoteShareNow(mActivity, currentPhotoItem.getPath(), currentPhotoItem, remoteSession);
			}
		}).start();
		
	}
	/**
	 * Opens the folder selector with function 1, the file name and the current folder path, then
	 * finishes. actionMenuMove uses function 2 and the item's target path.
	 */
	private void actionMenuCopy(){
		Intent intent = new Intent();
		intent.setClass(PhotoPlayerActivity.this, UploadFolderSelectorActivity.class);
		intent.putExtra("server", SelServer);
		intent.putExtra("function", 1)
			  .putExtra("filename", currentPhotoItem.getName())
			  .putExtra("filepath", CommonResource.getCurrentFolderPath());
		startActivity(intent);
		finish();
	}
	
	/**
	 * Renames one file on the server off the UI thread, then keeps the local sync records in step.
	 * Any null argument ends the thread without sending a request.
	 */
	private class RenameThread extends Thread{
		private QCL_Session session;
		private String renameDir = null;
		private String renameOldFile = null;
		private String renameNewFile = null;
		
		public RenameThread(QCL_Session session, String renameDir, String renameOldFile, String renameNewFile)
		{
			this.session = session;
			this.renameDir = renameDir;
			this.renameOldFile = renameOldFile;
			this.renameNewFile = renameNewFile;
		}
		@Override
		public void run()
		{
			super.run();

			QCL_Server server = session.getServer();
			if(renameDir == null || renameOldFile == null || renameNewFile == null)
			{
				//Invalid Parameter
				return;
			}

			final String oldPath = SyncUtils.formatPath(renameDir, renameOldFile);
			final String newPath = SyncUtils.formatPath(renameDir, renameNewFile);
			// Chooses which local record to update. Inside a remote folder-sync directory, an
			// event log entry is written; otherwise the offline file entry is renamed.
			boolean doHandleLocalFileOperation = SyncFileManager.getInstance(mActivity).shouldHandleLocalEventToRemoteFolderSyncDirectory(server, renameDir);
			int result = ListController.rename(session, renameDir, renameOldFile, renameNewFile, null);

			// Only result 1 counts as success. Any other result shows the failure toast on the UI
			// thread if the activity is not destroyed.
			if (result == 1)
			{
				if(doHandleLocalFileOperation){
					qbox_get_sync_log.Data item = new qbox_get_sync_log.Data(false /*folder status*/
														, 11 /*Action*/
														, oldPath /*oldpath*/
														, newPath /*newpath*/
														, "" /*attr*/
														, TransferTaskParam.SyncType.FOLDER_SYNC);
					item.setRemoteLogId();
                    FolderSyncManager.getInstance(mActivity).insertEventLogToDb("PhotoPlayer.RenameThread" ,  item,server.getUniqueID());
				}else{
					//rename information
					SyncFileManager.getInstance(mActivity).renameOfflineFile(renameDir,renameOldFile,renameNewFile,server);
				}
			}

			if (result != 1){
				mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if(null!= mActivity && !mActivity.isDestroyed())
							Toast.makeText(mActivity, getString(R.string.qcl_fail_to_rename), Toast.LENGTH_LONG).show();
					}
				});
            }
		}

	}
	
	/**
	 * Edits the name in a dialog prefilled with the current name. An invalid name only shows a
	 * warning. A valid one starts RenameThread, deletes the cached listing of the current folder
	 * (its path URL-encoded as UTF-8 under the cache dir) and finishes without waiting for the
	 * result.
	 */
	private void actionMenuRename() {
		AlertDialog.Builder builder = new AlertDialog.Builder(PhotoPlayerActivity.this);
		final EditText et = new EditText(PhotoPlayerActivity.this);
		et.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		et.setSingleLine();
		et.setText(currentPhotoItem.getName());
		
		builder.setTitle(R.string.rename).setView(et)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int whichButton) {
	            	
	            	String str = et.getText().toString();
	            	if(!CommonFunctions.validateFileName(str))
	            	{
	            		QBU_MessageDialog.show(PhotoPlayerActivity.this, R.string.warning, R.string.str_folder_name_is_empty);
           			return;
	            	}
	            	
	                try {
                        new RenameThread(mSession, CommonResource.getCurrentFolderPath(), currentPhotoItem.getName(), et.getText().toString()).start();
	                    CacheParse.deleteCache(getCacheDir() + "/" + URLEncoder.encode(CommonResource.getCurrentFolderPath(), "UTF-8"));
	                    finish();
                    } catch (UnsupportedEncodingException e) {
                    	DebugLog.log(e);
                    }

	            }
	        }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
	        	public void onClick(DialogInterface dialog, int whichButton) {
	
	        	}
	        });
		final AlertDialog renameDialog = builder.create();
		
		// Forces the soft keyboard open once the field has focus.
		et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
		    public void onFocusChange(View v, boolean hasFocus) {
		        if (hasFocus) {
		        	renameDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		        }
		    }
		});
		
		renameDialog.show();
	}
	
	private void actionMenuMove(){
		Intent intent = new Intent();
		intent.setClass(PhotoPlayerActivity.this, UploadFolderSelectorActivity.class);
		intent.putExtra("server", SelServer);
		intent.putExtra("function", 2)
			  .putExtra("filename", currentPhotoItem.getName())
			  .putExtra("filepath", currentPhotoItem.getTargetPath());
		startActivity(intent);
		finish();
	}
	/**
	 * Opens the DMC device list at the current photo's position. The position is 0 when the list
	 * is empty or no photo is current.
	 */
	private void actionMenuStreamingTo() {	
		int position = 0;
		if(photoList != null && photoList.size() > 0 && currentPhotoItem!=null){			
			position = photoList.indexOf(currentPhotoItem);
		}

		MultiZoneUtil.showDMCListDlg(PhotoPlayerActivity.this,mSession, SelServer, "photo", false, photoList, position);
	}
	
	/**
	 * Deletes one file or folder on the server behind a progress dialog; dismissing the dialog
	 * cancels the task. After a normal finish it opens the background task list and closes the
	 * player.
	 */
	public class AsyncDeleteTask extends AsyncTask<Void, Void, NasDaemonTaskState> {
		private NasDaemonTaskState mResult = new NasDaemonTaskState();
		private String mName = "";
		private String mPath = "";
		private String mType = "";
		private String mDisplayPath = "";
		public AsyncDeleteTask(String name, String path, String type, String displayPath) {
			mName = name;
			mPath = path;
			mType = type;
			mDisplayPath = displayPath;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			try {
				// If the dialog cannot be shown, the task cancels itself before any delete
				// request.
				showProgressDialog(true, false, true, new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface arg0) {
						cancel(true);
					}
				});
			} catch(Exception e){
				DebugLog.log(e);
				cancel(true);
			}
		}
	
		@Override
		protected NasDaemonTaskState doInBackground(Void... args) {
			try{
				// The single item is wrapped in one-element lists because multiDelete and the
				// background task take lists.
				ArrayList<String> srcList = new ArrayList<String>(Arrays.asList(mPath));
				ArrayList<String> fileList = new ArrayList<String>(Arrays.asList(mName));
				ArrayList<String> typeList = new ArrayList<String>(Arrays.asList(mType));
				int deletingCount = fileList.size();
				String source = srcList.get(0);
				NasDaemonTaskState mState = new NasDaemonTaskState();
				mState = ListController.multiDelete(getApplicationContext(), mSession, srcList.get(0), fileList, deletingCount, null);
				mResult = mState;
				// Statuses 1 and 6 count as accepted. The folder listing cache is dropped and the
				// job is registered with BackgroundTaskManager. Then, for each name, the offline
				// and synced-view records are removed and a DELETE_AT_LOCAL sync entry is queued.
				if(mState.getStatus() == 1 || mState.getStatus() == 6){
					CacheParse.deleteCache(mActivity.getCacheDir() + "/" + URLEncoder.encode(source, "UTF-8"));
					BackgroundTaskManager.getInstance().add(new BackgroundDeleteTask.Builder()
					    .setContext(getApplicationContext())
					    .setSession(mSession)
					    .setStartTime(QCL_HelperUtil.getDateTimeNow())
					    .setPid(mState.getPid())
					    .setSource(source)
					    .setFileList(fileList)
					    .setState(mState)
					    .build());
					QCL_Server server = mSession.getServer();
					SyncFileManager syncMgr = SyncFileManager.getInstance(mActivity);
					TransferManager transferManager = TransferManager.getInstance();
				    for(int i=0 ; i<deletingCount ; ++i){
				    	String currentName = fileList.get(i);
						//Delete offline information.
						SyncProcessHelper.getInstance(mActivity).removeOfflineFileInfo(true,  source, currentName, server,false);
						SyncProcessHelper.getInstance(mActivity).removeSyncedViewInfo(source, currentName, server);

						String targetPath = "";
						FileItem nodeObj = new FileItem();
						String currentType = typeList.get(i);
						// Folders are queued under their own path, run through formatDir, with an
						// empty name. Files are queued under the parent path with their name; for
						// source /a and name b the target path is built from both.
						if(CommonResource.isFolderType(currentType) == true){
							targetPath = SyncUtils.formatDir(SyncUtils.formatPath(source,currentName));
							nodeObj.setTargetPathAndDisplayPath(targetPath, mDisplayPath);
							nodeObj.setName("");
						}else{
							targetPath = SyncUtils.formatPath(source, currentName);
							nodeObj.setTargetPathAndDisplayPath(source, mDisplayPath);
							nodeObj.setName(currentName);
						}
						nodeObj.setType(currentType);
						nodeObj.setSize("0");
						nodeObj.setTime(String.valueOf(System.currentTimeMillis()));
						syncMgr.uploadFileToRemoteFolderSyncDirectory("doMultipleDeletion_PhotoPlayerActivity",transferManager, server, targetPath, nodeObj
												, TransferStatusDefineValue.TypeCode.TYPE_SYNC_DOWNLOAD
												, TransferStatusDefineValue.ActionTodo.DELETE_AT_LOCAL);
				    }
		        }
			}catch(Exception e){
				DebugLog.log(e);
			}
			// Returns the result of the delete call. Exceptions are only logged, so
			// onPostExecute still runs.
			return mResult;
		}
		
		/**
		 * A cancelled task only hides progress and does not open the task list.
		 */
		@Override
        protected void onCancelled() {
            DebugLog.log("onCancelled() called");
           showProgressDialog(false, false, true, null);
            super.onCancelled();
        }

		@Override
		protected void onPostExecute(NasDaemonTaskState result) {
			// Opens the background task list for this server and closes the player, whatever
			// status came back.
			super.onPostExecute(result);
			showProgressDialog(false, false, true, null);
			Intent intent = new Intent(PhotoPlayerActivity.this, BackgroundTaskListActivity.class);
        	intent.putExtra("server", SelServer);			
			startActivity(intent);	
			finish();
		}
	}
	/**
	 * Captures folder, name and type before the confirm dialog, so the task deletes the photo that
	 * was current when the menu was used.
	 */
	private void actionMenuDelete(){
		final String deletePath = CommonResource.getCurrentFolderPath();
    	final String displayPath = CommonResource.getCurrentFolderDisplayPath();
    	final String deleteFile = currentPhotoItem.getName();
    	final String fileType = currentPhotoItem.getType();
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setTitle(R.string.delete);
		builder.setMessage(R.string.areYouSure)
       		.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
		        	try{
		        		(new AsyncDeleteTask(deleteFile, deletePath, fileType,displayPath)).execute();
		        	}catch (Exception e){
		        		DebugLog.log(e);
		        	}
		        }
			})
			.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int id) {
			         // User cancelled the dialog
				}
			});
	    	builder.show();
	}
    /**
     * Sends the file as the only zip content and suggests its name without the last extension.
     * photo.jpg gives photo, a.b.c gives a.b, and a name without a dot stays unchanged.
     */
    private void actionMenuCompress() {
		String file = currentPhotoItem.getName();
		String fileName=file;
		ArrayList<String> list = new ArrayList<String>();
		if(fileName != null)
		{
			list.add(fileName);
			if(fileName.contains("."))
			{
				fileName = fileName.substring(0, fileName.lastIndexOf("."));
			}
		}
		
		Intent intent = new Intent();
		intent.setClass(PhotoPlayerActivity.this, ZipSettingsActivity.class);
		Bundle bundle=new Bundle();
		bundle.putString("zip_file_path", CommonResource.getCurrentFolderPath());
		bundle.putString("zip_file_name", fileName);
		bundle.putStringArrayList("zip_content_item_list", list);
		intent.putExtras(bundle);
		intent.putExtra("server", SelServer);
		startActivity(intent);
		finish();
	}

	@Override
	protected ImageViewMatrix getCurrentImageView() {
		return currentImage;
	}

	@Override
	protected ImageButton getPlayButton() {
		return playButton;
	}

	/**
	 * Reports the local slideshow state, not the manager's player status.
	 */
	@Override
	public SystemConfig.PlayerStatus getCurrentPlayerStatus() {
		return mCurrentPlayerStatus;
	}
	
    public void setCurrentPlayerStatus(SystemConfig.PlayerStatus status) {
    	mCurrentPlayerStatus = status;
    }

    /**
     * In DMC view or remote renderer output, a tap drives the manager: status 1 pauses, otherwise
     * it plays when the list has items and pauses when it is empty. In local mode it toggles the
     * slideshow, and play schedules the first tick one delay later. The menu is rebuilt
     * afterwards, since file actions depend on PLAYING.
     */
    class PlayCtrlOnClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			if(isDmcViewMode || (mPlayerManager.getOutputMode() == MediaPlayerManager.OUTPUT_DLNA || mPlayerManager.getOutputMode() == MediaPlayerManager.OUTPUT_AIRPLAY)){
				if(mPlayerManager != null)
				{
					if(mPlayerManager.getPlayerStatus() == 1)
					{
						playButton.setImageDrawable(playBackground);
						mPlayerManager.pause();
					}else if(mPlayerManager.getNowPlayingList().size() > 0)
					{
						playButton.setImageDrawable(pauseBackground);
						mPlayerManager.play();
					}else
					{
						playButton.setImageDrawable(playBackground);
						mPlayerManager.pause();
					}
				}
			}else {
				SystemConfig.PlayerStatus status = getCurrentPlayerStatus();
				if (status.equals(SystemConfig.PlayerStatus.PLAYING)) {
					DebugLog.log("SystemConfig -  PlayCtrlOnClickListener play>  pause");
					setCurrentPlayerStatus(SystemConfig.PlayerStatus.PAUSED);
					((ImageButton) v).setImageDrawable(playBackground);
					handlerDelay.removeCallbacks(waitResultRunnable);
				}else {
					DebugLog.log("SystemConfig -  PlayCtrlOnClickListener Pause>  play");

					setCurrentPlayerStatus(SystemConfig.PlayerStatus.PLAYING);
					((ImageButton) v).setImageDrawable(pauseBackground);
					handlerDelay.postDelayed(waitResultRunnable, mSlideshowTime);
				}
			}
			updateActionbarIcon();
		}
    	
    }

	@Override
	protected boolean processBackPressed() {
		return false;
	}

	/**
	 * Base-class hook: sessions that only support original display get the original-size URL, and
	 * all others get the preference-sized one.
	 */
	@Override
	protected void chooseDisplayImage() {
		if (CommonResource.isOnlySupportOriginalDisplay(mSession))
			displayOriginalSizeImage(mSession, currentPhotoItem);
		else
			displayImage(mSession, currentPhotoItem);
	}

	@Override
	protected boolean isDmcViewMode() {
		return isDmcViewMode;
	}
	
	@Override
	protected int getPlayerOutputMode() {
		return mPlayerManager.getOutputMode();
	}

	/**
	 * Direction of the slide-in animation for the next display. It is reset to NONE after each
	 * use.
	 */
	private enum SlideDirection {
		NONE,
		LEFT,
		RIGHT
	}
}
