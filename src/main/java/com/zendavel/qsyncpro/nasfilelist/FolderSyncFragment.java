/*
 * Shows the device-side folders of a folder-sync pairing as a list or grid. The user can open,
 * cast, rename, move, delete, import and create files there, and local changes are reported to the
 * sync layer so the paired remote folder follows. A FolderScanner created in the private init()
 * walks the folder and answers through mIFolderScannerListener. Each scan result starts a
 * QueryFileList thread that rebuilds mFileList and the list view on the UI thread, then updates
 * the drawer. Refreshes from resume, swipe, menu and finished edits all go through
 * enterRefreshEvent, which rescans and requests a quick sync. File work runs in MultiEventThread
 * and CopyUriTask, which share mFileList positions, mFolderScanner and the progress dialog with
 * the fragment.
 */
package com.zendavel.qsyncpro.nasfilelist;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.cast.CastDevice;
import com.zendavel.chromecast.ChromeCastManager;
import com.zendavel.chromecast.MediaCastListenerImpl;
import com.zendavel.qsyncpro.Interface.IDrawerSetInfo;
import com.zendavel.qsyncpro.Interface.IServer;
import com.zendavel.qsyncpro.QsyncApplication;
import com.zendavel.qsyncpro.R;
import com.zendavel.qsyncpro.common.CommonFunctions;
import com.zendavel.qsyncpro.common.CommonResource;
import com.zendavel.qsyncpro.common.DynamicPermissionManager;
import com.zendavel.qsyncpro.common.IFDEF;
import com.zendavel.qsyncpro.common.IntentDef;
import com.zendavel.qsyncpro.common.SystemConfig;
import com.zendavel.qsyncpro.common.component.FolderInfo;
import com.zendavel.qsyncpro.common.component.SearchViewExt;
import com.zendavel.qsyncpro.common.uicomponent.MultiSelectAdapter;
import com.zendavel.qsyncpro.common.videoplaybackprocess.VideoInfo;
import com.zendavel.qsyncpro.commonType.PairFolderInfo;
import com.zendavel.qsyncpro.database.SmartDeleteDatabaseManager;
import com.zendavel.qsyncpro.datastruct.FileItem;
import com.zendavel.qsyncpro.globalsettings.ChooseFolderWithPermission;
import com.zendavel.qsyncpro.globalsettings.ChooseSDCardSubFolderDialog;
import com.zendavel.qsyncpro.jsonTypeRef.qbox_get_sync_log;
import com.zendavel.qsyncpro.mediaplayer.MediaPlayerManager;
import com.zendavel.qsyncpro.transferstatus.SessionManager;
import com.zendavel.qsyncpro.transferstatus.SmartDeleteManager;
import com.zendavel.qsyncpro.transferstatus.SyncFileManager;
import com.zendavel.qsyncpro.transferstatus.SyncUtils;
import com.zendavel.qsyncpro.transferstatus.TransferTaskParam;
import com.lanmetro.base.ui.widget.dialog.QBU_MessageDialog;
import com.lanmetro.base.ui.widget.dialog.QBU_ProgressDialog;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogManagerV2;
import com.lanmetro.base.ui.widget.permission.QBU_DynamicPermissionCallback;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.common.library.boxremoteserver.QCL_BoxServerUtil;
import com.lanmetro.common.library.datastruct.QCL_Cancel;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.common.library.sdcard.QCL_ExternalStoragePermissionInfo;
import com.lanmetro.common.library.sdcard.QCL_File;
import com.lanmetro.common.library.sdcard.QCL_FileUtils;
import com.lanmetro.common.library.sdcard.QCL_SAFFunc;
import com.lanmetro.common.library.sdcard.QCL_Uri;
import com.lanmetro.common.library.threadpool.QCL_ThreadPool;
import com.lanmetro.common.library.util.QCL_NetworkCheck;
import com.lanmetro.debugtools.DebugLog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.FileExistsException;
import org.apache.commons.io.FilenameUtils;
import org.talraren.filemanager.IconifiedText;
import org.talraren.filemanager.util.FileUtils;
import org.talraren.filemanager.util.MimeTypeParser;
import org.talraren.filemanager.util.MimeTypes;
import org.xmlpull.v1.XmlPullParserException;

public class FolderSyncFragment extends BaseFileListFragment implements MultiSelectAdapter.OnFileInfoClickListener, MultiSelectAdapter.OnFileItemClickListener
{

    /**
     * Request code passed to startActivityForResult by importFile(). The matching branch of
     * onActivityResult picks a paired server and starts a CopyUriTask with the returned intent.
     */
    private static final int RESULT_IMPORT_FILE = 261;

    /**
     * Swipe container found in init(ViewGroup). Multi-select mode disables it so a pull cannot
     * rescan and reorder the list while positions are selected.
     */
    private SwipeRefreshLayout mRefreshListLayout = null;
    /**
     * Created once in init() and released and nulled in onDestroy(). Navigation, search, sorting
     * and refresh all go through it. Background code such as CopyUriTask and the posted UI
     * runnables treats a null value as a sign that the screen is gone.
     */
    private FolderScanner mFolderScanner = null;
    //Add this flag to mark the FolderSyncFragment has been initialized.
    private boolean mInit = false;
    /**
     * Loaded from R.xml.mimetypes at the end of init(). openFile(String) reads it to set the MIME
     * type of the view intent, so files can only be opened once init() has run.
     */
    private MimeTypes mMimeTypes;

    /**
     * Obtained from the application in onCreate. onResume attaches mCastListenerImpl to it, and
     * openFile asks it whether a receiver application is connected before choosing between cast
     * players and local opening.
     */
    private ChromeCastManager mCastManager;
    private boolean mSupportChromeCast = false;
    /**
     * Count summary found at the end of init(). QueryFileList writes the scanner's result string
     * into it after each rebuild.
     */
    private TextView mNumberofFiles = null;

    private int showUpperMenu = 8;

    /**
     * Breadcrumb for the current folder, with one FolderInfo per path segment: "/a/b" is held as
     * "/a" then "/b". onRefreshBreadcrumbs and onFolderClicked rebuild it, and init() uses its
     * first entry to mark the drawer folder.
     */
    private LinkedList<FolderInfo> mLinkedCurrentFolderPath = new LinkedList<FolderInfo>();

    /**
     * Sort key and direction. init() restores them from "qsync_preferences" (0 when never saved),
     * and sortingTypeChanged writes them back under the same keys.
     */
    private int mCompareType = 0;
    private int mCompareDirection = 0;

    /**
     * Keyword of the active search. enterSearchMode sets it and exitSearchMode empties it.
     */
    private String mSearchKey;
    private SearchView mSearchView;
    private boolean mInSearchMode = false;
    /**
     * True while the search mask overlay is visible, that is, between expanding the search item
     * and submitting or collapsing it. processBackPressed checks it first so that back closes the
     * overlay before anything else.
     */
    private boolean mShowSearchMask = false;

    /**
     * Handed to the cast manager in onResume. It also carries the item that openFile picked while
     * a connection is still being set up.
     */
    protected BaseChromecastListener mCastListenerImpl = new BaseChromecastListener();

    /**
     * Handler of the waiting dialog created in showWaitCastProcessDlg. Message 1 is sent as soon
     * as it is created, and onRemoteMediaInvoke later sends message 2 to it.
     */
    private Handler mCastProgressHandler;
    /**
     * Set by ProgressDlgOnKeyListener when a key reaches the waiting dialog. onRemoteMediaInvoke
     * then skips opening the pending item and clears the flag. showWaitCastProcessDlg also clears
     * it before each new wait.
     */
    private boolean mCancelClickItemCastProcess = false;

    /**
     * True after onDeviceConnected and false after onDeviceDisconnected, or when onResume finds no
     * connected application. openFile uses it to decide whether to route media to the cast
     * players, waiting for the connection first if needed.
     */
    private boolean mConnectCastManually = false;

    /**
     * Thread rebuilding the list from the latest scan. A newer scan result interrupts it, so only
     * the newest rebuild writes to mFileList.
     */
    private Thread mQueryFileList = null;
    private QCL_ThreadPool mRefreshQsyncLogThreadPool = null;

    private String mSyncFolderPath = null;

    /**
     * A move waiting for a storage permission grant. showMultiMoveFileDialog stores the source
     * paths and the destination here. The request-code-100 branch of onActivityResult then starts
     * the move with these values.
     */
    private ArrayList<String> mMoveFileList = null;
    //for choose folder dialog
    private String mChooseFolder = "";
    private String mRootPath = null;
    /**
     * Four strings from the argument "FolderSyncActivity.GotoPath": path, display path, remote
     * path and server id, in the order showPath takes them. init() uses them once for the first
     * jump and then nulls the list.
     */
    private ArrayList<String> mParamsOfGotoPath = null;
    /**
     * Import progress dialog. CopyUriTask creates it only when none exists, posts each target path
     * to it while copying, and terminates and clears it when done.
     */
    private QBU_ProgressDialog mQBU_ProgressDialog = null;
    // setEnabled for importing file
    private boolean isMenuImportEnabled = true;

