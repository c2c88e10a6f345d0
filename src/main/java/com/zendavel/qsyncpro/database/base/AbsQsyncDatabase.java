package com.zendavel.qsyncpro.database.base;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.lanmetro.debugtools.DebugLog;
import com.zendavel.qsyncpro.database.OfflineFileInfoDatabaseManager;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Base of the managers of the file tables (TransferStatus, SyncedViewInfoTable,
 * OfflineFileInfoTable). Each of these tables keys a file by its NAS dir (from_path, ending with
 * "/") and name (file_name); a folder is keyed by its own dir and an empty name. The work shared by
 * these tables lives here and reaches the columns through the table's QCL_QsyncBaseDatabaseColumn.
 */
public abstract class AbsQsyncDatabase extends QsyncProDatabase {

    private static final String TAG = "AbsQsyncDatabase - ";
    /**
     * The local dir of a row; every table of this kind has it under this name.
     */
    private static final String COLUMNNAME_TO_PATH = "to_path";
    /**
     * Task times once stored as local "yyyy/MM/dd HH:mm:ss" text, now as epoch milliseconds.
     */
    private static final String[] TASK_TIME_COLUMNS = {"insert_time", "complete_time"};
    private static final String OLD_DATE_TIME_FORMAT = "yyyy/MM/dd HH:mm:ss";

    protected final QCL_QsyncBaseDatabaseColumn mColumn;

    protected AbsQsyncDatabase(QCL_QsyncBaseDatabaseColumn column) {
        mColumn = column;
    }

    /**
     * Names the columns of one table for AbsQsyncDatabase.
     */
    public static abstract class QCL_QsyncBaseDatabaseColumn {
        protected abstract String getCOLUMNNAME_NASUID();

        protected abstract String getCOLUMNNAME_NAS_USER_ID();

        protected abstract String getCOLUMNNAME_SERVER_UNIQUEID();

        protected abstract String getCOLUMNNAME_DBID();

        protected abstract String getTableName();

        protected abstract String getCOLUMNNAME_FROM_PATH();

        protected abstract String getCOLUMNNAME_FOLDER_SYNC_TYPE();

        protected abstract String getCOLUMNNAME_FILE_NAME();
    }

    public int deleteByDBId(long dbId) {
        return delete(mColumn.getCOLUMNNAME_DBID() + "=?", new String[]{String.valueOf(dbId)});
    }

    public int deleteByServerUniqueId(String serverUniqueId) {
        return delete(mColumn.getCOLUMNNAME_SERVER_UNIQUEID() + "=?", new String[]{serverUniqueId});
    }

    /**
     * Every row of this NAS user.
     */
    public int delete(String nasUid, String nasUserId) {
        StringBuilder selection = new StringBuilder();
        List<String> args = new ArrayList<String>();
        appendNasUser(selection, args, nasUid, nasUserId);
        return delete(selection.toString(), toArray(args));
    }

    /**
     * The folder-sync rows of the server that lie in one of the given NAS folders (the folders of
     * pairs being removed), the folders' own rows included.
     */
    public int deleteFolderSync(String serverUniqueId, List<String> folderList) {
        int count = 0;
        if (folderList == null) {
            return count;
        }
        for (String folder : folderList) {
            StringBuilder selection = new StringBuilder();
            List<String> args = new ArrayList<String>();
            appendEquals(selection, args, mColumn.getCOLUMNNAME_SERVER_UNIQUEID(), serverUniqueId);
            appendEquals(selection, args, mColumn.getCOLUMNNAME_FOLDER_SYNC_TYPE(),
                    String.valueOf(OfflineFileInfoDatabaseManager.SyncType.FOLDER_SYNC.ordinal()));
            appendPrefix(selection, args, mColumn.getCOLUMNNAME_FROM_PATH(), formatDir(folder));
            count += delete(selection.toString(), toArray(args));
        }
        return count;
    }

    /**
     * Rows of one NAS item of this NAS user. A folder (isFolder) is remoteDir + name, or remoteDir
     * itself when name is empty, and takes every row inside it along; a file is the one row
     * remoteDir/name.
     */
    public int deleteByRemotePath(boolean isFolder, String nasUid, String nasUserId, String remoteDir, String name) {
        StringBuilder selection = new StringBuilder();
        List<String> args = new ArrayList<String>();
        appendNasUser(selection, args, nasUid, nasUserId);
        appendItem(selection, args, isFolder, remoteDir, name);
        return delete(selection.toString(), toArray(args));
    }

