package com.zendavel.qsyncpro.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.lanmetro.debugtools.DebugLog;
import com.zendavel.qsyncpro.commonType.EnumUtil.DbBlackListAddBy;
import com.zendavel.qsyncpro.database.base.QsyncProDatabase;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.regex.Pattern;

/**
 * The per-server black list: NAS folders left out of folder sync (rows with a block_path) and
 * file-name filter patterns such as "*.part*" (rows with a file_filter). FilterDirManager keeps both
 * in memory and applies them. Block paths are folder paths ending in "/", so an entry covers every
 * path that starts with it.
 */
public class BlackListDatabaseManager extends QsyncProDatabase {

    private static final String TAG = "BlackListDatabaseManager - ";
    public static final String TABLE_NAME = "BlackList";

    /**
     * add_by holds the DbBlackListAddBy ordinal of a block path (null for file filters).
     */
    public static final String CREATE_TABLE_SQL = "CREATE TABLE if not exists " + TABLE_NAME + " (" +
            "_id INTEGER primary key autoincrement, " +
            "server_uid text, " +
            "share_folder_root text default '', " +
            "block_path text default '', " +
            "is_teamfolder INTEGER default 0, " +
            "file_filter text default '', " +
            "add_by INTEGER);";

    /**
     * Matches block_path equal to the bound path or lying under it (prefix compare, so "%" or "_"
     * in paths are taken literally).
     */
    private static final String PATH_AND_SUB_PATHS = "(block_path=? or substr(block_path, 1, length(?))=?)";

    private static final BlackListDatabaseManager ourInstance = new BlackListDatabaseManager();

    public static BlackListDatabaseManager getInstance() {
        return ourInstance;
    }

    private BlackListDatabaseManager() {
    }

    /**
     * Block paths of every server, keyed by server unique id.
     */
    public Hashtable<String, ArrayList<String>> query(Context context) {
        return queryColumnByServer("block_path", false);
    }

    /**
     * File-name filters of every server, keyed by server unique id. With toRegex set each wildcard
     * pattern ("*" any run, "?" one character) comes back as an anchored, case-insensitive regular
     * expression, e.g. "*.part*" as "(?i)^.*\Q.part\E.*$", ready to be joined with "|" and matched
     * against a bare file name; otherwise the patterns come back as stored.
     */
    public Hashtable<String, ArrayList<String>> queryFileFilter(Context context, boolean toRegex) {
        return queryColumnByServer("file_filter", toRegex);
    }

