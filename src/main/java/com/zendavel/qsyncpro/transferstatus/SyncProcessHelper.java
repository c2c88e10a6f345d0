package com.zendavel.qsyncpro.transferstatus;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.common.library.sdcard.QCL_File;
import com.lanmetro.debugtools.DebugLog;
import com.zendavel.qsyncpro.common.CommonResource;
import com.zendavel.qsyncpro.common.util.HttpRequestUtil;
import com.zendavel.qsyncpro.database.OfflineFileInfoDatabaseManager;
import com.zendavel.qsyncpro.database.QsyncTransferDatabase;
import com.zendavel.qsyncpro.database.QsyncTransferDatabaseManager;
import com.zendavel.qsyncpro.database.SyncedViewDatabase;
import com.zendavel.qsyncpro.database.SyncedViewDatabaseManager;
import com.zendavel.qsyncpro.database.base.QsyncProDatabase;
import com.zendavel.qsyncpro.datastruct.FileItem;
import com.zendavel.qsyncpro.filestation.CgiResult;
import com.zendavel.qsyncpro.filestation.QtsFileStationDefineValue;
import com.zendavel.qsyncpro.nasfilelist.FolderSyncPairManager;
import com.zendavel.qsyncpro.process.SyncProcessDefineValue;

import org.apache.commons.io.FilenameUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The records folder sync and offline browsing keep of each file, and the NAS's view of a file.
 * The records are rows of three tables keyed alike (NAS folder "from_path" and name; a folder by
 * its own path and an empty name, see OfflineFileInfoDatabaseManager): the offline file table
 * (what is kept on the device), the synced view (what the file lists show as synced) and the
 * transfer table. The table codes of updateTableTimeAndSize: 4 the offline file table, 5 the
 * transfer table, 6 the synced view.
 */
public class SyncProcessHelper extends QsyncProDatabase {

    private static final String TAG = "SyncProcessHelper - ";
    public static final int TABLE_OFFLINE_FILE = 4;
    public static final int TABLE_TRANSFER = 5;
    public static final int TABLE_SYNCED_VIEW = 6;
    /** NAS status of getNasFileInfo: the item exists. */
    private static final int NAS_EXIST = 2;
    /** NAS status of getNasFileInfo: no such item. */
    private static final int NAS_NOT_EXIST = 5;

    private static SyncProcessHelper sInstance = null;
    private final Context mContext;

