/*
 * Shows the saved server list, loads it on a background task sorted by modified time, and starts a
 * login when an item is tapped or when auto-login is on. A login goes through a fresh
 * QBW_NASLoginHandler that reports to AuthLoginListener. Its loginFinished stores the session and
 * posts to loginHandler, which on the main thread either uploads shared files or opens
 * mRedirectClass. onResume reads the launching intent's action (share, get-content, logout, QID
 * sign-in, reconnect) and sets SystemConfig flags that later steps read. selectedServer, session,
 * serverID and logingFlag are shared by all these paths, and mThreadLock pairs the logout cleanup
 * thread with the list-loading task.
 */
package com.zendavel.qsyncpro.serverlogin;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.zendavel.deviceicon.QnapDeviceIcon;
import com.zendavel.deviceicon.imp.IDeviceIcon;
import com.zendavel.qsyncpro.R;
import com.zendavel.qsyncpro.common.CommonActionBarActivity;
import com.zendavel.qsyncpro.common.CommonResource;
import com.zendavel.qsyncpro.common.DynamicPermissionManager;
import com.zendavel.qsyncpro.common.IntentDef;
import com.zendavel.qsyncpro.common.SystemConfig;
import com.zendavel.qsyncpro.common.glide.GlideManager;
import com.zendavel.qsyncpro.common.uicomponent.ServerListAdapter;
import com.zendavel.qsyncpro.commonModule.About;
import com.zendavel.qsyncpro.commonModule.SearchNasActivity;
import com.zendavel.qsyncpro.controller.AuthController;
import com.zendavel.qsyncpro.datastruct.FileItem;
import com.zendavel.qsyncpro.editserver.EditServerActivity;
import com.zendavel.qsyncpro.globalsettings.GlobalSettingsActivity;
import com.zendavel.qsyncpro.globalsettings.GlobalSettingsFragment;
import com.zendavel.qsyncpro.mediaplayer.MediaPlayerManager;
import com.zendavel.qsyncpro.mediaplayer.component.AudioPlayerService;
import com.zendavel.qsyncpro.nasfilelist.DownloadFolderActivity;
import com.zendavel.qsyncpro.nasfilelist.FolderSyncActivity;
import com.zendavel.qsyncpro.nasfilelist.OfflineFolderActivity;
import com.zendavel.qsyncpro.qid.QidControllerManager;
import com.zendavel.qsyncpro.transferstatus.SessionManager;
import com.zendavel.qsyncpro.transferstatus.SyncFileManager;
import com.zendavel.qsyncpro.transferstatus.SyncUtils;
import com.zendavel.qsyncpro.transferstatus.TransferManager;
import com.zendavel.qsyncpro.transferstatus.TransferStatusCenterActivity;
import com.zendavel.qsyncpro.transferstatus.TransferStatusDefineValue;
import com.zendavel.qsyncpro.transferstatus.TransferStatusSummaryActivity;
import com.zendavel.tutkcontroller.VlinkController1_1;
import com.lanmetro.base.ui.widget.dialog.QBU_UtilViewHolder;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogManagerV2;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogMgr;
import com.lanmetro.base.ui.widget.permission.QBU_DynamicPermissionCallback;
import com.lanmetro.base.wrapper.loginmanager.QBW_LoginStatusListener;
import com.lanmetro.base.wrapper.loginmanager.QBW_NASLoginHandler;
import com.lanmetro.base.wrapper.loginmanager.QBW_SessionManager;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_QidController;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_ServerController;
import com.lanmetro.base.wrapper.qid.QBW_QidHelper;
import com.lanmetro.base.wrapper.qid.QBW_QidLogin2;
import com.lanmetro.base.wrapper.qid.QBW_QidTokenExpireCallback;
import com.lanmetro.cerificate.CertificateHelper;
import com.lanmetro.common.library.database.QCL_ServerListDatabaseManager;
import com.lanmetro.common.library.datastruct.QCL_IPInfoItem;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.common.library.dbcontroller.QCL_PreDownloadListController;
import com.lanmetro.common.library.login.QCL_CloudUtil;
import com.lanmetro.common.library.sdcard.QCL_File;
import com.lanmetro.common.library.sdcard.QCL_StorageHelper;
import com.lanmetro.common.library.util.QCL_GoogleAuthenticatorAutoPasteUtil;
import com.lanmetro.common.library.util.QCL_HelperUtil;
import com.lanmetro.common.library.util.QCL_NetworkCheck;
import com.lanmetro.common.library.util.QCL_QNAPCommonResource;
import com.lanmetro.common.library.util.QCL_ScreenUtil;
import com.lanmetro.debugtools.DebugLog;
import com.lanmetro.debugtools.DebugToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.concurrent.CompletableFuture;

import org.talraren.filemanager.FileManagerActivity;

/**
 * The activity also serves as gesture and touch listener. onFling pages serverFlipper and onTouch
 * forwards events to myGesture. Most other work goes through Handler fields, so adapter callbacks
 * and login results reach the main thread as messages.
 */
public class ServerLoginActivity extends CommonActionBarActivity implements GestureDetector.OnGestureListener, View.OnTouchListener{

	private static final String TAG = "ServerLoginActivity---";
	/**
	 * Prefix used by the onDestroy log line; TAG above is a separate constant.
	 */
	private static String Tag = "[ServerLoginActivity] --->";
	private GestureDetector myGesture;
	private FrameLayout point_layout;
	private ViewFlipper serverFlipper;
	private ServerListAdapter mServerListAdapter;
	private ListView mServerListView;

	/**
	 * Request codes for startActivityForResult. REQ_ACTION_GET_CONTENT carries a picked file back
	 * to the app that launched this screen. REQUEST_REGION triggers a cloud device refresh when
	 * its result arrives.
	 */
	private static final int REQ_ACTION_GET_CONTENT		= 1;
	private static final int REQ_ACTION_SEND			= 2;
	public static final int  REQ_ACTION_OPEN_IN_MANUAL_TO_UPLOAD = 3;
	public static final int  REQUEST_REGION = 20;

	/**
	 * Static and volatile, so it is shared across instances. AsyncGetServerListTask.onPostExecute
	 * reads it to log into the newest server once. init and the certificate message clear it so no
	 * login starts behind a dialog.
	 */
	public static volatile boolean useAutoLogin = false;
	/**
	 * When this extra is true, init hides the function button row and onCreateOptionsMenu hides
	 * two menu items. initMainFrameControl finishes the activity if the extra is present but
	 * false.
	 */
	public static final String INTENT_KEY_ONLY_SHOW_SERVER_LIST = "only_show_server_list";
	private RelativeLayout serverFrame;

	private Menu menu;
	// dialog id
	private static final int DIALOG_FUNCTION_CONFIRM = 1;
	/**
	 * Ids for the showDialog/onCreateDialog path. The long-press path builds the same choices
	 * directly in showFunctionConfirmDialog.
	 */
	private static final int DIALOG_SERVERREMOVE_CONFIRM = 2;
	public final int SERVER_DELETE_CONTENT = 0;
	public final int SERVER_EDIT_CONTENT = 1;
	public static final int ITEM_REMOVE = 0;
	public static final int ITEM_EDIT = 1;
	public static final int ITEM_SELECT_OTHER_ADDRESS = 2;
	public static final int ITEM_CANCEL = 3;
	/**
	 * The server the current action targets. It is set by item clicks, long presses, auto-login
	 * and the share flow. loginHandler clears it after every login result, and doDeleteServer
	 * clears it when that server is deleted.
	 */
	private QCL_Server	 			selectedServer = null;
	/**
	 * Written on the AsyncTask worker thread in doInBackground. It is read on the main thread in
	 * onPostExecute, which AsyncTask runs only after doInBackground returns.
	 */
	private ArrayList<QCL_Server>	serverList		= null;
	private Thread updateDomainListThread;

	private View currentView = null;

	/**
	 * session and serverID are set when a login finishes. The upload thread in loginHandler and
	 * processActionSend read serverID rather than selectedServer, because loginHandler nulls
	 * selectedServer before they run.
	 */
	private QCL_Session session = null;

	private View view = null;
	private String serverID = null;

	private boolean EditFlag = false;
	/**
	 * True while a login attempt is in flight. loginFinished posts to loginHandler only if it is
	 * still set, and auto-login returns early while it is set. loginHandler resets it to false
	 * after each result.
	 */
	private boolean logingFlag = false;
	private QBW_NASLoginHandler	mNasLoginHandler = null;
	private SharedPreferences preferences = null;
	/**
	 * Non-null while a list-loading task runs. showServerList starts a task only when this is
	 * null, so overlapping refresh requests collapse into one; onPostExecute sets it back to null.
	 */
	private AsyncTask<Void, Void, Void> mAsyncHandler = null;
	/**
	 * mThreadLock guards mLogoutCleanDone. The logout cleanup thread sets the flag and calls
	 * notifyAll, and the list task waits on the lock until then.
	 */
	private final Object mThreadLock = new Object();
	private boolean mLogoutCleanDone = false;
	/**
	 * Saved in onStop when no server is logged in. onStart then updates that server's database
	 * record instead of the login server's.
	 */
	private String mLastLoginServerUniqueId = "";
	/**
	 * Activity opened after a successful login, unless a share upload is pending.
	 */
	private Class<?> mRedirectClass = FolderSyncActivity.class;
	private QCL_GoogleAuthenticatorAutoPasteUtil mGoogleAuthenticatorAutoPasteCtrl = new QCL_GoogleAuthenticatorAutoPasteUtil();
	/**
	 * Set through notifyTwoStepVerification. While it is true, onPause and onResume forward to the
	 * clipboard controller, and onResume passes changed clipboard text to the login handler as the
	 * security code.
	 */
	private boolean isShowDlg = false;
	private final String CONNECTED_WIFI_MAC = "connected_wifi_mac";
	private final String LAST_WIFI_MAC = "last_wifi_mac";
	private boolean mIsOnlyShowServerList = false;
	protected VlinkController1_1 mVlinkController = null;
	protected QBW_CommandResultController mCommandResultController = null;
	private AudioPlayerService mAudioPlayerService = null;
	/**
	 * Keeps the AudioPlayerService taken from the binder on connect and drops it on disconnect.
	 */
	private ServiceConnection mServiceConnection = new ServiceConnection() {
		public void onServiceDisconnected(ComponentName className) {
			mAudioPlayerService = null;
		}
		public void onServiceConnected(ComponentName className, IBinder service) {
			mAudioPlayerService = ((AudioPlayerService.ServiceBinder) service).getService();
		}
	};

