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
     * These values are matched against view tags in multiEvent. They are distinct but not ordered
     * by declaration.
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

    private final static int MENU_OPEN = 2;
    private final static int MENU_SEND = 3;
    private final static int MENU_DELETE = 4;
    private final static int MENU_RENAME = 5;

    private enum ListType {
        LIST_WITH_LOGIN,
        LIST_WITHOUT_LOGIN_L1,
        LIST_WITHOUT_LOGIN_L2,
    }

    private final static int DEFAULT_SHOW_ITEM_COUNT = 500;

    private RelativeLayout noticeTextViewLayout = null;
    private SwipeRefreshLayout mRefreshListLayout = null;

    private ArrayList<FileItem> selectMediaItem = new ArrayList<FileItem>();

    private boolean refreshFlag = false;

    private int showUpperMenu = 8;

    private String currentPath = "";

    private String filter_key = "";
    private String mSearchKey = null;
    private boolean mInSearchMode = false;
    private enum PickMode{
        MODE_SINGLE_PICK,
        MODE_MULTI_PICK,
    }

    private PickMode currentPickMode = PickMode.MODE_SINGLE_PICK;

    private FileItem currentFile;
    private static int SECOND_LAYER_WITH_LOGIN = 1;
    private static int SECOND_LAYER_WITHOUT_LOGIN = 1;

    private static int FIRST_LAYER_WITH_LOGIN = 0;
    private static int FIRST_LAYER_WITHOUT_LOGIN;
    private InputMethodManager imm;

    private QBW_CommandResultController mErrorHandlingContext = null;

    public BackgroundOperationTask mBackgroundTask = null;
    /**
     * Static, so one multi-download initialization is tracked across instances. The finish handler
     * clears it.
     */
    private static Thread multiDownloadInitialThread = null;

    private boolean mIsOnCreateCalled = false;
    private boolean mInit = false;

    private int mFileCount = 0;

    /**
     * Static paging state is shared by all instances and reset on refresh. showCount starts equal
     * to DEFAULT_SHOW_ITEM_COUNT.
     */
    public static int showStart = 0;
    public static int showCount = 500;
    public static int totalItem = 0;
    public static int cacheCount = 0;


    int temp;
    public static int resumePosition = -1;

    private ActionMode mActionMode = null;
    private int mSelectCount = 0;

    private String mDownloadFolderPath = null;

    private ChromeCastManager mCastManager = null;
    protected boolean mConnectCastManually = false;
    protected MediaCastListenerImpl mCastListenerImpl = new BaseChromecastListener();
    private boolean mCancelClickItemCastProcess = false;

    private boolean FilterList;
    private MimeTypes mMimeTypes;
    private LayoutInflater mInflater;

    private String mSelectItemType = "";

    private ListType mListType = ListType.LIST_WITH_LOGIN;
    private String mDefaultBrowseFolder = null;
    private LinkedList<FolderInfo> mRestoreCurrentFolderPathLinkedList = null;
    private QCL_Server mNotLoginServer = null;

    private String mOfflineDestFloderPath = "";

    private Handler mCastProgressHandler;

    private TextView mNumberofFiles = null;

    private ViewGroup listViewLayout = null;

    private StatusUpdateListener mDeleteStatusListener = new StatusUpdateListener(){

        @Override
        public void onUpdate(BackgroundTask task) {
            // Only delete tasks are logged; every other task type is ignored.
            if (task != null && task instanceof BackgroundDeleteTask) {
                BackgroundDeleteTask busyTask = (BackgroundDeleteTask) task;
                int pid = busyTask.getPid();
                NasDaemonTaskState taskState = busyTask.getState();
                busyTask.getSession();
                DebugLog.log("DeleteStatusListener, " + String.format("pid:%s, fileName:%s, status:%s, percent:%s", pid, taskState.getFilename(), taskState.getStatus(), taskState.getPercent()));
            }
        }
    };

    private IThreadCallback mThreadCallback = new IThreadCallback() {
        @Override
        public void onThreadStart() {
        }

        @Override
        public void onThreadCompleted(Object data, int num1, int num2) {
        }

        @Override
        public void onCancelled() {
        }

        @Override
        public void onThreadCompletedUI() {

        }
    };

    AdapterView.OnItemSelectedListener itemListOnItemSelected = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view,
                                   int position, long id) {
            DebugLog.log("0316 itemListOnItemSelected - position: " + position);
            // Focus moves from the previously focused child to the selected row, so only one row
            // stays focusable.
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

    private View.OnCreateContextMenuListener onCreateContextMenuListener = new View.OnCreateContextMenuListener() {
        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

            int viewId = v.getId();
            // Only the list and grid views get this menu. Directories get no Send entry, while
            // Rename and Delete are offered for every item.
            if (viewId == mListView.getId() || viewId == mGridView.getId()) {
                try {
                    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
                    FileItem file = (FileItem) mFileList.get(info.position);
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

    private SwipeRefreshLayout.OnRefreshListener mOnRefreshListListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            // The spinner is cleared at once rather than after loading. The reload then goes
            // through the shared refresh handler with a null view, which reaches
            // showStartQuickSync as null.
            mRefreshListLayout.setRefreshing(false);

            enterRefreshEvent.onClick(null);
        }
    };

    private View.OnClickListener enterRefreshEvent = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // In search mode the stored search is re-run for the current path, and the paging
            // counters below are left as they are.
            if (mInSearchMode){
                String nasUniqueId = mServer.getUniqueID();
                String seachKey = getStoredSearchKey(nasUniqueId);
                doSearch(nasUniqueId, seachKey, currentPath);
            }else {
                // These paging fields are static, so resetting them affects every instance. The
                // window returns to the first DEFAULT_SHOW_ITEM_COUNT (500) items with no cache
                // and no saved scroll position.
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
                // The constant goes first so a missing folder (null type) falls through to the
                // null check instead of throwing.
                if (CommonResource.FOLDER_TYPE_QSYNC_TEAM.equals(folderType)) {
                    getFileListThread(3);
                } else if (currentFolder == null) {
                    getFileListThreadWithoutCache(1, false);
                } else {
                    getFileListThread(0);
                }
                showStartQuickSync(v);
            }
        }
    };

    private QBU_FolderViewListener.OnItemLongClickListener mOnItemLongClickListener = new QBU_FolderViewListener.OnItemLongClickListener() {
        @Override
        public void onItemLongClick(int position, Object arg) {
            // Pick mode is only entered below the root; a path of length 0 or 1 is ignored. A null
            // arg enters pick mode without selecting the pressed item.
            if (currentPath != null && currentPath.length() > 1) {
                if (arg == null) {
                    pickModeClickProcess(false, false);
                } else {
                    pickModeClickProcess(false, true);
                }
            }
        }
    };

    private View.OnClickListener backEvent = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
	        // If the input manager or filter field is missing, the NullPointerException falls back
	        // to finishing the activity. The back key is sent with a null KeyEvent.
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

    private View.OnClickListener homeEvent = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (imm.isActive()) {
                imm.hideSoftInputFromWindow(((EditText) mRootView.findViewById(R.id.filter_edit)).getWindowToken(), 0);
            }
            mActivity.finish();
        }
    };

    private View.OnClickListener multiEvent = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            try {
                // The tag must be an Integer holding one of the MULTI_ values. A null or
                // non-integer tag throws here, and the catch below only logs it.
                int mode = (int) v.getTag();

                // Cancelling offline items works without a network connection
                if (mode != MULTI_CANCEL_OFFLINE) {
                    if (!SyncUtils.isNetworkAvailableWithSetting(mActivity)) {
                        Toast.makeText(mActivity, R.string.noNetwork, Toast.LENGTH_LONG).show();
                        return;
                    }
                }

                // MULTI_MORE only redraws the upper menu, yet it still passes the network check
                // above because only MULTI_CANCEL_OFFLINE skips it.
                if (mode == MULTI_MORE) {
                    updateUpperMenuStatus();
                } else {
                    // run() is called directly rather than start(), so the work runs on the click
                    // thread and finishes before onClick returns.
                    new MultiEventThread(mode).run();
                }
            } catch (Exception e) {
                DebugLog.log(e);
            }
        }
    };

    private View.OnClickListener filterEvent = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            FilterList = true;
            // FilterList is set before the reload so the list build can apply filter_key.
            filter_key = ((EditText) mRootView.findViewById(R.id.filter_edit)).getText().toString();

            getFileListThread(0);
        }
    };

    private View.OnClickListener searchCancelEvent = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ((EditText) mRootView.findViewById(R.id.filter_edit)).setText("");
        }
    };

    private View.OnClickListener enterMoreMenuEvent = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            updateUpperMenuStatus();
        }
    };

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
                        // Folders get offline flag 2 during select-all, while single clicks use 1
                        // or 0.
                        setItemAsOfflinePosition(i, (byte) 2, false);
                    }
                    // The lookup key concatenates server unique id, NAS uid, user id, target path
                    // and name with no separator. Unlike the item-click path, this dereferences
                    // mServer without a null check.
                    checkOfflineItems.add(fileItem.getServerUniqueId() + mServer.getNASUid() + mServer.getNasUserId() + fileItem.getTargetPath() + fileItem.getName());
                }
                // One batched query covers all selected items. With an empty list, the query still
                // runs with no keys.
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
     * The no-argument Handler binds to the Looper of the thread that constructs the fragment.
     */
    private Handler mMultiDownloadInitializeFinishHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            try {
                // Clearing the static thread reference lets another multi-download initialization
                // begin. Any message to this handler does this.
                multiDownloadInitialThread = null;
                CommonResource.dismissLoadingProgressDialog();
            } catch (Exception e) {
                DebugLog.log(e);
            }
        }
    };

    AdapterView.OnItemClickListener onUpdateItemCheckedStatusEvent = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {

            // A null view skips the checkbox toggle, but selection state below is still updated. A
            // non-null view must carry a ViewHolder tag.
            if(null!=view) {
                ViewHolder vHold = (ViewHolder) view.getTag();
                vHold.cBox.toggle();
            }
            OfflineFileInfoDatabaseManager manager = OfflineFileInfoDatabaseManager.getInstance();
            FileItem fileItem = mFileList.get(position);

            boolean isOffline;
            // Without a server (not-logged-in lists), the offline lookup matches on path and name
            // only.
            if (mServer != null) {
                isOffline = manager.queryFileExist(mServer.getUniqueID(),
                        mServer.getNASUid(), mServer.getNasUserId(),
                        fileItem.getTargetPath(), fileItem.getName());
            } else {
                isOffline = manager.queryFileExist(null, null, null,
                        fileItem.getTargetPath(), fileItem.getName());
            }
            // The id argument is read as the new checked state: a positive id selects the item
            // (flag 1), anything else deselects it (flag 0).
            setItemAsOfflinePosition(position, id > 0 ? (byte) 1 : (byte) 0, isOffline);

            if (id > 0) {
                setSelectItemPosition(position);
            } else {
                removeSelectItemPosition(position);
                // Any single deselection drops the select-all state, so the next select-all tap
                // selects everything again.
                mIsSelectAll = false;
            }
            int selectItemCount = getSelectItemCount();
            selectCountChanged(selectItemCount);
        }
    };
}
