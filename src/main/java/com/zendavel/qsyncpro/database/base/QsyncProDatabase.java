package com.zendavel.qsyncpro.database.base;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;
import java.util.Map;

/**
 * Base of the app's table managers: the app's database (QsyncProSQLiteDatabaseManager) and the
 * one lock that its managers hold around their database work.
 */
public class QsyncProDatabase {

    protected static final Object mDatabaseLock = new Object();

    protected SQLiteDatabase getReadableDatabase() {
        return QsyncProSQLiteDatabaseManager.getInstance().getReadableDatabase();
    }

    protected SQLiteDatabase getWritableDatabase() {
        return QsyncProSQLiteDatabaseManager.getInstance().getWritableDatabase();
    }

    /**
     * Rewrites the rows of tableName that match every column of queryCondition with the values of
     * update, e.g. moving a NAS's rows to its new server unique id. Returns the rows changed, or 0
     * on error.
     */
    public int updateServerUniqueId(String tableName, Map<String, String> queryCondition, Map<String, String> update) {
        ContentValues values = new ContentValues();
        for (Map.Entry<String, String> entry : update.entrySet()) {
            values.put(entry.getKey(), entry.getValue());
        }
        StringBuilder selection = new StringBuilder();
        ArrayList<String> selectionArgs = new ArrayList<String>();
        for (Map.Entry<String, String> entry : queryCondition.entrySet()) {
            if (selection.length() > 0) {
                selection.append(" and ");
            }
            selection.append(entry.getKey()).append("=?");
            selectionArgs.add(entry.getValue());
        }
        synchronized (mDatabaseLock) {
            try {
                return getWritableDatabase().update(tableName, values, selection.toString(),
                        selectionArgs.toArray(new String[0]));
            } catch (Exception e) {
                DebugLog.log(e);
                return 0;
            }
        }
    }
}
