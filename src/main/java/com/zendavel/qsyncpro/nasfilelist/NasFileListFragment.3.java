package com.zendavel.qsyncpro.nasfilelist;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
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
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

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
import com.zendavel.qsyncpro.operation.OperationTaskInitInfo;
import com.zendavel.qsyncpro.transferstatus.SyncFileManager;
import com.zendavel.qsyncpro.transferstatus.TransferManager;
import com.lanmetro.base.ui.widget.dialog.QBU_MessageDialog;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogManagerV2;
import com.lanmetro.base.ui.widget.folderview.QBU_FolderViewListener;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.util.QCL_FirmwareParserUtil;
import com.lanmetro.common.library.util.QCL_NetworkCheck;
import com.lanmetro.debugtools.DebugLog;

import de.greenrobot.event.EventBus;
import java.util.LinkedList;

public class NasFileListFragment extends BaseFileListFragment implements MultiSelectAdapter.OnFileInfoClickListener, MultiSelectAdapter.OnFileItemClickListener
{
    private boolean FilterList;
    public static int showStart = 0;
    public static int showCount = 500;
    public static int cacheCount = 0;
    public static int resumePosition = -1;

    InputMethodManager imm;

    private TextView mNumberofFiles = null;
    private ViewGroup listViewLayout = null;
    private RelativeLayout noticeTextViewLayout = null;

    private LinkedList<FolderInfo> mLinkedCurrentFolderPath = new LinkedList<FolderInfo>();
    private LinkedList<String> mQgetDownloadFolderPath = new LinkedList<String>();

    private ChromeCastManager mCastManager = null;

    private String currentPath = "";
    private String filter_key = "";

    private TransferManager mTransferManager = null;

    private volatile boolean mConfirmAddServer = false;

    public BackgroundOperationTask mBackgroundTask = null;
    private boolean mNeedRefresh = false;
    private Intent mIntent = null;

    private boolean mDoRootList = true;
    private String mRootPath = null;

    private SwipeRefreshLayout mRefreshListLayout = null;
    private boolean mInit = false;
    private int mFileCount = 0;
    private ActionMode mActionMode = null;

    protected boolean mConnectCastManually;
    protected MediaCastListenerImpl mCastListenerImpl;
    private OperationTaskInitInfo mTaskInitInfo;
    private Handler mLoadingHandler;

    private SwipeRefreshLayout.OnRefreshListener mOnRefreshListListener;
    private View.OnCreateContextMenuListener onCreateContextMenuListener;
    private View.OnClickListener filterEvent;
    private View.OnClickListener searchCancelEvent;
    private View.OnClickListener moreEvent;
    private QBU_FolderViewListener.OnItemLongClickListener mOnItemLongClickListener;
    AdapterView.OnItemClickListener onUpdateItemCheckedStatusEvent;
    AdapterView.OnItemClickListener singleEvent;

    public Handler noNetworkHandler;
    public Handler serverRequestFailedHandler;
    public Handler pathExistsHandler;
    public Handler mQuotaLimitExceededHandler;
    public Handler showDMClistHandler;


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();
        mIntent = arguments == null ? null : (Intent) arguments.getParcelable("Intent");
        mDoRootList = arguments.getBoolean("DoRootList");

        mActivity = getActivity();
        if( mActivity instanceof IServer ) {
            mServer = ((IServer) mActivity).getServer();
        }
        loadViewType();
        mCastManager = QsyncApplication.getCastManager(mActivity);
        mAudioPlayerManager = MediaPlayerManager.initialize(mActivity,((IServer)mActivity).getServer(),null,"audio");
        mVideoPlayerManager = MediaPlayerManager.initialize(mActivity,((IServer)mActivity).getServer(),null,"video");
        mPhotoPlayerManager = MediaPlayerManager.initialize(mActivity,((IServer)mActivity).getServer(),null,"photo");

        this.setHasOptionsMenu(true);

        checkInitialPage();

        if( EventBus.getDefault() == null ) {
            EventBus.getDefault().register(this);
        }

        mTransferManager = TransferManager.initialize(mActivity, mServer);

        mTaskInitInfo = new OperationTaskInitInfo(mActivity, mServer);

