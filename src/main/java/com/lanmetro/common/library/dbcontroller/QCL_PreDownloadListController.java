package com.lanmetro.common.library.dbcontroller;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.lanmetro.common.library.database.QCL_SQLiteDatabaseManager;
import com.lanmetro.debugtools.DebugLog;

/**
 * The list of files waiting to be downloaded ahead of use, per server, kept in the app's shared
 * database (table predownloadlist).
 */
public class QCL_PreDownloadListController {

    private static final String TAG = "QCL_PreDownloadListController - ";
    public static final String TABLENAME = "predownloadlist";
    public static final String COLUMNNAME_SERVER_UNIQUE_ID = "server_unique_id";
    public static final String CREATE_TABLE_SQL = "CREATE TABLE if not exists " + TABLENAME
            + " (_id INTEGER primary key autoincrement, "
            + COLUMNNAME_SERVER_UNIQUE_ID + " text not null, "
            + "file_path text not null);";
    private static QCL_PreDownloadListController sInstance = null;
    private final QCL_SQLiteDatabaseManager mDatabaseManager;

    private QCL_PreDownloadListController(Context context) {
        mDatabaseManager = new QCL_SQLiteDatabaseManager(context,
                QCL_SQLiteDatabaseManager.getDefaultDatabaseName(context), null,
                QCL_SQLiteDatabaseManager.getDefaultDatabaseVersion(context));
    }

    /** The controller, or null when the app has no database. */
    public static synchronized QCL_PreDownloadListController getInstance(Context context) {
        if (sInstance == null) {
            try {
                sInstance = new QCL_PreDownloadListController(context.getApplicationContext());
            } catch (RuntimeException e) {
                DebugLog.log(TAG + "getInstance: " + e.getMessage());
            }
        }
        return sInstance;
    }

    /** Removes every entry of the server. Returns the entries removed. */
    public synchronized int deleteByServer(String serverUniqueId) {
        SQLiteDatabase db = mDatabaseManager.getWritableDatabase();
        if (db == null) {
            return 0;
        }
        db.execSQL(CREATE_TABLE_SQL);
        return db.delete(TABLENAME, COLUMNNAME_SERVER_UNIQUE_ID + "=?", new String[]{serverUniqueId});
    }
}
