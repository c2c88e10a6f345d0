/*
 * Lists the smart-delete records of the current server and lets the user fetch items back from the
 * NAS. Showing the page, returning from the filter page or choosing refresh calls queryItems(0).
 * That reads the total count and one page on a background thread, then appends the rows on the UI
 * thread and updates the count text and the menu. Reaching the end of the list asks for the next
 * page from the current row count. Tapping a row, or choosing fetch all, feeds the chosen records
 * into fetchFromNas. Every query reads the filter again from the per-server preferences.
 */
package com.zendavel.qsyncpro.nasfilelist;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zendavel.qsyncpro.Interface.IServer;
import com.zendavel.qsyncpro.R;
import com.zendavel.qsyncpro.common.util.MultiIconUtil;
import com.zendavel.qsyncpro.database.SmartDeleteDatabaseManager;
import com.zendavel.qsyncpro.datastruct.FileItem;
import com.zendavel.qsyncpro.transferstatus.SmartDeleteManager;
import com.zendavel.qsyncpro.transferstatus.SyncFileManager;
import com.zendavel.qsyncpro.transferstatus.SyncUtils;
import com.lanmetro.base.ui.activity.fragment.QBU_BaseFragment;
import com.lanmetro.base.ui.activity.toolbar.QBU_Toolbar;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogManagerV2;
import com.lanmetro.base.ui.widget.folderview.QBU_FolderView;
import com.lanmetro.base.ui.widget.folderview.QBU_FolderViewListener;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.util.QCL_FileSizeConvert;

import org.apache.commons.io.FilenameUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * The smart delete center: the files and folders removed from the device to save space while
 * they stay on the NAS, which sync leaves out from then on. A row (or all rows) can be fetched
 * from the NAS again: its record goes and its folder is scanned again, which downloads it. The
 * list follows the filter of SmartDeleteCenterFilterFragment (a local or NAS path, a sort order),
 * stored per server through the static accessors here.
 */
public final class SmartDeleteCenterFragment extends QBU_BaseFragment {
    private static final String TAG = "SmartDeleteCenterFragment - ";
    /**
     * Page size for each database read, so reaching the end of the list loads another 500 rows at
     * most.
     */
    private static final int ITEMS_PER_PAGE = 500;
    private static final String KEY_FILTER_LOCAL_PATH = "smart_delete_filter_local_path";
    private static final String KEY_FILTER_REMOTE_PATH = "smart_delete_filter_remote_path";
    private static final String KEY_FILTER_SORT_BY = "smart_delete_filter_sort_by";

    private ViewGroup mRootView = null;
    private QCL_Server mServer = null;
    private QBU_FolderView mListView = null;
    /**
     * Mirrors, in the same order, the rows added to mListView; its size is the offset of the next
     * page.
     */
    private final ArrayList<FileItem> mItemList = new ArrayList<>();
    /**
     * Total from the last count query under the current filter; it bounds paging and enables the
     * fetch-all menu entry.
     */
    private long mTotalCount = 0;
    /**
     * The most recent query thread, kept so a fresh query can interrupt it and a load-more request
     * can be dropped while it runs.
     */
    private Thread mQueryThread = null;

    /**
     * One preference file per server id, so each server keeps its own filter and sort.
     */
    private static android.content.SharedPreferences getServerPref(Context context, String serverUniqueId) {
        return context.getSharedPreferences("by_server_pref_" + serverUniqueId, Context.MODE_PRIVATE);
    }

    /** The local folder the list is narrowed to, "" for none. */
    public static String getStoredFilterLocalPath(Context context, String serverUniqueId) {
        return getServerPref(context, serverUniqueId).getString(KEY_FILTER_LOCAL_PATH, "");
    }

    public static void setStoredFilterLocalPath(Context context, String serverUniqueId, String localPath) {
        // commit() writes synchronously, so a query started right after this call already sees the
        // new value; the returned success flag is not checked.
        getServerPref(context, serverUniqueId).edit().putString(KEY_FILTER_LOCAL_PATH, localPath).commit();
    }

    /** The NAS folder the list is narrowed to, "" for none. */
    public static String getStoredFilterRemotePath(Context context, String serverUniqueId) {
        return getServerPref(context, serverUniqueId).getString(KEY_FILTER_REMOTE_PATH, "");
    }

    public static void setStoredFilterRemotePath(Context context, String serverUniqueId, String remotePath) {
        getServerPref(context, serverUniqueId).edit().putString(KEY_FILTER_REMOTE_PATH, remotePath).commit();
    }

