/*
 * Decides at launch whether to open the folder sync main page or to send the user back to NAS
 * search and sign-in, and hosts a bottom navigation bar that opens the other pages. startPage is
 * the hub: it reads a stored server unique id from the "qsync_preferences" shared preferences and
 * loads that server. It then either launches FolderSyncActivity, after the manage-external-storage
 * permission check, or clears stored QID and server data and opens SearchNasActivity. Results
 * return through onActivityResult: a successful sign-in leads to the QID server-list page, whose
 * return re-runs startPage, while closing the folder sync page or cancelling sign-in finishes this
 * activity. selectedServer carries the server across these steps and is passed as the "server"
 * extra to each page.
 */
package com.zendavel.qsyncpro.serverlogin;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationItemView;
import com.google.android.material.bottomnavigation.BottomNavigationMenuView;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.zendavel.qsyncpro.R;
import com.zendavel.qsyncpro.common.CommonActionBarActivity;
import com.zendavel.qsyncpro.common.DynamicPermissionManager;
import com.zendavel.qsyncpro.common.IFDEF;
import com.zendavel.qsyncpro.common.SystemConfig;
import com.zendavel.qsyncpro.common.eos.EndOfLifeActivity;
import com.zendavel.qsyncpro.commonModule.SearchNasActivity;
import com.zendavel.qsyncpro.commonModule.Splash;
import com.zendavel.qsyncpro.globalsettings.GlobalSettingsActivity;
import com.zendavel.qsyncpro.nasfilelist.FolderSyncActivity;
import com.zendavel.qsyncpro.nasfilelist.PairFolderSelectSyncActivity;
import com.zendavel.qsyncpro.transferstatus.SyncUtils;
import com.zendavel.qsyncpro.transferstatus.TransferManager;
import com.lanmetro.base.ui.activity.fragment.QBU_BaseFragment;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogManagerV2;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_QidController;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_ServerController;
import com.lanmetro.common.library.database.QCL_QidInfoDatabaseManager;
import com.lanmetro.common.library.database.QCL_SQLiteDatabaseManager;
import com.lanmetro.common.library.database.QCL_ServerListDatabaseManager;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.sdcard.QCL_File;
import com.lanmetro.debugtools.DebugLog;

import java.lang.reflect.Field;

public class WelcomeLoginServer extends CommonActionBarActivity {
    /**
     * Any result for this request code finishes this activity, whatever the result code, so
     * leaving the main page also ends this screen.
     */
    private static final int REQUEST_CODE_FOLDER_SYNC_PAGE = 10300;
    /**
     * Any result for this request code re-runs startPage, so the stored folder-sync server id is
     * read again.
     */
    private static final int REQUEST_CODE_ONLY_SHOW_SERVER_LIST_BY_QID = 10301;

    /**
     * Only the presence of this extra is checked, never its value; when present, onCreate calls
     * changeService with false.
     */
    public static final String SET_BACKGROUND_SERVICE = "SET_BACKGROUND_SERVICE";

    /**
     * Set only by startPage when a stored id exists; otherwise it keeps its earlier value, null at
     * first, and is still sent as the "server" extra to sign-in, settings and pair-folder pages.
     */
    private QCL_Server selectedServer = null;
    private BottomNavigationView navigation= null;
    /**
     * Filled from the "launch_main_page_from" extra; when it equals Splash, launchMainActivity
     * also opens EndOfLifeActivity.
     */
    private Class<?> launchMainPageFrom;

