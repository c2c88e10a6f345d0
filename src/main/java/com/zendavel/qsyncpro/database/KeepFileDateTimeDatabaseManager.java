package com.zendavel.qsyncpro.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.lanmetro.debugtools.DebugLog;
import com.zendavel.qsyncpro.database.base.QsyncProDatabase;

import java.util.List;

/**
 * The time at which folder sync stopped on a NAS folder that stays on the device (pair disabled
 * or folder left out of the sync), one row per folder of the folder-sync NAS (nas_uid). The NAS uid
 * is the one the folder-sync preferences hold ("folder_sync_server_uid").
 */
public class KeepFileDateTimeDatabaseManager extends QsyncProDatabase {

    private static final String TAG = "KeepFileDateTimeDatabaseManager - ";
    public static final String TABLE_NAME = "KeepFileDateTime";

    /**
     * date_time is in milliseconds since the epoch.
     */
    public static final String CREATE_TABLE_SQL = "CREATE TABLE if not exists " + TABLE_NAME + " (" +
            "_id INTEGER primary key autoincrement, " +
            "nas_uid text, " +
            "remote_path text, " +
            "date_time INTEGER default 0);";

    private static final KeepFileDateTimeDatabaseManager ourInstance = new KeepFileDateTimeDatabaseManager();

    /**
     * The application context of the first clearData call, used to read the folder-sync
     * preferences; insertFileDateTime has none of its own (its callers run clearData first).
     */
    private Context mContext = null;

    public static KeepFileDateTimeDatabaseManager getInstance() {
        return ourInstance;
    }

    private KeepFileDateTimeDatabaseManager() {
    }

    /**
     * Removes the stored times of the given NAS folders of the folder-sync server
     * (serverUniqueId). Returns the rows removed.
     */
    public int clearData(Context context, List<String> remotePathList, String serverUniqueId) {
        if (mContext == null) {
            mContext = context.getApplicationContext();
        }
        String nasUid = getFolderSyncNasUid();
        int count = 0;
        synchronized (mDatabaseLock) {
            try {
                SQLiteDatabase db = getWritableDatabase();
                for (String remotePath : remotePathList) {
                    count += db.delete(TABLE_NAME, "nas_uid=? and remote_path=?", new String[]{nasUid, remotePath});
                }
            } catch (Exception e) {
                DebugLog.log(TAG + "clearData: " + e);
            }
        }
        return count;
    }

    /**
     * Stores the current time for each given NAS folder of the folder-sync NAS, in one
     * transaction. Returns the rows added (0 when no clearData ran before, so no context is known).
     */
    public int insertFileDateTime(List<String> remotePathList) {
        if (mContext == null) {
            DebugLog.log(TAG + "insertFileDateTime: no context yet, nothing stored");
            return 0;
        }
        String nasUid = getFolderSyncNasUid();
        long now = System.currentTimeMillis();
        int count = 0;
        synchronized (mDatabaseLock) {
            SQLiteDatabase db = getWritableDatabase();
            db.beginTransaction();
            try {
                for (String remotePath : remotePathList) {
                    ContentValues values = new ContentValues();
                    values.put("nas_uid", nasUid);
                    values.put("remote_path", remotePath);
                    values.put("date_time", now);
                    db.insertOrThrow(TABLE_NAME, null, values);
                    count++;
                }
                db.setTransactionSuccessful();
            } catch (Exception e) {
                DebugLog.log(TAG + "insertFileDateTime: " + e);
                count = 0;
            } finally {
                db.endTransaction();
            }
        }
        return count;
    }

    private String getFolderSyncNasUid() {
        return mContext.getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE).getString("folder_sync_server_uid", "");
    }
}