    public static synchronized SyncProcessHelper getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new SyncProcessHelper(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        }
        return sInstance;
    }

    private SyncProcessHelper(Context context) {
        mContext = context;
    }

    // ------------------------------------------------------------------ keys

    /** from_path of the item's rows: the folder itself for a folder. */
    private static String rowDir(FileItem item) {
        if (item.isFolderType()) {
            return SyncUtils.formatPath(true, item.getTargetPath(), item.getName());
        }
        return SyncUtils.formatDir(item.getTargetPath());
    }

    /** file_name of the item's rows: "" for a folder. */
    private static String rowName(FileItem item) {
        return item.isFolderType() ? "" : emptyIfNull(item.getName());
    }

    /** to_path of the item's rows: the local folder itself for a folder. */
    private static String rowLocalDir(FileItem item) {
        if (!SyncUtils.isStringNotEmpty(item.getDownloadDestPath())) {
            return "";
        }
        if (item.isFolderType()) {
            return SyncUtils.formatPath(true, item.getDownloadDestPath(), item.getName());
        }
        return SyncUtils.formatDir(item.getDownloadDestPath());
    }

    private static String emptyIfNull(String value) {
        return value == null ? "" : value;
    }

    // ------------------------------------------------------------------ offline file table

    /**
     * The offline record of the NAS item remoteDir/name of the server (a folder: its path and
     * ""), or null.
     */
    public FileItem getOfflineFileInfo(String remoteDir, String name, QCL_Server server) {
        if (server == null) {
            return null;
        }
        return getOfflineFileInfo(server.getNASUid(), server.getNasUserId(), remoteDir, name);
    }

    public FileItem getOfflineFileInfo(String nasUid, String nasUserId, String remoteDir, String name) {
        Cursor cursor = OfflineFileInfoDatabaseManager.getInstance().query(nasUid, nasUserId, remoteDir, name);
        if (cursor == null) {
            return null;
        }
        try {
            return cursor.moveToFirst() ? parseOfflineFileInfo(cursor) : null;
        } finally {
            cursor.close();
        }
    }

    /**
     * The item of the cursor's current row of the offline file table.
     */
    public static FileItem parseOfflineFileInfo(Cursor cursor) {
        if (cursor == null) {
            return null;
        }
        FileItem item = new FileItem();
        item.setItemId(cursor.getInt(cursor.getColumnIndexOrThrow(OfflineFileInfoDatabaseManager.COLUMNNAME_ID)));
        item.setServerUniqueId(text(cursor, OfflineFileInfoDatabaseManager.COLUMNNAME_SERVER_UNIQUEID));
        item.setServerName(text(cursor, OfflineFileInfoDatabaseManager.COLUMNNAME_SERVER_NAME));
        item.setName(text(cursor, OfflineFileInfoDatabaseManager.COLUMNNAME_FILE_NAME));
        item.setExtension(text(cursor, OfflineFileInfoDatabaseManager.COLUMNNAME_EXTENSION));
        item.setSize(text(cursor, OfflineFileInfoDatabaseManager.COLUMNNAME_FILE_TOTAL_SIZE));
        item.setTargetPathAndDisplayPath(text(cursor, OfflineFileInfoDatabaseManager.COLUMNNAME_FROM_PATH),
                text(cursor, OfflineFileInfoDatabaseManager.COLUMNNAME_DISPLAY_PATH));
        item.setDownloadDestPath(text(cursor, OfflineFileInfoDatabaseManager.COLUMNNAME_TO_PATH));
        item.setTransferStatus(cursor.getInt(cursor.getColumnIndexOrThrow(OfflineFileInfoDatabaseManager.COLUMNNAME_TASK_STATUS)));
        String todo = text(cursor, OfflineFileInfoDatabaseManager.COLUMNNAME_TASK_TODO);
        if (!todo.isEmpty()) {
            item.setActionTodo(todo);
        }
        item.setType(text(cursor, OfflineFileInfoDatabaseManager.COLUMNNAME_CONTENT_TYPE));
        item.setInsertTime(text(cursor, OfflineFileInfoDatabaseManager.COLUMNNAME_INSERT_TIME));
        item.setTime(text(cursor, OfflineFileInfoDatabaseManager.COLUMNNAME_MODIFY_TIME));
        item.setCompleteTime(text(cursor, OfflineFileInfoDatabaseManager.COLUMNNAME_COMPLETE_TIME));
        item.setLocalLastModifyTime(text(cursor, OfflineFileInfoDatabaseManager.COLUMNNAME_LOCAL_FILE_LAST_MODIFY_TIME));
        item.setDid(String.valueOf(cursor.getInt(cursor.getColumnIndexOrThrow(OfflineFileInfoDatabaseManager.COLUMNNAME_FOLDER_SYNC))));
        String localDir = item.getDownloadDestPath();
        item.setPath(SyncUtils.isStringNotEmpty(item.getName()) ? SyncUtils.formatPath(localDir, item.getName()) : localDir);
        item.setLocalFile(true);
        return item;
    }

    private static String text(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        if (index < 0) {
            return "";
        }
        String value = cursor.getString(index);
        return value == null ? "" : value;
    }

    /**
     * The offline records of the server inside the NAS folder remoteDir: everything below it
     * (recursive), or only its direct items.
     */
    public List<FileItem> getOfflineDirList(QCL_Server server, String remoteDir, boolean recursive) {
        List<FileItem> list = new ArrayList<>();
        if (server == null || remoteDir == null) {
            return list;
        }
        String dir = SyncUtils.formatDir(remoteDir);
        OfflineFileInfoDatabaseManager manager = OfflineFileInfoDatabaseManager.getInstance();
        Cursor cursor = recursive ? manager.queryByStartWithFolder(server.getUniqueID(), server.getNASUid(), server.getNasUserId(), dir)
                : manager.queryByFolder(server.getUniqueID(), server.getNASUid(), server.getNasUserId(), dir);
        if (cursor == null) {
            return list;
        }
        try {
            while (cursor.moveToNext()) {
                FileItem item = parseOfflineFileInfo(cursor);
                // The folder's own row is no item inside it.
                if (item.getName().isEmpty() && SyncUtils.formatDir(item.getTargetPath()).equals(dir)) {
                    continue;
                }
                if (item.getName().isEmpty()) {
                    // A folder row: name it like any folder item, its parent as target path.
                    String folderPath = item.getTargetPath();
                    item.setName(SyncUtils.getParentFolderName(folderPath));
                    item.setTargetPathAndDisplayPath(SyncUtils.getParentFolderDir(folderPath), item.getDisplayPath());
                    item.setDownloadDestPath(SyncUtils.getParentFolderDir(item.getDownloadDestPath()));
                    item.setType(CommonResource.FOLDER_TYPE);
                }
                list.add(item);
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    /**
     * Writes (adds or replaces) the item's record in the offline file table, for the sync type;
     * the task status is the item's.
     */
    public void insertFileItemIntoDb(Context context, QCL_Server server, FileItem item, TransferTaskParam.SyncType syncType,
                                     TransferStatusDefineValue.TypeCode typeCode) {
        insertFileItemIntoDb(context, server, item, syncType, typeCode, item == null ? 0 : item.getTransferStatus());
    }

    /**
     * As insertFileItemIntoDb, storing taskStatus as the record's task status.
     */
    public void insertFileItemIntoDb(Context context, QCL_Server server, FileItem item, TransferTaskParam.SyncType syncType,
                                     TransferStatusDefineValue.TypeCode typeCode, int taskStatus) {
        if (server == null || item == null) {
            return;
        }
        ContentValues values = commonValues(server, item, syncType);
        values.put(OfflineFileInfoDatabaseManager.COLUMNNAME_DISPLAY_PATH, item.getDisplayPath());
        values.put(OfflineFileInfoDatabaseManager.COLUMNNAME_TASK_STATUS, taskStatus);
        values.put(OfflineFileInfoDatabaseManager.COLUMNNAME_TASK_TODO, item.getActionTodo());
        values.put(OfflineFileInfoDatabaseManager.COLUMNNAME_INSERT_TIME, SyncUtils.isStringNotEmpty(item.getInsertTime())
                ? item.getInsertTime() : String.valueOf(System.currentTimeMillis()));
        values.put(OfflineFileInfoDatabaseManager.COLUMNNAME_COMPLETE_TIME, item.getCompleteTime());
        values.put(OfflineFileInfoDatabaseManager.COLUMNNAME_SET_OFFLINE, 1);
        values.put(OfflineFileInfoDatabaseManager.COLUMNNAME_ENABLE, 1);
        upsert(OfflineFileInfoDatabaseManager.TABLENAME, values, server, item, syncType);
        DebugLog.log(TAG + "offline record " + rowDir(item) + rowName(item) + ", todo:" + typeCode + ", status:" + taskStatus);
    }

    /**
     * Writes the item's task status (and completion time, when it has one) into its offline
     * record.
     */
    public void updateOfflineTableTransferStatus(Context context, QCL_Server server, FileItem item) {
        if (server == null || item == null) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put(OfflineFileInfoDatabaseManager.COLUMNNAME_TASK_STATUS, item.getTransferStatus());
        if (SyncUtils.isStringNotEmpty(item.getCompleteTime())) {
            values.put(OfflineFileInfoDatabaseManager.COLUMNNAME_COMPLETE_TIME, item.getCompleteTime());
        }
        update(OfflineFileInfoDatabaseManager.TABLENAME, values, server, rowDir(item), rowName(item), null, null, null);
    }

    /**
     * Removes the offline records of the NAS item dir/name; with mayBeFolder also those of a
     * folder of that name and everything in it. With deleteLocalCopy, the offline-browsing copies
     * on the device go too.
     */
    public void removeOfflineFileInfo(boolean mayBeFolder, String remoteDir, String name, QCL_Server server, boolean deleteLocalCopy) {
        if (server == null || remoteDir == null) {
            return;
        }
        OfflineFileInfoDatabaseManager manager = OfflineFileInfoDatabaseManager.getInstance();
        String dir = SyncUtils.formatDir(remoteDir);
        String itemName = emptyIfNull(name);
        if (deleteLocalCopy) {
            deleteOfflineCopies(server, dir, itemName, mayBeFolder);
        }
        int count = itemName.isEmpty() ? 0 : manager.deleteByRemotePath(false, server.getNASUid(), server.getNasUserId(), dir, itemName);
        if (mayBeFolder) {
            count += manager.deleteByRemotePath(true, server.getNASUid(), server.getNasUserId(), dir, itemName);
        }
        DebugLog.log(TAG + "removeOfflineFileInfo " + dir + itemName + ", rows:" + count);
    }

    /**
     * Deletes on the device the offline-browsing copies of dir/name (and, for a folder, of what is
     * in it), without raising change events.
     */
    private void deleteOfflineCopies(QCL_Server server, String dir, String name, boolean mayBeFolder) {
        List<FileItem> copies = new ArrayList<>();
        FileItem file = name.isEmpty() ? null : getOfflineFileInfo(dir, name, server);
        if (file != null) {
            copies.add(file);
        }
        if (mayBeFolder) {
            FileItem folder = getOfflineFileInfo(SyncUtils.formatDir(dir + name), "", server);
            if (folder != null) {
                copies.add(folder);
            }
        }
        for (FileItem copy : copies) {
            if (!String.valueOf(TransferTaskParam.SyncType.OFFLINE_BROWSE.ordinal()).equals(copy.getDid())) {
                continue;
            }
            String localPath = copy.getName().isEmpty() ? copy.getDownloadDestPath() : SyncUtils.formatPath(copy.getDownloadDestPath(), copy.getName());
            if (SyncUtils.isStringNotEmpty(localPath) && new File(localPath).exists()) {
                SyncFileManager.getInstance(mContext).notTriggerEventDelete(localPath, copy.getName().isEmpty());
            }
        }
    }

    /**
     * Removes the item's offline record; a folder's together with the records in it.
     */
    public void deleteOfflineFileItemFromDB(QCL_Server server, FileItem item) {
        if (server == null || item == null) {
            return;
        }
        OfflineFileInfoDatabaseManager.getInstance().deleteByRemotePath(item.isFolderType(), server.getNASUid(), server.getNasUserId(),
                item.isFolderType() ? rowDir(item) : SyncUtils.formatDir(item.getTargetPath()), rowName(item));
    }

    // ------------------------------------------------------------------ synced view

    /**
     * Writes (adds or replaces) the item's row of the synced view.
     */
    public void insertFileItemToSyncedView(Context context, QCL_Server server, FileItem item, TransferTaskParam.SyncType syncType) {
        if (server == null || item == null) {
            return;
        }
        ContentValues values = commonValues(server, item, syncType);
        values.put(SyncedViewDatabase.COLUMNNAME_INSERT_TIME, SyncUtils.isStringNotEmpty(item.getInsertTime())
                ? item.getInsertTime() : String.valueOf(System.currentTimeMillis()));
        values.put(SyncedViewDatabase.COLUMNNAME_COMPLETE_TIME, item.getCompleteTime());
        values.put(SyncedViewDatabase.COLUMNNAME_TIMEUSED, String.valueOf(System.currentTimeMillis()));
        // A row already there keeps its times: they are the two copies' times as last synced
        // (set when a transfer ends), which the conflict checks compare against.
        ContentValues untimed = new ContentValues(values);
        untimed.remove("modify_time");
        untimed.remove("local_file_last_modify_time");
        if (update(SyncedViewDatabase.TABLENAME_SYNCED_VIEW_TABLE, untimed, server, rowDir(item), rowName(item),
                syncType == null ? TransferTaskParam.SyncType.FOLDER_SYNC : syncType, null, null) <= 0) {
            upsert(SyncedViewDatabase.TABLENAME_SYNCED_VIEW_TABLE, values, server, item, syncType);
        }
    }

    /**
     * Rewrites the synced-view row from the NAS's view of the item (its size and time as synced).
     */
    public void updateSyncedViewInfo(FileItem nasItem, QCL_Server server, TransferTaskParam.SyncType syncType) {
        insertFileItemToSyncedView(mContext, server, nasItem, syncType);
        if (server == null || nasItem == null) {
            return;
        }
        ContentValues times = new ContentValues();
        times.put("modify_time", nasItem.getTime());
        times.put("local_file_last_modify_time", nasItem.getLocalLastModifyTime());
        update(SyncedViewDatabase.TABLENAME_SYNCED_VIEW_TABLE, times, server, rowDir(nasItem), rowName(nasItem),
                syncType == null ? TransferTaskParam.SyncType.FOLDER_SYNC : syncType, null, null);
    }

    /**
     * The synced-view row of the NAS item dir/name, or null.
     */
    public FileItem getSyncedViewInfo(String remoteDir, String name, QCL_Server server) {
        if (server == null || remoteDir == null) {
            return null;
        }
        Cursor cursor = null;
        synchronized (mDatabaseLock) {
            try {
                cursor = getReadableDatabase().query(SyncedViewDatabase.TABLENAME_SYNCED_VIEW_TABLE, null,
                        "nas_uid=? and NasUserUid=? and from_path=? and file_name=?",
                        new String[]{emptyIfNull(server.getNASUid()), emptyIfNull(server.getNasUserId()), remoteDir, emptyIfNull(name)},
                        null, null, "_id DESC", "1");
                if (cursor == null || !cursor.moveToFirst()) {
                    return null;
                }
                FileItem item = new FileItem();
                item.setServerUniqueId(text(cursor, SyncedViewDatabase.COLUMNNAME_SERVER_UNIQUEID));
                item.setServerName(text(cursor, SyncedViewDatabase.COLUMNNAME_SERVER_NAME));
                item.setName(text(cursor, SyncedViewDatabase.COLUMNNAME_FILE_NAME));
                item.setExtension(text(cursor, SyncedViewDatabase.COLUMNNAME_EXTENSION));
                item.setSize(text(cursor, SyncedViewDatabase.COLUMNNAME_FILE_TOTAL_SIZE));
                item.setTargetPath(text(cursor, SyncedViewDatabase.COLUMNNAME_FROM_PATH));
                item.setDownloadDestPath(text(cursor, SyncedViewDatabase.COLUMNNAME_TO_PATH));
                item.setType(text(cursor, SyncedViewDatabase.COLUMNNAME_CONTENT_TYPE));
                item.setInsertTime(text(cursor, SyncedViewDatabase.COLUMNNAME_INSERT_TIME));
                item.setTime(text(cursor, SyncedViewDatabase.COLUMNNAME_MODIFY_TIME));
                item.setCompleteTime(text(cursor, SyncedViewDatabase.COLUMNNAME_COMPLETE_TIME));
                item.setLocalLastModifyTime(text(cursor, SyncedViewDatabase.COLUMNNAME_LOCAL_FILE_LAST_MODIFY_TIME));
                item.setDid(text(cursor, SyncedViewDatabase.COLUMNNAME_FOLDER_SYNC));
                return item;
            } catch (Exception e) {
                DebugLog.log(TAG + "getSyncedViewInfo: " + e);
                return null;
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }

    /**
     * Removes the synced-view rows of the NAS item dir/name, and of a folder of that name with
     * what is in it.
     */
    public void removeSyncedViewInfo(String remoteDir, String name, QCL_Server server) {
        if (server == null || remoteDir == null) {
            return;
        }
        SyncedViewDatabaseManager manager = SyncedViewDatabaseManager.getInstance();
        String dir = SyncUtils.formatDir(remoteDir);
        String itemName = emptyIfNull(name);
        if (!itemName.isEmpty()) {
            manager.deleteByRemotePath(false, server.getNASUid(), server.getNasUserId(), dir, itemName);
        }
        manager.deleteByRemotePath(true, server.getNASUid(), server.getNasUserId(), dir, itemName);
    }

    /**
     * Removes the synced-view rows of a local item (its NAS side found through the pair).
     */
    public void removeSyncedViewByLocal(FileItem localItem, QCL_Server server) {
        FileItem remote = toRemoteItem(localItem, server);
        if (remote == null) {
            return;
        }
        SyncedViewDatabaseManager.getInstance().deleteByRemotePath(remote.isFolderType(), server.getNASUid(), server.getNasUserId(),
                rowDir(remote), rowName(remote));
    }

    // ------------------------------------------------------------------ several tables

    /**
     * Removes the offline record and synced-view row of a local item of a pair folder (its NAS
     * side found through the pair); a folder's with everything in it.
     */
    public void removeFileInfoByLocal(FileItem localItem, QCL_Server server) {
        removeByLocal(localItem, server, true, false);
    }

    /**
     * Removes every record of a local item of a pair folder: offline record, synced-view row and
     * transfer rows. For a folder, recursive takes what is in it too; else only the folder's own
     * records go.
     */
    public void removeAllFileInfoByLocal(FileItem localItem, QCL_Server server, boolean recursive) {
        removeByLocal(localItem, server, recursive, true);
    }

    private void removeByLocal(FileItem localItem, QCL_Server server, boolean recursive, boolean withTransfer) {
        FileItem remote = toRemoteItem(localItem, server);
        if (remote == null) {
            return;
        }
        boolean folderTree = remote.isFolderType() && recursive;
        String dir = rowDir(remote);
        String name = rowName(remote);
        OfflineFileInfoDatabaseManager.getInstance().deleteByRemotePath(folderTree, server.getNASUid(), server.getNasUserId(), dir, name);
        SyncedViewDatabaseManager.getInstance().deleteByRemotePath(folderTree, server.getNASUid(), server.getNasUserId(), dir, name);
        if (withTransfer) {
            QsyncTransferDatabaseManager.getInstance().deleteByRemotePath(folderTree, server.getNASUid(), server.getNasUserId(), dir, name);
        }
        DebugLog.log(TAG + "removed records of " + dir + name + ", recursive:" + recursive + ", transfer:" + withTransfer);
    }

    /**
     * Removes the records of a NAS item of a pair that stops syncing (offline records, synced
     * view, transfer rows; a folder's with everything in it). When the user stopped the item
     * (stopSyncByItem), its smart-delete entries go too.
     */
    public void removeAllFileInfoByRemote(boolean isFolder, String remotePath, QCL_Server server, boolean stopSyncByItem) {
        if (server == null || !SyncUtils.isStringNotEmpty(remotePath)) {
            return;
        }
        String dir = isFolder ? SyncUtils.formatDir(remotePath) : FilenameUtils.getFullPath(remotePath);
        String name = isFolder ? "" : FilenameUtils.getName(remotePath);
        OfflineFileInfoDatabaseManager.getInstance().deleteByRemotePath(isFolder, server.getNASUid(), server.getNasUserId(), dir, name);
        SyncedViewDatabaseManager.getInstance().deleteByRemotePath(isFolder, server.getNASUid(), server.getNasUserId(), dir, name);
        QsyncTransferDatabaseManager.getInstance().deleteByRemotePath(isFolder, server.getNASUid(), server.getNasUserId(), dir, name);
        if (stopSyncByItem) {
            SmartDeleteManager.getInstance().deleteSmartDelete("removeAllFileInfoByRemote", isFolder, server.getUniqueID(), remotePath);
        }
    }

    /**
     * Writes the local modify time (time), and the item's size and time, into the item's rows of
     * one table (TABLE_OFFLINE_FILE, TABLE_TRANSFER with the type code, or TABLE_SYNCED_VIEW) of
     * the sync type.
     */
    public void updateTableTimeAndSize(Context context, int table, QCL_Server server, FileItem item, String time,
                                       TransferTaskParam.SyncType syncType, TransferStatusDefineValue.TypeCode typeCode) {
        if (server == null || item == null) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("local_file_last_modify_time", time);
        if (SyncUtils.isStringNotEmpty(item.getSize())) {
            values.put("file_size", item.getSize());
        }
        if (SyncUtils.isStringNotEmpty(item.getTime())) {
            values.put("modify_time", item.getTime());
        }
        String tableName;
        switch (table) {
            case TABLE_OFFLINE_FILE:
                tableName = OfflineFileInfoDatabaseManager.TABLENAME;
                break;
            case TABLE_TRANSFER:
                tableName = QsyncTransferDatabase.TABLENAME;
                break;
            case TABLE_SYNCED_VIEW:
                tableName = SyncedViewDatabase.TABLENAME_SYNCED_VIEW_TABLE;
                break;
            default:
                DebugLog.log(TAG + "updateTableTimeAndSize, no table " + table);
                return;
        }
        String extra = null;
        String extraArg = null;
        if (table == TABLE_TRANSFER && typeCode != null) {
            extra = QsyncTransferDatabase.COLUMNNAME_ACTION_TYPE;
            extraArg = String.valueOf(typeCode.ordinal());
        }
        int count = update(tableName, values, server, rowDir(item), rowName(item), syncType, extra, extraArg);
        DebugLog.log(TAG + "updateTableTimeAndSize table " + table + ", " + rowDir(item) + rowName(item) + ", rows:" + count);
    }

    /**
     * As updateTableTimeAndSize for the offline record and the synced-view row, whatever their
     * sync type.
     */
    public void updateTableTimeAndSize(Context context, QCL_Server server, FileItem item, String time) {
        updateTableTimeAndSize(context, TABLE_OFFLINE_FILE, server, item, time, null, null);
        updateTableTimeAndSize(context, TABLE_SYNCED_VIEW, server, item, time, null, null);
    }

    /**
     * The local file of the NAS item dir/name as it is on the device now (size, times, names from
     * the file; target path dir), or null when the file is not there.
     */
    public FileItem getLocalActualFileInfo(String remoteDir, String name, QCL_Server server) {
        if (server == null || remoteDir == null) {
            return null;
        }
        String localPath = null;
        FileItem record = getOfflineFileInfo(SyncUtils.formatDir(remoteDir), emptyIfNull(name), server);
        if (record != null && SyncUtils.isStringNotEmpty(record.getDownloadDestPath())) {
            localPath = SyncUtils.formatPath(record.getDownloadDestPath(), name);
        }
        if (localPath == null || !new File(localPath).exists()) {
            String mapped = FolderSyncPairManager.getInstance(mContext).getFolderSyncLocalDir(server.getUniqueID(),
                    SyncUtils.formatPath(remoteDir, name));
            localPath = SyncUtils.isStringNotEmpty(mapped) ? mapped : null;
        }
        if (localPath == null) {
            return null;
        }
        FileItem item = FileItem.valueOf(new QCL_File(mContext, localPath));
        if (item == null) {
            return null;
        }
        item.setTargetPath(SyncUtils.formatDir(remoteDir));
        item.setServerUniqueId(server.getUniqueID());
        item.setServerName(server.getName());
        return item;
    }

    // ------------------------------------------------------------------ NAS side and compare

    /**
     * The NAS's view of the item (its folder and name; a folder item with an empty name is its
     * target path itself). See the other getNasFileInfo for status.
     */
    public FileItem getNasFileInfo(FileItem item, QCL_Session session, int[] status, QBW_CommandResultController commandResult) {
        if (item == null) {
            if (status != null && status.length > 0) {
                status[0] = 0;
            }
            return null;
        }
        if (item.isFolderType() && !SyncUtils.isStringNotEmpty(item.getName())) {
            return getNasFileInfo(true, item.getTargetPath(), "", session, status, commandResult);
        }
        return getNasFileInfo(item.isFolderType(), item.getTargetPath(), item.getName(), session, status, commandResult);
    }

    /**
     * Asks the NAS about remoteDir/name (a folder with an empty name: remoteDir itself). status[0]
     * becomes 2 when it exists, 5 when it does not, and otherwise the NAS's error code (3: not
     * logged in) or 0 when the NAS could not be asked. Returns the item as the NAS has it (path
     * its NAS folder, size, time in seconds), or an empty item of that path when it is not there.
     */
    public FileItem getNasFileInfo(boolean isFolder, String remoteDir, String name, QCL_Session session, int[] status,
                                   QBW_CommandResultController commandResult) {
        String dir = SyncUtils.formatDir(remoteDir);
        String itemName = emptyIfNull(name);
        if (isFolder && itemName.isEmpty()) {
            itemName = SyncUtils.getParentFolderName(dir);
            dir = SyncUtils.getParentFolderDir(dir);
        }
        FileItem item = FileItem.newFileItem(isFolder, "", SyncUtils.formatPath(isFolder, dir, itemName));
        item.setPath(dir);
        int result = 0;
        if (session != null && SyncUtils.isStringNotEmpty(session.getSid()) && !itemName.isEmpty()) {
            String reply = new CgiResult(mContext).getFileStat(session.getServerHost(), String.valueOf(session.getPortInt()), session.getSid(),
                    dir, itemName, QtsFileStationDefineValue.PrivilegeType.NOT_GET, session.getServer(),
                    HttpRequestUtil.DEFAULT_CONNECT_TIMEOUT, commandResult);
            result = parseStat(reply, item);
        }
        if (status != null && status.length > 0) {
            status[0] = result;
        }
        return item;
    }

    /**
     * Reads a stat reply into the item; returns 2 (exists), 5 (not there), the reply's error
     * status, or 0 without a readable reply.
     */
    private static int parseStat(String reply, FileItem item) {
        if (!SyncUtils.isStringNotEmpty(reply)) {
            return 0;
        }
        try {
            JsonNode root = new ObjectMapper().readTree(reply);
            int replyStatus = root.path("status").asInt(0);
            JsonNode datas = root.path("datas");
            if (!datas.isArray() || datas.size() == 0) {
                return replyStatus == 1 ? NAS_NOT_EXIST : replyStatus;
            }
            JsonNode data = datas.get(0);
            if (data.path("exist").asInt(0) != 1) {
                return NAS_NOT_EXIST;
            }
            boolean folder = data.path("isfolder").asInt(0) == 1;
            item.setSize(folder ? "0" : data.path("filesize").asText("0"));
            String time = data.path("epochmt").asText("");
            if (time.isEmpty()) {
                time = String.valueOf(SyncUtils.transferLinuxFileTimeToTimestamp(data.path("mt").asText("")) / 1000);
            }
            item.setTime(time);
            return NAS_EXIST;
        } catch (Exception e) {
            DebugLog.log(TAG + "stat reply: " + e);
            return 0;
        }
    }

    /**
     * 1 when the item is on the NAS, 0 when it is not, -1 when the NAS could not tell.
     */
    public int isFileOnNas(FileItem item, QCL_Session session) {
        int[] status = new int[1];
        getNasFileInfo(item, session, status, new QBW_CommandResultController());
        if (status[0] == NAS_EXIST) {
            return 1;
        }
        return status[0] == NAS_NOT_EXIST ? 0 : -1;
    }

    /**
     * EQUAL when both copies are there with the same size and modify time (to the second; times
     * in seconds or milliseconds); two folders are equal.
     */
    public SyncProcessDefineValue.CompareResult checkFile(FileItem localItem, FileItem nasItem) {
        if (localItem == null || nasItem == null) {
            return SyncProcessDefineValue.CompareResult.DIFFERENT;
        }
        if (localItem.isFolderType() && nasItem.isFolderType()) {
            return SyncProcessDefineValue.CompareResult.EQUAL;
        }
        boolean same = sameNumber(localItem.getSize(), nasItem.getSize())
                && sameSecond(localItem.getTime(), nasItem.getTime());
        return same ? SyncProcessDefineValue.CompareResult.EQUAL : SyncProcessDefineValue.CompareResult.DIFFERENT;
    }

    /**
     * EQUAL when the local file (item) still has the size and local modify time of its record
     * (recordItem), i.e. it was not changed since it was synced.
     */
    public static SyncProcessDefineValue.CompareResult checkFileForLocal(FileItem recordItem, FileItem item) {
        if (recordItem == null || item == null) {
            return SyncProcessDefineValue.CompareResult.DIFFERENT;
        }
        boolean same = sameNumber(recordItem.getSize(), item.getSize())
                && sameSecond(recordItem.getLocalLastModifyTime(), item.getLocalLastModifyTime());
        return same ? SyncProcessDefineValue.CompareResult.EQUAL : SyncProcessDefineValue.CompareResult.DIFFERENT;
    }

    private static boolean sameNumber(String a, String b) {
        try {
            return Long.parseLong(a.trim()) == Long.parseLong(b.trim());
        } catch (Exception e) {
            return false;
        }
    }

    private static boolean sameSecond(String a, String b) {
        long first = SyncUtils.transferLinuxFileTimeToTimestamp(a) / 1000;
        long second = SyncUtils.transferLinuxFileTimeToTimestamp(b) / 1000;
        return first != 0 && Math.abs(first - second) <= 1;
    }

    // ------------------------------------------------------------------ table access

    /**
     * The NAS item of a local item of a pair folder: same name and type, its NAS folder mapped
     * through the pair. Null when the item is in no pair.
     */
    private FileItem toRemoteItem(FileItem localItem, QCL_Server server) {
        if (localItem == null || server == null) {
            return null;
        }
        boolean isFolder = localItem.isFolderType();
        String localPath = SyncUtils.formatPath(isFolder, localItem.getDownloadDestPath(), localItem.getName());
        String remotePath = FolderSyncPairManager.getInstance(mContext).getFolderSyncRemoteDir(server.getUniqueID(), localPath);
        if (!SyncUtils.isStringNotEmpty(remotePath)) {
            if (!SyncUtils.isStringNotEmpty(localItem.getTargetPath())) {
                return null;
            }
            remotePath = SyncUtils.formatPath(isFolder, localItem.getTargetPath(), localItem.getName());
        }
        FileItem remote = FileItem.newFileItem(isFolder, localPath, remotePath);
        if (isFolder) {
            remote.setType(CommonResource.FOLDER_TYPE);
        }
        return remote;
    }

    /**
     * The columns every file table shares, for the item of the server and sync type.
     */
    private static ContentValues commonValues(QCL_Server server, FileItem item, TransferTaskParam.SyncType syncType) {
        ContentValues values = new ContentValues();
        values.put("server_unique_id", server.getUniqueID());
        values.put("server_name", server.getName());
        values.put("file_name", rowName(item));
        values.put("extension", item.isFolderType() ? "" : emptyIfNull(item.getExtension()));
        values.put("file_size", item.isFolderType() ? "0" : item.getSize());
        values.put("from_path", rowDir(item));
        values.put("to_path", rowLocalDir(item));
        values.put("content_type", item.getType());
        values.put("modify_time", item.getTime());
        values.put("local_file_last_modify_time", item.getLocalLastModifyTime());
        values.put("nas_uid", server.getNASUid());
        values.put("NasUserUid", server.getNasUserId());
        values.put("folder_sync_type", (syncType == null ? TransferTaskParam.SyncType.FOLDER_SYNC : syncType).ordinal());
        return values;
    }

    /**
     * Replaces the item's row of the table (same NAS user, path, name and sync type), or adds it.
     */
    private void upsert(String table, ContentValues values, QCL_Server server, FileItem item, TransferTaskParam.SyncType syncType) {
        String selection = "nas_uid=? and NasUserUid=? and from_path=? and file_name=? and folder_sync_type=?";
        String[] args = {emptyIfNull(server.getNASUid()), emptyIfNull(server.getNasUserId()), rowDir(item), rowName(item),
                String.valueOf((syncType == null ? TransferTaskParam.SyncType.FOLDER_SYNC : syncType).ordinal())};
        synchronized (mDatabaseLock) {
            try {
                SQLiteDatabase db = getWritableDatabase();
                if (db.update(table, values, selection, args) <= 0) {
                    db.insert(table, null, values);
                }
            } catch (Exception e) {
                DebugLog.log(TAG + "upsert " + table + ": " + e);
            }
        }
    }

    /**
     * Writes values into the rows of the NAS item dir/name of the server's NAS user; a null sync
     * type matches any; extraColumn, when given, must equal extraArg too.
     */
    private int update(String table, ContentValues values, QCL_Server server, String dir, String name,
                       TransferTaskParam.SyncType syncType, String extraColumn, String extraArg) {
        StringBuilder selection = new StringBuilder("nas_uid=? and NasUserUid=? and from_path=? and file_name=?");
        List<String> args = new ArrayList<>();
        args.add(emptyIfNull(server.getNASUid()));
        args.add(emptyIfNull(server.getNasUserId()));
        args.add(dir);
        args.add(name);
        if (syncType != null) {
            selection.append(" and folder_sync_type=?");
            args.add(String.valueOf(syncType.ordinal()));
        }
        if (extraColumn != null) {
            selection.append(" and ").append(extraColumn).append("=?");
            args.add(extraArg);
        }
        synchronized (mDatabaseLock) {
            try {
                return getWritableDatabase().update(table, values, selection.toString(), args.toArray(new String[0]));
            } catch (Exception e) {
                DebugLog.log(TAG + "update " + table + ": " + e);
                return 0;
            }
        }
    }
}
