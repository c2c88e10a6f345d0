package com.zendavel.qsyncpro.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.lanmetro.debugtools.DebugLog;
import com.zendavel.qsyncpro.database.base.QsyncProDatabase;

import java.util.ArrayList;

/**
 * The update-center log: one row per completed sync action (file downloaded, uploaded, renamed,
 * deleted, moved, folder created), shown newest first by FileUpdateCenterFragment. from_path is the
 * NAS folder and to_path the local folder of the item, file_name its name; task_todo is the
 * TransferStatusDefineValue.ActionTodo ordinal, update_at the side that changed (1 local, 2 NAS).
 */
public class FileUpdateCenterDatabaseManager extends QsyncProDatabase {

    private static final String TAG = "FileUpdateCenterDatabaseManager - ";
    public static final String TABLE_NAME = "FileUpdateCenter";

    public static final String CREATE_TABLE_SQL = "CREATE TABLE if not exists " + TABLE_NAME + " (" +
            "_id INTEGER primary key autoincrement, " +
            "server_unique_id text, " +
            "server_name text, " +
            "file_name text, " +
            "extension text, " +
            "file_size text, " +
            "from_path text, " +
            "to_path text, " +
            "display_path text, " +
            "task_todo INTEGER default 0, " +
            "action_type INTEGER default 0, " +
            "action_display INTEGER default 0, " +
            "content_type text, " +
            "complete_time text, " +
            "update_at INTEGER default 0, " +
            "nas_uid text, " +
            "NasUserUid text, " +
            "folder_sync_type INTEGER default 0);";

    private static final FileUpdateCenterDatabaseManager ourInstance = new FileUpdateCenterDatabaseManager();

    public static FileUpdateCenterDatabaseManager getInstance() {
        return ourInstance;
    }

    private FileUpdateCenterDatabaseManager() {
    }

    /**
     * Adds one log row. Returns its row id, or -1 on error.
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
     * One page of the server's log, newest first: the rows from offset startPos up to (not
     * including) endPos of the matching rows. Filters, each skipped when null or empty: remoteDir
     * keeps rows whose from_path lies under it, actionTodo rows whose task_todo is one of its codes,
     * searchKey rows whose file name contains it (case-insensitive, taken literally).
     * totalItems[0] receives the number of matching rows over all pages. The caller closes the
     * cursor; null on error.
     */
    public Cursor query(String serverUniqueId, long startPos, long endPos, String remoteDir, int[] actionTodo, String searchKey, int[] totalItems) {
        StringBuilder selection = new StringBuilder("server_unique_id=?");
        ArrayList<String> args = new ArrayList<>();
        args.add(serverUniqueId);
        if (remoteDir != null && !remoteDir.isEmpty()) {
            String dirPrefix = remoteDir.endsWith("/") ? remoteDir : remoteDir + "/";
            selection.append(" and (from_path=? or substr(from_path, 1, length(?))=?)");
            args.add(remoteDir);
            args.add(dirPrefix);
            args.add(dirPrefix);
        }
        if (actionTodo != null && actionTodo.length > 0) {
            selection.append(" and task_todo in (");
            for (int i = 0; i < actionTodo.length; i++) {
                selection.append(i == 0 ? "?" : ",?");
                args.add(String.valueOf(actionTodo[i]));
            }
            selection.append(")");
        }
        if (searchKey != null && !searchKey.isEmpty()) {
            selection.append(" and file_name like ? escape '\\'");
            args.add("%" + searchKey.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "%");
        }
        String[] selectionArgs = args.toArray(new String[0]);
        String limit = Math.max(startPos, 0) + "," + Math.max(endPos - startPos, 0);
        synchronized (mDatabaseLock) {
            try {
                SQLiteDatabase db = getReadableDatabase();
                if (totalItems != null && totalItems.length > 0) {
                    totalItems[0] = (int) DatabaseUtils.queryNumEntries(db, TABLE_NAME, selection.toString(), selectionArgs);
                }
                return db.query(TABLE_NAME, null, selection.toString(), selectionArgs, null, null, "_id DESC", limit);
            } catch (Exception e) {
                DebugLog.log(TAG + "query: " + e);
                return null;
            }
        }
    }

    /**
     * Removes the whole log of the server. Returns the rows removed.
     */
    public int deleteByServerUniqueId(String serverUniqueId) {
        synchronized (mDatabaseLock) {
            try {
                return getWritableDatabase().delete(TABLE_NAME, "server_unique_id=?", new String[]{serverUniqueId});
            } catch (Exception e) {
                DebugLog.log(TAG + "deleteByServerUniqueId: " + e);
                return 0;
            }
        }
    }
}
