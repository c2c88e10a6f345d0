package com.zendavel.qsyncpro.serverlogin;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.zendavel.qsyncpro.chooseuploadpathmode.ChooseUploadPathModeActivity;
import com.zendavel.qsyncpro.commonModule.SearchNasActivity;
import com.zendavel.qsyncpro.uploadfile.UploadFolderSelectorActivity;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_ServerController;
import com.lanmetro.common.library.datastruct.QCL_Server;

/**
 * Asks the account of a saved server whose password is not remembered (ChoosePhotoAutoUploadServer
 * sends it: extras "server" or "serverID", "userName", "function", "openin"), logs in with it
 * and goes on where the chooser would have: the upload folder choice (UploadFolderSelectorActivity
 * with the same "function") for uploads shared from other apps, else the upload path mode
 * (ChooseUploadPathModeActivity).
 */
public class ManualLoginActivity extends SearchNasActivity {

    private int mFunction = 6;
    private boolean mOpenIn = false;

    @Override
    protected boolean initMainFrameControl(Bundle savedInstanceState) {
        super.initMainFrameControl(savedInstanceState);
        Intent intent = getIntent();
        QCL_Server server = null;
        if (intent != null) {
            server = intent.getParcelableExtra("server");
            if (server == null && intent.getStringExtra("serverID") != null) {
                server = new QBW_ServerController(this).getServer(intent.getStringExtra("serverID"));
            }
            mFunction = intent.getIntExtra("function", 6);
            mOpenIn = intent.getBooleanExtra("openin", false);
        }
        if (server == null) {
            finish();
            return false;
        }
        fillForm(server);
        String userName = intent.getStringExtra("userName");
        if (userName != null && !userName.isEmpty()) {
            mUsernameEdit.setText(userName);
        }
        mAddressLayout.setVisibility(View.GONE);
        setActionBarTitle(server.getName());
        setActionBarDisplayHomeAsUpEnabled(true);
        if (mUsernameEdit.length() > 0) {
            mPasswordEdit.requestFocus();
        } else {
            mUsernameEdit.requestFocus();
        }
        return true;
    }

    @Override
    protected void submitServer(QCL_Server server) {
        login(server, 4);
    }

    @Override
    protected void onLoginSucceeded(QCL_Server server) {
        Intent intent = new Intent();
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("server", server);
        if (mOpenIn) {
            intent.putExtra("function", mFunction);
            intent.putExtra("openin", true);
            intent.setClass(this, UploadFolderSelectorActivity.class);
        } else {
            intent.setClass(this, ChooseUploadPathModeActivity.class);
        }
        startActivity(intent);
        setResult(RESULT_OK);
        finish();
    }
}
