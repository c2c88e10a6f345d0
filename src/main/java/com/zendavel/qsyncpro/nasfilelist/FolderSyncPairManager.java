/*
 * Keeps the folder pairs that link a NAS remote path to a local device path, grouped by server
 * unique id, saves them as JSON files, and drives pausing, resuming, deleting and rescanning of
 * those pairs. Each server's state is a GlobalPairFolderInfo: two maps over the same
 * PairFolderInfo objects (one keyed by remote path, one by local path), a real-versus-shared
 * folder bimap, a paused map and per-volume quota caches, all guarded by one lock that every
 * instance shares. Mutating methods take that lock, change the maps and then call writeJson, and
 * readJson rebuilds the maps from disk. Max log ids fetched from the server decide between
 * incremental log processing and a forced full rescan. Storage receiver callbacks pause pairs when
 * a card is ejected and remap them when one is mounted. Resuming first classifies each pair with
 * isCanResume, then re-enables it or shows a dialog chosen by the error code.
 */
package com.zendavel.qsyncpro.nasfilelist;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;

import com.fasterxml.jackson.core.util.DefaultPrettyPrinter;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import com.zendavel.qsyncpro.R;
import com.zendavel.qsyncpro.common.broadcastreceiver.ConnectivityChangeBroadcastReceiver;
import com.zendavel.qsyncpro.common.broadcastreceiver.ExternalStorageReceiver;
import com.zendavel.qsyncpro.common.naturalSort.NaturalOrderComparator;
import com.zendavel.qsyncpro.commonType.EnumUtil;
import com.zendavel.qsyncpro.commonType.PairFolderInfo;
import com.zendavel.qsyncpro.controller.AuthController;
import com.zendavel.qsyncpro.controller.ListController;
import com.zendavel.qsyncpro.database.BlackListDatabaseManager;
import com.zendavel.qsyncpro.database.OfflineFileInfoDatabaseManager;
import com.zendavel.qsyncpro.database.QsyncLogPauseDatabaseManager;
import com.zendavel.qsyncpro.database.QsyncTransferDatabaseManager;
import com.zendavel.qsyncpro.database.SyncedViewDatabaseManager;
import com.zendavel.qsyncpro.datastruct.FileItem;
import com.zendavel.qsyncpro.jsonTypeRef.JsonFilePath;
import com.zendavel.qsyncpro.jsonTypeRef.qbox_get_quota_info;
import com.zendavel.qsyncpro.jsonTypeRef.qbox_get_syncing_folder_list;
import com.zendavel.qsyncpro.settings.SettingsManager;
import com.zendavel.qsyncpro.transferstatus.SessionManager;
import com.zendavel.qsyncpro.transferstatus.SyncFileManager;
import com.zendavel.qsyncpro.transferstatus.SyncProcessHelper;
import com.zendavel.qsyncpro.transferstatus.SyncUtils;
import com.zendavel.qsyncpro.transferstatus.TransferExTask;
import com.zendavel.qsyncpro.transferstatus.TransferManager;
import com.zendavel.qsyncpro.transferstatus.TransferStatusDefineValue;
import com.zendavel.qsyncpro.transferstatus.TransferStatusManager;
import com.zendavel.qsyncpro.transferstatus.TransferTaskParam;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogDef;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogManagerV2;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogMgr;
import com.lanmetro.base.wrapper.loginmanager.QBW_SessionManager;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_ServerController;
import com.lanmetro.base.wrapper.loginmanager.datastruct.QBW_SessionManagerConfiguration;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.common.library.sdcard.QCL_ExternalStoragePermissionInfo;
import com.lanmetro.common.library.sdcard.QCL_File;
import com.lanmetro.common.library.sdcard.QCL_SAFFunc;
import com.lanmetro.common.library.sdcard.QCL_StorageInfo;
import com.lanmetro.common.library.threadpool.QCL_ThreadPool;
import com.lanmetro.common.library.util.QCL_FileSizeConvert;
import com.lanmetro.common.library.util.QCL_NetworkCheck;
import com.lanmetro.debugtools.DebugLog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

public final class FolderSyncPairManager {
    /**
     * Lazily created by getInstance. The Context passed on that first call is kept for the life of
     * the process, and later calls ignore their argument.
     */
    private static FolderSyncPairManager ourInstance                            = null;
    private Context                      mContext                               = null;
    /**
     * Per-server state keyed by server unique id. getGlobalPairFolderInfo only stores ids that are
     * non-null and non-empty, so these keys are always real ids.
     */
    private HashMap<String, GlobalPairFolderInfo> mGlobalPairFolderInfo         = new HashMap<>();   // serverUniqueId --> GlobalPairFolderInfo items
    private SharedPreferences            mPreferences                           = null;
    private UICallback                   mUICallback                            = null;
    /**
     * Lets only one "different SD card" dialog be open at a time. doOnCannotResume sets it when it
     * shows the dialog, and either dialog button clears it.
     */
    private boolean                      mShowDialogDiffSDCard                  = false;
    /**
     * Makes initPairFolderInfo load the stored JSON files only once per process.
     */
    private boolean                      mInitPairFolderInfo                    = false;
    private PairFolderAddTask            mPairFolderAddTask                     = null;
    private PairFolderDelThread          mPairFolderDelThread                   = null;
    /**
     * Created on demand by PairFolderAdd. Each job is named after its pair's remote path, so
     * delPairFolder can find and stop the add job for the path being deleted.
     */
    private QCL_ThreadPool               mFolderSyncPairThreadPool              = null;
    /**
     * Reused by getRemoteUseAndTotalSize while it is still alive, and replaced once it has
     * finished.
     */
    private GetRemoteSizeInfoThread      mGetRemoteSizeInfoThread               = null;
    public  static final int             REQUEST_CODE_FOLDER_ERR_NO_PERMISSION  = 4661;
    /**
     * Name prefix for the per-server pair file. The full name is jsonPairFolderStorePath followed
     * by the server unique id, and initPairFolderInfo recovers the id by cutting this prefix off
     * the file name.
     */
    private static String                jsonPairFolderStoreFileName            = "pairFolder";     // + serverUniqueId
    /**
     * Static full-path prefix, so it applies to every server. The constructor and endInitConfig
     * point it into the "sync" files directory, and startInitConfig points it into "init". Every
     * writeJson and readJson between those calls uses whichever directory was set last.
     */
    private static String                jsonPairFolderStorePath                = "";
    private static String                jsonPairServerPrefStoreFileName        = "pairServerPref"; // + serverUniqueId
    private static String                jsonPairServerPrefStorePath            = "";
    /**
     * Resume result codes. resumePairFolder treats any value <= 0 as "cannot resume" and hands it
     * to doOnCannotResume, which picks its dialog by these exact values. isCanResume returns 1
     * when no check fails.
     */
    public  final static int             RESUME_PAIR_FOLDER_ERR_NOT_MOUNT_SD    = -1;
    public  final static int             RESUME_PAIR_FOLDER_ERR_ROOT_FOLDER_IS_GONE = -2;
    public  final static int             RESUME_PAIR_FOLDER_ERR_INSERT_DIFF_SDCARD  = -3;
    public  final static int             RESUME_PAIR_FOLDER_ERR_NO_PERMISSION   = -4;
    public  final static int             RESUME_PAIR_FOLDER_ERR_NAS_ROOT_FOLDER_IS_GONE = -5;
    public  final static int             RESUME_PAIR_FOLDER_ERR_NAS_ROOT_FOLDER_IS_GONE_BUT_LOCAL_EXIST = -6;
    public  final static int             RESUME_PAIR_FOLDER_ERR_NAS_ROOT_FOLDER_IS_GONE_AND_NO_PERMISSION_BUT_LOCAL_EXIST = -7;
    /**
     * Positive, so resumePairFolder treats it as success. isCanResume returns it when a pair
     * flagged as NAS real path lost is found to match the real-vs-shared mapping again.
     */
    public  final static int             RESUME_PAIR_FOLDER_OK_NAS_REAL_PATH_EXIST = 2;

    /**
     * Per-server settings written by writeJson to the pairServerPref file and read back by
     * readJson. maxTeamFolderLog starts at -1, which means no value is stored yet.
     * getQsyncLogByCgiMulti compares it with the server's "notify" log id to decide whether
     * team-folder logs need processing.
     */
    public static final class PairServerPreference {
        private long                     maxTeamFolderLog                       = -1;
        /**
         * Only set when built by GlobalPairFolderInfo. Objects made by Jackson in readJson use the
         * no-argument constructor, so this stays null and the setter writes without locking.
         * Because the field has no getter, default Jackson visibility does not write it to JSON.
         */
        private Object                   mPairFolderObjLock                     = null;

        /**
         * No-argument constructor that Jackson needs in order to build the object from the
         * preference file in readJson.
         */
        public PairServerPreference() {
        }

        public PairServerPreference(Object mPairFolderObjLock) {
            this.mPairFolderObjLock = mPairFolderObjLock;
        }

        public long getMaxTeamFolderLog() {
            return maxTeamFolderLog;
        }

        /**
         * Takes the shared pair lock when one was given. When the lock is null it writes directly,
         * which is the case after readJson has replaced the object.
         */
        public void setMaxTeamFolderLog(long maxTeamFolderLog) {
            if (mPairFolderObjLock != null) {
                synchronized (mPairFolderObjLock) {
                    this.maxTeamFolderLog = maxTeamFolderLog;
                }
            } else {
                this.maxTeamFolderLog = maxTeamFolderLog;
            }
        }
    }

    /**
     * All in-memory state for one server. The remote-path and local-path maps hold the same
     * PairFolderInfo objects, so a change made to an entry through one map is seen through the
     * other. Only the set of keys can drift apart, and updatePairLocalPathMapping fixes that.
     */
    private static class GlobalPairFolderInfo {
        /**
         * Static, so every server's instance shares this one monitor, and holding it blocks pair
         * work for all servers. Java monitors are reentrant, so calling writeJson or a setter that
         * locks it from code that already holds it does not deadlock.
         */
        private static final Object                                  mPairFolderObjLock          = new Object();
        String                                                       serverUniqueId              = null;
        PairServerPreference                                         mPairServerPreference       = new PairServerPreference(mPairFolderObjLock);
        /**
         * Main index, keyed by remote path in directory form. writeJson saves the values of this
         * map, and most lookups walk its keys using prefix matching.
         */
        HashMap<String, PairFolderInfo>                              mPairFolderAsKeyRemotePath  = new HashMap<>();
        /**
         * Second index over the same entries, keyed by local path. It is rebuilt wholesale by
         * updatePairLocalPathMapping and rekeyed in place when a card is mounted at a new path.
         */
        HashMap<String, PairFolderInfo>                              mPairFolderAsKeyLocalPath   = new HashMap<>();
        /**
         * Maps a NAS real folder to the shared root folder it appears as. BiMap keeps values
         * unique, so the inverse view can answer "which real folder is behind this share root".
         */
        private BiMap<String, String>                                mNasRealVsSharedFolder      = HashBiMap.create();
        /**
         * Pairs that are paused, keyed by remote path. pausePairFolder fills it, resume and delete
         * clear it, and readJson fills it from entries whose enabled flag is false.
         * isPairFolderPausedSet and isPauseAll read it.
         */
        HashMap<String, PairFolderInfo>                              mPairFolderPaused           = new HashMap<>();
        /**
         * Used bytes per volume id, filled by getRemoteUseAndTotalSize. Long.MAX_VALUE means the
         * server reported "--", and the caller then falls back to the folder's own size.
         */
        HashMap<Integer, Long>                                       mVolumeVsUsed               = new HashMap<>();
        /**
         * Quota bytes per volume id. Long.MAX_VALUE stands for a "--" reply in the same way as the
         * used-bytes map.
         */
        HashMap<Integer, Long>                                       mVolumeVsQuota              = new HashMap<>();

        GlobalPairFolderInfo(String serverUniqueId) {
            this.serverUniqueId = serverUniqueId;
        }

        /**
         * Stores only real/shared pairs that differ. Shared folders starting with "/home/.Qsync"
         * and real folders with the team prefix are skipped, and null arguments return at once.
         * BiMap.put throws when the value is already bound to another key, so the old holder of
         * sharedFolder is removed through the inverse view first. For example, with {"/r1/" ->
         * "/S/"}, setting ("/r2/", "/S/") first drops "/r1/" and then stores "/r2/" -> "/S/".
         */
        void setNasRealVsSharedFolder(String nasRealFolder, String sharedFolder) {
            if (nasRealFolder == null || sharedFolder == null) {
                return;
            }
            if (nasRealFolder.equals(sharedFolder) == false) {
                synchronized (mPairFolderObjLock) {
                    if (sharedFolder.startsWith("/home/.Qsync") == false && TeamFolderManager.isTeamFolderPrefix(nasRealFolder) == false) {
                        getInversedNasRealVsSharedFolder().remove(sharedFolder);
                        mNasRealVsSharedFolder.put(nasRealFolder, sharedFolder);
                    }
                }
            }
        }

        /**
         * Reduces the given path to its share root and removes the real folder mapped to that
         * root, if there is one. It does not lock, so the caller must hold mPairFolderObjLock, as
         * delPairFolder does.
         */
        void removeNasRealVsSharedFolder(String sharedFolder) {
            String sharedRootFolder = SyncUtils.getRootFolder(sharedFolder);
            BiMap<String, String> inverseNasRealVsSharedFolder = getInversedNasRealVsSharedFolder();
            if (inverseNasRealVsSharedFolder.containsKey(sharedRootFolder))
                mNasRealVsSharedFolder.remove(inverseNasRealVsSharedFolder.get(sharedRootFolder));
        }

        /**
         * BiMap.inverse returns a live view, not a copy. Changes made through it, or through the
         * forward map, are seen by both sides.
         */
        BiMap<String, String> getInversedNasRealVsSharedFolder() {
            return mNasRealVsSharedFolder.inverse();
        }
    }

    /**
     * Creates the per-server state on first use. For a null or empty id a fresh instance is
     * returned each time and is not stored, so anything recorded through it is not seen by later
     * calls.
     */
    private GlobalPairFolderInfo getGlobalPairFolderInfo(String serverUniqueId) {
        if (!mGlobalPairFolderInfo.containsKey(serverUniqueId)) {
            GlobalPairFolderInfo globalPairFolderInfo = new GlobalPairFolderInfo(serverUniqueId);
            if (serverUniqueId != null && !serverUniqueId.isEmpty()) {
                mGlobalPairFolderInfo.put(serverUniqueId, globalPairFolderInfo);
            }
            return globalPairFolderInfo;
        }
        return mGlobalPairFolderInfo.get(serverUniqueId);
    }

    /**
     * Returns the live key set of the server map, so it reflects servers added later and must not
     * be changed by the caller.
     */
    public Set<String> getPairFolderServerUniqueIdSet() {
        return mGlobalPairFolderInfo.keySet();
    }

    public void updateNasRealVsSharedFolder(String serverUniqueId, String remotePathRealFolder, String remotePathSharedFolder) {
        getGlobalPairFolderInfo(serverUniqueId).setNasRealVsSharedFolder(remotePathRealFolder, remotePathSharedFolder);
    }

    /**
     * UI hooks, registered through setUICallback. Every call site checks for null first, so
     * running without a registered callback only skips the UI updates.
     */
    public interface UICallback {
        String getServerUniqueId();

        void    onUpdateUI(String serverUniqueId, PairFolderInfo pairFolderInfo);

        void    onUpdateUI(String serverUniqueId, ArrayList<PairFolderInfo> pairFolderInfoList);

        void    onUpdateUILinkStatus(String serverUniqueId, EnumUtil.PAIR_FOLDER_STATUS status, QBW_CommandResultController commandResult);

        void    onUpdateUiRemoteServerConnect(QBW_CommandResultController commandResult);

        void    onCannotResume(PairFolderInfo pairFolderInfo, int reason);
    }

    /**
     * Lazy singleton. The first caller's Context is kept, and later contexts are ignored.
     */
    public static FolderSyncPairManager getInstance(Context context) {
        if (ourInstance == null) {
            ourInstance = new FolderSyncPairManager(context);
        }
        return ourInstance;
    }

    /**
     * Points the static JSON path prefixes at the "sync" directory, opens the preferences, and
     * registers the SD card listener under this class's simple name. initPairFolderInfo must run
     * afterwards to load stored pairs, because the constructor reads no files.
     */
    private FolderSyncPairManager(final Context context) {
        mContext = context;

        File pairFolderStorePath = context.getExternalFilesDir("sync");

        if (pairFolderStorePath.exists() == false) {
            pairFolderStorePath.mkdirs();
        }

        jsonPairFolderStorePath       = SyncUtils.formatPath(pairFolderStorePath.getPath(),
                jsonPairFolderStoreFileName);
        jsonPairServerPrefStorePath   = SyncUtils.formatPath(pairFolderStorePath.getPath(),
                jsonPairServerPrefStoreFileName);

        if (mPreferences == null)
            mPreferences = context.getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE);

