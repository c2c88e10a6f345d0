/*
 * Lists the per-server history of sync file updates stored in a local database, and lets the user
 * page through it, filter it by action and paired folder, search it, open entries, view their
 * details and restore deleted ones from the trash. Each query runs on a fresh
 * QueryFileUpdateThread that reads one page of rows into LogItem objects and passes them to
 * mSearchThreadCallback. That callback moves to the UI thread, drops results from any thread that
 * is no longer current, then either replaces or appends to mLogList and the folder view. Filter
 * folder, action and search key live in per-server SharedPreferences, and updateList compares them
 * with the last applied values so that it requeries only when something changed. mServer must come
 * from an IServer host in onCreate, and the list views exist only after init() runs on the first
 * onStart.
 */
package com.zendavel.qsyncpro.nasfilelist;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.snackbar.Snackbar;
import com.zendavel.qsyncpro.Interface.IDrawerSetInfo;
import com.zendavel.qsyncpro.Interface.IServer;
import com.zendavel.qsyncpro.R;
import com.zendavel.qsyncpro.common.CommonFunctions;
import com.zendavel.qsyncpro.common.CommonResource;
import com.zendavel.qsyncpro.common.IntentDef;
import com.zendavel.qsyncpro.common.dialog.OpeningDialog;
import com.zendavel.qsyncpro.common.uicomponent.MultiSelectAdapter;
import com.zendavel.qsyncpro.common.util.MultiIconUtil;
import com.zendavel.qsyncpro.common.viewholder.ViewHolderListLog;
import com.zendavel.qsyncpro.commonModule.CommonDrawerActivity;
import com.zendavel.qsyncpro.commonType.EnumUtil;
import com.zendavel.qsyncpro.commonType.PairFolderInfo;
import com.zendavel.qsyncpro.database.FileUpdateCenterDatabaseManager;
import com.zendavel.qsyncpro.database.OfflineFileInfoDatabaseManager;
import com.zendavel.qsyncpro.datastruct.FileItem;
import com.zendavel.qsyncpro.transferstatus.SyncFileManager;
import com.zendavel.qsyncpro.transferstatus.SyncUtils;
import com.zendavel.qsyncpro.transferstatus.TransferStatusDefineValue;
import com.lanmetro.base.ui.widget.dialog.QBU_MessageDialog;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogDef;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogManagerV2;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogMgr;
import com.lanmetro.base.ui.widget.folderview.QBU_FolderViewListener;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.common.library.util.QCL_HelperUtil;
import com.lanmetro.common.library.util.QCL_NetworkCheck;
import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;

import org.apache.commons.io.FilenameUtils;

/**
 * Fields fall into three groups: views built in init(), the last applied filter (mSelectFolder,
 * mSearchKey, mLogAction) that updateList compares with the stored preferences, and paging state
 * (mCurrentPos, mTotalItems) written by the query callback on the UI thread.
 */
public final class FileUpdateCenterFragment extends BaseFileListFragment implements MultiSelectAdapter.OnFileInfoClickListener, MultiSelectAdapter.OnFileItemClickListener {

    private SwipeRefreshLayout mRefreshListLayout = null;
    /**
     * Set by init() so that the folder view, its listeners and the first query are set up once, on
     * the first onStart, and not again when the fragment restarts.
     */
    private boolean mInit = false;
    private Snackbar mSnackbar = null;
    private BottomLayoutInfo mBottomLayoutInfo = null;
    private SearchView mSearchView = null;

    /**
     * The filter values last sent to a query; updateList compares each of them with the stored
     * preferences to decide whether a new query is needed.
     */
    private LogAction mLogAction = LogAction.ALL;
    private String mSelectFolder = "";
    /**
     * Starts as null and is set to "" in init() before the first updateList, so later equals()
     * comparisons in updateList have a non-null receiver.
     */
    private String mSearchKey = null;

    /**
     * Chooses the snackbar title ("searching" or "loading") and tells back handling and search
     * collapse whether there is a search to leave.
     */
    private boolean mInSearchMode = false;
    /**
     * Set in onDestroy; UI-thread callbacks and the search focus listener check it and stop,
     * because they can arrive after the fragment is gone.
     */
    private boolean mIsDestroy = false;
    /**
     * Holds the shown entries in the same order as the folder view, so a click position can index
     * it directly.
     */
    private ArrayList<LogItem> mLogList = null;

    /**
     * The ordinal of a constant is what the filter preference holds, while getValue() is the code
     * sent to the query. For example a stored 4 selects DELETE, whose value 5 is passed on. The
     * gaps in the values (no 4, 6 or 8) leave room for the local-side codes that getLogAction also
     * names.
     */
    enum LogAction {
        ALL(0),
        DOWNLOAD(1),
        UPLOAD(2),
        RENAME(3),
        DELETE(5),
        MOVE(7),
        CREATE(9);
        private int value;

        LogAction(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * One page is 500 rows, and MAX_ITEMS caps paging at 500 * 200 = 100000 rows in total.
     */
    private static int MAX_ITEM_PER_PAGE = 500;
    private static int MAX_ITEMS = MAX_ITEM_PER_PAGE * 200;
    /**
     * mCurrentPos is the start offset of the next "more" query, and mTotalItems is the total count
     * the last paged query reported. Both change only when a completed query returns a non-zero
     * position.
     */
    private int mCurrentPos = 0;
    private int mTotalItems = 0;

    /**
     * The query thread that is current; the result callback compares the reporting thread with
     * this field and ignores any other.
     */
    private QueryFileUpdateThread mQueryFileUpdateThread = null;

    private SwipeRefreshLayout.OnRefreshListener mOnRefreshListListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            // The swipe spinner is cleared at once because loading progress is shown by the
            // snackbar from onThreadStart instead.
            mRefreshListLayout.setRefreshing(false);
            enterRefreshEvent.onClick(null);
        }
    };

    public FileUpdateCenterFragment() {
        super();
    }

    /**
     * Reloads the list from offset 0 with the stored folder, action and current search key, which
     * replaces the whole list. Swipe refresh, the refresh menu item and remove-all all go through
     * this listener.
     */
    private View.OnClickListener enterRefreshEvent = new View.OnClickListener() {

        @Override
        public void onClick(View arg0) {
            if (!QCL_NetworkCheck.networkIsAvailable(getActivity())) {
                Toast.makeText(mActivity, R.string.noNetwork, Toast.LENGTH_LONG).show();
                return;
            }

            // The stored preference is used as an index into values(), so it must be 0 to 6, or
            // this lookup throws ArrayIndexOutOfBoundsException.
            final LogAction action = LogAction.values()[getStoredLogAction(getContext(), mServer.getUniqueID())];
            QueryFileUpdateList(getStoredFilterPairFolder(getContext(), mServer.getUniqueID()), action.getValue(), mSearchKey, mServer);
        }
    };

