package com.zendavel.qsyncpro.transferstatus;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.lanmetro.base.ui.widget.permission.QBU_DynamicPermissionCallback;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_ServerController;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.common.library.sdcard.QCL_File;
import com.lanmetro.common.library.util.QCL_FirmwareParserUtil;
import com.lanmetro.common.library.util.QCL_NetworkCheck;
import com.lanmetro.debugtools.DebugLog;
import com.zendavel.qsyncpro.QsyncApplication;
import com.zendavel.qsyncpro.R;
import com.zendavel.qsyncpro.common.CommonResource;
import com.zendavel.qsyncpro.common.DynamicPermissionManager;
import com.zendavel.qsyncpro.commonType.EnumUtil;
import com.zendavel.qsyncpro.commonType.PairFolderInfo;
import com.zendavel.qsyncpro.datastruct.FileItem;
import com.zendavel.qsyncpro.nasfilelist.FolderSyncPairManager;
import com.zendavel.qsyncpro.nasfilelist.TeamFolderManager;

import org.apache.commons.io.FilenameUtils;

import java.io.File;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Path and item helpers of folder sync. Paths follow one form throughout: a folder ends with "/",
 * a file does not ("/Public/a/" and "/Public/a/b.txt"). A NAS path's root folder is its share
 * ("/Public/"), the home sync folder "/home/.Qsync/" or a team folder ("qtf://12/").
 */
public class SyncUtils {

    private static final String TAG = "SyncUtils - ";
    private static final String QSYNC_HOME = "/home/.Qsync/";
    private static final String QSYNC_DISPLAY = "/Qsync";
    private static final String TEAM_FOLDER_PREFIX = "qtf://";
    /**
     * The first sync service version that serves its own CGI (qsyncsrv.cgi).
     */
    private static final String QSYNC_CLUSTER_MIN_VERSION = "5.0.0";
    /**
     * Suffix of a file being downloaded; the folder observer skips it (see getDownloadTempPath).
     */
    private static final String DOWNLOAD_TEMP_SUFFIX = ".download";
    private static final String LINUX_TIME_FORMAT = "yyyy/MM/dd HH:mm:ss";
    /**
     * The compare folders of DetectFileChange: local changes, first sync and full rescan.
     */
    private static final String[] COMPARE_DIRS = {"/.sync", "/.initsync", "/.resync"};

    /**
     * A stop flag shared between a worker and the one that cancels it.
     */
    public static class BreakFlag {
        private volatile boolean mBreakFlag = false;

        public boolean isBreakFlag() {
            return mBreakFlag;
        }

        public void setBreakFlag(boolean breakFlag) {
            mBreakFlag = breakFlag;
        }
    }

    public static boolean isStringNotEmpty(String value) {
        return value != null && !value.isEmpty();
    }

    /**
     * The folder form of a path: with a trailing "/" ("" and null give "/").
     */
    public static String formatDir(String path) {
        if (path == null || path.isEmpty()) {
            return "/";
        }
        return path.endsWith("/") ? path : path + "/";
    }

