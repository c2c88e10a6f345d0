/*
 * Collects archive settings for a set of items on a server folder, submits a compress request and
 * hands the running job to the background task list. The intent supplies the folder path, a
 * default archive name and the item names. Three single-choice dialogs store an index per option
 * and refresh a label. Confirming snapshots the name, password and options on the UI thread, calls
 * ZipController.compress on a worker thread, registers a BackgroundZipTask when the request is
 * accepted, then opens BackgroundTaskListActivity and finishes. On failure or cancel, a toast is
 * shown and the confirm button is re-enabled.
 */
package com.zendavel.qsyncpro.zipsettings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zendavel.qsyncpro.R;
import com.zendavel.qsyncpro.backgroundtask.BackgroundTaskListActivity;
import com.zendavel.qsyncpro.common.CommonActionBarActivity;
import com.zendavel.qsyncpro.common.CommonFunctions;
import com.zendavel.qsyncpro.common.backgroundtask.BackgroundTaskManager;
import com.zendavel.qsyncpro.common.backgroundtask.impl.BackgroundZipTask;
import com.zendavel.qsyncpro.controller.NasDaemonTaskState;
import com.zendavel.qsyncpro.controller.ZipController;
import com.zendavel.qsyncpro.transferstatus.SessionManager;
import com.lanmetro.base.ui.widget.dialog.QBU_MessageDialog;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.common.library.util.QCL_HelperUtil;
import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;

public class ZipSettingsActivity extends CommonActionBarActivity implements View.OnClickListener {
    /**
     * Extra keys a caller puts in the launching Intent; initIntentExtraData reads them once,
     * during initMainFrameControl.
     */
    public static final String KEY_BUNDLE_ZIP_FILE_PATH = "zip_file_path";
    public static final String KEY_BUNDLE_ZIP_FILE_NAME = "zip_file_name";
    public static final String KEY_BUNDLE_ZIP_ITEM_LIST = "zip_content_item_list";

    /**
     * These values are both the positions of the labels in the get*StringItems arrays and the
     * `which` index the choice dialogs report, so each constant must match its label's array slot.
     */
    private static final int COMPRESS_LEVEL_NORMAL = 0;
    private static final int COMPRESS_LEVEL_MAXIMUM = 1;
    private static final int COMPRESS_LEVEL_FAST = 2;
    private static final int COMPRESS_FORMAT_ZIP = 0;
    private static final int COMPRESS_FORMAT_7Z = 1;
    private static final int COMPRESS_MODE_ADD_REPLACE = 0;
    private static final int COMPRESS_MODE_UPDATE_ADD = 1;
    private static final int COMPRESS_MODE_UPDATE_EXIST = 2;
    private static final int COMPRESS_MODE_SYNCHRONIZE = 3;

    private Button mBackButton;
    private EditText mCompressFilenameEditText;
    private EditText mCompressPasswordEditText;
    private Button mConfirmButton;

    /**
     * Start from the intent extras; onPreExecute overwrites the name and password with the
     * edit-text contents just before the request is sent.
     */
    private String mZipFilePath = "";
    private String mZipFileName = "";
    private String mZipPassword = "";
    private ArrayList<String> mCompressItemList = new ArrayList<String>();
    /**
     * Built on the UI thread in onPreExecute from the stored indices and read later by
     * doInBackground, so the worker thread never touches views or resources.
     */
    private ZipController.CompressLevel mCompressLevel;
    private ZipController.CompressFormat mCompressFormat;
    private ZipController.CompressUpdateMode mCompressUpdateMode;
    private QBW_CommandResultController mCommandResultController = new QBW_CommandResultController();
    private Handler mHandler = new Handler();

    /**
     * Currently selected dialog positions; the defaults pick the first entry of each list (normal
     * level, ZIP, add-and-replace).
     */
    private int mCompressLevelValue = COMPRESS_LEVEL_NORMAL;
    private int mCompressFormatValue = COMPRESS_FORMAT_ZIP;
    private int mCompressUpdateModeValue = COMPRESS_MODE_ADD_REPLACE;

