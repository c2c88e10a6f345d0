// Stand-in for the NAS: its shared folders, recycle bin, background tasks and change log.
package standin.nas;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

/**
 * The NAS's files as its users see them, over the served folder tree. NAS paths are those of
 * NasPaths: "/X" the shared folder X (a top-level folder of the tree), "/home" the user's home
 * (homes/&lt;user&gt;) with the sync folder "/home/.Qsync" in it (both made when first used),
 * "/homes" every home (listed as a share for administrators only), and the team folders
 * ("qtf://&lt;share id&gt;/...", see resolve). The real path of a NAS path, as the NAS reports
 * it, is "/share/DataVol1/" + its place in the tree ("/share/DataVol1/homes/alice/.Qsync").
 *
 * Deleting moves into "@Recycle" at the top of the shared folder (left out of listings), from
 * where a recovery takes the item back. Copies, moves, deletes and compressions run as
 * background tasks with a pid; the stand-in does the work at once, so a task is done (status 1,
 * 100 %) when first asked about, unless it failed. While tasks are held (holdTasks) a compression
 * stays running with its work undone: advanceTask sets its percent, releaseTask does the work and
 * ends it, and a cancel (status 5) drops the work. Every change is logged with a growing id (the
 * sync service's log), newest last.
 */
public final class NasFiles {

    public static final String RECYCLE = "@Recycle";
    public static final String QSYNC_HOME = "/home/.Qsync";
    static final String REAL_PREFIX = "/share/DataVol1";

    /** A background task: status 1 done, 6 running, 0 failed, 5 cancelled. */
    public static final class Task {
        public final int pid;
        public final String kind;
        public final String fileName;
        public int status = 6;
        public int percent = 0;
        java.util.function.BooleanSupplier work;

        Task(int pid, String kind, String fileName) {
            this.pid = pid;
            this.kind = kind;
            this.fileName = fileName;
        }
    }

    /** A change of the change log; paths are real paths, oldPath "" unless moved or renamed. */
    public static final class LogEntry {
        public final long id;
        public final String action;
        public final String path;
        public final String oldPath;
        public final boolean folder;
        public final long size;
        public final long mtime;
        public final String user;

        LogEntry(long id, String action, String path, String oldPath, boolean folder, long size, long mtime, String user) {
            this.id = id;
            this.action = action;
            this.path = path;
            this.oldPath = oldPath;
            this.folder = folder;
            this.size = size;
            this.mtime = mtime;
            this.user = user;
        }
    }

    private final NasState state;
    private final Path root;
    private final Map<Integer, Task> tasks = new HashMap<>();
    private final List<LogEntry> log = new ArrayList<>();
    private int nextPid = 100;
    private boolean holdTasks;
    private long nextLogId = 1;

    NasFiles(NasState state) {
        this.state = state;
        this.root = state.getRoot().toAbsolutePath().normalize();
    }

    /** "/a/b" for "a/b/", "//a//b" ...; "/" for the top. Null for a path with "." or "..". */
    public static String normalize(String nasPath) {
        if (nasPath == null) {
            return null;
        }
        StringBuilder out = new StringBuilder();
        for (String part : nasPath.split("/")) {
            if (part.isEmpty()) {
                continue;
            }
            if (part.equals(".") || part.equals("..")) {
                return null;
            }
            out.append('/').append(part);
        }
        return out.length() == 0 ? "/" : out.toString();
    }

    /** parent + "/" + name, normalized. */
    public static String join(String parent, String name) {
        return normalize((parent == null ? "" : parent) + "/" + (name == null ? "" : name));
    }

    /**
     * The file in the tree of a NAS path (see NasPaths), or null when it has none ("/" has none).
     * The user's home and its sync folder are made when first used. A team-folder path
     * "qtf://&lt;share id&gt;/..." (also inside a browse path, "/home/.Qsync/qtf://12/a") is the
     * shared folder in its owner's sync folder, for the owner and the receivers who accepted it
     * (TeamFolders).
     */
    public Path resolve(Account account, String nasPath) {
        String path = normalize(nasPath);
        if (account == null || path == null) {
            return null;
        }
        int team = path.indexOf("/qtf:/");
        if (team >= 0) {
            return resolveTeamFolder(account, path.substring(team + "/qtf:/".length()));
        }
        if (path.equals("/home") || path.startsWith("/home/")) {
            try {
                Files.createDirectories(root.resolve("homes").resolve(account.name).resolve(".Qsync"));
            } catch (IOException e) {
                return null;
            }
        }
        return NasPaths.resolve(state, account, path);
    }

