// Stand-in for the NAS: everything the NAS keeps between requests.
package standin.nas;

import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The NAS's state: its folder tree, accounts, login sessions (sid), login tokens (qtoken), the
 * security codes sent by mail, app packages and storage. Methods are synchronized: requests run
 * on several threads.
 */
public final class NasState {

    /** The sync service's package: its CGIs (under /cgi-bin/qsync/) answer only while it runs. */
    public static final String SYNC_PACKAGE = "QsyncServer";
    /** Security-code mails a user may ask for (emergency_try_limit). */
    public static final int MAIL_LIMIT = 5;

    /** A storage volume; status below 0 is a failed volume. */
    public static final class Volume {
        public final int number;
        public final String label;
        public final int status;

        public Volume(int number, String label, int status) {
            this.number = number;
            this.label = label;
            this.status = status;
        }
    }

    /** A storage pool. */
    public static final class Pool {
        public final int id;
        public final int status;

        public Pool(int id, int status) {
            this.id = id;
            this.status = status;
        }
    }

    private static final SecureRandom RANDOM = new SecureRandom();

    private final Path root;
    private final NasIdentity identity = new NasIdentity();
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, String> sessions = new HashMap<>();
    private final Map<String, String> qtokens = new HashMap<>();
    private final Map<String, String> mailedCodes = new HashMap<>();
    private final Map<String, Integer> mailCounts = new HashMap<>();
    private final Map<String, NasPackage> packages = new LinkedHashMap<>();
    private final List<Volume> volumes = new ArrayList<>();
    private final List<Pool> pools = new ArrayList<>();
    private final NasFiles files;
    private final List<DmcRenderer> renderers = new java.util.concurrent.CopyOnWriteArrayList<>();
    private final TeamFolders teamFolders = new TeamFolders();
    /** The domain joined ({netbios, domain name}), null for none, and its users ("NETBIOS\\user"). */
    private String[] domain = null;
    private final List<String> domainUsers = new ArrayList<>();
    private final ShareLinks shareLinks = new ShareLinks();
    private final SyncConfig syncConfig = new SyncConfig();
    /** NAS paths of the videos queued for transcoding (utilRequest.cgi video_transcode). */
    private final Set<String> transcodeQueue = new LinkedHashSet<>();
    /** The shares each user may read but not change (the shares' permissions). */
    private final Map<String, Set<String>> readOnlyShares = new HashMap<>();
    /** The users' quotas in bytes, counted on what their homes hold. */
    private final Map<String, Long> quotas = new HashMap<>();

    public NasState(Path root, List<Account> accountList) {
        this.root = root;
        this.files = new NasFiles(this);
        for (Account account : accountList) {
            accounts.put(account.name, account);
        }
        packages.put(SYNC_PACKAGE, new NasPackage(SYNC_PACKAGE, "Sync Center", "5.0.1", true, true));
        volumes.add(new Volume(1, "DataVol1", 0));
        renderers.add(new DmcRenderer("dlna-1", "Living Room", "Nas dlna device",
                java.util.Arrays.asList("audio", "photo", "video")));
        renderers.add(new DmcRenderer("airplay-1", "Kitchen Speaker", "Nas Airplay device",
                java.util.Arrays.asList("audio")));
        pools.add(new Pool(1, 0));
    }

    /** Makes the share read-only for the user (the share's permission); tests set it. */
    public synchronized void setReadOnly(String user, String share) {
        readOnlyShares.computeIfAbsent(user, name -> new LinkedHashSet<>()).add(share);
    }

    public synchronized boolean isReadOnly(String user, String share) {
        return readOnlyShares.getOrDefault(user, java.util.Collections.emptySet()).contains(share);
    }

    /** Gives the user a quota in bytes; tests set it. */
    public synchronized void setQuota(String user, long bytes) {
        quotas.put(user, bytes);
    }

    /** True when the user has a quota and the home already holds that much. */
    public synchronized boolean isOverQuota(Account account) {
        Long quota = quotas.get(account.name);
        return quota != null && NasFiles.size(root.resolve("homes").resolve(account.name)) >= quota;
    }

    /** The folder tree the NAS serves. */
    public Path getRoot() {
        return root;
    }

    /** The media renderers on the NAS's network (DmcCgi); tests may add or remove some. */
    public List<DmcRenderer> getRenderers() {
        return renderers;
    }

    /** The users' view of the folder tree: paths, recycle bin, background tasks, change log. */
    public NasFiles getFiles() {
        return files;
    }

