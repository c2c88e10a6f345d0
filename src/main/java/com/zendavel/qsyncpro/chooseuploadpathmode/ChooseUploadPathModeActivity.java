/*
 * Sets the photo auto upload destination of the passed server. The default button writes /Qsync/
 * into the server, saves it and finishes with RESULT_OK. The choose button hands the server to the
 * folder selector. When the selector returns RESULT_OK, this screen finishes with RESULT_OK too.
 */
package com.zendavel.qsyncpro.chooseuploadpathmode;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.zendavel.qsyncpro.R;
import com.zendavel.qsyncpro.common.CommonActionBarActivity;
import com.zendavel.qsyncpro.uploadfile.UploadFolderSelectorActivity;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_ServerController;
import com.lanmetro.common.library.datastruct.QCL_Server;

/**
 * Where the photo auto upload of the server of extra "server" goes: its default folder (the Qsync
 * folder of the NAS user) or a NAS folder the user picks (UploadFolderSelectorActivity, function
 * 6). The choice is saved on the server.
 */
public class ChooseUploadPathModeActivity extends CommonActionBarActivity {
    /** The default destination: the Qsync folder of the NAS user. */
    private static final String DEFAULT_UPLOAD_PATH = "/Qsync/";
    /**
     * Matched in onActivityResult to tell the selector's result apart.
     */
    private static final int REQUEST_CHOOSE_FOLDER = 1;

    private QCL_Server mServer = null;

    @Override
    protected int getIdMainContentLayout() {
        return R.layout.activity_choose_upload_path_mode;
    }

    @Override
    protected boolean initMainFrameControl(Bundle savedInstanceState) {
        super.initMainFrameControl(savedInstanceState);
        Intent intent = getIntent();
        mServer = intent != null ? (QCL_Server) intent.getParcelableExtra("server") : null;
        // With no server there is nothing to set, so the screen closes before any view is touched.
        if (mServer == null) {
            finish();
            return false;
        }
        setActionBarTitle(R.string.str_destination_folder);
        setActionBarDisplayHomeAsUpEnabled(true);
        TextView currentText = (TextView) findViewById(R.id.upload_path_mode_current);
        String current = mServer.getDisplayPhotoAutoUploadPath();
        // An empty saved path is shown as the default, e.g. "" displays "/Qsync/".
        currentText.setText(getString(R.string.upload_path_mode_current, current.isEmpty() ? DEFAULT_UPLOAD_PATH : current));

        findViewById(R.id.upload_path_mode_default).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mServer.setDisplayPhotoAutoUploadPath(DEFAULT_UPLOAD_PATH);
                // Stores the changed server in the database under its unique ID, so the new path
                // is kept.
                new QBW_ServerController(ChooseUploadPathModeActivity.this).updateServerNoChangeOrderToDB(mServer.getUniqueID(), mServer);
                Toast.makeText(ChooseUploadPathModeActivity.this, R.string.setup_is_complete, Toast.LENGTH_SHORT).show();
                setResult(RESULT_OK);
                finish();
            }
        });
        findViewById(R.id.upload_path_mode_choose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent chooseIntent = new Intent(ChooseUploadPathModeActivity.this, UploadFolderSelectorActivity.class);
                chooseIntent.putExtra("server", mServer);
                // The function extra makes the selector work in its set-upload-folder mode, and
                // openin is passed as false.
                chooseIntent.putExtra("function", UploadFolderSelectorActivity.FUNCTION_SET_UPLOAD_FOLDER);
                chooseIntent.putExtra("openin", false);
                startActivityForResult(chooseIntent, REQUEST_CHOOSE_FOLDER);
            }
        });
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result closes this screen. A cancelled selection leaves the user here to
        // choose again.
        if (requestCode == REQUEST_CHOOSE_FOLDER && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }
}
