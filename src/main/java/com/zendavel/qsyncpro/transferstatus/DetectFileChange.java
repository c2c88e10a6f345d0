package com.zendavel.qsyncpro.transferstatus;

import android.content.Context;
import android.database.Cursor;

import com.lanmetro.base.wrapper.loginmanager.controller.QBW_ServerController;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.debugtools.DebugLog;
import com.zendavel.qsyncpro.common.SystemConfig;
import com.zendavel.qsyncpro.database.OfflineFileInfoDatabaseManager;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Finds what changed in a folder by comparing file lists. A file list ("compare file") holds one
 * item a line, in the form of get_list.WriteItemToFormatlsCommand: "D" (folder) or "F", size,
 * modify time in seconds and the path, tab-separated; a folder's path ends with "/". The lists of one NAS folder live in a compare folder of the app's cache
 * ("/.sync" for local changes, "/.initsync" for the first sync, "/.resync" for a full rescan):
 * ".beforeFileList" is the earlier or the device's state, ".currentFileList" the NAS's listing
 * (written by the NAS listing of the sync task, see getResultPath).
 *
 * doCompare by CompareType:
 * - BY_TIME_AND_SIZE: the local folder now against its list kept from the last compare; results
 *   are local paths, and the list is then replaced by the current state. The first compare of a
 *   folder only keeps its list.
 * - BY_KEEP_TIME_AND_SIZE: the device's list (createCompareFileForInitSync, NAS paths) against
 *   the NAS's; results are NAS paths. Items the device and the NAS both lack or hold unchanged
 *   need nothing; what was synced before (the folder-sync records of the offline file table) and
 *   is gone from the NAS is reported deleted instead of being uploaded again.
 */
public class DetectFileChange {

    private static final String TAG = "DetectFileChange - ";
    private static final String BEFORE_FILE_LIST = "/.beforeFileList";
    private static final String CURRENT_FILE_LIST = "/.currentFileList";
    /** Times above this are milliseconds; the lists keep seconds. */
    private static final long MAX_SECONDS = 100000000000L;

    public enum CompareType {
        BY_TIME_AND_SIZE,
        BY_KEEP_TIME_AND_SIZE
    }

    /**
     * Results of doCompare, each with the paths and tables keyed by path (values as text). The
     * tables given, by CompareType (see the class comment for the paths):
     * - onFileAdded: sizes, times (local mode: of the new items; keep mode: of the NAS's items,
     *   which the device lacks);
     * - onFileDeleted: sizes, times of the earlier list (keep mode: items synced before, still on
     *   the device, gone from the NAS);
     * - onFileModified: local mode sizes, times, earlier times; keep mode NAS times, device times,
     *   device sizes;
     * - onFileIdentical: local mode sizes, times, earlier sizes, earlier times; keep mode NAS
     *   times, NAS times, NAS sizes, device times;
     * - onFileUpload (keep mode only): device times, device sizes of items the NAS lacks.
     */
    public interface IDetectFileChangeListener {
        void onFileAdded(Set<String> files, Hashtable<String, String> table1, Hashtable<String, String> table2);

        void onFileDeleted(Set<String> files, Hashtable<String, String> table1, Hashtable<String, String> table2);

        void onFileModified(Set<String> files, Hashtable<String, String> table1, Hashtable<String, String> table2,
                            Hashtable<String, String> table3);

        void onFileIdentical(Set<String> files, Hashtable<String, String> table1, Hashtable<String, String> table2,
                             Hashtable<String, String> table3, Hashtable<String, String> table4);

        void onFileUpload(Set<String> files, Hashtable<String, String> table1, Hashtable<String, String> table2);
    }

    /** One item of a file list. */
    private static final class Entry {
        final boolean folder;
        final long size;
        final long time;

        Entry(boolean folder, long size, long time) {
            this.folder = folder;
            this.size = size;
            this.time = time;
        }

        boolean sameAs(Entry other) {
            return folder == other.folder && (folder || (size == other.size && time == other.time));
        }
    }

    private static DetectFileChange sInstance = null;
    private final Context mContext;

