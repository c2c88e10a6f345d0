package com.zendavel.qsyncpro.editserver;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.zendavel.qsyncpro.R;
import com.zendavel.qsyncpro.commonModule.SearchNasActivity;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_ServerController;
import com.lanmetro.common.library.datastruct.QCL_Server;

/**
 * Edits a saved server's connection (name, address, port, SSL, account) on the form of
 * SearchNasActivity. The edit is saved in place, keeping the server's unique id and its place in
 * the list; with "login_after_edit" it is saved only once a login with it succeeds. The page
 * returns RESULT_OK with the server's unique id in extra "srcServerUniqueId".
 */
public class EditServerActivity extends SearchNasActivity {
    private static final String EXTRA_LOGIN_AFTER_EDIT = "login_after_edit";
    private static final String EXTRA_EDIT_TYPE = "edit_type";

    /** The NAS refused the login (status -4): the form opens on the username. */
    private static final int EDIT_TYPE_ACCOUNT = 1;
    /** The NAS refused the login (status -10): the form opens on the password. */
    private static final int EDIT_TYPE_PASSWORD = 2;
    /** The connection of the app's NAS (drawer "Edit connection"): the address first. */
    private static final int EDIT_TYPE_CONNECTION = 5;

    private boolean mLoginAfterEdit = false;

    /**
     * The editor of a saved server after a login ended with editType (0 none,
     * EDIT_TYPE_ACCOUNT, EDIT_TYPE_PASSWORD).
     */
    public static Intent createIntent(Context context, QCL_Server server, boolean loginAfterEdit, int editType) {
        Intent intent = new Intent(context, EditServerActivity.class);
        intent.putExtra("server", server);
        intent.putExtra(EXTRA_LOGIN_AFTER_EDIT, loginAfterEdit);
        intent.putExtra(EXTRA_EDIT_TYPE, editType);
        return intent;
    }

    /** The editor of a saved server opened for an edit type (EDIT_TYPE_CONNECTION...). */
    public static Intent createIntentByType(Context context, QCL_Server server, boolean loginAfterEdit, int editType) {
        return createIntent(context, server, loginAfterEdit, editType);
    }

    @Override
    protected boolean initMainFrameControl(Bundle savedInstanceState) {
        super.initMainFrameControl(savedInstanceState);
        Intent intent = getIntent();
        QCL_Server server = intent != null ? (QCL_Server) intent.getParcelableExtra("server") : null;
        if (server == null) {
            Toast.makeText(this, R.string.str_connection_failed, Toast.LENGTH_LONG).show();
            finish();
            return false;
        }
        mLoginAfterEdit = intent.getBooleanExtra(EXTRA_LOGIN_AFTER_EDIT, false);
        int editType = intent.getIntExtra(EXTRA_EDIT_TYPE, 0);
        setActionBarTitle(editType == EDIT_TYPE_CONNECTION ? R.string.edit_this_connect : R.string.edit);
        setActionBarDisplayHomeAsUpEnabled(true);
        fillForm(server);
        switch (editType) {
            case EDIT_TYPE_ACCOUNT:
                mUsernameEdit.requestFocus();
                break;
            case EDIT_TYPE_PASSWORD:
                mPasswordEdit.requestFocus();
                break;
            case EDIT_TYPE_CONNECTION:
                mHostEdit.requestFocus();
                break;
            default:
                mNameEdit.requestFocus();
                break;
        }
        return true;
    }

    @Override
    protected void submitServer(QCL_Server server) {
        if (mLoginAfterEdit) {
            super.submitServer(server);
            return;
        }
        new QBW_ServerController(this).updateServerNoChangeOrderToDB(server.getUniqueID(), server);
        finishWithServer(server);
    }

    @Override
    protected void onLoginSucceeded(QCL_Server server) {
        finishWithServer(server);
    }

    private void finishWithServer(QCL_Server server) {
        Intent data = new Intent();
        data.putExtra("srcServerUniqueId", server.getUniqueID());
        setResult(RESULT_OK, data);
        finish();
    }
}
