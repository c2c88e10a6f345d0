package com.lanmetro.common.library.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lanmetro.debugtools.DebugLog;

/**
 * Reads and writes the per-server profile (QCL_ServerProfileListDatabase), one row per server
 * unique id.
 */
public class QCL_ServerProfileListDatabaseManager extends QCL_SQLiteDatabaseManager {

    private static final String TAG = "QCL_ServerProfileListDatabaseManager - ";
    private static final String WHERE_UNIQUE_ID = QCL_ServerProfileListDatabase.COLUMNNAME_UNIQUE_ID + "=?";

    public QCL_ServerProfileListDatabaseManager(Context context) {
        super(context, getDefaultDatabaseName(context), null, getDefaultDatabaseVersion(context));
    }

    /** Writes the values into the server's row, creating the row when there is none. */
    public synchronized boolean insertOrUpdate(ContentValues values, String uniqueId) {
        synchronized (mDatabaseLock) {
            SQLiteDatabase db = getWritableDatabase();
            if (db == null) {
                return false;
            }
            try {
                ContentValues row = new ContentValues(values);
                row.put(QCL_ServerProfileListDatabase.COLUMNNAME_UNIQUE_ID, uniqueId);
                if (db.update(QCL_ServerProfileListDatabase.TABLENAME, row, WHERE_UNIQUE_ID, new String[]{uniqueId}) > 0) {
                    return true;
                }
                return db.insert(QCL_ServerProfileListDatabase.TABLENAME, null, row) != -1;
            } catch (Exception e) {
                DebugLog.log(TAG + "insertOrUpdate: " + e.getMessage());
                return false;
            } finally {
                close();
            }
        }
    }

    /** Writes the values into the server's row if it exists. Returns the rows changed. */
    public synchronized int update(ContentValues values, String uniqueId) {
        synchronized (mDatabaseLock) {
            SQLiteDatabase db = getWritableDatabase();
            if (db == null) {
                return 0;
            }
            try {
                return db.update(QCL_ServerProfileListDatabase.TABLENAME, values, WHERE_UNIQUE_ID, new String[]{uniqueId});
            } catch (Exception e) {
                DebugLog.log(TAG + "update: " + e.getMessage());
                return 0;
            } finally {
                close();
            }
        }
    }

    /** The server's row (all columns); the caller closes the cursor. Null if the database fails. */
    public synchronized Cursor query(String uniqueId) {
        synchronized (mDatabaseLock) {
            SQLiteDatabase db = getReadableDatabase();
            if (db == null) {
                return null;
            }
            return db.query(QCL_ServerProfileListDatabase.TABLENAME, null, WHERE_UNIQUE_ID, new String[]{uniqueId},
                    null, null, null);
        }
    }

    /**
     * One column of the server's row, as ContentValues holding just that column; null when the
     * server has no row or no value in that column.
     */
    public synchronized ContentValues query(String uniqueId, String column) {
        synchronized (mDatabaseLock) {
            SQLiteDatabase db = getReadableDatabase();
            if (db == null) {
                return null;
            }
            Cursor cursor = null;
            try {
                cursor = db.query(QCL_ServerProfileListDatabase.TABLENAME, new String[]{column}, WHERE_UNIQUE_ID,
                        new String[]{uniqueId}, null, null, null);
                if (!cursor.moveToFirst() || cursor.isNull(0)) {
                    return null;
                }
                ContentValues values = new ContentValues();
                if (cursor.getType(0) == Cursor.FIELD_TYPE_INTEGER) {
                    values.put(column, cursor.getLong(0));
                } else {
                    values.put(column, cursor.getString(0));
                }
                return values;
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                close();
            }
        }
    }
}
