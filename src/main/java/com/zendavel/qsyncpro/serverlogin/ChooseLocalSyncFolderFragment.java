/*
 * Shows the local folders that are paired for sync with the current server, as a multi-select
 * list, and lets the user add, delete, select all or reload them. onStart calls init, which builds
 * the views and starts a worker thread that reads the database rows stored under the server's
 * unique ID. That thread posts to the UI thread, where mUpdateList fills mFolderList and creates
 * or rebinds mListAdapter. Every add or delete writes through SyncFolderInfoController and then
 * starts the same reload. On a first launch, the folder picker opens at once, and choosing folders
 * or cancelling both go on to NasFileListHD.
 */
package com.zendavel.qsyncpro.serverlogin;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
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
import com.zendavel.qsyncpro.common.CommonResource;
import com.zendavel.qsyncpro.common.SystemConfig;
import com.zendavel.qsyncpro.common.uicomponent.MultiSelectAdapter;
import com.zendavel.qsyncpro.common.viewholder.ViewHolder;
import com.zendavel.qsyncpro.datastruct.FileItem;
import com.zendavel.qsyncpro.globalsettings.ChooseSDCardLiteDialog;
import com.zendavel.qsyncpro.globalsettings.ChooseSDCardSubFolderDialog;
import com.zendavel.qsyncpro.nasfilelist.NasFileListHD;
import com.zendavel.qsyncpro.operation.FileListInfo;
import com.zendavel.qsyncpro.operation.OperationAsyncTask;
import com.zendavel.qsyncpro.operation.OperationTaskCallback;
import com.zendavel.qsyncpro.operation.OperationTaskInitInfo;
import com.zendavel.qsyncpro.operation.OperationTaskResult;
import com.lanmetro.base.ui.activity.fragment.QBU_BaseFragment;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogManagerV2;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;

import java.util.ArrayList;

public class ChooseLocalSyncFolderFragment extends QBU_BaseFragment
{
    private OperationTaskInitInfo           mTaskInitInfo           = null;
    private OperationAsyncTask              mOperationTask          = null;
    private ArrayList<FileItem>             mFolderList             = new ArrayList<>();
    private Handler                         mLoadingHandler         = null;
    private QCL_Session                     mSession                = null;
    /**
     * Total folder count. setFileList sets it, and mUpdateList raises it to at least the size of
     * the loaded list.
     */
    private int                             mFolderCount            = 0;
    /**
     * Scroll position kept by onScrollEvent. mResumePosition stays -1 until the list first comes
     * to rest after a scroll.
     */
    private int                             mFirstVisibleItem       = 0;
    private int                             mVisibleItemCount       = 0;
    private int                             mResumePosition         = -1;
    private int                             mListViewTotalItemCount = 0;
    /**
     * Set only by setFirstLaunch and never cleared. Each init therefore opens the folder picker
     * again while it is true.
     */
    private boolean                         mIsFirstLaunch          = false;
    private TextView                        mNumberOfFolders        = null;
    private ListView                        mListView               = null;
    private ViewGroup                       mListViewLayout         = null;
    private RelativeLayout                  mNoticeTextViewLayout   = null;
    /**
     * Created on the first run of mUpdateList. Menu actions and addLocalSyncFolderToDB call it
     * directly, so they assume a load has already finished.
     */
    private MultiSelectAdapter              mListAdapter            = null;
    private PickMode                        mCurrentPickMode        = PickMode.MODE_MULTI_PICK;
    private Activity                        mActivity               = null;
    private QCL_Server                      mServer                 = null;
    private View                            mRootView               = null;
    /**
     * Captured in onCreateOptionsMenu so the item-click listener can show or hide the delete
     * action. It stays null until the menu is created, which is why the listener checks it.
     */
    private Menu                            mMenu                   = null;

