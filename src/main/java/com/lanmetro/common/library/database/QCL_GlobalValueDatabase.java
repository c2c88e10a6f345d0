/*
 * Keeps the rows of every table through a schema upgrade by passing them from beforeUpgradeVersion
 * to afterUpgradeVersion in the shared columnData list, so the two calls must get the same list
 * and run in that order. The first call reads sqlite_master, snapshots each table's rows as
 * ContentValues and drops everything. The second call builds the new schema through
 * QCL_SQLiteDatabaseManager.onCreate, makes again whatever that leaves out, and inserts the saved
 * rows after fitting them to each table's current columns.
 */
package com.lanmetro.common.library.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Upgrade of the shared database that keeps its rows. beforeUpgradeVersion copies the rows of
 * every table into columnData and drops the tables and views; afterUpgradeVersion creates the
 * current schema and puts the rows back. Columns that no longer exist are left out; new not-null
 * columns without a default get 0. A table or view the current schema does not create is made
 * again from its old definition.
 */
public class QCL_GlobalValueDatabase implements QCL_IDatabaseInterface {

    private static final String TAG = "QCL_GlobalValueDatabase - ";
    /**
     * Each columnData entry is a map under these keys; "rows" is set only for tables and holds an
     * ArrayList of ContentValues, one per row.
     */
    private static final String KEY_TYPE = "type";
    private static final String KEY_NAME = "name";
    private static final String KEY_SQL = "sql";
    private static final String KEY_ROWS = "rows";

    @Override
    public boolean beforeUpgradeVersion(SQLiteDatabase db, Context context, ArrayList<HashMap<String, Object>> columnData,
            int currentSchemeCode, int newSchemeCode) {
        try {
            // SQLite's own tables and Android's android_metadata are left alone; ESCAPE makes the
            // underscore literal, since an unescaped '_' in LIKE matches any one character and
            // would also skip user tables such as "sqliteX".
            Cursor master = db.rawQuery("SELECT type, name, sql FROM sqlite_master WHERE type IN ('table', 'view')"
                    + " AND name NOT LIKE 'sqlite\\_%' ESCAPE '\\' AND name != 'android_metadata'", null);
            try {
                while (master.moveToNext()) {
                    HashMap<String, Object> item = new HashMap<String, Object>();
                    item.put(KEY_TYPE, master.getString(0));
                    item.put(KEY_NAME, master.getString(1));
                    item.put(KEY_SQL, master.getString(2));
                    // Rows are read inside this loop, before any drop below runs.
                    if ("table".equals(master.getString(0))) {
                        item.put(KEY_ROWS, readRows(db, master.getString(1)));
                    }
                    columnData.add(item);
                }
            } finally {
                master.close();
            }
            // Views first, as they name the tables.
            for (HashMap<String, Object> item : columnData) {
                if ("view".equals(item.get(KEY_TYPE))) {
                    db.execSQL("DROP VIEW IF EXISTS \"" + item.get(KEY_NAME) + "\"");
                }
            }
            for (HashMap<String, Object> item : columnData) {
                if ("table".equals(item.get(KEY_TYPE))) {
                    db.execSQL("DROP TABLE IF EXISTS \"" + item.get(KEY_NAME) + "\"");
                }
            }
            // Per QCL_IDatabaseInterface, false here means afterUpgradeVersion is not run.
            return true;
        } catch (Exception e) {
            DebugLog.log(TAG + "beforeUpgradeVersion: " + e.getMessage());
            return false;
        }
    }

    @Override
    public boolean afterUpgradeVersion(SQLiteDatabase db, Context context, ArrayList<HashMap<String, Object>> columnData,
            int currentSchemeCode, int newSchemeCode) {
        // The current schema exists before any row goes back, so restored rows are checked against
        // the new columns and constraints.
        new QCL_SQLiteDatabaseManager(context, null, null, newSchemeCode).onCreate(db);
        // Tables are handled in a full pass before views, so a view made again from its old
        // definition finds the tables it names.
        for (String type : new String[]{"table", "view"}) {
            for (HashMap<String, Object> item : columnData) {
                if (!type.equals(item.get(KEY_TYPE))) {
                    continue;
                }
                String name = (String) item.get(KEY_NAME);
                // Only objects the new schema did not create come back from their old SQL; a table
                // onCreate made keeps its new definition, and an entry with no SQL is not created.
                if (!exists(db, name) && item.get(KEY_SQL) != null) {
                    db.execSQL((String) item.get(KEY_SQL));
                }
                if ("table".equals(type)) {
                    restoreRows(db, name, (ArrayList<?>) item.get(KEY_ROWS));
                }
            }
        }
        return true;
    }

