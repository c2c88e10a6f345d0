/*
 * Shared enums and preference keys used to describe transfers: the kind of transfer, how a file's
 * processing ended, and which action a task performs. TransferTask and its subclasses such as
 * TransferMultiPart read and write these values.
 */
package com.zendavel.qsyncpro.transferstatus;

public class TransferStatusDefineValue {
    //preferences setting
    public static final String TRANSFER_PREFERENCES_UPLOAD_RULE = "upload_rule";
    /**
     * Preference keys under which the upload and download rules are stored.
     */
    public static final String TRANSFER_PREFERENCES_DOWNLOAD_RULE = "download_rule";
    /**
     * TransferMultiPart reports all of its bookkeeping and progress as TYPE_SYNC_UPLOAD.
     */
    public  enum TypeCode{
        TYPE_UNKNOW,
        TYPE_SYNC_UPLOAD,
        TYPE_SYNC_DOWNLOAD,
        TYPE_DOWNLOAD,
        TYPE_UPLOAD,
        TYPE_AUTO_UPLOAD,
        TYPE_SYNC,
        TYPE_CODE_MAX
    }

    /**
     * Outcome of processing a single file; the failed files of a batch upload are given FAILED.
     */
    public  enum ProcessCode{
        SUCCESS,
        FAILED,
        CONFLICT,
        UPLOAD_STATUS_PERMISSION_DENY,
        UPLOAD_STATUS_REMOTE_FOLDER_QUOTA_OR_PERMISSION_ERROR,
        FAILED_NO_SYSTEM_PERMISSION,
        UPLOAD_STATUS_ITEM_NOT_EXIST,
        UPLOAD_STATUS_NAS_FILE_ABNORMAL,
        UPLOAD_STATUS_QUOTA_ERROR,
        UPLOAD_STATUS_ILLEGAL_NAME
    }

    /**
     * TransferTask starts every task as NONE, and TransferMultiPart replaces it with UPLOAD.
     */
    public  enum ActionTodo{
        NONE,
        DOWNLOAD,
        UPLOAD,
        RENAME,
        RENAME_AT_LOCAL,
        DELETE,
        DELETE_AT_LOCAL,
        MOVE,
        MOVE_AT_LOCAL,
        MKDIR_AT_LOCAL,
        COPY_AT_LOCAL,
        UPLOAD_CONFIG,
        MKDIR
    }


}