    /**
     * The path without its trailing "/" ("/a/b/" gives "/a/b", "/" gives "").
     */
    public static String formatDirNoEndSeparator(String path) {
        if (path == null) {
            return "";
        }
        String result = path;
        while (result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    /**
     * dir joined with name: "/a" and "b.txt" give "/a/b.txt".
     */
    public static String formatPath(String dir, String name) {
        return formatDir(dir) + (name == null ? "" : name);
    }

    /**
     * As formatPath(dir, name), ending with "/" for a folder; a folder with an empty name is dir
     * itself.
     */
    public static String formatPath(boolean isFolder, String dir, String name) {
        String path = formatPath(dir, name);
        return isFolder ? formatDir(path) : path;
    }

    /**
     * "a//b" gives "a/b", apart from the "//" of a scheme ("qtf://").
     */
    public static String replaceDoubleSlashToSingle(String path) {
        if (path == null) {
            return null;
        }
        return path.replaceAll("(?<!:)/{2,}", "/");
    }

    public static boolean isDirectoryByPath(String path) {
        return path != null && path.endsWith("/");
    }

    /**
     * The folder holding the item: "/a/b/c/" and "/a/b/c.txt" both give "/a/b/"; "/a/" gives "/".
     */
    public static String getParentFolderDir(String path) {
        String trimmed = formatDirNoEndSeparator(path);
        int index = trimmed.lastIndexOf('/');
        if (index < 0) {
            return "";
        }
        return trimmed.substring(0, index + 1);
    }

    /**
     * The item's own name: "/a/b/c/" gives "c", "/a/b/c.txt" gives "c.txt".
     */
    public static String getParentFolderName(String path) {
        String trimmed = formatDirNoEndSeparator(path);
        return trimmed.substring(trimmed.lastIndexOf('/') + 1);
    }

    /**
     * The folder of a file path ("/a/b/c.txt" gives "/a/b/"); a folder path is returned as it is.
     */
    public static String getDirFromPath(String path) {
        if (path == null) {
            return "";
        }
        return isDirectoryByPath(path) ? path : FilenameUtils.getFullPath(path);
    }

    /**
     * {folder, name} of a path, the folder ending with "/"; null for an empty path.
     */
    public static String[] getNASPathFormat(String path) {
        if (!isStringNotEmpty(path)) {
            return null;
        }
        if (isDirectoryByPath(path)) {
            return new String[]{getParentFolderDir(path), getParentFolderName(path)};
        }
        return new String[]{FilenameUtils.getFullPath(path), FilenameUtils.getName(path)};
    }

    /**
     * The root folder of a path: "/home/.Qsync/" for the home sync folder, "qtf://12/" for a team
     * folder, else the first folder ("/Public/a/b.txt" gives "/Public/"). "" when there is none.
     */
    public static String getRootFolder(String path) {
        if (!isStringNotEmpty(path)) {
            return "";
        }
        if (formatDir(path).startsWith(QSYNC_HOME)) {
            return QSYNC_HOME;
        }
        String prefix = "";
        String rest = path;
        if (path.startsWith(TEAM_FOLDER_PREFIX)) {
            prefix = TEAM_FOLDER_PREFIX;
            rest = path.substring(TEAM_FOLDER_PREFIX.length());
        } else if (path.startsWith("/")) {
            prefix = "/";
            rest = path.substring(1);
        }
        int index = rest.indexOf('/');
        String first = index < 0 ? rest : rest.substring(0, index);
        if (first.isEmpty()) {
            return "";
        }
        return prefix + first + "/";
    }

    /**
     * True for a root folder itself ("/Public/", "/home/.Qsync/", "qtf://12/") and for "/" or "".
     */
    public static boolean isAtRootFolder(String path) {
        if (!isStringNotEmpty(path) || "/".equals(path)) {
            return true;
        }
        return formatDir(path).equals(getRootFolder(path));
    }

    /**
     * True when the folder path is the root of a NAS share (or of the home sync or a team folder).
     */
    public static boolean isAtRootSharedFolder(String path) {
        return isStringNotEmpty(path) && isAtRootFolder(path);
    }

    /**
     * True for the home sync folder and what lies in it.
     */
    public static boolean isQsyncFolder(String path) {
        return isStringNotEmpty(path) && formatDir(path).startsWith(QSYNC_HOME);
    }

    /**
     * The path as the user knows it: the home sync folder "/home/.Qsync/a" shows as "/Qsync/a".
     */
    public static String ReplaceQsync(String path) {
        if (path == null) {
            return null;
        }
        if (formatDir(path).startsWith(QSYNC_HOME)) {
            return QSYNC_DISPLAY + path.substring(QSYNC_HOME.length() - 1);
        }
        return path;
    }

    /**
     * True when the regular expression is found in input.
     */
    public static boolean isMatch(String regEx, String input) {
        if (regEx == null || input == null) {
            return false;
        }
        return Pattern.compile(regEx).matcher(input).find();
    }

    /**
     * The first part of input the regular expression finds, or "".
     */
    public static String getMatchedString(String regEx, String input) {
        if (regEx == null || input == null) {
            return "";
        }
        Matcher matcher = Pattern.compile(regEx).matcher(input);
        return matcher.find() ? matcher.group() : "";
    }

    /**
     * Joins a search root and a result path that may already start with part of the root, without
     * repeating the overlap: "/Public/a" and "/a/b" give "/Public/a/b"; without overlap they are
     * simply joined. Null when either is null.
     */
    public static String formatConcatOverlapping(String root, String path) {
        if (root == null || path == null) {
            return null;
        }
        String head = formatDirNoEndSeparator(root);
        if (path.startsWith(formatDir(head))) {
            return path;
        }
        String tail = path.startsWith("/") ? path : "/" + path;
        for (int i = 0; i < head.length(); i++) {
            if (head.charAt(i) != '/') {
                continue;
            }
            String suffix = head.substring(i);
            if (tail.startsWith(formatDir(suffix)) || tail.equals(suffix)) {
                return head.substring(0, i) + tail;
            }
        }
        return head + tail;
    }

    /**
     * Whether the NAS of this sync service version is asked through the service's own CGI
     * (qsyncsrv.cgi) rather than the file manager's (utilRequest.cgi).
     */
    public static boolean isUseQsyncClustor(String qsyncVersion) {
        if (!isStringNotEmpty(qsyncVersion)) {
            return false;
        }
        return QCL_FirmwareParserUtil.validNASFWversion(QSYNC_CLUSTER_MIN_VERSION, qsyncVersion);
    }

    /**
     * Sync methods that write on the device (changes come down from the NAS).
     */
    public static boolean isApplyLocalSyncMethod(EnumUtil.SyncMethod syncMethod) {
        return syncMethod == null || syncMethod == EnumUtil.SyncMethod.Both || syncMethod == EnumUtil.SyncMethod.DownloadOnly;
    }

    /**
     * Sync methods that write on the NAS (changes go up from the device).
     */
    public static boolean isApplyRemoteSyncMethod(EnumUtil.SyncMethod syncMethod) {
        return syncMethod == null || syncMethod == EnumUtil.SyncMethod.Both || syncMethod == EnumUtil.SyncMethod.UploadOnly;
    }

    /**
     * The item of a local/NAS path pair (see FileItem.newFileItem): remotePath is the NAS folder
     * of a local file or the item's full NAS path. Size and times come from the local file when
     * it exists; localItemForIcon, when given, lends its type to a file.
     */
    public static FileItem genBasicFileItem(Context context, FileItem localItemForIcon, boolean isFolder, String remotePath,
                                            String localPath, String displayPath) {
        FileItem item = FileItem.newFileItem(isFolder, localPath, remotePath);
        if (isFolder) {
            item.setType(CommonResource.FOLDER_TYPE);
        } else if (localItemForIcon != null && !localItemForIcon.isFolderType()) {
            item.setType(localItemForIcon.getType());
        }
        item.setPath(localPath == null ? "" : localPath);
        item.setTargetPathAndDisplayPath(item.getTargetPath(), displayPath == null ? "" : displayPath);
        if (context != null && isStringNotEmpty(localPath)) {
            QCL_File file = new QCL_File(context, localPath);
            if (file.exists()) {
                item.setSize(isFolder ? "0" : String.valueOf(file.length()));
                item.setTime(String.valueOf(file.lastModified()));
                item.setLocalLastModifyTime(String.valueOf(file.lastModified()));
            }
        }
        return item;
    }

    /**
     * As the other genBasicFileItem, for an item of the server. For an item in a sync folder
     * (parentIsSyncFolder) without a display path, the NAS display path is derived.
     */
    public static FileItem genBasicFileItem(boolean parentIsSyncFolder, QCL_Server server, Context context, FileItem localItemForIcon,
                                            boolean isFolder, String remotePath, String localPath, String displayPath) {
        FileItem item = genBasicFileItem(context, localItemForIcon, isFolder, remotePath, localPath, displayPath);
        if (server != null) {
            item.setServerUniqueId(server.getUniqueID());
            item.setServerName(server.getName());
            if (parentIsSyncFolder && !isStringNotEmpty(displayPath) && isStringNotEmpty(item.getTargetPath())) {
                item.setTargetPathAndDisplayPath(item.getTargetPath(),
                        getDisplayRemotePath(context, server.getUniqueID(), isFolder, item.getTargetPath()));
            }
        }
        return item;
    }

    /**
     * The item of a NAS path as the NAS file list shows it (no local side).
     */
    public static FileItem convertToNASFileItem(Context context, String remotePath, QCL_Server server) {
        boolean isFolder = isDirectoryByPath(remotePath);
        FileItem item = FileItem.newFileItem(isFolder, "", remotePath);
        if (isFolder) {
            item.setType(CommonResource.FOLDER_TYPE);
        }
        item.setPath(remotePath);
        if (server != null) {
            item.setServerUniqueId(server.getUniqueID());
            item.setServerName(server.getName());
            item.setTargetPathAndDisplayPath(item.getTargetPath(),
                    getDisplayRemotePath(context, server.getUniqueID(), isFolder, item.getTargetPath()));
        }
        return item;
    }

    /**
     * The item of a NAS path kept on the device (offline browsing): as convertToNASFileItem, with
     * its local folder under the server's offline folder.
     */
    public static FileItem convertToQCLFileItem(Context context, String remotePath, QCL_Server server) {
        FileItem item = convertToNASFileItem(context, remotePath, server);
        if (server != null && context != null) {
            item.setDownloadDestPath(CommonResource.getDownloadDestFolderPath(context, item.getTargetPath(), server.getUniqueID(), true));
            item.setLocalFile(true);
        }
        return item;
    }

    /**
     * The NAS path to show for an item's folder: team folders by their display names, the home
     * sync folder as "/Qsync/".
     */
    public static String getDisplayRemotePath(Context context, String serverUniqueId, boolean isFolder, String targetPath) {
        if (targetPath == null) {
            return "";
        }
        if (targetPath.startsWith(TEAM_FOLDER_PREFIX) && context != null) {
            return TeamFolderManager.getInstance().getAcceptTeamFolderPathToDisplayPath(context, serverUniqueId, isFolder, targetPath);
        }
        return ReplaceQsync(targetPath);
    }

    /**
     * The name shown for a paired NAS folder: a team folder's display name, "Qsync" for the home
     * sync folder, else the folder's own name.
     */
    public static String getFormattedFoldrName(Context context, String serverUniqueId, String remotePath) {
        if (remotePath == null) {
            return "";
        }
        if (remotePath.startsWith(TEAM_FOLDER_PREFIX) && context != null) {
            return TeamFolderManager.getInstance().getAcceptTeamFolderDispName(context, serverUniqueId, true, remotePath);
        }
        return getParentFolderName(ReplaceQsync(remotePath));
    }

    /**
     * The server with this unique id: the logged-in one when it is that server, else the server
     * kept for the sync type; null when none is known.
     */
    public static QCL_Server compareServer(Context context, String serverUniqueId, QCL_Server currentServer, TransferTaskParam.SyncType syncType) {
        if (!isStringNotEmpty(serverUniqueId)) {
            return null;
        }
        if (currentServer != null && serverUniqueId.equals(currentServer.getUniqueID())) {
            return currentServer;
        }
        int type = syncType == null ? TransferTaskParam.SyncType.NOT_SYNC.ordinal() : syncType.ordinal();
        return new QBW_ServerController(context).getMonitorServer(serverUniqueId, type);
    }

    /**
     * The unique id of the folder-sync server, "" when none is set or it is no longer in the
     * server list.
     */
    public static String getQsyncValidServerUniqueId() {
        Context context = QsyncApplication.mAppContext;
        if (context == null) {
            return "";
        }
        String uniqueId = context.getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE).getString("folder_sync_server_uniqueid", "");
        if (!isStringNotEmpty(uniqueId) || new QBW_ServerController(context).getServer(uniqueId) == null) {
            return "";
        }
        return uniqueId;
    }

    /**
     * Whether a preference file of that name was ever written.
     */
    public static boolean isExistSharePrefrence(Context context, String name) {
        File dir = new File(context.getApplicationInfo().dataDir, "shared_prefs");
        return new File(dir, name + ".xml").exists();
    }

    /**
     * The network is up and the "wifi_only" setting does not hold transfers on mobile data.
     */
    public static boolean isNetworkAvailableWithSetting(Context context) {
        if (!QCL_NetworkCheck.isNetworkAvailable(context)) {
            return false;
        }
        boolean wifiOnly = context.getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE).getBoolean("wifi_only", false);
        return !(wifiOnly && QCL_NetworkCheck.is3GConnected());
    }

