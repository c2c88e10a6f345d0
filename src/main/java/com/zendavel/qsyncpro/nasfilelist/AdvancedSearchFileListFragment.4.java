package com.zendavel.qsyncpro.nasfilelist;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.view.ActionMode;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.zendavel.chromecast.ChromeCastManager;
import com.zendavel.chromecast.MediaCastListenerImpl;
import com.zendavel.qsyncpro.Interface.IDrawerSetInfo;
import com.zendavel.qsyncpro.Interface.IServer;
import com.zendavel.qsyncpro.QsyncApplication;
import com.zendavel.qsyncpro.R;
import com.zendavel.qsyncpro.common.CommonFunctions;
import com.zendavel.qsyncpro.common.CommonResource;
import com.zendavel.qsyncpro.common.component.FolderInfo;
import com.zendavel.qsyncpro.common.uicomponent.MultiSelectAdapter;
import com.zendavel.qsyncpro.mediaplayer.MediaPlayerManager;
import com.zendavel.qsyncpro.teamfolder.ModifyShareMemberSettingActivity;
import com.zendavel.qsyncpro.teamfolder.ShareToUserSettingActivity;
import com.zendavel.qsyncpro.teamfolder.TeamFolderOperationTaskCallback;
import com.zendavel.qsyncpro.teamfolder.TeamFolderOperationTaskResult;
import com.zendavel.qsyncpro.transferstatus.SyncFileManager;
import com.lanmetro.base.ui.widget.dialog.QBU_MessageDialog;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogManagerV2;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.common.library.util.QCL_HelperUtil;
import com.lanmetro.debugtools.DebugLog;
import com.lanmetro.debugtools.DebugToast;
import java.util.Hashtable;
import java.util.LinkedList;

public class AdvancedSearchFileListFragment extends BaseFileListFragment implements MultiSelectAdapter.OnFileInfoClickListener, MultiSelectAdapter.OnFileItemClickListener {

    private TextView mNumberofFiles = null;
    private ViewGroup listViewLayout = null;
    private RelativeLayout noticeTextViewLayout = null;
    private SwipeRefreshLayout mRefreshListLayout = null;
    private LinkedList<FolderInfo> mLinkedCurrentFolderPath = new LinkedList<FolderInfo>();
    private Handler mLoadingHandler = null;
    private String filter_key = "";
    private static boolean FilterList;
    private enum PickMode {
        MODE_SINGLE_PICK,
        MODE_MULTI_PICK
    }
    private PickMode currentPickMode = PickMode.MODE_SINGLE_PICK;
    private InputMethodManager imm;
    private QBW_CommandResultController mCommandResultController = null;
    private boolean mIsOnCreateCalled = false;
    private boolean mInit = false;
    private int mFileCount = 0;
    private ActionMode mActionMode = null;
    private int mSelectCount = 0;
    private String mSearchFolderPath = null;
    public static int resumePosition = -1;

    private ChromeCastManager mCastManager = null;
    protected boolean mConnectCastManually = false;
    protected MediaCastListenerImpl mCastListenerImpl = new BaseChromecastListener();
    private String mDefaultBrowseFolder = null;
    private LinkedList<FolderInfo> mRestoreCurrentFolderPathLinkedList = null;
    private boolean mFirstClickInActionMode = false;
    private boolean mMultiSelectFromMenu = false;
    private LayoutInflater mInflater;

    private final int REQUEST_STREAMING_VIDEO_PLAYER;
    private final int REQUEST_STREAMING_EXTERNAL_PLAYER;
    private final int REQUEST_DOWNLOAD_FILE_VIDEO_PLAYER;
    private final int REQUEST_VIDEO_TRANSCODE_SETTINGS;

    /**
     * Request codes are fixed per instance as 0 to 3, one for each player or settings screen
     * started for a result.
     */
    public AdvancedSearchFileListFragment() {
        REQUEST_STREAMING_VIDEO_PLAYER = 0;
        REQUEST_STREAMING_EXTERNAL_PLAYER = 1;
        REQUEST_DOWNLOAD_FILE_VIDEO_PLAYER = 2;
        REQUEST_VIDEO_TRANSCODE_SETTINGS = 3;
    }

