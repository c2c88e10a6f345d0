package com.zendavel.qsyncpro.database;

import android.content.ContentValues;
import android.database.Cursor;

import com.zendavel.qsyncpro.database.base.AbsQsyncDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * Singleton access to OfflineFileInfoTable: the files kept on the device, both those set for
 * offline browsing and those of folder-sync pairs (folder_sync_type). A file row is keyed by its
 * NAS dir (from_path, ending with "/") and name; a folder row by its own dir and an empty name.
 * to_path is the local dir. A row marked as deleted (enable 0) stays in the table but no longer
 * counts as an offline file.
 */
public class OfflineFileInfoDatabaseManager extends AbsQsyncDatabase {

    public static final String TABLENAME = "OfflineFileInfoTable";
    public static final String COLUMNNAME_ID = "_id";
    public static final String COLUMNNAME_SERVER_UNIQUEID = "server_unique_id";
    public static final String COLUMNNAME_SERVER_NAME = "server_name";
    public static final String COLUMNNAME_FILE_NAME = "file_name";
    public static final String COLUMNNAME_EXTENSION = "extension";
    public static final String COLUMNNAME_FILE_TOTAL_SIZE = "file_size";
    public static final String COLUMNNAME_FROM_PATH = "from_path";
    public static final String COLUMNNAME_TO_PATH = "to_path";
    public static final String COLUMNNAME_DISPLAY_PATH = "display_path";
    public static final String COLUMNNAME_TASK_STATUS = "task_status";
    public static final String COLUMNNAME_TASK_TODO = "task_todo";
    public static final String COLUMNNAME_CONTENT_TYPE = "content_type";
    public static final String COLUMNNAME_INSERT_TIME = "insert_time";
    public static final String COLUMNNAME_MODIFY_TIME = "modify_time";
    public static final String COLUMNNAME_COMPLETE_TIME = "complete_time";
    public static final String COLUMNNAME_LOCAL_FILE_LAST_MODIFY_TIME = "local_file_last_modify_time";
    public static final String COLUMNNAME_NASUID = "nas_uid";
    public static final String COLUMNNAME_NAS_USER_ID = "NasUserUid";
    public static final String COLUMNNAME_DEVICE_WIPED = "device_wiped";
    public static final String COLUMNNAME_FOLDER_SYNC = "folder_sync_type";
    /**
     * 1 for a file the user set offline, 0 for a row kept only for its folder.
     */
    public static final String COLUMNNAME_SET_OFFLINE = "setOffline";
    /**
     * 1 normally, 0 once the local file was deleted (markAsDeleted).
     */
    public static final String COLUMNNAME_ENABLE = "enable";

    /**
     * server_unique_id, file_name and extension are NOT NULL, so every insert must supply them.
     */
    public static final String CREATE_TABLE_SQL = "CREATE TABLE if not exists " + TABLENAME + " (" +
            COLUMNNAME_ID                           + " INTEGER primary key autoincrement, " +
            COLUMNNAME_SERVER_UNIQUEID              + " text not null, " +
            COLUMNNAME_SERVER_NAME                  + " text, " +
            COLUMNNAME_FILE_NAME                    + " text not null, " +
            COLUMNNAME_EXTENSION                    + " text not null, " +
            COLUMNNAME_FILE_TOTAL_SIZE              + " text, " +
            COLUMNNAME_FROM_PATH                    + " text, " +
            COLUMNNAME_TO_PATH                      + " text, " +
            COLUMNNAME_DISPLAY_PATH                 + " text, " +
            COLUMNNAME_TASK_STATUS                  + " INTEGER default 0, " +
            COLUMNNAME_TASK_TODO                    + " text, " +
            COLUMNNAME_CONTENT_TYPE                 + " text, " +
            COLUMNNAME_INSERT_TIME                  + " DATETIME, " +
            COLUMNNAME_MODIFY_TIME                  + " DATETIME, " +
            COLUMNNAME_COMPLETE_TIME                + " DATETIME, " +
            COLUMNNAME_LOCAL_FILE_LAST_MODIFY_TIME  + " DATETIME, " +
            COLUMNNAME_NASUID                       + " text, " +
            COLUMNNAME_NAS_USER_ID                  + " text, " +
            COLUMNNAME_DEVICE_WIPED                 + " text, " +
            COLUMNNAME_FOLDER_SYNC                  + " INTEGER default 0, " +
            COLUMNNAME_SET_OFFLINE                  + " INTEGER default 1, " +
            COLUMNNAME_ENABLE                       + " INTEGER default 1);";