    /**
     * Writes values into the row remoteDir/name of this NAS user; isFolderSync picks the rows of
     * folder sync (true) or of offline browsing (false).
     */
    public int update(ContentValues values, String nasUid, String nasUserId, String remoteDir, String name, boolean isFolderSync) {
        StringBuilder selection = new StringBuilder();
        List<String> args = new ArrayList<String>();
        appendNasUser(selection, args, nasUid, nasUserId);
        appendSyncType(selection, args, isFolderSync);
        appendItem(selection, args, false, remoteDir, name);
        return update(values, selection.toString(), toArray(args));
    }

    /**
     * After a folder is renamed or moved: the rows of the server and sync type inside
     * oldRemoteDir move to newRemoteDir, and their local dirs from oldLocalDir to newLocalDir (a
     * local dir outside oldLocalDir is kept). Returns the rows changed.
     */
    public int renameDirectory(String serverUniqueId, String oldRemoteDir, String newRemoteDir, String oldLocalDir,
                               String newLocalDir, OfflineFileInfoDatabaseManager.SyncType syncType) {
        String oldRemote = formatDir(oldRemoteDir);
        String newRemote = formatDir(newRemoteDir);
        String oldLocal = formatDir(oldLocalDir);
        String newLocal = formatDir(newLocalDir);
        String fromPath = mColumn.getCOLUMNNAME_FROM_PATH();
        List<Object> args = new ArrayList<Object>();
        StringBuilder sql = new StringBuilder("update ").append(mColumn.getTableName()).append(" set ")
                .append(fromPath).append("=? || substr(").append(fromPath).append(", ?)");
        args.add(newRemote);
        args.add(length(oldRemote) + 1);
        if (!oldLocal.isEmpty()) {
            sql.append(", ").append(COLUMNNAME_TO_PATH).append("=case when substr(").append(COLUMNNAME_TO_PATH)
                    .append(", 1, ?)=? then ? || substr(").append(COLUMNNAME_TO_PATH).append(", ?) else ")
                    .append(COLUMNNAME_TO_PATH).append(" end");
            args.add(length(oldLocal));
            args.add(oldLocal);
            args.add(newLocal);
            args.add(length(oldLocal) + 1);
        }
        sql.append(" where ").append(mColumn.getCOLUMNNAME_SERVER_UNIQUEID()).append("=? and ")
                .append(mColumn.getCOLUMNNAME_FOLDER_SYNC_TYPE()).append("=? and substr(").append(fromPath)
                .append(", 1, ?)=?");
        args.add(serverUniqueId);
        args.add(syncType.ordinal());
        args.add(length(oldRemote));
        args.add(oldRemote);
        synchronized (mDatabaseLock) {
            try {
                SQLiteStatement statement = getWritableDatabase().compileStatement(sql.toString());
                for (int i = 0; i < args.size(); i++) {
                    if (args.get(i) instanceof Integer) {
                        statement.bindLong(i + 1, (Integer) args.get(i));
                    } else {
                        statement.bindString(i + 1, String.valueOf(args.get(i)));
                    }
                }
                try {
                    return statement.executeUpdateDelete();
                } finally {
                    statement.close();
                }
            } catch (Exception e) {
                DebugLog.log(TAG + "renameDirectory " + e);
                return 0;
            }
        }
    }

    /**
     * After a file in remoteDir is renamed: its row of the server and sync type gets newName and
     * the local dir newLocalDir. Returns the rows changed.
     */
    public int renameFile(String serverUniqueId, String remoteDir, String oldLocalDir, String newLocalDir,
                          String oldName, String newName, OfflineFileInfoDatabaseManager.SyncType syncType) {
        StringBuilder selection = new StringBuilder();
        List<String> args = new ArrayList<String>();
        appendEquals(selection, args, mColumn.getCOLUMNNAME_SERVER_UNIQUEID(), serverUniqueId);
        appendEquals(selection, args, mColumn.getCOLUMNNAME_FOLDER_SYNC_TYPE(), String.valueOf(syncType.ordinal()));
        appendItem(selection, args, false, remoteDir, oldName);
        ContentValues values = new ContentValues();
        values.put(mColumn.getCOLUMNNAME_FILE_NAME(), newName);
        values.put(COLUMNNAME_TO_PATH, newLocalDir);
        DebugLog.log(TAG + "renameFile " + oldLocalDir + oldName + " -> " + newLocalDir + newName);
        return update(values, selection.toString(), toArray(args));
    }

