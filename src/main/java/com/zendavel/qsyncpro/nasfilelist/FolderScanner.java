/*
 * Keeps one navigation position over local folders (root, current path, search state, selection)
 * and turns each change into a background listing. Navigation methods update that state under
 * mLock and then call scan. scan copies the state, raises the scan counter and queues the work on
 * a single daemon worker. The worker lists or searches the file system, sorts folders ahead of
 * files, and stores the result only if no later scan has started. Every listener call is posted
 * through the handler, and selection positions always index the stored entries, so the selection
 * is cleared whenever a result replaces them.
 */
package com.zendavel.qsyncpro.nasfilelist;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.lanmetro.base.ui.widget.folderview.QBU_FolderViewListener;
import com.lanmetro.debugtools.DebugLog;
import com.zendavel.qsyncpro.R;
import com.zendavel.qsyncpro.common.util.MultiIconUtil;
import com.zendavel.qsyncpro.common.naturalSort.NaturalOrderComparator;
import com.zendavel.qsyncpro.commonType.CommonComparator;
import com.zendavel.qsyncpro.commonType.PairFolderInfo;
import com.zendavel.qsyncpro.datastruct.FileItem;
import com.zendavel.qsyncpro.transferstatus.SyncUtils;

import org.talraren.filemanager.IconifiedText;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Lists the device's side of the paired folders for the folder-sync screen. Its root (with an
 * empty root folder) lists the pairs' local folders of the server; below it, the items of a local
 * folder, folders first, sorted by the list's sort type (0 name, 1 time, 2 size, 3 type) and
 * direction. A search lists the items below the current folder whose names hold the key. Each
 * listing goes to the listener (onFolderScanResult) with the scanner's entries, whose positions the
 * click handlers below use; the scanning runs on a worker thread and every callback comes through
 * the handler given.
 */
public class FolderScanner {

    /**
     * Prefix of the DebugLog lines written for each stored listing and for a failed sort.
     */
    private static final String TAG = "FolderScanner - ";

    /**
     * What the scanner reports to its screen. Positions are those of the last result.
     */
    public interface IFolderScannerListener {
        /** A new listing: its entries and a "n folders, m files" text. */
        void onFolderScanResult(ArrayList<IconifiedText> directoryEntries, String resultOfFolderAndFile);

        /**
         * Called after each stored result and breadcrumb update, in the same posted call.
         */
        void notifyDataSetChanged();

        /** The folder changed: its depth and its path as shown ("/Camera/2024", "" at the root). */
        void onRefreshBreadcrumbs(int stackSize, String path);

        /** A folder was opened. */
        void onClickFolder(String path);

        /** A file was tapped (one position). */
        void onClickFile(ArrayList<Integer> listSelectedPosition);

        /**
         * Only ever called here with false, when multi-select mode ends.
         */
        void onSelectAll(boolean isSelectedAll);

        /** The selection of multi-select mode changed. */
        void onSelectFile(ArrayList<Integer> listSelectedPosition);

        /**
         * Receives a copy of the selected positions, in ascending order, taken when the multi-move
         * view is clicked.
         */
        void onMultiMoveFile(ArrayList<Integer> listSelectedPosition);

        /**
         * Receives a copy of the selected positions, in ascending order, taken when the
         * multi-delete view is clicked.
         */
        void onMultiDeleteFile(ArrayList<Integer> listSelectedPosition);

        /** AbsListView.CHOICE_MODE_NONE or CHOICE_MODE_MULTIPLE. */
        void onSetListChoiceMode(int listChoiceMode);

        /**
         * False while multi-select mode is on; each stored result reports the opposite of that
         * mode.
         */
        void onShowFab(boolean isShow);
    }