    /**
     * Which job a row belongs to; folder_sync_type holds the ordinal. The order is that of
     * TransferTaskParam.SyncType, whose ordinals callers pass for the same column.
     */
    public enum SyncType {
        NOT_SYNC,
        FOLDER_SYNC,
        OFFLINE_BROWSE
    }

    /**
     * Task statuses that are neither waiting (0), transferring (1 up, 4 down) nor done (2, and
     * 100-103 for rename, delete, move and create).
     */
    private static final int[] NOT_FAILED_STATUS = {0, 1, 2, 4, 100, 101, 102, 103};

    private static final OfflineFileInfoDatabaseManager ourInstance = new OfflineFileInfoDatabaseManager();

    public static OfflineFileInfoDatabaseManager getInstance() {
        return ourInstance;
    }

    private OfflineFileInfoDatabaseManager() {
        super(new OfflineFileInfoColumn());
    }

    private static final class OfflineFileInfoColumn extends AbsQsyncDatabase.QCL_QsyncBaseDatabaseColumn {
        @Override
        protected String getCOLUMNNAME_NASUID() {
            return COLUMNNAME_NASUID;
        }

        @Override
        protected String getCOLUMNNAME_NAS_USER_ID() {
            return COLUMNNAME_NAS_USER_ID;
        }

        @Override
        protected String getCOLUMNNAME_SERVER_UNIQUEID() {
            return COLUMNNAME_SERVER_UNIQUEID;
        }

        @Override
        protected String getCOLUMNNAME_DBID() {
            return COLUMNNAME_ID;
        }

        @Override
        protected String getTableName() {
            return TABLENAME;
        }

        @Override
        protected String getCOLUMNNAME_FROM_PATH() {
            return COLUMNNAME_FROM_PATH;
        }

        @Override
        protected String getCOLUMNNAME_FOLDER_SYNC_TYPE() {
            return COLUMNNAME_FOLDER_SYNC;
        }

        @Override
        protected String getCOLUMNNAME_FILE_NAME() {
            return COLUMNNAME_FILE_NAME;
        }
    }

    /**
     * Every row, in insertion order. Null on error; the caller closes the cursor.
     */
    public Cursor queryAll() {
        return query(null, null, null, null, COLUMNNAME_ID, null);
    }

    /**
     * The row remoteDir/name of this NAS user (a folder: its dir and ""). Null on error.
     */
    public Cursor query(String nasUid, String nasUserId, String remoteDir, String name) {
        StringBuilder selection = new StringBuilder();
        List<String> args = new ArrayList<String>();
        appendNasUser(selection, args, nasUid, nasUserId);
        appendItem(selection, args, false, remoteDir, name);
        return query(null, selection.toString(), toArray(args), null, COLUMNNAME_ID, null);
    }

    /**
     * The rows directly in the NAS dir fromPath. A null id matches any value, so without a server
     * the rows are found by path alone.
     */
    public Cursor queryByFolder(String serverUniqueId, String nasUid, String nasUserId, String fromPath) {
        StringBuilder selection = new StringBuilder();
        List<String> args = new ArrayList<String>();
        appendIfSet(selection, args, COLUMNNAME_SERVER_UNIQUEID, serverUniqueId);
        appendIfSet(selection, args, COLUMNNAME_NASUID, nasUid);
        appendIfSet(selection, args, COLUMNNAME_NAS_USER_ID, nasUserId);
        appendEquals(selection, args, COLUMNNAME_FROM_PATH, fromPath);
        return query(null, selection.toString(), toArray(args), null, COLUMNNAME_ID, null);
    }

