/*
 * Decides whether a remote path or file should be left out of sync, and keeps per-server
 * black-list and file-name filter tables cached in memory from BlackListDatabaseManager.
 * initFilterList loads both tables and can start a background sweep that drops rows for servers
 * QBW_ServerController no longer resolves. The block-path insert, update and delete methods write
 * to the database and then reload the cache. isPathInAllFilterList runs its checks in a fixed
 * order and returns the first FilterReason that applies, reading each table under its lock.
 * File-filter edits through updateFileFilter and deleteFileFilter leave the cache as loaded until
 * updateFileFilterList or initFilterList runs.
 */
package com.zendavel.qsyncpro.nasfilelist;

import android.content.ContentValues;
import android.content.Context;

import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.zendavel.qsyncpro.commonType.EnumUtil.DbBlackListAddBy;
import com.zendavel.qsyncpro.commonType.EnumUtil.FilterReason;
import com.zendavel.qsyncpro.database.BlackListDatabaseManager;
import com.zendavel.qsyncpro.database.SmartDeleteDatabaseManager;
import com.zendavel.qsyncpro.transferstatus.SyncUtils;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_ServerController;
import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Set;

import org.apache.commons.io.FilenameUtils;

import static com.zendavel.qsyncpro.commonType.EnumUtil.FilterReason.FILTER_DEFAULT_NOT_SYNC_FOLDER;
import static com.zendavel.qsyncpro.commonType.EnumUtil.FilterReason.FILTER_EMPTY_PATH;
import static com.zendavel.qsyncpro.commonType.EnumUtil.FilterReason.FILTER_FILE_NAME;
import static com.zendavel.qsyncpro.commonType.EnumUtil.FilterReason.FILTER_NONE;
import static com.zendavel.qsyncpro.commonType.EnumUtil.FilterReason.FILTER_NOT_SYNC_FOLDER;
import static com.zendavel.qsyncpro.commonType.EnumUtil.FilterReason.FILTER_PAUSE_DISABLED_SYNC_FOLDER;
import static com.zendavel.qsyncpro.commonType.EnumUtil.FilterReason.FILTER_REMOTE_PATH_IN_BLACK_LIST;
import static com.zendavel.qsyncpro.commonType.EnumUtil.FilterReason.FILTER_SMART_DELETE;

/**
 * Single process-wide instance obtained through getInstance; the Context given when it is first
 * created is kept for all later database queries.
 */
final public  class FilterDirManager
{

    private Context mContext =  null;
    /**
     * Server unique id to its list of blocked remote path prefixes; reloads replace the whole
     * table rather than editing it in place.
     */
    private Hashtable<String, ArrayList<String>> mBlackDirList = new Hashtable<>();
    /**
     * Server unique id to its list of file-name patterns, matched only against the last path
     * segment of non-directory paths.
     */
    private Hashtable<String, ArrayList<String>> mFileFilterList = new Hashtable<>();
    private static FilterDirManager ourInstance = null;
    /**
     * Guard reads and reference swaps of the black-list table and the file-filter table
     * respectively.
     */
    private static final Object mBlackDirObjLock = new Object();
    private static final Object mFileFilterObjLock = new Object();

    /**
     * Patterns written as file-filter rows for a server by addDefaultFilterStrings, one row each,
     * in this order.
     */
    public static final String[] DEFAULT_FILTER_STRING = {
        "#*.*",
        "*.!BW!",
        "*.~*",
        "*.crdownload",
        "*.NU*",
        "*.part*",
        ".*",
        "~*.*",
        "thumbs.db"
    };

    @Deprecated
    private Set<Integer> mSmartDeleteSet = null;

    /**
     * Creates the instance on the first call only; the context passed on later calls is ignored.
     */
    public static FilterDirManager getInstance(Context context)
    {
        if(ourInstance == null)
        {
            ourInstance = new FilterDirManager(context);
        }
        return ourInstance;
    }
    private FilterDirManager(Context context)
    {
        mContext = context;
    }

    /**
     * Reloads both cached tables from the database, each swapped under its own lock, so a reader
     * gets either the old or the new table. Pass true to also start the stale-server sweep; the
     * block-path mutators below pass false.
     */
    public void initFilterList(boolean isCheckValid)
    {
        BlackListDatabaseManager blackListDatabaseManager = BlackListDatabaseManager.getInstance();

        synchronized (mBlackDirObjLock) {
            mBlackDirList = blackListDatabaseManager.query(mContext);
        }

        synchronized (mFileFilterObjLock) {
            mFileFilterList = blackListDatabaseManager.queryFileFilter(mContext, true);
        }

        if(isCheckValid) {
            checkDataValid();
        }
    }