    /**
     * Reads the server from the host when the host implements IServer, and records it as the
     * current login server in SystemConfig and SyncFileManager. Later code such as init(),
     * doQuickSync and the worker threads calls mServer.getUniqueID(), so the host is expected to
     * supply a server.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = getActivity();
        mAllowSubThumbnailChanged = false;
        mCastManager = QsyncApplication.getCastManager(mActivity);
        if(mActivity instanceof IServer){
            mServer = ((IServer) mActivity).getServer();
        }
        loadViewType();
        Bundle intent = getArguments();
        if(intent != null)
        {
            mParamsOfGotoPath = intent.getStringArrayList("FolderSyncActivity.GotoPath");
        }
        if(mServer != null)
        {
            SystemConfig.setCurrentLoginServer(getContext(), mServer.getUniqueID(), true);
            SyncFileManager.getInstance(mActivity).setLoginServer(mServer);
        }
    }

    /**
     * Releasing and nulling the scanner is also the signal that CopyUriTask and the posted UI work
     * check before they touch the list again.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if(mFolderScanner != null){
            mFolderScanner.release();
            mFolderScanner = null;
        }
    }

    /**
     * The permission check runs on every resume. When storage permission is missing, the method
     * stops after requesting it, and the grant callback calls onResume again and restarts the
     * file-observer thread. With permission it first checks that the sync folder still exists,
     * then rescans, requests a quick sync and reattaches the cast listener.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Captured before the request so the callback can tell a fresh grant, which must rerun
        // onResume, from a permission that was already held, where the code below has already done
        // the work.
        boolean hasStoragePermission = DynamicPermissionManager.getInstance().hasStoragePermission(mActivity);
        DynamicPermissionManager.getInstance().checkAllStoragePermission(mActivity, 200, new QBU_DynamicPermissionCallback() {
            @Override
            public void onPermissionsGranted() {
                if(!hasStoragePermission){
                    FolderSyncFragment.this.onResume();
                    SyncFileManager.getInstance(mActivity).prepareFileObserverThread("retryItemProcess");
                }
            }

            @Override
            public void onPermissionsDenied(ArrayList<Integer> listPermissionNeedCheck) {
                Toast.makeText(mActivity, mActivity.getString(R.string.str_collection_no_permission), Toast.LENGTH_LONG).show();
            }
        });
        if(!hasStoragePermission){
            return;
        }
        // When a recorded sync folder no longer exists on the device, all folder syncs for this
        // server are stopped, an error naming the folder is shown, and the drawer switches to
        // offline browsing. The return skips the refresh, which would otherwise scan a missing
        // folder.
        if(mSyncFolderPath != null && !new File(mSyncFolderPath).exists()){
            SyncFileManager.getInstance(mActivity).StopAllFolderSync(mServer.getUniqueID(), null,false);
            String strError = getString(R.string.NotFoundFolderSyncFolderAtLocal, mSyncFolderPath);
            QBU_DialogManagerV2.showMessageDialog(mActivity, getString(R.string.error), strError, R.string.qbu_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {

                }
            });
            if(mActivity instanceof IDrawerSetInfo){
                ((IDrawerSetInfo) mActivity).setOfflineBrowsingSlideMenu();
            }
            return;
        }
        // Same action as a swipe or a menu refresh: rescan the current folder and ask
        // SyncFileManager for a quick sync. The listener ignores its view argument, so null is
        // passed.
        enterRefreshEvent.onClick(null);
        if (mCastManager != null)
        {
            mCastManager.setCastListener(mCastListenerImpl);
            // Without a connected receiver application, an earlier manual connection no longer
            // counts, and openFile goes back to opening files on the device.
            if(!mCastManager.isApplicationConnected())
                mConnectCastManually = false;
        }
    }

    /**
     * Key under which init(ViewGroup) registers mIOnListItemListener with SyncFileManager and
     * deinit() removes it. It also tags file-info clicks forwarded to the drawer.
     */
    @Override
    protected String getFragmentUniqueID() {
        return "FolderSyncFragment";
    }

    @Override
    public String getActionBarTitleString()
    {
        return getString(R.string.my_device);
    }

    @Override
    protected boolean hasFragmentOptionsMenu()
    {
        return true;
    }

    @Override
    protected int getIdFragmentContentLayout() {
        return R.layout.hd_nas_file_list;
    }

    /**
     * Called with the content layout. It registers this fragment's item listener with
     * SyncFileManager and hooks the swipe container to mOnRefreshListListener. The scanner and
     * list views are built later, in the private init() from onStart.
     */
    @Override
    protected boolean init(ViewGroup rootView) {
        mRootView = rootView;
        SyncFileManager.getInstance(mActivity).setOnNasFileListItemListener(getFragmentUniqueID(), mIOnListItemListener);
        mRefreshListLayout = (SwipeRefreshLayout) mRootView.findViewById(R.id.refresh_swipe_refresh_layout);
        mRefreshListLayout.setOnRefreshListener(mOnRefreshListListener);
        return true;
    }

    /**
     * Registering null under the same key stops SyncFileManager from calling into this fragment
     * after its views are torn down.
     */
    @Override
    protected void deinit() {
        SyncFileManager.getInstance(mActivity).setOnNasFileListItemListener(getFragmentUniqueID(), null);
    }

    /**
     * The first start builds the scanner, views and listeners. mInit keeps later starts from
     * creating a second scanner.
     */
    @Override
    public void onStart() {
        super.onStart();
        if(mInit == false){
            init();
        }
    }

