package com.zendavel.qsyncpro.common.util;

import android.content.Context;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.common.library.util.QCL_HelperUtil;
import com.lanmetro.debugtools.DebugLog;
import com.zendavel.qsyncpro.common.CommonResource;
import com.zendavel.qsyncpro.controller.FileController;
import com.zendavel.qsyncpro.datastruct.FileItem;

import org.apache.commons.io.FilenameUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

/**
 * The cached folder listings of the NAS browser. A listing is kept as the NAS's answer to the
 * folder list request, in a file under the cache directory named by the URL-encoded folder path:
 * {"total":2,"datas":[{"filename":"a.jpg","isfolder":0,"filesize":"1024","epochmt":1700000000},
 * ...]} (epochmt in seconds).
 */
public class CacheParse {

    private static final String TAG = "CacheParse - ";

    /**
     * The items of a cached listing of the folder, as the list shows them. Names that begin with
     * "." are left out unless isShowHiddenFile is 1. A cache that cannot be read gives an empty
     * list, so that the caller fetches the folder again.
     *
     * @param displayPath the folder as it is shown to the user
     * @param session the session of the NAS the listing came from
     */
    public static ArrayList<FileItem> parse(String cacheData, int isShowHiddenFile, String currentPath, String displayPath, QCL_Session session) {
        ArrayList<FileItem> fileList = new ArrayList<>();
        if (cacheData == null || cacheData.trim().isEmpty()) {
            return fileList;
        }
        String serverUniqueId = (session != null && session.getServer() != null) ? session.getServer().getUniqueID() : "";
        try {
            JsonNode datas = new ObjectMapper().readTree(cacheData).path("datas");
            for (JsonNode data : datas) {
                String name = data.path("filename").asText("");
                if (name.isEmpty() || (isShowHiddenFile != 1 && name.startsWith("."))) {
                    continue;
                }
                boolean isFolder = data.path("isfolder").asInt(0) == 1;
                FileItem fileItem = new FileItem();
                fileItem.setName(name);
                fileItem.setType(isFolder ? CommonResource.FOLDER_TYPE : getFileType(name));
                fileItem.setSize(isFolder ? "0" : String.valueOf(data.path("filesize").asLong(0)));
                fileItem.setTime(String.valueOf(data.path("epochmt").asLong(0) * 1000));
                fileItem.setTargetPathAndDisplayPath(currentPath, displayPath);
                fileItem.setServerUniqueId(serverUniqueId);
                fileList.add(fileItem);
            }
        } catch (Exception e) {
            DebugLog.log(TAG + "unreadable cache of " + currentPath + ": " + e);
            fileList.clear();
        }
        return fileList;
    }

    /**
     * Deletes the cache file (or folder) at the path, e.g. the listing of a folder that changed.
     */
    public static void deleteCache(String path) {
        if (path == null || path.isEmpty()) {
            return;
        }
        if (!QCL_HelperUtil.deleteFileRecursive(new File(path))) {
            DebugLog.log(TAG + "cannot delete " + path);
        }
    }

    /**
     * Empties the app's caches: the cache directory, the external cache directory and the temp
     * folder of opened files. The folders themselves stay.
     */
    public static void deleteCache(Context context) {
        if (context == null) {
            return;
        }
        deleteContents(context.getCacheDir());
        deleteContents(context.getExternalCacheDir());
        deleteContents(FileController.getTempDirectoryFile(""));
    }

    private static void deleteContents(File folder) {
        if (folder == null || !folder.isDirectory()) {
            return;
        }
        File[] children = folder.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            QCL_HelperUtil.deleteFileRecursive(child);
        }
    }

    /** The app's type of a file by its extension (photo, audio, video, ...), or "" if unknown. */
    private static String getFileType(String name) {
        String extension = FilenameUtils.getExtension(name).toLowerCase(Locale.US);
        String[] types = {
                CommonResource.PHOTO_TYPE_LIST.get(extension),
                CommonResource.AUDIO_TYPE_LIST.get(extension),
                CommonResource.VIDEO_TYPE_LIST.get(extension),
                CommonResource.DOCUMENT_TYPE_LIST.get(extension),
                CommonResource.ARCHIVE_TYPE_LIST.get(extension),
                CommonResource.SUBTITLE_TYPE_LIST.get(extension)};
        for (String type : types) {
            if (type != null) {
                return type;
            }
        }
        return "";
    }
}
