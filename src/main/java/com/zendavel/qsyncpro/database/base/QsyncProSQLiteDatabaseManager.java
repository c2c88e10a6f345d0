package com.zendavel.qsyncpro.database.base;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lanmetro.common.library.database.QCL_IDatabaseInterface;
import com.lanmetro.debugtools.DebugLog;
import com.zendavel.qsyncpro.database.BlackListDatabaseManager;
import com.zendavel.qsyncpro.database.FileUpdateCenterDatabaseManager;
import com.zendavel.qsyncpro.database.KeepFileDateTimeDatabaseManager;
import com.zendavel.qsyncpro.database.OfflineFileInfoDatabaseManager;
import com.zendavel.qsyncpro.database.QsyncLogDatabaseManager;
import com.zendavel.qsyncpro.database.QsyncLogPauseDatabaseManager;
import com.zendavel.qsyncpro.database.QsyncTransferDatabase;
import com.zendavel.qsyncpro.database.SmartDeleteDatabase;
import com.zendavel.qsyncpro.database.SyncedViewDatabase;
import com.zendavel.qsyncpro.database.SyncingFolderDatabaseManager;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The app's one database, holding every table of the app. initDatabase must run first (the
 * application does it at start); the table managers reach it through QsyncProDatabase.
 */
public class QsyncProSQLiteDatabaseManager extends SQLiteOpenHelper {

    private static final String TAG = "QsyncProSQLiteDatabaseManager - ";
    public static final String DATABASE_NAME = "qsyncpro_db";
    /**
     * Passed to every table's upgrade steps as the new scheme code.
     */
    public static final int DATABASE_VERSION = 4;

    private static volatile QsyncProSQLiteDatabaseManager mInstance = null;
    private final Context mContext;

    /**
     * The CREATE TABLE statements of every table; each runs with "if not exists".
     */
    private static final String[] CREATE_TABLE_SQLS = {
            QsyncTransferDatabase.CREATE_TABLE_SQL,
            SyncedViewDatabase.CREATE_TABLE_SQL,
            OfflineFileInfoDatabaseManager.CREATE_TABLE_SQL,
            BlackListDatabaseManager.CREATE_TABLE_SQL,
            FileUpdateCenterDatabaseManager.CREATE_TABLE_SQL,
            KeepFileDateTimeDatabaseManager.CREATE_TABLE_SQL,
            QsyncLogDatabaseManager.CREATE_TABLE_SQL,
            QsyncLogPauseDatabaseManager.CREATE_TABLE_SQL,
            SyncingFolderDatabaseManager.CREATE_TABLE_SQL,
            SmartDeleteDatabase.CREATE_TABLE_SQL,
    };

    private QsyncProSQLiteDatabaseManager(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        mContext = context;
    }

    /**
     * Opens the database of this application; a new application (as each test has) gets its own.
     */
    public static synchronized void initDatabase(Context context) {
        Context appContext = context.getApplicationContext();
        if (mInstance == null || mInstance.mContext != appContext) {
            mInstance = new QsyncProSQLiteDatabaseManager(appContext);
        }
    }

    public static QsyncProSQLiteDatabaseManager getInstance(Context context) {
        initDatabase(context);
        return mInstance;
    }

    /**
     * The database set up by initDatabase, or null before it ran.
     */
    static QsyncProSQLiteDatabaseManager getInstance() {
        return mInstance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (String sql : CREATE_TABLE_SQLS) {
            db.execSQL(sql);
        }
    }

    /**
     * Each table with upgrade steps runs them from oldVersion to newVersion; tables new to this
     * version are then created.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        QCL_IDatabaseInterface[] tables = {new QsyncTransferDatabase(), new SyncedViewDatabase(), new SmartDeleteDatabase()};
        for (QCL_IDatabaseInterface table : tables) {
            ArrayList<HashMap<String, Object>> columnData = new ArrayList<HashMap<String, Object>>();
            try {
                if (table.beforeUpgradeVersion(db, mContext, columnData, oldVersion, newVersion)) {
                    table.afterUpgradeVersion(db, mContext, columnData, oldVersion, newVersion);
                }
            } catch (Exception e) {
                DebugLog.log(TAG + "onUpgrade " + table.getClass().getSimpleName() + ": " + e);
            }
        }
        onCreate(db);
    }
}
