package com.zendavel.qsyncpro.nasfilelist;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.debugtools.DebugLog;
import com.zendavel.qsyncpro.R;
import com.zendavel.qsyncpro.common.CommonResource;
import com.zendavel.qsyncpro.controller.ListController;
import com.zendavel.qsyncpro.datastruct.FileItem;
import com.zendavel.qsyncpro.filestation.QtsFileStationDefineValue;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Team folders of the sync service. A team folder is a folder of another user's (or the user's
 * own) Qsync home shared through the NAS; the NAS names it "qtf://&lt;share id&gt;/..." and the
 * app browses accepted ones under the virtual folder "/home/.Qsync/.Qtf_TeamFolder/".
 *
 * Statics turn paths between these forms. The instance keeps, per server, the team folders the
 * user accepted (qtf root, display name, sync on/off) and the folders the user shares out (qtf
 * root and home path) in the preferences file "team_folder_&lt;server unique id&gt;", and
 * fetches both lists from the NAS (its team-folder event list, through ListController).
 */
public class TeamFolderManager {
    private static final String TAG = "TeamFolderManager - ";

    public static final String TEAM_FOLDER_PREFIX = "qtf://";
    public static final String QSYNC_HOME = "/home/.Qsync/";
    /** The virtual folder under the Qsync home that lists the accepted team folders. */
    public static final String TEAM_FOLDER_ROOT_NAME = ".Qtf_TeamFolder";

    /** Event statuses of a team-folder event (the NAS's team-folder list). */
    private static final int STATUS_ACCEPTED = 32;
    private static final int STATUS_SHARING = 64;
    private static final int STATUS_SHARING_MORE = 512;
    private static final int LIST_PAGE_SIZE = 100;

    private static final String PREF_NAME = "team_folder_";
    private static final String KEY_ACCEPT_SET = "accept_qtf_set";
    private static final String KEY_ACCEPT_NAME = "accept_name:";
    private static final String KEY_ACCEPT_ENABLE = "accept_enable:";
    private static final String KEY_SHARED_SET = "shared_qtf_set";
    private static final String KEY_SHARED_DISP = "shared_disp:";

    private static TeamFolderManager sInstance = null;
    private final Object mPrefLock = new Object();

    private TeamFolderManager() {
    }

    public static synchronized TeamFolderManager getInstance() {
        if (sInstance == null) {
            sInstance = new TeamFolderManager();
        }
        return sInstance;
    }

    // ================================ paths ================================

    /** True for a NAS team-folder path ("qtf://..."). */
    public static boolean isTeamFolderPrefix(String path) {
        return path != null && path.startsWith(TEAM_FOLDER_PREFIX);
    }

    /** True for "/home/.Qsync" and the paths below it. */
    public static boolean isQsyncPrefix(String path) {
        if (path == null || !path.startsWith("/home/.Qsync")) {
            return false;
        }
        return path.length() == "/home/.Qsync".length() || path.charAt("/home/.Qsync".length()) == '/';
    }

    /** True for the root of one team folder: "qtf://12/" or "qtf://12", not "qtf://12/a/". */
    public static boolean isTeamFolderQTFRoot(String path) {
        if (!isTeamFolderPrefix(path)) {
            return false;
        }
        String rest = trimSlashes(path.substring(TEAM_FOLDER_PREFIX.length()));
        return rest.length() > 0 && rest.indexOf('/') < 0;
    }

    /** The browse path of the virtual team-folder list ("/home/.Qsync/.Qtf_TeamFolder/"). */
    public static boolean isTeamFolderRoot(String path) {
        return path != null && trimTrailingSlashes(path).endsWith("/" + TEAM_FOLDER_ROOT_NAME);
    }

    /** A (valid) current path inside an accepted team folder. */
    public static boolean isTeamFolderSub(String path) {
        return isTeamFolderPrefix(path);
    }