    /** "12/a/b" of a team-folder path: share 12's folder, then a/b. */
    private Path resolveTeamFolder(Account account, String rest) {
        String[] parts = rest.split("/", 2);
        TeamFolders.Share share;
        try {
            share = state.getTeamFolders().getShare(Integer.parseInt(parts[0]));
        } catch (NumberFormatException e) {
            return null;
        }
        if (share == null) {
            return null;
        }
        Integer status;
        synchronized (state.getTeamFolders()) {
            status = share.receivers.get(account.name);
        }
        if (!share.owner.equals(account.name) && (status == null || status != TeamFolders.ACCEPTED)) {
            return null;
        }
        Path folder = root.resolve("homes").resolve(share.owner).resolve(".Qsync").resolve(share.folder);
        Path file = parts.length > 1 ? folder.resolve(parts[1]).normalize() : folder;
        return file.startsWith(folder) ? file : null;
    }

    /**
     * True when the user may change things at the NAS path (NasPaths.canWrite, or a team folder
     * the user may reach), not in a recycle bin.
     */
    public boolean canWrite(Account account, String nasPath) {
        String path = normalize(nasPath);
        Path file = resolve(account, path);
        return file != null && (path.contains("/qtf:/") || NasPaths.canWrite(state, account, file)) && !path.contains("/" + RECYCLE);
    }

    /** The real path of a NAS path for the user ("/share/DataVol1/Public/a"), "" when unreachable. */
    public String realPath(Account account, String nasPath) {
        Path file = resolve(account, nasPath);
        return file == null ? "" : realPath(file);
    }

    String realPath(Path file) {
        String relative = root.relativize(file).toString().replace('\\', '/');
        return relative.isEmpty() ? REAL_PREFIX : REAL_PREFIX + "/" + relative;
    }

    /** The shared folders the user sees: NAS path of each, "/home" first. */
    public synchronized List<String> shares(Account account) {
        List<String> shares = new ArrayList<>();
        shares.add("/home");
        try (Stream<Path> children = Files.list(root)) {
            children.filter(Files::isDirectory)
                    .map(child -> child.getFileName().toString())
                    .filter(name -> !name.startsWith(".") && (!name.equals("homes") || account.admin))
                    .sorted()
                    .forEach(name -> shares.add("/" + name));
        } catch (IOException e) {
            // no folder: only the home
        }
        return shares;
    }

    /** The folder of the NAS path's shared folder ("/Public/a" gives the tree's Public). */
    private Path shareRoot(Account account, String nasPath) {
        String path = normalize(nasPath);
        String first = path.substring(1).split("/")[0];
        return resolve(account, "/" + first);
    }

