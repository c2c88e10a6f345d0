/*
 * Shows a paged, filterable list of sync log entries fetched from the server selected by the
 * hosting activity. The spinner, the filter dialog, search submit, refresh, back press and the
 * "more" footer all end in QueryFileUpdateList, which cancels any running QueryFileUpdateThread
 * and starts a new one. The thread fetches one page of XML log, retries once with a new auth sid,
 * records the next offset and server total in mCurrentPos and mTotalItems, and hands the entries
 * to mThreadCallback. On the UI thread, mThreadCallback either replaces or appends to mLogList and
 * the folder view, then updates the footer. The chosen action filter is kept in SharedPreferences
 * as a LogAction ordinal, so it survives across fragment instances.
 */
package com.zendavel.qsyncpro.keep;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.snackbar.Snackbar;
import com.zendavel.qsyncpro.Interface.IDrawerSetInfo;
import com.zendavel.qsyncpro.Interface.IServer;
import com.zendavel.qsyncpro.R;
import com.zendavel.qsyncpro.common.CommonFunctions;
import com.zendavel.qsyncpro.common.dialog.OpeningDialog;
import com.zendavel.qsyncpro.common.uicomponent.MultiSelectAdapter;
import com.zendavel.qsyncpro.common.util.MultiIconUtil;
import com.zendavel.qsyncpro.common.viewholder.ViewHolderListLog;
import com.zendavel.qsyncpro.controller.ListController;
import com.zendavel.qsyncpro.datastruct.FileItem;
import com.zendavel.qsyncpro.nasfilelist.BaseFileListFragment;
import com.zendavel.qsyncpro.nasfilelist.FileDetailsController;
import com.zendavel.qsyncpro.nasfilelist.IThreadCallback;
import com.zendavel.qsyncpro.transferstatus.SessionManager;
import com.zendavel.qsyncpro.transferstatus.SyncUtils;
import com.zendavel.qsyncpro.xmlTypeRef.XmlQsyncLog;
import com.lanmetro.base.ui.widget.dialog.QBU_MessageDialog;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogManagerV2;
import com.lanmetro.base.ui.widget.folderview.QBU_FolderViewListener;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.common.library.util.QCL_NetworkCheck;

import java.util.ArrayList;

import org.apache.commons.io.FilenameUtils;

/**
 * The listener interfaces it implements have empty bodies here. Clicks, info taps, image loading
 * and paging are instead handled by the listeners that init() registers on mFileListView and
 * through the base-class setters.
 */
@Deprecated
public final class FileUpdateCenterFragmentOld extends BaseFileListFragment implements MultiSelectAdapter.OnFileInfoClickListener, MultiSelectAdapter.OnFileItemClickListener
{
    /**
     * Hard cap on loaded entries. The server count is clamped to it, and paging stops once the
     * adapter reaches it, so at 500 per page at most 200 pages are ever requested.
     */
    private static int MAX_ITEMS = 100000;
    /**
     * Page size for each server request. It is also the step added to the start offset to get
     * mCurrentPos.
     */
    private static int MAX_ITEM_PER_PAGE = 500;
    private SwipeRefreshLayout mRefreshListLayout = null;
    /**
     * Set by init() so that the view setup, spinner population and first query happen only once
     * per fragment instance, even though onStart runs on every return to the foreground.
     */
    private boolean mInit = false;

    private Spinner mSpinner = null;

    private Snackbar mSnackbar = null;

    private BottomLayoutInfo mBottomLayoutInfo = null;

    /**
     * Display string of the chosen spinner entry. The "All" label disables folder filtering, and
     * any other value is prefix-matched against formatPath output in onThreadCompleted. It is
     * assigned only by the spinner listener.
     */
    private String mSelectFolder = null;
    private String mSearchKey = null;
    private boolean mInSearchMode = false;

    /**
     * Set in onDestroy and checked by the posted UI runnables, so a result that arrives after
     * destruction is dropped instead of touching released views.
     */
    private boolean mIsDestory = false;
    /**
     * Entries behind the list. Each entry's index field holds its adapter position, or -1 when it
     * was filtered out; singleEvent uses this to map a click back to its entry.
     */
    private ArrayList<XmlQsyncLog.Log> mLogList = null;
    /**
     * Start offset for the next page, computed by the worker thread as the last start plus
     * MAX_ITEM_PER_PAGE.
     */
    private int mCurrentPos = 0;

    /**
     * Server-reported entry count, capped at MAX_ITEMS. moreEvent compares the adapter size
     * against it to decide whether another page exists.
     */
    private int mTotalItems = 0;
    private QueryFileUpdateThread mQueryFileUpdateThread = null;

    /**
     * Each constant pairs a position with a server action code. The ordinal is what is stored in
     * preferences and equals the position in the filter dialog's TYPES array, so the constant
     * order and the TYPES order must stay identical. The value is the code sent to the server and
     * decoded by getLogAction. Example: UPLOADED has ordinal 3 and value 14.
     */
    private enum LogAction
    {
        ALL(0),
        LOGGED_IN(1),
        LOGGED_OUT(2),
        UPLOADED(14),
        DOWNLOADED(4),
        DELETED(10),
        RENAMED(11),
        MOVED(8),
        COPIED(9),
        CREATE_FOLDER(12),
        START_SYNCING(21),
        FINISHED_SYNCING(22),
        INVITED_SHARING(16),
        ACCEPTED_SHARING(17),
        REJECTED_SHARING(18),
        LEFT_SHARING(19),
        STOPPED_SHARING(20),
        CREATE_A_SHARING_LINK(7),
        DELETED_A_SHARING_LINK(25),
        BLOCKED_THE_CONNECTION(23),
        RESUMED_THE_CONNECTION(24),
        COMPRESS(27),
        BEING_INVITED_FOR_SHARING(28),
        EXTRACT(13),
        REMOTELY_ERASED(32),
        ATTEMPTED_TO_REMOTELY_ERASE(33),
        PREFERENCE_SETTINGS_APPLIED(34);