    /**
     * The sort as "by,direction" (SmartDeleteDatabaseManager's codes: 0 NAS path, 1 modified
     * time, 4 local path; direction 1 descending), "" for the default.
     */
    public static String getStoredFilterSortBy(Context context, String serverUniqueId) {
        return getServerPref(context, serverUniqueId).getString(KEY_FILTER_SORT_BY, "");
    }

    public static void setStoredFilterSortBy(Context context, String serverUniqueId, String sortBy) {
        getServerPref(context, serverUniqueId).edit().putString(KEY_FILTER_SORT_BY, sortBy).commit();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If the host activity does not implement IServer, mServer stays null and queryItems and
        // fetchFromNas return without doing anything.
        if (getActivity() instanceof IServer) {
            mServer = ((IServer) getActivity()).getServer();
        }
    }

    @Override
    protected int getIdFragmentContentLayout() {
        return R.layout.fragment_smart_delete_center;
    }

    @Override
    protected boolean init(ViewGroup rootView) {
        mRootView = rootView;
        mListView = rootView.findViewById(R.id.smart_delete_center_list);
        // View type 1 is used for files and 0 for folders (see addItem in queryItems); both use
        // the same layout and holder.
        mListView.registerCustomViewType(1, 1, R.layout.smart_delete_center_item, SmartDeleteItemHolder.class);
        mListView.registerCustomViewType(0, 1, R.layout.smart_delete_center_item, SmartDeleteItemHolder.class);
        mListView.setDisPlayMode(1);
        mListView.setOnItemClickListener(new QBU_FolderViewListener.OnItemClickListener() {
            @Override
            public int onItemClick(int position, Object objectInfo) {
                if (objectInfo instanceof FileItem) {
                    showItemDialog((FileItem) objectInfo);
                }
                return 0;
            }
        });
        mListView.setOnDataEndReachedListener(new QBU_FolderViewListener.OnDataEndReachedListener() {
            @Override
            public void OnDataEndReached(int signalType) {
                // Loads more only while rows are missing; with a total of 1200 the offsets go 0,
                // 500, 1000 and then stop.
                if (mItemList.size() < mTotalCount) {
                    queryItems(mItemList.size());
                }
            }
        });
        return true;
    }

    @Override
    protected void deinit() {
        // Callbacks already posted to the UI thread test mListView or mRootView for null, so
        // results that arrive after teardown are dropped.
        mListView = null;
        mRootView = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every resume reloads from the start, since records may have changed while the page was
        // away.
        queryItems(0);
    }