    /**
     * After a rename has made two rows out of one item, keeps only the newest row (highest id) of
     * each item of this server and NAS user: the file remoteDir/name, or every item inside the
     * folder remoteDir when name is empty. Returns the rows removed.
     */
    public int reOrganizeTable(String remoteDir, String name, String serverUniqueId, String nasUid, String nasUserId) {
        StringBuilder match = new StringBuilder();
        List<String> matchArgs = new ArrayList<String>();
        appendEquals(match, matchArgs, mColumn.getCOLUMNNAME_SERVER_UNIQUEID(), serverUniqueId);
        appendNasUser(match, matchArgs, nasUid, nasUserId);
        boolean isFolder = name == null || name.isEmpty();
        appendItem(match, matchArgs, isFolder, remoteDir, name);
        if (!isFolder) {
            appendEquals(match, matchArgs, mColumn.getCOLUMNNAME_FILE_NAME(), name);
        }
        String selection = match + " and " + mColumn.getCOLUMNNAME_DBID() + " not in (select max("
                + mColumn.getCOLUMNNAME_DBID() + ") from " + mColumn.getTableName() + " where " + match
                + " group by " + mColumn.getCOLUMNNAME_FROM_PATH() + ", " + mColumn.getCOLUMNNAME_FILE_NAME() + ")";
        List<String> args = new ArrayList<String>(matchArgs);
        args.addAll(matchArgs);
        return delete(selection, toArray(args));
    }

    /**
     * Rewrites the task times of tableName kept as local "yyyy/MM/dd HH:mm:ss" text into epoch
     * milliseconds; other values stay. False when the table could not be rewritten (nothing is
     * changed then).
     */
    public boolean transferDataTimeToTimestamp(String tableName) {
        SimpleDateFormat format = new SimpleDateFormat(OLD_DATE_TIME_FORMAT, Locale.getDefault());
        format.setLenient(false);
        String idColumn = mColumn.getCOLUMNNAME_DBID();
        synchronized (mDatabaseLock) {
            SQLiteDatabase db = getWritableDatabase();
            db.beginTransaction();
            try {
                for (String column : TASK_TIME_COLUMNS) {
                    List<Long> ids = new ArrayList<Long>();
                    List<String> times = new ArrayList<String>();
                    Cursor cursor = db.query(tableName, new String[]{idColumn, column}, column + " is not null",
                            null, null, null, null);
                    try {
                        while (cursor.moveToNext()) {
                            String value = cursor.getString(1);
                            ParsePosition position = new ParsePosition(0);
                            Date date = format.parse(value, position);
                            if (date != null && position.getIndex() == value.length()) {
                                ids.add(cursor.getLong(0));
                                times.add(String.valueOf(date.getTime()));
                            }
                        }
                    } finally {
                        cursor.close();
                    }
                    for (int i = 0; i < ids.size(); i++) {
                        ContentValues values = new ContentValues();
                        values.put(column, times.get(i));
                        db.update(tableName, values, idColumn + "=?", new String[]{String.valueOf(ids.get(i))});
                    }
                }
                db.setTransactionSuccessful();
                return true;
            } catch (Exception e) {
                DebugLog.log(TAG + "transferDataTimeToTimestamp " + tableName + ": " + e);
                return false;
            } finally {
                db.endTransaction();
            }
        }
    }

    protected int delete(String selection, String[] selectionArgs) {
        synchronized (mDatabaseLock) {
            try {
                return getWritableDatabase().delete(mColumn.getTableName(), selection, selectionArgs);
            } catch (Exception e) {
                DebugLog.log(TAG + "delete " + mColumn.getTableName() + ": " + e);
                return 0;
            }
        }
    }

    protected int update(ContentValues values, String selection, String[] selectionArgs) {
        synchronized (mDatabaseLock) {
            try {
                return getWritableDatabase().update(mColumn.getTableName(), values, selection, selectionArgs);
            } catch (Exception e) {
                DebugLog.log(TAG + "update " + mColumn.getTableName() + ": " + e);
                return 0;
            }
        }
    }

