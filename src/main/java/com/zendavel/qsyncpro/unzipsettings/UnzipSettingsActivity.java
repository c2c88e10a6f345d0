/*
 * Reads the archive, destination and item list from the intent, fills the screen, and lets the
 * user choose an overwrite mode and type a password. The confirm button disables itself and runs
 * AsyncUnzipTask with the password as it reads at that moment. On a worker thread the task
 * acquires a session through SessionManager, calls ZipController.extract with the overwrite choice
 * as a boolean, and on status 1 hands a BackgroundUnzipTask to BackgroundTaskManager. On the UI
 * thread, onPostExecute maps the status to navigation or a message. Dismissing the progress dialog
 * cancels the task, and every path that keeps the screen open re-enables the button.
 */
package com.zendavel.qsyncpro.unzipsettings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.common.library.util.QCL_HelperUtil;
import com.lanmetro.debugtools.DebugLog;
import com.zendavel.qsyncpro.R;
import com.zendavel.qsyncpro.backgroundtask.BackgroundTaskListActivity;
import com.zendavel.qsyncpro.common.CommonActionBarActivity;
import com.zendavel.qsyncpro.common.backgroundtask.BackgroundTaskManager;
import com.zendavel.qsyncpro.common.backgroundtask.impl.BackgroundUnzipTask;
import com.zendavel.qsyncpro.controller.NasDaemonTaskState;
import com.zendavel.qsyncpro.controller.ZipController;
import com.zendavel.qsyncpro.transferstatus.SessionManager;

import java.util.ArrayList;

/**
 * Extracts an archive of the NAS into a folder of the NAS, as its sibling ZipSettingsActivity
 * compresses: the screen shows the archive and where it goes, takes the archive's password and
 * whether existing files are overwritten or kept, and starts the extraction through
 * ZipController. A started extraction (status 1) runs on as a BackgroundUnzipTask: the screen
 * opens the background task list and closes. Status 4 is a permission error, 46 a full or
 * read-only storage; other statuses fail.
 * Extras: server, unzip_file_full_path_name (the archive), unzip_file_dest_path (the folder it
 * is extracted into), unzip_file_dest_path_for_display, unzip_content_item_list (the archive's
 * name).
 */
public class UnzipSettingsActivity extends CommonActionBarActivity {
    private static final String TAG = "UnzipSettingsActivity - ";

    /**
     * Callers must use these keys; a missing string extra becomes "", and a missing list leaves
     * mItemList empty.
     */
    public static final String KEY_BUNDLE_UNZIP_DEST_PATH = "unzip_file_dest_path";
    public static final String KEY_BUNDLE_UNZIP_DEST_PATH_FOR_DISPLAY = "unzip_file_dest_path_for_display";
    public static final String KEY_BUNDLE_UNZIP_FULL_PATH_NAME = "unzip_file_full_path_name";
    public static final String KEY_BUNDLE_UNZIP_ITEM_LIST = "unzip_content_item_list";

    /** Positions of the overwrite choices in getOverwriteModeStringItems. */
    private static final int OVERWRITE_MODE_OVERWRITE = 0;
    /**
     * Each value is both an index into the choice array and the stored mode. Only
     * OVERWRITE_MODE_OVERWRITE makes extract's overwrite flag true, so SKIP sends false.
     */
    private static final int OVERWRITE_MODE_SKIP = 1;

    private EditText mPasswordEditText;
    private Button mConfirmButton;

    private String mDestPath = "";
    private String mDestDisplayPath = "";
    private String mArchiveFullPathName = "";
    /**
     * When empty, the archive name stands in for the list in both the display and the background
     * task.
     */
    private final ArrayList<String> mItemList = new ArrayList<>();
    private int mOverwriteMode = OVERWRITE_MODE_OVERWRITE;
    /**
     * One controller serves every run: each doInBackground resets it and passes it to
     * acquireSession, and onCancelled cancels it.
     */
    private final QBW_CommandResultController mCommandResultController = new QBW_CommandResultController();

