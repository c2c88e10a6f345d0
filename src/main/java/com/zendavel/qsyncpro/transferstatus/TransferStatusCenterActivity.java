/*
 * Shows the transfer tasks of one kind (upload, download, offline upload or offline download) and
 * offers bulk actions on them. The kind comes from an int extra in the launching intent. onCreate
 * picks the transfer type, layout, menu and title before the base class builds the screen. onStart
 * wires up the TransferManager, its service and the list adapter, and registers a status listener.
 * Status callbacks and the adapter's two handlers start a background thread that reads and sorts
 * the task list, then posts it to the UI thread to refill the adapter, the total text and the
 * options menu. Bulk actions open confirmation dialogs, and three of them run their service call
 * on a new thread.
 */
package com.zendavel.qsyncpro.transferstatus;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.zendavel.qsyncpro.R;
import com.zendavel.qsyncpro.common.CommonActionBarActivity;
import com.zendavel.qsyncpro.common.DynamicPermissionManager;
import com.zendavel.qsyncpro.common.util.FailedReason;
import com.zendavel.qsyncpro.common.util.ItemProcessListenerInterface;
import com.zendavel.qsyncpro.datastruct.FileItem;
import com.zendavel.qsyncpro.transferstatus.TransferStatusDefineValue.TypeCode;
import com.lanmetro.base.ui.widget.permission.QBU_DynamicPermissionCallback;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.util.QCL_NetworkCheck;
import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;

public class TransferStatusCenterActivity extends CommonActionBarActivity {

    /**
     * Values of the INTENT_CENTER_TYPE extra. onCreate maps each one to a TypeCode, a layout, a
     * menu and a title. Any other value leaves mTransferType null and both resource ids at 0.
     */
    public static final int CENTER_TYPE_UPLOAD = 1;
    public static final int CENTER_TYPE_DOWNLOAD = 2;
    public static final int CENTER_TYPE_OFFLINE_UPLOAD = 3;
    public static final int CENTER_TYPE_OFFLINE_DOWNLOAD = 4;

    /**
     * Key of the center type extra. When the extra is missing, getIntExtra returns 0, which
     * matches no case in onCreate.
     */
    public static final String INTENT_CENTER_TYPE = "intent_center_type";


    private TransferManager mTransferManager = null;
    private TransferService mService = null;
    private ListView mListView = null;
    private TransferListItemAdapter mAdapter = null;
    private TextView mTextViewTotal = null;

    /**
     * Reference to this activity for use inside the anonymous listeners, handlers and dialog
     * callbacks below, which also run runOnUiThread through it.
     */
    private Activity mActivity = this;

    /**
     * Null until onCreate matches a known center type. The query thread returns early while it is
     * null, and the status listener compares incoming types against it to ignore other transfer
     * kinds.
     */
    private TypeCode mTransferType;
    /**
     * The query thread currently running or last started. startQueryTransferStatusList replaces it
     * on every call.
     */
    private GetTransferStatusThread mGetTransferStatusThread = null;
    /**
     * Zero in these fields means onCreate found no known center type.
     */
    private int mCenterType = 0;
    private int mMainContentLayoutResId = 0;
    private int mMenuResId = 0;
    private String mActionBarTitleStr;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The fields below are read by getIdMainContentLayout, initMainFrameControl and
        // onCreateOptionsMenu, so they are filled in before super.onCreate runs.
        Intent intent = getIntent();
        int centerType = 0;

