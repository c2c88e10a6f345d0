package com.zendavel.qsyncpro.database;

import android.content.ContentValues;
import android.database.Cursor;

import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.debugtools.DebugLog;
import com.zendavel.qsyncpro.database.base.AbsQsyncDatabase;
import com.zendavel.qsyncpro.datastruct.FileItem;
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

    /**
     * Writes a task's row: the row of the same file (server, from_path, file_name) and action_type
     * is updated when there is one, else a row is added. Returns the row id, or -1 on error.
     */
    public long insertOrUpdate(ContentValues values) {
        StringBuilder selection = new StringBuilder();
        List<String> args = new ArrayList<String>();
        appendEquals(selection, args, QsyncTransferDatabase.COLUMNNAME_SERVER_UNIQUEID, values.getAsString(QsyncTransferDatabase.COLUMNNAME_SERVER_UNIQUEID));
        appendEquals(selection, args, QsyncTransferDatabase.COLUMNNAME_FROM_PATH, values.getAsString(QsyncTransferDatabase.COLUMNNAME_FROM_PATH));
        appendEquals(selection, args, QsyncTransferDatabase.COLUMNNAME_FILE_NAME, values.getAsString(QsyncTransferDatabase.COLUMNNAME_FILE_NAME));
        appendEquals(selection, args, QsyncTransferDatabase.COLUMNNAME_ACTION_TYPE, values.getAsString(QsyncTransferDatabase.COLUMNNAME_ACTION_TYPE));
        synchronized (mDatabaseLock) {
            try {
                long id = -1;
                Cursor cursor = getWritableDatabase().query(QsyncTransferDatabase.TABLENAME, new String[]{QsyncTransferDatabase.COLUMNNAME_ID},
                        selection.toString(), toArray(args), null, null, QsyncTransferDatabase.COLUMNNAME_ID + " DESC", "1");
                try {
                    if (cursor.moveToFirst()) {
                        id = cursor.getLong(0);
                    }
                } finally {
                    cursor.close();
                }
                if (id >= 0) {
                    getWritableDatabase().update(QsyncTransferDatabase.TABLENAME, values, QsyncTransferDatabase.COLUMNNAME_ID + "=?",
                            new String[]{String.valueOf(id)});
                    return id;
                }
                return getWritableDatabase().insert(QsyncTransferDatabase.TABLENAME, null, values);
            } catch (Exception e) {
                DebugLog.log(TAG + "insertOrUpdate: " + e);
                return -1;
            }
        }
    }

    /**
     * Writes values into the row of that id. Returns the rows changed.
     */
    public int updateByDBId(long dbId, ContentValues values) {
        return update(values, QsyncTransferDatabase.COLUMNNAME_ID + "=?", new String[]{String.valueOf(dbId)});
    }

    /**
     * Removes the rows of these ids. Returns the rows removed.
     */
    public int deleteByDBIdList(List<Integer> dbIdList) {
        if (dbIdList == null || dbIdList.isEmpty()) {
            return 0;
        }
        int[] ids = new int[dbIdList.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = dbIdList.get(i);
        }
        StringBuilder selection = new StringBuilder();
        List<String> args = new ArrayList<String>();
        appendIn(selection, args, QsyncTransferDatabase.COLUMNNAME_ID, ids, false);
        return delete(selection.toString(), toArray(args));
    }

    /**
     * Removes the tasks of the type (TypeCode ordinal, TYPE_SYNC for both sync types) of every
     * server that are done (isDone) or not. Returns the rows removed.
     */
    public int deleteTransferStatus(int typeCode, boolean isDone) {
        StringBuilder selection = new StringBuilder();
        List<String> args = new ArrayList<String>();
        appendTask(selection, args, null, typeCode);
        appendIn(selection, args, QsyncTransferDatabase.COLUMNNAME_TASK_STATUS, DONE_STATUS, !isDone);
        return delete(selection.toString(), toArray(args));
    }

    /**
     * The tasks of the type whose task_status is one of taskStatus (isNot: none of them), oldest
     * first, at most limit rows (no limit when limit <= 0); a null server takes every server.
     * Null on error.
     */
    public Cursor queryTransferStatus(String serverUniqueId, int typeCode, int[] taskStatus, boolean isNot, int limit) {
        StringBuilder selection = new StringBuilder();
        List<String> args = new ArrayList<String>();
        appendTask(selection, args, serverUniqueId, typeCode);
        appendIn(selection, args, QsyncTransferDatabase.COLUMNNAME_TASK_STATUS, taskStatus, isNot);
        return query(null, selection.toString(), toArray(args), null, QsyncTransferDatabase.COLUMNNAME_ID,
                limit > 0 ? String.valueOf(limit) : null);
    }

    /**
     * How many rows queryTransferStatus(serverUniqueId, typeCode, taskStatus, isNot, 0) gives.
     */
    public long getTransferStatusCount(String serverUniqueId, int typeCode, int[] taskStatus, boolean isNot) {
        StringBuilder selection = new StringBuilder();
        List<String> args = new ArrayList<String>();
        appendTask(selection, args, serverUniqueId, typeCode);
        appendIn(selection, args, QsyncTransferDatabase.COLUMNNAME_TASK_STATUS, taskStatus, isNot);
        return count(selection.toString(), toArray(args));
    }

    /**
     * The row of a task: its item on the server, the TypeCode ordinal, the SyncType ordinal and
     * the action (ActionTodo name). from_path is the item's NAS folder, to_path its local folder,
     * download_dest its path.
     */
    public static ContentValues toContentValues(FileItem item, QCL_Server server, int typeCode, int syncType, String actionTodo) {
        ContentValues values = new ContentValues();
        String serverUniqueId = item.getServerUniqueId();
        if ((serverUniqueId == null || serverUniqueId.isEmpty()) && server != null) {
            serverUniqueId = server.getUniqueID();
        }
        values.put(QsyncTransferDatabase.COLUMNNAME_SERVER_UNIQUEID, serverUniqueId == null ? "" : serverUniqueId);
        String serverName = item.getServerName();
        if ((serverName == null || serverName.isEmpty()) && server != null) {
            serverName = server.getName();
        }
        values.put(QsyncTransferDatabase.COLUMNNAME_SERVER_NAME, serverName);
        values.put(QsyncTransferDatabase.COLUMNNAME_FILE_NAME, item.getName() == null ? "" : item.getName());
        values.put(QsyncTransferDatabase.COLUMNNAME_EXTENSION, item.getExtension() == null ? "" : item.getExtension());
        values.put(QsyncTransferDatabase.COLUMNNAME_FILE_TOTAL_SIZE, item.getSize());
        values.put(QsyncTransferDatabase.COLUMNNAME_FROM_PATH, item.getTargetPath());
        values.put(QsyncTransferDatabase.COLUMNNAME_TO_PATH, item.getDownloadDestPath());
        values.put(QsyncTransferDatabase.COLUMNNAME_DISPLAY_PATH, item.getDisplayPath());
        values.put(QsyncTransferDatabase.COLUMNNAME_NEW_REMOTEPATH, item.getNewRemotePath());
        values.put(QsyncTransferDatabase.COLUMNNAME_NEW_LOCALPATH, item.getNewLocalPath());
        values.put(QsyncTransferDatabase.COLUMNNAME_DOWNLOAD_DEST, item.getPath());
        values.put(QsyncTransferDatabase.COLUMNNAME_LOGID, item.getQsyncLogId());
        values.put(QsyncTransferDatabase.COLUMNNAME_TASK_STATUS, item.getTransferStatus());
        values.put(QsyncTransferDatabase.COLUMNNAME_TASK_TODO, actionTodo);
        values.put(QsyncTransferDatabase.COLUMNNAME_ACTION_TYPE, typeCode);
        values.put(QsyncTransferDatabase.COLUMNNAME_CONTENT_TYPE, item.getType());
        values.put(QsyncTransferDatabase.COLUMNNAME_INSERT_TIME, item.getInsertTime());
        values.put(QsyncTransferDatabase.COLUMNNAME_MODIFY_TIME, item.getTime());
        values.put(QsyncTransferDatabase.COLUMNNAME_COMPLETE_TIME, item.getCompleteTime());
        values.put(QsyncTransferDatabase.COLUMNNAME_LOCAL_FILE_LAST_MODIFY_TIME, item.getLocalLastModifyTime());
        if (server != null) {
            values.put(QsyncTransferDatabase.COLUMNNAME_NASUID, server.getNASUid());
            values.put(QsyncTransferDatabase.COLUMNNAME_NAS_USER_ID, server.getNasUserId());
        }
        values.put(QsyncTransferDatabase.COLUMNNAME_FOLDER_SYNC, syncType);
        return values;
    }

    /**
     * The item of the cursor's current row (toContentValues read back): the row id as item id,
     * action_type as action type, folder_sync_type as did.
     */
    public static FileItem toFileItem(Cursor cursor) {
        FileItem item = new FileItem();
        item.setItemId(cursor.getInt(cursor.getColumnIndexOrThrow(QsyncTransferDatabase.COLUMNNAME_ID)));
        item.setServerUniqueId(getString(cursor, QsyncTransferDatabase.COLUMNNAME_SERVER_UNIQUEID));
        item.setServerName(getString(cursor, QsyncTransferDatabase.COLUMNNAME_SERVER_NAME));
        item.setName(getString(cursor, QsyncTransferDatabase.COLUMNNAME_FILE_NAME));
        item.setExtension(getString(cursor, QsyncTransferDatabase.COLUMNNAME_EXTENSION));
        item.setSize(getString(cursor, QsyncTransferDatabase.COLUMNNAME_FILE_TOTAL_SIZE));
        item.setTargetPathAndDisplayPath(getString(cursor, QsyncTransferDatabase.COLUMNNAME_FROM_PATH),
                getString(cursor, QsyncTransferDatabase.COLUMNNAME_DISPLAY_PATH));
        item.setDownloadDestPath(getString(cursor, QsyncTransferDatabase.COLUMNNAME_TO_PATH));
        item.setNewRemotePath(getString(cursor, QsyncTransferDatabase.COLUMNNAME_NEW_REMOTEPATH));
        item.setNewLocalPath(getString(cursor, QsyncTransferDatabase.COLUMNNAME_NEW_LOCALPATH));
        item.setPath(getString(cursor, QsyncTransferDatabase.COLUMNNAME_DOWNLOAD_DEST));
        item.setQsyncLogId(cursor.getLong(cursor.getColumnIndexOrThrow(QsyncTransferDatabase.COLUMNNAME_LOGID)));
        item.setTransferStatus(cursor.getInt(cursor.getColumnIndexOrThrow(QsyncTransferDatabase.COLUMNNAME_TASK_STATUS)));
        String actionTodo = getString(cursor, QsyncTransferDatabase.COLUMNNAME_TASK_TODO);
        if (!actionTodo.isEmpty()) {
            item.setActionTodo(actionTodo);
        }
        item.setActionType(cursor.getInt(cursor.getColumnIndexOrThrow(QsyncTransferDatabase.COLUMNNAME_ACTION_TYPE)));
        item.setType(getString(cursor, QsyncTransferDatabase.COLUMNNAME_CONTENT_TYPE));
        item.setInsertTime(getString(cursor, QsyncTransferDatabase.COLUMNNAME_INSERT_TIME));
        item.setTime(getString(cursor, QsyncTransferDatabase.COLUMNNAME_MODIFY_TIME));
        item.setCompleteTime(getString(cursor, QsyncTransferDatabase.COLUMNNAME_COMPLETE_TIME));
        item.setLocalLastModifyTime(getString(cursor, QsyncTransferDatabase.COLUMNNAME_LOCAL_FILE_LAST_MODIFY_TIME));
        item.setDid(String.valueOf(cursor.getInt(cursor.getColumnIndexOrThrow(QsyncTransferDatabase.COLUMNNAME_FOLDER_SYNC))));
        return item;
    }

    private static String getString(Cursor cursor, String column) {
        String value = cursor.getString(cursor.getColumnIndexOrThrow(column));
        return value == null ? "" : value;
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
