package com.zendavel.qsyncpro.database;

import android.content.ContentValues;
import android.database.Cursor;

import com.lanmetro.debugtools.DebugLog;
import com.zendavel.qsyncpro.database.base.AbsQsyncDatabase;
import com.zendavel.qsyncpro.transferstatus.TransferStatusDefineValue;

import java.util.ArrayList;
import java.util.List;

/**
 * Singleton access to the TransferStatus table (schema in QsyncTransferDatabase): one row per
 * transfer task. from_path is the NAS dir and file_name the name, action_type the task's TypeCode
 * ordinal, task_status its state (0 waiting, 1 uploading, 4 downloading, 2 done, 100-103 rename,
 * delete, move or create done, other values stopped, skipped or failed).
 */
public class QsyncTransferDatabaseManager extends AbsQsyncDatabase {

    private static final String TAG = "QsyncTransferDatabaseManager - ";
    /**
     * task_status of a finished task.
     */
    private static final int[] DONE_STATUS = {2, 100, 101, 102, 103};
    /**
     * task_status of a task being uploaded or downloaded.
     */
    private static final int[] TRANSFERRING_STATUS = {1, 4};
    private static final String TEAM_FOLDER_PREFIX = "qtf://";

    private static final QsyncTransferDatabaseManager ourInstance = new QsyncTransferDatabaseManager();

    public static QsyncTransferDatabaseManager getInstance() {
        return ourInstance;
    }

    private QsyncTransferDatabaseManager() {
        super(new QsyncTransferDatabase());
    }

    /**
     * Run when the transfer service starts: tasks that a stopped process left uploading or
     * downloading go back to waiting, so that they are taken up again.
     */
    public void initDatabase() {
        StringBuilder selection = new StringBuilder();
        List<String> args = new ArrayList<String>();
        appendIn(selection, args, QsyncTransferDatabase.COLUMNNAME_TASK_STATUS, TRANSFERRING_STATUS, false);
        ContentValues values = new ContentValues();
        values.put(QsyncTransferDatabase.COLUMNNAME_TASK_STATUS, 0);
        int count = update(values, selection.toString(), toArray(args));
        DebugLog.log(TAG + "initDatabase, interrupted tasks set to waiting: " + count);
    }

    /**
     * The task rows of the file remoteDir/name of this NAS user.
     */
    public int delete(String nasUid, String nasUserId, String remoteDir, String name) {
        StringBuilder selection = new StringBuilder();
        List<String> args = new ArrayList<String>();
        appendNasUser(selection, args, nasUid, nasUserId);
        appendItem(selection, args, false, remoteDir, name);
        return delete(selection.toString(), toArray(args));
    }

    /**
     * The distinct task_status values of the server's folder-sync tasks inside the pair folder
     * rootFolderPath; for the shared sync root (isSharedFolder) the team-folder tasks count too.
     */
    public List<Integer> getDistinctTaskStatus(String serverUniqueId, boolean isSharedFolder, String rootFolderPath) {
        StringBuilder selection = new StringBuilder();
        List<String> args = new ArrayList<String>();
        appendEquals(selection, args, QsyncTransferDatabase.COLUMNNAME_SERVER_UNIQUEID, serverUniqueId);
        appendSyncType(selection, args, true);
        selection.append(" and (").append(prefixClause(args, QsyncTransferDatabase.COLUMNNAME_FROM_PATH, formatDir(rootFolderPath)));
        if (isSharedFolder) {
            selection.append(" or ").append(prefixClause(args, QsyncTransferDatabase.COLUMNNAME_FROM_PATH, TEAM_FOLDER_PREFIX));
        }
        selection.append(")");
        return getDistinctTaskStatus(selection.toString(), args);
    }

