// Stand-in for the NAS: the sync service's change log as its clients read it, and their sync rounds.
package standin.nas;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Functions of the sync service about its change log (NasFiles.getLog), served by qsyncsrv.cgi
 * and utilRequest.cgi alike (sid needed, {"status":3} without a valid one).
 * - qbox_get_sync_log: path (a NAS path), lower, upper, limit (default 500): the changes at or
 *   below path with lower &lt; id &lt;= upper (no upper bound when upper is 0 or absent), oldest
 *   first, at most limit: {"status":1,"end":1 when no more follow,"number":n,"data":[{log_id,
 *   user, old_filepath, filepath (real paths, in the asked "qtf://N/..." form below a team folder
 *   asked so; old_filepath "" unless moved or renamed), size,
 *   mtime (seconds, as text), action (4 download, 8 move, 9 copy, 10 delete, 11 rename,
 *   12 new folder, 14 upload), isfolder (1 folder, 2 file), device}]}; {"status":5} for a path
 *   the user cannot reach;
 * - qbox_sync_start: channel (the client's syncing folders): the session starts a sync round;
 * - qbox_sync_done: number: the session's round is done. Both answer {"status":1}; the rounds
 *   running are kept per NAS (see syncingSessions).
 */
final class SyncLogFuncs {

    private static final int DEFAULT_LIMIT = 500;
    /** Per NAS: the sids in a sync round and the channel each gave. */
    private static final Map<NasState, Map<String, Integer>> ROUNDS = new WeakHashMap<>();

    private SyncLogFuncs() {
    }

    static void addTo(FuncCgi cgi) {
        cgi.on("qbox_get_sync_log", SyncLogFuncs::syncLog);
        cgi.on("qbox_sync_start", SyncLogFuncs::syncStart);
        cgi.on("qbox_sync_done", SyncLogFuncs::syncDone);
    }

    /** The sessions of the NAS in a sync round, with the channel each gave (a copy). */
    static Map<String, Integer> syncingSessions(NasState state) {
        synchronized (ROUNDS) {
            Map<String, Integer> rounds = ROUNDS.get(state);
            return rounds == null ? new HashMap<String, Integer>() : new HashMap<>(rounds);
        }
    }

    /** The app's action code of a change log action. */
    static int actionCode(String action, boolean folder) {
        switch (action) {
            case "mkdir":
                return 12;
            case "delete":
                return 10;
            case "rename":
                return 11;
            case "move":
                return 8;
            case "copy":
                return 9;
            case "download":
                return 4;
            default:
                // upload, recover and any other writing of an item
                return folder ? 12 : 14;
        }
    }

    private static CgiReply syncLog(CgiRequest request, NasState state) {
        Account account = state.getSessionAccount(request.param("sid"));
        if (account == null) {
            return FileFuncs.status(3);
        }
        String asked = request.param("path");
        String realPath = state.getFiles().realPath(account, asked);
        // a team folder's log is read in its asked form ("qtf://1/a"), not in its owner's real paths
        String team = asked.contains("qtf://") ? asked.substring(asked.indexOf("qtf://")).replaceAll("/+$", "") : null;
        if (realPath.isEmpty()) {
            return FileFuncs.status(5);
        }
        long lower = number(request.param("lower"), 0);
        long upper = number(request.param("upper"), 0);
        int limit = FileFuncs.number(request.param("limit"), DEFAULT_LIMIT);
        if (limit <= 0) {
            limit = DEFAULT_LIMIT;
        }
        List<Json> data = new ArrayList<>();
        boolean end = true;
        for (NasFiles.LogEntry entry : state.getFiles().getLog()) {
            if (entry.id <= lower || (upper > 0 && entry.id > upper)) {
                continue;
            }
            if (!isUnder(entry.path, realPath) && !isUnder(entry.oldPath, realPath)) {
                continue;
            }
            if (data.size() == limit) {
                end = false;
                break;
            }
            data.add(new Json().put("log_id", entry.id)
                    .put("user", entry.user)
                    .put("old_filepath", teamPath(entry.oldPath, realPath, team))
                    .put("filepath", teamPath(entry.path, realPath, team))
                    .put("size", String.valueOf(entry.size))
                    .put("mtime", String.valueOf(entry.mtime))
                    .put("action", actionCode(entry.action, entry.folder))
                    .put("isfolder", entry.folder ? 1 : 2)
                    .put("device", ""));
        }
        return CgiReply.json(new Json().put("status", 1).put("end", end ? 1 : 0).put("number", data.size()).put("data", data));
    }

    private static CgiReply syncStart(CgiRequest request, NasState state) {
        String sid = request.param("sid");
        if (state.getSessionAccount(sid) == null) {
            return FileFuncs.status(3);
        }
        synchronized (ROUNDS) {
            Map<String, Integer> rounds = ROUNDS.get(state);
            if (rounds == null) {
                rounds = new HashMap<>();
                ROUNDS.put(state, rounds);
            }
            rounds.put(sid, FileFuncs.number(request.param("channel"), 0));
        }
        return FileFuncs.status(1);
    }

    private static CgiReply syncDone(CgiRequest request, NasState state) {
        String sid = request.param("sid");
        if (state.getSessionAccount(sid) == null) {
            return FileFuncs.status(3);
        }
        synchronized (ROUNDS) {
            Map<String, Integer> rounds = ROUNDS.get(state);
            if (rounds != null) {
                rounds.remove(sid);
            }
        }
        return FileFuncs.status(1);
    }

    /** A real path below the team folder asked for (its real path), in the asked form; others as they are. */
    private static String teamPath(String path, String realPath, String team) {
        return team == null || !isUnder(path, realPath) ? path : team + path.substring(realPath.length());
    }

    private static boolean isUnder(String path, String folder) {
        if (path == null || path.isEmpty()) {
            return false;
        }
        String base = folder.endsWith("/") ? folder.substring(0, folder.length() - 1) : folder;
        return path.equals(base) || path.startsWith(base + "/");
    }

    private static long number(String text, long fallback) {
        try {
            return text == null ? fallback : Long.parseLong(text.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}