    /**
     * The rows of the server and NAS user inside the NAS folder remotePath, its own row included.
     */
    public Cursor queryByStartWithFolder(String serverUniqueId, String nasUid, String nasUserId, String remotePath) {
        StringBuilder selection = new StringBuilder();
        List<String> args = new ArrayList<String>();
        appendEquals(selection, args, COLUMNNAME_SERVER_UNIQUEID, serverUniqueId);
        appendNasUser(selection, args, nasUid, nasUserId);
        appendItem(selection, args, true, remotePath, "");
        return query(null, selection.toString(), toArray(args), null, COLUMNNAME_ID, null);
    }

    /**
     * How many offline-browsing rows of the server lie inside the folder path: a NAS folder
     * (isRemotePath) or a local one.
     */
    public int queryOfflineBrowsingByStartWithFolderCount(String serverUniqueId, String path, boolean isRemotePath) {
        StringBuilder selection = new StringBuilder();
        List<String> args = new ArrayList<String>();
        appendEquals(selection, args, COLUMNNAME_SERVER_UNIQUEID, serverUniqueId);
        appendSyncType(selection, args, false);
        appendPrefix(selection, args, isRemotePath ? COLUMNNAME_FROM_PATH : COLUMNNAME_TO_PATH, formatDir(path));
        return count(selection.toString(), toArray(args));
    }

    /**
     * Whether remoteDir/name is an offline file (a row not marked as deleted). A null id matches
     * any value.
     */
    public boolean queryFileExist(String serverUniqueId, String nasUid, String nasUserId, String remoteDir, String name) {
        StringBuilder selection = new StringBuilder();
        List<String> args = new ArrayList<String>();
        appendIfSet(selection, args, COLUMNNAME_SERVER_UNIQUEID, serverUniqueId);
        appendIfSet(selection, args, COLUMNNAME_NASUID, nasUid);
        appendIfSet(selection, args, COLUMNNAME_NAS_USER_ID, nasUserId);
        appendItem(selection, args, false, remoteDir, name);
        appendEquals(selection, args, COLUMNNAME_ENABLE, "1");
        return count(selection.toString(), toArray(args)) > 0;
    }

    /**
     * Whether the table has a row remoteDir/name of that sync type (ordinal of SyncType), marked
     * as deleted or not.
     */
    public boolean queryFileExistIgnoreEnable(String serverUniqueId, String nasUid, String nasUserId, String remoteDir,
                                              String name, int syncType) {
        StringBuilder selection = new StringBuilder();
        List<String> args = new ArrayList<String>();
        appendEquals(selection, args, COLUMNNAME_SERVER_UNIQUEID, serverUniqueId);
        appendNasUser(selection, args, nasUid, nasUserId);
        appendItem(selection, args, false, remoteDir, name);
        appendEquals(selection, args, COLUMNNAME_FOLDER_SYNC, String.valueOf(syncType));
        return count(selection.toString(), toArray(args)) > 0;
    }

    /**
     * Marks the row remoteDir/name as deleted on the device, keeping it in the table.
     */
    public int markAsDeleted(String serverUniqueId, String nasUid, String nasUserId, String remoteDir, String name) {
        return setEnable(serverUniqueId, nasUid, nasUserId, remoteDir, name, 0);
    }

    /**
     * Undoes markAsDeleted, e.g. when the file came back.
     */
    public int unMarkAsDeleted(String serverUniqueId, String nasUid, String nasUserId, String remoteDir, String name) {
        return setEnable(serverUniqueId, nasUid, nasUserId, remoteDir, name, 1);
    }

    private int setEnable(String serverUniqueId, String nasUid, String nasUserId, String remoteDir, String name, int enable) {
        StringBuilder selection = new StringBuilder();
        List<String> args = new ArrayList<String>();
        appendEquals(selection, args, COLUMNNAME_SERVER_UNIQUEID, serverUniqueId);
        appendNasUser(selection, args, nasUid, nasUserId);
        appendItem(selection, args, false, remoteDir, name);
        ContentValues values = new ContentValues();
        values.put(COLUMNNAME_ENABLE, enable);
        return update(values, selection.toString(), toArray(args));
    }