    /**
     * Returns false so key presses, including Back, are not consumed and the waiting dialog keeps
     * its default key handling.
     */
    private class LoadingHandlerKeyBackListener implements DialogInterface.OnKeyListener{
        @Override
        public boolean onKey(DialogInterface dialog, int keyCode,
                             KeyEvent event) {
            return false;
        }

    }

    /**
     * Any message shows the file-exists toast, whatever its contents. Pending messages are removed
     * in onDestroy.
     */
    public Handler pathExistsHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Toast.makeText(mActivity, getString(R.string.str_file_exists), Toast.LENGTH_LONG).show();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
        mActivity = getActivity();
        if (mActivity instanceof IServer) {
            mServer = ((IServer)mActivity).getServer();
        }
        mCastManager = QsyncApplication.getCastManager(mActivity);

        mPhotoPlayerManager = MediaPlayerManager.initialize(mActivity,((IServer)mActivity).getServer(),null, "photo");
        mAudioPlayerManager = MediaPlayerManager.initialize(mActivity,((IServer)mActivity).getServer(),null, "audio");
        mVideoPlayerManager = MediaPlayerManager.initialize(mActivity,((IServer)mActivity).getServer(),null, "video");

        loadViewType();

        // This handler receives 1 before a team folder operation starts, and 2 once it completes
        // or is cancelled.
        mLoadingHandler = QBU_DialogManagerV2.getWaitingDialogHandler(
                mActivity,mActivity.getResources().getString(R.string.loading),
                false, new LoadingHandlerKeyBackListener());

    }
    @Override
    public String getActionBarTitleString() {
        return getString(R.string.search_result);
    }

    /**
     * Clears only the filter text. No new listing is started.
     */
    private View.OnClickListener searchCancelEvent = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            ((EditText)mRootView.findViewById(R.id.filter_edit)).setText("");
        }
    };

    @Override
    protected boolean init(ViewGroup rootView){
        mRootView = rootView;
        // The listener is keyed by this fragment's unique ID. deinit clears the same key, so the
        // manager keeps no reference after teardown.
        SyncFileManager.getInstance(mActivity).setOnNasFileListItemListener(getFragmentUniqueID(), mIOnListItemListener);
        // attach swipe refresh layout
        mRefreshListLayout = (SwipeRefreshLayout)mRootView.findViewById(R.id.refresh_swipe_refresh_layout);
        // Pull-to-refresh needs the root view, so it is wired here rather than in onCreate.
        mRefreshListLayout.setOnRefreshListener(mOnRefreshListListener);
        return true;
    }

    @Override
    protected void deinit(){
        SyncFileManager.getInstance(mActivity).setOnNasFileListItemListener(getFragmentUniqueID(), null);
    }

    private View.OnClickListener pickModeFromMultiSelectEvent = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            pickModeClickProcess(true, false);
        }
    };

    private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.cab_local_file_list_actions, menu);
            mFirstClickInActionMode = true;
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            final int menuItemIDList[] = {R.id.action_select_all, R.id.action_delete, R.id.action_offline, R.id.action_cancel_offline};
            Hashtable<Integer, Byte> itemAsOfflinePosition = getItemAsOfflinePosition();
            isContainsItemNotSelected();
            // Items are matched by position, not by their own ID. The first four entries of
            // cab_local_file_list_actions must stay in the order of menuItemIDList.
            for (int i = 0; i < 4; i++) {
                MenuItem menuItem = menu.getItem(i);
                // Select all stays visible even with nothing selected. Every other action shows
                // only while at least one item is selected.
                if (menuItemIDList[i] != R.id.action_select_all) {
                    menuItem.setVisible(mSelectCount > 0);
                }
                if (menuItemIDList[i] == R.id.action_cancel_offline && itemAsOfflinePosition != null) {
                    // enabled only when a selected item is already marked offline
                    menuItem.setEnabled(itemAsOfflinePosition.contains((byte) 1) || itemAsOfflinePosition.contains((byte) 2));
                }
            }
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // Each action is forwarded to the shared multi-select handler with the view of the
            // matching ID, so that handler can pick the action. Select all passes null.
            switch (item.getItemId()) {
                case R.id.action_cancel_offline:
                    multiEvent.onClick(mRootView.findViewById(R.id.imageView_Cancel_Offline));
                    break;
                case R.id.action_delete:
                    multiEvent.onClick(mRootView.findViewById(R.id.multiDel));
                    break;
                case R.id.action_offline:
                    multiEvent.onClick(mRootView.findViewById(R.id.imageView_Offline));
                    break;
                case R.id.action_select_all:
                    multi_allEvent.onClick(null);
                    break;
                default:
                    return false;
            }
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // A callback from an action mode that has already been replaced must not reset the
            // current selection or clear mActionMode.
            if (mActionMode != mode) {
                return;
            }
            mFirstClickInActionMode = false;
            mMultiSelectFromMenu = false;
            // The count comes from the list adapter alone, and both the list and grid views and
            // adapters are cleared for that many positions.
            int count = mFileListAdapter == null ? 0 : mFileListAdapter.getCount();
            for (int i = 0; i < count; i++) {
                mListView.setItemChecked(i, false);
                mGridView.setItemChecked(i, false);
                mFileListAdapter.isSelected.put(i, false);
                mFileGridAdapter.isSelected.put(i, false);
            }
            mFileListView.setActionMode(false);
            // Leaving the action mode while in multi pick also returns the screen to single pick.
            if (currentPickMode == PickMode.MODE_MULTI_PICK) {
                pickModeFromMultiSelectEvent.onClick(null);
            }
            mActionMode = null;
        }
    };

    @Override
    public void onStart() {
        super.onStart();
        // Runs only once per instance, and only after init(ViewGroup) has stored mRootView.
        if (!mInit) {
            init();
        }
    }

    private void init() {
        mInit = true;
        mListView = (ListView) mRootView.findViewById(R.id.MediaCenterListView);
        mListView.setVisibility(View.GONE);

        mGridView = (GridView) mRootView.findViewById(R.id.MediaCenterGridView);

        initFolderView(mRootView);

        if (mFileListView != null) {
            setDetailInfoType(3);
            setOnItemClickCallbackListener(singleEvent);
            setOnItemLongClickCallbackListener(mOnItemLongClickListener);
            setOnItemClickInMultipleModeCallbackListener(onUpdateItemCheckedStatusEvent);
            mFileListView.setOnCreateContextMenuListener(onCreateContextMenuListener);
        }
        if (mGridViewNumColumns > 0) {
            mGridView.setNumColumns(mGridViewNumColumns);
        }
        displayFilesByViewType();

        mNumberofFiles = (TextView) mRootView.findViewById(R.id.FileNumbers);

        mListView.setFooterDividersEnabled(true);
        listViewLayout = (ViewGroup) mRootView.findViewById(R.id.MediaCenterListLayout);
        noticeTextViewLayout = (RelativeLayout)mRootView.findViewById(R.id.NoSuchTypeFileNoticeLayout);

        ((Button)mRootView.findViewById(R.id.filter_button)).setOnClickListener(filterEvent);
        ((Button)mRootView.findViewById(R.id.button_SearchCancel)).setOnClickListener(searchCancelEvent);
        ((EditText)mRootView.findViewById(R.id.filter_edit)).setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key-down of Enter starts a search. The key-up and all other keys return
                // false so the EditText handles them.
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {

                    if (imm.isActive()) {
                        imm.showSoftInput((EditText)mRootView.findViewById(R.id.filter_edit), InputMethodManager.SHOW_IMPLICIT);
                    }

                    filter_key = ((EditText)mRootView.findViewById(R.id.filter_edit)).getText().toString();

                    // An invalid filter shows a warning and returns false, so nothing is listed
                    // and the Enter key is not consumed.
                    if (CommonFunctions.validateFileName(filter_key) == false){
                        QBU_MessageDialog.show(mActivity,R.string.warning,R.string.str_folder_name_is_empty);
                        return false;
                    }

                    // Static, so the value is shared by every instance of this fragment.
                    FilterList= true;
                    String currentFolderPath = CommonResource.getCurrentSearchFolderPath();
                    BackgroundOperationTask backgroundTask = new BackgroundOperationTask(currentFolderPath, null);
                    backgroundTask.execute("doListItemsInCurrentPath");
                    return true;
                }
                return false;
            }
        });

        //Initial the pick mode to single select.
        showSingleSelectMode();

        mCommandResultController = new QBW_CommandResultController();
        mInflater = LayoutInflater.from(mActivity);
        getMimeTypes();

        imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);

        // Static, so every new instance resets the shared value to -1.
        resumePosition = -1;

        mSearchFolderPath = CommonResource.getAdvancedSearchLocation();

        // Drops one trailing slash, so "/Public/" becomes "/Public" and "/Public/a" passes the
        // startsWith check below. The length check keeps charAt from running on an empty path.
        if (mSearchFolderPath.length() > 0 && mSearchFolderPath.charAt(mSearchFolderPath.length() - 1) == '/'){
            mSearchFolderPath = mSearchFolderPath.substring(0, mSearchFolderPath.length() - 1);
        }

        if (mDefaultBrowseFolder != null &&
                mDefaultBrowseFolder.startsWith(mSearchFolderPath)) {
            mLinkedCurrentFolderPath.add(new FolderInfo(mDefaultBrowseFolder));
            mRestoreCurrentFolderPathLinkedList = CommonResource.getCurrentSearchFolderPathLinkedList();
        } else {
            // Each entry is rebuilt as a new FolderInfo, so the search path list does not share
            // entry objects with the browse path list.
            for (FolderInfo folderInfo : CommonResource.getCurrentFolderPathLinkedList()) {
                mLinkedCurrentFolderPath.add(new FolderInfo(folderInfo.getRealName(), folderInfo.getDisplayName(), folderInfo.getFolderType()));
            }
        }
        // Must run before the listing task below reads getCurrentSearchFolderPath.
        CommonResource.setCurrentSearchFolderPath(mLinkedCurrentFolderPath);
        initViewComponents();

        DebugLog.log("CommonResource.getCurrentFolderPath(): " + CommonResource.getCurrentFolderPath());
        DebugLog.log("start refreshing list: new BackgroundOperationTask().execute(\"doListItemsInCurrentPath\")");
        // Set after the initial listing starts, so that the onResume that always follows onStart
        // skips a second listing and only clears the flag. Later resumes list again silently.
        mIsOnCreateCalled = true;
        BackgroundOperationTask backgroundTask = new BackgroundOperationTask(CommonResource.getCurrentSearchFolderPath(), null);
        backgroundTask.execute("doListItemsInCurrentPath");
    }

    @Override
    public void onPause() {
        super.onPause();
        DebugLog.log("onPause");

        // The cast listener is added in onResume and removed here, so it is only attached while
        // the fragment is resumed.
        if (mCastManager != null)
            mCastManager.removeCastListener(mCastListenerImpl);
    }

    @Override
    public void onResume() {
        super.onResume();
        DebugLog.log("onResume");

        // Any exception while resuming is logged and swallowed, so a resume never ends in a crash.
        try {
            if (!mIsOnCreateCalled) {
                BackgroundOperationTask task = new BackgroundOperationTask(CommonResource.getCurrentSearchFolderPath(), null);
                task.mSilentMode = true;
                task.execute("doListItemsInCurrentPath");
            } else {
                mIsOnCreateCalled = false;
            }

            if (mCastManager != null) {
                mCastManager.setCastListener(mCastListenerImpl);
                // Without a connected cast application, a manual connection is no longer
                // considered in effect.
                if (!mCastManager.isApplicationConnected())
                    mConnectCastManually = false;
            }
        } catch (NullPointerException e) {
            DebugLog.log(e);
        } catch (Exception e3) {
            DebugLog.log(e3);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        DebugLog.log("onDestroy");
        // Drops every pending message, so no toast is posted after the fragment is destroyed.
        if (this.pathExistsHandler != null) {
            this.pathExistsHandler.removeCallbacksAndMessages(null);
        }
        if (this.serverRequestFailedHandler != null) {
            this.serverRequestFailedHandler.removeCallbacksAndMessages(null);
        }
        // Leaving this fragment ends advanced search mode for CommonResource.
        CommonResource.setInAdvancedSearchMode(false);
        // Finishing the action mode runs onDestroyActionMode, which clears the selection state.
        if (mActionMode != null)
            mActionMode.finish();
    }

    @Override
    public void doCreateOptionsMenu(Menu optionsMenu, MenuInflater inflater) {
        inflater.inflate(R.menu.activity_advanced_search_file_list_actions, optionsMenu);
        super.doCreateOptionsMenu(optionsMenu, inflater);
    }

    @Override
    public void doPrepareOptionsMenu(Menu optionsMenu) {
        if (mCastManager != null)
            mCastManager.addMediaRouterButton(optionsMenu, R.id.action_media_route);

        // Without an activity this returns before super.doPrepareOptionsMenu, so the base class
        // does not prepare the menu.
        if (mActivity == null) {
            return;
        }
        // With a drawer open every item is hidden. While an action mode is active the options menu
        // is left as it is.
        if (((IDrawerSetInfo)mActivity).isDrawersOpen()) {
            ((IDrawerSetInfo)mActivity).hideAllMenuItems(optionsMenu);
        } else if(mActionMode ==null) {
            boolean  hasItems = false;
            final int menuItemIDList[] = {R.id.action_media_route, R.id.action_view, R.id.action_edit, R.id.action_sorting, R.id.action_select_output_device};

            // Items count only when the list exists and holds at least one file. Sorting needs
            // more than one file, and the output device item is always hidden.
            if(null != mFileList &&  mFileCount > 0){
                hasItems = true;
            }
            for(int i = 0 ; i< menuItemIDList.length ; i++){
                MenuItem menuItem = optionsMenu.findItem(menuItemIDList[i]);
                if(menuItem!=null) {
                    if (menuItemIDList[i] == R.id.action_sorting) {
                        menuItem.setVisible(mFileCount > 1);
                    } else if (menuItemIDList[i] == R.id.action_media_route) {
                        menuItem.setVisible(isCanShowChromecastIcon());
                    } else if (menuItemIDList[i] == R.id.action_select_output_device) {
                        menuItem.setVisible(false);
                    }else {
                        menuItem.setVisible(hasItems);
                        if (menuItemIDList[i] == R.id.action_view){
                            int icon;
                            // The icon shows the view type the user would switch to, not the
                            // current one.
                            if (mListViewType) {
                                icon = R.drawable.qbu_ic_actionbar_view_module;
                            } else {
                                icon = R.drawable.qbu_ic_actionbar_view_list;
                            }
                            menuItem.setIcon(icon);
                        }
                    }
                }
            }
        }

        super.doPrepareOptionsMenu(optionsMenu);
    }

    private TeamFolderOperationTaskCallback mOperationTaskCallback = new TeamFolderOperationTaskCallback(){

        @Override
        public void onPreparing() {
            mLoadingHandler.sendEmptyMessage(1);
        }
        @Override
        public void onCompleted(TeamFolderOperationTaskResult result) {
            // Sent first, so the waiting dialog closes for every result, including ones that lead
            // to no further action.
            mLoadingHandler.sendEmptyMessage(2);

            String newSharePath = result.getTeamFolderInfo().getFolderPath();
            if (result.getActionResult() == 0) {
                String sharedID = result.getTeamFolderInfo().getShareFolderInfo().getShare_id();
                DebugToast.show(mActivity, "(debug) shareId:"+sharedID, Toast.LENGTH_LONG);
                // invitation
                if (sharedID == null || sharedID.equals("") || sharedID.equals("---")) {
                    Intent intent = new Intent();
                    Bundle bundle = new Bundle();
                    bundle.putString("share_folder_path", newSharePath);
                    intent.putExtras(bundle);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.setClass(mActivity, ShareToUserSettingActivity.class);
                    intent.putExtra("server", mServer);
                    startActivity(intent);
                }
                // modify invitation
                else {
                    if (result.getTeamFolderInfo().getShareFolderInfo().getQbox_type() == 4) {
                        Intent intent = new Intent();
                        Bundle bundle = new Bundle();
                        bundle.putString("share_folder_path", newSharePath);
                        bundle.putString("share_id", sharedID);
                        intent.putExtras(bundle);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.setClass(mActivity, ModifyShareMemberSettingActivity.class);
                        intent.putExtra("server", mServer);
                        startActivity(intent);
                    }
                }
            }
            else if (result.getActionResult() == -17){
                String msg = mActivity.getString(R.string.share_folder_not_existed,newSharePath);
                QCL_HelperUtil.toastMessage(mActivity,msg,Toast.LENGTH_SHORT);
            }
        }
        @Override
        public void onCancelled() {
            mLoadingHandler.sendEmptyMessage(2);
        }

    };
}