    private static ArrayList<ContentValues> readRows(SQLiteDatabase db, String table) {
        ArrayList<ContentValues> rows = new ArrayList<ContentValues>();
        // Each cell keeps its SQLite storage class: INTEGER as Long, FLOAT as Double, TEXT as
        // String, BLOB as byte[], NULL as null, so a 5 stored in a text column comes back as the
        // integer 5.
        Cursor cursor = db.rawQuery("SELECT * FROM \"" + table + "\"", null);
        try {
            while (cursor.moveToNext()) {
                ContentValues row = new ContentValues();
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    String column = cursor.getColumnName(i);
                    switch (cursor.getType(i)) {
                        case Cursor.FIELD_TYPE_INTEGER:
                            row.put(column, cursor.getLong(i));
                            break;
                        case Cursor.FIELD_TYPE_FLOAT:
                            row.put(column, cursor.getDouble(i));
                            break;
                        case Cursor.FIELD_TYPE_STRING:
                            row.put(column, cursor.getString(i));
                            break;
                        case Cursor.FIELD_TYPE_BLOB:
                            row.put(column, cursor.getBlob(i));
                            break;
                        default:
                            row.putNull(column);
                            break;
                    }
                }
                rows.add(row);
            }
        } finally {
            cursor.close();
        }
        return rows;
    }

    private static void restoreRows(SQLiteDatabase db, String table, ArrayList<?> rows) {
        HashSet<String> columns = new HashSet<String>();
        ArrayList<String> requiredColumns = new ArrayList<String>();
        Cursor info = db.rawQuery("PRAGMA table_info(\"" + table + "\")", null);
        try {
            while (info.moveToNext()) {
                String column = info.getString(info.getColumnIndexOrThrow("name"));
                columns.add(column);
                // Required means NOT NULL, no default and not part of the primary key; a column
                // "flag INTEGER NOT NULL" counts, while "x TEXT NOT NULL DEFAULT ''" does not, as
                // SQLite fills its default.
                if (info.getInt(info.getColumnIndexOrThrow("notnull")) == 1
                        && info.isNull(info.getColumnIndexOrThrow("dflt_value"))
                        && info.getInt(info.getColumnIndexOrThrow("pk")) == 0) {
                    requiredColumns.add(column);
                }
            }
        } finally {
            info.close();
        }
        for (Object object : rows) {
            // Works on a copy, so the snapshot in columnData stays as read.
            ContentValues row = new ContentValues((ContentValues) object);
            // Iterates a copy of the keys, because removing from the map while iterating its own
            // key set would throw ConcurrentModificationException.
            for (String column : new ArrayList<String>(row.keySet())) {
                if (!columns.contains(column)) {
                    row.remove(column);
                }
            }
            for (String column : requiredColumns) {
                // get returns null both for a missing column and for a stored NULL, so an old row
                // with NULL in a column that is now NOT NULL also gets 0.
                if (row.get(column) == null) {
                    row.put(column, 0);
                }
            }
            // insert returns -1 instead of throwing when a row breaks a constraint; that row is
            // logged and skipped and the rest are still restored.
            if (db.insert(table, null, row) == -1) {
                DebugLog.log(TAG + "a row of " + table + " was not restored");
            }
        }
    }

    private static boolean exists(SQLiteDatabase db, String name) {
        // Matches an object of any type with this name, so a view or index of that name also
        // counts as existing.
        Cursor cursor = db.rawQuery("SELECT 1 FROM sqlite_master WHERE name = ?", new String[]{name});
        try {
            return cursor.moveToFirst();
        } finally {
            cursor.close();
        }
    }
}
