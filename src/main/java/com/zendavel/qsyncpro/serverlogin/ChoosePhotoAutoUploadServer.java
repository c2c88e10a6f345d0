/*
 * Lets the user pick a saved NAS server as a target for uploads, Open-In uploads or folder sync,
 * then logs in and sends the user to the next screen. The launching intent's "chooseFrom" extra
 * sets the mode flags. The server list is loaded on a background task, sorted newest first, and
 * filtered by the QGenie flag. A click either starts an automatic login through
 * QBW_NASLoginHandler, when the password is remembered, or hands off to ManualLoginActivity. The
 * login result comes back in AuthLoginListener, which posts a storage permission check result to
 * loginHandler, and loginHandler decides the next screen or error. A "logout" action starts a
 * cleanup thread that the next list load waits for through mThreadLock.
 */
package com.zendavel.qsyncpro.serverlogin;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Toast;

import com.zendavel.qsyncpro.R;
import com.zendavel.qsyncpro.chooseuploadpathmode.ChooseUploadPathModeActivity;
import com.zendavel.qsyncpro.common.CommonActivity;
import com.zendavel.qsyncpro.common.CommonResource;
import com.zendavel.qsyncpro.common.DynamicPermissionManager;
import com.zendavel.qsyncpro.common.SystemConfig;
import com.zendavel.qsyncpro.common.uicomponent.ServerListAdapter;
import com.zendavel.qsyncpro.controller.AuthController;
import com.zendavel.qsyncpro.controller.ListController;
import com.zendavel.qsyncpro.qid.QidControllerManager;
import com.zendavel.qsyncpro.transferstatus.SessionManager;
import com.zendavel.qsyncpro.transferstatus.SyncFileManager;
import com.zendavel.qsyncpro.transferstatus.SyncUtils;
import com.zendavel.qsyncpro.transferstatus.TransferTaskParam;
import com.zendavel.qsyncpro.uploadfile.UploadFolderSelectorActivity;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogManagerV2;
import com.lanmetro.base.wrapper.loginmanager.QBW_LoginStatusListener;
import com.lanmetro.base.wrapper.loginmanager.QBW_NASLoginHandler;
import com.lanmetro.base.wrapper.loginmanager.QBW_SessionManager;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_QidController;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_ServerController;
import com.lanmetro.base.wrapper.qid.QBW_QidLogin2;
import com.lanmetro.common.library.datastruct.QCL_IPInfoItem;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.common.library.login.QCL_CloudUtil;
import com.lanmetro.common.library.util.QCL_GoogleAuthenticatorAutoPasteUtil;
import com.lanmetro.common.library.util.QCL_NetworkCheck;
import com.lanmetro.common.library.util.QCL_QNAPCommonResource;
import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ChoosePhotoAutoUploadServer extends CommonActivity
{
	/**
	 * Request code for manual login; when an activity returns with it and RESULT_OK,
	 * onActivityResult finishes this screen as well.
	 */
	private static final int ACTIVITY_REQUEST_CODE_MANUAL_LOGIN = 0;
	
	private ListView mServerListView;
	private ServerListAdapter mServerListAdapter;
	private Button mCancelButton;

	/**
	 * Server currently being logged into; set by a list click, the "qidlogin" and "logout"
	 * actions, the TUTK relogin and each successful login result.
	 */
	private QCL_Server mCurrentServer = null;
	/**
	 * Written by the background task's doInBackground and read in onPostExecute after the task
	 * finishes.
	 */
	private ArrayList<QCL_Server> serverList = null;
	private QCL_Session mSession = null;
	private View view = null;
	private String serverID = null;
	/**
	 * Started after a successful login and interrupted by loginHandler when a login is found to be
	 * cancelled.
	 */
	private Thread updateDomainListThread;

	public final int SERVER_DELETE_CONTENT = 0;
	public final int SERVER_EDIT_CONTENT = 1;

	/**
	 * True while a login started here is in progress; loginFinished only posts the permission
	 * result when it is set, and loginHandler clears it at the end of every message.
	 */
	private boolean logingFlag = false;
	private  QBW_NASLoginHandler mNasLoginHandler = null;
	private AuthLoginListener mLoginListener = new AuthLoginListener();

	/**
	 * Lock and flag for the logout handshake: the cleanup thread sets mLogoutCleaned and notifies
	 * under this lock, and the list task waits on it.
	 */
	private final Object mThreadLock = new Object();
	private boolean mLogoutCleaned = false;
	
	/**
	 * Tells the next server-list load to wait for logout cleanup; the list task clears it before
	 * waiting.
	 */
	private boolean mUpdateLogout = false;	
	
	/**
	 * Mode flags filled from the "chooseFrom" extra in onCreate and read when choosing the next
	 * screen.
	 */
	private boolean chooseQGenieAutoUploadServer = false;
	private boolean chooseOpenInUploadServer = false;
	private boolean chooseFolderSyncServer = false;
	private boolean backToQfileLogin = false;
	
	/**
	 * Passed on as the "function" extra to the manual login and upload folder screens; 6 unless
	 * the intent supplies another value.
	 */
	private int method = 6;
	
	private QCL_GoogleAuthenticatorAutoPasteUtil mGoogleAuthenticatorAutoPasteCtrl = new QCL_GoogleAuthenticatorAutoPasteUtil();
	protected QBW_CommandResultController mCommandResultController =  null;
	/**
	 * Set by notifyTwoStepVerification; onResume and onPause only drive clipboard auto-paste of
	 * the security code while it is true.
	 */
	private boolean isShowDlg = false;
	/**
	 * Folder name from the "chooseFolder" extra; folder-sync setup stops early when it is empty.
	 */
	private String mChooseFolder = "";
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.hd_layout_choose_photo_auto_upload_server);
		setTitle(R.string.select_nas);

		Intent intent = getIntent();
		if(null != intent)
		{
			// Case-insensitive match; "QGenie" also reaches the final else below, which leaves the
			// Open-In flag false.
			chooseQGenieAutoUploadServer = (intent.getStringExtra("chooseFrom") != null && intent.getStringExtra("chooseFrom").equalsIgnoreCase("QGenie")) ? true : false;
			
			mChooseFolder = intent.getStringExtra("chooseFolder");
			// Maps "chooseFrom" to modes: "OpenIn" sets Open-In, "OpenInManual" also sets
			// backToQfileLogin and reads "function" from the extras Bundle, where a missing key
			// gives 0, and "FolderSync" sets folder-sync mode.
			if (intent.getStringExtra("chooseFrom") != null) {

				if (intent.getStringExtra("chooseFrom").equalsIgnoreCase("OpenIn")) {
					chooseOpenInUploadServer = true;
				} else if (intent.getStringExtra("chooseFrom").equalsIgnoreCase("OpenInManual")) {
					chooseOpenInUploadServer = true;
					backToQfileLogin = true;
					method = getIntent().getExtras().getInt("function");
				} else if (intent.getStringExtra("chooseFrom").equalsIgnoreCase("FolderSync")) {
					chooseFolderSyncServer = true;
				} else {
					chooseOpenInUploadServer = false;
				}
			} else {
				// Without "chooseFrom", "function" defaults to 6 and the Open-In flag comes from
				// the boolean "openin" extra.
				method = intent.getIntExtra("function", 6);
				chooseOpenInUploadServer = intent.getBooleanExtra("openin", false);
			}
		}
		
		getWindowManager().getDefaultDisplay();
		DebugLog.log("Locale:"+getResources().getConfiguration().locale.toString());

		mServerListView = (ListView) findViewById(R.id.realServerListView);

		mCancelButton = (Button) findViewById(R.id.cancelButton);
		if(mCancelButton != null)
			mCancelButton.setOnClickListener( onClickCancelButtonEvent );

		// Replaces the field's initial instance with one built for this activity; onResume and
		// onPause call into it.
		mGoogleAuthenticatorAutoPasteCtrl = QCL_GoogleAuthenticatorAutoPasteUtil.build(this);
	}

	@Override
	protected void onDestroy() {
		// Drops queued messages so a pending click or login result cannot start a login or a new
		// screen after the activity is destroyed.
		if (clickServerItemHandler != null){
			clickServerItemHandler.removeCallbacksAndMessages(null);
		}
		if (loginHandler != null){
			loginHandler.removeCallbacksAndMessages(null);
		}

		super.onDestroy();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		DebugLog.log("requestCode: "+requestCode + ", resultCode: " + resultCode);
		switch (requestCode) 
		{
			// Result of QID sign-in started by signinQID. Code 10 reloads the server from storage
			// by its unique ID, because sign-in may have changed it, and retries the login with
			// position -1. Code 11 is only logged. Any exception is logged and the screen stays as
			// it is.
			case 10200:
				try{
					if(RESULT_OK == resultCode){
						DebugLog.log("SystemConfig - ServerLogin onActivityResult() Activity.RESULT_OK");
					}else if(10 == resultCode){
						DebugLog.log("SystemConfig - ServerLogin onActivityResult() Target match");
						QBW_ServerController serverController = new QBW_ServerController(mActivity);
						mCurrentServer = serverController.getServer(mCurrentServer.getUniqueID());
						serverListOnItemClickProcess(-1);
					}else if(11 == resultCode){
						DebugLog.log("SystemConfig - ServerLogin onActivityResult() Target not match");
					}
				}catch (Exception e){
					e.printStackTrace();
				}
				break;
			case ACTIVITY_REQUEST_CODE_MANUAL_LOGIN:
				if (RESULT_OK == resultCode) {
					DebugLog.log("finishing...");
					finish();
				}
				break;
			default:
				break;
		}
	}

	/**
	 * CLEAR_TOP clears activities above an existing instance of this screen in the task.
	 */
	public static Intent createIntent(Context context)
	{
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.setClass(context, ChoosePhotoAutoUploadServer.class);
		return intent;
	}
	
	@SuppressWarnings("unchecked")
	private void showServerList()
	{
		// A new task runs on each call, so every resume or configuration change reloads and
		// rebuilds the list.
		new AsyncGetServerListTask().execute();
	}

	/**
	 * Not cancelable, so the user has to press the confirm button to close the message.
	 */
	private void showMessageAlarm(String title , String msg , View view)
	{
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		
		alertDialog.setCancelable(false);
		alertDialog.setTitle(title)
			.setMessage(msg)
			.setPositiveButton(getResources().getString(R.string.confirm),new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface aliDialog, int arg1)
				{
					aliDialog.dismiss();
				}
			});
		AlertDialog tempDialog = alertDialog.create();
		tempDialog.show();
	}

	/**
	 * Returns a new list and keeps the input order, so the date sort done before filtering carries
	 * over. Example: [A(QGenie), B, C] with isQGenie false gives [B, C]. A null or empty input
	 * gives an empty list.
	 */
	private ArrayList<QCL_Server> chooseServer(ArrayList<QCL_Server> serverList, boolean isQGenie) {
		ArrayList<QCL_Server> filterList = new ArrayList<QCL_Server>();
		if (serverList == null || serverList.size() == 0)
			return filterList;
		
		for(QCL_Server server : serverList) {
			if (isQGenie) {
				if(server.isQGenie())
					filterList.add(server);
			} else {
				if (!server.isQGenie())
					filterList.add(server);
			}
		}
		
		return filterList;
	}

	private View.OnClickListener onClickCancelButtonEvent = new View.OnClickListener() 
	{
		@Override
		public void onClick(View arg0) 
		{
			try{
				// RESULT_CANCELED is only set in "OpenInManual" mode, so that caller learns the
				// user backed out.
				if (backToQfileLogin) {
					setResult(RESULT_CANCELED);
				}
				finish();
			}catch(Exception ex){
				DebugLog.log(ex);
				finish();
			}
		}
	};
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		// Reloads the list so the adapter is rebuilt after the configuration change.
		showServerList();
		
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onResume() 
	{
		super.onResume();
		Intent intent = getIntent();
		// Each action is cleared to "" before it is handled, so a later resume does not run it
		// again. "connecttutk" logs in again with the selected session, "qidlogin" starts QID
		// sign-in for the server in the extras, and "logout" drops the selected session.
		if (intent != null && intent.getAction() != null) {
			if (intent.getAction().equals("connecttutk")) {
				getIntent().setAction("");
				serverLoginWithTUTK();
			}
			else if (intent.getAction().equals("qidlogin")) {
				getIntent().setAction("");
				mCurrentServer = getIntent().getParcelableExtra("targetServer");
				signinQID(mCurrentServer, "");
			} 
			else if (intent.getAction().equals("logout")) {
				getIntent().setAction("");
				mSession = CommonResource.selectedSession;
				if( null != mSession ) {
				// Set before the cleanup thread starts, so the showServerList call below waits for
				// the cleaned server to be saved.
				mUpdateLogout = true;
				mLogoutCleaned = false;
				serverID = mSession.getServer().getUniqueID();
				mCurrentServer = mSession.getServer();
				QBW_SessionManager.getSingletonObject().removeSession(mSession);
				// Cleans the server and saves it off the UI thread, then sets mLogoutCleaned and
				// notifies under the lock. Setting the flag under the lock lets a list task that
				// has not yet started waiting skip the wait.
				new Thread(new Runnable() {
					@Override
					public void run() {
						mCurrentServer = QCL_QNAPCommonResource.cleanSever(mCurrentServer, ChoosePhotoAutoUploadServer.this);
						new QBW_ServerController(mActivity).updateServer(mCurrentServer.getUniqueID(), mCurrentServer);
						synchronized (mThreadLock) {
							mLogoutCleaned = true;
							mThreadLock.notifyAll();
						}
					}
				}).start();
				}
			}
		}
		
		// Runs after the action handling so a logout's wait flag is already set when the list task
		// starts.
		showServerList();
		// While the two-step verification dialog is up, clipboard monitoring resumes, and a
		// changed clipboard is pasted in as the security code.
		if( isShowDlg )	mGoogleAuthenticatorAutoPasteCtrl.activityOnResume();
		if( isShowDlg && mGoogleAuthenticatorAutoPasteCtrl.isClipboardChanged()){
			mNasLoginHandler.setSecurtiyCode(mGoogleAuthenticatorAutoPasteCtrl.getClipboardText().toString());
		}
	}
	/**
	 * With a non-empty assignedQid, the QID and a sign-in site derived from the server's own QID
	 * are added. The result comes back to onActivityResult as request 10200.
	 */
	private void signinQID(QCL_Server server, String assignedQid)
	{
		Intent i = new Intent();
		Bundle bundle = new Bundle();
		if (server != null) { bundle.putParcelable("targetServer", server); }
		if (assignedQid != null && !assignedQid.isEmpty()) {
			bundle.putString("assignedQid", assignedQid);
			bundle.putString("qidLoginUrlSite", QCL_CloudUtil.getSigninSiteByQid(this,server.getQid()));
		}
		i.putExtras(bundle);
		i.setClass(this, QBW_QidLogin2.class);

		startActivityForResult(i, 10200);
	}
	/**
	 * Logs in again to the server of CommonResource.selectedSession over UDP after dropping that
	 * session and cleaning the server. Any exception, for example from a missing session, is
	 * logged and the progress dialog is closed on the UI thread.
	 */
	private void serverLoginWithTUTK() {

		try {
			logingFlag = true;
			mSession = CommonResource.selectedSession;
			serverID = mSession.getServer().getUniqueID();
			mCurrentServer = mSession.getServer();
			if (null != mSession) QBW_SessionManager.getSingletonObject().removeSession(mSession);
			mCurrentServer = QCL_QNAPCommonResource.cleanSever(mCurrentServer, this);

			// Cancels any earlier login so only one handler reports to this screen.
			if (null != mNasLoginHandler) {
				mNasLoginHandler.cancel();
				mNasLoginHandler = null;
			}

			mNasLoginHandler = new QBW_NASLoginHandler.Builder(this)
					.setQBW_AuthenticationAPI(new AuthController(this))
					.setSupportRedirect(true)
					.setLaunchBehavior(3)
					.create();
			mNasLoginHandler.NASLoginWithUDP(new AuthLoginListener(), mCurrentServer, new QCL_IPInfoItem());

		} catch (Exception e) {
			DebugLog.log(e);
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (null != mNasLoginHandler) mNasLoginHandler.disableProgressDialog();
				}
			});
		}
	}
	@Override
	protected void onPause() 
	{
		super.onPause();
		
		// Pairs with onResume: clipboard monitoring pauses only while the two-step verification
		// dialog is shown.
		if( isShowDlg )	mGoogleAuthenticatorAutoPasteCtrl.activityOnPause();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back behaves like the cancel button, including RESULT_CANCELED in "OpenInManual" mode.
		if (keyCode == KeyEvent.KEYCODE_BACK) 
		{
			if (backToQfileLogin) {
				setResult(RESULT_CANCELED);
			}
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Called from list clicks, adapter clicks through clickServerItemHandler, and with -1 after
	 * QID handling to retry the current server.
	 */
	private void serverListOnItemClickProcess( int position ) {
		DebugLog.log("position: " + position);
		DebugLog.log("position: " + position);
		// A position at or past the row count does nothing.
		if (position < mServerListView.getCount()) {
			QCL_Server server = null;
			// a negative position re-uses the current server, e.g. after QID sign-in
			if (position >= 0) {
				server = ((QCL_Server) mServerListView.getItemAtPosition(position));
			}else{
				server = mCurrentServer;
			}
			if (server != null) {
				mCurrentServer = server;
				// The global WebDAV port is set from the chosen server before login.
				SystemConfig.WEBDAV_PORT = server.getWebDavPort();
				if (QCL_NetworkCheck.networkIsAvailable(this) == false) 
				{
					Toast.makeText(this, R.string.noNetwork, Toast.LENGTH_LONG).show();
				} else {
					logingFlag = true;
					serverID = server.getUniqueID();
					// Clears login data from earlier attempts before a new login starts.
					server.cleanLoginRelatedList();
					if (null != mNasLoginHandler) {
						mNasLoginHandler.cancel();
						mNasLoginHandler = null;
					}
					// A remembered password ("1") logs in automatically, with the result arriving
					// in AuthLoginListener. Otherwise the credentials and next screen are handed
					// to ManualLoginActivity, and this screen finishes.
					if (mCurrentServer.getDoRememberPassword().equals("1")) {

						mNasLoginHandler =
								new QBW_NASLoginHandler.Builder(this)
										.setQBW_AuthenticationAPI(new AuthController(this))
										.setSupportRedirect(true)
										.setLaunchBehavior(4)
										.create();
						mNasLoginHandler.NASLoginWithUDP(new AuthLoginListener(), server, new QCL_IPInfoItem());

					} else {

						Intent intent = new Intent();
						Bundle bundle = new Bundle();
						bundle.putString("serverID", mCurrentServer.getUniqueID());
						bundle.putString("userName", mCurrentServer.getUsername());
						bundle.putString("password", mCurrentServer.getPassword());
						DebugLog.log("classMe.getName(): " + ChoosePhotoAutoUploadServer.class.getName());
						bundle.putString("previousActivityClassName", ChoosePhotoAutoUploadServer.class.getName());

						// The next screen class name depends on Open-In mode.
						if (!chooseOpenInUploadServer)
							bundle.putString("nextActivityClassName", "com.zendavel.qfilehd.activity.chooseuploadpathmode.ChooseUploadPathModeActivity");
						else
							bundle.putString("nextActivityClassName", "com.zendavel.qfilehd.uploadfile.UploadFolderSelector");
						intent.putExtras(bundle);
						intent.putExtra("server", mCurrentServer);
						intent.putExtra("function", method);
						intent.putExtra("openin", chooseOpenInUploadServer);
						intent.setClass(this, ManualLoginActivity.class);
						startActivity(intent);
						finish();
					}
				}
			}

		}
	}
	AdapterView.OnItemClickListener serverListOnItemClick = new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			serverListOnItemClickProcess(position);
		}
	};
	
	/**
	 * Moves focus from the previously focused row to the selected row, so key navigation follows
	 * the selection.
	 */
	AdapterView.OnItemSelectedListener serverListOnItemSelected = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> parent, 
				View view, int position, long id) {
			if(parent.getFocusedChild()!=null)
				parent.getFocusedChild().setFocusable(false);
			if(view!=null)
			{
				view.setFocusable(true);
				view.requestFocus();			
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) 
		{
			
		}
	};
	/**
	 * Loads saved servers off the UI thread. Messages 1 and 2 to progressDialogHandler show and
	 * hide the progress dialog around the load.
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

			// After a logout, waits at most 30 s (30 * 1000 ms) for the cleanup thread so the list
			// shows the cleaned server. The flag is checked under the lock, so a notify sent
			// earlier is not missed.
			if(mUpdateLogout){
				mUpdateLogout = false;
				synchronized (mThreadLock) {
					try {
						if (!mLogoutCleaned) mThreadLock.wait(30 * 1000);
					} catch (InterruptedException e) {
						DebugLog.log(e);
					}
				}
			}

			QBW_ServerController serverController = new QBW_ServerController(ChoosePhotoAutoUploadServer.this);

			serverList = serverController.getServerList();
			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			super.onPostExecute(result);

			progressDialogHandler.sendEmptyMessage(2);
			// A null or empty list leaves the current adapter and listeners unchanged.
			if (null != serverList && serverList.size() > 0)
			{
				// Sorts newest first before filtering, and chooseServer keeps that order.
				Collections.sort(serverList, new DateModifiedComparator());
				ArrayList<QCL_Server> filterList = chooseServer(serverList, chooseQGenieAutoUploadServer);

				mServerListAdapter = new ServerListAdapter(ChoosePhotoAutoUploadServer.this, filterList, false);
				// The adapter reports row clicks through clickServerItemHandler, with the row
				// position in arg1.
				mServerListAdapter.setClickItemNotifyHandler(clickServerItemHandler);
				mServerListView.setAdapter(mServerListAdapter);
				mServerListView.setVisibility(View.VISIBLE);
				mServerListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
				mServerListView.setOnItemClickListener(serverListOnItemClick);
				mServerListView.setOnItemSelectedListener(serverListOnItemSelected);
				mServerListView.setItemsCanFocus(true);
				mServerListAdapter.setMode(0);
			}
		}

		@Override
		protected void onCancelled()
		{
			super.onCancelled();
		}
	}

	/**
	 * Sorts servers by modified-time string in descending character order. Example: arg0 "a1" and
	 * arg1 "b2" give a positive result, so arg1 is placed first.
	 */
	class DateModifiedComparator implements Comparator<Object>
	{
		@Override
		public int compare(Object arg0, Object arg1)
		{
			String lhsLowerCase = ((QCL_Server) arg0).getModifiedTime();
			String rhsLowerCase = ((QCL_Server) arg1).getModifiedTime();
			return rhsLowerCase.toLowerCase().compareTo(lhsLowerCase.toLowerCase());
		}
	}
	
	/**
	 * Receives login results. Code 52 cancels and ends the login. Code 60 tries to match the
	 * server to a cloud device from the QID controller, retrying the login if a QID results and
	 * otherwise starting QID sign-in. Code 61 starts QID sign-in with the server's QID
	 * preassigned.
	 */
	class AuthLoginListener implements QBW_LoginStatusListener
	{
		@Override
		public void loginFinished(int responseCode, QCL_Session session, QBW_CommandResultController resultController)
		{
			mCommandResultController = resultController;
			if (responseCode == 52) {
				if (null != mNasLoginHandler) {
					mNasLoginHandler.cancel();
					mNasLoginHandler.disableProgressDialog();
				}
				logingFlag = false;
				return;
			}else if (responseCode == 60){
				QBW_QidController qidController = QidControllerManager.getInstance( ChoosePhotoAutoUploadServer.this );
				if( qidController != null && qidController.getCloudDeviceListCount() != 0 ){
					mCurrentServer = qidController.updateSimilarCloudDeviceToServer(mCurrentServer);
					if( mCurrentServer.getQid() != null && ! mCurrentServer.getQid().isEmpty() )
						serverListOnItemClickProcess(-1);
					else
						signinQID(mCurrentServer, "");
				}else
					signinQID(mCurrentServer, "");
				return;
			}else if(responseCode == 61){
				signinQID(mCurrentServer, mCurrentServer.getQid());
				return;
			}

			// Any other code is taken as a session: it is stored locally and copied into
			// CommonResource.selectedSession. While the login is still active, the NAS read/delete
			// check result is posted as the message code to loginHandler.
			mSession = session;
			serverID = session.getServer().getUniqueID();
			mCurrentServer = session.getServer();
			CommonResource.selectedSession = new QCL_Session(session);
			if( logingFlag  )
			{
				QBW_CommandResultController commentResultController = new QBW_CommandResultController();
				final int message = ListController.isNasReadDeletable(mSession, mActivity, commentResultController);
				loginHandler.sendEmptyMessage(message);
			}
		}

		@Override
		public void updateServerAsForceSSL(QCL_Server server) {

		}

		@Override
		public void sendInformation(String message)
		{
		}
		@Override
		public void notifyBatteryInfo(String portalSite, String epid)
		{}

		@Override
		public void notifyConnectionTypeChange(String portalSite){}

		@Override
		public void notifyTwoStepVerification( boolean showDialog )
		{
			// Records whether the two-step verification dialog is shown, which onResume and
			// onPause check.
			isShowDlg = showDialog;
		}

		@Override
		public void notifyOnNasLoginStart(QCL_Server server, QCL_IPInfoItem ipInfo) { }

		@Override
		public void notifyOnNasLoginEnd(QCL_Server server, QCL_IPInfoItem ipInfo) {}

	}

	/**
	 * Turns adapter click messages into the same click handling as the list, using the row in
	 * arg1.
	 */
	public Handler clickServerItemHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			int select = msg.arg1;
			serverListOnItemClickProcess(select);
		}
	};

	/**
	 * msg.what carries the isNasReadDeletable result, and the folder-sync branches treat 0 as
	 * readable and deletable. A missing session, an empty sid or a non-zero handler error code
	 * counts as failure. Error code 3 shows wrong credentials, 11 shows the firmware minimum, 1
	 * shows no network, and 2, 13 or any other code shows connection failed.
	 */
	public Handler loginHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			QBW_ServerController serverController = new QBW_ServerController(mActivity);
			mNasLoginHandler.disableProgressDialog();
			if (logingFlag == false) {
				// login was cancelled meanwhile
				if (mNasLoginHandler != null) {
					mNasLoginHandler.cancel();
				}
				if (updateDomainListThread != null) {
					updateDomainListThread.interrupt();
				}
			} else if (mSession == null || mSession.getSid().equals("") || logingFlag == false || mNasLoginHandler.getErrorCode() != 0) {
				DebugLog.log("Login failed");
				DebugLog.log("mNasLoginHandler.getErrorCode(): " + mNasLoginHandler.getErrorCode());
				switch (mNasLoginHandler.getErrorCode()) {
					case 2:
						showMessageAlarm(mSession.getServerName(), getResources().getString(R.string.str_connection_failed), view);
						break;
					case 11:
						DebugLog.log("FW version error");
						showMessageAlarm(mSession.getServerName(), getResources().getString(R.string.str_only_support_nas_firmware_version_and_above,"4.2.0"), view);
						break;
					case 3:
						showMessageAlarm(mSession.getServerName(), getResources().getString(R.string.wrongUsernameorPassword), view);
						break;
					case 13:
						showMessageAlarm(mSession.getServerName(), getResources().getString(R.string.str_connection_failed), view);
						break;
					case 1:
						showMessageAlarm(mSession.getServerName(), getResources().getString(R.string.noNetwork), view);
						break;
					default:
						showMessageAlarm(mSession.getServerName(), getResources().getString(R.string.str_connection_failed), view);
						break;
				}
			} else {
				DebugLog.log("sid: " + mSession.getSid());
				// In folder-sync mode, if folder sync is already on and the check gave 0, the user
				// is asked to change the sync folder. On yes, all folder sync for this server
				// stops, and mOnSetFolderSync continues the setup. If the check failed, a
				// permission or network warning closes the screen. If folder sync is off, setup
				// goes straight on.
				if(chooseFolderSyncServer) {
					final SharedPreferences myPrefs = mActivity.getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE);
					boolean isFolderSyncEnabled = myPrefs.getBoolean("folder_sync_is_enabled", false);

					if(isFolderSyncEnabled) {
						// An array so the checkbox listener can change the value that the yes
						// button reads later.
						final boolean[] isCheckRemoveRemoteFolderSyncFolder = {false};

						if (msg.what == 0) {
							QBU_DialogManagerV2.showMessageDialog(mActivity,
									getResources().getString(R.string.warning),
									getResources().getString(R.string.notify_change_sync_folder),
									true,
									isCheckRemoveRemoteFolderSyncFolder[0],
									getString(R.string.notify_disable_sync_folder_with_delete_remote_folder, "Qsync/Mobile"),
									new CompoundButton.OnCheckedChangeListener() {
										@Override
										public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
											isCheckRemoveRemoteFolderSyncFolder[0] = isChecked;
										}
									},
									false,
									android.R.string.yes,
									android.R.string.no,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {

											// Clears the stored "folder_sync_problem_dialog_show"
											// preference before folder sync is stopped.
											myPrefs.edit().putBoolean("folder_sync_problem_dialog_show", false).commit();

											SyncFileManager.getInstance(mActivity).StopAllFolderSync(
													mSession.getServer().getUniqueID(),
													mOnSetFolderSync, isCheckRemoveRemoteFolderSyncFolder[0]);

										}
									},
									null);
						} else {
							if (QCL_NetworkCheck.isNetworkAvailable(mActivity))        //Network OK,  but still can't r/w this folder
                                QBU_DialogManagerV2.showMessageDialog(mActivity, mActivity.getString(R.string.warning),
										mActivity.getString(R.string.you_do_not_have_the_correct_permission_storage_full), 0, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {

										finish();
									}
								});
							else
                                QBU_DialogManagerV2.showMessageDialog(mActivity,
										mActivity.getString(R.string.warning),
										mActivity.getString(R.string.noNetwork), 0, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {

										finish();
									}
								});
						}

					} else {
						setChangeFolderSyncFolder(msg.what);
					}

				} else if(mCurrentServer != null && serverID != null  && logingFlag){
					updateDomainListThread = new CommonResource.UpdateDomainListThread(
							ChoosePhotoAutoUploadServer.this,
							serverController,
							serverID,
							mSession,
							2,
							mCommandResultController);
					updateDomainListThread.start();
					if (mCurrentServer != null) {
						if (chooseOpenInUploadServer) {
							Intent intent = new Intent();
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							intent.setClass(ChoosePhotoAutoUploadServer.this, UploadFolderSelectorActivity.class);
							intent.putExtra("function", method);
							intent.putExtra("openin", true);
							intent.putExtra("server", mCurrentServer);
							startActivityForResult(intent, 3);
						}
						else {
							Intent intent = new Intent();
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							intent.setClass(ChoosePhotoAutoUploadServer.this, ChooseUploadPathModeActivity.class);
							intent.putExtra("server", mCurrentServer);
							startActivity(intent);
						}
						finish();
					}
				}
			}
			// Cleared after every message, so a late login result is not acted on twice.
			logingFlag = false;
		}
	};

	/**
	 * Runs on the UI thread because it is also called from mOnSetFolderSync. It returns without
	 * action if the activity is gone or no folder was chosen. A result of 0 shows the battery
	 * optimization dialog and a completion message whose OK enables folder sync and finishes. Any
	 * other result shows a permission or network warning that finishes on OK.
	 */
	private void setChangeFolderSyncFolder(final int VolumeReadDeletable) {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if( null == mActivity || mActivity.isDestroyed() )	return;
				if( !SyncUtils.isStringNotEmpty(mChooseFolder) ){
					DebugLog.log("Would not choose folder for Folder Sync");
					return;
				}
				if( VolumeReadDeletable == 0 ){
					
					String desc = String.format(mActivity.getString(R.string.setup_completed_hint_for_set_folder_sync),
							mChooseFolder,
							"Qsync/Mobile");
					DynamicPermissionManager.getInstance().showBatteryOptimizeDialog(mActivity, null, null);
                    QBU_DialogManagerV2.showMessageDialog(mActivity,
							mActivity.getString(R.string.setup_is_complete), desc, 0, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The completion toast only appears when enableFolderSync returns
							// true, but the screen finishes either way.
							if(SyncFileManager.getInstance(mActivity).enableFolderSync(mActivity,mSession,null)){
								Toast.makeText(mActivity, getString(R.string.setup_is_complete), Toast.LENGTH_LONG).show();
							}
							finish();
						}
					});
				}else{
					if( QCL_NetworkCheck.isNetworkAvailable(mActivity) )		//Network OK,  but still can't r/w this folder
                        QBU_DialogManagerV2.showMessageDialog(mActivity, mActivity.getString(R.string.warning),
								mActivity.getString(R.string.you_do_not_have_the_correct_permission_storage_full), 0, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								finish();
							}
						});
					else
                        QBU_DialogManagerV2.showMessageDialog(mActivity,
								mActivity.getString(R.string.warning),
								mActivity.getString(R.string.noNetwork), 0, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								finish();
							}
						});
				}
			}
		});
	}

	/**
	 * Called after folder sync stops. It finds the server that was monitoring folder sync for the
	 * session ID. If the user asked to delete the remote folder and that server exists, it
	 * acquires a session and waits for the deletion. It then runs the read/delete check again and
	 * passes the result to setChangeFolderSyncFolder. Without deletion the session passed to the
	 * check stays null.
	 */
	private SyncFileManager.OnSetFolderSync mOnSetFolderSync = new SyncFileManager.OnSetFolderSync() {
		@Override
		public void onStopFinish(String sessionId, boolean isFullDelete,boolean isCheckRemoveRemoteFolderSyncFolder) {
			QCL_Server currentFolderSyncServer = null;
			QBW_ServerController serverController=new QBW_ServerController(mActivity);
			currentFolderSyncServer = serverController.getMonitorServer(sessionId,TransferTaskParam.SyncType.FOLDER_SYNC.ordinal());
			if(currentFolderSyncServer == null) {
				DebugLog.log("Error @ChoosePhotoAutoUploadServer, server is null");
			}

			QCL_Session session = null;
		 	if(isCheckRemoveRemoteFolderSyncFolder && currentFolderSyncServer != null) { //Remove remote folder
				QBW_CommandResultController resultController = new QBW_CommandResultController();
				session = SessionManager.getSingletonObject()
						.acquireSession(currentFolderSyncServer,resultController);
				SyncFileManager.getInstance(mActivity).WaitForDeleteFolderSyncFolder(session, progressDialogHandler, 0);
			}

			int VolumeReadDeletable = ListController.isNasReadDeletable(session,
					mActivity, new QBW_CommandResultController());
			setChangeFolderSyncFolder(VolumeReadDeletable);
		}
	};

	/**
	 * Message 1 shows the progress dialog and 2 hides it. Messages are only acted on when handled
	 * on the main looper, and other codes are ignored.
	 */
	private Handler progressDialogHandler = new Handler() {
		@Override
		public void handleMessage(Message msg)
		{
			if (Looper.myLooper() == Looper.getMainLooper())
			{
				switch(msg.what)
				{
					case 1:
						showProgressDialog(true, false, false, null);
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
}
