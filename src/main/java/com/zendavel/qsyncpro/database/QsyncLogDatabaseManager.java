package com.zendavel.qsyncpro.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lanmetro.debugtools.DebugLog;
import com.zendavel.qsyncpro.database.base.QsyncProDatabase;

import java.util.List;

/**
 * The sync event log: local and NAS changes waiting to be carried out, one row per
 * qbox_get_sync_log.Data item. Columns carry the Data field names (_id is its logdbId, file_local_path
 * its fileLocalPath, display_path its displayPath, sync_type the ordinal of its SyncType, server_uid,
 * nas_uid and NasUserUid its server info); action is the event code (4 download, 8 move, 10
 * delete, 11 rename, 12 new folder, 14 upload...), isfolder 1 for a folder and 2 for a file.
 * QsyncLogPauseDatabaseManager holds the rows of paused pair folders in a table of the same shape.
 */
public class QsyncLogDatabaseManager extends QsyncProDatabase {

    private static final String TAG = "QsyncLogDatabaseManager - ";
    public static final String TABLE_NAME = "Qsynclog";

    /**
     * The columns shared with the paused copy, without _id.
     */
    static final String DATA_COLUMNS = "server_uid, nas_uid, NasUserUid, log_id, user, old_filepath, filepath, "
            + "file_local_path, display_path, size, mtime, action, isfolder, device, sync_type";

    static final String COLUMNS_SQL = " (" +
            "_id INTEGER primary key autoincrement, " +
            "server_uid text, " +
            "nas_uid text, " +
            "NasUserUid text, " +
            "log_id INTEGER default 0, " +
            "user text, " +
            "old_filepath text, " +
            "filepath text, " +
            "file_local_path text, " +
            "display_path text, " +
            "size text, " +
            "mtime text, " +
            "action INTEGER default 0, " +
            "isfolder INTEGER default 0, " +
            "device text, " +
            "sync_type INTEGER default 0);";

    public static final String CREATE_TABLE_SQL = "CREATE TABLE if not exists " + TABLE_NAME + COLUMNS_SQL;

    /**
     * Rows of the server whose filepath is the bound path or lies under it.
     */
    static final String SERVER_AND_PATH = "server_uid=? and (filepath=? or "
            + "substr(filepath, 1, length(rtrim(?, '/')) + 1)=rtrim(?, '/') || '/')";

    private static final QsyncLogDatabaseManager ourInstance = new QsyncLogDatabaseManager(TABLE_NAME);

    private final String mTableName;

    public static QsyncLogDatabaseManager getInstance() {
        return ourInstance;
    }

    QsyncLogDatabaseManager(String tableName) {
        mTableName = tableName;
    }

    /**
     * Adds one event. Returns its row id (the event's logdbId), or -1 on error.
     */
    public long insert(ContentValues values) {
        synchronized (mDatabaseLock) {
            try {
                return getWritableDatabase().insert(mTableName, null, values);
            } catch (Exception e) {
                DebugLog.log(TAG + mTableName + " insert: " + e);
                return -1;
            }
        }
    }

    /**
     * Adds the events in order in one transaction: all or none. Returns the rows added.
     */
    public int insert(List<ContentValues> valuesList) {
        int count = 0;
        synchronized (mDatabaseLock) {
            SQLiteDatabase db = getWritableDatabase();
            db.beginTransaction();
            try {
                for (ContentValues values : valuesList) {
                    db.insertOrThrow(mTableName, null, values);
                    count++;
                }
                db.setTransactionSuccessful();
            } catch (Exception e) {
                DebugLog.log(TAG + mTableName + " insert list: " + e);
                count = 0;
            } finally {
                db.endTransaction();
            }
        }
        return count;
    }

    /**
     * The server's events, oldest first; limit caps the rows (0 or less: all). The caller closes
     * the cursor; null on error.
     */
    public Cursor query(String serverUniqueId, int limit) {
        synchronized (mDatabaseLock) {
            try {
                return getReadableDatabase().query(mTableName, null, "server_uid=?", new String[]{serverUniqueId},
                        null, null, "_id", limit > 0 ? String.valueOf(limit) : null);
            } catch (Exception e) {
                DebugLog.log(TAG + mTableName + " query: " + e);
                return null;
            }
        }
    }

    /**
     * Removes one event by its row id (logdbId).
     */
    public int delete(long logdbId) {
        return delete("_id=?", new String[]{String.valueOf(logdbId)});
    }

    public int deleteByServerUniqueId(String serverUniqueId) {
        return delete("server_uid=?", new String[]{serverUniqueId});
    }

    /**
     * Removes the server's events on the given NAS folders and everything under them.
     */
    public int deleteFolderSync(String serverUniqueId, List<String> remoteFolderList) {
        int count = 0;
        for (String folder : remoteFolderList) {
            count += delete(SERVER_AND_PATH, new String[]{serverUniqueId, folder, folder, folder});
        }
        return count;
    }

    /**
     * Removes the events of one NAS file path with this sync type, on every server.
     */
    public int deleteByFilePath(String filePath, OfflineFileInfoDatabaseManager.SyncType syncType) {
        return delete("filepath=? and sync_type=?", new String[]{filePath, String.valueOf(syncType.ordinal())});
    }

    int delete(String selection, String[] selectionArgs) {
        synchronized (mDatabaseLock) {
            try {
                return getWritableDatabase().delete(mTableName, selection, selectionArgs);
            } catch (Exception e) {
                DebugLog.log(TAG + mTableName + " delete: " + e);
                return 0;
            }
        }
    }
}