        private int value;
        private LogAction(int value)
        {
            this.value = value;
        }

        public int getValue()
        {
            return this.value;
        }
    }

    /**
     * The swipe indicator is stopped at once because loading progress is shown by the snackbar.
     * The pull then runs the same reload as the refresh menu item.
     */
    private SwipeRefreshLayout.OnRefreshListener mOnRefreshListListener = new SwipeRefreshLayout.OnRefreshListener()
    {
        @Override
        public void onRefresh()
        {
            mRefreshListLayout.setRefreshing(false);
            enterRefreshEvent.onClick(null);
        }
    };

    /**
     * Reloads from offset 0 with the current folder, stored action filter and search key. Without
     * a network it only shows a toast, and the list is left unchanged.
     */
    private View.OnClickListener enterRefreshEvent = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if (QCL_NetworkCheck.networkIsAvailable(getActivity()) == false)
            {
                Toast.makeText(mActivity, R.string.noNetwork, Toast.LENGTH_LONG).show();
            }
            else
            {
                // Converts the stored ordinal into the server code string. Example: a stored 3
                // gives UPLOADED, which is sent as "14".
                LogAction theAction = LogAction.values()[getStoredLogAction()];
                QueryFileUpdateList(mSelectFolder, String.valueOf(theAction.getValue()), mSearchKey, mServer);
            }
        }
    };

    /**
     * The position is matched against each entry's index rather than used as a list index. Entries
     * outside the chosen folder stay in mLogList with index -1 but have no adapter row, so list
     * order and adapter order can differ.
     */
    private AdapterView.OnItemClickListener singleEvent = new AdapterView.OnItemClickListener()
    {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            if (mLogList != null && mLogList.size() > 0)
            {
                XmlQsyncLog.Log logItem = null;
                for (XmlQsyncLog.Log log : mLogList)
                {
                    if (log.index == position)
                    {
                        logItem = log;
                        break;
                    }
                }
                if (logItem == null)
                {
                    return;
                }
                // Only download, rename, upload, move and copy entries open anything. Clicks on
                // other actions do nothing.
                if (getLogActionCanOpenFile(logItem.action) == false)
                {
                    return;
                }
                // formatRemotePath is used here instead of formatPath because OpeningDialog needs
                // the server-side path form, with ".Qsync" kept under "/home", rather than the
                // display form.
                String fileName = formatRemotePath(logItem.path);
                OpeningDialog openingdialog = new OpeningDialog(mActivity, mActivity, mServer, fileName);
                openingdialog.show();
            }
        }
    };

    /**
     * Chooses a row icon: the folder icon when the entry's folder flag is 1, an icon by
     * lower-cased file extension when a path exists, and otherwise the icon for an empty
     * extension.
     */
    private QBU_FolderViewListener.OnImageLoadingListener mOnFileUpdateCenterImageLoadingListener = new QBU_FolderViewListener.OnImageLoadingListener()
    {
        @Override
        public void onImageLoadingRequest(int itemPos, ImageView imageView, Object itemObj)
        {
            XmlQsyncLog.Log itemLog = null;
            if (itemObj != null)
            {
                itemLog = (XmlQsyncLog.Log) itemObj;
            }

            if (itemLog.folder == 1)
            {
                imageView.setImageResource(MultiIconUtil.ICON_FOLDER);
            }
            else if (itemLog.path != null)
            {
                imageView.setImageResource(MultiIconUtil.getIconResIdByExtension(FilenameUtils.getExtension(itemLog.path).toLowerCase(), null));
            }
            else
            {
                imageView.setImageResource(MultiIconUtil.getIconResIdByExtension("", null));
            }

        }
    };

    /**
     * Builds the detail dialog from one log entry. It shows the time, the comp field, the display
     * path, the action label from getLogAction and the user. The path view is set selected so that
     * a long path can scroll in its single line.
     */
    private QBU_FolderViewListener.OnItemInfoClickListener mOnFileUpdateCenterItemInfoClickListener = new QBU_FolderViewListener.OnItemInfoClickListener()
    {
        @Override
        public void OnItemInfoClick(int itemPos, View view, Object itemObj)
        {
            XmlQsyncLog.Log itemLog = null;
            if (itemObj != null)
            {
                itemLog = (XmlQsyncLog.Log) itemObj;
            }
            View detailView = View.inflate(mActivity, R.layout.hd_file_update_item_info, null);
            TextView updated_time = (TextView) detailView.findViewById(R.id.info_time);
            updated_time.setText(itemLog.time);

            TextView remote_path = (TextView) detailView.findViewById(R.id.info_remote_path);
            remote_path.setText(itemLog.comp);

            TextView file_path = (TextView) detailView.findViewById(R.id.info_file_path);
            file_path.setText(formatPath(itemLog.path));
            file_path.setSelected(true);

            TextView item_actions = (TextView) detailView.findViewById(R.id.info_actions);
            item_actions.setText(getLogAction(mActivity, itemLog.action));

            TextView update_from = (TextView) detailView.findViewById(R.id.update_from);
            update_from.setText(itemLog.user);

            QBU_DialogManagerV2.showMessageDialog(mActivity,
                    mActivity.getString(R.string.info_item), "",
                    detailView, true,
                    R.string.str_close, null);
        }
    };

    /**
     * Registered as the long-click callback so that a long press is consumed with no action.
     */
    private QBU_FolderViewListener.OnItemLongClickListener mOnItemLongClickListener = new QBU_FolderViewListener.OnItemLongClickListener()
    {
        @Override
        public void onItemLongClick(int itemPos, Object itemObj)
        {}
    };

    /**
     * Multi-select taps are accepted but change nothing, because this list has no selection
     * actions.
     */
    private AdapterView.OnItemClickListener onUpdateItemCheckedStatusEvent = new AdapterView.OnItemClickListener()
    {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
        }
    };

    private View.OnClickListener moreEvent = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // load the next page only while below both the cap and the server total
            int currentItemCount = mFileListView.getAdapter().getItemCount();
            if (currentItemCount >= MAX_ITEMS || currentItemCount >= mTotalItems)
            {
                return;
            }
            if (QCL_NetworkCheck.networkIsAvailable(getActivity()) == false)
            {
                Toast.makeText(mActivity, R.string.noNetwork, Toast.LENGTH_LONG).show();
            }
            else
            {
                // mCurrentPos is the offset the last completed query computed, so this request
                // continues right after the previous page.
                LogAction theAction = LogAction.values()[getStoredLogAction()];
                QueryFileUpdateList(mSelectFolder, String.valueOf(theAction.getValue()), mSearchKey, mServer, mCurrentPos);
            }
        }
    };

    /**
     * The server comes from the hosting activity only when it implements IServer. Every query and
     * the spinner setup read mServer.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mActivity = getActivity();
        if (mActivity instanceof IServer)
        {
            IServer iServer = (IServer) mActivity;
            mServer = iServer.getServer();
        }
    }

    @Override
    public String getActionBarTitleString() {
        return getString(R.string.file_update_center);
    }


    /**
     * Base-class setup hook. Only the swipe-refresh wiring is done here; the rest of the view
     * setup happens in the private init() on the first onStart.
     */
    @Override
    protected boolean init(ViewGroup rootView)
    {
        mRootView = rootView;
        mRefreshListLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.refresh_swipe_refresh_layout);
        mRefreshListLayout.setOnRefreshListener(mOnRefreshListListener);
        return true;
    }
    @Override
    public void onStart()
    {
        super.onStart();
        if (!mInit)
        {
            init();
        }
    }

    /**
     * Builds the list, the folder spinner and the footer. Registering the spinner listener is what
     * triggers the first query once the spinner reports its selection.
     */
    private void init()
    {
        mInit = true;
        mListView = (ListView)mRootView.findViewById(R.id.MediaCenterListView);
        mListView.setVisibility(View.GONE);
        mGridView = (GridView)mRootView.findViewById(R.id.MediaCenterGridView);

        initFolderView(mRootView);
        // The same log item layout is registered under second arguments 1 and 0, the two values
        // later passed to setDisPlayMode, so log rows render the same way in either mode.
        mFileListView.registerCustomViewType(1, 1, R.layout.qbu_custom_list_log_item, ViewHolderListLog.class);
        mFileListView.registerCustomViewType(1, 0, R.layout.qbu_custom_list_log_item, ViewHolderListLog.class);
        mFileListView.setOnImageLoadingListener(mOnFileUpdateCenterImageLoadingListener);
        mFileListView.setOnItemInfoClickListener(mOnFileUpdateCenterItemInfoClickListener);
        mFileListView.setOnItemLongClickListener(null);

        if(mFileListView != null) {
            setDetailInfoType(FileDetailsController.TYPE_NAS_FILE_LIST);
            setOnItemClickCallbackListener(singleEvent);
            setOnItemLongClickCallbackListener(mOnItemLongClickListener);
            setOnItemClickInMultipleModeCallbackListener(onUpdateItemCheckedStatusEvent);
            setOnDataEndReachedCallbackListener(moreEvent);
        }
        // Clears both the stored and the in-memory search key, so that a new instance does not
        // show or send a key left over from an earlier search.
        setStoredSearchKey("");
        mSearchKey = "";

        mSpinner = (Spinner)mRootView.findViewById(R.id.spinner);

        // Spinner entries are the "All" label followed by each local share root folder. In each
        // folder path, "/home/.Qsync" is replaced by the qsync label, and that display text
        // becomes mSelectFolder for prefix filtering.
        ArrayList<String> spinnerArray = new ArrayList<String>();
        spinnerArray.add(getString(R.string.str_all));
        ArrayList<FileItem> localShareRootFolderList = ListController.getLocalShareRootFolderList(mActivity, mServer.getUniqueID());
        for (int i = 0; i < localShareRootFolderList.size(); i++)
        {
            String rootFolderPath = localShareRootFolderList.get(i).getFolderPath();
            if(SyncUtils.isStringNotEmpty(rootFolderPath)) {
                rootFolderPath = rootFolderPath.replace("/home/.Qsync", getString(R.string.qsync));
            }
            spinnerArray.add(rootFolderPath);
        }
        ArrayAdapter<String> adapter =
                new ArrayAdapter<String>(mActivity, android.R.layout.simple_spinner_item, spinnerArray);

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        mSpinner.setAdapter(adapter);
        mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            // Each selection resets the folder filter and reloads from offset 0, which replaces
            // the current list rather than appending to it.
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                String selectedItem = (String) parent.getItemAtPosition(position);
                mSelectFolder = selectedItem;
                LogAction theAction = LogAction.values()[getStoredLogAction()];
                QueryFileUpdateList(selectedItem, String.valueOf(theAction.getValue()), mSearchKey, mServer);
            }

            public void onNothingSelected(AdapterView<?> parent)
            {

            }
        });
        adapter.notifyDataSetChanged();

        mBottomLayoutInfo = new BottomLayoutInfo(mRootView);
    }

    /**
     * interrupt() raises the thread's break flag, so a query still in flight returns without
     * calling back. mIsDestory covers runnables that were already posted to the UI thread.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        mIsDestory = true;
        if(null != mQueryFileUpdateThread)
        {
            mQueryFileUpdateThread.interrupt();
            mQueryFileUpdateThread = null;
        }

        if (mLogList != null)
        {
            mLogList.clear();
            mLogList = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The search view is prepared after inflation because prepareSearchViewMenuItem looks up the
     * action_search item in this menu.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        inflater.inflate(R.menu.activity_file_update_center_actions, menu);
        prepareSearchViewMenuItem(menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        super.onPrepareOptionsMenu(menu);
    }

    /**
     * Maps a server action code to its label. Codes 3 and 5 have labels but no LogAction constant,
     * so they can appear in the info dialog but cannot be chosen as a filter. Unknown codes, such
     * as 6 or 15, return an empty string.
     */
    public static String getLogAction(Context mActivity, int code)
    {
        String result = "";
        switch (code)
        {
            case 0:
                result = mActivity.getString(R.string.str_all);
                break;
            case 1:
                result = mActivity.getString(R.string.login);
                break;
            case 2:
                result = mActivity.getString(R.string.logged_out);
                break;
            case 3:
                result = mActivity.getString(R.string.login_failed);
                break;
            case 4:
                result = mActivity.getString(R.string.download);
                break;
            case 5:
                result = mActivity.getString(R.string.downloading_fail);
                break;
            case 7:
                result = mActivity.getString(R.string.create_a_sharing_link);
                break;
            case 8:
                result = mActivity.getString(R.string.move);
                break;
            case 9:
                result = mActivity.getString(R.string.copy);
                break;
            case 10:
                result = mActivity.getString(R.string.delete);
                break;
            case 11:
                result = mActivity.getString(R.string.rename);
                break;
            case 12:
                result = mActivity.getString(R.string.create_new_folder);
                break;
            case 13:
                result = mActivity.getString(R.string.str_extract);
                break;
            case 14:
                result = mActivity.getString(R.string.upload);
                break;
            case 16:
                result = mActivity.getString(R.string.invited_sharing);
                break;
            case 17:
                result = mActivity.getString(R.string.accepted_sharing);
                break;
            case 18:
                result = mActivity.getString(R.string.rejected_sharing);
                break;
            case 19:
                result = mActivity.getString(R.string.left_sharing);
                break;
            case 20:
                result = mActivity.getString(R.string.stopped_sharing);
                break;
            case 21:
                result = mActivity.getString(R.string.started_syncing);
                break;
            case 22:
                result = mActivity.getString(R.string.finished_syncing);
                break;
            case 23:
                result = mActivity.getString(R.string.blocked_the_connection);
                break;
            case 24:
                result = mActivity.getString(R.string.resumed_the_connection);
                break;
            case 25:
                result = mActivity.getString(R.string.delete_a_sharing_link);
                break;
            case 27:
                result = mActivity.getString(R.string.str_compress);
                break;
            case 28:
                result = mActivity.getString(R.string.being_invited_for_sharing);
                break;
            case 32:
                result = mActivity.getString(R.string.remotely_erased);
                break;
            case 33:
                result = mActivity.getString(R.string.attempted_to_remotely_erase);
                break;
            case 34:
                result = mActivity.getString(R.string.prefrence_settings_applied);
                break;
            default:
                result = "";
                break;
        }
        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        switch (id)
        {
            // Without a network the dialog is not shown, because picking an entry would start a
            // query straight away.
            case R.id.action_filter:
                if (QCL_NetworkCheck.networkIsAvailable(getActivity()) == false)
                {
                    Toast.makeText(mActivity, R.string.noNetwork, Toast.LENGTH_LONG).show();
                    return super.onOptionsItemSelected(item);
                }
                // Labels are built in LogAction declaration order, so that a dialog position
                // equals the enum ordinal used below.
                final String[] TYPES = new String[] {
                        getLogAction(mActivity, LogAction.ALL.getValue()),
                        getLogAction(mActivity, LogAction.LOGGED_IN.getValue()),
                        getLogAction(mActivity, LogAction.LOGGED_OUT.getValue()),
                        getLogAction(mActivity, LogAction.UPLOADED.getValue()),
                        getLogAction(mActivity, LogAction.DOWNLOADED.getValue()),
                        getLogAction(mActivity, LogAction.DELETED.getValue()),
                        getLogAction(mActivity, LogAction.RENAMED.getValue()),
                        getLogAction(mActivity, LogAction.MOVED.getValue()),
                        getLogAction(mActivity, LogAction.COPIED.getValue()),
                        getLogAction(mActivity, LogAction.CREATE_FOLDER.getValue()),
                        getLogAction(mActivity, LogAction.START_SYNCING.getValue()),
                        getLogAction(mActivity, LogAction.FINISHED_SYNCING.getValue()),
                        getLogAction(mActivity, LogAction.INVITED_SHARING.getValue()),
                        getLogAction(mActivity, LogAction.ACCEPTED_SHARING.getValue()),
                        getLogAction(mActivity, LogAction.REJECTED_SHARING.getValue()),
                        getLogAction(mActivity, LogAction.LEFT_SHARING.getValue()),
                        getLogAction(mActivity, LogAction.STOPPED_SHARING.getValue()),
                        getLogAction(mActivity, LogAction.CREATE_A_SHARING_LINK.getValue()),
                        getLogAction(mActivity, LogAction.DELETED_A_SHARING_LINK.getValue()),
                        getLogAction(mActivity, LogAction.BLOCKED_THE_CONNECTION.getValue()),
                        getLogAction(mActivity, LogAction.RESUMED_THE_CONNECTION.getValue()),
                        getLogAction(mActivity, LogAction.COMPRESS.getValue()),
                        getLogAction(mActivity, LogAction.BEING_INVITED_FOR_SHARING.getValue()),
                        getLogAction(mActivity, LogAction.EXTRACT.getValue()),
                        getLogAction(mActivity, LogAction.REMOTELY_ERASED.getValue()),
                        getLogAction(mActivity, LogAction.ATTEMPTED_TO_REMOTELY_ERASE.getValue()),
                        getLogAction(mActivity, LogAction.PREFERENCE_SETTINGS_APPLIED.getValue())
                };
                // The stored ordinal preselects the current filter. Picking an entry stores the
                // new ordinal and reloads from offset 0; the other listener only dismisses the
                // dialog.
                QBU_DialogManagerV2.showSingleChoiceDialog(mActivity,
                        getString(R.string.actions), "",
                        TYPES, getStoredLogAction(),
                        null,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // which is the picked position in TYPES, and therefore the enum
                                // ordinal. Example: position 4 gives DOWNLOADED, which is stored
                                // as 4 and sent as "4".
                                LogAction theAction = LogAction.values()[which];
                                setStoredLogAction(theAction.ordinal());
                                QueryFileUpdateList(mSelectFolder, String.valueOf(theAction.getValue()), mSearchKey, mServer);
                            }
                        },
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                dialog.dismiss();
                            }
                        }, true, true);
                break;
            case R.id.action_refresh:
                enterRefreshEvent.onClick(null);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows the list container and hides the "no files" notice. Each lookup is null-checked
     * because either view may be absent from the layout.
     */
    private void initListView()
    {
        ViewGroup listLayout = (ViewGroup) mRootView.findViewById(R.id.MediaCenterListLayout);
        RelativeLayout noticeLayout = (RelativeLayout) mRootView.findViewById(R.id.NoSuchTypeFileNoticeLayout);

        if (listLayout != null)
        {
            listLayout.setVisibility(View.VISIBLE);
        }

        if (noticeLayout != null)
        {
            noticeLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Reverse of initListView. It also sets the notice text before showing the notice.
     */
    private void initNoFileNoticeView()
    {
        ViewGroup listLayout = (ViewGroup) mRootView.findViewById(R.id.MediaCenterListLayout);
        RelativeLayout noticeLayout = (RelativeLayout) mRootView.findViewById(R.id.NoSuchTypeFileNoticeLayout);
        TextView noticeTextView = (TextView)mRootView.findViewById(R.id.NoSuchTypeofFileTextView);
        noticeTextView.setText(R.string.no_files_or_folders);

        if (listLayout != null)
        {
            listLayout.setVisibility(View.GONE);
        }
        if (noticeLayout != null)
        {
            noticeLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns the stored filter as a LogAction ordinal, with a default of 0 (ALL). Callers index
     * LogAction.values() with it directly.
     */
    private int getStoredLogAction()
    {
        SharedPreferences prefs = mActivity.getSharedPreferences("stored_logaction", Context.MODE_PRIVATE);
        int selectedSortingBy = prefs.getInt("stored_logaction", 0);
        return selectedSortingBy;
    }

    /**
     * commit() writes synchronously, so the next getStoredLogAction call on this thread already
     * sees the new value.
     */
    private void setStoredLogAction(int logAction)
    {
        SharedPreferences prefs = mActivity.getSharedPreferences("stored_logaction", Context.MODE_PRIVATE);
        prefs.edit().putInt("stored_logaction", logAction).commit();

    }

    /**
     * Read when the search field gains focus, so that the last submitted key is shown again in the
     * field.
     */
    private String getStoredSearchKey()
    {
        SharedPreferences prefs = mActivity.getSharedPreferences("stored_searchkey", Context.MODE_PRIVATE);
        String selectedSearchKey = prefs.getString("stored_searchkey", "");
        return selectedSearchKey;
    }

    /**
     * Set on submit, and reset to the empty mSearchKey when back press leaves search mode.
     */
    private void setStoredSearchKey(String searchKey)
    {
        SharedPreferences prefs = mActivity.getSharedPreferences("stored_searchkey", Context.MODE_PRIVATE);
        prefs.edit().putString("stored_searchkey", searchKey).commit();
    }

    @Override
    public void onFileItemClick(AdapterView<?> adapterView, View view, int i, long l) {

    }

    @Override
    public boolean onFileItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
        return false;
    }

    @Override
    public void onFileInfoClick(boolean isActionBarCreated, int itemPos, FileItem fileItem, Drawable itemDummyIcon, QCL_Server itemServer, QCL_Session itemSession) {

    }

    @Override
    protected void deinit()
    {

    }

    @Override
    protected String getFragmentUniqueID() {
        // Fixed key that the base class uses to tell this fragment apart.
        return "FileUpdateCenterFragment";
    }

    @Override
    protected int getIdFragmentContentLayout() {
        return R.layout.hd_file_update;
    }

    @Override
    protected void onListNotifyDataSetChanged() {

    }

    @Override
    protected void onListNotifyChanged(boolean b) {

    }

    /**
     * Turns a server path into the display form that the spinner filter matches. Example:
     * "/share/homes/u1/.Qsync/docs/a.txt" becomes "/Qsync/docs/a.txt", and "/share/Public/x.txt"
     * becomes "/x.txt". The \w+ groups only match letters, digits and underscores, so a segment
     * such as "my-share" is not stripped. Any doubled slash left over is collapsed afterwards.
     */
    private String formatPath(String path)
    {
        if(path == null) {
            return "";
        }
        return SyncUtils.replaceDoubleSlashToSingle(path.replaceFirst("\\/share\\/homes\\/(\\w)+\\/.Qsync\\/","\\/Qsync\\/").replaceFirst("\\/share\\/(\\w)+\\/","\\/"));
    }

    /**
     * Same as formatPath, except that the home ".Qsync" part maps to "/home/.Qsync/". Example:
     * "/share/homes/u1/.Qsync/a.txt" becomes "/home/.Qsync/a.txt", the form OpeningDialog
     * receives.
     */
    private String formatRemotePath(String path)
    {
        if(path == null) {
            return "";
        }
        return SyncUtils.replaceDoubleSlashToSingle(path.replaceFirst("\\/share\\/homes\\/(\\w)+\\/.Qsync\\/","\\/home\\/.Qsync\\/").replaceFirst("\\/share\\/(\\w)+\\/","\\/"));
    }

    /**
     * Wires the search action. If the menu has no search item or action view, the method returns
     * and search stays unavailable.
     */
    private void prepareSearchViewMenuItem(Menu menu)
    {
        final MenuItem searchMenuItem = menu.findItem(R.id.action_search);
        if (searchMenuItem == null)
        {
            return;
        }
        final SearchView searchView = (SearchView) searchMenuItem.getActionView();
        if (searchView == null)
        {
            return;
        }

        searchView.setQueryHint(getResources().getString(R.string.search));
        searchView.setFocusable(true);
        searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener()
        {
            public void onFocusChange(View v, boolean hasFocus)
            {
                // Losing focus collapses the field and empties its text without leaving search
                // mode. Gaining focus restores the stored key so that it can be edited.
                if (!hasFocus)
                {
                    MenuItemCompat.collapseActionView(searchMenuItem);
                    searchView.setQuery("", false);
                } else
                {
                    String getKey = getStoredSearchKey();
                    searchView.setQuery(getKey, false);
                }
            }
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener()
        {

            @Override
            public boolean onQueryTextSubmit(String query)
            {
                // The field collapses before the network check, so it closes even when the query
                // cannot run.
                MenuItemCompat.collapseActionView(searchMenuItem);
                searchView.clearFocus();
                if (QCL_NetworkCheck.networkIsAvailable(getActivity()) == false)
                {
                    Toast.makeText(mActivity, R.string.noNetwork, Toast.LENGTH_LONG).show();
                }
                else
                {
                    // The query must pass the same check as a file name before it is used.
                    // Otherwise a warning is shown and no query starts.
                    if(!CommonFunctions.validateFileName(query)) {
                        QBU_MessageDialog.show(mActivity, R.string.warning, R.string.str_folder_name_is_empty);
                    } else {
                        // Search mode is entered before the query so that mSearchKey carries the
                        // new key into the query call, and the loading snackbar shows "searching".
                        enterSearchMode(query);
                        setStoredSearchKey(query);
                        LogAction theAction = LogAction.values()[getStoredLogAction()];
                        QueryFileUpdateList(mSelectFolder, String.valueOf(theAction.getValue()), mSearchKey, mServer);
                    }
                }
                return true;
            }

            @Override
            public boolean onQueryTextChange(String arg0)
            {
                // Returning false leaves typing to the default handling, so no query runs until
                // the query is submitted.
                return false;
            }
        });
    }
    /**
     * mSearchKey set here is sent by every later query, including paging, refresh and filter
     * changes, until exitSearchMode clears it.
     */
    private void enterSearchMode(String keyword)
    {
        mSearchKey = keyword;
        mInSearchMode = true;
        TextView searchKeyword = (TextView)mRootView.findViewById(R.id.SearchKeyword);
        searchKeyword.setVisibility(View.VISIBLE);
        String searchKeywordDisplay = getString(R.string.search) + " : " + mSearchKey;
        if(searchKeyword != null)
            searchKeyword.setText(searchKeywordDisplay);
    }

    private void exitSearchMode()
    {
        mSearchKey = "";
        mInSearchMode = false;
        TextView searchKeyword = (TextView)mRootView.findViewById(R.id.SearchKeyword);
        searchKeyword.setVisibility(View.GONE);
    }

    /**
     * Returns true when the press was handled here. Open drawers are closed first; otherwise an
     * active search is cleared and the list reloads without a key. Returning false leaves the
     * press to the caller.
     */
    @Override
    public boolean processBackPressed()
    {
        if (mActivity instanceof IDrawerSetInfo && ((IDrawerSetInfo) mActivity).isDrawersOpen())
        {
            ((IDrawerSetInfo) mActivity).closeDrawers();
            return true;
        }

        if (mInSearchMode)
        {
            exitSearchMode();
            setStoredSearchKey(mSearchKey);
            LogAction theAction = LogAction.values()[getStoredLogAction()];
            QueryFileUpdateList(mSelectFolder, String.valueOf(theAction.getValue()), mSearchKey, mServer);
            return true;
        }

        return false;
    }

    /**
     * Runs one page request for a single query. Its fields hide the outer mSearchKey and mServer,
     * so the thread uses the parameters it was given even if the fragment's values change later.
     */
    private class QueryFileUpdateThread extends Thread
    {
        String mQueryRoot = null;
        int mStartPos;
        String mFilterAction = "0";//all action
        String mSearchKey = "";
        SyncUtils.BreakFlag mCancel = new SyncUtils.BreakFlag();
        IThreadCallback mListener = null;
        QCL_Server mServer = null;

        /**
         * Must be called before start(). The ALL code "0" is sent as an empty filter, and a null
         * search key becomes "". It also sets the shared isListAttached: true for any non-zero
         * start, which makes the result be appended instead of replacing the list.
         */
        public void setParam( String queryRoot, String filterAction, String searchKey, IThreadCallback listener, QCL_Server server, int startPos )
        {
            mQueryRoot = queryRoot;
            mFilterAction = filterAction;
            if(mFilterAction.equals(String.valueOf(LogAction.ALL.getValue())))
            {
                mFilterAction = "";
            }
            mSearchKey = searchKey;
            if(mSearchKey == null)
            {
                mSearchKey = "";
            }
            mListener = listener;
            mServer = server;
            mStartPos = startPos;
            isListAttached = (startPos == 0) ? false : true;
        }

        @Override
        public void run()
        {
            super.run();
            // Shows the loading or searching snackbar before the blocking network calls.
            mThreadCallback.onThreadStart();
            QCL_Session session = SessionManager.getSingletonObject().acquireSession(mServer, new QBW_CommandResultController());
            QBW_CommandResultController commandResultController = new QBW_CommandResultController();
            session.setSid(getValidAuthSid());

            String user = mServer.getUsername();
            long startPos = 0;
            long limitItem = MAX_ITEM_PER_PAGE;
            // The first page asks for offsets 0 to 500. A later page passes its start and start +
            // 500, capped at MAX_ITEMS. Example: start 500 gives 1000, and start 99800 gives
            // 100000.
            if(isListAttached)
            {
                startPos = mStartPos;
                limitItem = (startPos + MAX_ITEM_PER_PAGE > MAX_ITEMS) ? MAX_ITEMS : (mStartPos + MAX_ITEM_PER_PAGE);
            }

            String result =  ListController.getXmlQsyncLog(session, mActivity, startPos, limitItem, user, "", mFilterAction, mSearchKey, "0", commandResultController);
            XmlQsyncLog XmlLogResult = ListController.parseXmlQsyncLog(result);
            // retry once with a fresh auth sid when the log query was not authorized
            if (XmlLogResult == null || XmlLogResult.authPassed == 0)
            {
                // Fetches a new sid, puts it on the session and repeats the same request once. If
                // that also fails, the empty-result path below handles it.
                String auth_sid = ListController.getAuthSid(session, mActivity, commandResultController);
                session.setSid(auth_sid);
                setValidAuthSid(auth_sid);
                result = ListController.getXmlQsyncLog(session, mActivity, startPos, limitItem, user, "", mFilterAction, mSearchKey, "0", commandResultController);
                XmlLogResult = ListController.parseXmlQsyncLog(result);
            }
            ArrayList<XmlQsyncLog.Log> logList = null;
            int size = 0;
            // If any part of the response is missing, logList stays null and size stays 0, which
            // the callback shows as the "no files" notice. A server count above MAX_ITEMS is
            // clamped.
            if (XmlLogResult != null && XmlLogResult.logroot != null && XmlLogResult.logroot.data != null)
            {
                logList = XmlLogResult.logroot.data.log;
                size = XmlLogResult.logroot.count;
                if(size > MAX_ITEMS) {
                    size = MAX_ITEMS;
                }
            }

            // A query superseded by a newer request, or cancelled by onDestroy, stops here. It
            // leaves mCurrentPos and mTotalItems untouched and sends no callbacks.
            if (mCancel.isBreakFlag())
            {
                return;
            }

            // The next offset advances by a full page even when fewer entries came back. Example:
            // start 500 gives mCurrentPos 1000. The footer compares this offset against the total.
            mCurrentPos = mStartPos + MAX_ITEM_PER_PAGE;
            mTotalItems = size;
            mListener.onThreadCompleted(logList, mCurrentPos, size);
            mListener.onThreadCompletedUI();
        }

        /**
         * The break flag is what run() checks, so it is raised in addition to the normal thread
         * interrupt.
         */
        @Override
        public void interrupt()
        {
            super.interrupt();
            mCancel.setBreakFlag(true);
        }

        @Override
        public synchronized void start()
        {
            super.start();
            mCancel.setBreakFlag(false);
        }
    }

    private String getValidAuthSid()
    {
        return "";
    }

    private void setValidAuthSid(String auth_sid)
    {
        return;
    }

    /**
     * Offset 0 means a fresh query that replaces the list; only moreEvent passes a non-zero start.
     */
    private void QueryFileUpdateList(String folderName, String theLogAction, String searchKey, QCL_Server server)
    {
        QueryFileUpdateList(folderName, theLogAction, searchKey, server, 0);
    }

    private void QueryFileUpdateList(String folderName, String theLogAction, String searchKey, QCL_Server server, int startPos)
    {
        // A running query is cancelled and a new thread is created for every request, so each
        // query runs with its own parameters.
        if (mQueryFileUpdateThread != null && mQueryFileUpdateThread.isAlive())
        {
            mQueryFileUpdateThread.interrupt();
        }
        mQueryFileUpdateThread = new QueryFileUpdateThread();
        mQueryFileUpdateThread.setName("QueryFileUpdateThread");

        // setParam also updates the fragment-wide isListAttached, which the UI callback reads when
        // this query's result arrives.
        mQueryFileUpdateThread.setParam(folderName, theLogAction, searchKey, mThreadCallback, server, startPos);
        // Only a thread that has not been started yet is started here.
        if (mQueryFileUpdateThread.getState() == Thread.State.NEW || mQueryFileUpdateThread.getState() == Thread.State.TERMINATED)
        {
            mQueryFileUpdateThread.start();
        }
    }
    /**
     * True for download (4), rename (11), upload (14), move (8) and copy (9), the actions whose
     * entry points at a file that OpeningDialog can open.
     */
    public static boolean getLogActionCanOpenFile(int item)
    {
        boolean result = false;
        if(item == 4 || item == 11 || item == 14 || item == 8 || item == 9)
        {
            result = true;
        }
        return result;
    }
    /**
     * Chooses between appending (a later page) and replacing (offset 0). It is written by
     * setParam, then read by the worker thread and by the UI runnable.
     */
    private boolean isListAttached = false;
    /**
     * Receives worker-thread events and switches to the UI thread with runOnUiThread before it
     * touches views or mLogList.
     */
    private IThreadCallback mThreadCallback = new IThreadCallback()
    {
        @Override
        public void onThreadStart()
        {
            mActivity.runOnUiThread(new Runnable()
            {
                public void run()
                {
                    int resId = R.string.loading;
                    if (mInSearchMode)
                    {
                        resId = R.string.searching;
                    }

                    // The snackbar has no timeout and stays until onThreadCompletedUI dismisses
                    // it.
                    mSnackbar = Snackbar.make(mRootView, resId, Snackbar.LENGTH_INDEFINITE);
                    mSnackbar.show();

                }
            });

        }

        @Override
        public void onThreadCompletedUI()
        {
            if (mSnackbar != null)
                mSnackbar.dismiss();
        }

        // listCurrentPos is the next page offset and listMaxSize is the capped total; both are
        // only passed to the footer.
        @Override
        public void onThreadCompleted(final Object object, final int listCurrentPos, final int listMaxSize)
        {
            mActivity.runOnUiThread(new Runnable()
            {

                @Override
                public void run()
                {
                    int itemCount = 0;
                    ArrayList<XmlQsyncLog.Log> list = null;
                    boolean hasData = true;
                    if(mIsDestory)
                    { return; }
                    list = (ArrayList<XmlQsyncLog.Log> )object;
                    // Appending: a null page is treated as empty and added to mLogList. If the
                    // adapter is still empty, the notice is shown instead of the list.
                    if(isListAttached){
                        if (list == null) {
                            list = new ArrayList<XmlQsyncLog.Log>();
                        }
                        mLogList.addAll(list);
                        itemCount = mFileListView.getAdapter().getItemCount();
                        if(itemCount == 0) {
                            initNoFileNoticeView();
                            hasData = false;
                        }
                    } else {
                        // Replacing: the page becomes mLogList and the old rows are removed. A
                        // null or empty page shows the "no files" notice and hides the footer.
                        mLogList = list;
                        mFileListView.dropItemList();
                        if (mLogList == null || mLogList.size() == 0)
                        {
                            initNoFileNoticeView();
                            hasData = false;
                        }
                    }
                    if(hasData)
                    {
                        initListView();
                        itemCount = mFileListView.getAdapter().getItemCount();
                        // Each kept entry gets the adapter position it is about to take, and only
                        // kept entries advance the count. Example: with 3 rows already shown, A is
                        // kept as 3, B is filtered out as -1, and C is kept as 4.
                        for (XmlQsyncLog.Log log : list)
                        {
                            if(mIsDestory)
                            { return; }

                            log.index = itemCount;
                            String strLocalpath = "";
                            if(SyncUtils.isStringNotEmpty(log.path)) {
                                strLocalpath = (formatPath(log.path));
                            }
                            // If the path is empty, or formats to nothing, the comp text is shown
                            // and the folder filter is not applied to that entry.
                            if(!SyncUtils.isStringNotEmpty(strLocalpath)) {
                                strLocalpath = log.comp;
                            } else {
                                // skip entries outside the selected share folder
                                if (!mSelectFolder.equals(getString(R.string.str_all))
                                        && !(strLocalpath.startsWith("/" + mSelectFolder))) {
                                    // Marks the entry as having no row, so that singleEvent's
                                    // index search never matches it.
                                    log.index = -1;
                                    continue;
                                }
                            }
                            ++itemCount;
                            mFileListView.addItem(1, strLocalpath, true, true, log, false);
                        }
                    }
                    mFileListView.notifyDataSetChanged(false);
                    // The display mode follows the base class's list or grid choice, matching the
                    // two view types registered in init().
                    mFileListView.setDisPlayMode(mListViewType ? 1 : 0);
                    if(hasData)
                    {
                        mBottomLayoutInfo.onShow(listCurrentPos, listMaxSize);
                    } else {
                        mBottomLayoutInfo.onHide();
                    }
                }

            });
        }

        @Override
        public void onCancelled()
        { }
    };
    /**
     * Footer that shows paging progress. While more entries remain on the server, tapping it runs
     * moreEvent.
     */
    private final class BottomLayoutInfo
    {
        private TextView mNumberofFiles = null;
        private LinearLayout mBottomDetailLayout = null;

        public BottomLayoutInfo(View rootView)
        {
            mNumberofFiles = (TextView) mRootView.findViewById(R.id.FileNumbers);
            mBottomDetailLayout = (LinearLayout) mRootView.findViewById(R.id.qbu_bottom_file_detail_layout);
        }

        public void onLoading()
        {
            mNumberofFiles.setText(getString(R.string.loading));
            mNumberofFiles.setOnClickListener(null);
            mNumberofFiles.setFocusable(false);
        }
        public void onCancel(int current, int max)
        {
            mNumberofFiles.setText(String.valueOf(current) + "/" + String.valueOf(max) + ", " + getString(R.string.menu_more));
            mNumberofFiles.setOnClickListener(moreEvent);
            mNumberofFiles.setFocusable(true);
        }

        /**
         * current is the next page offset rather than the number of rows shown. Example: after the
         * first page of 1234, it shows "500/1234" plus the more label and is clickable. After the
         * third page, 1500 ≥ 1234, so it shows "1234" items and is no longer clickable.
         */
        public void onShow(int current, int max)
        {
            mBottomDetailLayout.setVisibility(View.VISIBLE);
            if (max <= current)
            {
                mNumberofFiles.setText(max + " " + getString(R.string.items));
                mNumberofFiles.setOnClickListener(null);
                mNumberofFiles.setFocusable(false);
            }
            else
            {
                mNumberofFiles.setText(String.valueOf(current) + "/" + String.valueOf(max) + ", " + getString(R.string.more_items));
                mNumberofFiles.setOnClickListener(moreEvent);
                mNumberofFiles.setFocusable(true);
            }
            mNumberofFiles.setPadding(0,10,0,0);
        }

        /**
         * Hides the footer when there is nothing to show, so that no "more" action is offered for
         * an empty result.
         */
        public void onHide()
        {
            mBottomDetailLayout.setVisibility(View.GONE);
        }
    }
}
