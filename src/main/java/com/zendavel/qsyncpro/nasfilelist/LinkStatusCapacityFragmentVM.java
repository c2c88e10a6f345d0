/*
 * Computes local storage figures for the capacity page and persists them in the per-server
 * preference file. getLocalStorageUsed runs GetLocalStorageInfoThread on a background future to
 * measure Qsync disk usage and free space; getLocalStorageSize then reads those saved values,
 * applies the internal and external quota settings, and writes the used and total figures that the
 * fragment displays and caches. The two calls must run in that order for the totals to reflect
 * fresh usage.
 */
package com.zendavel.qsyncpro.nasfilelist;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;

import androidx.lifecycle.ViewModel;

import com.zendavel.qsyncpro.QsyncApplication;
import com.zendavel.qsyncpro.commonType.QsyncStorageInfo;
import com.zendavel.qsyncpro.settings.SettingsManager;
import com.zendavel.qsyncpro.transferstatus.SyncUtils;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_ServerController;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.sdcard.QCL_File;
import com.lanmetro.common.library.sdcard.QCL_SAFFunc;
import com.lanmetro.common.library.sdcard.QCL_StorageHelper;
import com.lanmetro.common.library.sdcard.QCL_StorageInfo;
import com.lanmetro.debugtools.DebugLog;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

public class LinkStatusCapacityFragmentVM extends ViewModel {
    /**
     * Quota dialog index treated as unlimited: the allocation then follows the storage's free
     * space instead of a configured size.
     */
    public static final int QUOTA_DLG_INFINITY_SELECT_INDEX = 4;

    private CompletableFuture<Object> mGetLocalStorageFuture;

    /**
     * Only one measurement runs at a time; a call made while one is pending returns without
     * invoking its callback.
     */
    void getLocalStorageUsed(IThreadComplete iThreadComplete) {
        if (mGetLocalStorageFuture != null && !mGetLocalStorageFuture.isDone()) {
            return;
        }

        // supplyAsync without an executor runs on the common ForkJoin pool, so the callback below
        // arrives off the UI thread; whenComplete invokes it whether or not the task threw.
        mGetLocalStorageFuture = CompletableFuture.supplyAsync(() -> {
                    new GetLocalStorageInfoThread(null).run();
                    return null;
                })
                .whenComplete((o, throwable) -> {
                    if (iThreadComplete != null) {
                        iThreadComplete.onCompleted(null);
                    }
                });
    }

    /**
     * Fills out-arrays by index, 0 internal and 1 external. Usage keys absent from preferences
     * leave the caller's zeros in place; with no external SD root, its allocation is 0 and its
     * available space stays 0.
     */
    private void getLocalStorageData(long[] localAvailableSize, long[] allocateSize, long[] internalExternalQsyncUsageSizeByDu, int[] selectItemIndex) {
        String serverUniqueID = SyncUtils.getQsyncValidServerUniqueId();
        SharedPreferences preferences = QsyncApplication.mAppContext.getSharedPreferences("by_server_pref_" + serverUniqueID, Context.MODE_PRIVATE);
        if (preferences.contains("preferences_local_use_value1")) {
            internalExternalQsyncUsageSizeByDu[0] = preferences.getLong("preferences_local_use_value1", 0);
        }
        if (preferences.contains("preferences_local_use_value2")) {
            internalExternalQsyncUsageSizeByDu[1] = preferences.getLong("preferences_local_use_value2", 0);
        }

        // false selects the external SD root; an empty result means no external card.
        String externalRoot = QCL_StorageHelper.getSDRoot(QsyncApplication.mAppContext, false);

        QsyncStorageInfo storageInfo = SettingsManager.getInstance().getQsyncStorageInfo();
        selectItemIndex[0] = storageInfo.internalSDDialogSelectIndex;
        selectItemIndex[1] = storageInfo.externalSDDialogSelectIndex;

        localAvailableSize[0] = getExternalSDAvailableSpace(Environment.getDataDirectory().getPath());
        if (selectItemIndex[0] == QUOTA_DLG_INFINITY_SELECT_INDEX) {
            allocateSize[0] = localAvailableSize[0];
        } else {
            allocateSize[0] = storageInfo.internalSDSelectSize;
        }

        if (TextUtils.isEmpty(externalRoot)){
            allocateSize[1] = 0;
        } else {
            localAvailableSize[1] = getExternalSDAvailableSpace(externalRoot);
            if (selectItemIndex[1] == QUOTA_DLG_INFINITY_SELECT_INDEX) {
                allocateSize[1] = localAvailableSize[1];
            } else {
                allocateSize[1] = storageInfo.externalSDSelectSize;
            }
        }

    }

