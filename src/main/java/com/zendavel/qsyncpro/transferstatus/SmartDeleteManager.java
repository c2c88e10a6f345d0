package com.zendavel.qsyncpro.transferstatus;

import android.content.Context;

import com.lanmetro.debugtools.DebugLog;
import com.zendavel.qsyncpro.QsyncApplication;
import com.zendavel.qsyncpro.database.SmartDeleteDatabaseManager;
import com.zendavel.qsyncpro.datastruct.FileItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Smart delete: with the setting on, an item deleted on the device is not deleted on the NAS but
 * kept in the smart-delete list (SmartDeleteDatabaseManager), from where the user may fetch it
 * back. This layer gives the setting, records items and removes entries once an item is fetched,
 * created again or gone.
 */
public class SmartDeleteManager {

    private static final String TAG = "SmartDeleteManager - ";
    private static final SmartDeleteManager sInstance = new SmartDeleteManager();

    public static SmartDeleteManager getInstance() {
        return sInstance;
    }

    private SmartDeleteManager() {
    }

    /**
     * The "smart delete" setting (off unless set).
     */
    public boolean isEnableSmartDelete() {
        Context context = QsyncApplication.mAppContext;
        if (context == null) {
            return false;
        }
        return context.getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE).getBoolean("pref_global_setting_smart_delete", false);
    }

    /**
     * Records items deleted on the device (NAS folder and name of each) for the server.
     */
    public void insertSmartDeleteItem(String serverUniqueId, List<FileItem> items) {
        if (serverUniqueId == null || items == null || items.isEmpty()) {
            return;
        }
        SmartDeleteDatabaseManager.getInstance().insertItem(serverUniqueId, items);
    }

    /**
     * Removes the entries of the given NAS paths and everything under them. Returns the entries
     * removed.
     */
    public int deleteSmartDelete(String caller, String serverUniqueId, List<String> remotePathList) {
        if (serverUniqueId == null || remotePathList == null || remotePathList.isEmpty()) {
            return 0;
        }
        List<String> paths = new ArrayList<>();
        for (String path : remotePathList) {
            if (SyncUtils.isStringNotEmpty(path)) {
                paths.add(path);
            }
        }
        if (paths.isEmpty()) {
            return 0;
        }
        int count = 0;
        try {
            count = SmartDeleteDatabaseManager.getInstance().deleteItem(serverUniqueId, paths);
        } catch (Exception e) {
            DebugLog.log(e);
        }
        DebugLog.log(TAG + "deleteSmartDelete from " + caller + ", paths:" + paths + ", removed:" + count);
        return count;
    }

    /**
     * Removes the entry of one NAS path; for a folder, with everything under it. Returns the
     * entries removed.
     */
    public int deleteSmartDelete(String caller, boolean isFolder, String serverUniqueId, String remotePath) {
        if (serverUniqueId == null || !SyncUtils.isStringNotEmpty(remotePath)) {
            return 0;
        }
        int count = 0;
        try {
            count = SmartDeleteDatabaseManager.getInstance().deleteByRemotePath(isFolder, serverUniqueId, remotePath);
        } catch (Exception e) {
            DebugLog.log(e);
        }
        DebugLog.log(TAG + "deleteSmartDelete from " + caller + ", path:" + remotePath + ", removed:" + count);
        return count;
    }

    /**
     * Removes every entry of the server.
     */
    public int deleteSmartDeleteByServerUniqueId(String serverUniqueId) {
        return SmartDeleteDatabaseManager.getInstance().deleteItemByServerUniqueId(serverUniqueId);
    }
}
