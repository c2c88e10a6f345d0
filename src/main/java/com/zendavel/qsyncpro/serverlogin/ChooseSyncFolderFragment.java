/*
 * Lists the folders that the server reports as syncing and lets the user tick which ones to pair.
 * The private init runs once per instance from onStart. It sets the list to multi-pick and starts
 * an OperationAsyncTask with GET_SYNCING_FOLDER_LIST. The task callback feeds setFileList, which
 * fills mFolderList and switches between the list and an empty notice. updateFileListLayout then
 * preselects rows whose path is already in the saved sync map. Row clicks, select-all and refresh
 * change the MultiSelectAdapter selection and the Done item's enabled state. Done writes each
 * row's choice through SyncFolderInfoController and moves on to NasFileListHD. init(ViewGroup)
 * must run before onStart, since the private init reads mRootView, mActivity and mServer.
 */
package com.zendavel.qsyncpro.serverlogin;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zendavel.qsyncpro.Interface.IServer;
import com.zendavel.qsyncpro.R;
import com.zendavel.qsyncpro.common.uicomponent.MultiSelectAdapter;
import com.zendavel.qsyncpro.common.viewholder.ViewHolder;
import com.zendavel.qsyncpro.datastruct.FileItem;
import com.zendavel.qsyncpro.nasfilelist.NasFileListHD;
import com.zendavel.qsyncpro.operation.FileListInfo;
import com.zendavel.qsyncpro.operation.OperationAsyncTask;
import com.zendavel.qsyncpro.operation.OperationTaskCallback;
import com.zendavel.qsyncpro.operation.OperationTaskDefineValue;
import com.zendavel.qsyncpro.operation.OperationTaskInitInfo;
import com.zendavel.qsyncpro.operation.OperationTaskParam;
import com.zendavel.qsyncpro.operation.OperationTaskResult;
import com.lanmetro.base.ui.activity.fragment.QBU_BaseFragment;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogManagerV2;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ChooseSyncFolderFragment extends QBU_BaseFragment {
    private enum PickMode {
        MODE_SINGLE_PICK, MODE_MULTI_PICK
    }
    ;
    //LifeCycle
    private boolean mInit = false;
    //Fragment view
    private View mRootView = null;
    //Menu object
    private Menu mMenu = null;
    //UI component
    private TextView m_fileQuantity = null;
    private ListView m_listView = null;
    private ViewGroup mListViewLayout = null;
    private RelativeLayout mNoticeTextViewLayout = null;

    //origin variable
    private OperationTaskInitInfo mTaskInitInfo = null;
    private OperationAsyncTask mOperationTask = null;
    /**
     * Shared backing list: setFileList refills it, the adapter is given it, and save passes it to
     * SyncingFolderInfoManager.
     */
    private ArrayList<FileItem> mFolderList = new ArrayList<FileItem>();
    private Handler mLoadingHandler = null;
    private QCL_Session mSession = null;

    /**
     * Total folder count from the task result, raised in setFileList to at least the number of
     * folders held.
     */
    private int m_folderCount = 0;
    private int m_iFirstVisibleItem = 0;
    private int m_iVisibleItemCount = 0;
    /**
     * First visible row from the last time scrolling came to rest; -1 until then.
     */
    private int mResumePosition = -1;
    private int mListViewTotalItemCount = 0;

    private MultiSelectAdapter mListAdapter = null;
    private PickMode mCurrentPickMode = PickMode.MODE_MULTI_PICK;
    /**
     * Set in init(ViewGroup); null before that, so every handler that uses it depends on init
     * having run.
     */
    private Activity mActivity = null;
    /**
     * Server read from the host activity; used for the task, the adapter, the saved sync map and
     * the rows written on save.
     */
    private QCL_Server mServer = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected int getIdFragmentContentLayout() {
        return R.layout.fragment_choose_sync_folder;
    }

    @Override
    protected boolean init(ViewGroup rootView) {
        mRootView = rootView;
        mActivity = this.getActivity();
        mServer = ((IServer) mActivity).getServer();
        mLoadingHandler = QBU_DialogManagerV2.getWaitingDialogHandler(mActivity, mActivity.getResources().getString(R.string.loading), false, new LoadingHandlerKeyBackListener());
        this.setHasOptionsMenu(true);
        return true;
    }

    @Override
    protected void deinit() {

    }

    @Override
    public String getActionBarTitleString() {
        return this.getString(R.string.manage_paired_folders);
    }

    @Override
    public String getActionBarSubtitleString() {
        return null;
    }

    @Override
    public void onStart() {
        super.onStart();
        if(!mInit) {
            init();
        }
    }

    @Override
    protected boolean hasFragmentOptionsMenu() {
        return true;
    }

    @Override
    protected void doCreateOptionsMenu(Menu menu, MenuInflater inflater) {

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.choose_sync_folder_menu, menu);
        mMenu = menu;
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    protected void doPrepareOptionsMenu(Menu menu) {

    }

    @Override
    protected boolean doOptionsItemSelected(MenuItem item) {
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home: {
                mActivity.finish();
                return true;
            }
            case R.id.action_refresh: {
                // Unchecks every row in the list view before reloading; the adapter's selection is
                // rebuilt from the saved sync map when the new result reaches
                // updateFileListLayout.
                int count = mListAdapter.getCount();
                for (int i = 0; i < count; i++) {
                    m_listView.setItemChecked(i, false);
                }
                doGetSyncingFolderOperationTask();
                return true;
            }
            case R.id.action_select_all: {
                multi_allEvent.onClick(null);
                return true;
            }
            case R.id.action_done: {
                saveEvent.onClick(null);
                return true;
            }

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void doConfigurationChanged(Configuration newConfig) {

    }

    @Override
    public boolean processBackPressed() {
        return false;
    }

    @Override
    public void onStop() {
        // Drops any pending waiting-dialog messages so none are handled after the fragment stops.
        if (mLoadingHandler != null) {
            mLoadingHandler.removeCallbacksAndMessages(null);
        }
        super.onStop();
    }

    private void init(){
        // The UI is built before the task starts because the task callback writes into m_listView
        // and m_fileQuantity.
        mInit = true;
        initUI();
        doGetSyncingFolderOperationTask();
    }

    private void initUI(){
        m_listView = (ListView) mRootView.findViewById(R.id.MediaCenterListView);
        // Shows the list and makes the host rebuild its options menu, which brings in the Done
        // item.
        displayFilesByViewType();
        m_fileQuantity = (TextView) mRootView.findViewById(R.id.FileNumbers);
        m_listView.setFooterDividersEnabled(true);
        mListViewLayout = (ViewGroup) mRootView.findViewById(R.id.MediaCenterListLayout);
        mNoticeTextViewLayout = (RelativeLayout) mRootView.findViewById(R.id.NoSuchTypeFileNoticeLayout);
        // Puts the list in multi-choice mode with the row click listener; no adapter exists on the
        // first run, so no selection is cleared then.
        showMultiSelectMode();
    }

    private void doGetSyncingFolderOperationTask() {
        // Each call builds a fresh parameter set, init info and task, so a refresh starts a new
        // task object; results arrive through mOperationTaskCallback.
        OperationTaskParam getFileList_Param = new OperationTaskParam.Builder().build();
        mTaskInitInfo = new OperationTaskInitInfo(mActivity, mServer);

        mOperationTask = new OperationAsyncTask(mTaskInitInfo, getFileList_Param, mOperationTaskCallback);
        mOperationTask.execute(OperationTaskDefineValue.ActionCode.GET_SYNCING_FOLDER_LIST);
    }

    private void displayFilesByViewType() {
        m_listView.setVisibility(View.VISIBLE);
        mActivity.invalidateOptionsMenu();
    }

    private void showMultiSelectMode() {
        // Looks the list view up again if initUI has not set it yet.
        if( m_listView == null )
        {
            m_listView = (ListView) mRootView.findViewById(R.id.MediaCenterListView);
        }
        m_listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        m_listView.setLongClickable(false);
        m_listView.setOnItemClickListener(onUpdateItemCheckedStatusEvent);
        // On a later call, clears every row's selection in the adapter; the list view's own
        // checked states are left as they are.
        if ( mListAdapter != null ) {
            int count = mListAdapter.getCount();
            for (int i = 0; i < count; i++) {
                mListAdapter.setSelected(i, false);
            }
        }
    }

    /**
     * Flips one row. The new checked state is the opposite of the adapter's current selection at
     * that position, and it is written back to both the adapter and the list view. A row the
     * adapter holds as unselected ends checked and selected. Done is then re-evaluated. The
     * clicked view must carry a ViewHolder tag.
     */
    private AdapterView.OnItemClickListener onUpdateItemCheckedStatusEvent = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> arg0, View arg1, int position,
                                long arg3) {

            MultiSelectAdapter adp = mListAdapter;

            ViewHolder holder = (ViewHolder) arg1.getTag();
            holder.cBox.toggle();
            holder.cBox.setChecked(!adp.isSelected(position));

            if (adp != null) {
                adp.setSelected(position, holder.cBox.isChecked());

                m_listView.setItemChecked(position, holder.cBox.isChecked());
            }

            updateSaveButtonState();
        }
    };

    /**
     * Bridges the task to the UI: onPreparing sends message 1 to the waiting-dialog handler, while
     * onCancelled and onCompleted both send message 2.
     */
    private OperationTaskCallback mOperationTaskCallback = new OperationTaskCallback() {
        @Override
        public void onPreparing() {
            mLoadingHandler.sendEmptyMessage(1);
        }

        @Override
        public void onCancelled() {
            mLoadingHandler.sendEmptyMessage(2);
        }

        @Override
        public void onCompleted(OperationTaskResult CompletedResult) {
            int actionCode = CompletedResult.getActionResult();
            ArrayList<FileItem> tempFileList = null;

            // Result code 0 takes the success path. The session is kept for the adapter, and the
            // folders and total count come from FileListInfo; a null FileListInfo gives no list
            // and a count of 0. Any other code clears the list with a count of 0.
            if (actionCode == 0) {
                mSession = CompletedResult.getSession();
                FileListInfo fileListInfo = CompletedResult.getFileListInfo();
                tempFileList = fileListInfo != null ? fileListInfo.getFileList() : null;
                int folderCount = fileListInfo != null ? fileListInfo.getTotalCounts() : 0;
                setFileList(tempFileList, folderCount, false);
            } else {
                setFileList(null, 0, false);
            }
            mLoadingHandler.sendEmptyMessage(2);
        }
    };

    /**
     * Attached only while the list shows folders (initListView) and removed when the empty notice
     * is shown.
     */
    private AbsListView.OnScrollListener onScrollEvent = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {

            MultiSelectAdapter mlistViewAdpater = null;
            mlistViewAdpater = mListAdapter;

            if (mlistViewAdpater != null) {
                // Pauses the adapter's Glide image requests during a fling and resumes them for
                // any other scroll state, so images are not loaded while rows pass quickly.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
                    mlistViewAdpater.getGlideLoader().pauseRequests();
                } else {
                    mlistViewAdpater.getGlideLoader().resumeRequests();
                }
            }

            // When scrolling stops, the first visible row last reported by onScroll becomes
            // mResumePosition.
            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                int first = m_iFirstVisibleItem;
                int visibleItemCount = m_iVisibleItemCount;
                mResumePosition = m_iFirstVisibleItem;
            }

        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                             int visibleItemCount, int totalItemCount) {
            // Keeps the latest scroll figures for onScrollStateChanged to read.
            m_iFirstVisibleItem = firstVisibleItem;
            m_iVisibleItemCount = visibleItemCount;
            mListViewTotalItemCount = totalItemCount;
        }
    };

    private View.OnClickListener multi_allEvent = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Toggles between all and none: if every row is already selected, all are cleared;
            // otherwise all are selected. With 3 rows and 2 selected, checked becomes false, so
            // all 3 become selected. With 0 rows, checked stays true and nothing changes. Without
            // an adapter nothing happens.
            boolean checked = true;

            MultiSelectAdapter adp = mListAdapter;

            if (adp != null) {
                int count = adp.getCount();

                for (int i = 0; i < count; i++) {
                    if (!adp.isSelected(i)) {
                        checked = false;
                    }
                }

                if (checked == true) {
                    for (int i = 0; i < count; i++) {
                        adp.setSelected(i, false);
                    }
                } else {
                    for (int i = 0; i < count; i++) {
                        adp.setSelected(i, true);
                    }
                }

                adp.notifyDataSetChanged();

                for (int i = 0; i < count; i++) {
                    adp.isSelected(i);
                }

                // !checked is the new state in both branches: false after clearing, true after
                // selecting all. The list view is updated after the adapter redraw.
                for (int i = 0; i < count; i++) {
                    m_listView.setItemChecked(i, !checked);
                }

                updateSaveButtonState();
            }
        }
    };

    /**
     * Counts the true entries in the adapter's selection map; for {0: true, 1: false, 2: true} it
     * returns 2. Needs mListAdapter to exist.
     */
    private int getListItemSelectedCount() {
        int selectedCount = 0;
        Map<Integer, Boolean> selected = mListAdapter.getSelected();
        for (boolean isSelected : selected.values()) {
            if (isSelected) {
                selectedCount++;
            }
        }
        return selectedCount;
    }

    private void updateSaveButtonState()
    {
        // Done is enabled only while at least one folder is selected. The folders can arrive
        // before the options menu is made.
        MenuItem doneItem = mMenu == null ? null : mMenu.findItem(R.id.action_done);

        if (doneItem != null) {
            if (getListItemSelectedCount() > 0) {
                doneItem.setEnabled(true);
            }
            else {
                doneItem.setEnabled(false);
            }
        }
    }

    private View.OnClickListener saveEvent = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // With nothing selected, shows a toast and stays on this screen.
            if (getListItemSelectedCount() > 0) {
                SyncFolderInfoController controller = new SyncFolderInfoController(mActivity);
                if (mListAdapter != null && mServer != null) {
                    String severId = mServer.getUniqueID();
                    Map<Integer, Boolean> selected = mListAdapter.getSelected();
                    // Keys of the selection map are taken as row positions 0 to size minus 1. A
                    // selected row is inserted for this server's unique id, and an unselected
                    // row's path is deleted, so the saved set matches the ticks.
                    for (int i = 0; i < selected.size(); i++) {
                        FileItem item = (FileItem) mListAdapter.getItem(i);
                        if (selected.get(i)) {
                            controller.insertInfo(severId, item);
                        } else {
                            controller.deleteInfo(severId, item.getPath());
                        }
                    }

                    // Rechecks the saved sync info against the current folder list after the
                    // writes.
                    SyncingFolderInfoManager manager = SyncingFolderInfoManager.getInstance();
                    manager.checkSyncingFolderInfo(mActivity, mFolderList, mServer);
                }

                // Navigation happens even without an adapter or server, in which case nothing is
                // written.
                startNasFileListHDActivity();
            } else {
                Toast.makeText(mActivity, R.string.please_select_the_folder_you_want_to_sync, Toast.LENGTH_SHORT).show();
            }
        }
    };

    private DialogInterface.OnClickListener mDialogPositiveButtonClickListener = new DialogInterface.OnClickListener() {
        // Replaces this fragment with a first-launch ChooseLocalSyncFolderFragment in the host's
        // main container; the host must be a ChooseSyncFolderActivity for the cast to succeed.
        @Override
        public void onClick(DialogInterface dialog, int which) {
            ChooseLocalSyncFolderFragment localFragment = new ChooseLocalSyncFolderFragment();
            localFragment.setFirstLaunch();
            ((ChooseSyncFolderActivity) mActivity).replaceFragmentToMainContainer(localFragment);
        }
    };

    private DialogInterface.OnClickListener mDialogNegativeButtonClickListener = new DialogInterface.OnClickListener() {
        // Dismisses the dialog and goes straight to NasFileListHD, leaving this screen.
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            startNasFileListHDActivity();
        }
    };

    private void setFileList(ArrayList<FileItem> folderList, final int folderCount, boolean isAddingMode) {
        // In adding mode with a non-null list the folders are appended; otherwise mFolderList is
        // replaced, and a null list leaves it empty.
        m_folderCount = folderCount;
        if (isAddingMode && folderList != null) {
            mFolderList.addAll(folderList);
        } else {
            mFolderList.clear();
            if (folderList != null) {
                mFolderList.addAll(folderList);
            }
        }

        // The count text and the switch between list and notice run only on the main thread. The
        // label shows the number of folders held, and the stored total is raised to at least that
        // number. A result with 12 folders and a total of 10 leaves m_folderCount at 12, and the
        // label shows 12. An empty or null incoming list shows the no-files notice.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            int fileListSize = mFolderList != null ? mFolderList.size() : 0;
            if (fileListSize > m_folderCount) {
                m_folderCount = fileListSize;
            }
            setNumberOfFilesText(fileListSize, m_folderCount, false);
            m_listView.setLongClickable(false);
            if (folderList != null && folderList.size() > 0) {
                initListView();
            } else {
                initNoFileNoticeView();
            }
        }
        // updateFileListLayout makes its own main-thread check, so off the main thread only
        // mFolderList and m_folderCount change.
        updateFileListLayout();
    }

    private void updateFileListLayout(){
        // The manager's checkSyncingFolderInfo runs with the current folders before
        // getSelectedSyncFolderMap is read for this server. Each row is then selected exactly when
        // its path is a key in that map. The first call creates the adapter in multi-pick mode
        // with the item layout and column ids. Later calls reattach the same adapter, give it the
        // list again and redraw. Done is refreshed last, once the selection is set.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            if(mFolderList == null){
                return;
            }
            SyncingFolderInfoManager manager = SyncingFolderInfoManager.getInstance();
            manager.checkSyncingFolderInfo(mActivity, mFolderList, mServer);
            HashMap<String, String> syncedFolderInfo = manager.getSelectedSyncFolderMap(mServer);
            if (mListAdapter == null){
                mListAdapter = new MultiSelectAdapter( mActivity, mServer, mSession, mFolderList,
                        R.layout.hd_listview_item, new String[]{ "ItemImage","ItemTitle","ItemText","ItemSize","listImage" },
                        new int[]{ R.id.ItemImage,R.id.ItemTitle,R.id.ItemText,R.id.ItemSize,R.id.listImage },
                        mCurrentPickMode.ordinal(), m_listView);
                mListAdapter.setListViewType(true);
                int count = mListAdapter.getCount();
                for (int i = 0; i < count; i++) {
                    mListAdapter.setSelected(i, syncedFolderInfo.containsKey(mFolderList.get(i).getPath()));
                }
                m_listView.setAdapter(mListAdapter);
            } else {
                m_listView.setAdapter(mListAdapter);
                mListAdapter.setData(mFolderList);
                int count = mListAdapter.getCount();
                for (int i = 0; i < count; i++) {
                    mListAdapter.setSelected(i, syncedFolderInfo.containsKey(mFolderList.get(i).getPath()));
                }
                mListAdapter.notifyDataSetChanged();
            }

            updateSaveButtonState();
        }
    }

    private void initNoFileNoticeView() {
        // Looks both layouts up again from the root view before showing the no-files notice in
        // place of the list.
        mListViewLayout = (ViewGroup) mRootView.findViewById(R.id.MediaCenterListLayout);
        mNoticeTextViewLayout = (RelativeLayout) mRootView.findViewById(R.id.NoSuchTypeFileNoticeLayout);
        TextView type = (TextView) mRootView.findViewById(R.id.NoSuchTypeofFileTextView);
        String typeDescription = mActivity.getResources().getString(R.string.no_files_in_this_folder);
        type.setText(typeDescription);

        if (mListViewLayout != null) {
            mListViewLayout.setVisibility(View.GONE);
        }
        if (mNoticeTextViewLayout != null) {
            mNoticeTextViewLayout.setVisibility(View.VISIBLE);
        }
        // Detaches the scroll listener while no rows are shown.
        m_listView.setOnScrollListener(null);
    }

    private void initListView() {
        // Reverses the empty notice: the list layout is shown, the notice is hidden and the scroll
        // listener is attached.
        if (mListViewLayout != null)
            mListViewLayout.setVisibility(View.VISIBLE);
        if (mNoticeTextViewLayout != null)
            mNoticeTextViewLayout.setVisibility(View.GONE);
        m_listView.setOnScrollListener(onScrollEvent);
    }

    private void setNumberOfFilesText(int number, int fileCount, boolean isLoading)
    {
        // The label is the number, a space and the folders string, plus a space and the loading
        // string when isLoading is true. For 5 with isLoading false it reads 5 followed by the
        // folders text; fileCount does not appear in it.
        String numberItemText  = "";
        if (isLoading) {
            numberItemText = number+" "+ this.getResources().getString(R.string.folders) + " "+ this.getResources().getString(R.string.str_loading);
        }
        else {
            numberItemText = number+" "+ this.getResources().getString(R.string.folders);
        }
        m_fileQuantity.setText(numberItemText);
    }

    private void startNasFileListHDActivity()
    {
        // Opens NasFileListHD with the server in the server extra. FLAG_ACTIVITY_CLEAR_TOP clears
        // any activities above an existing NasFileListHD in the task, and finishing the host keeps
        // this chooser off the back stack.
        Intent NasFileListHDIntent = new Intent();

        NasFileListHDIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        NasFileListHDIntent.putExtra("server", mServer);
        NasFileListHDIntent.setClass(mActivity, NasFileListHD.class);
        startActivity(NasFileListHDIntent);
        mActivity.finish();
    }


    //==============================LoadingHandler================================//
    private class LoadingHandlerKeyBackListener implements DialogInterface.OnKeyListener {

        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            // Returning false leaves every key, back included, to the dialog's default handling.
            return false;
        }
    }
}
