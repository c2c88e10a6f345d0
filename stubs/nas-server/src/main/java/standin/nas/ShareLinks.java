// Stand-in for the NAS: the file manager's share links.
package standin.nas;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Share links: a link to one file or folder of the NAS that its creator hands to others, valid
 * until its end time (0 for good) and possibly protected by an access code. Links past their end
 * time are dropped when listed. The functions, served by utilRequest.cgi (sid needed,
 * {"status":3} without a valid one):
 * - create_share_link: path (the folder), file_total, file_name (repeated), expire_time (seconds
 *   since 1970, 0 for good), access_code: one link a file, {"status":1,"links":[{"filename",
 *   "download_link","ssid"}]}; {"status":5} and no link when a file is not there;
 * - get_share_list: start, limit: the user's links, {"status":1,"total","datas":[{"filename",
 *   "filesize" (bytes),"isfolder","download_link","start_time","expire_time","access_code",
 *   "creator","ssid","link_name","ht","smart_link","all_available"}]};
 * - delete_share: ssid (repeated): deletes the user's links, {"status":1}; {"status":5} when one
 *   is not the user's (the others are deleted).
 * Methods are synchronized: requests run on several threads.
 */
public final class ShareLinks {

    private static final SecureRandom RANDOM = new SecureRandom();

    /** One link. */
    public static final class Link {
        public final String ssid;
        public final String creator;
        /** The NAS folder of the file and its name. */
        public final String path;
        public final String fileName;
        public final boolean folder;
        public final long size;
        public final long startTime;
        /** Seconds since 1970; 0 for good. */
        public final long expireTime;
        public final String accessCode;

        Link(String ssid, String creator, String path, String fileName, boolean folder, long size, long startTime,
             long expireTime, String accessCode) {
            this.ssid = ssid;
            this.creator = creator;
            this.path = path;
            this.fileName = fileName;
            this.folder = folder;
            this.size = size;
            this.startTime = startTime;
            this.expireTime = expireTime;
            this.accessCode = accessCode;
        }
    }

    private final List<Link> links = new ArrayList<>();

    /** Adds a link and returns it. */
    public synchronized Link add(String creator, String path, String fileName, boolean folder, long size, long expireTime, String accessCode) {
        Link link = new Link(newSsid(), creator, path, fileName, folder, size, System.currentTimeMillis() / 1000,
                Math.max(expireTime, 0), accessCode == null ? "" : accessCode);
        links.add(link);
        return link;
    }

    /** The user's links still valid at now (seconds); expired links are dropped. */
    public synchronized List<Link> list(String creator, long now) {
        List<Link> result = new ArrayList<>();
        for (Iterator<Link> it = links.iterator(); it.hasNext(); ) {
            Link link = it.next();
            if (link.expireTime != 0 && link.expireTime <= now) {
                it.remove();
            } else if (link.creator.equals(creator)) {
                result.add(link);
            }
        }
        return result;
    }

    /** Deletes the user's link; false when the user has none of that id. */
    public synchronized boolean delete(String creator, String ssid) {
        for (Iterator<Link> it = links.iterator(); it.hasNext(); ) {
            Link link = it.next();
            if (link.ssid.equals(ssid) && link.creator.equals(creator)) {
                it.remove();
                return true;
            }
        }
        return false;
    }

    private String newSsid() {
        String letters = "abcdefghijklmnopqrstuvwxyz0123456789";
        while (true) {
            StringBuilder ssid = new StringBuilder();
            for (int i = 0; i < 12; i++) {
                ssid.append(letters.charAt(RANDOM.nextInt(letters.length())));
            }
            boolean used = false;
            for (Link link : links) {
                used |= link.ssid.equals(ssid.toString());
            }
            if (!used) {
                return ssid.toString();
            }
        }
    }

    static void addTo(FuncCgi cgi) {
        cgi.on("create_share_link", ShareLinks::create);
        cgi.on("get_share_list", ShareLinks::listFunction);
        cgi.on("delete_share", ShareLinks::deleteFunction);
    }

    private static String downloadLink(CgiRequest request, Link link) {
        return "http://127.0.0.1:" + request.port + "/share.cgi?ssid=" + link.ssid;
    }

    private static CgiReply create(CgiRequest request, NasState state) {
        Account account = state.getSessionAccount(request.param("sid"));
        if (account == null) {
            return FileFuncs.status(3);
        }
        String folder = request.param("path");
        List<String> names = request.params("file_name");
        if (folder == null || names.isEmpty()) {
            return FileFuncs.status(5);
        }
        List<Path> files = new ArrayList<>();
        for (String name : names) {
            Path file = state.getFiles().resolve(account, NasFiles.join(folder, name));
            if (file == null || !Files.exists(file)) {
                return FileFuncs.status(5);
            }
            files.add(file);
        }
        long expireTime;
        try {
            expireTime = request.param("expire_time") == null ? 0 : Long.parseLong(request.param("expire_time").trim());
        } catch (NumberFormatException e) {
            expireTime = 0;
        }
        List<Json> created = new ArrayList<>();
        for (int i = 0; i < names.size(); i++) {
            Path file = files.get(i);
            boolean isFolder = Files.isDirectory(file);
            Link link = state.getShareLinks().add(account.name, NasFiles.normalize(folder), names.get(i), isFolder,
                    isFolder ? 0 : file.toFile().length(), expireTime, request.param("access_code"));
            created.add(new Json().put("filename", link.fileName).put("download_link", downloadLink(request, link)).put("ssid", link.ssid));
        }
        return CgiReply.json(new Json().put("status", 1).put("links", created));
    }

    private static CgiReply listFunction(CgiRequest request, NasState state) {
        Account account = state.getSessionAccount(request.param("sid"));
        if (account == null) {
            return FileFuncs.status(3);
        }
        List<Link> all = state.getShareLinks().list(account.name, System.currentTimeMillis() / 1000);
        int start = Math.max(FileFuncs.number(request.param("start"), 0), 0);
        int limit = FileFuncs.number(request.param("limit"), Integer.MAX_VALUE);
        List<Json> datas = new ArrayList<>();
        for (int i = start; i < all.size() && datas.size() < limit; i++) {
            Link link = all.get(i);
            datas.add(new Json().put("filename", link.fileName).put("filesize", link.size).put("isfolder", link.folder ? 1 : 0)
                    .put("download_link", downloadLink(request, link)).put("start_time", link.startTime)
                    .put("expire_time", link.expireTime).put("access_code", link.accessCode).put("creator", link.creator)
                    .put("ssid", link.ssid).put("link_name", link.fileName).put("ht", 0).put("smart_link", "")
                    .put("all_available", 1));
        }
        return CgiReply.json(new Json().put("status", 1).put("total", all.size()).put("datas", datas));
    }

    private static CgiReply deleteFunction(CgiRequest request, NasState state) {
        Account account = state.getSessionAccount(request.param("sid"));
        if (account == null) {
            return FileFuncs.status(3);
        }
        List<String> ssids = request.params("ssid");
        boolean all = !ssids.isEmpty();
        for (String ssid : ssids) {
            all &= state.getShareLinks().delete(account.name, ssid);
        }
        return FileFuncs.status(all ? 1 : 5);
    }
}