    /**
     * Routes the button through the same path as the hardware back key by calling onKeyDown with a
     * null event; if that throws, the activity just finishes.
     */
    private View.OnClickListener onClickBackButtonEvent = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                onKeyDown(KeyEvent.KEYCODE_BACK,null);
            } catch (Exception e) {
                DebugLog.log(e);
                finish();
            }
        }
    };

    /**
     * Shared by the confirm button and the action_compress menu item, so both run the same name
     * check before starting the task.
     */
    private View.OnClickListener onClickConfirmButtonEvent = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                String folderName = mCompressFilenameEditText.getText().toString();
                if (!CommonFunctions.validateFileName(folderName)) {
                    QBU_MessageDialog.show(ZipSettingsActivity.this, R.string.warning, R.string.str_folder_name_is_empty);
                    return;
                }
                // Disabled so repeated taps cannot start a second request; onCancelled and the
                // failure branches of onPostExecute turn it back on, and the success branch leaves
                // it off because the activity closes.
                mConfirmButton.setEnabled(false);
                new AsyncZipTask().execute();
            } catch (Exception e) {
                DebugLog.log(e);
                finish();
            }
        }
    };

    /**
     * Stores the chosen level position and shows its label; the same label array feeds the dialog,
     * so `which` always indexes a valid entry.
     */
    private DialogInterface.OnClickListener mCompressLevelListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // The dialog is null when initActivityUIControls calls this listener directly to fill
            // in the initial label.
            if (dialog != null) {
                dialog.dismiss();
            }
            mCompressLevelValue = which;
            TextView textView = (TextView) findViewById(R.id.CompressLevelText);
            if (textView != null) {
                textView.setText(getCompressLevelStringItems()[which]);
            }
        }
    };

    private DialogInterface.OnClickListener mCompressFormatListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (dialog != null) {
                dialog.dismiss();
            }
            mCompressFormatValue = which;
            TextView textView = (TextView) findViewById(R.id.CompressFormatText);
            if (textView != null) {
                textView.setText(getCompressFormatStringItems()[which]);
            }
        }
    };

    private DialogInterface.OnClickListener mCompressUpdateModeListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (dialog != null) {
                dialog.dismiss();
            }
            mCompressUpdateModeValue = which;
            TextView textView = (TextView) findViewById(R.id.CompressUpdateModeText);
            if (textView != null) {
                textView.setText(getCompressUpdateModeStringItems()[which]);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected boolean initMainFrameControl(Bundle savedInstanceState) {
        // Views must be looked up before initActivityUIControls uses them, and the intent must be
        // read first so the name field gets the passed-in archive name.
        super.initMainFrameControl(savedInstanceState);

        findActivityUIControlId();
        initIntentExtraData();
        initActivityUIControls();

        if (mActionBar != null) {
            mActionBar.setDisplayHomeAsUpEnabled(true);
            mActionBar.setHomeButtonEnabled(true);
            mActionBar.setTitle(R.string.str_zip_settings);
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.activity_zip_settings_actions, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_compress:
                // Hands the confirm button as the view so menu and button submissions behave the
                // same.
                onClickConfirmButtonEvent.onClick(mConfirmButton);
                return true;
            default:
                return super.onOptionsItemSelected(item);

        }
    }

    @Override
    protected boolean processBackPressed() {
        return false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.CompressLevel:
                // Opens a single-choice dialog pre-checked at the current index; the listener
                // stores the new pick.
                showSingleChooseDialog(R.string.str_zip_level, getCompressLevelStringItems(), mCompressLevelValue, mCompressLevelListener);
                break;
            case R.id.CompressFormat:
                showSingleChooseDialog(R.string.str_zip_level, getCompressFormatStringItems(), mCompressFormatValue, mCompressFormatListener);
                break;
            case R.id.CompressUpdateMode:
                showSingleChooseDialog(R.string.str_zip_level, getCompressUpdateModeStringItems(), mCompressUpdateModeValue, mCompressUpdateModeListener);
                break;
            default:
                break;
        }
    }

    @Override
    protected int getIdMainContentLayout() {
        return R.layout.activity_zip_settings;
    }

    private void findActivityUIControlId() {
        mCompressFilenameEditText = (EditText) findViewById(R.id.CompressFilenameEditText);
        mCompressPasswordEditText = (EditText) findViewById(R.id.CompressPasswordEditText);
        mConfirmButton = (Button) findViewById(R.id.ConfirmButton);
    }

    private void initIntentExtraData() {
        Intent myIntent = getIntent();
        if (myIntent != null) {
            Bundle data = myIntent.getExtras();
            if (data != null) {
                // A missing key leaves the value returned by Bundle.getString in place of the
                // empty default.
                mZipFilePath = data.getString(KEY_BUNDLE_ZIP_FILE_PATH);
                mZipFileName = data.getString(KEY_BUNDLE_ZIP_FILE_NAME);
                ArrayList<String> list = data.getStringArrayList(KEY_BUNDLE_ZIP_ITEM_LIST);
                // The item list is appended only when present, so a launch without it sends an
                // empty list to the compress request.
                if (list != null) {
                    mCompressItemList.addAll(list);
                }
            }
        }
    }

    private void initActivityUIControls() {
        if (mBackButton != null) {
            mBackButton.setOnClickListener(onClickBackButtonEvent);
        }
        if (mCompressFilenameEditText != null) {
            mCompressFilenameEditText.setText(mZipFileName);
        }

        // The three option rows share this activity's onClick, which tells them apart by view id.
        int[] controlIdList = new int[]{R.id.CompressLevel,
                R.id.CompressFormat,
                R.id.CompressUpdateMode};
        View control = null;
        for (int controlId : controlIdList) {
            control = findViewById(controlId);
            if (control != null) {
                control.setOnClickListener(this);
            }
        }

        // Listeners and current indices are kept in matching order so each listener is replayed
        // with its own value.
        DialogInterface.OnClickListener[] setvalueListenerList = new DialogInterface.OnClickListener[]{
                mCompressLevelListener,
                mCompressFormatListener,
                mCompressUpdateModeListener
        };

        int[] valueList = new int[]{
                mCompressLevelValue,
                mCompressFormatValue,
                mCompressUpdateModeValue
        };

        // Calling each listener with a null dialog writes the default label into its TextView
        // without showing a dialog; for example index 0 of the format list displays "ZIP".
        for(int index = 0 ; index < setvalueListenerList.length ; index ++) {
            if(setvalueListenerList[index] != null)
                setvalueListenerList[index].onClick(null, valueList[index]);
        }

        if (mCompressPasswordEditText != null) {
            mCompressPasswordEditText.setText(mZipPassword);
        }
        if (mConfirmButton != null) {
            mConfirmButton.setOnClickListener(onClickConfirmButtonEvent);
        }

    }

    /**
     * Runs one compress request: onPreExecute captures input and shows a progress dialog,
     * doInBackground calls the server, and onPostExecute or onCancelled restores the UI on the
     * main thread.
     */
    private class AsyncZipTask extends AsyncTask<Void, Void, Void> {
        /**
         * Holds the status from the server response; it stays 0 when no usable session is obtained
         * or an exception is caught, which onPostExecute treats as a generic failure.
         */
        private int mStatus = 0;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Read here on the UI thread because doInBackground must not access the edit texts.
            mZipFileName = mCompressFilenameEditText.getText().toString();
            mZipPassword = mCompressPasswordEditText.getText().toString();
            mCompressLevel = getCompressLevel();
            mCompressFormat = getCompressFormat();
            mCompressUpdateMode = getCompressUpdateMode();

            // Dismissing the progress dialog cancels the task, so onCancelled runs instead of
            // onPostExecute.
            showProgressDialog(true, false, true, new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    cancel(true);
                }
            });
            DebugLog.log("mZipFilePath: " + mZipFilePath);
            DebugLog.log("mZipFileName: " + mZipFileName);
            DebugLog.log("mCompressItemList.size(): " + mCompressItemList.size());
            DebugLog.log("mCompressLevel: " + mCompressLevel.getValue().toString());
            DebugLog.log("mCompressFormat: " + mCompressFormat.getValue().toString());
            DebugLog.log("mCompressUpdateMode: " + mCompressUpdateMode.getValue().toString());
            // The password is only logged as a mask, or as an empty string when none was entered.
            DebugLog.log("mZipPassword: " + (mZipPassword.isEmpty() ? "" : "******"));
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Cleared first so results from an earlier request do not leak into this session
                // lookup.
                mCommandResultController.reset();
                QCL_Session session = SessionManager.getSingletonObject().acquireSession(SelServer, mCommandResultController);
                // The request is only sent when a session with a non-empty sid exists; otherwise
                // mStatus stays 0.
                if (session != null && session.getSid().length() > 0) {

                    NasDaemonTaskState responseState = ZipController.compress(getApplicationContext(),
                            session,
                            mZipFilePath,
                            mCompressItemList,
                            mZipFileName,
                            mZipPassword,
                            mCompressLevel,
                            mCompressFormat,
                            mCompressUpdateMode);
                    // Stored before the branches so any status, including ones not handled here,
                    // reaches onPostExecute.
                    mStatus = responseState.getStatus();
                    // Only status 1 registers a BackgroundZipTask, using the pid the server
                    // returned so the task list can follow the job; the destination is the source
                    // folder plus "/" + name + "." + the format's toString().
                    if (responseState.getStatus() == 1) {
                        BackgroundZipTask.Builder builder = new BackgroundZipTask.Builder();
                        BackgroundZipTask backgroundTask = builder.setContext(getApplicationContext())
                                .setSession(session)
                                .setStartTime(QCL_HelperUtil.getDateTimeNow())
                                .setPid(responseState.getPid())
                                .setSource(mZipFilePath)
                                .setDestination(mZipFilePath + "/" + mZipFileName + "." + mCompressFormat.toString())
                                .setFileList(mCompressItemList)
                                .build();
                        BackgroundTaskManager.getInstance().add(backgroundTask);
                    } else if(responseState.getStatus() == 46) {
                        mStatus = 46;
                    }
                }
            } catch (Exception e) {
                DebugLog.log(e);
            }
            return null;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            showProgressDialog(false, false, true, null);
            showCancelledToast();
            mConfirmButton.setEnabled(true);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            showProgressDialog(false, false, true, null);
            // Status 1 and 6 both close the screen, but only status 1 created a background task
            // entry.
            switch (mStatus) {
                case 1:
                case 6:
                    // Posted through mHandler rather than run inline, so the close happens in a
                    // later main-thread message after this callback returns.
                    mHandler.post(new closeActivityRunnable());
                    break;
                case 46:
                    // Status 46 keeps the user on this screen with the button re-enabled.
                    showReadDeletableToast();
                    mConfirmButton.setEnabled(true);
                    break;
                default:
                    // Every other status, including 0 from a missing session or caught exception,
                    // ends here; for example status 4 gets the folder-permission message and 0
                    // gets the generic compress-failed message.
                    showCompressFailedToast(mStatus);
                    mConfirmButton.setEnabled(true);
                    break;
            }
        }
    }

    private void showCancelledToast() {
        // Show toast in UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast toast = Toast.makeText(getApplicationContext(), R.string.str_canceled, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        });
    }

    private void showCompressFailedToast(final int status) {
        // Show toast in UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast toast = null;
                // Status 4 is the only code given its own message; all other codes share the
                // generic failure text.
                if(status == 4) {
                    // Folder permission denied
                    toast = Toast.makeText(getApplicationContext(), R.string.qcl_folder_permission_denied, Toast.LENGTH_SHORT);
                } else {
                    toast = Toast.makeText(getApplicationContext(), R.string.str_compress_failed, Toast.LENGTH_SHORT);
                }
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        });
    }

    private void showReadDeletableToast() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Unlike the other toasts, this one has no gravity set, so it appears at the
                // default position.
                Toast toast = Toast.makeText(getApplicationContext(), R.string.you_do_not_have_the_correct_permission_storage_full, Toast.LENGTH_SHORT);
                toast.show();
            }
        });
    }

    private void showCompressSucceededToast() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast toast = Toast.makeText(getApplicationContext(), R.string.str_compress_succeeded, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        });
    }

    /**
     * Opens the background task list for the same server, then finishes this screen so back
     * navigation does not return to the settings form.
     */
    private class closeActivityRunnable implements Runnable {
        @Override
        public void run() {
            Intent intent = new Intent(ZipSettingsActivity.this, BackgroundTaskListActivity.class);
            intent.putExtra("server", SelServer);
            startActivity(intent);
            ZipSettingsActivity.this.finish();
        }
    }

    /* Zip utility function */
    private void showSingleChooseDialog(int titleResId, String[] valueList, int checkedIndex, DialogInterface.OnClickListener setvalueListener) {
        // Tapping an entry calls setvalueListener, which dismisses the dialog itself; Cancel and
        // touching outside close it without changing the stored index.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(titleResId);
        builder.setSingleChoiceItems(valueList, checkedIndex, setvalueListener);
        builder.setNegativeButton(R.string.cancel, null);

        AlertDialog alertDialog = builder.create();
        alertDialog.setCanceledOnTouchOutside(true);
        alertDialog.show();
    }

    /**
     * Built fresh from resources on each call, with slots placed by the index constants so they
     * line up with the dialog's `which` values.
     */
    private String[] getCompressLevelStringItems() {
        String[] valueList = new String[3];
        valueList[COMPRESS_LEVEL_NORMAL] = getString(R.string.str_zip_level_normal);
        valueList[COMPRESS_LEVEL_MAXIMUM] = getString(R.string.str_zip_level_maximum);
        valueList[COMPRESS_LEVEL_FAST] = getString(R.string.str_zip_level_fast);
        return valueList;
    }

    private ZipController.CompressLevel getCompressLevel() {
        ZipController.CompressLevel retLevel;
        switch(mCompressLevelValue) {
            case COMPRESS_LEVEL_NORMAL:
                retLevel = new ZipController.CompressLevel(ZipController.EnumCompressLevel.LEVEL_NORMAL, getString(R.string.str_zip_level_normal));
                break;
            case COMPRESS_LEVEL_MAXIMUM:
                // The "maximum" choice maps to the LEVEL_LARGE enum value.
                retLevel = new ZipController.CompressLevel(ZipController.EnumCompressLevel.LEVEL_LARGE, getString(R.string.str_zip_level_maximum));
                break;
            case COMPRESS_LEVEL_FAST:
                retLevel = new ZipController.CompressLevel(ZipController.EnumCompressLevel.LEVEL_FAST, getString(R.string.str_zip_level_fast));
                break;
            default:
                // Any index outside the three constants falls back to normal level.
                retLevel = new ZipController.CompressLevel(ZipController.EnumCompressLevel.LEVEL_NORMAL, getString(R.string.str_zip_level_normal));
                break;
        }
        return retLevel;
    }

    private String[] getCompressFormatStringItems() {
        // Order must match COMPRESS_FORMAT_ZIP (0) and COMPRESS_FORMAT_7Z (1).
        return new String[]{"ZIP", "7Z"};
    }

    private ZipController.CompressFormat getCompressFormat() {
        ZipController.CompressFormat retFormat;
        switch(mCompressFormatValue) {
            case COMPRESS_FORMAT_7Z:
                retFormat = new ZipController.CompressFormat(ZipController.EnumCompressFormat.FORMAT_7Z, "7Z");
                break;
            case COMPRESS_FORMAT_ZIP:
            default:
                // Unknown indices fall through to ZIP, the same as the default selection.
                retFormat = new ZipController.CompressFormat(ZipController.EnumCompressFormat.FORMAT_ZIP, "ZIP");
                break;
        }
        return retFormat;
    }

    private String[] getCompressUpdateModeStringItems() {
        String[] valueList = new String[4];
        valueList[COMPRESS_MODE_ADD_REPLACE] = getString(R.string.str_add_and_replace_files);
        valueList[COMPRESS_MODE_UPDATE_ADD] = getString(R.string.str_update_and_add_files);
        valueList[COMPRESS_MODE_UPDATE_EXIST] = getString(R.string.str_update_existing_files);
        valueList[COMPRESS_MODE_SYNCHRONIZE] = getString(R.string.str_synchronize_files);
        return valueList;
    }

    /**
     * Maps the stored mode index to the controller's update mode enum with its display label,
     * falling back to add-and-overwrite for an unknown index.
     */
    private ZipController.CompressUpdateMode getCompressUpdateMode() {
        ZipController.CompressUpdateMode retFormat;
        switch(mCompressUpdateModeValue) {
            case COMPRESS_MODE_ADD_REPLACE:
                retFormat = new ZipController.CompressUpdateMode(ZipController.EnumCompressUpdateMode.MODE_ADD_OVERWRITE, getString(R.string.str_add_and_replace_files));
                break;
            case COMPRESS_MODE_UPDATE_ADD:
                retFormat = new ZipController.CompressUpdateMode(ZipController.EnumCompressUpdateMode.MODE_ADD_UPDATE, getString(R.string.str_update_and_add_files));
                break;
            case COMPRESS_MODE_UPDATE_EXIST:
                retFormat = new ZipController.CompressUpdateMode(ZipController.EnumCompressUpdateMode.MODE_UPDATE_EXISTING, getString(R.string.str_update_existing_files));
                break;
            case COMPRESS_MODE_SYNCHRONIZE:
                retFormat = new ZipController.CompressUpdateMode(ZipController.EnumCompressUpdateMode.MODE_SYNCHRONIZED, getString(R.string.str_synchronize_files));
                break;
            default:
                retFormat = new ZipController.CompressUpdateMode(ZipController.EnumCompressUpdateMode.MODE_ADD_OVERWRITE, getString(R.string.str_add_and_replace_files));
                break;
        }
        return retFormat;
    }
}
