/*
 * Groups five enums used as shared constant sets by the sync code; they carry no behaviour of
 * their own.
 */
package com.zendavel.qsyncpro.commonType;

public final class EnumUtil {
    public enum FilterReason {
        FILTER_NONE,
        FILTER_EMPTY_PATH,
        FILTER_PAUSE_DISABLED_SYNC_FOLDER,
        FILTER_DEFAULT_NOT_SYNC_FOLDER,
        FILTER_REMOTE_PATH_IN_BLACK_LIST,
        FILTER_NOT_SYNC_FOLDER,
        FILTER_FILE_NAME,
        FILTER_SMART_DELETE;
    }

    /**
     * PairFolderInfo stores this status as its ordinal and reads it back through values(), so
     * inserting or reordering constants changes what stored numbers mean; SYNCED is the default
     * there.
     */
    public enum PAIR_FOLDER_STATUS {
        UNKNOWN,
        PAUSE,
        DISCONNECT,
        CONNECTING,
        WARING,
        SYNCING,
        ERROR_GLOBAL,
        ERROR_PAUSED,
        ERROR_ACCESS_DENY,
        ERROR_MANUALLY_BUT_SHOW_SYNCED,
        ERROR,
        MIGRATING,
        SYNCED,
        INFO,
        MAX_VALUE,
    }

    public enum DbBlackListAddBy {
        BY_SIBLING_FOLDER,
        BY_SELECT_SYNC,
    }

    public enum ResultSelectPairFolder {
        RESULT_OK,
        CONTAIN_SYNC_THIS_FOLDER,
        HAD_SET_AS_SYNC_FOLDER,
        CONTAIN_OFFLINE_BROWSING_FILE
    }

    public enum SyncMethod{
        Both,
        UploadOnly,
        DownloadOnly,
    }
}