    /**
     * The path to ask the NAS for: a browse path that goes into a team folder through the
     * virtual folder, "/home/.Qsync/.Qtf_TeamFolder/qtf://12/a/" (or with the slashes of "qtf://"
     * merged), becomes "qtf://12/a/". Any other path, the virtual folder itself included, is
     * returned as it is.
     */
    public static String getValidCurrentPath(String path) {
        if (path == null) {
            return null;
        }
        String marker = "/" + TEAM_FOLDER_ROOT_NAME + "/";
        int index = path.indexOf(marker);
        if (index < 0) {
            return path;
        }
        String rest = path.substring(index + marker.length());
        if (rest.startsWith("qtf:")) {
            rest = rest.substring("qtf:".length());
        }
        while (rest.startsWith("/")) {
            rest = rest.substring(1);
        }
        if (rest.isEmpty()) {
            return path;
        }
        return TEAM_FOLDER_PREFIX + rest;
    }

    /** The root of the team folder a path lies in: "qtf://12/a/b.txt" gives "qtf://12/". */
    public static String getTeamFolderDir(String path) {
        if (path == null) {
            return null;
        }
        int start = path.indexOf(TEAM_FOLDER_PREFIX);
        if (start < 0) {
            return path;
        }
        String rest = path.substring(start + TEAM_FOLDER_PREFIX.length());
        while (rest.startsWith("/")) {
            rest = rest.substring(1);
        }
        int end = rest.indexOf('/');
        return TEAM_FOLDER_PREFIX + (end < 0 ? rest : rest.substring(0, end)) + "/";
    }

    /**
     * Where a NAS path's copy lives below the app's offline folder: a team-folder path goes
     * under the virtual folder of the Qsync home ("qtf://12/a/" gives
     * "/home/.Qsync/.Qtf_TeamFolder/12/a/"), so that it is a plain folder path; others are kept.
     */
    public static String getDestinationPathByTargetPath(String path) {
        if (!isTeamFolderPrefix(path)) {
            return path;
        }
        String rest = path.substring(TEAM_FOLDER_PREFIX.length());
        while (rest.startsWith("/")) {
            rest = rest.substring(1);
        }
        return QSYNC_HOME + TEAM_FOLDER_ROOT_NAME + "/" + rest;
    }

    /**
     * A path as the NAS sends it, in the app's form: one leading "/" (team-folder paths keep
     * "qtf://"), no doubled "/", and a trailing "/" for a folder. Null gives "".
     */
    public static String parseFilePath(String path, boolean isFolder) {
        if (path == null) {
            return "";
        }
        String prefix = "/";
        String rest = path;
        if (isTeamFolderPrefix(path)) {
            prefix = TEAM_FOLDER_PREFIX;
            rest = path.substring(TEAM_FOLDER_PREFIX.length());
        }
        rest = trimSlashes(rest.replaceAll("/{2,}", "/"));
        if (rest.isEmpty()) {
            return prefix;
        }
        return prefix + rest + (isFolder ? "/" : "");
    }

    /**
     * A path of a sync log or of the syncing-folder list in the app's form (see parseFilePath),
     * after dropping the storage prefix "/share/&lt;volume&gt;" of a NAS real path:
     * "/share/DataVol1/Public" gives "/Public/" for a folder.
     */
    public static String getQsyncLogParsedPath(boolean isFolder, String path) {
        if (path != null && path.startsWith("/share/")) {
            int volumeEnd = path.indexOf('/', "/share/".length());
            path = volumeEnd < 0 ? "/" : path.substring(volumeEnd);
        }
        return parseFilePath(path, isFolder);
    }

    // ========================= accepted team folders =========================

