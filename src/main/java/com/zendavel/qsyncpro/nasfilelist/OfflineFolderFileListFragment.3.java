package com.zendavel.qsyncpro.nasfilelist;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.view.ActionMode;
import com.zendavel.chromecast.ChromeCastManager;
import com.zendavel.chromecast.MediaCastListenerImpl;
import com.zendavel.qsyncpro.Interface.IDrawerSetInfo;
import com.zendavel.qsyncpro.R;
import com.zendavel.qsyncpro.common.CommonFunctions;
import com.zendavel.qsyncpro.common.CommonResource;
import com.zendavel.qsyncpro.common.SystemConfig;
import com.zendavel.qsyncpro.common.component.FolderInfo;
import com.zendavel.qsyncpro.common.component.SearchViewExt;
import com.zendavel.qsyncpro.common.uicomponent.MultiSelectAdapter;
import com.zendavel.qsyncpro.common.viewholder.ViewHolderListFileWithThirdInfo;
import com.zendavel.qsyncpro.transferstatus.SyncFileManager;
import com.lanmetro.base.ui.widget.dialog.QBU_MessageDialog;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.common.library.sdcard.QCL_File;
import com.lanmetro.common.library.util.QCL_NetworkCheck;
import com.lanmetro.debugtools.DebugLog;

/**
 * Lists files kept for offline use. It supports filtering, server search, multi-select editing and
 * a cast button in the menu.
 */
public class OfflineFolderFileListFragment extends BaseFileListFragment implements MultiSelectAdapter.OnFileInfoClickListener, MultiSelectAdapter.OnFileItemClickListener {


    private LayoutInflater mInflater;
    /**
     * Static, so the value is shared by all instances. init() resets it to -1.
     */
    public static int resumePosition = -1;

    private TextView mNumberofFiles = null;
    private ViewGroup listViewLayout = null;
    private RelativeLayout noticeTextViewLayout = null;

    private boolean refreshFlag = false;
    private String currentPath = "";
    private String filter_key = "";
    private boolean FilterList;
    private String mSearchKey = null;
    private boolean mInSearchMode = false;

    private QBW_CommandResultController mErrorHandlingContext = null;

    public BackgroundOperationTask mBackgroundTask = null;
    private InputMethodManager imm;
    private boolean mInit = false;
    private int mFileCount = 0;

    private ActionMode mActionMode = null;
    private boolean mIsOnCreateCalled = false;
    private String mDownloadFolderPath = null;

    private ChromeCastManager mCastManager = null;
    protected boolean mConnectCastManually = false;
    protected MediaCastListenerImpl mCastListenerImpl = new BaseChromecastListener();
    private String mOfflineDestFloderPath = "";

