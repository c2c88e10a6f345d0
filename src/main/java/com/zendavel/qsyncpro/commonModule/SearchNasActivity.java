package com.zendavel.qsyncpro.commonModule;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zendavel.qsyncpro.R;
import com.zendavel.qsyncpro.common.CommonActionBarActivity;
import com.zendavel.qsyncpro.common.CommonResource;
import com.zendavel.qsyncpro.controller.AuthController;
import com.lanmetro.base.ui.activity.startupwizard.region.QBU_RegionSettingActivity;
import com.lanmetro.base.wrapper.loginmanager.QBW_LoginStatusListener;
import com.lanmetro.base.wrapper.loginmanager.QBW_NASLoginHandler;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_ServerController;
import com.lanmetro.common.library.datastruct.QCL_IPInfoItem;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.common.library.startupwizard.QCL_RegionUtil;
import com.lanmetro.common.library.util.QCL_NetworkCheck;
import com.lanmetro.common.library.util.QCL_ScreenUtil;
import com.lanmetro.debugtools.DebugLog;

import java.util.UUID;

/**
 * Adds a NAS by its address, port and account: the NAS is logged in to through
 * QBW_NASLoginHandler with AuthController (as the server list does), and only a NAS that lets the
 * account in is saved (QBW_ServerController). With extra "isShowRegionSetting" true the page also
 * offers the region choice. The first NAS added becomes the app's NAS (the folder sync server the
 * start page opens); the page then returns RESULT_OK with the saved server in extra "server".
 */
public class SearchNasActivity extends CommonActionBarActivity {
    private static final String TAG = "SearchNasActivity - ";
    private static final String EXTRA_SHOW_REGION_SETTING = "isShowRegionSetting";
    private static final String DEFAULT_PORT = "8080";

    protected View mAddressLayout = null;
    protected EditText mNameEdit = null;
    protected EditText mHostEdit = null;
    protected EditText mPortEdit = null;
    protected CheckBox mSslCheckBox = null;
    protected EditText mUsernameEdit = null;
    protected EditText mPasswordEdit = null;
    private View mRegionLayout = null;
    private TextView mRegionText = null;

    /** The saved server the form edits; null while a new NAS is added. */
    protected QCL_Server mServer = null;
    private QBW_NASLoginHandler mNasLoginHandler = null;
    private boolean mLoggingIn = false;

    @Override
    protected int getIdMainContentLayout() {
        return R.layout.activity_search_nas;
    }