    public NasIdentity getIdentity() {
        return identity;
    }

    public synchronized Account getAccount(String name) {
        return name == null ? null : accounts.get(name);
    }

    /** The user names, in the order of the accounts file. */
    public synchronized List<String> getAccountNames() {
        return new ArrayList<>(accounts.keySet());
    }

    /** Joins the NAS to a domain with these users (their names become "NETBIOS\\user"). */
    public synchronized void joinDomain(String netbios, String domainName, String... users) {
        domain = new String[]{netbios, domainName};
        domainUsers.clear();
        for (String user : users) {
            domainUsers.add(netbios + "\\" + user);
        }
    }

    /** The domain joined, {netbios, domain name}, or null. */
    public synchronized String[] getDomain() {
        return domain == null ? null : domain.clone();
    }

    /** The domain's users, "NETBIOS\\user" (none when no domain is joined). */
    public synchronized List<String> getDomainUserNames() {
        return new ArrayList<>(domainUsers);
    }

    /** Opens a login session for the user and returns its sid. */
    public synchronized String openSession(Account account) {
        String sid = randomText(12);
        sessions.put(sid, account.name);
        return sid;
    }

    /** The user of a valid sid, or null. */
    public synchronized Account getSessionAccount(String sid) {
        return sid == null ? null : accounts.get(sessions.get(sid));
    }

    /** Ends the session; false when the sid was not valid. */
    public synchronized boolean closeSession(String sid) {
        return sid != null && sessions.remove(sid) != null;
    }

    /** A new login token for the user, valid until the NAS stops. */
    public synchronized String issueQtoken(Account account) {
        String qtoken = randomText(32);
        qtokens.put(qtoken, account.name);
        return qtoken;
    }

    /** The user of a valid login token, or null. */
    public synchronized Account getQtokenAccount(String qtoken) {
        return qtoken == null ? null : accounts.get(qtokens.get(qtoken));
    }

    /**
     * "Mails" a new security code to the user (the stand-in prints it and keeps it: see
     * getMailedCode). Returns the code, or null once MAIL_LIMIT mails were sent.
     */
    public synchronized String mailSecurityCode(Account account) {
        int count = getMailCount(account);
        if (count >= MAIL_LIMIT) {
            return null;
        }
        String code = String.format("%06d", RANDOM.nextInt(1000000));
        mailedCodes.put(account.name, code);
        mailCounts.put(account.name, count + 1);
        System.out.println("NAS stand-in: security code " + code + " mailed to " + account.name);
        return code;
    }

    public synchronized int getMailCount(Account account) {
        Integer count = mailCounts.get(account.name);
        return count == null ? 0 : count;
    }

    /** The last mailed code of the user, or null. */
    public synchronized String getMailedCode(String user) {
        return mailedCodes.get(user);
    }

    /** Takes the mailed code if it is the given one; a mailed code serves one login. */
    synchronized boolean useMailedCode(Account account, String code) {
        String mailed = mailedCodes.get(account.name);
        if (mailed == null || code == null || !mailed.equals(code.trim())) {
            return false;
        }
        mailedCodes.remove(account.name);
        return true;
    }

    /** The app package of that name, or null. Changes to it are made under this state's lock. */
    public synchronized NasPackage getPackage(String name) {
        return name == null ? null : packages.get(name);
    }

    public synchronized List<NasPackage> getPackages() {
        return new ArrayList<>(packages.values());
    }

    /** The volumes; tests may add to the list before the requests that read it. */
    public List<Volume> getVolumes() {
        return volumes;
    }

    /** The storage pools; tests may add to the list before the requests that read it. */
    public List<Pool> getPools() {
        return pools;
    }

    /** The team folders shared between the accounts. */
    public TeamFolders getTeamFolders() {
        return teamFolders;
    }

    /** The share links the users made. */
    public ShareLinks getShareLinks() {
        return shareLinks;
    }

    /** The sync service's central control of its clients. */
    public SyncConfig getSyncConfig() {
        return syncConfig;
    }

    /** The videos queued for transcoding, by NAS path; the caller synchronizes on the set. */
    public Set<String> getTranscodeQueue() {
        return transcodeQueue;
    }

    private static String randomText(int length) {
        String letters = "abcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < length; i++) {
            text.append(letters.charAt(RANDOM.nextInt(letters.length())));
        }
        return text.toString();
    }
}