    private TextView mTextMessage;
    /**
     * Each handled item returns true so the bar marks it selected, and unknown ids return false.
     * Home re-runs the startPage decision; the sync file list and server list pages use
     * FLAG_ACTIVITY_CLEAR_TOP, so an instance already in the task is brought forward with the
     * pages above it closed.
     */
    private BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener
            = new BottomNavigationView.OnNavigationItemSelectedListener() {

        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem item) {
            switch (item.getItemId()) {
                case R.id.navigation_home:
                    mTextMessage.setText(R.string.title_home);
                    startPage();
                    return true;
                case R.id.navigation_sync_file_list:
                    Intent pairFolderIntent = new Intent();
                    pairFolderIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    pairFolderIntent.putExtra("server", selectedServer);
                    // The pair-folder page starts at this fixed server path.
                    pairFolderIntent.putExtra("PairFolderSelectSyncActivity.start_path", "/home/.Qsync/");
                    pairFolderIntent.setClass(WelcomeLoginServer.this, PairFolderSelectSyncActivity.class);
                    startActivity(pairFolderIntent);
                    return true;
                case R.id.navigation_server_list:
                    Intent loginPageIntent = new Intent();
                    loginPageIntent.setClass(getApplicationContext(), ServerLoginActivity.class);
                    loginPageIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    loginPageIntent.putExtra("only_show_server_list", true);
                    startActivity(loginPageIntent);
                    return true;
                case R.id.navigation_setting:
                    Intent settingsIntent = new Intent();
                    settingsIntent.putExtra("server", selectedServer);
                    settingsIntent.setClass(WelcomeLoginServer.this, GlobalSettingsActivity.class);
                    // Request code 10201 has no branch in onActivityResult, so the settings result
                    // only reaches the visible fragment.
                    startActivityForResult(settingsIntent, 10201);
                    return true;
                case R.id.navigation_sign_in:
                    Intent signInIntent = new Intent();
                    signInIntent.putExtra("server", selectedServer);
                    signInIntent.setClass(WelcomeLoginServer.this, SearchNasActivity.class);
                    // 10200 is the sign-in request code: RESULT_OK moves on to the QID server list
                    // and RESULT_CANCELED finishes this activity.
                    startActivityForResult(signInIntent, 10200);
                    return true;
            }
            return false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Intent launchIntent =this.getIntent();
        // Both extras are read before super.onCreate, so they are already applied when the frame
        // set up there runs startPage.
        if(launchIntent!=null && launchIntent.hasExtra(SET_BACKGROUND_SERVICE)){
            TransferManager.getInstance().changeService(getApplicationContext(),false);
        }
        if(launchIntent!=null && launchIntent.hasExtra("launch_main_page_from")){
            launchMainPageFrom = (Class<?>) launchIntent.getSerializableExtra("launch_main_page_from");
        }
        // The frame built by super.onCreate runs startPage, which reads launchMainPageFrom.
        super.onCreate(savedInstanceState);
        setActionBarTitle(R.string.appName);
    }

    @Override
    protected boolean initMainFrameControl(Bundle savedInstanceState) {
        // startPage runs after the base frame is ready but before the message and navigation views
        // are looked up, so it may start another activity while this layout is still being wired.
        boolean result = super.initMainFrameControl(savedInstanceState);
        startPage();
            mTextMessage = (TextView) findViewById(R.id.message);
            navigation = (BottomNavigationView) findViewById(R.id.navigation);
            // The listener and the shift-mode change are applied only when the layout has a view
            // with this id.
            if (navigation != null) {
                navigation.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);
                disableShiftMode(navigation);
            }

