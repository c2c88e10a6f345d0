/*
 * Runs on its own thread and brings a server's offline copies in line with the NAS. For each
 * server, run gets a session and compares each offline record with the NAS item, taken from the
 * caller's listing when possible and otherwise fetched one by one. It then queues a download or
 * removes the record. Callbacks come in a fixed order: onThreadStart, then onThreadCompleted on
 * this thread, then onThreadCompletedUI posted to the main thread. interrupt sets mCancelled,
 * which is checked between servers and between records. A cancelled run reports only onCancelled
 * and skips the folder sync and the completion callbacks.
 */
package com.zendavel.qsyncpro.nasfilelist;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;

import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_ServerController;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.debugtools.DebugLog;
import com.zendavel.qsyncpro.Interface.IFragmentCallback;
import com.zendavel.qsyncpro.database.OfflineFileInfoDatabaseManager;
import com.zendavel.qsyncpro.datastruct.FileItem;
import com.zendavel.qsyncpro.transferstatus.SessionManager;
import com.zendavel.qsyncpro.transferstatus.SyncFileManager;
import com.zendavel.qsyncpro.transferstatus.SyncProcessHelper;
import com.zendavel.qsyncpro.transferstatus.SyncUtils;
import com.zendavel.qsyncpro.transferstatus.TransferStatusDefineValue;
import com.zendavel.qsyncpro.transferstatus.TransferTaskParam;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The quick sync of offline files: brings the files kept for offline browsing up to date with the
 * NAS. Each offline file (of the server, or of every server with offline files) is checked
 * against the NAS: one changed on the NAS or missing on the device is downloaded again, one gone
 * from the NAS loses its record and its copy. From a folder listing (isFolderListing) only the
 * files in curDir are checked (and below it with isFolderListingRecursive, unless folderOnly), and
 * with fileCompare the listing's own sizes and times stand for the NAS's when it is a NAS listing
 * (isFromSelect; the offline list's own rows are the records themselves). With a folder-sync
 * listener, the folder-sync pairs are brought up to date after, and the listener is told when
 * their changes are processed.
 */
public class OfflineRefreshManager extends Thread {

    private static final String TAG = "OfflineRefreshManager - ";
    /** NAS status of SyncProcessHelper.getNasFileInfo. */
    private static final int NAS_EXIST = 2;
    /**
     * Any status other than these two leaves the record untouched.
     */
    private static final int NAS_NOT_EXIST = 5;

    private final Class<?> mFromClass;
    private final Context mContext;
    private final boolean mIsFolderListing;
    private final boolean mIsFolderListingRecursive;
    private final String mCurDir;
    private final ArrayList<FileItem> mFileList;
    private final boolean mIsFromSelect;
    private final QCL_Server mServer;
    private final boolean mIsAutoUpdate;
    private final boolean mFolderOnly;
    private final boolean mFileCompare;
    private final IOnListItemListener mListItemListener;
    private final IThreadCallback mThreadCallback;
    private final IFragmentCallback mFragmentCallback;
    private final FolderSyncManager.IFolderSyncListener mFolderSyncListener;
    /**
     * volatile so that the worker thread's loops see the flag set by interrupt from another
     * thread.
     */
    private volatile boolean mCancelled = false;

    public OfflineRefreshManager(Class<?> fromClass, Context context, boolean isFolderListing, boolean isFolderListingRecursive,
                                 String curDir, ArrayList<FileItem> fileList, boolean isFromSelect, QCL_Server server,
                                 boolean isAutoUpdate, boolean folderOnly, boolean fileCompare, IOnListItemListener listItemListener,
                                 IThreadCallback threadCallback, IFragmentCallback fragmentCallback,
                                 FolderSyncManager.IFolderSyncListener folderSyncListener) {
        mFromClass = fromClass;
        mContext = context;
        mIsFolderListing = isFolderListing;
        mIsFolderListingRecursive = isFolderListingRecursive;
        mCurDir = curDir;
        // A copy, so later changes to the caller's list do not reach this thread; only the list is
        // copied, and the FileItem objects are still shared.
        mFileList = fileList == null ? null : new ArrayList<>(fileList);
        mIsFromSelect = isFromSelect;
        mServer = server;
        mIsAutoUpdate = isAutoUpdate;
        mFolderOnly = folderOnly;
        mFileCompare = fileCompare;
        mListItemListener = listItemListener;
        mThreadCallback = threadCallback;
        mFragmentCallback = fragmentCallback;
        mFolderSyncListener = folderSyncListener;
    }

    @Override
    public void interrupt() {
        // The flag is set first because the loops stop on the flag; the thread interrupt only
        // breaks blocking calls.
        mCancelled = true;
        super.interrupt();
    }

    @Override
    public void run() {
        DebugLog.log(TAG + "start from " + (mFromClass == null ? "auto update" : mFromClass.getSimpleName()) + ", dir:" + mCurDir
                + ", selected:" + mIsFromSelect + ", auto:" + mIsAutoUpdate);
        if (mThreadCallback != null) {
            mThreadCallback.onThreadStart();
        }
        // Sum of the downloads queued over all servers.
        int downloads = 0;
        for (QCL_Server server : getServers()) {
            if (mCancelled) {
                break;
            }
            downloads += refreshServer(server);
        }
        // After cancelling, neither the folder sync nor any completion callback runs.
        if (mCancelled) {
            if (mThreadCallback != null) {
                mThreadCallback.onCancelled();
            }
            return;
        }
        if (mFolderSyncListener != null) {
            // The folder-sync pairs are synced only after all offline files are handled, and both
            // calls report to the same listener.
            FolderSyncPairManager.getInstance(mContext).startFolderSync(mFolderSyncListener);
            FolderSyncManager.getInstance(mContext).processQsyncLog(mFolderSyncListener);
        }
        final int result = downloads;
        // The list is refreshed only when at least one download was queued; removals are already
        // reported one by one through onItemRemove.
        if (mListItemListener != null && result > 0) {
            mListItemListener.onListRefresh(false);
        }
        if (mThreadCallback != null) {
            // Called on this worker thread with the copied list, job id 0 and the download count;
            // the UI part follows through the main looper.
            mThreadCallback.onThreadCompleted(mFileList, 0, result);
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    mThreadCallback.onThreadCompletedUI();
                    if (mFragmentCallback != null) {
                        mFragmentCallback.onShowFab(true);
                    }
                }
            });
        }
        DebugLog.log(TAG + "done, downloads queued:" + result);
    }

    private List<QCL_Server> getServers() {
        List<QCL_Server> servers = new ArrayList<>();
        // An explicit server is always checked, even with no offline files; refreshServer then
        // returns 0 without opening a session.
        if (mServer != null) {
            servers.add(mServer);
            return servers;
        }
        // Without a server, only servers that have at least one offline record are visited.
        for (QCL_Server server : new QBW_ServerController(mContext).getServerList()) {
            if (OfflineFileInfoDatabaseManager.getInstance().getOfflineCount(server.getUniqueID()) > 0) {
                servers.add(server);
            }
        }
        return servers;
    }

    /**
     * Checks the server's offline files; returns the downloads queued.
     */
    private int refreshServer(QCL_Server server) {
        List<FileItem> records = getOfflineRecords(server);
        // With no records, no session is acquired.
        if (records.isEmpty()) {
            return 0;
        }
        QBW_CommandResultController commandResult = new QBW_CommandResultController();
        QCL_Session session = SessionManager.getSingletonObject().acquireSession(server, commandResult);
        // Without a session with a sid the server is skipped and counts 0 downloads.
        if (session == null || !SyncUtils.isStringNotEmpty(session.getSid())) {
            DebugLog.log(TAG + "no session for " + server.getName() + ": " + commandResult.getErrorCode());
            return 0;
        }
        Map<String, FileItem> listed = new HashMap<>();
        // Listing entries are keyed with the same formatPath form as the records, so a match needs
        // no NAS request; folders are left out.
        if (mFileCompare && mIsFromSelect && mFileList != null) {
            for (FileItem item : mFileList) {
                if (!item.isFolderType()) {
                    listed.put(SyncUtils.formatPath(item.getTargetPath(), item.getName()), item);
                }
            }
        }
        SyncProcessHelper helper = SyncProcessHelper.getInstance(mContext);
        int downloads = 0;
        for (FileItem record : records) {
            if (mCancelled) {
                break;
            }
            String remotePath = SyncUtils.formatPath(record.getTargetPath(), record.getName());
            FileItem nasItem = listed.get(remotePath);
            int status = NAS_EXIST;
            if (nasItem == null) {
                int[] nasStatus = new int[1];
                // Only records missing from the listing cost a request; the status comes back
                // through the one-element array.
                nasItem = helper.getNasFileInfo(record, session, nasStatus, new QBW_CommandResultController());
                status = nasStatus[0];
            }
            // The file is gone from the NAS, so its offline record and synced-view info are
            // removed, the listener is told and nothing is downloaded.
            if (status == NAS_NOT_EXIST) {
                helper.removeOfflineFileInfo(false, record.getTargetPath(), record.getName(), server, true);
                helper.removeSyncedViewInfo(record.getTargetPath(), record.getName(), server);
                if (mListItemListener != null) {
                    mListItemListener.onItemRemove(record);
                }
                continue;
            }
            // For example, a failed request gives a third status, and the record is kept for the
            // next run.
            if (status != NAS_EXIST) {
                continue;
            }
            String localPath = SyncUtils.formatPath(record.getDownloadDestPath(), record.getName());
            File localFile = new File(localPath);
            boolean missing = !localFile.exists();
            // A copy whose own time is the NAS's counts as current even when the record holds
            // another time.
            boolean changed = !sameValue(record.getSize(), nasItem.getSize()) || (!sameTime(record.getTime(), nasItem.getTime())
                    && !sameTime(String.valueOf(localFile.lastModified()), nasItem.getTime()));
            // A file that is both present and unchanged needs no download.
            if (!missing && !changed) {
                continue;
            }
            // The download uses the NAS size; only SUBMIT_OK counts toward the result and marks
            // the record.
            FolderSyncManager.SubmitTaskResult result = SyncFileManager.getInstance(mContext).requestDownloadFolderSyncFile(
                    server.getUniqueID(), false, remotePath, localPath, record.getDisplayPath(), nasItem.getSize(),
                    TransferStatusDefineValue.ActionTodo.DOWNLOAD, TransferTaskParam.SyncType.OFFLINE_BROWSE, 0, false, null);
            if (result == FolderSyncManager.SubmitTaskResult.SUBMIT_OK) {
                downloads++;
                // The record's transfer status is set before the listener redraws its thumbnail,
                // so the new status shows.
                record.setTransferStatus(4);
                if (mListItemListener != null) {
                    mListItemListener.onListSubThumbnailChanged(record);
                }
            }
        }
        return downloads;
    }

    /**
     * The server's offline-browsing file records to check: in curDir (and below it) for a folder
     * listing, else all.
     */
    private List<FileItem> getOfflineRecords(QCL_Server server) {
        List<FileItem> records = new ArrayList<>();
        OfflineFileInfoDatabaseManager manager = OfflineFileInfoDatabaseManager.getInstance();
        Cursor cursor;
        // Only a folder listing with a non-empty curDir is narrowed to that folder: the subtree
        // when recursive and not folderOnly, else only the folder itself; otherwise every record
        // of the server is read.
        if (mIsFolderListing && SyncUtils.isStringNotEmpty(mCurDir)) {
            String dir = SyncUtils.formatDir(mCurDir);
            cursor = (mIsFolderListingRecursive && !mFolderOnly)
                    ? manager.queryByStartWithFolder(server.getUniqueID(), server.getNASUid(), server.getNasUserId(), dir)
                    : manager.queryByFolder(server.getUniqueID(), server.getNASUid(), server.getNasUserId(), dir);
        } else {
            cursor = manager.search(server.getUniqueID(), null, "");
        }
        // A null cursor gives an empty list, so the server is skipped.
        if (cursor == null) {
            return records;
        }
        // The did column holds the sync type as its ordinal written as a string; only
        // OFFLINE_BROWSE rows with a non-empty name are kept.
        String offline = String.valueOf(TransferTaskParam.SyncType.OFFLINE_BROWSE.ordinal());
        try {
            while (cursor.moveToNext()) {
                FileItem record = SyncProcessHelper.parseOfflineFileInfo(cursor);
                if (record != null && offline.equals(record.getDid()) && !record.getName().isEmpty()) {
                    records.add(record);
                }
            }
        } finally {
            // Closed in finally so that a parse failure does not leak the cursor.
            cursor.close();
        }
        return records;
    }

    private static boolean sameValue(String a, String b) {
        // A null on either side is never equal, so a record without a size always counts as
        // changed.
        return a != null && a.equals(b);
    }

    private static boolean sameTime(String a, String b) {
        // Both times are cut to whole units by dividing by 1000 and may differ by 1: 10500 and
        // 11400 give 10 and 11, which match, while 10500 and 12000 give 10 and 12, which do not.
        long first = SyncUtils.transferLinuxFileTimeToTimestamp(a) / 1000;
        long second = SyncUtils.transferLinuxFileTimeToTimestamp(b) / 1000;
        return Math.abs(first - second) <= 1;
    }
}
