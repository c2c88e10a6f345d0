package com.zendavel.qsyncpro.database;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.lanmetro.debugtools.DebugLog;

import java.util.List;

/**
 * The events of paused pair folders, held back from the sync event log until the pair resumes.
 * Same columns and operations as QsyncLogDatabaseManager, on its own table.
 */
public class QsyncLogPauseDatabaseManager extends QsyncLogDatabaseManager {

    private static final String TAG = "QsyncLogPauseDatabaseManager - ";
    public static final String TABLE_NAME = "QsynclogPause";

    public static final String CREATE_TABLE_SQL = "CREATE TABLE if not exists " + TABLE_NAME + COLUMNS_SQL;

    private static final QsyncLogPauseDatabaseManager ourInstance = new QsyncLogPauseDatabaseManager();

    public static QsyncLogPauseDatabaseManager getInstance() {
        return ourInstance;
    }

    private QsyncLogPauseDatabaseManager() {
        super(TABLE_NAME);
    }

    /**
     * Moves the server's held events on the given NAS folders (and under them) back into the sync
     * event log, keeping their order, in one transaction. Returns the events moved, 0 on error.
     */
    public int resumeData(List<String> remoteFolderList, String serverUniqueId) {
        int count = 0;
        synchronized (mDatabaseLock) {
            SQLiteDatabase db = getWritableDatabase();
            db.beginTransaction();
            try {
                SQLiteStatement copy = db.compileStatement("insert into " + QsyncLogDatabaseManager.TABLE_NAME
                        + " (" + DATA_COLUMNS + ") select " + DATA_COLUMNS + " from " + TABLE_NAME
                        + " where " + SERVER_AND_PATH + " order by _id");
                SQLiteStatement remove = db.compileStatement("delete from " + TABLE_NAME + " where " + SERVER_AND_PATH);
                for (String folder : remoteFolderList) {
                    String[] args = new String[]{serverUniqueId, folder, folder, folder};
                    copy.bindAllArgsAsStrings(args);
                    copy.executeInsert();
                    remove.bindAllArgsAsStrings(args);
                    count += remove.executeUpdateDelete();
                }
                copy.close();
                remove.close();
                db.setTransactionSuccessful();
            } catch (Exception e) {
                DebugLog.log(TAG + "resumeData: " + e);
                count = 0;
            } finally {
                db.endTransaction();
            }
        }
        return count;
    }
}
