/*
 * Lists the files and folders kept on the device for offline browsing. With a logged-in NAS server
 * it starts at that server's share roots; without a login it starts from entries that each name a
 * server and then descends into one server's share roots. Listing, search, remote rename and
 * multi-delete run in a BackgroundOperationTask, an AsyncTask that picks a named operation from
 * its map, fills mTaskFileList in the background and hands it to onPostExecute. onPostExecute
 * sorts a non-empty result and calls setFileList, which refreshes the count label, rebuilds the
 * folder view and, for some list types, starts a quick sync. Navigation state lives in
 * mLinkedCurrentFolderPath, pushed into CommonResource after each change so the task reads the new
 * path, while static paging and scroll fields are shared across instances. Multi-pick runs in an
 * ActionMode, and getFileListThread cancels the running list task before starting another, so only
 * one listing held in mBackgroundTask is active at a time.
 */
package com.zendavel.qsyncpro.nasfilelist;

import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.view.ActionMode;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.zendavel.chromecast.ChromeCastManager;
import com.zendavel.chromecast.MediaCastListenerImpl;
import com.zendavel.qsyncpro.R;
import com.zendavel.qsyncpro.common.CommonResource;
import com.zendavel.qsyncpro.common.backgroundtask.BackgroundTask;
import com.zendavel.qsyncpro.common.backgroundtask.StatusUpdateListener;
import com.zendavel.qsyncpro.common.backgroundtask.impl.BackgroundDeleteTask;
import com.zendavel.qsyncpro.common.component.FolderInfo;
import com.zendavel.qsyncpro.common.uicomponent.MultiSelectAdapter;
import com.zendavel.qsyncpro.common.util.MultiIconUtil;
import com.zendavel.qsyncpro.common.viewholder.ViewHolder;
import com.zendavel.qsyncpro.controller.NasDaemonTaskState;
import com.zendavel.qsyncpro.database.OfflineFileInfoDatabaseManager;
import com.zendavel.qsyncpro.datastruct.FileItem;
import com.zendavel.qsyncpro.transferstatus.SyncUtils;
import com.lanmetro.base.ui.widget.folderview.QBU_FolderViewListener;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.debugtools.DebugLog;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import org.talraren.filemanager.util.FileUtils;
import org.talraren.filemanager.util.MimeTypes;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.AbsListView;
import com.zendavel.qsyncpro.Interface.IServer;
import com.zendavel.qsyncpro.QsyncApplication;
import com.zendavel.qsyncpro.common.ConfigDebugToast;
import com.zendavel.qsyncpro.common.DynamicPermissionManager;
import com.zendavel.qsyncpro.mediaplayer.MediaPlayerManager;
import com.zendavel.qsyncpro.transferstatus.SyncFileManager;
import com.lanmetro.base.ui.widget.permission.QBU_DynamicPermissionCallback;
import org.apache.commons.io.FilenameUtils;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.view.MenuInflater;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import com.zendavel.qsyncpro.Interface.IDrawerSetInfo;
import com.zendavel.qsyncpro.common.CommonFunctions;
import com.zendavel.qsyncpro.common.SystemConfig;
import com.zendavel.qsyncpro.common.component.SearchViewExt;
import com.zendavel.qsyncpro.common.viewholder.ViewHolderListFileWithThirdInfo;
import com.lanmetro.base.ui.widget.dialog.QBU_MessageDialog;
import com.lanmetro.common.library.sdcard.QCL_File;
import com.lanmetro.common.library.util.QCL_NetworkCheck;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ArrayAdapter;
import com.zendavel.qsyncpro.controller.ListController;
import com.zendavel.qsyncpro.multimediadevicelist.MultiMediaDeviceActivity;
import com.zendavel.qsyncpro.transferstatus.TransferManager;
import com.zendavel.qsyncpro.transferstatus.TransferStatusDefineValue;
import com.lanmetro.base.ui.activity.toolbar.QBU_Toolbar;
import java.util.Iterator;
import android.content.ActivityNotFoundException;
import android.content.res.XmlResourceParser;
import android.net.Uri;
import android.os.StatFs;
import com.zendavel.qsyncpro.common.util.CacheParse;
import com.zendavel.qsyncpro.mediaplayer.AudioPlayerActivity;
import com.zendavel.qsyncpro.mediaplayer.PhotoPlayerActivity;
import com.zendavel.qsyncpro.uploadfile.UploadFolderSelectorActivity;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogManagerV2;
import com.lanmetro.common.library.sdcard.QCL_Uri;
import com.lanmetro.common.library.util.QCL_FileSizeConvert;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;
import org.talraren.filemanager.util.MimeTypeParser;
import org.xmlpull.v1.XmlPullParserException;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import com.zendavel.qsyncpro.common.backgroundtask.BackgroundTaskManager;
import com.zendavel.qsyncpro.controller.AuthController;
import com.zendavel.qsyncpro.transferstatus.SyncProcessHelper;
import com.lanmetro.base.wrapper.loginmanager.QBW_SessionManager;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_ServerController;
import com.lanmetro.base.wrapper.loginmanager.datastruct.QBW_SessionManagerConfiguration;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.common.library.util.QCL_HelperUtil;
import java.util.HashMap;
import android.database.Cursor;
import android.widget.FrameLayout;
import com.zendavel.qsyncpro.controller.LocalFileListController;
import com.zendavel.qsyncpro.transferstatus.SessionManager;
import com.google.android.gms.cast.CastDevice;
import com.zendavel.qsyncpro.backgroundtask.BackgroundTaskListActivity;
import com.zendavel.qsyncpro.jsonTypeRef.qbox_get_sync_log;
import com.zendavel.qsyncpro.transferstatus.TransferExTask;
import com.zendavel.qsyncpro.transferstatus.TransferTaskParam;
import java.util.Hashtable;
import java.util.List;
import com.zendavel.qsyncpro.multizone.MultiZoneUtil;
import com.zendavel.qsyncpro.sharelinksetting.ShareLinkSettingExActivity;
import com.zendavel.qsyncpro.zipsettings.ZipSettingsActivity;
import com.lanmetro.base.ui.widget.dialog.QBU_UtilViewHolder;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogMgr;

public class OfflineFolderFileListFragment extends BaseFileListFragment implements MultiSelectAdapter.OnFileInfoClickListener, MultiSelectAdapter.OnFileItemClickListener{

    private final static int MODE_DELETE_FILE = 0;
    private final static int MODE_COPY_FILE = 1;
    private final static int MODE_MOVE_FILE = 2;
    private final static int MODE_RENAME_FILE = 3;
    private final static int MODE_MULTICOPY_FILE = 4;
    private final static int MODE_MULTIMOVE_FILE = 5;
    private final static int MODE_DOWNLOAD_FILE = 6;
    private final static int MODE_ZIP_FILE = 7;
    private final static int MODE_UNZIP_FILE = 8;
    private final static int MODE_SHARE_LINK_ITEM = 9;

    /**
     * Mode codes carried as View tags on the multi-select buttons, set in setMultiButton and read
     * back by multiEvent and MultiEventThread. Delete is 0, move 1 and copy 2, so the numbering
     * does not follow the declaration order.
     */
    private final static int MULTI_DEL = 0;
    private final static int MULTI_COPY = 2;
    private final static int MULTI_MOVE = 1;
    private final static int MULTI_MORE = 4;
    private final static int MULTI_COMPRESS = 5;
    private final static int MULTI_DOWNLOAD = 3;
    private final static int MULTI_CANCEL_OFFLINE = 7;
    private final static int MULTI_SHARE_LINK = 8;
    private final static int MULTI_STREAMING_TO = 9;

    /**
     * Item ids added to the per-row context menu. onContextItemSelected translates each into a
     * doFileDetailCommand number: MENU_RENAME 5 stays command 5, while MENU_DELETE 4 becomes
     * command 8.
     */
    private final static int MENU_OPEN = 2;
    private final static int MENU_SEND = 3;
    private final static int MENU_DELETE = 4;
    private final static int MENU_RENAME = 5;

    /**
     * Which listing level doListItemsInCurrentPath produced. LIST_WITH_LOGIN is set whenever a
     * login server exists, LIST_WITHOUT_LOGIN_L1 at stack size 0 without a login, and
     * LIST_WITHOUT_LOGIN_L2 at size 1 or deeper. OfflineItemRefresh starts a quick sync only for
     * LIST_WITH_LOGIN and LIST_WITHOUT_LOGIN_L2.
     */
    private enum ListType {
        LIST_WITH_LOGIN,
        LIST_WITHOUT_LOGIN_L1,
        LIST_WITHOUT_LOGIN_L2,
    }

    /**
     * Page size that enterRefreshEvent restores into the static showCount. The folder-entry paths
     * write the literal 500 instead, which is the same value.
     */
    private final static int DEFAULT_SHOW_ITEM_COUNT = 500;

    private RelativeLayout noticeTextViewLayout = null;
    private SwipeRefreshLayout mRefreshListLayout = null;

    private ArrayList<FileItem> selectMediaItem = new ArrayList<FileItem>();

    /**
     * Set true just before a listing starts and cleared again in onPostExecute and onCancelled.
     */
    private boolean refreshFlag = false;//using for checking gridView and listView whether has refresh or not

    /**
     * Upper-menu visibility, flipped by updateUpperMenuStatus between VISIBLE and GONE.
     * ShowHideUpperMenu only records the value and changes no view.
     */
    private int showUpperMenu = View.GONE;

    /**
     * Display path rebuilt by initViewComponents from the folder stack, "/" at the top level.
     * Long-press handling and processBackPressed compare it with "/" and "" to know whether the
     * user is inside a folder.
     */
    private String currentPath = "";

    private String filter_key = "";
    /**
     * Current search text. While mInSearchMode is true, a refresh reruns the search instead of
     * relisting, and processBackPressed leaves search mode before it would pop a folder.
     */
    private String mSearchKey = null;
    private boolean mInSearchMode = false;
    private enum PickMode{
        MODE_SINGLE_PICK,
        MODE_MULTI_PICK,
    }

    /**
     * Toggled by pickModeClickProcess. MODE_MULTI_PICK means the ActionMode is showing and row
     * taps toggle check boxes instead of opening items.
     */
    private PickMode currentPickMode = PickMode.MODE_SINGLE_PICK;

    /**
     * Item last tapped in single-pick mode. The player helpers and the cast listener read it, and
     * ProgressDlgOnKeyListener clears it to stop a pending cast launch.
     */
    private FileItem currentFile;
    /**
     * Folder-stack depths that separate the listing levels. Logged in, size 0 lists share roots
     * and anything larger lists offline files. Without a login, size 0 lists entries whose titles
     * carry a NAS uid and user id, size 1 lists one server's share roots, and more is a folder
     * inside a share.
     */
    private static int SECOND_LAYER_WITH_LOGIN = 1;
    private static int SECOND_LAYER_WITHOUT_LOGIN = 1;

    private static int FIRST_LAYER_WITH_LOGIN = 0;
    private static int FIRST_LAYER_WITHOUT_LOGIN = FIRST_LAYER_WITH_LOGIN;
    private InputMethodManager imm = null;

    /**
     * Error context for session acquisition in doInBackground. It is created lazily there and
     * reset before each operation.
     */
    private QBW_CommandResultController mErrorHandlingContext = null;

    /**
     * Listing task started by getFileListThread, kept so a newer listing or onDestroy can cancel
     * it. Search, rename and delete tasks are created separately and are not stored here.
     */
    public BackgroundOperationTask mBackgroundTask = null;
    /**
     * Static reference that mMultiDownloadInitializeFinishHandler clears whenever it handles a
     * message.
     */
    private static Thread multiDownloadInitialThread = null;

    /**
     * Set at the end of init so the first onResume after it skips a second listing; onResume then
     * clears it.
     */
    private boolean mIsOnCreateCalled = false;
    /**
     * Guards init() so onStart binds the views and starts the first listing only once per
     * instance.
     */
    private boolean mInit = false;

    /**
     * Size of the last list delivered to onPostExecute, 0 for null. onPrepareOptionsMenu shows
     * sorting only above one item, and view and edit only when the list is non-empty.
     */
    private int mFileCount = 0;

    /**
     * Paging state is static, so every instance of this fragment shares it. Navigation resets
     * showStart to 0 and showCount to 500. totalItem comes from setTotal; when it is larger than
     * the loaded list, the count label reads as a partial page.
     */
    public static int showStart = 0;
    public static int showCount = 500;
    public static int totalItem = 0;
    public static int cacheCount = 0;


    int temp;
    /**
     * Row to restore after a listing. onScroll stores the first visible index plus one, or -1 at
     * the top. onPostExecute selects it if it is below the list count, otherwise row 0.
     */
    public static int resumePosition = -1;

    //Multi-click start
    private ActionMode mActionMode = null;
    /**
     * Last count passed to selectCountChanged. onPrepareActionMode shows the cancel-offline action
     * only when it is above zero.
     */
    private int mSelectCount = 0;
    //Multi-click end

    private String mDownloadFolderPath = null;

    //cast video
    private ChromeCastManager mCastManager = null;
    /**
     * True once BaseChromecastListener sees a device connect. It is false after a disconnect, or
     * after onResume finds no cast application connected. When true but the application is not yet
     * connected, tapping a media file first shows a wait dialog.
     */
    protected boolean mConnectCastManually = false;
    protected MediaCastListenerImpl mCastListenerImpl = new BaseChromecastListener();
    /**
     * Set by any key press on the cast wait dialog. onRemoteMediaInvoke then skips opening a
     * player and resets the flag.
     */
    private boolean mCancelClickItemCastProcess = false;

    /**
     * Set by the filter button and the filter field's Enter key before they relist.
     */
    private boolean FilterList;
    private MimeTypes mMimeTypes;
    private LayoutInflater mInflater;

    /**
     * Media type of the item that raised the cast wait dialog. onRemoteMediaInvoke uses it to pick
     * the player once the cast application responds.
     */
    private String mSelectItemType = "";

    private ListType mListType = ListType.LIST_WITH_LOGIN;
    private String mDefaultBrowseFolder = null;
    private LinkedList<FolderInfo> mRestoreCurrentFolderPathLinkedList = null;
    /**
     * Server used while browsing without a login. doListItemsInCurrentPath builds it at stack size
     * 1 from the tapped entry's server uid and title, then hands it to the activity through
     * setServer.
     */
    private QCL_Server mNotLoginServer = null;

    /**
     * Offline destination folder for the login server, resolved in onCreate. onCancelled clears
     * the shown list only when the cancelled task was listing exactly this path.
     */
    private String mOfflineDestFloderPath = "";

    /**
     * Handler returned by the waiting-dialog helper in showWaitCastProcessDlg. onRemoteMediaInvoke
     * posts message 2 to it before opening a player.
     */
    private Handler mCastProgressHandler;

    private TextView mNumberofFiles = null;

    private ViewGroup listViewLayout = null;

    /**
     * Logs pid, file name, status and percent each time BackgroundTaskManager reports on a
     * BackgroundDeleteTask; any other task type is ignored. doMultipleDeletion registers it after
     * queuing a delete.
     */
    private StatusUpdateListener mDeleteStatusListener = new StatusUpdateListener(){

        @Override
        public void onUpdate(BackgroundTask task) {
            if (task != null && task instanceof BackgroundDeleteTask) {
                BackgroundDeleteTask busyTask = (BackgroundDeleteTask) task;
                int pid = busyTask.getPid();
                NasDaemonTaskState taskState = busyTask.getState();
                busyTask.getSession();
                DebugLog.log("DeleteStatusListener, " + String.format("pid:%s, fileName:%s, status:%s, percent:%s", pid, taskState.getFilename(), taskState.getStatus(), taskState.getPercent()));
            }
        }
    };

    /**
     * No-op callback handed to startQuickSync in OfflineItemRefresh, so the fragment does not
     * react to the sync thread's progress.
     */
    private IThreadCallback mThreadCallback = new IThreadCallback() {
        @Override
        public void onCancelled() {

        }

        @Override
        public void onThreadStart() {

        }

        @Override
        public void onThreadCompleted(Object object, int iAction, int iResult) {

        }

        @Override
        public void onThreadCompletedUI() {

        }
    };