    /** Moves the item at the NAS path into its shared folder's recycle bin; false when it fails. */
    public synchronized boolean trash(Account account, String nasPath) {
        Path file = resolve(account, nasPath);
        Path share = shareRoot(account, nasPath);
        if (file == null || share == null || !Files.exists(file) || file.equals(share)) {
            return false;
        }
        Path target = share.resolve(RECYCLE).resolve(share.relativize(file));
        try {
            Files.createDirectories(target.getParent());
            deleteTree(target);
            Files.move(file, target, StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Takes the item of the NAS path back out of the recycle bin; false when it is not there. */
    public synchronized boolean recover(Account account, String nasPath) {
        Path file = resolve(account, nasPath);
        Path share = shareRoot(account, nasPath);
        if (file == null || share == null || file.equals(share)) {
            return false;
        }
        Path trashed = share.resolve(RECYCLE).resolve(share.relativize(file));
        if (!Files.exists(trashed) || Files.exists(file)) {
            return false;
        }
        try {
            Files.createDirectories(file.getParent());
            Files.move(trashed, file);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Copies a file or a folder tree; an existing target is replaced. */
    public static void copyTree(Path from, Path to) throws IOException {
        if (Files.isDirectory(from)) {
            Files.createDirectories(to);
            try (Stream<Path> children = Files.list(from)) {
                for (Path child : (Iterable<Path>) children::iterator) {
                    copyTree(child, to.resolve(child.getFileName().toString()));
                }
            }
        } else {
            Files.copy(from, to, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
        }
    }

    /** Deletes a file or a folder tree if it exists. */
    public static void deleteTree(Path path) throws IOException {
        if (!Files.exists(path)) {
            return;
        }
        try (Stream<Path> walk = Files.walk(path)) {
            for (Path p : (Iterable<Path>) walk.sorted(Comparator.reverseOrder())::iterator) {
                Files.delete(p);
            }
        }
    }

    /** Sum of the sizes of the files below a folder (or the file's size). */
    public static long size(Path path) {
        try (Stream<Path> walk = Files.walk(path)) {
            return walk.filter(Files::isRegularFile).mapToLong(p -> p.toFile().length()).sum();
        } catch (IOException e) {
            return -1;
        }
    }

    /** Starts a task (running, 0 %). */
    public synchronized Task startTask(String kind, String fileName) {
        Task task = new Task(nextPid++, kind, fileName == null ? "" : fileName);
        tasks.put(task.pid, task);
        return task;
    }

    /** Ends a task as done (100 %) or failed. */
    public synchronized void endTask(Task task, boolean done) {
        task.status = done ? 1 : 0;
        task.percent = done ? 100 : task.percent;
    }

    /** Does the task's work now and ends it, or keeps it running with the work for later if tasks are held. */
    public void runTask(Task task, java.util.function.BooleanSupplier work) {
        synchronized (this) {
            if (holdTasks) {
                task.work = work;
                return;
            }
        }
        endTask(task, work.getAsBoolean());
    }

    /** Whether new compress tasks stay running until released. */
    public synchronized void holdTasks(boolean hold) {
        holdTasks = hold;
    }

    /** Sets the percent of a held task that still runs. */
    public synchronized void advanceTask(int pid, int percent) {
        Task task = tasks.get(pid);
        if (task != null && task.status == 6) {
            task.percent = percent;
        }
    }

    /** Does the work of a held task that still runs and ends it; false if it no longer ran. */
    public boolean releaseTask(int pid) {
        Task task;
        synchronized (this) {
            task = tasks.get(pid);
            if (task == null || task.status != 6 || task.work == null) {
                return false;
            }
        }
        endTask(task, task.work.getAsBoolean());
        return true;
    }

    /** The tasks' pids, oldest first. */
    public synchronized List<Integer> taskPids() {
        List<Integer> pids = new ArrayList<>(tasks.keySet());
        pids.sort(null);
        return pids;
    }

    /** The task of that pid and kind, or null. */
    public synchronized Task getTask(String pid, String kind) {
        try {
            Task task = tasks.get(Integer.parseInt(pid == null ? "" : pid.trim()));
            return task != null && task.kind.equals(kind) ? task : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Logs a change of a tree item; the paths are tree paths (null oldFile for none). */
    public synchronized void log(String action, Account account, Path file, Path oldFile, boolean folder) {
        long size = folder || file == null || !Files.isRegularFile(file) ? 0 : file.toFile().length();
        long mtime = file == null || !Files.exists(file) ? System.currentTimeMillis() / 1000 : file.toFile().lastModified() / 1000;
        log.add(new LogEntry(nextLogId++, action, file == null ? "" : realPath(file), oldFile == null ? "" : realPath(oldFile),
                folder, size, mtime, account == null ? "" : account.name));
    }

    /**
     * Who owns a tree item: the user who made it (its newest "mkdir" or "upload" in the change
     * log), else the user of the home it is in (homes/&lt;user&gt;), else the first administrator
     * of the accounts file, who set up the served tree.
     */
    public synchronized String owner(Path file) {
        String real = realPath(file);
        for (int i = log.size() - 1; i >= 0; i--) {
            LogEntry entry = log.get(i);
            if (entry.path.equals(real) && (entry.action.equals("mkdir") || entry.action.equals("upload"))) {
                return entry.user;
            }
        }
        Path relative = root.relativize(file);
        if (relative.getNameCount() > 1 && relative.getName(0).toString().equals("homes")) {
            return relative.getName(1).toString();
        }
        for (String name : state.getAccountNames()) {
            if (state.getAccount(name).admin) {
                return name;
            }
        }
        return "";
    }

    /** The change log, oldest first (a copy). */
    public synchronized List<LogEntry> getLog() {
        return new ArrayList<>(log);
    }

    /** The id of the newest change at or below the real path (0 for none). */
    public synchronized long maxLog(String realPath) {
        long max = 0;
        for (LogEntry entry : log) {
            if (isUnder(entry.path, realPath) || isUnder(entry.oldPath, realPath)) {
                max = entry.id;
            }
        }
        return max;
    }

    /** The id of the newest change (0 for none). */
    public synchronized long maxLog() {
        return log.isEmpty() ? 0 : log.get(log.size() - 1).id;
    }

    private static boolean isUnder(String path, String folder) {
        if (path == null || path.isEmpty() || folder == null || folder.isEmpty()) {
            return false;
        }
        String base = folder.endsWith("/") ? folder.substring(0, folder.length() - 1) : folder;
        return path.equals(base) || path.startsWith(base + "/");
    }
}
