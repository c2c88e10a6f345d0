package com.zendavel.qsyncpro.controller;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.common.library.datastruct.multizone.QCL_DmcPlayerStatus;
import com.lanmetro.common.library.datastruct.multizone.QCL_RenderDeviceInfo;
import com.lanmetro.common.library.util.QCL_EncodeStringHelper;
import com.lanmetro.debugtools.DebugLog;
import com.zendavel.qsyncpro.common.CommonResource;
import com.zendavel.qsyncpro.common.util.HttpRequestUtil;
import com.zendavel.qsyncpro.datastruct.FileItem;
import com.zendavel.qsyncpro.filestation.CgiResult;
import com.zendavel.qsyncpro.filestation.HttpRequestConfig;
import com.zendavel.qsyncpro.filestation.QtsFileStationDefineValue;
import com.zendavel.qsyncpro.jsonTypeRef.authLogin;
import com.zendavel.qsyncpro.jsonTypeRef.JsonFilePath;
import com.zendavel.qsyncpro.jsonTypeRef.get_list;
import com.zendavel.qsyncpro.jsonTypeRef.get_share_list;
import com.zendavel.qsyncpro.jsonTypeRef.get_sys_setting;
import com.zendavel.qsyncpro.jsonTypeRef.qbox_get_max_log;
import com.zendavel.qsyncpro.jsonTypeRef.qbox_get_max_log_multi;
import com.zendavel.qsyncpro.jsonTypeRef.qbox_get_quota_info;
import com.zendavel.qsyncpro.jsonTypeRef.qbox_get_syncing_folder_list;
import com.zendavel.qsyncpro.serverlogin.SyncFolderInfoController;
import com.zendavel.qsyncpro.transferstatus.SyncUtils;
import com.zendavel.qsyncpro.xmlTypeRef.XmlQsyncLog;

import org.apache.commons.io.FilenameUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * The app's requests about the NAS's files: listings (folders, share folders, search), file
 * operations (new folder, rename, delete to the recycle bin, move and recovery, with the checks the
 * sync engine asks for), the NAS's background tasks (copy, move, delete status and cancel), media
 * information and thumbnails-free downloads to the temp folder, the sync service's folder list,
 * quota and change-log ids, the system settings, addresses and the media renderers (DMC) the NAS
 * drives. Every method blocks: call it off the UI thread.
 *
 * File requests go to the CGI that the NAS's sync service version uses
 * (HttpRequestConfig.getCgiFile): "func=...&sid=..." with the NAS paths URL-encoded. A status of
 * 1 is success, 2 an existing name, 4 no permission, 5 not found (or not the checked item).
 */
public class ListController {

    private static final String TAG = "ListController - ";
    private static final int TIMEOUT = 30 * 1000;
    private static final String FILE_MANAGER_CGI = "/cgi-bin/filemanager/utilRequest.cgi?";
    private static final String DMC_CGI = "/cgi-bin/dmc/dmcRequest.cgi?";
    /** The name under which the share-folder listing (the top of the NAS) is cached. */
    private static final String ROOT_CACHE_NAME = "root";
    private static final String[] SORT_FIELDS = {"filename", "mtime", "filesize", "file_type"};

    /**
     * True while a file is opened (downloadFilefromServer); the screens clear it to cancel the
     * download they started.
     */
    public static boolean isloading = false;
    private static volatile int sProgress = 0;

    /** Told when a folder listing failed: the exception, the folder and the request's result. */
    public interface OnFileListInFolderErrorListener {
        void onFileListInFolderError(Exception exception, String path, QBW_CommandResultController errorResponse);
    }

    // ================================ listings ================================