    /**
     * Runs the callback once access to shared storage is granted (code 200 on older systems).
     */
    public static void checkStoragePermission(Activity activity, QBU_DynamicPermissionCallback callback) {
        DynamicPermissionManager.getInstance().checkAllStoragePermission(activity, 200, callback);
    }

    /**
     * Where a download is written until it completes: beside the target, with a suffix the folder
     * observer skips ("/a/" and "b.txt" give "/a/b.txt.download").
     */
    public static String getDownloadTempPath(String localDir, String name) {
        return formatPath(localDir, name) + DOWNLOAD_TEMP_SUFFIX;
    }

    /**
     * Milliseconds since the epoch of a NAS time: "yyyy/MM/dd HH:mm:ss" (local time), or a number
     * of seconds or milliseconds. 0 when it cannot be read.
     */
    public static long transferLinuxFileTimeToTimestamp(String time) {
        if (!isStringNotEmpty(time)) {
            return 0;
        }
        String value = time.trim();
        try {
            long number = Long.parseLong(value);
            return number < 100000000000L ? number * 1000 : number;
        } catch (NumberFormatException e) {
            // not a number: a date text
        }
        SimpleDateFormat format = new SimpleDateFormat(LINUX_TIME_FORMAT, Locale.US);
        Date date = format.parse(value, new ParsePosition(0));
        return date == null ? 0 : date.getTime();
    }