    /**
     * The team folders the user accepted, from the NAS, as folder items: name and title the
     * display name, path the qtf root without its trailing "/" ("qtf://12"), target path the qtf
     * root ("qtf://12/"), or, when listing the virtual folder (path inside
     * "/.Qtf_TeamFolder"), that folder followed by the qtf root. Null when the request failed.
     */
    public ArrayList<FileItem> getAcceptTeamFolderList(Context context, QCL_Session session, String path, QBW_CommandResultController commandResult) {
        ArrayList<JsonNode> events = getTeamFolderEvents(context, session, QtsFileStationDefineValue.EventType.RECEIVE, commandResult);
        if (events == null) {
            return null;
        }
        String parent = (path != null && path.contains("/" + TEAM_FOLDER_ROOT_NAME)) ? formatFolder(path) : "";
        ArrayList<FileItem> list = new ArrayList<>();
        for (JsonNode event : events) {
            if (getReceiveStatus(event) != STATUS_ACCEPTED) {
                continue;
            }
            String shareId = text(event, "share_id");
            if (shareId.isEmpty()) {
                continue;
            }
            String qtfRoot = TEAM_FOLDER_PREFIX + shareId + "/";
            String displayName = text(event, "display_name");
            if (displayName.isEmpty()) {
                displayName = text(event, "displayName");
            }
            if (displayName.isEmpty()) {
                displayName = lastSegment(text(event, "name"));
            }
            FileItem item = new FileItem();
            item.setName(displayName);
            item.setTitle(displayName);
            item.setPath(TEAM_FOLDER_PREFIX + shareId);
            item.setTargetPath(parent + qtfRoot);
            item.setType(CommonResource.FOLDER_TYPE_QSYNC_TEAM_SUB);
            item.setTeamFolderType((byte) 2);
            item.setSize("0");
            item.setHasSubFolder(true);
            if (session.getServer() != null) {
                item.setServerUniqueId(session.getServer().getUniqueID());
            }
            list.add(item);
        }
        return list;
    }

    /**
     * Stores a fetched accepted list for the server: their qtf roots and display names. Roots
     * no longer listed lose their entries; new ones sync (enable 1) until set otherwise. A null
     * list (failed request) keeps what was stored.
     */
    public void updateAcceptTeamFolderPref(Context context, String serverUniqueId, ArrayList<FileItem> list) {
        if (list == null) {
            return;
        }
        synchronized (mPrefLock) {
            SharedPreferences pref = getPref(context, serverUniqueId);
            SharedPreferences.Editor editor = pref.edit();
            Set<String> newSet = new HashSet<>();
            for (FileItem item : list) {
                String root = getTeamFolderDir(item.getPath());
                if (root == null || !isTeamFolderPrefix(root)) {
                    continue;
                }
                newSet.add(root);
                editor.putString(KEY_ACCEPT_NAME + root, item.getName());
            }
            for (String oldRoot : pref.getStringSet(KEY_ACCEPT_SET, new HashSet<String>())) {
                if (!newSet.contains(oldRoot)) {
                    editor.remove(KEY_ACCEPT_NAME + oldRoot);
                    editor.remove(KEY_ACCEPT_ENABLE + oldRoot);
                }
            }
            editor.putStringSet(KEY_ACCEPT_SET, newSet);
            editor.commit();
        }
    }

    /** The qtf roots ("qtf://12/") of the accepted team folders stored for the server. */
    public Set<String> getAcceptTeamFolderQtfSetPref(Context context, String serverUniqueId) {
        synchronized (mPrefLock) {
            return new HashSet<>(getPref(context, serverUniqueId).getStringSet(KEY_ACCEPT_SET, new HashSet<String>()));
        }
    }

    /** Forgets one accepted team folder (given by any path inside it) for the server. */
    public void removeAcceptTeamFolderPref(Context context, String serverUniqueId, boolean isFolder, String teamFolderPath) {
        String root = getTeamFolderDir(teamFolderPath);
        synchronized (mPrefLock) {
            SharedPreferences pref = getPref(context, serverUniqueId);
            Set<String> set = new HashSet<>(pref.getStringSet(KEY_ACCEPT_SET, new HashSet<String>()));
            set.remove(root);
            pref.edit().putStringSet(KEY_ACCEPT_SET, set)
                    .remove(KEY_ACCEPT_NAME + root)
                    .remove(KEY_ACCEPT_ENABLE + root)
                    .commit();
        }
    }

    /** Turns syncing of one accepted team folder on or off. */
    public void setAcceptTeamFolderEnablePref(Context context, String serverUniqueId, boolean isEnable, String teamFolderPath) {
        String root = getTeamFolderDir(teamFolderPath);
        synchronized (mPrefLock) {
            getPref(context, serverUniqueId).edit().putInt(KEY_ACCEPT_ENABLE + root, isEnable ? 1 : 0).commit();
        }
    }

