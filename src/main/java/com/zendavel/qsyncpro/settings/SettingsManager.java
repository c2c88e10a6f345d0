package com.zendavel.qsyncpro.settings;

import android.content.Context;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.sdcard.QCL_StorageHelper;
import com.lanmetro.common.library.util.QCL_FileSizeConvert;
import com.lanmetro.debugtools.DebugLog;
import com.zendavel.qsyncpro.common.CommonResource;
import com.zendavel.qsyncpro.commonType.PairFolderInfo;
import com.zendavel.qsyncpro.commonType.QsyncStorageInfo;
import com.zendavel.qsyncpro.commonType.ServerPref;
import com.zendavel.qsyncpro.nasfilelist.FolderSyncPairManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Keeps the local storage quota (QsyncStorageInfo) and the per-server preferences, each in a
 * JSON file of the app's files folder, and measures how much local space the synced data takes.
 * The first init call with a context tells it where the files are.
 */
public class SettingsManager {
    private static final String TAG = "SettingsManager - ";
    private static final String STORAGE_INFO_FILE_NAME = "storage_info.json";
    private static final String SERVER_PREF_FILE_NAME = "server_pref.json";

    private static SettingsManager sInstance = null;

    private final ObjectMapper mMapper = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    private Context mContext = null;
    private QsyncStorageInfo mQsyncStorageInfo = null;
    private ServerPref mServerPref = null;
    private boolean mServerPrefLoaded = false;

    private SettingsManager() {
    }

    public static synchronized SettingsManager getInstance() {
        if (sInstance == null) {
            sInstance = new SettingsManager();
        }
        return sInstance;
    }

    private void setContext(Context context) {
        if (context != null) {
            mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }
    }

    private File getSettingsFile(String fileName) {
        return mContext == null ? null : new File(mContext.getFilesDir(), fileName);
    }

    /**
     * Loads the stored quota, or creates and stores the default one when there is none.
     */
    public synchronized void initQsyncStorageInfo(Context context) {
        setContext(context);
        if (mQsyncStorageInfo != null) {
            return;
        }
        File file = getSettingsFile(STORAGE_INFO_FILE_NAME);
        if (file != null && file.exists()) {
            try {
                mQsyncStorageInfo = mMapper.readValue(file, QsyncStorageInfo.class);
            } catch (IOException e) {
                DebugLog.log(TAG + "cannot read " + file + ": " + e);
            }
        }
        if (mQsyncStorageInfo == null) {
            mQsyncStorageInfo = QsyncStorageInfo.createDefaultSettings(mContext);
            writeJsonQsyncStorageInfo();
        }
    }

    /**
     * The quota in use; null before initQsyncStorageInfo. Changes made to it are kept by
     * writeJsonQsyncStorageInfo.
     */
    public synchronized QsyncStorageInfo getQsyncStorageInfo() {
        return mQsyncStorageInfo;
    }

    /**
     * Stores the quota returned by getQsyncStorageInfo.
     */
    public synchronized void writeJsonQsyncStorageInfo() {
        File file = getSettingsFile(STORAGE_INFO_FILE_NAME);
        if (file == null || mQsyncStorageInfo == null) {
            return;
        }
        try {
            mMapper.writeValue(file, mQsyncStorageInfo);
        } catch (IOException e) {
            DebugLog.log(TAG + "cannot write " + file + ": " + e);
        }
    }

    /**
     * Reads the size of the SD card again (after it was mounted) and recomputes its quota from the
     * option the user chose; the "no limit" row, past the options, takes the whole card.
     */
    public synchronized void updateExternalSDAvailableSize(Context context) {
        initQsyncStorageInfo(context);
        if (mQsyncStorageInfo == null) {
            return;
        }
        long totalSize = QCL_StorageHelper.getTotalSize(mContext, false);
        long[] options = totalSize != -1 ? QsyncStorageInfo.createAvailableSizeOption(mContext, false) : null;
        int index = mQsyncStorageInfo.externalSDDialogSelectIndex;
        mQsyncStorageInfo.externalSDTotalSize = totalSize;
        if (options != null && index >= 0 && index < options.length) {
            mQsyncStorageInfo.externalSDSelectSize = options[index];
        } else {
            mQsyncStorageInfo.externalSDSelectSize = totalSize;
        }
        writeJsonQsyncStorageInfo();
    }

