package com.zendavel.qsyncpro.controller;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;

import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_ServerController;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.zendavel.qsyncpro.common.CommonResource;
import com.zendavel.qsyncpro.database.OfflineFileInfoDatabaseManager;
import com.zendavel.qsyncpro.datastruct.FileItem;
import com.zendavel.qsyncpro.nasfilelist.TeamFolderManager;
import com.zendavel.qsyncpro.transferstatus.SyncUtils;

import org.apache.commons.io.FilenameUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * The offline copies of NAS files (rows of OfflineFileInfoDatabaseManager of offline browsing,
 * not marked as deleted) as the offline screen browses them, without asking the NAS: their
 * servers, their share folders (the Qsync folder and the accepted team folders apart), and a
 * folder's files and subfolders. A file item has its NAS folder as target path and its local
 * folder as path and download destination; a folder item its NAS path as path.
 */
public class LocalFileListController {

    /** An offline row. */
    private static final class Row {
        String serverUniqueId;
        String serverName;
        String nasUid;
        String nasUserId;
        String name;
        String remoteDir;
        String localDir;
        String displayPath;
        String size;
        String time;
    }

    /** The share folders of the server's offline files: Qsync first, then the team folders, then the shares. */
    public static ArrayList<FileItem> getOfflineLocalShareRootFolderList(Activity activity, String serverUniqueId) {
        Set<String> roots = new LinkedHashSet<>();
        boolean hasQsync = false;
        boolean hasTeamFolder = false;
        for (Row row : readRows(serverUniqueId, null, null)) {
            if (row.remoteDir.startsWith(TeamFolderManager.QSYNC_HOME)) {
                hasQsync = true;
            } else if (TeamFolderManager.isTeamFolderPrefix(row.remoteDir)) {
                hasTeamFolder = true;
            } else {
                String root = firstSegment(row.remoteDir);
                if (!root.isEmpty()) {
                    roots.add(root);
                }
            }
        }
        ArrayList<FileItem> list = new ArrayList<>();
        if (hasQsync) {
            list.add(rootItem("Qsync", "/home/.Qsync", CommonResource.FOLDER_TYPE_QSYNC, serverUniqueId));
        }
        if (hasTeamFolder) {
            list.add(rootItem(TeamFolderManager.TEAM_FOLDER_ROOT_NAME, "/" + TeamFolderManager.TEAM_FOLDER_ROOT_NAME,
                    CommonResource.FOLDER_TYPE_QSYNC_TEAM, serverUniqueId));
        }
        for (String root : roots) {
            list.add(rootItem(root, "/" + root, CommonResource.FOLDER_TYPE_SHARE_FOLDER, serverUniqueId));
        }
        return list;
    }

    /** The offline files and subfolders in the NAS folder path (a browse path of the screen). */
    public static ArrayList<FileItem> getOfflineFileList(String path, Activity activity, Handler failHandler, QCL_Server server) {
        ArrayList<FileItem> list = new ArrayList<>();
        if (server == null) {
            return list;
        }
        addFolderItems(readRows(server.getUniqueID(), server.getNASUid(), server.getNasUserId()), toRemoteFolder(path), list);
        return list;
    }

    /**
     * Browsing without a login: at depth 0 the servers that have offline files (one item each, its
     * title "&lt;NAS uid&gt;$&lt;NAS user id&gt;"); deeper, the offline files and subfolders of the
     * NAS folder path of the server, whose actualName is the folder's name as shown.
     */
    public static ArrayList<FileItem> getOfflineFileListNotLoginServer(String path, QCL_Server server, String actualName, Activity activity,
                                                                       Handler failHandler, int depth, QBW_CommandResultController commandResult) {
        if (depth > 0) {
            return getOfflineFileList(path, activity, failHandler, server);
        }
        Map<String, FileItem> servers = new LinkedHashMap<>();
        QBW_ServerController serverController = new QBW_ServerController(activity);
        for (Row row : readRows(null, null, null)) {
            String title = row.nasUid + "$" + row.nasUserId;
            String key = row.serverUniqueId + "/" + title;
            if (servers.containsKey(key)) {
                continue;
            }
            QCL_Server stored = serverController.getServer(row.serverUniqueId);
            String name = stored != null ? stored.getName() : row.serverName;
            FileItem item = new FileItem(name, "", "/", "/" + name, "", true, CommonResource.FOLDER_TYPE);
            item.setTitle(title);
            item.setServerUniqueId(row.serverUniqueId);
            item.setServerName(name);
            servers.put(key, item);
        }
        return new ArrayList<>(servers.values());
    }