    @Override
    protected boolean initMainFrameControl(Bundle savedInstanceState) {
        super.initMainFrameControl(savedInstanceState);
        // The extras must be read before the views are filled, since the name and destination
        // texts come from them.
        readIntentExtras();

        ((TextView) findViewById(R.id.UnzipFileNameText)).setText(getArchiveName());
        ((TextView) findViewById(R.id.UnzipDestPathText)).setText(mDestDisplayPath.isEmpty() ? mDestPath : mDestDisplayPath);
        mPasswordEditText = (EditText) findViewById(R.id.UnzipPasswordEditText);
        mConfirmButton = (Button) findViewById(R.id.UnzipConfirmButton);
        mConfirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled until the task ends with the screen still open, so one tap starts one
                // extraction.
                mConfirmButton.setEnabled(false);
                // The password is read when the button is tapped and passed unchanged.
                new AsyncUnzipTask(mPasswordEditText.getText().toString()).execute();
            }
        });
        findViewById(R.id.UnzipOverwriteMode).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showOverwriteModeDialog();
            }
        });
        // Shows the initial mode, which is overwrite.
        updateOverwriteModeText();

        // The action bar may be absent, in which case no title or up button is set.
        if (mActionBar != null) {
            mActionBar.setDisplayHomeAsUpEnabled(true);
            mActionBar.setHomeButtonEnabled(true);
            mActionBar.setTitle(R.string.str_unzip_settings);
        }
        return true;
    }

    @Override
    protected int getIdMainContentLayout() {
        return R.layout.activity_unzip_settings;
    }

    private void readIntentExtras() {
        Bundle data = getIntent() != null ? getIntent().getExtras() : null;
        if (data == null) {
            return;
        }
        mDestPath = data.getString(KEY_BUNDLE_UNZIP_DEST_PATH, "");
        mDestDisplayPath = data.getString(KEY_BUNDLE_UNZIP_DEST_PATH_FOR_DISPLAY, "");
        mArchiveFullPathName = data.getString(KEY_BUNDLE_UNZIP_FULL_PATH_NAME, "");
        ArrayList<String> list = data.getStringArrayList(KEY_BUNDLE_UNZIP_ITEM_LIST);
        if (list != null) {
            mItemList.addAll(list);
        }
    }

    /** The archive's name: the first item, else the last segment of its full path. */
    private String getArchiveName() {
        if (!mItemList.isEmpty()) {
            return mItemList.get(0);
        }
        // Example: with an empty list and the path "/Public/a.zip", lastIndexOf gives 7 and the
        // name is "a.zip"; a path with no slash gives -1, so the whole string is returned.
        return mArchiveFullPathName.substring(mArchiveFullPathName.lastIndexOf('/') + 1);
    }

    private String[] getOverwriteModeStringItems() {
        String[] items = new String[2];
        items[OVERWRITE_MODE_OVERWRITE] = getString(R.string.str_overwrite_existing_files);
        items[OVERWRITE_MODE_SKIP] = getString(R.string.str_skip_existing_files);
        return items;
    }

    private void updateOverwriteModeText() {
        ((TextView) findViewById(R.id.UnzipOverwriteModeText)).setText(getOverwriteModeStringItems()[mOverwriteMode]);
    }

    private void showOverwriteModeDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.str_overwrite_mode);
        // The current mode is preselected. A tap stores the new mode and updates the label, while
        // Cancel leaves the mode unchanged.
        builder.setSingleChoiceItems(getOverwriteModeStringItems(), mOverwriteMode, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                mOverwriteMode = which;
                updateOverwriteModeText();
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        builder.show();
    }

    /**
     * Starts the extraction and, when the NAS started it, registers its background task. The
     * result is the NAS's status, 0 when nothing was sent (no session) or the request failed.
     */
    private class AsyncUnzipTask extends AsyncTask<Void, Void, Integer> {
        private final String mPassword;

        AsyncUnzipTask(String password) {
            mPassword = password;
        }

        @Override
        protected void onPreExecute() {
            // Closing the waiting dialog cancels the task.
            showProgressDialog(true, false, true, new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // cancel(true) may interrupt the worker thread; afterwards onCancelled runs
                    // instead of onPostExecute.
                    cancel(true);
                }
            });
        }

        @Override
        protected Integer doInBackground(Void... params) {
            try {
                // Clears any state an earlier run left on the shared controller before it is used
                // again.
                mCommandResultController.reset();
                QCL_Session session = SessionManager.getSingletonObject().acquireSession(SelServer, mCommandResultController);
                // Nothing is sent to extract without a session id, and the 0 that is returned
                // leads to the extract-failed message.
                if (session == null || session.getSid().isEmpty()) {
                    return 0;
                }
                NasDaemonTaskState state = ZipController.extract(getApplicationContext(), session, mArchiveFullPathName,
                        mDestPath, mPassword, mOverwriteMode == OVERWRITE_MODE_OVERWRITE);
                // Only status 1 registers a background task; status 6 still opens the task list in
                // onPostExecute but adds no task.
                if (state.getStatus() == 1) {
                    BackgroundUnzipTask task = new BackgroundUnzipTask.Builder()
                            .setContext(getApplicationContext())
                            .setSession(session)
                            .setStartTime(QCL_HelperUtil.getDateTimeNow())
                            .setPid(state.getPid())
                            .setSource(mArchiveFullPathName)
                            .setDestination(mDestPath)
                            .setFileList(mItemList.isEmpty() ? singleItem(getArchiveName()) : mItemList)
                            .build();
                    BackgroundTaskManager.getInstance().add(task);
                }
                return state.getStatus();
            } catch (Exception e) {
                DebugLog.log(TAG + e);
                return 0;
            }
        }

        @Override
        protected void onCancelled() {
            // Closes the dialog, reports the cancel and re-enables the button, so the user can try
            // again.
            mCommandResultController.cancel();
            showProgressDialog(false, false, true, null);
            Toast.makeText(getApplicationContext(), R.string.str_canceled, Toast.LENGTH_SHORT).show();
            mConfirmButton.setEnabled(true);
        }

        @Override
        protected void onPostExecute(Integer status) {
            // The dialog is closed first, whichever branch follows.
            showProgressDialog(false, false, true, null);
            // Every return path in doInBackground yields an int, so the status is never null when
            // it is unboxed here.
            switch (status) {
                case 1:
                case 6:
                    // Started, or already running: the task list shows its progress.
                    Intent intent = new Intent(UnzipSettingsActivity.this, BackgroundTaskListActivity.class);
                    intent.putExtra("server", SelServer);
                    startActivity(intent);
                    setResult(RESULT_OK);
                    // Finishing here removes this screen, so going back from the task list skips
                    // it.
                    finish();
                    break;
                case 4:
                    Toast.makeText(getApplicationContext(), R.string.qcl_folder_permission_denied, Toast.LENGTH_SHORT).show();
                    // Re-enabled so the user can retry, for example after choosing another
                    // destination.
                    mConfirmButton.setEnabled(true);
                    break;
                case 46:
                    Toast.makeText(getApplicationContext(), R.string.you_do_not_have_the_correct_permission_storage_full, Toast.LENGTH_SHORT).show();
                    mConfirmButton.setEnabled(true);
                    break;
                default:
                    Toast.makeText(getApplicationContext(), R.string.str_extract_failed, Toast.LENGTH_SHORT).show();
                    mConfirmButton.setEnabled(true);
                    break;
            }
        }
    }

    private static ArrayList<String> singleItem(String name) {
        ArrayList<String> list = new ArrayList<>();
        list.add(name);
        return list;
    }
}