    /**
     * The quota of the device storage plus, while an SD card is present, the quota of the card.
     */
    public synchronized long getTotalQsyncAvailableSize(Context context) {
        setContext(context);
        if (mQsyncStorageInfo == null) {
            return 0;
        }
        long total = Math.max(mQsyncStorageInfo.internalSDSelectSize, 0);
        if (QCL_StorageHelper.getSDRoot(mContext, false) != null) {
            total += Math.max(mQsyncStorageInfo.externalSDSelectSize, 0);
        }
        return total;
    }

    /**
     * Bytes the server's synced data takes on the device storage ([0]) and on the SD card ([1]):
     * the files under its paired local folders and its offline-browsing folder. A folder inside
     * another one counted already is not counted again.
     */
    public long[] getInternalExternalQsyncUsageSizeByDu(Context context, QCL_Server server) {
        long[] usage = new long[]{0, 0};
        if (context == null || server == null) {
            return usage;
        }
        List<String> folders = new ArrayList<>();
        for (PairFolderInfo pairFolderInfo : FolderSyncPairManager.getInstance(context).getPairFolderInfoList(server.getUniqueID())) {
            if (pairFolderInfo.localPath != null && !pairFolderInfo.localPath.isEmpty()) {
                folders.add(withEndSlash(pairFolderInfo.localPath));
            }
        }
        String offlineFolder = CommonResource.getOfflineFileDestFolder(context, server);
        if (offlineFolder != null && !offlineFolder.isEmpty()) {
            folders.add(withEndSlash(offlineFolder));
        }
        // Sorted, a folder comes right before the folders inside it.
        Collections.sort(folders);
        String externalRoot = QCL_StorageHelper.getSDRoot(context, false);
        String lastCounted = null;
        for (String folder : folders) {
            if (lastCounted != null && folder.startsWith(lastCounted)) {
                continue;
            }
            lastCounted = folder;
            long size = QCL_FileSizeConvert.getFileListSize(new File(folder));
            boolean isExternal = externalRoot != null && folder.startsWith(withEndSlash(externalRoot));
            usage[isExternal ? 1 : 0] += size;
        }
        return usage;
    }

    private static String withEndSlash(String path) {
        return path.endsWith("/") ? path : path + "/";
    }

    /**
     * Reads the stored preferences once a context is known; until then they start empty and are
     * read on the next call.
     */
    private void loadServerPref() {
        File file = getSettingsFile(SERVER_PREF_FILE_NAME);
        if (mServerPref != null && (file == null || mServerPrefLoaded)) {
            return;
        }
        mServerPref = null;
        mServerPrefLoaded = file != null;
        if (file != null && file.exists()) {
            try {
                mServerPref = mMapper.readValue(file, ServerPref.class);
            } catch (IOException e) {
                DebugLog.log(TAG + "cannot read " + file + ": " + e);
            }
        }
        if (mServerPref == null || mServerPref.items == null) {
            mServerPref = new ServerPref();
        }
    }

    private void writeServerPref() {
        File file = getSettingsFile(SERVER_PREF_FILE_NAME);
        if (file == null) {
            return;
        }
        try {
            mMapper.writeValue(file, mServerPref);
        } catch (IOException e) {
            DebugLog.log(TAG + "cannot write " + file + ": " + e);
        }
    }

    /**
     * Loads the stored preferences and gives the server default ones if it has none yet.
     */
    public synchronized void initServerPref(Context context, String serverUniqueId) {
        setContext(context);
        loadServerPref();
        if (serverUniqueId != null && !mServerPref.items.containsKey(serverUniqueId)) {
            mServerPref.items.put(serverUniqueId, new ServerPref.PrefItem());
            writeServerPref();
        }
    }

    /**
     * The server's preferences; default ones, not yet stored, when it has none. Changes are kept
     * by updateServerPrefItem.
     */
    public synchronized ServerPref.PrefItem getServerPrefItem(String serverUniqueId) {
        loadServerPref();
        ServerPref.PrefItem prefItem = mServerPref.items.get(serverUniqueId);
        return prefItem != null ? prefItem : new ServerPref.PrefItem();
    }

    public synchronized void updateServerPrefItem(String serverUniqueId, ServerPref.PrefItem prefItem) {
        if (serverUniqueId == null || prefItem == null) {
            return;
        }
        loadServerPref();
        mServerPref.items.put(serverUniqueId, prefItem);
        writeServerPref();
    }

    /**
     * Drops the preferences of a server that was removed.
     */
    public synchronized void deleteServerPrefItem(String serverUniqueId) {
        loadServerPref();
        if (mServerPref.items.remove(serverUniqueId) != null) {
            writeServerPref();
        }
    }
}
