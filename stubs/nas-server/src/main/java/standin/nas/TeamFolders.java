// Stand-in for the NAS: the team folders of the sync service and their CGI functions.
package standin.nas;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Team folders: folders of an owner's sync home (homes/&lt;owner&gt;/.Qsync/&lt;folder&gt;) shared
 * with other users, each with the receivers' status (8 waiting, 16 declined, 32 accepted, 128
 * left) and the name each receiver gave the folder on accepting it. Tests add shares with
 * share(); the app adds them with the share-to function. Each user has a share policy for
 * folders shared with them: 16 asks (waiting), 32 declines, 64 accepts at once.
 * <p>
 * An event is one side of a share: event_id share id * 10 + 1 for the owner's, + 2 for a
 * receiver's. The functions, served by utilRequest.cgi (file manager names) and qsyncsrv.cgi
 * (sync service names); a missing or wrong sid gets {"status":3}; "done" is {"status":1}:
 * - qbox_get_my_event / qbox_team_folder_get_list: event_type, event_status, lower, upper (see
 *   list);
 * - qbox_share_to / qbox_team_folder_share_to: file (the folder: "/home/.Qsync/docs" or "docs"),
 *   target_number, target_name0..: shares the folder with the users, {"status":1,"share_id"};
 *   -17 when the folder is not in the user's sync home;
 * - qbox_get_share_info (file) / qbox_team_folder_get_info (path): {"status":1,"share_id" ("---"
 *   when the user does not share it),"qbox_type" (4 shared by the user, else 0)}, or -17;
 * - qbox_team_folder_check_nested: path: {"status":0} the folder may be shared, -6 the user
 *   shares it already, -12 it lies in a team folder shared with the user, -13 a parent folder is
 *   shared, -14 a folder inside is shared, -17 it is not there;
 * - qbox_accept_share (event_id) / qbox_team_folder_accept_share (share_id, display_name): the
 *   user accepts a waiting folder under display_name (the folder's own name when none is given):
 *   done, -6 the user has a team folder of that name, -3 the name is not valid, 0 nothing to
 *   accept;
 * - qbox_deny_share / qbox_leave_share (event_id), qbox_team_folder_deny_share /
 *   qbox_team_folder_leave_share (share_id): declines a waiting folder, leaves an accepted one;
 * - qbox_unshare / qbox_team_folder_unshare_ex: share_id: the owner stops sharing (4 when the user
 *   is not the owner);
 * - qbox_remove_event: event_id: a receiver drops a folder shared with them from their list;
 * - qbox_get_share_member / qbox_team_folder_get_member: share_id, user_type (1 local, 2 the
 *   domain's users, see NasState.joinDomain), filter, lower, upper (not included):
 *   {"status":1,"total","user":[{"name","description","event_id","event_status" (0 when not
 *   invited)}]};
 * - qbox_set_share_member / qbox_team_folder_set_member: share_id, user_number, action0 (1
 *   invite, 0 remove), user0, event_id0...: the owner changes the members;
 * - qbox_get_policy: {"status":1,"share_policy"}; qbox_set_policy: share_policy (16, 32, 64).
 * Methods are synchronized: requests run on several threads.
 */
public final class TeamFolders {

    public static final int SHARING = 64;
    /** The owner's event as the team folder manager lists it (event_type 0 or 4). */
    public static final int SHARING_MORE = 512;
    public static final int WAITING = 8;
    public static final int DECLINED = 16;
    public static final int ACCEPTED = 32;
    public static final int LEFT = 128;

    public static final int POLICY_CHECK = 16;
    public static final int POLICY_DENY = 32;
    public static final int POLICY_ALLOW = 64;

    private static final String QSYNC_HOME = "home/.Qsync";
    private static final int FOLDER_NOT_FOUND = -17;

    /** One shared folder. */
    public static final class Share {
        public final int shareId;
        public final String owner;
        /** The folder, relative to the owner's sync home ("docs" or "docs/a"). */
        public final String folder;
        public final String displayName;
        /** Receiver name to status. */
        public final Map<String, Integer> receivers = new LinkedHashMap<>();
        /** Receiver name to the name the receiver accepted the folder under. */
        public final Map<String, String> receiverNames = new HashMap<>();

        Share(int shareId, String owner, String folder, String displayName) {
            this.shareId = shareId;
            this.owner = owner;
            this.folder = folder;
            this.displayName = displayName;
        }
    }

    private final List<Share> shares = new ArrayList<>();
    private final Map<String, Integer> policies = new HashMap<>();
    private int nextShareId = 1;

    /** Shares the owner's folder with the receivers, each at the given status; its share id. */
    public synchronized int share(String owner, String folder, String displayName, int receiverStatus, String... receivers) {
        Share share = new Share(nextShareId++, owner, folder, displayName);
        for (String receiver : receivers) {
            share.receivers.put(receiver, receiverStatus);
        }
        shares.add(share);
        return share.shareId;
    }

    /** The share of that id, or null. */
    public synchronized Share getShare(int shareId) {
        for (Share share : shares) {
            if (share.shareId == shareId) {
                return share;
            }
        }
        return null;
    }

    /** The user's share policy (POLICY_CHECK unless set). */
    public synchronized int getPolicy(String user) {
        Integer policy = policies.get(user);
        return policy == null ? POLICY_CHECK : policy;
    }

    /** Sets the user's share policy; false for a value that is none. */
    public synchronized boolean setPolicy(String user, int policy) {
        if (policy != POLICY_CHECK && policy != POLICY_DENY && policy != POLICY_ALLOW) {
            return false;
        }
        policies.put(user, policy);
        return true;
    }

    /**
     * The user's team-folder events as the list function answers them: event_type 1 or 4 the
     * folders the user shares, 2 or 8 those shared with the user, 0 both; event_status 0 any,
     * else that status (the receiver's for received ones); lower..upper the slice (not upper).
     * Events carry the asked type (4 and 8 for event_type 0); the owner's status is 64 for type
     * 1, 512 for 4.
     */
    synchronized Json list(String user, int eventType, int eventStatus, int lower, int upper) {
        List<Json> events = new ArrayList<>();
        for (Share share : shares) {
            boolean sent = share.owner.equals(user) && (eventType == 0 || eventType == 1 || eventType == 4);
            Integer received = (eventType == 0 || eventType == 2 || eventType == 8) ? share.receivers.get(user) : null;
            int sentStatus = eventType == 1 ? SHARING : SHARING_MORE;
            if (sent && (eventStatus == 0 || eventStatus == sentStatus)) {
                List<Json> receivers = new ArrayList<>();
                for (Map.Entry<String, Integer> receiver : share.receivers.entrySet()) {
                    receivers.add(new Json().put("name", receiver.getKey()).put("status", receiver.getValue()));
                }
                events.add(event(share, 1, eventType == 1 ? 1 : 4, sentStatus, receivers, share.displayName));
            }
            if (received != null && (eventStatus == 0 || eventStatus == received)) {
                List<Json> receivers = new ArrayList<>();
                receivers.add(new Json().put("name", user).put("status", received));
                String name = share.receiverNames.containsKey(user) ? share.receiverNames.get(user) : share.displayName;
                events.add(event(share, 2, eventType == 2 ? 2 : 8, received, receivers, name));
            }
        }
        List<Json> page = new ArrayList<>();
        for (int i = Math.max(0, lower); i < events.size() && i < upper; i++) {
            page.add(events.get(i));
        }
        return new Json().put("status", 1).put("total", events.size()).put("data", page);
    }

    /** side 1 the owner's event, 2 a receiver's. */
    private static Json event(Share share, int side, int type, int status, List<Json> receivers, String displayName) {
        return new Json().put("event_id", share.shareId * 10 + side).put("share_id", String.valueOf(share.shareId))
                .put("name", "/home/.Qsync/" + share.folder).put("display_name", displayName)
                .put("type", type).put("status", status).put("owner", share.owner).put("receiver", receivers);
    }

    // ------------------------------------------------------------------ changes

    /**
     * Shares the owner's folder (relative to the sync home) with the users, adding them to the
     * folder's share when there is one; the share id.
     */
    synchronized int shareTo(String owner, String folder, List<String> users, NasState state) {
        Share share = findOwnShare(owner, folder);
        if (share == null) {
            String name = folder.substring(folder.lastIndexOf('/') + 1);
            share = new Share(nextShareId++, owner, folder, name);
            shares.add(share);
        }
        for (String user : users) {
            invite(share, user, state);
        }
        return share.shareId;
    }

    /** Invites the user as the user's policy says, unless invited or accepted already. */
    private void invite(Share share, String user, NasState state) {
        Integer status = share.receivers.get(user);
        if (user.equals(share.owner) || (state.getAccount(user) == null && !state.getDomainUserNames().contains(user))
                || (status != null && (status == WAITING || status == ACCEPTED))) {
            return;
        }
        int policy = getPolicy(user);
        if (policy == POLICY_DENY) {
            share.receivers.put(user, DECLINED);
        } else if (policy == POLICY_ALLOW && !isNameTaken(user, share.displayName, share)) {
            share.receivers.put(user, ACCEPTED);
            share.receiverNames.put(user, share.displayName);
        } else {
            share.receivers.put(user, WAITING);
        }
    }

    /** The reply status of the user's share check of the folder (see the class comment). */
    synchronized int checkNested(String user, String folder) {
        for (Share share : shares) {
            if (!share.owner.equals(user)) {
                continue;
            }
            if (share.folder.equals(folder)) {
                return -6;
            }
            if (folder.startsWith(share.folder + "/")) {
                return -13;
            }
            if (share.folder.startsWith(folder + "/")) {
                return -14;
            }
        }
        return 0;
    }

    /** Whether the user accepted another share under that name (any case). */
    private boolean isNameTaken(String user, String name, Share except) {
        for (Share share : shares) {
            if (share != except && Integer.valueOf(ACCEPTED).equals(share.receivers.get(user))
                    && name.equalsIgnoreCase(share.receiverNames.getOrDefault(user, share.displayName))) {
                return true;
            }
        }
        return false;
    }

    /** The user accepts the waiting share under the name ("" for the folder's own). */
    synchronized int accept(String user, int shareId, String displayName) {
        Share share = getShare(shareId);
        if (share == null || !Integer.valueOf(WAITING).equals(share.receivers.get(user))) {
            return 0;
        }
        String name = displayName == null || displayName.trim().isEmpty() ? share.displayName : displayName.trim();
        if (name.contains("/") || name.contains("\\") || name.equals(".") || name.equals("..")) {
            return -3;
        }
        if (isNameTaken(user, name, share)) {
            return -6;
        }
        share.receivers.put(user, ACCEPTED);
        share.receiverNames.put(user, name);
        return 1;
    }

    /** Moves the user's status of the share from one to another: 1 done, 0 not in that status. */
    synchronized int changeReceiverStatus(String user, int shareId, int from, int to) {
        Share share = getShare(shareId);
        if (share == null || !Integer.valueOf(from).equals(share.receivers.get(user))) {
            return 0;
        }
        share.receivers.put(user, to);
        share.receiverNames.remove(user);
        return 1;
    }

    /** The owner stops sharing: 1 done, 4 not the owner, 0 no such share. */
    synchronized int unshare(String user, int shareId) {
        Share share = getShare(shareId);
        if (share == null) {
            return 0;
        }
        if (!share.owner.equals(user)) {
            return 4;
        }
        shares.remove(share);
        return 1;
    }

    /** Drops the event of a receiver: 1 done, 0 not the user's received event. */
    synchronized int removeEvent(String user, long eventId) {
        Share share = getShare((int) (eventId / 10));
        if (share == null || eventId % 10 != 2 || !share.receivers.containsKey(user)) {
            return 0;
        }
        share.receivers.remove(user);
        share.receiverNames.remove(user);
        return 1;
    }

    /** The users (user_type 1: the accounts; 2: the domain's) with their membership of the share. */
    synchronized Json members(String user, int shareId, int userType, String filter, int lower, int upper, NasState state) {
        Share share = getShare(shareId);
        if (share == null || !share.owner.equals(user)) {
            return new Json().put("status", share == null ? 0 : 4);
        }
        String part = filter == null ? "" : filter.toLowerCase(Locale.ROOT);
        List<String> names = new ArrayList<>();
        for (String name : userType == 2 ? state.getDomainUserNames() : state.getAccountNames()) {
            if (name.toLowerCase(Locale.ROOT).contains(part)) {
                names.add(name);
            }
        }
        List<Json> users = new ArrayList<>();
        for (int i = Math.max(lower, 0); i < upper && i < names.size(); i++) {
            String name = names.get(i);
            Integer status = share.receivers.get(name);
            users.add(new Json().put("name", name).put("description", "")
                    .put("event_id", status == null ? "" : String.valueOf(share.shareId * 10 + 2))
                    .put("event_status", status == null ? 0 : status));
        }
        return new Json().put("status", 1).put("total", names.size()).put("user", users);
    }

    /** The owner invites (action 1) and removes (action 0) members: 1 done, 4 not the owner. */
    synchronized int setMembers(String user, int shareId, List<String> actions, List<String> users, NasState state) {
        Share share = getShare(shareId);
        if (share == null) {
            return 0;
        }
        if (!share.owner.equals(user)) {
            return 4;
        }
        for (int i = 0; i < users.size(); i++) {
            String member = users.get(i);
            if ("0".equals(actions.get(i))) {
                share.receivers.remove(member);
                share.receiverNames.remove(member);
            } else {
                invite(share, member, state);
            }
        }
        return 1;
    }

    private Share findOwnShare(String owner, String folder) {
        for (Share share : shares) {
            if (share.owner.equals(owner) && share.folder.equals(folder)) {
                return share;
            }
        }
        return null;
    }

    // ------------------------------------------------------------------ CGI functions

    /** The functions under the file manager's names (utilRequest.cgi). */
    static void addFileManagerFunctions(FuncCgi cgi) {
        cgi.on("qbox_share_to", TeamFolders::shareToFunction);
        cgi.on("qbox_get_share_info", (request, state) -> shareInfoFunction(request, state, "file"));
        cgi.on("qbox_accept_share", TeamFolders::acceptFunction);
        cgi.on("qbox_deny_share", (request, state) -> statusChangeFunction(request, state, WAITING, DECLINED));
        cgi.on("qbox_leave_share", (request, state) -> statusChangeFunction(request, state, ACCEPTED, LEFT));
        cgi.on("qbox_unshare", TeamFolders::unshareFunction);
        cgi.on("qbox_get_share_member", TeamFolders::membersFunction);
        cgi.on("qbox_set_share_member", TeamFolders::setMembersFunction);
        addCommonFunctions(cgi);
    }

    /** The functions under the sync service's names (qsyncsrv.cgi). */
    static void addSyncServiceFunctions(FuncCgi cgi) {
        cgi.on("qbox_team_folder_share_to", TeamFolders::shareToFunction);
        cgi.on("qbox_team_folder_get_info", (request, state) -> shareInfoFunction(request, state, "path"));
        cgi.on("qbox_team_folder_accept_share", TeamFolders::acceptFunction);
        cgi.on("qbox_team_folder_deny_share", (request, state) -> statusChangeFunction(request, state, WAITING, DECLINED));
        cgi.on("qbox_team_folder_leave_share", (request, state) -> statusChangeFunction(request, state, ACCEPTED, LEFT));
        cgi.on("qbox_team_folder_unshare_ex", TeamFolders::unshareFunction);
        cgi.on("qbox_team_folder_get_member", TeamFolders::membersFunction);
        cgi.on("qbox_team_folder_set_member", TeamFolders::setMembersFunction);
        addCommonFunctions(cgi);
    }

    private static void addCommonFunctions(FuncCgi cgi) {
        cgi.on("qbox_team_folder_check_nested", TeamFolders::checkNestedFunction);
        cgi.on("qbox_remove_event", (request, state) -> {
            Account account = state.getSessionAccount(request.param("sid"));
            return account == null ? QsyncPrepareCgi.sessionInvalid()
                    : status(state.getTeamFolders().removeEvent(account.name, number(request, "event_id", 0)));
        });
        cgi.on("qbox_get_policy", (request, state) -> {
            Account account = state.getSessionAccount(request.param("sid"));
            return account == null ? QsyncPrepareCgi.sessionInvalid()
                    : CgiReply.json(new Json().put("status", 1).put("share_policy", state.getTeamFolders().getPolicy(account.name)));
        });
        cgi.on("qbox_set_policy", (request, state) -> {
            Account account = state.getSessionAccount(request.param("sid"));
            return account == null ? QsyncPrepareCgi.sessionInvalid()
                    : status(state.getTeamFolders().setPolicy(account.name, number(request, "share_policy", 0)) ? 1 : 0);
        });
    }

    /**
     * qbox_team_folder_get_list (sync service) / qbox_get_my_event (file manager): sid,
     * event_type, event_status, lower, upper. A wrong sid gets {"status":3}.
     */
    static CgiReply listFunction(CgiRequest request, NasState state) {
        Account account = state.getSessionAccount(request.param("sid"));
        if (account == null) {
            return QsyncPrepareCgi.sessionInvalid();
        }
        return CgiReply.json(state.getTeamFolders().list(account.name, number(request, "event_type", 0),
                number(request, "event_status", 0), number(request, "lower", 0), number(request, "upper", Integer.MAX_VALUE)));
    }

    private static CgiReply shareToFunction(CgiRequest request, NasState state) {
        Account account = state.getSessionAccount(request.param("sid"));
        if (account == null) {
            return QsyncPrepareCgi.sessionInvalid();
        }
        String folder = ownFolder(state, account, request.param("file"));
        if (folder == null) {
            return status(FOLDER_NOT_FOUND);
        }
        List<String> users = new ArrayList<>();
        int count = number(request, "target_number", 0);
        for (int i = 0; i < count; i++) {
            String user = request.param("target_name" + i);
            if (user != null && !user.isEmpty()) {
                users.add(user);
            }
        }
        if (users.isEmpty()) {
            return status(0);
        }
        int shareId = state.getTeamFolders().shareTo(account.name, folder, users, state);
        return CgiReply.json(new Json().put("status", 1).put("share_id", String.valueOf(shareId)));
    }

    private static CgiReply shareInfoFunction(CgiRequest request, NasState state, String pathParam) {
        Account account = state.getSessionAccount(request.param("sid"));
        if (account == null) {
            return QsyncPrepareCgi.sessionInvalid();
        }
        String folder = ownFolder(state, account, request.param(pathParam));
        if (folder == null) {
            return status(FOLDER_NOT_FOUND);
        }
        Share share;
        synchronized (state.getTeamFolders()) {
            share = state.getTeamFolders().findOwnShare(account.name, folder);
        }
        return CgiReply.json(new Json().put("status", 1).put("share_id", share == null ? "---" : String.valueOf(share.shareId))
                .put("qbox_type", share == null ? 0 : 4));
    }

    private static CgiReply checkNestedFunction(CgiRequest request, NasState state) {
        Account account = state.getSessionAccount(request.param("sid"));
        if (account == null) {
            return QsyncPrepareCgi.sessionInvalid();
        }
        String path = request.param("path") == null ? "" : request.param("path");
        if (path.startsWith("qtf://") || path.contains("/.Qtf_TeamFolder")) {
            return status(-12);
        }
        String folder = ownFolder(state, account, path);
        if (folder == null) {
            return status(FOLDER_NOT_FOUND);
        }
        return status(state.getTeamFolders().checkNested(account.name, folder));
    }

    private static CgiReply acceptFunction(CgiRequest request, NasState state) {
        Account account = state.getSessionAccount(request.param("sid"));
        if (account == null) {
            return QsyncPrepareCgi.sessionInvalid();
        }
        return status(state.getTeamFolders().accept(account.name, shareIdOf(request), request.param("display_name")));
    }

    private static CgiReply statusChangeFunction(CgiRequest request, NasState state, int from, int to) {
        Account account = state.getSessionAccount(request.param("sid"));
        if (account == null) {
            return QsyncPrepareCgi.sessionInvalid();
        }
        return status(state.getTeamFolders().changeReceiverStatus(account.name, shareIdOf(request), from, to));
    }

    private static CgiReply unshareFunction(CgiRequest request, NasState state) {
        Account account = state.getSessionAccount(request.param("sid"));
        if (account == null) {
            return QsyncPrepareCgi.sessionInvalid();
        }
        return status(state.getTeamFolders().unshare(account.name, number(request, "share_id", 0)));
    }

    private static CgiReply membersFunction(CgiRequest request, NasState state) {
        Account account = state.getSessionAccount(request.param("sid"));
        if (account == null) {
            return QsyncPrepareCgi.sessionInvalid();
        }
        return CgiReply.json(state.getTeamFolders().members(account.name, number(request, "share_id", 0),
                number(request, "user_type", 1), request.param("filter"), number(request, "lower", 0),
                number(request, "upper", Integer.MAX_VALUE), state));
    }

    private static CgiReply setMembersFunction(CgiRequest request, NasState state) {
        Account account = state.getSessionAccount(request.param("sid"));
        if (account == null) {
            return QsyncPrepareCgi.sessionInvalid();
        }
        List<String> actions = new ArrayList<>();
        List<String> users = new ArrayList<>();
        int count = number(request, "user_number", 0);
        for (int i = 0; i < count; i++) {
            String user = request.param("user" + i);
            if (user != null && !user.isEmpty()) {
                users.add(user);
                actions.add(request.param("action" + i));
            }
        }
        return status(state.getTeamFolders().setMembers(account.name, number(request, "share_id", 0), actions, users, state));
    }

    /** The share a request names: share_id, else the share of event_id. */
    private static int shareIdOf(CgiRequest request) {
        if (request.has("share_id")) {
            return number(request, "share_id", 0);
        }
        return number(request, "event_id", 0) / 10;
    }

    /**
     * The folder of the user's sync home a path names ("/home/.Qsync/docs", "home/.Qsync/docs" or
     * "docs" give "docs"), or null when it is not a folder there.
     */
    private static String ownFolder(NasState state, Account account, String path) {
        if (path == null) {
            return null;
        }
        String folder = path.replace('\\', '/');
        while (folder.startsWith("/")) {
            folder = folder.substring(1);
        }
        while (folder.endsWith("/")) {
            folder = folder.substring(0, folder.length() - 1);
        }
        if (folder.equals(QSYNC_HOME)) {
            return null;
        }
        if (folder.startsWith(QSYNC_HOME + "/")) {
            folder = folder.substring(QSYNC_HOME.length() + 1);
        }
        if (folder.isEmpty()) {
            return null;
        }
        Path file = state.getFiles().resolve(account, "/" + QSYNC_HOME + "/" + folder);
        return file != null && Files.isDirectory(file) ? folder : null;
    }

    private static CgiReply status(int status) {
        return CgiReply.json(new Json().put("status", status));
    }

    private static int number(CgiRequest request, String name, int missing) {
        try {
            return request.has(name) ? Integer.parseInt(request.param(name).trim()) : missing;
        } catch (NumberFormatException e) {
            return missing;
        }
    }
}