    /**
     * Turns syncing of every accepted team folder on or off; with includeBlackListed false, team
     * folders whose root is black-listed (deselected) keep their state.
     */
    public void setAcceptTeamFolderAllEnable(Context context, String serverUniqueId, boolean isEnable, boolean includeBlackListed) {
        Set<String> roots = getAcceptTeamFolderQtfSetPref(context, serverUniqueId);
        synchronized (mPrefLock) {
            SharedPreferences.Editor editor = getPref(context, serverUniqueId).edit();
            for (String root : roots) {
                if (!includeBlackListed && FilterDirManager.getInstance(context).isPathInBlackList(serverUniqueId, root, true)) {
                    continue;
                }
                editor.putInt(KEY_ACCEPT_ENABLE + root, isEnable ? 1 : 0);
            }
            editor.commit();
        }
    }

    /** 1 when the team folder syncs (the default of an accepted one), 0 when turned off. */
    public int getAcceptTeamFolderEnablePref(Context context, String serverUniqueId, boolean isFolder, String teamFolderPath) {
        String root = getTeamFolderDir(teamFolderPath);
        synchronized (mPrefLock) {
            return getPref(context, serverUniqueId).getInt(KEY_ACCEPT_ENABLE + root, 1);
        }
    }

    /** The display name of the accepted team folder a path lies in, else its share id. */
    public String getAcceptTeamFolderDispName(Context context, String serverUniqueId, boolean isFolder, String path) {
        String root = getTeamFolderDir(path);
        String name;
        synchronized (mPrefLock) {
            name = getPref(context, serverUniqueId).getString(KEY_ACCEPT_NAME + root, null);
        }
        if (name == null || name.isEmpty()) {
            name = root == null ? "" : trimSlashes(root.substring(TEAM_FOLDER_PREFIX.length()));
        }
        return name;
    }

    /**
     * The path users see for a team-folder path: "qtf://12/a/" gives
     * "/Qsync/&lt;Accepted team folder&gt;/&lt;display name&gt;/a/". Other paths are returned as they are.
     */
    public String getAcceptTeamFolderPathToDisplayPath(Context context, String serverUniqueId, boolean isFolder, String path) {
        if (!isTeamFolderPrefix(path)) {
            return path;
        }
        String root = getTeamFolderDir(path);
        String rest = path.length() > root.length() ? path.substring(root.length()) : "";
        String display = "/Qsync/" + context.getString(R.string.accepted_team_folder) + "/"
                + getAcceptTeamFolderDispName(context, serverUniqueId, true, root) + "/" + rest;
        display = display.replaceAll("/{2,}", "/");
        if (!isFolder && display.endsWith("/") && !rest.isEmpty()) {
            display = display.substring(0, display.length() - 1);
        }
        return display;
    }

    /**
     * Takes an accepted team folder (checked again in selective sync) into sync: checks with the
     * NAS that it is still accepted, stores the fresh list and turns its syncing on. False when
     * it is not accepted (any more) or the NAS could not be asked.
     */
    public boolean OnAcceptTeamFolder(QCL_Session session, Activity activity, String teamFolderPath, QBW_CommandResultController commandResult) {
        if (session == null || session.getServer() == null || !isTeamFolderPrefix(teamFolderPath)) {
            return false;
        }
        QBW_CommandResultController ctx = commandResult != null ? commandResult : new QBW_CommandResultController();
        String serverUniqueId = session.getServer().getUniqueID();
        ArrayList<FileItem> acceptList = getAcceptTeamFolderList(activity, session, "", ctx);
        if (acceptList == null) {
            return false;
        }
        updateAcceptTeamFolderPref(activity, serverUniqueId, acceptList);
        String root = getTeamFolderDir(teamFolderPath);
        if (!getAcceptTeamFolderQtfSetPref(activity, serverUniqueId).contains(root)) {
            DebugLog.log(TAG + "not an accepted team folder: " + teamFolderPath);
            return false;
        }
        setAcceptTeamFolderEnablePref(activity, serverUniqueId, true, root);
        return true;
    }

    // ========================= shared-out team folders =========================

