/*
 * Holds storage limits for internal and external storage: each total size, the chosen size, and
 * the index of that choice in a dialog. createDefaultSettings reads both totals and asks
 * createAvailableSizeOption for four candidate sizes per storage. It then picks option index 1 for
 * both storages and returns null if anything throws.
 */
package com.zendavel.qsyncpro.commonType;

import android.content.Context;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.lanmetro.common.library.sdcard.QCL_StorageHelper;
import com.lanmetro.debugtools.DebugLog;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE)
public final class QsyncStorageInfo {
    /**
     * A value of -1 here means the storage total could not be read, as createDefaultSettings
     * checks.
     */
    public long internalSDTotalSize;    // The total size of storage of device.
    public long externalSDTotalSize;
    public long internalSDSelectSize;   // The size that Dialog user selected.
    public long externalSDSelectSize;
    public int internalSDDialogSelectIndex;
    public int externalSDDialogSelectIndex;

    private QsyncStorageInfo() { }

    public QsyncStorageInfo(long internalSDTotalSize, long externalSDTotalSize, long internalSDSelectSize, long externalSDSelectSize, int internalSDDialogSelectIndex, int externalSDDialogSelectIndex) {
        this.internalSDTotalSize = internalSDTotalSize;
        this.externalSDTotalSize = externalSDTotalSize;
        this.internalSDSelectSize = internalSDSelectSize;
        this.externalSDSelectSize = externalSDSelectSize;
        this.internalSDDialogSelectIndex = internalSDDialogSelectIndex;
        this.externalSDDialogSelectIndex = externalSDDialogSelectIndex;
    }

    public static QsyncStorageInfo createDefaultSettings(Context context) {
        try {
            long iTotalSize = QCL_StorageHelper.getTotalSize(context, true);
            // A total of -1 is treated as no storage, giving an option array of -1, so the chosen
            // size is -1 too.
            long[] internalSDAvailableSpaceOption = iTotalSize != -1 ? createAvailableSizeOption(context, true) : new long[]{-1, -1, -1, -1};
            long eTotalSize = QCL_StorageHelper.getTotalSize(context, false);
            long[] externalSDAvailableSpaceOption = eTotalSize != -1 ? createAvailableSizeOption(context, false) : new long[]{-1, -1, -1, -1};
            return new QsyncStorageInfo(iTotalSize, eTotalSize, internalSDAvailableSpaceOption[1], externalSDAvailableSpaceOption[1], 1, 1);
        } catch (Exception e) {
            DebugLog.log(e);
        }
        return null;
    }

    /**
     * Returns four ascending sizes: an eighth, a quarter and a half of the largest power of two
     * not above the total, then that power itself; null if the size lookup throws.
     */
    public static long[] createAvailableSizeOption(Context context, boolean isInternal) {
        try {
            long[] availableSizeOption = new long[4];
            long totalSize = QCL_StorageHelper.getTotalSize(context, isInternal);
            int bitOffset = 0;
            while ((2L << bitOffset) <= totalSize) bitOffset++;
            bitOffset--;
            availableSizeOption[0] = 2L << (bitOffset - 3);
            availableSizeOption[1] = 2L << (bitOffset - 2);
            availableSizeOption[2] = 2L << (bitOffset - 1);
            availableSizeOption[3] = 2L << bitOffset;
            return availableSizeOption;
        } catch (Exception e) {
            DebugLog.log(e);
        }
        return null;
    }
}
