package com.lanmetro.common.library.sdcard;

import android.content.Context;
import android.os.StatFs;

import com.lanmetro.debugtools.DebugLog;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * The storage roots that files can be kept on, their sizes, and write checks.
 */
public class QCL_StorageHelper {
    private static final String TAG = "QCL_StorageHelper - ";

    /**
     * Name prefix of the probe files that {@link #canWrite(String)} creates and deletes at once;
     * file watchers skip such names.
     */
    public static final String DUMMY_PREFIX = ".qcl_write_probe_";

    private static String[] sPaths = null;

    /**
     * Reads the roots of the mounted volumes, the primary storage first, for
     * {@link #getPaths()}.
     */
    public static synchronized void determineStorageOptions(Context context) {
        List<QCL_StorageInfo> storageInfoList = QCL_SAFFunc.getStorageInfo(context);
        String[] paths = new String[storageInfoList.size()];
        for (int i = 0; i < paths.length; i++) {
            paths[i] = storageInfoList.get(i).mAbsolutePath;
        }
        sPaths = paths;
    }

    /**
     * The roots read by the last {@link #determineStorageOptions(Context)}, without a trailing
     * separator; null before the first call, empty when nothing is mounted.
     */
    public static synchronized String[] getPaths() {
        return sPaths;
    }

    /**
     * Root of the internal (primary) storage, or of the first SD card; null when there is none.
     */
    public static String getSDRoot(Context context, boolean isInternal) {
        QCL_StorageInfo.StorageType wanted = isInternal ? QCL_StorageInfo.StorageType.Internal : QCL_StorageInfo.StorageType.ExternalSD;
        for (QCL_StorageInfo storageInfo : QCL_SAFFunc.getStorageInfo(context)) {
            if (storageInfo.mStorageType == wanted) {
                return storageInfo.mAbsolutePath;
            }
        }
        return null;
    }

    /**
     * Capacity in bytes of the internal or external storage (see getSDRoot); -1 when there is
     * none.
     */
    public static long getTotalSize(Context context, boolean isInternal) {
        String root = getSDRoot(context, isInternal);
        if (root == null) {
            return -1;
        }
        try {
            return new StatFs(root).getTotalBytes();
        } catch (IllegalArgumentException e) {
            DebugLog.log(TAG + "cannot read size of " + root + ": " + e);
            return -1;
        }
    }

    /**
     * True when a file can really be created in the folder: a probe file is created and deleted.
     */
    public static boolean canWrite(String path) {
        if (path == null) {
            return false;
        }
        File dir = new File(path);
        if (!dir.isDirectory()) {
            return dir.canWrite();
        }
        File probe = new File(dir, DUMMY_PREFIX + System.nanoTime());
        try {
            boolean created = probe.createNewFile();
            if (created) {
                probe.delete();
            }
            return created;
        } catch (IOException | SecurityException e) {
            return false;
        }
    }

    /**
     * Number of files kept under the folder, in all its subfolders; 0 when it does not exist.
     */
    public static long getFolderItems(Context context, String path) {
        if (path == null) {
            return 0;
        }
        return countFiles(new File(path));
    }

    private static long countFiles(File dir) {
        File[] files = dir.listFiles();
        if (files == null) {
            return 0;
        }
        long count = 0;
        for (File file : files) {
            count += file.isDirectory() ? countFiles(file) : 1;
        }
        return count;
    }
}