    /**
     * Up to two decimals with a '.' separator regardless of device locale, no trailing separator:
     * 37.456 gives "37.46" and 50.0 gives "50".
     */
    private String floatForm(double d){
        DecimalFormat decimalFormat = new DecimalFormat("#.##", new DecimalFormatSymbols(Locale.ENGLISH));
        decimalFormat.setDecimalSeparatorAlwaysShown(false);
        return decimalFormat.format(d);
    }

    /**
     * For each storage: remaining is the whole allocation when unlimited; otherwise 0 if usage
     * exceeds the allocation, else the smaller of allocation minus usage and free space. Total is
     * remaining plus usage. For example, allocation 10 GB, usage 3 GB and 5 GB free give min(7, 5)
     * = 5 remaining and a total of 8 GB.
     */
    void getLocalStorageSize(long[] total_use_value, long[] total_remain_value) {
        long[] localAvailableSize = new long[2];
        long[] allocateSize = new long[2];
        long[] internalExternalQsyncUsageSizeByDu = new long[2];
        int[] selectItemIndex = new int[2];
        getLocalStorageData(localAvailableSize, allocateSize, internalExternalQsyncUsageSizeByDu, selectItemIndex);

        long remainingSize_internal;
        long totalSize_internal;
        String progress_internal;
        if (selectItemIndex[0] == QUOTA_DLG_INFINITY_SELECT_INDEX) {
            remainingSize_internal = allocateSize[0];
        } else {
            if (internalExternalQsyncUsageSizeByDu[0] > allocateSize[0]) {
                remainingSize_internal = 0;
            } else {
                remainingSize_internal = Math.min((allocateSize[0] - internalExternalQsyncUsageSizeByDu[0]), localAvailableSize[0]);
            }
        }

        totalSize_internal = remainingSize_internal + internalExternalQsyncUsageSizeByDu[0];
        progress_internal = "0";
        if (totalSize_internal > 0) {
            float progress = ((float) internalExternalQsyncUsageSizeByDu[0] / (float) totalSize_internal) * 100f;
            // Capped at 100 so the percentage stays within range.
            if (progress > 100) {
                progress = 100;
            }
            progress_internal = floatForm(progress);
        }

        long remainingSize_external = 0;
        long totalSize_external;
        String progress_external;
        if (selectItemIndex[1] == QUOTA_DLG_INFINITY_SELECT_INDEX) {
            remainingSize_external = allocateSize[1];
        } else {
            if (internalExternalQsyncUsageSizeByDu[1] > allocateSize[1]) {
                remainingSize_external = 0;
            } else {
                remainingSize_external = Math.min((allocateSize[1] - internalExternalQsyncUsageSizeByDu[1]), localAvailableSize[1]);
            }
        }
        totalSize_external = remainingSize_external + internalExternalQsyncUsageSizeByDu[1];

        progress_external = "0";
        if (totalSize_external > 0 ) {
            float progress = ((float) internalExternalQsyncUsageSizeByDu[1] / (float) totalSize_external) * 100f;
            if (progress > 100) {
                progress = 100;
            }
            progress_external = floatForm(progress);
        }


        // The caller gets usage in total_use_value and usage plus remaining in total_remain_value,
        // not the remaining amount alone.
        total_use_value[0] = internalExternalQsyncUsageSizeByDu[0];
        total_use_value[1] = internalExternalQsyncUsageSizeByDu[1];
        total_remain_value[0] = totalSize_internal;
        total_remain_value[1] = totalSize_external;

        String serverUniqueID = SyncUtils.getQsyncValidServerUniqueId();
        SharedPreferences preferences = QsyncApplication.mAppContext.getSharedPreferences("by_server_pref_" + serverUniqueID, Context.MODE_PRIVATE);
        // commit writes synchronously, so the cached totals read by the fragment's
        // prepareLocalData are on disk before this returns.
        preferences.edit().putLong("preferences_local_total_used1", total_use_value[0]).putLong("preferences_local_total_used2", total_use_value[1])
                .putLong("preferences_local_total_remain1", total_remain_value[0]).putLong("preferences_local_total_remain2", total_remain_value[1]).commit();
    }