    /**
     * A name for a local copy that does not exist in localDir: "a.txt" gives "a (1).txt", then
     * "a (2).txt"...; a folder "b" gives "b (1)".
     */
    public static String getNewNameWhenConflictAtLocal(boolean isFolder, String localDir, String name) {
        int number = 1;
        String newName;
        do {
            newName = numberedName(isFolder, name, number++);
        } while (new File(formatPath(localDir, newName)).exists());
        return newName;
    }

    /**
     * A name free in the NAS folder remoteDir (asked through the session): the name itself when the
     * NAS has no such item, else numbered as by getNewNameWhenConflictAtLocal. With checkLocal, the
     * name must be free in the item's local folder as well. When the NAS cannot be asked, the
     * first numbered name is returned.
     */
    public static String getNewNameWhenConflictAtRemote(boolean isFolder, String remoteDir, String name, boolean checkLocal, Context context,
                                                        QCL_Session session, QBW_CommandResultController commandResult) {
        String localDir = "";
        if (checkLocal && session != null && session.getServer() != null) {
            localDir = FolderSyncPairManager.getInstance(context).getFolderSyncLocalDir(session.getServer().getUniqueID(), formatDir(remoteDir));
        }
        SyncProcessHelper helper = SyncProcessHelper.getInstance(context);
        for (int number = 0; number < 1000; number++) {
            String newName = number == 0 ? name : numberedName(isFolder, name, number);
            if (isStringNotEmpty(localDir) && new File(formatPath(localDir, newName)).exists()) {
                continue;
            }
            int[] status = new int[1];
            helper.getNasFileInfo(isFolder, formatDir(remoteDir), newName, session, status, commandResult);
            if (status[0] != 2 && (number > 0 || status[0] == 5)) {
                return newName;
            }
        }
        return numberedName(isFolder, name, 1);
    }