    /** Back from the filter page, which lay above this one: the filter may have changed. */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            queryItems(0);
        }
    }

    /** The paths of the filter as SmartDeleteDatabaseManager takes them ("" for no filter). */
    private List<String> getFilterRemoteDirs() {
        // A one-element list, whose entry is "" when no filter is set.
        return Arrays.asList(getStoredFilterRemotePath(getContext(), mServer.getUniqueID()));
    }

    private List<String> getFilterLocalDirs() {
        return Arrays.asList(getStoredFilterLocalPath(getContext(), mServer.getUniqueID()));
    }

    private String getSortValue() {
        String sort = getStoredFilterSortBy(getContext(), mServer.getUniqueID());
        // With no stored sort, the default "0,0" uses code 0 in the non-descending direction.
        return (sort == null || sort.isEmpty()) ? "0,0" : sort;
    }

    /** Reads a page of records from offset on (0 starts the list again) off the UI thread. */
    private void queryItems(final int offset) {
        if (mServer == null || mListView == null) {
            return;
        }
        // A load-more request made while a query runs is dropped, since its offset would be stale.
        // A restart at offset 0 interrupts the running query instead.
        if (mQueryThread != null && mQueryThread.isAlive()) {
            if (offset > 0) {
                return;
            }
            mQueryThread.interrupt();
        }
        // The server id and filter are read on the calling thread, so the worker never touches the
        // Context or preferences.
        final String serverUniqueId = mServer.getUniqueID();
        final List<String> remoteDirs = getFilterRemoteDirs();
        final List<String> localDirs = getFilterLocalDirs();
        final String sortValue = getSortValue();
        mQueryThread = new Thread(new Runnable() {
            @Override
            public void run() {
                SmartDeleteDatabaseManager database = SmartDeleteDatabaseManager.getInstance();
                final long total = database.getCount(serverUniqueId, remoteDirs, localDirs, sortValue);
                final List<FileItem> page = database.queryItemList(serverUniqueId, remoteDirs, localDirs, offset, ITEMS_PER_PAGE, sortValue);
                // The interrupt flag is checked only after both reads, so an interrupted query
                // still finishes its database work but posts nothing.
                if (Thread.currentThread().isInterrupted() || getActivity() == null) {
                    return;
                }
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mListView == null || !isAdded()) {
                            return;
                        }
                        // Offset 0 replaces the whole list; any other offset appends the page
                        // after the rows already shown.
                        if (offset == 0) {
                            mItemList.clear();
                            mListView.dropItemList();
                        }
                        // The total is refreshed with every page, so a count that shrank between
                        // pages also stops further paging.
                        mTotalCount = total;
                        for (FileItem item : page) {
                            mItemList.add(item);
                            mListView.addItem(item.isFolderType() ? 0 : 1, item.getName(), false, false, item, false);
                        }
                        mListView.notifyDataSetChanged();
                        showCount();
                    }
                });
            }
        }, "SmartDeleteCenterFragment.Query");
        mQueryThread.start();
    }

    private void showCount() {
        if (mRootView == null) {
            return;
        }
        TextView countText = mRootView.findViewById(R.id.smart_delete_center_count);
        countText.setText(getString(R.string.smart_delete_center_item_count, mTotalCount));
        mRootView.findViewById(R.id.smart_delete_center_empty).setVisibility(mTotalCount == 0 ? View.VISIBLE : View.GONE);
        if (getActivity() != null) {
            // Makes doPrepareOptionsMenu run again, so fetch all is enabled or disabled to match
            // the new total.
            getActivity().invalidateOptionsMenu();
        }
    }

    private static String getRemotePath(FileItem item) {
        // The same NAS path string is shown in the row and in the dialog, and passed to
        // deleteSmartDelete, so what the user sees is what gets removed.
        return SyncUtils.formatPath(item.isFolderType(), item.getTargetPath(), item.getName());
    }

    private void showItemDialog(final FileItem item) {
        String size = "";
        try {
            // A numeric size becomes a human-readable size; a value that fails to parse, such as
            // "abc", is shown as it stands, and null becomes "".
            size = QCL_FileSizeConvert.bytesToHuman(getContext(), Long.parseLong(item.getSize()));
        } catch (Exception e) {
            size = item.getSize() != null ? item.getSize() : "";
        }
        String message = getString(R.string.smart_delete_center_item_info,
                getRemotePath(item),
                SyncUtils.formatPath(item.isFolderType(), item.getDownloadDestPath(), item.getName()),
                size, item.getTime() != null ? item.getTime() : "");
        QBU_DialogManagerV2.showMessageDialog(getActivity(), item.getName(), message, false, "", null,
                R.string.fetch_from_nas, android.R.string.cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A single-item list, so one row goes through the same path as fetch all.
                        ArrayList<FileItem> items = new ArrayList<>();
                        items.add(item);
                        fetchFromNas(items);
                    }
                }, null);
    }

    /**
     * The records of the items go, and the folders holding them are scanned again, which brings
     * the items back from the NAS.
     */
    private void fetchFromNas(List<FileItem> items) {
        // An empty list, or no server, does nothing; in that case the list is not reloaded either.
        if (items.isEmpty() || mServer == null) {
            return;
        }
        ArrayList<String> remotePaths = new ArrayList<>();
        LinkedHashSet<String> rescanDirs = new LinkedHashSet<>();
        for (FileItem item : items) {
            String remotePath = getRemotePath(item);
            remotePaths.add(remotePath);
            // A folder is rescanned itself, while a file has its parent folder rescanned. The set
            // collapses repeats while keeping order, so /a/x.jpg and /a/y.jpg yield a single
            // directory entry.
            rescanDirs.add(item.isFolderType() ? remotePath : SyncUtils.formatDir(FilenameUtils.getFullPath(remotePath)));
        }
        int deleted = SmartDeleteManager.getInstance().deleteSmartDelete(TAG + "fetchFromNas", mServer.getUniqueID(), remotePaths);
        // Only when at least one record was actually removed is a rescan started; otherwise
        // nothing would be downloaded again.
        if (deleted > 0) {
            ArrayList<String> dirs = new ArrayList<>(rescanDirs);
            SyncFileManager.getInstance(getContext()).ReScanFolderSync(false, new SyncFileManager.OnSetFolderSync() {
                @Override
                public void onStopFinish(String serverUniqueID, boolean isLogin, boolean isStartFolderSync) {
                    if (getActivity() == null) {
                        return;
                    }
                    // The finish callback may come from a background thread, so the toast is
                    // posted to the UI thread and shown only while the activity is still alive.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (getActivity() != null && !getActivity().isDestroyed()) {
                                Toast.makeText(getActivity(), R.string.completed, Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                }
            }, null, dirs, dirs);
        }
        // Reloads from the start whether or not anything was deleted, so removed records vanish
        // from the list.
        queryItems(0);
    }

    /** Fetches every record the filter shows, not only the pages read so far. */
    private void fetchAllFromNas() {
        QBU_DialogManagerV2.showMessageDialog(getActivity(), getString(R.string.fetch_from_nas),
                getString(R.string.smart_delete_center_fetch_all_confirm, mTotalCount), false, "", null,
                R.string.str_yes, R.string.str_no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The filter is read when the user confirms, not when the dialog opens.
                        final String serverUniqueId = mServer.getUniqueID();
                        final List<String> remoteDirs = getFilterRemoteDirs();
                        final List<String> localDirs = getFilterLocalDirs();
                        final String sortValue = getSortValue();
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                final List<FileItem> all = SmartDeleteDatabaseManager.getInstance()
                                        .queryItemList(serverUniqueId, remoteDirs, localDirs, -1, -1, sortValue);
                                if (getActivity() == null) {
                                    return;
                                }
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // fetchFromNas runs on the UI thread, because it reloads
                                        // the list and starts the rescan, and only while the
                                        // fragment is still attached.
                                        if (isAdded()) {
                                            fetchFromNas(all);
                                        }
                                    }
                                });
                            }
                        }, "SmartDeleteCenterFragment.FetchAll").start();
                    }
                }, null);
    }

    @Override
    public String getActionBarTitleString() {
        return getString(R.string.smart_delete_center_text);
    }

    @Override
    public String getActionBarSubtitleString() {
        return null;
    }

    @Override
    protected boolean hasFragmentOptionsMenu() {
        return true;
    }

    @Override
    protected void doCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.smart_delete_center_actions, menu);
    }

    @Override
    protected void doPrepareOptionsMenu(Menu menu) {
        MenuItem fetchAll = menu.findItem(R.id.action_fetch_all);
        if (fetchAll != null) {
            // Disabled when the filtered list is empty, so fetch all never opens a dialog for zero
            // items.
            fetchAll.setEnabled(mTotalCount > 0);
        }
        MenuItem filter = menu.findItem(R.id.action_filter);
        if (filter != null && mServer != null) {
            // The filter icon shows as on only when a local or NAS path is set; a sort order on
            // its own does not count.
            boolean filtered = !getStoredFilterLocalPath(getContext(), mServer.getUniqueID()).isEmpty()
                    || !getStoredFilterRemotePath(getContext(), mServer.getUniqueID()).isEmpty();
            filter.setIcon(filtered ? R.drawable.ic_actionbar_filter_on : R.drawable.ic_actionbar_filter_off);
        }
    }

    @Override
    protected boolean doOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.action_filter) {
            // The filter page is pushed over this one, and onHiddenChanged reloads the list when
            // this page shows again.
            if (getActivity() instanceof QBU_Toolbar) {
                ((QBU_Toolbar) getActivity()).addFragmentToMainContainer(new SmartDeleteCenterFilterFragment(), true);
            }
            return true;
        } else if (itemId == R.id.action_refresh) {
            queryItems(0);
            return true;
        } else if (itemId == R.id.action_fetch_all) {
            fetchAllFromNas();
            return true;
        }
        return false;
    }

    @Override
    protected void doConfigurationChanged(Configuration newConfig) {
    }

    @Override
    public boolean processBackPressed() {
        return false;
    }

    /** A row: name and icon, the NAS path and the local path. */
    public static class SmartDeleteItemHolder extends QBU_FolderView.FileHolder {
        private final ImageView mIcon;
        private final TextView mName;
        private final TextView mRemotePath;
        private final TextView mLocalPath;

        public SmartDeleteItemHolder(View itemView) {
            super(itemView);
            mIcon = itemView.findViewById(R.id.smart_delete_item_icon);
            mName = itemView.findViewById(R.id.smart_delete_item_name);
            mRemotePath = itemView.findViewById(R.id.smart_delete_item_remote_path);
            mLocalPath = itemView.findViewById(R.id.smart_delete_item_local_path);
        }

        @Override
        public void extraDataBind(Object data) {
            // Rows whose data is not a FileItem keep whatever the recycled view showed before.
            if (!(data instanceof FileItem)) {
                return;
            }
            FileItem item = (FileItem) data;
            mName.setText(item.getName());
            mRemotePath.setText(getRemotePath(item));
            // The local path is built from the download destination and the name, in the same way
            // as the dialog.
            mLocalPath.setText(SyncUtils.formatPath(item.isFolderType(), item.getDownloadDestPath(), item.getName()));
            // A file's icon comes from its lowercased extension, so "Photo.JPG" is looked up as
            // "jpg"; folders always get the folder icon.
            mIcon.setImageResource(item.isFolderType() ? MultiIconUtil.ICON_FOLDER
                    : MultiIconUtil.getIconResIdByExtension(FilenameUtils.getExtension(item.getName()).toLowerCase(), null));
        }
    }
}