        //set values
        if (intent != null) {
            centerType = intent.getIntExtra(INTENT_CENTER_TYPE, 0);
            // SelServer is inherited. It is taken from the "server" extra only when it is still
            // null, so a value that is already set is kept.
            if (SelServer == null) {
                SelServer = intent.getParcelableExtra("server");
            }

            // Example: an extra of 3 selects TYPE_SYNC_UPLOAD but reuses the upload layout and
            // upload menu, with the offline upload title.
            switch (centerType) {
                case CENTER_TYPE_UPLOAD:
                    mCenterType = CENTER_TYPE_UPLOAD;
                    mTransferType = TypeCode.TYPE_UPLOAD;
                    mActionBarTitleStr = getString(R.string.upload);
                    mMainContentLayoutResId = R.layout.activity_upload_center;
                    mMenuResId = R.menu.activity_upload_center_actions;
                    break;
                case CENTER_TYPE_DOWNLOAD:
                    mCenterType = CENTER_TYPE_DOWNLOAD;
                    mTransferType = TypeCode.TYPE_DOWNLOAD;
                    mActionBarTitleStr = getString(R.string.downloadList);
                    mMainContentLayoutResId = R.layout.activity_download_center;
                    mMenuResId = R.menu.activity_download_center_actions;
                    break;
                case CENTER_TYPE_OFFLINE_UPLOAD:
                    mCenterType = CENTER_TYPE_OFFLINE_UPLOAD;
                    mTransferType = TypeCode.TYPE_SYNC_UPLOAD;
                    mActionBarTitleStr = getString(R.string.offline_upload_status);
                    mMainContentLayoutResId = R.layout.activity_upload_center;
                    mMenuResId = R.menu.activity_upload_center_actions;
                    break;
                case CENTER_TYPE_OFFLINE_DOWNLOAD:
                    mCenterType = CENTER_TYPE_OFFLINE_DOWNLOAD;
                    mTransferType = TypeCode.TYPE_SYNC_DOWNLOAD;
                    mActionBarTitleStr = getString(R.string.offline_download_status);
                    mMainContentLayoutResId = R.layout.activity_download_center;
                    mMenuResId = R.menu.activity_download_center_actions;
                    break;
            }

        }
        super.onCreate(savedInstanceState);
    }


    /**
     * Sends the back click through onKeyDown with a null event. If handling that null event throws
     * NullPointerException, the activity finishes directly instead.
     */
    private View.OnClickListener backEvent = new View.OnClickListener() {
        public void onClick(View v) {
            try {
                onKeyDown(KeyEvent.KEYCODE_BACK, null);
            } catch (NullPointerException ex) {
                finish();
            }
        }
    };

    /**
     * Opens the bulk action list. Any exception while building it is logged and the activity
     * finishes.
     */
    private View.OnClickListener actionMenuEvent = new View.OnClickListener() {
        public void onClick(View v) {
            try {
                showActionMenu();
            } catch (Exception e) {
                DebugLog.log(e);
                finish();
            }
        }
    };

    /**
     * Posting here moves the update onto this handler's thread, whichever thread sent the message.
     * It sets the total text from the adapter's item count and rebuilds the menu so item
     * visibility follows the new counts. The adapter also receives this handler in onStart.
     */
    private Handler mUpdateTotalHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (mTextViewTotal != null) {
                String tmpString = getString(R.string.str_total_task) + getString(R.string.comma) + mAdapter.getTotalItems();
                mTextViewTotal.setText(tmpString);
            }
            if (mActivity != null) {
                ActivityCompat.invalidateOptionsMenu(mActivity);
            }
        }
    };

    /**
     * Any message re-queries the task list. Senders use what = 0, and the hasMessages(0) check in
     * onItemStatusChanged depends on that. The adapter receives this handler too.
     */
    private Handler mUpdateListFromDb = new Handler() {
        public void handleMessage(Message msg) {
            startQueryTransferStatusList();
        }
    };

    /**
     * Registered with the TransferManager in startUpdateProgress and removed in
     * stopUpdateProgress.
     */
    private OnTransferStatusListener mTransferStatusListener = new OnTransferStatusListener() {
        @Override
        public void onTransferStatus(TypeCode iType, int totalItem, int totalUploadedCount, int uploadCount, int skippedCount, float overallProgress) {
            // Overall progress only refreshes the total text and the menu, through the handler. It
            // does not re-query the list.
            mUpdateTotalHandler.sendEmptyMessage(0);
        }

        @Override
        public boolean onItemProgressChanged(TypeCode iType, FileItem item, String path, int listPosition,
                                             float itemProgressPercentage, long transferredBytes,
                                             long itemTotalBytes) {
            // Per-item progress is not handled in this class. Returning false tells the caller so.
            return false;
        }

        @Override
        public void onItemInserted(TypeCode iType) {
            // A new row of this activity's type re-queries at once. Inserts of other types are
            // ignored.
            if (iType == mTransferType) {
                startQueryTransferStatusList();
            }
        }

        @Override
        public void onItemStart(TypeCode iType, FileItem item) {
        }

        @Override
        public void onItemStatusChanged(TypeCode iType, FileItem item, int statusCode) {
            // A list query already running may have read the row before this change. Changes
            // that come close together make one query, so a burst doesn't stop every query.
            if (iType == mTransferType && !mUpdateListFromDb.hasMessages(0)) {
                // Example: status changes at 0, 100 and 300 ms. The first queues a message for 500
                // ms. The other two find hasMessages(0) true and are dropped, so one query runs at
                // 500 ms.
                mUpdateListFromDb.sendEmptyMessageDelayed(0, 500);
            }
        }
    };

    /**
     * Shows the progress dialog when processing starts and hides it on failure, completion or
     * cancel. Only cancel also restarts the incomplete tasks.
     */
    private ItemProcessListenerInterface mProcessListener = new ItemProcessListenerInterface() {
        @Override
        public void onProcessingStarted() {
            showProgressDialog(true, false, true, null);
        }

        @Override
        public void onProcessingFailed(FailedReason reason) {
            showProgressDialog(false, false, true, null);
        }

        @Override
        public void onProcessingComplete() {
            showProgressDialog(false, false, true, null);
        }

        @Override
        public void onProcessingCancelled() {
            showProgressDialog(false, false, true, null);

            // restart the incomplete tasks
            if (mService != null) {
                // Restarts every incomplete task of this activity's type through the service, if
                // onStart has already fetched it.
                mService.startAllIncompletedTasks(mTransferType);
            }
        }
    };
    /**
     * Moves keyboard focus with the selection. The child that held focus is made non-focusable, so
     * focus cannot stay on the old row, and the newly selected row takes focus.
     */
    AdapterView.OnItemSelectedListener serverListOnItemSelected = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view,
                                   final int position, long id) {
            DebugLog.log("serverListOnItemSelected - view tag: " + view.getTag() + " position: " + position);
            if (parent.getFocusedChild() != null) {
                View preFocusedChild = parent.getFocusedChild();
                preFocusedChild.setFocusable(false);
            }
            if (view != null) {
                view.setFocusable(true);
                view.requestFocus();
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> arg0) {
        }
    };

    @Override
    protected boolean initMainFrameControl(Bundle savedInstanceState) {
        // Both layouts picked in onCreate must contain listView_commonlist and textView_Total. If
        // they don't, findViewById returns null and onStart fails when it sets up mListView.
        super.initMainFrameControl(savedInstanceState);

        mListView = (ListView) findViewById(R.id.listView_commonlist);
        mTextViewTotal = (TextView) findViewById(R.id.textView_Total);

        // This may still be null here. onStart checks for that and initializes the manager with
        // this activity and the selected server.
        mTransferManager = TransferManager.getInstance();

        if(mActionBar != null) {
            mActionBar.setDisplayHomeAsUpEnabled(true);
            mActionBar.setHomeButtonEnabled(true);
            mActionBar.setTitle(mActionBarTitleStr);
        }

        return true;
    }




    @Override
    protected int getIdMainContentLayout() {
        // An unknown center type is only logged. The id 0 is still returned to the caller.
        if (mMainContentLayoutResId == 0) {
            DebugLog.log("Can not find correct mMainContentLayoutResId");
        }
        return mMainContentLayoutResId;
    }


    @Override
    protected void onStart() {
        // Order matters here: the manager must exist before the UI callback and the service are
        // read from it, and the adapter must exist before its progress updates start.
        super.onStart();

        if (mTransferManager == null) {
            mTransferManager = TransferManager.initialize(mActivity, SelServer);
        }

        mTransferManager.setTransferCenterUICallback(mTransferCenterUICallback);
        mService = mTransferManager.getTransferService();

        // While the service is still preparing tasks of this type, the UI callback gets onPrepare.
        // Otherwise it gets onComplete with a count of 0.
        if (mService.isOnTasksPreparing(mTransferType)) {
            mTransferCenterUICallback.onPrepare(mTransferType);
        } else {
            mTransferCenterUICallback.onComplete(mTransferType, 0);
        }

        // The adapter is built once and kept across stop and start. It gets both handlers so it
        // can ask for a total refresh or a full re-query itself.
        if (mAdapter == null) {
            mAdapter = new TransferListItemAdapter(this, SelServer, mCenterType, mUpdateTotalHandler, mUpdateListFromDb);
            mListView.setOnItemSelectedListener(serverListOnItemSelected);
            mListView.setItemsCanFocus(true);
            mListView.setAdapter(mAdapter);
        }
        mAdapter.startUpdateProgress();

        // Registers the status listener and forces one immediate refresh of the total.
        startUpdateProgress();
    }


    @Override
    protected void onPause() {
        DebugLog.log("onPause() called");

        DebugLog.log("mService.setDownloadCenterActivityOn(false)");
        super.onPause();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The list is read again after any configuration change that reaches this activity.
        super.onConfigurationChanged(newConfig);
        DebugLog.log("onConfigurationChanged() called");
        startQueryTransferStatusList();
    }

    @Override
    protected void onResume() {
        super.onResume();
        DebugLog.log("onResume() called");
        // Each resume starts a fresh query. A query still running from onStart or an earlier
        // callback is interrupted, and its result is discarded.
        startQueryTransferStatusList();
    }

    @Override
    protected void onDestroy() {
        // Undoes what onStart set up: adapter updates, the status listener registration and the
        // manager's UI callback. Without this, the manager would keep calling into a destroyed
        // activity.
        DebugLog.log("onDestroy() called");
        if (mAdapter != null) {
            mAdapter.stopUpdateProgress();
        }
        stopUpdateProgress();

        mTransferManager.setTransferCenterUICallback(null);
        super.onDestroy();
    }

    /**
     * mMenuResId depends on the center type: the upload menu for both upload types, the download
     * menu for both download types.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(mMenuResId, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs again each time either handler or the query result calls invalidateOptionsMenu.
        // Example: 3 incomplete and 0 completed tasks show start, overwrite, stop and remove all,
        // and hide remove completed. While mAdapter is null, items keep their visibility from the
        // menu XML.
        for (int i = 0; i < menu.size(); i++) {
            MenuItem menuItem = menu.getItem(i);
            switch (menuItem.getItemId()) {
                case R.id.action_start_all_incomplete:
                    if (mAdapter != null) {
                        menuItem.setVisible(mAdapter.getInCompletedCount() > 0);
                    }
                    break;

                case R.id.action_overwrite_all_skipped:
                    if (mAdapter != null) {
                        menuItem.setVisible(mAdapter.getInCompletedCount() > 0);
                    }
                    break;

                case R.id.action_stop_all:
                    if (mAdapter != null) {
                        menuItem.setVisible(mAdapter.getInCompletedCount() > 0);
                    }
                    break;

                case R.id.action_remove_all:
                    if (mAdapter != null) {
                        menuItem.setVisible(mAdapter.getTotalItems() > 0);
                    }
                    break;

                case R.id.action_remove_completed:
                    if (mAdapter != null) {
                        menuItem.setVisible(mAdapter.getCompletedCount() > 0);
                    }
                    break;

            }
        }

        return super.onPrepareOptionsMenu(menu);
    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each action only opens its confirmation dialog. Both remove actions pass false for
        // removeItemFromDB.
        int id = item.getItemId();

        switch (id) {
            case R.id.action_remove_completed:
                showRemoveCompleteConfirmDB(false);
                return true;
            case R.id.action_remove_all:
                showRemoveAllConfirmDB(false);
                return true;
            case R.id.action_stop_all:
                showStopAllConfirmDB();
                return true;
            case R.id.action_overwrite_all_skipped:
                showOverwriteAllSkippedConfirmDB();
                return true;
            case R.id.action_start_all_incomplete:
                showStartAllConfirmDB();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }


    //------------------------------------------------------------------------------------------------------------
    interface ITransferStatusGet {
        /**
         * objSrc is the ArrayList of FileItem built by the query thread. subTaskCounts is the
         * two-slot array that sortFileList filled in.
         */
        public void onCompleted(Object objSrc, int[] subTaskCounts);
    }

    /**
     * Each query uses a new instance of this thread. A thread is never restarted, and interrupting
     * it cancels delivery of its result.
     */
    private class GetTransferStatusThread extends Thread {
        ITransferStatusGet mListener = null;
        QCL_Server mServer = null;
        /**
         * Passed into getDBTransferStatusList and checked again before delivery, so an interrupted
         * query never hands its list to the UI.
         */
        SyncUtils.BreakFlag mCancel = new SyncUtils.BreakFlag();

        public void setParam(ITransferStatusGet listener, QCL_Server server) {
            mListener = listener;
            mServer = server;
        }

        @Override
        public void run() {
            super.run();
            TransferManager manager = TransferManager.getInstance();
            // When the center type was unknown, mTransferType is null and nothing is read or
            // delivered.
            if (manager == null || mTransferType == null) {
                return;
            }
            ArrayList<FileItem> list = manager.getDBTransferStatusList(mServer, mTransferType, mCancel);
            // This two-slot array goes to sortFileList together with the list and is handed on
            // unchanged to the listener as subTaskCounts.
            int[] countInfo = new int[2];
            manager.sortFileList(list, countInfo);
            // A query that was interrupted while reading or sorting drops its result, because a
            // newer query has already replaced it.
            if (!mCancel.isBreakFlag() && mListener != null) {
                mListener.onCompleted(list, countInfo);
            }
        }

        /**
         * Thread.interrupt alone does not end run. Setting the break flag is what stops the
         * database read from delivering.
         */
        @Override
        public void interrupt() {
            super.interrupt();
            mCancel.setBreakFlag(true);
        }

        @Override
        public synchronized void start() {
            super.start();
            mCancel.setBreakFlag(false);
        }
    }

    /**
     * A call made while a query is running stops that query (its list may be older than the call,
     * so it is not delivered) and starts a new one.
     */
    private void startQueryTransferStatusList() {

        // Only a thread that is still running needs cancelling. A finished thread is simply
        // replaced.
        if ((mGetTransferStatusThread != null) && mGetTransferStatusThread.isAlive()) {
            mGetTransferStatusThread.interrupt();
        }
        mGetTransferStatusThread = new GetTransferStatusThread();
        mGetTransferStatusThread.setName("QueryTransferStatusList");

        mGetTransferStatusThread.setParam(mTransferStatusGetListener, SelServer);

        // The thread was created just above, so its state is NEW and start always runs.
        if ((mGetTransferStatusThread.getState() == Thread.State.NEW) || (mGetTransferStatusThread.getState() == Thread.State.TERMINATED)) {
            mGetTransferStatusThread.start();
        }
    }

    /**
     * Called on the query thread. The result is moved to the UI thread before any view or adapter
     * is touched.
     */
    private ITransferStatusGet mTransferStatusGetListener = new ITransferStatusGet() {
        @Override
        public void onCompleted(Object objSrc, int[] subTaskCounts) {
            if (mActivity == null) return;
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String totalStatus = "";
                    // The activity may be destroyed while the query runs, and the adapter is null
                    // until the first onStart. In either case the result is dropped.
                    if (mActivity == null || mActivity.isDestroyed() || mAdapter == null) {
                        return;
                    }

                    // The cast matches the ArrayList of FileItem that GetTransferStatusThread.run
                    // passes as objSrc.
                    ArrayList<FileItem> list = (ArrayList<FileItem>) objSrc;
                    mAdapter.setAllViewList(list, subTaskCounts);
                    mAdapter.notifyDataSetChanged();
                    // Once the adapter holds the new rows, the service is asked to send progress
                    // data for this type.
                    mService.notifyProgressData(mTransferType);

                    // Only rows with list type 0 count as tasks. Example: 5 rows, 2 of them with
                    // list type 1, show a total of 3. This differs from mUpdateTotalHandler, which
                    // uses the adapter's getTotalItems.
                    int taskCount = 0;
                    if (list != null) {
                        for (FileItem item : list) {
                            if (item.getListType() == 0) {
                                taskCount++;
                            }
                        }
                    }

                    totalStatus = getString(R.string.str_total_task) + getString(R.string.comma) + taskCount;
                    mTextViewTotal.setText(totalStatus);

                    // Rebuilds the menu so its items follow the counts of the new list.
                    ActivityCompat.invalidateOptionsMenu(mActivity);
                }
            });
        }
    };

    protected void showStartAllConfirmDB() {
        // Read before the request, so the granted callback can tell whether permission was missing
        // until now.
        final boolean hasStoragePermission = DynamicPermissionManager.getInstance().hasStoragePermission(mActivity);
        DynamicPermissionManager.getInstance().checkAllStoragePermission(mActivity, 200, new QBU_DynamicPermissionCallback() {
            @Override
            public void onPermissionsGranted() {
                // permission was just granted: show the dialog again and start file observing
                if (!hasStoragePermission) {
                    // Only when permission was just granted: shows the dialog again and starts the
                    // file observer thread.
                    showStartAllConfirmDB();
                    SyncFileManager.getInstance(mActivity).prepareFileObserverThread("showStartAllConfirmDB");
                }
            }

            @Override
            public void onPermissionsDenied(ArrayList<Integer> deniedList) {
                Toast.makeText(mActivity, getResources().getString(R.string.str_collection_no_permission), Toast.LENGTH_LONG).show();
            }
        });

        // True when a network is available, the connection type is not 2, and the "wifi_only"
        // preference is set. In that case the user must confirm the forced start instead of the
        // plain one.
        boolean forceToUse3G = QCL_NetworkCheck.isAvailable() && (QCL_NetworkCheck.getConnectiveType() != 2) && getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE).getBoolean("wifi_only", false);

        if (forceToUse3G) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(mActivity);
            alertDialog.setTitle(R.string.appName);
            alertDialog.setMessage(R.string.str_dialog_message_use_3G);

            alertDialog.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        // Fetches the service from the manager again rather than using mService.
                        // Failures are only logged.
                        mTransferManager.getTransferService().startAllIncompletedTasksForce3G(mTransferType);
                    } catch (Exception e) {
                        DebugLog.log(e);
                    }
                }
            });

            alertDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Canceled.
                }
            });

            alertDialog.show();
        } else {
            // Plain confirmation. The dialog is shown whether or not the storage permission
            // request above has finished.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.str_start_all_incomplete);
            builder.setMessage(R.string.str_are_you_sure_you_want_to_start_all_incomplete_tasks);
            builder.setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        if (mService != null) {
                            mService.startAllIncompletedTasks(mTransferType);
                        }
                    } catch (Exception e) {
                        DebugLog.log(e);
                    }
                }
            });
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Canceled.
                }
            });

            builder.show();
        }
    }

    @Deprecated
    protected void showStartAllForce3GConfirm() {
        // Same forced start as the wifi-only branch of showStartAllConfirmDB, but the service call
        // runs on a new thread.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.str_start_all_incomplete);
        builder.setMessage(R.string.str_dialog_message_use_3G);

        builder.setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                try {
                    Thread t = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            if (mService != null) {
                                mService.startAllIncompletedTasksForce3G(mTransferType);
                            }
                        }
                    });
                    t.start();
                } catch (Exception e) {
                    DebugLog.log(e);
                }
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Canceled.
            }
        });

        builder.show();
    }

    protected void showOverwriteAllSkippedConfirmDB() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.str_overwrite_all_skipped);
        builder.setMessage(R.string.str_are_you_sure_you_want_to_overwrite_all_skipped_tasks);
        builder.setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                try {
                    // Runs on a new thread, so the dialog click returns at once while the service
                    // restarts the skipped tasks with overwrite.
                    Thread t = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            if (mService != null) {
                                mService.startAllOverwriteSkippedTasks(mTransferType);
                            }
                        }
                    });
                    t.start();
                } catch (Exception e) {
                    DebugLog.log(e);
                }
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Canceled.
            }
        });

        builder.show();
    }


    protected void showStopAllConfirmDB() {
        // Same permission flow as showStartAllConfirmDB. Here, though, the dialog is shown only
        // when permission was already held. Otherwise the granted callback reopens it.
        final boolean hasStoragePermission = DynamicPermissionManager.getInstance().hasStoragePermission(mActivity);
        DynamicPermissionManager.getInstance().checkAllStoragePermission(mActivity, 200, new QBU_DynamicPermissionCallback() {
            @Override
            public void onPermissionsGranted() {
                // permission was just granted: show the dialog again and start file observing
                if (!hasStoragePermission) {
                    showStopAllConfirmDB();
                    SyncFileManager.getInstance(mActivity).prepareFileObserverThread("showStopAllConfirmDB");
                }
            }

            @Override
            public void onPermissionsDenied(ArrayList<Integer> deniedList) {
                Toast.makeText(mActivity, getResources().getString(R.string.str_collection_no_permission), Toast.LENGTH_LONG).show();
            }
        });

        if(!hasStoragePermission) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(R.string.str_stop_all);
        builder.setMessage(R.string.str_are_you_sure_you_want_to_stop_all_incomplete_tasks);
        builder.setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                try {
                    if (mService != null) {
                        // Stops every task of this type. The second argument is passed as null.
                        mService.stopAllTasks(mTransferType, null);
                    }
                } catch (Exception e) {
                    DebugLog.log(e);
                }
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Canceled.
            }
        });

        builder.show();
    }


    /**
     * removeItemFromDB goes to the service unchanged. Both callers in this class pass false.
     */
    protected void showRemoveAllConfirmDB(final boolean removeItemFromDB) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.str_remove_all);
        builder.setMessage(R.string.str_are_you_sure_you_want_to_remove_all_tasks);
        builder.setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                try {
                    Thread t = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            if (mService != null) {
                                mService.removeAllTasks(mTransferType, removeItemFromDB);
                            }
                            if (mAdapter != null) {
                                // After the service call, the adapter removes its rows from the
                                // status database. It gets false here and true on the
                                // remove-completed path.
                                mAdapter.removeAllListItemFromTransferStatusDB(false);
                            }

                        }
                    });
                    t.start();
                } catch (Exception e) {
                    DebugLog.log(e);
                }
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Canceled.
            }
        });

        builder.show();
    }

    protected void showRemoveCompleteConfirmDB(final boolean removeItemFromDB) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.str_remove_completed);
        builder.setMessage(R.string.str_are_you_sure_you_want_to_remove_all_completed_tasks);
        builder.setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                try {
                    Thread t = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            if (mService != null) {
                                // Runs on the new thread, the same as remove all, but removes only
                                // completed tasks. The adapter is called with true.
                                mService.removeAllCompletedTasks(mTransferType, removeItemFromDB);
                            }
                            if (mAdapter != null) {
                                mAdapter.removeAllListItemFromTransferStatusDB(true);
                            }
                        }
                    });
                    t.start();
                } catch (Exception e) {
                    DebugLog.log(e);
                }
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Canceled.
            }
        });

        builder.show();
    }

    /**
     * The order of the entries in items must match the switch indexes 0 to 4. Reordering one
     * without the other would run the wrong action.
     */
    private void showActionMenu() {
        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                if (mActivity == null || mActivity.isDestroyed()) {
                    return;
                }
                CharSequence[] items = {getResources().getString(R.string.str_start_all_incomplete),
                        getResources().getString(R.string.str_overwrite_all_skipped),
                        getResources().getString(R.string.str_stop_all),
                        getResources().getString(R.string.str_remove_all),
                        getResources().getString(R.string.str_remove_completed)};

                AlertDialog.Builder builder = new AlertDialog.Builder(TransferStatusCenterActivity.this);
                builder.setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The list dialog is dismissed before the chosen confirmation dialog
                        // opens, so only one dialog stays on screen.
                        dialog.dismiss();
                        switch (which) {
                            case 0:
                                showStartAllConfirmDB();
                                break;
                            case 1:
                                showOverwriteAllSkippedConfirmDB();
                                break;
                            case 2:
                                showStopAllConfirmDB();
                                break;
                            case 3:
                                showRemoveAllConfirmDB(false);
                                break;
                            case 4:
                                showRemoveCompleteConfirmDB(false);
                                break;
                        }
                    }
                });
                builder.create().show();
            }
        });
    }

    /**
     * Both methods have empty bodies. The callback is set on the manager in onStart and cleared in
     * onDestroy.
     */
    private TransferManager.ITransferCenterUICallback mTransferCenterUICallback = new TransferManager.ITransferCenterUICallback() {
        @Override
        public void onPrepare(TypeCode iType) {
        }

        @Override
        public void onComplete(TypeCode iType, int totalTaskCount) {
        }
    };

    /**
     * Registers mTransferStatusListener when the manager exists. The total is refreshed at once in
     * any case, so the text does not wait for the first status event.
     */
    public void startUpdateProgress() {

        if (mTransferManager != null) {
            mTransferManager.setOnTransferStatusListener(mTransferStatusListener, true);
        }

        mUpdateTotalHandler.sendEmptyMessage(0);

    }

    /**
     * Removes the registration made by startUpdateProgress. The total text is left as it is.
     */
    public void stopUpdateProgress() {
        if (mTransferManager != null) {
            mTransferManager.setOnTransferStatusListener(mTransferStatusListener, false);
        }
    }

    @Override
    protected boolean processBackPressed() {
        return false;
    }

}