    private static String numberedName(boolean isFolder, String name, int number) {
        if (isFolder) {
            return name + " (" + number + ")";
        }
        String base = FilenameUtils.getBaseName(name);
        String extension = FilenameUtils.getExtension(name);
        return base + " (" + number + ")" + (extension.isEmpty() ? "" : "." + extension);
    }

    /**
     * Removes the compare files kept for the folder tree of the server's pairs (see
     * DetectFileChange), e.g. when the server is removed or sync moves to another server.
     */
    public static void deleteAllMetadataFile(Context context, String serverUniqueId) {
        if (!isStringNotEmpty(serverUniqueId)) {
            return;
        }
        DetectFileChange detectFileChange = DetectFileChange.getInstance(context);
        int count = 0;
        for (PairFolderInfo info : FolderSyncPairManager.getInstance(context).getPairFolderInfoList(serverUniqueId)) {
            for (String compareDir : COMPARE_DIRS) {
                detectFileChange.deleteCompareFile(compareDir, info.remotePath);
            }
            count++;
        }
        DebugLog.log(TAG + "deleteAllMetadataFile, server:" + serverUniqueId + ", pairs:" + count);
    }

    /**
     * Opens the customer portal in a browser, telling it the NAS model and firmware.
     */
    public static void openCustomerPortal(QCL_Server server, Activity activity) {
        if (activity == null) {
            return;
        }
        Uri.Builder builder = Uri.parse(activity.getString(R.string.customer_portal_url)).buildUpon();
        if (server != null) {
            builder.appendQueryParameter("model", server.getModelName() == null ? "" : server.getModelName());
            builder.appendQueryParameter("fw", server.getFWversion() == null ? "" : server.getFWversion());
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, builder.build());
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            DebugLog.log(TAG + "openCustomerPortal, no browser: " + e);
        }
    }
}