    private Hashtable<String, ArrayList<String>> queryColumnByServer(String column, boolean toRegex) {
        Hashtable<String, ArrayList<String>> result = new Hashtable<>();
        synchronized (mDatabaseLock) {
            Cursor cursor = null;
            try {
                cursor = getReadableDatabase().query(TABLE_NAME, new String[]{"server_uid", column},
                        column + "<>'' and server_uid is not null", null, null, null, "_id");
                while (cursor.moveToNext()) {
                    String serverUid = cursor.getString(0);
                    String value = cursor.getString(1);
                    ArrayList<String> list = result.get(serverUid);
                    if (list == null) {
                        list = new ArrayList<>();
                        result.put(serverUid, list);
                    }
                    list.add(toRegex ? wildcardToRegex(value) : value);
                }
            } catch (Exception e) {
                DebugLog.log(TAG + "query " + column + ": " + e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return result;
    }

    private static String wildcardToRegex(String pattern) {
        StringBuilder regex = new StringBuilder("(?i)^");
        StringBuilder literal = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            if (c == '*' || c == '?') {
                if (literal.length() > 0) {
                    regex.append(Pattern.quote(literal.toString()));
                    literal.setLength(0);
                }
                regex.append(c == '*' ? ".*" : ".");
            } else {
                literal.append(c);
            }
        }
        if (literal.length() > 0) {
            regex.append(Pattern.quote(literal.toString()));
        }
        return regex.append("$").toString();
    }

    /**
     * Adds blockPath for the server unless the server already has it (whoever added it). Returns
     * the new row id, or -1 when it was already there or on error.
     */
    public long insertBlockPathNotDuplicated(String serverUniqueId, String blockPath, boolean isTeamFolder, DbBlackListAddBy addBy) {
        ContentValues values = new ContentValues();
        values.put("server_uid", serverUniqueId);
        values.put("share_folder_root", getShareFolderRoot(blockPath));
        values.put("block_path", blockPath);
        values.put("is_teamfolder", isTeamFolder ? 1 : 0);
        values.put("file_filter", "");
        if (addBy != null) {
            values.put("add_by", addBy.ordinal());
        }
        synchronized (mDatabaseLock) {
            Cursor cursor = null;
            try {
                SQLiteDatabase db = getWritableDatabase();
                cursor = db.query(TABLE_NAME, new String[]{"_id"}, "server_uid=? and block_path=?",
                        new String[]{serverUniqueId, blockPath}, null, null, null);
                if (cursor.getCount() > 0) {
                    return -1;
                }
                return db.insert(TABLE_NAME, null, values);
            } catch (Exception e) {
                DebugLog.log(TAG + "insertBlockPathNotDuplicated: " + e);
                return -1;
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }

    /**
     * The first folder of the path with its separators: "/Public/a/b/" gives "/Public/",
     * "qtf://12/a/" gives "qtf://12/".
     */
    private static String getShareFolderRoot(String path) {
        int start = path.startsWith("qtf://") ? "qtf://".length() : 1;
        int end = path.indexOf('/', start);
        return end < 0 ? path : path.substring(0, end + 1);
    }

    /**
     * Inserts the given rows (columns server_uid, share_folder_root, block_path, is_teamfolder,
     * file_filter) in one transaction. Returns the rows inserted, 0 when the transaction failed.
     */
    public int insertFileFilter(Context context, ArrayList<ContentValues> valuesList) {
        int count = 0;
        synchronized (mDatabaseLock) {
            SQLiteDatabase db = getWritableDatabase();
            db.beginTransaction();
            try {
                for (ContentValues values : valuesList) {
                    if (db.insert(TABLE_NAME, null, values) != -1) {
                        count++;
                    }
                }
                db.setTransactionSuccessful();
            } catch (Exception e) {
                DebugLog.log(TAG + "insertFileFilter: " + e);
                count = 0;
            } finally {
                db.endTransaction();
            }
        }
        return count;
    }

    /**
     * Renames a block path of the server, and every entry under it with it ("/a/x/" to "/a/y/"
     * also turns "/a/x/sub/" into "/a/y/sub/"). Returns the rows changed.
     */
    public int update(Context context, String serverUniqueId, String oldBlockPath, String newBlockPath) {
        synchronized (mDatabaseLock) {
            try {
                SQLiteStatement statement = getWritableDatabase().compileStatement("update " + TABLE_NAME
                        + " set block_path=? || substr(block_path, length(?) + 1) where server_uid=? and " + PATH_AND_SUB_PATHS);
                try {
                    statement.bindAllArgsAsStrings(new String[]{newBlockPath, oldBlockPath, serverUniqueId,
                            oldBlockPath, oldBlockPath, oldBlockPath});
                    return statement.executeUpdateDelete();
                } finally {
                    statement.close();
                }
            } catch (Exception e) {
                DebugLog.log(TAG + "update: " + e);
                return 0;
            }
        }
    }

    public int updateFileFilter(Context context, String serverUniqueId, String oldFilterString, String newFilterString) {
        ContentValues values = new ContentValues();
        values.put("file_filter", newFilterString);
        return update(values, "server_uid=? and file_filter=?", new String[]{serverUniqueId, oldFilterString});
    }

    /**
     * Removes blockPath of the server; with includeSubPaths also every entry under it. A null
     * addBy removes entries whoever added them, otherwise only those added that way. Returns the
     * rows removed.
     */
    public int delete(Context context, String serverUniqueId, String blockPath, boolean includeSubPaths, DbBlackListAddBy addBy) {
        ArrayList<String> args = new ArrayList<>();
        args.add(serverUniqueId);
        String selection = "server_uid=? and ";
        if (includeSubPaths) {
            selection += PATH_AND_SUB_PATHS;
            args.add(blockPath);
            args.add(blockPath);
            args.add(blockPath);
        } else {
            selection += "block_path=?";
            args.add(blockPath);
        }
        if (addBy != null) {
            selection += " and add_by=?";
            args.add(String.valueOf(addBy.ordinal()));
        }
        return delete(selection, args.toArray(new String[0]));
    }

    /**
     * Same as delete with a null addBy.
     */
    public int deleteBlackList(Context context, String serverUniqueId, String blockPath, boolean includeSubPaths) {
        return delete(context, serverUniqueId, blockPath, includeSubPaths, null);
    }

    /**
     * Removes the server's entries (added by addBy, or all with a null addBy) that are ancestors
     * of path: "/a/b/c/" removes "/a/" and "/a/b/" but not "/a/b/c/" itself. Returns the rows
     * removed.
     */
    public int deleteParent(Context context, String serverUniqueId, String path, DbBlackListAddBy addBy) {
        String selection = "server_uid=? and block_path<>'' and block_path<>? and substr(?, 1, length(block_path))=block_path";
        if (addBy == null) {
            return delete(selection, new String[]{serverUniqueId, path, path});
        }
        return delete(selection + " and add_by=?", new String[]{serverUniqueId, path, path, String.valueOf(addBy.ordinal())});
    }

    public int deleteFileFilter(Context context, String serverUniqueId, String filterString) {
        return delete("server_uid=? and file_filter=?", new String[]{serverUniqueId, filterString});
    }

    /**
     * Removes every block path and file filter of the server.
     */
    public int deleteByServerUniqueId(String serverUniqueId) {
        return delete("server_uid=?", new String[]{serverUniqueId});
    }

    /**
     * Moves all entries of one server to another (folder sync moved to another server).
     */
    public int migrateBlackList(String fromServerUniqueId, String toServerUniqueId) {
        ContentValues values = new ContentValues();
        values.put("server_uid", toServerUniqueId);
        return update(values, "server_uid=?", new String[]{fromServerUniqueId});
    }

    private int update(ContentValues values, String selection, String[] selectionArgs) {
        synchronized (mDatabaseLock) {
            try {
                return getWritableDatabase().update(TABLE_NAME, values, selection, selectionArgs);
            } catch (Exception e) {
                DebugLog.log(TAG + "update: " + e);
                return 0;
            }
        }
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