    /**
     * The folders of the user's Qsync home that the user shares as team folders, from the NAS:
     * name the folder name, target path its parent, path its qtf root ("qtf://7/"), type
     * FOLDER_TYPE_TEAM_SHARED. homePath is the Qsync home they lie in. Null when the request
     * failed.
     */
    public ArrayList<FileItem> getSharedTeamFolderList(Context context, QCL_Session session, String homePath, QBW_CommandResultController commandResult) {
        ArrayList<JsonNode> events = getTeamFolderEvents(context, session, QtsFileStationDefineValue.EventType.SEND, commandResult);
        if (events == null) {
            return null;
        }
        String home = formatFolder(homePath == null || homePath.isEmpty() ? QSYNC_HOME : homePath);
        ArrayList<FileItem> list = new ArrayList<>();
        for (JsonNode event : events) {
            int status = event.path("status").asInt(0);
            String shareId = text(event, "share_id");
            String relative = relativeToQsyncHome(text(event, "name"));
            if ((status != STATUS_SHARING && status != STATUS_SHARING_MORE) || shareId.isEmpty() || relative.isEmpty()) {
                continue;
            }
            String dispPath = home + relative + "/";
            String parent = dispPath.substring(0, dispPath.lastIndexOf('/', dispPath.length() - 2) + 1);
            FileItem item = new FileItem();
            item.setName(lastSegment(relative));
            item.setTargetPath(parent);
            item.setPath(TEAM_FOLDER_PREFIX + shareId + "/");
            item.setType(CommonResource.FOLDER_TYPE_TEAM_SHARED);
            item.setTeamFolderType((byte) 1);
            item.setSize("0");
            if (session.getServer() != null) {
                item.setServerUniqueId(session.getServer().getUniqueID());
            }
            list.add(item);
        }
        return list;
    }

    /** Stores a fetched shared-out list for the server; a null list keeps what was stored. */
    public void updateSharedTeamFolderPref(Context context, String serverUniqueId, ArrayList<FileItem> list) {
        if (list == null) {
            return;
        }
        synchronized (mPrefLock) {
            SharedPreferences pref = getPref(context, serverUniqueId);
            SharedPreferences.Editor editor = pref.edit();
            for (String oldRoot : pref.getStringSet(KEY_SHARED_SET, new HashSet<String>())) {
                editor.remove(KEY_SHARED_DISP + oldRoot);
            }
            Set<String> newSet = new HashSet<>();
            for (FileItem item : list) {
                String root = getTeamFolderDir(item.getPath());
                if (root == null || !isTeamFolderPrefix(root)) {
                    continue;
                }
                newSet.add(root);
                editor.putString(KEY_SHARED_DISP + root, formatFolder(item.getTargetPath() + item.getName()));
            }
            editor.putStringSet(KEY_SHARED_SET, newSet);
            editor.commit();
        }
    }

    /** The home paths ("/home/.Qsync/docs/") of the shared-out folders lying in parentPath. */
    public Set<String> getSharedTeamFolderDispSetPref(Context context, String serverUniqueId, String parentPath) {
        String parent = formatFolder(parentPath);
        Set<String> result = new HashSet<>();
        synchronized (mPrefLock) {
            SharedPreferences pref = getPref(context, serverUniqueId);
            for (String root : pref.getStringSet(KEY_SHARED_SET, new HashSet<String>())) {
                String disp = pref.getString(KEY_SHARED_DISP + root, null);
                if (disp != null && disp.startsWith(parent)) {
                    result.add(disp);
                }
            }
        }
        return result;
    }

    /**
     * The qtf root of the shared-out folder a home path lies in ("/home/.Qsync/docs/a/" gives
     * "qtf://7/" when docs is shared as 7), or "" when the path is in none.
     */
    public String getSharedTeamFolderDispMappingQtfPath(Context context, String serverUniqueId, String remotePath) {
        if (remotePath == null) {
            return "";
        }
        String path = formatFolder(remotePath);
        String found = "";
        int foundLength = 0;
        synchronized (mPrefLock) {
            SharedPreferences pref = getPref(context, serverUniqueId);
            for (String root : pref.getStringSet(KEY_SHARED_SET, new HashSet<String>())) {
                String disp = pref.getString(KEY_SHARED_DISP + root, null);
                if (disp != null && path.startsWith(disp) && disp.length() > foundLength) {
                    found = root;
                    foundLength = disp.length();
                }
            }
        }
        return found;
    }