    /**
     * The distinct task_status values of the server's tasks that download into the local
     * offline folder localDir.
     */
    public List<Integer> getDistinctTaskStatusOffline(String serverUniqueId, String localDir) {
        StringBuilder selection = new StringBuilder();
        List<String> args = new ArrayList<String>();
        appendEquals(selection, args, QsyncTransferDatabase.COLUMNNAME_SERVER_UNIQUEID, serverUniqueId);
        appendPrefix(selection, args, QsyncTransferDatabase.COLUMNNAME_TO_PATH, formatDir(localDir));
        return getDistinctTaskStatus(selection.toString(), args);
    }

    private List<Integer> getDistinctTaskStatus(String selection, List<String> args) {
        List<Integer> statusList = new ArrayList<Integer>();
        Cursor cursor = query(new String[]{QsyncTransferDatabase.COLUMNNAME_TASK_STATUS}, selection, toArray(args),
                QsyncTransferDatabase.COLUMNNAME_TASK_STATUS, null, null);
        if (cursor == null) {
            return statusList;
        }
        try {
            while (cursor.moveToNext()) {
                statusList.add(cursor.getInt(0));
            }
        } finally {
            cursor.close();
        }
        return statusList;
    }

    /**
     * How many tasks of the type (TypeCode ordinal; TYPE_SYNC is sync upload and download) are
     * not done, those being transferred included; a null server counts every server.
     */
    public long getTransferStatusIncompleteCountWithTransferring(String serverUniqueId, int typeCode) {
        StringBuilder selection = new StringBuilder();
        List<String> args = new ArrayList<String>();
        appendTask(selection, args, serverUniqueId, typeCode);
        appendIn(selection, args, QsyncTransferDatabase.COLUMNNAME_TASK_STATUS, DONE_STATUS, true);
        return count(selection.toString(), toArray(args));
    }

    /**
     * The tasks of the type that are done (isDone) or not, oldest first, at most limit rows (no
     * limit when limit <= 0); a null server takes every server. Null on error.
     */
    public Cursor queryTransferStatus(String serverUniqueId, int typeCode, boolean isDone, int limit) {
        StringBuilder selection = new StringBuilder();
        List<String> args = new ArrayList<String>();
        appendTask(selection, args, serverUniqueId, typeCode);
        appendIn(selection, args, QsyncTransferDatabase.COLUMNNAME_TASK_STATUS, DONE_STATUS, !isDone);
        return query(null, selection.toString(), toArray(args), null, QsyncTransferDatabase.COLUMNNAME_ID,
                limit > 0 ? String.valueOf(limit) : null);
    }

    /**
     * The tasks of the type at one task_status (e.g. 115, over the transfer size limit), oldest
     * first; a null server takes every server. Null on error.
     */
    public Cursor queryTransferStatus(String serverUniqueId, int typeCode, int taskStatus) {
        StringBuilder selection = new StringBuilder();
        List<String> args = new ArrayList<String>();
        appendTask(selection, args, serverUniqueId, typeCode);
        appendEquals(selection, args, QsyncTransferDatabase.COLUMNNAME_TASK_STATUS, String.valueOf(taskStatus));
        return query(null, selection.toString(), toArray(args), null, QsyncTransferDatabase.COLUMNNAME_ID, null);
    }

    private void appendTask(StringBuilder selection, List<String> args, String serverUniqueId, int typeCode) {
        if (serverUniqueId != null) {
            appendEquals(selection, args, QsyncTransferDatabase.COLUMNNAME_SERVER_UNIQUEID, serverUniqueId);
        }
        int[] actionTypes;
        if (typeCode == TransferStatusDefineValue.TypeCode.TYPE_SYNC.ordinal()) {
            actionTypes = new int[]{TransferStatusDefineValue.TypeCode.TYPE_SYNC_UPLOAD.ordinal(),
                    TransferStatusDefineValue.TypeCode.TYPE_SYNC_DOWNLOAD.ordinal()};
        } else {
            actionTypes = new int[]{typeCode};
        }
        appendIn(selection, args, QsyncTransferDatabase.COLUMNNAME_ACTION_TYPE, actionTypes, false);
    }
}
