// Stand-in for the NAS: the sync service's folder, quota, log and account functions.
package standin.nas;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Functions of the sync service about the user's folders and the NAS's accounts, served by
 * qsyncsrv.cgi and utilRequest.cgi alike (sid needed, {"status":3} without a valid one).
 * - qbox_get_syncing_folder_list [detail, refresh]: {"status":1,"total":n,"folder":[{name ("/X",
 *   "/home", "Qsync" for the sync folder), path (real path), volume_id, privilege (2 read and
 *   write), read_deletable (0), used_size, used_unit, free_size, capacity_unit}]};
 * - qbox_get_quota_info [get_all]: {"quota":[{vol_id,used_quota_size,avaiable_quota_size}]} in
 *   bytes, the used size being the user's home;
 * - qbox_get_max_log: path: {"status":1,"max_log":"id","notify"}, the newest change at or below
 *   it and the newest of all;
 *   qbox_get_max_log_multi: path_number, path0..: "max_log0".. and "notify" (the newest change);
 * - get_sys_setting: {"status":1,"func_bits","video_enable" (false: no video station),
 *   "video_version"};
 * - get_domain_ip_list: {"status":1,"local_ip","mycloudnas","ddns","external_ip"};
 * - get_ad_info: {"status":1,"datas":[{"netbios","domain"}]}, the domain joined (none unless a
 *   test joins one: NasState.joinDomain);
 * - qbox_get_user_list: user_type (1 local, 2 domain), lower, upper (not included), filter:
 *   {"status":1,"total","user":[{"name","description"}]}, the other local users (or the domain's users,
 *   "NETBIOS\\user") whose name holds filter.
 */
final class SyncFolderFuncs {

    private SyncFolderFuncs() {
    }

    static void addTo(FuncCgi cgi) {
        cgi.on("qbox_get_syncing_folder_list", SyncFolderFuncs::syncingFolders);
        cgi.on("qbox_get_quota_info", SyncFolderFuncs::quota);
        cgi.on("qbox_get_max_log", SyncFolderFuncs::maxLog);
        cgi.on("qbox_get_max_log_multi", SyncFolderFuncs::maxLogMulti);
        cgi.on("get_sys_setting", (request, state) -> state.getSessionAccount(request.param("sid")) == null
                ? FileFuncs.status(3)
                : CgiReply.json(new Json().put("status", 1).put("func_bits", state.getIdentity().funcBits)
                        .put("video_enable", false).put("video_version", "")));
        cgi.on("get_domain_ip_list", (request, state) -> state.getSessionAccount(request.param("sid")) == null
                ? FileFuncs.status(3)
                : CgiReply.json(new Json().put("status", 1).put("local_ip", "127.0.0.1").put("mycloudnas", "")
                        .put("ddns", state.getIdentity().ddns).put("external_ip", "")));
        cgi.on("get_ad_info", (request, state) -> {
            if (state.getSessionAccount(request.param("sid")) == null) {
                return FileFuncs.status(3);
            }
            List<Json> domains = new ArrayList<>();
            String[] domain = state.getDomain();
            if (domain != null) {
                domains.add(new Json().put("netbios", domain[0]).put("domain", domain[1]));
            }
            return CgiReply.json(new Json().put("status", 1).put("datas", domains));
        });
        cgi.on("qbox_get_user_list", SyncFolderFuncs::users);
    }

    private static CgiReply syncingFolders(CgiRequest request, NasState state) {
        Account account = state.getSessionAccount(request.param("sid"));
        if (account == null) {
            return FileFuncs.status(3);
        }
        NasFiles files = state.getFiles();
        List<Json> folders = new ArrayList<>();
        List<String> shares = files.shares(account);
        shares.add(1, NasFiles.QSYNC_HOME);
        for (String share : shares) {
            Path folder = files.resolve(account, share);
            if (share.equals(NasFiles.QSYNC_HOME)) {
                try {
                    Files.createDirectories(folder);
                } catch (Exception e) {
                    continue;
                }
            }
            long free = folder.toFile().getUsableSpace();
            folders.add(new Json().put("name", share.equals(NasFiles.QSYNC_HOME) ? "Qsync" : share)
                    .put("path", files.realPath(account, share))
                    .put("volume_id", 1)
                    .put("privilege", 2)
                    .put("read_deletable", 0)
                    .put("used_size", NasFiles.size(folder))
                    .put("used_unit", "B")
                    .put("free_size", free)
                    .put("capacity_unit", "B"));
        }
        return CgiReply.json(new Json().put("status", 1).put("total", folders.size()).put("folder", folders));
    }

    private static CgiReply quota(CgiRequest request, NasState state) {
        Account account = state.getSessionAccount(request.param("sid"));
        if (account == null) {
            return FileFuncs.status(3);
        }
        Path home = state.getFiles().resolve(account, "/home");
        return CgiReply.json(new Json().put("status", 1).put("quota", java.util.Collections.singletonList(new Json()
                .put("vol_id", 1)
                .put("used_quota_size", String.valueOf(NasFiles.size(home)))
                .put("avaiable_quota_size", String.valueOf(home.toFile().getUsableSpace())))));
    }

    /** The newest change at or below the NAS path; 0 for a path that is not reachable. */
    private static long maxLogOf(NasState state, Account account, String path) {
        String realPath = state.getFiles().realPath(account, path);
        return realPath.isEmpty() ? 0 : state.getFiles().maxLog(realPath);
    }

    private static CgiReply maxLog(CgiRequest request, NasState state) {
        Account account = state.getSessionAccount(request.param("sid"));
        if (account == null) {
            return FileFuncs.status(3);
        }
        return CgiReply.json(new Json().put("status", 1).put("max_log", String.valueOf(maxLogOf(state, account, request.param("path"))))
                .put("notify", state.getFiles().maxLog()));
    }

    private static CgiReply maxLogMulti(CgiRequest request, NasState state) {
        Account account = state.getSessionAccount(request.param("sid"));
        if (account == null) {
            return FileFuncs.status(3);
        }
        Json reply = new Json().put("status", 1);
        int count = FileFuncs.number(request.param("path_number"), 0);
        for (int i = 0; i < count; i++) {
            reply.put("max_log" + i, maxLogOf(state, account, request.param("path" + i)));
        }
        return CgiReply.json(reply.put("notify", state.getFiles().maxLog()));
    }

    private static CgiReply users(CgiRequest request, NasState state) {
        Account account = state.getSessionAccount(request.param("sid"));
        if (account == null) {
            return FileFuncs.status(3);
        }
        String filter = request.param("filter") == null ? "" : request.param("filter").toLowerCase(Locale.ROOT);
        List<String> names = new ArrayList<>();
        List<String> candidates = "2".equals(request.param("user_type")) ? state.getDomainUserNames() : state.getAccountNames();
        for (String name : candidates) {
            if (!name.equals(account.name) && name.toLowerCase(Locale.ROOT).contains(filter)) {
                names.add(name);
            }
        }
        int lower = FileFuncs.number(request.param("lower"), 0);
        int upper = FileFuncs.number(request.param("upper"), names.size());
        List<Json> users = new ArrayList<>();
        for (int i = Math.max(lower, 0); i < upper && i < names.size(); i++) {
            users.add(new Json().put("name", names.get(i)).put("description", names.get(i)));
        }
        return CgiReply.json(new Json().put("status", 1).put("total", names.size()).put("user", users));
    }
}