    /**
     * The items of a NAS folder from start, at most count of them, sorted (sort type 0 name, 1
     * time, 2 size, 3 type; direction 0 ascending, 1 descending; folders first), with hidden
     * files when the "show_hidden_files" setting is on. outTotal[0] gets the folder's item count.
     * With writeCache the first page's reply is kept as the folder's cache (FileController.read).
     * Null when the request failed; failHandler and errorListener are told.
     */
    public static ArrayList<FileItem> getFileListInFolder(Activity activity, QCL_Session session, String path, String displayPath,
                                                         int start, int count, long[] outTotal, Handler failHandler, boolean writeCache,
                                                         int sortType, int sortDirection, OnFileListInFolderErrorListener errorListener,
                                                         QBW_CommandResultController commandResult) {
        boolean showHidden = activity != null && activity.getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE)
                .getBoolean("show_hidden_files", false);
        String reply = getFileList(activity, session, path, start, count, failHandler, showHidden, sortType, sortDirection,
                true, false, commandResult, errorListener);
        if (reply.isEmpty()) {
            return null;
        }
        long[] total = outTotal != null && outTotal.length > 0 ? outTotal : new long[1];
        ArrayList<FileItem> list = JSONParser.parseFileList(reply, total, 1, path, displayPath, session, commandResult);
        if (list == null) {
            notifyListError(errorListener, new Exception("unreadable folder list"), path, commandResult);
            return null;
        }
        if (writeCache && start == 0 && activity != null && session != null) {
            FileController.write(session.getServer(), path, reply, activity);
        }
        return list;
    }

    /**
     * One page of a NAS folder as the NAS sends it ({"total","datas":[{filename,isfolder,filesize,
     * epochmt}...]}), "" when the request failed. useSyncServiceCgi sends it to the CGI of the
     * sync service's version, else to the file manager's; foldersOnly lists folders only.
     */
    public static String getFileList(Context context, QCL_Session session, String path, long start, int limit, Handler failHandler,
                                     boolean showHiddenFiles, int sortField, int sortOrder, boolean useSyncServiceCgi,
                                     boolean foldersOnly, QBW_CommandResultController commandResult,
                                     OnFileListInFolderErrorListener errorListener) {
        if (!isUsable(session)) {
            notifyListError(errorListener, new Exception("no session"), path, commandResult);
            return "";
        }
        String url = (useSyncServiceCgi ? cgiUrl(session) : fileManagerUrl(session)) + "func=get_list&sid=" + session.getSid()
                + "&path=" + enc(path) + "&start=" + start + "&limit=" + limit
                + "&sort=" + SORT_FIELDS[sortField >= 0 && sortField < SORT_FIELDS.length ? sortField : 0]
                + "&dir=" + (sortOrder == 1 ? "DESC" : "ASC") + "&hidden_file=" + (showHiddenFiles ? 1 : 0)
                + (foldersOnly ? "&list_mode=folder" : "&list_mode=all");
        String reply = get(context, session, url, commandResult);
        int status = status(reply);
        if (reply.isEmpty() || (status != 1 && status != -1)) {
            Exception e = new Exception("folder list failed, status " + status);
            notifyFailure(failHandler, e, reply);
            notifyListError(errorListener, e, path, commandResult);
            return "";
        }
        return reply;
    }

    /**
     * The subfolders of a NAS folder, all pages, each with its full path ("/a/b/") as path and the
     * folder as target path; empty when the request failed.
     */
    public static ArrayList<FileItem> getFolderList(Context context, QCL_Session session, String path, Handler failHandler,
                                                    boolean showHiddenFiles, QBW_CommandResultController commandResult) {
        ArrayList<FileItem> folders = new ArrayList<>();
        long[] total = {0};
        do {
            if (commandResult != null && commandResult.isCancelled()) {
                break;
            }
            String reply = getFileList(context, session, path, folders.size(), 500, failHandler, showHiddenFiles, 0, 0, true, true,
                    commandResult, null);
            ArrayList<FileItem> page = JSONParser.parseFileList(reply, total, 1, path, path, session, commandResult);
            if (page == null || page.isEmpty()) {
                break;
            }
            for (FileItem item : page) {
                if (item.isFolderType()) {
                    folders.add(item);
                }
            }
        } while (folders.size() < total[0]);
        return folders;
    }

    /**
     * The share folders the user may use (the sync service's folder list), as the list shows the
     * top of the NAS: the sync folder (Qsync, "/home/.Qsync") when isAddQsyncFolder, then the
     * shares. Null when the request failed.
     */
    public static ArrayList<FileItem> getSyncingFolderList(QCL_Session session, Context context, Handler failHandler,
                                                           boolean isAddQsyncFolder, QBW_CommandResultController commandResult) {
        String reply = getSyncingFolderReply(context, session, false, failHandler, commandResult);
        if (reply.isEmpty()) {
            return null;
        }
        return toRootItems(JSONParser.parseRootReply(reply, isAddQsyncFolder), session.getServer());
    }

    /**
     * As getSyncingFolderList, and the reply is kept as the cache of the top of the NAS (read back
     * with FileController.read(server, "root", ...)).
     */
    public static ArrayList<FileItem> getShareRootFolderList(QCL_Session session, Activity activity, Handler failHandler,
                                                             boolean isAddQsyncFolder) {
        String reply = getSyncingFolderReply(activity, session, false, failHandler, null);
        if (reply.isEmpty()) {
            return null;
        }
        if (activity != null) {
            FileController.write(session.getServer(), ROOT_CACHE_NAME, reply, activity);
        }
        return toRootItems(JSONParser.parseRootReply(reply, isAddQsyncFolder), session.getServer());
    }

    /**
     * Root items of a cached or fetched share list (JSONParser.parseFileListRoot) made the items of
     * the server: the sync folder kept only when isAddQsyncFolder.
     */
    public static ArrayList<FileItem> getPairedSyncingFolderList(Activity activity, QCL_Server server, ArrayList<FileItem> rootList,
                                                                 boolean isAddQsyncFolder) {
        ArrayList<FileItem> result = new ArrayList<>();
        if (rootList == null) {
            return result;
        }
        for (FileItem item : rootList) {
            if (!isAddQsyncFolder && CommonResource.FOLDER_TYPE_QSYNC.equals(item.getType())) {
                continue;
            }
            result.add(new FileItem(item));
        }
        return toRootItems(result, server);
    }

    /**
     * The share folder list of the NAS with the names as the app uses them ("/Public"), each
     * share whose real folder differs from its name being recorded in FolderSyncPairManager. The
     * reply is kept at JsonFilePath.getRemoteFolderList; with useCache a kept reply is used
     * without asking the NAS. Null when neither gives a list.
     */
    public static qbox_get_syncing_folder_list getShareFolderList(QCL_Session session, Context context, boolean useCache,
                                                                  QBW_CommandResultController commandResult) {
        if (session == null || session.getServer() == null || context == null) {
            return null;
        }
        String uniqueId = session.getServer().getUniqueID();
        File file = new File(JsonFilePath.getRemoteFolderList(context, uniqueId));
        String reply = "";
        if (useCache && file.exists()) {
            reply = FileController.readFile(file);
        }
        if (reply.isEmpty()) {
            reply = getSyncingFolderReply(context, session, true, null, commandResult);
            if (reply.isEmpty()) {
                return null;
            }
            FileController.writeFile(file, reply);
        }
        try {
            ObjectMapper mapper = mapper();
            SimpleModule module = new SimpleModule();
            module.addDeserializer(qbox_get_syncing_folder_list.folderItem.class,
                    new qbox_get_syncing_folder_list.ParsingNameMappingPath(context, uniqueId));
            mapper.registerModule(module);
            return mapper.readValue(reply, qbox_get_syncing_folder_list.class);
        } catch (Exception e) {
            DebugLog.log(TAG + "unreadable share folder list: " + e);
            return null;
        }
    }

    /**
     * The share folders kept on the device for the server (the sync folders chosen on it).
     */
    public static ArrayList<FileItem> getLocalShareRootFolderList(Activity activity, String serverUniqueId) {
        ArrayList<FileItem> list = new SyncFolderInfoController(activity).getInfoList(serverUniqueId);
        return list == null ? new ArrayList<FileItem>() : list;
    }

    /**
     * 0 when the user may write in the sync folder (Qsync) of the NAS; 1 when it is read-only or
     * its volume allows only reading and deleting (full), -1 when the list could not be read.
     */
    public static int isNasReadDeletable(QCL_Session session, Context context, QBW_CommandResultController commandResult) {
        String reply = getSyncingFolderReply(context, session, true, null, commandResult);
        if (reply.isEmpty()) {
            return -1;
        }
        try {
            for (JsonNode folder : mapper().readTree(reply).path("folder")) {
                String name = folder.path("name").asText("");
                if (name.equals("Qsync") || name.equals("/home/.Qsync")) {
                    return folder.path("read_deletable").asInt(0) == 1 || folder.path("privilege").asInt(0) < 2 ? 1 : 0;
                }
            }
        } catch (Exception e) {
            DebugLog.log(TAG + "unreadable share folder list: " + e);
        }
        return -1;
    }

    /**
     * The items of the folder (and its subfolders) whose name holds the key, sorted as
     * getFileListInFolder sorts; each item's search path is its own folder. Null on failure.
     */
    public static ArrayList<FileItem> search(QCL_Session session, Activity activity, String path, String displayPath, String key,
                                             int sortType, int sortDirection, QBW_CommandResultController commandResult) {
        return doSearch(session, activity, path, displayPath, "&keyword=" + enc(key), sortType, sortDirection, commandResult);
    }

    /**
     * The advanced search: the key and the filters of the advanced-search screen (file type or
     * extensions, size, modify date, owner) below the location, with the full-text engine
     * (qsirch) when isQsirch. The values are sent as the screen keeps them.
     */
    public static ArrayList<FileItem> search(QCL_Session session, Activity activity, boolean isQsirch, String keyword,
                                             String location, String displayPath, String fileType, String fileTypeInput,
                                             String fileSizeType, String fileSize, String modifyDateType, String modifyDate1,
                                             String modifyDate2, String ownerType, String owner, int sortType, int sortDirection,
                                             QBW_CommandResultController commandResult) {
        String filters = "&keyword=" + enc(keyword) + "&file_type=" + enc(fileType) + "&file_type_input=" + enc(fileTypeInput)
                + "&size_type=" + enc(fileSizeType) + "&size=" + enc(fileSize) + "&modify_type=" + enc(modifyDateType)
                + "&modify_date1=" + enc(modifyDate1) + "&modify_date2=" + enc(modifyDate2)
                + "&owner_type=" + enc(ownerType) + "&owner=" + enc(owner) + "&qsirch=" + (isQsirch ? 1 : 0);
        return doSearch(session, activity, location, displayPath, filters, sortType, sortDirection, commandResult);
    }

    private static ArrayList<FileItem> doSearch(QCL_Session session, Activity activity, String path, String displayPath, String filters,
                                                int sortType, int sortDirection, QBW_CommandResultController commandResult) {
        if (!isUsable(session)) {
            return null;
        }
        boolean showHidden = activity != null && activity.getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE)
                .getBoolean("show_hidden_files", false);
        String url = cgiUrl(session) + "func=search&sid=" + session.getSid() + "&source_path=" + enc(path) + filters
                + "&sort=" + SORT_FIELDS[sortType >= 0 && sortType < SORT_FIELDS.length ? sortType : 0]
                + "&dir=" + (sortDirection == 1 ? "DESC" : "ASC") + "&hidden_file=" + (showHidden ? 1 : 0);
        String reply = get(activity, session, url, commandResult);
        if (status(reply) != 1) {
            return null;
        }
        return JSONParser.parseFileList(reply, new long[1], 1, path, displayPath, session, commandResult);
    }

    /** The files of the list of that type (CommonResource.PHOTO_TYPE, AUDIO_TYPE...), in order. */
    public static ArrayList<FileItem> getMediaFileList(ArrayList<FileItem> fileList, String type) {
        ArrayList<FileItem> result = new ArrayList<>();
        if (fileList == null || type == null) {
            return result;
        }
        for (FileItem item : fileList) {
            if (item != null && type.equals(item.getType())) {
                result.add(item);
            }
        }
        return result;
    }

    public static ArrayList<FileItem> getPhotoList(ArrayList<FileItem> fileList) {
        return getMediaFileList(fileList, CommonResource.PHOTO_TYPE);
    }

    public static ArrayList<FileItem> getAudioList(ArrayList<FileItem> fileList) {
        return getMediaFileList(fileList, CommonResource.AUDIO_TYPE);
    }

    // ================================ file operations ================================

    /** Makes the folder name in path: the NAS's status (1 made, 2 exists, 4 denied...), -1 failed. */
    public static int addFolder(QCL_Session session, String path, String name, Handler failHandler) {
        if (!isUsable(session)) {
            return -1;
        }
        String url = cgiUrl(session) + "func=createdir&sid=" + session.getSid() + "&dest_path=" + enc(path) + "&dest_folder=" + enc(name);
        return statusOrFail(session, url, failHandler);
    }

    /** Renames oldName in path to newName: the NAS's status (1 done, 2 exists...), -1 failed. */
    public static int rename(QCL_Session session, String path, String oldName, String newName, Handler failHandler) {
        if (!isUsable(session)) {
            return -1;
        }
        String url = cgiUrl(session) + "func=rename&sid=" + session.getSid() + "&path=" + enc(path)
                + "&source_name=" + enc(oldName) + "&dest_name=" + enc(newName);
        return statusOrFail(session, url, failHandler);
    }

    /** Deletes one item of path (see multiDelete). */
    public static NasDaemonTaskState deletePath(QCL_Session session, String path, String name, Handler failHandler) {
        ArrayList<String> names = new ArrayList<>();
        names.add(name);
        return multiDelete(null, session, path, names, 1, failHandler);
    }

    /**
     * Deletes the first count names of path into the recycle bin as a NAS background task: the
     * state holds the status (1 or 6 accepted) and the task's pid.
     */
    public static NasDaemonTaskState multiDelete(Context context, QCL_Session session, String path, ArrayList<String> names, int count,
                                                 Handler failHandler) {
        NasDaemonTaskState state = new NasDaemonTaskState();
        if (!isUsable(session) || names == null) {
            return state;
        }
        StringBuilder url = new StringBuilder(cgiUrl(session)).append("func=delete&sid=").append(session.getSid())
                .append("&path=").append(enc(path));
        int total = Math.min(count, names.size());
        url.append("&file_total=").append(total);
        for (int i = 0; i < total; i++) {
            url.append("&file_name=").append(enc(names.get(i)));
        }
        String reply = get(context, session, url.toString(), null);
        if (reply.isEmpty()) {
            notifyFailure(failHandler, new Exception("delete failed"), reply);
        }
        return readTaskState(reply, state);
    }

    /**
     * Deletes the item only when the NAS still holds the one the sync engine knows: a folder, or a
     * file of that size (bytes) and modify time (ms). Status 1 deleted, 5 not that item.
     */
    public static NasDaemonTaskState deleteAfterCheck(Context context, QCL_Session session, boolean isFolder, String path, String name,
                                                      long size, long lastModified) {
        NasDaemonTaskState state = new NasDaemonTaskState();
        if (!isUsable(session)) {
            return state;
        }
        String reply = new CgiResult(context(context)).deleteAfterCheck(session, path, name, isFolder, size, lastModified, TIMEOUT,
                new QBW_CommandResultController());
        return readTaskState(reply, state);
    }

    /**
     * Moves oldDir/oldName to newDir/newName when the NAS still holds the item the sync engine
     * knows (size in bytes and time in ms as text, not checked for a folder). Status 1 moved, 2
     * the target exists, 5 not that item.
     */
    public static NasDaemonTaskState moveAfterCheck(Context context, QCL_Session session, boolean isFolder, String oldDir, String oldName,
                                                    String newDir, String newName, String size, String time) {
        NasDaemonTaskState state = new NasDaemonTaskState();
        if (!isUsable(session)) {
            return state;
        }
        StringBuilder url = new StringBuilder(cgiUrl(session)).append("func=move&sid=").append(session.getSid())
                .append("&source_path=").append(enc(oldDir)).append("&source_file=").append(enc(oldName)).append("&source_total=1")
                .append("&dest_path=").append(enc(newDir)).append("&dest_name=").append(enc(newName))
                .append("&check_qbox_file_profile=1&check_qbox_file_path=").append(enc(SyncUtils.formatPath(isFolder, oldDir, oldName)))
                .append("&check_qbox_file_exist=1&check_qbox_file_type=").append(isFolder ? 1 : 0);
        if (!isFolder) {
            url.append("&check_qbox_file_size=").append(number(size)).append("&check_qbox_file_time=").append(number(time) / 1000);
        }
        return readTaskState(get(context, session, url.toString(), null), state);
    }

    /** Takes dir/name back out of the NAS's recycle bin: status 1 done, 5 not there. */
    public static NasDaemonTaskState trashRecovery(Context context, QCL_Session session, boolean isFolder, String dir, String name,
                                                   QBW_CommandResultController commandResult) {
        NasDaemonTaskState state = new NasDaemonTaskState();
        if (!isUsable(session)) {
            return state;
        }
        String url = cgiUrl(session) + "func=qbox_trash_recovery&sid=" + session.getSid() + "&path=" + enc(dir)
                + "&file_name=" + enc(name) + "&isfolder=" + (isFolder ? 1 : 0);
        return readTaskState(get(context, session, url, commandResult), state);
    }

    /** The state of the NAS's copy task pid (status 1 done, 6 running with its percent). */
    public static NasDaemonTaskState getCopyStatus(Context context, QCL_Session session, String pid) {
        return getTaskStatus(context, session, "get_copy_status", pid);
    }

    public static NasDaemonTaskState getMoveStatus(Context context, QCL_Session session, String pid) {
        return getTaskStatus(context, session, "get_move_status", pid);
    }

    public static NasDaemonTaskState getDeleteStatus(Context context, QCL_Session session, String pid) {
        return getTaskStatus(context, session, "get_delete_status", pid);
    }

    /** Asks the NAS to stop its copy task pid; false when it did not accept. */
    public static boolean cancelCopyTask(Context context, QCL_Session session, String pid) {
        return cancelTask(context, session, "cancel_copy", pid);
    }

    public static boolean cancelMoveTask(Context context, QCL_Session session, String pid) {
        return cancelTask(context, session, "cancel_move", pid);
    }

    public static boolean cancelDeleteTask(Context context, QCL_Session session, String pid) {
        return cancelTask(context, session, "cancel_delete", pid);
    }

    static NasDaemonTaskState getTaskStatus(Context context, QCL_Session session, String func, String pid) {
        NasDaemonTaskState state = new NasDaemonTaskState();
        if (!isUsable(session)) {
            return state;
        }
        state.setPid((int) number(pid));
        return readTaskState(get(context, session, cgiUrl(session) + "func=" + func + "&sid=" + session.getSid() + "&pid=" + enc(pid), null),
                state);
    }

    static boolean cancelTask(Context context, QCL_Session session, String func, String pid) {
        return isUsable(session)
                && status(get(context, session, cgiUrl(session) + "func=" + func + "&sid=" + session.getSid() + "&pid=" + enc(pid), null)) == 1;
    }

    /**
     * Fills the state from a task reply: status, pid, percent, file_name; status 6 means the NAS
     * still runs it. An empty or unreadable reply leaves the state unchanged (status -1).
     */
    static NasDaemonTaskState readTaskState(String reply, NasDaemonTaskState state) {
        if (reply == null || reply.trim().isEmpty()) {
            return state;
        }
        try {
            JsonNode root = mapper().readTree(reply);
            if (root.has("status")) {
                state.setStatus(root.path("status").asInt(-1));
            }
            if (root.has("pid")) {
                state.setPid(root.path("pid").asInt(-1));
            }
            if (root.has("percent")) {
                state.setPercent(root.path("percent").asInt(0));
            }
            if (root.has("file_name")) {
                state.setFilename(root.path("file_name").asText(""));
            }
            state.setProcessing(state.getStatus() == 6);
        } catch (Exception e) {
            DebugLog.log(TAG + "unreadable task reply: " + e);
        }
        return state;
    }

    // ================================ file content ================================

    /**
     * Downloads the NAS file to the temp folder (FileController.getTempDirectoryFile) and returns
     * it, getProgress giving the percent meanwhile. When isloading was set for the download,
     * clearing it cancels: the partial file is deleted and null returned. Null on failure.
     */
    public static File downloadFilefromServer(Activity activity, QCL_Session session, FileItem fileItem) {
        if (!isUsable(session) || fileItem == null) {
            return null;
        }
        boolean cancellable = isloading;
        sProgress = 0;
        String folder = SyncUtils.isStringNotEmpty(fileItem.getSearchPath()) ? fileItem.getSearchPath() : fileItem.getTargetPath();
        File target = FileController.getTempDirectoryFile(fileItem.getName());
        HttpURLConnection connection = null;
        boolean done = false;
        try {
            connection = CgiResult.genPostUrlDownloadOneFile(session, enc(SyncUtils.formatDir(folder)), enc(fileItem.getName()));
            if (connection == null || connection.getResponseCode() != HttpURLConnection.HTTP_OK
                    || String.valueOf(connection.getContentType()).startsWith("application/json")) {
                return null;
            }
            long total = connection.getContentLengthLong();
            if (total <= 0) {
                total = number(fileItem.getSize());
            }
            target.getParentFile().mkdirs();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[16 * 1024];
                long read = 0;
                int n;
                while ((n = in.read(buffer)) != -1) {
                    if (cancellable && !isloading) {
                        return null;
                    }
                    out.write(buffer, 0, n);
                    read += n;
                    sProgress = total > 0 ? (int) Math.min(100, read * 100 / total) : 0;
                }
            }
            sProgress = 100;
            done = true;
            if (SyncUtils.isStringNotEmpty(fileItem.getTime())) {
                target.setLastModified(number(fileItem.getTime()));
            }
            return target;
        } catch (Exception e) {
            DebugLog.log(TAG + "download of " + fileItem.getName() + " failed: " + e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            if (!done) {
                target.delete();
            }
        }
    }

    /** The percent of the running downloadFilefromServer. */
    public static int getProgress() {
        return sProgress;
    }

    /** The size in bytes of everything in path/name, as text; "-1" when the NAS did not tell it. */
    public static String getFolderSize(QCL_Session session, String path, String name, Handler failHandler) {
        if (!isUsable(session)) {
            return "-1";
        }
        String url = cgiUrl(session) + "func=get_folder_size&sid=" + session.getSid() + "&path=" + enc(path) + "&file_name=" + enc(name);
        String reply = get(null, session, url, null);
        try {
            JsonNode root = mapper().readTree(reply);
            if (root.path("status").asInt(0) == 1 && root.has("size")) {
                return String.valueOf(root.path("size").asLong(-1));
            }
        } catch (Exception e) {
            notifyFailure(failHandler, e, reply);
        }
        return "-1";
    }

    /**
     * Fills the media facts of the file from the NAS's stat (its folder being its search path or
     * path): width, height, the on-the-fly transcoding support and the transcoded copies.
     */
    public static void getMediaFileStat(Context context, QCL_Session session, String path, Handler failHandler, FileItem fileItem) {
        if (!isUsable(session) || fileItem == null) {
            return;
        }
        String folder = SyncUtils.isStringNotEmpty(fileItem.getSearchPath()) ? fileItem.getSearchPath() : path;
        ArrayList<String> names = new ArrayList<>();
        names.add(fileItem.getName());
        String reply = new CgiResult(context(context)).getMediaFileMoreInfo(session.getServerHost(), String.valueOf(session.getPortInt()),
                session.getSid(), session.getServer(), folder, "1", names, TIMEOUT, new QBW_CommandResultController());
        try {
            JsonNode data = mapper().readTree(reply).path("datas").path(0);
            if (data.isMissingNode()) {
                notifyFailure(failHandler, new Exception("no media information"), reply);
                return;
            }
            fileItem.setWidth(data.path("width").asInt(0));
            fileItem.setHeight(data.path("height").asInt(0));
            fileItem.setSupportRealTimeTranscoding(data.path("rtt_support").asText("0"));
            fileItem.setVideoTranscoded240P(data.path("trans_240").asText("0"));
            fileItem.setVideoTranscoded360P(data.path("trans_360").asText("0"));
            fileItem.setVideoTranscoded480P(data.path("trans_480").asText("0"));
            fileItem.setVideoTranscoded720P(data.path("trans_720").asText("0"));
            fileItem.setVideoTranscoded1080P(data.path("trans_1080").asText("0"));
            if (data.has("duration")) {
                fileItem.setDuration(data.path("duration").asText(""));
            }
        } catch (Exception e) {
            notifyFailure(failHandler, e, reply);
        }
    }

    // ================================ sync service ================================

    /** The NAS's quota of the user per volume; null when it could not be read. */
    public static qbox_get_quota_info getQuotaInfo(QCL_Session session, Context context, QBW_CommandResultController commandResult) {
        if (!isUsable(session)) {
            return null;
        }
        String reply = new CgiResult(context(context)).getQuotaInfo(session.getServerHost(), String.valueOf(session.getPortInt()),
                session.getSid(), session.getServer(), TIMEOUT, commandResult);
        try {
            return reply.isEmpty() ? null : mapper().readValue(reply, qbox_get_quota_info.class);
        } catch (Exception e) {
            DebugLog.log(TAG + "unreadable quota: " + e);
            return null;
        }
    }

    /**
     * The id of the newest change the sync service logged at or below the NAS folder, -1 when it
     * could not be read; maxTeamFolderLog[0] gets the newest change of all ("notify"), if told.
     */
    public static long getQsyncMaxLog(QCL_Session session, String path, Long[] maxTeamFolderLog, QBW_CommandResultController commandResult) {
        if (!isUsable(session)) {
            return -1;
        }
        String reply = get(null, session, cgiUrl(session) + "func=qbox_get_max_log&sid=" + session.getSid() + "&path=" + enc(path), commandResult);
        if (status(reply) != 1) {
            return -1;
        }
        try {
            qbox_get_max_log maxLog = mapper().readValue(reply, qbox_get_max_log.class);
            JsonNode root = mapper().readTree(reply);
            if (maxTeamFolderLog != null && maxTeamFolderLog.length > 0 && root.has("notify")) {
                maxTeamFolderLog[0] = root.path("notify").asLong(0);
            }
            return number(maxLog.getmax_log());
        } catch (Exception e) {
            DebugLog.log(TAG + "unreadable max log: " + e);
            return -1;
        }
    }

    /**
     * The newest change ids of the NAS folders, in their order, followed by the newest change of
     * all ("notify"); null when the NAS did not answer for every folder.
     */
    public static ArrayList<Long> getQsyncMaxLogMulti(QCL_Session session, ArrayList<String> paths, QBW_CommandResultController commandResult) {
        if (!isUsable(session) || paths == null) {
            return null;
        }
        StringBuilder url = new StringBuilder(cgiUrl(session)).append("func=qbox_get_max_log_multi&sid=").append(session.getSid())
                .append("&path_number=").append(paths.size());
        for (int i = 0; i < paths.size(); i++) {
            url.append("&path").append(i).append('=').append(enc(paths.get(i)));
        }
        String reply = get(null, session, url.toString(), commandResult);
        if (reply.isEmpty()) {
            return null;
        }
        ArrayList<Long> result = new ArrayList<>();
        try {
            ObjectMapper mapper = mapper();
            SimpleModule module = new SimpleModule();
            module.addDeserializer(qbox_get_max_log_multi.class, new qbox_get_max_log_multi.FileItemCreator(paths.size(), result));
            mapper.registerModule(module);
            mapper.readValue(reply, qbox_get_max_log_multi.class);
        } catch (Exception e) {
            DebugLog.log(TAG + "unreadable max logs: " + e);
            return null;
        }
        return result.size() == paths.size() + 1 ? result : null;
    }

    /** The NAS's system settings (function bits, video station); null when not read. */
    public static get_sys_setting getSysSetting(QCL_Session session, QBW_CommandResultController commandResult) {
        if (!isUsable(session)) {
            return null;
        }
        String reply = get(null, session, cgiUrl(session) + "func=get_sys_setting&sid=" + session.getSid(), commandResult);
        try {
            return status(reply) == 1 ? mapper().readValue(reply, get_sys_setting.class) : null;
        } catch (Exception e) {
            DebugLog.log(TAG + "unreadable system settings: " + e);
            return null;
        }
    }

    /**
     * The NAS's addresses: [0] its local IPs (comma-separated), [1] its cloud name, [2] its DDNS
     * name, [3] its external IP; an unknown one is null. isCgiResponse[0] tells whether the NAS
     * answered.
     */
    public static String[] getDomainList(QCL_Session session, boolean[] isCgiResponse) {
        String[] domains = new String[4];
        if (isCgiResponse != null && isCgiResponse.length > 0) {
            isCgiResponse[0] = false;
        }
        if (!isUsable(session)) {
            return domains;
        }
        String reply = get(null, session, cgiUrl(session) + "func=get_domain_ip_list&sid=" + session.getSid(), null);
        if (status(reply) != 1) {
            return domains;
        }
        try {
            JsonNode root = mapper().readTree(reply);
            String[] keys = {"local_ip", "mycloudnas", "ddns", "external_ip"};
            for (int i = 0; i < keys.length; i++) {
                domains[i] = root.has(keys[i]) ? root.path(keys[i]).asText("") : null;
            }
            if (isCgiResponse != null && isCgiResponse.length > 0) {
                isCgiResponse[0] = true;
            }
        } catch (Exception e) {
            DebugLog.log(TAG + "unreadable domain list: " + e);
        }
        return domains;
    }

    /** True when the NAS answers the session's sid as valid within the timeout (ms). */
    public static boolean verifyNasStatus(QCL_Session session, Context context, int timeout, QBW_CommandResultController commandResult) {
        if (session == null || session.getServer() == null) {
            return false;
        }
        String reply = new CgiResult(context(context)).getVerifyNasStatus(session.getServerHost(), String.valueOf(session.getPortInt()),
                session.getSid(), session.getServer(), timeout, commandResult);
        return !reply.trim().isEmpty() && status(reply) != 3;
    }

    /** Turns the sync service on (NAS before the sync service's own CGI); false without a reply. */
    public static boolean setEnableQsyncStation(Context context, String ip, String port, String sid, QCL_Server server,
                                                QBW_CommandResultController commandResult) {
        return !new CgiResult(context(context)).enableQsyncStation(ip, port, sid, server, TIMEOUT, commandResult).trim().isEmpty();
    }

    /** The NAS's sync log page as XML (see parseXmlQsyncLog). */
    public static String getXmlQsyncLog(QCL_Session session, Activity activity, long lower, long upper, String filterUser, String computer,
                                        String filterAction, String keyword, String type, QBW_CommandResultController commandResult) {
        if (session == null || session.getServer() == null) {
            return "";
        }
        return new CgiResult(context(activity)).getXmlQsyncLog(session.getServerHost(), String.valueOf(session.getPortInt()), session.getSid(),
                lower, upper, filterUser, computer, filterAction, keyword, type, session.getServer(), TIMEOUT, commandResult);
    }

    /** The sync log XML read, null when it is not readable. */
    public static XmlQsyncLog parseXmlQsyncLog(String xml) {
        if (xml == null || xml.trim().isEmpty()) {
            return null;
        }
        try {
            XmlMapper xmlMapper = new XmlMapper();
            xmlMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            xmlMapper.configure(MapperFeature.ACCEPT_CASE_INSENSITIVE_PROPERTIES, true);
            return xmlMapper.readValue(xml, XmlQsyncLog.class);
        } catch (Exception e) {
            DebugLog.log(TAG + "unreadable sync log: " + e);
            return null;
        }
    }

    /** A new system session id for the session's account (authLogin), "" when refused. */
    public static String getAuthSid(QCL_Session session, Activity activity, QBW_CommandResultController commandResult) {
        if (session == null || session.getServer() == null) {
            return "";
        }
        String reply = new CgiResult(context(activity)).getAuthSid(session.getServerHost(), String.valueOf(session.getPortInt()),
                session.getServer(), TIMEOUT, commandResult);
        try {
            XmlMapper xmlMapper = new XmlMapper();
            xmlMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            xmlMapper.configure(MapperFeature.ACCEPT_CASE_INSENSITIVE_PROPERTIES, true);
            authLogin result = reply.trim().isEmpty() ? null : xmlMapper.readValue(reply, authLogin.class);
            return result != null && result.authPassed == 1 && result.authSid != null ? result.authSid : "";
        } catch (Exception e) {
            DebugLog.log(TAG + "unreadable authLogin: " + e);
            return "";
        }
    }

    /** The team-folder events of the user (see jsonTypeRef.qbox_team_folder), "" on failure. */
    public static String getTeamFolderEventList(Context context, QCL_Session session, QtsFileStationDefineValue.EventType eventType,
                                                int eventStatus, int lower, int upper, QBW_CommandResultController commandResult) {
        if (!isUsable(session)) {
            return "";
        }
        return new CgiResult(context(context)).getMyEvent(session.getServerHost(), String.valueOf(session.getPortInt()), session.getSid(),
                eventType, eventStatus, lower, upper, session.getServer(), TIMEOUT, commandResult);
    }

    // ================================ share links ================================
    // The share links are the file manager's (utilRequest.cgi).

    /**
     * Makes a share link of each file of the folder, valid until expireTime (seconds since 1970;
     * 0 for good) and, with a non-empty access code, only with it. The links in the files' order;
     * null when the NAS made none.
     */
    public static ArrayList<String> createShareLink(Context context, QCL_Session session, String path, ArrayList<String> names,
                                                    long expireTime, String accessCode, QBW_CommandResultController commandResult) {
        if (!isUsable(session) || names == null || names.isEmpty()) {
            return null;
        }
        StringBuilder url = new StringBuilder(fileManagerUrl(session)).append("func=create_share_link&sid=").append(session.getSid())
                .append("&path=").append(enc(path)).append("&file_total=").append(names.size());
        for (String name : names) {
            url.append("&file_name=").append(enc(name));
        }
        url.append("&expire_time=").append(expireTime).append("&access_code=").append(enc(accessCode));
        String reply = get(context, session, url.toString(), commandResult);
        if (status(reply) != 1) {
            return null;
        }
        ArrayList<String> links = new ArrayList<>();
        try {
            for (JsonNode link : mapper().readTree(reply).path("links")) {
                String text = link.path("download_link").asText("");
                if (!text.isEmpty()) {
                    links.add(text);
                }
            }
        } catch (Exception e) {
            DebugLog.log(TAG + "unreadable share links: " + e);
        }
        return links.isEmpty() ? null : links;
    }

    /**
     * The user's share links from start, at most limit, each as get_share_list.ShareLinkItemCreator
     * flattens it (filename, filesize, link, endTime, access_code, ssid...); null on failure.
     */
    public static ArrayList<HashMap<String, Object>> getShareLinkList(Context context, QCL_Session session, int start, int limit,
                                                                      QBW_CommandResultController commandResult) {
        if (!isUsable(session)) {
            return null;
        }
        String reply = get(context, session, fileManagerUrl(session) + "func=get_share_list&sid=" + session.getSid() + "&start=" + start
                + "&limit=" + limit, commandResult);
        if (status(reply) != 1) {
            return null;
        }
        ArrayList<HashMap<String, Object>> links = new ArrayList<>();
        try {
            ObjectMapper mapper = mapper();
            SimpleModule module = new SimpleModule();
            module.addDeserializer(get_share_list.Datas.class, new get_share_list.ShareLinkItemCreator(context(context), links));
            mapper.registerModule(module);
            mapper.readValue(reply, get_share_list.class);
        } catch (Exception e) {
            DebugLog.log(TAG + "unreadable share link list: " + e);
            return null;
        }
        return links;
    }

    /** Deletes the share links of those ids; true when the NAS did. */
    public static boolean deleteShareLink(Context context, QCL_Session session, ArrayList<String> ssids,
                                          QBW_CommandResultController commandResult) {
        if (!isUsable(session) || ssids == null || ssids.isEmpty()) {
            return false;
        }
        StringBuilder url = new StringBuilder(fileManagerUrl(session)).append("func=delete_share&sid=").append(session.getSid())
                .append("&total=").append(ssids.size());
        for (String ssid : ssids) {
            url.append("&ssid=").append(enc(ssid));
        }
        return status(get(context, session, url.toString(), commandResult)) == 1;
    }

    // ================================ media renderers ================================

    /**
     * The renderers the NAS can play that media type ("audio", "photo", "video") on; empty when
     * none or on failure.
     */
    public static ArrayList<QCL_RenderDeviceInfo> getDmcRenderlist(QCL_Session session, String mediaType) {
        ArrayList<QCL_RenderDeviceInfo> list = new ArrayList<>();
        if (!isUsable(session)) {
            return list;
        }
        String reply = get(null, session, dmcUrl(session, "get_render_list") + "&media_type=" + enc(mediaType), null);
        try {
            JsonNode root = mapper().readTree(reply);
            if (root.path("status").asInt(-1) != 0) {
                return list;
            }
            for (JsonNode render : root.path("renders")) {
                QCL_RenderDeviceInfo info = new QCL_RenderDeviceInfo();
                info.setDeviceID(render.path("id").asText(""));
                info.setDeviceName(render.path("name").asText(""));
                info.setBaseDeviceType(render.path("base_type").asText(""));
                list.add(info);
            }
        } catch (Exception e) {
            DebugLog.log(TAG + "unreadable renderer list: " + e);
        }
        return list;
    }

    /** Fills the renderer's playing status; 0 when the NAS answered, -1 otherwise. */
    public static int getDmcPlaybackStatus(QCL_Session session, String renderId, QCL_DmcPlayerStatus status) {
        JsonNode root = dmcRequest(session, "get_player_status", "&render_id=" + enc(renderId));
        if (root == null) {
            return -1;
        }
        if (status != null) {
            readPlayerStatus(root, status);
        }
        return 0;
    }

    /** The playlist of that title on the NAS from start, at most count files; null on failure. */
    public static ArrayList<FileItem> getDmcPlayList(QCL_Session session, String playlistTitle, int start, int count) {
        JsonNode root = dmcRequest(session, "get_playlist", "&playlist_title=" + enc(playlistTitle) + "&start=" + start + "&count=" + count);
        if (root == null || root.path("status").asInt(-1) != 0) {
            return null;
        }
        ArrayList<FileItem> list = new ArrayList<>();
        for (JsonNode item : root.path("items")) {
            FileItem fileItem = new FileItem();
            String name = item.path("filename").asText("");
            fileItem.setName(name);
            fileItem.setExtension(FilenameUtils.getExtension(name));
            fileItem.setType(typeOf(name));
            fileItem.setTargetPath(SyncUtils.formatDir(item.path("path").asText("")));
            if (session.getServer() != null) {
                fileItem.setServerUniqueId(session.getServer().getUniqueID());
            }
            list.add(fileItem);
        }
        return list;
    }

    /**
     * Plays the files (names in folder) on the renderer from index (0-based); the status the NAS
     * sends back goes into playerStatus. 0 when the renderer plays.
     */
    public static int dmcPlay(Context context, QCL_Session session, String renderId, String[] fileNames, String folder, int index,
                              QCL_DmcPlayerStatus playerStatus) {
        if (fileNames == null || fileNames.length == 0) {
            return -1;
        }
        StringBuilder params = new StringBuilder("&render_id=").append(enc(renderId)).append("&path=").append(enc(folder))
                .append("&index=").append(index);
        for (String name : fileNames) {
            params.append("&file=").append(enc(name));
        }
        JsonNode root = dmcRequest(session, "play", params.toString());
        if (root == null) {
            return -1;
        }
        if (playerStatus != null && root.has("player_state")) {
            readPlayerStatus(root, playerStatus);
        }
        return root.path("status").asInt(-1);
    }

    /** Plays again after a pause (or from the start when stopped): 0 done. */
    public static int dmcPausePlay(QCL_Session session, String renderId) {
        return dmcCommand(session, "resume", renderId, "");
    }

    public static int dmcPause(QCL_Session session, String renderId) {
        return dmcCommand(session, "pause", renderId, "");
    }

    public static int dmcStop(QCL_Session session, String renderId) {
        return dmcCommand(session, "stop", renderId, "");
    }

    /** Goes to the next track; true when the renderer did. */
    public static boolean dmcNext(QCL_Session session, String renderId) {
        return dmcCommand(session, "next", renderId, "") == 0;
    }

    /** Goes to the previous track; true when the renderer did. */
    public static boolean dmcPrevious(QCL_Session session, String renderId) {
        return dmcCommand(session, "previous", renderId, "") == 0;
    }

    /** Sets the renderer's volume (0-100): 0 done. */
    public static int dmcSetVolume(QCL_Session session, String renderId, int volume) {
        return dmcCommand(session, "set_volume", renderId, "&volume=" + volume);
    }

    private static int dmcCommand(QCL_Session session, String func, String renderId, String params) {
        JsonNode root = dmcRequest(session, func, "&render_id=" + enc(renderId) + params);
        return root == null ? -1 : root.path("status").asInt(-1);
    }

    private static JsonNode dmcRequest(QCL_Session session, String func, String params) {
        if (!isUsable(session)) {
            return null;
        }
        String reply = get(null, session, dmcUrl(session, func) + params, null);
        try {
            return reply.trim().isEmpty() ? null : mapper().readTree(reply);
        } catch (Exception e) {
            DebugLog.log(TAG + "unreadable renderer reply: " + e);
            return null;
        }
    }

    private static void readPlayerStatus(JsonNode root, QCL_DmcPlayerStatus status) {
        status.setStatus(root.path("status").asText(""));
        status.setAppType(root.path("app_type").asText(""));
        status.setPlayerState(root.path("player_state").asText(""));
        status.setCurrTime(root.path("curr_time").asText(""));
        status.setTotalTime(root.path("total_time").asText(""));
        status.setCurrTrack(root.path("curr_track").asText(""));
        status.setVolume(root.path("volume").asText(""));
        status.setRepeatMode(root.path("repeat_mode").asText(""));
        status.setPlaylistTitle(root.path("playlist_title").asText(""));
    }

    private static String dmcUrl(QCL_Session session, String func) {
        return session.getSSL() + session.getServerHost() + session.getPort() + DMC_CGI + "func=" + func + "&sid=" + session.getSid();
    }

    // ================================ helpers ================================

    /** '+' of a form-encoded text as "%20". */
    public static String replaceBlank(String text) {
        return HttpRequestUtil.replaceBlank(text);
    }

    /** The share-folder reply of the NAS (with detail), "" when it failed. */
    private static String getSyncingFolderReply(Context context, QCL_Session session, boolean detail, Handler failHandler,
                                                QBW_CommandResultController commandResult) {
        if (!isUsable(session)) {
            return "";
        }
        String reply = new CgiResult(context(context)).getQsyncingFolderList(detail, session.getServerHost(), String.valueOf(session.getPortInt()),
                session.getSid(), session.getServer(), TIMEOUT, commandResult);
        int status = status(reply);
        if (reply.trim().isEmpty() || (status != 1 && status != -1)) {
            notifyFailure(failHandler, new Exception("share folder list failed, status " + status), reply);
            return "";
        }
        return reply;
    }

    /** The items made those of the server, at the top of the NAS. */
    private static ArrayList<FileItem> toRootItems(ArrayList<FileItem> items, QCL_Server server) {
        if (items == null) {
            return null;
        }
        for (FileItem item : items) {
            item.setTargetPathAndDisplayPath("/", "/");
            if (server != null) {
                item.setServerUniqueId(server.getUniqueID());
                item.setServerName(server.getName());
            }
        }
        return items;
    }

    /** The app's type of a file by its extension (photo, audio, video, document...), "" if none. */
    static String typeOf(String name) {
        String extension = FilenameUtils.getExtension(name == null ? "" : name).toLowerCase(Locale.US);
        String[] types = {
                CommonResource.PHOTO_TYPE_LIST.get(extension),
                CommonResource.AUDIO_TYPE_LIST.get(extension),
                CommonResource.VIDEO_TYPE_LIST.get(extension),
                CommonResource.DOCUMENT_TYPE_LIST.get(extension),
                CommonResource.ARCHIVE_TYPE_LIST.get(extension),
                CommonResource.SUBTITLE_TYPE_LIST.get(extension)};
        for (String type : types) {
            if (type != null) {
                return type;
            }
        }
        return "";
    }

    static boolean isUsable(QCL_Session session) {
        return session != null && session.getServer() != null && session.getSid() != null && !session.getSid().isEmpty();
    }

    /** scheme://host:port/<the sync service version's CGI>? */
    static String cgiUrl(QCL_Session session) {
        return session.getSSL() + session.getServerHost() + session.getPort() + HttpRequestConfig.getCgiFile(session.getServer().getQsyncVersion());
    }

    static String fileManagerUrl(QCL_Session session) {
        return session.getSSL() + session.getServerHost() + session.getPort() + FILE_MANAGER_CGI;
    }

    static String enc(String text) {
        return QCL_EncodeStringHelper.urlEncode(text == null ? "" : text);
    }

    static Context context(Context context) {
        return context != null ? context : CommonResource.getApplicationContext();
    }

    static String get(Context context, QCL_Session session, String url, QBW_CommandResultController commandResult) {
        String reply = HttpRequestUtil.get(context(context), url, TIMEOUT, session.getServer(), commandResult);
        return reply == null ? "" : reply;
    }

    /** The "status" of a JSON reply as a number; -1 for a reply without one. */
    static int status(String reply) {
        if (reply == null || reply.trim().isEmpty()) {
            return -1;
        }
        try {
            JsonNode status = mapper().readTree(reply).get("status");
            return status == null ? -1 : status.asInt(-1);
        } catch (Exception e) {
            return -1;
        }
    }

    private static int statusOrFail(QCL_Session session, String url, Handler failHandler) {
        String reply = get(null, session, url, null);
        int status = status(reply);
        if (status == -1) {
            notifyFailure(failHandler, new Exception("no reply"), reply);
        }
        return status;
    }

    static long number(String text) {
        try {
            return text == null ? 0 : Long.parseLong(text.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static ObjectMapper mapper() {
        ObjectMapper mapper = new ObjectMapper();
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        mapper.configure(MapperFeature.ACCEPT_CASE_INSENSITIVE_PROPERTIES, true);
        return mapper;
    }

    /** Tells the screen's failure handler: obj the exception, data "response" the reply. */
    private static void notifyFailure(Handler failHandler, Exception e, String response) {
        DebugLog.log(TAG + e.getMessage());
        if (failHandler == null) {
            return;
        }
        Message message = failHandler.obtainMessage();
        message.obj = e;
        Bundle data = new Bundle();
        data.putString("response", response);
        message.setData(data);
        failHandler.sendMessage(message);
    }

    private static void notifyListError(OnFileListInFolderErrorListener listener, Exception e, String path,
                                        QBW_CommandResultController commandResult) {
        if (listener != null) {
            listener.onFileListInFolderError(e, path, commandResult);
        }
    }

    // ================================ parsing ================================

    /** Reading the NAS's list replies into the app's items and into the sync engine's list files. */
    public static class JSONParser {

        /**
         * The top of the NAS from a share-folder list reply (or its cache): the sync folder first
         * as the Qsync item ("/home/.Qsync"), then the shares the user may access.
         */
        public static ArrayList<FileItem> parseFileListRoot(String reply) {
            ArrayList<FileItem> list = parseRootReply(reply, true);
            return list == null ? new ArrayList<FileItem>() : list;
        }

        static ArrayList<FileItem> parseRootReply(String reply, boolean isAddQsyncFolder) {
            if (reply == null || reply.trim().isEmpty()) {
                return null;
            }
            ArrayList<FileItem> items = new ArrayList<>();
            try {
                ObjectMapper mapper = mapper();
                SimpleModule module = new SimpleModule();
                module.addDeserializer(qbox_get_syncing_folder_list.folderItem.class,
                        new qbox_get_syncing_folder_list.FileItemCreator(items, isAddQsyncFolder));
                mapper.registerModule(module);
                mapper.readValue(reply, qbox_get_syncing_folder_list.class);
            } catch (Exception e) {
                DebugLog.log(TAG + "unreadable share folder list: " + e);
                return null;
            }
            ArrayList<FileItem> result = new ArrayList<>();
            for (FileItem item : items) {
                String path = item.getPath();
                if ("Qsync".equals(path) || "/home/.Qsync".equals(path)) {
                    item.setType(CommonResource.FOLDER_TYPE_QSYNC);
                    item.setPath("/home/.Qsync");
                    item.setName("Qsync");
                    item.setFolderPath("Qsync");
                    result.add(0, item);
                } else {
                    result.add(item);
                }
            }
            return result;
        }

        /**
         * The items of a folder list or search reply. outTotal[0] gets the reply's total; an item
         * is a folder when its isfolder is folderCode. Items of a search carry their folder
         * ("path") as target and search path. Null when the reply is not readable.
         */
        public static ArrayList<FileItem> parseFileList(String reply, long[] outTotal, int folderCode, String path, String displayPath,
                                                        QCL_Session session, QBW_CommandResultController commandResult) {
            if (reply == null || reply.trim().isEmpty()) {
                return null;
            }
            JsonNode root;
            try {
                root = mapper().readTree(reply);
            } catch (Exception e) {
                DebugLog.log(TAG + "unreadable folder list: " + e);
                return null;
            }
            if (outTotal != null && outTotal.length > 0) {
                outTotal[0] = root.path("total").asLong(0);
            }
            ArrayList<FileItem> list = new ArrayList<>();
            String folder = SyncUtils.formatDir(path);
            String displayFolder = SyncUtils.formatDir(displayPath == null || displayPath.isEmpty() ? path : displayPath);
            for (JsonNode data : root.path("datas")) {
                String name = data.path("filename").asText("");
                if (name.isEmpty()) {
                    continue;
                }
                String itemFolder = folder;
                String itemDisplayFolder = displayFolder;
                boolean isSearchItem = data.has("path");
                if (isSearchItem) {
                    itemFolder = SyncUtils.formatDir(data.path("path").asText(folder));
                    itemDisplayFolder = itemFolder.startsWith(folder) ? displayFolder + itemFolder.substring(folder.length()) : itemFolder;
                }
                list.add(toFileItem(data, name, data.path("isfolder").asInt(0) == folderCode, itemFolder, itemDisplayFolder,
                        isSearchItem, session));
            }
            return list;
        }

        private static FileItem toFileItem(JsonNode data, String name, boolean isFolder, String folder, String displayFolder,
                                           boolean isSearchItem, QCL_Session session) {
            FileItem item = new FileItem();
            item.setName(name);
            item.setType(isFolder ? CommonResource.FOLDER_TYPE : typeOf(name));
            item.setExtension(isFolder ? "" : FilenameUtils.getExtension(name));
            item.setSize(isFolder ? "0" : String.valueOf(data.path("filesize").asLong(0)));
            item.setTime(String.valueOf(data.path("epochmt").asLong(0) * 1000));
            item.setTargetPathAndDisplayPath(folder, displayFolder);
            if (isSearchItem) {
                item.setSearchPath(folder);
            }
            if (isFolder) {
                item.setPath(SyncUtils.formatPath(true, folder, name));
            } else if (session != null && session.getServer() != null) {
                item.setPath(CgiResult.genUrlDownloadOneFile(session, replaceBlank(encodeUtf8(folder)), replaceBlank(encodeUtf8(name))));
            }
            if (session != null && session.getServer() != null) {
                item.setServerUniqueId(session.getServer().getUniqueID());
                item.setServerName(session.getServer().getName());
            }
            return item;
        }

        private static String encodeUtf8(String text) {
            try {
                return URLEncoder.encode(text, "UTF-8");
            } catch (Exception e) {
                return text;
            }
        }

        /**
         * Walks one folder list page for the sync engine: returns the names of its subfolders
         * (null when the reply is not readable), puts the total into outTotal[0], adds each file's
         * full path to itemList (when given) and, with writeToFile, appends every item to listFile
         * in the form of get_list.WriteItemToFormatlsCommand. rootPath is the folder the walk
         * started at, folderPath the one of this page.
         */
        public static ArrayList<String> parseFileListToFile(String reply, QCL_Server server, ArrayList<String> itemList, long[] outTotal,
                                                            int folderCode, String listFile, String rootPath, String folderPath,
                                                            boolean writeToFile, QBW_CommandResultController commandResult) {
            if (reply == null || reply.trim().isEmpty()) {
                return null;
            }
            JsonNode root;
            try {
                root = mapper().readTree(reply);
            } catch (Exception e) {
                DebugLog.log(TAG + "unreadable folder list: " + e);
                return null;
            }
            if (outTotal != null && outTotal.length > 0) {
                outTotal[0] = root.path("total").asLong(0);
            }
            ArrayList<String> folders = new ArrayList<>();
            get_list.WriteItemToFormatlsCommand writer = writeToFile ? new get_list.WriteItemToFormatlsCommand(listFile) : null;
            try {
                for (JsonNode data : root.path("datas")) {
                    if (commandResult != null && commandResult.isCancelled()) {
                        break;
                    }
                    String name = data.path("filename").asText("");
                    if (name.isEmpty()) {
                        continue;
                    }
                    boolean isFolder = data.path("isfolder").asInt(0) == folderCode;
                    String fullPath = SyncUtils.formatPath(isFolder, folderPath, name);
                    if (isFolder) {
                        folders.add(name);
                    } else if (itemList != null) {
                        itemList.add(fullPath);
                    }
                    if (writer != null) {
                        writer.write(fullPath, isFolder, data.path("filesize").asLong(0), data.path("epochmt").asLong(0));
                    }
                }
            } finally {
                if (writer != null) {
                    writer.close();
                }
            }
            return folders;
        }
    }

    /** Keeps the JSON object reply as text with the server's id added (used by FileController). */
    static String withServer(String reply, QCL_Server server) {
        if (server == null) {
            return reply;
        }
        try {
            JsonNode root = mapper().readTree(reply);
            if (root instanceof ObjectNode) {
                ((ObjectNode) root).put("server_unique_id", server.getUniqueID());
                return mapper().writeValueAsString(root);
            }
        } catch (Exception e) {
            DebugLog.log(TAG + "unreadable reply: " + e);
        }
        return reply;
    }

    /** The server id kept in a cached reply, "" when none. */
    static String serverOf(String cached) {
        try {
            return mapper().readTree(cached).path("server_unique_id").asText("");
        } catch (Exception e) {
            return "";
        }
    }

    /** Nothing to build: every member is static. */
    private ListController() {
    }
}