        return result;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result codes other than OK and CANCELED leave this page as it is.
        if (requestCode == 10200) {
            if (resultCode == RESULT_OK) {
                startChooseServerByQidPage();
            } else if (resultCode == RESULT_CANCELED){
                finish();
            }
        } else {
            switch (requestCode) {
                case REQUEST_CODE_FOLDER_SYNC_PAGE:
                    finish();
                    break;
                case REQUEST_CODE_ONLY_SHOW_SERVER_LIST_BY_QID:
                    startPage();
                    break;
                // returning from the manage external storage permission page
                case DynamicPermissionManager.REQUEST_CODE_MANAGE_EXTERNAL_STORAGE:
                    // The check applies only when the build flag is on and the device runs above Q
                    // (API 29); otherwise returning here does nothing.
                    if(IFDEF.ENABLE_MANAGE_EXTERNAL_STORAGE && Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                        if (!DynamicPermissionManager.isGetManageExternalStoragePermission()) {
                            // Without the permission the user can only acknowledge and the
                            // activity finishes; with it, the main page opens directly instead of
                            // re-running startPage.
                            QBU_DialogManagerV2.showMessageDialog(mActivity, getString(R.string.str_note), getString(R.string.need_manage_external_storage_permission, getString(R.string.appName)), R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    mActivity.finish();
                                }
                            });
                        } else {
                            launchMainActivity();
                        }
                    }
                    break;
                default:
                    break;
            }
        }
        // Every result is also forwarded to the fragment shown in the main container, so a base
        // fragment there can react to the same request codes.
        Fragment contentFragment = getVisibleFragmentFromMainContainer();
        if(contentFragment instanceof QBU_BaseFragment){
            ((QBU_BaseFragment)contentFragment).onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void startPage() {
        // A missing or empty id means no folder-sync server is stored, which leads to clearing QID
        // device lists and signing in again.
        String folderSyncServer = mActivity.getSharedPreferences("qsync_preferences", MODE_PRIVATE).getString("folder_sync_server_uniqueid", null);
        if (SyncUtils.isStringNotEmpty(folderSyncServer)) {
            QBW_ServerController serverController = new QBW_ServerController(getApplicationContext());
            selectedServer = serverController.getServer(folderSyncServer);
            // The stored id matches no saved server, so stored data is cleared and sign-in starts.
            if (selectedServer == null) {
                backToSearchNasActivity();
            } else {
                // Failures while updating QID info are logged and ignored, so the permission check
                // and main page still follow.
                try {
                    QBW_QidController qidController = new QBW_QidController(getApplicationContext());
                    // For a server signed in through a QID that has no QID recorded, the QID info
                    // of a similar cloud device is copied onto it and saved without changing the
                    // server order.
                    if (qidController.isServerLoginQid(selectedServer.getMycloudnas(), selectedServer.getMAC0())) {
                        if (selectedServer.getQid() == null || selectedServer.getQid().isEmpty()) {
                            selectedServer = qidController.updateSimilarCloudDeviceQidInfoToServer(selectedServer);
                            serverController.updateServerNoChangeOrderToDB(selectedServer.getUniqueID(), selectedServer);
                        }
                    }
                } catch (Exception e) {
                    DebugLog.log(e);
                }
                // When this returns false the method stops; the main page is then opened from the
                // manage-external-storage branch of onActivityResult if that result comes back
                // with the permission granted.
                if(!DynamicPermissionManager.getManageExternalStoragePermission(this, DynamicPermissionManager.getScopeStoragePermissionPositiveBtnClickListener(this))){
                    return;
                }
                launchMainActivity();
            }
        } else {
            if(isSigninQid()){
                QBW_QidController cqidController = new QBW_QidController(mActivity);
                // Cloud device lists are deleted for each stored QID here, and the QID entries
                // themselves are deleted next in backToSearchNasActivity.
                for(String qid : cqidController.getQidListFromDB()){
                    cqidController.deleteCloudDeviceListFromDB(qid);
                }
            }
            backToSearchNasActivity();
        }
    }

    private void launchMainActivity() {
        // The download folder is created first so it exists when the main page opens.
        new QCL_File(this, SystemConfig.getDownloadPath(this)).mkdirs();
        Intent folderSyncIntent = new Intent();
        folderSyncIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        folderSyncIntent.putExtra("server", selectedServer);
        folderSyncIntent.setClass(WelcomeLoginServer.this, FolderSyncActivity.class);
        // Started for a result so that closing the folder sync page finishes this activity as
        // well.
        startActivityForResult(folderSyncIntent, REQUEST_CODE_FOLDER_SYNC_PAGE);

        // Compared by class identity; the end-of-life page opens on top of the folder sync page
        // only when this screen was launched from Splash.
        if(launchMainPageFrom == Splash.class){
            Intent eosIntent = new Intent(WelcomeLoginServer.this, EndOfLifeActivity.class);
            startActivity(eosIntent);
        }
    }

    private void backToSearchNasActivity() {
        // QID entries are deleted only when any exist, then the whole stored server list is
        // deleted on every call, so sign-in always begins with no saved servers.
        if (isSigninQid()) {
            QCL_QidInfoDatabaseManager qidDB = new QCL_QidInfoDatabaseManager(getApplicationContext(), QCL_SQLiteDatabaseManager.getDefaultDatabaseName(getApplicationContext()), null, QCL_SQLiteDatabaseManager.getDefaultDatabaseVersion(getApplicationContext()));
            qidDB.deleteAll();
        }

        QCL_ServerListDatabaseManager manager = new QCL_ServerListDatabaseManager(this.getApplicationContext());
        manager.deleteAll();
        Intent loginIntent = new Intent();
        loginIntent.putExtra("server", selectedServer);
        loginIntent.putExtra("isShowRegionSetting",true);
        loginIntent.setClass(WelcomeLoginServer.this, SearchNasActivity.class);
        startActivityForResult(loginIntent, 10200);
    }

    /**
     * check whether the user is sign-in qid or not
     */
    private boolean isSigninQid(){
        // Returns true only when the QID table query gives at least one row; a null cursor or a
        // query error counts as not signed in, and the finally block closes the cursor on every
        // path.
        boolean result = false;
        Cursor cursor = null;
        QCL_QidInfoDatabaseManager qidDB = new QCL_QidInfoDatabaseManager(getApplicationContext(), QCL_SQLiteDatabaseManager.getDefaultDatabaseName(getApplicationContext()), null, QCL_SQLiteDatabaseManager.getDefaultDatabaseVersion(getApplicationContext()));
        try{
            cursor = qidDB.query();
            if(cursor != null && cursor.getCount() > 0){
                result = true;
            }
        }catch (Exception e){
            DebugLog.log(e);
        } finally{
            if(cursor != null){
                cursor.close();
            }
        }
        return result;
    }

    private void startChooseServerByQidPage() {
        // With a QID signed in, the server list opens only if at least one server is stored; with
        // none, a dialog reports that no NAS is bound and its OK button re-runs startPage. Without
        // a QID, startPage runs directly.
        if (isSigninQid()) {
            QBW_ServerController serverController = new QBW_ServerController(getApplicationContext());
            if(serverController.getSeverListCount() > 0){
                Intent qidLoginIntent = new Intent();
                qidLoginIntent.setClass(getApplicationContext(), ServerLoginActivity.class);
                qidLoginIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                qidLoginIntent.putExtra("only_show_server_list", true);
                startActivityForResult(qidLoginIntent, REQUEST_CODE_ONLY_SHOW_SERVER_LIST_BY_QID);
            }else{
                QBU_DialogManagerV2.showMessageDialog(mActivity, "", getString(R.string.message_not_bound_to_any_nas), false, android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startPage();
                    }
                });
            }
        } else {
            startPage();
        }
    }

    /**
     * Turns off the label-shifting mode of a bottom navigation bar by writing false to the private
     * "mShiftingMode" field of its first child, taken to be the menu view, then sets each item's
     * checked state again.
     */
    public static void disableShiftMode(BottomNavigationView view) {
        BottomNavigationMenuView menuView = (BottomNavigationMenuView) view.getChildAt(0);
        try {
            Field shiftingMode = menuView.getClass().getDeclaredField("mShiftingMode");
            shiftingMode.setAccessible(true);
            shiftingMode.setBoolean(menuView, false);
            // Access to the field is switched back off once the value is written.
            shiftingMode.setAccessible(false);
            for (int i = 0; i < menuView.getChildCount(); i++) {
                BottomNavigationItemView item = (BottomNavigationItemView) menuView.getChildAt(i);
                // set once again checked value, so view will be updated
                //noinspection RestrictedApi
                item.setChecked(item.getItemData().isChecked());
            }
        } catch (NoSuchFieldException e) {

        } catch (IllegalAccessException e) {

        }
    }

    @Override
    protected int getIdMainContentLayout() {
        return R.layout.activity_welcome_login_server;
    }

    @Override
    protected int getIdMainContainerView() {
        // getVisibleFragmentFromMainContainer looks in this container for the fragment that
        // receives forwarded activity results.
        return R.id.fragment_container;
    }

    @Override
    protected boolean processBackPressed() {
        // return true to consume the back key and don't let its super to process it for finishing this activity
        return false;
    }

}