    /**
     * The home path of a shared-out team-folder path ("qtf://7/a/" gives "/home/.Qsync/docs/a/"),
     * or "" when the qtf root is not shared out.
     */
    public String getSharedTeamFolderQtfMappingDispPath(Context context, boolean isFolder, String serverUniqueId, String qtfPath) {
        if (!isTeamFolderPrefix(qtfPath)) {
            return "";
        }
        String root = getTeamFolderDir(qtfPath);
        String disp;
        synchronized (mPrefLock) {
            disp = getPref(context, serverUniqueId).getString(KEY_SHARED_DISP + root, null);
        }
        if (disp == null) {
            return "";
        }
        String rest = qtfPath.length() > root.length() ? qtfPath.substring(root.length()) : "";
        String result = disp + rest;
        return isFolder ? formatFolder(result) : result;
    }

    // ================================ helpers ================================

    /**
     * Every team-folder event of one type the NAS lists for the session's user (all statuses),
     * page by page; null when a request failed.
     */
    private ArrayList<JsonNode> getTeamFolderEvents(Context context, QCL_Session session, QtsFileStationDefineValue.EventType eventType, QBW_CommandResultController commandResult) {
        if (session == null || session.getSid() == null || session.getSid().isEmpty()) {
            return null;
        }
        ArrayList<JsonNode> events = new ArrayList<>();
        ObjectMapper mapper = new ObjectMapper();
        int total;
        do {
            if (commandResult != null && commandResult.isCancelled()) {
                return null;
            }
            int lower = events.size();
            String response = ListController.getTeamFolderEventList(context, session, eventType, 0, lower, lower + LIST_PAGE_SIZE - 1, commandResult);
            JsonNode root;
            try {
                root = (response == null || response.isEmpty()) ? null : mapper.readTree(response);
            } catch (Exception e) {
                DebugLog.log(e);
                root = null;
            }
            if (root == null || root.path("status").asInt(0) != 1) {
                DebugLog.log(TAG + "team folder list failed: " + response);
                return null;
            }
            JsonNode data = root.path("data");
            total = root.path("total").asInt(data.size());
            for (JsonNode event : data) {
                events.add(event);
            }
            if (data.size() == 0) {
                break;
            }
        } while (events.size() < total);
        return events;
    }

    /** The user's status in a received event: the first receiver's, else the event's own. */
    private static int getReceiveStatus(JsonNode event) {
        JsonNode receivers = event.path("receiver");
        if (receivers.isArray() && receivers.size() > 0) {
            return receivers.get(0).path("status").asInt(0);
        }
        return event.path("status").asInt(0);
    }

    private static String text(JsonNode node, String field) {
        JsonNode value = node.get(field);
        return value == null || value.isNull() ? "" : value.asText();
    }

    /** "docs/a" for "/home/.Qsync/docs/a", "docs/a/" or "/docs/a". */
    private static String relativeToQsyncHome(String path) {
        String rest = trimSlashes(path == null ? "" : path);
        String home = trimSlashes(QSYNC_HOME);
        if (rest.equals(home)) {
            return "";
        }
        if (rest.startsWith(home + "/")) {
            rest = rest.substring(home.length() + 1);
        }
        return rest;
    }

    private static String lastSegment(String path) {
        String rest = trimSlashes(path == null ? "" : path);
        return rest.substring(rest.lastIndexOf('/') + 1);
    }

    private static String formatFolder(String path) {
        String result = (path == null ? "" : path).replaceAll("(?<!:)/{2,}", "/");
        return result.endsWith("/") ? result : result + "/";
    }

    private static String trimTrailingSlashes(String path) {
        String result = path;
        while (result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    private static String trimSlashes(String path) {
        String result = trimTrailingSlashes(path);
        while (result.startsWith("/")) {
            result = result.substring(1);
        }
        return result;
    }

    private static SharedPreferences getPref(Context context, String serverUniqueId) {
        return context.getSharedPreferences(PREF_NAME + (serverUniqueId == null ? "" : serverUniqueId), Context.MODE_PRIVATE);
    }
}
