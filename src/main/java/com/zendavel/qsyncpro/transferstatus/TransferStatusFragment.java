/*
 * Shows a list of pending sync transfers (uploads and downloads) for one server, in one of two
 * modes chosen by the executing flag, and offers per-item and bulk actions on them. A query runs
 * on a background future through GetTransferStatus, reads incomplete items from the
 * TransferManager database and hands them back through mTransferStatusGetListener, which rebuilds
 * the list on the UI thread via updateUIByItemList and updateLayout. Live transfer events arrive
 * through mTransferStatusListener: progress updates patch rows in place, while count changes,
 * inserts and status changes either trigger a new query or remove rows. The listener is registered
 * in onStart and removed in onDestroy, and setExecuting must be called before the view is built,
 * because init and every query read that flag.
 */
package com.zendavel.qsyncpro.transferstatus;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.google.common.collect.ComparisonChain;
import com.zendavel.qsyncpro.Interface.IServer;
import com.zendavel.qsyncpro.R;
import com.zendavel.qsyncpro.common.DynamicPermissionManager;
import com.zendavel.qsyncpro.common.SystemConfig;
import com.zendavel.qsyncpro.common.viewholder.ViewHolderBackgroundFile;
import com.zendavel.qsyncpro.common.viewholder.ViewHolderBackgroundFolder;
import com.zendavel.qsyncpro.database.OfflineFileInfoDatabaseManager;
import com.zendavel.qsyncpro.datastruct.FileItem;
import com.zendavel.qsyncpro.nasfilelist.BaseFileListFragment;
import com.zendavel.qsyncpro.nasfilelist.FileUpdateCenterFragment;
import com.zendavel.qsyncpro.nasfilelist.FolderSyncPairManager;
import com.lanmetro.base.ui.activity.fragment.QBU_BaseFragment;
import com.lanmetro.base.ui.widget.basetype.QBU_FolderItemInfo;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogDef;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogManagerV2;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogMgr;
import com.lanmetro.base.ui.widget.folderview.QBU_FolderViewListener;
import com.lanmetro.base.ui.widget.permission.QBU_DynamicPermissionCallback;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.util.QCL_HelperUtil;
import com.lanmetro.common.library.util.QCL_NetworkCheck;
import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.apache.commons.io.FilenameUtils;

public final class TransferStatusFragment extends BaseFileListFragment {

    private static final boolean SHOW_TRANSFERRING_STATUS_ITEM_ONLY = false;
    /**
     * Last summed incomplete total handled by mUpdateTotalHandler; a new query starts only when an
     * incoming total differs from this value.
     */
    private int mIncompleteTotal;
    /**
     * Static, so one lock is shared by every instance of this fragment around the check-and-start
     * step in startQueryTransferStatusList.
     */
    private static final Object mQueryListObjLocker = new Object();

    private View mRootView;
    /**
     * TransferManager singleton, set in init(ViewGroup); stays null until then, which is why the
     * listener and destroy paths check it before use.
     */
    private TransferManager mTransferManager;
    /**
     * Set by init() so the folder view is built on the first onStart only and not again on later
     * starts.
     */
    private boolean mInit = false;
    /**
     * Query that is running, or null once its whenComplete step has run; a non-null, unfinished
     * future makes further query requests return at once.
     */
    private CompletableFuture<GetTransferStatus> mGetTransferStatusThread = null;
    /**
     * Latest totalIncompleteCount reported per transfer type code; values from all types are
     * summed to get the overall pending total.
     */
    private HashMap<TransferStatusDefineValue.TypeCode, Integer> mInCompleteMap = new HashMap<>();

    private QBU_BaseFragment.ViewPagerInterface viewPagerInterface = null;
    /**
     * Count last passed to updateLayout; onPrepareOptionsMenu reads it to decide whether the bulk
     * actions are visible.
     */
    private long mTotalIncompleteCount = 0;

