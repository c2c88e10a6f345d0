package com.zendavel.qsyncpro.controller;

import android.content.Context;

import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.debugtools.DebugLog;
import com.zendavel.qsyncpro.common.CommonResource;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The app's own files: the cached folder listings of the NAS browser and the temp folder that
 * opened NAS files are downloaded to.
 *
 * A listing is cached in the cache directory under the URL-encoded folder path ("/Public" is
 * "%2FPublic", the top of the NAS "root"), as the NAS's reply with the server's unique id added,
 * so a listing of another NAS is not taken for this one's.
 */
public class FileController {

    private static final String TAG = "FileController - ";
    private static final String TEMP_FOLDER = "temp";

    /**
     * The cached listing of the folder on the server, "" when there is none (or it is another
     * server's).
     */
    public static String read(QCL_Server server, String path, Context context) {
        File file = getCacheFile(path, context);
        if (file == null || !file.isFile()) {
            return "";
        }
        String cached = readFile(file);
        if (server != null && !server.getUniqueID().equals(ListController.serverOf(cached))) {
            return "";
        }
        return cached;
    }

    /** Keeps the NAS's reply as the cached listing of the folder on the server. */
    static void write(QCL_Server server, String path, String reply, Context context) {
        File file = getCacheFile(path, context);
        if (file != null) {
            writeFile(file, ListController.withServer(reply, server));
        }
    }

    private static File getCacheFile(String path, Context context) {
        if (path == null || context == null || context.getCacheDir() == null) {
            return null;
        }
        try {
            return new File(context.getCacheDir(), URLEncoder.encode(path, "UTF-8"));
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Makes the folder dir (a name or a relative path) below root if it is not there; true when
     * it is there afterwards.
     */
    public static boolean checkDirectory(File root, String dir) {
        if (root == null || dir == null) {
            return false;
        }
        File folder = new File(root, dir);
        return folder.isDirectory() || folder.mkdirs();
    }

    /**
     * The file of that name in the temp folder (the folder itself for ""), made if needed: the
     * app's external files folder "temp", or the internal one when there is no external storage.
     */
    public static File getTempDirectoryFile(String name) {
        Context context = CommonResource.getApplicationContext();
        File folder = context.getExternalFilesDir(TEMP_FOLDER);
        if (folder == null) {
            folder = new File(context.getFilesDir(), TEMP_FOLDER);
        }
        if (!folder.isDirectory() && !folder.mkdirs()) {
            DebugLog.log(TAG + "cannot make " + folder);
        }
        return name == null || name.isEmpty() ? folder : new File(folder, name);
    }

    /** The text of the file, "" when it cannot be read. */
    static String readFile(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            DebugLog.log(TAG + "cannot read " + file + ": " + e);
            return "";
        }
    }

    /** Writes the text to the file; false when it cannot. */
    static boolean writeFile(File file, String text) {
        try {
            File parent = file.getParentFile();
            if (parent != null && !parent.isDirectory()) {
                parent.mkdirs();
            }
            Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            DebugLog.log(TAG + "cannot write " + file + ": " + e);
            return false;
        }
    }
}
