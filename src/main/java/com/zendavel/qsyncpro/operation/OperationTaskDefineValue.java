package com.zendavel.qsyncpro.operation;

/**
 * The operations an OperationAsyncTask runs, one per execute(...).
 */
public class OperationTaskDefineValue {

    public enum ActionCode {
        /** Lists the NAS folders the user may sync (the NAS's syncing-folder list). */
        GET_SYNCING_FOLDER_LIST
    }
}