        mLoadingHandler = QBU_DialogManagerV2.getWaitingDialogHandler(mActivity, mActivity.getResources().getString(R.string.loading), false, new LoadingHandlerKeyBackListener());
    }

    @Override
    public String getActionBarTitleString()
    {
        return getString(R.string.my_nas);
    }

    @Override
    protected boolean init(ViewGroup rootView) {
        mRootView = rootView;
        mRefreshListLayout = (SwipeRefreshLayout) mRootView.findViewById(R.id.refresh_swipe_refresh_layout);
        mRefreshListLayout.setOnRefreshListener(mOnRefreshListListener);
        return true;
    }

    @Override
    protected void deinit() {
        SyncFileManager.getInstance(mActivity).setOnNasFileListItemListener(getFragmentUniqueID(), null);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (!mInit)
        {
            init();
        }
    }

    private void init()
    {
        mInit = true;
        /*
         * Initialize UI Components
         */
        mListView = (ListView) mRootView.findViewById(R.id.MediaCenterListView);
        mListView.setVisibility(View.GONE);
        mGridView = (GridView) mRootView.findViewById(R.id.MediaCenterGridView);
        initFolderView(mRootView);
        if (mFileListView != null) {
            setDetailInfoType(3);
            setOnItemClickCallbackListener(singleEvent);
            setOnItemLongClickCallbackListener(mOnItemLongClickListener);
            setOnItemClickInMultipleModeCallbackListener(onUpdateItemCheckedStatusEvent);
            setOnDataEndReachedCallbackListener(moreEvent);
            mFileListView.setOnCreateContextMenuListener(onCreateContextMenuListener);
        }
        displayFilesByViewType();


        mNumberofFiles = (TextView)mRootView.findViewById(R.id.FileNumbers);

        listViewLayout = (ViewGroup)mRootView.findViewById(R.id.MediaCenterListLayout);
        noticeTextViewLayout = (RelativeLayout)mRootView.findViewById(R.id.NoSuchTypeFileNoticeLayout);
        Button btn = (Button) mRootView.findViewById(R.id.filter_button);
        btn.setOnClickListener(filterEvent);
        btn = (Button) mRootView.findViewById(R.id.button_SearchCancel);
        btn.setOnClickListener(searchCancelEvent);

        EditText filterEdit = (EditText) mRootView.findViewById(R.id.filter_edit);
        filterEdit.setOnKeyListener(new android.view.View.OnKeyListener()
        {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event)
            {
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER))
                {
                    if( QCL_NetworkCheck.networkIsAvailable(getActivity()) == false ){
                        noNetworkHandler.removeMessages(0);
                        noNetworkHandler.sendEmptyMessageDelayed(0, 1000);
                        return false;
                    }
                    if (imm.isActive())
                    {
                        imm.showSoftInput(((EditText) mRootView.findViewById(R.id.filter_edit)), InputMethodManager.SHOW_IMPLICIT);
                    }

                    filter_key = ((EditText) mRootView.findViewById(R.id.filter_edit)).getText().toString();
                    if (!CommonFunctions.validateFileName(filter_key))
                    {
                        QBU_MessageDialog.show(mActivity, R.string.warning, R.string.str_folder_name_is_empty);
                        return false;
                    }
                    FilterList = true;
                    getFileListThread(0);
                    return true;
                }
                else
                {
                    return false;
                }
            }
        });
        showSingleSelectMode();

        if (mCommandResultController == null)
        {
            mCommandResultController = new QBW_CommandResultController();
        }
        getMimeTypes();

        imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);

        // initial list
        boolean addServer = false;
        resumePosition = -1;
        Intent intent = mIntent;
        String action = intent.getAction();
        if ((action != null) && (action.compareTo("com.zendavel.common.intent.action.BROWSE_FOLDER") == 0))
        {
            Bundle bundle = intent.getExtras();
            if (bundle != null)
            {
                String serverId = bundle.getString("server_id");
                String serverName = bundle.getString("server_name");
                String hostName = bundle.getString("server_host");
                String serverPort = bundle.getString("server_port");
                String userName = bundle.getString("username");
                String password = bundle.getString("password");
                String SslStatus = bundle.getString("use_ssl");
                String path = bundle.getString("nas_folder_path");

                QCL_Server qclServer = new QCL_Server();
                qclServer.setID(serverId);
                qclServer.setUniqueID(serverId);
                qclServer.setName(serverName);
                qclServer.setHost(hostName);
                qclServer.setPort(serverPort);
                qclServer.setUsername(userName);
                qclServer.setPassword(password);
                qclServer.setSSL(SslStatus);

                if (path != null && path.length() > 0)
                {
                    // set Intent Server
                    ((IDrawerSetInfo) mActivity).setServer(qclServer);

                    // Set Intent Path
                    mQgetDownloadFolderPath.clear();
                    String[] line01 = path.split("/");
                    String temp ="";
                    for(int i=0; i<line01.length; i++) {
                        if(line01[i].length() > 0) {
                            temp = "/";
                            temp += line01[i];
                            mQgetDownloadFolderPath.add(temp);
                        }
                    }
                    mConfirmAddServer = true;
                }
                mDoRootList = false;
                addServer = true;
            }
        }

        CommonResource.setCurrentFolderPath(mLinkedCurrentFolderPath);
        initViewComponents();
        if (addServer == false)
        {
            if (mDoRootList)
            {
                getFileListThread(1);
            }
            else
            {
                getFileListThread(0);
            }
        }else {
            mRootPath = null;
            mDoRootList = true;
            mLinkedCurrentFolderPath.clear();
            CommonResource.setCurrentFolderPath(mLinkedCurrentFolderPath);
            getFileListThreadWithoutCache(1, false);
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();

        DebugLog.log("onPause");

        stopLoadingThumbnail();
        unregisterEjectBroadcastEvent();

        if (mCastManager != null)
        {
            mCastManager.removeCastListener(mCastListenerImpl);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        DebugLog.log("onResume");

        try
        {
            SyncFileManager.getInstance(mActivity).setOnNasFileListItemListener(getFragmentUniqueID(), mIOnListItemListener);

            if (mFileList != null && mFileList.size() > 0) {
                CommonResource.setFileList(mFileList);
            }

            if( mCastManager != null ) {
                mCastManager.setCastListener(mCastListenerImpl);
                if( !mCastManager.isApplicationConnected() ) {
                    mConnectCastManually = false;
                }
            }
            if( QCL_NetworkCheck.networkIsAvailable(getActivity()) == false ){
                noNetworkHandler.removeMessages(0);
                noNetworkHandler.sendEmptyMessageDelayed(0, 1000);
                return;
            }
            if( mNeedRefresh ) {
                showStart = 0;
                showCount = 500;
                cacheCount = 0;
                resumePosition = -1;
                String currentPath = CommonResource.getCurrentFolderPath();
                // 0: normal folder, 3: team folder root, 4: inside a team folder
                int folderType = 0;
                if( TeamFolderManager.isTeamFolderRoot(currentPath) ) {
                    folderType = 3;
                }
                else if( TeamFolderManager.isTeamFolderSub(currentPath) ){
                    folderType = 4;
                }
                getFileListThreadWithoutCache(folderType, true);
                mNeedRefresh = false;
            }
            UploadDocumentTypeFile.getInstance().handleUploadDocumentTypeFile(mActivity, ((IServer)mActivity).getServer());

        }catch (NullPointerException e){
            DebugLog.log(e);
            CommonFunctions.backToLogin(mActivity, ((IServer)mActivity).getServer());
        }catch (Exception e){
            DebugLog.log(e);
        }
        registerEjectBroadcastEvent();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        DebugLog.log("onDestroy");

        if( mBackgroundTask != null ){
            mBackgroundTask.cancel(true);
            mBackgroundTask = null;
        }
        cancelOfflineRefresh();

        if( serverRequestFailedHandler != null ){
            serverRequestFailedHandler.removeCallbacksAndMessages(null);
        }

        if( noNetworkHandler != null ){
            noNetworkHandler.removeCallbacksAndMessages(null);
        }

        if( pathExistsHandler != null ){
            pathExistsHandler.removeCallbacksAndMessages(null);
        }

        if( mQuotaLimitExceededHandler != null ){
            mQuotaLimitExceededHandler.removeCallbacksAndMessages(null);
        }

        if( showDMClistHandler != null ){
            showDMClistHandler.removeCallbacksAndMessages(null);
        }

        if( mActionMode != null ) {
            mActionMode.finish();
        }
    }

    @Override
    public void doCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.activity_nas_file_list_actions, menu);
        prepareSearchViewMenuItem(menu);
        super.doCreateOptionsMenu(menu, inflater);
    }

    @Override
    protected void onListNotifyChanged(boolean isNotify) {
        if( QCL_NetworkCheck.networkIsAvailable(mActivity) == false ){
            noNetworkHandler.removeMessages(0);
            noNetworkHandler.sendEmptyMessageDelayed(0, 1000);
            return;
        }
        getFileListThread(CommonResource.getCurrentFolderPath(), 0, false, false, isNotify);
    }
    @Override
    protected void onListNotifyDataSetChanged() {
        if (mListView != null) {
            mFileListView.notifyDataSetChanged();
        }
    }

    @Override
    public void doPrepareOptionsMenu(Menu menu) {
        if(mActivity == null){
            return;
        }
        if (((IDrawerSetInfo) mActivity).isDrawersOpen()) {
            ((IDrawerSetInfo) mActivity).hideAllMenuItems(menu);
        } else if (mActionMode == null) {
            if (currentPath != null && currentPath.length() > 0 && !currentPath.equals("/")) {
                int[] toggleViewMenuItems = { R.id.action_media_route,  R.id.action_search,
                        R.id.action_view, R.id.action_edit, R.id.action_add_folder,
                        R.id.action_sorting,
                        R.id.action_advance_search,R.id.action_resync};
                int length = toggleViewMenuItems.length;

                boolean isFileListAvailable = mFileList != null && mFileCount > 0;
                SharedPreferences sharedPreferences = mActivity.getSharedPreferences("qsync_preferences", 0);
                boolean syncTaskCreated = sharedPreferences.getBoolean("folder_sync_is_enabled", false);
                boolean isInitScanDone = sharedPreferences.getBoolean("folder_sync_init_scan_ok", false);

                for (int i = 0; i < length; i++) {
                    MenuItem item = menu.findItem(toggleViewMenuItems[i]);
                    if (item != null) {
                        if (toggleViewMenuItems[i] == R.id.action_sorting) {
                            item.setVisible(mFileCount > 1);
                        }
                        else if (toggleViewMenuItems[i] == R.id.action_advance_search) {
                            if (null != session &&
                                    (!QCL_FirmwareParserUtil.validNASFWversion("4.0.0", session.getFirmwareVersion())
                                    || session.isToGoBox())) {
                                item.setVisible(false);
                            }
                        }
                        else if(toggleViewMenuItems[i] == R.id.action_resync){
                            item.setVisible(false);
                        }
                        else if(toggleViewMenuItems[i] == R.id.action_add_folder){
                            item.setVisible(true);
                        }
                        else {
                            item.setVisible(isFileListAvailable);
                            if (toggleViewMenuItems[i] == R.id.action_view) {
                                int resID = mListViewType ? R.drawable.qbu_ic_actionbar_view_module : R.drawable.qbu_ic_actionbar_view_list;
                                item.setIcon(resID);
                            }
                        }
                    }
                }

                FolderInfo currentFolderInfo = CommonResource.getCurrentFolderInfo();
                String folderType = null;
                if(currentFolderInfo != null){
                    folderType = currentFolderInfo.getFolderType();
                }
                if(CommonResource.FOLDER_TYPE_QSYNC_TEAM.equals(folderType)){
                    menu.findItem(R.id.action_sorting).setVisible(false);
                    menu.findItem(R.id.action_add_folder).setVisible(false);
                    menu.findItem(R.id.action_edit).setVisible(false);
                    menu.findItem(R.id.action_search).setVisible(false);
                    menu.findItem(R.id.action_advance_search).setVisible(false);
                    menu.findItem(R.id.action_media_route).setVisible(false);
                }
            } else {
                ((IDrawerSetInfo) mActivity).hideAllMenuItems(menu);
                int[] viewMenuItems = { R.id.action_sync, R.id.action_view, R.id.action_sync_again};
                boolean isCurrentListAvailable = mFileList != null && mFileCount > 0;
                for (int i = 0; i < viewMenuItems.length; i++) {
                    MenuItem item = menu.findItem(viewMenuItems[i]);
                    if (item != null) {
                        item.setVisible(isCurrentListAvailable);
                        if (viewMenuItems[i] == R.id.action_view) {
                            int resID = mListViewType ? R.drawable.qbu_ic_actionbar_view_module : R.drawable.qbu_ic_actionbar_view_list;
                            item.setIcon(resID);
                        }
                    }
                }
                menu.findItem(R.id.action_refresh).setVisible(true);

                if (mMultiZoneManager.isCanShowDeviceOutputMenu()) {
                    if (menu.findItem(R.id.action_select_output_device) != null) {
                        menu.findItem(R.id.action_select_output_device).setVisible(false);
                    }
                }else if (menu.findItem(R.id.action_select_output_device) != null) {
                    menu.findItem(R.id.action_select_output_device).setVisible(false);
                }
            }
        }
        int menuIds[] ={R.id.action_airplay, R.id.action_dlna};
        for(int i =0 ; i < menuIds.length ; ++i)
        {
            MenuItem menuItem = menu.findItem(menuIds[i]);
            if(menuItem != null)
            {
                menuItem.setVisible(false);
            }
        }
        setSyncMenuIcon(menu);
        super.doPrepareOptionsMenu(menu);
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

    private class LoadingHandlerKeyBackListener implements DialogInterface.OnKeyListener {

        // Key events are never consumed here.
        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            return false;
        }
    }
}