    /**
     * The search view is prepared from the inflated menu before the base class adds its own items.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        inflater.inflate(R.menu.activity_local_file_list_actions, menu);
        prepareSearchViewMenuItem(menu);
        super.onCreateOptionsMenu(menu, inflater);

    }

    /**
     * Apart from the cast button, nothing is adjusted until init() has created the scanner.
     * Outside multi-select mode: sorting appears only with at least two entries (one file has
     * nothing to sort), view and edit need at least one, and the view icon shows the layout the
     * user would switch to.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        if (mSupportChromeCast && mCastManager != null)
            mCastManager.addMediaRouterButton(menu, R.id.action_media_route);

        if(mActivity != null && mFolderScanner != null)
        {
            if(mActivity instanceof IDrawerSetInfo){
                if(((IDrawerSetInfo) mActivity).isDrawersOpen()){
                    ((IDrawerSetInfo) mActivity).hideAllMenuItems(menu);
                }
            }
            boolean multiSelectMode = mFolderScanner.isMultiSelectMode();

            if(multiSelectMode == false)
            {
                int menuItems[] = new int[] { R.id.action_media_route, R.id.action_view, R.id.action_edit, R.id.action_sorting };
                boolean isListExist = mFileList != null && mFileList.size() > 0;
                for(int menuId : menuItems){
                    MenuItem menuItem = menu.findItem(menuId);
                    if(menuItem == null){
                        continue;
                    }
                    if(menuId == R.id.action_sorting)
                    {
                        // mFileList is non-null here because the scanner check above implies
                        // init() has run and created it.
                        menuItem.setVisible( (mFileList.size()>1) );
                    }else if(menuId == R.id.action_media_route)
                    {
                        menuItem.setVisible(mSupportChromeCast);
                    }else
                    {
                        menuItem.setVisible(isListExist);

                        if(menuId == R.id.action_view){
                            menuItem.setIcon(mListViewType?R.drawable.qbu_ic_actionbar_view_module:R.drawable.qbu_ic_actionbar_view_list);
                        }
                    }

                }
            }

            setSyncMenuIcon(menu);

            // A null real path means the scanner has no device folder to write into, so add-folder
            // and import are both hidden.
            String strCurrentFolder = mFolderScanner.getRealPath();
            boolean isAddToFolderEnable = strCurrentFolder != null;
            menu.findItem(R.id.action_add_folder).setVisible(isAddToFolderEnable);

            if(IFDEF.SHOW_INITIAL_SETUP_MENU_OPTION){
                menu.findItem(R.id.action_init).setVisible(true);
            }

            // Search is offered only below the root level.
            if(!mFolderScanner.isAtRoot())
            {
                menu.findItem(R.id.action_search).setVisible(true);
            }else
            {
                menu.findItem(R.id.action_search).setVisible(false);
            }
            menu.findItem(R.id.action_import).setVisible(!isAddToFolderEnable ? false : true);

            // Import stays visible but is disabled while a CopyUriTask is running.
            menu.findItem(R.id.action_import).setEnabled(isMenuImportEnabled);
            super.onPrepareOptionsMenu(menu);
        }
    }

    /**
     * Each handled item does its own work and then still passes through to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_add_folder:
                enterAddFolderEvent.onClick(null);
                break;
            case R.id.action_sorting:
                showSortingOptionMenu();
                break;
            case R.id.action_import:
                // Import file to the current folder
                importFile();
                break;
            case R.id.action_view:
                viewTypeChanged(!mListViewType);
                break;
            // Enters multi-select by replaying a long click at position 0 through the scanner's
            // listener. If multi-select is already active, nothing happens.
            case R.id.action_edit:
                if (mFolderScanner.isMultiSelectMode())
                    break;
                View v = new View(mActivity);
                v.setTag(R.id.action_edit);
                mFolderScanner.mOnItemLongClickListener.onItemLongClick(0, null);
                break;
            // Rescans, requests a quick sync and shows the quick-sync notice, which is the same
            // sequence as a swipe refresh.
            case R.id.action_sync:
                mFolderScanner.refreshList();
                doQuickSync();
                showStartQuickSync(null);
                break;
            case R.id.action_sync_again:
                // Asks the pair manager for a full rescan of every folder pair of the host's
                // current server.
                QCL_Server server = ((IServer)mActivity).getServer();
                FolderSyncPairManager.getInstance(getContext()).startFolderSyncFullScan(server.getUniqueID(),null);
                break;

            case R.id.action_init:

                // Restarts FolderSyncActivity in initial-setup mode with clear-top, passing the
                // server and its id, so setup runs again for the same login.
                Intent intent = new Intent();
                intent.putExtra(IntentDef.InitialSetup, true);
                intent.putExtra(IntentDef.IsNewLogin, true);
                intent.putExtra("SERVER_UNIQUE_ID", mServer.getUniqueID());
                intent.putExtra("server", mServer);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.setClass(getContext(), FolderSyncActivity.class);
                getActivity().startActivity(intent);
                break;
        }//end switch
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds the search action view. Expanding shows a mask over the list, submitting hides it and
     * starts a search for a valid query, and collapsing hides it and, if results are showing,
     * leaves search through processBackPressed.
     */
    private void prepareSearchViewMenuItem(Menu inflateMenu)
    {
        mSearchView = new SearchViewExt(mActivity, inflateMenu, mRootView, new SearchViewExt.ISearchViewCallback() {

            @Override
            public boolean onQueryTextSubmit(String query)
            {
                FrameLayout searchMask = (FrameLayout) mRootView.findViewById(R.id.search_mask);
                if(searchMask!=null)
                {
                    searchMask.setVisibility(View.GONE);
                    mShowSearchMask = false;
                }
                // The query is checked with the file-name validator. A rejected query shows a
                // warning and search mode is not entered.
                if (!CommonFunctions.validateFileName(query)){

                    QBU_MessageDialog.show(mActivity, R.string.warning,
                            R.string.str_folder_name_is_empty);
                }else {
                    enterSearchMode(query);
                }
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText)
            {
                return false;
            }

            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
            }

            @Override
            public void OnExitSearchMode()
            {
                exitSearchMode();
            }

            @Override
            public boolean onMenuItemActionExpand(MenuItem menuItem)
            {
                FrameLayout searchMask = (FrameLayout) mRootView.findViewById(R.id.search_mask);
                if(searchMask!=null)
                {
                    searchMask.setVisibility(View.VISIBLE);
                    // mShowSearchMask lets the back key close the overlay before leaving the
                    // folder.
                    mShowSearchMask = true;
                }
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem menuItem)
            {
                FrameLayout searchMask = (FrameLayout) mRootView.findViewById(R.id.search_mask);
                if(searchMask!=null)
                {
                    searchMask.setVisibility(View.GONE);
                    mShowSearchMask = false;
                }
                // Collapsing while results are listed takes the same route as the back key, so the
                // scanner's path is restored.
                if(isInSearchMode())
                {
                    processBackPressed();
                }
                return true;
            }
        }).initActionView();
    }

    /**
     * Stores the keyword, shows a label made of the search string, " : " and the keyword, and
     * starts the scanner's search. isInSearchMode() then reads the scanner's state, not
     * mInSearchMode.
     */
    private void enterSearchMode(final String keyword)
    {
        mSearchKey = keyword;
        mInSearchMode = true;
        TextView tv = (TextView) mRootView.findViewById(R.id.SearchKeyword);
        tv.setVisibility(View.VISIBLE);
        String txt = getString(R.string.search) + " : " + mSearchKey;
        if(tv!=null)
            tv.setText(txt);
        if(mFolderScanner!=null)
            mFolderScanner.doSearch(mSearchKey);
    }

    /**
     * Clears the keyword, hides the label and tells the scanner to leave search. It does not
     * restore the pre-search path; processBackPressed does that separately.
     */
    private void exitSearchMode()
    {
        mSearchKey = "";
        mInSearchMode = false;
        TextView tv = (TextView) mRootView.findViewById(R.id.SearchKeyword);
        tv.setVisibility(View.GONE);
        if(mFolderScanner!=null) {
            mFolderScanner.exitSearch();
        }
    }

    /**
     * Reads the scanner's own state, so this requires init() to have created the scanner.
     */
    private boolean isInSearchMode()
    {
        return mFolderScanner.isInSearchMode();
    }

    public final boolean isFolderScannerExist()
    {
        return mFolderScanner==null ? false : true;
    }

    /**
     * Does nothing unless the type or direction actually changed. It persists the new values under
     * the keys init() reads, so the order survives the next creation, then re-sorts and rescans.
     * commit() writes synchronously before the rescan starts.
     */
    @Override
    protected void sortingTypeChanged(int oldCompareType, int oldCompareDirection, int newCompareType, int newCompareDirection) {
        if(oldCompareType != newCompareType || oldCompareDirection != newCompareDirection)
        {
            if(mActivity == null){
                return;
            }
            SharedPreferences.Editor edt = mActivity.getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE).edit();
            edt.putInt("file_list_sorting_type", newCompareType);
            edt.putInt("file_list_sorting_direction", newCompareDirection);
            edt.commit();

            mCompareType = newCompareType;
            mCompareDirection = newCompareDirection;

            if(mFolderScanner != null)
            {
                mFolderScanner.setSortList(newCompareType, newCompareDirection);
                mFolderScanner.refreshList();
            }
        }
    }

    /**
     * Builds the screen in dependency order: file list, breadcrumb, saved sort order, list and
     * grid views, scanner (sorted before its first scan, rooted at "", optionally jumping to
     * mParamsOfGotoPath), list listeners, and finally MIME types. The host is expected to be a
     * FolderSyncActivity that implements IDrawerSetInfo, since later code casts to both.
     */
    private void init()
    {
        mInit = true;
        if(mFileList == null)
            mFileList = new ArrayList<FileItem>();
        // The first breadcrumb segment with its slash removed selects the matching drawer folder:
        // "/Photos" becomes "Photos".
        if(mLinkedCurrentFolderPath != null && mLinkedCurrentFolderPath.size() > 0)
        {
            ((FolderSyncActivity) mActivity).setItemFolderSelected(mLinkedCurrentFolderPath.get(0).getRealName().replace("/", ""), true);
        }

        setCurrentFolderPath(mLinkedCurrentFolderPath);

        SharedPreferences pref = mActivity.getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE);
        mCompareType = pref.getInt("file_list_sorting_type", 0);
        mCompareDirection = pref.getInt("file_list_sorting_direction", 0);

        mListView = (ListView) mRootView.findViewById(R.id.MediaCenterListView);
        mListView.setVisibility(View.GONE);
        mGridView = (GridView) mRootView.findViewById(R.id.MediaCenterGridView);
        mActivity.getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE).getBoolean("folder_sync_is_enabled", false);
        if(mFolderScanner == null)
        {
            // The scanner reports results through mIFolderScannerListener, which starts
            // QueryFileList threads.
            mFolderScanner = new FolderScanner(mRootView, mActivity, mServer.getUniqueID(),  mHandler, mIFolderScannerListener);
            mFolderScanner.setSortList(mCompareType, mCompareDirection);
            mFolderScanner.setRootFolder("");
            if(mParamsOfGotoPath != null)
            {
                showPath(mParamsOfGotoPath.get(0), mParamsOfGotoPath.get(1), mParamsOfGotoPath.get(2), mParamsOfGotoPath.get(3));
                mParamsOfGotoPath = null;
            }
        }
        initFolderView(mRootView);
        mFileListView.setOnImageLoadingListener(mFolderScanner.mOnImageLoadingListener);
        if(mFileListView != null){
            // List taps, long presses and multi-select checks are all routed to the scanner, which
            // decides between navigating, selecting and calling back onClickFile.
            setDetailInfoType(FileDetailsController.TYPE_NAS_FILE_LIST);
            setOnItemClickCallbackListener(mFolderScanner.singleEvent);
            setOnItemLongClickCallbackListener(mFolderScanner.mOnItemLongClickListener);
            setOnItemClickInMultipleModeCallbackListener(mFolderScanner.onMultiSelectModeItemCheckedStatusEvent);
        }

        setFileDetailType(FileDetailsController.TYPE_FOLDER_SYNC);
        displayFilesByViewType();

        getMimeTypes();
        mNumberofFiles = (TextView) mRootView.findViewById(R.id.FileNumbers);
    }

    /**
     * Works on a copy of the item. Folders are handed back to the scanner's click event at the
     * same index, so navigation stays inside the scanner. Audio, photo and video go to the cast
     * players while a cast connection is active; a manual connection that is not yet ready waits
     * first. Without a connection, video goes through the player chooser, and every other type is
     * opened with a view intent.
     */
    private void openFile(FileItem fileItem, int index)
    {
        FileItem clickItemFileItem = new FileItem(fileItem);
        if (!clickItemFileItem.getType().equals(CommonResource.FOLDER_TYPE))
        {

            if (mConnectCastManually && mCastManager != null)
            {
                // Remembered so onRemoteMediaInvoke can open this item once the connection is
                // ready.
                mCastListenerImpl.setFileItem(clickItemFileItem, clickItemFileItem.getType());
                if(mCastManager.isApplicationConnected()==false)
                {
                    // Opening is left to onRemoteMediaInvoke, unless a key pressed on the waiting
                    // dialog cancels it.
                    showWaitCastProcessDlg(clickItemFileItem.getType());
                    return;
                }
                else
                {
                    if (clickItemFileItem.getType().equals(CommonResource.AUDIO_TYPE))
                    {
                        gotoAudioPlayer(clickItemFileItem);
                    } else if (clickItemFileItem.getType().equals(CommonResource.PHOTO_TYPE))
                    {
                        gotoPhotoPlayer(clickItemFileItem);
                    } else if (clickItemFileItem.getType().equals(CommonResource.VIDEO_TYPE))
                    {
                        gotoVideoPlayer(clickItemFileItem);
                    }
                }

            } else if (mCastManager != null && mCastManager.isApplicationConnected())
            {
                if (clickItemFileItem.getType().equals(CommonResource.AUDIO_TYPE))
                {
                    gotoAudioPlayer(clickItemFileItem);
                } else if (clickItemFileItem.getType().equals(CommonResource.PHOTO_TYPE))
                {
                    gotoPhotoPlayer(clickItemFileItem);
                } else if (clickItemFileItem.getType().equals(CommonResource.VIDEO_TYPE))
                {
                    gotoVideoPlayer(clickItemFileItem);
                }
            } else
            {

                if(clickItemFileItem.getType().equals(CommonResource.VIDEO_TYPE))
                {
                    // The player chooser gets the item with its duration read from the local file.
                    VideoInfo info = new VideoInfo(0, false);
                    info.setMediaURL(clickItemFileItem.getPath()+"/"+clickItemFileItem.getName());
                    clickItemFileItem.setDuration(String.valueOf(FileUtils.getLocalFileDuration(clickItemFileItem.getPath()+"/"+clickItemFileItem.getName())));
                    CommonResource.showVideoPlayerSelectDlg(getActivity(),null, clickItemFileItem, info);
                }
                else
                {
                    // Non-video files open by path through the view intent, using the MIME type
                    // derived from the file name.
                    openFile(clickItemFileItem.getPath());
                }
            }

        } else
        {
            mFolderScanner.singleEvent.onItemClick(null,null,index,0L);
        }
    }

    /**
     * Asks for confirmation, quoting the number of selected items (three selections show "3"). On
     * OK it leaves multi-select, turns positions into paths, clears the position list and deletes
     * in a MultiEventThread. Positions are resolved against mFileList at the moment OK is pressed.
     * Folder paths are passed through formatDir because the thread judges folders from the path
     * string.
     */
    private final void showMultiDeleteFileDialog(final ArrayList<Integer> listSelectedPosition)
    {
        String dialogMessage = String.valueOf(listSelectedPosition.size());
        QBU_DialogManagerV2.showMessageDialog(mActivity,
                getString(R.string.delete),
                getString(R.string.really_delete_multiselect, dialogMessage),
                false,
                "", null,
                android.R.string.ok,
                android.R.string.cancel,
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface Diag, int Code) {
                mFolderScanner.leaveMultiSelectMode();
                ArrayList<String> listSelectedFile = new ArrayList<String>();
                for (int selectedPosition : listSelectedPosition) {
                    FileItem source = mFileList.get(selectedPosition);
                    boolean isFolderType = CommonResource.isFolderType(source.getType());
                    String strSouce = source.getPath();
                    if(isFolderType){
                        strSouce = SyncUtils.formatDir(strSouce);
                    }
                    listSelectedFile.add(strSouce);
                }
                listSelectedPosition.clear();
                new MultiEventThread(MultiEventThread.ACTION_DELETE, listSelectedFile).start();
            }
        }, null);
    }

    /**
     * Lets the user pick a destination starting at "/" and ensures it ends with a slash:
     * "/sdcard/Docs" becomes "/sdcard/Docs/". It converts positions to paths as in the delete
     * dialog. If the destination needs a storage permission that has not been granted, the paths
     * and folder are stored and permission is requested; otherwise the move starts at once.
     */
    private final void showMultiMoveFileDialog(final ArrayList<Integer> listSelectedPosition)
    {
        ChooseSDCardSubFolderDialog.show(mActivity, "/", "", new ChooseSDCardSubFolderDialog.OnChooseFolderDialogListener() {
            @Override
            public void onChooseFolder(String strChooseFolder, View.OnClickListener selectCallback) {
                if(strChooseFolder.charAt(strChooseFolder.length() - 1) != '/')
                {
                    strChooseFolder += '/';
                }

                mFolderScanner.leaveMultiSelectMode();
                QCL_File file = new QCL_File(mActivity, strChooseFolder);
                ArrayList<String> listSelectedFile = new ArrayList<String>();
                for (int selectedPosition : listSelectedPosition) {
                    FileItem source = mFileList.get(selectedPosition);

                    boolean isFolderType = CommonResource.isFolderType(source.getType());
                    String strSouce = source.getPath();
                    if(isFolderType){
                        strSouce = SyncUtils.formatDir(strSouce);
                    }
                    listSelectedFile.add(strSouce);
                }
                listSelectedPosition.clear();
                mMoveFileList = listSelectedFile;
                mChooseFolder = strChooseFolder;

                boolean shouldGetPermission = file.shouldGetPermission();
                QCL_ExternalStoragePermissionInfo permissionInfo = file.getPermissionInfo();

                if(shouldGetPermission && permissionInfo == null)
                {
                    ChooseFolderWithPermission.showChooseDocumentFolderForPermission(mActivity, strChooseFolder);
                }
                else
                {
                    new MultiEventThread(MultiEventThread.ACTION_MOVE, listSelectedFile, strChooseFolder).start();
                }

            }
        }, 2);

    }

    /**
     * Handles three request codes. For 100, a successful result stores the folder permission and
     * starts the stored move, while a cancel shows an incomplete-setting notice. For 101, the
     * add-folder permission is verified and the stored add-folder action is replayed once. For
     * RESULT_IMPORT_FILE, a server is chosen and the import starts.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // The folder permission is stored before the switch below, so the move started there
        // already has access.
        if ( (resultCode == Activity.RESULT_OK) && (requestCode == 100)) {
            DebugLog.log("selectedDir, requestCode:"+requestCode+", resultCode:"+resultCode+", data:"+intent);
            Uri data = intent.getData();

            DebugLog.log("selectedDir:"+ QCL_SAFFunc.getAbsolutePath(mActivity,data, true));

            QCL_SAFFunc.setDocumentFolderPermission(mActivity, data);
        }

        switch (requestCode) {
            case 100:
                DebugLog.log("selectedDir, requestCode:"+requestCode+", resultCode:"+resultCode+", data:"+intent);
                // 0 is Activity.RESULT_CANCELED: the user backed out of the permission picker and
                // the pending move is not started.
                if( resultCode == 0 ){
                    Toast.makeText(mActivity,R.string.setting_incomplete,Toast.LENGTH_LONG).show();
                }
                else if (resultCode == Activity.RESULT_OK)
                {
                    new MultiEventThread(MultiEventThread.ACTION_MOVE, mMoveFileList, mChooseFolder).start();

                }
                break;
            case 101:
                if (resultCode == Activity.RESULT_OK) {

                    boolean isIdentified = ChooseFolderWithPermission.identifyUserSelectFolderPermission(mActivity, ChooseFolderWithPermission.getPermissionChooseFolder(), requestCode, resultCode, intent);
                    if(isIdentified)
                    {
                        // The listener is cleared right after its single replay, so a later grant
                        // for another folder cannot run it again.
                        View.OnClickListener listener = ChooseFolderWithPermission.getAddFolderListener();
                        if(listener != null)
                        {
                            listener.onClick(null);
                            ChooseFolderWithPermission.setAddFolderListener(null);
                        }
                    }
                }
                break;
            case RESULT_IMPORT_FILE:
            {
                if(intent == null)
                    return;
                // Without any paired server the import has nowhere to report to and is dropped.
                // Otherwise the last id in the set's iteration order is used, unless the current
                // server is paired. With {A, B} and current server B, B is used; with current
                // server C, the last id iterated is used.
                Set<String> servers = FolderSyncPairManager.getInstance(mActivity).getPairFolderServerUniqueIdSet();
                if(servers == null || servers.size() < 1)
                {
                    return;
                }
                String serverUniqueID = "";
                for(String uniqueID : servers)
                    serverUniqueID = uniqueID;
                if(mServer != null && servers.contains(mServer.getUniqueID()))
                    serverUniqueID = mServer.getUniqueID();

                CopyUriTask task = new CopyUriTask(serverUniqueID);
                // Runs on the shared thread pool instead of AsyncTask's default serial executor,
                // and the picker's intent becomes params[0].
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, intent, null, null);
            }
        }
    }

    /**
     * Builds the target path in the current real folder from the display name the content URI
     * reports. "." and ".." become empty, so they cannot climb out of the folder. Numbering
     * example: if "photo.jpg" exists the result is "photo (1).jpg", then "photo (2).jpg"; "notes"
     * becomes "notes (1)". An empty name skips the loop.
     */
    private String parseSingleUri(Uri uri)
    {
        String []result = QCL_Uri.getFileInfoFromContentUri(mActivity, uri);
        String strFileName = result != null && result[0] != null ? FilenameUtils.getName(result[0]) : "";
        if (".".equals(strFileName) || "..".equals(strFileName))
        {
            strFileName = "";
        }
        String strConvertFilePath = SyncUtils.formatPath(mFolderScanner.getRealPath(), strFileName);
        // A name already taken in the folder gets a number, so the import does not overwrite it.
        for (int i = 1; !strFileName.isEmpty() && new File(strConvertFilePath).exists(); i++) {
            String extension = FilenameUtils.getExtension(strFileName);
            strConvertFilePath = SyncUtils.formatPath(mFolderScanner.getRealPath(), FilenameUtils.getBaseName(strFileName)
                    + " (" + i + ")" + (extension.isEmpty() ? "" : "." + extension));
        }
        return strConvertFilePath;
    }

    /**
     * Copies the URI's content to the local path through SyncFileManager without raising its
     * normal file event. If the file then exists, one log entry is built with its size, modified
     * time and the remote folder that the pair mapping gives for it. The entry list, empty if the
     * copy produced nothing, is written to the event log database for the chosen server.
     */
    private void copyFromUri(Context context, String serverUniqueId, Uri uri, String strLocalPath)
    {
        ArrayList<qbox_get_sync_log.Data> listComapreData = new ArrayList<>();
        SyncFileManager.getInstance(context).notTriggerEventCopyFromUri(context, uri, strLocalPath);
        QCL_File file = new QCL_File(getContext(),strLocalPath) ;
        if(file.exists()){
            String size = String.valueOf(file.length());
            String time = String.valueOf(file.lastModified());
            String targetPath = FolderSyncPairManager.getInstance(context).getFolderSyncRemoteDir(serverUniqueId, strLocalPath);
            String handleTarget = "";
            qbox_get_sync_log.Data compareData = new qbox_get_sync_log.Data(false,
                    14,
                    size,
                    time,
                    "", targetPath, strLocalPath, handleTarget, TransferTaskParam.SyncType.FOLDER_SYNC);

            listComapreData.add(compareData);
        }
        FolderSyncManager.getInstance(context).insertEventLogToDb("copyFromUri", listComapreData, serverUniqueId);
    }

    /**
     * Clears the cancel flag so a key pressed during an earlier wait cannot cancel this one, then
     * creates the waiting dialog handler with ProgressDlgOnKeyListener attached.
     */
    private void showWaitCastProcessDlg(String type)
    {
        mCancelClickItemCastProcess = false;
        String strMessage = mActivity.getResources().getString(R.string.connecting);
        mCastProgressHandler = QBU_DialogManagerV2.getWaitingDialogHandler(getActivity(), strMessage, false, new ProgressDlgOnKeyListener());
        mCastProgressHandler.sendEmptyMessage(1);
    }

    /**
     * A missing file only shows a toast. Otherwise a view intent is built with a URI from
     * QCL_Uri.fromFile and a MIME type from the name. A missing handler app shows a toast, and any
     * other failure is only logged.
     */
    private void openFile(String urlString)
    {
        File file = new File(urlString);
        if (!file.exists())
        {
            Toast.makeText(mActivity, R.string.error_file_does_not_exists, Toast.LENGTH_SHORT).show();
            return;
        } else
        {
            Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
            intent.setDataAndType(QCL_Uri.fromFile(file,getContext(),intent), mMimeTypes.getMimeType(file.getName()));
            try
            {
                this.startActivity(intent);
            } catch (ActivityNotFoundException e)
            {
                Toast.makeText(mActivity, R.string.application_not_available, Toast.LENGTH_SHORT).show();
            } catch (Exception e)
            {
                DebugLog.log(e);
            }
        }
    }

    /**
     * Parses the bundled MIME table. A parse or read error is rethrown as a RuntimeException, so a
     * broken resource stops the screen instead of leaving mMimeTypes null for openFile.
     */
    private void getMimeTypes()
    {

        MimeTypeParser mtp = new MimeTypeParser();
        XmlResourceParser in = getResources().getXml(R.xml.mimetypes);
        try
        {
            mMimeTypes = mtp.fromXmlResource(in);
        } catch (XmlPullParserException e)
        {
            Log.e("", "PreselectedChannelsActivity: XmlPullParserException", e);
            throw new RuntimeException("PreselectedChannelsActivity: XmlPullParserException");
        } catch (IOException e)
        {
            Log.e("", "PreselectedChannelsActivity: IOException", e);
            throw new RuntimeException("PreselectedChannelsActivity: IOException");
        }
    }

    /**
     * Disables swipe refresh, puts the list into action mode and hides the filter bar, keeping the
     * selected positions stable while the user picks items.
     */
    private void showMultiSelectMode()
    {
        mRefreshListLayout.setEnabled(false);
        if(mFileListView != null){
            mFileListView.setActionMode(true);
        }
        setFilterLayoutEnable(false);
        RelativeLayout filtLayout = (RelativeLayout) mRootView.findViewById(R.id.filterLayout);
        filtLayout.setVisibility(View.GONE);
        ShowHideUpperMenu(View.GONE);
    }

    /**
     * Re-enables swipe refresh and clears the stored selection. This matters because QueryFileList
     * restores checked states by index, so stale positions would otherwise reappear as checked.
     */
    private void showSingleSelectMode()
    {
        mRefreshListLayout.setEnabled(true);
        cleanSelectItemPosition();
        if(mFileListView != null){
            mFileListView.setActionMode(false);
        }
        try
        {
            ShowHideUpperMenu(View.GONE);
        } catch (Exception e)
        {
            DebugLog.log(e);
        }
    }

    /**
     * Only records the value; no view is changed here.
     */
    public void ShowHideUpperMenu(int showorHide)
    {
        showUpperMenu = showorHide;
    }

    private void setFilterLayoutEnable(boolean isEnable)
    {
        if (!isEnable)
        {
            RelativeLayout filtLayout = (RelativeLayout) mRootView.findViewById(R.id.filterLayout);
            filtLayout.setVisibility(View.GONE);

        } else
        {
            RelativeLayout filtLayout = (RelativeLayout) mRootView.findViewById(R.id.filterLayout);
            filtLayout.setVisibility(View.VISIBLE);

        }
    }

    /**
     * Back is handled in a fixed order. An open search mask is closed first and search is exited.
     * Next, if the scanner is in search mode and still at the folder where the search began, the
     * pre-search path is restored and search ends. Otherwise the scanner steps up a folder.
     */
    @Override
    public boolean processBackPressed()
    {
        if(mShowSearchMask)
        {
            FrameLayout searchMask = (FrameLayout) mRootView.findViewById(R.id.search_mask);
            if(searchMask!=null)
            {
                searchMask.setVisibility(View.GONE);
                mShowSearchMask = false;
                exitSearchMode();
                return false;
            }
        }

        if(isInSearchMode())
        {
            if(SyncUtils.formatDir(mFolderScanner.getCurrentPath()).equals(SyncUtils.formatDir(mFolderScanner.getSearchCurrentPath())))
            {
                mFolderScanner.restoreCurrentPathWhenExitSearch();
                exitSearchMode();
                mFolderScanner.exitSearch();
                return true;
            }
        }

        return mFolderScanner.onBackKeyPressed();
    }

    /**
     * Without a network only a warning toast is shown; otherwise the list is rescanned and a quick
     * sync requested.
     */
    @Override
    protected void onListNotifyChanged(boolean isForceRefresh) {
        if( !QCL_NetworkCheck.networkIsAvailable(mActivity)) {
            Toast.makeText(mActivity,R.string.noNetwork, Toast.LENGTH_LONG).show();
        }else
        {
            enterRefreshEvent.onClick(null);
        }
    }

    @Override
    protected void onListNotifyDataSetChanged() {
        if(mListView != null){
            mFileListView.notifyDataSetChanged();
        }
    }

    /**
     * Shared refresh for resume, swipe, menu and finished edits. It does nothing before init() has
     * created the scanner.
     */
    private View.OnClickListener enterRefreshEvent = new View.OnClickListener() {
        @Override
        public void onClick(View v)
        {
            if(mFolderScanner != null)
            {
                mFolderScanner.refreshList();
                doQuickSync();
            }
        }
    };

    /**
     * Creates a subfolder in the current real folder. A folder that no longer exists ends the
     * action. If a storage permission is still needed, permission is requested with code 101 and
     * this listener is stored, so onActivityResult can rerun it after the grant. Otherwise a name
     * dialog opens.
     */
    private View.OnClickListener enterAddFolderEvent = new View.OnClickListener() {
        @Override
        public void onClick(View v)
        {
            final Context context = getContext();
            final String currentSelectFolder = mFolderScanner.getRealPath();
            QCL_File file = new QCL_File(context, currentSelectFolder);
            if(!file.exists())
            {
                return;
            }
            if(file.shouldGetPermission() && file.getPermissionInfo() == null)
            {
                ChooseFolderWithPermission.showChooseDocumentFolderForPermission(mActivity, currentSelectFolder, 101);
                ChooseFolderWithPermission.setAddFolderListener(FolderSyncFragment.this.enterAddFolderEvent);
            }
            else
            {
                final EditText editText = new EditText(context);
                QBU_DialogManagerV2.showEditTextDialog(context, context.getString(R.string.new_a_folder),
                        context.getString(R.string.folder_name), editText, "",
                        context.getString(android.R.string.ok), context.getString(android.R.string.cancel),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The new path is the current folder, as a directory, joined with the
                        // typed name. It is only used after the character check below.
                        String newFolderPath = SyncUtils.formatPath(true, SyncUtils.formatDir(currentSelectFolder), editText.getText().toString());
                        // reject names containing characters not allowed in a path
                        if(SyncUtils.isMatch("\\*|\\/|\\\"|\\:|\\?|\\||\\<|\\>", editText.getText().toString()))
                        {
                            Toast.makeText(context, R.string.path_can_not_contain_special_characters, Toast.LENGTH_LONG).show();
                            return;
                        }
                        QCL_File newFolder = new QCL_File(context, newFolderPath);
                        // An existing folder is reported instead of recreated. A successful mkdirs
                        // triggers a rescan so the new folder appears.
                        if(!newFolder.exists())
                        {
                            if(newFolder.mkdirs())
                            {
                                Toast.makeText(context, R.string.create_new_folder_success, Toast.LENGTH_LONG).show();
                                enterRefreshEvent.onClick(null);
                            }
                            else
                            {
                                Toast.makeText(context, R.string.create_new_folder_fail, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(context, context.getString(R.string.folder_exist_notify), Toast.LENGTH_LONG).show();
                        }
                    }
                }, null);
            }
        }
    };

    /**
     * Any key that reaches the waiting dialog marks the pending cast open as cancelled. It returns
     * false so the dialog still handles the key itself.
     */
    public class ProgressDlgOnKeyListener implements DialogInterface.OnKeyListener
    {

        public ProgressDlgOnKeyListener()
        {

        }

        @Override
        public boolean onKey(DialogInterface arg0, int arg1, KeyEvent arg2)
        {
            mCancelClickItemCastProcess = true;
            return false;
        }

    }
    public void onViewPageSwitch(){
    }

    /**
     * Forwards the info tap with this fragment's id, so the drawer can show details for the item
     * on the given server and session.
     */
    @Override
    public void onFileInfoClick(boolean selected, int position, FileItem fileItem, Drawable thumbnailDrawable, final QCL_Server server, final QCL_Session session)
    {
        if(mActivity instanceof IDrawerSetInfo){
            ((IDrawerSetInfo) mActivity).notifyFileInfoClick(getFragmentUniqueID(),selected, position, fileItem, thumbnailDrawable, server, session, 2);
        }

    }

    /**
     * The base class runs first, and nothing more happens in advanced search mode. Command 0 opens
     * the item. Commands 1–19, 21 and 22 need a network and a position inside mFileList: 2 and 17
     * share, 5 renames, 7 and 8 move or delete the single item through the multi-item dialogs, and
     * 21 and 22 act on smart-delete records. Other ids in that range do nothing here.
     */
    @Override
    protected void doFileDetailCommand(boolean selected, final int position, int resId)
    {
        super.doFileDetailCommand(selected, position, resId);
        if(CommonResource.isInAdvancedSearchMode())
        {
            return;
        }
        switch (resId)
        {
            case 0:
                openFile(mFileList.get(position), position);
                break;
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 21:
            case 22:
            {
                if(!QCL_NetworkCheck.networkIsAvailable(getActivity())){
                    Toast.makeText(mActivity, R.string.noNetwork, Toast.LENGTH_LONG).show();
                    return;
                }
                FileItem fileItem = null;
                // A position beyond the current list, for example after a rescan shrank it, ends
                // the command.
                if(mFileList != null && position < mFileList.size()){
                    fileItem = mFileList.get(position);
                }
                if(fileItem == null){
                    return;
                }
                String currentFolderPath = "";
                if (fileItem.getSearchPath()==null || fileItem.getSearchPath().equals(""))
                    currentFolderPath = getCurrentFolderPath();
                else
                    currentFolderPath = fileItem.getSearchPath();
                QCL_Server server = ((IServer) mActivity).getServer();
                QCL_File file = new QCL_File(mActivity, fileItem.getPath());
                switch (resId)
                {
                    case 2:
                        FileOperateManager.getInstance(mActivity).LocalShareFile(mActivity, file);
                        break;
                    case 5:
                        showRenameFileDialog(file, fileItem);
                        break;
                    case 17:
                        FileOperateManager.getInstance(mActivity).LocalShareNow(mActivity, file);
                        break;
                    case 7:
                    {
                        ArrayList<Integer> selectedPositionListMove = new ArrayList<>();
                        selectedPositionListMove.add(position);
                        showMultiMoveFileDialog(selectedPositionListMove);
                    }  break;
                    case 8:
                    {
                        ArrayList<Integer> selectedPositionList = new ArrayList<>();
                        selectedPositionList.add(position);
                        showMultiDeleteFileDialog(selectedPositionList);
                    }  break;
                    case 21:
                    {
                        // Maps the item's local path to its remote folder, removes the matching
                        // smart-delete records, and if any were removed, rescans folder sync for
                        // that path. A "completed" toast is posted when the rescan's stop step
                        // finishes.
                        FileItem itemFetchAll = fileItem;
                        String current = FolderSyncPairManager.getInstance(mActivity).getFolderSyncRemoteDir(itemFetchAll.getServerUniqueId(), itemFetchAll.getDownloadDestPath());
                        ArrayList<String> smartDeleteItem = new ArrayList<String>(Arrays.asList(current));
                        int deleteResult = SmartDeleteManager.getInstance().deleteSmartDelete("FOLDER_DETAIL_CMD_FETCH_ALL_DELETED_ITEM_FROM_NAS", itemFetchAll.getServerUniqueId(), smartDeleteItem);
                        if(deleteResult > 0)
                        {
                            SyncFileManager.getInstance(mActivity).ReScanFolderSync(false, new SyncFileManager.OnSetFolderSync()
                            {
                                @Override
                                public void onStopFinish(String uniqueID, boolean isStopSuccess, boolean isNeedRemoveFromList)
                                {
                                    mActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if(mActivity != null && !mActivity.isDestroyed())
                                            {
                                                Toast.makeText(mActivity, mActivity.getString(R.string.completed),Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    });
                                }
                            }, null, smartDeleteItem, smartDeleteItem);
                        }
                    }  break;
                    case 22:
                    {
                        FileItem itemSyncNow = fileItem;
                        String currentRemote = FolderSyncPairManager.getInstance(mActivity).getFolderSyncRemoteDir(itemSyncNow.getServerUniqueId(), itemSyncNow.getDownloadDestPath());
                        // Fetches the smart-delete records under the item's remote folder. For
                        // each one it builds the remote path as target path plus name and its
                        // local counterpart from the pair mapping. It then generates a delete sync
                        // log with an entry carrying the record's size (null when empty) and time
                        // ("" when empty), and removes the record.
                        List<FileItem> smartDeleteItemitems = SmartDeleteDatabaseManager.getInstance().queryItemList(itemSyncNow.getServerUniqueId(), Arrays.asList(currentRemote) );
                        if(smartDeleteItemitems != null && smartDeleteItemitems.size() > 0)
                        {
                            for (FileItem smartDeleteItemitem : smartDeleteItemitems){
                                String targetPath = smartDeleteItemitem.getTargetPath() + smartDeleteItemitem.getName();
                                String handleTarget = FolderSyncPairManager.getInstance(mActivity).getFolderSyncLocalDir(itemSyncNow.getServerUniqueId(), targetPath);
                                boolean isFolderType = smartDeleteItemitem.isFolderType();
                                String size = SyncUtils.isStringNotEmpty(smartDeleteItemitem.getSize()) ? smartDeleteItemitem.getSize() : null;
                                String strItemTime = SyncUtils.isStringNotEmpty(smartDeleteItemitem.getTime()) ? smartDeleteItemitem.getTime() : "";
                                qbox_get_sync_log.Data compareData = new qbox_get_sync_log.Data(isFolderType,
                                        124, size, strItemTime, "", targetPath, handleTarget, "", TransferTaskParam.SyncType.FOLDER_SYNC);
                                SyncFileManager.getInstance(mActivity).genDeleteQsyncLog("CMD_SYNC_THIS_FOLDER_NOW", isFolderType, targetPath, handleTarget, server, compareData);
                                SmartDeleteManager.getInstance().deleteSmartDelete("CMD_SYNC_THIS_FOLDER_NOW", isFolderType, itemSyncNow.getServerUniqueId(), targetPath);
                            }
                        }
                    }  break;
                }//end switch
                break;
            }
            default:
                break;
        }//end switch
    }

    /**
     * Reuses the new-folder layout, relabelling it for files and prefilling the current name. OK
     * renames and then rescans. The soft keyboard is requested 200 ms after focusing, once show()
     * has run.
     */
    private void showRenameFileDialog(final QCL_File file, final FileItem origFileItem){
        LayoutInflater inflater = LayoutInflater.from(mActivity);
        final View fileNameView = inflater.inflate(R.layout.dialog_new_folder, null);
        TextView textViewFileName = (TextView) fileNameView.findViewById(R.id.foldernametext);
        if(textViewFileName != null && !file.isDirectory()){
            textViewFileName.setText(R.string.file_name);
        }
        final EditText et = (EditText) fileNameView.findViewById(R.id.foldername);
        et.setText(file.getName());

        new AlertDialog.Builder(mActivity).setTitle(R.string.menu_rename)
                .setView(fileNameView)
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                renameFileOrFolder(file, origFileItem, et.getText().toString());
                                mFolderScanner.refreshList();
                            }
                        })
                .setNegativeButton(android.R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                .create()
                .show();
        //make show keyboard
        et.requestFocus();
        et.postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager inputManager =
                        (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.showSoftInput(et, 0);
            }
        },200);

    }

    /**
     * Adds an extension only when the new name has no dot: renaming "photo.jpg" to "holiday"
     * appends what FileUtils.getExtension returns for "photo.jpg", while "a.b" is used as typed.
     * The target stays in the same parent folder. After a successful move, nothing is reported
     * when manual change checks are off or the path is under primary external storage. Otherwise
     * the remote source and destination are computed, the destination is marked for filtering, and
     * a rename event is raised.
     */
    private void renameFileOrFolder(final QCL_File file, final FileItem fileItem, String newName){
        boolean isFolder = file.isDirectory();
        if(newName != null && newName.length() > 0 && newName.lastIndexOf('.') < 0 ){
            String extensionName = FileUtils.getExtension(file.getName());
            newName = newName + extensionName;
        }

        QCL_File dstFile = new QCL_File(mActivity,
                file.getAbsolutePath().substring(0, file.getAbsolutePath().lastIndexOf('/')),
                newName);
        String externalfolder = SyncUtils.formatDir(Environment.getExternalStorageDirectory().getPath());
        SyncFileManager fileManager = SyncFileManager.getInstance(mActivity);
        String serverUniqueId = fileItem.getServerUniqueId();
        String filePath = fileItem.getLocalPath();
        // Paths under primary external storage are never reported here; only other locations get
        // manual rename events.
        boolean isFilterPath = filePath.startsWith(externalfolder);
        // A failed move is shown to the user and nothing is reported.
        try {
            if(isFolder){
                QCL_FileUtils.moveDirectory(file, dstFile);
            }else{
                QCL_FileUtils.moveFile(file, dstFile);
            }
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(mActivity, R.string.error, Toast.LENGTH_LONG).show();
            return;
        }

        if ( !fileManager.isNeedCheckFileChangeByManual() || isFilterPath ){
            return;
        }

        String parentFolderName = "";
        String remoteSrcTemp = "";
        String remoteDstTemp = "";
        String currentFileName = "";
        // For a folder, the parent and name come from the directory-formatted path and the
        // destination is formatted as a directory too. For a file, the parent is the path up to
        // its last separator and the name is the item's own.
        if(isFolder){
            parentFolderName = SyncUtils.getParentFolderDir(filePath);
            currentFileName = SyncUtils.getParentFolderName(filePath);
            remoteSrcTemp     = FolderSyncPairManager.getInstance(mActivity).getFolderSyncRemoteDir(fileItem.getServerUniqueId(), filePath);
            remoteDstTemp   = FolderSyncPairManager.getInstance(mActivity).getFolderSyncRemoteDir(fileItem.getServerUniqueId(),SyncUtils.formatDir(dstFile.getPath()));
        }else{
            parentFolderName = FilenameUtils.getFullPath(filePath);
            currentFileName = fileItem.getName();
            remoteSrcTemp     = FolderSyncPairManager.getInstance(mActivity).getFolderSyncRemoteDir(fileItem.getServerUniqueId(), filePath);
            remoteDstTemp  = FolderSyncPairManager.getInstance(mActivity).getFolderSyncRemoteDir(fileItem.getServerUniqueId(), dstFile.getPath());
        }
        PairFolderInfo searchedPairFolderInfo = FolderSyncPairManager.getInstance(mActivity).searchPairFolderInfo(serverUniqueId, remoteDstTemp);
        // The filter target is the remote root of the pair that contains the destination, or, when
        // no pair matches, the mapping of the destination.
        String currentRemote = searchedPairFolderInfo != null ? searchedPairFolderInfo.remotePath:FolderSyncPairManager.getInstance(mActivity).getFolderSyncRemoteDir(serverUniqueId, remoteDstTemp);
        fileManager.updateDetectFileForFilterItem(serverUniqueId, currentRemote, 10);

        // The event type is 1 for a folder and 0 for a file.
        fileManager.triggerRenameEvent(isFolder ? 1 : 0, parentFolderName, currentFileName, newName, remoteSrcTemp, remoteDstTemp);

    }

    private static void showChooseDocumentFolderForPermission(Activity activity, String folderPath){
    }

    private void showHintSmartDelete(){
    }

    @Override
    public void onFileItemClick(AdapterView<?> av, View v, int position, long id) {

    }

    @Override
    public boolean onFileItemLongClick(AdapterView<?> av, View v, int position, long id) {
        return false;
    }

    /**
     * Performs a move or delete over absolute paths off the UI thread, with the progress dialog
     * shown around the work. Afterwards it always clears its list and, if it was given any paths,
     * posts a rescan.
     */
    private class MultiEventThread extends Thread
    {

        public static final short ACTION_NONE = 0;
        public static final short ACTION_DELETE = 1;
        public static final short ACTION_MOVE = 2;
        private short mThreadAction = ACTION_NONE;
        private ArrayList<String> mSelectedFileList = null;
        private String mDestination = null;

        public MultiEventThread(short action, ArrayList<String> selectedFileList)
        {
            mThreadAction = action;
            mSelectedFileList = selectedFileList;
        }

        public MultiEventThread(short action, ArrayList<String> selectedFileList, String destination)
        {
            this(action, selectedFileList);
            mDestination = destination;
        }

        @Override
        public void run()
        {
            super.run();
            switch (mThreadAction){
                case ACTION_NONE:
                    break;
                case ACTION_MOVE:
                {
                    // A move without a destination returns before the cleanup at the end, so no
                    // rescan is posted.
                    if(SyncUtils.isStringNotEmpty(mDestination) == false){
                        return;
                    }
                    if(mSelectedFileList != null)
                    {
                        try
                        {
                            showProgressDialog(true,false,true,null);
                            // The trailing separator is removed for the target QCL_File. formatDir
                            // adds it back when the new local path of each moved item is built.
                            mDestination = SyncUtils.formatDirNoEndSeparator(mDestination);
                            String serverUniqueID = mServer.getUniqueID();
                            for (String selectedFile : mSelectedFileList)
                            {
                                QCL_File path = new QCL_File(mActivity,selectedFile);
                                QCL_File target = new QCL_File(mActivity,mDestination);
                                // Folder or file is decided from the path string, which is why the
                                // dialogs pass folder paths through formatDir.
                                boolean isSelectedFileDirType = SyncUtils.isDirectoryByPath(selectedFile);
                                if(isSelectedFileDirType){
                                    QCL_FileUtils.moveDirectoryToDirectory(path, target, true);
                                }else{
                                    QCL_FileUtils.moveFileToDirectory(path, target, true);
                                }
                                boolean isFilterPath = selectedFile.startsWith(SyncUtils.formatDir(Environment.getExternalStorageDirectory().getPath()));
                                SyncFileManager fileManager = SyncFileManager.getInstance(mActivity);
                                // The destination is marked for filtering, and the move is
                                // reported from the old path to the new one. Items under primary
                                // external storage are skipped, as in rename.
                                if ( fileManager.isNeedCheckFileChangeByManual() && !isFilterPath ){
                                    String currentFileName = isSelectedFileDirType ? SyncUtils.getParentFolderName(selectedFile) : FilenameUtils.getName(selectedFile);
                                    String fileCurrentLocalPath = SyncUtils.formatPath(isSelectedFileDirType, SyncUtils.formatDir(mDestination), currentFileName);
                                    String remoteDstTemp  = FolderSyncPairManager.getInstance(mActivity).getFolderSyncRemoteDir(serverUniqueID, fileCurrentLocalPath);
                                    fileManager.updateDetectFileForFilterItem(serverUniqueID, remoteDstTemp, 10);
                                    fileManager.triggerMoveEvent(isSelectedFileDirType, selectedFile, fileCurrentLocalPath);
                                }
                            }
                        }catch (FileExistsException e){
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if(mActivity != null && !mActivity.isDestroyed())
                                    {
                                        String Message = getString(R.string.str_file_exists);
                                        Toast.makeText(mActivity,Message, Toast.LENGTH_LONG).show();
                                    }
                                }
                            });
                        } catch (IOException e)
                        {
                            e.printStackTrace();
                        } finally
                        {
                            // Runs on success and on both failures, so the progress dialog never
                            // stays open.
                            showProgressDialog(false,true,false,null);
                        }
                    }
                }
                break;
                case ACTION_DELETE:
                {
                    if(mSelectedFileList != null)
                    {
                        String externalFolderPath = SyncUtils.formatDir(Environment.getExternalStorageDirectory().getPath());
                        try
                        {
                            showProgressDialog(true,false,true,null);
                            SyncFileManager fileManager = SyncFileManager.getInstance(mActivity);
                            String serverUniqueID = mServer.getUniqueID();
                            for (String selectedFile : mSelectedFileList)
                            {
                                QCL_File pathItem = new QCL_File(mActivity,selectedFile);
                                // Whether the item is a directory is read before forceDelete,
                                // because the deleted path can no longer be inspected.
                                boolean isDirectory = pathItem.isDirectory();
                                QCL_FileUtils.forceDelete(pathItem);
                                String remoteDstTemp  = FolderSyncPairManager.getInstance(mActivity).getFolderSyncRemoteDir(serverUniqueID, selectedFile);
                                // Every deleted item is marked for filtering. Only items outside
                                // primary external storage, and only when manual checks are on,
                                // also raise a delete event with their parent folder.
                                fileManager.updateDetectFileForFilterItem(serverUniqueID, remoteDstTemp, 10);
                                boolean isFilterPath = selectedFile.startsWith(externalFolderPath);
                                if ( fileManager.isNeedCheckFileChangeByManual() && !isFilterPath ){
                                    String parentFolderName = FilenameUtils.getFullPath(selectedFile);
                                    fileManager.triggerDeleteEvent("FolderSyncFragment.ACTION_DELETE", isDirectory?1:0, parentFolderName, selectedFile);
                                }
                            }

                            showProgressDialog(false,true,false,null);
                            showHintSmartDelete();

                        } catch (IOException e)
                        {
                            // An I/O failure skips the remaining items and closes the dialog.
                            e.printStackTrace();
                            showProgressDialog(false,true,false,null);
                        }
                    }
                }
                break;
            }//end switch
            // The count is captured before the list is cleared. Three paths lead to a rescan even
            // if one failed; an empty list posts nothing.
            int selectedPosition = mSelectedFileList != null ? mSelectedFileList.size() : 0;
            if(mSelectedFileList != null)
            {
                mSelectedFileList.clear();
                mSelectedFileList = null;
            }
            if(mFolderScanner != null)
            {

                final int listCount = selectedPosition;
                runOnUiThread(new IRunOnUiThreadCallback() {
                    @Override
                    public void run() {
                        if(listCount > 0)
                        {
                            enterRefreshEvent.onClick(null);
                        }
                    }
                });
            }
        }

    }

    /**
     * Rebuilds the breadcrumb from a drawer choice without redrawing it. A null choice empties it.
     * Type 4 sets the single entry "/home/.Qsync". Type 5 splits the item's original path into
     * "/segment" entries and skips empty parts: "/a/b" gives "/a" and "/b". Any other type leaves
     * it unchanged.
     */
    public void onFolderClicked(ItemFolderListAdapter.ItemFolderData data) {
        if(data == null)
        {
            mLinkedCurrentFolderPath.clear();
        }
        else
        {
            switch (data.mType)
            {
                case 4:
                {
                    mLinkedCurrentFolderPath.clear();
                    mLinkedCurrentFolderPath.add(new FolderInfo("/home/.Qsync"));
                }
                    break;
                case 5:
                {
                    mLinkedCurrentFolderPath.clear();
                    String[] items = data.mFileItem.getOriginalPath().split("/");
                    // For paths starting with the box prefix, everything before the first "/"
                    // found from index 7 onward is dropped before splitting.
                    if (data.mFileItem != null && data.mFileItem.getOriginalPath() != null && !data.mFileItem.getOriginalPath().isEmpty() && data.mFileItem.getOriginalPath().startsWith(QCL_BoxServerUtil.TAS_DEFAULT_PRE_LOCAL_PATH) )
                    {
                        String remoteName = data.mFileItem.getOriginalPath();
                        int startIndex = data.mFileItem.getOriginalPath().indexOf("/", 7);
                        remoteName = data.mFileItem.getOriginalPath().substring(startIndex);
                        items = remoteName.split("/");
                    }

                    for (int iCnt = 0; iCnt < items.length; iCnt++)
                    {
                        if (items[iCnt].length() > 0)
                        {
                            mLinkedCurrentFolderPath.add(new FolderInfo("/" + items[iCnt]));
                        }
                    }
                }
                    break;
                default:
                    return;
            }

        }
    }

    /**
     * Opens the system picker for openable content of any type, with multiple selection allowed
     * and the current folder given as the starting location. A null real path does nothing. The
     * activity starts the picker, so its result arrives under RESULT_IMPORT_FILE.
     */
    private void importFile()
    {
        Intent target = new Intent(Intent.ACTION_GET_CONTENT);
        // Prepare root uri to start (mounted folder)
        String baseURI = mFolderScanner.getRealPath();
        if(baseURI == null){
            return;
        }
        Uri startFrom = Uri.parse(baseURI);
        target.addCategory(Intent.CATEGORY_OPENABLE);
        target.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        target.setDataAndType(startFrom, "*/*");
        try
        {
            mActivity.startActivityForResult(target, RESULT_IMPORT_FILE);
        } catch (ActivityNotFoundException e)
        {
            Toast.makeText(mActivity,
                    getString(R.string.please_install_a_file_manager),
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Holds the item chosen while a connection was pending and opens it when remote media becomes
     * ready. It also switches the photo, video and audio managers between cast and local output on
     * connect and disconnect.
     */
    public class BaseChromecastListener extends MediaCastListenerImpl
    {

        private FileItem mFileItem = null;
        private String mSelectItemType = "";

        public void setFileItem(FileItem fileitem, String type)
        {
            mFileItem = fileitem;
            mSelectItemType = type;
        }

        @Override
        public void onRemoteMediaInvoke()
        {
            DebugLog.log("--> BaseChromecastListener  onRemoteMediaInvoke");
            // Only a manual connection whose wait was not cancelled opens the pending item, after
            // message 2 is sent to the waiting handler. In every other case the cancel flag is
            // reset so the next wait starts clean.
            if (mConnectCastManually && !mCancelClickItemCastProcess)
            {
                if (mCastProgressHandler != null)
                    mCastProgressHandler.sendEmptyMessage(2);
                if (mSelectItemType.equals(CommonResource.PHOTO_TYPE))
                {
                    gotoPhotoPlayer(mFileItem);
                } else if (mSelectItemType.equals(CommonResource.VIDEO_TYPE))
                {
                    gotoVideoPlayer(mFileItem);
                } else if (mSelectItemType.equals(CommonResource.AUDIO_TYPE))
                {
                    gotoAudioPlayer(mFileItem);
                }
            } else
            {
                mCancelClickItemCastProcess = false;
            }
        }

        @Override
        public void onDeviceConnected(CastDevice castDevice)
        {
            DebugLog.log("--> BaseChromecastListener  onDeviceConnected");
            mConnectCastManually = true;
            if (mMultiZoneManager != null)
            {
                mMultiZoneManager.setCanShowDeviceOutputMenu(false);
            }
            updateActionbarIcon();
            // When the audio manager reports playback file type 3, it is reset, its now-playing
            // list is cleared and its notification hidden before output moves to the cast device.
            if (mAudioPlayerManager != null && mAudioPlayerManager.getCurrentPlaybackFileType() == 3)
            {
                mAudioPlayerManager.reset();
                mAudioPlayerManager.clearNowPlayingList();
                mAudioPlayerManager.hideNotificationBar();
            }
            if (mPhotoPlayerManager != null)
            {
                mPhotoPlayerManager.setOutputMode(MediaPlayerManager.OUTPUT_CHROMECAST);
            }
            if (mVideoPlayerManager != null)
            {
                mVideoPlayerManager.setOutputMode(MediaPlayerManager.OUTPUT_CHROMECAST);
            }

            if (mAudioPlayerManager != null)
            {
                mAudioPlayerManager.setOutputMode(MediaPlayerManager.OUTPUT_CHROMECAST);
            }

        }

        @Override
        public void onDeviceDisconnected()
        {
            DebugLog.log("--> BaseChromecastListener  onDeviceDisconnected");
            mConnectCastManually = false;
            if (mMultiZoneManager != null)
            {
                mMultiZoneManager.setCanShowDeviceOutputMenu(true);
            }
            updateActionbarIcon();
            if (mPhotoPlayerManager != null)
            {
                mPhotoPlayerManager.setOutputMode(MediaPlayerManager.OUTPUT_LOCAL);
            }
            if (mVideoPlayerManager != null)
            {
                mVideoPlayerManager.setOutputMode(MediaPlayerManager.OUTPUT_LOCAL);
            }
            if (mAudioPlayerManager != null)
            {
                mAudioPlayerManager.setOutputMode(MediaPlayerManager.OUTPUT_LOCAL);
            }
        }
    }

    private SwipeRefreshLayout.OnRefreshListener mOnRefreshListListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            // The spinner is stopped at once. Progress is shown by the quick-sync notice instead
            // of the swipe indicator.
            mRefreshListLayout.setRefreshing(false);
            enterRefreshEvent.onClick(null);
            showStartQuickSync(null);
        }
    };

    private FolderScanner.IFolderScannerListener mIFolderScannerListener = new FolderScanner.IFolderScannerListener() {

        // An earlier rebuild that is still alive is interrupted, which sets its flag so its posted
        // UI work skips or stops. Only then does the newest scan start its own QueryFileList.
        @Override
        public void onFolderScanResult(ArrayList<IconifiedText> directoryEntries, String resultOfFolderAndFile) {
            if(mQueryFileList != null)
            {
                if(mQueryFileList.isAlive())
                {
                    mQueryFileList.interrupt();
                }
                mQueryFileList = null;
            }
            mQueryFileList = new QueryFileList(directoryEntries, resultOfFolderAndFile);
            mQueryFileList.start();
        }

        // Scanner callbacks may arrive off the UI thread, so the adapter is notified through
        // runOnUiThread, and only while the activity is alive.
        @Override
        public void notifyDataSetChanged() {
            if(mFileListView != null)
            {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(mActivity != null && !mActivity.isDestroyed())
                        {
                            mFileListView.notifyDataSetChanged();
                        }

                    }
                });
            }
        }

        // An empty path is treated as "/". Because "/".split("/") yields no parts, the root gives
        // an empty breadcrumb. "/a/b" splits into "", "a", "b", and starting at index 1 skips the
        // empty head, giving "/a" and "/b".
        @Override
        public void onRefreshBreadcrumbs(int stackSize, final String path) {
            String newPath = new String(path);
            if(newPath.length() <= 0)
            {
                newPath = "/";
            }
            String [] items = newPath.split("/");
            mLinkedCurrentFolderPath.clear();
            for(int i = 1; i < items.length; i++)
            {
                mLinkedCurrentFolderPath.add(new FolderInfo("/" + items[i]));
            }
            setCurrentFolderPath(mLinkedCurrentFolderPath);
        }

        @Override
        public void onClickFolder(String path) {

        }

        // Only a single selection opens something; several positions are ignored here.
        @Override
        public void onClickFile(ArrayList<Integer> listSelectedPosition) {
            if(listSelectedPosition == null || listSelectedPosition.size() == 0){
                return;
            }
            // open file
            if(listSelectedPosition.size() == 1){
                int index = listSelectedPosition.get(0);
                FileItem pathItem = mFileList.get(index);
                openFile(pathItem, index);
            }
        }

        @Override
        public void onSelectAll(boolean isSelectedAll)
        {
            if(mFileListView != null)
            {
                mFileListView.selectAll(isSelectedAll);
            }
        }

        @Override
        public void onSelectFile(ArrayList<Integer> listSelectedPosition) {
            if(listSelectedPosition == null || listSelectedPosition.size() == 0){
                return;
            }
            if(listSelectedPosition.size() != 1)
            {
                String tips = "";
                Iterator<Integer> iterator = listSelectedPosition.iterator();
                while(iterator.hasNext()){
                    int index = iterator.next();
                    FileItem pathItem = mFileList.get(index);
                    tips += pathItem.getName() + ",";
                }
            }

        }

        @Override
        public void onMultiMoveFile(ArrayList<Integer> listSelectedPosition){
            if(listSelectedPosition == null || listSelectedPosition.size() == 0){
                return;
            }
            showMultiMoveFileDialog(listSelectedPosition);
        }

        @Override
        public void onMultiDeleteFile(ArrayList<Integer> listSelectedPosition)
        {
            if(listSelectedPosition == null || listSelectedPosition.size() == 0){
                return;
            }
            showMultiDeleteFileDialog(listSelectedPosition);
        }

        // CHOICE_MODE_NONE returns to single-select and CHOICE_MODE_MULTIPLE enters multi-select.
        // Other modes change nothing.
        @Override
        public void onSetListChoiceMode(int listChoiceMode) {
            switch (listChoiceMode){
                case AbsListView.CHOICE_MODE_NONE:
                    showSingleSelectMode();
                    break;
                case AbsListView.CHOICE_MODE_MULTIPLE:
                    showMultiSelectMode();
                    break;
            }//end switch
        }

        @Override
        public void onShowFab(boolean isShow)
        {
            mFragmentCallback.onShowFab(true);
        }
    };

    /**
     * Imports picked content into the current folder. onPreExecute shows the progress dialog if
     * none exists and disables the import menu. doInBackground copies either the single data URI
     * or every ClipData item. onPostExecute closes the dialog, rescans and re-enables import.
     */
    private class CopyUriTask extends AsyncTask<Intent, String, Object>
    {
        private String serverUniqueId;
        public CopyUriTask(String serverUniqueID)
        {
            serverUniqueId = serverUniqueID;
        }

        @Override
        protected void onPreExecute() {

            QCL_Cancel cancel = new QCL_Cancel();
            if(mQBU_ProgressDialog == null){
                mQBU_ProgressDialog = new QBU_ProgressDialog(mActivity);
                mQBU_ProgressDialog.setDialogParam(mActivity.getString(R.string.subtitle_import), mActivity.getString(R.string.str_current_running),
                        true,
                        true,
                        false,
                        5664789,
                        QsyncApplication.mAppContext.getString(R.string.notifi_channel_name_import_file),
                        90105,
                        R.drawable.ic_import_export_black_24dp,
                        R.string.hide,
                        null,
                        0,
                        null,
                        0,
                        null,
                        cancel
                );
                mQBU_ProgressDialog.show();
            }
            isMenuImportEnabled = false;
            mActivity.invalidateOptionsMenu();
        }

        @Override
        protected Intent doInBackground(Intent[] uri) {
            Intent importData = uri[0];
            // A multiple pick arrives as ClipData with getData() null; a single pick arrives in
            // getData().
            if(importData.getData() == null)
            {
                ClipData clipData = importData.getClipData();
                if(clipData != null)
                {
                    int count = clipData.getItemCount();
                    for (int i = 0; i < count; i++) {
                        // The screen was left (onDestroy cleared the scanner): the rest is not copied.
                        if(mFolderScanner == null)
                            break;
                        ClipData.Item item = clipData.getItemAt(i);
                        Uri uriItem = item.getUri();

                        // Each target name is resolved just before its own copy, after the
                        // previous item's copy call has returned. Two picks both named "a.txt"
                        // therefore become "a.txt" and "a (1).txt".
                        final String strConvertFilePath = parseSingleUri(uriItem);
                        if(mQBU_ProgressDialog != null)
                        {
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if(mActivity != null && !mActivity.isDestroyed() && mFolderScanner != null)
                                    {
                                        // Rescanning for each item makes earlier copies appear
                                        // while the batch continues.
                                        mFolderScanner.refreshList();
                                        mQBU_ProgressDialog.setDialogMessage(strConvertFilePath);
                                    }
                                }
                            });
                        }

                        copyFromUri(getContext(), serverUniqueId, uriItem, strConvertFilePath);
                    }
                }

            }
            else
            {
                Uri uri1 = importData.getData();
                final String strConvertFilePath = parseSingleUri(uri1);
                if(mQBU_ProgressDialog != null)
                {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(mActivity != null && !mActivity.isDestroyed())
                            {
                                mQBU_ProgressDialog.setDialogMessage(strConvertFilePath);
                            }

                        }
                    });
                }
                copyFromUri(getContext(), serverUniqueId, uri1, strConvertFilePath);

            }
            return  null;
        }

        @Override
        protected void onPostExecute(Object o) {
            if(mQBU_ProgressDialog != null){
                mQBU_ProgressDialog.setDialogTerminated();
                mQBU_ProgressDialog = null;
            }
            if(mFolderScanner != null)
                mFolderScanner.refreshList();
            isMenuImportEnabled = true;
            mActivity.invalidateOptionsMenu();
        }

    }

    /**
     * Passed with every quick-sync request. When the sync log finishes, the list is rescanned on
     * the UI thread if the activity and scanner still exist.
     */
    private FolderSyncManager.IFolderSyncListener mIFolderSyncListener = new FolderSyncManager.IFolderSyncListener() {

        @Override
        public void onCompleteSyncLog(long enqueueTime) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(mActivity != null && !mActivity.isDestroyed()){
                        if(mFolderScanner != null){
                            mFolderScanner.refreshList();
                        }
                    }
                }
            });

        }
    };

    /**
     * Tags the request with this class and the current server id.
     */
    private void doQuickSync(){
        SyncFileManager.getInstance(mActivity).doQuickSync(FolderSyncFragment.class, mServer.getUniqueID(), mIFolderSyncListener);
    }

    /**
     * Delegates to the scanner, so it can only be called after the scanner exists.
     */
    void showPath(String path, String displayPath, String remotePath, String serverUniqueId)
    {
        mFolderScanner.gotoPath(path, displayPath, remotePath, serverUniqueId);
    }

    /**
     * Rebuilds the visible list from one scan. A first UI post replaces mFileList and the adapter
     * items. The thread then acquires a session if none exists and a network is available. A
     * second UI post updates the drawer's server name and account, the root list and the selected
     * folder.
     */
    public class QueryFileList extends Thread {

        private ArrayList<IconifiedText> mDirectoryEntries = null;
        private String mResultOfFolderAndFile = null;
        private boolean mIsInterrupted = false;
        private QBW_CommandResultController mResult = new QBW_CommandResultController();

        public QueryFileList(ArrayList<IconifiedText> DirectoryEntries, String resultOfFolderAndFile) {
            setName("QueryFileList");
            mDirectoryEntries = DirectoryEntries;
            mResultOfFolderAndFile = resultOfFolderAndFile;
        }

        @Override
        public void run() {
            super.run();
            // The server id saved under "folder_sync_server_uniqueid" ("" when absent) is stamped
            // on every item and used for its remote mapping.
            String uniqueID = mActivity.getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE).getString("folder_sync_server_uniqueid","");
            final SyncFileManager syncFileManager = SyncFileManager.getInstance(mActivity);
            mActivity.runOnUiThread(new Runnable()
            {
                @Override
                public void run() {
                    // A rebuild replaced before it ran leaves the newer one's list as it is.
                    if(mActivity == null || mActivity.isDestroyed() || mIsInterrupted)
                    {
                        return;
                    }
                    boolean isLoginServer = syncFileManager.isLoginServer();

                    // Null entries leave the current items untouched, but the adapter, display
                    // mode and count text are still refreshed.
                    if (mDirectoryEntries != null)
                    {
                        mFileListView.dropItemList();
                        mFileList.clear();
                        int index = 0;
                        Iterator<IconifiedText> listIter = mDirectoryEntries.iterator();

                        while (listIter.hasNext())
                        {
                            // Stops adding items once a newer scan has replaced this one; the newer
                            // thread clears the list again.
                            if (mIsInterrupted)
                                break;
                            IconifiedText it = listIter.next();
                            boolean isDirectory = it.isDirectory();
                            String filePath = it.getPath();
                            if(isDirectory){
                                filePath = SyncUtils.formatDir(filePath);
                            }
                            String type = isDirectory ? CommonResource.FOLDER_TYPE:"";
                            DebugLog.log("FolderSync: getText:" + it.getText() + ", isDirectory:" + isDirectory);
                            // getFullPath keeps a directory path ending in a separator whole, so a
                            // folder maps to its own remote folder while a file maps to its
                            // parent's. For example, "/x/a.txt" maps "/x/".
                            String targetPath = FilenameUtils.getFullPath(filePath);
                            targetPath = FolderSyncPairManager.getInstance(mActivity).getFolderSyncRemoteDir(uniqueID, targetPath);
                            FileItem fileItem = FileItem.newFileItem(isDirectory, filePath, targetPath);
                            fileItem.setType(type);
                            fileItem.setPath(filePath);
                            fileItem.setTime(it.getTime());
                            fileItem.setServerUniqueId(uniqueID);
                            mFileList.add(fileItem);
                            // The checked state is taken from the selection stored at the same
                            // index, so a selection survives a rescan by position.
                            boolean checked = getSelectItemPosition(index) == null ? false : true;
                            int hash = SystemConfig.getNasFileHashCode(fileItem);
                            if(isDirectory){
                                fileItem.setFolderPath(it.getText());
                                fileItem.setSize("0");
                                // Folders are added with kind 0, their display text as folder path
                                // and size "0". Files use kind 1 and the entry's info string as
                                // size.
                                mFileListView.addItem(0, it.getText(),true, isLoginServer, fileItem, checked,hash);
                            }else{
                                fileItem.setSize(it.getInfo());
                                mFileListView.addItem(1, it.getText(), true, isLoginServer, fileItem, checked, hash);
                            }
                            index++;
                        }
                        // Publishes the rebuilt list to CommonResource for other screens.
                        CommonResource.setFileList(mFileList);
                    }
                    mFileListView.notifyDataSetChanged();
                    // Display mode 1 is used for the list layout and 0 for the grid.
                    mFileListView.setDisPlayMode(mListViewType ? 1 : 0);
                    mNumberofFiles.setText(mResultOfFolderAndFile);
                    mNumberofFiles.setPadding(0, 10, 0, 0);
                }
            });

            try
            {
                // The inherited session is acquired once and reused by later rebuilds. Without a
                // network it stays null, and the drawer account is not updated.
                if (session == null)
                {
                    if (QCL_NetworkCheck.networkIsAvailable(mActivity))
                    {
                        session = SessionManager.getSingletonObject().acquireSession(mServer, mResult);
                    }
                }
            } catch (Exception e)
            {
                e.printStackTrace();
            }
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(mFolderScanner != null)
                    {
                        if(mFileList != null)
                        {
                            ((IDrawerSetInfo) mActivity).setServerName(mServer.getInternalModelName());
                            if(session != null)
                            {
                                ((IDrawerSetInfo) mActivity).setServerAccount(session);
                            }
                            // At root the same list is also given to the drawer as its sync
                            // folders and to FolderSyncActivity as its root file list.
                            if(mFolderScanner.isAtRoot())
                            {
                                ((IDrawerSetInfo) mActivity).setDrawerSyncFolder(mFileList,true);
                                ((FolderSyncActivity) mActivity).setRootfileList(mFileList);
                            }
                        }
                        String folderName = mFolderScanner.getCurrentFolderDisplayName();
                        String folderPath = mFolderScanner.getRealPath();
                        if(folderName != null)
                        {
                            ((IDrawerSetInfo) mActivity).selectMenuItem(folderName, folderPath);
                        }
                    }
                }
            });
        }

        /**
         * Besides the thread interrupt, this sets the flag that the posted UI work checks and
         * cancels any session command still running through mResult.
         */
        @Override
        public void interrupt() {
            super.interrupt();
            mIsInterrupted = true;
            mResult.cancel();
        }
    }

    /**
     * Given to the scanner at construction. It handles messages only through the default Handler
     * behaviour.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };
}