	/**
	 * Set after a logout starts its cleanup thread. The next AsyncGetServerListTask consumes it
	 * and waits for that cleanup before it reads the server list.
	 */
	private boolean mUpdateLogout = false;
	/**
	 * CLEAR_TOP together with a true list-only extra means initMainFrameControl keeps the activity
	 * open, and init hides the function buttons.
	 */
	public static Intent createIntent(Context context){
		Intent intent = new Intent();
		intent.setClass(context, ServerLoginActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra(INTENT_KEY_ONLY_SHOW_SERVER_LIST, true);
		return intent;
	}

	/**
	 * Message what 1 shows the progress dialog and what 2 hides it. Background threads send these
	 * messages, and they are delivered on the looper the handler was built on. The main-looper
	 * check drops any message handled elsewhere.
	 */
	private Handler progressDialogHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			if (Looper.myLooper() == Looper.getMainLooper())
			{
				switch(msg.what)
				{
					case 1:
						showProgressDialog(true, false, false, null);
						break;
					case 2:
						try {
							// Hiding is skipped while finishing so the dialog is not touched on a
							// window being torn down; any exception is only logged.
							if (!isFinishing()) {
								ServerLoginActivity.this.showProgressDialog(false, false, true, null);
							}
						} catch (Exception e) {
							DebugLog.log("Exception: " + e.toString());
						}

						break;
				}
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * Wires the buttons and the media player managers, runs the one-time certificate notice, then
	 * calls init. It returns true on every path.
	 */
	public boolean initMainFrameControl(Bundle savedInstanceState)
	{
		super.initMainFrameControl(savedInstanceState);

		Intent intent = getIntent();
		// The activity finishes unless the only-show-server-list extra is present and true, or
		// it was started with an action that onResume handles (a share from another app).
		// finish() does not return, so the rest of the setup below still runs.
		if(intent != null && intent.hasExtra(INTENT_KEY_ONLY_SHOW_SERVER_LIST))
		{
			boolean showServerList = intent.getBooleanExtra(INTENT_KEY_ONLY_SHOW_SERVER_LIST, false);
			if(!showServerList)
			{
				finish();
			}
		}
		else if(intent == null || intent.getAction() == null)
		{
			finish();
		}

		// Built once and kept; refreshCloudDevice passes it to the cloud device refresh.
		if(mVlinkController == null)
			mVlinkController = new VlinkController1_1(getApplicationContext());

		// The display size is read only for logging.
		Display mDisplay = getWindowManager().getDefaultDisplay();
		int width = mDisplay.getWidth();
		int height = mDisplay.getHeight();
		DebugLog.log("Screen Width: "+width);
		DebugLog.log("Screen Height: "+ height);
		DebugLog.log("Locale"+getResources().getConfiguration().locale.toString());

		findViewById(R.id.localfolder).setOnClickListener(localFolderEvent);
		findViewById(R.id.setting).setOnClickListener(setlimiteEvent);
		findViewById(R.id.addServer).setOnClickListener(autoSearchServerEvent);
		serverFrame = (RelativeLayout)findViewById(R.id.ServerFrame);
		serverFlipper = (ViewFlipper)findViewById(R.id.serverFlipper);
		mServerListView = (ListView)findViewById(R.id.realServerListView);

		// Replaces the default-constructed field with a controller bound to this activity.
		mGoogleAuthenticatorAutoPasteCtrl = QCL_GoogleAuthenticatorAutoPasteUtil.build(this);

		// One manager each for video, photo and audio, keyed by the same names that
		// releasePlayerManager deinitializes in onDestroy.
		mVideoPlayerManager = MediaPlayerManager.initialize(this, null, null, "video");
		mPhotoPlayerManager = MediaPlayerManager.initialize(this, null, null, "photo");
		mAudioPlayerManager = MediaPlayerManager.initialize(this, null, null, "audio");

		// The notice is shown only when SHOW_SSL_CERTIFICATE_AUTO_UPLOAD is true and the sync
		// server's stored record has SSL "1" but no SSL login pass. Any missing server or empty
		// unique id skips it.
		boolean showCertificateCheckMessage = false;
		QBW_ServerController serverController = new QBW_ServerController(this);
		QCL_Server qsyncServer = serverController.getQsyncServer();
		if(qsyncServer != null) {
			String qsyncServerUniqueId = qsyncServer.getUniqueID();
			if(qsyncServerUniqueId != null && !qsyncServerUniqueId.isEmpty()
			&& SystemConfig.SHOW_SSL_CERTIFICATE_AUTO_UPLOAD == true) {
				QCL_Server server = serverController.getServer(qsyncServerUniqueId);
				if(server != null) {
					if(server.getSSL().equals("1") && !server.isHasSSLLoginPass()) {
						showCertificateCheckMessage = true;
					}
				}
			}
		}

		// Cleared on every run, whether or not the notice shows. The static flag can therefore
		// show the notice at most once while it stays false.
		SystemConfig.SHOW_SSL_CERTIFICATE_AUTO_UPLOAD = false;
		// With the notice, init waits until the user presses Yes, and auto-login is turned off so
		// no login starts behind the dialog.
		if(showCertificateCheckMessage) {
			String appName = getResources().getString(R.string.appName);
			String message = String.format(getResources().getString(R.string.start_from_this_version_app_will_check_certificate), appName);

			useAutoLogin = false;
			new AlertDialog.Builder(this)
					.setTitle(R.string.appName)
					.setMessage(message)
					.setPositiveButton(R.string.str_yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss();
							init();
						}
					})
					.create().show();
		} else {
			init();
		}

		// SelServer, when set, seeds selectedServer, so the settings and search screens receive it
		// as their "server" extra.
		if (SelServer != null)
        	selectedServer = SelServer;

    	// Keeps the soft keyboard hidden when the list first appears.
    	this.getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

    	/*set update server list flag to true after enter this page*/
    	SystemConfig.UPDATE_SERVERLIST = true;

    	if (mActionBar != null) {
    		mActionBar.setHomeButtonEnabled(false);
		}

		// "second_launch" is written to 1 on the first launch; later launches read 1 and skip the
		// write.
		SharedPreferences prefs = getSharedPreferences(
				"qsync_preferences", Context.MODE_PRIVATE);
		int launchTimes = prefs.getInt("second_launch", 0);
		if (launchTimes == 0) {
			getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE).edit()
					.putInt("second_launch", 1).commit();
		}