    private View.OnClickListener searchCancelEvent = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            EditText searchEditEditText = (EditText) mRootView.findViewById(R.id.filter_edit);
            // Only clears the text. The list is not reloaded here.
            searchEditEditText.setText("");
        }

    };


    /**
     * Every message shows the "file exists" toast, whatever its content. Pending messages are
     * dropped in onDestroy.
     */
    public Handler pathExistsHandler = new Handler() {
        public void handleMessage(Message msg) {
            Toast.makeText(mActivity, getString(R.string.str_file_exists), Toast.LENGTH_LONG).show();
        }
    };

    private void init() {
        mInit = true;
        mListView = (ListView) mRootView.findViewById(R.id.MediaCenterListView);
        mListView.setVisibility(View.GONE);
        mGridView = (GridView) mRootView.findViewById(R.id.MediaCenterGridView);

        initFolderView(mRootView);
        if (mFileListView != null) {
            mFileListView.registerCustomViewType(1, 1, R.layout.qbu_custom_list_file_item, ViewHolderListFileWithThirdInfo.class);
            setDetailInfoType(2);
            setOnItemClickCallbackListener(singleEvent);
            setOnItemLongClickCallbackListener(mOnItemLongClickListener);
            setOnItemClickInMultipleModeCallbackListener(onUpdateItemCheckedStatusEvent);
            mFileListView.setOnCreateContextMenuListener(onCreateContextMenuListener);
        }
        // Only a positive column count overrides the grid's layout value.
        if (mGridViewNumColumns > 0)
            mGridView.setNumColumns(mGridViewNumColumns);

        displayFilesByViewType();
        mNumberofFiles = (TextView) mRootView.findViewById(R.id.FileNumbers);
        mListView.setFooterDividersEnabled(true);

        listViewLayout = (ViewGroup) mRootView.findViewById(R.id.MediaCenterListLayout);
        noticeTextViewLayout = (RelativeLayout) mRootView.findViewById(R.id.NoSuchTypeFileNoticeLayout);


        ((Button) mRootView.findViewById(R.id.filter_button)).setOnClickListener(filterEvent);
        ((Button) mRootView.findViewById(R.id.button_SearchCancel)).setOnClickListener(searchCancelEvent);

        EditText searchEditEditText = (EditText) mRootView.findViewById(R.id.filter_edit);
        searchEditEditText.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {

                    EditText searchEditEditText = (EditText) mRootView.findViewById(R.id.filter_edit);
                    filter_key = searchEditEditText.getText().toString();
                    // An invalid filter shows a warning and returns false, which leaves the Enter
                    // key unconsumed.
                    if(!CommonFunctions.validateFileName(filter_key)){
                        QBU_MessageDialog.show(mActivity, R.string.warning, R.string.str_folder_name_is_empty );
                        return false;
                    }
                    // FilterList marks the reload as filtered. Thread 0 also sets refreshFlag.
                    FilterList = true;
                    getFileListThread(0);
                    return true;
                }
                return false;
            }
        });

        showSingleSelectMode();

        mErrorHandlingContext = new QBW_CommandResultController();
        mInflater = LayoutInflater.from(mActivity);
        getMimeTypes();

        imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        resumePosition = -1;
        mDownloadFolderPath = SystemConfig.getOfflineFileDestPath(mActivity);
        // Strips one trailing slash only, for example "/a/b/" becomes "/a/b". A path of just "/"
        // becomes empty and then hits the early return below.
        if (mDownloadFolderPath.length() > 0) {
            if (mDownloadFolderPath.charAt(mDownloadFolderPath.length() - 1) == '/')
                mDownloadFolderPath = mDownloadFolderPath.substring(0, mDownloadFolderPath.length() - 1);
        }

        // An empty destination path returns before mIsOnCreateCalled is set. In that case the
        // first onResume does the initial listing instead.
        if (TextUtils.isEmpty(mDownloadFolderPath))
            return;

        QCL_File downloadFolder = new QCL_File(mActivity, mDownloadFolderPath);
        boolean downloadFolderValid = true;
        if (!downloadFolder.exists()) {
            // mkdirs() returns false if the folder appeared in the meantime. isDirectory() still
            // counts that case as usable.
            downloadFolderValid = downloadFolder.mkdirs() || downloadFolder.isDirectory();
        }
        if (downloadFolderValid == false) {
            Toast.makeText(mActivity, R.string.str_no_available_storage, Toast.LENGTH_SHORT).show();
            return;
        }

        // Resets the shared folder-path list to empty. If none is registered yet, this fragment's
        // list is registered instead.
        if (CommonResource.getCurrentFolderPathLinkedList() != null)
            CommonResource.getCurrentFolderPathLinkedList().clear();
        else
            CommonResource.setCurrentFolderPath(mLinkedCurrentFolderPath);

        initViewComponents();

        DebugLog.log("mOfflineDestFloderPath: " + mOfflineDestFloderPath);

        DebugLog.log("start refreshing list: new BackgroundOperationTask().execute(\"doListItemsInCurrentPath\")");

        mIsOnCreateCalled = true;

        // Initial load uses thread 1 and is not silent. onResume reloads with thread 0 in silent
        // mode.
        getFileListThread(CommonResource.getCurrentFolderPath(), 1, false,false);
    }

    @Override
    public void onPause() {
        super.onPause();
        DebugLog.log("onPause");
        if(mCastManager != null)
            mCastManager.removeCastListener(mCastListenerImpl);
    }

    @Override
    public void onResume() {
        super.onResume();
        DebugLog.log("onResume");
        try {
            // init() has already started a listing. The first onResume after it skips reloading
            // and clears the flag, so every later resume reloads silently.
            if (!mIsOnCreateCalled) {
                getFileListThread(CommonResource.getCurrentFolderPath(), 0, true,true);
            } else {
                mIsOnCreateCalled = false;
            }
            if(mCastManager != null) {
                // The cast listener is added here and removed in onPause, so it is only registered
                // while the fragment is resumed.
                mCastManager.setCastListener(mCastListenerImpl);
                if(!mCastManager.isApplicationConnected()){
                    // A manual cast connection is forgotten once the cast application is no longer
                    // connected.
                    mConnectCastManually = false;
                }
            }
        } catch (NullPointerException e) {
            DebugLog.log(e);
        } catch (Exception e) {
            DebugLog.log(e);
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        DebugLog.log("onDestroy");
        // The task, the offline refresh and the pending handler messages are all cleared. This
        // stops results or toasts from arriving after the fragment is gone.
        if (mBackgroundTask != null) {
            mBackgroundTask.cancel(true);
            mBackgroundTask = null;
        }
        cancelOfflineRefresh();
        if(pathExistsHandler != null)
            pathExistsHandler.removeCallbacksAndMessages(null);
        if(serverRequestFailedHandler != null)
            serverRequestFailedHandler.removeCallbacksAndMessages(null);
        if(mActionMode != null)
            mActionMode.finish();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.activity_offline_list_actions, menu);
        prepareSearchViewMenuItem(menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        if(mActivity == null )
            return ;
        boolean isLoginServer = SyncFileManager.getInstance(mActivity).isLoginServer();
        int pathLevels = mLinkedCurrentFolderPath.size();

        if (isLoginServer) {
            if (mActivity instanceof IDrawerSetInfo && ((IDrawerSetInfo)mActivity).isDrawersOpen())
                ((IDrawerSetInfo)mActivity).hideAllMenuItems(menu);
        }
        // Cast and list actions are shown when logged in to a server, or when more than one folder
        // level is open.
        boolean isPathLevelsNotZero = (isLoginServer) ? true : ((pathLevels > 1) ? true : false);
        if(isPathLevelsNotZero){
            if(mCastManager != null)
                mCastManager.addMediaRouterButton(menu, R.id.action_media_route);
        }

        final int[] ids = { R.id.action_media_route, R.id.action_view, R.id.action_edit, R.id.action_sorting };

        if(isPathLevelsNotZero){
            // View and edit need at least one listed file. Sorting below needs at least two.
            final boolean isFileListNotNull = mFileList != null && mFileCount > 0;

            for (int i = 0; i < ids.length; i++) {
                final MenuItem item = menu.findItem(ids[i]);
                if (item != null) {
                    if (ids[i] == R.id.action_sorting){
                        item.setVisible(mFileCount > 1);
                    } else if(ids[i] == R.id.action_media_route){
                        item.setVisible(true);
                    }else {
                        item.setVisible(isFileListNotNull);
                        if (ids[i] == R.id.action_view) {
                            item.setIcon(mListViewType ? R.drawable.qbu_ic_actionbar_view_module : R.drawable.qbu_ic_actionbar_view_list);
                        }
                    }
                }
            }

            // With no server, a list whose first entry is a Folder hides refresh, sorting and
            // edit.
            if(mServer == null && mFileList != null && mFileList.size() > 0){
                if(mFileList.get(0).getType().equals("Folder")){
                    MenuItem menuItem = menu.findItem(R.id.action_refresh);
                    menuItem.setVisible(false);
                    menuItem = menu.findItem(R.id.action_sorting);
                    menuItem.setVisible(false);
                    menuItem = menu.findItem(R.id.action_edit);
                    menuItem.setVisible(false);
                }
            }

            // This runs after the folder check above, so it sets the final visibility of
            // action_edit. Edit is hidden only when a server is set and the current path is empty.
            MenuItem menuItem = menu.findItem(R.id.action_edit);
            menuItem.setVisible( !(mServer != null && CommonResource.getCurrentFolderPath().isEmpty()) );

        } else {
            // At the top level with no server login, every action in ids is hidden.
            for (int i = 0; i < ids.length; i++) {
                final MenuItem item = menu.findItem(ids[i]);
                if (item != null) {
                        item.setVisible(false);
                }
            }
        }

        setSyncMenuIcon(menu);
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int resId = item.getItemId();
        switch (resId) {
            case R.id.action_refresh:
            case R.id.action_sync:
                enterRefreshEvent.onClick(null);
                break;
            case R.id.action_view:
                boolean viewModule = !mListViewType;
                viewTypeChanged(viewModule);
                break;
            case R.id.action_sorting:
                showSortingOptionMenu();
                break;
            case R.id.action_edit:
                if (mActionMode == null) {
                    View v = new View(mActivity);
                    v.setTag(R.id.action_edit);
                    // Edit enters multi-select by reusing the long-click handler at position 0. It
                    // only does this when no action mode is active.
                    mOnItemLongClickListener.onItemLongClick(0, null);
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int type = 0;
        // The context-menu position indexes mFileList directly, so the list must still match the
        // adapter when the menu is used.
        int position = ((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position;
        boolean folderType = CommonResource.isFolderType(mFileList.get(position).getType());

        // Context menu item ids map to file commands
        switch (item.getItemId()) {
            case 2:
                type = 0;
                break;
            case 3:
                type = 2;
                break;
            case 4:
                type = 8;
                break;
            case 5:
                type = 5;
                break;
            // Unknown ids return false so the selection is left to other handlers.
            default:
                return false;
        }

        doFileDetailCommand(folderType, position, type);
        return true;
    }

    private void prepareSearchViewMenuItem(Menu menu) {
        if (menu.findItem(R.id.action_search) == null)
            return;
        SearchViewExt searchViewExt = new SearchViewExt(mActivity, menu, mRootView, new SearchViewExt.ISearchViewCallback() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                if(!QCL_NetworkCheck.networkIsAvailable(getActivity())) {
                    Toast.makeText(mActivity, R.string.noNetwork, Toast.LENGTH_LONG).show();
                }else if(!CommonFunctions.validateFileName(query)){
                    QBU_MessageDialog.show(mActivity, R.string.warning, R.string.str_folder_name_is_empty );
                }else {
                    enterSearchMode(query);
                    // mServer must be non-null here. The key is stored in a preferences file named
                    // by the server's unique ID, under "offline_folder_searchkey".
                    setStoredSearchKey(query, mServer.getUniqueID());
                    doSearch(mServer.getUniqueID(), query, currentPath);
                }
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // Closing the search view reloads the current folder with thread 0 and the cache
                // enabled.
                getFileListThread(0);
                return true;
            }

            @Override
            public void onFocusChange(View v, boolean hasFocus) {

            }

            @Override
            public void OnExitSearchMode() {
                exitSearchMode();
            }

        });
        searchViewExt.initActionView();
    }

    private void doSearch(String serverUniqueID, String query, String currentFolderPath) {
        Bundle param = new Bundle();
        param.putString("BUNDLE_SERVER_UNIQUE_ID", serverUniqueID);
        param.putString("BUNDLE_SEARCH_KEY", query);
        param.putString("BUNDLE_SEARCH_FOLDER", currentFolderPath);

        // The search task is not stored in mBackgroundTask, so getFileListThread cannot cancel it.
        new BackgroundOperationTask(getCurrentFolderPath(), param, 0, true).execute("doListItemsSearch");
    }

    private void enterSearchMode(String query) {
        mSearchKey = query;
        mInSearchMode = true;
        TextView keyword = (TextView) mRootView.findViewById(R.id.SearchKeyword);
        keyword.setVisibility(View.VISIBLE);
        String text = getString(R.string.search) + " : " + mSearchKey;
        if (keyword != null)
            keyword.setText(text);

    }

    private void exitSearchMode() {
        mSearchKey = "";
        mInSearchMode = false;
        TextView keyword = (TextView) mRootView.findViewById(R.id.SearchKeyword);
        keyword.setVisibility(View.GONE);
    }

    private boolean isInSearchMode(){
        return mInSearchMode;
    }
    private String getStoredSearchKey(String preferenceName) {
        SharedPreferences sharedPref = mActivity.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
        String searchKeyword = sharedPref.getString("offline_folder_searchkey", "");
        return searchKeyword;
    }
    private void setStoredSearchKey(String searchKey, String preferenceName) {
        SharedPreferences sharedPref = mActivity.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("offline_folder_searchkey", searchKey);
        // commit() writes synchronously, so the key is saved before the search starts.
        editor.commit();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        DebugLog.log("onLowMemory");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        DebugLog.log("onSaveInstanceState");
    }

    private void initViewComponents() {
        String showPath = "";
        // Real names are concatenated without adding separators. An empty folder list is shown as
        // "/".
        for (FolderInfo folderInfo : mLinkedCurrentFolderPath) {
            showPath += folderInfo.getRealName();
        }

        if (showPath.equals(""))
            showPath = "/";

        currentPath = showPath;

        initListView();
        if (currentPath.equals("/"))
            ;
        else if (currentPath.equals("")) ;
        else
            ;

        if (mRootView != null) {
            setMultiButton();
            setEnable();
            setPath();
        }
    }

    private void getFileListThread(int thread) {
        // Uses the cached listing and is not silent. getFileListThreadWithoutCache passes useCache
        // false instead.
        getFileListThread(CommonResource.getCurrentFolderPath(), thread, true, false, false);
    }

    private void getFileListThreadWithoutCache(int thread,boolean silentMode){
        getFileListThread(CommonResource.getCurrentFolderPath(),thread,false, silentMode, false);
    }

    private void getFileListThread(String folderPath, int thread, boolean silentMode, boolean isSelectingFolder) {
        getFileListThread(folderPath, thread, false, silentMode, isSelectingFolder);
    }

    /**
     * Cancels any running listing task, and its offline refresh, before starting a new one, so
     * only one listing task is kept in mBackgroundTask. The useCache argument is not read here.
     * Thread 3 lists the team-folder root. Every other value lists the current path, and thread 0
     * also sets refreshFlag.
     */
    private void getFileListThread(String folderPath, int thread, boolean useCache, boolean silentMode, boolean isSelectingFolder) {
        if (mBackgroundTask != null) {
            mBackgroundTask.cancel(true);
            mBackgroundTask = null;
            cancelOfflineRefresh();
        }

        mBackgroundTask = new BackgroundOperationTask(folderPath, null, thread, isSelectingFolder);
        mBackgroundTask.mSilentMode = silentMode;
        if (thread == 3) {
            mBackgroundTask.execute("doListItemsInTeamFolderRoot");
        }
        else {
            if (thread == 0)
                refreshFlag = true;
            mBackgroundTask.execute("doListItemsInCurrentPath");
        }
    }

    private void setEnable() {
        if (mRootView == null)
            return;

        if (mLinkedCurrentFolderPath.size() <= 0) {
            RelativeLayout filterLayout = (RelativeLayout) mRootView.findViewById(R.id.filterLayout);
            filterLayout.setVisibility(View.GONE);
        }
        EditText searchEditEditText = (EditText) mRootView.findViewById(R.id.filter_edit);
        searchEditEditText.setCursorVisible(true);
    }

    private void setMultiButton() {
        ImageView mDelButton = (ImageView) mRootView.findViewById(R.id.multiDel);
        ImageView mCopyButton = (ImageView) mRootView.findViewById(R.id.multiCopy);
        ImageView mMoveButton = (ImageView) mRootView.findViewById(R.id.multiMove);
        ImageView mDownloadButton = (ImageView) mRootView.findViewById(R.id.multiDownload);

        final ImageView editMoreButton = (ImageView) mRootView.findViewById(R.id.imageView_EditMoreButton);
        final ImageView compressButton = (ImageView) mRootView.findViewById(R.id.imageView_Compress);
        final ImageView cancelOfflineButton = (ImageView) mRootView.findViewById(R.id.imageView_Cancel_Offline);
        final ImageView shareLinkButton = (ImageView) mRootView.findViewById(R.id.imageView_ShareLink);
        final ImageView streamingToButton = (ImageView) mRootView.findViewById(R.id.imageView_StreamingTo);

        // Each tag identifies the multi-select action of its button, and the tag values must stay
        // distinct.
        mDelButton.setTag(0);
        mCopyButton.setTag(2);
        mMoveButton.setTag(1);
        mDownloadButton.setTag(3);
        editMoreButton.setTag(4);
        compressButton.setTag(5);
        cancelOfflineButton.setTag(7);
        shareLinkButton.setTag(8);
        streamingToButton.setTag(9);

    }

    private void initListView() {
        DebugLog.log("show listview");
        if (listViewLayout != null)
            listViewLayout.setVisibility(View.VISIBLE);
        if (noticeTextViewLayout != null)
            noticeTextViewLayout.setVisibility(View.GONE);
    }
    /**
     * Looks up both layouts again, so it works even if init() did not run.
     */
    private void initNoFileNoticeView() {
        DebugLog.log("show no file notice");
        listViewLayout = (ViewGroup) mRootView.findViewById(R.id.MediaCenterListLayout);
        noticeTextViewLayout = (RelativeLayout) mRootView.findViewById(R.id.NoSuchTypeFileNoticeLayout);
        int fileNums = 0;
        if(mFileList!=null){
            fileNums = mFileList.size();
        }
        TextView noticeTextView = (TextView) mRootView.findViewById(R.id.NoSuchTypeofFileTextView);
        noticeTextView.setText(R.string.no_files_or_folders);
        if (listViewLayout != null)
            listViewLayout.setVisibility(View.GONE);
        if (noticeTextViewLayout != null)
            noticeTextViewLayout.setVisibility(View.VISIBLE);
    }

}