    public static synchronized DetectFileChange getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new DetectFileChange(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        }
        return sInstance;
    }

    private DetectFileChange(Context context) {
        mContext = context;
    }

    /**
     * Compares the folder localPath (paired with the NAS folder remoteDir) in the compare folder
     * compareDir and reports the differences to the listener, on this thread.
     */
    public synchronized void doCompare(String serverUniqueId, CompareType compareType, String localPath, String compareDir,
                                       String remoteDir, IDetectFileChangeListener listener) {
        if (!SyncUtils.isStringNotEmpty(localPath) || !SyncUtils.isStringNotEmpty(remoteDir) || listener == null) {
            return;
        }
        if (compareType == CompareType.BY_KEEP_TIME_AND_SIZE) {
            compareWithNas(serverUniqueId, compareDir, remoteDir, listener);
        } else {
            compareWithLastState(localPath, compareDir, remoteDir, listener);
        }
    }

    private void compareWithLastState(String localPath, String compareDir, String remoteDir, IDetectFileChangeListener listener) {
        File folder = new File(localPath);
        if (!folder.isDirectory()) {
            // An unmounted card or a missing folder is no deletion of its contents.
            DebugLog.log(TAG + "compare skipped, no folder:" + localPath);
            return;
        }
        File beforeFile = new File(getCompareFolder(compareDir, remoteDir), BEFORE_FILE_LIST.substring(1));
        Map<String, Entry> current = scanFolder(folder, localPath, localPath);
        if (!beforeFile.exists()) {
            writeList(beforeFile, current);
            DebugLog.log(TAG + "first compare, list kept for:" + localPath);
            return;
        }
        Map<String, Entry> before = readList(beforeFile);

        Set<String> added = new LinkedHashSet<>();
        Set<String> deleted = new LinkedHashSet<>();
        Set<String> modified = new LinkedHashSet<>();
        Set<String> identical = new LinkedHashSet<>();
        for (Map.Entry<String, Entry> item : current.entrySet()) {
            Entry old = before.get(item.getKey());
            if (old == null) {
                added.add(item.getKey());
            } else if (old.sameAs(item.getValue())) {
                identical.add(item.getKey());
            } else {
                modified.add(item.getKey());
            }
        }
        for (String path : before.keySet()) {
            if (!current.containsKey(path)) {
                deleted.add(path);
            }
        }
        writeList(beforeFile, current);
        DebugLog.log(TAG + "compare " + localPath + ", added:" + added.size() + ", deleted:" + deleted.size() + ", modified:" + modified.size());

        listener.onFileAdded(added, sizes(current, added), times(current, added));
        listener.onFileDeleted(deleted, sizes(before, deleted), times(before, deleted));
        listener.onFileModified(modified, sizes(current, modified), times(current, modified), times(before, modified));
        listener.onFileIdentical(identical, sizes(current, identical), times(current, identical),
                sizes(before, identical), times(before, identical));
    }

    private void compareWithNas(String serverUniqueId, String compareDir, String remoteDir, IDetectFileChangeListener listener) {
        File folder = getCompareFolder(compareDir, remoteDir);
        String root = SyncUtils.formatDir(remoteDir);
        Map<String, Entry> device = withoutRoot(readList(new File(folder, BEFORE_FILE_LIST.substring(1))), root);
        Map<String, Entry> nas = withoutRoot(readList(new File(folder, CURRENT_FILE_LIST.substring(1))), root);
        Set<String> synced = getSyncedPaths(serverUniqueId, root);

        Set<String> added = new LinkedHashSet<>();
        Set<String> upload = new LinkedHashSet<>();
        Set<String> deleted = new LinkedHashSet<>();
        Set<String> modified = new LinkedHashSet<>();
        Set<String> identical = new LinkedHashSet<>();
        for (Map.Entry<String, Entry> item : nas.entrySet()) {
            Entry local = device.get(item.getKey());
            if (local == null) {
                added.add(item.getKey());
            } else if (local.sameAs(item.getValue())) {
                identical.add(item.getKey());
            } else {
                modified.add(item.getKey());
            }
        }
        for (String path : device.keySet()) {
            if (nas.containsKey(path)) {
                continue;
            }
            if (synced.contains(path)) {
                deleted.add(path);
            } else {
                upload.add(path);
            }
        }
        DebugLog.log(TAG + "compare with NAS " + remoteDir + ", added:" + added.size() + ", upload:" + upload.size()
                + ", deleted:" + deleted.size() + ", modified:" + modified.size());

        listener.onFileAdded(added, sizes(nas, added), times(nas, added));
        listener.onFileUpload(upload, times(device, upload), sizes(device, upload));
        listener.onFileDeleted(deleted, sizes(device, deleted), times(device, deleted));
        listener.onFileModified(modified, times(nas, modified), times(device, modified), sizes(device, modified));
        listener.onFileIdentical(identical, times(nas, identical), times(nas, identical), sizes(nas, identical), times(device, identical));
    }

    /**
     * The NAS paths the folder-sync records of the offline file table hold under root (a folder
     * row is its own path, a file row its folder and name).
     */
    private Set<String> getSyncedPaths(String serverUniqueId, String root) {
        Set<String> paths = new LinkedHashSet<>();
        QCL_Server server = SyncUtils.isStringNotEmpty(serverUniqueId) ? new QBW_ServerController(mContext).getServer(serverUniqueId) : null;
        if (server == null) {
            return paths;
        }
        Cursor cursor = OfflineFileInfoDatabaseManager.getInstance().queryByStartWithFolder(serverUniqueId, server.getNASUid(),
                server.getNasUserId(), root);
        if (cursor == null) {
            return paths;
        }
        try {
            int syncColumn = cursor.getColumnIndex(OfflineFileInfoDatabaseManager.COLUMNNAME_FOLDER_SYNC);
            while (cursor.moveToNext()) {
                if (cursor.getInt(syncColumn) != OfflineFileInfoDatabaseManager.SyncType.FOLDER_SYNC.ordinal()) {
                    continue;
                }
                String dir = cursor.getString(cursor.getColumnIndex(OfflineFileInfoDatabaseManager.COLUMNNAME_FROM_PATH));
                String name = cursor.getString(cursor.getColumnIndex(OfflineFileInfoDatabaseManager.COLUMNNAME_FILE_NAME));
                paths.add(SyncUtils.isStringNotEmpty(name) ? SyncUtils.formatPath(dir, name) : SyncUtils.formatDir(dir));
            }
        } finally {
            cursor.close();
        }
        return paths;
    }

    /**
     * Writes the device's list of localPath for the NAS folder remoteDir into compareDir, the
     * items named by their NAS paths (remoteRoot + their place in localPath), and clears the NAS
     * list there so that a new NAS listing starts empty.
     */
    public synchronized void createCompareFileForInitSync(String localPath, String serverUniqueId, String remoteRoot,
                                                          String compareDir, String remoteDir) {
        File folder = getCompareFolder(compareDir, remoteDir);
        File localFolder = new File(localPath);
        Map<String, Entry> list = localFolder.isDirectory() ? scanFolder(localFolder, SyncUtils.formatDir(localPath), SyncUtils.formatDir(remoteRoot))
                : new LinkedHashMap<String, Entry>();
        writeList(new File(folder, BEFORE_FILE_LIST.substring(1)), list);
        new File(folder, CURRENT_FILE_LIST.substring(1)).delete();
        DebugLog.log(TAG + "device list of " + localPath + " for server " + serverUniqueId + ", items:" + list.size());
    }

    /**
     * Keeps the local folder's current state as the list the next BY_TIME_AND_SIZE compare of
     * compareDir starts from (e.g. after the app itself changed files in it).
     */
    synchronized void keepLocalState(String localPath, String compareDir, String remoteDir) {
        File localFolder = new File(localPath);
        if (!localFolder.isDirectory()) {
            return;
        }
        writeList(new File(getCompareFolder(compareDir, remoteDir), BEFORE_FILE_LIST.substring(1)),
                scanFolder(localFolder, SyncUtils.formatDir(localPath), SyncUtils.formatDir(localPath)));
    }

    public void deleteCompareFileForInitSync(String remoteDir) {
        deleteCompareFile("/.initsync", remoteDir);
    }

    /**
     * Removes the lists of the NAS folder in compareDir.
     */
    public synchronized void deleteCompareFile(String compareDir, String remoteDir) {
        deleteQuietly(getCompareFolder(compareDir, remoteDir));
    }

    /**
     * Removes the lists of every folder in compareDir.
     */
    public synchronized void deleteAllCompareFile(String compareDir) {
        deleteQuietly(new File(getCompareRoot(), trimSlash(compareDir)));
    }

    /**
     * The path of the list fileName ("/.currentFileList") of the NAS folder in compareDir; its
     * folder exists.
     */
    public String getResultPath(String compareDir, String fileName, String remoteDir) {
        return new File(getCompareFolder(compareDir, remoteDir), trimSlash(fileName)).getPath();
    }

    /**
     * Reads a list file and writes it back in the current form, leaving out lines that are not
     * items. Returns the items it holds (0 for a missing file).
     */
    public synchronized int parseCompareFile(String path) {
        File file = new File(path);
        if (!file.exists()) {
            return 0;
        }
        Map<String, Entry> list = readList(file);
        writeList(file, list);
        return list.size();
    }

    private File getCompareRoot() {
        File root = SystemConfig.getExternalCacheDir(mContext);
        if (root == null) {
            root = mContext.getCacheDir();
        }
        return root;
    }

    private File getCompareFolder(String compareDir, String remoteDir) {
        File folder = new File(new File(getCompareRoot(), trimSlash(compareDir)),
                DigestUtils.md5Hex(SyncUtils.formatDir(remoteDir)));
        if (!folder.exists() && !folder.mkdirs()) {
            DebugLog.log(TAG + "cannot make " + folder);
        }
        return folder;
    }

    private static String trimSlash(String name) {
        String result = name == null ? "" : name;
        while (result.startsWith("/")) {
            result = result.substring(1);
        }
        return result;
    }

    /**
     * The items below folder (not the folder itself), each path being pathPrefix + its place
     * below localRoot.
     */
    private static Map<String, Entry> scanFolder(File folder, String localRoot, String pathPrefix) {
        Map<String, Entry> list = new LinkedHashMap<>();
        scan(folder, SyncUtils.formatDir(localRoot).length(), SyncUtils.formatDir(pathPrefix), list);
        return list;
    }

    private static void scan(File folder, int rootLength, String pathPrefix, Map<String, Entry> list) {
        File[] children = folder.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            String relative = child.getPath().length() > rootLength ? child.getPath().substring(rootLength) : child.getName();
            if (child.isDirectory()) {
                list.put(pathPrefix + relative + "/", new Entry(true, 0, child.lastModified() / 1000));
                scan(child, rootLength, pathPrefix, list);
            } else {
                list.put(pathPrefix + relative, new Entry(false, child.length(), child.lastModified() / 1000));
            }
        }
    }

    private static Map<String, Entry> withoutRoot(Map<String, Entry> list, String root) {
        list.remove(root);
        list.remove(SyncUtils.formatDirNoEndSeparator(root));
        return list;
    }

    private static Map<String, Entry> readList(File file) {
        Map<String, Entry> list = new LinkedHashMap<>();
        if (!file.exists()) {
            return list;
        }
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] fields = line.split("\t", 4);
                if (fields.length < 4 || fields[3].isEmpty() || !("d".equalsIgnoreCase(fields[0]) || "f".equalsIgnoreCase(fields[0]))) {
                    continue;
                }
                try {
                    boolean folder = "d".equalsIgnoreCase(fields[0]);
                    long time = fields[2].isEmpty() ? 0 : Long.parseLong(fields[2].trim());
                    if (time > MAX_SECONDS) {
                        time = time / 1000;
                    }
                    String path = folder ? SyncUtils.formatDir(fields[3]) : fields[3];
                    list.put(path, new Entry(folder, fields[1].isEmpty() ? 0 : Long.parseLong(fields[1].trim()), time));
                } catch (NumberFormatException e) {
                    DebugLog.log(TAG + "bad line in " + file + ": " + line);
                }
            }
        } catch (IOException e) {
            DebugLog.log(TAG + "read " + file + ": " + e);
        }
        return list;
    }

    private static void writeList(File file, Map<String, Entry> list) {
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8))) {
            for (Map.Entry<String, Entry> item : list.entrySet()) {
                Entry entry = item.getValue();
                writer.write((entry.folder ? "D" : "F") + "\t" + entry.size + "\t" + entry.time + "\t" + item.getKey());
                writer.newLine();
            }
        } catch (IOException e) {
            DebugLog.log(TAG + "write " + file + ": " + e);
        }
    }

    private static Hashtable<String, String> sizes(Map<String, Entry> list, Set<String> paths) {
        Hashtable<String, String> table = new Hashtable<>();
        for (String path : paths) {
            Entry entry = list.get(path);
            if (entry != null) {
                table.put(path, String.valueOf(entry.size));
            }
        }
        return table;
    }

    private static Hashtable<String, String> times(Map<String, Entry> list, Set<String> paths) {
        Hashtable<String, String> table = new Hashtable<>();
        for (String path : paths) {
            Entry entry = list.get(path);
            if (entry != null) {
                table.put(path, String.valueOf(entry.time));
            }
        }
        return table;
    }

    private static void deleteQuietly(File file) {
        try {
            FileUtils.deleteDirectory(file);
        } catch (IOException | IllegalArgumentException e) {
            DebugLog.log(TAG + "delete " + file + ": " + e);
        }
    }
}