    /** The team folders the server's offline files lie in, as items of the virtual team folder. */
    public static ArrayList<FileItem> getOfflineFileTeamFolderList(Activity activity, QCL_Server server) {
        ArrayList<FileItem> list = new ArrayList<>();
        if (server == null) {
            return list;
        }
        Set<String> roots = new LinkedHashSet<>();
        for (Row row : readRows(server.getUniqueID(), server.getNASUid(), server.getNasUserId())) {
            if (TeamFolderManager.isTeamFolderPrefix(row.remoteDir)) {
                roots.add(TeamFolderManager.getTeamFolderDir(row.remoteDir));
            }
        }
        for (String root : roots) {
            String name = TeamFolderManager.getInstance().getAcceptTeamFolderDispName(activity, server.getUniqueID(), true, root);
            FileItem item = new FileItem(name, "", "/" + TeamFolderManager.TEAM_FOLDER_ROOT_NAME + "/" + root,
                    SyncUtils.formatDirNoEndSeparator(root), "", true, CommonResource.FOLDER_TYPE_QSYNC_TEAM_SUB);
            item.setTitle(name);
            item.setTeamFolderType((byte) 2);
            item.setServerUniqueId(server.getUniqueID());
            list.add(item);
        }
        return list;
    }

    /**
     * Adds the offline rows of the cursor to result as items and closes it. With folderItems the
     * rows are the content of the NAS folder currPath: rows below its subfolders give one folder
     * item a subfolder. Without, every row is a file item (a search result).
     */
    public static void parseCursorDateToList(Context context, Cursor cursor, ArrayList<FileItem> result, String currPath, boolean folderItems) {
        ArrayList<Row> rows = readRows(cursor, null, null, null);
        if (folderItems) {
            addFolderItems(rows, toRemoteFolder(currPath), result);
            return;
        }
        for (Row row : rows) {
            result.add(fileItem(row));
        }
    }

    // ================================ helpers ================================

    private static void addFolderItems(ArrayList<Row> rows, String folder, ArrayList<FileItem> result) {
        Set<String> subFolders = new LinkedHashSet<>();
        ArrayList<FileItem> files = new ArrayList<>();
        String serverUniqueId = "";
        for (Row row : rows) {
            if (row.remoteDir.equals(folder)) {
                files.add(fileItem(row));
            } else if (row.remoteDir.startsWith(folder)) {
                subFolders.add(row.remoteDir.substring(folder.length()).split("/")[0]);
            }
            serverUniqueId = row.serverUniqueId;
        }
        for (String name : subFolders) {
            FileItem item = new FileItem(name, "", folder, SyncUtils.formatPath(true, folder, name), "", true, CommonResource.FOLDER_TYPE);
            item.setServerUniqueId(serverUniqueId);
            result.add(item);
        }
        result.addAll(files);
    }

    private static FileItem fileItem(Row row) {
        FileItem item = new FileItem(row.name, FilenameUtils.getExtension(row.name), row.remoteDir, row.localDir, row.localDir, false,
                ListController.typeOf(row.name));
        item.setTargetPathAndDisplayPath(row.remoteDir, row.displayPath);
        item.setSize(row.size);
        item.setTime(row.time);
        item.setServerUniqueId(row.serverUniqueId);
        item.setServerName(row.serverName);
        item.setLocalFile(true);
        return item;
    }