    /**
     * Free bytes available to the app: available blocks times block size, both as long.
     */
    private static long getExternalSDAvailableSpace(String dataDirectory) {
        QCL_File externalDir = new QCL_File(QsyncApplication.mAppContext, dataDirectory);
        StatFs statFs = new StatFs(externalDir.getPath());
        long blockSize = statFs.getBlockSizeLong();
        long availableBlocks = statFs.getAvailableBlocksLong();
        return availableBlocks * blockSize;
    }

    /**
     * Free bytes at the first matching internal or external storage root, or -1 when no root is
     * found.
     */
    private static long getTotalAvailableSize(Context context, boolean isInternal) {
        String sdRoot = getSDRoot(context, isInternal);
        if (sdRoot == null) {
            return -1;
        }
        long availableSize;
        StatFs s = new StatFs(sdRoot);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // Casting to long before multiplying keeps the byte count from overflowing int on
            // older API levels.
            availableSize = (long) s.getAvailableBlocks() * s.getBlockSize();
        } else {
            availableSize = s.getAvailableBytes();
        }

        DebugLog.log(String.format("%s SD getTotalAvailableSize: %s", (isInternal ? "Internal" : "External"), availableSize));
        return availableSize;
    }

    /**
     * Internal means the first emulated volume; external means the first non-emulated volume whose
     * subsystem is not "usb", with a null or empty subsystem accepted. Returns null when the
     * storage list is unavailable or nothing matches.
     */
    private static String getSDRoot(Context context, boolean isInternal) {
        String sdCardRoot = "";
        List<QCL_StorageInfo> storageInfoList = null;
        if ((storageInfoList = QCL_SAFFunc.getStorageInfo(context)) == null) {
            DebugLog.log("storageInfo is null");
            return null;
        }

        for (QCL_StorageInfo storageInfo : storageInfoList) {
            if (isInternal && storageInfo.mIsEmulated.equals("Yes")) {
                sdCardRoot = storageInfo.mAbsolutePath;
                break;
            } else if ((!isInternal) && storageInfo.mIsEmulated.equals("No") && (storageInfo.mSubSystem == null || storageInfo.mSubSystem.isEmpty() || !storageInfo.mSubSystem.equals("usb"))) {
                sdCardRoot = storageInfo.mAbsolutePath;
                break;
            }
        }

        if (sdCardRoot.equals("")){
            DebugLog.log("Can not find any correct SD path.");
            return null;
        }
        return sdCardRoot;
    }


    /**
     * Runs synchronously in the caller's thread despite its name; getLocalStorageUsed calls run
     * inside the future.
     */
    private static class GetLocalStorageInfoThread {
        private final QCL_Server server;

        public GetLocalStorageInfoThread(String serverUniqueID) {
            // A null or empty ID falls back to the current valid sync server, so the measurement
            // and the preference file match the server used by getLocalStorageData.
            if (TextUtils.isEmpty(serverUniqueID)) {
                serverUniqueID = SyncUtils.getQsyncValidServerUniqueId();
            }
            QBW_ServerController serverController = new QBW_ServerController(QsyncApplication.mAppContext);
            server = serverController.getServer(serverUniqueID);
        }

        public void run() {
            try {
                Context appContext = QsyncApplication.mAppContext;
                long[] internalExternalUsageSizeByDu = SettingsManager.getInstance().getInternalExternalQsyncUsageSizeByDu(appContext, this.server);
                long[] internalExternalTotalAvailableSize = new long[]{
                        getTotalAvailableSize(appContext, true),
                        getTotalAvailableSize(appContext, false)
                };

                long total_use_value = internalExternalUsageSizeByDu[0] + internalExternalUsageSizeByDu[1];

                // Stores usage per storage and its sum, plus raw free space per storage;
                // getLocalStorageData reads back only the two per-storage usage values.
                appContext.getSharedPreferences("by_server_pref_" + server.getUniqueID(), Context.MODE_PRIVATE).edit()
                        .putLong("preferences_local_use_total", total_use_value)
                        .putLong("preferences_local_use_value1", internalExternalUsageSizeByDu[0])
                        .putLong("preferences_local_use_value2", internalExternalUsageSizeByDu[1])
                        .putLong("preferences_local_available_value1", internalExternalTotalAvailableSize[0])
                        .putLong("preferences_local_available_value2", internalExternalTotalAvailableSize[1]).commit();

            } catch (Exception e) {
                // Any failure is logged and swallowed, leaving the previous preference values in
                // place while the completion callback still fires.
                DebugLog.log(e);
            }
        }
    }
}