    /**
     * Receives the picker result. Each checked path goes through addLocalSyncFolderToDB, which
     * inserts the path and starts its own reload thread, so choosing three folders starts three
     * reloads.
     */
    private ChooseSDCardLiteDialog.OnChooseMultiFolderDialogListener mOnChooseMultiFolderDialogListener = new ChooseSDCardLiteDialog.OnChooseMultiFolderDialogListener(){

        @Override
        public void onChooseFolder(ArrayList<ChooseSDCardSubFolderDialog.FolderItem> checkedItems) {
            for(ChooseSDCardSubFolderDialog.FolderItem folderItem : checkedItems){
                String folderPath = folderItem.getPath();
                addLocalSyncFolderToDB(folderPath);
            }

            // During first-time setup, the user moves on to the NAS file list whether or not a new
            // folder was added.
            if(mIsFirstLaunch) {
                startNasFileListHDActivity();
            }

        }

        @Override
        public void onCancel()
        {
            // Cancelling also moves on during first-time setup, so the setup flow never stalls on
            // this screen.
            if(mIsFirstLaunch) {
                startNasFileListHDActivity();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected boolean init(ViewGroup container) {
        // The container is kept as the root view, and every later findViewById goes through it.
        mRootView = container;
        mActivity = getActivity();
        // The cast requires the host activity to implement IServer. Any other host throws
        // ClassCastException here.
        mServer = ((IServer)mActivity).getServer();
        // The waiting-dialog handler shows the loading text. Its key listener returns false, so
        // key presses get the dialog's default handling.
        mLoadingHandler = QBU_DialogManagerV2.getWaitingDialogHandler(mActivity, mActivity.getResources().getString(R.string.loading), false, new LoadingHandlerKeyBackListener());
        // Without this call, the system never calls onCreateOptionsMenu and the add, refresh and
        // delete actions never appear.
        setHasOptionsMenu(true);
        return true;
    }

    @Override
    protected void deinit() {

    }

    @Override
    protected int getIdFragmentContentLayout() {
        return R.layout.fragment_choose_sync_folder;
    }

    @Override
    protected void doCreateOptionsMenu(Menu menu, MenuInflater inflater) {

    }

    @Override
    protected boolean doOptionsItemSelected(MenuItem item) {
        return false;
    }

    @Override
    protected void doPrepareOptionsMenu(Menu menu) {

    }

    @Override
    public String getActionBarTitleString() {
        return getString(R.string.manage_paired_folders);
    }

    @Override
    public String getActionBarSubtitleString() {
        return null;
    }

    @Override
    public void onStart() {
        super.onStart();
        // This runs on every start, not only the first. Each return to the foreground rebuilds the
        // views and reloads the folders from the database.
        init();
    }

    @Override
    protected boolean hasFragmentOptionsMenu() {
        return true;
    }

    @Override
    public void onCreateOptionsMenu(android.view.Menu menu, MenuInflater inflater) {
        mMenu = menu;
        inflater.inflate(R.menu.choose_sync_folder_menu, menu);
        // Done starts disabled and hidden while add is shown. The delete action's visibility is
        // switched later as rows are selected.
        menu.findItem(R.id.action_done).setEnabled(false).setVisible(false);
        menu.findItem(R.id.action_add_local).setEnabled(true).setVisible(true);
        super.onCreateOptionsMenu(menu, inflater);

    }

    @Override
    protected void doConfigurationChanged(Configuration newConfig)
    {

    }

    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        switch (item.getItemId()) {
            // Up navigation closes the whole host activity rather than popping this fragment.
            case android.R.id.home:
                mActivity.finish();
                return true;
            case R.id.action_add_local:
                showLocalFolderSelectDialog();
                return true;
            case R.id.action_refresh:
                // Clears the ListView's own checked states first. The reload resets the adapter's
                // selection flags, so both records stay in step.
                for(int i=0;i<mListAdapter.getCount();i++){
                    mListView.setItemChecked(i,false);
                }
                doGetSyncingFolderOperationTask();
                return true;
            case R.id.action_delete_local:
                // After deleting, the reload clears every selection, so the delete action is
                // hidden to match.
                deleteLocalSyncFolderFromDB();
                mMenu.findItem(R.id.action_delete_local).setVisible(false);
                return true;
            case R.id.action_select_all:
                // The select-all listener never reads its view argument, so passing null is enough
                // to reuse it from the menu.
                multi_allEvent.onClick(null);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
    @Override
    public void onStop()
    {
        if(mLoadingHandler != null)
        {
            // Drops pending loading-dialog messages so nothing updates the dialog after the
            // fragment has stopped.
            mLoadingHandler.removeCallbacksAndMessages(null);
        }
        super.onStop();
    }

    @Override
    public boolean processBackPressed()
    {
        return false;
    }

    private void showLocalFolderSelectDialog()
    {
        // The picker opens rooted at the default download path and reports back through
        // mOnChooseMultiFolderDialogListener.
        String rootPath = SystemConfig.getDefaultDownloadPath(mActivity);
        ChooseSDCardLiteDialog.show(mActivity, ChooseSDCardLiteDialog.DEFAULT_ROOT, rootPath, mOnChooseMultiFolderDialogListener, 1);
    }

    private void init()
    {
        // The views must exist before the load, because the posted mUpdateList uses mListView and
        // mNumberOfFolders.
        initUI();
        doGetSyncingFolderOperationTask();
        if(mIsFirstLaunch)
        {
            showLocalFolderSelectDialog();
        }
    }

    private void initUI()
    {
        TextView layoutTitle = (TextView) mRootView.findViewById(R.id.LayoutTitle);
        // The list heading is a fixed literal, not a string resource.
        layoutTitle.setText("裝置同步資料夾");
        mListView = (ListView) mRootView.findViewById(R.id.MediaCenterListView);

        displayFilesByViewType();
        mNumberOfFolders = (TextView) mRootView.findViewById(R.id.FileNumbers);

        mListView.setFooterDividersEnabled(true);
        mListViewLayout = (ViewGroup) mRootView.findViewById(R.id.MediaCenterListLayout);
        mNoticeTextViewLayout = (RelativeLayout) mRootView.findViewById(R.id.NoSuchTypeFileNoticeLayout);
        showMultiSelectMode();
    }

    // Reloads the local sync folders from the database off the UI thread
    private void doGetSyncingFolderOperationTask() {
        // Each call starts a new, uncancelled thread. When calls overlap, each posts its own UI
        // update, and the last one to run decides what is shown.
        new Thread(new Runnable() {
            @Override
            public void run() {
                updateFileListLayout();
            }
        }).start();
    }

    private void displayFilesByViewType()
    {
        mListView.setVisibility(View.VISIBLE);
        // Makes the system rebuild the options menu after the list becomes visible.
        mActivity.invalidateOptionsMenu();
    }

    // ========================= UI Operations ==========================
    private void showMultiSelectMode() {
        // Finds the list view itself when it is called before initUI has looked it up.
        if(mListView == null)
        {
            mListView = (ListView) mRootView.findViewById(R.id.MediaCenterListView);
        }
        // Multiple choice lets setItemChecked track several rows, alongside the adapter's own
        // setSelected flags.
        mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        mListView.setLongClickable(false);
        mListView.setOnItemClickListener(onUpdateItemCheckedStatusEvent);
        // Clears every adapter selection so a change of mode starts with nothing selected.
        if (mListAdapter != null) {
            int listCount = mListAdapter.getCount();
            for(int i=0;i<listCount;i++){
                mListAdapter.setSelected(i, false);
            }
        }
    }

    /**
     * Returns true at the first selected row. It returns false when nothing is selected or the
     * adapter is empty.
     */
    private boolean isListItemSelected(MultiSelectAdapter listAdapter) {
        boolean bSelected = false;
        int nCount = listAdapter.getCount();
        for (int i = 0; i < nCount; i++) {
            bSelected = listAdapter.isSelected(i);
            if (bSelected) {
                break;
            }
        }
        return bSelected;
    }

    private AdapterView.OnItemClickListener onUpdateItemCheckedStatusEvent = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View itemView, final int position, long id) {

            MultiSelectAdapter listAdapter = mListAdapter;
            ViewHolder viewHolder = (ViewHolder) itemView.getTag();
            // The toggle is overridden straight away: the checkbox ends up as the opposite of the
            // adapter's stored flag for this row. For an unselected row, the checkbox becomes
            // checked, and both the adapter and the ListView mark the row selected.
            viewHolder.cBox.toggle();
            viewHolder.cBox.setChecked(!listAdapter.isSelected(position));
            if (listAdapter != null) {
                listAdapter.setSelected(position, viewHolder.cBox.isChecked());
                mListView.setItemChecked(position,viewHolder.cBox.isChecked());
            }
            // The delete action is visible only while at least one row is selected.
            boolean bSelected = isListItemSelected(listAdapter);
            if(mMenu != null) {
                if (bSelected) {
                    mMenu.findItem(R.id.action_delete_local).setVisible(true);
                } else {
                    mMenu.findItem(R.id.action_delete_local).setVisible(false);
                }
            }
        }
    };



    private class LoadingHandlerKeyBackListener implements DialogInterface.OnKeyListener {
        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
        {
            // Returning false leaves back and other keys to the waiting dialog's default handling.
            return false;
        }
    }

    /**
     * When isLoadMoreFile is true, the new items are appended; otherwise they replace the list,
     * and a null list leaves it empty. updateFileListLayout then rebuilds mFolderList from the
     * database, so this merge lasts only until that posted update runs.
     */
    private void setFileList(ArrayList<FileItem> fileList, int totalCounts, boolean isLoadMoreFile)
    {
        mFolderCount = totalCounts;
        if(isLoadMoreFile && fileList != null)
        {
            mFolderList.addAll(fileList);
        }
        else
        {
            mFolderList.clear();
            if(fileList != null)
            {
                mFolderList.addAll(fileList);
            }
        }
        updateFileListLayout();
    }

    /**
     * Runs on the worker thread started by doGetSyncingFolderOperationTask and needs mServer and
     * mActivity to be set. It reads the rows stored under the server's unique ID, then rebuilds
     * mFolderList and runs mUpdateList on the UI thread.
     */
    private void updateFileListLayout()
    {
        // Returns without doing anything when there is no backing list to refill.
        if(mFolderList == null)
        {
            return;
        }

        QCL_Server server = mServer;
        // The server's unique ID is the database key for its folder pairs, so mServer must already
        // be set by init.
        String uniqueID = server.getUniqueID();
        // The query uses the application context, which does not depend on the activity that
        // started the thread.
        ArrayList<SyncFolderInfoController.LocalFileItem> localFileItems = new SyncFolderInfoController(mActivity.getApplication()).queryLocalSyncFolderInfo(uniqueID);

        final ArrayList<FileItem> newFolderList = new ArrayList<>();
        for(SyncFolderInfoController.LocalFileItem localitem : localFileItems){
            FileItem item = localitem.getFileItem();
            newFolderList.add(item);
        }
        // The list backs the adapter, so it is cleared, refilled and redrawn only on the UI
        // thread, never on the worker.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mFolderList != null) {
                    mFolderList.clear();
                    mFolderList.addAll(newFolderList);
                }
                mUpdateList.run();
            }
        });

    }

    private Runnable mUpdateList = new Runnable()
    {
        @Override
        public void run()
        {
            final int nFilesCount;
            if(mFolderList != null)
            {
                nFilesCount = mFolderList.size();
            }
            else
            {
                nFilesCount = 0;
            }
            // The total only grows here. If the database returns 3 folders while mFolderCount is
            // 0, it becomes 3.
            if(nFilesCount>mFolderCount){
                mFolderCount = nFilesCount;
            }
            setNumberOfFilesText(nFilesCount, mFolderCount, false);
            // An empty list shows the no-files notice state; otherwise the list layout is shown
            // and gets the scroll listener.
            if(mFolderList == null || mFolderList.size() <= 0)
            {
                initNoFileNoticeView();
            }
            else
            {
                initListView();
            }
            if (mListAdapter == null)
            {
                // The first load creates the adapter around mFolderList in multi-pick mode. The
                // string keys map to the row view IDs in the same order.
                mListAdapter = new MultiSelectAdapter(mActivity, mServer, mSession, mFolderList, R.layout.hd_listview_item, new String[] {"ItemImage", "ItemTitle", "ItemText", "ItemSize", "listImage"},
                        new int[] { R.id.ItemImage, R.id.ItemTitle, R.id.ItemText, R.id.ItemSize, R.id.listImage }, PickMode.MODE_MULTI_PICK.ordinal(), mListView);
                mListAdapter.setOnFileInfoClickListener(mFileInfoClickListener);
                mListAdapter.setListViewType(true);

                int nCount = mListAdapter.getCount();
                for (int i = 0; i < nCount; i++) {
                    mListAdapter.setSelected(i, false);
                }
                mListView.setAdapter(mListAdapter);
            }
            else
            {
                // Later loads rebind the existing adapter to the refreshed list and clear every
                // selection, so selections do not survive an add, delete or refresh.
                mListView.setAdapter(mListAdapter);
                mListAdapter.setData(mFolderList);
                int nCount = mListAdapter.getCount();
                for (int i = 0; i < nCount; i++) {
                    mListAdapter.setSelected(i, false);
                }
                mListAdapter.notifyDataSetChanged();
            }

        }
    };

    private MultiSelectAdapter.OnFileInfoClickListener mFileInfoClickListener = new MultiSelectAdapter.OnFileInfoClickListener(){
        @Override
        public void onFileInfoClick(boolean isChecked, int position, FileItem fileInfo, Drawable myDrawable, QCL_Server qclServer, QCL_Session qclSession) {
            // Tapping a row's info area shows a toast with that row's position.
            Toast.makeText(mActivity,"onClick, position:"+position,Toast.LENGTH_LONG).show();
        }
    };

    /**
     * On success, the callback keeps the task's session and replaces the list with its file list
     * and total. On any other result, it empties the list. Either way, it sends the same message
     * code that onCancelled sends.
     */
    private OperationTaskCallback   mOperationTaskCallback = new OperationTaskCallback()
    {
        @Override
        public void onPreparing()
        {
            mLoadingHandler.sendEmptyMessage(1);
        }

        @Override
        public void onCancelled()
        {
            mLoadingHandler.sendEmptyMessage(2);
        }

        @Override
        public void onCompleted(OperationTaskResult taskResult)
        {
            if(taskResult.getActionResult() == 0)
            {
                mSession = taskResult.getSession();
                FileListInfo fileListInfo = taskResult.getFileListInfo();
                setFileList(fileListInfo!=null?fileListInfo.getFileList():null, fileListInfo!=null?fileListInfo.getTotalCounts():0, false);
            }
            else
            {
                setFileList(null, 0, false);
            }
            mLoadingHandler.sendEmptyMessage(2);
        }
    };

    private AbsListView.OnScrollListener onScrollEvent = new AbsListView.OnScrollListener() {

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            MultiSelectAdapter listAdapter = mListAdapter;
            if (listAdapter != null) {

				// Glide requests pause during a fling and resume in any other state, so thumbnails
				// are not loaded for rows that only scroll past.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
					listAdapter.getGlideLoader().pauseRequests();
				} else {
					listAdapter.getGlideLoader().resumeRequests();
				}
            }

            // The first visible row is recorded only once scrolling comes to rest, not on every
            // onScroll callback.
            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                mResumePosition = mFirstVisibleItem;
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
        {
            mFirstVisibleItem = firstVisibleItem;
            mVisibleItemCount = visibleItemCount;
            mListViewTotalItemCount = totalItemCount;
        }
    };

    /**
     * The empty state hides the list layout with INVISIBLE, which keeps its space in the layout,
     * sets the notice text, and removes the scroll listener.
     */
    private void initNoFileNoticeView()
    {
        mListViewLayout = (ViewGroup) mRootView.findViewById(R.id.MediaCenterListLayout);
        mNoticeTextViewLayout = (RelativeLayout) mRootView.findViewById(R.id.NoSuchTypeFileNoticeLayout);

        TextView noticeTextView = (TextView) mRootView.findViewById(R.id.NoSuchTypeofFileTextView);
        noticeTextView.setText(R.string.no_files_in_this_folder);
        if(mListViewLayout != null) {
            mListViewLayout.setVisibility(View.INVISIBLE);
        }


        if(mNoticeTextViewLayout != null) {
            mNoticeTextViewLayout.setVisibility(View.GONE);
        }


        mListView.setOnScrollListener(null);
    }

    /**
     * The non-empty state shows the list layout, hides the notice layout and attaches the scroll
     * listener that throttles image loading.
     */
    private void initListView()
    {
        if(mListViewLayout != null) {
            mListViewLayout.setVisibility(View.VISIBLE);
        }
        if(mNoticeTextViewLayout != null) {
            mNoticeTextViewLayout.setVisibility(View.GONE);
        }


        mListView.setOnScrollListener(onScrollEvent);

    }

    private void setNumberOfFilesText(int numberOfFiles, int totalFiles, boolean isRefreshState)
    {
        String textString;
        // The text is the count followed by the folders label. The loading suffix is added only
        // when isRefreshState is true.
        textString = numberOfFiles + " " + getResources().getString(R.string.folders);
        if(isRefreshState)
        {
            textString += " " + getResources().getString(R.string.str_loading);
        }
        mNumberOfFolders.setText(textString);
    }
    /**
     * Works as a toggle. If every row is already selected, it clears them all; otherwise it
     * selects them all. With 3 rows and 2 selected, one click selects all 3 and the next clears
     * them. With an empty list, nothing changes.
     */
    private View.OnClickListener multi_allEvent = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            MultiSelectAdapter listAdapter = mListAdapter;
            if (listAdapter != null) {
                int nCount = listAdapter.getCount();
                boolean bSelectAll = true;
                for (int i = 0; i < nCount; i++) {
                    if (!listAdapter.isSelected(i)) {
                        bSelectAll = false;
                    }
                }
                if (bSelectAll) {
                    for (int i = 0; i < nCount; i++) {
                        listAdapter.setSelected(i, false);
                    }
                } else {
                    for (int i = 0; i < nCount; i++) {
                        listAdapter.setSelected(i, true);
                    }
                }

                listAdapter.notifyDataSetChanged();
                for (int i = 0; i < nCount; i++) {
                    listAdapter.isSelected(i);
                }
                for (int i = 0; i < nCount; i++) {
                    // The ListView's checked states are set to !bSelectAll so they match the
                    // adapter flags just written.
                    mListView.setItemChecked(i,!bSelectAll);
                }
            }
        }
    };

    /**
     * Finds duplicates by exact path string among the rows currently in the adapter. For a
     * duplicate, insertInfo still runs, with an empty list, and the reload still starts.
     */
    private void addLocalSyncFolderToDB(String path){


        ArrayList<SyncFolderInfoController.LocalFileItem> localFileItems = new ArrayList<>();
        boolean foundDuplicate = false;
        int length = mListAdapter.getCount();
        for (int i = 0; i < length; i++) {
            FileItem item = (FileItem)mListAdapter.getItem(i);
            if(item.getPath().equals(path)){
                foundDuplicate = true;
                break;
            }
        }
        if(!foundDuplicate) {
            FileItem item = new FileItem();
            // A new pair uses the full path as both its display name and its path.
            item.setName(path);
            item.setPath(path);
            item.setType(CommonResource.FOLDER_TYPE);
            SyncFolderInfoController.LocalFileItem itemBean = new SyncFolderInfoController.LocalFileItem(item, false,true);
            localFileItems.add(itemBean);
        }
        SyncFolderInfoController controller = new SyncFolderInfoController(mActivity);
        controller.insertInfo(mServer.getUniqueID(),localFileItems);
        doGetSyncingFolderOperationTask();
    }

    /**
     * Collects only the selected rows. The toast appears only when deleteLocalSyncFolder returns
     * true, but the reload runs either way.
     */
    private void deleteLocalSyncFolderFromDB(){


        ArrayList<SyncFolderInfoController.LocalFileItem> localFileItems = new ArrayList<>();

        int length = mListAdapter.getCount();
        for (int i = 0; i < length; i++) {
            if(mListAdapter.isSelected(i)) {
                FileItem item = (FileItem)mListAdapter.getItem(i);
                SyncFolderInfoController.LocalFileItem itemBean = new SyncFolderInfoController.LocalFileItem(item, true,true);
                localFileItems.add(itemBean);
            }
        }
        SyncFolderInfoController controller = new SyncFolderInfoController(mActivity);
        if(controller.deleteLocalSyncFolder(mServer.getUniqueID(),localFileItems)){
            Toast.makeText(mActivity, R.string.deleteDone, Toast.LENGTH_LONG).show();
        }
        doGetSyncingFolderOperationTask();
    }

    /**
     * The adapter receives the ordinal of this enum, so reordering the constants changes the value
     * it gets.
     */
    private enum PickMode {
        MODE_SINGLE_PICK, MODE_MULTI_PICK
    }

    /**
     * Must be called before onStart so that init opens the folder picker.
     */
    public void setFirstLaunch(){
        mIsFirstLaunch = true;
    }

    private void startNasFileListHDActivity() {
        Intent intent = new Intent();
        // CLEAR_TOP plus finish() means that going back from the NAS list does not return to this
        // screen. The server is passed under the "server" extra.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("server", mServer);
        intent.setClass(mActivity, NasFileListHD.class);
        startActivity(intent);
        mActivity.finish();
    }
}