    /**
     * Runs on a new thread and returns at once. For each server id in the black-list table that
     * QBW_ServerController cannot resolve, it deletes that server's database rows and drops its
     * entries from both cached tables. An exception is printed and ends the sweep, leaving the
     * remaining ids unchecked.
     */
    private void checkDataValid()
    {
        Thread ThreadTaskDeleteInvalidData = new Thread(new Runnable() {
            @Override
            public void run() {
                QBW_ServerController serverController = new QBW_ServerController(mContext);
                synchronized (mFileFilterObjLock) {
                    try {
                        // Iterate over a copy, entries are removed from the table inside the loop
                        ArrayList<String> keySet = new ArrayList<>(mBlackDirList.keySet());
                        for (String key : keySet) {
                            if (serverController.getServer(key) == null) {
                                BlackListDatabaseManager.getInstance().deleteByServerUniqueId(key);
                                mBlackDirList.remove(key);
                                mFileFilterList.remove(key);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        ThreadTaskDeleteInvalidData.start();
    }

    /**
     * Reloads only the file-filter table; the black-list table keeps its current contents.
     */
    public void updateFileFilterList()
    {
        BlackListDatabaseManager blackListDatabaseManager = BlackListDatabaseManager.getInstance();
        synchronized (mFileFilterObjLock) {
            mFileFilterList = blackListDatabaseManager.queryFileFilter(mContext, true);
        }
    }

    /**
     * Checks run in this order and the first hit wins: empty path, path outside any sync folder
     * pair, disabled pair, built-in system folder names, black-listed prefix, and then the
     * file-name filter.
     */
    public FilterReason isPathInAllFilterList(String serverUniqueId,String path){
        String remotePath=path;

        //Filter(Not in remote folder, black list, default rule)
        if(remotePath == null || remotePath.isEmpty()){
            DebugLog.log( "Filter: Path is empty, path:"+path);
            return FILTER_EMPTY_PATH;
        }

        boolean isSyncRemoteFld= FolderSyncPairManager.getInstance(mContext).isFolderSyncRemoteFolder(serverUniqueId,remotePath);
        if(!isSyncRemoteFld){
            DebugLog.log( "Filter: Path is filtered by NOT sync folder, path:"+path);
            return FILTER_NOT_SYNC_FOLDER;
        }

        boolean isRemotePathEnabled=FolderSyncPairManager.getInstance(mContext).isRemotePathEnabled(serverUniqueId,remotePath);
        if(!isRemotePathEnabled){
            DebugLog.log( "Filter: Path is filtered by current directory is disabled, path:"+path);
            return FILTER_PAUSE_DISABLED_SYNC_FOLDER;
        }

        if(isDefaultFilterDirectory(remotePath)){
            DebugLog.log( "Filter: Path is filtered by matching default filter, path:"+path);
            return FILTER_DEFAULT_NOT_SYNC_FOLDER;
        }

        // Prefix matching (true) means every path beneath a blocked folder is filtered as well.
        if(isPathInBlackList(serverUniqueId, remotePath, true)){
            DebugLog.log( "Filter: Path is in black filter list, path:"+path);
            return FILTER_REMOTE_PATH_IN_BLACK_LIST;
        }

        // Only paths that SyncUtils does not treat as directories reach this check, and only their
        // last segment is matched, e.g. '/Docs/notes/a.part1' is checked as 'a.part1'.
        if( (!SyncUtils.isDirectoryByPath(remotePath)) && isFileNameInFileFilterList(serverUniqueId,FilenameUtils.getName(remotePath)) ){
            DebugLog.log( "Filter: Path is in file filter list, path:"+path);
            return FILTER_FILE_NAME;
        }

        return FILTER_NONE;
    }

    /**
     * Consults only the smart delete database, keyed by server, dlcID and local path. Returns
     * FILTER_SMART_DELETE on a hit and FILTER_NONE otherwise.
     */
    public FilterReason isPathInSmartDeleteList(String serverUniqueId,int dlcID, String localPath, String remoteRootPath, String targteFileNamePath){

        boolean isSmartDeleteItem=false;
        //Filter(Transfer data, smart delete list)
        isSmartDeleteItem= SmartDeleteDatabaseManager.getInstance().isSmartDeleteItem(serverUniqueId,dlcID,localPath);//it is in smart delete list
        if(isSmartDeleteItem==true) {
            DebugLog.log("Filter: Path is in Smart Delete list-1, path:" + localPath);
            return FILTER_SMART_DELETE;
        }

        return FILTER_NONE;
    }

    /**
     * With isNeedMatchFileName true, src is blocked when it starts with any entry for the server,
     * so an entry '/Photos/' blocks '/Photos/2020/a.jpg'. With false, src must equal an entry
     * exactly. An unknown server id or an empty list gives false. Only the list lookup happens
     * under the lock; matching then runs on an array copy.
     */
    public boolean isPathInBlackList(String serverUniqueId, String src, boolean isNeedMatchFileName)
    {
        ArrayList<String> blackListArray=null;
        synchronized (mBlackDirObjLock) {
            blackListArray = mBlackDirList.get(serverUniqueId);
        }

        if (blackListArray == null || blackListArray.size() == 0) {
            return false;
        }

        String filterArray[] = blackListArray.toArray(new String[blackListArray.size()]);
        // Filtering a one-element set is the same as applying the predicate to src, so a non-empty
        // result means a match.
        Set<String> set = Collections.singleton(src);
        Collection<String> tmpW;
        if(isNeedMatchFileName) {
            tmpW = Collections2.filter(set, filterFileNameStartWith(filterArray));
        }
        else
        {
            tmpW = Collections2.filter(set, filterFileNameEquals(filterArray));
        }

        if (tmpW.size() > 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * True when the input starts with at least one filter; every filter is checked and the results
     * are OR-ed together.
     */
    private Predicate<String> filterFileNameStartWith(String[] filterArray)
    {
        return new Predicate<String>() {
            @Override
            public boolean apply(String input) {
                String[] filters = filterArray;
                if (filters.length <= 0) {
                    return false;
                } else {
                    boolean finalResult = false;
                    for (String eachFl : filters) {
                        boolean tempResult = false;
                        tempResult = input.startsWith(eachFl);
                        finalResult = finalResult | tempResult;
                    }
                    return finalResult;
                }
            }
        };
    }

    /**
     * Same scheme as the prefix predicate, but each filter must equal the whole input.
     */
    private Predicate<String> filterFileNameEquals(String[] filterArray)
    {
        return new Predicate<String>() {
            @Override
            public boolean apply(String input) {
                String[] filters = filterArray;
                if (filters.length <= 0) {
                    return false;
                } else {
                    boolean finalResult = false;
                    for (String eachFl : filters) {
                        boolean tempResult = false;
                        tempResult = input.equals(eachFl);
                        finalResult = finalResult | tempResult;
                    }
                    return finalResult;
                }
            }
        };
    }

    /**
     * Joins all filters into one alternation, e.g. ['a', 'b', 'c'] becomes 'a|b|c', and passes it
     * with the input to SyncUtils.isMatch. An empty array matches nothing.
     */
    private Predicate<String> filterFileNameContains(String[] filterArray)
    {
        return new Predicate<String>() {
            @Override
            public boolean apply(String input) {
                String[] filters = filterArray;
                String regEx = "";
                if (filters.length > 1) {
                    String tempString = "";
                    for (String eachFl : filters) {
                        tempString += eachFl + "|";
                    }
                    // Drops the trailing '|' left by the loop.
                    regEx = tempString.substring(0, tempString.length() - 1);
                } else if (filters.length > 0) {
                    regEx = filters[0];
                } else {
                    return false;
                }
                return SyncUtils.isMatch(regEx, input);
            }
        };
    }

    /**
     * Writes the block path through the database manager, then reloads both tables without the
     * stale-server sweep so the next check sees the new entry.
     */
    public void insertBlockPathNotDuplicated(String serverUniqueId, String blockPath,boolean isteamfolder, boolean isOpenG, DbBlackListAddBy userType)
    {
        BlackListDatabaseManager blackListDatabaseManager = BlackListDatabaseManager.getInstance();
        blackListDatabaseManager.insertBlockPathNotDuplicated(serverUniqueId, blockPath,isteamfolder,userType);

        initFilterList(false);
    }

    /**
     * Returns the database's affected-row count; the cache is reloaded even when zero rows
     * changed.
     */
    public int updateBlackList(String serverUniqueId, String oldBlockPath, String newBlockPath)
    {
        int affectedRows = 0;
        BlackListDatabaseManager blackListDatabaseManager = BlackListDatabaseManager.getInstance();
        affectedRows = blackListDatabaseManager.update(mContext, serverUniqueId, oldBlockPath, newBlockPath);

        initFilterList(false);
        return affectedRows;
    }

    public int deleteBlackList(String serverUniqueId, String blockPath, DbBlackListAddBy userType)
    {
        int affectedRows = 0;
        BlackListDatabaseManager blackListDatabaseManager = BlackListDatabaseManager.getInstance();
        affectedRows = blackListDatabaseManager.delete(mContext, serverUniqueId, blockPath,true, userType);

        //For /home/.Qsync/ also delete the "qtf://" entry
        if(blockPath.equals("/home/.Qsync/")) {
            // The counts from both deletes are summed into the return value.
            affectedRows += blackListDatabaseManager.delete(mContext, serverUniqueId, "qtf://", true, userType);
        }

        initFilterList(false);
        return affectedRows;
    }

    /**
     * Flags built-in system folders by passing one alternation of names to SyncUtils.isMatch, and
     * also flags any path that contains '.wfm_upload_' anywhere.
     */
    private boolean isDefaultFilterDirectory(String src)
    {
        boolean isMatch = SyncUtils.isMatch("\\/.qsync|\\/.qsyncing_db|\\/.timemachine|\\/.syncing_db|\\/@Recycle|\\/@Recently-Snapshot", src);
        return isMatch|src.contains(".wfm_upload_");
    }

    private boolean isFileNameInFileFilterList(String serverUniqueId, String src)
    {
        ArrayList<String> fileFilterList=null;
        synchronized (mFileFilterObjLock) {
            fileFilterList = mFileFilterList.get(serverUniqueId);
        }

        if (fileFilterList == null || fileFilterList.size() == 0)
        {
            return false;
        }

        String filterArray[] = fileFilterList.toArray(new String[fileFilterList.size()]);

        Set<String> set = Collections.singleton(src);
        Collection<String> tmpW = Collections2.filter(set, filterFileNameContains(filterArray));
        if(tmpW.size() > 0)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Writes to the database only; the cached file-filter table keeps its old contents until
     * updateFileFilterList or initFilterList runs.
     */
    public int updateFileFilter(String serverUniqueId, String oldFilterString, String newFilterString)
    {
        BlackListDatabaseManager blackListDatabaseManager = BlackListDatabaseManager.getInstance();
        return blackListDatabaseManager.updateFileFilter(mContext, serverUniqueId, oldFilterString, newFilterString);
    }

    /**
     * Database-only delete, like updateFileFilter; returns the manager's count.
     */
    public int deleteFileFilter(String serverUniqueId, String filterString)
    {
        BlackListDatabaseManager blackListDatabaseManager = BlackListDatabaseManager.getInstance();
        return blackListDatabaseManager.deleteFileFilter(mContext, serverUniqueId, filterString);
    }

    @Deprecated
    private Set<Integer> updateSmartDeleteHashItem(String serverUniqueId)
    {
        SmartDeleteDatabaseManager databaseManager=SmartDeleteDatabaseManager.getInstance();
        return databaseManager.queryItem(serverUniqueId);
    }

    private boolean isSmartDeleteItem(String serverUid, String path)
    {
        SmartDeleteDatabaseManager smartDeleteDatabaseManager=SmartDeleteDatabaseManager.getInstance();
        return smartDeleteDatabaseManager.queryItem(serverUid, path);
    }

    /**
     * Inserts one file-filter row per DEFAULT_FILTER_STRING for the server, each with an empty
     * root and block path and is_teamfolder "0". It then reloads the file-filter cache so the
     * defaults apply at once.
     */
    public void addDefaultFilterStrings(String serverUniqueId)
    {
        BlackListDatabaseManager blackListDatabaseManager = BlackListDatabaseManager.getInstance();
        ArrayList<ContentValues> defaultFilterList = new ArrayList<>();
        for(String defaultFilterString : DEFAULT_FILTER_STRING)
        {
            ContentValues contentValues = new ContentValues();
            contentValues.put("server_uid", serverUniqueId);
            contentValues.put("share_folder_root", "");
            contentValues.put("block_path", "");
            contentValues.put("is_teamfolder", "0");
            contentValues.put("file_filter", defaultFilterString);
            defaultFilterList.add(contentValues);
        }

        blackListDatabaseManager.insertFileFilter(mContext, defaultFilterList);
        updateFileFilterList();
    }

}