    /**
     * Source of the summary string and the context handed to the pair manager.
     */
    private final Activity mActivity;
    private final String mServerUniqueId;
    private final Handler mHandler;
    /**
     * Cleared by release.
     */
    private IFolderScannerListener mListener;
    /**
     * A single thread, so queued scans run one after another; an older scan still runs, but its
     * result is thrown away by the scan id check.
     */
    private final ExecutorService mWorker = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "FolderScanner");
            thread.setDaemon(true);
            return thread;
        }
    });
    /**
     * Guards the paths, root, search state, selection, entries and scan id; the multi-select flag
     * and the sort fields are not read or written under it.
     */
    private final Object mLock = new Object();

    /** The local folder the listing starts from; "" for the pairs' folders. */
    private String mRootFolder = "";
    /** The listed local folder ("/.../" form); "" at the root. */
    private String mCurrentPath = "";
    /**
     * The current path when a search run began; repeated doSearch calls during one run keep it.
     */
    private String mSearchStartPath = "";
    private String mSearchKey = "";
    private boolean mInSearchMode = false;
    private boolean mMultiSelectMode = false;
    /**
     * Positions into mEntries, kept in ascending order by the TreeSet.
     */
    private final TreeSet<Integer> mSelected = new TreeSet<>();
    /**
     * The last stored listing; only a scan whose id is still current replaces it.
     */
    private ArrayList<IconifiedText> mEntries = new ArrayList<>();
    private int mSortType = 0;
    private int mSortDirection = 0;
    /**
     * Raised by each scan and by release; a worker stores its result only if its id still matches.
     * For example, if scan 3 finishes after scan 4 was requested, it sees 4 and drops its entries.
     */
    private int mScanId = 0;

    /**
     * Opens folders, and in multi-select mode selects, on a tap of a row.
     */
    public final AdapterView.OnItemClickListener singleEvent = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // In multi-select mode a tap only toggles the row and never opens a folder.
            if (mMultiSelectMode) {
                toggleSelection(position);
                return;
            }
            IconifiedText entry = getEntry(position);
            // Null for a position outside the stored entries, such as a tap on a row left over
            // from an older listing.
            if (entry == null) {
                return;
            }
            if (entry.isDirectory()) {
                String path = SyncUtils.formatDir(entry.getPath());
                // The scan is queued before the click is reported; the click is posted now and the
                // scan result later, so onClickFolder reaches the listener first.
                gotoPath(path, "", "", mServerUniqueId);
                notifyListener(new ListenerCall() {
                    @Override
                    public void call(IFolderScannerListener listener) {
                        listener.onClickFolder(path);
                    }
                });
            } else {
                final ArrayList<Integer> positions = new ArrayList<>();
                positions.add(position);
                notifyListener(new ListenerCall() {
                    @Override
                    public void call(IFolderScannerListener listener) {
                        listener.onClickFile(positions);
                    }
                });
            }
        }
    };

    /**
     * Starts multi-select mode; a long press on a row (with its item) selects that row.
     */
    public final QBU_FolderViewListener.OnItemLongClickListener mOnItemLongClickListener = new QBU_FolderViewListener.OnItemLongClickListener() {
        @Override
        public void onItemLongClick(int position, Object objectInfo) {
            // The first long press enters the mode: it clears the selection, switches the list to
            // multiple choice and hides the FAB.
            if (!mMultiSelectMode) {
                mMultiSelectMode = true;
                synchronized (mLock) {
                    mSelected.clear();
                }
                notifyListener(new ListenerCall() {
                    @Override
                    public void call(IFolderScannerListener listener) {
                        listener.onSetListChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
                        listener.onShowFab(false);
                    }
                });
            }
            // With no item, the long press only enters the mode and selects nothing.
            if (objectInfo != null) {
                toggleSelection(position);
            }
        }
    };

    /**
     * A row's check changed in multi-select mode.
     */
    public final AdapterView.OnItemClickListener onMultiSelectModeItemCheckedStatusEvent = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            toggleSelection(position);
        }
    };

    /**
     * Fills a row's image with the icon of its item's type.
     */
    public final QBU_FolderViewListener.OnImageLoadingListener mOnImageLoadingListener = new QBU_FolderViewListener.OnImageLoadingListener() {
        @Override
        public void onImageLoadingRequest(int position, ImageView imageView, Object objectInfo) {
            // Rows whose item is not a FileItem keep the image they already have.
            if (imageView == null || !(objectInfo instanceof FileItem)) {
                return;
            }
            FileItem item = (FileItem) objectInfo;
            imageView.setImageResource(item.isFolderType() ? MultiIconUtil.ICON_FOLDER : MultiIconUtil.getIconResIdByFileItem(item));
        }
    };

    public FolderScanner(View rootView, Activity activity, String serverUniqueId, Handler handler, IFolderScannerListener listener) {
        mActivity = activity;
        mServerUniqueId = serverUniqueId;
        // Without a handler, listener calls run on the main thread.
        mHandler = handler != null ? handler : new Handler(Looper.getMainLooper());
        mListener = listener;
        // Without a root view, the multi-delete and multi-move buttons are never wired.
        if (rootView != null) {
            View delete = rootView.findViewById(R.id.multiDel);
            if (delete != null) {
                delete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The selection is copied at click time, so later toggles do not change
                        // what the listener receives.
                        final ArrayList<Integer> selected = getSelection();
                        notifyListener(new ListenerCall() {
                            @Override
                            public void call(IFolderScannerListener listener) {
                                listener.onMultiDeleteFile(selected);
                            }
                        });
                    }
                });
            }
            View move = rootView.findViewById(R.id.multiMove);
            if (move != null) {
                move.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final ArrayList<Integer> selected = getSelection();
                        notifyListener(new ListenerCall() {
                            @Override
                            public void call(IFolderScannerListener listener) {
                                listener.onMultiMoveFile(selected);
                            }
                        });
                    }
                });
            }
        }
    }

    private interface ListenerCall {
        void call(IFolderScannerListener listener);
    }

    private void notifyListener(final ListenerCall call) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // mListener is read when the posted call runs, not when it is posted, so calls
                // still queued at release are dropped.
                IFolderScannerListener listener = mListener;
                if (listener != null) {
                    call.call(listener);
                }
            }
        });
    }

    // ------------------------------------------------------------------ where it is

    /**
     * The local folder the listing starts from; "" for the pairs' folders. Goes back to it.
     */
    public void setRootFolder(String rootFolder) {
        synchronized (mLock) {
            // A null or empty root becomes "", the pairs' folders. The current path moves back to
            // the root, but nothing is scanned.
            mRootFolder = SyncUtils.isStringNotEmpty(rootFolder) ? SyncUtils.formatDir(rootFolder) : "";
            mCurrentPath = mRootFolder;
        }
    }

    /**
     * The list's sorting: type 0 name, 1 time, 2 size, 3 type; direction 0 up, 1 down.
     */
    public void setSortList(int sortType, int sortDirection) {
        // Takes effect at the next scan, when the worker sorts.
        mSortType = sortType;
        mSortDirection = sortDirection;
    }

    /**
     * Lists the local folder path ("" the root).
     */
    public void gotoPath(String path, String displayPath, String remotePath, String serverUniqueId) {
        synchronized (mLock) {
            // An empty path returns to the root. The search ends and the selection is dropped
            // before the scan starts.
            mCurrentPath = SyncUtils.isStringNotEmpty(path) ? SyncUtils.formatDir(path) : mRootFolder;
            mInSearchMode = false;
            mSelected.clear();
        }
        scan();
    }

    /**
     * Lists the current folder again (or runs the search again).
     */
    public void refreshList() {
        // Uses the current search state, so during a search the search runs again.
        scan();
    }

    /**
     * The listed local folder; null at the root of the pairs' folders.
     */
    public String getRealPath() {
        synchronized (mLock) {
            // The current path can be "" only when the root is "".
            return mCurrentPath.isEmpty() ? null : mCurrentPath;
        }
    }

    /**
     * The listed local folder ("" at the root).
     */
    public String getCurrentPath() {
        synchronized (mLock) {
            return mCurrentPath;
        }
    }

    /**
     * The folder a search started in.
     */
    public String getSearchCurrentPath() {
        synchronized (mLock) {
            return mSearchStartPath;
        }
    }

    public boolean isAtRoot() {
        synchronized (mLock) {
            return mCurrentPath.equals(mRootFolder);
        }
    }

    /**
     * The name of the listed folder; null at the root.
     */
    public String getCurrentFolderDisplayName() {
        String path = getRealPath();
        return path == null ? null : SyncUtils.getParentFolderName(path);
    }

    /**
     * Back: leaves multi-select mode or the search, else goes up one folder (to the root from a
     * pair's folder). False when already at the root.
     */
    public boolean onBackKeyPressed() {
        // The order matters: multi-select mode is left first, then the search, and only then does
        // the folder change.
        if (mMultiSelectMode) {
            leaveMultiSelectMode();
            return true;
        }
        if (isInSearchMode()) {
            exitSearch();
            return true;
        }
        synchronized (mLock) {
            // False lets the caller handle the key itself.
            if (mCurrentPath.equals(mRootFolder)) {
                return false;
            }
            String parent = SyncUtils.getParentFolderDir(mCurrentPath);
            // With an empty root, leaving a pair's folder returns to the list of pairs instead of
            // its parent folder, and so does a parent shorter than two characters. With a root
            // set, a parent that does not start with the root returns to the root.
            boolean leaveToRoot = mRootFolder.isEmpty() ? isPairFolder(mCurrentPath) || parent.length() < 2 : !parent.startsWith(mRootFolder);
            mCurrentPath = leaveToRoot ? mRootFolder : parent;
        }
        scan();
        return true;
    }

    private boolean isPairFolder(String path) {
        for (PairFolderInfo info : getPairs()) {
            // Exact string match, so the path has to be in the formatDir form that mCurrentPath
            // keeps.
            if (SyncUtils.formatDir(info.localPath).equals(path)) {
                return true;
            }
        }
        return false;
    }

    private List<PairFolderInfo> getPairs() {
        // The pair list is asked for again on each call, for this scanner's server.
        return FolderSyncPairManager.getInstance(mActivity).getPairFolderInfoList(mServerUniqueId);
    }

    // ------------------------------------------------------------------ search

    /**
     * Lists the items below the current folder (all pairs' folders at the root) whose names hold
     * the key, in any case.
     */
    public void doSearch(String key) {
        synchronized (mLock) {
            // The start path is recorded only when a search run begins, so changing the key keeps
            // the original folder.
            if (!mInSearchMode) {
                mSearchStartPath = mCurrentPath;
            }
            mSearchKey = key == null ? "" : key;
            mInSearchMode = true;
        }
        scan();
    }

    /**
     * Leaves the search and lists the current folder.
     */
    public void exitSearch() {
        synchronized (mLock) {
            // mCurrentPath is left as it was, and a search never changes it, so the scan lists the
            // folder the search ran in.
            mInSearchMode = false;
            mSearchKey = "";
        }
        scan();
    }

    public boolean isInSearchMode() {
        synchronized (mLock) {
            return mInSearchMode;
        }
    }

    /**
     * Back to the folder the search started in.
     */
    public void restoreCurrentPathWhenExitSearch() {
        synchronized (mLock) {
            // Sets the path only; nothing is listed until the next scan.
            mCurrentPath = mSearchStartPath;
        }
    }

    // ------------------------------------------------------------------ selection

    public boolean isMultiSelectMode() {
        return mMultiSelectMode;
    }

    /**
     * Ends multi-select mode, dropping the selection.
     */
    public void leaveMultiSelectMode() {
        // The selection is cleared at once. The posted call then clears the checks, turns off
        // multiple choice and shows the FAB.
        mMultiSelectMode = false;
        synchronized (mLock) {
            mSelected.clear();
        }
        notifyListener(new ListenerCall() {
            @Override
            public void call(IFolderScannerListener listener) {
                listener.onSelectAll(false);
                listener.onSetListChoiceMode(AbsListView.CHOICE_MODE_NONE);
                listener.onShowFab(true);
            }
        });
    }

    private void toggleSelection(int position) {
        synchronized (mLock) {
            // Positions outside the stored entries are ignored.
            if (position < 0 || position >= mEntries.size()) {
                return;
            }
            // remove returns false when the position is absent, and then it is added. For example,
            // {1, 4} toggled at 4 gives {1}, and toggled at 2 gives {1, 2}.
            if (!mSelected.remove(position)) {
                mSelected.add(position);
            }
        }
        // The copy is taken after the lock is released and sent as a snapshot.
        final ArrayList<Integer> selected = getSelection();
        notifyListener(new ListenerCall() {
            @Override
            public void call(IFolderScannerListener listener) {
                listener.onSelectFile(selected);
            }
        });
    }

    private ArrayList<Integer> getSelection() {
        synchronized (mLock) {
            return new ArrayList<>(mSelected);
        }
    }

    private IconifiedText getEntry(int position) {
        synchronized (mLock) {
            return position >= 0 && position < mEntries.size() ? mEntries.get(position) : null;
        }
    }

    /**
     * Stops reporting; a scan still running is dropped.
     */
    public void release() {
        // The order matters: the listener is cleared first so queued posts find nothing, and the
        // id is raised so a running worker drops its result.
        mListener = null;
        synchronized (mLock) {
            mScanId++;
        }
        // After shutdown, scan returns before queueing anything.
        mWorker.shutdownNow();
    }

    // ------------------------------------------------------------------ scanning

    private void scan() {
        final int scanId;
        final String path;
        final boolean search;
        final String key;
        synchronized (mLock) {
            // The state is copied under the lock so the worker uses one consistent set of values
            // while navigation goes on.
            scanId = ++mScanId;
            path = mCurrentPath;
            search = mInSearchMode;
            key = mSearchKey;
        }
        if (mWorker.isShutdown()) {
            return;
        }
        mWorker.execute(new Runnable() {
            @Override
            public void run() {
                // File access runs here, on the worker thread, never on the caller's thread.
                final ArrayList<IconifiedText> entries = search ? searchEntries(path, key) : listEntries(path);
                sort(entries);
                int folders = 0;
                for (IconifiedText entry : entries) {
                    if (entry.isDirectory()) {
                        folders++;
                    }
                }
                // Folders and files are counted after sorting. For example, 10 entries with 3
                // folders give 3 and 7.
                final String summary = mActivity.getString(R.string.folder_scan_summary, folders, entries.size() - folders);
                final String breadcrumbs = displayPathOf(path);
                // "/Camera/2024" splits into "", "Camera" and "2024", which gives depth 2; the
                // root gives 0.
                final int depth = breadcrumbs.isEmpty() ? 0 : breadcrumbs.split("/").length - 1;
                synchronized (mLock) {
                    // A newer scan or a release started in the meantime, so this result is
                    // dropped.
                    if (scanId != mScanId) {
                        return;
                    }
                    mEntries = entries;
                    // The old positions would point into the replaced list.
                    mSelected.clear();
                }
                DebugLog.log(TAG + "listed " + (path.isEmpty() ? "pair folders" : path) + ": " + summary);
                notifyListener(new ListenerCall() {
                    @Override
                    public void call(IFolderScannerListener listener) {
                        // A copy is handed over so the listener cannot change the stored entries.
                        listener.onFolderScanResult(new ArrayList<>(entries), summary);
                        listener.onRefreshBreadcrumbs(depth, breadcrumbs);
                        listener.notifyDataSetChanged();
                        // The mode is read when the posted call runs, not when the scan finished.
                        listener.onShowFab(!mMultiSelectMode);
                    }
                });
            }
        });
    }

    /**
     * The path as shown: the pair's folder name and what is below it ("/Camera/2024").
     */
    private String displayPathOf(String path) {
        // The root itself shows no breadcrumbs.
        if (path.isEmpty() || path.equals(mRootFolder)) {
            return "";
        }
        // With an empty root, the longest pair folder that prefixes the path wins, so for nested
        // pairs the innermost one names the breadcrumbs.
        String base = mRootFolder;
        if (base.isEmpty()) {
            for (PairFolderInfo info : getPairs()) {
                String local = SyncUtils.formatDir(info.localPath);
                if (path.startsWith(local) && local.length() > base.length()) {
                    base = local;
                }
            }
            // A path under no pair shows in full, without its end separator.
            if (base.isEmpty()) {
                return SyncUtils.formatDirNoEndSeparator(path);
            }
            // The pair's folder name, followed by the part of the path below that folder.
            return SyncUtils.formatDirNoEndSeparator("/" + SyncUtils.getParentFolderName(base) + "/" + path.substring(base.length()));
        }
        // With a root set, the path is shown relative to that root.
        return SyncUtils.formatDirNoEndSeparator("/" + path.substring(base.length()));
    }

    private ArrayList<IconifiedText> listEntries(String path) {
        ArrayList<IconifiedText> entries = new ArrayList<>();
        // The root lists one folder entry per pair, named by its folder. Its time comes from
        // File.lastModified, which is 0 for a missing folder.
        if (path.isEmpty()) {
            for (PairFolderInfo info : getPairs()) {
                File folder = new File(info.localPath);
                entries.add(new IconifiedText(SyncUtils.getParentFolderName(info.localPath), "",
                        String.valueOf(folder.lastModified()), true, SyncUtils.formatDir(info.localPath)));
            }
            return entries;
        }
        // listFiles gives null for a non-folder or a read error, which leaves an empty listing.
        File[] children = new File(path).listFiles();
        if (children != null) {
            for (File child : children) {
                entries.add(toEntry(child));
            }
        }
        return entries;
    }

    private ArrayList<IconifiedText> searchEntries(String path, String key) {
        ArrayList<IconifiedText> entries = new ArrayList<>();
        // The key and the names are lowercased with the same default locale, so case is ignored.
        String lowerKey = key.toLowerCase(Locale.getDefault());
        List<File> roots = new ArrayList<>();
        // At the root of the pairs' folders, every pair folder is searched.
        if (path.isEmpty()) {
            for (PairFolderInfo info : getPairs()) {
                roots.add(new File(info.localPath));
            }
        } else {
            roots.add(new File(path));
        }
        for (File root : roots) {
            collect(root, lowerKey, entries);
        }
        return entries;
    }

    private void collect(File folder, String lowerKey, List<IconifiedText> entries) {
        // An unreadable folder contributes nothing and stops only that branch.
        File[] children = folder.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            // A matching folder is added, and its contents are searched as well.
            if (child.getName().toLowerCase(Locale.getDefault()).contains(lowerKey)) {
                entries.add(toEntry(child));
            }
            // Folders are searched all the way down, depth first, whether or not their own name
            // matches.
            if (child.isDirectory()) {
                collect(child, lowerKey, entries);
            }
        }
    }

    private static IconifiedText toEntry(File file) {
        boolean isFolder = file.isDirectory();
        // Folders get the formatDir form and an empty size; files keep their raw path and their
        // length.
        String path = isFolder ? SyncUtils.formatDir(file.getPath()) : file.getPath();
        return new IconifiedText(file.getName(), isFolder ? "" : String.valueOf(file.length()),
                String.valueOf(file.lastModified()), isFolder, path);
    }

    /**
     * Folders first, each part by the sort type and direction.
     */
    private void sort(ArrayList<IconifiedText> entries) {
        Comparator<IconifiedText> comparator;
        // Any sort type other than 1, 2 or 3 falls back to natural name order.
        switch (mSortType) {
            case 1:
                comparator = new CommonComparator.ILocalTimeComparator(mSortDirection);
                break;
            case 2:
                comparator = new CommonComparator.ILocalSizeComparator(mSortDirection);
                break;
            case 3:
                comparator = new CommonComparator.ILocalTypeComparator(mSortDirection);
                break;
            default:
                final NaturalOrderComparator names = new NaturalOrderComparator(mSortDirection);
                comparator = new Comparator<IconifiedText>() {
                    @Override
                    public int compare(IconifiedText first, IconifiedText second) {
                        return names.compare(first.getText(), second.getText());
                    }
                };
                break;
        }
        ArrayList<IconifiedText> folders = new ArrayList<>();
        ArrayList<IconifiedText> files = new ArrayList<>();
        for (IconifiedText entry : entries) {
            (entry.isDirectory() ? folders : files).add(entry);
        }
        // If a comparator throws, the failure is logged and each part keeps the order the sort
        // left it in.
        try {
            Collections.sort(folders, comparator);
            Collections.sort(files, comparator);
        } catch (RuntimeException e) {
            DebugLog.log(TAG + "sort: " + e);
        }
        // The list is rebuilt in place, so the worker's own list now holds folders first, then
        // files.
        entries.clear();
        entries.addAll(folders);
        entries.addAll(files);
    }
}