		return true;
	}

	/**
	 * Reads the list-only flag, handles the settings redirect, checks that storage exists, then
	 * makes sure the download folder exists or offers to reset its path.
	 */
	private void init() {
		Intent intent = getIntent();
		if(intent != null)
			mIsOnlyShowServerList = intent.getBooleanExtra(INTENT_KEY_ONLY_SHOW_SERVER_LIST, false);

		// A GoToSettings extra of 1 opens settings right away through the same listener as the
		// button, using a null view. The extra is then set to 0 and the intent stored back, so
		// later reads of this intent do not open settings again.
		if(intent != null && intent.getIntExtra("GoToSettings",0) == 1) {
			View.OnClickListener listener = setlimiteEvent;
			listener.onClick(null);

			intent.putExtra("GoToSettings", 0);
			setIntent(intent);
		} else {
			SyncFileManager.getInstance(mActivity).checkFolderSyncFolderExist();
		}

		if (mIsOnlyShowServerList == true) {
			ViewGroup view = (ViewGroup) findViewById(R.id.relativeLayout_FunctionBtn);
			if (view != null) {
				view.setVisibility(View.GONE);
			}
		}

		QCL_StorageHelper.determineStorageOptions(this);

		// With no storage paths the alert is shown, auto-login is disabled and the download-folder
		// checks are skipped.
		if(QCL_StorageHelper.getPaths() == null || QCL_StorageHelper.getPaths().length == 0) {
			useAutoLogin = false;
			CommonResource.showMessageAlarm(this, getResources().getString(R.string.appName), getResources().getString(R.string.str_no_available_storage));
			return;
		}
		String downloadPath = SystemConfig.getDownloadPath(this);
		QCL_File file = new QCL_File(mActivity, downloadPath);
		if (file.exists()) {
			// Permission state is captured before the request. The file observer thread starts
			// only when permission was missing and is granted now, not when it was already held.
			// 200 is the request code passed through.
			final boolean hasStoragePermission = DynamicPermissionManager.getInstance().hasStoragePermission(mActivity);
			DynamicPermissionManager.getInstance().checkAllStoragePermission(mActivity, 200, new QBU_DynamicPermissionCallback() {
				@Override
				public void onPermissionsGranted() {
					if (!hasStoragePermission) {
						SyncFileManager.getInstance(mActivity).prepareFileObserverThread("ServerListActivity");
					}
				}
				@Override
				public void onPermissionsDenied(ArrayList<Integer> deniedPermissions) {
					Toast.makeText(mActivity, getString(R.string.str_collection_no_permission), Toast.LENGTH_LONG).show();
				}
			});
		} else {
			// mkdirs returns false also when the folder already exists, for example when it was
			// created in between, so isDirectory decides the final result.
			boolean success = file.mkdirs();
			if (!success) {
				// Check again if the folder is already created
				if (file.isDirectory()) {
					success = true;
				}
			}

			// Assigned before the dialog so the Yes callback can write through it.
			preferences = getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE);
			if (!success) {
				useAutoLogin = false;

				// When the folder cannot be made, Yes rewrites "download_folder_path" to the
				// default path and No keeps the current setting.
				new AlertDialog.Builder(ServerLoginActivity.this)
						.setTitle(R.string.warning)
						.setMessage(getString(R.string.download_folder_path_does_not_exist_message))
						.setPositiveButton(R.string.str_yes, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								dialog.dismiss();
								SharedPreferences.Editor downLoadPathEditor = preferences.edit();
								downLoadPathEditor.putString("download_folder_path", SystemConfig.getDefaultDownloadPath(ServerLoginActivity.this));
								downLoadPathEditor.commit();
							}
						})
						.setNegativeButton(R.string.str_no, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								dialog.dismiss();
							}
						})
						.create().show();
			}
		}
	}

	/**
	 * Pending messages on these five handlers are dropped so none of their callbacks runs against
	 * the destroyed activity.
	 */
	@Override
	protected void onDestroy()
	{
		if (progressDialogHandler != null) {
			progressDialogHandler.removeCallbacksAndMessages(null);
		}
		if (serverMoreEditHandler != null) {
			serverMoreEditHandler.removeCallbacksAndMessages(null);
		}
		if (clickServerItemHandler != null) {
			clickServerItemHandler.removeCallbacksAndMessages(null);
		}
		if (longClickServerItemHandler != null) {
			longClickServerItemHandler.removeCallbacksAndMessages(null);
		}
		if (loginHandler != null) {
			loginHandler.removeCallbacksAndMessages(null);
		}

		releasePlayerManager();

		DebugLog.log(Tag+"ServerLoginActivity unbindFromAudioPlayerService");
		CommonResource.startTransferHttpServer(this, false, "");
		super.onDestroy();
		DebugLog.log("onDestroy");
	}

	/**
	 * Stops audio and photo playback, then deinitializes all three managers by the names used in
	 * initMainFrameControl.
	 */
	protected void releasePlayerManager(){
		if(mAudioPlayerManager != null) {
			mAudioPlayerManager.stopMediaPlay();
		}
		if(mPhotoPlayerManager != null) {
			mPhotoPlayerManager.stopMediaPlay();
		}

		MediaPlayerManager.deInitialize("audio");
		MediaPlayerManager.deInitialize("video");
		MediaPlayerManager.deInitialize("photo");
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		DebugLog.log("onRestart");
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// Updates the current login server's database record with empty ContentValues, or, when
		// none is logged in, the record of the id saved in onStop.
		SyncFileManager syncFileMgr = SyncFileManager.getInstance(mActivity);
		QCL_ServerListDatabaseManager databaseManager = new QCL_ServerListDatabaseManager(mActivity);
		QCL_Server tempServer = syncFileMgr.getLoginServer();
		if (tempServer != null) {
			databaseManager.update(new ContentValues(), tempServer.getUniqueID());
		} else if (SyncUtils.isStringNotEmpty(mLastLoginServerUniqueId) == true) {
			databaseManager.update(new ContentValues(), mLastLoginServerUniqueId);
		}
		// Detaches the fragment callback and empties the shared file list, since no file list
		// screen is showing here.
		syncFileMgr.setNotifyToFragCallback(null);
		ArrayList<FileItem> tempList = CommonResource.getFileList();
		if(tempList != null)
			tempList.clear();
		CommonResource.setFileList(null);
		QnapDeviceIcon.checkUpdate(2);
		// When the device icon data changes, cached images whose keys start with "DI_" are cleared
		// and the cloud devices are refreshed, which reloads the list.
		QnapDeviceIcon.observeDataChange(this, new IDeviceIcon.DataChangeCallback() {
			@Override
			public void onDeviceIconDataChanged() {
				DebugLog.log("DeviceIcon DB changed!!");
				GlideManager.getInstance().clearMemoryCache("DI_");
				refreshCloudDeviceThread();
			}
		});
		DebugLog.log("onStart");
	}

	/**
	 * Only when no server is logged in does it save the last login id, for onStart to use.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		DebugLog.log("onStop");
		SyncFileManager syncFileMgr = SyncFileManager.getInstance(mActivity);
		QCL_Server tempServer = syncFileMgr.getLoginServer();
		if(tempServer == null) {
			QCL_ServerListDatabaseManager databaseManager = new QCL_ServerListDatabaseManager(mActivity);
			mLastLoginServerUniqueId = databaseManager.getLastLoginServerUniqueId();
		}
	}

	@Override
	protected int getIdMainContentLayout()
	{
		return R.layout.activity_server_login;
	}

	/**
	 * The menu is kept in a field. In list-only mode the transfer status and about items are
	 * hidden.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_qfile_login_actions, menu);
		this.menu = menu;
		if(mIsOnlyShowServerList) {
			menu.findItem(R.id.action_transfer_status).setVisible(false);
			menu.findItem(R.id.action_about).setVisible(false);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Menu items reuse the button listeners by passing a null view.
		switch (item.getItemId()) {
			case R.id.action_about:
				infoEvent.onClick(null);
				return true;
			case R.id.action_transfer_status:
				transferStatusInfoEvent.onClick(null);
				return true;
			case R.id.refreshCloudDeviceList:
				refreshCloudDeviceThread();
				return true;
		}

		return super.onOptionsItemSelected(item);
	}

	protected boolean processBackPressed() {
		return false;
	}

	private View.OnClickListener localFolderEvent = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			offlineFolderButtonAction();
		}

	};

	/**
	 * Opens global settings with request code 10201. onActivityResult reloads the list when the
	 * result is 0, which is RESULT_CANCELED.
	 */
	private View.OnClickListener setlimiteEvent = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.putExtra("server", selectedServer);
			intent.setClass(ServerLoginActivity.this, GlobalSettingsActivity.class);
			startActivityForResult(intent, 10201);
		}

	};

	/**
	 * Opens the server search with request code 10200. The QID sign-in also uses that code, so
	 * onActivityResult handles both the same way: reload, and log in on result 10.
	 */
	private View.OnClickListener autoSearchServerEvent = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.putExtra("server", selectedServer);
			intent.setClass(ServerLoginActivity.this, SearchNasActivity.class);
			startActivityForResult(intent, 10200);
		}

	};

	/**
	 * CLEAR_TOP brings an existing summary screen to the front instead of stacking a new one.
	 */
	private View.OnClickListener transferStatusInfoEvent = new View.OnClickListener() {
		public void onClick(View v) {

			Intent intent = new Intent();
			intent.putExtra("server", selectedServer);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.setClass(ServerLoginActivity.this, TransferStatusSummaryActivity.class);
			startActivity(intent);
		}
	};

	private View.OnClickListener infoEvent = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.putExtra("server", selectedServer);
			Intent aboutIntent = new Intent(ServerLoginActivity.this, About.class);
			startActivity(aboutIntent);
		}

	};

	/**
	 * Sends what 2, which hides the progress dialog.
	 */
	private DialogInterface.OnClickListener progressCancelButtonListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			progressDialogHandler.sendEmptyMessage(2);
		}
	};

	private void showWelcomePage() {
		serverFrame.setVisibility(View.VISIBLE);
	}

	/**
	 * onPreExecute shows progress. doInBackground waits for a pending logout cleanup and for the
	 * controller to finish loading, then reads the list. onPostExecute builds the adapter and may
	 * start an auto-login.
	 */
	class AsyncGetServerListTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			progressDialogHandler.sendEmptyMessage(1);
		}
		@Override
		protected Void doInBackground(Void... params)
		{
			// The flag is consumed here. mLogoutCleanDone is checked inside the lock, so a notify
			// that already happened is not waited for again; otherwise the wait lasts up to 500 *
			// 60 = 30000 ms.
			if(mUpdateLogout)
			{
				mUpdateLogout = false;
				synchronized(mThreadLock)
				{
					try
					{
						if (!mLogoutCleanDone)
							mThreadLock.wait(500 * 60);
					}
					catch(InterruptedException e)
					{
						DebugLog.log(e);
					}
				}
			}

			QBW_ServerController serverController = new QBW_ServerController(ServerLoginActivity.this);
			//wait for init db/load data
			for(int i=0; i<1000; i++)
			{
				if(!serverController.isIniting())
					break;
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					DebugLog.log(e);
				}
			}
			DebugLog.log(" 0609  !!! doInBackground  getServerList!!!!");
			serverList = serverController.getServerList();
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Cleared first so any showServerList call made from here on can start a new task.
			mAsyncHandler = null;
			progressDialogHandler.sendEmptyMessage(2);
			// A null or empty list hides the list view and shows the welcome frame; the two checks
			// below never both run their blocks.
			if (serverList == null || serverList.size() == 0)
			{
				mServerListView.setVisibility(View.GONE);
				showWelcomePage();
			}

			if (serverList != null && serverList.size() > 0)
			{
				// Newest first: modified time strings are compared in descending lexical order,
				// ignoring case. For example "9" sorts before "10", because '9' > '1'.
				Collections.sort(serverList, new DateModifiedComparator());
				serverFlipper.removeAllViewsInLayout();

				mServerListAdapter = new ServerListAdapter(ServerLoginActivity.this, serverList, mIsOnlyShowServerList);
				DebugLog.log("mServerListAdapter.setDeleteItemNotifyListener()");
				// The adapter reports edit, click and long-click as messages with the position in
				// arg1, handled on the main thread by these handlers.
				mServerListAdapter.setServerMoreEditNotifyHandler(serverMoreEditHandler);
				mServerListAdapter.setClickItemNotifyHandler(clickServerItemHandler);
				mServerListAdapter.setLongClickItemNotifyHandler(longClickServerItemHandler);
				mServerListView.setAdapter(mServerListAdapter);
				mServerListView.setVisibility(View.VISIBLE);
				mServerListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
				mServerListView.setOnItemClickListener(serverListOnItemClick);
				mServerListView.setOnItemSelectedListener(serverListOnItemSelected);
				mServerListView.setItemsCanFocus(true);
				serverFrame.setVisibility(View.GONE);
			}

			// Auto-login targets the first, newest server. The network and logingFlag returns skip
			// the reset at the end, so useAutoLogin stays true and the next list load tries again.
			if (useAutoLogin == true) {
				if (serverList != null && serverList.size() > 0) {
					QCL_Server serverData = serverList.get(0);
					if (serverData != null) {
						if (QCL_NetworkCheck.networkIsAvailable(ServerLoginActivity.this) == false) {
							Toast.makeText(ServerLoginActivity.this, R.string.noNetwork, Toast.LENGTH_LONG).show();
							return;
						}

						if(logingFlag)
							return;

						logingFlag = true;
						SystemConfig.WEBDAV_PORT = serverData.getWebDavPort();
						selectedServer = serverData;
						// A credentials dialog is shown when the password is not remembered ("0"),
						// or when a cloud-bound server (belong type other than -1) has no
						// username. Otherwise the login starts with launch behaviour 1.
						if (serverData.getDoRememberPassword().equals("0") || (serverData.getCloudDeviceBelongType() != -1 && serverData.getUsername().isEmpty())) {
							showDialogIsRemeberPasswordOFF(true);
						} else {
							serverlogin();
						}
					}
				}

				useAutoLogin = false;
			}
		}
		@Override
		protected void onCancelled()
		{
			super.onCancelled();
		}
	}

	/**
	 * At most one loading task runs at a time; calls made while one is running do nothing.
	 */
	private void showServerList() {
		if (mAsyncHandler == null)
			mAsyncHandler = new AsyncGetServerListTask().execute();
	}

	/**
	 * A non-cancelable alert with one confirm button that only dismisses it.
	 */
	private void showMessageAlarm(String title, String message, View view) {
		new AlertDialog.Builder(this)
				.setCancelable(false)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
					}
				})
				.create().show();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back cancels every notification of the app, finishes the activity and closes the debug
		// log. Other keys go through controlWelcomeFlipper, which returns false, and then reach
		// super.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			removeNotificationAndCloseAPP();
			return false;
		}
		else {
			if (controlWelcomeFlipper(keyCode)) {


				return true;
			}
		}

		return super.onKeyDown(keyCode, event);
	}

	private boolean controlWelcomeFlipper(int keyCode) {
		DebugLog.log( "ServerLoginActivity---" + "onKeyDown keyCode:" + keyCode);
		return false;
	}

    private void removeNotificationAndCloseAPP()
    {
    	NotificationManager manager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancelAll();
        finish();
        DebugLog.close();
    }

	/**
	 * The three share flags are reset on every resume and then set again from the intent's action.
	 * Later code in this method and in loginHandler reads only these flags.
	 */
	protected void onResume(){
		super.onResume();
		DebugLog.log("onResume");
		SystemConfig.ACTION_GET_CONTENT = 0;
		SystemConfig.ACTION_SEND = 0;
		SystemConfig.ACTION_SEND_MULTIPLE = 0;

		// During two-step verification the clipboard controller tracks resume. Clipboard text that
		// changed while the user was away is passed in as the security code.
		if (isShowDlg)
			mGoogleAuthenticatorAutoPasteCtrl.activityOnResume();

		if (isShowDlg && mGoogleAuthenticatorAutoPasteCtrl.isClipboardChanged()) {
			mNasLoginHandler.setSecurtiyCode(mGoogleAuthenticatorAutoPasteCtrl.getClipboardText().toString());
		}

		final Intent intentInfo = getIntent();
		if(intentInfo != null && intentInfo.getAction() != null){

			// Get-content only sets the flag. loginHandler then opens the redirect screen for a
			// result, and the picked Uri is returned in onActivityResult.
			if(intentInfo.getAction().equals(Intent.ACTION_GET_CONTENT))
			{
				SystemConfig.ACTION_GET_CONTENT = 1;

			}
			else if(intentInfo.getAction().equals(Intent.ACTION_SEND))
			{
				// A single shared stream is stored with its MIME type. Shares of type
				// message/rfc822 instead get a warning, and OK finishes the activity.
				Object sendObj = intentInfo.getExtras().get(Intent.EXTRA_STREAM);
				// Shares of type message/rfc822 are not processed
				if (intentInfo.getType().equals("message/rfc822")) {
					SystemConfig.ACTION_SEND = 0;

					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(R.string.warning);
					builder.setMessage(R.string.can_not_find_any_file_to_process);
					builder.setCancelable(false);
					builder.setNegativeButton(R.string.ok,	new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							finish();
						}
					});

					builder.show();

				} else {
					SystemConfig.ACTION_SEND = 1;
					CommonResource.putSharingData((Uri) sendObj, intentInfo.getType());
				}
			}
			else if(intentInfo.getAction().equals(Intent.ACTION_SEND_MULTIPLE))
			{
				SystemConfig.ACTION_SEND_MULTIPLE = 1;
				CommonResource.putSharingData(intentInfo.getParcelableArrayListExtra(Intent.EXTRA_STREAM), intentInfo.getType());
			}else if(intentInfo.getAction().equals("connecttutk"))
			{
				getIntent().setAction("");
				serverLoginWithTUTK();
			}else if (intentInfo.getAction().equals("qidlogin")){
				getIntent().setAction("");
				selectedServer = getIntent().getParcelableExtra("targetServer");
				signinQID(selectedServer, "");
			}else if(intentInfo.getAction().equals("logout"))
			{
				// The server of CommonResource.selectedSession is signed out and cleaned below;
				// without a selected session there is nothing to sign out.
				getIntent().setAction("");
				// The flag is reset under the lock before the thread starts, so a list task that
				// runs next waits for this cleanup. The thread cleans the server, saves it, and
				// then notifies the waiters.
				session = CommonResource.selectedSession;
				if(session != null)
				{
					serverID = session.getServer().getUniqueID();
					selectedServer = session.getServer();

					QBW_SessionManager sessionManager = QBW_SessionManager.getSingletonObject();
					sessionManager.removeSession(session);

					synchronized(mThreadLock)
					{
						mLogoutCleanDone = false;
					}
					new Thread(new Runnable() {
						@Override
						public void run() {
							selectedServer = QCL_QNAPCommonResource.cleanSever(selectedServer, ServerLoginActivity.this);
							QBW_ServerController serverController = new QBW_ServerController(ServerLoginActivity.this);
							serverController.updateServer(selectedServer.getUniqueID(), selectedServer);

							synchronized(mThreadLock)
							{
								mLogoutCleanDone = true;
								mThreadLock.notifyAll();
							}
						}
					}).start();

					mUpdateLogout = true;
				}
			}
		}

		// The flag is cleared before refreshing, so only one refresh runs per request.
		// whenComplete runs after the refresh finishes, with or without error, and asks for the
		// list again.
		if(SystemConfig.UPDATE_SERVERLIST) {
			SystemConfig.UPDATE_SERVERLIST = false;
			refreshCloudDeviceThread().whenComplete((result, error) -> {
				showServerList();
			});
		}

		// A pending share opens a one-item action dialog. The item listener reads the position
		// from the view's tag holder, falling back to 0, and clears the intent action so the
		// dialog is not offered again.
		if (SystemConfig.ACTION_SEND == 1 || SystemConfig.ACTION_SEND_MULTIPLE == 1)
		{
			final ArrayList<HashMap<String, String>> arrayChoiceList = new ArrayList<HashMap<String, String>>();
			final HashMap<String, String> choiceItem;
			final String strUploadNAS = getResources().getString(R.string.upload_to_the_nas_now);

			choiceItem = new HashMap<String, String>();
			choiceItem.put("item_master_info", strUploadNAS);
			arrayChoiceList.add(choiceItem);

			QBU_DialogManagerV2.showMultiItemDialog(ServerLoginActivity.this,
					getResources().getString(R.string.please_select_an_action),
					arrayChoiceList,
					false,
					false,
	   	            null,
					new View.OnClickListener() {
						@Override
		   	            public void onClick(View v) {
							QBU_DialogMgr.getInstance().closeDialog();
							SystemConfig.ACTION_SEND = 0;
							SystemConfig.ACTION_SEND_MULTIPLE = 0;
							intentInfo.setAction("");
		   	            }
		   	        },
		   	        new View.OnClickListener() {
		   	            @Override
		   	            public void onClick(View v) {
		   	            	intentInfo.setAction("");
							int position = 0;
							QBU_UtilViewHolder holder = (QBU_UtilViewHolder) v.getTag();
							if(holder != null) {
								position = holder.position;
							}
							QBU_DialogMgr.getInstance().closeDialog();
							HashMap<String, String> dataTmp = arrayChoiceList.get(position);
							if(dataTmp.containsValue(strUploadNAS)) {
								// With an open-in upload server configured, it logs in there with
								// launch behaviour 4. Otherwise the user picks a server: function
								// 7 for a single share and 9 for multiple ones, under
								// REQ_ACTION_OPEN_IN_MANUAL_TO_UPLOAD, whose cancel result
								// finishes this activity.
								QBW_ServerController serverController = new QBW_ServerController(ServerLoginActivity.this);
								QCL_Server server = serverController.getOpenInUploadServer();
								if (server != null) {
									openinserverLoginProcess(server);
								} else {
									Intent intent = new Intent();
									intent.putExtra("chooseFrom", "OpenInManual");
									int shareFunctionId = 7;

									if (SystemConfig.ACTION_SEND == 1)
										shareFunctionId = 7;
									else
										shareFunctionId = 9;

									intent.putExtra("function", shareFunctionId);
									intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									intent.putExtra("server", SelServer);
									intent.setClass(ServerLoginActivity.this, ChoosePhotoAutoUploadServer.class);
									startActivityForResult(intent, REQ_ACTION_OPEN_IN_MANUAL_TO_UPLOAD);

									SystemConfig.ACTION_SEND = 0;
									SystemConfig.ACTION_SEND_MULTIPLE = 0;
								}
							} else {
								// Any other choice copies the shared files into the download
								// folder and clears both share flags.
								if (SystemConfig.ACTION_SEND == 1) {
									CommonResource.saveFileToDownloadFolder(ServerLoginActivity.this, CommonResource.getSharingUri(), getContentResolver());

								} else if (SystemConfig.ACTION_SEND_MULTIPLE == 1) {
									CommonResource.saveFilesToDownloadFolder(ServerLoginActivity.this, CommonResource.getSharingUris(), getContentResolver());

								}
								SystemConfig.ACTION_SEND = 0;
								SystemConfig.ACTION_SEND_MULTIPLE = 0;
							}
		   	            }
		   	        });
		}
		else if (SystemConfig.ACTION_SEND_ADD_TO_UPLOAD)
		{
			Intent intent1 = new Intent();
			intent1.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent1.setClass(this, TransferStatusCenterActivity.class);
			intent1.putExtra("server", selectedServer);
			intent1.putExtra(TransferStatusCenterActivity.INTENT_CENTER_TYPE, TransferStatusCenterActivity.CENTER_TYPE_UPLOAD);
			startActivity(intent1);
		}

		SystemConfig.ACTION_SEND_ADD_TO_UPLOAD = false;
	}

	/**
	 * Logs into the open-in upload server. A remembered password starts the login directly with
	 * launch behaviour 4. Otherwise a non-cancelable credentials dialog is shown; its OK calls
	 * serverlogin, which sets logingFlag.
	 */
	private void openinserverLoginProcess(QCL_Server serverData) {
		if (serverData != null) {
			DebugLog.log("ServerLoginActivity---" + "serverData.getName(): " + serverData.getName());
			SystemConfig.WEBDAV_PORT = serverData.getWebDavPort();

			selectedServer = serverData;

			if (QCL_NetworkCheck.networkIsAvailable(this) == false) {
				Toast.makeText(this, R.string.noNetwork, Toast.LENGTH_LONG).show();
				return;
			}

			if (serverData.getDoRememberPassword().equals("1")) {
				logingFlag = true;
				serverlogin(4);
				return;
			} else {
				logingFlag = false;
				showDialogIsRemeberPasswordOFF(false);
			}
		}
	}

	@Override
	protected void onPause(){
		super.onPause();
		DebugLog.log("onPause");
		if(isShowDlg)
			mGoogleAuthenticatorAutoPasteCtrl.activityOnPause();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onDown(MotionEvent arg0) {
		Log.i("QFileLogin","onDown()");
		return false;
	}

	@Override
	public boolean onFling(MotionEvent arg0, MotionEvent arg1, float velocityX,
			float velocityY) {
		Log.i("QFileLogin","onFling: velocityX = " + velocityX);

		// A horizontal speed below -50 flips to the next child and above 50 to the previous one. A
		// flip past either end returns false. For example, with 3 children and child 2 shown, 2 +
		// 1 >= 3 returns false.
		if (velocityX < -50) //to next
		{
			serverFlipper.setInAnimation(this,R.anim.slide_left_in);
			serverFlipper.setOutAnimation(this,R.anim.slide_left_out);
			if (serverFlipper.getDisplayedChild()+1 >= serverFlipper.getChildCount())
				return false;

			serverFlipper.showNext();

		} else if (velocityX > 50) //to previous
		{
			serverFlipper.setInAnimation(this,R.anim.slide_right_in);
			serverFlipper.setOutAnimation(this,R.anim.slide_right_out);
			if (serverFlipper.getDisplayedChild()-1 < 0)
				return false;

			serverFlipper.showPrevious();
		}else{
			return false;
		}

		return true;
	}

	@Override
	public void onLongPress(MotionEvent arg0) {
		Log.i("ServerLoginActivity","onLongPress()");

	}

	@Override
	public boolean onScroll(MotionEvent arg0, MotionEvent arg1, float arg2,
			float arg3) {
		Log.i("ServerLoginActivity","onScroll()");
		return false;
	}

	@Override
	public void onShowPress(MotionEvent arg0) {
		Log.i("ServerLoginActivity","onShowPress()");

	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		Log.i("ServerLoginActivity","onSingleTapUp()");
		return true;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Hands every touch event to the gesture detector and returns whether it consumed it.
		return myGesture.onTouchEvent(event);
	}

	/**
	 * Lays out one dot per item around a centre index: n/2 - 1 for even n, n/2 for odd n. rate is
	 * the screen width divided by 480 in integer steps, so widths under 480 give 0 and leave only
	 * the fixed 20 px parts.
	 */
	void createServerPoint(int itemCount) {
		ImageView pointImageView = null;

		point_layout = (FrameLayout)findViewById(R.id.serverPoint);
		point_layout.removeAllViewsInLayout();

		int point_center = 0;
		if ((itemCount%2) == 0)
			point_center = (itemCount/2)-1;
		else
			point_center = itemCount/2;

		int rate = getWindowManager().getDefaultDisplay().getWidth()/480;

		for (int i=0; i<itemCount; i++){
			pointImageView = new ImageView(this);
			FrameLayout.LayoutParams lpt = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);

			lpt.gravity = Gravity.CENTER;

			// Dots left of the centre get a right margin and dots right of it a left margin. For
			// example, 4 items at rate 2 give centre 1: i=0 right 100, i=1 right 40, i=2 left 20,
			// i=3 left 100. Three items give right 80, none, left 80.
			int gap = point_center - i;

			if (gap > 0 && point_center != i){
				if ((itemCount%2) == 0)
					lpt.rightMargin = Math.abs(gap)*(40*rate)+20;
				else
					lpt.rightMargin = Math.abs(gap)*(40*rate);

			}else if (point_center == i){
				if ((itemCount%2) == 0)
					lpt.rightMargin = 20*rate;

			}else{
				if ((itemCount%2) == 0)
					lpt.leftMargin = (Math.abs(gap)-1)*(40*rate)+20;
				else
					lpt.leftMargin = Math.abs(gap)*(40*rate);
			}

			pointImageView.setLayoutParams(lpt);
			pointImageView.setId(i);

			// The first dot gets the ico_point_o image, and the flipper is reset to child 0 to
			// match.
			if (i == 0)
				pointImageView.setBackgroundResource(R.drawable.ico_point_o);
			else
				pointImageView.setBackgroundResource(R.drawable.ico_point);

			point_layout.addView(pointImageView);

			if (serverFlipper != null)
				serverFlipper.setDisplayedChild(0);
		}
	}

    // direction: 1 : flipping to next view / 0 : flipping to previous view
    void changeServerItem (int direction) {
    	final ImageView currentPoint;
    	final ImageView targetPoint;

    	// Looks up the dot at the shown child and its neighbour in the flip direction, then swaps
    	// their images between ico_point_o and ico_point.
    	currentPoint = (ImageView)point_layout.getChildAt(serverFlipper.getDisplayedChild());

    	if(direction != 0){
    		targetPoint = (ImageView)point_layout.getChildAt(serverFlipper.getDisplayedChild()+1);

    		currentPoint.setBackgroundResource(R.drawable.ico_point_o);
    		targetPoint.setBackgroundResource(R.drawable.ico_point);

    	}else{
    		targetPoint = (ImageView)point_layout.getChildAt(serverFlipper.getDisplayedChild()-1);

    		currentPoint.setBackgroundResource(R.drawable.ico_point_o);
    		targetPoint.setBackgroundResource(R.drawable.ico_point);
    	}
    }

	/**
	 * arg1 carries the list position from the adapter. Positions at or beyond the list count are
	 * ignored, and a valid item opens the editor.
	 */
	public Handler serverMoreEditHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

	    	int position = msg.arg1;
			DebugLog.log("position: "+position);

			if (position < mServerListView.getCount()) {
				QCL_Server serverData = (QCL_Server)mServerListView.getItemAtPosition(position);
				if(serverData != null)
				{
					editServer2(serverData);
				}
			}
		}
	};

	/**
	 * Row taps reported by the adapter take the same path as ListView item clicks.
	 */
	public Handler clickServerItemHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			int position = msg.arg1;
			serverListOnItemClickProcess(position);
		}
	};

	/**
	 * Long-press makes the row's server the selected one and opens the delete, edit and
	 * connection-method choices.
	 */
	public Handler longClickServerItemHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			int position = msg.arg1;
			DebugLog.log("position: " + position);

			if (position < mServerListView.getCount()) {
				selectedServer = (QCL_Server) mServerListView.getItemAtPosition(position);
				DebugLog.log("ServerLoginActivity.this.selectedServer: " + selectedServer.getName());
				showFunctionConfirmDialog();
			}
		}
	};

	/**
	 * Runs on the main thread after loginFinished. A session with a non-empty sid counts as
	 * success; otherwise the error code picks the message. With logingFlag already false, the
	 * attempt is treated as stopped, so the handler and any domain-list thread are cancelled.
	 */
	public Handler loginHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			final QBW_ServerController serverController = new QBW_ServerController(ServerLoginActivity.this);
			mNasLoginHandler.disableProgressDialog();

			if (logingFlag) {
				if (session != null && !session.getSid().equals("")) {
					DebugLog.log("sid: " + session.getSid());
					CommonResource.checkServer(ServerLoginActivity.this, session.getServer());

					// A server with an empty QID but a mycloudnas value is matched against the
					// loaded cloud device list and saved, but only when that list is not empty.
					if (selectedServer.getQid().isEmpty() && !selectedServer.getMycloudnas().isEmpty()) {
						QBW_QidController qidController = QidControllerManager.getInstance(ServerLoginActivity.this);
						if (qidController != null && qidController.getCloudDeviceListCount() != 0) {
							selectedServer = qidController.updateSimilarCloudDeviceToServer(selectedServer);
							serverController.updateServer(selectedServer.getUniqueID(), selectedServer);
						}
					}

					// The domain list is refreshed on its own thread with mode 1. A later
					// cancelled login interrupts this same thread.
					updateDomainListThread = new CommonResource.UpdateDomainListThread(ServerLoginActivity.this,
							serverController, serverID, session, 1, mCommandResultController);
					updateDomainListThread.start();
					CommonResource.setActiveServer(selectedServer);
					DebugToast.show(ServerLoginActivity.this, "Login time: " + mNasLoginHandler.getLoginProcessTime() + "ms", 1);

					// With a share pending, the files go to the server's open-in upload path on a
					// worker thread. The server is reloaded by serverID because selectedServer is
					// nulled below. processActionSend then finishes on the main thread.
					if (SystemConfig.ACTION_SEND == 1 || SystemConfig.ACTION_SEND_MULTIPLE == 1) {
						progressDialogHandler.sendEmptyMessage(1);
						new Thread(new Runnable() {
							@Override
							public void run() {
								QCL_Server server = serverController.getServer(serverID);
								if (SystemConfig.ACTION_SEND == 1) {
									CommonResource.saveFileToNas(server.getOpeninUploadPath(), CommonResource.getSharingUri(), getContentResolver(), session);
								} else if (SystemConfig.ACTION_SEND_MULTIPLE == 1) {
									CommonResource.saveFilesToNas(server.getOpeninUploadPath(), CommonResource.getSharingUris(), getContentResolver(), session);
								}
								processActionSend.sendEmptyMessage(0);
							}
						}).start();
					} else {
						// Without a share, the redirect screen opens with InitialSetup set. For
						// get-content it is opened for a result, so the picked Uri can be passed
						// back in onActivityResult.
						Intent intent = new Intent();
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("server", selectedServer);
						intent.setClass(ServerLoginActivity.this, mRedirectClass);
						intent.putExtra(IntentDef.InitialSetup, true);
						if (SystemConfig.ACTION_GET_CONTENT == 1)
							startActivityForResult(intent, REQ_ACTION_GET_CONTENT);
						else
							startActivity(intent);
					}

					Toast.makeText(ServerLoginActivity.this, getString(R.string.loginOK), Toast.LENGTH_SHORT).show();
				} else {
					DebugToast.show(ServerLoginActivity.this, "Login failed time: " + mNasLoginHandler.getLoginProcessTime() + "ms", 1);
					DebugLog.log("mNasLoginHandler.getErrorCode(): " + mNasLoginHandler.getErrorCode());

					// Error codes 1, 2, 3 and 11 have their own messages, 11 naming firmware 4.2.0
					// as the minimum. Any other code shows the connection-failed text.
					switch (mNasLoginHandler.getErrorCode()) {
						case 1:
							DebugLog.log("Can't access network");
							showMessageAlarm(session.getServerName(), getResources().getString(R.string.noNetwork), view);
							break;
						case 2:
							DebugLog.log("Can't connect to server");
							showMessageAlarm(session.getServerName(), getResources().getString(R.string.str_connection_failed), view);
							break;
						case 3:
							DebugLog.log("Wrong username or password");
							showMessageAlarm(session.getServerName(), getResources().getString(R.string.wrongUsernameorPassword), view);
							break;
						case 11:
							DebugLog.log("FW version error");
							showMessageAlarm(session.getServerName(), getResources().getString(R.string.str_only_support_nas_firmware_version_and_above, "4.2.0"), view);
							break;
						default:
							showMessageAlarm(session.getServerName(), getResources().getString(R.string.str_connection_failed), view);
							break;
					}
				}
			} else {
				DebugLog.log("stopLogin");
				if (mNasLoginHandler != null)
					mNasLoginHandler.cancel();
				if (updateDomainListThread != null)
					updateDomainListThread.interrupt();
			}

			// Reset after every result, successful, failed or stopped, so the next attempt starts
			// with no selection and no in-flight flag.
			logingFlag = false;
			selectedServer = null;
		}
	};

	public void editServer2(QCL_Server server){
		// The editor is opened for this server with the "editserver" action, passing false and 0
		// to createIntent.
		final Intent intent = EditServerActivity.createIntent(this, server, false, 0);
		intent.setAction("editserver");
		startActivity(intent);
	}

		/**
		 * The title comes from selectedServer inside try, so a null selection only logs and shows
		 * the dialog without a title. Choice 0 asks to confirm deletion, 1 edits and 2 opens the
		 * connection-method chooser.
		 */
		public void showFunctionConfirmDialog(){

			CharSequence[] deleteItem = { getResources().getString(R.string.delete), getResources().getString(R.string.edit), getResources().getString(R.string.str_select_a_connection_method)};

			AlertDialog.Builder builder = new AlertDialog.Builder(this);


			try {
				DebugLog.log("selectedServer: " + selectedServer.getName());
		    	builder.setTitle(selectedServer.getName());
			} catch (Exception e) {
				DebugLog.log("Exception");
				DebugLog.log(e);
			}

			builder.setItems(deleteItem, new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int which) {

			        switch (which) {
		            case 0: // "Delete"
		            	dialog.dismiss();
		            	showDeleteServerConfirmAlarm();
		                break;

			        case 1: // "Edit"
		                editServer2(selectedServer);
		            	break;

			        case 2: // "Select a connection method"
		            	selectConnectDlg(selectedServer);
		            	break;

		            case 3:
		            	dialog.cancel();
		            	break;
			        }
			    }
			});
			AlertDialog alert = builder.create();
			alert.show();
		}

		public void showDeleteServerConfirmAlarm()
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			 builder.setTitle(selectedServer.getName())
		        .setMessage(getResources().getString(R.string.confrimDelete))
		        .setCancelable(false)
		        .setPositiveButton(
		        		getString(R.string.confirm),
		        		new DialogInterface.OnClickListener() {
		        			@Override
		        			public void onClick(DialogInterface dialog, int which) {
		        				progressDialogHandler.sendEmptyMessage(1);

		        				// Works on a copy of selectedServer, so later changes to the field
		        				// do not affect the deletion. If folder sync is on for this very
		        				// server, sync is stopped first and the deletion continues in
		        				// mOnSetFolderSync.
		        				final QCL_Server serverToBeDeleted = new QCL_Server(selectedServer);
		        				final QBW_ServerController serverController = new QBW_ServerController(ServerLoginActivity.this);

		        				SharedPreferences preferences = getSharedPreferences("qsync_preferences",Context.MODE_PRIVATE);
								boolean isFolderSyncEnable = preferences.getBoolean("folder_sync_is_enabled", false);
								String folderSyncServerUniqueID = preferences.getString("folder_sync_server_uniqueid", "");

		        				if(isFolderSyncEnable
										&& SyncUtils.isStringNotEmpty(folderSyncServerUniqueID)
										&& folderSyncServerUniqueID.equals(serverToBeDeleted.getUniqueID())){
									SyncFileManager.getInstance(mActivity).StopAllFolderSync(serverToBeDeleted.getUniqueID(), mOnSetFolderSync, false);
									DebugLog.log("StopFolderSync @ ServerLoginActivity");
								} else {
									doDeleteServer(serverToBeDeleted, serverController);
								}
		        				dialog.dismiss();
		        			}
		        		}
					)
		        .setNegativeButton(
		        		getResources().getString(R.string.cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.cancel();
							}
						}
					);
			 builder.create().show();
			 // Edit mode is switched off whenever the delete confirmation is shown.
			 EditFlag = false;

		}

		/**
		 * Called once folder sync has stopped. When the sync folder is to be deleted as well, it
		 * gets a session for the server and waits for that deletion, passing progressDialogHandler
		 * and 10, before the server itself is deleted.
		 */
		private SyncFileManager.OnSetFolderSync mOnSetFolderSync = new SyncFileManager.OnSetFolderSync() {
			@Override
			public void onStopFinish(String serverUniqueId, boolean hasWaiting, boolean isDeleteFolderSyncFolder) {
				QBW_ServerController serverController = new QBW_ServerController(mActivity);
				final QCL_Server server = serverController.getServer(serverUniqueId);
				if(server == null){
					DebugLog.log("Error @uploadSyncFile, server is null");
				}

				if(isDeleteFolderSyncFolder && server != null){
					QBW_CommandResultController commandResultController = new QBW_CommandResultController();
					QCL_Session syncSession = SessionManager.getSingletonObject().acquireSession(server, commandResultController);
					SyncFileManager.getInstance(mActivity).WaitForDeleteFolderSyncFolder(syncSession, progressDialogHandler, 10);
				}

				doDeleteServer(server, serverController);
			}

		};

		/**
		 * Runs on a worker thread. It removes the certificate and queued download and upload
		 * tasks, deletes sync records and the server entry, flags auto-upload resets, clears a
		 * matching selection, then posts updateServerListHandler to the main thread.
		 */
		private void doDeleteServer(final QCL_Server serverToBeDeleted, final QBW_ServerController serverController)
		{
			new Thread(new Runnable() {

				@Override
				public void run() {

					CertificateHelper.removeCertification(serverToBeDeleted.getUniqueID(), ServerLoginActivity.this);

					if(mTransferManager != null) {
						if(mTransferManager.getTransferService().hasTasks(TransferStatusDefineValue.TypeCode.TYPE_DOWNLOAD, serverToBeDeleted))
							mTransferManager.getTransferService().removeAllServerTasks(TransferStatusDefineValue.TypeCode.TYPE_DOWNLOAD, serverToBeDeleted, true);
						if(mTransferManager.getTransferService().hasTasks(TransferStatusDefineValue.TypeCode.TYPE_UPLOAD, serverToBeDeleted))
							mTransferManager.getTransferService().removeAllServerTasks(TransferStatusDefineValue.TypeCode.TYPE_UPLOAD, serverToBeDeleted, true);

						QBW_ServerController serverController = new QBW_ServerController(mActivity);
						// Counted before deleteServer runs, so a count of 1 means this entry is
						// the last one for that NAS uid and user. Only then are its sync tasks and
						// offline folder removed.
						int countOfServer = serverController.getServerListDataCount(serverToBeDeleted.getNASUid(), serverToBeDeleted.getNasUserId());
						if (countOfServer == 1) {
							if(mTransferManager.getTransferService().hasTasks(TransferStatusDefineValue.TypeCode.TYPE_SYNC_DOWNLOAD, serverToBeDeleted))
								mTransferManager.getTransferService().removeCurrentNasUserAllTasks(TransferStatusDefineValue.TypeCode.TYPE_SYNC_DOWNLOAD, serverToBeDeleted, true);
							if(mTransferManager.getTransferService().hasTasks(TransferStatusDefineValue.TypeCode.TYPE_SYNC_UPLOAD, serverToBeDeleted))
								mTransferManager.getTransferService().removeCurrentNasUserAllTasks(TransferStatusDefineValue.TypeCode.TYPE_SYNC_UPLOAD, serverToBeDeleted, true);
							String offlineFilefolder=CommonResource.getOfflineFileDestFolder(mActivity, serverToBeDeleted);
							QCL_File offlineFolder = new QCL_File(mActivity, offlineFilefolder);
							if(offlineFolder.exists()){
								QCL_HelperUtil.deleteFileRecursive(offlineFolder);
							}
						}


					}
					SyncFileManager.getInstance(mActivity).deleteFromBDWhenDeleteServer(serverToBeDeleted.getUniqueID());

					// Handle reset requirements for photo auto upload for deleted servers
					if (CommonResource.isAutoUploadServer(mActivity, serverToBeDeleted)) {
						getSharedPreferences("qsync_preferences", MODE_PRIVATE)
								.edit().putInt("reset_photo_auto_upload", 1).commit();
					}
					if (CommonResource.isQGenieAutoUploadServer(mActivity, serverToBeDeleted)) {
						getSharedPreferences("qsync_preferences", MODE_PRIVATE)
								.edit().putInt("reset_qgenie_photo_auto_upload", 1).commit();
					}

					serverController.deleteServer(serverToBeDeleted.getUniqueID());
					QCL_PreDownloadListController mPreDownloadListController = QCL_PreDownloadListController.getInstance(mActivity);
					if(mPreDownloadListController != null)
						mPreDownloadListController.deleteByServer(serverToBeDeleted.getUniqueID());

					if ((selectedServer != null) && (selectedServer.getUniqueID().equals(serverToBeDeleted.getUniqueID())))
					{
						selectedServer = null;
					}

					updateServerListHandler.sendEmptyMessage(0);
				}
			}).start();
		}

		/**
		 * Hides the progress dialog, reloads the list and confirms the deletion.
		 */
		private Handler updateServerListHandler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				super.handleMessage(msg);
				progressDialogHandler.sendEmptyMessage(2);
				showServerList();
				Toast.makeText(ServerLoginActivity.this, getResources().getString(R.string.deleteDone), Toast.LENGTH_LONG).show();
			}
		};

		/**
		 * Dialogs created here are cached per id by the activity. removeDialog drops the cached
		 * options dialog before the removal dialog is shown. The removal path deletes only the
		 * server record and its pre-download entries, then reloads the list.
		 */
		@Override
		protected Dialog onCreateDialog(int id) {
		    AlertDialog alertContent = null;

		    switch (id) {
		    case DIALOG_FUNCTION_CONFIRM:
		    	CharSequence[] deleteItem = { getResources().getString(R.string.delete), getResources().getString(R.string.edit), getResources().getString(R.string.str_select_a_connection_method)};

		    	AlertDialog.Builder builder = new AlertDialog.Builder(this);

				try {
					DebugLog.log("selectedServer: " + selectedServer.getName());
			    	builder.setTitle(selectedServer.getName());
				} catch (Exception e) {
					DebugLog.log("Exception");
					DebugLog.log(e);
				}

		    	builder.setItems(deleteItem, new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int which) {

				        switch (which) {
			            case 0:

					    		removeDialog(DIALOG_FUNCTION_CONFIRM);
					    		showDialog(DIALOG_SERVERREMOVE_CONFIRM);
		                	break;

				        case 1:
		                    editServer2(selectedServer);
		                	break;

				        case 2:
		                    selectConnectDlg(selectedServer);
		               	break;

				            case 3:
		                         dialog.cancel();
				        }
					}
		    	});

		    	alertContent = builder.create();
		    	break;

		    case DIALOG_SERVERREMOVE_CONFIRM:
		    	AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
		        alertBuilder.setTitle(selectedServer.getName())
		        .setMessage(getResources().getString(R.string.confrimDelete))
		        .setCancelable(false)
		        .setPositiveButton(
		        		getString(R.string.confirm),
		        		new DialogInterface.OnClickListener() {
		        			@Override
		        			public void onClick(DialogInterface dialog, int which) {

		        				new QBW_ServerController(ServerLoginActivity.this).deleteServer(selectedServer.getUniqueID());
		        				QCL_PreDownloadListController mPreDownloadListController = QCL_PreDownloadListController.getInstance(mActivity);
		        				if(mPreDownloadListController != null)
		        					mPreDownloadListController.deleteByServer(selectedServer.getUniqueID());
		        				showServerList();
		        			}
		        		}
					)
		        .setNegativeButton(
		        		getResources().getString(R.string.cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.cancel();
							}
						}
					);
		        alertContent = alertBuilder.create();
		        EditFlag = false;
		        break;
		    }

		    return alertContent;
		}

		@Override
		protected void onActivityResult(int requestCode, int resultCode, final Intent data)
		{
			// Results are dispatched by request code; codes not listed are ignored.
			super.onActivityResult(requestCode, resultCode, data);

			switch(requestCode)
			{
			case REQUEST_REGION:
				refreshCloudDeviceThread();
				break;
			// A file picked downstream is passed back to whoever launched this screen, with an
			// empty extras bundle, and the activity finishes.
			case REQ_ACTION_GET_CONTENT:
				if (resultCode == RESULT_OK) {

		    		Uri filePath = data.getData();
		    		Intent intent = new Intent();
		    		intent.putExtras(new Bundle());
		    		intent.setData(filePath);
		    		setResult(RESULT_OK, intent);
		        finish();
		        DebugLog.close();
				}
				break;
			case REQ_ACTION_SEND:
				finish();
				DebugLog.close();
				break;
			case REQ_ACTION_OPEN_IN_MANUAL_TO_UPLOAD:
            {
                if (resultCode == RESULT_CANCELED) {
                    finish();
                }
            }break;
			// Shared by the search screen and QID sign-in. The list is always reloaded. Result 10
			// reloads selectedServer by id and logs in; any exception, such as no selection, is
			// only printed.
			case 10200:
			try
			{
				showServerList();
				if (resultCode == RESULT_OK)
				{
					DebugLog.log("SystemConfig - ServerLogin onActivityResult() Activity.RESULT_OK");
				}
				else if(resultCode == 10)
				{
					DebugLog.log("SystemConfig - ServerLogin onActivityResult() Target match");
					selectedServer = new QBW_ServerController(this).getServer(selectedServer.getUniqueID());
					serverlogin();
				}
				else if(resultCode == 11)
				{
					DebugLog.log("SystemConfig - ServerLogin onActivityResult() Target not match");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;

			// Settings returning 0, which is RESULT_CANCELED, reload the list; RESULT_OK and other
			// codes do nothing.
			case 10201:
				if( resultCode != RESULT_OK){
					if(resultCode == 0){
						showServerList();
					}
				}
				break;
			}
		}

	/**
	 * Shows progress on the calling thread, then works in CompletableFuture's default async pool.
	 * With a network it refreshes cloud devices and, on the UI thread, reloads the list and hides
	 * progress. Without one it hides progress and shows a no-network alert.
	 */
	private CompletableFuture<Void> refreshCloudDeviceThread() {
		progressDialogHandler.sendEmptyMessage(1);
		return CompletableFuture.runAsync(() ->{
			if(QCL_NetworkCheck.isNetworkAvailable(ServerLoginActivity.this)) {
				refreshCloudDevice();
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showServerList();
						progressDialogHandler.sendEmptyMessage(2);
					}
				});
			} else {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						progressDialogHandler.sendEmptyMessage(2);
						AlertDialog alert = new AlertDialog.Builder(ServerLoginActivity.this)
								.setTitle(getResources().getString(R.string.qid_signin_failed_no_network))
								.setMessage(getResources().getString(R.string.qid_signin_failed_no_network_message))
								.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								})
								.create();
						alert.setCanceledOnTouchOutside(false);
						alert.show();
					}
				});
			}
		});
	}

	/**
	 * Built inside runOnUiThread because callers include the list task's onPostExecute and the
	 * share flow. cancelable decides whether back or an outside tap closes the dialog.
	 */
	private void showDialogIsRemeberPasswordOFF(boolean cancelable){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				final Dialog dialogForm  = new Dialog(ServerLoginActivity.this);
				dialogForm.setTitle(selectedServer.getName());
				dialogForm.setContentView(R.layout.hd_dialog_username_or_password);
				dialogForm.setCancelable(cancelable);

				final EditText editTextUsername = (EditText)dialogForm.findViewById(R.id.editText_username);
				final EditText editTextUserpassword = (EditText)dialogForm.findViewById(R.id.editText_userpassword);
				final CheckBox checkBoxRememberPassword = (CheckBox)dialogForm.findViewById(R.id.checkBox_RememberPassword);

				editTextUsername.setNextFocusDownId(R.id.editText_userpassword);
				editTextUserpassword.setNextFocusDownId(R.id.checkBox_RememberPassword);

				ViewGroup vg = (ViewGroup)(dialogForm.findViewById(R.id.linearlayout_remember_password));
				vg.setVisibility(View.GONE);

				// always remember the password
				selectedServer.setRememberPassword("1");
				final View guestLogin = dialogForm.findViewById(R.id.linearlayout_GuestLogin);
				final CheckBox checkBoxGuestLogin = (CheckBox)dialogForm.findViewById(R.id.checkBox_GuestLogin);
				// Checking guest login fills "guest", empties and disables the password, and locks
				// remember-password on. Unchecking fills "admin" and re-enables the password.
				checkBoxGuestLogin.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						if (isChecked) {
							editTextUsername.setText("guest");
							checkBoxRememberPassword.setEnabled(false);
							checkBoxRememberPassword.setChecked(true);
							editTextUserpassword.setText("");
							editTextUserpassword.setEnabled(false);
							editTextUserpassword.setHint("");
						} else {
							editTextUsername.setText("admin");
							checkBoxRememberPassword.setEnabled(true);
							editTextUserpassword.setText("");
							editTextUserpassword.setEnabled(true);
							editTextUserpassword.setHint(R.string.hint_userpassword);
						}
					}
				});

				// The guest row shows, and the username field is locked, only for servers where
				// isQGenie() is true.
				if(selectedServer.isQGenie()) {
					guestLogin.setVisibility(View.VISIBLE);
					editTextUsername.setEnabled(false);
				} else {
					guestLogin.setVisibility(View.GONE);
					editTextUsername.setEnabled(true);
				}

				String UserName = selectedServer.getUsername();
				boolean isRemeberPassword = selectedServer.getDoRememberPassword().equals("1");
				DebugLog.log("isRememberPassword = "+isRemeberPassword);

				editTextUsername.setText(UserName);
				checkBoxRememberPassword.setChecked(isRemeberPassword);
				// Focus goes to the password when a username is already filled in.
				if(SyncUtils.isStringNotEmpty(editTextUsername.getText().toString()))
					editTextUserpassword.requestFocus();
				else
					editTextUsername.requestFocus();

				Button okButton = (Button)dialogForm.findViewById(R.id.btn_ok);
				Button cancelButton = (Button)dialogForm.findViewById(R.id.btn_cancel);
				okButton.setText(getResources().getString(R.string.login));
				okButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Blank fields become empty strings. The values are written into
						// selectedServer, together with the guest flag when username is "guest",
						// before serverlogin reads it.
						String username = "";
						if(editTextUsername != null && editTextUsername.length() > 0) {
							username = editTextUsername.getText().toString();
						}
						String password = "";
						if(editTextUserpassword != null && editTextUserpassword.length() > 0) {
							password = editTextUserpassword.getText().toString();
						}
						boolean isRemeberPassword = false;
						if(checkBoxRememberPassword != null) {
							isRemeberPassword = checkBoxRememberPassword.isChecked();
						}

						selectedServer.setUsername(username);
						selectedServer.setPassword(password);
						selectedServer.setRememberPassword(isRemeberPassword ? "1" : "0");

						if(selectedServer.isQGenie()) {
							if(username.equals("guest"))
								selectedServer.setIsGuestLogin(true);
							else
								selectedServer.setIsGuestLogin(false);
						}

						QCL_ScreenUtil.hideSoftInput(ServerLoginActivity.this, editTextUsername.getWindowToken());
						dialogForm.cancel();

						serverlogin();
					}
				});

				cancelButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						QCL_ScreenUtil.hideSoftInput(ServerLoginActivity.this, editTextUsername.getWindowToken());
						dialogForm.cancel();
					}
				});

				dialogForm.show();
			}
		});
	}

	private void serverlogin()
	{
		// Default login entry with launch behaviour 1; the open-in upload path passes 4.
		serverlogin(1);
	}

	private void serverlogin(int launchFrom)
	{
		loginProgress(launchFrom);
	}

	/**
	 * Runs on the main thread after the share upload thread. It hides progress, clears both share
	 * flags and opens the upload tab for the server reloaded by serverID.
	 */
	private Handler processActionSend = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			QCL_Server server = new QBW_ServerController(ServerLoginActivity.this).getServer(serverID);
			progressDialogHandler.sendEmptyMessage(2);
			SystemConfig.ACTION_SEND = 0;
			SystemConfig.ACTION_SEND_MULTIPLE = 0;

			Intent intent1 = new Intent();
			intent1.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent1.setClass(ServerLoginActivity.this, TransferStatusCenterActivity.class);
			intent1.putExtra("server", server);
			intent1.putExtra(TransferStatusCenterActivity.INTENT_CENTER_TYPE, TransferStatusCenterActivity.CENTER_TYPE_UPLOAD);
			startActivity(intent1);
		}
	};

	/**
	 * Prepares the same login state as loginProgress, but lets the user choose a connection method
	 * through showSelectConnectDlg, with behaviour fixed at 1. The result comes back through
	 * AuthLoginListener.
	 */
	private void selectConnectDlg(QCL_Server server){
		try {
			logingFlag = true;
			serverID = selectedServer.getUniqueID();
			selectedServer.cleanLoginRelatedList();

			if(mNasLoginHandler != null)
			{
				mNasLoginHandler = null;
			}

			mNasLoginHandler = new QBW_NASLoginHandler.Builder(this)
							   .setQBW_AuthenticationAPI(new AuthController(this))
							   .setLaunchBehavior(1)
							   .setSupportRedirect(true)
							   .create();
			mNasLoginHandler.showSelectConnectDlg(new AuthLoginListener(), server);
		} catch (Exception e) {
			DebugLog.log(e);
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mNasLoginHandler.disableProgressDialog();
				}
			});
		}
	}

	private void loginProgress()
	{
		loginProgress(1);
	}

	/**
	 * Sets logingFlag and serverID, clears the server's login-related list and builds a new
	 * handler with the given launch behaviour. It then starts NASLoginWithUDP with an empty
	 * QCL_IPInfoItem. Exceptions are logged and the handler's progress dialog is hidden on the UI
	 * thread.
	 */
	private void loginProgress(int launchFrom){
		try {
			logingFlag = true;
			serverID = selectedServer.getUniqueID();
			selectedServer.cleanLoginRelatedList();

			if(mNasLoginHandler != null)
			{
				mNasLoginHandler = null;
			}
			mNasLoginHandler = new QBW_NASLoginHandler.Builder(this)
							   .setQBW_AuthenticationAPI(new AuthController(this))
							   .setLaunchBehavior(launchFrom)
							   .setSupportRedirect(true)
							   .create();
			mNasLoginHandler.NASLoginWithUDP(new AuthLoginListener(), selectedServer, new QCL_IPInfoItem());
		} catch (Exception e) {
			DebugLog.log(e);
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mNasLoginHandler.disableProgressDialog();
				}
			});
		}
	}

	/**
	 * Receives the login handler's callbacks. Start and end notices are forwarded to
	 * TransferManager, and loginFinished turns each result code into the next step.
	 */
	class AuthLoginListener implements QBW_LoginStatusListener
	{
		@Override
		public void notifyOnNasLoginStart(QCL_Server targetServer, QCL_IPInfoItem ipInfoItem)
		{
			if(ipInfoItem != null)
				DebugLog.log("notifyOnNasLoginStart, new type:" + ipInfoItem.getConnectIPType());
			TransferManager.getInstance().onNasLoginStart(targetServer, ipInfoItem);
		}
		@Override
		public void notifyOnNasLoginEnd(QCL_Server targetServer, QCL_IPInfoItem ipInfoItem)
		{
			TransferManager.getInstance().onNasLoginEnd(targetServer, ipInfoItem);
		}
		@Override
		public void loginFinished(int resultType, QCL_Session _session, QBW_CommandResultController commandResultController)
		{
			mCommandResultController = commandResultController;
			// Codes 52, 53 and 54 stop the attempt and clear logingFlag. 53 and 54 also open the
			// server editor through gotoEditNasHandler, with what set to 1 or 2.
			if(resultType == 52 || resultType == 53 || resultType == 54)
			{
				if(mNasLoginHandler != null)
				{
					mNasLoginHandler.cancel();
					mNasLoginHandler.disableProgressDialog();
				}
				logingFlag = false;

				// 53 and 54 open the server editor
				if(resultType == 53 || resultType == 54){
					session = _session;
					serverID = _session.getServer().getUniqueID();

					Message editMsg=new Message();
					if(resultType == 53){
						editMsg.what=1;
					}else{
						editMsg.what=2;
					}
					gotoEditNasHandler.sendMessage(editMsg);
				}
			}else{
				// Code 56 stops the attempt and runs the wiped-device offline file processing for
				// that server.
				if(resultType == 56){
					if(mNasLoginHandler != null)
					{
						mNasLoginHandler.cancel();
						mNasLoginHandler.disableProgressDialog();
					}
					logingFlag = false;
					CommonResource.deviceWipedOfflineFileProcess(mActivity, _session.getServer(), true);
				}else if(resultType == 60){
					// QID sign-in requested
					QBW_QidController qbwQidController = QidControllerManager.getInstance(ServerLoginActivity.this);
					if(qbwQidController != null && qbwQidController.getCloudDeviceListCount() != 0)
					{
						selectedServer = qbwQidController.updateSimilarCloudDeviceToServer(selectedServer);
						if(selectedServer.getQid() != null && !selectedServer.getQid().isEmpty())
							serverlogin();
						else
							signinQID(selectedServer, "");
					}
					else
						signinQID(selectedServer, "");
					return;
				}else if(resultType == 61){
					signinQID(selectedServer, selectedServer.getQid());
					return;
				}

				// Any other code, including a failed login, takes this path. The list is marked
				// for reload on the next resume, the session is stored and copied into
				// CommonResource.selectedSession for logout, and the server is saved. loginHandler
				// tells success from failure by the sid.
				SystemConfig.UPDATE_SERVERLIST=true;

				session = _session;
				serverID = _session.getServer().getUniqueID();
				selectedServer = _session.getServer();
				String nasUserUid = selectedServer.getNasUserId();
				// A non-empty NAS user uid is mapped to the login username in a separate
				// preferences file.
				if(SyncUtils.isStringNotEmpty(nasUserUid))
				{
					String loginUserId = selectedServer.getUsername();
					getSharedPreferences("qsync_server_uid_map_loginid", MODE_PRIVATE)
							.edit().putString(nasUserUid, loginUserId).commit();
				}
				CommonResource.selectedSession = new QCL_Session(_session);
				QBW_ServerController serverController = new QBW_ServerController(ServerLoginActivity.this);
				serverController.updateServer(selectedServer.getUniqueID(), selectedServer);

				if(logingFlag)
					loginHandler.sendEmptyMessage(0);
			}
		}

		@Override
		public void notifyTwoStepVerification(boolean isShowDlg) {
			ServerLoginActivity.this.isShowDlg = isShowDlg;
		}

		/**
		 * Updates the matching item in the list's adapter in place, so the list shows the forced
		 * SSL setting without a reload; the loop stops at the first id match.
		 */
		@Override
		public void updateServerAsForceSSL(QCL_Server targetServer) {
			if(mServerListView != null)
			{
				int count = mServerListView.getCount();
				for (int i = 0; i < count; i++)
				{
					QCL_Server server = (QCL_Server)mServerListView.getItemAtPosition(i);
					if(server != null && server.getUniqueID().equals(targetServer.getUniqueID()))
					{
						server.setSSL(targetServer.getSSL());
						break;
					}
				}
			}
		}

		@Override
		public void sendInformation(String information) {

		}

		@Override
		public void notifyBatteryInfo(String level, String status){
		}

		@Override
		public void notifyConnectionTypeChange(String connType) {

		}
	}

	AdapterView.OnItemClickListener serverListOnItemClick =  new AdapterView.OnItemClickListener(){

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {

			serverListOnItemClickProcess(position);
		}
	};

	/**
	 * Positions at or beyond the list count are ignored. The server is reloaded from the database
	 * by id, so the stored credentials are current. In edit mode the editor opens; otherwise a
	 * missing network, a non-remembered password or an empty username is checked before the login
	 * starts.
	 */
	private void serverListOnItemClickProcess(int position){

		DebugLog.log("position: "+position);

		if (position < mServerListView.getCount()) {
			QCL_Server serverData = (QCL_Server)mServerListView.getItemAtPosition(position);
			if(serverData != null)
			{
				DebugLog.log("serverData.getName(): "+serverData.getName());
				SystemConfig.WEBDAV_PORT = serverData.getWebDavPort();

				selectedServer = new QBW_ServerController(mActivity).getServer(serverData.getUniqueID());

				if (EditFlag) {
					editServer2(selectedServer);
				} else {
					if (QCL_NetworkCheck.networkIsAvailable(this) == false) {
						Toast.makeText(ServerLoginActivity.this, R.string.noNetwork, Toast.LENGTH_LONG).show();
						return;
					}
					if (serverData.getDoRememberPassword().equals("0") || serverData.getUsername().isEmpty()) {
						logingFlag = false;
						showDialogIsRemeberPasswordOFF(true);
					} else {
						logingFlag = true;
						serverlogin();
					}
				}
			}
		}
	}

	AdapterView.OnItemSelectedListener serverListOnItemSelected = new AdapterView.OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {

			// Takes focus from the previously focused child and gives it to the newly selected
			// row, since setItemsCanFocus lets rows hold focus.
			if (parent.getFocusedChild() != null)
				parent.getFocusedChild().setFocusable(false);

			if (view != null) {
				view.setFocusable(true);
				view.requestFocus();
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	};

	private void changeFocusStatus() {
	}

	/**
	 * Used only to sort serverList newest first, by descending case-insensitive comparison of
	 * modified time strings.
	 */
	class DateModifiedComparator implements Comparator<Object> {

		@Override
		public int compare(Object file1, Object file2) {
			QCL_Server item1 = (QCL_Server) file1;
			QCL_Server item2 = (QCL_Server) file2;

			String date1 = item1.getModifiedTime();
			String date2 = item2.getModifiedTime();
			return date2.toLowerCase().compareTo(date1.toLowerCase());
		}
	}

	/**
	 * Passes the editor start from the login callback to the main thread. msg.what, 1 or 2, is
	 * passed as the editor mode.
	 */
	private Handler gotoEditNasHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			final Intent intent1 = EditServerActivity.createIntent(ServerLoginActivity.this, session.getServer(), false, msg.what);
			startActivity(intent1);
		}
	};

	/**
	 * For get-content it opens the file manager for a result. For a pending share it saves the
	 * files to the download folder and finishes. Otherwise it opens the download folder screen.
	 */
	private void downloadFolderButtonAction(){

		Intent intent = new Intent();
		intent.setClass(this, FileManagerActivity.class);
		intent.putExtra("server", selectedServer);
		intent.putExtra("limit", GlobalSettingsFragment.getFolderSize(ServerLoginActivity.this, 0));
		intent.putExtra("MODE", 1);

		if(SystemConfig.ACTION_GET_CONTENT == 1)
			startActivityForResult(intent, REQ_ACTION_GET_CONTENT);
		else
		if (SystemConfig.ACTION_SEND == 1)
		{
		    	CommonResource.saveFileToDownloadFolder(ServerLoginActivity.this, CommonResource.getSharingUri(), getContentResolver());
		    	finish();
		        DebugLog.close();
		}
		else if (SystemConfig.ACTION_SEND_MULTIPLE == 1)
		{
		    	CommonResource.saveFilesToDownloadFolder(ServerLoginActivity.this, CommonResource.getSharingUris(), getContentResolver());
		    	finish();
		    	DebugLog.close();
		}
		else {
			Intent intenttDownloadFolder = new Intent();
			intenttDownloadFolder.setClass(this, DownloadFolderActivity.class);
			intenttDownloadFolder.putExtra("server", selectedServer);
			startActivity(intenttDownloadFolder);
		}

	}

	private void offlineFolderButtonAction () {
		Intent offlineFolderIntent = new Intent();
		offlineFolderIntent.setClass(this, OfflineFolderActivity.class);
		offlineFolderIntent.putExtra("server", selectedServer);
		startActivity(offlineFolderIntent);
	}

	/**
	 * Without a QID controller nothing is refreshed. Otherwise the helper refreshes cloud devices
	 * and reports token events to QidSigninListener.
	 */
	private void refreshCloudDevice(){
		QBW_QidController qidController = QidControllerManager.getInstance(this);
		if (qidController == null)
			return;

		QBW_QidHelper.refreshCloudDevice(qidController, mVlinkController, this, new QidSigninListener());
	}

	/**
	 * An expired token reopens QID sign-in for that QID with no target server. A removed QID
	 * reloads the list on the UI thread.
	 */
	class QidSigninListener implements QBW_QidTokenExpireCallback {

		@Override
		public void onQidSignIn(String qid) {
			signinQID(null, qid);
		}

		@Override
		public void onRemoveQid() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					showServerList();
				}
			});
		}
	}

	/**
	 * Extras are added only when present. A non-empty QID also adds its sign-in site, looked up
	 * through QCL_CloudUtil. Request code 10200 means the result triggers a reload, and a login on
	 * result 10.
	 */
	private void signinQID(QCL_Server server, String qid)
	{

		Intent mIntent = new Intent();
		Bundle bundle = new Bundle();
		if(server != null)
			bundle.putParcelable("targetServer", server);
		if(qid != null && !qid.isEmpty())
		{
			bundle.putString("assignedQid", qid);
			bundle.putString("qidLoginUrlSite", QCL_CloudUtil.getSigninSiteByQid(this, qid));
		}
		mIntent.putExtras(bundle);

		mIntent.setClass(this, QBW_QidLogin2.class);

		startActivityForResult(mIntent, 10200);
	}

	/**
	 * Logs in again to the server of CommonResource.selectedSession. It drops the old session,
	 * cleans the server record and cancels any running handler before starting a new UDP login.
	 */
	private void serverLoginWithTUTK(){
		try {
			logingFlag = true;
			session = CommonResource.selectedSession;
			serverID = CommonResource.selectedSession.getServer().getUniqueID();
			selectedServer = CommonResource.selectedSession.getServer();
			if(session != null)
			{
				QBW_SessionManager sessionManager = QBW_SessionManager.getSingletonObject();
				sessionManager.removeSession(session);
			}
			selectedServer = QCL_QNAPCommonResource.cleanSever(selectedServer, this);

			if(mNasLoginHandler != null)
			{
				mNasLoginHandler.cancel();
				mNasLoginHandler = null;
			}

			mNasLoginHandler = new QBW_NASLoginHandler.Builder(this)
							   .setQBW_AuthenticationAPI(new AuthController(this))
							   .setLaunchBehavior(1)
							   .setSupportRedirect(true)
							   .create();
			QCL_IPInfoItem ipInfoItem = new QCL_IPInfoItem();

			mNasLoginHandler.NASLoginWithUDP(new AuthLoginListener(), selectedServer, ipInfoItem);
		} catch (Exception e) {
			DebugLog.log(e);
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (mNasLoginHandler != null) mNasLoginHandler.disableProgressDialog();
				}
			});
		}
	}
}