    private AdapterView.OnItemClickListener singleEvent = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long arg3) {
            if (mLogList == null || mLogList.size() <= 0) {
                return;
            }
            // pos indexes mLogList, which is valid because the folder view items are added in the
            // same order as the list.
            LogItem item = mLogList.get(pos);
            // Only entries whose action code getLogActionCanOpenFile accepts (download, upload,
            // rename, move and their paired codes) and that are not folders are opened; the dialog
            // gets the remote path from_path + fileName.
            if (getLogActionCanOpenFile(item.actionTodo) && !CommonResource.isFolderType(item.contentType)) {
                String filePath = item.getRemotePath();
                new OpeningDialog(mActivity, mActivity, mServer, filePath).show();
            }
        }
    };

    /**
     * Chooses each row's icon from the LogItem attached to it: the folder icon for folder content
     * types, otherwise an icon looked up by the lower-cased extension of getPath().
     */
    private QBU_FolderViewListener.OnImageLoadingListener mOnFileUpdateCenterImageLoadingListener = new QBU_FolderViewListener.OnImageLoadingListener() {
        @Override
        public void onImageLoadingRequest(int position, ImageView imageView, Object attached) {
            LogItem item = null;
            if (attached != null) {
                item = (LogItem) attached;
            }
            if (CommonResource.isFolderType(item.contentType)) {
                imageView.setImageResource(MultiIconUtil.ICON_FOLDER);
            } else {
                if (item.getPath() != null) {
                    // For example a path ending in "Photo.JPG" gives the extension "jpg";
                    // FilenameUtils returns "" when there is no extension.
                    int fileIcon = MultiIconUtil.getIconResIdByExtension(FilenameUtils.getExtension(item.getPath()).toLowerCase(), null);
                    imageView.setImageResource(fileIcon);
                } else {
                    // With no path at all, the icon for an empty extension is used.
                    imageView.setImageResource(MultiIconUtil.getIconResIdByExtension("", null));
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mActivity = getActivity();
        if (mActivity instanceof IServer) {
            // mServer is used by almost every method (preferences, queries, dialogs), so the host
            // activity is expected to implement IServer.
            mServer = ((IServer) mActivity).getServer();
        }
    }

    @Override
    public String getActionBarTitleString() {
        return getString(R.string.file_update_center);
    }

    @Override
    protected void onListNotifyChanged(boolean arg0) {

    }

    @Override
    protected void onListNotifyDataSetChanged() {

    }

    @Override
    protected void deinit() {

    }

    @Override
    protected String getFragmentUniqueID() {
        return "FileUpdateCenterFragment";
    }

    @Override
    protected int getIdFragmentContentLayout() {
        return R.layout.hd_file_update;
    }

    /**
     * Keeps the root view and hooks up swipe refresh only; the folder view, its listeners and the
     * first query are set up later by the private init() on the first onStart.
     */
    @Override
    protected boolean init(final ViewGroup rootView) {
        mRootView = rootView;
        mRefreshListLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.refresh_swipe_refresh_layout);
        mRefreshListLayout.setOnRefreshListener(mOnRefreshListListener);
        return true;
    }

    @Override
    public void onStart() {
        super.onStart();

        if (!mInit) {
            init();
        }
    }

    /**
     * Handles taps on a row's info icon. The icon's tag under its own view id holds a drawable
     * resource id: the plain info icon opens a popup with the center's menu, and any other tagged
     * value shows the details dialog directly.
     */
    private QBU_FolderViewListener.OnItemInfoClickListener mOnFileUpdateCenterItemInfoClickListener = new QBU_FolderViewListener.OnItemInfoClickListener() {
        @Override
        public void OnItemInfoClick(int position, View view, Object arg2) {

            LogItem item = null;
            if (arg2 != null) {
                item = (LogItem) arg2;
            }

            final Object attached = arg2;
            ImageView infoIcon = (ImageView) view.findViewById(R.id.qbu_base_item_info);
            // A missing icon or one without a tag means there is nothing to act on, so the tap is
            // ignored.
            if (infoIcon == null || infoIcon.getTag(R.id.qbu_base_item_info) == null) {
                return;
            }
            if (((Integer) infoIcon.getTag(R.id.qbu_base_item_info)).intValue() == R.drawable.qbu_ic_info) {
                View locationView = view.findViewById(R.id.qbu_base_item_info);
                ContextThemeWrapper wrapper = new ContextThemeWrapper(mActivity, R.style.popupMenu);
                PopupMenu popup = new PopupMenu(wrapper, locationView);
                popup.inflate(R.menu.popup_menu_file_update_center);
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        // The row's LogItem, captured as attached, is what the chosen command acts
                        // on.
                        OnPopupMenuItemClick(item.getItemId(), attached);
                        return true;
                    }
                });
                popup.show();
            } else {
                showLogItemInfo(item);
            }
        }
    };

    /**
     * Registered in init() so long presses on rows do nothing.
     */
    private QBU_FolderViewListener.OnItemLongClickListener mOnItemLongClickListener = new QBU_FolderViewListener.OnItemLongClickListener() {
        @Override
        public void onItemLongClick(int position, Object attached) {

        }
    };

    private AdapterView.OnItemClickListener onUpdateItemCheckedStatusEvent = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long arg3) {

        }
    };

    /**
     * Loads the next page when the list end is reached or the "more" text is tapped. For example
     * with 500 rows shown and 1234 in total, 500 < 100000 and 500 < 1234, so a query starts at
     * mCurrentPos 500; at 1234 rows no more requests are made.
     */
    private View.OnClickListener moreEvent = new View.OnClickListener() {

        @Override
        public void onClick(View arg0) {
            int size = mFileListView.getListSize();

            if (size < MAX_ITEMS && size < mTotalItems) {
                if (!QCL_NetworkCheck.networkIsAvailable(getActivity())) {
                    Toast.makeText(mActivity, R.string.noNetwork, Toast.LENGTH_LONG).show();
                    return;
                }

                final LogAction action = LogAction.values()[getStoredLogAction(getContext(), mServer.getUniqueID())];
                // A non-zero start position is what makes setParam mark the result as an append
                // rather than a replacement.
                QueryFileUpdateList(getStoredFilterPairFolder(getContext(), mServer.getUniqueID()), action.getValue(), mSearchKey, mServer, mCurrentPos);
            }
        }
    };

    /**
     * Set on the UI thread by QueryFileUpdateThread.setParam and read by the result callback: true
     * appends the page to mLogList, false replaces the list.
     */
    private boolean isListAttached = false;

    /**
     * Builds the folder view on the first onStart, registers the row listeners, clears any stored
     * search key so a fresh open starts without search, and runs the first forced query.
     */
    private void init() {
        mInit = true;

        mListView = (ListView) mRootView.findViewById(R.id.MediaCenterListView);
        mListView.setVisibility(View.GONE);
        mGridView = (GridView) mRootView.findViewById(R.id.MediaCenterGridView);

        initFolderView(mRootView);
        // View type 1 uses the log row layout and ViewHolderListLog; the result callback adds
        // every item with type 1 so that it renders with this layout.
        mFileListView.registerCustomViewType(1, 1, R.layout.qbu_custom_list_log_item, ViewHolderListLog.class);
        mFileListView.setOnImageLoadingListener(mOnFileUpdateCenterImageLoadingListener);
        mFileListView.setOnItemInfoClickListener(mOnFileUpdateCenterItemInfoClickListener);
        mFileListView.setOnItemLongClickListener(null);
        if (mFileListView != null) {
            setDetailInfoType(FileDetailsController.TYPE_NAS_FILE_LIST);
            setOnItemClickCallbackListener(singleEvent);
            setOnItemLongClickCallbackListener(mOnItemLongClickListener);
            setOnItemClickInMultipleModeCallbackListener(onUpdateItemCheckedStatusEvent);
            // The same moreEvent also serves the bottom "more" text, so reaching the end of the
            // list and tapping the counter do the same thing.
            setOnDataEndReachedCallbackListener(moreEvent);
        }

        // Clearing the stored key and the field together keeps updateList from seeing a difference
        // between them on the next resume.
        setStoredSearchKey("", mServer.getUniqueID());
        mSearchKey = "";

        mBottomLayoutInfo = new BottomLayoutInfo(mRootView);

        // force=true queries even though the stored and applied values could already be equal;
        // updateList then records them, so the onResume that follows finds no change and does not
        // query again.
        updateList(true);
    }

    /**
     * Drives the counter text under the list: "loading", "shown/total, more" with a tap to load
     * more, or a plain item count once everything is shown.
     */
    private final class BottomLayoutInfo {

        private TextView mNumberofFiles = null;
        private LinearLayout mBottomDetailLayout = null;

        public BottomLayoutInfo(View rootView) {
            mNumberofFiles = (TextView) mRootView.findViewById(R.id.FileNumbers);
            mBottomDetailLayout = (LinearLayout) mRootView.findViewById(R.id.qbu_bottom_file_detail_layout);
        }

        public void onLoading() {
            mNumberofFiles.setText(getString(R.string.loading));
            mNumberofFiles.setOnClickListener(null);
            mNumberofFiles.setFocusable(false);
        }

        /**
         * Shows the counter with the "more" label and makes it tappable, so the user can ask for
         * the next page again.
         */
        public void onCancel(int currentPos, int totalItem) {
            mNumberofFiles.setText(String.valueOf(currentPos) + "/" + String.valueOf(totalItem) + ", " + getString(R.string.menu_more));
            mNumberofFiles.setOnClickListener(moreEvent);
            mNumberofFiles.setFocusable(true);
        }

        /**
         * currentPos is the offset reached by the query, not the number of rows shown.
         */
        public void onShow(int currentPos, int totalItem) {
            mBottomDetailLayout.setVisibility(View.VISIBLE);

            // For example currentPos 500 and totalItem 1234 show "500/1234, <more items>" and make
            // the text tappable; with totalItem 300 and currentPos 500 the else branch shows "300
            // <items>" with no tap action.
            if (totalItem > currentPos) {
                mNumberofFiles.setText(String.valueOf(currentPos) + "/" + String.valueOf(totalItem) + ", " + getString(R.string.more_items));
                mNumberofFiles.setOnClickListener(moreEvent);
                mNumberofFiles.setFocusable(true);
            } else {
                mNumberofFiles.setText(totalItem + " " + getString(R.string.items));
                mNumberofFiles.setOnClickListener(null);
                mNumberofFiles.setFocusable(false);
            }
            mNumberofFiles.setPadding(0, 10, 0, 0);
        }

        public void onHide() {
            mBottomDetailLayout.setVisibility(View.GONE);
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Set first so that callbacks already posted to the UI thread see it and stop before
        // touching the list.
        mIsDestroy = true;

        if (mQueryFileUpdateThread != null) {
            // interrupt() also sets the thread's break flag, so a run that finishes its database
            // read returns without sending results.
            mQueryFileUpdateThread.interrupt();
            mQueryFileUpdateThread = null;
        }

        if (mLogList != null) {
            mLogList.clear();
            mLogList = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // With an unchanged filter this does nothing; it requeries only when the stored folder,
        // action or search key differ from the last applied ones.
        updateList(false);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Shown again when the filter screen above it is popped.
        if (!hidden) {
            updateList(false);
        }
    }

    /**
     * Reads the stored filter, resets the folder filter to "" if the stored folder is no longer a
     * sync-paired local folder, and queries from offset 0 when forced or when any of folder,
     * action or search key changed. The applied values are recorded right after the query starts.
     */
    private void updateList(boolean force) {
        String selectFolder = getStoredFilterPairFolder(getContext(), mServer.getUniqueID());
        // A folder that is no longer paired is cleared both here and in the preferences, so the
        // filter screen and the menu icon also see "all folders".
        if (FolderSyncPairManager.getInstance(getContext()).isFolderSyncLocalFolder(mServer.getUniqueID(), getStoredFilterPairFolder(getContext(), mServer.getUniqueID()), true) == false) {
            selectFolder = "";
            setStoredFilterPairFolder(getContext(), mServer.getUniqueID(), selectFolder);
        }

        int newlogActionID = getStoredLogAction(getContext(), mServer.getUniqueID());
        final LogAction action = LogAction.values()[newlogActionID];
        String searchKey = getStoredSearchKey(mServer.getUniqueID());
        // For example returning from the filter screen with the action changed from ALL to UPLOAD
        // makes mLogAction != action true, so the list reloads with value 2.
        if (force
                || mSelectFolder.equals(selectFolder) == false
                || mSearchKey.equals(searchKey) == false
                || mLogAction != action) {
            QueryFileUpdateList(selectFolder, action.getValue(), searchKey, mServer);

            mSelectFolder = selectFolder;
            mSearchKey = searchKey;
            mLogAction = action;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.activity_file_update_center_actions, menu);
        prepareSearchViewMenuItem(menu);
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    /**
     * The filter icon shows "off" only when both filters are at their defaults, action ALL and no
     * folder; any other combination shows "on".
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getItemId() == R.id.action_filter) {
                final LogAction action = LogAction.values()[getStoredLogAction(getContext(), mServer.getUniqueID())];
                String selectFolder = getStoredFilterPairFolder(getContext(), mServer.getUniqueID());
                if (action == LogAction.ALL && selectFolder.isEmpty()) {
                    item.setIcon(R.drawable.ic_actionbar_filter_off);
                } else {
                    item.setIcon(R.drawable.ic_actionbar_filter_on);
                }
            }
        }
        super.onPrepareOptionsMenu(menu);
    }

    /**
     * Maps an action code from a log row or the filter to its label. The codes are paired: 3 and 4
     * rename, 5 and 6 delete, 7 and 8 move, 9 and 12 create folder. 1 is download, 2 upload, 0
     * "all", and any other code gives "".
     */
    public static String getLogAction(Context context, int actionToDo) {
        switch (actionToDo) {
            case 1:
                return context.getString(R.string.download);
            case 2:
                return context.getString(R.string.upload);
            case 5:
                return context.getString(R.string.delete);
            case 7:
                return context.getString(R.string.move);
            case 3:
                return context.getString(R.string.rename);
            case 9:
                return context.getString(R.string.create_new_folder);

            case 12:
                return context.getString(R.string.create_new_folder);
            case 8:
                return context.getString(R.string.move);
            case 6:
                return context.getString(R.string.delete);
            case 4:
                return context.getString(R.string.rename);
            case 0:
                return context.getString(R.string.str_all);
            default:
                return "";
        }
    }

    /**
     * Display categories for log rows; each constant's value equals its ordinal, 0 to 8.
     */
    public enum LogDisplayAction {
        FILE_ADDED(0),
        FILE_DELETED(1),
        FILE_RENAMED(2),
        FILE_EDITED(3),
        FILE_MOVED(4),
        FOLDER_ADDED(5),
        FOLDER_DELETED(6),
        FOLDER_RENAMED(7),
        FOLDER_MOVED(8);

        private int value;

        LogDisplayAction(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

    }

    /**
     * Returns the label for a display category; the default branch gives "" and is reached only if
     * new constants are added without a case.
     */
    public static String getLogDisplayAction(Context context, LogDisplayAction logDisplayAction) {
        switch (logDisplayAction) {
            case FILE_ADDED:
                return context.getString(R.string.file_add);
            case FILE_DELETED:
                return context.getString(R.string.file_delete);
            case FILE_RENAMED:
                return context.getString(R.string.file_rename);
            case FILE_EDITED:
                return context.getString(R.string.file_edit);
            case FILE_MOVED:
                return context.getString(R.string.file_move);
            case FOLDER_ADDED:
                return context.getString(R.string.folder_add);
            case FOLDER_DELETED:
                return context.getString(R.string.folder_delete);
            case FOLDER_RENAMED:
                return context.getString(R.string.folder_rename);
            case FOLDER_MOVED:
                return context.getString(R.string.folder_move);
            default:
                return "";
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        switch (item.getItemId()) {
            case R.id.action_filter:
                if (!QCL_NetworkCheck.networkIsAvailable(getActivity())) {
                    Toast.makeText(mActivity, R.string.noNetwork, Toast.LENGTH_LONG).show();
                    return super.onOptionsItemSelected(item);
                }

                // The filter screen is added on top of this one; when it is popped,
                // onHiddenChanged reloads the list with the new filter.
                FileUpdateCenterFilterFragment fragment = new FileUpdateCenterFilterFragment();
                ((CommonDrawerActivity) mActivity).addFragmentToMainContainer(fragment, true);
                break;
            case R.id.action_refresh:
                enterRefreshEvent.onClick(null);
                break;
            case R.id.action_remove_all_items:
                // Confirms before deleting; only the positive button has a listener, so "no" just
                // closes the dialog.
                QBU_DialogManagerV2.showMessageDialog(mActivity, getString(R.string.str_remove_all), getString(R.string.str_are_you_sure_you_want_to_remove_all_tasks), false, "", null, R.string.str_yes, R.string.str_no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Deletes every stored update record for this server, then reloads from
                        // offset 0, so the list shows the "no files" notice unless rows were added
                        // in between.
                        FileUpdateCenterDatabaseManager.getInstance().deleteByServerUniqueId(mServer.getUniqueID());
                        enterRefreshEvent.onClick(null);
                    }
                }, null);


            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * One row of the update log as read from the database. from_path and to_path are folder
     * prefixes: the remote path is from_path + fileName and the local path is to_path + fileName.
     * updateAt tells on which side the update happened: 1 local, 2 NAS.
     */
    public static final class LogItem {
        public String serverUniqueId;
        public String serverName;
        public String fileName;
        public String extension;
        public String from_path;
        public String to_path;
        public String display_path;
        public int actionTodo;
        public int actionType;
        public int actionDisplayType;
        public String contentType;
        public String completeTime;
        public int updateAt;
        public String nasUid;
        public String nasUserId;
        public int syncType;
        /**
         * Position of the item across all pages shown, set by the result callback just before the
         * item is added to the view.
         */
        public int index;

        public LogItem(String serverUniqueId, String serverName, String fileName, String extension, String from_path, String to_path, String display_path, int actionTodo, int actionType, int actionDisplayType, String contentType, String completeTime, int updateAt, String nasUid, String nasUserId, int syncType) {
            this.serverUniqueId = serverUniqueId;
            this.serverName = serverName;
            this.fileName = fileName;
            this.extension = extension;
            this.from_path = from_path;
            this.to_path = to_path;
            this.display_path = display_path;
            this.actionTodo = actionTodo;
            this.actionType = actionType;
            this.actionDisplayType = actionDisplayType;
            this.contentType = contentType;
            this.completeTime = completeTime;
            this.updateAt = updateAt;
            this.nasUid = nasUid;
            this.nasUserId = nasUserId;
            this.syncType = syncType;

        }

        /**
         * Only updateAt 1 gives the local path; 2 and any other value give the remote path.
         */
        public String getPath() {
            if (this.updateAt == 1) {
                return this.getLocalPath();
            } else if (this.updateAt == 2) {
                return this.getRemotePath();
            }
            return this.getRemotePath();
        }

        /**
         * Chooses the display path on the same updateAt rule as getPath, so only local updates
         * show the local folder.
         */
        public String getDisplayPath(Context context) {
            if (this.updateAt == 1) {
                return this.getDisplayLocalPath();
            } else if (this.updateAt == 2) {
                return this.getDisplayRemotePath(context);
            }

            return this.getDisplayRemotePath(context);
        }

        public String getRemotePath() {
            return this.from_path + this.fileName;
        }

        public String getLocalPath() {
            return this.to_path + this.fileName;
        }

        public String getDisplayRemotePath(Context context) {
            String path = this.from_path;
            if (path.startsWith("qtf://")) {
                boolean isFolder = this.contentType.startsWith("Folder");
                if (isFolder) {
                    // At the team folder root the path is built under "/Qsync/<accepted team
                    // folder>/" and the team folder's display name fills the gap.
                    if (SyncUtils.isAtRootFolder(path)) {
                        String rootPath = "/Qsync/" + context.getString(R.string.accepted_team_folder) + "/";
                        String dispName = TeamFolderManager.getInstance().getAcceptTeamFolderDispName(context, serverUniqueId, isFolder, path);
                        // Assigning dispName here changes the item's own fileName, so later calls
                        // take the else branch, and getRemotePath, getLocalPath and the details
                        // dialog all see the display name.
                        if (fileName.isEmpty()) {
                            fileName = dispName;
                        } else {
                            rootPath = SyncUtils.formatPath(isFolder, rootPath, dispName);
                        }
                        path = rootPath;
                    } else {
                        path = TeamFolderManager.getInstance().getAcceptTeamFolderPathToDisplayPath(context, serverUniqueId, isFolder, path);
                    }
                } else {
                    path = TeamFolderManager.getInstance().getAcceptTeamFolderPathToDisplayPath(context, serverUniqueId, isFolder, path);
                }

            } else if (path.startsWith("/home/.Qsync")) {
                // For example "/home/.Qsync/docs/" becomes "/Qsync/docs/"; the double-slash
                // cleanup then collapses any "//" that the replacement or the stored path leaves.
                path = path.replace("/home/.Qsync", "/Qsync");
                path = SyncUtils.replaceDoubleSlashToSingle(path);
            }
            return path;
        }

        /**
         * Folders show to_path with double slashes collapsed, and files show it followed by
         * fileName. Unlike getLocalPath, the name is not added for folders.
         */
        public String getDisplayLocalPath() {
            String path = this.to_path;
            path = SyncUtils.replaceDoubleSlashToSingle(path);
            boolean isFolder = this.contentType.startsWith("Folder");
            if (isFolder) {
                return path;
            } else {
                return path + fileName;
            }
        }
    }

    /**
     * True for codes 1 to 4, 7 and 8 (download, upload, rename and move pairs); deletes (5, 6) and
     * folder creation (9, 12) cannot be opened, since nothing is left to open or the item is a
     * folder.
     */
    public final static boolean getLogActionCanOpenFile(int action) {
        return (action == 1)
                || (action == 2)
                || (action == 3)
                || (action == 4)
                || (action == 7)
                || (action == 8);
    }

    /**
     * Shows the list and hides the "no such file" notice; the result callback calls it whenever a
     * query returned rows.
     */
    private void initListView() {
        ViewGroup fileList = (ViewGroup) mRootView.findViewById(R.id.MediaCenterListLayout);
        RelativeLayout noFileLayout = (RelativeLayout) mRootView.findViewById(R.id.NoSuchTypeFileNoticeLayout);

        if (fileList != null) {
            fileList.setVisibility(View.VISIBLE);
        }
        if (noFileLayout != null) {
            noFileLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Hides the list and shows the notice with the "no files or folders" text; used when a fresh
     * query is empty or an append leaves the view empty.
     */
    private void initNoFileNoticeView() {
        ViewGroup fileList = (ViewGroup) mRootView.findViewById(R.id.MediaCenterListLayout);
        RelativeLayout noFileLayout = (RelativeLayout) mRootView.findViewById(R.id.NoSuchTypeFileNoticeLayout);

        TextView noFileNoticeTxt = (TextView) mRootView.findViewById(R.id.NoSuchTypeofFileTextView);
        noFileNoticeTxt.setText(R.string.no_files_or_folders);

        if (fileList != null) {
            fileList.setVisibility(View.GONE);
        }
        if (noFileLayout != null) {
            noFileLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Runs a command from an entry's popup menu. "More" shows the details dialog. "Recovery"
     * restores the entry from the NAS trash, unless its paired folder only uploads, in which case
     * a note is shown that offers to edit the pairing.
     */
    private void OnPopupMenuItemClick(int commandID, final Object attached) {
        DebugLog.log("OnPopupMenuItemClick, command:" + commandID + ", data:" + attached);
        if (attached == null) {
            return;
        }

        LogItem item = (LogItem) attached;
        if (commandID == R.id.action_more) {
            showLogItemInfo(item);
        } else if (commandID == R.id.action_recovery) {
            boolean isFolder = CommonResource.isFolderType(item.contentType);
            String remotePath = item.getRemotePath();
            // FilenameUtils splits the remote path, for example "/Qsync/a/b.txt" into the folder
            // "/Qsync/a/" and the name "b.txt"; the folder is used to find the sync pair.
            String currentRemotePath = FilenameUtils.getFullPath(remotePath);
            String fileName = FilenameUtils.getName(remotePath);

            PairFolderInfo pairFolderInfo = FolderSyncPairManager.getInstance(mActivity).searchPairFolderInfo(mServer.getUniqueID(), currentRemotePath);

            // Upload-only pairs block the restore; the neutral button opens PairFolderAddActivity
            // for this pair so the sync method can be changed.
            if (pairFolderInfo.syncMethod == EnumUtil.SyncMethod.UploadOnly) {
                String errorMsg = String.format(getString(R.string.stop_restore_item_due_to_sync_method));
                QBU_DialogMgr.getInstance().createDialog(mActivity, QBU_DialogDef.MessageDialog)
                        .setTitle(getString(R.string.str_note))
                        .setMessage(errorMsg)
                        .setShowPositiveBtn(true)
                        .setPositiveBtnStringResId(android.R.string.ok)
                        .setShowNeutralBtn(true)
                        .setNeutralBtnClickListener(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The extras carry the pair's local, remote and real NAS paths and
                                // the server id, with InitialSetup false, so the activity edits
                                // the existing pair instead of starting a first-time setup.
                                Intent intent = new Intent();
                                intent.putExtra("LOCAL_DIR", pairFolderInfo.localPath);
                                intent.putExtra("REMOTE_DIR", pairFolderInfo.remotePath);
                                intent.putExtra("NAS_REAL_PATH", pairFolderInfo.nasRealPath);
                                intent.putExtra("SERVER_UNIQUE_ID", pairFolderInfo.serverUniqueId);
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                intent.putExtra(IntentDef.InitialSetup, false);
                                intent.setClass(getContext(), PairFolderAddActivity.class);
                                getActivity().startActivity(intent);
                            }
                        })
                        .setNeutralBtnStringResId(R.string.edit_paired_sync_folder)
                        .setCancelable(false)
                        .setCanceledOnTouchOutside(true)
                        .show();
            } else {
                // The completion callback may arrive off the UI thread, so the snackbar is posted
                // with runOnUiThread and skipped if the activity has been destroyed by then.
                SyncFileManager.getInstance(getContext()).trashRecovery(mActivity, mServer, isFolder, currentRemotePath, fileName, new IThreadComplete() {
                    @Override
                    public void onCompleted(Object object) {
                        if (mActivity != null) {
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (mActivity != null && !mActivity.isDestroyed()) {
                                        Snackbar.make(mRootView, mActivity.getString(R.string.error_file_does_not_exists), Snackbar.LENGTH_LONG).show();
                                    }
                                }
                            });
                        }
                    }
                });
            }
        }
    }

    /**
     * Fills the item details dialog: completion time, remote and local folders, name, action label
     * and where the update happened. The remote display path is computed before the name is shown,
     * so a team folder root entry displays its team folder name.
     */
    private void showLogItemInfo(LogItem item) {
        View view = View.inflate(mActivity, R.layout.hd_file_update_item_info, null);
        TextView infoTime = (TextView) view.findViewById(R.id.info_time);
        infoTime.setText(QCL_HelperUtil.transferTimeFormat(item.completeTime));
        TextView infoRemotePath = (TextView) view.findViewById(R.id.info_remote_path);
        // getFullPath keeps only the folder part of the display path, for example "/Qsync/a/" from
        // "/Qsync/a/b.txt".
        infoRemotePath.setText(FilenameUtils.getFullPath(item.getDisplayRemotePath(mActivity)));
        // Selected so that long paths can scroll when the layout uses marquee ellipsizing.
        infoRemotePath.setSelected(true);
        TextView infoFilePath = (TextView) view.findViewById(R.id.info_file_path);
        infoFilePath.setText(FilenameUtils.getFullPath(item.getDisplayLocalPath()));
        infoFilePath.setSelected(true);
        TextView infoFileNumber = (TextView) view.findViewById(R.id.info_file_name);
        infoFileNumber.setText(item.fileName);
        infoFileNumber.setSelected(true);
        TextView infoAction = (TextView) view.findViewById(R.id.info_actions);
        infoAction.setText(getLogAction(mActivity, item.actionTodo));
        TextView updateFrom = (TextView) view.findViewById(R.id.update_from);
        // Entries from offline browsing are labelled "offline browsing" whatever their updateAt
        // value; see getUpdateAtStr.
        boolean isOfflineBrowse = (item.syncType == OfflineFileInfoDatabaseManager.SyncType.OFFLINE_BROWSE.ordinal());
        updateFrom.setText(getUpdateAtStr(mActivity, item.updateAt, isOfflineBrowse, false));

        QBU_DialogManagerV2.showMessageDialog(mActivity, mActivity.getString(R.string.info_item), "", view, true, R.string.str_close, null);
    }

    /**
     * Filters are kept per server in a preferences file named "by_server_pref_" + server id. These
     * accessors are static and package-visible, so they need only a Context and no fragment
     * instance. "" means no folder filter.
     */
    final static String getStoredFilterPairFolder(Context context, String serverUniqueID) {
        return context.getSharedPreferences("by_server_pref_" + serverUniqueID, Context.MODE_PRIVATE).getString("stored_pair_folder", "");
    }

    final static void setStoredFilterPairFolder(Context context, String serverUniqueID, String pairFolder) {
        // commit() writes synchronously, so a read right after this call already sees the new
        // value.
        context.getSharedPreferences("by_server_pref_" + serverUniqueID, Context.MODE_PRIVATE).edit().putString("stored_pair_folder", pairFolder).commit();
    }

    final static int getStoredLogAction(Context context, String serverUniqueID) {
        // When nothing is stored, the default is LogAction.ALL's value 0, which is also ALL's
        // ordinal, so the values()[...] lookups pick ALL.
        return context.getSharedPreferences("by_server_pref_" + serverUniqueID, Context.MODE_PRIVATE).getInt("stored_logaction", LogAction.ALL.getValue());
    }

    final static void setStoredLogAction(Context context, String serverUniqueID, int action) {
        context.getSharedPreferences("by_server_pref_" + serverUniqueID, Context.MODE_PRIVATE).edit().putInt("stored_logaction", action).commit();
    }

    /**
     * Unlike the other accessors this one reads through mActivity, so it works only while the
     * fragment is attached.
     */
    private String getStoredSearchKey(String serverUniqueID) {
        return mActivity.getSharedPreferences("by_server_pref_" + serverUniqueID, Context.MODE_PRIVATE).getString("stored_searchkey", "");
    }

    private void setStoredSearchKey(String searchKey, String serverUniqueID) {
        mActivity.getSharedPreferences("by_server_pref_" + serverUniqueID, Context.MODE_PRIVATE).edit().putString("stored_searchkey", searchKey).commit();
    }

    /**
     * Sets up the search action view. Expanding shows a mask over the list, and collapsing with an
     * empty query leaves search mode. Losing focus clears the search and reloads; submitting a
     * valid keyword starts a search query.
     */
    private void prepareSearchViewMenuItem(Menu menu) {

        final MenuItem searchMenuItem = menu.findItem(R.id.action_search);
        if (searchMenuItem == null) {
            return;
        }

        mSearchView = (SearchView) searchMenuItem.getActionView();
        if (mSearchView == null) {
            return;
        }

        searchMenuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem menuItem) {
                FrameLayout searchMask = (FrameLayout) mRootView.findViewById(R.id.search_mask);
                if (searchMask != null) {
                    searchMask.setVisibility(View.VISIBLE);
                }
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem menuItem) {
                FrameLayout searchMask = (FrameLayout) mRootView.findViewById(R.id.search_mask);
                if (searchMask != null) {
                    searchMask.setVisibility(View.GONE);
                }

                // Collapsing with an empty query while searching goes through processBackPressed,
                // which leaves search mode and reloads the unfiltered list.
                if (!SyncUtils.isStringNotEmpty(mSearchView.getQuery().toString())) {
                    if (mInSearchMode) {
                        processBackPressed();
                    }
                }
                return true;
            }
        });

        mSearchView.setQueryHint(getResources().getString(R.string.search));
        mSearchView.setFocusable(true);

        mSearchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean focus) {
                // Focus can change while the fragment is being torn down; nothing is queried then.
                if (mIsDestroy) {
                    return;
                }
                // Losing focus ends the search completely: the view collapses, the query text and
                // the stored key are cleared, and the list reloads from offset 0 without a
                // keyword.
                if (!focus) {
                    searchMenuItem.collapseActionView();

                    mSearchView.setQuery("", false);

                    mSearchKey = "";
                    exitSearchMode();
                    setStoredSearchKey(mSearchKey, mServer.getUniqueID());
                    final LogAction action = LogAction.values()[getStoredLogAction(getContext(), mServer.getUniqueID())];
                    QueryFileUpdateList(getStoredFilterPairFolder(getContext(), mServer.getUniqueID()), action.getValue(), mSearchKey, mServer);
                } else {
                    // On focus the last stored keyword is restored into the box, so the user can
                    // edit the previous search.
                    String searchKey = getStoredSearchKey(mServer.getUniqueID());
                    mSearchView.setQuery(searchKey, false);
                }
            }
        });

        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                if (!QCL_NetworkCheck.networkIsAvailable(getActivity())) {
                    Toast.makeText(mActivity, R.string.noNetwork, Toast.LENGTH_LONG).show();
                    return false;
                }

                // Keywords that fail file-name validation are rejected with a warning and nothing
                // is queried.
                boolean checkFilenameString = CommonFunctions.validateFileName(s);
                if (!checkFilenameString) {
                    QBU_MessageDialog.show(mActivity, R.string.warning, R.string.str_folder_name_is_empty);
                    return false;
                }

                // enterSearchMode sets mSearchKey to the keyword, which is what the query below
                // receives.
                enterSearchMode(s);
                setStoredSearchKey(s, mServer.getUniqueID());
                final LogAction action = LogAction.values()[getStoredLogAction(getContext(), mServer.getUniqueID())];
                QueryFileUpdateList(getStoredFilterPairFolder(getContext(), mServer.getUniqueID()), action.getValue(), mSearchKey, mServer);
                // Returning false lets the SearchView also run its default submit handling.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                return false;
            }
        });
    }

    /**
     * Records the keyword and shows the "search : <key>" label above the list; the snackbar title
     * turns to "searching" only when it is first created.
     */
    private void enterSearchMode(String key) {
        mSearchKey = key;
        mInSearchMode = true;
        TextView searchKeyword = (TextView) mRootView.findViewById(R.id.SearchKeyword);
        searchKeyword.setVisibility(View.VISIBLE);
        String searchLabel = getString(R.string.search) + " : " + mSearchKey;
        if (searchKeyword != null) {
            searchKeyword.setText(searchLabel);
        }

    }

    /**
     * Clears the keyword and hides the label; callers store the now-empty key and reload
     * afterwards.
     */
    private void exitSearchMode() {
        mSearchKey = "";
        mInSearchMode = false;

        TextView searchKeyword = (TextView) mRootView.findViewById(R.id.SearchKeyword);
        searchKeyword.setVisibility(View.GONE);
    }

    /**
     * Back first closes an open drawer, then leaves search mode and reloads the unfiltered list;
     * returning false lets the host handle back normally.
     */
    @Override
    public boolean processBackPressed() {

        if (mActivity instanceof IDrawerSetInfo) {
            if (((IDrawerSetInfo) mActivity).isDrawersOpen()) {
                ((IDrawerSetInfo) mActivity).closeDrawers();

                return true;
            }
        }

        if (mInSearchMode) {
            exitSearchMode();

            // mSearchKey is "" after exitSearchMode, so this both clears the stored key and
            // queries without a keyword.
            setStoredSearchKey(mSearchKey, mServer.getUniqueID());
            final LogAction action = LogAction.values()[getStoredLogAction(getContext(), mServer.getUniqueID())];
            QueryFileUpdateList(getStoredFilterPairFolder(getContext(), mServer.getUniqueID()), action.getValue(), mSearchKey, mServer);

            return true;
        }

        return false;
    }

    /**
     * Starts a query from offset 0, which makes the result replace the current list.
     */
    private void QueryFileUpdateList(String from, int logFiler, String searchKey, QCL_Server server) {
        QueryFileUpdateList(from, logFiler, searchKey, server, 0);
    }

    /**
     * startPos 0 replaces the list, and any other value loads the page starting there and appends
     * it.
     */
    private void QueryFileUpdateList(String from, int logFliter, String searchKey, QCL_Server server, int startPos) {
        // Only one query thread is current at a time. A running one is cancelled and a fresh
        // Thread is made for every query, since a terminated Thread cannot be started again.
        if (mQueryFileUpdateThread != null && mQueryFileUpdateThread.isAlive()) {
            mQueryFileUpdateThread.interrupt();
        }
        mQueryFileUpdateThread = new QueryFileUpdateThread();
        mQueryFileUpdateThread.setName("QueryFileUpdateThread");

        // setParam also sets the fragment's isListAttached from startPos, before the thread
        // starts.
        mQueryFileUpdateThread.setParam(from, logFliter, searchKey, mSearchThreadCallback, server, startPos);

        // At this point the thread is NEW, so it is started with the parameters above.
        if (mQueryFileUpdateThread.getState() == Thread.State.NEW || mQueryFileUpdateThread.getState() == Thread.State.TERMINATED) {
            mQueryFileUpdateThread.start();
        }
    }

    /**
     * Receives the query thread's events. Each method posts its UI work with runOnUiThread and
     * skips it if the activity is gone.
     */
    private IThreadCallback mSearchThreadCallback = new IThreadCallback() {

        @Override
        public void onThreadStart() {
            if (mActivity != null) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mActivity == null || mActivity.isDestroyed()) {
                            return;
                        }

                        // The title is fixed when the snackbar is first made; later queries reuse
                        // the same snackbar and only show it again if it is hidden.
                        String title = (mInSearchMode) ? getString(R.string.searching) : getString(R.string.loading);
                        if (mSnackbar == null) {
                            mSnackbar = Snackbar.make(getView(), title, Snackbar.LENGTH_INDEFINITE);
                        }
                        if (!mSnackbar.isShown()) {
                            mSnackbar.show();
                        }
                    }
                });
            }
        }

        // Ends the loading state by dismissing the snackbar and hiding the search mask; the result
        // callback calls it in its finally block, so it runs after success or failure.
        @Override
        public void onThreadCompletedUI() {
            if (mActivity != null) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mActivity == null || mActivity.isDestroyed()) {
                            return;
                        }

                        if (mSnackbar != null) {
                            mSnackbar.dismiss();
                        }
                        FrameLayout searchMask = (FrameLayout) mRootView.findViewById(R.id.search_mask);
                        if (searchMask != null) {
                            searchMask.setVisibility(View.GONE);
                        }
                    }
                });
            }
        }

        // Called from the worker thread's finally block with the page (possibly null or partial),
        // the next start offset, and the total count. Everything runs on the UI thread: stale
        // results are dropped, then the page replaces or extends the list, and the counter and
        // notice views are updated.
        @Override
        public void onThreadCompleted(final Object object, final int currentPos, final int totalItems) {
            // Captured before posting, because inside the Runnable currentThread() would be the UI
            // thread.
            final Thread worker = Thread.currentThread();
            if (mActivity != null) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mActivity == null || mActivity.isDestroyed()) {
                            return;
                        }

                        // The loading state is still cleared, but after onDestroy the list is not
                        // touched.
                        if (mIsDestroy) {
                            onThreadCompletedUI();
                            return;
                        }

                        // Results of a query that a newer one has replaced are dropped.
                        if (worker != mQueryFileUpdateThread) {
                            return;
                        }
                        // Failed or cancelled runs report position 0, which leaves the paging
                        // state from the last good page in place.
                        if (currentPos != 0) {
                            mCurrentPos = currentPos;
                            mTotalItems = totalItems;
                        }

                        try {
                            boolean result = true;
                            ArrayList<LogItem> logList = (ArrayList<LogItem>) object;
                            // Append mode: the page is added to mLogList. The emptiness check
                            // reads the view before this page is added, so it finds no rows only
                            // when nothing was shown yet.
                            if (isListAttached) {
                                mLogList.addAll(logList);
                                if (mFileListView.getListSize() == 0) {
                                    result = false;
                                    initNoFileNoticeView();
                                }
                            } else {
                                mLogList = logList;
                                // Replace mode: the view's old rows are dropped before the new
                                // page is added, so their indexes start again at 0.
                                mFileListView.dropItemList();
                                if (mLogList == null || mLogList.size() == 0) {
                                    result = false;
                                    initNoFileNoticeView();
                                }
                            }

                            if (result) {
                                initListView();

                                int checkedItemCount = mFileListView.getListSize();
                                // Rows are added for the new page only (logList), not for all of
                                // mLogList, because earlier pages are already in the view.
                                for (LogItem item : logList) {
                                    if (mIsDestroy) {
                                        return;
                                    }

                                    // Indexes continue across pages: with 500 rows shown, the next
                                    // page's items get 500, 501, and so on.
                                    item.index = checkedItemCount++;

                                    String displayPath = "";
                                    // Items with no path get an empty display path instead of
                                    // going through the team-folder conversion.
                                    if (SyncUtils.isStringNotEmpty(item.getPath())) {
                                        displayPath = item.getDisplayPath(mActivity);
                                    }

                                    mFileListView.addItem(1, displayPath, true, true, item, false);
                                }
                            }

                            // Notified once after the whole page is added; the display mode then
                            // follows mListViewType, 1 for list and 0 for grid.
                            mFileListView.notifyDataSetChanged(false);
                            mFileListView.setDisPlayMode((mListViewType) ? 1 : 0);

                            // result is false when there is nothing to show, which hides the
                            // counter together with the list.
                            if (result) {
                                mBottomLayoutInfo.onShow(currentPos, totalItems);
                            } else {
                                mBottomLayoutInfo.onHide();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            onThreadCompletedUI();
                        }
                    }
                });
            }
        }

        @Override
        public void onCancelled() {

        }
    };

    /**
     * Runs one database query off the UI thread. Each instance is used once: QueryFileUpdateList
     * sets parameters, then starts it. interrupt() and start() also drive its own break flag.
     */
    private class QueryFileUpdateThread extends Thread {

        String mQueryRoot = null;
        int mFilterAction = 0;
        String mSearchKey = "";

        IThreadCallback mListener = null;

        QCL_Server mServer = null;
        /**
         * Set by interrupt() and cleared by start(); run() checks it after the database read to
         * decide whether to report the page.
         */
        SyncUtils.BreakFlag mCancel = new SyncUtils.BreakFlag();

        int mStartPos = 0;

        /**
         * A null search key becomes "", which the query treats as no keyword.
         */
        public void setParam(String rootPath, int filterAction, String searchKey, IThreadCallback listener, QCL_Server server, int startPos) {
            mQueryRoot = rootPath;
            mFilterAction = filterAction;
            mSearchKey = searchKey;
            if (mSearchKey == null) {
                mSearchKey = "";
            }
            mListener = listener;
            mServer = server;
            mStartPos = startPos;

            // This field belongs to the fragment, not the thread, and it is the one switch between
            // the two result paths. The UI callback reads it to decide whether to append to
            // mLogList or replace it. Any call
            // with startPos 0 means a fresh list.
            isListAttached = (startPos != 0);
        }

        @Override
        public void run() {
            super.run();

            // Reports the start so the UI shows the loading snackbar before the database read.
            mSearchThreadCallback.onThreadStart();

            int currentPos = 0;
            int[] totalItems = new int[1];
            ArrayList<LogItem> objects = null;

            try {
                long startPos = 0;
                long endPos = MAX_ITEM_PER_PAGE;
                // Page bounds: offset 0 reads 0 to 500; offset 500 reads 500 to 1000; offset 99800
                // would give 100300, capped to MAX_ITEMS, so 100000.
                if (mStartPos != 0) {
                    startPos = mStartPos;
                    endPos = mStartPos + MAX_ITEM_PER_PAGE > MAX_ITEMS ? MAX_ITEMS : mStartPos + MAX_ITEM_PER_PAGE;
                }

                // The stored local folder filter is turned into its paired remote folder, which
                // the database query filters on.
                String pairFolderRemote = FolderSyncPairManager.getInstance(mActivity).getFolderSyncRemoteDir(mServer.getUniqueID(), mQueryRoot);
                objects = getLogList(mServer.getUniqueID(), startPos, endPos, totalItems, pairFolderRemote, mFilterAction, mSearchKey);
                // A cancelled run returns here, but the finally block still calls
                // onThreadCompleted with position 0; the UI side ignores it because this thread is
                // no longer current.
                if (mCancel.isBreakFlag()) {
                    return;
                }

                // Next start offset, for example 0 + 500 = 500 after the first page. It stays 0 if
                // an exception was thrown before this line.
                currentPos = mStartPos + MAX_ITEM_PER_PAGE;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Runs whether the read succeeded, failed or was cancelled, so the UI always
                // leaves the loading state.
                mListener.onThreadCompleted(objects, currentPos, totalItems[0]);
            }
        }

        /**
         * Reads one page of log rows through FileUpdateCenterDatabaseManager and builds a LogItem
         * from each cursor row. totalItems[0] is what run() later reports as the total; it stays 0
         * unless the query writes it. A null array returns null at once.
         */
        private ArrayList<LogItem> getLogList(String mServerUniqueID, long startPos, long endPos, int[] totalItems, String pairFolderRemote, int actionToDo, String searchKey) {
            if (totalItems == null) {
                return null;
            }

            ArrayList<LogItem> logList = new ArrayList<LogItem>();
            FileUpdateCenterDatabaseManager dbm = FileUpdateCenterDatabaseManager.getInstance();
            Cursor cursor = null;
            try {
                // The action code is widened by getFilterAction into the set of codes to match, or
                // null for no action filter.
                cursor = dbm.query(mServerUniqueID, startPos, endPos, pairFolderRemote, getFilterAction(actionToDo), searchKey, totalItems);
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        String serverUniqueID = cursor.getString(cursor.getColumnIndex("server_unique_id"));
                        String serverName = cursor.getString(cursor.getColumnIndex("server_name"));
                        String fileName = cursor.getString(cursor.getColumnIndex("file_name"));
                        String fileExtension = cursor.getString(cursor.getColumnIndex("extension"));
                        cursor.getString(cursor.getColumnIndex("file_size"));
                        String fromPath = cursor.getString(cursor.getColumnIndex("from_path"));
                        String toPath = cursor.getString(cursor.getColumnIndex("to_path"));
                        String displayPath = cursor.getString(cursor.getColumnIndex("display_path"));
                        int actionTodo = cursor.getInt(cursor.getColumnIndex("task_todo"));
                        int actionType = cursor.getInt(cursor.getColumnIndex("action_type"));
                        int actionDisplayType = cursor.getInt(cursor.getColumnIndex("action_display"));
                        String contentType = cursor.getString(cursor.getColumnIndex("content_type"));
                        String completeTime = cursor.getString(cursor.getColumnIndex("complete_time"));
                        int updateAt = cursor.getInt(cursor.getColumnIndex("update_at"));
                        String nasUid = cursor.getString(cursor.getColumnIndex("nas_uid"));
                        String nasUserId = cursor.getString(cursor.getColumnIndex("NasUserUid"));
                        int syncType = cursor.getInt(cursor.getColumnIndex("folder_sync_type"));

                        LogItem item = new LogItem(serverUniqueID, serverName, fileName, fileExtension, fromPath, toPath, displayPath, actionTodo, actionType, actionDisplayType, contentType, completeTime, updateAt, nasUid, nasUserId, syncType);
                        logList.add(item);

                    } while (cursor.moveToNext());
                }
            } catch (Exception e) {
                // A read error is logged and the rows read so far are returned, so a partial page
                // is shown rather than none.
                DebugLog.log(e);
            } finally {
                if (cursor != null) {
                    // Closed in finally so the cursor is released even when a column read throws.
                    cursor.close();
                }
            }

            return logList;
        }

        /**
         * Maps the filter to the action codes to match. NONE gives null, meaning no filter.
         * Rename, delete, move and mkdir each match both their remote and "at local" codes
         * whichever of the two is passed. Any other code matches only itself.
         */
        private int[] getFilterAction(int actionToDo) {
            if (actionToDo == TransferStatusDefineValue.ActionTodo.NONE.ordinal()) {
                return null;
            } else if (actionToDo == TransferStatusDefineValue.ActionTodo.RENAME.ordinal()
                    || actionToDo == TransferStatusDefineValue.ActionTodo.RENAME_AT_LOCAL.ordinal()) {
                return new int[]{TransferStatusDefineValue.ActionTodo.RENAME.ordinal(), TransferStatusDefineValue.ActionTodo.RENAME_AT_LOCAL.ordinal()};
            } else if (actionToDo == TransferStatusDefineValue.ActionTodo.DELETE.ordinal()
                    || actionToDo == TransferStatusDefineValue.ActionTodo.DELETE_AT_LOCAL.ordinal()) {
                return new int[]{TransferStatusDefineValue.ActionTodo.DELETE.ordinal(), TransferStatusDefineValue.ActionTodo.DELETE_AT_LOCAL.ordinal()};
            } else if (actionToDo == TransferStatusDefineValue.ActionTodo.MOVE.ordinal()
                    || actionToDo == TransferStatusDefineValue.ActionTodo.MOVE_AT_LOCAL.ordinal()) {
                return new int[]{TransferStatusDefineValue.ActionTodo.MOVE.ordinal(), TransferStatusDefineValue.ActionTodo.MOVE_AT_LOCAL.ordinal()};
            } else if (actionToDo == TransferStatusDefineValue.ActionTodo.MKDIR.ordinal()
                    || actionToDo == TransferStatusDefineValue.ActionTodo.MKDIR_AT_LOCAL.ordinal()) {
                return new int[]{TransferStatusDefineValue.ActionTodo.MKDIR.ordinal(), TransferStatusDefineValue.ActionTodo.MKDIR_AT_LOCAL.ordinal()};
            } else {
                return new int[]{actionToDo};
            }
        }

        /**
         * The break flag is cleared after the thread starts, so a reused flag from an earlier
         * interrupt does not stop a new run.
         */
        @Override
        synchronized public void start() {
            super.start();
            mCancel.setBreakFlag(false);
        }

        /**
         * Besides the normal thread interrupt, sets the break flag that run() checks after its
         * database read.
         */
        @Override
        public void interrupt() {
            super.interrupt();
            mCancel.setBreakFlag(true);
        }
    }

    /**
     * Labels where an update happened: 1 local, 2 "NAS", 3 offline browsing, and "" for anything
     * else. isBracket wraps the label as " (label)" for appending to other text.
     */
    public final static String getUpdateAtStr(Context context, int updateAt, boolean isOfflineBrowse, boolean isBracket) {
        if (isOfflineBrowse) {
            // Offline browsing takes priority over the stored value; for example updateAt 1 with
            // isOfflineBrowse true gives the offline browsing label.
            updateAt = 3;
        }

        if (updateAt == 1) {
            return isBracket ? " (" + context.getString(R.string.local) + ")" : context.getString(R.string.local);
        } else if (updateAt == 2) {
            return isBracket ? " (NAS)" : "NAS";
        } else if (updateAt == 3) {
            return isBracket ? " (" + context.getString(R.string.offline_browsing) + ")" : context.getString(R.string.offline_browsing);
        } else {
            return "";
        }
    }

    /**
     * Returns false so that a long press on a file item is not treated as consumed here.
     */
    @Override
    public boolean onFileItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
        return false;
    }

    @Override
    public void onFileInfoClick(boolean isFolder, int i, FileItem fileItem, Drawable drawable, QCL_Server qclServer, QCL_Session qclSession) {

    }

    @Override
    public void onFileItemClick(AdapterView<?> adapterView, View view, int i, long l) {

    }

}