    /**
     * How many rows of the server inside the NAS folder targetPath have a failed task of that
     * kind (task_todo, an ActionTodo name).
     */
    public int itemFailCount(String serverUniqueId, String targetPath, String taskTodo) {
        StringBuilder selection = new StringBuilder();
        List<String> args = new ArrayList<String>();
        appendEquals(selection, args, COLUMNNAME_SERVER_UNIQUEID, serverUniqueId);
        appendPrefix(selection, args, COLUMNNAME_FROM_PATH, formatDir(targetPath));
        appendEquals(selection, args, COLUMNNAME_TASK_TODO, taskTodo);
        appendIn(selection, args, COLUMNNAME_TASK_STATUS, NOT_FAILED_STATUS, true);
        return count(selection.toString(), toArray(args));
    }

    /**
     * The offline-browsing files of this NAS user (not marked as deleted).
     */
    public int getOfflineCount(String nasUid, String nasUserId) {
        StringBuilder selection = new StringBuilder();
        List<String> args = new ArrayList<String>();
        appendNasUser(selection, args, nasUid, nasUserId);
        return getOfflineCount(selection, args);
    }

    /**
     * The offline-browsing files of the server (not marked as deleted).
     */
    public int getOfflineCount(String serverUniqueId) {
        StringBuilder selection = new StringBuilder();
        List<String> args = new ArrayList<String>();
        appendEquals(selection, args, COLUMNNAME_SERVER_UNIQUEID, serverUniqueId);
        return getOfflineCount(selection, args);
    }

    private int getOfflineCount(StringBuilder selection, List<String> args) {
        appendSyncType(selection, args, false);
        appendEquals(selection, args, COLUMNNAME_ENABLE, "1");
        return count(selection.toString(), toArray(args));
    }

    /**
     * Every row of this NAS user.
     */
    public int getCount(String nasUid, String nasUserId) {
        StringBuilder selection = new StringBuilder();
        List<String> args = new ArrayList<String>();
        appendNasUser(selection, args, nasUid, nasUserId);
        return count(selection.toString(), toArray(args));
    }

    /**
     * Writes values into every row of this NAS user of folder sync (isFolderSync) or of offline
     * browsing.
     */
    public int update(ContentValues values, String nasUid, String nasUserId, boolean isFolderSync) {
        StringBuilder selection = new StringBuilder();
        List<String> args = new ArrayList<String>();
        appendNasUser(selection, args, nasUid, nasUserId);
        appendSyncType(selection, args, isFolderSync);
        return update(values, selection.toString(), toArray(args));
    }

    /**
     * The offline files of the server inside the NAS folder folderPath (all of the server for a
     * null path) whose name contains keyWord, any case.
     */
    public Cursor search(String serverUniqueId, String folderPath, String keyWord) {
        StringBuilder selection = new StringBuilder();
        List<String> args = new ArrayList<String>();
        appendEquals(selection, args, COLUMNNAME_SERVER_UNIQUEID, serverUniqueId);
        if (folderPath != null) {
            appendPrefix(selection, args, COLUMNNAME_FROM_PATH, formatDir(folderPath));
        }
        appendEquals(selection, args, COLUMNNAME_ENABLE, "1");
        String word = keyWord == null ? "" : keyWord.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
        selection.append(" and ").append(COLUMNNAME_FILE_NAME).append(" like ? escape '\\'");
        args.add("%" + word + "%");
        return query(null, selection.toString(), toArray(args), null, COLUMNNAME_FILE_NAME, null);
    }

    /**
     * Adds "column=?" unless value is null (a null id matches any row).
     */
    private static void appendIfSet(StringBuilder selection, List<String> args, String column, String value) {
        if (value != null) {
            appendEquals(selection, args, column, value);
        }
    }
}
