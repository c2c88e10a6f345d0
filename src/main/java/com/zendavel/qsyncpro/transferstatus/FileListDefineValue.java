package com.zendavel.qsyncpro.transferstatus;

import com.zendavel.qsyncpro.commonType.EnumUtil;

/**
 * Groups of the task_status values of the TransferStatus table (see QsyncTransferDatabaseManager):
 * done, waiting or transferring, failed but retried by the app itself, and failed until the user
 * retries. The group decides the tab a task is listed in and the status icon of its pair folder.
 */
public class FileListDefineValue {

    /**
     * Done: 2 uploaded or downloaded, 100-103 renamed, deleted, moved or created (the set
     * QsyncTransferDatabaseManager counts as done).
     */
    private static final int[] DONE_STATUS = {2, 100, 101, 102, 103};
    /**
     * Waiting (0) or being uploaded (1) or downloaded (4).
     */
    private static final int[] EXECUTING_STATUS = {0, 1, 4};
    /**
     * Failed, taken up again by the app once its cause is gone: 3 failed (waiting for retry), 7
     * waits for Wi-Fi, 113 paused by a pair folder rescan, 114 waits for charging, 124 the NAS
     * backup job is working.
     */
    private static final int[] FAIL_AUTO_RETRY_STATUS = {3, 7, 113, 114, 124};
    /**
     * Done with a note, kept in the done group of the pair folder: 108 folder sync disabled, 109
     * file gone, 110 quota exceeded, 122/123 conflict resolved by renaming on the NAS or the
     * device, 126 share removed.
     */
    private static final int[] INFO_STATUS = {108, 109, 110, 122, 123, 126};

    private static boolean contains(int[] values, int status) {
        for (int value : values) {
            if (value == status) {
                return true;
            }
        }
        return false;
    }

    public static boolean isDone(int status) {
        return contains(DONE_STATUS, status);
    }

    /**
     * Waiting or transferring.
     */
    public static boolean isExecuting(int status) {
        return contains(EXECUTING_STATUS, status);
    }

    public static boolean isFailAutoRetry(int status) {
        return contains(FAIL_AUTO_RETRY_STATUS, status);
    }

    /**
     * Any other status that is not done, executing, auto retried or a note: stopped (5), skipped
     * (6), permission, authentication, certificate, space and NAS-side errors; the user retries.
     */
    public static boolean isFailManualRetry(int status) {
        return !isDone(status) && !isExecuting(status) && !isFailAutoRetry(status) && !contains(INFO_STATUS, status);
    }

    /**
     * The pair folder status a task status counts as: done SYNCED, executing SYNCING, paused
     * (5 stopped, 113) PAUSE, waiting for a condition WARING, notes INFO, other failures ERROR.
     */
    public static EnumUtil.PAIR_FOLDER_STATUS getStatusGroup(Integer status) {
        if (status == null) {
            return EnumUtil.PAIR_FOLDER_STATUS.UNKNOWN;
        }
        int value = status;
        if (isDone(value)) {
            return EnumUtil.PAIR_FOLDER_STATUS.SYNCED;
        }
        if (isExecuting(value)) {
            return EnumUtil.PAIR_FOLDER_STATUS.SYNCING;
        }
        if (value == 5 || value == 113) {
            return EnumUtil.PAIR_FOLDER_STATUS.PAUSE;
        }
        if (isFailAutoRetry(value)) {
            return EnumUtil.PAIR_FOLDER_STATUS.WARING;
        }
        if (contains(INFO_STATUS, value)) {
            return EnumUtil.PAIR_FOLDER_STATUS.INFO;
        }
        return EnumUtil.PAIR_FOLDER_STATUS.ERROR;
    }
}