    /**
     * Runs a query on this table; the rows are read in before the lock is left. Null on error.
     */
    protected Cursor query(String[] columns, String selection, String[] selectionArgs, String groupBy, String orderBy, String limit) {
        synchronized (mDatabaseLock) {
            try {
                Cursor cursor = getReadableDatabase().query(mColumn.getTableName(), columns, selection, selectionArgs,
                        groupBy, null, orderBy, limit);
                cursor.getCount();
                return cursor;
            } catch (Exception e) {
                DebugLog.log(TAG + "query " + mColumn.getTableName() + ": " + e);
                return null;
            }
        }
    }

    /**
     * Row count of this table for the selection; 0 on error.
     */
    protected int count(String selection, String[] selectionArgs) {
        Cursor cursor = query(new String[]{"count(*)"}, selection, selectionArgs, null, null, null);
        if (cursor == null) {
            return 0;
        }
        try {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } finally {
            cursor.close();
        }
    }

    /**
     * The NAS item remoteDir/name: with isFolder, the rows inside remoteDir + name (or remoteDir
     * when name is empty) and the folder's own row; else the row remoteDir/name.
     */
    protected void appendItem(StringBuilder selection, List<String> args, boolean isFolder, String remoteDir, String name) {
        if (isFolder) {
            String dir = (name == null || name.isEmpty()) ? remoteDir : formatDir(remoteDir) + name;
            appendPrefix(selection, args, mColumn.getCOLUMNNAME_FROM_PATH(), formatDir(dir));
        } else {
            appendEquals(selection, args, mColumn.getCOLUMNNAME_FROM_PATH(), remoteDir);
            appendEquals(selection, args, mColumn.getCOLUMNNAME_FILE_NAME(), name);
        }
    }

    protected void appendNasUser(StringBuilder selection, List<String> args, String nasUid, String nasUserId) {
        appendEquals(selection, args, mColumn.getCOLUMNNAME_NASUID(), nasUid);
        appendEquals(selection, args, mColumn.getCOLUMNNAME_NAS_USER_ID(), nasUserId);
    }

    protected void appendSyncType(StringBuilder selection, List<String> args, boolean isFolderSync) {
        OfflineFileInfoDatabaseManager.SyncType syncType = isFolderSync ? OfflineFileInfoDatabaseManager.SyncType.FOLDER_SYNC
                : OfflineFileInfoDatabaseManager.SyncType.OFFLINE_BROWSE;
        appendEquals(selection, args, mColumn.getCOLUMNNAME_FOLDER_SYNC_TYPE(), String.valueOf(syncType.ordinal()));
    }

    /**
     * Adds "column=?" to the selection, or "column is null" for a null value.
     */
    protected static void appendEquals(StringBuilder selection, List<String> args, String column, String value) {
        if (selection.length() > 0) {
            selection.append(" and ");
        }
        if (value == null) {
            selection.append(column).append(" is null");
        } else {
            selection.append(column).append("=?");
            args.add(value);
        }
    }

    /**
     * Adds a case-sensitive "column starts with prefix" to the selection.
     */
    protected static void appendPrefix(StringBuilder selection, List<String> args, String column, String prefix) {
        if (selection.length() > 0) {
            selection.append(" and ");
        }
        selection.append(prefixClause(args, column, prefix));
    }

    /**
     * The clause "column starts with prefix" (case-sensitive); its values go to args.
     */
    protected static String prefixClause(List<String> args, String column, String prefix) {
        args.add(String.valueOf(length(prefix)));
        args.add(prefix);
        return "substr(" + column + ", 1, ?)=?";
    }

    /**
     * Adds "column in (...)" (or "not in" with isNot) over the given values to the selection.
     */
    protected static void appendIn(StringBuilder selection, List<String> args, String column, int[] values, boolean isNot) {
        if (selection.length() > 0) {
            selection.append(" and ");
        }
        selection.append(column).append(isNot ? " not in (" : " in (");
        for (int i = 0; i < values.length; i++) {
            selection.append(i == 0 ? "?" : ",?");
            args.add(String.valueOf(values[i]));
        }
        selection.append(")");
    }

    /**
     * A dir with a trailing "/", the form of from_path ("" stays "").
     */
    protected static String formatDir(String dir) {
        if (dir == null || dir.isEmpty() || dir.endsWith("/")) {
            return dir == null ? "" : dir;
        }
        return dir + "/";
    }

    protected static String[] toArray(List<String> args) {
        return args.toArray(new String[0]);
    }

    /**
     * Length in characters as SQLite's substr counts them.
     */
    private static int length(String text) {
        return text.codePointCount(0, text.length());
    }
}