        // Ejecting a card pauses every pair whose local path lies on that card. Mounting a card
        // rewrites the local paths of matching pairs so they point to the new mount point, and
        // resumes pairs that eject had error-paused.
        ExternalStorageReceiver.getInstance().setExternalStorageListenerCallback(this.getClass().getSimpleName(),
                new ExternalStorageReceiver.ExternalStorageListener() {
                    @Override
                    public void onSDCardEject(String sdcardPath) {
                        // Normalised with formatDir so the startsWith test compares it in the same
                        // directory form as the stored local-path keys.
                        sdcardPath = SyncUtils.formatDir(sdcardPath);

                        ArrayList<PairFolderInfo> pairFolderInfoList = new ArrayList<>();
                        for (GlobalPairFolderInfo globalPairFolderInfo : mGlobalPairFolderInfo.values()) {
                            Set<String> setLocalPathPairFolderInfo = globalPairFolderInfo.mPairFolderAsKeyLocalPath.keySet();
                            for (String localPath : setLocalPathPairFolderInfo) {
                                if (localPath.startsWith(sdcardPath)) {
                                    PairFolderInfo pairFolderInfo = globalPairFolderInfo.mPairFolderAsKeyLocalPath.get(localPath);
                                    // The error-paused flag is set before pausing. onSDCardMounted
                                    // only resumes entries carrying this flag, so pairs the user
                                    // paused by hand stay paused after the card returns.
                                    pairFolderInfo.setErrorPaused(true);
                                    // pausePairFolder works asynchronously. The enabled flag is
                                    // cleared and JSON is written only when PauseFolderSync
                                    // reports completion.
                                    pausePairFolder(globalPairFolderInfo.serverUniqueId, null, pairFolderInfo.remotePath);
                                    pairFolderInfoList.add(pairFolderInfo);
                                }
                            }
                            if (pairFolderInfoList.size() > 0 && mUICallback != null) {
                                mUICallback.onUpdateUI(globalPairFolderInfo.serverUniqueId, pairFolderInfoList);
                            }
                        }
                    }

                    @Override
                    public void onSDCardMounted(String sdcardPath, String sdcardOldPath, boolean isRemount) {
                        // "external_sd_path_while_eject" is written by insertPairFolder when a
                        // pair's local path lies on a removable volume. A mount at that same path
                        // is treated as the same card coming back.
                        SharedPreferences storageInfoPref = mContext.getSharedPreferences("storage_info", Context.MODE_PRIVATE);
                        String          externalSDCardPathByEject = storageInfoPref.getString("external_sd_path_while_eject", null);
                        boolean         forceResync = false;
                        SettingsManager.getInstance().updateExternalSDAvailableSize(mContext);

                        sdcardOldPath = SyncUtils.formatDir(sdcardOldPath);
                        ArrayList<PairFolderInfo> pairFolderInfoList = new ArrayList<>();
                        storageInfoPref.edit().putBoolean("preferences_external_sd_updating_pair_folder_info_path", true);
                        for (GlobalPairFolderInfo globalPairFolderInfo : mGlobalPairFolderInfo.values()) {
                            // Held for the whole scan, because local-path keys are rewritten and
                            // pairs are resumed while the map is being walked.
                            synchronized (globalPairFolderInfo.mPairFolderObjLock) {
                                String oldSDCardPath;
                                // Old-key to new-key moves are collected here and applied after
                                // the loop. Changing the map while iterating its key set would
                                // throw ConcurrentModificationException.
                                HashMap<String, String> oldLocalVsNewLocal = new HashMap<>();
                                Set<String> setLocalPathPairFolderInfo = globalPairFolderInfo.mPairFolderAsKeyLocalPath.keySet();
                                for (String localPath : setLocalPathPairFolderInfo) {
                                    // When the mount path is null, no entry can be matched, so
                                    // every entry is skipped.
                                    if (sdcardPath == null) {
                                        continue;
                                    }

                                    // An entry matches when its local path is under the old or the
                                    // new mount point. Every entry also matches when the new mount
                                    // path equals the path saved at the last pair insertion.
                                    if ((localPath.startsWith(sdcardOldPath) ||
                                            localPath.startsWith(sdcardPath) ||
                                            sdcardPath.equals(externalSDCardPathByEject))) {
                                        PairFolderInfo pairFolderInfo = globalPairFolderInfo.mPairFolderAsKeyLocalPath.get(localPath);
                                        // Only pairs that recorded a card UUID can be moved. On
                                        // API 23 and later, a move is forced when the card came
                                        // back at a different path and this entry lies under the
                                        // new path, or when the new path equals the saved path.
                                        // Below API 23 the isRemount flag decides.
                                        if (pairFolderInfo.sdcardUUID != null) {
                                            if (Build.VERSION.SDK_INT >= 23) {
                                                forceResync = (sdcardPath != null && (!sdcardPath.equals(sdcardOldPath) && localPath.startsWith(sdcardPath) || sdcardPath.equals(externalSDCardPathByEject)));
                                            } else {
                                                forceResync = isRemount;
                                            }
                                        }

                                        oldSDCardPath = pairFolderInfo.localPath;
                                        if (forceResync) {
                                            // Drops the first three segments of the stored local
                                            // path and keeps the rest relative to the card root.
                                            // For example, "/storage/AAAA-BBBB/Music/Sub/" splits
                                            // into "", "storage", "AAAA-BBBB", "Music", "Sub", so
                                            // the loop yields "Music/Sub/". That tail is then
                                            // joined onto sdcardPath.
                                            String[] pathSplit = oldSDCardPath.split("/");
                                            oldSDCardPath = "";
                                            for (int i = 3; i < pathSplit.length; i++) {
                                                oldSDCardPath += pathSplit[i] + "/";
                                            }
                                            // formatDir is applied to both the mount path and the
                                            // joined result, so the new key has a single separator
                                            // at the join and is in directory form. For example,
                                            // "/storage/CCCC-DDDD" plus "Music/Sub/" gives
                                            // "/storage/CCCC-DDDD/Music/Sub/".
                                            pairFolderInfo.localPath = SyncUtils.formatDir(SyncUtils.formatDir(sdcardPath) + oldSDCardPath);
                                            oldLocalVsNewLocal.put(localPath, pairFolderInfo.localPath);
                                        }
                                        // Only error-paused entries are resumed and rechecked.
                                        // isFromFolderSyncPage is false, so a resume failure here
                                        // pauses the entry again without showing a dialog.
                                        if (pairFolderInfo.isErrorPaused()) {
                                            resumePairFolder(globalPairFolderInfo.serverUniqueId, false, null, true, pairFolderInfo.remotePath);
                                            pairFolderInfoList.add(pairFolderInfo);
                                            // Runs the sync check against the possibly rewritten
                                            // local path, so the check uses the new mount point.
                                            SyncFileManager.getInstance(mContext).doFolderSyncCheck(isRemount, globalPairFolderInfo.serverUniqueId, pairFolderInfo.localPath, pairFolderInfo.remotePath);
                                        }
                                    }
                                    // Reset after every entry, so each entry decides forceResync
                                    // from its own local path.
                                    forceResync = false;
                                }
                                Set<String> setOldLocalVsNewLocalPathKeySet = oldLocalVsNewLocal.keySet();
                                // Moves each entry to its new local-path key. An entry whose new
                                // path equals its old path is left alone, so it is not removed
                                // straight after being put back under the same key.
                                for (String oldLocal : setOldLocalVsNewLocalPathKeySet) {
                                    if (oldLocalVsNewLocal.get(oldLocal) == null || !oldLocalVsNewLocal.get(oldLocal).equals(oldLocal)) {
                                        globalPairFolderInfo.mPairFolderAsKeyLocalPath.put(oldLocalVsNewLocal.get(oldLocal), globalPairFolderInfo.mPairFolderAsKeyLocalPath.get(oldLocal));
                                        globalPairFolderInfo.mPairFolderAsKeyLocalPath.remove(oldLocal);
                                    }
                                }
                            }
                            // Clears the "updating pair folder path" flag and commits it after
                            // each server has been processed.
                            storageInfoPref.edit().putBoolean("preferences_external_sd_updating_pair_folder_info_path", false).commit();
                            if (pairFolderInfoList.size() > 0 && mUICallback != null) {
                                mUICallback.onUpdateUI(globalPairFolderInfo.serverUniqueId, pairFolderInfoList);
                            }
                            forceResync = false;
                        }
                    }
                });
    }

    /**
     * Loads every "pairFolder<id>" file found in the sync directory. A file named "pairFolderABC"
     * loads server "ABC". A file named exactly "pairFolder" yields an empty id and is skipped.
     * "pairServerPref" files do not start with the prefix, and readJson loads them for each id it
     * handles. The storage receiver is initialised only after the pairs are in memory, so card
     * events always find the maps filled.
     */
    public void initPairFolderInfo() {
        if (mInitPairFolderInfo == false) {
            File pairFolderStorePath = mContext.getExternalFilesDir("sync");
            if (pairFolderStorePath.exists() == false) {
                pairFolderStorePath.mkdirs();
            }
            for (File file : pairFolderStorePath.listFiles()) {
                if (file.getName().startsWith(jsonPairFolderStoreFileName)) {
                    String serverUniqueId = file.getName().substring(jsonPairFolderStoreFileName.length());
                    if (SyncUtils.isStringNotEmpty(serverUniqueId)) {
                        readJson(serverUniqueId);
                    }
                }
            }
            ExternalStorageReceiver.getInstance().init(mContext);
            mInitPairFolderInfo = true;
        }
    }

    /**
     * Replaces one server's pairs with the given lists. All six lists are read by the same index,
     * so they must be parallel, although only the remote and local lists have their sizes
     * compared. New entries start with maxQsyncLog -1. updateMaxQsyncId then fills in the log ids
     * and writes JSON, but only if the server returned a value for every remote path. Otherwise it
     * returns early and the new entries exist in memory only.
     */
    public void    createPairFolderInfo(QCL_Session session,
                                        ArrayList<String> remotePathList,
                                        ArrayList<String> localPathList,
                                        ArrayList<String> nasRealPathList,
                                        ArrayList<EnumUtil.SyncMethod> syncMethodList,
                                        ArrayList<Boolean> shareFolderEnableList,
                                        ArrayList<Boolean> isTeamFolderList) {
        if (session != null && remotePathList != null && localPathList != null) {
            if (remotePathList.size() != localPathList.size()) {
                DebugLog.log("Size of remote and local is not equal");
                return;
            }
        } else {
            DebugLog.log("server is null");
            return;
        }
        GlobalPairFolderInfo globalPairFolderInfo = getGlobalPairFolderInfo(session.getServer().getUniqueID());
        synchronized (globalPairFolderInfo.mPairFolderObjLock) {
            // Cleared first, so pairs absent from the new lists are dropped from the remote-path
            // map. The local-path map is brought back in line by updatePairLocalPathMapping below.
            globalPairFolderInfo.mPairFolderAsKeyRemotePath.clear();
            for (int i = 0; i < remotePathList.size(); i++) {
                String remotePath         = remotePathList.get(i);
                String localPath          = localPathList.get(i);
                String nasRealPath        = nasRealPathList.get(i);
                EnumUtil.SyncMethod method = syncMethodList.get(i);
                boolean enabled           = shareFolderEnableList.get(i);
                boolean isTeamFolder      = isTeamFolderList.get(i);
                PairFolderInfo pairFolderInfo = new PairFolderInfo(mContext,
                        session.getServer().getUniqueID(),
                        session.getServer().getCuid(),
                        localPath,
                        remotePath,
                        nasRealPath,
                        method,
                        enabled,
                        isTeamFolder,
                        -1
                        );
                globalPairFolderInfo.mPairFolderAsKeyRemotePath.put(remotePath, pairFolderInfo);
            }
        }

        updatePairLocalPathMapping(session.getServer().getUniqueID());
        // Asks the server for max log ids of the enabled, permission-granted entries just stored,
        // and keeps them in remote-list order for updateMaxQsyncId.
        HashMap<String, Long> maxQsyncLog = getQsyncMaxLogMulti(session);
        ArrayList<Long> maxLog = new ArrayList<>();
        for (String remotePath : remotePathList) {
            Long maxLogItem = maxQsyncLog.get(remotePath);
            if (maxLogItem != null) {
                maxLog.add(maxLogItem);
            }
        }

        updateMaxQsyncId(session.getServer().getUniqueID(), session.getServer().getCuid(), remotePathList, localPathList, nasRealPathList, syncMethodList, shareFolderEnableList, isTeamFolderList, maxLog);
    }

    /**
     * Adds one pair after first fetching its max log id from the server. A result of -1 (no
     * network, or -1 from the server call) shows an error dialog, stores nothing and returns
     * false. On success the pair is added to both maps and to the real/shared bimap, the team log
     * id is kept when one was returned, the card UUID is recorded, and JSON is written before
     * returning true.
     */
    public boolean insertPairFolder(QCL_Session session, String remotePath, String localPath, String nasRealPath, EnumUtil.SyncMethod syncMethod, boolean enable, boolean isTeamFolder) {
        // One-element array used as an out-parameter. ListController.getQsyncMaxLog may put the
        // team-folder log id in slot 0, and it stays -1 otherwise.
        Long[] maxTeamFolderLog = new Long[] {-1L};
        boolean result = false;
        long maxQsyncLog = getQsyncMaxLogSingle(session, remotePath, maxTeamFolderLog);

        if (maxQsyncLog != -1) {
            String serverUniqueId     = session.getServer().getUniqueID();
            PairFolderInfo pairFolderInfo = new PairFolderInfo(mContext,
                                                               serverUniqueId,
                                                               session.getServer().getCuid(),
                                                               localPath,
                                                               remotePath,
                                                               nasRealPath,
                                                               syncMethod,
                                                               enable,
                                                               isTeamFolder,
                                                               maxQsyncLog);
            GlobalPairFolderInfo globalPairFolderInfo = getGlobalPairFolderInfo(serverUniqueId);
            synchronized (globalPairFolderInfo.mPairFolderObjLock) {
                // The share root of the remote path in directory form. It becomes the value in the
                // real/shared bimap.
                String sharedRootFolder = SyncUtils.formatDir(SyncUtils.getRootFolder(remotePath));
                globalPairFolderInfo.mPairFolderAsKeyRemotePath.put(remotePath, pairFolderInfo);
                globalPairFolderInfo.mPairFolderAsKeyLocalPath.put(localPath, pairFolderInfo);
                globalPairFolderInfo.setNasRealVsSharedFolder(pairFolderInfo.nasRealPath, sharedRootFolder);
                if (maxTeamFolderLog[0] > -1) {
                    globalPairFolderInfo.mPairServerPreference.setMaxTeamFolderLog(maxTeamFolderLog[0]);
                }
                // The card UUID is recorded before writeJson, so it is saved to disk. Later it
                // lets isCanResume and the mount handler notice that a different card was
                // inserted.
                pairFolderInfo.setSdcardUUID(mContext);
                writeJson(serverUniqueId);
            }
            // The regex matches a removable volume root such as "/storage/1A2B-3C4D/" and not
            // "/storage/emulated/0/", because "emulated" contains no hyphen. The matched root is
            // saved for onSDCardMounted to compare against.
            String externalSDCardPath = SyncUtils.getMatchedString("\\/storage\\/[\\w]+-[\\w]+\\/", localPath);
            if (SyncUtils.isStringNotEmpty(externalSDCardPath)) {
                mContext.getSharedPreferences("storage_info", Context.MODE_PRIVATE).edit().putString("external_sd_path_while_eject", externalSDCardPath).commit();
            }
            result = true;
        }else{
            QBU_DialogManagerV2.showMessageDialog(mContext,mContext.getString(R.string.error),mContext.getString(R.string.add_pair_folder_fail),android.R.string.ok,null);
        }
        return result;
    }

    /**
     * Removes one pair and returns true only if it was paired. It stops any running add job for
     * the path, clears the paused mark, removes the entry from both maps and the bimap, and writes
     * JSON. It then stops log processing, drops queued sync downloads and uploads, and clears the
     * stored file info. Removing the "/home/.Qsync/" root also removes every accepted team-folder
     * pair.
     */
    public boolean delPairFolder(String remotePath, QCL_Server server, boolean stopSyncByItem, boolean deleteLocalFiles) {
        String serverUniqueId = server.getUniqueID();
        boolean result = false;

        if(mFolderSyncPairThreadPool != null && ! mFolderSyncPairThreadPool.isShutdown()){

            // Add jobs are submitted under their remote path by PairFolderAdd, so a pending or
            // running add for this pair is cancelled before its entry disappears.
            if( mFolderSyncPairThreadPool.hasThreadByName(remotePath) ){
                boolean isRemoved = mFolderSyncPairThreadPool.shutdownNowByName(remotePath);
                DebugLog.log("180930 - Thread Pool remove job:" + remotePath + ", isRemoved:" + isRemoved );
            }
        }

        ArrayList<String> removeLocalFolderItemList = new ArrayList<>();
        ArrayList<FileItem> removedLocalFileItemList = new ArrayList<>();
        if (deleteLocalFiles) {
            String strFolderSyncLocalDir = getFolderSyncLocalDir(serverUniqueId, remotePath);
            removeLocalFolderItemList.add(strFolderSyncLocalDir);

            SyncFileManager.getLocalFolderItemRecursive(removeLocalFolderItemList, new QCL_File(mContext, strFolderSyncLocalDir));
            for (String localfileItem : removeLocalFolderItemList) {
                String remoteFilePath = getFolderSyncRemoteDir(serverUniqueId, localfileItem);
                boolean isFolder = SyncUtils.isDirectoryByPath(localfileItem);
                FileItem fileItem = SyncUtils.genBasicFileItem(mContext, null, isFolder, remoteFilePath, localfileItem, "");
                fileItem.setServerUniqueId(serverUniqueId);

                removedLocalFileItemList.add(fileItem);
            }
            removeLocalFolderItemList.clear();
        }

        removePairFolderPaused(serverUniqueId, remotePath);

        GlobalPairFolderInfo globalPairFolderInfo = getGlobalPairFolderInfo(serverUniqueId);
        PairFolderInfo pairFolderInfo = null;
        synchronized (globalPairFolderInfo.mPairFolderObjLock) {
            // Map.remove returns the removed entry, which is still needed for its local path after
            // the remote key is gone.
            pairFolderInfo = globalPairFolderInfo.mPairFolderAsKeyRemotePath.remove(remotePath);
        }

        if (pairFolderInfo != null) {
            result = true;
            synchronized (globalPairFolderInfo.mPairFolderObjLock) {
                globalPairFolderInfo.removeNasRealVsSharedFolder(remotePath);
            }
            synchronized (globalPairFolderInfo.mPairFolderObjLock) {
                // The local key is taken from the removed entry itself, so this works even when
                // the caller only knows the remote path.
                globalPairFolderInfo.mPairFolderAsKeyLocalPath.remove(pairFolderInfo.localPath);
                // update metadata file.
                writeJson(serverUniqueId);
            }

            // Arrays.asList gives the fixed-size single-item list that the stop and removal calls
            // expect.
            List<String> stopSyncList = Arrays.asList(remotePath);

            FolderSyncManager.getInstance(mContext).stopProcessQsyncLog(serverUniqueId, stopSyncList, true);
            TransferManager.getInstance().removeFolderSyncItem(TransferStatusDefineValue.TypeCode.TYPE_SYNC_DOWNLOAD, serverUniqueId, remotePath);
            TransferManager.getInstance().removeFolderSyncItem(TransferStatusDefineValue.TypeCode.TYPE_SYNC_UPLOAD, serverUniqueId, remotePath);
            SyncProcessHelper.getInstance(mContext).removeAllFileInfoByRemote(true, remotePath, server, stopSyncByItem);
            if (deleteLocalFiles) {
                // Only when local files are being deleted is the pair's local root passed to
                // notTriggerEventDelete.
                SyncFileManager.getInstance(mContext).notTriggerEventDelete(pairFolderInfo.localPath, true);
            }
        }

        // [SPEC] When delPairFolderInfo == true and remotePath is /home/.Qsync/ then
        // we also remove team folders sync.
        if (result == true) {
            if(remotePath.equals("/home/.Qsync/") ){
                Set<String> acceptTeamFolderQtfSetPref = TeamFolderManager.getInstance().getAcceptTeamFolderQtfSetPref(mContext, serverUniqueId);
                // Each accepted team-folder path is deleted recursively with stopSyncByItem true,
                // and then its accept preference is removed. The recursion ends because a
                // team-folder path is never "/home/.Qsync/".
                for (String teamFolderPath : acceptTeamFolderQtfSetPref) {
                    delPairFolder(teamFolderPath, server,true, deleteLocalFiles);
                    TeamFolderManager.getInstance().removeAcceptTeamFolderPref(mContext, serverUniqueId, true, teamFolderPath);
                }
            }
        }
        return result;
    }

    /**
     * Stops syncing one remote path without removing the pair. Queued transfers, the three
     * database tables' rows for that folder, and its file observers are cleared, but the pair maps
     * and JSON files are left as they are.
     */
    void    disablePairFolder(String remotePath, QCL_Server server, boolean stopSyncByItem) {
        String serverUniqueId = server.getUniqueID();

        List<String> stopSyncList = Arrays.asList(remotePath);
        FolderSyncManager.getInstance(mContext).stopProcessQsyncLog(serverUniqueId, stopSyncList, true);
        TransferManager.getInstance().removeFolderSyncItem(TransferStatusDefineValue.TypeCode.TYPE_SYNC_DOWNLOAD, serverUniqueId, remotePath);
        TransferManager.getInstance().removeFolderSyncItem(TransferStatusDefineValue.TypeCode.TYPE_SYNC_UPLOAD, serverUniqueId, remotePath);

        // FilenameUtils splits the path into parent and name. "/Share/a/b" gives "/Share/a/" and
        // "b". A path ending in a separator, such as "/Share/a/b/", gives "/Share/a/b/" and "", so
        // the delete calls receive the folder itself with an empty name.
        String remotePath2 = FilenameUtils.getFullPath(remotePath);
        String folderName = FilenameUtils.getName(remotePath);
        OfflineFileInfoDatabaseManager.getInstance().deleteByRemotePath(true, server.getNASUid(), server.getNasUserId(), remotePath2, folderName);
        SyncedViewDatabaseManager.getInstance().deleteByRemotePath(true, server.getNASUid(), server.getNasUserId(), remotePath2, folderName);
        QsyncTransferDatabaseManager.getInstance().deleteByRemotePath(true, server.getNASUid(), server.getNasUserId(), remotePath2, folderName);

        SyncFileManager.getInstance(mContext).removeFileObserverByRemoteList(serverUniqueId, stopSyncList);
    }

    public void    updatePairFolderInfoSyncingStatus(String serverUniqueId, String remotePath, boolean isSyncing) {
        GlobalPairFolderInfo globalPairFolderInfo = getGlobalPairFolderInfo(serverUniqueId);
        if (globalPairFolderInfo.mPairFolderAsKeyRemotePath != null) {
            synchronized (globalPairFolderInfo.mPairFolderObjLock) {
                String key = remotePath;

                if( key.startsWith("qtf://") ){
                    key = "/home/.Qsync/";
                }

                PairFolderInfo pairFolderInfo = globalPairFolderInfo.mPairFolderAsKeyRemotePath.get(key);
                if (pairFolderInfo != null) {
                    pairFolderInfo.isSyncing = isSyncing;
                    writeJson(serverUniqueId);
                }
            }
        }
    }

    /**
     * Replaces the entry stored under remotePath and writes JSON. The local-path map is not
     * touched, so if a different object is passed in, local lookups keep returning the old object
     * until updatePairLocalPathMapping or readJson runs.
     */
    public void    updatePairFolderInfo(String serverUniqueId, String remotePath, PairFolderInfo pairFolderInfo) {
        GlobalPairFolderInfo globalPairFolderInfo = getGlobalPairFolderInfo(serverUniqueId);
        if (globalPairFolderInfo.mPairFolderAsKeyRemotePath != null) {
            synchronized (globalPairFolderInfo.mPairFolderObjLock) {
                globalPairFolderInfo.mPairFolderAsKeyRemotePath.put(remotePath, pairFolderInfo);
                writeJson(serverUniqueId);
            }
        }
    }

    /**
     * The path must already be paired. For a missing key, get returns null and the assignment
     * throws before anything is written.
     */
    protected boolean updateMaxQsyncIdByRemotePath(String serverUniqueId, String remotePath, long maxQsynclog) {
        boolean result = false;

        GlobalPairFolderInfo globalPairFolderInfo = getGlobalPairFolderInfo(serverUniqueId);
        if (globalPairFolderInfo.mPairFolderAsKeyRemotePath != null) {
            synchronized (globalPairFolderInfo.mPairFolderObjLock) {
                globalPairFolderInfo.mPairFolderAsKeyRemotePath.get(remotePath).maxQsyncLog = maxQsynclog;
                writeJson(serverUniqueId);
                result = true;
            }
        }

        return result;
    }

    /**
     * Stores the server-wide team-folder log id and writes it with the rest of this server's JSON.
     */
    protected void updateMaxTeamFolderId(String serverUniqueId, long maxTeamFolderId) {
        GlobalPairFolderInfo globalPairFolderInfo = getGlobalPairFolderInfo(serverUniqueId);

        synchronized (globalPairFolderInfo.mPairFolderObjLock) {
            globalPairFolderInfo.mPairServerPreference.setMaxTeamFolderLog(maxTeamFolderId);
            writeJson(serverUniqueId);
        }
    }

    /**
     * Every list is read at the same index, so all must be parallel. It returns without doing
     * anything unless the remote and log lists have the same size. Existing remote keys get only
     * their new log id. Missing keys get a full new entry built from the other lists. The
     * local-path map is then rebuilt and JSON written.
     */
    private void updateMaxQsyncId(String serverUniqueId, String cuid, ArrayList<String> remotePathList, ArrayList<String> localPathList, ArrayList<String> nasRealPathList, ArrayList<EnumUtil.SyncMethod> syncMethodList, ArrayList<Boolean> shareFolderEnableList, ArrayList<Boolean> isTeamFolderList, ArrayList<Long> maxQsyncLogList) {
        if (remotePathList == null || maxQsyncLogList == null || remotePathList.size() != maxQsyncLogList.size()) {
            return;
        }
        GlobalPairFolderInfo globalPairFolderInfo = getGlobalPairFolderInfo(serverUniqueId);

        synchronized (globalPairFolderInfo.mPairFolderObjLock) {
            // Index kept alongside the for-each loop so the parallel lists are read at the
            // position of the current remote path.
            int i = 0;
            PairFolderInfo pairFolderInfo;
            for (String remotePath : remotePathList) {
                if (globalPairFolderInfo.mPairFolderAsKeyRemotePath.containsKey(remotePath)) {
                    globalPairFolderInfo.mPairFolderAsKeyRemotePath.get(remotePath).maxQsyncLog = maxQsyncLogList.get(i);
                } else {
                    String remotePathItem = remotePathList.get(i);
                    String localPathItem = localPathList.get(i);
                    String nasRealPathItem = nasRealPathList.get(i);
                    EnumUtil.SyncMethod syncMethodItem = syncMethodList.get(i);
                    boolean shareFolderEnable = shareFolderEnableList.get(i);
                    boolean isTeamFolder = isTeamFolderList.get(i);

                    pairFolderInfo = new PairFolderInfo(mContext, serverUniqueId, cuid, localPathItem, remotePathItem, nasRealPathItem, syncMethodItem, shareFolderEnable, isTeamFolder, maxQsyncLogList.get(i));
                    globalPairFolderInfo.mPairFolderAsKeyRemotePath.put(remotePath, pairFolderInfo);
                }
                i++;
            }
            updatePairLocalPathMapping(serverUniqueId);
            writeJson(serverUniqueId);
        }
    }

    /**
     * Rescans every enabled pair of one server in a new thread. A null or empty id, or a server
     * with no enabled pairs, returns without starting a thread. The session is acquired inside the
     * thread, and each enabled path's max log id is passed to ReScanFolderSync in the same order
     * as the path list.
     */
    public void    startFolderSyncFullScan(final String serverUniqueId, final SyncFileManager.OnSetFolderSync onFinishScanCallback) {

        if (serverUniqueId == null || serverUniqueId.isEmpty()) {
            return;
        }

        ArrayList<PairFolderInfo> pairFolderInfoList = getPairFolderInfoList(serverUniqueId);
        final ArrayList<String>   enableRemotePathList = new ArrayList<>();

        if (pairFolderInfoList.size() > 0) {
            for (PairFolderInfo pairFolderInfo : pairFolderInfoList) {
                if (pairFolderInfo.enabled) {
                    enableRemotePathList.add(pairFolderInfo.remotePath);
                }
            }
        }

        if (enableRemotePathList.size() > 0) {

            new Thread(new Runnable() {
                @Override
                public void run() {

                    QCL_Server server        = new QBW_ServerController(mContext).getServer(serverUniqueId);
                    QCL_Session session      = SessionManager.getSingletonObject().acquireSession(server, new QBW_CommandResultController());
                    ArrayList<Long> maxLog   = new ArrayList<Long>();

                    if (session != null && session.isValid()) {
                        HashMap<String, Long> maxQsyncLog = getQsyncMaxLogMulti(session);
                        for (String remotePath : enableRemotePathList) {
                            maxLog.add(maxQsyncLog.get(remotePath).longValue());
                        }

                        SyncFileManager.getInstance(mContext).ReScanFolderSync(false,
                                onFinishScanCallback, maxLog, enableRemotePathList, enableRemotePathList);
                    } else {
                        DebugLog.log("startFolderSyncFullScanSingle session is null or not valid");
                    }
                }
            }).start();
        }
    }

    /**
     * Rescans one pair, plus every team-folder pair when the pair is the "/home/.Qsync/" root, in
     * a new thread. When isPair is true no log ids are fetched and null is passed as the max-log
     * list. Otherwise a failed fetch reports onStopFinish(id, false, false) and stops.
     */
    public void    startFolderSyncFullScanSingle(final boolean isPair, final PairFolderInfo pairFolderInfo, final SyncFileManager.OnSetFolderSync onSetFolderSync) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String serverUniqueId     = pairFolderInfo.serverUniqueId;
                QCL_Server server         = new QBW_ServerController(mContext).getServer(serverUniqueId);
                QCL_Session session       = SessionManager.getSingletonObject().acquireSession(server, new QBW_CommandResultController());
                ArrayList<String> remotePathList = new ArrayList<>();
                remotePathList.add(pairFolderInfo.remotePath);
                if (pairFolderInfo.remotePath.equals("/home/.Qsync/")) {
                    ArrayList<String> stringArrayList = getPairFolderTeamFolderList(serverUniqueId);
                    remotePathList.addAll(stringArrayList);
                }

                ArrayList<Long> maxLog = null;
                if (isPair == false) {
                    maxLog = new ArrayList<>();
                    HashMap<String, Long> maxQsyncLog = getQsyncMaxLogMulti(session, remotePathList);
                    // getQsyncMaxLogMulti returns null only when the session is null. A failed
                    // server call returns an empty map instead.
                    if (maxQsyncLog == null) {
                        DebugLog.log("startFolderSyncFullScanSingle session is null");
                        if (onSetFolderSync != null) {
                            onSetFolderSync.onStopFinish(serverUniqueId, false, false);
                        }
                        return;
                    }
                    for (String remotePath : remotePathList) {
                        maxLog.add(maxQsyncLog.get(remotePath));
                    }
                }
                SyncFileManager.getInstance(mContext).ReScanFolderSync(false, onSetFolderSync, maxLog, remotePathList, remotePathList);
            }
        }).start();
    }

    /**
     * Passes a null session, so getQsyncLogByCgiMulti looks up the folder-sync server saved in
     * preferences and acquires its own session.
     */
    public void    startFolderSync(FolderSyncManager.IFolderSyncListener iFolderSyncListener) {
        getQsyncLogByCgiMulti(null, iFolderSyncListener);
    }

    HashMap<String, Long>   getQsyncMaxLogMulti(QCL_Session session) {
        return getQsyncMaxLogMulti(session, null);
    }

    /**
     * Returns remote path to max log id. With pathList null, the paths are this server's enabled,
     * permission-granted pairs; otherwise the given paths are used. The server list carries one
     * more value than the paths, which is stored under "notify". For example, paths [A, B] and a
     * reply [10, 20, 30] give {A=10, B=20, notify=30}. A null reply gives an empty map.
     */
    HashMap<String, Long>   getQsyncMaxLogMulti(QCL_Session session, List<String> pathList) {
        if (session == null) {
            return null;
        }

        HashMap<String, Long> result          = new HashMap<>();
        QBW_CommandResultController commandResult = new QBW_CommandResultController();
        ArrayList<String> remotePathList          = new ArrayList<>();

        if (pathList == null) {
            ArrayList<String> localPathList       = new ArrayList<>();
            ArrayList<EnumUtil.SyncMethod> syncMethodList = new ArrayList<>();
            ArrayList<Boolean> enableList             = new ArrayList<>();

            GlobalPairFolderInfo globalPairFolderInfo = getGlobalPairFolderInfo(session.getServer().getUniqueID());
            synchronized (globalPairFolderInfo.mPairFolderObjLock) {
                for (PairFolderInfo pairFolderInfo : globalPairFolderInfo.mPairFolderAsKeyRemotePath.values()) {
                    // Disabled pairs and pairs denied permission are left out of the query, so
                    // callers must expect their keys to be missing from the result.
                    if (pairFolderInfo.enabled == true && pairFolderInfo.isPermissionDeny() == false) {
                        remotePathList.add(pairFolderInfo.remotePath);
                        localPathList.add(pairFolderInfo.localPath);
                        syncMethodList.add(pairFolderInfo.syncMethod);
                        enableList.add(pairFolderInfo.enabled);
                    } else {
                        DebugLog.log("Not getting maxlog, path:" + pairFolderInfo.remotePath + ", enable:" + pairFolderInfo.enabled + ", access:" + pairFolderInfo.isPermissionDeny());
                    }
                }
            }
        } else {
            remotePathList.addAll(pathList);
        }

        ArrayList<Long> maxLogList = ListController.getQsyncMaxLogMulti(session, remotePathList, commandResult);

        DebugLog.log("[SYNC] - Qsync max log Id : " + maxLogList);
        if (maxLogList == null) {
            return result;
        }
        int index = 0;
        for (String remotePathItem : remotePathList) {
            result.put(remotePathItem, maxLogList.get(index));
            index++;
        }
        if (index > 0) {
            result.put("notify", maxLogList.get(index));
        }
        return result;
    }

    /**
     * Returns -1 without calling the server when the network is down. Otherwise it returns
     * whatever ListController reports, and it may fill maxTeamFolderLog[0].
     */
    private long getQsyncMaxLogSingle(QCL_Session session, String remotePath, Long[] maxTeamFolderLog) {
        if (QCL_NetworkCheck.isNetworkAvailable(mContext) == false) {
            DebugLog.log("[SYNC] - getQsyncMaxLogSingle, network is not available");
            return -1;
        }
        QBW_CommandResultController commandResult = new QBW_CommandResultController();
        long maxQsyncLog = ListController.getQsyncMaxLog(session, remotePath, maxTeamFolderLog, commandResult);

        DebugLog.log("[SYNC] - Qsync max log Id : " + maxQsyncLog);
        return maxQsyncLog;
    }

    /**
     * Refreshes the share-folder list, then reads it from the cached JSON file and rechecks each
     * non-team pair. A share root with no privilege, or privilege 0, marks the pair
     * permission-denied. A share root missing from the list error-pauses the pair. A share root
     * now backed by a different real folder marks the pair's real path lost and error-pauses it.
     * Otherwise an error-paused pair is resumed. A change in the denied flag refreshes that pair's
     * transfer status.
     */
    private void    getRemoteDirWritePermission(Context context, QCL_Session session, String serverUniqueId) {
        ListController.getShareFolderList(session, context, false, new QBW_CommandResultController());

        ObjectMapper mapper = new ObjectMapper();

        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        mapper.configure(MapperFeature.ACCEPT_CASE_INSENSITIVE_PROPERTIES, true);
        String jsonFilePath;
        jsonFilePath = JsonFilePath.getRemoteFolderList(context, serverUniqueId);
        File file = new File(jsonFilePath);

        if (file.exists() == true) {
            HashMap<String, Integer> privilege = new HashMap<>();
            try {
                qbox_get_syncing_folder_list qboxGetShareFolderList = mapper.readValue(file, qbox_get_syncing_folder_list.class);
                List<qbox_get_syncing_folder_list.folderItem> folderItemList = qboxGetShareFolderList.getFolder();

                for (qbox_get_syncing_folder_list.folderItem folderItem : folderItemList) {
                    String remotePath = folderItem.getName();
                    // A folder name starting with the literal "Qsync" is stored under
                    // "/home/.Qsync/", the remote-path form used for that root pair.
                    if(remotePath.startsWith("Qsync") ){
                       remotePath = "/home/.Qsync/";
                    }
                    remotePath = SyncUtils.formatDir(remotePath);
                    privilege.put(remotePath, folderItem.getPrivilege());
                }

                GlobalPairFolderInfo globalPairFolderInfo = getGlobalPairFolderInfo(serverUniqueId);
                BiMap<String, String> inverseNasRealVsSharedFolder = globalPairFolderInfo.getInversedNasRealVsSharedFolder();
                synchronized (globalPairFolderInfo.mPairFolderObjLock) {
                    for (PairFolderInfo pairFolderInfo : globalPairFolderInfo.mPairFolderAsKeyRemotePath.values()) {
                        boolean isSharedFolder = pairFolderInfo.isTeamFolder;

                        if (isSharedFolder) {
                            continue;
                        }

                        String rootRemotePath = SyncUtils.getRootFolder(pairFolderInfo.remotePath);
                        if( rootRemotePath.startsWith("qtf://")){
                            rootRemotePath = "/home/.Qsync/";
                        }

                        boolean isPermissionDeny = pairFolderInfo.isPermissionDeny();
                        // A missing or zero privilege means no write access. For example,
                        // {"/Public/"=0} marks pair "/Public/docs/" denied but does not pause it,
                        // because the share root is still listed. Only a root missing from the
                        // list (null) leads to the pause below.
                        if (privilege.get(rootRemotePath) == null || privilege.get(rootRemotePath) == 0) {
                            pairFolderInfo.setPermissionDeny(true);
                        } else {
                            pairFolderInfo.setPermissionDeny(false);
                        }

                        if (privilege.get(rootRemotePath) == null) {
                            getInstance(mContext).pausePairFolderByErrorPause(serverUniqueId, null, pairFolderInfo.remotePath);
                        } else if (inverseNasRealVsSharedFolder.containsKey(rootRemotePath)) {
                            String remoteRealPath = inverseNasRealVsSharedFolder.get(rootRemotePath);
                            // The share root is still listed, but the bimap now links it to a
                            // different real folder than the one recorded when the pair was made.
                            // The pair is therefore treated as pointing at content that is gone.
                            if (remoteRealPath == null || remoteRealPath.equals(pairFolderInfo.nasRealPath) == false) {
                                pairFolderInfo.setNasRealPathLost(true);
                                getInstance(mContext).pausePairFolderByErrorPause(serverUniqueId, null, pairFolderInfo.remotePath);
                            }
                        } else if (pairFolderInfo.isErrorPaused() == true) {
                            getInstance(mContext).resumePairFolder(serverUniqueId, false, null, true, pairFolderInfo.remotePath);
                        }

                        // The value is compared with the one read before the update, so the
                        // transfer status list is only requeried when access actually changed.
                        if (isPermissionDeny != pairFolderInfo.isPermissionDeny()) {
                            TransferStatusManager.getInstance(mContext).startQueryTransferStatusList(mContext, serverUniqueId, pairFolderInfo.remotePath, null);
                        }
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs one round of incremental sync for the folder-sync server saved in preferences. It
     * returns early when the network is down, when there are no pairs, or when a given session
     * belongs to another server. Without a session it picks the monitor server (or the plain
     * server record), initialises the session manager if needed, and acquires one. It then
     * refreshes permissions, fetches max log ids and, for each pair, processes logs, requests the
     * new ones, or queues a full scan.
     */
    private void    getQsyncLogByCgiMulti(QCL_Session session, FolderSyncManager.IFolderSyncListener iFolderSyncListener) {
        if (QCL_NetworkCheck.isNetworkAvailable(mContext) == false) {
            DebugLog.log("[SYNC] - getQsyncLogByCgiMulti, network is not available");
            return;
        }

        String serverUniqueId = mPreferences.getString("folder_sync_server_uniqueid", "");
        GlobalPairFolderInfo globalPairFolderInfo = getGlobalPairFolderInfo(serverUniqueId);
        synchronized (globalPairFolderInfo.mPairFolderObjLock) {
            if (globalPairFolderInfo.mPairFolderAsKeyRemotePath == null || globalPairFolderInfo.mPairFolderAsKeyRemotePath.size() == 0) {
                return;
            }
        }

        HashMap<String, Long> maxQsyncLogList = null;

        if (session != null) {
            // A session passed in must belong to the NAS uid saved as the folder-sync server, so a
            // login to another server never triggers folder sync.
            if (session.getServer().getNASUid().equals(mPreferences.getString("folder_sync_server_uid", "")) == false) {
                DebugLog.log("[SYNC] - Login a server but not set as FOLDER SYNC");
                return;
            }
        } else {
            QBW_ServerController serverCtl = new QBW_ServerController(mContext);
            QCL_Server server              = serverCtl.getMonitorServer(serverUniqueId, TransferTaskParam.SyncType.FOLDER_SYNC.ordinal());

            if (server == null) {
                QBW_ServerController controller = new QBW_ServerController(mContext);
                server          = controller.getServer(serverUniqueId);
            }
            // The session manager is initialised here when no UI has done it yet, so a background
            // caller can still acquire a session.
            if (QBW_SessionManager.getSingletonObject().isInited() == false) {
                QBW_SessionManager.getSingletonObject().init(
                        new QBW_SessionManagerConfiguration.Builder(mContext)
                                .setAuthenticationAPI(new AuthController(mContext))
                                .seLoginStatusListener(null)
                                .setSupportRedirect(true)
                                .build());
            }
            session = SessionManager.getSingletonObject().acquireSession(server, new QBW_CommandResultController());
        }

        if( session == null || !session.isValid() ){
            DebugLog.log("session is not valid");
            return;
        }

        getRemoteDirWritePermission(mContext, session, serverUniqueId);
        maxQsyncLogList = getQsyncMaxLogMulti(session);

        ArrayList<String> forceScanList = new ArrayList<>();
        ArrayList<Long> forceScanMaxLogList = new ArrayList<>();

        synchronized (globalPairFolderInfo.mPairFolderObjLock) {

            // The extra "notify" value from getQsyncMaxLogMulti is the server's team-folder log
            // id. It is processed only when it is non-negative and differs from the stored value.
            if ((maxQsyncLogList.get("notify")) != null) {
                long checkProcessListMaxLogId = (maxQsyncLogList.get("notify"));
                if (checkProcessListMaxLogId >= 0 && checkProcessListMaxLogId != globalPairFolderInfo.mPairServerPreference.getMaxTeamFolderLog() ) {
                    FolderSyncManager.getInstance(mContext).processTeamFolderLog(serverUniqueId, checkProcessListMaxLogId, iFolderSyncListener);
                }
            }

            // Starts true and turns false when any pair's stored id is ahead of the server's. It
            // is passed as the first argument of ReScanFolderSync in forceFullScan.
            boolean isEndWhenMoreThan2000 = true;

            for (PairFolderInfo pairFolderInfo : globalPairFolderInfo.mPairFolderAsKeyRemotePath.values()) {

                if (pairFolderInfo.enabled == false) {
                    DebugLog.log("Share folder is disabled => " + pairFolderInfo.remotePath);
                    continue;
                }

                // Disabled or denied pairs were not queried, so they have no key and are skipped
                // rather than unboxed from null.
                if (!maxQsyncLogList.containsKey(pairFolderInfo.remotePath)) {
                    continue;
                }

                long prevMaxlog = pairFolderInfo.maxQsyncLog;
                long maxLogId = maxQsyncLogList.get(pairFolderInfo.remotePath);

                // The stored log id is ahead of the NAS (e.g. after HBS restore): force a full scan.
                if (prevMaxlog > maxLogId) {
                    forceScanList.add(pairFolderInfo.remotePath);
                    forceScanMaxLogList.add(maxLogId);

                    isEndWhenMoreThan2000 = false;
                    DebugLog.log("[SYNC] - HBS restore and force full scan, path:" + pairFolderInfo.remotePath + ", maxLogId:" + maxLogId);
                    continue;
                }

                // A non-positive id counts as a failed fetch. processQsyncLog still runs so that
                // logs already queued keep being handled.
                if (maxLogId <= 0) {
                    DebugLog.log("[SYNC] - Get max QsyncLog error");
                    FolderSyncManager.getInstance(mContext).processQsyncLog(iFolderSyncListener);
                    continue;
                }
                DebugLog.log("200309 - prevLogId:" + prevMaxlog + ", maxLogId:" + maxLogId + "");
                if (prevMaxlog == maxLogId) {
                    DebugLog.log("[SYNC] - No new qsyc log was added, path:" + pairFolderInfo.remotePath);
                    FolderSyncManager.getInstance(mContext).processQsyncLog(iFolderSyncListener);
                }  else if (Math.abs(maxLogId - prevMaxlog) > 2000) {
                    DebugLog.log("[SYNC] - Do sync again due to qsync log is over 2000, path:" + pairFolderInfo.remotePath);
                    forceScanList.add(pairFolderInfo.remotePath);
                    forceScanMaxLogList.add(maxLogId);
                } else {
                    String remoteDir = pairFolderInfo.remotePath;

                    // A remote path equal to "admin" is requested as the "/home/.Qsync" directory
                    // instead.
                    if(remoteDir.equals("admin")){
                        remoteDir = SyncUtils.formatDir("/home/.Qsync");
                    }

                    String localFullPathCase = pairFolderInfo.localPath;

                    FolderSyncManager.getInstance(mContext).requestGetQsyncLog(session, iFolderSyncListener, maxLogId, remoteDir, localFullPathCase, prevMaxlog);
                }
            }

            // Called even when nothing was queued. forceFullScan does nothing for an empty list.
            forceFullScan("Over2000", isEndWhenMoreThan2000, session.getServer(), serverUniqueId, forceScanList, forceScanMaxLogList);
        }
    }

    /**
     * Full rescan for the listed paths. It stops their log processing, pauses and removes their
     * queued sync transfers, deletes every incomplete sync transfer row in the database for the
     * server, starts ReScanFolderSync, and records each path's new max log id. forceScanList and
     * forceScanMaxLogList are read by the same index.
     */
    private void forceFullScan(String messageFrom, boolean isEndWhenMoreThan, QCL_Server server, String serverUniqueId,
                               ArrayList<String> forceScanList, ArrayList<Long> forceScanMaxLogList) {

        if (forceScanList.size() > 0) {
            DebugLog.log("200722 - handle forceFullScan special case, from:" + messageFrom);
            FolderSyncManager.getInstance(mContext).stopProcessQsyncLog(serverUniqueId, forceScanList, true);
            TransferManager transferManager = TransferManager.getInstance();
            transferManager.pauseTask(TransferStatusDefineValue.TypeCode.TYPE_SYNC_DOWNLOAD,
                    113,
                    forceScanList);
            transferManager.pauseTask(TransferStatusDefineValue.TypeCode.TYPE_SYNC_UPLOAD,
                    113,
                    forceScanList);
            for (String remotePath : forceScanList) {
                transferManager.removeFolderSyncItem(TransferStatusDefineValue.TypeCode.TYPE_SYNC_DOWNLOAD, serverUniqueId, remotePath);
                transferManager.removeFolderSyncItem(TransferStatusDefineValue.TypeCode.TYPE_SYNC_UPLOAD, serverUniqueId, remotePath);
            }
            // This query is for the whole server, not filtered by path, so incomplete sync rows of
            // pairs outside forceScanList are deleted too.
            ArrayList<FileItem> dbTransferSyncList = TransferManager.getInstance().getDBTransferAllIncompleteList(server, TransferStatusDefineValue.TypeCode.TYPE_SYNC);
            if (dbTransferSyncList != null && dbTransferSyncList.size() > 0) {
                ArrayList<Integer> itemIdList = new ArrayList<>();
                for (FileItem removeItem : dbTransferSyncList) {
                    itemIdList.add(removeItem.getItemId());
                }
                TransferManager.getInstance().removeDBTransferStatusList(itemIdList);
            }

            DebugLog.log("200722 - handle over 2000 special case - ReScanFolderSync");
            SyncFileManager.getInstance(mContext).ReScanFolderSync(isEndWhenMoreThan,
                    true, new SyncFileManager.OnSetFolderSync() {
                        @Override
                        public void onStopFinish(String serverUniqueId, boolean stopSyncByItem, boolean isSwiftTriggerFullScan) {
                            DebugLog.log("200722 - handle over 2000 special case - ReScanFolderSync done");
                            TransferStatusManager.getInstance(mContext).startQueryTransferStatusList(mContext, serverUniqueId, null);
                        }
                    }, forceScanMaxLogList, forceScanList, forceScanList);

            // The new max ids are recorded straight after ReScanFolderSync is started, not inside
            // its completion callback.
            for (int i = 0; i < forceScanList.size(); i++) {
                String remotePath = forceScanList.get(i);
                FolderSyncManager.getInstance(mContext).updateCurrentMaxQsyncLogId(serverUniqueId, remotePath, forceScanMaxLogList.get(i));
                DebugLog.log("200722 - handle over 2000 special case - update " + remotePath + ", maxQsyncLog to:" + String.valueOf(forceScanMaxLogList.get(i)));
            }
        }
    }

    /**
     * Single-path form of getQsyncLogByCgiMulti. It uses the same server lookup and session setup,
     * but a single log fetch, no full-scan threshold and no check for a stored id ahead of the
     * server. The pair must exist under remotePath, because its fields are read without a null
     * check.
     */
    @Deprecated
    private void    getQsyncLogByCgiSingle(QCL_Session session, String remotePath, FolderSyncManager.IFolderSyncListener iFolderSyncListener) {

        if (QCL_NetworkCheck.isNetworkAvailable(mContext) == false) {
            DebugLog.log("[SYNC] - getQsyncLogByCgiSingle, network is not available");
            return;
        }

        long maxLogId = 0;
        Long[] maxTeamFolderLog = new Long[] {-1L};
        String serverUniqueId = mPreferences.getString("folder_sync_server_uniqueid", "");
        GlobalPairFolderInfo globalPairFolderInfo = getGlobalPairFolderInfo(serverUniqueId);

        synchronized (globalPairFolderInfo.mPairFolderObjLock) {
            if (globalPairFolderInfo.mPairFolderAsKeyRemotePath == null || globalPairFolderInfo.mPairFolderAsKeyRemotePath.size() == 0) {
                return;
            }
        }

        if (session != null) {
            if (session.getServer().getNASUid().equals(mPreferences.getString("folder_sync_server_uid", "")) == false) {
                DebugLog.log("[SYNC] - Login a server but not set as FOLDER SYNC");
                return;
            }
        } else {
            QBW_ServerController serverCtl = new QBW_ServerController(mContext);
            QCL_Server server              = serverCtl.getMonitorServer(serverUniqueId, TransferTaskParam.SyncType.FOLDER_SYNC.ordinal());

            if (server == null) {
                QBW_ServerController controller = new QBW_ServerController(mContext);
                server          = controller.getServer(serverUniqueId);
            }
            if (QBW_SessionManager.getSingletonObject().isInited() == false) {
                QBW_SessionManager.getSingletonObject().init(
                        new QBW_SessionManagerConfiguration.Builder(mContext)
                                .setAuthenticationAPI(new AuthController(mContext))
                                .seLoginStatusListener(null)
                                .setSupportRedirect(true)
                                .build());
            }
            session = SessionManager.getSingletonObject().acquireSession(server, new QBW_CommandResultController());
        }

        maxLogId = getQsyncMaxLogSingle(session, remotePath, maxTeamFolderLog);
        synchronized (globalPairFolderInfo.mPairFolderObjLock) {
            PairFolderInfo pairFolderInfo = globalPairFolderInfo.mPairFolderAsKeyRemotePath.get(remotePath);
            if (pairFolderInfo.enabled == false) {
                DebugLog.log("Share folder is disabled => " + pairFolderInfo.remotePath);
                return;
            }

            // Here the team-folder id comes from the single fetch's out-parameter rather than a
            // "notify" entry. It is processed when present and different from the stored value.
            if (maxTeamFolderLog[0] > -1 && (globalPairFolderInfo.mPairServerPreference.getMaxTeamFolderLog() != maxTeamFolderLog[0])) {
                FolderSyncManager.getInstance(mContext).processTeamFolderLog(serverUniqueId, maxTeamFolderLog[0], iFolderSyncListener);
            }

            if (maxLogId <= 0) {
                DebugLog.log("Get max QsyncLog error");
                FolderSyncManager.getInstance(mContext).processQsyncLog(iFolderSyncListener);
                return;
            }

            long prevMaxlog = pairFolderInfo.maxQsyncLog;

            if (prevMaxlog == maxLogId) {
                DebugLog.log("[SYNC] - No new qsyc log was added, path:" + pairFolderInfo.remotePath);
                FolderSyncManager.getInstance(mContext).processQsyncLog(iFolderSyncListener);
                return;
            }

            String remoteDir = pairFolderInfo.remotePath;

            if (remoteDir.equals("admin")) {
                remoteDir = SyncUtils.formatDir("/home/.Qsync");
            }

            String localFullPathCase = pairFolderInfo.localPath;

            FolderSyncManager.getInstance(mContext).requestGetQsyncLog(session, iFolderSyncListener, maxLogId, remoteDir, localFullPathCase, prevMaxlog);
        }
    }

    /**
     * Writes this server's pairs as a pretty-printed JSON array to the pairFolder file, and its
     * preference object to the pairServerPref file. Both writes happen under the shared lock. An
     * IOException is only printed, so the in-memory maps stay as they are even when the disk copy
     * is stale.
     */
    private void    writeJson(String serverUniqueId) {
        GlobalPairFolderInfo globalPairFolderInfo = getGlobalPairFolderInfo(serverUniqueId);
        synchronized (globalPairFolderInfo.mPairFolderObjLock) {
            if (globalPairFolderInfo.mPairFolderAsKeyRemotePath == null || globalPairFolderInfo.mPairFolderAsKeyRemotePath.size() < 0) {
                return;
            }

            // A new ObjectMapper is built on each call. Fields are written through Jackson's
            // default visibility rules.
            ObjectMapper mapper = new ObjectMapper();
            ObjectWriter writer = mapper.writer(new DefaultPrettyPrinter());
            String jsonStorePathItem2 = jsonPairFolderStorePath + serverUniqueId;
            try {
                Collection<PairFolderInfo> pairFolderInfoList = globalPairFolderInfo.mPairFolderAsKeyRemotePath.values();
                writer.writeValue(new File(jsonStorePathItem2), pairFolderInfoList);
            } catch (IOException e) {
                e.printStackTrace();
            }

            jsonStorePathItem2 = jsonPairServerPrefStorePath + serverUniqueId;

            try {
                writer.writeValue(new File(jsonStorePathItem2), globalPairFolderInfo.mPairServerPreference);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Loads one server's pair file and then its preference file, using a case-insensitive mapper
     * that ignores unknown properties. When the pair file exists, it clears the remote, local and
     * paused maps and refills them. Non-team entries are added to the bimap and disabled entries
     * to the paused map. The bimap itself is not cleared, so older mappings stay. A parse failure
     * is only printed and leaves the maps as they were.
     */
    private void    readJson(String serverUniqueId) {
        ObjectMapper mapper = new ObjectMapper();

        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        mapper.configure(MapperFeature.ACCEPT_CASE_INSENSITIVE_PROPERTIES, true);

        GlobalPairFolderInfo globalPairFolderInfo = getGlobalPairFolderInfo(serverUniqueId);

        String jsonPath     = jsonPairFolderStorePath + serverUniqueId;
        File   jsonPathFile = new File(jsonPath);
        PairFolderInfo[] pairFolderArray;


        // read mPairFolderAsKeyRemotePath.
        //
        if (jsonPathFile.exists() == true) {
            try {
                // The file is read-only while Jackson reads it. It is made writable again both
                // right after the read and in finally, so a parse error does not leave it
                // read-only.
                jsonPathFile.setReadOnly();
                pairFolderArray = mapper.readValue(jsonPathFile, PairFolderInfo[].class);
                jsonPathFile.setWritable(true);
                synchronized (globalPairFolderInfo.mPairFolderObjLock) {
                    globalPairFolderInfo.mPairFolderAsKeyRemotePath.clear();
                    globalPairFolderInfo.mPairFolderAsKeyLocalPath.clear();
                    globalPairFolderInfo.mPairFolderPaused.clear();
                    for (PairFolderInfo pairFolderInfo : pairFolderArray) {
                        String sharedRootFolder = SyncUtils.formatDir(SyncUtils.getRootFolder(pairFolderInfo.remotePath));
                        globalPairFolderInfo.mPairFolderAsKeyRemotePath.put(pairFolderInfo.remotePath, pairFolderInfo);
                        globalPairFolderInfo.mPairFolderAsKeyLocalPath.put(pairFolderInfo.localPath, pairFolderInfo);
                        if (pairFolderInfo.isTeamFolder == false) {
                            globalPairFolderInfo.setNasRealVsSharedFolder(pairFolderInfo.nasRealPath, sharedRootFolder);
                        }
                        if (pairFolderInfo.enabled == false) {
                            globalPairFolderInfo.mPairFolderPaused.put(pairFolderInfo.remotePath, pairFolderInfo);
                        }
                    }
                }
                // Rebuilds the local-path map from the remote-path values just loaded, so both
                // indexes hold the same objects.
                updatePairLocalPathMapping(serverUniqueId);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                jsonPathFile.setWritable(true);
            }
        }

        // read mPairServerPreference.
        //
        jsonPath = jsonPairServerPrefStorePath + serverUniqueId;
        jsonPathFile = new File(jsonPath);
        if (jsonPathFile.exists() == true) {
            jsonPathFile.setReadOnly();
            try {
                // Replaces the preference object with one built by the no-argument constructor.
                // From then on its setter does not lock on its own, but updateMaxTeamFolderId
                // already holds the shared lock when it calls it.
                globalPairFolderInfo.mPairServerPreference = mapper.readValue(jsonPathFile, PairServerPreference.class);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                jsonPathFile.setWritable(true);
            }
        }
    }

    /**
     * Deletes this server's pair file and preference file, whichever exist, using the current
     * static path prefixes.
     */
    public final boolean deleteMetadataFiles(String serverUniqueId) {
        String jsonFilePath2 = jsonPairFolderStorePath + serverUniqueId;
        File  jsonFile2 = new File(jsonFilePath2);
        if (jsonFile2.exists() == true) {
            jsonFile2.delete();
        }
        String jsonFilePath3 = jsonPairServerPrefStorePath + serverUniqueId;
        File  jsonFile3 = new File(jsonFilePath3);
        if (jsonFile3.exists() == true) {
            jsonFile3.delete();
        }
        return false;
    }

    /**
     * Rebuilds the local-path index from the remote-path values. If two pairs share a local path,
     * the one iterated last keeps the key.
     */
    private void    updatePairLocalPathMapping(String serverUniqueId) {
        GlobalPairFolderInfo globalPairFolderInfo = getGlobalPairFolderInfo(serverUniqueId);
        synchronized (globalPairFolderInfo.mPairFolderObjLock) {
            globalPairFolderInfo.mPairFolderAsKeyLocalPath.clear();
            for (PairFolderInfo pairFolderInfo : globalPairFolderInfo.mPairFolderAsKeyRemotePath.values()) {
                globalPairFolderInfo.mPairFolderAsKeyLocalPath.put(pairFolderInfo.localPath, pairFolderInfo);
            }
        }
    }

    /**
     * Decided by the first paired path, in HashMap iteration order, that is a prefix of
     * remotePath. When paired paths nest, which of them answers is not fixed. Returns false when
     * no pair covers the path.
     */
    public  boolean isRemotePathEnabled(String serverUniqueId, String remotePath) {
        GlobalPairFolderInfo globalPairFolderInfo = getGlobalPairFolderInfo(serverUniqueId);
        synchronized (globalPairFolderInfo.mPairFolderObjLock) {
            for (String remotePathAsKey : globalPairFolderInfo.mPairFolderAsKeyRemotePath.keySet()) {
                if (remotePath.startsWith(remotePathAsKey)) {
                    return globalPairFolderInfo.mPairFolderAsKeyRemotePath.get(remotePathAsKey).enabled;
                }
            }
        }
        return false;
    }

    /**
     * True when some paired remote path lies at or below strItem. For example, strItem "/A/" with
     * pair "/A/B/" returns true. PairFolderAddTask uses this to avoid blacklisting folders that
     * contain pairs.
     */
    public  boolean isFolderSyncRemoteFolderContain(String serverUniqueId, String strItem) {
        strItem = SyncUtils.formatPath(true, strItem, "");
        GlobalPairFolderInfo globalPairFolderInfo = getGlobalPairFolderInfo(serverUniqueId);
        synchronized (globalPairFolderInfo.mPairFolderObjLock) {
            for (String remotePathAsKey : globalPairFolderInfo.mPairFolderAsKeyRemotePath.keySet()) {
                if (remotePathAsKey.startsWith(strItem)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The opposite test: true when strItem is at or under some paired remote path. For example,
     * "/A/B/x/" with pair "/A/B/" returns true.
     */
    public  boolean isFolderSyncRemoteFolder(String serverUniqueId, String strItem) {
        strItem = SyncUtils.formatPath(true, strItem, "");
        GlobalPairFolderInfo globalPairFolderInfo = getGlobalPairFolderInfo(serverUniqueId);
        synchronized (globalPairFolderInfo.mPairFolderObjLock) {
            Set<String> strItemAsKeyRemotePathSet = globalPairFolderInfo.mPairFolderAsKeyRemotePath.keySet();
            for (String remotePathAsKey : strItemAsKeyRemotePathSet) {
                if (strItem.startsWith(remotePathAsKey)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Local-path version of the "at or under a pair" test. With caseInsensitive set, both sides
     * are lowercased first, so "/sdcard/Music/a" matches key "/sdcard/music/".
     */
    public  boolean isFolderSyncLocalFolder(String serverUniqueId, String strItem, boolean caseInsensitive) {
        strItem = SyncUtils.formatPath(true, strItem, "");
        GlobalPairFolderInfo globalPairFolderInfo = getGlobalPairFolderInfo(serverUniqueId);
        synchronized (globalPairFolderInfo.mPairFolderObjLock) {
            Set<String> strItemAsKeyLocalPathSet = globalPairFolderInfo.mPairFolderAsKeyLocalPath.keySet();
            for (String localPathAsKey : strItemAsKeyLocalPathSet) {
                if (caseInsensitive) {
                    if (strItem.toLowerCase().startsWith(localPathAsKey.toLowerCase())) {
                        return true;
                    }
                } else {
                    if (strItem.startsWith(localPathAsKey)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Exact match only. strItem is first run through formatPath so its form matches the stored
     * keys.
     */
    public boolean isRootOfSyncRemoteFolder(String serverUniqueId, String strRootSyncFolder) {
        strRootSyncFolder = SyncUtils.formatPath(true, strRootSyncFolder, "");
        GlobalPairFolderInfo globalPairFolderInfo = getGlobalPairFolderInfo(serverUniqueId);

        synchronized (globalPairFolderInfo.mPairFolderObjLock) {
            for (String remotePathAsKey : globalPairFolderInfo.mPairFolderAsKeyRemotePath.keySet()) {
                if (strRootSyncFolder.equals(remotePathAsKey)) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean isRootOfSyncLocalFolder(String serverUniqueId, String strRootSyncFolder) {
        strRootSyncFolder = SyncUtils.formatPath(true, strRootSyncFolder, "");
        GlobalPairFolderInfo globalPairFolderInfo = getGlobalPairFolderInfo(serverUniqueId);

        synchronized (globalPairFolderInfo.mPairFolderObjLock) {
            for (String localPathAsKey : globalPairFolderInfo.mPairFolderAsKeyLocalPath.keySet()) {
                if (strRootSyncFolder.equals(localPathAsKey)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True when any enabled pair recorded a card UUID, which is set when the pair lies on a
     * removable card.
     */
    public boolean isHavingEnabledExternalSDPath(String serverUniqueId) {
        GlobalPairFolderInfo globalPairFolderInfo = getGlobalPairFolderInfo(serverUniqueId);
        synchronized (globalPairFolderInfo.mPairFolderObjLock) {
            for (PairFolderInfo pairFolderInfo : globalPairFolderInfo.mPairFolderAsKeyLocalPath.values()) {
                if (pairFolderInfo.enabled == true && pairFolderInfo.sdcardUUID != null) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns the local path of the first pair with a card UUID, enabled or not, or "" when none
     * has one.
     */
    public String getExternalSDPairLocalPath(String serverUniqueId) {
        GlobalPairFolderInfo globalPairFolderInfo = getGlobalPairFolderInfo(serverUniqueId);
        synchronized (globalPairFolderInfo.mPairFolderObjLock) {
            for (PairFolderInfo pairFolderInfo : globalPairFolderInfo.mPairFolderAsKeyLocalPath.values()) {
                if (pairFolderInfo.sdcardUUID != null) {
                    return pairFolderInfo.localPath;
                }
            }
        }
        return "";
    }

    /**
     * Maps a local path to its remote path using the longest matching local key. With pairs
     * "/sdcard/A/" and "/sdcard/A/B/", the item "/sdcard/A/B/x.txt" matches both. The 12-character
     * "/sdcard/A/B/" wins, so the result is that pair's remote path followed by "x.txt". Returns
     * "" when no pair covers the item.
     */
    public  String  getFolderSyncRemoteDir(String serverUniqueId, String strItem) {
        String strMatch  = "";
        GlobalPairFolderInfo globalPairFolderInfo = getGlobalPairFolderInfo(serverUniqueId);
        synchronized (globalPairFolderInfo.mPairFolderObjLock) {
            int matchLen = 0;
            Set<String> strItemAsKeyLocalPathSet = globalPairFolderInfo.mPairFolderAsKeyLocalPath.keySet();
            for (String localPathAsKey : strItemAsKeyLocalPathSet) {
                if (strItem.startsWith(localPathAsKey)) {
                    if (localPathAsKey.length() > matchLen) {
                        matchLen = localPathAsKey.length();
                        strMatch = localPathAsKey;
                    }
                }
            }

            if (!strMatch.isEmpty()) {
                if (globalPairFolderInfo.mPairFolderAsKeyLocalPath.get(strMatch) != null) {
                    strMatch = globalPairFolderInfo.mPairFolderAsKeyLocalPath.get(strMatch).remotePath;
                    return strMatch + strItem.substring(matchLen);
                }
            }
        }
        return "";
    }

    /**
     * Remote-to-local version of the longest-prefix mapping. The part of remoteDir past the
     * matched key is appended to that pair's local path.
     */
    public  String  getFolderSyncLocalDir(String serverUniqueId, String remoteDir) {
        String match = "";
        GlobalPairFolderInfo globalPairFolderInfo = getGlobalPairFolderInfo(serverUniqueId);
        synchronized (globalPairFolderInfo.mPairFolderObjLock) {
            int matchLen = 0;
            for (String remotePathAsKey : globalPairFolderInfo.mPairFolderAsKeyRemotePath.keySet()) {
                if (remoteDir.startsWith(remotePathAsKey)) {
                    if (remotePathAsKey.length() > matchLen) {
                        matchLen = remotePathAsKey.length();
                        match = remotePathAsKey;
                    }
                }
            }
            if (!match.isEmpty()) {
                if (globalPairFolderInfo.mPairFolderAsKeyRemotePath.get(match) != null) {
                    match     = globalPairFolderInfo.mPairFolderAsKeyRemotePath.get(match).localPath;
                    return match + remoteDir.substring(matchLen);
                }
            }
        }
        return "";
    }

    /**
     * Returns only the local root of the first pair, in iteration order, whose remote path is a
     * prefix of remoteDir. Unlike getFolderSyncLocalDir, it does not use the longest match and
     * does not append the rest of the path.
     */
    public String getMappedLocalDirByRemoteDir(String serverUniqueId, String remoteDir) {
        GlobalPairFolderInfo globalPairFolderInfo = getGlobalPairFolderInfo(serverUniqueId);
        synchronized (globalPairFolderInfo.mPairFolderObjLock) {
            for (String remotePathAsKey : globalPairFolderInfo.mPairFolderAsKeyRemotePath.keySet()) {
                if (remoteDir.startsWith(remotePathAsKey)) {
                    return globalPairFolderInfo.mPairFolderAsKeyRemotePath.get(remotePathAsKey).localPath;
                }
            }
        }

        return "";
    }

    /**
     * Returns a copy of the remote keys, so the caller can iterate it without holding the lock.
     */
    public  ArrayList<String>
                    getPairFolderRemoteList(String serverUniqueId) {
        GlobalPairFolderInfo globalPairFolderInfo = getGlobalPairFolderInfo(serverUniqueId);
        ArrayList<String> remotePathList   = new ArrayList<>();
        synchronized (globalPairFolderInfo.mPairFolderObjLock) {
            remotePathList.addAll(globalPairFolderInfo.mPairFolderAsKeyRemotePath.keySet());
        }
        return remotePathList;
    }

    public  ArrayList<String>
                    getPairFolderLocalList(String serverUniqueId) {
        GlobalPairFolderInfo globalPairFolderInfo = getGlobalPairFolderInfo(serverUniqueId);
        ArrayList<String> localPathList   = new ArrayList<>();
        synchronized (globalPairFolderInfo.mPairFolderObjLock) {
            localPathList.addAll(globalPairFolderInfo.mPairFolderAsKeyLocalPath.keySet());
            if( localPathList.size() > 1 ){
                // NaturalOrderComparator orders names containing numbers by value, so "Folder2"
                // comes before "Folder10".
                Collections.sort(localPathList, new NaturalOrderComparator() );
            }
        }
        return localPathList;
    }

    public ArrayList<String> getPairFolderTeamFolderList(String serverUniqueId){
        GlobalPairFolderInfo globalPairFolderInfo = getGlobalPairFolderInfo(serverUniqueId);
        ArrayList<String> remotePathList   = new ArrayList<>();
        synchronized (globalPairFolderInfo.mPairFolderObjLock) {
            for(PairFolderInfo pairFolderInfo: globalPairFolderInfo.mPairFolderAsKeyRemotePath.values()){
                if( pairFolderInfo.isTeamFolder ) {
                    remotePathList.add(pairFolderInfo.remotePath);
                }
            }
        }
        return remotePathList;
    }

    /**
     * Sorts copies of the entries by the value from their getLocalPath method, so the UI list
     * follows local folder names in natural order.
     */
    public  ArrayList<PairFolderInfo>
                    getPairFolderInfoLocalList(String serverUniqueId) {
        GlobalPairFolderInfo globalPairFolderInfo = getGlobalPairFolderInfo(serverUniqueId);
        ArrayList<PairFolderInfo> pairFolderInfoList = new ArrayList<>();
        synchronized (globalPairFolderInfo.mPairFolderObjLock) {
            pairFolderInfoList.addAll(globalPairFolderInfo.mPairFolderAsKeyLocalPath.values());
            if( pairFolderInfoList.size() > 1 ){
                Collections.sort(pairFolderInfoList, new NaturalOrderComparator( PairFolderInfo.class, "getLocalPath", 0) );
            }
        }

        return pairFolderInfoList;
    }

    public ArrayList<PairFolderInfo>
                    getPairFolderInfoList(String serverUniqueId) {
        GlobalPairFolderInfo globalPairFolderInfo = getGlobalPairFolderInfo(serverUniqueId);
        ArrayList<PairFolderInfo> pairFolderInfoList = new ArrayList<>();
        synchronized (globalPairFolderInfo.mPairFolderObjLock) {
            pairFolderInfoList.addAll(globalPairFolderInfo.mPairFolderAsKeyRemotePath.values());
        }
        return pairFolderInfoList;
    }

    /**
     * Exact-key lookup. remotePath must have the stored directory form, otherwise null is
     * returned.
     */
    public  PairFolderInfo  getPairFolderInfo(String serverUniqueId, String remotePath) {
        GlobalPairFolderInfo globalPairFolderInfo = getGlobalPairFolderInfo(serverUniqueId);
        synchronized (globalPairFolderInfo.mPairFolderObjLock) {
            return globalPairFolderInfo.mPairFolderAsKeyRemotePath.get(remotePath);
        }
    }

    public  PairFolderInfo  getPairFolderInfoByLocal(String serverUniqueId, String localPath) {
        GlobalPairFolderInfo globalPairFolderInfo = getGlobalPairFolderInfo(serverUniqueId);
        synchronized (globalPairFolderInfo.mPairFolderObjLock) {
            return globalPairFolderInfo.mPairFolderAsKeyLocalPath.get(localPath);
        }
    }

    /**
     * Rewrites NAS real-folder segments into their shared-folder form. With "/vol1/Public/" ->
     * "/Public/", the path "/vol1/Public/a.txt" becomes "/Public/a.txt". The test uses contains
     * and String.replace, so the segment may sit anywhere and every occurrence is replaced. When
     * several real folders match, each replacement starts from the original path and the last one
     * iterated wins. No match returns the path unchanged.
     */
    public  String  getPairFolderInfoRemoteRootByRealPath(String serverUniqueId, String remotePath) {
        String replacedRemotePath = "";
        GlobalPairFolderInfo globalPairFolderInfo = getGlobalPairFolderInfo(serverUniqueId);
        synchronized (globalPairFolderInfo.mPairFolderObjLock) {
            for (String remotePathRealFolder : globalPairFolderInfo.mNasRealVsSharedFolder.keySet()) {
                if (remotePath.contains(remotePathRealFolder)) {
                    replacedRemotePath = remotePath.replace(remotePathRealFolder, globalPairFolderInfo.mNasRealVsSharedFolder.get(remotePathRealFolder));
                }
            }
        }

        if (replacedRemotePath.isEmpty()) {
            return remotePath;
        } else {
            return replacedRemotePath;
        }
    }

    public  String  getSharedFolderPathByRealPath(String serverUniqueId, String remotePath) {
        // Null and empty input return as they are, so callers can pass raw values straight
        // through.
        if (remotePath == null) {
            return null;
        } else if (remotePath.isEmpty()) {
            return "";
        } else if (remotePath.startsWith("qtf://")) {
            // Team folder paths are used as real paths as they are.
            return remotePath;
        }

        return getPairFolderInfoRemoteRootByRealPath(serverUniqueId, remotePath);
    }

    /**
     * Returns the first pair, in iteration order, whose remote path is a prefix of remotePath, or
     * null when no pair covers it.
     */
    public PairFolderInfo searchPairFolderInfo(String serverUniqueId, String remotePath) {
        GlobalPairFolderInfo globalPairFolderInfo = getGlobalPairFolderInfo(serverUniqueId);
        synchronized (globalPairFolderInfo.mPairFolderObjLock) {
            for (PairFolderInfo pairFolderInfo : globalPairFolderInfo.mPairFolderAsKeyRemotePath.values()) {
                if (remotePath.startsWith(pairFolderInfo.remotePath)) {
                    return pairFolderInfo;
                }
            }
        }
        return null;
    }

    /**
     * Counts every pair, team folders included.
     */
    public  int     getPairFolderCount(String serverUniqueId) {
        GlobalPairFolderInfo globalPairFolderInfo = getGlobalPairFolderInfo(serverUniqueId);
        int count = 0;
        if (globalPairFolderInfo.mPairFolderAsKeyRemotePath != null) {
            synchronized (globalPairFolderInfo.mPairFolderObjLock) {
                count = globalPairFolderInfo.mPairFolderAsKeyRemotePath.size();
            }
        }
        return count;
    }

    public int      getPairFolderSyncingCount(String serverUniqueId) {
        GlobalPairFolderInfo globalPairFolderInfo = getGlobalPairFolderInfo(serverUniqueId);
        int count = 0;
        if (globalPairFolderInfo.mPairFolderAsKeyRemotePath != null) {
            synchronized (globalPairFolderInfo.mPairFolderObjLock) {

                for(PairFolderInfo pairFolderInfo: globalPairFolderInfo.mPairFolderAsKeyRemotePath.values() ){
                    if( pairFolderInfo.isSyncing ){
                        count++;
                    }
                }
            }
        }
        return count;
    }

    /**
     * Counts only entries that are not team folders and whose own server id equals the queried id,
     * so entries that MigratePairFolderInfo copied but did not re-home are left out.
     */
    public  int     getPairFolderCountDisplay(String serverUniqueId) {
        GlobalPairFolderInfo globalPairFolderInfo = getGlobalPairFolderInfo(serverUniqueId);
        int count = 0;
        if (globalPairFolderInfo.mPairFolderAsKeyRemotePath != null) {
            synchronized (globalPairFolderInfo.mPairFolderObjLock) {
                for (PairFolderInfo pairFolderInfo : globalPairFolderInfo.mPairFolderAsKeyRemotePath.values()) {
                    if ((pairFolderInfo.serverUniqueId.equals(serverUniqueId) == true) && (pairFolderInfo.isTeamFolder == false)) {
                        count++;
                    }
                }
            }
        }
        return count;
    }

    /**
     * Returns {used, total} bytes for the share that holds remotePath, or null when offline, when
     * the session is invalid, on a quota failure, or on any exception. Per-volume quota figures
     * are cached first, then the share's own used and free sizes are found. When a used-quota
     * figure is cached for that volume and the user is not an admin, the quota figures are
     * returned. Otherwise the folder's own figures are returned.
     */
    public final long[]  getRemoteUseAndTotalSize(Context context, QCL_Session session, String remotePath, boolean useCache) {
        if (QCL_NetworkCheck.networkIsAvailable(context) == false || session == null || session.isValid() == false) {
            return null;
        }

        GlobalPairFolderInfo globalPairFolderInfo = getGlobalPairFolderInfo(session.getServer().getUniqueID());
        try {
            QBW_CommandResultController commandResult = new QBW_CommandResultController();
            qbox_get_quota_info quota_info = ListController.getQuotaInfo(session, context, commandResult);
            if (quota_info == null) {
                return null;
            }
            List<qbox_get_quota_info.QuotaItem> quotaItemList = quota_info.getQuota();
            if (quotaItemList == null) {
                return null;
            }
            for (qbox_get_quota_info.QuotaItem quotaItem : quotaItemList) {
                // avaiable_quota_size may be "--".

                if (quotaItem.getAvaiable_quota_size().equals("--")) {
                    // "--" means no quota; MAX_VALUE marks it.
                    globalPairFolderInfo.mVolumeVsQuota.put(quotaItem.getVol_id(), Long.MAX_VALUE);
                } else {
                    // humanToByte turns the server's human-readable size strings into byte counts,
                    // so the cached used and quota values can be compared with folder sizes.
                    globalPairFolderInfo.mVolumeVsUsed.put(quotaItem.getVol_id(), QCL_FileSizeConvert.humanToByte(quotaItem.getUsed_quota_size()));
                    globalPairFolderInfo.mVolumeVsQuota.put(quotaItem.getVol_id(), QCL_FileSizeConvert.humanToByte(quotaItem.getAvaiable_quota_size()));
                }

                // A "--" used size is marked Long.MAX_VALUE, which later makes the method use the
                // folder's own used size instead.
                if (quotaItem.getUsed_quota_size().equals("--")) {
                    globalPairFolderInfo.mVolumeVsUsed.put(quotaItem.getVol_id(), Long.MAX_VALUE);
                }
            }

            // <editor-fold desc="[Parse folder size info]">
            qbox_get_syncing_folder_list shareFolderList = ListController.getShareFolderList(session, context, useCache, new QBW_CommandResultController());
            List<qbox_get_syncing_folder_list.folderItem> folderSet = new ArrayList<>();
            if (shareFolderList != null) {
                folderSet = shareFolderList.getFolder();
            }
            boolean isCorrectFolder = false;
            long selectedRemoteFolderUseSize = 0;
            long selectedRemoteFolderTotalSize = 0;
            int volumeId = -1;
            // The share root of remotePath. Share-folder names are compared with it in directory
            // form.
            String teamFolderPath = SyncUtils.getRootFolder(remotePath);
            for (qbox_get_syncing_folder_list.folderItem shareDir : folderSet) {
                // The listing names this share "Qsync", while pairs use "/home/.Qsync/" as the
                // root. The entry is renamed in place so the comparison can match it.
                if (shareDir.getName().equals("Qsync")) {
                    shareDir.setName("/home/.Qsync/");
                }

                if (SyncUtils.formatDir(shareDir.getName()).equals(teamFolderPath)) {
                    volumeId = shareDir.getVolume_id();
                    // Size and unit come as separate strings and are joined before conversion.
                    // Total is taken from the free size with the capacity unit.
                    selectedRemoteFolderUseSize = QCL_FileSizeConvert.humanToByte(shareDir.getUsed_size() + shareDir.getUsed_unit());
                    selectedRemoteFolderTotalSize = QCL_FileSizeConvert.humanToByte(shareDir.getFree_size() + shareDir.getCapacity_unit());
                    isCorrectFolder = true;
                    break;
                }
            }
            // </editor-fold>

            if (isCorrectFolder == true && volumeId >= 0) {
                // Set only when a used-quota figure is cached for the volume. For example, volume
                // 1 with cached used 2 GB and quota 10 GB, for a non-admin, returns the quota
                // pair. If the quota had been "--", the folder's own total would replace it.
                boolean isProbablyQuota = false;
                long usedInfo = 0;
                long quotaInfo = 0;

                if (globalPairFolderInfo.mVolumeVsUsed.get(volumeId) != null) {
                    usedInfo = globalPairFolderInfo.mVolumeVsUsed.get(volumeId);
                    isProbablyQuota = true;
                }

                // Admins, and volumes whose used figure was "--", get the folder's own used size
                // instead of the per-user quota figure.
                if (usedInfo == Long.MAX_VALUE || session.isAdmin()) {
                    usedInfo = selectedRemoteFolderUseSize;
                }

                if (globalPairFolderInfo.mVolumeVsQuota.get(volumeId) != null) {
                    quotaInfo = globalPairFolderInfo.mVolumeVsQuota.get(volumeId);
                }

                if (quotaInfo == Long.MAX_VALUE || session.isAdmin()) {
                    quotaInfo = selectedRemoteFolderTotalSize;
                }

                return isProbablyQuota ? new long[]{usedInfo, quotaInfo} : new long[]{selectedRemoteFolderUseSize, selectedRemoteFolderTotalSize};
            } else {
                return new long[]{selectedRemoteFolderUseSize, selectedRemoteFolderTotalSize};
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    private static String   replaceBlank(String path) {
        if (path.contains("+")) {
            return path.replace("+", "%20");
        }
        return path;
    }

    /**
     * Marks a pair as paused under its remote path. It takes no lock, and pausePairFolder calls it
     * while holding the shared lock.
     */
    private void    AddPairFolderPaused(String serverUniqueId, String remotePath, PairFolderInfo pairFolderInfo) {
        GlobalPairFolderInfo globalPairFolderInfo = getGlobalPairFolderInfo(serverUniqueId);
        globalPairFolderInfo.mPairFolderPaused.put(remotePath, pairFolderInfo);
    }

    private void    removePairFolderPaused(String serverUniqueId, String remotePath) {
        GlobalPairFolderInfo globalPairFolderInfo = getGlobalPairFolderInfo(serverUniqueId);
        globalPairFolderInfo.mPairFolderPaused.remove(remotePath);
    }

    /**
     * Prefix test, so any path under a paused pair counts as paused.
     */
    public final boolean isPairFolderPausedSet(String serverUniqueId, String  remotePath) {
        GlobalPairFolderInfo globalPairFolderInfo = getGlobalPairFolderInfo(serverUniqueId);
        for (String remotePathPaused : globalPairFolderInfo.mPairFolderPaused.keySet()) {
            if (remotePath.startsWith(remotePathPaused)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sets the error-paused flag before pausing, which lets resume after a card or permission
     * change pick the pair up again. The UI is updated at once, even though enabled only turns
     * false when the asynchronous pause finishes.
     */
    public final void pausePairFolderByErrorPause(String serverUniqueId, SyncFileManager.OnSetFolderSync onSetFolderSync, String  remotePath) {
        PairFolderInfo pairFolderInfo = getPairFolderInfo(serverUniqueId, remotePath);
        if (pairFolderInfo != null) {
            pairFolderInfo.setErrorPaused(true);
            pausePairFolder(serverUniqueId, onSetFolderSync, remotePath);
            if (mUICallback != null) {
                mUICallback.onUpdateUI(serverUniqueId, pairFolderInfo);
            }
        }

    }

    /**
     * Also marks the NAS pair as lost, so isCanResume later returns one of the "NAS root folder is
     * gone" codes for it.
     */
    public final void pausePairFolderByErrorPauseAndNasPairFolderLost(String serverUniqueId, SyncFileManager.OnSetFolderSync onSetFolderSync, String  remotePath) {
        PairFolderInfo pairFolderInfo = getPairFolderInfo(serverUniqueId, remotePath);
        if (pairFolderInfo != null) {
            pairFolderInfo.setErrorPaused(true);
            pairFolderInfo.setNasPairFolderLost(true);
            pausePairFolder(serverUniqueId, onSetFolderSync, remotePath);
            if (mUICallback != null) {
                mUICallback.onUpdateUI(serverUniqueId, pairFolderInfo);
            }
        }
    }

    public final void   pauseAllPairFolder(String serverUniqueId, SyncFileManager.OnSetFolderSync onSetFolderSync) {
        ArrayList<String> pairFolderRemoteList = getPairFolderRemoteList(serverUniqueId);
        pausePairFolder(serverUniqueId, onSetFolderSync, pairFolderRemoteList.toArray(new String[0]));
    }

    /**
     * Pauses the given paths. "/home/.Qsync/" also pulls in every key starting with "qtf". Once
     * PauseFolderSync reports completion, each path that is still paired is disabled and added to
     * the paused map, and JSON is written. The caller's callback runs in finally, so it fires even
     * when that update throws.
     */
    public final void   pausePairFolder(final String serverUniqueId,
                                        final SyncFileManager.OnSetFolderSync onSetFolderSync,
                                        String... remotePathArray) {
        GlobalPairFolderInfo globalPairFolderInfo = getGlobalPairFolderInfo(serverUniqueId);
        // A mutable copy, because Arrays.asList is fixed-size and team-folder keys are appended
        // below.
        final List<String> remotePathList = new ArrayList<>(Arrays.asList(remotePathArray));

        for(String remotePath: remotePathArray ){
            if( remotePath.equals("/home/.Qsync/") ){
                for(String PairFolderKey: globalPairFolderInfo.mPairFolderAsKeyRemotePath.keySet()){
                    if( PairFolderKey.startsWith("qtf") ){
                        remotePathList.add(PairFolderKey);
                    }
                }
            }
        }
        SyncFileManager.getInstance(mContext).PauseFolderSync(new SyncFileManager.OnSetFolderSync() {
            @Override
            public void onStopFinish(String serverUniqueId, boolean stopSyncAll, boolean isPendingCount) {
                GlobalPairFolderInfo globalPairFolderInfo = getGlobalPairFolderInfo(serverUniqueId);
                try {
                    synchronized (globalPairFolderInfo.mPairFolderObjLock) {
                        for (String remotePath : remotePathList) {
                            if (globalPairFolderInfo.mPairFolderAsKeyRemotePath.get(remotePath) != null) {
                                globalPairFolderInfo.mPairFolderAsKeyRemotePath.get(remotePath).setEnabled(false);
                                AddPairFolderPaused(serverUniqueId, remotePath, globalPairFolderInfo.mPairFolderAsKeyRemotePath.get(remotePath));
                            }
                        }
                        writeJson(serverUniqueId);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                } finally {
                    if (onSetFolderSync != null) {
                        onSetFolderSync.onStopFinish(serverUniqueId, stopSyncAll, isPendingCount);
                    }
                }
            }
        }, remotePathList);
    }

    /**
     * Asks how to delete a pair. If its local folder exists, the user can keep or delete the
     * device files; otherwise only the delete option is offered. The delete-files choice needs a
     * second confirmation. Both choices end in executeDeletePairFolder.
     */
    void    actionDeletePairFolderInfo(final PairFolderInfo pairFolderInfo2Delete,
                                              final SyncFileManager.OnSetFolderSync onSetFolderSync) {

        final String[] messageList;
        int selectIndex = 0;

        if( new QCL_File(mContext,pairFolderInfo2Delete.localPath).exists() ){
            messageList = new String[]{
                    mContext.getString(R.string.delete_folder_pair_but_keep_files_on_device),
                    mContext.getString(R.string.delete_folder_pair_but_delete_all_files_on_device)
            };
        }else{
            messageList = new String[]{ mContext.getString(R.string.delete_folder_pair_but_delete_all_files_on_device) };
            //No local folder, remove pair folder only
        }

        QBU_DialogManagerV2.showSingleChoiceDialog(mContext,
                mContext.getString(R.string.delete_folder_pair),
                mContext.getString(R.string.how_do_you_want_to_delete_this_folder_pair),
                messageList, selectIndex, null, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                        // The choice is found by comparing the tapped item's text, because the
                        // delete option sits at index 1 in the two-item list and index 0 in the
                        // one-item list.
                        final  boolean isDeleteAllFolderSyncFlag = (mContext.getString(R.string.delete_folder_pair_but_delete_all_files_on_device).equals(messageList[i]));
                        if( isDeleteAllFolderSyncFlag ){

                            QBU_DialogMgr.getInstance().createDialog(mContext,
                                    QBU_DialogDef.MessageDialog)
                                    .setTitle(mContext.getString(R.string.confirm))
                                    .setMessage(mContext.getString(R.string.delete_folder_pair_double_confrim_message1) +
                                            "\n\n" +
                                            mContext.getString(R.string.delete_folder_pair_double_confrim_message2))
                                    .setPositiveBtnClickListener(new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int i) {
                                            executeDeletePairFolder(pairFolderInfo2Delete, onSetFolderSync, isDeleteAllFolderSyncFlag);
                                        }
                                    })
                                    .setShowPositiveBtn (true)
                                    .setPositiveBtnStringResId (R.string.str_yes)
                                    .setShowNegativeBtn (true)
                                    .setNegativeBtnStringResId (R.string.no)
                                    .setCancelable (false)
                                    .setCanceledOnTouchOutside (true)
                                    .setCancelListener(null)
                                    .show();

                        }else {
                            executeDeletePairFolder(pairFolderInfo2Delete, onSetFolderSync, isDeleteAllFolderSyncFlag);
                        }
                    }
                },
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                },
                true,
                true);
    }

    /**
     * Shows a blocking transparent overlay and stops syncing the pair through StopFolderSync,
     * passing isDeleteAllFolderSyncFlag on. When that finishes, the caller's callback runs, the UI
     * gets the sorted pair list, and the overlay is closed in finally.
     */
    private void executeDeletePairFolder( final PairFolderInfo pairFolderInfo2Delete,
        final SyncFileManager.OnSetFolderSync onSetFolderSync,
        final boolean isDeleteAllFolderSyncFlag) {

        QBU_DialogManagerV2.showTransparentDialogBackground(mContext, false, false, "");
        SyncFileManager.getInstance(mContext).StopFolderSync(pairFolderInfo2Delete.serverUniqueId,
                new SyncFileManager.OnSetFolderSync() {
                    @Override
                    public void onStopFinish(String serverUniqueId, boolean stopSyncByItem, boolean isSwiftTriggerFullScan) {
                        try {
                            if (onSetFolderSync != null) {
                                onSetFolderSync.onStopFinish(serverUniqueId, stopSyncByItem, isSwiftTriggerFullScan);
                            }
                            ArrayList<PairFolderInfo> pairFolderInfoList = FolderSyncPairManager.getInstance(mContext).getPairFolderInfoLocalList(serverUniqueId);
                            if (mUICallback != null) {
                                mUICallback.onUpdateUI(serverUniqueId, pairFolderInfoList);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            QBU_DialogManagerV2.closeTransparentDialogBackground();
                        }
                    }
                },
                isDeleteAllFolderSyncFlag,
                false,
                new ArrayList<>(Arrays.asList(pairFolderInfo2Delete.remotePath)),
                pairFolderInfo2Delete.remotePath);
    }

    /**
     * Pauses the pair with the error flag, unless it is both disabled and already error-paused. A
     * dialog for the reason code follows only when isFirstError is true, which resumePairFolder
     * passes for the first failing path only. Codes with no case here show nothing.
     */
    private void    doOnCannotResume(final PairFolderInfo pairFolderInfo, final String serverUniqueId, final String localPath,
                                     int result, final boolean isFirstError, final SyncFileManager.OnSetFolderSync onSetFolderSync) {

        if( pairFolderInfo != null ){
            if (pairFolderInfo.enabled || pairFolderInfo.isErrorPaused() == false ) {
                pairFolderInfo.setErrorPaused(true);
                pausePairFolder(serverUniqueId, onSetFolderSync, pairFolderInfo.remotePath);
            }
        }
        if (isFirstError == false) {
            return;
        }
        switch (result) {
            case RESUME_PAIR_FOLDER_ERR_NOT_MOUNT_SD: {
                String errMsg = mContext.getString(R.string.root_folder_lost_by_lost_sd_card);
                QBU_DialogManagerV2.showMessageDialog(mContext,
                        mContext.getString(R.string.warning),
                        mContext.getString(R.string.can_not_resume_some_sync_folder_reason_is) + "\n" + errMsg);
                break;
            }
            // The local root is gone. UploadOnly pairs are offered only deletion. Others can merge
            // or delete. choiceItemMapAction maps the shown index to an action (0 merge, 1
            // delete), so for UploadOnly a tap on index 0 runs action 1.
            case RESUME_PAIR_FOLDER_ERR_ROOT_FOLDER_IS_GONE: {
                try {
                    int selected = 0;
                    HashMap<Integer, Integer> choiceItemMapAction = new HashMap<>();
                    String[] choiceItemCaption;
                    if (pairFolderInfo.syncMethod == EnumUtil.SyncMethod.UploadOnly) {
                        choiceItemCaption = new String[]{mContext.getString(R.string.file_missing_delete_pair_folder)};
                        choiceItemMapAction.put(0, 1);
                    } else {
                        choiceItemCaption = new String[]{mContext.getString(R.string.file_missing_merge_sync),
                                mContext.getString(R.string.file_missing_delete_pair_folder)};
                        choiceItemMapAction.put(0, 0);
                        choiceItemMapAction.put(1, 1);
                    }

                    QBU_DialogManagerV2.showSingleChoiceDialog(mContext,
                            mContext.getString(R.string.warning),
                            mContext.getString(R.string.file_missing_in_local_qsync_folder),
                            choiceItemCaption, selected, null, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // The pair is looked up again by local path when the user
                                    // taps, so the dialog acts on the entry present at that
                                    // moment.
                                    PairFolderInfo pairFolderInfo2Delete = getPairFolderInfoByLocal(serverUniqueId, localPath);

                                    switch (choiceItemMapAction.get(i)) {
                                        case 0:
                                            pairFolderInfo2Delete.setEnabled(true);
                                            pairFolderInfo2Delete.setErrorPaused(false);
                                            if("/home/.Qsync/".equals(pairFolderInfo2Delete.remotePath)){
                                                TeamFolderManager.getInstance().setAcceptTeamFolderAllEnable(mContext, serverUniqueId, true, false);
                                            }
                                            // Merge re-enables the pair, clears its error flag,
                                            // enables all team folders when it is the root, and
                                            // rescans with isPair true, so no log ids are fetched.
                                            // The pair is resumed when the scan finishes.
                                            startFolderSyncFullScanSingle(true, pairFolderInfo2Delete,
                                                    new SyncFileManager.OnSetFolderSync() {
                                                        @Override
                                                        public void onStopFinish(String serverUniqueId, boolean stopSyncByItem, boolean isSwiftTriggerFullScan) {
                                                            resumePairFolder(serverUniqueId, true, null, true, pairFolderInfo2Delete.remotePath);
                                                        }
                                                    }
                                            );
                                            break;
                                        case 1: {
                                            actionDeletePairFolderInfo(pairFolderInfo2Delete, null);
                                        }
                                        break;
                                    }
                                }
                            },
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                }
                            },
                            true,
                            true);
                } catch (Exception ex) {
                    DebugLog.log(ex);
                }
                break;
            }
            // A different card is in the slot. Continue starts a merge rescan when no storage
            // permission is needed. Otherwise the UI is asked for permission through
            // onCannotResume with the no-permission code.
            case RESUME_PAIR_FOLDER_ERR_INSERT_DIFF_SDCARD: {

                if (mShowDialogDiffSDCard == false) {
                    mShowDialogDiffSDCard = true;
                    String errMsg = mContext.getString(R.string.insert_different_sdcard);
                    QBU_DialogMgr.getInstance().createDialog(mContext, QBU_DialogDef.MessageDialog)
                            .setTitle(mContext.getString(R.string.warning))
                            .setMessage(mContext.getString(R.string.can_not_resume_some_sync_folder_reason_is) + "\n" + errMsg)
                            .setCancelable(false)
                            .setCanceledOnTouchOutside(false)
                            .setPositiveBtnStringResId(R.string.continue_login)
                            .setPositiveBtnClickListener(new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    if(shouldSDGetWritePermission(localPath) == false) {
                                        startResumeFullScanMerge(serverUniqueId);
                                    }
                                    else{
                                        getSDWritePermission(serverUniqueId, localPath);
                                    }
                                    mShowDialogDiffSDCard = false;
                                }
                            })
                            .setNegativeBtnClickListener(new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    mShowDialogDiffSDCard = false;
                                }
                            })
                            .setShowPositiveBtn(true)
                            .setShowNegativeBtn(true)
                            .show();
                }
                break;
            }
            // The NAS root is gone and only deletion is offered, so which is always 0. The
            // deletion flag given to StopFolderSync is therefore false.
            case RESUME_PAIR_FOLDER_ERR_NAS_ROOT_FOLDER_IS_GONE: {
                try {
                    QBU_DialogManagerV2.showSingleChoiceDialog(mContext,
                            mContext.getString(R.string.warning),
                            mContext.getString(R.string.file_missing_in_remote_qsync_folder),
                            new String[]{mContext.getString(R.string.file_missing_delete_pair_folder)}, 0, null, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    PairFolderInfo pairFolderInfo2Delete = getPairFolderInfoByLocal(serverUniqueId, localPath);

                                    switch (which) {
                                        case 0:
                                            QBU_DialogManagerV2.showTransparentDialogBackground(mContext, false, false, "");
                                            SyncFileManager.getInstance(mContext).StopFolderSync(pairFolderInfo2Delete.serverUniqueId, new SyncFileManager.OnSetFolderSync() {
                                                        @Override
                                                        public void onStopFinish(String serverUniqueId, boolean stopSyncAll, boolean isPendingCount) {
                                                            QBU_DialogManagerV2.closeTransparentDialogBackground();
                                                            if (onSetFolderSync != null) {
                                                                onSetFolderSync.onStopFinish(serverUniqueId, stopSyncAll, isPendingCount);
                                                            }
                                                        }
                                                    },
                                                    which != 0 ? true : false,
                                                    false,
                                                    new ArrayList<>(Arrays.asList(pairFolderInfo2Delete.remotePath)),
                                                    pairFolderInfo2Delete.remotePath);
                                            break;
                                    }
                                }
                            },
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                }
                            },
                            true,
                            true);
                } catch (Exception ex) {
                    DebugLog.log(ex);
                }
                break;
            }
            // The NAS root is gone while the local folder exists. DownloadOnly pairs can only be
            // deleted. Merge clears the NAS-lost flag before resuming, so isCanResume passes the
            // next time. Delete passes resultFileDel != 0, which is true, as StopFolderSync's
            // deletion flag.
            case RESUME_PAIR_FOLDER_ERR_NAS_ROOT_FOLDER_IS_GONE_BUT_LOCAL_EXIST: {
                try {
                    HashMap<Integer, Integer> choiceItemMapAction = new HashMap<>();
                    int selected = 0;
                    String[] choiceItemCaption;
                    if (pairFolderInfo.syncMethod == EnumUtil.SyncMethod.DownloadOnly) {
                        choiceItemCaption = new String[]{mContext.getString(R.string.file_missing_delete_pair_folder)};
                        choiceItemMapAction.put(0, 1);
                    } else {
                        choiceItemCaption = new String[]{mContext.getString(R.string.file_missing_merge_sync),
                                mContext.getString(R.string.file_missing_delete_pair_folder)};
                        choiceItemMapAction.put(0, 0);
                        choiceItemMapAction.put(1, 1);
                    }

                    QBU_DialogManagerV2.showSingleChoiceDialog(mContext,
                            mContext.getString(R.string.warning),
                            mContext.getString(R.string.file_missing_in_remote_qsync_folder_but_local_exist),
                            choiceItemCaption, selected, null, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    PairFolderInfo pairFolderInfo2Delete = getPairFolderInfoByLocal(serverUniqueId, localPath);
                                    int resultFileDel = choiceItemMapAction.get(i);

                                    switch (resultFileDel) {
                                        case 0:
                                            pairFolderInfo2Delete.setEnabled(true);
                                            pairFolderInfo2Delete.setErrorPaused(false);
                                            if("/home/.Qsync/".equals(pairFolderInfo2Delete.remotePath)){
                                                TeamFolderManager.getInstance().setAcceptTeamFolderAllEnable(mContext, serverUniqueId, true, false);
                                            }
                                            startFolderSyncFullScanSingle(true, pairFolderInfo2Delete,
                                                    new SyncFileManager.OnSetFolderSync() {
                                                        @Override
                                                        public void onStopFinish(String serverUniqueId, boolean stopSyncByItem, boolean isSwiftTriggerFullScan) {
                                                            pairFolderInfo2Delete.setNasPairFolderLost(false);
                                                            resumePairFolder(serverUniqueId, true, null, true, pairFolderInfo2Delete.remotePath);
                                                        }
                                                    });
                                            break;
                                        case 1:
                                            QBU_DialogManagerV2.showTransparentDialogBackground(mContext, false, false, "");
                                            SyncFileManager.getInstance(mContext).StopFolderSync(pairFolderInfo2Delete.serverUniqueId, new SyncFileManager.OnSetFolderSync() {
                                                        @Override
                                                        public void onStopFinish(String serverUniqueId, boolean stopSyncAll, boolean isPendingCount) {
                                                            QBU_DialogManagerV2.closeTransparentDialogBackground();
                                                            if (onSetFolderSync != null) {
                                                                onSetFolderSync.onStopFinish(serverUniqueId, stopSyncAll, isPendingCount);
                                                            }
                                                        }
                                                    },
                                                    resultFileDel != 0,
                                                    false,
                                                    new ArrayList<>(Arrays.asList(pairFolderInfo2Delete.remotePath)),
                                                    pairFolderInfo2Delete.remotePath);
                                            break;
                                    }
                                }
                            },
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                }
                            },
                            true,
                            true);
                } catch (Exception ex) {
                    DebugLog.log(ex);
                }
                break;
            }
            case RESUME_PAIR_FOLDER_ERR_NAS_ROOT_FOLDER_IS_GONE_AND_NO_PERMISSION_BUT_LOCAL_EXIST: {
                // Runs on a new thread because it acquires a session and queries the NAS before
                // building the dialog.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        QCL_Server server        = new QBW_ServerController(mContext).getServer(serverUniqueId);
                        QCL_Session session      = SessionManager.getSingletonObject().acquireSession(server, new QBW_CommandResultController());
                        int[] result = new int[1];
                        SyncProcessHelper.getInstance(mContext).getNasFileInfo(true, pairFolderInfo.remotePath, "", session, result, null);
                        // 2: the real path on the NAS exists.
                        boolean isNasRealExist = result[0] == 2 ? true : false;
                        int selected = 0;
                        String[] choiceItemCaption;
                        final HashMap<Integer, Integer> choiceItemMapAction = new HashMap<>();
                        // Merge is offered only when the NAS path still exists and the pair is not
                        // DownloadOnly. Otherwise deletion is the single choice.
                        if (isNasRealExist && pairFolderInfo.syncMethod != EnumUtil.SyncMethod.DownloadOnly) {
                            choiceItemCaption = new String[]{mContext.getString(R.string.file_missing_merge_sync),
                                    mContext.getString(R.string.file_missing_delete_pair_folder)};
                            choiceItemMapAction.put(0, 0);
                            choiceItemMapAction.put(1, 1);
                        } else {
                            choiceItemCaption = new String[]{mContext.getString(R.string.file_missing_delete_pair_folder)};
                            choiceItemMapAction.put(0, 1);
                        }

                        try {
                            QBU_DialogManagerV2.showSingleChoiceDialog(mContext,
                                    mContext.getString(R.string.warning),
                                    mContext.getString(R.string.file_missing_in_remote_qsync_folder_but_local_exist),
                                    choiceItemCaption, selected, null,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            int resultFileDel = choiceItemMapAction.get(i);
                                            switch (resultFileDel) {
                                                case 0:
                                                    pairFolderInfo.setEnabled(true);
                                                    pairFolderInfo.setErrorPaused(false);
                                                    if ("/home/.Qsync/".equals(pairFolderInfo.remotePath)) {
                                                        TeamFolderManager.getInstance().setAcceptTeamFolderAllEnable(mContext, serverUniqueId, true, false);
                                                    }
                                                    startFolderSyncFullScanSingle(true, pairFolderInfo,
                                                            new SyncFileManager.OnSetFolderSync() {
                                                                @Override
                                                                public void onStopFinish(String serverUniqueId, boolean stopSyncByItem, boolean isSwiftTriggerFullScan) {
                                                                    // The denied flag is cleared, and the thread waits
                                                                    // one second before resuming.
                                                                    pairFolderInfo.setPermissionDeny(false);
                                                                    try {
                                                                        Thread.sleep(1000);
                                                                    } catch (InterruptedException e) {
                                                                        e.printStackTrace();
                                                                    }
                                                                    resumePairFolder(serverUniqueId, true, null, true, pairFolderInfo.remotePath);
                                                                }
                                                            }
                                                    );
                                                    break;
                                                case 1:
                                                    QBU_DialogManagerV2.showTransparentDialogBackground(mContext, false, false, "");
                                                    SyncFileManager.getInstance(mContext).StopFolderSync(pairFolderInfo.serverUniqueId, new SyncFileManager.OnSetFolderSync() {
                                                                @Override
                                                                public void onStopFinish(String serverUniqueId, boolean stopSyncAll, boolean isPendingCount) {
                                                                    QBU_DialogManagerV2.closeTransparentDialogBackground();
                                                                    if (onSetFolderSync != null) {
                                                                        onSetFolderSync.onStopFinish(serverUniqueId, stopSyncAll, isPendingCount);
                                                                    }
                                                                }
                                                            },
                                                            resultFileDel != 0,
                                                            false,
                                                            new ArrayList<>(Arrays.asList(pairFolderInfo.remotePath)),
                                                            pairFolderInfo.remotePath);
                                                    break;
                                            }
                                        }
                                    },
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            dialogInterface.dismiss();
                                        }
                                    },
                                    true,
                                    true);
                        } catch (Exception ex) {
                            DebugLog.log(ex);
                        }
                    }
                }).start();
                break;
            }
        }
    }

    /**
     * Passes the request to the UI, which receives the pair and the no-permission code.
     */
    private void   getSDWritePermission(String serverUniqueId, String localPath) {
        PairFolderInfo pairFolderInfo = getPairFolderInfoByLocal(serverUniqueId, localPath);
        if (mUICallback != null) {
            mUICallback.onCannotResume(pairFolderInfo, RESUME_PAIR_FOLDER_ERR_NO_PERMISSION);
        }
    }

    /**
     * True only when the path needs granted storage access and none is stored for it.
     */
    private boolean shouldSDGetWritePermission(String localPath) {
        QCL_File localFile = new QCL_File(mContext, localPath);
        boolean requirePermission = localFile.shouldGetPermission();
        QCL_ExternalStoragePermissionInfo permissionInfo = localFile.getPermissionInfo();
        return requirePermission && permissionInfo == null;
    }

    /**
     * Re-enables the pairs whose recorded card UUID differs from the card now mounted under their
     * local path, and rescans them on a new thread. When the scan finishes without stopSyncByItem,
     * each pair adopts the new card's UUID and is resumed. Otherwise the pairs are disabled again.
     * JSON is written in both cases.
     */
    public void    startResumeFullScanMerge(final String serverUniqueId) {
        final ArrayList<String> remotePathList = new ArrayList<>();
        List<QCL_StorageInfo> storageInfoList = QCL_SAFFunc.getStorageInfo(mContext);
        // Entries that are not external SD are set to null and then removed with
        // removeAll(singleton(null)), which filters the list in place without an explicit
        // iterator.
        for(int i = 0; i < storageInfoList.size(); i++){
            if( storageInfoList.get(i).mStorageType != QCL_StorageInfo.StorageType.ExternalSD){
                storageInfoList.set(i, null);
            }
        }

        storageInfoList.removeAll(Collections.singleton(null));
        final List<QCL_StorageInfo> finalStorageInfoList = storageInfoList;
        final ArrayList<PairFolderInfo> pairFolderInfoList2Resume = new ArrayList<>();
        ArrayList<PairFolderInfo> pairFolderInfoList = getPairFolderInfoList(serverUniqueId);
        GlobalPairFolderInfo globalPairFolderInfo = getGlobalPairFolderInfo(serverUniqueId);
        synchronized (globalPairFolderInfo.mPairFolderObjLock) {
            for (PairFolderInfo pairFolderInfo : pairFolderInfoList) {
                for (QCL_StorageInfo storageInfo : finalStorageInfoList) {
                    if (pairFolderInfo.localPath.startsWith(storageInfo.mAbsolutePath)) {
                        if (pairFolderInfo.sdcardUUID != null) {
                            if (pairFolderInfo.sdcardUUID.equals(storageInfo.mUUID) == false) {
                                remotePathList.add(pairFolderInfo.remotePath);
                                pairFolderInfo.setEnabled(true);
                                pairFolderInfo.setErrorPaused(false);
                                removePairFolderPaused(serverUniqueId, pairFolderInfo.remotePath);
                                pairFolderInfoList2Resume.add(pairFolderInfo);
                            }
                        }
                    }
                }
            }
        }

        new Thread(new Runnable() {
            @Override
            public void run() {

                QCL_Server server        = new QBW_ServerController(mContext).getServer(serverUniqueId);
                QCL_Session session      = SessionManager.getSingletonObject().acquireSession(server, new QBW_CommandResultController());

                if (session != null && session.isValid()) {
                    SyncFileManager.getInstance(mContext).ReScanFolderSync(false,
                                    new SyncFileManager.OnSetFolderSync() {
                                        @Override
                                        public void onStopFinish(String serverUniqueId, boolean stopSyncByItem, boolean isSwiftTriggerFullScan) {
                                            GlobalPairFolderInfo globalPairFolderInfo = getGlobalPairFolderInfo(serverUniqueId);
                                            if (stopSyncByItem == false) {
                                                synchronized (globalPairFolderInfo.mPairFolderObjLock) {
                                                    for (PairFolderInfo pairFolderInfo : pairFolderInfoList2Resume) {
                                                        for (QCL_StorageInfo storageInfo : finalStorageInfoList) {
                                                            if (pairFolderInfo.localPath.startsWith(storageInfo.mAbsolutePath)) {
                                                                if (pairFolderInfo.sdcardUUID != null) {
                                                                    if (pairFolderInfo.sdcardUUID.equals(storageInfo.mUUID) == false) {
                                                                        pairFolderInfo.sdcardUUID = storageInfo.mUUID;
                                                                    }
                                                                }
                                                            }
                                                        }
                                                        resumePairFolder(serverUniqueId, true, null, true, pairFolderInfo.remotePath);
                                                    }
                                                }
                                            } else {
                                                synchronized (globalPairFolderInfo.mPairFolderObjLock) {
                                                    for (PairFolderInfo pairFolderInfo : pairFolderInfoList2Resume) {
                                                        pairFolderInfo.setEnabled(false);
                                                    }
                                                }
                                            }
                                            writeJson(serverUniqueId);
                                        }
                                    },
                            null, remotePathList, remotePathList);

                } else {
                    DebugLog.log("action_sync_again session is null or not valid");
                }
            }
        }).start();
    }

    /**
     * Works out a resume code for each remote path. Checks run in this order: NAS pair lost, NAS
     * real path lost, card not mounted, denied and error-paused, different card, local root
     * missing. The first check that applies decides, and 1 means no problem. Every path must be
     * paired, because the entry's fields are read without a null check.
     */
    final HashMap<String, Integer> isCanResume(String serverUniqueId, List<String> pairFolderRemoteList) {
        HashMap<String, Integer> remotePathVSResumeResultMap = new HashMap<>();
        if (pairFolderRemoteList != null && pairFolderRemoteList.size() > 0) {
            // Primary shared storage root. A local path outside it needs a removable card to be
            // present.
            String defaultExternalSDPath = SyncUtils.formatDir(Environment.getExternalStorageDirectory().getPath());
            boolean insertExternalSD = ExternalStorageReceiver.getInstance().isInsertExternalSD(mContext);
            List<QCL_StorageInfo> storageInfoList = QCL_SAFFunc.getStorageInfo(mContext);
            for (String remotePath : pairFolderRemoteList) {
                int canResume = 1;
                PairFolderInfo pairFolderInfo = getPairFolderInfo(serverUniqueId, remotePath);
                String localPath = getFolderSyncLocalDir(serverUniqueId, remotePath);
                if (pairFolderInfo.isNasPairFolderLost()) {
                    if (pairFolderInfo.remotePath.startsWith("qtf://") == false && new QCL_File(mContext, localPath).exists()) {
                        canResume = RESUME_PAIR_FOLDER_ERR_NAS_ROOT_FOLDER_IS_GONE_BUT_LOCAL_EXIST;
                    } else {
                        canResume = RESUME_PAIR_FOLDER_ERR_NAS_ROOT_FOLDER_IS_GONE;
                    }
                } else if (pairFolderInfo.isNasRealPathLost()) {
                    GlobalPairFolderInfo globalPairFolderInfo = getGlobalPairFolderInfo(serverUniqueId);
                    BiMap<String, String> inverseNasRealVsSharedFolder = globalPairFolderInfo.getInversedNasRealVsSharedFolder();
                    String sharedRootFolder = SyncUtils.getRootFolder(pairFolderInfo.remotePath);
                    String realRootFolder   = inverseNasRealVsSharedFolder.get(sharedRootFolder);

                    // The bimap is checked again. If the share root now maps back to the pair's
                    // recorded real folder, the lost flag is cleared and the positive code 2 lets
                    // resume go ahead.
                    if( realRootFolder == null || realRootFolder.equals(pairFolderInfo.nasRealPath) == false ){
                        pairFolderInfo.setNasRealPathLost(true);
                        canResume = RESUME_PAIR_FOLDER_ERR_NAS_ROOT_FOLDER_IS_GONE;
                    }else {
                        pairFolderInfo.setNasRealPathLost(false);
                        canResume = RESUME_PAIR_FOLDER_OK_NAS_REAL_PATH_EXIST;
                    }
                } else if (!localPath.startsWith(defaultExternalSDPath) && insertExternalSD == false) {
                    canResume = RESUME_PAIR_FOLDER_ERR_NOT_MOUNT_SD;
                } else if (pairFolderInfo.isPermissionDeny() && pairFolderInfo.isErrorPaused()) {
                    canResume = RESUME_PAIR_FOLDER_ERR_NAS_ROOT_FOLDER_IS_GONE_AND_NO_PERMISSION_BUT_LOCAL_EXIST;
                } else {
                    String insertSDUUID = null;
                    for (QCL_StorageInfo storageInfo : storageInfoList) {
                        if (storageInfo.mStorageType == QCL_StorageInfo.StorageType.ExternalSD) {
                            if (localPath.startsWith(storageInfo.mAbsolutePath)) {
                                insertSDUUID = storageInfo.mUUID;
                            }
                        }
                    }
                    String pairFolderSDUUID = pairFolderInfo.sdcardUUID;
                    // A null UUID means the path is not on a mounted external card, and the card
                    // check is skipped. A recorded "AAAA" against a mounted "CCCC" gives the
                    // different-card code.
                    if ((insertSDUUID != null) && (insertSDUUID.equals(pairFolderSDUUID) == false)) {
                        canResume = RESUME_PAIR_FOLDER_ERR_INSERT_DIFF_SDCARD;
                    } else if (new QCL_File(mContext, localPath).exists() == false) {
                        canResume = RESUME_PAIR_FOLDER_ERR_ROOT_FOLDER_IS_GONE;
                    }
                }
                remotePathVSResumeResultMap.put(remotePath, canResume);
            }
        }
        return remotePathVSResumeResultMap;
    }

    /**
     * Unless isForceResume is set, pairs already paused by the user are left out, and the rest are
     * resumed.
     */
    public final  void resumeAllPairFolder(String serverUniqueId, boolean isForceResume, SyncFileManager.OnSetFolderSync onSetFolderSync, boolean autoFullScan) {
        // Connects to the NAS first, so status queries made during resume have a connection.
        TransferStatusManager.getInstance(mContext).connectToNas(serverUniqueId, true);
        List<String> remotePathList = new ArrayList<>();
        List<PairFolderInfo> pairFolderInfoList = getPairFolderInfoList(serverUniqueId);
        for (PairFolderInfo pairFolderInfo : pairFolderInfoList) {
            if (isForceResume == false && pairFolderInfo.isAlreadyPaused()) {
                continue;
            }
            remotePathList.add(pairFolderInfo.remotePath);
        }
        // isFromFolderSyncPage is true, so the first failing pair shows its dialog.
        resumePairFolder(serverUniqueId, true, onSetFolderSync,autoFullScan, remotePathList.toArray(new String[0]));
    }

    public final  void resumePairFolder(String serverUniqueId, boolean isFromFolderSyncPage, SyncFileManager.OnSetFolderSync onSetFolderSync, boolean autoFullScan, String... pairFolderRemotePathList) {
        if (pairFolderRemotePathList != null && pairFolderRemotePathList.length > 0) {
            // Wrapped in an ArrayList because the list overload appends team-folder keys, and a
            // list from Arrays.asList could not grow.
            resumePairFolder(serverUniqueId, isFromFolderSyncPage, onSetFolderSync, new ArrayList<>(Arrays.asList(pairFolderRemotePathList)), autoFullScan);
        }
    }

    /**
     * Gets a code for each path from isCanResume, then, under the lock, re-enables each path that
     * passes. For a failing path it calls doOnCannotResume, with a dialog only for the first
     * failure, and tells the UI. A resumed root also resumes all team-folder keys. JSON is
     * written, paused log rows are resumed, and a background thread optionally runs one
     * incremental sync round before the caller's callback.
     */
    public final  void resumePairFolder(final String serverUniqueId,
                                        boolean isFromFolderSyncPage,
                                        final SyncFileManager.OnSetFolderSync onSetFolderSync,
                                        List<String> pairFolderRemotePathList,
                                        final boolean isDoQuickSync) {

        if (pairFolderRemotePathList != null && pairFolderRemotePathList.size() > 0) {
            boolean isHandleFailSingle = isFromFolderSyncPage;
            GlobalPairFolderInfo globalPairFolderInfo = getGlobalPairFolderInfo(serverUniqueId);
            HashMap<String, Integer> isCanResume = isCanResume(serverUniqueId, pairFolderRemotePathList);
            synchronized (globalPairFolderInfo.mPairFolderObjLock) {
                boolean containTeamFolder = false;
                for (String pairFolderRemotePath : pairFolderRemotePathList) {
                    // Safe to unbox, because isCanResume put a code for every path in this list.
                    int result = isCanResume.get(pairFolderRemotePath);
                    PairFolderInfo pairFolderInfo = globalPairFolderInfo.mPairFolderAsKeyRemotePath.get(pairFolderRemotePath);
                    // Codes <= 0 are failures, while 1 and 2 both allow resuming.
                    if (result <= 0) {
                        DebugLog.log("Can not resume, path :" + pairFolderRemotePath + ", reason:" + result);
                        doOnCannotResume(pairFolderInfo, serverUniqueId, getFolderSyncLocalDir(serverUniqueId, pairFolderRemotePath), result, isHandleFailSingle, onSetFolderSync);
                        isHandleFailSingle = false;
                        if (mUICallback != null) {
                            mUICallback.onCannotResume(pairFolderInfo, result);
                        }
                        continue;
                    }
                    if (pairFolderInfo != null) {
                        pairFolderInfo.setEnabled(true);
                        pairFolderInfo.setErrorPaused(false);
                        removePairFolderPaused(serverUniqueId, pairFolderRemotePath);
                        if (pairFolderRemotePath.equals("/home/.Qsync/")) {
                            containTeamFolder = true;
                        }
                        TransferStatusManager.getInstance(mContext).startQueryTransferStatusList(mContext, serverUniqueId, pairFolderRemotePath, mUICallback);
                        if (mUICallback != null) {
                            mUICallback.onUpdateUI(serverUniqueId, pairFolderInfo);
                        }
                    }
                } // End of [for (String pairFolderRemotePath : pairFolderRemotePathList)]

                // Team-folder keys are appended to the caller's list, so resumeData below and any
                // later use of the list include them.
                if( containTeamFolder ){
                    for(String remotePathAsKey: globalPairFolderInfo.mPairFolderAsKeyRemotePath.keySet()){
                        if( remotePathAsKey.startsWith("qtf") ){
                            globalPairFolderInfo.mPairFolderAsKeyRemotePath.get(remotePathAsKey).setEnabled(true);
                            removePairFolderPaused(serverUniqueId, remotePathAsKey);
                            pairFolderRemotePathList.add(remotePathAsKey);
                        }
                    }
                }
                writeJson(serverUniqueId);
                // The paused-log database is resumed for the folder-sync server id saved in
                // preferences, not for the serverUniqueId argument.
                String qsyncServerUniqueId = mPreferences.getString("folder_sync_server_uniqueid", "");
                QsyncLogPauseDatabaseManager.getInstance().resumeData(pairFolderRemotePathList, qsyncServerUniqueId);
            } // End of [synchronized]

            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Uses the logged-in server when there is one, otherwise the saved record.
                        // A session with an empty sid counts as invalid and skips the sync round.
                        // The callback runs in finally, whatever happens.
                        if (isDoQuickSync) {
                            QCL_Server server = SyncFileManager.getInstance(mContext).getLoginServer();
                            if( server == null ) {
                                QBW_ServerController serverCtl = new QBW_ServerController(mContext);
                                server = serverCtl.getServer(serverUniqueId);
                            }
                            QCL_Session session = null;
                            if( server != null ) {
                                session = SessionManager.getSingletonObject().acquireSession(server, new QBW_CommandResultController());
                            }
                            if( (session != null) && !session.getSid().isEmpty()) {
                                getQsyncLogByCgiMulti(session,null);
                            } else {
                                DebugLog.log("session is invalid");
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    } finally {
                        if (onSetFolderSync != null) {
                            onSetFolderSync.onStopFinish(serverUniqueId, false, false);
                        }
                    }
                }
            }).start();
        }
    }

    /**
     * Moves pair state from the old server id to the new one. The old id's JSON is reloaded, every
     * map is copied into the new id's state, and each entry still tagged with the old id gets the
     * new server's id, uid and max log id. The new id's JSON is then written. The old id's files
     * are not deleted.
     */
    public  void MigratePairFolderInfo(QCL_Session session,
                                       String oldServerUniqueId,
                                       String newServerUniqueId,
                                       QCL_Server server) {

        // Log ids come from the session's server pairs, which are enabled and not denied, and are
        // looked up by remote path for each migrated entry.
        HashMap<String, Long> maxQsyncLogList = getQsyncMaxLogMulti(session);
        GlobalPairFolderInfo oldGlobalPairFolderInfo = getGlobalPairFolderInfo(oldServerUniqueId);
        GlobalPairFolderInfo newGlobalPairFolderInfo = getGlobalPairFolderInfo(newServerUniqueId);

        readJson(oldServerUniqueId);

        synchronized (newGlobalPairFolderInfo.mPairFolderObjLock) {
            newGlobalPairFolderInfo.mPairFolderAsKeyRemotePath.putAll(oldGlobalPairFolderInfo.mPairFolderAsKeyRemotePath);
            newGlobalPairFolderInfo.mPairFolderAsKeyLocalPath.putAll(oldGlobalPairFolderInfo.mPairFolderAsKeyLocalPath);
            newGlobalPairFolderInfo.mNasRealVsSharedFolder.putAll(oldGlobalPairFolderInfo.mNasRealVsSharedFolder);
            newGlobalPairFolderInfo.mPairFolderPaused.putAll(oldGlobalPairFolderInfo.mPairFolderPaused);
            newGlobalPairFolderInfo.mVolumeVsUsed.putAll(oldGlobalPairFolderInfo.mVolumeVsUsed);
            newGlobalPairFolderInfo.mVolumeVsQuota.putAll(oldGlobalPairFolderInfo.mVolumeVsQuota);

            for (PairFolderInfo pairFolderInfo : newGlobalPairFolderInfo.mPairFolderAsKeyRemotePath.values()) {
                if( pairFolderInfo.serverUniqueId.equals(oldServerUniqueId)) {
                    pairFolderInfo.serverUniqueId = server.getUniqueID();
                    pairFolderInfo.serverUid = server.getNASUid();
                    pairFolderInfo.maxQsyncLog = maxQsyncLogList.get(pairFolderInfo.remotePath);
                }
            }

            writeJson(newServerUniqueId);
        }
    }

    /**
     * Compares the directory form of path with each pair. A pair strictly below path gives
     * CONTAIN_SYNC_THIS_FOLDER, and path at or under a pair gives HAD_SET_AS_SYNC_FOLDER. The
     * first hit is stored in pairFolderList[0] and ends the loop. For example, with pair "/A/B/":
     * "/A/" gives CONTAIN, while "/A/B/" and "/A/B/C/" give HAD_SET.
     */
    public final EnumUtil.ResultSelectPairFolder    isPairFolderValid(String serverUniqueId, boolean isRemotePath, String path, PairFolderInfo[] pairFolderList) {
        EnumUtil.ResultSelectPairFolder result = EnumUtil.ResultSelectPairFolder.RESULT_OK;
        path = SyncUtils.formatDir(path);
        GlobalPairFolderInfo globalPairFolderInfo = getGlobalPairFolderInfo(serverUniqueId);
        synchronized (globalPairFolderInfo.mPairFolderObjLock) {
            if (isRemotePath) {
                for (PairFolderInfo pairFolderInfo : globalPairFolderInfo.mPairFolderAsKeyRemotePath.values()) {
                    if (pairFolderInfo.remotePath.length() > path.length() && pairFolderInfo.remotePath.startsWith(path)) {
                        result = EnumUtil.ResultSelectPairFolder.CONTAIN_SYNC_THIS_FOLDER;
                        pairFolderList[0] = pairFolderInfo;
                        break;
                    }
                    if (path.startsWith(pairFolderInfo.remotePath)) {
                        result = EnumUtil.ResultSelectPairFolder.HAD_SET_AS_SYNC_FOLDER;
                        pairFolderList[0] = pairFolderInfo;
                        break;
                    }
                }
            } else {
                for (PairFolderInfo pairFolderInfo : globalPairFolderInfo.mPairFolderAsKeyLocalPath.values()) {
                    if ((pairFolderInfo.localPath.length() > path.length()) && pairFolderInfo.localPath.startsWith(path)) {
                        result = EnumUtil.ResultSelectPairFolder.CONTAIN_SYNC_THIS_FOLDER;
                        pairFolderList[0] = pairFolderInfo;
                        break;
                    }
                    if (path.startsWith(pairFolderInfo.localPath)) {
                        result = EnumUtil.ResultSelectPairFolder.HAD_SET_AS_SYNC_FOLDER;
                        pairFolderList[0] = pairFolderInfo;
                        break;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Only remote paths are checked, against the offline-browsing table. A positive count is
     * written to fileCount[0] and gives CONTAIN_OFFLINE_BROWSING_FILE. Local paths always return
     * RESULT_OK.
     */
    public final EnumUtil.ResultSelectPairFolder    isPairFolderValidCheckOfflineBrowsing(String serverUniqueId, boolean isRemotePath, String path, long[] fileCount) {
        EnumUtil.ResultSelectPairFolder result = EnumUtil.ResultSelectPairFolder.RESULT_OK;
        path = SyncUtils.formatDir(path);
        GlobalPairFolderInfo globalPairFolderInfo = getGlobalPairFolderInfo(serverUniqueId);
        long recNo = 0;

        synchronized (globalPairFolderInfo.mPairFolderObjLock) {
            if (isRemotePath) {
                recNo = OfflineFileInfoDatabaseManager.getInstance().queryOfflineBrowsingByStartWithFolderCount(serverUniqueId, path, true);
                if (recNo > 0) {
                    fileCount[0] = recNo;
                    result = EnumUtil.ResultSelectPairFolder.CONTAIN_OFFLINE_BROWSING_FILE;
                }
            }
        }
        return result;
    }

    /**
     * Compares counts only, so a server with no pairs also counts as all paused.
     */
    public  boolean isPauseAll(String serverUniqueId) {
        GlobalPairFolderInfo globalPairFolderInfo = getGlobalPairFolderInfo(serverUniqueId);
        return (globalPairFolderInfo.mPairFolderPaused.size() == globalPairFolderInfo.mPairFolderAsKeyRemotePath.size());
    }

    /**
     * Submits one add job per pair to the thread pool, naming each job after its remote path and
     * skipping paths that already have a job. The pool is created again if it was never made or
     * was shut down. Only the job for the last list item is flagged as the end task.
     */
    public  void PairFolderAdd(List<PairFolderInfo> pairFolderInfoList, IThreadCallback iThreadCallback) {
        if (mFolderSyncPairThreadPool == null || mFolderSyncPairThreadPool.isShutdown()) {
            mFolderSyncPairThreadPool = new QCL_ThreadPool(this.getClass().getSimpleName(), true);
        }

        for (int i=0; i<pairFolderInfoList.size(); i++ ) {

            final PairFolderInfo folder = pairFolderInfoList.get(i);

            if( mFolderSyncPairThreadPool.hasThreadByName(folder.remotePath) == false ){

                final PairFolderAddTask pairFolderAddTask = new PairFolderAddTask();
                pairFolderAddTask.setParam(folder,
                        pairFolderInfoList,
                        (i == pairFolderInfoList.size() - 1),
                        iThreadCallback);

                mFolderSyncPairThreadPool.SubmitJob(folder.remotePath,
                        1,
                        pairFolderAddTask);
            }
        }
    }

    @Deprecated
    public  void PairFolderDel(String serverUniqueId, String remotePath, IThreadCallback iThreadCallback) {

        if (mPairFolderDelThread == null || mPairFolderDelThread.isAlive() == false) {
            mPairFolderDelThread = new PairFolderDelThread();
            mPairFolderDelThread.setName("PairFolderDelThread");
        }
        mPairFolderDelThread.setParam(serverUniqueId, remotePath, iThreadCallback);
        if (mPairFolderDelThread.getState() != Thread.State.NEW && mPairFolderDelThread.getState() != Thread.State.TERMINATED) {
            return;
        }
        mPairFolderDelThread.start();
    }

    public void     setUICallback(UICallback uiCallback) {
        mUICallback = uiCallback;
    }

    /**
     * Same reuse rule as PairFolderDel. A call made while the thread runs only replaces its
     * parameters, and the callback passed the first time stays.
     */
    public final void getRemoteUseAndTotalSize(Context context, String remotePath, QCL_Server server, boolean useCache, IThreadCallback iThreadCallback) {
        if (mGetRemoteSizeInfoThread == null || mGetRemoteSizeInfoThread.isAlive() == false) {
            mGetRemoteSizeInfoThread = new GetRemoteSizeInfoThread(iThreadCallback);
            mGetRemoteSizeInfoThread.setName("mGetRemoteSizeInfoThread");
        }
        mGetRemoteSizeInfoThread.setParam(context, remotePath, server, useCache);
        if (mGetRemoteSizeInfoThread.getState() != Thread.State.NEW && mGetRemoteSizeInfoThread.getState() != Thread.State.TERMINATED) {
            return;
        }
        mGetRemoteSizeInfoThread.start();
    }

    /**
     * Points the static JSON prefixes at the "init" directory and loads this server from there.
     * Every writeJson for any server goes to that directory until endInitConfig switches it back.
     */
    public  void    startInitConfig(String serverUniqueId) {
        File pairFolderStorePath = mContext.getExternalFilesDir("init");
        if (pairFolderStorePath.exists() == false) {
            pairFolderStorePath.mkdirs();
        }

        jsonPairFolderStorePath       = SyncUtils.formatPath(pairFolderStorePath.getPath(),
                jsonPairFolderStoreFileName);
        jsonPairServerPrefStorePath   = SyncUtils.formatPath(pairFolderStorePath.getPath(),
                jsonPairServerPrefStoreFileName);
        readJson(serverUniqueId);
    }

    /**
     * Switches the prefixes back to "sync" and copies the file at the "init" prefix path onto the
     * file at the "sync" prefix path, without keeping its date. This happens only when both paths
     * contain their directory name. The server is then reloaded. A failed copy is only printed.
     */
    public  void    endInitConfig(String serverUniqueId) {
        GlobalPairFolderInfo globalPairFolderInfo = getGlobalPairFolderInfo(serverUniqueId);
        File srcFile   = null;
        File destFile  = null;

        synchronized (globalPairFolderInfo.mPairFolderObjLock) {

            if (jsonPairFolderStorePath.contains("init")) {
                srcFile = new File(jsonPairFolderStorePath);
            }

            File pairFolderStorePath = mContext.getExternalFilesDir("sync");
            if (pairFolderStorePath.exists() == false) {
                pairFolderStorePath.mkdirs();
            }

            jsonPairFolderStorePath       = SyncUtils.formatPath(pairFolderStorePath.getPath(),
                    jsonPairFolderStoreFileName);
            jsonPairServerPrefStorePath   = SyncUtils.formatPath(pairFolderStorePath.getPath(),
                    jsonPairServerPrefStoreFileName);

            if (jsonPairFolderStorePath.contains("sync")) {
                destFile = new File(jsonPairFolderStorePath);
            }

            if (srcFile != null && destFile != null) {
                try {
                    FileUtils.copyFile(srcFile, destFile, false);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        readJson(serverUniqueId);
    }

    @Deprecated
    private class PairFolderDelThread extends Thread {

        private String mServerUniqueId;
        private String mRemoteDir;
        private IThreadCallback mThreadCallback;

        public void setParam(String serverUniqueId, String remoteDir, IThreadCallback iThreadCallback) {
            mServerUniqueId = serverUniqueId;
            mRemoteDir      = remoteDir;
            mThreadCallback = iThreadCallback;
        }

        @Override
        public void run() {
            super.run();
            final boolean[] isEndOfScanningFolder = {false};
            try {
                if (mThreadCallback != null) {
                    mThreadCallback.onThreadStart();
                }

                SyncFileManager.getInstance(mContext).StopFolderSync(mServerUniqueId, new SyncFileManager.OnSetFolderSync() {
                            @Override
                            public void onStopFinish(String serverUniqueId, boolean stopSyncAll, boolean isPendingCount) {
                                isEndOfScanningFolder[0] = true;
                            }
                            },
                        false,
                        false,
                        new ArrayList<>(Arrays.asList(mRemoteDir)),
                        mRemoteDir);

                // Poll loop that keeps the thread alive until the asynchronous stop has finished.
                while (isEndOfScanningFolder[0] == false) {
                    Thread.sleep(100);
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (mThreadCallback != null) {
                    mThreadCallback.onCancelled();
                }
            } finally {
                if (mThreadCallback != null) {
                    mThreadCallback.onThreadCompletedUI();
                }
            }
        }
    }

    /**
     * Pool job that adds one pair. It blacklists sibling folders of each ancestor, inserts the
     * pair, and for the "/home/.Qsync/" root also inserts every accepted, enabled, non-blacklisted
     * team folder as its own pair. The job for the last pair enables every pair in the submitted
     * list.
     */
    private class PairFolderAddTask extends QCL_ThreadPool.QCL_Job {

        /**
         * Cancelled by interrupt. The loops in call() check it and return early.
         */
        private QBW_CommandResultController  mCommandResult         = new QBW_CommandResultController();
        private PairFolderInfo              mPairFolderInfo         = null;
        private List<PairFolderInfo>        mPairFolderInfoList     = null;
        private IThreadCallback             mThreadCallback         = null;
        private boolean                     mIsEndTask              = false;

        public void setParam(PairFolderInfo pairFolderInfo, List<PairFolderInfo> pairFolderInfoList, boolean isEndTask, IThreadCallback threadCallback) {
            mThreadCallback     = threadCallback;
            mPairFolderInfo     = pairFolderInfo;
            mPairFolderInfoList = pairFolderInfoList;
            mIsEndTask          = isEndTask;
        }

        /**
         * Cancelling mCommandResult makes the loops in call() return null at their next check, and
         * it is also handed to the team-folder fetch.
         */
        @Override
        public void interrupt(boolean mayInterruptIfRunning) {
            super.interrupt(mayInterruptIfRunning);
            if (mayInterruptIfRunning == true) {
                mCommandResult.cancel();
                DebugLog.log("Thread " + PairFolderAddTask.class.getSimpleName() + " was interrupted");
            }
        }

        @Override
        public void onThreadStart(long id, int totalJob, int activeJob) {

        }

        @Override
        public Long call() throws Exception {

            final boolean[] isEndOfScanningFolder = {false};
            if (mThreadCallback != null) {
                mThreadCallback.onThreadStart();
            }
            try {
                QBW_ServerController serverCtl = new QBW_ServerController(mContext);
                final PairFolderInfo pairFolderInfo  = this.mPairFolderInfo;
                final QCL_Server server              = serverCtl.getServer(pairFolderInfo.serverUniqueId);
                QCL_Session session = SessionManager.getSingletonObject().acquireSession(server, new QBW_CommandResultController());
                // Clears earlier sibling-blacklist entries for this path and its parents, so a
                // folder blacklisted as a sibling of an earlier pair can now be synced.
                BlackListDatabaseManager.getInstance().delete(mContext, server.getUniqueID(), pairFolderInfo.remotePath, true, EnumUtil.DbBlackListAddBy.BY_SIBLING_FOLDER);
                BlackListDatabaseManager.getInstance().deleteParent(mContext, server.getUniqueID(), pairFolderInfo.remotePath, EnumUtil.DbBlackListAddBy.BY_SIBLING_FOLDER);

                String folder = pairFolderInfo.remotePath;
                getGlobalPairFolderInfo(pairFolderInfo.serverUniqueId);
                boolean isRootDir = SyncUtils.isAtRootFolder(folder);
                // Blacklist the sibling folders of every ancestor up to the share root.
                while (!isRootDir) {
                    if (mCommandResult != null && mCommandResult.isCancelled()) {
                        return null;
                    }
                    // For "/Share/A/B/", the parent "/Share/A/" is listed and a sibling such as
                    // "/Share/A/C/" is blacklisted. The walk then moves to "/Share/A/" and repeats
                    // until SyncUtils.isAtRootFolder reports the root.
                    String parent = SyncUtils.getParentFolderDir(folder);

                    ArrayList<FileItem> folderSet = ListController.getFolderList(mContext, session, parent, null, true, null);
                    for (FileItem fileItem : folderSet) {
                        String path = SyncUtils.formatDir(fileItem.getPath());
                        if (folder.equals(path)) {
                            continue;
                        }

                        // Siblings that are paired, or that contain a pair, are not blacklisted.
                        if (isFolderSyncRemoteFolder(server.getUniqueID(), path) == false && isFolderSyncRemoteFolderContain(server.getUniqueID(), path) == false) {
                            BlackListDatabaseManager.getInstance().insertBlockPathNotDuplicated(server.getUniqueID(), path, false, EnumUtil.DbBlackListAddBy.BY_SIBLING_FOLDER);
                        } else {
                            DebugLog.log("1. Path:" + fileItem + "had already as paired folder");
                        }
                    }

                    folder = parent;
                    isRootDir = SyncUtils.isAtRootFolder(folder);
                } // END of [while (!isRootDir) {]

                // Each pair is inserted only after the blacklisting walk, and its settings come
                // from the PairFolderInfo given to setParam.
                boolean result = insertPairFolder(session, pairFolderInfo.remotePath, pairFolderInfo.localPath, pairFolderInfo.nasRealPath, pairFolderInfo.syncMethod, pairFolderInfo.enabled, pairFolderInfo.isTeamFolder);
                if( result == false ) {
                    DebugLog.log("insertPairFolder result:" + result);
                    return null;
                } else {
                    if (pairFolderInfo.remotePath.equals("/home/.Qsync/") ) {
                        ArrayList<FileItem> folderList = TeamFolderManager.getInstance().getAcceptTeamFolderList(mContext, session,pairFolderInfo.remotePath,mCommandResult);
                        TeamFolderManager.getInstance().updateAcceptTeamFolderPref(mContext, server.getUniqueID(), folderList);

                        Set<String> acceptTeamFolderQtfSetPref = TeamFolderManager.getInstance().getAcceptTeamFolderQtfSetPref(mContext, server.getUniqueID());
                        if( acceptTeamFolderQtfSetPref != null ) {
                            for (final String teamFolderPathItem : acceptTeamFolderQtfSetPref) {

                                if( mCommandResult != null && mCommandResult.isCancelled() ){
                                    return null;
                                }

                                // Each team folder takes the root pair's enabled state. The
                                // preference is saved even for folders skipped below.
                                boolean isEnable = pairFolderInfo.enabled;

                                TeamFolderManager.getInstance().setAcceptTeamFolderEnablePref(mContext,
                                        pairFolderInfo.serverUniqueId,
                                        isEnable,
                                        teamFolderPathItem);

                                if (FilterDirManager.getInstance(mContext).isPathInBlackList(pairFolderInfo.serverUniqueId, teamFolderPathItem, true) || (isEnable == false )) {
                                    continue;
                                }

                                String dispName = TeamFolderManager.getInstance().getAcceptTeamFolderDispName(mContext,
                                        pairFolderInfo.serverUniqueId,
                                        true,
                                        teamFolderPathItem);


                                String localTeamFolderPath = SyncUtils.formatPath(true,
                                        pairFolderInfo.localPath,
                                        dispName);

                                // When the team folder's local directory does not exist yet, its
                                // path is registered with notTriggerEventCreate, and a
                                // folder-added MKDIR log entry of size 0 is written.
                                if( new QCL_File(mContext, localTeamFolderPath).exists() == false ) {
                                    SyncFileManager.getInstance(mContext).notTriggerEventCreate(localTeamFolderPath,true);
                                    FileItem localFileItem = FileItem.newFileItem(true,
                                            localTeamFolderPath,
                                            teamFolderPathItem);
                                    localFileItem.setServerUniqueId(pairFolderInfo.serverUniqueId);
                                    localFileItem.setSize("0");
                                    TransferExTask.insertLogToFileUpdateCenter(mContext,TransferStatusDefineValue.TypeCode.TYPE_SYNC_DOWNLOAD,localFileItem,
                                            server,2,
                                            TransferStatusDefineValue.ActionTodo.MKDIR, FileUpdateCenterFragment.LogDisplayAction.FOLDER_ADDED.ordinal(),
                                            TransferTaskParam.SyncType.FOLDER_SYNC.ordinal(),
                                            null);
                                }
                                BlackListDatabaseManager.getInstance().delete(mContext, server.getUniqueID(), teamFolderPathItem, true, EnumUtil.DbBlackListAddBy.BY_SIBLING_FOLDER);

                                // The team folder's local path is the root's local path plus the
                                // team folder's display name.
                                insertPairFolder(session,
                                        teamFolderPathItem,
                                        localTeamFolderPath,
                                        pairFolderInfo.nasRealPath ,
                                        pairFolderInfo.syncMethod,
                                        isEnable,
                                        true);
                            } // END of [for (final String teamFolderPathItem : acceptTeamFolderQtfSetPref) {]
                        }
                    }
                }

                // Only enabled pairs register the start-sync callback. When sync reports
                // stopSyncAll, the pair is deleted again without removing device files.
                if( pairFolderInfo.enabled ) {
                    SyncFileManager.getInstance(mContext).setSetStartFolderSync(new SyncFileManager.OnSetFolderSync() {
                        @Override
                        public void onStopFinish(String serverUniqueId, boolean stopSyncAll, boolean isPendingCount) {
                            if( mCommandResult != null && mCommandResult.isCancelled() ){
                                return;
                            }
                            if( stopSyncAll ){
                                delPairFolder(pairFolderInfo.remotePath, server, false, false);
                            }
                            isEndOfScanningFolder[0] = true;
                        }
                    });
                }

                FilterDirManager.getInstance(mContext).initFilterList(false);

                if( mCommandResult != null && mCommandResult.isCancelled() ){
                    return null;
                }
                // Only the job for the last submitted pair runs this. It enables every remote path
                // from the whole submitted list.
                if( mIsEndTask ) {
                    List<String> remotePathList = new ArrayList<>();
                    for( PairFolderInfo pairFolderInfoItem :  mPairFolderInfoList ){
                        remotePathList.add(pairFolderInfoItem.remotePath);
                    }
                    if (server != null && remotePathList.size() > 0) {
                        SyncFileManager.getInstance(mContext).enablePairFolder(server, remotePathList);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (mThreadCallback != null) {
                    mThreadCallback.onCancelled();
                }
                return null;
            } finally {
                if (mThreadCallback != null) {
                    mThreadCallback.onThreadCompletedUI();
                }

                // Tells the fragment to refresh its action bar after every job, whether it
                // succeeded or not.
                INotifyToFragCallback notifyToFragCallback = SyncFileManager.getInstance(mContext).getNotifyToFragCallback();
                if( notifyToFragCallback != null  ){
                    notifyToFragCallback.onActionBarMenuChanged();
                }
            }

            return null;
        }
    }

    /**
     * Fetches remote size info off the UI thread and delivers the array, which may be null,
     * through onThreadCompleted.
     */
    private class GetRemoteSizeInfoThread extends Thread {
        private Context context;
        private String  remotePath;
        private QCL_Server server;
        private long[] sizeInfo;
        private QBW_CommandResultController ctx = new QBW_CommandResultController();
        private boolean useCache = false;
        private IThreadCallback mThreadCallback;

        public GetRemoteSizeInfoThread(IThreadCallback iThreadCallback) {
            mThreadCallback = iThreadCallback;
        }

        public void setParam(Context context, String remotePath, QCL_Server server, boolean useCache) {
            this.context            = context;
            this.remotePath         = remotePath;
            this.server             = server;
            this.useCache           = useCache;
        }

        @Override
        public void run() {
            super.run();

            QCL_Session session = null;
            // The buffered session is reused only when connectivity has not changed. Otherwise, or
            // when that session is missing or invalid, a new one is acquired.
            if (ConnectivityChangeBroadcastReceiver.isConnectionChanged() == false)
                session = TransferStatusManager.getInstance(mContext).getBufferedSession(server.getUniqueID());

            if (session == null || session.isValid() == false) {
                session = SessionManager.getSingletonObject().acquireSession(server, ctx);
            }
            // A fresh controller replaces the one used during acquisition before the size query
            // runs.
            ctx = new QBW_CommandResultController();
            sizeInfo = getRemoteUseAndTotalSize(context, session, remotePath, useCache);
            if (mThreadCallback != null) {
                mThreadCallback.onThreadCompleted(sizeInfo, 0, 0);
            }
        }
    }
}