    /**
     * Receives the summed incomplete total in msg.what and requeries only on a change. For
     * example, if the stored total is 0 and upload reports 3, a query starts and 3 is stored; a
     * second 3 does nothing.
     */
    private Handler mUpdateTotalHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            int total = msg.what;
            if (mIncompleteTotal != total) {
                startQueryTransferStatusList();
                mIncompleteTotal = total;
            }
        }
    };

    /**
     * Orders rows by list type, then puts items whose progress is zero or more ahead of items with
     * negative progress, then by insert time ascending.
     */
    private Comparator<FileItem> mFileItemComparator = new Comparator<FileItem>() {
        @Override
        public int compare(FileItem item1, FileItem item2) {

            // The middle step compares item2's started flag with item1's. With item1 at progress
            // 40 and item2 at -1 it compares 0 with 1, giving a negative result, so item1 sorts
            // first.
            return ComparisonChain.start()
                    .compare(item1.getListType(), item2.getListType())
                    .compare(item2.getProgress() >= 0 ? 1 : 0, item1.getProgress() < 0 ? 0 : 1)
                    .compare(item1.getInsertTime(), item2.getInsertTime())
                    .result();
        }
    };
    /**
     * Adapts mFileItemComparator to folder-view rows by comparing their attached FileItems; rows
     * where either attachment is null are treated as equal.
     */
    private Comparator<QBU_FolderItemInfo> mFolderViewComparator = new Comparator<QBU_FolderItemInfo>() {
        @Override
        public int compare(QBU_FolderItemInfo item1, QBU_FolderItemInfo item2) {
            FileItem fileItem1 = (FileItem) item1.getAttached();
            FileItem fileItem2 = (FileItem) item2.getAttached();

            if (fileItem1 != null && fileItem2 != null) {
                return mFileItemComparator.compare(fileItem1, fileItem2);
            } else {
                return 0;
            }
        }
    };

    /**
     * Receives GetTransferStatus results on the query's background thread and posts them to the UI
     * thread; counta[0] carries the total incomplete count from the database query.
     */
    private TransferStatusCenterActivity.ITransferStatusGet mTransferStatusGetListener = new TransferStatusCenterActivity.ITransferStatusGet() {
        @Override
        public void onCompleted(Object obj, int[] counta) {
            if (mActivity == null) return;
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Checked again inside the runnable because the activity can be destroyed
                    // between posting and running.
                    if (mActivity == null || mActivity.isDestroyed()) return;
                    ArrayList<FileItem> itemList = (ArrayList<FileItem>) obj;
                    int itemCount = counta[0];
                    updateUIByItemList(itemList, itemCount);
                }
            });
        }
    };
    /**
     * Live transfer events from TransferManager; registered in startUpdateProgress and
     * unregistered in stopUpdateProgress.
     */
    private OnTransferStatusListener mTransferStatusListener = new OnTransferStatusListener() {

        @Override
        public void onItemStart(TransferStatusDefineValue.TypeCode typeCode, FileItem item) {
        }

        @Override
        public void onTransferStatus(TransferStatusDefineValue.TypeCode typeCode, int completeCount, int totalCount, int incompleteCount, int totalIncompleteCount, float transferRate) {

            try {
                // Replaces this type's earlier value, so the sum below is the latest total per
                // type. For example, upload 2 and download 3 send 5.
                mInCompleteMap.put(typeCode, totalIncompleteCount);
                int totalm = 0;
                for (Integer m : mInCompleteMap.values()) {
                    totalm += m;
                }
                // The total travels as the message's what field, so it is truncated to int like
                // the map values.
                mUpdateTotalHandler.sendEmptyMessage(totalm);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public boolean onItemProgressChanged(TransferStatusDefineValue.TypeCode typeCode, FileItem item, String speed, int progress, float rate, long transferredSize, long transferTotalSize) {
            try {
                // The row key is the same hash that updateUIByItemList used when adding the row,
                // so only rows already listed can be updated.
                int key = SystemConfig.getNasFileHashCode(item);
                if (mFileListView == null) return false;

                int pos = mFileListView.getItemPositionByKey(key);
                if (pos == -1) return false;

                // The listed FileItem is a separate object from the event's item, so progress
                // fields are copied onto it rather than replacing it.
                FileItem itemx = (FileItem) mFileListView.getItemByPosition(pos);
                if (itemx == null) return false;

                itemx.setProgress(progress);
                itemx.setTransferredSize(transferredSize);
                itemx.setTransferTotalSize(transferTotalSize);
                itemx.setTransferRate(rate);
                itemx.setTransferStatus(item.getTransferStatus());
                // The copy above happens on the calling thread; only the re-sort and view
                // notification are posted to the UI thread.
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mActivity == null || mActivity.isDestroyed()) return;

                        // A progress change can move the row, because the comparator separates
                        // non-negative from negative progress, so the list is re-sorted before
                        // notifying.
                        mFileListView.sortFileList(mFolderViewComparator);
                        int newPos = mFileListView.getItemPositionByKey(key);

                        // If the row kept its slot, only that row is refreshed; otherwise the
                        // whole list is redrawn to show the move.
                        if (pos == newPos) {
                            mFileListView.notifyItemChanged(pos);
                        } else {
                            mFileListView.notifyDataSetChanged();
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
            // In the code shown this callback always reports false, whether or not a row was
            // updated.
            return false;
        }

        @Override
        public void onItemInserted(final TransferStatusDefineValue.TypeCode typeCode) {
            try {
                // Only sync upload and sync download inserts requery; inserts of any other type
                // code are ignored here.
                if (typeCode == TransferStatusDefineValue.TypeCode.TYPE_SYNC_UPLOAD ||
                        typeCode == TransferStatusDefineValue.TypeCode.TYPE_SYNC_DOWNLOAD) {
                    startQueryTransferStatusList();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onItemStatusChanged(final TransferStatusDefineValue.TypeCode typeCode, final FileItem item, final int transferStatus) {
            try {
                TransferStatusFragment.this.runOnUiThread(new BaseFileListFragment.IRunOnUiThreadCallback() {
                    @Override
                    public void run() {
                        if (FileListDefineValue.isFailAutoRetry(transferStatus) ||
                                FileListDefineValue.isFailManualRetry(transferStatus)) {
                            // The count comes straight from the database for all sync types, not
                            // from the rows currently shown.
                            long totalIncompleteListCount = TransferManager.getInstance().getDBTransferInCompleteStatusCount(executing, mServer, TransferStatusDefineValue.TypeCode.TYPE_SYNC, null);
                            updateLayout(totalIncompleteListCount);
                        } else if (FileListDefineValue.isDone(transferStatus)) {
                            if (deleteUIByItemList(item)) {
                                long totalIncompleteListCount = TransferManager.getInstance().getDBTransferInCompleteStatusCount(executing, mServer, TransferStatusDefineValue.TypeCode.TYPE_SYNC, null);
                                updateLayout(totalIncompleteListCount);
                            }
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * Shows a per-row popup menu (info, delete, retry) anchored on the row's info icon; rows
     * without an attached item or an info icon get no menu.
     */
    private QBU_FolderViewListener.OnItemInfoClickListener mOnItemInfoClickListener = new QBU_FolderViewListener.OnItemInfoClickListener() {
        @Override
        public void OnItemInfoClick(int position, View view, Object attached) {
            if (attached == null) return;
            final FileItem fileItem = (FileItem) attached;
            try {
                if ((ImageView) view.findViewById(R.id.qbu_base_item_info) != null) {
                    View infoView = view.findViewById(R.id.qbu_base_item_info);
                    final ContextThemeWrapper ctw = new ContextThemeWrapper(mActivity, R.style.popupMenu);
                    PopupMenu popup = new PopupMenu(ctw, infoView);
                    popup.inflate(R.menu.popup_menu_incomplete);

                    // Captures the status text the row is showing at click time, or an empty
                    // string if the row has no status view, for the info dialog.
                    final CharSequence statusstring;
                    TextView textView = (TextView) view.findViewById(R.id.textView_ItemStatus);
                    if (textView != null) {
                        statusstring = textView.getText();
                    } else {
                        statusstring = "";
                    }

                    // Retry is hidden for the same three status codes that updateUIByItemList
                    // keeps folder rows for.
                    if( fileItem.getTransferStatus() == 122 ||
                            fileItem.getTransferStatus() == 123 ||
                            fileItem.getTransferStatus() == 126)
                            {
                                MenuItem retryItem = popup.getMenu().findItem(R.id.action_retry);
                                retryItem.setVisible(false);
                            }
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

                        public boolean onMenuItemClick(MenuItem item) {
                            OnPopupMenuItemClick(item.getItemId(), fileItem, statusstring);
                            return true;
                        }
                    });

                    popup.show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    protected String getFragmentUniqueID() {
        return executing ? "TransferStatusFragment1" : "TransferStatusFragment2";
    }

    @Override
    protected void onListNotifyDataSetChanged() {

    }

    @Override
    protected void onListNotifyChanged(boolean isClear) {

    }

    @Override
    protected int getIdFragmentContentLayout() {
        return R.layout.fragment_background_task;
    }

    @Override
    public String getActionBarTitleString() {
        return getString(R.string.qbu_background_task);
    }

    /**
     * Selects the mode: true shows executing tasks and hides the bulk actions, false shows
     * incomplete tasks with the tab indicator and bulk actions. It is passed into every database
     * query and read when building the view.
     */
    private boolean executing;

    /**
     * Must be called before onStart builds the view, because init reads this flag once to choose
     * the empty-state text.
     */
    public void setExecuting(boolean executing) {
        this.executing = executing;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = getActivity();
        // Takes the server from the hosting activity when it implements IServer; otherwise mServer
        // keeps the value set by the base class.
        if (mActivity instanceof IServer) {
            mServer = ((IServer) mActivity).getServer();
        }
    }

    @Override
    protected boolean init(ViewGroup rootView) {
        mRootView = rootView;
        mTransferManager = TransferManager.getInstance();
        return true;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (!mInit) {
            init();
        }
        // Runs on every start, so the transfer listener is registered again after each stop.
        startUpdateProgress();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        DebugLog.log("onConfigurationChanged() called");

        // Rebuilds the list from the database after a configuration change.
        startQueryTransferStatusList();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Requeries on every resume, so changes made while the fragment was paused show up.
        startQueryTransferStatusList();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The session is acquired off the UI thread and stored in the base class session
                // field; nothing here waits for it.
                session = SessionManager.getSingletonObject().acquireSession(mServer, new QBW_CommandResultController());
            }
        }).start();
    }

    @Override
    public void onDestroy() {
        // Unregisters the listener first so no progress or status event reaches the view while it
        // is being torn down.
        stopUpdateProgress();

        if (mGetTransferStatusThread != null) {
            // Cancels any pending list query so a finished result is less likely to reach a
            // destroyed view; the posted UI runnables still check isDestroyed.
            mGetTransferStatusThread.cancel(true);
        }
        if (mTransferManager != null) {
            mTransferManager.setTransferCenterUICallback(null);
        }
        deinitFolderView();

        if (mFileList != null) {
            mFileList.clear();
        }
        super.onDestroy();
    }

    /**
     * Builds the folder view once and configures it for display only: row click, long click and
     * selection are cleared, and only the info-icon click stays active.
     */
    private void init() {
        mInit = true;
        initFolderView(mRootView);
        // View types 0 and 1 share one layout but use folder and file view holders;
        // updateUIByItemList adds every row as type 1.
        mFileListView.registerCustomViewType(0, 1, R.layout.qbu_custom_background_task_item, ViewHolderBackgroundFolder.class);
        mFileListView.registerCustomViewType(1, 1, R.layout.qbu_custom_background_task_item, ViewHolderBackgroundFile.class);
        mFileListView.setOnClickListener(null);
        mFileListView.setOnLongClickListener(null);
        mFileListView.setOnItemSelectListener(null);
        mFileListView.setOnItemInfoClickListener(mOnItemInfoClickListener);
        mFileListView.setDisPlayMode(1);

        TextView contentTextView = (TextView) mRootView.findViewById(R.id.textview_no_tasks_content);
        if (contentTextView != null) {
            contentTextView.setText(executing ? R.string.no_tasks_content1 : R.string.no_tasks_content2);
        }
    }

    /**
     * Rebuilds the whole list from a query result: it clears all rows, sorts, filters, re-adds,
     * then replaces mFileList and updates the pending count and panels.
     */
    private void updateUIByItemList(List<FileItem> itemList, int itemCount) {
        try {
            mFileListView.dropItemList();
            if (itemList != null) {
                // Sorting here gives the same order that mFolderViewComparator keeps during
                // progress re-sorts.
                Collections.sort(itemList, mFileItemComparator);
                for (FileItem item : itemList) {
                    int key = SystemConfig.getNasFileHashCode(item);
                    if(item.isFolderType()) {
                        // Folder rows are kept only for the three statuses below; file rows are
                        // always added.
                        int transferStatus = item.getTransferStatus();
                        // folders are listed only with these transfer statuses
                        if( transferStatus != 122 &&
                                transferStatus != 123 &&
                                transferStatus != 126)
                            continue;
                    }
                    if (mServer != null) {
                        // The server name is stamped on each item before it is added, so the row
                        // can show which server it belongs to.
                        item.setServerName(mServer.getName());
                    }
                    // The hash key lets progress and status events find this row later through
                    // getItemPositionByKey.
                    mFileListView.addItem(1, item.getName(), false, executing ? false : true, item, false, key);

                }
            }
            // Only the incomplete-task mode marks its tab: the icon is shown when there are rows
            // and hidden when the result is empty or null.
            if (!executing) {
                if (itemList == null || itemList.size() == 0) {
                    hideViewPagerTabIcon();
                } else {
                    showViewPagerTabIcon(true, R.drawable.vector_lens_black_8dp);
                }
            }
            mFileListView.notifyDataSetChanged();

            if (itemList == null) {
                mFileList = new ArrayList<>();
            } else {
                // Keeps a copy of the result, so later changes to the caller's list do not affect
                // mFileList.
                mFileList = new ArrayList<>(itemList);
            }
            // Uses the database total rather than the number of rows added, since the query is
            // limited to 500 items and folders may be filtered out; a null list counts as 0.
            long totalIncompleteListCount = (itemList != null ? itemCount : 0);
            updateLayout(totalIncompleteListCount);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Returns true only when a row with the item's key was found and removed; callers refresh the
     * pending count only in that case.
     */
    protected boolean deleteUIByItemList(FileItem fileItem) {
        try {
            int key = SystemConfig.getNasFileHashCode(fileItem);
            int pos = mFileListView.getItemPositionByKey(key);
            if (pos != -1) {
                mFileListView.dropItem(pos);
                mFileListView.notifyDataSetChanged();
                return true;
            }
        } catch (Exception e) {
            DebugLog.log(e);
        }
        return false;
    }

    @Override
    public void setViewPagerInterface(QBU_BaseFragment.ViewPagerInterface viewPagerInterface) {
        this.viewPagerInterface = viewPagerInterface;
    }

    private void showViewPagerTabIcon(boolean changeIcon, int drawableId) {
        if (viewPagerInterface != null) {
            viewPagerInterface.showViewPagerTabIcon(changeIcon, drawableId);
        }
    }

    private void hideViewPagerTabIcon() {
        if (viewPagerInterface != null) {
            viewPagerInterface.hideViewPagerTabIcon();
        }
    }

    /**
     * Shows the list, the transfer panel, the detail panel and the count label when the count is
     * positive, and the empty-state panel otherwise; it also stores the count for the menu.
     */
    private void updateLayout(long totalIncompleteListCount) {
        ViewGroup transferStateLayout = mRootView.findViewById(R.id.transfer_state_layout);
        ViewGroup emptyStateLayout = mRootView.findViewById(R.id.empty_state_layout);
        ViewGroup filDetailLayout = mRootView.findViewById(R.id.qbu_bottom_file_detail_layout);
        TextView incompleteItems = mRootView.findViewById(R.id.incomplete_items);
        mTotalIncompleteCount = totalIncompleteListCount;
        if (mTotalIncompleteCount > 0) {
            mFileListView.setVisibility(View.VISIBLE);
            if (transferStateLayout != null) {
                transferStateLayout.setVisibility(View.VISIBLE);
            }
            if (emptyStateLayout != null) {
                emptyStateLayout.setVisibility(View.GONE);
            }
            if (filDetailLayout != null) {
                filDetailLayout.setVisibility(View.VISIBLE);
            }
            if (incompleteItems != null) {
                incompleteItems.setText(String.valueOf(mTotalIncompleteCount));
            }
        } else {
            DebugLog.log("mTotalIncompleteCount@TransferStatusFragment:" + mTotalIncompleteCount);
            // With a count of zero or less, the list is hidden and the else branch below shows the
            // empty-state panel with the transfer and detail panels hidden.
            mFileListView.setVisibility(View.GONE);
            if (mTotalIncompleteCount > 0) {
                if (transferStateLayout != null) {
                    transferStateLayout.setVisibility(View.GONE);
                }
                if (emptyStateLayout != null) {
                    emptyStateLayout.setVisibility(View.GONE);
                }
                if (filDetailLayout != null) {
                    filDetailLayout.setVisibility(View.VISIBLE);
                }
                if (incompleteItems != null) {
                    incompleteItems.setText(String.valueOf(mTotalIncompleteCount));
                }
            } else {
                if (transferStateLayout != null) {
                    transferStateLayout.setVisibility(View.GONE);
                }
                if (emptyStateLayout != null) {
                    emptyStateLayout.setVisibility(View.VISIBLE);
                }
                if (filDetailLayout != null) {
                    filDetailLayout.setVisibility(View.GONE);
                }
            }
        }
        // Forces onPrepareOptionsMenu to run again so the bulk actions follow the new count.
        mActivity.invalidateOptionsMenu();
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (executing) {
            super.onCreateOptionsMenu(menu, inflater);
        }
        // Adds the download-center actions; their visibility is decided in onPrepareOptionsMenu,
        // not here.
        inflater.inflate(R.menu.activity_download_center_actions, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(final Menu menu) {
        MenuItem item;
        menu.findItem(R.id.action_remove_completed).setVisible(false);
        // Remove all, start all and stop all appear only in the non-executing mode and only when
        // there is at least one pending item; remove completed and overwrite skipped stay hidden.
        for (int i = 0; i < menu.size(); i++) {
            item = menu.getItem(i);
            switch (item.getItemId()) {
                case R.id.action_remove_all:
                    item.setVisible(executing ? false : mTotalIncompleteCount > 0);
                    break;
                case R.id.action_remove_completed:
                    item.setVisible(false);
                    break;
                case R.id.action_start_all_incomplete:
                    item.setVisible(executing ? false : mTotalIncompleteCount > 0);
                    break;
                case R.id.action_stop_all:
                    item.setVisible(executing ? false : mTotalIncompleteCount > 0);
                    break;
                case R.id.action_overwrite_all_skipped:
                    item.setVisible(false);
                    break;
                case R.id.action_sync:
                    // Manual sync is shown only when SystemConfig.SYSTEM_DEBUG_MODE is on.
                    item.setVisible(SystemConfig.SYSTEM_DEBUG_MODE);
                    break;
            }
        }
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        // Manual sync runs in both modes on a new thread, checking for file changes first and then
        // starting folder sync; the method then continues to the mode checks below.
        if (item.getItemId() == R.id.action_sync) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    SyncFileManager.getInstance(mActivity).checkFileChangeByManual();
                    FolderSyncPairManager.getInstance(mActivity).startFolderSync(null);
                }
            }).start();
        }

        // In the executing mode the bulk actions are not handled here, so everything goes to the
        // base class.
        if (executing) {
            return super.onOptionsItemSelected(item);
        }
        switch (item.getItemId()) {
            case R.id.action_remove_all:
                // Passes false, so the removal covers all incomplete tasks and not only completed
                // ones.
                showRemoveAllConfirmDB(false);
                return true;
            case R.id.action_start_all_incomplete:
                showStartAllConfirmDB();
                return true;
            case R.id.action_stop_all:
                showStopAllConfirmDB();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Starts at most one list query at a time: a request made while a query is still running is
     * dropped rather than queued, and later triggers requery again.
     */
    private void startQueryTransferStatusList() {
        synchronized (mQueryListObjLocker) {
            if (mGetTransferStatusThread != null && !mGetTransferStatusThread.isDone()) return;
            // supplyAsync runs the query on the common pool; GetTransferStatus.run calls the
            // listener on that thread, and the listener posts the UI work.
            mGetTransferStatusThread = CompletableFuture.supplyAsync(() -> {
                GetTransferStatus thread = null;
                try {
                    thread = TransferStatusFragment.this.new GetTransferStatus();
                    thread.setParam(mTransferStatusGetListener, mServer);
                    thread.run();
                } catch (Exception e) {
                    DebugLog.log(e);
                }
                return thread;
            }).whenComplete((th, e) -> {
                // Sets the query's break flag and clears the field, so the next
                // startQueryTransferStatusList call can begin a fresh query.
                th.interrupt();
                mGetTransferStatusThread = null;
            });
        }
    }

    /**
     * The true argument registers the listener; the 0 message makes the handler requery only if
     * the stored total is not already 0.
     */
    private void startUpdateProgress() {
        if (mTransferManager != null) {
            mTransferManager.setOnTransferStatusListener(mTransferStatusListener, true);
        }
        mUpdateTotalHandler.sendEmptyMessage(0);
    }

    private void stopUpdateProgress() {
        if (mTransferManager != null) {
            mTransferManager.setOnTransferStatusListener(mTransferStatusListener, false);
        }
    }

    /**
     * Handles popup actions for one row: info opens a detail dialog, delete removes the database
     * row and requeries, and retry restarts the transfer.
     */
    private void OnPopupMenuItemClick(int id, FileItem item, CharSequence statusstring) {
        if (item == null) return;
        try {
            switch (id) {
                case R.id.action_info:
                    showTransferItemInfo(item, statusstring);
                    break;
                case R.id.action_delete:
                    // The row is not removed from the view here; the requery that follows rebuilds
                    // the list without it.
                    TransferManager.getInstance().removeDBTransferStatusList(item.getItemId());
                    startQueryTransferStatusList();
                    break;
                case R.id.action_retry:
                    // The item's action type is used as an ordinal into TypeCode.values(), so it
                    // must be a valid index into that enum.
                    TransferManager.getInstance().getTransferService().startItem(TransferStatusDefineValue.TypeCode.values()[item.getActionType()], item);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills the info layout from the item and shows it in a dialog with a single close button.
     */
    private void showTransferItemInfo(FileItem item, CharSequence statusstring) {
        View layoutView = View.inflate(mActivity, R.layout.hd_file_update_item_info, null);
        {
            CharSequence status = statusstring;
            // An empty string still counts as non-null, so the status group is shown even when the
            // row had no status text.
            if (status != null) {
                layoutView.findViewById(R.id.info_status_group).setVisibility(View.VISIBLE);
                ((TextView) layoutView.findViewById(R.id.info_status)).setText(status);
            }
            ((TextView) layoutView.findViewById(R.id.info_time)).setText(QCL_HelperUtil.transferTimeFormat(item.getCompleteTime()));
            TextView fileLocationTextView = (TextView) layoutView.findViewById(R.id.info_remote_path);
            // getFullPath keeps only the directory part with its trailing separator; for example
            // "/share/a/b.txt" becomes "/share/a/".
            fileLocationTextView.setText(FilenameUtils.getFullPath(item.getTargetPath()));
            fileLocationTextView.setSelected(true);
            fileLocationTextView = (TextView) layoutView.findViewById(R.id.info_file_path);
            fileLocationTextView.setText(FilenameUtils.getFullPath(item.getDownloadDestPath()));
            fileLocationTextView.setSelected(true);
            fileLocationTextView = (TextView) layoutView.findViewById(R.id.info_file_name);
            fileLocationTextView.setText(item.getName());
            fileLocationTextView.setSelected(true);
            // actions[0] selects the log action label and actions[1] the from value used for the
            // where-updated text.
            int[] actions = getActionIdByActionTodo(item);
            TextView actionView = ((TextView) layoutView.findViewById(R.id.info_actions));
            actionView.setText(FileUpdateCenterFragment.getLogAction(mActivity, actions[0]));
            TextView whereTxt = layoutView.findViewById(R.id.update_from);
            // The item counts as offline when its did string equals the ordinal of OFFLINE_BROWSE
            // written as a decimal.
            boolean fromOffline = item.getDid().equals(String.valueOf(OfflineFileInfoDatabaseManager.SyncType.OFFLINE_BROWSE.ordinal()));
            whereTxt.setText(FileUpdateCenterFragment.getUpdateAtStr(mActivity, actions[1], fromOffline, false));
            QBU_DialogManagerV2.showMessageDialog(mActivity, mActivity.getString(R.string.info_item), "", layoutView, true, R.string.str_close, null);
        }
    }

    private int[] getActionIdByActionTodo(FileItem item) {
        int action = 0;
        int from = 1;
        // A null value is treated as NONE, which matches no case and leaves {0, 1}; a name not in
        // the enum makes valueOf throw.
        TransferStatusDefineValue.ActionTodo actionTodo = item.getActionTodo() == null ? TransferStatusDefineValue.ActionTodo.NONE : TransferStatusDefineValue.ActionTodo.valueOf(item.getActionTodo());

        switch (actionTodo) {
            case DELETE:
                action = item.isFolderType() ? FileUpdateCenterFragment.LogDisplayAction.FOLDER_DELETED.ordinal() : FileUpdateCenterFragment.LogDisplayAction.FILE_DELETED.ordinal();
                from = 1;
                break;

            case DELETE_AT_LOCAL:
                action = item.isFolderType() ? FileUpdateCenterFragment.LogDisplayAction.FOLDER_DELETED.ordinal() : FileUpdateCenterFragment.LogDisplayAction.FILE_DELETED.ordinal();
                from = 2;
                break;
            case RENAME:
                action = item.isFolderType() ? FileUpdateCenterFragment.LogDisplayAction.FOLDER_RENAMED.ordinal() : FileUpdateCenterFragment.LogDisplayAction.FILE_RENAMED.ordinal();
                from = 1;
                break;
            case RENAME_AT_LOCAL:
                action = item.isFolderType() ? FileUpdateCenterFragment.LogDisplayAction.FOLDER_RENAMED.ordinal() : FileUpdateCenterFragment.LogDisplayAction.FILE_RENAMED.ordinal();
                from = 2;
                break;
            case MOVE:
                action = item.isFolderType() ? FileUpdateCenterFragment.LogDisplayAction.FOLDER_MOVED.ordinal() : FileUpdateCenterFragment.LogDisplayAction.FILE_MOVED.ordinal();
                from = 1;
                break;
            case MOVE_AT_LOCAL:
                action = item.isFolderType() ? FileUpdateCenterFragment.LogDisplayAction.FOLDER_MOVED.ordinal() : FileUpdateCenterFragment.LogDisplayAction.FILE_MOVED.ordinal();
                from = 2;
                break;
            case MKDIR_AT_LOCAL:
                action = item.isFolderType() ? FileUpdateCenterFragment.LogDisplayAction.FOLDER_ADDED.ordinal() : FileUpdateCenterFragment.LogDisplayAction.FILE_ADDED.ordinal();
                from = 2;
                break;
            case MKDIR:
                action = item.isFolderType() ? FileUpdateCenterFragment.LogDisplayAction.FOLDER_ADDED.ordinal() : FileUpdateCenterFragment.LogDisplayAction.FILE_ADDED.ordinal();
                from = 1;
                break;

        }
        return new int[]{action, from};
    }

    /**
     * Confirms and then restarts all incomplete sync uploads and downloads, asking for storage
     * permission first and choosing the dialog by network state.
     */
    protected void showStartAllConfirmDB() {
        // startAllIncompletedTasks
        final boolean hasPermission = DynamicPermissionManager.getInstance().hasStoragePermission(mActivity);
        // Request code 200. The grant callback acts only if permission was missing when this call
        // began; it then calls this method again, which now passes the check, and prepares the
        // file observer thread.
        DynamicPermissionManager.getInstance().checkAllStoragePermission(mActivity, 200, new QBU_DynamicPermissionCallback() {
            @Override
            public void onPermissionsGranted() {
                if (!hasPermission) {
                    showStartAllConfirmDB();
                    SyncFileManager.getInstance(mActivity).prepareFileObserverThread("showStartAllConfirmDB");
                }
            }

            @Override
            public void onPermissionsDenied(ArrayList<Integer> arrayList) {
                Toast.makeText(mActivity, getResources().getString(R.string.str_collection_no_permission), Toast.LENGTH_LONG).show();
            }
        });
        // Without permission this call ends here, and the dialog appears only through the grant
        // callback.
        if (!hasPermission) {
            return;
        }
        // True when a network is available, its connection type is not 2, and the wifi_only
        // preference is set; in that case the dialog asks before using the current connection.
        boolean isOnlyWifiOn = QCL_NetworkCheck.isAvailable() && QCL_NetworkCheck.getConnectiveType() != 2
                && mActivity.getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE).getBoolean("wifi_only", false);
        if (isOnlyWifiOn) {
            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            builder.setTitle(R.string.appName);
            builder.setMessage(R.string.str_dialog_message_use_3G);
            builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        // The Force3G variants are used only after the user confirms in this
                        // dialog; both sync upload and sync download are started.
                        mTransferManager.getTransferService().startAllIncompletedTasksForce3G(TransferStatusDefineValue.TypeCode.TYPE_SYNC_UPLOAD);
                        mTransferManager.getTransferService().startAllIncompletedTasksForce3G(TransferStatusDefineValue.TypeCode.TYPE_SYNC_DOWNLOAD);
                    } catch (Exception e) {
                        DebugLog.log(e);
                    }
                }
            });
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                }
            });
            builder.show();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            builder.setTitle(R.string.str_start_all_incomplete);
            builder.setMessage(R.string.str_are_you_sure_you_want_to_start_all_incomplete_tasks);
            builder.setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        // Without the wifi-only restriction, the normal start is used for both
                        // types after a plain confirmation.
                        mTransferManager.getTransferService().startAllIncompletedTasks(TransferStatusDefineValue.TypeCode.TYPE_SYNC_UPLOAD);
                        mTransferManager.getTransferService().startAllIncompletedTasks(TransferStatusDefineValue.TypeCode.TYPE_SYNC_DOWNLOAD);
                    } catch (Exception e) {
                        DebugLog.log(e);
                    }
                }
            });
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            builder.show();
        }
    }

    /**
     * Confirms and then stops all sync upload and download tasks, using the same permission gate
     * and re-entry on grant as showStartAllConfirmDB.
     */
    protected void showStopAllConfirmDB() {
        // stopAllTasks
        final boolean hasPermission = DynamicPermissionManager.getInstance().hasStoragePermission(mActivity);
        DynamicPermissionManager.getInstance().checkAllStoragePermission(mActivity, 200, new QBU_DynamicPermissionCallback() {
            @Override
            public void onPermissionsGranted() {
                if (!hasPermission) {
                    showStopAllConfirmDB();
                    SyncFileManager.getInstance(mActivity).prepareFileObserverThread("showStopAllConfirmDB");
                }
            }

            @Override
            public void onPermissionsDenied(ArrayList<Integer> arrayList) {
                Toast.makeText(mActivity, getResources().getString(R.string.str_collection_no_permission), Toast.LENGTH_LONG).show();
            }
        });
        if (!hasPermission) {
            return;
        }

        // Build and show dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle(R.string.str_stop_all);
        builder.setMessage(R.string.str_are_you_sure_you_want_to_stop_all_incomplete_tasks);
        builder.setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                try {
                    // Upload is stopped before download, and each call is passed a null second
                    // argument.
                    mTransferManager.getTransferService().stopAllTasks(TransferStatusDefineValue.TypeCode.TYPE_SYNC_UPLOAD, null);
                    mTransferManager.getTransferService().stopAllTasks(TransferStatusDefineValue.TypeCode.TYPE_SYNC_DOWNLOAD, null);
                } catch (Exception e) {
                    DebugLog.log(e);
                }
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        builder.show();
    }

    /**
     * Removes incomplete tasks for both sync directions after confirmation; isCompleted is passed
     * to the service unchanged.
     */
    protected void showRemoveAllConfirmDB(final boolean isCompleted) {
        try {
            QBU_DialogMgr.getInstance()
                    .createDialog(getContext(), QBU_DialogDef.MessageDialog)
                    .setTitle(getString(R.string.str_remove_all))
                    .setMessage(getString(R.string.str_are_you_sure_you_want_to_remove_all_tasks))
                    .setCancelable(true)
                    .setPositiveBtnStringResId(R.string.str_ok)
                    .setPositiveBtnClickListener(new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // A one-element array so the anonymous callbacks can add to a shared
                            // total despite the effectively-final rule.
                            final int[] totalAffectedRowCount = {0};
                            TransferService transferService = mTransferManager.getTransferService();
                            // Removal is chained: download removal starts only from upload's
                            // onComplete, and the progress dialog shown at upload's onPrepare is
                            // closed after download completes.
                            transferService.removeIncompleteTasks(TransferStatusDefineValue.TypeCode.TYPE_SYNC_UPLOAD, isCompleted, new TransferManager.ITransferCenterUICallback() {
                                @Override
                                public void onPrepare(TransferStatusDefineValue.TypeCode typeCode) {
                                    showProgressDialog(true, false, false, null);
                                }

                                @Override
                                public void onComplete(TransferStatusDefineValue.TypeCode typeCode, int affectRowCount) {
                                    totalAffectedRowCount[0] += affectRowCount;
                                    transferService.removeIncompleteTasks(TransferStatusDefineValue.TypeCode.TYPE_SYNC_DOWNLOAD, isCompleted, new TransferManager.ITransferCenterUICallback() {
                                        @Override
                                        public void onComplete(TransferStatusDefineValue.TypeCode typeCode, int affectRowCount) {
                                            totalAffectedRowCount[0] += affectRowCount;
                                            // Requeries only if at least one row was removed in
                                            // either direction; otherwise the list is left as is.
                                            if (totalAffectedRowCount[0] > 0) {
                                                startQueryTransferStatusList();
                                            }
                                            showProgressDialog(false, false, false, null);
                                        }

                                        @Override
                                        public void onPrepare(TransferStatusDefineValue.TypeCode typeCode) {

                                        }
                                    });
                                }
                            });
                        }
                    })
                    .setShowPositiveBtn(true)
                    .setNegativeBtnStringResId(android.R.string.cancel)
                    .setShowNegativeBtn(true)
                    .show();
        } catch (Exception e) {
            DebugLog.log(e);
        }
    }

    /**
     * Collects the IDs of rows with list type 0 from the last query result, keeping only done rows
     * when isCompleted is true, and deletes them in one database call.
     */
    private synchronized void removeAllListItemFromTransferStatusDB(boolean isCompleted) {
        if (mFileList != null) {
            ArrayList<Integer> itemIdList = new ArrayList<>();
            for (FileItem fileItem : mFileList) {
                if (fileItem.getListType() == 0) {
                    if (!isCompleted || FileListDefineValue.isDone(fileItem.getTransferStatus())) {
                        itemIdList.add(fileItem.getItemId());
                    }
                }
            }
            // An empty selection makes no database call and starts no requery.
            if (itemIdList.size() > 0) {
                TransferManager.getInstance().removeDBTransferStatusList(itemIdList);
                startQueryTransferStatusList();
            }
        }
    }

    private void getTransferringList() {
    }

    /**
     * One list query. run() executes synchronously on the caller's thread, and interrupt() only
     * sets a break flag that the query checks between steps.
     */
    private class GetTransferStatus {
        TransferStatusCenterActivity.ITransferStatusGet mListener = null;
        QCL_Server mServer = null;
        /**
         * Passed into the database query and checked before and after it, so interrupt() can end a
         * query early.
         */
        SyncUtils.BreakFlag mCancel = new SyncUtils.BreakFlag();
        boolean started = false;
        private Object threadLocker = new Object();
        private boolean mIsProcessUnlock = true;

        public void setParam(TransferStatusCenterActivity.ITransferStatusGet listener, QCL_Server server) {
            mListener = listener;
            mServer = server;
        }

        public GetTransferStatus() {
        }

        /**
         * Reads up to 500 incomplete sync items for the current mode, then asks the manager to
         * push current transferring status for download and upload. The listener is called in
         * finally, so it runs even after an exception; itemList is then null.
         */
        public void run() {
            ArrayList<FileItem> itemList = null;
            int[] count = new int[0];
            try {
                if (mCancel.isBreakFlag()) return;
                // count[0] is filled by the query with the total incomplete count that
                // updateUIByItemList uses for the layout.
                count = new int[2];
                itemList = TransferManager.getInstance().getDBTransferInCompleteStatusList(executing, true, 500, mServer, TransferStatusDefineValue.TypeCode.TYPE_SYNC, count, mCancel);
                if (mCancel.isBreakFlag()) return;
                TransferManager.getInstance().updateTransferringStatusNow(TransferStatusDefineValue.TypeCode.TYPE_SYNC_DOWNLOAD);
                TransferManager.getInstance().updateTransferringStatusNow(TransferStatusDefineValue.TypeCode.TYPE_SYNC_UPLOAD);

            } catch (Exception e) {
                DebugLog.log(e);
            } finally {
                if (mListener != null) mListener.onCompleted(itemList, count);
            }
            return;
        }


        /**
         * Called from the whenComplete step after run() has returned, and only sets the break
         * flag.
         */
        public void interrupt() {
            mCancel.setBreakFlag(true);
        }
    }

    /**
     * Same shape as TransferStatusCenterActivity.ITransferStatusGet; the listener field above
     * implements the activity's interface, not this one.
     */
    interface ITransferStatusGet {
        void onCompleted(Object obj, int[] total);
    }
}
