/*
 * Keeps a per-server record of files in the SmartDelete table, with remote path, local path, size,
 * modification time and a hash key, and offers count, list, existence, upsert, delete and repair
 * operations on it. Every query filters on server_uid plus optional path clauses: prefix matches
 * from createSqlLikeStr for the simple count and the deletes, and substring matches built by the
 * inner QueryString helper for the filtered count and the paged list. Most operations take a
 * handle from the base class and run inside the shared mDatabaseLock. insertItem stores an
 * item_key from getRemotePathHashCode, which isSmartDeleteItem and the single-argument queryItem
 * later read back. updateDBLocalPath and upgradeRemotePathData work on a handle the caller passes
 * in.
 */
package com.zendavel.qsyncpro.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.zendavel.qsyncpro.QsyncApplication;
import com.zendavel.qsyncpro.database.base.QsyncProDatabase;
import com.zendavel.qsyncpro.datastruct.FileItem;
import com.zendavel.qsyncpro.nasfilelist.FolderSyncPairManager;
import com.zendavel.qsyncpro.transferstatus.SyncUtils;
import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SmartDeleteDatabaseManager extends QsyncProDatabase
{
    /**
     * Created eagerly when the class loads; with the constructor private, getInstance is the only
     * way to reach it, so all callers share this one instance.
     */
    private static final SmartDeleteDatabaseManager ourInstance = new SmartDeleteDatabaseManager();

    public static SmartDeleteDatabaseManager getInstance()
    {
        return ourInstance;
    }

    private SmartDeleteDatabaseManager()
    {
    }

    /**
     * Counts rows whose server_uid matches, joined with the prefix clause from createSqlLikeStr.
     * Any query error is logged and the method returns 0.
     */
    public long getCount(String serverUid, List<String> remoteDirList)
    {
        long numEntries = 0;
        String sqlLikeStr = createSqlLikeStr(remoteDirList, "file_remote_path");
        SQLiteDatabase db = getReadableDatabase();
        synchronized (mDatabaseLock)
        {
            try
            {
                numEntries = DatabaseUtils.queryNumEntries(db, "SmartDelete", "server_uid=? and " + sqlLikeStr, new String[]{serverUid});
            }
            catch (Exception e)
            {
                DebugLog.log(e);
            }
        }
        return numEntries;
    }

    /**
     * Uses the same selection as the paged queryItemList, so the count matches the rows that list
     * would give without paging. Offset and limit are -1, so no LIMIT is built, and the parsed
     * sort order is not used here.
     */
    public long getCount(String serverUid, List<String> remoteDirList, List<String> localDirList, String sortValue)
    {
        long numEntries = 0;
        QueryString queryString = new QueryString(serverUid, remoteDirList, localDirList, -1, -1, sortValue).invoke();
        String selection = queryString.getSelection();
        String[] selectionArgs = queryString.getSelectionArgs();
        SQLiteDatabase db = getReadableDatabase();
        synchronized (mDatabaseLock)
        {
            try
            {
                numEntries = DatabaseUtils.queryNumEntries(db, "SmartDelete", selection, selectionArgs);
            }
            catch (Exception e)
            {
                DebugLog.log(e);
            }
        }
        return numEntries;
    }

    /**
     * The local filter is a single empty string, which createSqlLikeStrFrontAndEnd skips, so only
     * the remote substring filter applies. Passing -1, -1 builds no LIMIT, and "0,0" traces to
     * sortBy 0 and direction 0, giving "file_remote_path ASC".
     */
    public List<FileItem> queryItemList(String serverUid, List<String> remoteDirList)
    {
        return queryItemList(serverUid, remoteDirList, Arrays.asList(""), -1, -1, "0,0");
    }

    /**
     * A null remote list returns an empty list before any query. Worked example: offset 20 and
     * limit 10 give the limit string "20,10", which skips 20 rows and returns the next 10.
     */
    public List<FileItem> queryItemList(String serverUid, List<String> remoteDirList, List<String> localDirList, long iOffset, long iLimit, String sortValue)
    {
        List<FileItem> lFileItemList = new ArrayList<>();
        if (remoteDirList == null)
        {
            return lFileItemList;
        }
        QueryString queryString = new QueryString(serverUid, remoteDirList, localDirList, iOffset, iLimit, sortValue).invoke();
        String selection = queryString.getSelection();
        String[] selectionArgs = queryString.getSelectionArgs();
        String limitStr = queryString.getLimitStr();
        String orderBy = queryString.getOrderBy();
        SQLiteDatabase db = getReadableDatabase();
        synchronized (mDatabaseLock)
        {
            Cursor cursor = null;
            try
            {
                cursor = db.query("SmartDelete", null, selection, selectionArgs, null, null, orderBy, limitStr);
                if ((cursor != null) && cursor.moveToFirst())
                {
                    do
                    {
                        String remotePath = cursor.getString(cursor.getColumnIndex("file_remote_path"));
                        String localPath = cursor.getString(cursor.getColumnIndex("file_local_path"));
                        String fileSize = cursor.getString(cursor.getColumnIndex("file_size"));
                        String lastModTime = cursor.getString(cursor.getColumnIndex("modify_time"));
                        String serverUniqueId = cursor.getString(cursor.getColumnIndex("server_uid"));

                        // The folder flag comes from the form of the remote path through
                        // SyncUtils.isDirectoryByPath, not from the stored is_folder column.
                        FileItem item = FileItem.newFileItem(SyncUtils.isDirectoryByPath(remotePath), localPath, remotePath);
                        item.setSize(fileSize);
                        item.setTime(lastModTime);
                        item.setServerUniqueId(serverUniqueId);
                        lFileItemList.add(item);
                    } while (cursor.moveToNext());
                }
            }
            catch (Exception e)
            {
                // Items read before the failure stay in the list, so a partial result can be
                // returned.
                e.printStackTrace();
            }
            finally
            {
                if (cursor != null)
                {
                    cursor.close();
                }
            }
        }
        return lFileItemList;
    }

    /**
     * Recomputes file_local_path for every row from the current folder-pair settings in two
     * phases. First it reads all rows in _id order and looks up each local path; then it writes
     * the collected paths in one transaction. Rows whose lookup yields null or an empty path keep
     * their stored value.
     */
    public void updateDBLocalPath(SQLiteDatabase db)
    {
        // Refreshes the folder-pair information before any getFolderSyncLocalDir lookup in the
        // loop below.
        FolderSyncPairManager.getInstance(QsyncApplication.mAppContext).initPairFolderInfo();
        List<UpdateDBLocalPathInfo> localPathList = new ArrayList<>();
        synchronized (mDatabaseLock)
        {
            Cursor cursor = null;
            try
            {
                cursor = db.query("SmartDelete", null, null, null, null, null, "_id");
                if ((cursor != null) && cursor.moveToFirst())
                {
                    do
                    {
                        // The per-row try lets one bad row be skipped while the scan continues
                        // with the rest.
                        try
                        {
                            int iID = cursor.getInt(cursor.getColumnIndex("_id"));
                            String remotePath = cursor.getString(cursor.getColumnIndex("file_remote_path"));
                            String serverUniqueId = cursor.getString(cursor.getColumnIndex("server_uid"));
                            String localPath = FolderSyncPairManager.getInstance(QsyncApplication.mAppContext).getFolderSyncLocalDir(serverUniqueId, remotePath);
                            if ((localPath != null) && !localPath.isEmpty())
                            {
                                localPathList.add(new UpdateDBLocalPathInfo(iID, localPath));
                            }
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    } while (cursor.moveToNext());
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            finally
            {
                if (cursor != null)
                {
                    cursor.close();
                }
            }
        }
        // Writing only after the read cursor is closed keeps the updates from running while the
        // scan is still open.
        synchronized (mDatabaseLock)
        {
            if (localPathList.size() > 0)
            {
                // All updates share one transaction: if any update throws,
                // setTransactionSuccessful is skipped and endTransaction rolls back every change
                // in the batch.
                db.beginTransaction();
                try
                {
                    for (UpdateDBLocalPathInfo updateDBLocalPathInfo : localPathList)
                    {
                        ContentValues cv = new ContentValues();
                        cv.put("file_local_path", updateDBLocalPathInfo.localPath);
                        db.update("SmartDelete", cv, "_id" + "=?", new String[]{String.valueOf(updateDBLocalPathInfo._id)});
                    }
                    db.setTransactionSuccessful(); // commit your changes
                }
                catch (Exception e)
                {
                    DebugLog.log(e);
                }
                finally
                {
                    db.endTransaction();
                }
            }
        }
    }

    /**
     * Holds the inputs of a list or count query and turns them into SQL pieces. The getters return
     * null until invoke() has run, so callers must chain invoke() right after construction. The
     * constructor reads sortValue as "by,direction"; for example "1,1" sets sortBy 1 and direction
     * 1. Without a comma both stay 0, and a part that is not a number makes Integer.valueOf throw
     * NumberFormatException.
     */
    private class QueryString
    {
        private String serverUniqueId;
        private List<String> remoteDirList;
        private List<String> localDirList;
        private long offset;
        private long limit;
        private String orderBy;
        private String limitStr;
        private String selection;
        private String[] selectionArgs;
        private int sortBy = 0;
        private int sortDirection = 0;

        public QueryString(String serverUniqueId, List<String> remoteDirList, List<String> localDirList, long iOffset, long iLimit, String sortValue)
        {
            this.serverUniqueId = serverUniqueId;
            this.remoteDirList = remoteDirList;
            this.localDirList = localDirList;
            this.offset = iOffset;
            this.limit = iLimit;
            if (sortValue != null)
            {
                if (sortValue.contains(","))
                {
                    String[] sortVlArr = sortValue.split(",");
                    sortBy = Integer.valueOf(sortVlArr[0]);
                    sortDirection = Integer.valueOf(sortVlArr[1]);
                }
            }
        }

        public String getOrderBy()
        {
            return orderBy;
        }

        public String getLimitStr()
        {
            return limitStr;
        }

        public String getSelection()
        {
            return selection;
        }

        public String[] getSelectionArgs()
        {
            return selectionArgs;
        }

        /**
         * Produces orderBy, limitStr, selection and selectionArgs from the stored fields. Each
         * call overwrites the previous results.
         */
        public QueryString invoke()
        {
            // sort by
            orderBy = null;
            // sortBy 0 sorts by remote path, 1 by modification time and 4 by local path.
            switch (sortBy)
            {
                case 0:
                    orderBy = "file_remote_path";
                    break;
                case 1:
                    orderBy = "modify_time";
                    break;
                case 4:
                    orderBy = "file_local_path";
                    break;
            }
            // sort direction
            if (sortDirection == 0)
            {
                orderBy += " ASC";
            }
            else if (sortDirection == 1)
            {
                orderBy += " DESC";
            }
            limitStr = null;
            // A LIMIT is built only when the limit is positive and the offset is non-negative, so
            // the -1, -1 used by the count and the short list form gives no LIMIT. The string uses
            // the "offset,count" form.
            if ((limit > 0) && (offset >= 0))
            {
                limitStr = offset + "," + limit;
            }

            // Within one list, entries are joined with AND; the remote and local groups are joined
            // with OR when both are present. Example: remote ["/a"] and local ["x"] give
            // server_uid=? and (file_remote_path like "%/a%" or file_local_path like "%x%"). Only
            // the server id is a bound argument; path values are written into the SQL text as
            // escaped literals.
            String remoteSqlLike = createSqlLikeStrFrontAndEnd(remoteDirList, "file_remote_path");
            String localSqlLike = createSqlLikeStrFrontAndEnd(localDirList, "file_local_path");
            String whereStr = "server_uid" + "=? ";
            if (!remoteSqlLike.isEmpty() && !localSqlLike.isEmpty())
            {
                whereStr += " and (" + remoteSqlLike + " or " + localSqlLike + ")";
            }
            else if (!remoteSqlLike.isEmpty())
            {
                whereStr += " and (" + remoteSqlLike + ")";
            }
            else if (!localSqlLike.isEmpty())
            {
                whereStr += " and (" + localSqlLike + ")";
            }
            selection = whereStr;
            selectionArgs = new String[]{serverUniqueId};
            return this;
        }
    }

    /**
     * Carries a row id and its recomputed local path from the read phase of updateDBLocalPath to
     * the write phase.
     */
    private static class UpdateDBLocalPathInfo
    {
        public int _id;
        public String localPath;

        public UpdateDBLocalPathInfo(int _id, String localPath)
        {
            this._id = _id;
            this.localPath = localPath;
        }
    }

    /**
     * True when at least one row has exactly this server id and remote path; query errors are
     * printed and give false.
     */
    public boolean queryItem(String serverUId, String remotePath)
    {
        Cursor cur = null;
        String selection = String.format("%s=? and %s=?", "server_uid", "file_remote_path");
        String[] selectionArgs = new String[]{serverUId, remotePath};
        boolean isExist = false;
        SQLiteDatabase db = getReadableDatabase();
        synchronized (mDatabaseLock)
        {
            try
            {
                cur = db.query("SmartDelete", null, selection, selectionArgs, null, null, null);
                if ((cur != null) && cur.getCount() > 0)
                {
                    isExist = true;
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            finally
            {
                if (cur != null)
                {
                    cur.close();
                }
            }
        }
        return isExist;
    }

    /**
     * True when the server has an entry with this item key (see getRemotePathHashCode) for the
     * local path. False on any query error.
     */
    public boolean isSmartDeleteItem(String serverUId, int itemKey, String localPath)
    {
        boolean isExist = false;
        SQLiteDatabase db = getReadableDatabase();
        synchronized (mDatabaseLock)
        {
            try
            {
                isExist = DatabaseUtils.queryNumEntries(db, "SmartDelete", "server_uid=? and item_key=? and file_local_path=?",
                        new String[]{serverUId, String.valueOf(itemKey), localPath}) > 0;
            }
            catch (Exception e)
            {
                DebugLog.log(e);
            }
        }
        return isExist;
    }

    /**
     * Run after the version-4 upgrade, whose copy leaves is_folder 0 in every row: sets is_folder
     * from the form of each remote path (a folder path ends with "/").
     */
    public void upgradeRemotePathData(SQLiteDatabase db)
    {
        synchronized (mDatabaseLock)
        {
            ContentValues folder = new ContentValues();
            folder.put("is_folder", 1);
            // substr with a start of -1 and length 1 takes the last character of the path. Rows
            // whose path does not end with "/" are left untouched.
            int count = db.update("SmartDelete", folder, "substr(file_remote_path, -1, 1)=?", new String[]{"/"});
            DebugLog.log("SmartDelete upgradeRemotePathData, folders:" + count);
        }
    }

    /**
     * Returns the item keys of every row for the server; repeated keys collapse into one entry of
     * the set. Errors are logged, and the keys read before the failure are returned.
     */
    public Set<Integer> queryItem(String serverUId)
    {
        Cursor cur = null;
        Set<Integer> keys = new HashSet<>();
        SQLiteDatabase db = getReadableDatabase();

        try
        {
            cur = db.query("SmartDelete", null, "server_uid" + "=?", new String[]{serverUId}, null, null, null);
            if ((cur != null) && cur.moveToFirst())
            {
                do
                {
                    keys.add(cur.getInt(cur.getColumnIndex("item_key")));
                } while (cur.moveToNext());
            }
        }
        catch (Exception e)
        {
            DebugLog.log(e);
        }
        finally
        {
            if (cur != null)
            {
                cur.close();
            }
        }
        return keys;
    }

    /**
     * Upserts one row per item, keyed by server id and formatted remote path. All ContentValues
     * are built before the lock is taken, so the time spent holding it covers only the database
     * work.
     */
    public void insertItem(String serverUId, List<FileItem> fileItemList)
    {
        List<ContentValues> addItemList = new ArrayList<>();
        for (FileItem fileItem : fileItemList)
        {
            String remotePath = SyncUtils.formatPath(fileItem.isFolderType(), fileItem.getTargetPath(), fileItem.getName());
            String localPath = SyncUtils.formatPath(fileItem.isFolderType(), fileItem.getDownloadDestPath(), fileItem.getName());
            ContentValues values = new ContentValues();
            values.put("server_uid", serverUId);
            values.put("file_remote_path", remotePath);
            values.put("file_local_path", localPath);
            values.put("file_size", fileItem.getSize());
            values.put("modify_time", fileItem.getTime());
            // The key combines server id, remote path, time and size, so an item with a changed
            // time or size generally gets a new key and isSmartDeleteItem no longer matches it.
            int itemKey = getRemotePathHashCode(serverUId, remotePath, fileItem.getTime(), fileItem.getSize());
            values.put("item_key", itemKey);
            addItemList.add(values);
        }

        SQLiteDatabase db = getWritableDatabase();
        synchronized (mDatabaseLock)
        {
            try
            {
                db.beginTransaction();
                for (ContentValues values : addItemList)
                {
                    String remotePath = values.getAsString("file_remote_path");
                    String where = String.format("%s=? and %s=?", "server_uid", "file_remote_path");
                    // Updates first and inserts only when no row changed. If the input repeats a
                    // path, the later item updates the row the earlier one inserted instead of
                    // adding a second row.
                    long nCheck = db.update("SmartDelete", values, where, new String[]{serverUId, remotePath});
                    if (nCheck <= 0)
                    {
                        db.insert("SmartDelete", null, values);
                        DebugLog.log("Insert Smart Delete, path:" + remotePath);
                    }
                }
                // Inserts and updates commit together; an exception skips this call, and
                // endTransaction rolls back the whole batch.
                db.setTransactionSuccessful();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            finally
            {
                db.endTransaction();
            }
        }
    }

    /**
     * Deletes rows for the server whose remote path starts with one of the prefixes. Unlike
     * deleteItemByServerUniqueId, errors are not caught here and reach the caller.
     */
    public int deleteItem(String serverUId, List<String> remoteDirList)
    {
        String sqlLikeStr = createSqlLikeStr(remoteDirList, "file_remote_path");
        SQLiteDatabase db = getWritableDatabase();
        synchronized (mDatabaseLock)
        {
            return db.delete("SmartDelete", String.format("%s=? and (%s)", "server_uid", sqlLikeStr), new String[]{serverUId});
        }
    }

    /**
     * Deletes only the row whose remote path equals the given path exactly; returns the number of
     * rows removed.
     */
    public int deleteItem(String serverUId, String remotePath)
    {
        SQLiteDatabase db = getWritableDatabase();
        synchronized (mDatabaseLock)
        {
            return db.delete("SmartDelete", String.format("%s=? and %s=?", "server_uid", "file_remote_path"), new String[]{serverUId, remotePath});
        }
    }

    /**
     * Removes every row for the server; on an error it logs it and returns 0.
     */
    public int deleteItemByServerUniqueId(String serverUId)
    {
        int result = 0;
        SQLiteDatabase db = getWritableDatabase();
        synchronized (mDatabaseLock)
        {
            try
            {
                result = db.delete("SmartDelete", String.format("%s=?", "server_uid"), new String[]{serverUId});
            }
            catch (Exception e)
            {
                DebugLog.log(e);
            }
        }
        return result;
    }

    /**
     * With isList true the path is used as a prefix, removing it and any row whose remote path
     * starts with it; with false only the exact row is removed.
     */
    public int deleteByRemotePath(boolean isList, String serverUniqueId, String remotePath)
    {
        return isList ? deleteItem(serverUniqueId, Arrays.asList(remotePath)) : deleteItem(serverUniqueId, remotePath);
    }

    // Doubles embedded double quotes so a value stays inside its quoted SQL literal
    private static String escapeSqlQuoted(String value)
    {
        return (value == null) ? null : value.replace("\"", "\"\"");
    }

    /**
     * Exact, case-sensitive prefix match. For example, ["/a", "/b"] gives:
     * substr(file_remote_path, 1, length("/a")) = "/a" OR substr(file_remote_path, 1, length("/b")) = "/b".
     * An empty list gives "".
     */
    private static String createSqlLikeStr(List<? extends String> strList, String targetStr)
    {
        String resultStr = "";
        for (int i = 0; i < strList.size(); i++)
        {
            String prefix = escapeSqlQuoted(strList.get(i));
            resultStr += "substr(" + targetStr + ", 1, length(\"" + prefix + "\")) = \"" + prefix + "\"";
            if (i != (strList.size() - 1))
            {
                resultStr += " OR ";
            }
        }

        return resultStr;
    }

    /**
     * Builds an AND-joined substring filter, skipping empty entries. For example ["", "/a", "b"]
     * gives file_remote_path like "%/a%" AND file_remote_path like "%b%", and a list of only empty
     * strings gives "". Only double quotes are escaped, so a % or _ in a value still acts as a
     * LIKE wildcard.
     */
    private static String createSqlLikeStrFrontAndEnd(List<? extends String> strList, String targetStr)
    {
        String resultStr = "";
        int nCount = 0;
        for (int i = 0; i < strList.size(); i++)
        {
            if (strList.get(i).isEmpty())
            {
                continue;
            }
            nCount++;
            if (nCount == 1)
            {
                resultStr = targetStr + " like \"%" + escapeSqlQuoted(strList.get(i)) + "%\"";
            }
            else
            {
                resultStr += " AND " + targetStr + " like \"%" + escapeSqlQuoted(strList.get(i)) + "%\"";
            }
        }
        return resultStr;
    }

    /**
     * The key is the String hashCode of the plain concatenation with no separator; hashCode
     * depends only on the characters, so equal inputs give equal keys across runs. A null part is
     * concatenated as the text "null".
     */
    public static int getRemotePathHashCode(String serverUid, String remotePath, String sModTime, String sFileSize)
    {
        String key = serverUid + remotePath + sModTime + sFileSize;
        return key.hashCode();
    }
}
