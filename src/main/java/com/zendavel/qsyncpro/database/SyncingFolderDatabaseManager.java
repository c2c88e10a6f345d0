package com.zendavel.qsyncpro.database;

import android.content.ContentValues;
import android.database.Cursor;

import com.lanmetro.debugtools.DebugLog;
import com.zendavel.qsyncpro.database.base.QsyncProDatabase;

/**
 * The folders chosen for syncing per server (SyncFolderInfoController): NAS share folders
 * (is_local 0) and local folders (is_local 1). syncing_folder_name holds the folder's path,
 * syncing_folder_display_name its shown name, syncing_folder_path its original path; time_used is
 * set when the row is added.
 */
public class SyncingFolderDatabaseManager extends QsyncProDatabase {

    private static final String TAG = "SyncingFolderDatabaseManager - ";
    public static final String TABLE_NAME = "SyncingFolder";

    public static final String CREATE_TABLE_SQL = "CREATE TABLE if not exists " + TABLE_NAME + " (" +
            "_id INTEGER primary key autoincrement, " +
            "server_unique_id text, " +
            "syncing_folder_name text, " +
            "syncing_folder_display_name text, " +
            "syncing_folder_path text, " +
            "is_local INTEGER default 0, " +
            "time_used DATETIME default CURRENT_TIMESTAMP);";

    private static final SyncingFolderDatabaseManager ourInstance = new SyncingFolderDatabaseManager();

    public static SyncingFolderDatabaseManager getInstance() {
        return ourInstance;
    }

    private SyncingFolderDatabaseManager() {
    }

    /**
     * Returns the new row id, or -1 on error.
     */
    public long insert(ContentValues values) {
        synchronized (mDatabaseLock) {
            try {
                return getWritableDatabase().insert(TABLE_NAME, null, values);
            } catch (Exception e) {
                DebugLog.log(TAG + "insert: " + e);
                return -1;
            }
        }
    }

    /**
     * All rows of the server, local and NAS, in insertion order. The caller closes the cursor;
     * null on error.
     */
    public Cursor query(String serverUniqueId) {
        return query("server_unique_id=?", new String[]{serverUniqueId});
    }

    /**
     * The server's rows for one folder path.
     */
    public Cursor query(String serverUniqueId, String path) {
        return query("server_unique_id=? and syncing_folder_name=?", new String[]{serverUniqueId, path});
    }

    private Cursor query(String selection, String[] selectionArgs) {
        synchronized (mDatabaseLock) {
            try {
                return getReadableDatabase().query(TABLE_NAME, null, selection, selectionArgs, null, null, "_id");
            } catch (Exception e) {
                DebugLog.log(TAG + "query: " + e);
                return null;
            }
        }
    }

    public int delete(String serverUniqueId) {
        return delete("server_unique_id=?", new String[]{serverUniqueId});
    }

    /**
     * Removes the server's rows for this folder path, local or NAS.
     */
    public int delete(String serverUniqueId, String path) {
        return delete("server_unique_id=? and syncing_folder_name=?", new String[]{serverUniqueId, path});
    }

    /**
     * Removes only the server's local-folder row for this path.
     */
    public int deleteLocalItem(String serverUniqueId, String path) {
        return delete("server_unique_id=? and syncing_folder_name=? and is_local=1", new String[]{serverUniqueId, path});
    }

    private int delete(String selection, String[] selectionArgs) {
        synchronized (mDatabaseLock) {
            try {
                return getWritableDatabase().delete(TABLE_NAME, selection, selectionArgs);
            } catch (Exception e) {
                DebugLog.log(TAG + "delete: " + e);
                return 0;
            }
        }
    }
}