    private static FileItem rootItem(String name, String path, String type, String serverUniqueId) {
        FileItem item = new FileItem(name, "", "/", path, "", true, type);
        item.setFolderPath(name);
        item.setHasSubFolder(true);
        item.setServerUniqueId(serverUniqueId);
        return item;
    }

    /**
     * The NAS folder of a browse path, ending with "/": a path through the virtual team folder
     * becomes its "qtf://" path ("/.Qtf_TeamFolder/qtf://12/a" gives "qtf://12/a/").
     */
    private static String toRemoteFolder(String path) {
        String folder = TeamFolderManager.getValidCurrentPath(SyncUtils.formatDir(path));
        int index = folder.indexOf("qtf:");
        if (index >= 0) {
            String rest = folder.substring(index + "qtf:".length());
            while (rest.startsWith("/")) {
                rest = rest.substring(1);
            }
            folder = TeamFolderManager.TEAM_FOLDER_PREFIX + rest;
        }
        return SyncUtils.formatDir(folder);
    }

    private static String firstSegment(String remoteDir) {
        for (String part : remoteDir.split("/")) {
            if (!part.isEmpty()) {
                return part;
            }
        }
        return "";
    }

    /** The enabled offline-browsing rows matching the ids (null matches any). */
    private static ArrayList<Row> readRows(String serverUniqueId, String nasUid, String nasUserId) {
        return readRows(OfflineFileInfoDatabaseManager.getInstance().queryAll(), serverUniqueId, nasUid, nasUserId);
    }

    private static ArrayList<Row> readRows(Cursor cursor, String serverUniqueId, String nasUid, String nasUserId) {
        ArrayList<Row> rows = new ArrayList<>();
        if (cursor == null) {
            return rows;
        }
        try {
            String offline = String.valueOf(OfflineFileInfoDatabaseManager.SyncType.OFFLINE_BROWSE.ordinal());
            while (cursor.moveToNext()) {
                if (!offline.equals(text(cursor, OfflineFileInfoDatabaseManager.COLUMNNAME_FOLDER_SYNC))
                        || "0".equals(text(cursor, OfflineFileInfoDatabaseManager.COLUMNNAME_ENABLE))) {
                    continue;
                }
                Row row = new Row();
                row.serverUniqueId = text(cursor, OfflineFileInfoDatabaseManager.COLUMNNAME_SERVER_UNIQUEID);
                row.serverName = text(cursor, OfflineFileInfoDatabaseManager.COLUMNNAME_SERVER_NAME);
                row.nasUid = text(cursor, OfflineFileInfoDatabaseManager.COLUMNNAME_NASUID);
                row.nasUserId = text(cursor, OfflineFileInfoDatabaseManager.COLUMNNAME_NAS_USER_ID);
                if ((serverUniqueId != null && !serverUniqueId.equals(row.serverUniqueId))
                        || (nasUid != null && !nasUid.equals(row.nasUid))
                        || (nasUserId != null && !nasUserId.equals(row.nasUserId))) {
                    continue;
                }
                row.name = text(cursor, OfflineFileInfoDatabaseManager.COLUMNNAME_FILE_NAME);
                row.remoteDir = SyncUtils.formatDir(text(cursor, OfflineFileInfoDatabaseManager.COLUMNNAME_FROM_PATH));
                row.localDir = text(cursor, OfflineFileInfoDatabaseManager.COLUMNNAME_TO_PATH);
                row.displayPath = text(cursor, OfflineFileInfoDatabaseManager.COLUMNNAME_DISPLAY_PATH);
                row.size = text(cursor, OfflineFileInfoDatabaseManager.COLUMNNAME_FILE_TOTAL_SIZE);
                row.time = text(cursor, OfflineFileInfoDatabaseManager.COLUMNNAME_MODIFY_TIME);
                rows.add(row);
            }
        } finally {
            cursor.close();
        }
        return rows;
    }

    private static String text(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        if (index < 0 || cursor.isNull(index)) {
            return "";
        }
        String value = cursor.getString(index);
        return value == null ? "" : value;
    }
}
