package com.lanmetro.common.library.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * The cloud (QID) accounts signed in on this device, one row per account id ("qid"), kept in the
 * app's shared database. The table is made when the database is opened through this class.
 */
public class QCL_QidInfoDatabaseManager extends QCL_SQLiteDatabaseManager {

    public static final String TABLENAME = "qidinfo";
    public static final String COLUMNNAME_QID = "qid";
    public static final String CREATE_TABLE_SQL = "CREATE TABLE if not exists " + TABLENAME
            + " (_id INTEGER primary key autoincrement, " + COLUMNNAME_QID + " text not null UNIQUE);";

    public QCL_QidInfoDatabaseManager(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        synchronized (mDatabaseLock) {
            super.onOpen(db);
            db.execSQL(CREATE_TABLE_SQL);
        }
    }

    /** Every account row; the caller closes the cursor. Null if the database cannot be opened. */
    public synchronized Cursor query() {
        synchronized (mDatabaseLock) {
            SQLiteDatabase db = getReadableDatabase();
            if (db == null) {
                return null;
            }
            return db.query(TABLENAME, null, null, null, null, null, null);
        }
    }

    public synchronized int deleteAll() {
        synchronized (mDatabaseLock) {
            SQLiteDatabase db = getWritableDatabase();
            if (db == null) {
                return 0;
            }
            try {
                return db.delete(TABLENAME, null, null);
            } finally {
                close();
            }
        }
    }
}