    /**
     * Moves focus to the row chosen by keyboard or D-pad. The previously focused child is made
     * non-focusable so focus cannot stay there, then the new row is made focusable and takes
     * focus.
     */
    AdapterView.OnItemSelectedListener itemListOnItemSelected = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view,
                                   int position, long id) {
            DebugLog.log("0316 itemListOnItemSelected - position: " + position);
            if (parent.getFocusedChild() != null) {
                parent.getFocusedChild().setFocusable(false);
            }
            if (view != null) {
                view.setFocusable(true);
                view.requestFocus();
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    /**
     * Builds the long-press context menu for a list or grid row, titled with the item name. The
     * folder icon is chosen by whether the local file at path and name is a directory, so a
     * missing local copy counts as a file. Files also get Send; every row gets Rename and Delete.
     * A menuInfo that is not an AdapterContextMenuInfo is logged and leaves the menu empty.
     */
    private View.OnCreateContextMenuListener onCreateContextMenuListener = new View.OnCreateContextMenuListener() {
        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

            int viewId = v.getId();
            if (viewId == mListView.getId() || viewId == mGridView.getId()) {
                try {
                    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
                    FileItem file = mFileList.get(info.position);
                    File targetFile = FileUtils.getFile(file.getPath(), file.getName());
                    menu.setHeaderTitle(file.getName());
                    if (targetFile.isDirectory()) {
                        menu.setHeaderIcon(getResources().getDrawable(MultiIconUtil.ICON_FOLDER));
                    } else {
                        menu.setHeaderIcon(MultiIconUtil.getIconFilterResId(file));
                        menu.add(0, MENU_SEND, 0, R.string.menu_send);
                    }
                    menu.add(0, MENU_RENAME, 0, R.string.menu_rename);
                    menu.add(0, MENU_DELETE, 0, R.string.menu_delete);
                } catch (ClassCastException e) {
                    Log.e("error", "bad menuInfo", e);
                }
            }
        }
    };

    /**
     * Pull-to-refresh. The spinner stops at once because the listing task shows its own progress
     * dialog, then the same handler as the refresh menu item runs.
     */
    private SwipeRefreshLayout.OnRefreshListener mOnRefreshListListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            mRefreshListLayout.setRefreshing(false);

            enterRefreshEvent.onClick(null);
        }
    };

    /**
     * Refresh handler used by pull-to-refresh, the refresh and sync menu items, a successful local
     * rename and RecursiveDeleteTask. In search mode it reruns the search with the key stored for
     * the server, or with mSearchKey when there is no server. Otherwise it resets paging and
     * scroll and lists by the current folder's type: a team folder root uses operation 3, an empty
     * stack uses getFileListThreadWithoutCache with operation 1, and anything else uses operation
     * 0.
     */
    private View.OnClickListener enterRefreshEvent = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mInSearchMode){
                String nasUniqueId = getSearchServerUniqueID();
                String seachKey = nasUniqueId != null ? getStoredSearchKey(nasUniqueId) : mSearchKey;
                doSearch(nasUniqueId, seachKey, currentPath);
            }else {
                // A refresh starts again from the first page and the top row.
                refreshFlag = true;
                resumePosition = -1;
                showStart = 0;
                showCount = DEFAULT_SHOW_ITEM_COUNT;
                cacheCount = 0;

                FolderInfo currentFolder = CommonResource.getCurrentFolderInfo();
                String folderType = null;
                if (null != currentFolder) {
                    folderType = currentFolder.getFolderType();
                }
                if (CommonResource.FOLDER_TYPE_QSYNC_TEAM.equals(folderType)) {
                    getFileListThread(3);
                } else if (currentFolder == null) {
                    getFileListThreadWithoutCache(1, false);
                } else {
                    getFileListThread(0);
                }
                // Receives the clicked view, which is null for pull-to-refresh and for the menu
                // items.
                showStartQuickSync(v);
            }
        }
    };

    /**
     * Enters or leaves multi-pick on long press, but only inside a folder, where currentPath is
     * longer than one character. A null arg starts the selection title blank; any other arg starts
     * it at 1.
     */
    private QBU_FolderViewListener.OnItemLongClickListener mOnItemLongClickListener = new QBU_FolderViewListener.OnItemLongClickListener() {
        @Override
        public void onItemLongClick(int position, Object arg) {
            if (currentPath != null && currentPath.length() > 1) {
                if (arg == null) {
                    pickModeClickProcess(false, false);
                } else {
                    pickModeClickProcess(false, true);
                }
            }
        }
    };

    /**
     * Hides the soft keyboard if it is shown and forwards a back key to the activity. A
     * NullPointerException, for instance from a missing input manager or filter field, falls back
     * to finishing the activity.
     */
    private View.OnClickListener backEvent = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
	        try {
                if (imm.isActive()) {
                    imm.hideSoftInputFromWindow(((EditText) mRootView.findViewById(R.id.filter_edit)).getWindowToken(), 0);
                }
                mActivity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
            } catch (NullPointerException e) {
                mActivity.finish();
            }
        }
    };

    /**
     * Hides the keyboard if shown and closes the activity.
     */
    private View.OnClickListener homeEvent = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (imm.isActive()) {
                imm.hideSoftInputFromWindow(((EditText) mRootView.findViewById(R.id.filter_edit)).getWindowToken(), 0);
            }
            mActivity.finish();
        }
    };

    /**
     * Dispatches a multi-select button by the int mode in its tag; a view without a tag fails the
     * cast and is only logged. Every mode except cancel-offline needs a network under the current
     * settings. MULTI_MORE only toggles the upper menu; any other mode builds a MultiEventThread
     * and calls run() directly. Because run() is called directly, rows are collected on the
     * caller's thread, and the action is then posted through runOnUiThread.
     */
    private View.OnClickListener multiEvent = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            try {
                int mode = (int) v.getTag();

                // Cancelling offline items works without a network connection
                if (mode != MULTI_CANCEL_OFFLINE) {
                    if (!SyncUtils.isNetworkAvailableWithSetting(mActivity)) {
                        Toast.makeText(mActivity, R.string.noNetwork, Toast.LENGTH_LONG).show();
                        return;
                    }
                }

                if (mode == MULTI_MORE) {
                    updateUpperMenuStatus();
                } else {
                    new MultiEventThread(mode).run();
                }
            } catch (Exception e) {
                DebugLog.log(e);
            }
        }
    };

    /**
     * Applies the filter field: the text goes into filter_key, the list is marked filtered and
     * relisted with operation 0.
     */
    private View.OnClickListener filterEvent = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            FilterList = true;
            filter_key = ((EditText) mRootView.findViewById(R.id.filter_edit)).getText().toString();

            getFileListThread(0);
        }
    };

    /**
     * Empties the filter field without relisting.
     */
    private View.OnClickListener searchCancelEvent = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            EditText searchEditEditText = (EditText) mRootView.findViewById(R.id.filter_edit);
            searchEditEditText.setText("");
        }

    };

    private View.OnClickListener enterMoreMenuEvent = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            updateUpperMenuStatus();
        }
    };

    /**
     * Select-all toggle. Selecting marks every row and gives folders offline flag 2. It then
     * passes one lookup key per row to querySelectedOfflineItem; deselecting clears all positions.
     * Either way the folder view gets the new state and the ActionMode title shows the new count.
     */
    private View.OnClickListener multi_allEvent = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            mIsSelectAll = !mIsSelectAll;
            if (mIsSelectAll) {
                int fileListSize = mFileList.size();

                ArrayList<String> checkOfflineItems = new ArrayList<>();

                for (int i = 0; i < fileListSize; i++) {
                    setSelectItemPosition(i);
                    FileItem fileItem = mFileList.get(i);
                    if (CommonResource.isFolderType((fileItem.getType()))) {
                        // Flag 2 marks a folder. The cancel-offline case in MultiEventThread looks
                        // for it to choose the path-based route that handles folders and files
                        // together.
                        setItemAsOfflinePosition(i, (byte) 2, false);
                    }
                    // The lookup key concatenates server unique id, NAS uid, user id, target path
                    // and name with no separator. Without a server, the NAS uid and user id parts
                    // are left empty.
                    checkOfflineItems.add(fileItem.getServerUniqueId() + (mServer != null ? mServer.getNASUid() + mServer.getNasUserId() : "") + fileItem.getTargetPath() + fileItem.getName());
                }
                querySelectedOfflineItem(checkOfflineItems, mServer, currentPath);

            } else {
                cleanSelectItemPosition();
            }

            if (null != mFileListView) {
                mFileListView.selectAll(mIsSelectAll);
            }

            int selectItemCount = getSelectItemCount();
            selectCountChanged(selectItemCount);
        }
    };

    /**
     * Runs on the main thread: drops the static multi-download thread reference and closes the
     * loading dialog.
     */
    private Handler mMultiDownloadInitializeFinishHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            try {
                multiDownloadInitialThread = null;
                CommonResource.dismissLoadingProgressDialog();
            } catch (Exception e) {
                DebugLog.log(e);
            }
        }
    };

    /**
     * Toggles one row in multi-pick mode, and the id argument carries the new state. A positive id
     * selects the row; any other value deselects it and clears the select-all flag. The row's
     * offline flag is stored as 1 or 0 together with whether the offline database holds its target
     * path and name. That lookup uses server uid, NAS uid and user id when logged in, and null for
     * those fields otherwise.
     */
    AdapterView.OnItemClickListener onUpdateItemCheckedStatusEvent = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {

            // A null view skips the check-box toggle, but the selection state below is still
            // updated.
            if(null!=view) {
                ViewHolder vHold = (ViewHolder) view.getTag();
                vHold.cBox.toggle();
            }
            OfflineFileInfoDatabaseManager manager = OfflineFileInfoDatabaseManager.getInstance();
            FileItem fileItem = mFileList.get(position);

            boolean isOffline;
            if (mServer != null) {
                isOffline = manager.queryFileExist(mServer.getUniqueID(),
                        mServer.getNASUid(), mServer.getNasUserId(),
                        fileItem.getTargetPath(), fileItem.getName());
            } else {
                isOffline = manager.queryFileExist(null, null, null,
                        fileItem.getTargetPath(), fileItem.getName());
            }
            setItemAsOfflinePosition(position, id > 0 ? (byte) 1 : (byte) 0, isOffline);

            if (id > 0) {
                setSelectItemPosition(position);
            } else {
                removeSelectItemPosition(position);
                mIsSelectAll = false;
            }
            int selectItemCount = getSelectItemCount();
            selectCountChanged(selectItemCount);
        }
    };

    /**
     * Resolves the login server when the host implements IServer, plus the cast manager and the
     * saved view type. It then creates audio, photo and video player managers for the activity's
     * server. Those three lines cast the host to IServer without a check, so the host must
     * implement it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
        mActivity = getActivity();

        if(mActivity instanceof IServer)
            mServer = SyncFileManager.getInstance(mActivity).getLoginServer();

        mCastManager = QsyncApplication.getCastManager(mActivity);
        loadViewType();

        mAudioPlayerManager = MediaPlayerManager.initialize(mActivity, ((IServer)mActivity).getServer(), null, "audio");
        mPhotoPlayerManager = MediaPlayerManager.initialize(mActivity, ((IServer)mActivity).getServer(), null, "photo");
        mVideoPlayerManager = MediaPlayerManager.initialize(mActivity, ((IServer)mActivity).getServer(), null, "video");

        mOfflineDestFloderPath = CommonResource.getOfflineFileDestFolder(mActivity, mServer);
    }

    @Override
    public String getActionBarTitleString() {
        return getString(R.string.offline_browsing);
    }

    /**
     * init() reads mRootView, which init(ViewGroup) stores; mInit limits init() to one run.
     */
    @Override
    public void onStart(){
        super.onStart();
        if(!mInit)init();
    }

    /**
     * Stores the root view, registers this fragment's list-item listener with SyncFileManager
     * under its unique id, and wires pull-to-refresh. deinit clears the listener under the same
     * id.
     */
    @Override
    protected boolean init(ViewGroup rootview){
        mRootView = rootview;

        SyncFileManager.getInstance(mActivity).setOnNasFileListItemListener(getFragmentUniqueID(), mIOnListItemListener);

        mRefreshListLayout = (SwipeRefreshLayout)mRootView.findViewById(R.id.refresh_swipe_refresh_layout);
        mRefreshListLayout.setOnRefreshListener(mOnRefreshListListener);

        return true;
    }

    @Override
    protected void deinit(){
        SyncFileManager.getInstance(mActivity).setOnNasFileListItemListener(getFragmentUniqueID(), null);
    }

    /**
     * Relists the current folder silently; isHasError is passed on as the task's refresh-list-only
     * flag.
     */
    @Override
    protected void onListNotifyChanged(boolean isHasError) {
        getFileListThread(CommonResource.getCurrentFolderPath(), 0, true, isHasError);
    }

    /**
     * Guarded on mListView, but the notification goes to mFileListView.
     */
    @Override
    protected void onListNotifyDataSetChanged() {
        if(mListView!=null) {
            mFileListView.notifyDataSetChanged();
        }
    }

    /**
     * Operations routed through mIFileOperation. In the implementation below only doDisableOffline
     * does work, by calling doOfflineBrowsingOff.
     */
    private interface IFileOperation{
        void doDelete();
        void doDisableOffline(ArrayList<FileItem> multiPick);
        void doDisableOfflineMulti(ArrayList<FileItem> multiPick);
    }

    /**
     * Single-pick tap on a row. The three special folder types push their own stack entries and
     * list. Other folder types push the folder, reset paging and list with operation 0 or 4
     * depending on type. Audio, photo and video files open the matching player; any other file
     * opens in an external viewer after a storage permission check.
     */
    AdapterView.OnItemClickListener singleEvent = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, final int listPosition, long id) {

            cancelOfflineRefresh();

            // A missing or empty list ignores the tap.
            if(mFileList==null || mFileList.size()<=0)
                return;
            final FileItem fileItem;
            fileItem = mFileList.get(listPosition);
            if (fileItem == null) {
                return;
            }

            String type = fileItem.getType();

            mListItemSelectPos = listPosition;

            DebugLog.log("fileItem.getName(): " + fileItem.getName());
            currentFile = fileItem;

            if (type.equals(CommonResource.FOLDER_TYPE_QSYNC)) {
                enteringQsyncFolder(fileItem);
            } else if (type.equals(CommonResource.FOLDER_TYPE_QSYNC_TEAM)) {
                enteringTeamFolder(fileItem);
            } else if (type.equals(CommonResource.FOLDER_TYPE_SHARE_FOLDER)) {
                enteringRootFolder(fileItem);
            } else if (CommonResource.isFolderType(fileItem.getType())) {
                // Folders under a team folder push a path built from the validated team path
                // without its trailing separator. Team sub folders also carry their title as
                // display name and their type.
                if(fileItem.getTargetPath().contains("/.Qtf_TeamFolder")){
                    String folderPath = TeamFolderManager.getValidCurrentPath(SyncUtils.formatDir(fileItem.getTargetPath()));
                    folderPath = FilenameUtils.getFullPathNoEndSeparator(folderPath);
                    if(fileItem.getType().equals(CommonResource.FOLDER_TYPE_QSYNC_TEAM_SUB))
                        mLinkedCurrentFolderPath.add(new FolderInfo("/" + folderPath, "/" + fileItem.getTitle(), CommonResource.FOLDER_TYPE_QSYNC_TEAM_SUB));
                    else
                        mLinkedCurrentFolderPath.add(new FolderInfo("/" + fileItem.getName()));
                }else{
                    mLinkedCurrentFolderPath.add(new FolderInfo("/" + fileItem.getName()));
                }

                // CommonResource has to hold the new stack before the listing task reads
                // getCurrentFolderPath.
                CommonResource.setCurrentFolderPath(mLinkedCurrentFolderPath);
                showStart = 0;
                showCount = 500;
                resumePosition = -1;

                if(CommonResource.isFolderTypeOnList(type))
                    getFileListThread(0);
                else if(type.equals(CommonResource.FOLDER_TYPE_QSYNC_TEAM_SUB)){
                    getFileListThread(4);
                }
            } else {

                // With a cast device picked but its application not yet connected, a wait dialog
                // appears. The player below still opens. When the application responds,
                // onRemoteMediaInvoke can also open the player for mSelectItemType.
                if( mConnectCastManually && mCastManager != null && !mCastManager.isApplicationConnected()){
                    currentFile = fileItem;
                    showWaitCastProcessDlg(fileItem.getType());

                }

                if (fileItem.getType().equals(CommonResource.AUDIO_TYPE)) {
                    gotoAudioPlayer();
                } else if (fileItem.getType().equals(CommonResource.PHOTO_TYPE)) {
                    gotoPhotoPlayer();
                } else if (fileItem.getType().equals(CommonResource.VIDEO_TYPE)) {
                    gotoVideoPlayer(currentFile);
                } else {
                    // Captured before the request so onPermissionsGranted can tell a fresh grant
                    // from an existing one. Only a fresh grant starts the file observer thread.
                    final boolean hasStoragePermission = DynamicPermissionManager.getInstance().hasStoragePermission(mActivity);

                    DynamicPermissionManager.getInstance().checkAllStoragePermission(mActivity, 200, new QBU_DynamicPermissionCallback() {
                        @Override
                        public void onPermissionsDenied(ArrayList<Integer> list) {
                            Toast.makeText(mActivity, getString(R.string.str_collection_no_permission), Toast.LENGTH_LONG).show();
                        }

                        @Override
                        public void onPermissionsGranted() {
                            File targetFile = new File(fileItem.getPath(), fileItem.getName());
                            openFile(targetFile, fileItem);

                            if(!hasStoragePermission){
                                SyncFileManager.getInstance(mActivity).prepareFileObserverThread("OfflineFolderFileListFragment@1");
                            }
                        }
                    });
                }

            }
        }
    };

    /**
     * Shows a debug toast and a log line for a failed server request. Messages with no exception,
     * or with an exception that has no message, are ignored. A "response" string in the message
     * data is appended to the text.
     */
    public Handler serverRequestFailedHandler = new Handler() {
        public void handleMessage(Message msg) {
            Exception e = (Exception) msg.obj;
            if (e == null || e.getMessage() == null) {
                return;
            }
            String errMsg = getString(R.string.error_generic) + e.getMessage();
            Bundle b = msg.getData();
            if (b != null) {
                String response = b.getString("response");
                if (response != null) {
                    errMsg += " response: " + response;
                }
            }
            ConfigDebugToast.show(mActivity, errMsg, Toast.LENGTH_LONG);
            DebugLog.log(errMsg);
        }
    };

    /**
     * Any message shows the file-exists toast; onDestroy removes its pending messages.
     */
    public Handler pathExistsHandler = new Handler() {
        public void handleMessage(Message msg) {
            String errMsg = getString(R.string.str_file_exists);
            Toast.makeText(mActivity, errMsg, Toast.LENGTH_LONG).show();
        }
    };

    private Handler progressHandler = new Handler();

    /**
     * Breadcrumb tap. The display path is split on "/", and the tapped label's index decides how
     * many entries to pop before relisting. With "/a/b/c" (parts "", a, b, c) and a stack of
     * three, tapping CurrentPath2 (label a) gives i 2 and pops two entries, leaving [a]. Tapping
     * CurrentPath4 (label c) returns at once, since that folder is already current. RootPath
     * empties the stack first and lists the top level.
     */
    private View.OnClickListener pathEvent = new View.OnClickListener() {
        public void onClick(View v) {
            String path = "";
            int viewID = v.getId();
            if (viewID == R.id.RootPath) {
                viewID = R.id.CurrentPath;//current1
                mLinkedCurrentFolderPath.clear();
            } else {
                path = CommonResource.getCurrentFolderDisplayPath();
            }
            path = SyncUtils.ReplaceQsync(path);
            if (path == null || path.length() <= 0) {
                path = "/";
            }
            String parts[] = path.split("/");
            if (currentPickMode != null)
                resetToSinglePickMode();

            resumePosition = -1;
            int[] TextViewIDs = {R.id.CurrentPath, R.id.CurrentPath2, R.id.CurrentPath3, R.id.CurrentPath4};

            int i = 0;
            for (; i < TextViewIDs.length; i++) {
                if (viewID == TextViewIDs[i]) {
                    break;
                }
            }

            if (i >= TextViewIDs.length) return;
            // Four parts or fewer: labels line up with parts after the leading empty one, so i+1
            // is the part index and every deeper part is popped.
            if (TextViewIDs.length >= parts.length) {
                i++;
                if (i == parts.length) return;
                try {
                    for (int j = i; j < parts.length; j++) {
                        mLinkedCurrentFolderPath.removeLast();
                    }
                } catch (Exception ex) {
                    // nothing left to remove
                }
            } else {
                // More than four parts: the labels show the last four, so tapping label i keeps
                // i+1 of those and pops the rest. With "/a/b/c/d/e" the labels read b, c, d, e;
                // tapping b (i 0) pops three entries and leaves [a, b].
                try {
                    for (int j = TextViewIDs.length; j > (i + 1); j--) {
                        mLinkedCurrentFolderPath.removeLast();
                    }
                } catch (Exception ex) {
                    // nothing left to remove
                }
            }

            CommonResource.setCurrentFolderPath(mLinkedCurrentFolderPath);
            showStart = 0;
            showCount = 500;
            cacheCount = 0;
            resumePosition = -1;

            // A team folder root relists with operation 3; every other level, including the
            // emptied stack, uses operation 0.
            if (mLinkedCurrentFolderPath.size() > 0) {
                FolderInfo fInfo = CommonResource.getCurrentFolderInfo();
                String folderType = null;
                if (fInfo != null) {
                    folderType = fInfo.getFolderType();
                }
                if (CommonResource.FOLDER_TYPE_QSYNC_TEAM.equals(folderType)) {
                    getFileListThread(3);
                } else {
                    getFileListThread(0);
                }

            } else {
                getFileListThread(0);
            }
        }
    };

    /**
     * Records the row to restore. A first visible row of 10 stores 11; at the top it stores -1,
     * which onPostExecute treats as row 0.
     */
    private AbsListView.OnScrollListener scrollEvent = new AbsListView.OnScrollListener() {
        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            if (firstVisibleItem > 0) {
                resumePosition = firstVisibleItem + 1;
            } else {
                resumePosition = -1;
            }

            DebugLog.log("resumePosition: " + resumePosition + ", firstVisibleItem: " + firstVisibleItem);
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }
    };

    //Multi-click start
    private AdapterView.OnItemLongClickListener onItemLongClickListener = new AdapterView.OnItemLongClickListener() {

        // A long press switches to multi-pick with a blank selection title. It then toggles the
        // pressed row through the multi-pick tap handler, passing the row id as the new selection
        // state.
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {

            mOnItemLongClickListener.onItemLongClick(0, null);
            onUpdateItemCheckedStatusEvent.onItemClick(parent, view, position, id);

            return true;
        }
    };

    /**
     * ActionMode callbacks for multi-pick. The menu comes from cab_local_file_list_actions.
     * Actions reuse multiEvent by passing the button views whose tags hold the mode numbers.
     */
    private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.cab_local_file_list_actions, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {

            // Walks the first four menu items by index, so the inflated menu must list them in
            // this order. Offline and delete stay hidden; cancel-offline is shown only while
            // mSelectCount is above zero.
            int[] menuItemIdList = new int[]{
                    R.id.action_select_all,
                    R.id.action_delete, R.id.action_offline,
                    R.id.action_cancel_offline};

            for (int idx = 0; idx < menuItemIdList.length; ++idx) {
                MenuItem menuItem = menu.getItem(idx);

                if ((menuItemIdList[idx] == R.id.action_offline)) {
                     menuItem.setVisible(false);
                }

                if ((menuItemIdList[idx] == R.id.action_delete)) {
                    menuItem.setVisible(false);
                }

                if( menuItemIdList[idx] == R.id.action_cancel_offline){
                    menuItem.setVisible( mSelectCount > 0 );
                    continue;
                }
            }
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            item.getItemId();
            // Each action acts like a tap on the matching multi-select button, whose tag carries
            // the mode for multiEvent.
            switch (item.getItemId()) {
                case R.id.action_copy:
                    multiEvent.onClick(mRootView.findViewById(R.id.multiCopy));
                    break;

                case R.id.action_delete:
                    multiEvent.onClick(mRootView.findViewById(R.id.multiDel));
                    break;

                case R.id.action_move:
                    multiEvent.onClick(mRootView.findViewById(R.id.multiMove));
                    break;

                case R.id.action_select_all:
                    multi_allEvent.onClick(null);
                    break;


                case R.id.action_cancel_offline:
                    multiEvent.onClick(mRootView.findViewById(R.id.imageView_Cancel_Offline));
                    break;

                default:
                    return false;
            }
            return true;
        }

        // Destruction of any mode other than the current one is ignored. If the mode closes while
        // still in multi-pick, for example from the back arrow, the long-press listener toggles
        // back to single pick.
        @Override
        public void onDestroyActionMode(ActionMode mode) {

            if (mActionMode != mode) return;

            mFileListView.setActionMode(false);
            if (currentPickMode == PickMode.MODE_MULTI_PICK)
                mOnItemLongClickListener.onItemLongClick(0, null);
            mActionMode = null;
        }
    };

    //Multi-click end
    private IFileOperation mIFileOperation = new IFileOperation() {

        @Override
        public void doDisableOffline(ArrayList<FileItem> list) {
            doOfflineBrowsingOff(list);
        }

        @Override
        public void doDisableOfflineMulti(ArrayList<FileItem> list) {

        }

        @Override
        public void doDelete() {

        }
    };

    /**
     * One-time view binding followed by the first listing. It returns early, without listing, when
     * no offline path is configured or its folder cannot be made.
     */
    private void init() {
        mInit = true;
        mListView = (ListView) mRootView.findViewById(R.id.MediaCenterListView);
        mListView.setVisibility(View.GONE);
        mGridView = (GridView) mRootView.findViewById(R.id.MediaCenterGridView);

        initFolderView(mRootView);
        if (mFileListView != null) {
            // Registers a custom row view type, then routes single taps, long presses and
            // multi-pick taps to this fragment's handlers.
            mFileListView.registerCustomViewType(1, 1, R.layout.qbu_custom_list_file_item, ViewHolderListFileWithThirdInfo.class);
            setDetailInfoType(FileDetailsController.TYPE_OFFLINE_BROWSING);
            setOnItemClickCallbackListener(singleEvent);
            setOnItemLongClickCallbackListener(mOnItemLongClickListener);
            setOnItemClickInMultipleModeCallbackListener(onUpdateItemCheckedStatusEvent);
            mFileListView.setOnCreateContextMenuListener(onCreateContextMenuListener);
        }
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
                    if(!CommonFunctions.validateFileName(filter_key)){
                        QBU_MessageDialog.show(mActivity, R.string.warning, R.string.str_folder_name_is_empty );
                        return false;
                    }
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
        // Drops one trailing slash, so "/storage/offline/" becomes "/storage/offline".
        if (mDownloadFolderPath.length() > 0) {
            if (mDownloadFolderPath.charAt(mDownloadFolderPath.length() - 1) == '/')
                mDownloadFolderPath = mDownloadFolderPath.substring(0, mDownloadFolderPath.length() - 1);
        }

        // Without a configured path the rest of init is skipped, including the first listing.
        if (TextUtils.isEmpty(mDownloadFolderPath))
            return;

        QCL_File downloadFolder = new QCL_File(mActivity, mDownloadFolderPath);
        boolean downloadFolderValid = true;
        // The folder counts as valid if it exists, is created now, or turns out to be a directory
        // after mkdirs fails.
        if (!downloadFolder.exists()) {
            downloadFolderValid = downloadFolder.mkdirs() || downloadFolder.isDirectory();
        }
        if (downloadFolderValid == false) {
            Toast.makeText(mActivity, R.string.str_no_available_storage, Toast.LENGTH_SHORT).show();
            return;
        }

        // Starts at the top level: the shared stack is emptied if one exists, otherwise this
        // fragment's stack is installed.
        if (CommonResource.getCurrentFolderPathLinkedList() != null)
            CommonResource.getCurrentFolderPathLinkedList().clear();
        else
            CommonResource.setCurrentFolderPath(mLinkedCurrentFolderPath);

        initViewComponents();

        DebugLog.log("mOfflineDestFloderPath: " + mOfflineDestFloderPath);

        DebugLog.log("start refreshing list: new BackgroundOperationTask().execute(\"doListItemsInCurrentPath\")");

        // Tells the coming onResume that a listing is already on its way.
        mIsOnCreateCalled = true;

        // Operation 1, not silent, with refresh-list-only false.
        getFileListThread(CommonResource.getCurrentFolderPath(), 1, false,false);
    }

    /**
     * Stops cast callbacks while paused; onResume registers the listener again.
     */
    @Override
    public void onPause() {
        super.onPause();
        DebugLog.log("onPause");
        if(mCastManager != null)
            mCastManager.removeCastListener(mCastListenerImpl);
    }

    /**
     * Relists silently on each resume except the first one after init. It also re-registers the
     * cast listener and clears mConnectCastManually when no cast application is connected. Any
     * exception is logged, not thrown.
     */
    @Override
    public void onResume() {
        super.onResume();
        DebugLog.log("onResume");
        try {
            if (!mIsOnCreateCalled) {
                getFileListThread(CommonResource.getCurrentFolderPath(), 0, true,true);
            } else {
                mIsOnCreateCalled = false;
            }
            if(mCastManager != null) {
                mCastManager.setCastListener(mCastListenerImpl);
                if(!mCastManager.isApplicationConnected()){
                    mConnectCastManually = false;
                }
            }
        } catch (NullPointerException e) {
            DebugLog.log(e);
        } catch (Exception e) {
            DebugLog.log(e);
        }

    }

    /**
     * Cancels the listing task and any offline refresh, drops pending messages on both handlers
     * and finishes an open ActionMode.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        DebugLog.log("onDestroy");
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

    /**
     * Inflates the offline list menu and attaches the search view, then defers to the base class.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.activity_offline_list_actions, menu);
        prepareSearchViewMenuItem(menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Sets item visibility by level. Logged in, every level counts as inside a folder; without a
     * login only a stack deeper than one does, so the two top levels hide media route, view, edit
     * and sorting. Inside a folder, sorting needs more than one item, and view and edit need at
     * least one. The view icon depends on mListViewType.
     */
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
        // Example: no login and a stack of 1 gives false, so all four items are hidden; any
        // logged-in level gives true.
        boolean isPathLevelsNotZero = (isLoginServer) ? true : ((pathLevels > 1) ? true : false);
        if(isPathLevelsNotZero){
            if(mCastManager != null)
                mCastManager.addMediaRouterButton(menu, R.id.action_media_route);
        }

        final int[] ids = { R.id.action_media_route, R.id.action_view, R.id.action_edit, R.id.action_sorting };

        if(isPathLevelsNotZero){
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

            // Without a login, a list whose first entry has type "Folder" hides refresh, sorting
            // and edit.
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

            // When logged in at the root, where the current path is empty, edit is hidden. This
            // assignment replaces whatever visibility the loop above gave edit.
            MenuItem menuItem = menu.findItem(R.id.action_edit);
            menuItem.setVisible( !(mServer != null && CommonResource.getCurrentFolderPath().isEmpty()) );

        } else {
            for (int i = 0; i < ids.length; i++) {
                final MenuItem item = menu.findItem(ids[i]);
                if (item != null) {
                        item.setVisible(false);
                }
            }
        }

        // The sync icons are a logged-in server's; browsing without login has none.
        if (mServer != null) {
            setSyncMenuIcon(menu);
        }
        super.onPrepareOptionsMenu(menu);
    }

    /**
     * Menu dispatch. Refresh and sync share enterRefreshEvent, view flips between list and grid,
     * sorting opens its options, and edit enters multi-pick when no ActionMode is open.
     */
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
                    mOnItemLongClickListener.onItemLongClick(0, null);
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Maps context menu ids to doFileDetailCommand numbers. MENU_OPEN 2 becomes 0 (open),
     * MENU_SEND 3 becomes 2 (share the local copy), MENU_DELETE 4 becomes 8, and MENU_RENAME 5
     * stays 5. Unknown ids return false so other handlers can take them.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int type = 0;
        int position = ((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position;
        // Read before the switch, so the menu position must still be valid in mFileList.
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
            default:
                return false;
        }

        doFileDetailCommand(folderType, position, type);
        return true;
    }

    /**
     * Sets up the search action view when the menu has one. A submitted query needs a network and
     * a valid name; it then enters search mode, stores the key for a logged-in server and searches
     * the current path. Collapsing the view relists with operation 0.
     */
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
                    // The key is stored in a preferences file named by the server's unique ID,
                    // under "offline_folder_searchkey"; without a server it is not stored.
                    if (mServer != null) {
                        setStoredSearchKey(query, mServer.getUniqueID());
                    }
                    doSearch(getSearchServerUniqueID(), query, currentPath);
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

    /**
     * Packs the server uid, key and folder under the bundle keys that doListItemsSearch reads. The
     * task is not stored in mBackgroundTask, so a later getFileListThread does not cancel it.
     */
    private void doSearch(String serverUniqueID, String query, String currentFolderPath) {
        Bundle param = new Bundle();
        param.putString("BUNDLE_SERVER_UNIQUE_ID", serverUniqueID);
        param.putString("BUNDLE_SEARCH_KEY", query);
        param.putString("BUNDLE_SEARCH_FOLDER", currentFolderPath);

        new BackgroundOperationTask(getCurrentFolderPath(), param, 0, true).execute("doListItemsSearch");
    }

    /**
     * Shows the keyword label as the search string, " : " and the key.
     */
    private void enterSearchMode(String query) {
        mSearchKey = query;
        mInSearchMode = true;
        TextView keyword = (TextView) mRootView.findViewById(R.id.SearchKeyword);
        keyword.setVisibility(View.VISIBLE);
        String text = getString(R.string.search) + " : " + mSearchKey;
        if (keyword != null)
            keyword.setText(text);

    }

    /**
     * Empties the key and hides the label. processBackPressed then stores this empty key as the
     * saved one for the server.
     */
    private void exitSearchMode() {
        mSearchKey = "";
        mInSearchMode = false;
        TextView keyword = (TextView) mRootView.findViewById(R.id.SearchKeyword);
        keyword.setVisibility(View.GONE);
    }

    private boolean isInSearchMode(){
        return mInSearchMode;
    }

    /**
     * Null without a login; searches and refreshes then use mSearchKey instead of a stored key.
     */
    private String getSearchServerUniqueID() {
        return mServer != null ? mServer.getUniqueID() : null;
    }
    /**
     * Reads the key from a preferences file named by the server uid; a missing key yields an empty
     * string.
     */
    private String getStoredSearchKey(String preferenceName) {
        SharedPreferences sharedPref = mActivity.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
        return sharedPref.getString("offline_folder_searchkey", "");
    }
    /**
     * commit writes synchronously, so the key is saved before the search task starts.
     */
    private void setStoredSearchKey(String searchKey, String preferenceName) {
        SharedPreferences sharedPref = mActivity.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("offline_folder_searchkey", searchKey);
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

    /**
     * Rebuilds currentPath by joining the real names on the stack: entries "/docs" and "/work"
     * give "/docs/work", and an empty stack gives "/". It then shows the list layout and, once a
     * root view exists, refreshes the button tags, filter bar and breadcrumb.
     */
    private void initViewComponents() {
        String showPath = "";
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

    /**
     * Lists the current folder with the given operation number, not silent.
     */
    private void getFileListThread(int thread) {
        getFileListThread(CommonResource.getCurrentFolderPath(), thread, true, false, false);
    }

    /**
     * Same as above, but the cache flag is false and the caller chooses silent mode.
     */
    private void getFileListThreadWithoutCache(int thread,boolean silentMode){
        getFileListThread(CommonResource.getCurrentFolderPath(),thread,false, silentMode, false);
    }

    /**
     * The two booleans are silentMode and isSelectingFolder; the latter becomes the task's
     * refresh-list-only flag.
     */
    private void getFileListThread(String folderPath, int thread, boolean silentMode, boolean isSelectingFolder) {
        getFileListThread(folderPath, thread, false, silentMode, isSelectingFolder);
    }

    /**
     * Central listing entry. Any running list task is cancelled along with its offline refresh,
     * then a new task takes the operation number as its type. Operation 3 runs the team-folder
     * root listing; every other number runs the current-path listing, and 0 also sets refreshFlag.
     * mSilentMode is set before execute so that onPreExecute already sees it.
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

    /**
     * At the top level the filter bar is hidden; the filter field's cursor is shown at any level.
     */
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

    /**
     * Stores each button's MULTI_ mode number in its tag, which multiEvent casts back to int.
     */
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
     * Shows the empty-folder notice in place of the list. The layouts are looked up again first,
     * so this works even if init has not bound them.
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

    /**
     * Shows the load-error notice; the list is made INVISIBLE rather than GONE.
     */
    private void initNetworkErrorNoticeView(){
        int count = 0;
        DebugLog.log("show network error notice");
        if( mFileList != null )
            count = mFileList.size();
        TextView errorNoticeTextView = (TextView)mRootView.findViewById(R.id.NoSuchTypeofFileTextView);
        errorNoticeTextView.setText(R.string.str_there_was_an_error_loading_the_current_folder);
        if( listViewLayout != null )
            listViewLayout.setVisibility(View.INVISIBLE);
        if( noticeTextViewLayout != null )
            noticeTextViewLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the cancel text as the notice. It requires init to have bound listViewLayout and
     * noticeTextViewLayout.
     */
    private void initCancelledNoticeView(){
        int count = 0;
        DebugLog.log("show cancelled notice");
        if( mFileList != null )
            count = mFileList.size();
        TextView errorNoticeTextView = (TextView)mRootView.findViewById(R.id.NoSuchTypeofFileTextView);
        errorNoticeTextView.setText(R.string.cancel);
        listViewLayout.setVisibility(View.INVISIBLE);
        noticeTextViewLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Installs the new list and counts folders and files by type for the count label. The folder
     * view is rebuilt only when iAction is positive; onPostExecute passes the item count, so an
     * empty result does not call updateFolderView. OfflineItemRefresh then starts the quick sync.
     * Exceptions are logged, not thrown.
     */
    private void setFileList(ArrayList<FileItem> fileList, int iAction, final boolean isFiltered, boolean isRefresh) {

        mFileList = fileList;

        try {
            int iFolderNum = 0;
            int iFileNum = 0;
            if (mFileList != null) {
                if (mFileList.size() > 0) {
                    Iterator it = mFileList.iterator();
                    FileItem fileItem;
                    while (it.hasNext()) {
                        fileItem = (FileItem) it.next();
                        if (CommonResource.isFolderType(fileItem.getType())) {
                            iFolderNum++;
                        } else {
                            iFileNum++;
                        }
                    }
                }
            }

            updateFileListLayout(iFolderNum, iFileNum);
            if (iAction > 0) {
                updateFolderView();
            }
            OfflineItemRefresh(isFiltered,isRefresh);
        } catch (Exception e) {
            DebugLog.log("Exception: " + e.toString());
        }
    }

    /**
     * Builds the count label on the UI thread, using singular words for a count of 1. For 2
     * folders and 1 file the text is 2 with the plural folder string, then ", 1" with the singular
     * file string. When totalItem exceeds the loaded list, for example 500 of 1200, the label
     * reads "500/1200, " plus the more string and becomes focusable.
     */
    private void updateFileListLayout(final int folderNumber ,final int fileNumber) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (mActivity == null || mActivity.isDestroyed() == true) {
                    return;
                }

                String notice = "";
                String menu_more="";

                if (folderNumber > 0) {
                    notice = notice + folderNumber + (folderNumber > 1 ? " " + mActivity.getResources().getString(R.string.folders) : " " + mActivity.getResources().getString(R.string.folder));
                    if (fileNumber > 0)
                        notice = notice + ", " + fileNumber + (fileNumber > 1 ? " " + mActivity.getResources().getString(R.string.files) : " " + mActivity.getResources().getString(R.string.file));
                } else {
                    if (fileNumber > 0)
                        notice = notice + fileNumber + (fileNumber > 1 ? " " + mActivity.getResources().getString(R.string.files) : " " + mActivity.getResources().getString(R.string.file));
                }

                int showFilesAmount=0;
                if(mFileList != null)
                    showFilesAmount = mFileList.size();
                if(totalItem <= showFilesAmount){
                    mNumberofFiles.setText(notice);
                    mNumberofFiles.setOnClickListener(null);
                    mNumberofFiles.setFocusable(false);
                }else{
                    menu_more =getString(R.string.menu_more);
                    mNumberofFiles.setText(String.valueOf(folderNumber+fileNumber)+"/"+String.valueOf(totalItem)+", "+menu_more);
                    mNumberofFiles.setFocusable(true);
                }
                mNumberofFiles.setPadding(0, 10, 0 ,  0);
            }
        });
    }

    /**
     * Refills the folder view on the UI thread. Folder-like types are added as kind 0 and files as
     * kind 1. The label depends on type: title for team sub folders, a fixed name for the two top
     * folder kinds, and folder path for share roots. Transfer triggers turn on past layer 0 when
     * logged in and past layer 1 otherwise. Each row's checked state comes from the selection map
     * by position, and its offline value from SystemConfig.getNasFileHashCode.
     */
    private void updateFolderView() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (mActivity == null || mActivity.isDestroyed() == true) {
                    return;
                }

                boolean isTransferTriggerEnable = false;
                int layerNum = CommonResource.getCurrentFolderPathLinkedList().size();

                if (mServer != null) {
                    isTransferTriggerEnable = layerNum > FIRST_LAYER_WITH_LOGIN;
                } else {
                    isTransferTriggerEnable = layerNum > SECOND_LAYER_WITH_LOGIN;
                }

                if (mFileList != null) {
                    mFileListView.dropItemList();

                    int positionIndexOfMap = 0;
                    for (FileItem fileItem : mFileList) {
                        String fileType = fileItem.getType();
                        boolean isMappingPosition = getSelectItemPosition(positionIndexOfMap) != null;
                        int isAsOffline = SystemConfig.getNasFileHashCode(fileItem);
                        if (CommonResource.isFolderTypeOnList(fileType)) {
                            mFileListView.addItem(0, fileItem.getName(), true, isTransferTriggerEnable, fileItem, isMappingPosition, isAsOffline);
                        } else if (fileType.equals(CommonResource.FOLDER_TYPE_QSYNC_TEAM_SUB)) {
                            mFileListView.addItem(0, fileItem.getTitle(), false, false, fileItem, isMappingPosition, isAsOffline);
                        } else if (fileType.equals(CommonResource.FOLDER_TYPE_QSYNC)) {
                            mFileListView.addItem(0, "Qsync", true, false, false, fileItem, isMappingPosition, isAsOffline);
                        } else if (fileType.equals(CommonResource.FOLDER_TYPE_QSYNC_TEAM)) {
                            mFileListView.addItem(0, getString(R.string.accepted_team_folder), false, false, false, fileItem, isMappingPosition, isAsOffline);
                        } else if (fileType.equals(CommonResource.FOLDER_TYPE_SHARE_FOLDER)) {
                            mFileListView.addItem(0, fileItem.getFolderPath(), true, isTransferTriggerEnable, fileItem, isMappingPosition, isAsOffline);
                        } else {
                            mFileListView.addItem(1, fileItem.getName(), true, true, fileItem, isMappingPosition, isAsOffline);
                        }
                        ++positionIndexOfMap;
                    }
                } else {
                    mFileListView.dropItemList();
                }
                // no animation for large lists
                mFileListView.notifyDataSetChanged(!(mFileList != null && mFileList.size() > 500) );

                // 1 selects list display and 0 grid.
                mFileListView.setDisPlayMode(mListViewType == true ? 1 : 0);
            }
        });
    }

    /**
     * Starts a quick sync for the listed folder. Without a login the first path segment is
     * removed, so "/srv/docs/a" becomes "/docs/a". LIST_WITH_LOGIN syncs with the activity's
     * server and session, LIST_WITHOUT_LOGIN_L2 with mNotLoginServer and no session, and L1 starts
     * nothing.
     */
    private void OfflineItemRefresh(boolean isFiltered,boolean isRefresh){
        String currentFolderPath = CommonResource.getCurrentFolderPath();
        String currentFolder = null;
        if (SyncFileManager.getInstance(mActivity).getLoginServer() == null) {
            currentFolder = currentFolderPath.replaceFirst("^\\/([^\\/])+\\/", "/");
        } else {
            currentFolder = currentFolderPath;
        }
        DebugLog.log("171025 - currentPath:" + currentFolder);
        switch (mListType){
            case LIST_WITH_LOGIN:
                TransferManager.getInstance().startAllTask(TransferStatusDefineValue.TypeCode.TYPE_SYNC_DOWNLOAD);
                startQuickSync(this.getClass(), true, false, currentFolder, mFileList, false, ((IServer)mActivity).getServer(),session,isRefresh, true,isFiltered,mThreadCallback);
                break;
            case LIST_WITHOUT_LOGIN_L2:
                TransferManager.getInstance().startAllTask(TransferStatusDefineValue.TypeCode.TYPE_SYNC_DOWNLOAD);
                startQuickSync(this.getClass(), true, false, currentFolder, mFileList, false, mNotLoginServer,null,isRefresh, true,isFiltered,mThreadCallback);
                break;
        }
    }

    /**
     * Gives focus to whichever of list or grid is showing.
     */
    public void requestDefaultFocus() {
        if(mListViewType) {
            mListView.requestFocus();
        }
        else{
            mGridView.requestFocus();
        }
    }

    /**
     * Back handling in priority order: close open drawers, leave search mode and reload, leave
     * multi-pick, or pop one folder and relist. It returns false only at the top level, with an
     * empty stack, so the activity handles back there.
     */
    @Override
    public boolean processBackPressed() {
        if(mActivity instanceof IDrawerSetInfo &&
                ((IDrawerSetInfo)mActivity).isDrawersOpen() == true){
            ((IDrawerSetInfo) mActivity).closeDrawers();
            return true;
        }
        else if (isInSearchMode()) {
            exitSearchMode();
            // The key is stored under the server's unique ID; without a server nothing is
            // stored. A throwaway view tagged false is passed to enterRefreshEvent to reload the
            // list after search mode ends.
            if (mServer != null) {
                setStoredSearchKey(mSearchKey, mServer.getUniqueID());
            }
            View button = new View(mActivity);
            button.setTag(false);
            enterRefreshEvent.onClick(button);
        } else if(currentPickMode == PickMode.MODE_MULTI_PICK) {
            resetToSinglePickMode();
            return true;
        }else {
            resumePosition = -1;
            if (!currentPath.equals("/") && !currentPath.equals(""))
                resetToSinglePickMode();

            // The relist operation follows the type of the folder being left. FOLDER_TYPE_QSYNC
            // relists with 1, a team sub folder goes back to the team root with 3, and everything
            // else uses 0.
            if (mLinkedCurrentFolderPath.size() > 0) {
                FolderInfo currentFolderInfo = CommonResource.getCurrentFolderInfo();
                if (currentFolderInfo != null) {
                    String type = currentFolderInfo.getFolderType();
                    refreshFlag = true;
                    if (CommonResource.FOLDER_TYPE_QSYNC.equals(type)) {
                        mLinkedCurrentFolderPath.removeLast();
                        getFileListThread(1);
                    } else if (CommonResource.FOLDER_TYPE_QSYNC_TEAM_SUB.equals(type)) {
                        mLinkedCurrentFolderPath.removeLast();
                        getFileListThread(3);
                    } else {
                        mLinkedCurrentFolderPath.removeLast();
                        getFileListThread(0);
                    }
                    CommonResource.setCurrentFolderPath(mLinkedCurrentFolderPath);
                }

                return true;
            } else {
                cancelOfflineRefresh();
                return false;
            }
        }

        return true;

    }

    /**
     * DLNA chooser. The photo, audio and video entries pass only items of that type to
     * MultiMediaDeviceActivity and warn when there are none. The control entry passes an empty
     * list.
     */
    private void showDLNAOptionMenu(){
        final ArrayAdapter<String> m_DLNAList = new ArrayAdapter<String>(mActivity, android.R.layout.select_dialog_item);
        m_DLNAList.add(getResources().getString(R.string.str_dialog_photo_file));
        m_DLNAList.add(getResources().getString(R.string.str_dialog_audio_file));
        m_DLNAList.add(getResources().getString(R.string.str_dialog_video_file));
        m_DLNAList.add(getResources().getString(R.string.str_dialog_dlna_control));

        AlertDialog.Builder m_DLNAMenu = new AlertDialog.Builder(mActivity);
        m_DLNAMenu.setTitle(getString(R.string.str_dialog_title_dlna));
        m_DLNAMenu.setAdapter(m_DLNAList, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                ArrayList<FileItem> filteredList = new ArrayList<FileItem>();
                QCL_Server mServer = ((IServer)mActivity).getServer();
                Intent intent = new Intent(mActivity, MultiMediaDeviceActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("MultiMediaDeviceType", "DLNA");
                intent.putExtras(bundle);
                intent.putExtra("server" , mServer);
                switch ( which )
                {

                    case 0: // Photo
                        filteredList = ListController.getMediaFileList(mFileList, CommonResource.PHOTO_TYPE);
                        if(filteredList.size() > 0) {
                            MultiMediaDeviceActivity.setFileList(filteredList);
                            startActivity(intent);
                        }
                        else{
                            new AlertDialog.Builder(mActivity).setCancelable(false)
                                    .setTitle(R.string.warning).setMessage(R.string.str_no_file_to_play)
                                    .setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener()
                                    {
                                        @Override
                                        public void onClick(DialogInterface d, int w)
                                        {
                                            d.dismiss();
                                        }
                                    }).create().show();
                        }
                        break;

                    case 1: // Audio
                        filteredList = ListController.getMediaFileList(mFileList, CommonResource.AUDIO_TYPE);
                        if(filteredList.size() > 0) {
                            MultiMediaDeviceActivity.setFileList(filteredList);
                            startActivity(intent);
                        }else{
                            new AlertDialog.Builder(mActivity).setCancelable(false)
                                    .setTitle(R.string.warning).setMessage(R.string.str_no_file_to_play)
                                    .setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener()
                                    {
                                        @Override
                                        public void onClick(DialogInterface d, int w)
                                        {
                                            d.dismiss();
                                        }
                                    }).create().show();
                        }
                        break;

                    case 2: // Video
                        filteredList = ListController.getMediaFileList(mFileList, CommonResource.VIDEO_TYPE);
                        if(filteredList.size() > 0){
                            MultiMediaDeviceActivity.setFileList(filteredList);
                            startActivity(intent);
                        }else {
                            new AlertDialog.Builder(mActivity).setCancelable(false)
                                    .setTitle(R.string.warning).setMessage(R.string.str_no_file_to_play)
                                    .setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener()
                                    {
                                        @Override
                                        public void onClick(DialogInterface d, int w)
                                        {
                                            d.dismiss();
                                        }
                                    }).create().show();
                        }
                        break;

                    case 3:
                        MultiMediaDeviceActivity.setFileList(filteredList);
                        startActivity(intent);
                        break;
                }

                dialog.dismiss();
            }
        });
        AlertDialog m_Dialog = m_DLNAMenu.create();
        m_Dialog.show();
    }

    /**
     * Records the flag only; no view changes here.
     */
    public void ShowHideUpperMenu(int showFlag)
    {
        showUpperMenu = showFlag;
    }

    /**
     * Enters multi-pick. Pull-to-refresh is disabled, the adapter switches to action mode, and the
     * filter bar and upper menu hide. The ActionMode is started through the host, which must be a
     * QBU_Toolbar. The title starts at 1 when forceSelect is true and blank otherwise.
     */
    private void showMultiSelectMode(boolean forceSelect) {
        mRefreshListLayout.setEnabled(false);

        if( mFileListView != null ) {
            mFileListView.setActionMode( true );

        }
        RelativeLayout filterLayout = (RelativeLayout)mRootView.findViewById(R.id.filterLayout);
        filterLayout.setVisibility(View.GONE);
        ShowHideUpperMenu(View.GONE);
        mActionMode = ((QBU_Toolbar) mActivity).startSupportActionMode(mActionModeCallback);
        selectCountChanged(forceSelect?1:0);
    }

    //recover to Single Pick Mode
    private void showSingleSelectMode() {
        // Selection and offline marks are cleared before the ActionMode finishes, so no stale
        // positions carry into the next multi-pick. Both adapters are set again to rebind rows,
        // and tap, selection and long-press handling return to single pick.
        mRefreshListLayout.setEnabled(true);
        //clean Select Item Position Information in MultiSelect Mode
        cleanSelectItemPosition();
        cleanItemAsOfflinePosition();
        mIsSelectAll = false;

        if (mActionMode != null) {
            mActionMode.invalidate();
            mActionMode.setTitle(null);
            mFileListView.setActionMode(false);
            mActionMode.finish();
        }

        try {
            if (mListView == null) {
                mListView = ((ListView) mRootView.findViewById(R.id.MediaCenterListView));
            }
            mListView.setLongClickable(true);
            mListView.setChoiceMode(ListView.CHOICE_MODE_NONE);
            mListView.setAdapter(mListView.getAdapter());
            mListView.setOnItemClickListener(singleEvent);
            mListView.setOnItemSelectedListener(itemListOnItemSelected);
            mListView.setItemsCanFocus(true);

            if (mGridView == null) {
                mGridView = ((GridView) mRootView.findViewById(R.id.MediaCenterGridView));
            }
            mGridView.setLongClickable(true);
            mGridView.setChoiceMode(GridView.CHOICE_MODE_NONE);
            mGridView.setAdapter(mGridView.getAdapter());
            mGridView.setOnItemClickListener(singleEvent);
            mGridView.setOnItemSelectedListener(itemListOnItemSelected);

            if (!currentPath.equals("/") && !currentPath.equals(""))
            {
            }
            ShowHideUpperMenu(View.GONE);
        } catch(Exception e){
            DebugLog.log(e);
        }
    }

    /**
     * Toggles between the pick modes when the list has items, then hides the keyboard if it is
     * active.
     */
    private void pickModeClickProcess(boolean isActionMode , boolean forceSelect){

        if(mFileList == null || mFileList.size() < 1 )
            return ;

        switch (currentPickMode){
            case MODE_SINGLE_PICK:
                currentPickMode = PickMode.MODE_MULTI_PICK;
                showMultiSelectMode(forceSelect);
                break;

            case MODE_MULTI_PICK:
                currentPickMode = PickMode.MODE_SINGLE_PICK;
                showSingleSelectMode();
                break;
        }

        if(imm.isActive()) {
            EditText mEditText = (EditText) mRootView.findViewById(R.id.filter_edit);
            imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
        }
    }

    /**
     * Returns to single pick, but does nothing when the list view is missing or the list is empty.
     */
    private void resetToSinglePickMode(){

        if(mListView == null) return ;

        if(mFileList == null || mFileList.size() < 1 )
            return ;

        currentPickMode = PickMode.MODE_SINGLE_PICK;
        showSingleSelectMode();
    }

    /**
     * Flips the upper menu between VISIBLE and GONE.
     */
    private void updateUpperMenuStatus()
    {
        if(showUpperMenu == View.VISIBLE)
            showUpperMenu = View.GONE;
        else
            showUpperMenu = View.VISIBLE;
        ShowHideUpperMenu(showUpperMenu);
    }

    /**
     * Shows the count as the ActionMode title, blank for 0. Invalidating makes onPrepareActionMode
     * re-check cancel-offline. Without an ActionMode the call is ignored.
     */
    private void selectCountChanged(int count){
        if(null == mActionMode){
            return;
        }
        mSelectCount = count;
        String title = count > 0 ? String.valueOf(count) : null;
        mActionMode.setTitle(title);
        mActionMode.invalidate();
    }

    /**
     * Fills the four breadcrumb labels from the display path, replacing the team folder marker
     * with its readable name. With "/a/b" (parts "", a, b), label 0 is hidden and RootPath shown,
     * label 1 reads a and is focusable, label 2 reads b and is not, and label 3 is invisible.
     * Paths with more than four parts show the last four and hide RootPath.
     */
    private void setPath() {
        int pathId[] = {R.id.CurrentPath, R.id.CurrentPath2, R.id.CurrentPath3, R.id.CurrentPath4};
        String currPath = SyncUtils.ReplaceQsync(CommonResource.getCurrentFolderDisplayPath());
        if(currPath.contains("/.Qtf_TeamFolder")){
            currPath = currPath.replace("/.Qtf_TeamFolder", "/".concat(getString(R.string.accepted_team_folder)));
        }

        if(null == currPath || currPath.length() <= 0){
            currPath = "/";
        }

        String[] paths = currPath.split("/");
        for(int i = 0 ; i < pathId.length ; i++){
            TextView path = (TextView) mRootView.findViewById(pathId[i]);
            if(i == 0 || (paths.length > 0 && i < paths.length)){
                path.setVisibility(View.VISIBLE);
                if(i < paths.length - 1){
                    path.setFocusable(true);
                } else{
                    path.setFocusable(false);
                }
            }else{
                path.setVisibility(View.INVISIBLE);
                path.setFocusable(false);
                continue;
            }

            // With more parts than labels, label i shows part length-4+i, so "/a/b/c/d/e" shows b,
            // c, d, e.
            if(pathId.length < paths.length){
                path.setText(paths[paths.length - pathId.length + i]);

                if(i == 0){
                    path.setVisibility(View.VISIBLE);
                    mRootView.findViewById(R.id.RootPath).setVisibility(View.GONE);
                    mRootView.findViewById(R.id.RootPath).setFocusable(false);
                }

                if(i < pathId.length - 1){
                    path.setFocusable(true);
                }else{
                    path.setFocusable(false);
                }
            }else{
                if(i == 0){
                    path.setText("/");
                    path.setVisibility(View.GONE);
                    path.setFocusable(false);
                    mRootView.findViewById(R.id.RootPath).setVisibility(View.VISIBLE);
                    mRootView.findViewById(R.id.RootPath).setFocusable(true);
                    mRootView.findViewById(R.id.RootPath).setOnClickListener(pathEvent);
                }else {
                    path.setText(paths[i]);
                }
            }

            path.setOnClickListener(pathEvent);
        }
    }

    /**
     * Any key on the cast wait dialog cancels the pending launch and forgets currentFile.
     * Returning false leaves the key to the dialog.
     */
    public class ProgressDlgOnKeyListener implements  DialogInterface.OnKeyListener{
        @Override
        public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
            mCancelClickItemCastProcess = true;
            currentFile = null;
            return false;
        }
    }

    /**
     * Does nothing without currentFile. Otherwise it publishes the folder's photo list and the
     * tapped item to PhotoPlayerActivity and starts playback in the manager, cast-aware when a
     * cast application is connected. It then opens the activity.
     */
    private void gotoPhotoPlayer() {
        if (currentFile == null) {
            return;
        }
        ArrayList<FileItem> photoList = ListController.getPhotoList(mFileList);
        PhotoPlayerActivity.setPhotoList(photoList, currentFile);
        String serverUniqueId = currentFile.getServerUniqueId();
        if (mPhotoPlayerManager != null) {
            mPhotoPlayerManager.playbackSongList(photoList, currentFile, mCastManager != null && mCastManager.isApplicationConnected(), serverUniqueId, 1);
        }
        Intent intent = new Intent();
        intent.setClass(mActivity, PhotoPlayerActivity.class);
        startActivity(intent);
    }

    /**
     * When the manager reports the same audio, the running player comes to the front with
     * issameaudio true. Otherwise the folder's audio list is handed over and playback starts from
     * the tapped item.
     */
    private void gotoAudioPlayer() {
        if (currentFile == null) {
            return;
        }
        Intent intent = new Intent();
        if (mAudioPlayerManager != null && mAudioPlayerManager.iSamesAudio(currentFile)) {
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            intent.putExtra("issameaudio", true);
        } else {
            ArrayList<FileItem> audioList = ListController.getAudioList(mFileList);
            AudioPlayerActivity.setAudioList(audioList, currentFile);
            String serverUniqueId = currentFile.getServerUniqueId();
            if (mAudioPlayerManager != null) {
                mAudioPlayerManager.playbackSongList(audioList, currentFile, mCastManager != null && mCastManager.isApplicationConnected(), serverUniqueId, 3);
            }
            intent.putExtra("issameaudio", false);
        }
        intent.setClass(mActivity, AudioPlayerActivity.class);
        startActivity(intent);
    }

    /**
     * Opens currentFile in an external app through a viewer link. The link is the item path with
     * "func=download" replaced by "func=get_viewer", and the MIME type comes from the file name.
     */
    private void streamingAudioWithOtherApps(){
        if(currentFile != null) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            String httpLink = currentFile.getPath().replace("func=download","func=get_viewer");
            currentFile.setHttpPath(httpLink);
            Uri httpUri = QCL_Uri.parse(currentFile.getHttpPath(),getContext(), intent);

            ConfigDebugToast.show(mActivity, "http Link: " + currentFile.getHttpPath(), Toast.LENGTH_LONG);
            DebugLog.log("currentFile.getPath(): " + currentFile.getPath());
            DebugLog.log("currentFile.getHttpPath(): " + currentFile.getHttpPath());

            intent.setDataAndType(httpUri, mMimeTypes.getMimeType(currentFile.getName()));
            startActivity(intent);
        }
    }

    /**
     * Shows a waiting dialog whose key listener can cancel the cast launch. It also remembers the
     * item type and resets the cancel flag.
     */
    private void showWaitCastProcessDlg(String type) {
        mSelectItemType = type;
        mCancelClickItemCastProcess = false;
        String message = mActivity.getResources().getString(R.string.connecting);
        mCastProgressHandler = QBU_DialogManagerV2.getWaitingDialogHandler(getActivity(), message, false, new ProgressDlgOnKeyListener());
        mCastProgressHandler.sendEmptyMessage(1);

    }

    /**
     * Checks that an item fits in the download folder. Free space is capped by the configured
     * limit, the limit_value entry picked by the folder_size preference, where 0 means no cap. It
     * is then compared with item size plus space already used. Example: 10 GB free, a 5 GB limit,
     * 4.5 GB used and a 1 GB item give 5.5 > 5, so a toast appears and false returns. A missing
     * folder also returns false; zero free space lets any item pass.
     */
    private boolean validateFileSize(FileItem item) {
        QCL_File file = new QCL_File(mActivity, SystemConfig.getDownloadPath(mActivity));
        long availableSize = 0;

        long limit_size = Long.parseLong(getResources().getStringArray(R.array.limit_value)[mActivity.getSharedPreferences("qsync_preferences", mActivity.MODE_PRIVATE).getInt("folder_size", 0)]);

        if (file.exists()) {
            StatFs stat = new StatFs(file.getPath());
            availableSize = ((long) stat.getBlockSize()) * ((long) stat.getAvailableBlocks());

            if (limit_size != 0) {
                availableSize = (limit_size < availableSize) ? limit_size : availableSize;
            }

            long qsyncProUsedSize = 0L;

            try {
                qsyncProUsedSize = QCL_FileSizeConvert.getFileSize(file);
            }catch (Exception err){
                DebugLog.log(err);
            }
            if (Long.parseLong(item.getSize()) + qsyncProUsedSize > availableSize && availableSize != 0) {
                Toast.makeText(mActivity, item.getName() + " " + getString(R.string.str_out_of_space), Toast.LENGTH_SHORT).show();
                return false;
            }
        } else {
            Toast.makeText(mActivity, getString(R.string.str_no_available_storage), Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * Total item count used by updateFileListLayout to decide whether the label shows a partial
     * page.
     */
    public static void setTotal(int total) {
        totalItem = total;
    }

    public static void setCacheCount(int count) {
        cacheCount = count;
    }

    public static int getCacheCount() {
        return cacheCount;
    }

    /**************************************************************
     * util methods
     *************************************************************/

    private void getMimeTypes() {
        // Parses the MIME table from the mimetypes XML resource. Parse or I/O failures are
        // rethrown as RuntimeException, so init cannot go on without the table.
        MimeTypeParser mtp = new MimeTypeParser();
        XmlResourceParser in = getResources().getXml(R.xml.mimetypes);
        try {
            mMimeTypes = mtp.fromXmlResource(in);
        } catch (XmlPullParserException e) {
            Log.e("", "PreselectedChannelsActivity: XmlPullParserException", e);
            throw new RuntimeException("PreselectedChannelsActivity: XmlPullParserException");
        } catch (IOException e) {
            Log.e("", "PreselectedChannelsActivity: IOException", e);
            throw new RuntimeException("PreselectedChannelsActivity: IOException");
        }
    }

    /**
     * Opens a local file in any app that handles ACTION_VIEW for its MIME type, using the Uri
     * built by QCL_Uri.fromFile. A missing file, or no app to handle it, ends in a toast.
     */
    private void openFile(File file, FileItem item) {
        if (!file.exists()) {
            Toast.makeText(mActivity, R.string.error_file_does_not_exists, Toast.LENGTH_SHORT).show();
            return;
        }
        Intent myIntent = new Intent(Intent.ACTION_VIEW);
        String mimetype = mMimeTypes.getMimeType(file.getName());
        Uri fileUri = QCL_Uri.fromFile(file, getContext(), myIntent);

        myIntent.setDataAndType(fileUri, mimetype);
        try {
            if (item != null) {
                item.getTargetPath();
            }
            startActivity(myIntent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(mActivity, R.string.application_not_available, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Show the delete file dialog
     */
    private void showDeleteFileDialog(final String delDir, final FileItem file) {
        // On confirmation, packs one path, name and type into the same list-based bundle keys that
        // multi-select delete uses and runs doMultipleDeletion. That operation relists the folder
        // afterwards.
        QBU_DialogManagerV2.showMessageDialog(
            mActivity,
            getString(R.string.confrimDelete),
            getString(R.string.really_delete, file.getName()),
            false, "", null,
            R.string.str_yes, R.string.str_no,
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    refreshFlag = true;
                    ArrayList<String> fileNames = new ArrayList<>();
                    fileNames.add(file.getName());
                    ArrayList<String> delDirs = new ArrayList<>();
                    delDirs.add(delDir);
                    ArrayList<String> fileTypes = new ArrayList<>();
                    fileTypes.add(file.getType());
                    Bundle bundle = new Bundle();
                    bundle.putStringArrayList("multiDeletePaths", delDirs);
                    bundle.putStringArrayList("multiDeleteNames", fileNames);
                    bundle.putStringArrayList("itemTypes", fileTypes);
                    bundle.putString("display_path", CommonResource.getCurrentExtractFolderPath());
                    BackgroundOperationTask task = new BackgroundOperationTask(CommonResource.getCurrentFolderPath(), bundle, 0, true);
                    task.execute("doMultipleDeletion");
                }
            },
            null);
    }

    /**
     * Deletes a local file or folder tree with RecursiveDeleteTask.
     */
    @Deprecated
    private void deleteFileOrFolder(File toBeDeleted) {
        RecursiveDeleteTask task = new RecursiveDeleteTask();
        task.execute(toBeDeleted);
    }

    /**
     * Show the rename file dialog
     */
    private void showRenameFileDialog(final String renamePath, final FileItem file) {
        // Rename dialog. For folders the field label is changed, the new name is validated, and
        // the cached listing of the parent path is deleted. doRenamePath then runs with the
        // refined name.
        final AlertDialog.Builder alert = new AlertDialog.Builder(mActivity);

        LayoutInflater factory = LayoutInflater.from(mActivity);
        final View textEntryView;
        textEntryView = factory.inflate(R.layout.dialog_new_folder, null);

        TextView folderNameText = (TextView) textEntryView.findViewById(R.id.foldernametext);
        if (folderNameText != null) {
            if (CommonResource.isFolderType(file.getType())) {
                folderNameText.setText(R.string.file_name);
            }
        }

        final EditText et = (EditText) textEntryView.findViewById(R.id.foldername);
        et.setText(file.getName());

        alert.setTitle(R.string.menu_rename).setView(textEntryView).setPositiveButton(android.R.string.ok,
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {

                    try {
                        if (!CommonFunctions.validateFileName(et.getText().toString())) {
                            QBU_MessageDialog.show(mActivity, R.string.warning, R.string.str_folder_name_is_empty);
                            return;
                        }

                        // Cached listings are directories under the app cache named by the
                        // URL-encoded path, so "/docs/a" becomes "%2Fdocs%2Fa".
                        String cacheDirectory = mActivity.getCacheDir()+"/" + URLEncoder.encode(renamePath, "UTF-8");
                        CacheParse.deleteCache(cacheDirectory);

                    } catch (UnsupportedEncodingException e) {
                        DebugLog.log(e);
                    }
                    refreshFlag = true;

                    Bundle bundle = new Bundle();
                    bundle.putString("renamePath", renamePath);
                    bundle.putString("renameOldFile", file.getName());
                    bundle.putString("renameNewFile", CommonFunctions.getRefinedFileName(et.getText().toString()));
                    bundle.putString("itemTypes", file.getType());

                    BackgroundOperationTask task = new BackgroundOperationTask(getCurrentFolderPath(), bundle, 0, true);
                    task.execute("doRenamePath");

                }
            }).setNegativeButton(android.R.string.cancel,
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // Do nothing.
                }
            }).create().show();
    }

    /**
     * Opens the folder selector with function 1, the item and its current path, so the user can
     * pick where it goes.
     */
    private void doCopyFile(QCL_Server server, String oldpath, FileItem item) {
        Intent intent = new Intent();
        intent.setClass(mActivity, UploadFolderSelectorActivity.class);

        intent.putExtra("server", server);
        intent.putExtra("function", 1);
        intent.putExtra("filename", item.getName());
        intent.putExtra("filepath", oldpath);
        intent.putExtra("fileType", item.getType());

        startActivity(intent);
    }

    /**
     * Same folder selector as doCopyFile, but with function 2.
     */
    private void doMoveFile(QCL_Server server, String oldpath, FileItem item) {
        Intent intent = new Intent();
        intent.setClass(mActivity, UploadFolderSelectorActivity.class);

        intent.putExtra("server", server);
        intent.putExtra("function", 2);
        intent.putExtra("filename", item.getName());
        intent.putExtra("filepath", oldpath);
        intent.putExtra("fileType", item.getType());

        startActivity(intent);
    }

    /**
     * Renames a local file in place. A new name without a dot gets FileUtils.getExtension of the
     * old name appended. The target sits in the source's parent, cut at the last '/'.
     */
    private void renameFileOrFolder(File source, String newFilename) {

        if (newFilename != null && newFilename.length() > 0 && newFilename.lastIndexOf('.') < 0) {
            newFilename += FileUtils.getExtension(source.getName());
        }
        String absolutePath = source.getAbsolutePath();
        String parentPath = absolutePath.substring(0, absolutePath.lastIndexOf('/'));
        File target = FileUtils.getFile(parentPath, newFilename);

        rename(source, target);
    }

    /**
     * Renames source to target and shows the result.
     */
    private void rename(final File source, final File target) {
        // On success the list is refreshed; on failure the message depends on whether the target
        // is a directory.
        int msg = 0;

        // Refresh list if it was successful.
        if (source.renameTo(target)) {
            msg = R.string.renameSuccessful;
            enterRefreshEvent.onClick(null);
        } else {
            msg = (target.isDirectory()) ? R.string.error_renaming_folder : R.string.error_renaming_file;
        }
        Toast.makeText(mActivity, msg, Toast.LENGTH_SHORT).show();
    }


    /**
     * Collects the local files for rows marked true and deletes them with RecursiveDeleteTask.
     * Keys are read as 0 to size-1, so the map needs an entry for each of those positions. Nothing
     * runs when no row is marked.
     */
    private void deleteMultiFile(Map<Integer, Boolean> checkList, MultiSelectAdapter adapter) {
        if (checkList != null && checkList.size() > 0) {
            if (adapter != null && adapter.getCount() > 0) {
                LinkedList<File> removeFiles = new LinkedList<File>();
                for (int i = 0; i < checkList.size(); i++) {
                    if (checkList.get(i)) {
                        FileItem f = (FileItem) adapter.getItem(i);
                        removeFiles.add(FileUtils.getFile(f.getPath(), f.getName()));
                    }
                }
                if (removeFiles.size() <= 0) {
                    return;
                }

                RecursiveDeleteTask removeTask = new RecursiveDeleteTask();
                removeTask.execute(removeFiles);
            }
        }
    }

    @Override
    protected int getIdFragmentContentLayout() {
        return R.layout.hd_nas_file_list;
    }

    /**
     * Key under which init(ViewGroup) and deinit register and clear the list-item listener.
     */
    @Override
    protected String getFragmentUniqueID() {
        return "OfflineFolderFileListFragment";
    }

    public void onViewPageSwitch() {

    }

    /**
     * Runs one file command after the base class has handled it, and does nothing more in advanced
     * search mode. Command 0 opens the item and 2 shares the local copy. Commands 5, 6, 7 and 8
     * rename, copy, move and delete after a network check. Command 20 cancels offline browsing for
     * the item, and 18 turns offline off after a storage permission check.
     */
    @Override
    protected void doFileDetailCommand(boolean isFileINFO, final int position, int command) {
        super.doFileDetailCommand(isFileINFO, position, command);
        if (CommonResource.isInAdvancedSearchMode()) {
            return;
        }
        if (mFileList != null && position < mFileList.size()) {
            final FileItem fileItem = mFileList.get(position);
            switch (command) {
                case 0:
                    singleEvent.onItemClick(null, null, position, 0);
                    break;

                case 2: {
                    // The shared file is the local copy at the item's download destination.
                    QCL_File file = new QCL_File(mActivity, fileItem.getDownloadDestPath(), fileItem.getName());
                    FileOperateManager.getInstance(mActivity).LocalShareFile(mActivity, file);
                }
                break;
                case 5:
                    if (!QCL_NetworkCheck.networkIsAvailable(getActivity())) {
                        Toast.makeText(mActivity, R.string.noNetwork, Toast.LENGTH_LONG).show();
                        return;
                    }
                    showRenameFileDialog(fileItem.getTargetPath(), fileItem);
                    break;
                case 6:
                    if (!QCL_NetworkCheck.networkIsAvailable(getActivity())) {
                        Toast.makeText(mActivity, R.string.noNetwork, Toast.LENGTH_LONG).show();
                        return;
                    }
                    doCopyFile(mServer, fileItem.getTargetPath(), fileItem);
                    break;
                case 7:
                    if (!QCL_NetworkCheck.networkIsAvailable(getActivity())) {
                        Toast.makeText(mActivity, R.string.noNetwork, Toast.LENGTH_LONG).show();
                        return;
                    }
                    doMoveFile(mServer, fileItem.getTargetPath(), fileItem);
                    break;
                case 8:
                    if (!QCL_NetworkCheck.networkIsAvailable(getActivity())) {
                        Toast.makeText(mActivity, R.string.noNetwork, Toast.LENGTH_LONG).show();
                        return;
                    }
                    showDeleteFileDialog(fileItem.getTargetPath(), fileItem);
                    break;
                // Folders are queued with a directory-formatted path, files with path plus name.
                // An item that is not offline ends with a note dialog. Without a login, the server
                // is looked up by the item's own server uid.
                case 20: {
                    ArrayList<String> offlineList = new ArrayList<>();
                    String queueFilePath;
                    if (FileDetailsController.isOfflineBrowsingFile(mActivity, fileItem, mServer)) {
                        if (CommonResource.isFolderType(fileItem.getType())) {
                            queueFilePath = SyncUtils.formatDir(fileItem.getTargetPath() + fileItem.getName());
                        } else {
                            queueFilePath = fileItem.getTargetPath() + fileItem.getName();
                        }
                        offlineList.add(queueFilePath);
                    }
                    if (offlineList.size() == 0) {
                        ShowSimpleDialog(mActivity, getString(R.string.aboutNote), getString(R.string.all_selected_item_was_not_offline));
                        return;
                    }
                    final QCL_Server finalRemoveOfflineServer;
                    if (mServer != null) {
                        finalRemoveOfflineServer = mServer;
                    } else {
                        QBW_ServerController sc = new QBW_ServerController(mActivity);
                        finalRemoveOfflineServer = sc.getServer(fileItem.getServerUniqueId());
                    }
                    final ArrayList<String> removeOfflineList = offlineList;

                    QBU_DialogManagerV2.showMessageDialog(mActivity, getString(R.string.notification_cancel_Title),
                            getString(R.string.cancel_offline_message),
                            false,
                            "",
                            null,
                            R.string.str_yes,
                            R.string.str_no,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    doOfflineBrowsingByFolderFileMix(removeOfflineList, true, finalRemoveOfflineServer, new IThreadComplete() {
                                        @Override
                                        public void onCompleted(Object object) {
                                            mIOnListItemListener.onListRefresh(true);
                                            if (mActivity != null) {
                                                mActivity.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        if (mActivity != null && !mActivity.isDestroyed())
                                                            Toast.makeText(mActivity, mActivity.getString(R.string.cancel_offline_file_success), Toast.LENGTH_LONG).show();
                                                    }
                                                });
                                            }

                                        }
                                    });
                                }
                            },
                            null);
                    break;
                }
                // If storage permission is missing, this call returns now and the grant callback
                // runs the same command again. If permission is already held, the callback does
                // nothing extra and offline browsing is turned off below.
                case 18: {
                    boolean checkPermission = DynamicPermissionManager.getInstance().hasStoragePermission(mActivity);
                    DynamicPermissionManager.getInstance().checkAllStoragePermission(mActivity, 200, new QBU_DynamicPermissionCallback() {
                        @Override
                        public void onPermissionsGranted() {
                            if (!checkPermission) {
                                doFileDetailCommand(isFileINFO, position, command);
                                SyncFileManager.getInstance(mActivity).prepareFileObserverThread("OfflineFolderFileListFragment@2");
                            }
                        }
                        @Override
                        public void onPermissionsDenied(ArrayList<Integer> deniedPermissions) {
                            Toast.makeText(mActivity,getResources().getString(R.string.str_collection_no_permission),Toast.LENGTH_LONG).show();
                        }
                    });
                    if(!checkPermission)
                        return;

                    ArrayList<FileItem> fileItems = new ArrayList<FileItem>();
                    fileItems.add(fileItem);
                    mIFileOperation.doDisableOffline(fileItems);
                    break;
                }

                default:
                    break;

            }
        }
    }


    /**
     * One-button message dialog whose click does nothing extra.
     */
    private void ShowSimpleDialog(Context context, String title, String message) {
        QBU_DialogManagerV2.showMessageDialog(context, title, message, 0,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
    }

    /**
     * Moves the stack to the download folder as its single entry.
     */
    @Deprecated
    public void onDownloadFolderClicked() {
        if (currentPickMode != null) {
            resetToSinglePickMode();
        }
        mLinkedCurrentFolderPath.clear();
        mLinkedCurrentFolderPath.add(new FolderInfo(mDownloadFolderPath));
        setCurrentFolderPath(mLinkedCurrentFolderPath);
    }

    /**
     * Forwards an info tap to a drawer host, tagged with this fragment's id.
     */
    @Override
    public void onFileInfoClick(boolean isInSearchMode, int position, FileItem mDisplayFileItem, Drawable rightDrawable, QCL_Server mServer, QCL_Session mSession) {
        if(mActivity instanceof IDrawerSetInfo){
            ((IDrawerSetInfo)mActivity).notifyFileInfoClick(getFragmentUniqueID(), isInSearchMode, position, mDisplayFileItem, rightDrawable, mServer, mSession, 2);
        }
    }

    public void setDefaultBrowseFolder(String defaultBrowseFolder) {
        mDefaultBrowseFolder = defaultBrowseFolder;
    }

    /**
     * Routes a row tap by choice mode: none means single pick, anything else toggles the row.
     */
    @Override
    public void onFileItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (mListView.getChoiceMode() == ListView.CHOICE_MODE_NONE) {
            singleEvent.onItemClick(parent, view, position, id);
        } else {
            onUpdateItemCheckedStatusEvent.onItemClick(null, view, position, id);
        }
    }

    /**
     * A long press starts multi-pick only from single pick; in multi-pick it is not consumed.
     */
    @Override
    public boolean onFileItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        if (mListView.getChoiceMode() == ListView.CHOICE_MODE_NONE) {
            return onItemLongClickListener.onItemLongClick(parent, view, position, id);
        } else {
            return false;
        }
    }

    /**
     * Turns offline browsing off for the given items after confirmation. The first item decides
     * whether the dialog appears at all, so if it is not offline nothing happens. The server is
     * the login server, or mNotLoginServer when browsing without one. After the per-item calls the
     * folder is relisted silently.
     */
    private void doOfflineBrowsingOff(ArrayList<FileItem> selectFileItem) {
        if (TransferManager.getInstance() == null) {
            TransferManager.initialize(mActivity, mServer);
        }
        if (selectFileItem != null && selectFileItem.size() >= 1) {
            FileItem fileItem = selectFileItem.get(0);
            QCL_Server selServer;
            if (SyncFileManager.getInstance(mActivity).isLoginServer()) {
                selServer = mServer;
            } else {
                selServer = mNotLoginServer;
            }
            final boolean isOfflineFileExist = FileDetailsController.isOfflineBrowsingFile(getContext(), fileItem, selServer);
            if (isOfflineFileExist) {
                final QCL_Server finalSelServer = selServer;
                QBU_DialogManagerV2.showMessageDialog(mActivity, getString(R.string.notification_cancel_Title),
                        getString(R.string.cancel_offline_message),
                        false,
                        "",
                        null,
                        R.string.str_yes,
                        R.string.str_no,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                for (FileItem item : selectFileItem) {
                                    doOfflineBrowsing(isOfflineFileExist, "OfflineFolderFileListFragment", finalSelServer, item.getTargetPath(), item);
                                }
                                getFileListThread(CommonResource.getCurrentFolderPath(), 0, false, true);
                            }
                        },
                        null);
            }
        }
    }

    /**
     * Pushes the team folder root with its readable title and lists it with operation 3.
     */
    private void enteringTeamFolder(FileItem fileItem) {
        mLinkedCurrentFolderPath.add(new FolderInfo("/" + fileItem.getName(), "/" + getString(R.string.accepted_team_folder), CommonResource.FOLDER_TYPE_QSYNC_TEAM));
        CommonResource.setCurrentFolderPath(mLinkedCurrentFolderPath);
        getFileListThread(3);
    }

    /**
     * Pushes the fixed home path of the FOLDER_TYPE_QSYNC folder, resets paging and lists with
     * operation 0.
     */
    private void enteringQsyncFolder(FileItem fileItem) {
        mLinkedCurrentFolderPath.add(new FolderInfo("/home/.Qsync", "/Qsync", CommonResource.FOLDER_TYPE_QSYNC));
        CommonResource.setCurrentFolderPath(mLinkedCurrentFolderPath);
        showStart = 0;
        showCount = 500;
        resumePosition = -1;
        getFileListThread(0);
    }

    /**
     * Pushes the share root's folder path and lists with operation 1.
     */
    private void enteringRootFolder(FileItem fileItem) {
        mLinkedCurrentFolderPath.add(new FolderInfo("/" + fileItem.getFolderPath()));
        CommonResource.setCurrentFolderPath(mLinkedCurrentFolderPath);
        getFileListThread(1);
    }

    /**
     * A named background step; BackgroundOperationTask looks one up by the string passed to
     * execute.
     */
    public interface doBackgroundOperation {
        public void invoke();
    }

    /**
     * AsyncTask that runs one named operation per execute. The constructor registers six
     * operations by name. doInBackground acquires a session for mServer and runs the named
     * operation to fill mTaskFileList, and onPostExecute displays the result. mRefreshListOnly is
     * handed to setFileList as its refresh flag.
     */
    private class BackgroundOperationTask extends AsyncTask<String, Integer, ArrayList<FileItem>> {
        private String mCurrentPath = "";
        private boolean mSilentMode = false;
        private Bundle mBundle = null;
        private boolean mRefreshListOnly = false;
        private HashMap<String, doBackgroundOperation> mOperationMap = new HashMap<>();
        private ArrayList<FileItem> mTaskFileList = null;

        /**
         * mErrorCode values. doMultipleDeletion sets PERMISSION_DENIED for status 4, and
         * onPostExecute then shows a permission warning.
         */
        public static final int SUCCESS = 0;
        public static final int PERMISSION_DENIED = 1;
        private int mErrorCode = SUCCESS;

        /**
         * Operation types taken from the number given to getFileListThread; the operation that
         * runs is chosen by the name passed to execute.
         */
        public static final int OP_STANDARD = 0;
        public static final int OP_ROOT_LIST = 1;
        public static final int OP_FIRST_FOLDER = 2;
        public static final int OP_TEAM_FOLDER_ROOT_LIST = 3;
        public static final int OP_TEAM_FOLDER_SUB_LIST = 4;
        private int mOPType = OP_STANDARD;

        private QBW_CommandResultController mCommandResult = new QBW_CommandResultController();

        /**
         * Bundle keys, which must match those written by the dialogs and MultiEventThread that
         * build the bundles.
         */
        public static final String PARAM_ITEM_TYPES = "itemTypes";
        public static final String PARAM_DELETE_SERVERUID = "deleteServerUid";
        public static final String PARAM_DELETE_PATH = "deletePath";
        public static final String PARAM_DELETE_FILE = "deleteFile";
        public static final String PARAM_MULTI_DELETE_SERVERUID = "multiDeleteServerUid";
        public static final String PARAM_MULTI_DELETE_PATHS = "multiDeletePaths";
        public static final String PARAM_MULTI_DELETE_NAMES = "multiDeleteNames";
        public static final String PARAM_RENAME_PATH = "renamePath";
        public static final String PARAM_RENAME_OLD_FILE = "renameOldFile";
        public static final String PARAM_RENAME_NEW_FILE = "renameNewFile";
        public static final String PARAM_DISPLAY_PATH = "display_path";

        public BackgroundOperationTask(String currentPath, Bundle bundle, int opType, boolean refreshListOnly) {
            mCommandResult.reset();
            mCurrentPath = currentPath;
            mBundle = bundle;
            mOPType = opType;
            mRefreshListOnly = refreshListOnly;

            mOperationMap.put("doListItemsInCurrentPath", new doListItemsInCurrentPath());
            mOperationMap.put("doListItemsSearch", new doListItemsSearch());
            mOperationMap.put("doDeletePath", new doDeletePath());
            mOperationMap.put("doRenamePath", new doRenamePath());
            mOperationMap.put("doMultipleDeletion", new doMultipleDeletion());
            mOperationMap.put("doListItemsInTeamFolderRoot", new doListItemsInTeamFolderRoot());
        }

        /**
         * Deletes one path on the server for the server uid in the bundle, then relists the
         * current path within the same task.
         */
        @Deprecated
        private class doDeletePath implements doBackgroundOperation {
            @Override
            public void invoke() {
                try {
                    if (mBundle != null) {
                        String deleteServerUid = mBundle.getString(PARAM_DELETE_SERVERUID);
                        String deletePath = mBundle.getString(PARAM_DELETE_PATH);
                        String deleteFile = mBundle.getString(PARAM_DELETE_FILE);
                        if (deletePath != null && deleteFile != null) {
                            QCL_Session session = generateSession(null, deleteServerUid);
                            deleteFile(session, deletePath, deleteFile);
                            mOperationMap.get("doListItemsInCurrentPath").invoke();
                        }
                    }
                } catch (Exception e) {
                    DebugLog.log(e);
                }
            }
        }

        /**
         * Asks the server to delete one item. On status 1 or 6 it clears the parent's cached
         * listing and registers a background delete task with the returned pid and state. It also
         * removes the item's offline and synced-view records.
         */
        private void deleteFile(QCL_Session session, String deletePath, String filename) {
            try {
                String path = "";
                NasDaemonTaskState state = new NasDaemonTaskState();
                path = deletePath + filename;
                state = ListController.deletePath(session, deletePath, filename, serverRequestFailedHandler);

                if (state.getStatus() == 1 || state.getStatus() == 6) {
                    DebugLog.log(String.format("[SYNC] - OfflineFolder, deleteFile, path:%s", path));
                    CacheParse.deleteCache(mActivity.getCacheDir() + "/" + URLEncoder.encode(deletePath, "UTF-8"));
                    ArrayList<String> fileList = new ArrayList<>();
                    fileList.add(filename);
                    BackgroundDeleteTask task = new BackgroundDeleteTask.Builder()
                            .setContext(getContext())
                            .setSession(session)
                            .setStartTime(QCL_HelperUtil.getDateTimeNow())
                            .setPid(state.getPid())
                            .setSource(deletePath)
                            .setFileList(fileList)
                            .setState(state)
                            .build();
                    BackgroundTaskManager.getInstance().add(task);
                    QCL_Server server = session.getServer();
                    SyncProcessHelper.getInstance(mActivity).removeOfflineFileInfo(true, deletePath, filename, server, true);
                    SyncProcessHelper.getInstance(mActivity).removeSyncedViewInfo(deletePath, filename, server);
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        /**
         * Multi-item form of deleteFile for one parent path; offline and synced-view records are
         * removed name by name.
         */
        private void deleteFileMulti(QCL_Session session, String deletePath, ArrayList<String> filename) {
            try {
                String path = "";
                NasDaemonTaskState state = new NasDaemonTaskState();
                state = ListController.multiDelete(getContext(), session, deletePath, filename, filename.size(), serverRequestFailedHandler);
                if (state.getStatus() == 1 || state.getStatus() == 6) {
                    CacheParse.deleteCache(mActivity.getCacheDir() + "/" + URLEncoder.encode(deletePath, "UTF-8"));
                    BackgroundDeleteTask task = new BackgroundDeleteTask.Builder()
                            .setContext(getContext())
                            .setSession(session)
                            .setStartTime(QCL_HelperUtil.getDateTimeNow())
                            .setPid(state.getPid())
                            .setSource(deletePath)
                            .setFileList(filename)
                            .setState(state)
                            .build();
                    BackgroundTaskManager.getInstance().add(task);
                    QCL_Server server = session.getServer();
                    for (String sourceFilename : filename) {
                        path = deletePath + sourceFilename;
                        DebugLog.log(String.format("[SYNC] - OfflineFolder, deleteFileMulti, path:%s", path));
                        SyncProcessHelper.getInstance(mActivity).removeOfflineFileInfo(true, deletePath, sourceFilename, server, true);
                        SyncProcessHelper.getInstance(mActivity).removeSyncedViewInfo(deletePath, sourceFilename, server);
                    }
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        /**
         * Returns sourceSession when it already belongs to serverUid. Otherwise an empty uid gives
         * null. The session manager is set up on first use, and a session is acquired only when
         * the server is known and a network is available. A null session or empty sid also gives
         * null.
         */
        private QCL_Session generateSession(QCL_Session sourceSession, String serverUid) {
            if (sourceSession != null && sourceSession.getServer() != null && serverUid.equals(sourceSession.getServer().getUniqueID())) {//reuse the given session when it already belongs to this server
                return sourceSession;
            } else {
                QCL_Session newSession = null;
                if (serverUid.equals("")) return newSession;
                QBW_ServerController sc = new QBW_ServerController(mActivity);
                QCL_Server server = sc.getServer(serverUid);

                if (!QBW_SessionManager.getSingletonObject().isInited()) {
                    QBW_SessionManagerConfiguration smc = new QBW_SessionManagerConfiguration.Builder(mActivity)
                            .setAuthenticationAPI(new AuthController(mActivity))
                            .seLoginStatusListener(null)
                            .setSupportRedirect(true)
                            .build();
                    QBW_SessionManager.getSingletonObject().init(smc);
                }

                QBW_CommandResultController cc = new QBW_CommandResultController();
                if (server != null && QCL_NetworkCheck.networkIsAvailable(getActivity()))
                    newSession = QBW_SessionManager.acquireSingletonObject().acquireSession(server, true, cc);
                if (newSession == null || newSession.getSid().isEmpty()) {
                    DebugLog.log("get session fail, errorCode:" + cc.getErrorCode());
                    return null;
                }
                return newSession;
            }
        }


        /**
         * Main-thread setup, skipped when the fragment is detached. Outside silent mode, the path
         * views are rebuilt, the progress dialog appears, and scroll listeners are removed until
         * onPostExecute restores the position. Any failure cancels the task.
         */
        @Override
        protected void onPreExecute() {
            DebugLog.log("onPreExecute() called");
            super.onPreExecute();
            try {
                if (mActivity == null || !isAdded()) {
                    return;
                }

                if (!mSilentMode) {
                    initViewComponents();
                    showProgressDialog(true, false, true, null);
                    if (null != mListView) {
                        mListView.setOnScrollListener(null);
                    }
                    if (null != mGridView) {
                        mGridView.setOnScrollListener(null);
                    }
                }
            } catch (Exception e) {
                DebugLog.log(e);
                this.cancel(true);
            }
            DebugLog.log("onPreExecute() left");
        }

        /**
         * If the fragment is detached, the current list (null at first) is returned. Otherwise the
         * shared error context is prepared, and a session for mServer is stored in the shared
         * session field when a network is available. Then the named operation runs. A name missing
         * from the map throws, and the exception is caught and logged, leaving mTaskFileList
         * unchanged.
         */
        @Override
        protected ArrayList<FileItem> doInBackground(String... currentOperation) {
            DebugLog.log("doInBackground(String... currentOperation) called");

            if (mActivity == null || !isAdded()) {
                return mTaskFileList;
            }
            try {
                if (null != currentOperation[0]) {
                    if (null == mErrorHandlingContext) {
                        mErrorHandlingContext = new QBW_CommandResultController();
                    } else {
                        mErrorHandlingContext.reset();
                    }
                    if (mServer != null && QCL_NetworkCheck.networkIsAvailable(getActivity())) {
                        session = SessionManager.getSingletonObject().acquireSession(mServer, mErrorHandlingContext);
                    }

                    DebugLog.log("currentOperation: " + currentOperation[0]);
                    mOperationMap.get(currentOperation[0]).invoke();
                } else {
                    DebugLog.log("Shall not happen! currentOperation[0] is null!");
                }
            } catch (Exception e) {
                DebugLog.log(e);
            }


            if (null != mTaskFileList)
                DebugLog.log("BackgroundOperationTask.this.mTaskFileList.size(): " + mTaskFileList.size());
            return mTaskFileList;
        }

        private void doCancel() {
            DebugLog.log("onCancelled, @onCancelled");
            mCommandResult.cancel();
        }

        /**
         * Cancellation marks the command result. Outside silent mode, a task that was listing the
         * offline destination folder empties both lists and shows the cancelled notice, and the
         * progress dialog is dismissed. refreshFlag and mSilentMode are reset either way.
         */
        @Override
        protected void onCancelled() {
            DebugLog.log("onCancelled() called");
            mCommandResult.cancel();
            if (!mSilentMode) {
                if (this.mCurrentPath.equals(mOfflineDestFloderPath)) {
                    if (null != mTaskFileList && mTaskFileList.size() > 0) {
                        this.mTaskFileList.clear();

                    }

                    if (null != mFileList) {
                        DebugLog.log("Calling mFileList.clear()");
                        mFileList.clear();
                    }
                    initCancelledNoticeView();
                }
                showProgressDialog(false, true, false, null);
            }
            refreshFlag = false;
            mSilentMode = false;
            super.onCancelled();
        }

        /**
         * Shows the result unless the fragment is detached or the task was cancelled. The list is
         * stored in CommonResource, and silent tasks rebuild the path views here because
         * onPreExecute skipped them. Null shows the cancelled or load-error notice, depending on
         * the command result. An empty list shows the empty notice; otherwise the list is sorted.
         * The finally block dismisses the progress dialog and hides the search mask.
         */
        @Override
        protected void onPostExecute(ArrayList<FileItem> taskFileList) {
            DebugLog.log("onPostExecute() called");
            super.onPostExecute(taskFileList);
            if (mActivity == null || !isAdded()) {
                return;
            }

            try {
                if (!this.isCancelled()) {
                    String currentPath = CommonResource.getCurrentFolderPath();
                    if (mServer == null) {
                        if (currentPath.length() > 0) {
                            int firstSlashIndex = currentPath.indexOf("/", 1);
                            // "/" (the servers level) has no second slash
                            String rootPath = firstSlashIndex > 0 ? currentPath.substring(firstSlashIndex) : currentPath;
                        }
                    }

                    CommonResource.setFileList(taskFileList);

                    if (mSilentMode) {
                        initViewComponents();
                    }


                    // check if the task result is null

                    if (null == taskFileList) {
                        if (mCommandResult.isCancelled()) {
                            initCancelledNoticeView();
                        } else {
                            initNetworkErrorNoticeView();
                        }
                    } else if (taskFileList.size() <= 0) {
                        initNoFileNoticeView();
                    } else {
                        sortingFile(taskFileList);
                    }

                    // mFileCount feeds onPrepareOptionsMenu and also serves as setFileList's
                    // iAction.
                    mFileCount = taskFileList == null ? 0 : taskFileList.size();//get file Size

                    // update view
                    setFileList(taskFileList, mFileCount, false, mRefreshListOnly);
                    refreshFlag = false;
                    // The options menu is rebuilt only outside multi-pick and search mode.
                    if (null == mActionMode && !mInSearchMode) {
                        mActivity.invalidateOptionsMenu();
                    }

                    DebugLog.log("resumePosition: " + resumePosition);
                    // A resumePosition of -1, or one past the end, falls back to row 0; list and
                    // grid get the same selection.
                    if (resumePosition != -1 && resumePosition < mListView.getCount()) {
                        mListView.setSelection(resumePosition);
                        mGridView.setSelection(resumePosition);
                    } else {
                        mListView.setSelection(0);
                        mGridView.setSelection(0);
                    }
                    //ListView must invoke the add scrollEvent after listView.setSelection(resumePosition). For resume listView position.
                    mListView.setOnScrollListener(scrollEvent);
                    mGridView.setOnScrollListener(scrollEvent);

                    // 1 is PERMISSION_DENIED, set by doMultipleDeletion.
                    if (this.mErrorCode == 1) {  //permission deny
                        QBU_MessageDialog.show(mActivity, R.string.warning, R.string.str_permission_denied);
                    }


                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (!mSilentMode) {
                    showProgressDialog(false, true, false, null);
                }
                if (mInSearchMode) {
                    FrameLayout frameLayout = (FrameLayout) mRootView.findViewById(R.id.search_mask);
                    if (null != frameLayout) {
                        frameLayout.setVisibility(View.GONE);
                        mFileListView.requestFocus();
                    } else {
                        mFileListView.requestFocus();
                    }
                }

                mSilentMode = false;
            }

        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }


        /**
         * Lists the current level. Logged in, the stack size picks between the server's share
         * roots at size 0 and the offline list of mCurrentPath. Without a login, size 0 is L1 and
         * lists with realPath equal to mCurrentPath. Size 1 builds mNotLoginServer from the tapped
         * entry, acquires a session and lists that server's share roots. Deeper levels list with
         * the first segment removed, unless a team sub folder is on the stack.
         */
        private class doListItemsInCurrentPath implements doBackgroundOperation {
            @Override
            public void invoke() {
                mCommandResult.reset();
                // The login server is read again on every listing, so logging in or out between
                // listings switches branches.
                mServer = SyncFileManager.getInstance(mActivity).getLoginServer();
                if (mServer != null) {
                    mListType = ListType.LIST_WITH_LOGIN;
                    if (mLinkedCurrentFolderPath.size() > FIRST_LAYER_WITH_LOGIN) {
                        mTaskFileList = LocalFileListController.getOfflineFileList(mCurrentPath, mActivity, null, mServer);
                        if (mTaskFileList != null && mTaskFileList.size() > 0) {
                            mFragmentCallback.onShowFab(true);
                        } else {
                            mFragmentCallback.onShowFab(true);
                        }
                    } else {
                        mTaskFileList = LocalFileListController.getOfflineLocalShareRootFolderList(OfflineFolderFileListFragment.this.mActivity, mServer.getUniqueID());
                        mFragmentCallback.onShowFab(true);
                    }
                } else {
                    QCL_Server server = mServer;
                    int linkedCurrentFolderPathSize = mLinkedCurrentFolderPath.size();
                    FileItem fileItem = null;
                    // The entry tapped to reach this level, recorded as mListItemSelectPos in
                    // singleEvent. It is null if that position is no longer in the list.
                    if (mFileList != null && mFileList.size() > 0 && mListItemSelectPos < mFileList.size()) {
                        fileItem = mFileList.get(mListItemSelectPos);
                    }

                    String realPath = "";
                    String ActualName = "";
                    if (linkedCurrentFolderPathSize < FIRST_LAYER_WITHOUT_LOGIN) {
                        return;
                    } else if (linkedCurrentFolderPathSize == FIRST_LAYER_WITHOUT_LOGIN) {
                        mListType = ListType.LIST_WITHOUT_LOGIN_L1;
                        mFragmentCallback.onShowFab(false);
                        realPath = mCurrentPath;
                    } else if (linkedCurrentFolderPathSize == SECOND_LAYER_WITHOUT_LOGIN) {
                        // Without a tapped entry, the previously built mNotLoginServer stays in
                        // use.
                        if (fileItem == null) {
                            mNotLoginServer.getUniqueID();
                        } else {
                            String selectedFileItemServerUid = fileItem.getServerUniqueId();
                            String title = "";
                            if (SyncUtils.isStringNotEmpty(fileItem.getTitle())) {
                                title = fileItem.getTitle();
                                // title is "<NAS uid>$<NAS user id>"
                                String[] split = title.split("\\$");
                                String nasUid = split[0];
                                String nasUserId = split[1];
                                // The server record is looked up by the entry's server uid, then
                                // given the NAS uid and user id from the title.
                                QBW_ServerController serverController = new QBW_ServerController(mActivity);
                                mNotLoginServer = serverController.getServer(selectedFileItemServerUid);
                                mNotLoginServer.setNASUid(nasUid);
                                mNotLoginServer.setNasUserId(nasUserId);
                            }
                        }

                        if (mNotLoginServer != null) {
                            if (QCL_NetworkCheck.networkIsAvailable(getActivity())) {
                                session = SessionManager.getSingletonObject().acquireSession(mNotLoginServer, new QBW_CommandResultController());
                            }
                            ((IServer)mActivity).setServer(mNotLoginServer);
                        }

                        mListType = ListType.LIST_WITHOUT_LOGIN_L2;
                        // Returns here, so the shared listing call at the end is not made for this
                        // level.
                        mTaskFileList = LocalFileListController.getOfflineLocalShareRootFolderList(OfflineFolderFileListFragment.this.mActivity, mNotLoginServer.getUniqueID());
                        return;
                    } else if (linkedCurrentFolderPathSize > SECOND_LAYER_WITHOUT_LOGIN) {
                        mListType = ListType.LIST_WITHOUT_LOGIN_L2;

                        ActualName = mLinkedCurrentFolderPath.getLast().getRealName();
                        boolean isTeam = false;
                        for (FolderInfo teamName : mLinkedCurrentFolderPath) {
                            if (teamName.getFolderType().equals(CommonResource.FOLDER_TYPE_QSYNC_TEAM_SUB)) {
                                isTeam = true;
                                break;
                            }
                        }
                        // Team sub paths keep mCurrentPath and drop the leading slash from the
                        // folder name. Other paths drop the first segment, so "/srv/docs/a"
                        // becomes "/docs/a".
                        if (isTeam) {
                            ActualName = ActualName.substring(1);
                            realPath = mCurrentPath;
                        } else {
                            int firstSlashIndex = mCurrentPath.indexOf("/", 1);
                            realPath = mCurrentPath.substring(firstSlashIndex);
                        }
                    }
                    // depth is the stack size, passed with the activity's server, which was set to
                    // mNotLoginServer at level 1.
                    int depth = mLinkedCurrentFolderPath.size();
                    mTaskFileList = LocalFileListController.getOfflineFileListNotLoginServer(realPath, ((IServer) OfflineFolderFileListFragment.this.mActivity).getServer(), ActualName, mActivity, null
                            , depth, mCommandResult);
                }
            }
        }

        /**
         * Runs the offline database search for the bundle's server uid, folder and key, parses the
         * cursor into FileItems, and replaces mTaskFileList after clearing the old list.
         */
        private class doListItemsSearch implements doBackgroundOperation {
            @Override
            public void invoke() {
                if (null != mBundle) {
                    String uniqueID = mBundle.getString("BUNDLE_SERVER_UNIQUE_ID");
                    String keyWord = mBundle.getString("BUNDLE_SEARCH_KEY");
                    String currPath = mBundle.getString("BUNDLE_SEARCH_FOLDER");

                    ArrayList<FileItem> result = new ArrayList<>();
                    Cursor cursor = OfflineFileInfoDatabaseManager.getInstance().search(uniqueID, currPath, keyWord);
                    LocalFileListController.parseCursorDateToList(getContext(), cursor, result, currPath, false);

                    if (null != mTaskFileList) {
                        mTaskFileList.clear();
                    }
                    mTaskFileList = result;
                }
            }
        }

        final OfflineFolderFileListFragment getFragment()
        {
            return OfflineFolderFileListFragment.this;
        }

        /**
         * Deletes several items on the server in one request, using the first path as the parent
         * for every name. Status 4 sets PERMISSION_DENIED. Status 1 or 6 clears the parent's
         * cache, registers a tracked background delete task and cancels the offline records. When
         * a bundle is present, the current path is relisted whatever the status.
         */
        private class doMultipleDeletion implements doBackgroundOperation
        {
            @Override
            public void invoke()
            {
                try {
                    if (mBundle != null) {
                        ArrayList<String> multiDeletePaths = mBundle.getStringArrayList("multiDeletePaths");
                        ArrayList<String> multiDeleteNames = mBundle.getStringArrayList("multiDeleteNames");
                        ArrayList<String> multiDeleteTypes = mBundle.getStringArrayList("itemTypes");
                        mBundle.getString("display_path");

                        NasDaemonTaskState delResult = new NasDaemonTaskState();
                        String source = multiDeletePaths.get(0);
                        delResult = ListController.multiDelete( getContext(), session, multiDeletePaths.get(0), multiDeleteNames,
                                multiDeleteNames.size(),serverRequestFailedHandler);
                        if(delResult.getStatus() == 4)
                        {
                            mErrorCode = 1;
                        } else if (delResult.getStatus() == 1 || delResult.getStatus() == 6) {
                            CacheParse.deleteCache( mActivity.getCacheDir() + "/" + URLEncoder.encode(source, "UTF-8") );
                            BackgroundDeleteTask task = new BackgroundDeleteTask.Builder()
                                    .setContext(getContext())
                                    .setSession(session)
                                    .setStartTime(QCL_HelperUtil.getDateTimeNow())
                                    .setPid(delResult.getPid())
                                    .setSource(source)
                                    .setFileList(multiDeleteNames)
                                    .build();
                            BackgroundTaskManager.getInstance().add(task);
                            BackgroundTaskManager.getInstance().setStatusUpdateListener(mDeleteStatusListener, true);
                            BackgroundTaskManager.getInstance().startUpdateStatus();

                            QCL_Server server = session.getServer();
                            int folderCount = multiDeleteNames.size();
                            SyncFileManager.getInstance(mActivity).doCancelMultipleOffline(multiDeletePaths, multiDeleteNames, multiDeleteTypes, server, folderCount);
                        }
                        doBackgroundOperation operation = mOperationMap.get("doListItemsInCurrentPath");
                        operation.invoke();

                    }
                }catch(Exception e) {
                    DebugLog.log(e);
                }
            }
        }

        /**
         * Renames on the server, and for status 1 updates local state. If the path is under a
         * folder-sync directory, an event log entry is stored; the checked path is the folder
         * itself, or the parent for a file. Otherwise the offline copy is renamed locally and an
         * entry with the new size goes to the update center. The task then waits three seconds and
         * relists. Status 4 toasts permission denied, and any other non-1 status toasts a failure.
         */
        private class doRenamePath implements doBackgroundOperation
        {
            @Override
            public void invoke()
            {
                try {
                    if (mBundle != null) {
                        String renamePath = mBundle.getString("renamePath");
                        String renameOldFile = mBundle.getString("renameOldFile");
                        String renameNewFile = mBundle.getString("renameNewFile");
                        String itemType = mBundle.getString("itemTypes");
                        boolean isFolderType = CommonResource.isFolderType(itemType);
                        // session is the field filled in doInBackground and must be non-null here.
                        QCL_Server server = session.getServer();

                        if ((renamePath != null) && (renameOldFile != null) && (renameNewFile != null)) {

                            String renamePathOrigin = "";
                            String renamePathDest = "";
                            if (isFolderType) {
                                renamePathOrigin = SyncUtils.formatDir(SyncUtils.formatPath(renamePath, renameOldFile));
                                renamePathDest = SyncUtils.formatDir(SyncUtils.formatPath(renamePath, renameNewFile));
                            } else {
                                renamePathOrigin = SyncUtils.formatPath(renamePath, renameOldFile);
                                renamePathDest = SyncUtils.formatPath(renamePath, renameNewFile);
                            }
                            String pathToCheck = isFolderType ? renamePathOrigin : renamePath;
                            boolean isHandleRenameAsBackupAction = false;
                            isHandleRenameAsBackupAction = SyncFileManager.getInstance(mActivity).shouldHandleLocalEventToRemoteFolderSyncDirectory(server, pathToCheck);

                            int status = ListController.rename(session, renamePath, renameOldFile, renameNewFile, serverRequestFailedHandler);
                            if (status == 1) {
                                if (isHandleRenameAsBackupAction) {
                                    qbox_get_sync_log.Data newEventData = new qbox_get_sync_log.Data(isFolderType, 11, renamePathOrigin, renamePathDest, "", TransferTaskParam.SyncType.FOLDER_SYNC);
                                    newEventData.setRemoteLogId();
                                    FolderSyncManager.getInstance(mActivity).insertEventLogToDb("OfflineFolderListFragment.doRenamePath", newEventData, server.getUniqueID());
                                } else {
                                    String renamePathDisplayPath = "";
                                    if (isFolderType) {
                                        renamePathDisplayPath = SyncFileManager.getInstance(mActivity).renameOfflineFolder(renamePath, renameOldFile, renameNewFile, server);
                                    } else {
                                        renamePathDisplayPath = SyncFileManager.getInstance(mActivity).renameOfflineFile(renamePath, renameOldFile, renameNewFile, server);
                                    }
                                    FileItem fi_to = FileItem.newFileItem(isFolderType, renamePathDisplayPath, SyncUtils.formatPath(isFolderType, renamePath, renameNewFile));
                                    fi_to.setServerUniqueId(session.getServer().getUniqueID());
                                    QCL_File targetDir = new QCL_File(mActivity, renamePathDisplayPath);
                                    if (targetDir.exists()) {
                                        // Folders are logged with size "0", files with their local
                                        // length.
                                        long fileSize = targetDir.length();
                                        fi_to.setSize(isFolderType ? "0" : String.valueOf(fileSize));
                                    }
                                    int logDisplayAction = fi_to.isFolderType() ? FileUpdateCenterFragment.LogDisplayAction.FOLDER_RENAMED.ordinal() : FileUpdateCenterFragment.LogDisplayAction.FILE_RENAMED.ordinal();
                                    TransferExTask.insertLogToFileUpdateCenter(mActivity, TransferStatusDefineValue.TypeCode.TYPE_SYNC_UPLOAD, fi_to, server, 1, TransferStatusDefineValue.ActionTodo.RENAME, logDisplayAction, TransferTaskParam.SyncType.OFFLINE_BROWSE.ordinal(), null);
                                }
                            }

                            // Sleeps on the background thread before relisting the folder.
                            Thread.sleep(3 * 1000);
                            doBackgroundOperation operation = mOperationMap.get("doListItemsInCurrentPath");
                            operation.invoke();
                            final int completed_status = status;
                            mActivity.runOnUiThread(new Runnable()  {
                                @Override
                                public void run () {
                                    if (mActivity != null && !mActivity.isDestroyed()) {
                                        if (completed_status == 4) {
                                            Toast.makeText(mActivity, getString(R.string.str_permission_denied), Toast.LENGTH_LONG).show();
                                        } else if (completed_status != 1) {
                                            Toast.makeText(mActivity, getString(R.string.qcl_fail_to_rename), Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }
                            });
                        }
                    }
                }catch(Exception e) {
                    DebugLog.log(e);
                }
            }
        }

        /**
         * Lists the team folder root for the login server.
         */
        private class doListItemsInTeamFolderRoot implements doBackgroundOperation
        {
            @Override
            public void invoke()
            {
                mTaskFileList = LocalFileListController.getOfflineFileTeamFolderList(getFragment().mActivity, mServer);
            }
        }
    }//private class BackgroundOperationTask extends AsyncTask<String, Integer, ArrayList<FileItem>>

    /**
     * Collects the checked rows and carries out one multi-select action. checkList is read from
     * the selection map when the object is created. run() fills parallel lists of names, dirs,
     * types, server uids and items, then posts mUiRunnable to the UI thread through
     * onThreadCompleted.
     */
    private class MultiEventThread extends Thread implements IThreadCallback {
        private Hashtable<Integer, Boolean> checkList = getSelectItemPosition();
        private String originaCompressFilename;
        private ArrayList<String> name = new ArrayList<String>();
        private ArrayList<String> dirs = new ArrayList<String>();
        private ArrayList<String> typeList = new ArrayList<String>();
        private ArrayList<String> serverUidList = new ArrayList<String>();
        private ArrayList<FileItem> items = new ArrayList<FileItem>();
        private int mAction = 0;

        public MultiEventThread(int action) {
            super();
            mAction = action;
        }

        @Override
        public void run() {
            super.run();
            onThreadStart();
            String zipFilname = "";
            long len = 0;
            // Iteration follows the Hashtable's key order, not row order, so the zip name comes
            // from the first key returned.
            for (Integer i : checkList.keySet()) {
                try {
                    if (checkList.get(i)) {
                        name.add(mFileList.get(i).getName());
                        typeList.add(mFileList.get(i).getType());
                        items.add(mFileList.get(i));
                        serverUidList.add(mFileList.get(i).getServerUniqueId());
                        if (zipFilname.equals("")) {
                            zipFilname = mFileList.get(i).getName();
                        }
                        // Search results carry a search path, which is used in place of the target
                        // path.
                        if (mFileList.get(i).getSearchPath() != null && !mFileList.get(i).getSearchPath().equals("")) {
                            dirs.add(mFileList.get(i).getSearchPath());
                        } else {
                            dirs.add(mFileList.get(i).getTargetPath());
                        }
                        len += Long.valueOf(mFileList.get(i).getSize());
                        // For download (3) the running total is checked after each item. Running
                        // out of space, or an item over the size limit, closes the loading dialog
                        // and ends without any action.
                        if (mAction == 3) {
                            // Check Size
                            if (!CommonResource.hasAvailableSize(mActivity, "", len) || CommonResource.isFileSizeOverLimitation(mActivity, mFileList.get(i))) {
                                onThreadCompletedUI();
                                return;
                            }
                        }
                    }
                } catch (Exception e) {
                    DebugLog.log(e);
                }

            }
            originaCompressFilename = zipFilname;
            onThreadCompleted(null, mAction, 0);
        }

        /**
         * Runs on the UI thread. It closes the loading dialog and, if at least one item was
         * collected, performs mAction with the activity's server.
         */
        private Runnable mUiRunnable = new Runnable() {
            public void run() {
                onThreadCompletedUI();
                final QCL_Server SelServer = ((IServer) mActivity).getServer();

                if (name.size() <= 0) {
                    return;
                }

                // Mode 1 opens the folder selector with function 5 and mode 2 with function 4,
                // each passing the name and dir lists. 0 confirms and deletes, 8 opens share-link
                // settings, 5 opens zip settings, 7 cancels offline and 9 streams to a device.
                switch (mAction) {
                    case 1:
                        if (!QCL_NetworkCheck.networkIsAvailable(getActivity())) {
                            Toast.makeText(mActivity, R.string.noNetwork, Toast.LENGTH_LONG).show();
                            return;
                        } else {
                            Intent i = new Intent();
                            i.setClass(mActivity, UploadFolderSelectorActivity.class);
                            i.putExtra("server", SelServer);
                            i.putExtra("function", 5);
                            i.putExtra("filename", name);
                            i.putExtra("filepath", dirs);
                            startActivity(i);
                        }
                        break;
                    case 0:
                        if (!QCL_NetworkCheck.networkIsAvailable(getActivity())) {
                            Toast.makeText(mActivity, R.string.noNetwork, Toast.LENGTH_LONG).show();
                            return;
                        }
                        // The confirmation counts dirs, which holds one entry per collected item.
                        String itemCount = String.valueOf(dirs.size());
                        QBU_DialogManagerV2.showMessageDialog(mActivity, getString(R.string.confrimDelete), getString(R.string.really_delete_multiselect, itemCount), false, "", null, R.string.str_yes, R.string.str_no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    refreshFlag = true;
                                    Bundle fileBundle = new Bundle();
                                    fileBundle.putStringArrayList("multiDeletePaths", dirs);
                                    fileBundle.putStringArrayList("multiDeleteNames", name);
                                    fileBundle.putStringArrayList("itemTypes", typeList);
                                    fileBundle.putStringArrayList("multiDeleteServerUid", serverUidList);
                                    fileBundle.putString("display_path", CommonResource.getCurrentExtractFolderPath());
                                    BackgroundOperationTask backgroundOper = new BackgroundOperationTask(getCurrentFolderPath(), fileBundle, 0, true);
                                    backgroundOper.execute("doMultipleDeletion");
                                    // Pick mode is reset inside the confirm handler, so declining
                                    // the dialog keeps the selection.
                                    resetToSinglePickMode();
                                } catch (Exception e) {
                                    DebugLog.log(e);
                                }

                            }
                        }, null);
                        break;

                    case 2:
                        if (!QCL_NetworkCheck.networkIsAvailable(getActivity())) {
                            Toast.makeText(mActivity, R.string.noNetwork, Toast.LENGTH_LONG).show();
                            return;
                        }

                        Intent i = new Intent();
                        i.setClass(mActivity, UploadFolderSelectorActivity.class);
                        i.putExtra("server", SelServer);
                        i.putExtra("function", 4);
                        i.putExtra("filename", name);
                        i.putExtra("filepath", dirs);
                        startActivity(i);
                        break;
                    case 8:

                        Intent intent = ShareLinkSettingExActivity.createIntent(mActivity, SelServer, getCurrentFolderPath(), CommonResource.getCurrentFolderDisplayPath(), items);
                        startActivity(intent);
                        break;
                    case 5:
                        // The zip name is the first collected name without its last extension, so
                        // "report.pdf" gives "report".
                        if (name != null && name.size() > 0) {
                            String currentZipFilename = originaCompressFilename;
                            if (originaCompressFilename.contains(".")) {
                                currentZipFilename = originaCompressFilename.substring(0, originaCompressFilename.lastIndexOf("."));
                            }
                            i = new Intent();
                            i.setClass(mActivity, ZipSettingsActivity.class);
                            Bundle extras = new Bundle();
                            extras.putString("zip_file_path", getCurrentFolderPath());
                            extras.putString("zip_file_name", currentZipFilename);
                            extras.putStringArrayList("zip_content_item_list", name);
                            i.putExtras(extras);
                            i.putExtra("server", SelServer);
                            startActivity(i);
                        }
                        break;
                    case 7: {
                        // Cancel offline browsing of the selected items
                        boolean isFolderFileMix = getItemAsOfflinePosition().contains((byte) 2);
                        resetToSinglePickMode();
                        if (isFolderFileMix) {
                            final ArrayList<String> remotePathList = new ArrayList<String>();
                            for (FileItem item : items) {
                                // Folders get a directory-formatted path, and only items still
                                // offline are kept.
                                String remotePath = CommonResource.isFolderType(item.getType())
                                        ? SyncUtils.formatDir(item.getTargetPath() + item.getName())
                                        : item.getTargetPath() + item.getName();
                                if (FileDetailsController.isOfflineBrowsingFile(mActivity, item, mServer)) {
                                    remotePathList.add(remotePath);
                                }
                            }
                            if (remotePathList.size() == 0) {
                                ShowSimpleDialog(mActivity, getString(R.string.aboutNote), getString(R.string.all_selected_item_was_not_offline));
                                return;
                            }
                            QBU_DialogManagerV2.showMessageDialog(mActivity, getString(R.string.notification_cancel_Title), getString(R.string.cancel_offline_message), false, "", null, R.string.str_yes, R.string.str_no, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    doOfflineBrowsingByFolderFileMix(remotePathList, true, SelServer, new IThreadComplete() {
                                        @Override
                                        public void onCompleted(Object result) {
                                            mIOnListItemListener.onListRefresh(true);
                                            if (mActivity != null) {
                                                mActivity.runOnUiThread(new Runnable() {
                                                    public void run() {
                                                        if (mActivity != null && !mActivity.isDestroyed())
                                                            Toast.makeText(mActivity, mActivity.getString(R.string.cancel_offline_file_success), Toast.LENGTH_LONG).show();
                                                    }
                                                });
                                            }
                                        }
                                    });
                                }
                            }, null);
                        } else {
                            QBU_DialogManagerV2.showMessageDialog(mActivity, getString(R.string.notification_cancel_Title), getString(R.string.cancel_offline_message), false, "", null, R.string.str_yes, R.string.str_no, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    doOfflineBrowsingMulti(true, SelServer, items, new IThreadComplete() {
                                        @Override
                                        public void onCompleted(Object result) {
                                            mIOnListItemListener.onListRefresh(true);
                                            if (mActivity != null) {
                                                mActivity.runOnUiThread(new Runnable() {
                                                    public void run() {
                                                        if (mActivity != null && !mActivity.isDestroyed())
                                                            Toast.makeText(mActivity, mActivity.getString(R.string.cancel_offline_file_success), Toast.LENGTH_LONG).show();
                                                    }
                                                });
                                            }
                                        }
                                    });
                                }
                            }, null);
                        }
                        break;
                    }
                    // Keeps only audio, photo and video items, setting one bit per type: audio 1,
                    // photo 2, video 4. A single type goes straight to the device list. A mix,
                    // such as audio plus video (5), first asks the user to pick one type.
                    case 9:
                        String title = getActivity().getResources().getString(R.string.streaming_to);
                        int typeFlag = 0;
                        int audioCount = 0;
                        int videoCount = 0;
                        int photoCount = 0;

                        selectMediaItem.clear();

                        for(int index = 0; index < items.size(); index++){
                            String type = items.get(index).getType();
                            if(type.equals(CommonResource.AUDIO_TYPE)){
                                audioCount += 1;
                                typeFlag = typeFlag | (0x01 << 0);
                                selectMediaItem.add(items.get(index));
                            }else if(type.equals(CommonResource.PHOTO_TYPE)){
                                photoCount += 1;
                                typeFlag = typeFlag | (0x01 << 1);
                                selectMediaItem.add(items.get(index));
                            }else if(type.equals(CommonResource.VIDEO_TYPE)){
                                videoCount += 1;
                                typeFlag = typeFlag | (0x01 << 2);
                                selectMediaItem.add(items.get(index));
                            }
                        }

                        //The set is empty. The selected file only includes unsupported media file(s).
                        if(typeFlag == 0){
                            String message = mActivity.getResources().getString(R.string.only_support_media_type);
                            QBU_DialogManagerV2.showMessageDialog(getActivity(), title, message);
                            return;
                        }

                        //The set's not empty. Check which media types were selected
                        switch (typeFlag){
                            // These single-type cases cast the host to NasFileListHD to read the
                            // server, so the host must be that activity; the mixed case uses
                            // IServer.
                            case 1:
                                //Only audio file was selected.
                                MultiZoneUtil.showDMCListDlg(mActivity, session, ((NasFileListHD) mActivity).getServer(), "audio", true, selectMediaItem, 0);
                                break;
                            case 2:
                                MultiZoneUtil.showDMCListDlg(mActivity, session, ((NasFileListHD) mActivity).getServer(), "photo", true, selectMediaItem, 0);
                                break;
                            case 4:
                                MultiZoneUtil.showDMCListDlg(mActivity, session, ((NasFileListHD) mActivity).getServer(), "video", true, selectMediaItem, 0);
                                break;
                            default:
                                ArrayList<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();
                                final String AudioItem = mActivity.getResources().getString(R.string.str_dialog_audio_file);
                                final String VideoItem = mActivity.getResources().getString(R.string.str_dialog_video_file);
                                final String PhotoItem = mActivity.getResources().getString(R.string.str_dialog_photo_file);

                                if(audioCount > 0){
                                    HashMap<String, Object> audioMap = new HashMap<String, Object>();
                                    audioMap.put("item_master_info", AudioItem);
                                    items.add(audioMap);
                                }

                                if(videoCount > 0){
                                    HashMap<String, Object> videoMap = new HashMap<String, Object>();
                                    videoMap.put("item_master_info", VideoItem);
                                    items.add(videoMap);
                                }

                                if (photoCount > 0){
                                    HashMap<String, Object> photoMap = new HashMap<String, Object>();
                                    photoMap.put("item_master_info", PhotoItem);
                                    items.add(photoMap);
                                }

                                final ArrayList<HashMap<String, Object>> streamingList = items;

                                String alertTitle = mActivity.getResources().getString(R.string.only_support_one_type_type);
                                QBU_DialogManagerV2.showMultiItemDialog(getActivity(), alertTitle, streamingList, false, false, null,
                                        new View.OnClickListener() {
                                            public void onClick(View v) {
                                                QBU_DialogMgr.getInstance().closeDialog();
                                            }
                                        }, new View.OnClickListener() {
                                            public void onClick(View v) {
                                                QBU_UtilViewHolder utilViewHolder = (QBU_UtilViewHolder) v.getTag();
                                                // The tapped row's position comes from its view
                                                // holder tag, or 0 when there is none. The type is
                                                // found by which label that row's map holds.
                                                int position = (utilViewHolder != null) ? utilViewHolder.position : 0;
                                                QBU_DialogMgr.getInstance().closeDialog();

                                                //Get the selected type
                                                String selectedType = "photo";
                                                if(streamingList.get(position).containsValue(AudioItem)){
                                                    selectedType = "audio";
                                                }else if(streamingList.get(position).containsValue(VideoItem)){
                                                    selectedType = "video";
                                                }

                                                //Translate the "photo" type to the photo file type
                                                String transType = selectedType;
                                                if(selectedType.equals("photo"))
                                                    transType = CommonResource.PHOTO_TYPE;

                                                //Remove the unsupported file(s) from the selected list.
                                                ArrayList<FileItem> oldList = new ArrayList<>();
                                                oldList.addAll(selectMediaItem);
                                                selectMediaItem.clear();
                                                for(int i = 0; i < oldList.size(); i++){
                                                    if(oldList.get(i).getType().equals(transType))
                                                        selectMediaItem.add(oldList.get(i));
                                                }

                                                MultiZoneUtil.showDMCListDlg(mActivity, session, ((IServer) mActivity).getServer(), transType, true, selectMediaItem, 0);
                                            }
                                        }
                                        );
                                break;
                        }
                        break;
                    default:
                        break;

                }
                  // Delete resets pick mode in its own confirm handler; modes 1, 2, 5, 7 and 8
                  // reset here.
                  if(mAction == 1 || mAction == 2 || mAction == 5 || mAction == 7 || mAction == 8){
                      resetToSinglePickMode();
                  }

            }


        };

        /**
         * Shows the loading dialog on the UI thread while rows are collected.
         */
        public void onThreadStart() {
            mActivity.runOnUiThread(new Runnable() {
                public void run() {
                    if (mActivity != null && !mActivity.isDestroyed())
                        CommonResource.showLoadingProgressDialog(mActivity, false, false);
                }
            });
        }

        /**
         * Closes the loading dialog on the UI thread; called at the start of mUiRunnable and on
         * the size-check exit.
         */
        public void onThreadCompletedUI() {
            mActivity.runOnUiThread(new Runnable() {
                public void run() {
                    if (mActivity != null && !mActivity.isDestroyed())
                        CommonResource.dismissLoadingProgressDialog();
                }
            });
        }

        /**
         * Posts the action runnable to the UI thread once collection finishes.
         */
        @Override
        public void onThreadCompleted(Object result, int requestCode, int resultCode) {
            mActivity.runOnUiThread(mUiRunnable);
        }

        @Override
        public void onCancelled() {

        }

    }


    /**
     * Deletes local files depth-first on a background thread and reports the first failure as a
     * toast. recursiveDelete empties a directory before deleting it and remembers the file that
     * failed. It returns 1, 2 or 3 for a folder, child-file or file failure, and 0 on success.
     */
    @Deprecated
    private class RecursiveDeleteTask extends AsyncTask<Object, Void, Integer> {
        private final static int success = 0, err_deleting_folder = 1,
                err_deleting_child_file = 2, err_deleting_file = 3;
        private File errorFile;

        private int recursiveDelete (File f) {
            if (f.isDirectory()) {
                if (f.listFiles() != null) {
                    for (File child : f.listFiles())
                        if (child.isDirectory()) {
                            int childErr = recursiveDelete(child);
                            if (childErr > 0)
                                return childErr;
                        } else {
                            if (!f.exists())
                                return 0;
                            if (!child.delete()) {
                                // Delete child files
                                errorFile = child;
                                return err_deleting_child_file;
                            }
                        }
                }
            }
            // A path that is already gone counts as deleted.
            if (!f.exists()) // In case the folder doesn't exist already
                return success;
            if (!f.delete()) {
                // Delete folder
                errorFile = f;
                return f.isFile() ? err_deleting_file : err_deleting_folder;
            }
            return success;
        }

        @Override
        protected void onPreExecute() {
            Toast.makeText(mActivity, R.string.deleting_files, Toast.LENGTH_SHORT).show();
        }

        @Override
        protected Integer doInBackground(Object... params) {
            // Accepts either a list of files, stopping at the first failure, or a single file.
            Object param = params[0];
            if (param instanceof List) {
                for (File f : (List<File>) param) {
                    int result = recursiveDelete(f);
                    if (result != success)
                        return result;
                }
                return success;
            } else
                return recursiveDelete((File) param);
        }

        /**
         * Maps the result code to a toast that names the failing file's path; success refreshes
         * the list.
         */
        @Override
        protected void onPostExecute(Integer result) {
            switch (result) {
                case err_deleting_folder:
                    // Failed to delete folder
                    Toast.makeText(mActivity, getString(R.string.error_deleting_folder, errorFile.getAbsolutePath()), Toast.LENGTH_LONG).show();
                    break;
                case err_deleting_child_file:
                    // Failed to delete child file
                    Toast.makeText(mActivity, getString(R.string.error_deleting_child_file, errorFile.getAbsolutePath()), Toast.LENGTH_SHORT).show();
                    break;
                case err_deleting_file:
                    // Failed to delete file
                    Toast.makeText(mActivity, getString(R.string.error_deleting_file, errorFile.getAbsolutePath()), Toast.LENGTH_LONG).show();
                    break;
                case success:
                    // Refresh file list
                    enterRefreshEvent.onClick(null);
                    Toast.makeText(mActivity, R.string.deleteDone, Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    }

    /**
     * Deletes several items under the first path through the server and registers a background
     * delete task in either case. On status 1 or 6 the cache and offline records are cleared too;
     * any other status is rewritten to -3 before registering. Afterwards the background task list
     * activity opens.
     */
    @Deprecated
    public class AsyncMultiDeleteTask extends AsyncTask<Void, Void, NasDaemonTaskState> {
        private NasDaemonTaskState mResult = new NasDaemonTaskState();
        private ArrayList<String> mNames;
        private ArrayList<String> mPaths;

        public AsyncMultiDeleteTask (ArrayList<String> mNames, ArrayList<String> mPaths) {
            this.mNames = mNames;
            this.mPaths = mPaths;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            try {
                showProgressDialog(true, false, true, null);
            } catch (Exception e) {
                DebugLog.log(e);
                cancel(true);
            }
        }

        @Override
        protected NasDaemonTaskState doInBackground(Void... params) {
            try
            {
                mResult = ListController.multiDelete(getContext(), session, mPaths.get(0),
                        mNames, mNames.size(), null);
                if (mResult.getStatus() == 1 || mResult.getStatus() == 6) {
                    BackgroundDeleteTask task = new BackgroundDeleteTask.Builder()
                            .setContext(getContext())
                            .setSession(session)
                            .setStartTime(QCL_HelperUtil.getDateTimeNow())
                            .setPid(mResult.getPid())
                            .setSource(mPaths.get(0))
                            .setFileList(mNames)
                            .setState(mResult)
                            .build();
                    BackgroundTaskManager.getInstance().add(task);

                    CacheParse.deleteCache( mActivity.getCacheDir() + "/" + URLEncoder.encode(mPaths.get(0),"UTF-8"));
                    QCL_Server server = session.getServer();
                    for (String folder: mNames){
                        SyncProcessHelper.getInstance(mActivity).removeOfflineFileInfo(true, mPaths.get(0), folder, server, true);
                        SyncProcessHelper.getInstance(mActivity).removeSyncedViewInfo(mPaths.get(0), folder, server);
                    }
                } else {
                    mResult.setStatus(-3);
                    BackgroundDeleteTask task = new BackgroundDeleteTask.Builder()
                            .setContext(getContext())
                            .setSession(session)
                            .setStartTime(QCL_HelperUtil.getDateTimeNow())
                            .setPid(mResult.getPid())
                            .setSource(mPaths.get(0))
                            .setFileList(mNames)
                            .setState(mResult)
                            .build();
                    BackgroundTaskManager.getInstance().add(task);
                }
            }
            catch(Exception e){
                DebugLog.log(e);
            }
            return mResult;
        }

        @Override
        protected void onCancelled() {
            showProgressDialog(false, true, false,  null);
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(NasDaemonTaskState result) {
            super.onPostExecute(result);
            showProgressDialog(false, true, false, null);
            Intent intent = new Intent(mActivity, BackgroundTaskListActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Cast callbacks. Connecting sets mConnectCastManually and disconnecting clears it. A remote
     * media event completes a launch left pending by singleEvent.
     */
    public class BaseChromecastListener extends MediaCastListenerImpl {
        @Override
        public void onRemoteMediaInvoke ()
        {
            DebugLog.log("--> BaseChromecastListener  onRemoteMediaInvoke");
            // A launch completes only when a device was connected manually, the wait dialog was
            // not cancelled and an item is pending. The dialog handler then gets message 2 and the
            // player for mSelectItemType opens.
            if(mConnectCastManually == true && !mCancelClickItemCastProcess && currentFile != null) {
                mCastProgressHandler.sendEmptyMessage(2);
                if (mSelectItemType.equals(CommonResource.PHOTO_TYPE)) {
                    gotoPhotoPlayer();
                } else if (mSelectItemType.equals(CommonResource.VIDEO_TYPE)) {
                    gotoVideoPlayer(currentFile);
                }else if (mSelectItemType.equals(CommonResource.AUDIO_TYPE)) {
                    gotoAudioPlayer();
                }
            } else {
                mCancelClickItemCastProcess = false; // when User click Cancel Btn should initial setting.
            }
        }
        @Override
        public void onDeviceConnected(CastDevice castDevice) {
            DebugLog.log("--> BaseChromecastListener  onDeviceConnected");
            mConnectCastManually = true;
        }
        @Override
        public void onDeviceDisconnected() {
            DebugLog.log("--> BaseChromecastListener  onDeviceDisconnected");
            mConnectCastManually = false;
        }
    }
}//public class OfflineFolderFileListFragment extends BaseFileListFragment implements MultiSelectAdapter.OnFileInfoClickListener, MultiSelectAdapter.OnFileItemClickListener