    @Override
    protected boolean initMainFrameControl(Bundle savedInstanceState) {
        super.initMainFrameControl(savedInstanceState);
        setActionBarTitle(R.string.add_nas);

        mAddressLayout = findViewById(R.id.search_nas_address_layout);
        mNameEdit = (EditText) findViewById(R.id.search_nas_name);
        mHostEdit = (EditText) findViewById(R.id.search_nas_host);
        mPortEdit = (EditText) findViewById(R.id.search_nas_port);
        mSslCheckBox = (CheckBox) findViewById(R.id.search_nas_ssl);
        mUsernameEdit = (EditText) findViewById(R.id.search_nas_username);
        mPasswordEdit = (EditText) findViewById(R.id.search_nas_password);
        mRegionLayout = findViewById(R.id.search_nas_region_layout);
        mRegionText = (TextView) findViewById(R.id.search_nas_region_text);
        mPortEdit.setText(DEFAULT_PORT);

        Intent intent = getIntent();
        boolean showRegion = intent != null && intent.getBooleanExtra(EXTRA_SHOW_REGION_SETTING, false);
        mRegionLayout.setVisibility(showRegion ? View.VISIBLE : View.GONE);
        mRegionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(SearchNasActivity.this, QBU_RegionSettingActivity.class));
            }
        });

        Button loginButton = (Button) findViewById(R.id.search_nas_login);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                QCL_ScreenUtil.hideSoftInput(SearchNasActivity.this, v.getWindowToken());
                QCL_Server server = buildServerFromForm();
                if (server != null) {
                    submitServer(server);
                }
            }
        });
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mRegionText != null) {
            mRegionText.setText(QCL_RegionUtil.isInChina(this) ? R.string.qbu_region_china : R.string.qbu_region_global);
        }
    }

    @Override
    protected void onDestroy() {
        if (mNasLoginHandler != null) {
            mNasLoginHandler.cancel();
            mNasLoginHandler.disableProgressDialog();
        }
        super.onDestroy();
    }

    /** Puts the server's name, address and account in the form. */
    protected void fillForm(QCL_Server server) {
        mServer = server;
        if (server == null) {
            return;
        }
        mNameEdit.setText(server.getName());
        mHostEdit.setText(server.getHost());
        mPortEdit.setText(server.getPort());
        mSslCheckBox.setChecked(server.isSSL());
        mUsernameEdit.setText(server.getUsername());
        mPasswordEdit.setText(server.getPassword());
    }

    /**
     * The server the form describes: a copy of the edited server, or a new one with a new unique
     * id. Null (after a toast) when the address, the port or the username is missing or wrong.
     */
    protected QCL_Server buildServerFromForm() {
        String host = mHostEdit.getText().toString().trim();
        String port = mPortEdit.getText().toString().trim();
        String username = mUsernameEdit.getText().toString().trim();
        String name = mNameEdit.getText().toString().trim();
        if (host.isEmpty()) {
            Toast.makeText(this, R.string.please_enter_the_nas_address, Toast.LENGTH_LONG).show();
            return null;
        }
        if (!isValidPort(port)) {
            Toast.makeText(this, R.string.please_enter_a_valid_port, Toast.LENGTH_LONG).show();
            return null;
        }
        if (username.isEmpty()) {
            Toast.makeText(this, R.string.please_enter_the_username, Toast.LENGTH_LONG).show();
            return null;
        }
        QCL_Server server;
        if (mServer != null) {
            server = new QCL_Server(mServer);
        } else {
            server = new QCL_Server();
            server.setUniqueID(UUID.randomUUID().toString());
        }
        server.setName(name.isEmpty() ? host : name);
        server.setHost(host);
        server.setPort(port);
        server.setSSL(mSslCheckBox.isChecked() ? "1" : "0");
        server.setUsername(username);
        server.setPassword(mPasswordEdit.getText().toString());
        server.setRememberPassword("1");
        return server;
    }

    static boolean isValidPort(String port) {
        if (TextUtils.isEmpty(port) || !TextUtils.isDigitsOnly(port) || port.length() > 5) {
            return false;
        }
        int value = Integer.parseInt(port);
        return value > 0 && value <= 65535;
    }

    /** What the page does with the server of the form: log in to it. */
    protected void submitServer(QCL_Server server) {
        login(server, 1);
    }

    /**
     * Logs in to the server (launchBehavior as QBW_NASLoginHandler.Builder takes it); the result
     * comes to onLoginSucceeded or as a message.
     */
    protected void login(QCL_Server server, int launchBehavior) {
        if (mLoggingIn) {
            return;
        }
        if (!QCL_NetworkCheck.networkIsAvailable(this)) {
            Toast.makeText(this, R.string.noNetwork, Toast.LENGTH_LONG).show();
            return;
        }
        mLoggingIn = true;
        server.cleanLoginRelatedList();
        mNasLoginHandler = new QBW_NASLoginHandler.Builder(this)
                .setQBW_AuthenticationAPI(new AuthController(this))
                .setLaunchBehavior(launchBehavior)
                .setSupportRedirect(true)
                .create();
        mNasLoginHandler.NASLoginWithUDP(new LoginListener(), server, new QCL_IPInfoItem());
    }

    /**
     * A login came through (UI thread): the server is saved already. The first NAS becomes the
     * app's NAS; the page returns it.
     */
    protected void onLoginSucceeded(QCL_Server server) {
        bindAsAppNasIfNone(this, server);
        Toast.makeText(this, R.string.loginOK, Toast.LENGTH_SHORT).show();
        Intent data = new Intent();
        data.putExtra("server", server);
        setResult(RESULT_OK, data);
        finish();
    }

    /**
     * Makes the server the folder sync server the start page opens ("folder_sync_server_uniqueid"
     * and its uid and name), unless a saved server is that already.
     */
    static void bindAsAppNasIfNone(Context context, QCL_Server server) {
        SharedPreferences preferences = context.getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE);
        String bound = preferences.getString("folder_sync_server_uniqueid", "");
        if (!TextUtils.isEmpty(bound) && new QBW_ServerController(context).getServer(bound) != null) {
            return;
        }
        preferences.edit()
                .putString("folder_sync_server_uniqueid", server.getUniqueID())
                .putString("folder_sync_server_uid", server.getNASUid())
                .putString("folder_sync_server_name", server.getName())
                .commit();
    }

    /** The message for a failed login with the handler's error code. */
    protected String getLoginErrorMessage(int errorCode) {
        switch (errorCode) {
            case 1:
                return getString(R.string.noNetwork);
            case 3:
                return getString(R.string.wrongUsernameorPassword);
            case 11:
                return getString(R.string.str_only_support_nas_firmware_version_and_above, "4.2.0");
            default:
                return getString(R.string.str_connection_failed);
        }
    }

    private void showLoginError(String title, int errorCode) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(getLoginErrorMessage(errorCode))
                .setPositiveButton(R.string.confirm, null)
                .create().show();
    }

    /**
     * Hears the login. A success saves the server (with what the login learned of the NAS) and
     * records the login name of the NAS user, then goes on on the UI thread.
     */
    private class LoginListener implements QBW_LoginStatusListener {
        @Override
        public void loginFinished(final int resultType, final QCL_Session session, QBW_CommandResultController commandResultController) {
            final QCL_Server server = session != null ? session.getServer() : null;
            final boolean loggedIn = resultType == 0 && server != null && !TextUtils.isEmpty(session.getSid());
            if (loggedIn) {
                new QBW_ServerController(SearchNasActivity.this).updateServer(server.getUniqueID(), server);
                if (!TextUtils.isEmpty(server.getNasUserId())) {
                    getSharedPreferences("qsync_server_uid_map_loginid", MODE_PRIVATE).edit()
                            .putString(server.getNasUserId(), server.getUsername()).commit();
                }
                CommonResource.selectedSession = new QCL_Session(session);
            }
            DebugLog.log(TAG + "login finished: " + resultType);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mLoggingIn = false;
                    if (mNasLoginHandler != null) {
                        mNasLoginHandler.disableProgressDialog();
                    }
                    if (isFinishing()) {
                        return;
                    }
                    if (loggedIn) {
                        onLoginSucceeded(server);
                    } else {
                        showLoginError(server != null ? server.getName() : getString(R.string.add_nas), resultType);
                    }
                }
            });
        }

        @Override
        public void notifyTwoStepVerification(boolean isShowDlg) {
        }

        @Override
        public void notifyOnNasLoginStart(QCL_Server targetServer, QCL_IPInfoItem ipInfoItem) {
        }

        @Override
        public void notifyOnNasLoginEnd(QCL_Server targetServer, QCL_IPInfoItem ipInfoItem) {
        }

        @Override
        public void updateServerAsForceSSL(QCL_Server targetServer) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mSslCheckBox.setChecked(true);
                }
            });
        }

        @Override
        public void sendInformation(String information) {
        }

        @Override
        public void notifyBatteryInfo(String level, String status) {
        }

        @Override
        public void notifyConnectionTypeChange(String connType) {
        }
    }
}
