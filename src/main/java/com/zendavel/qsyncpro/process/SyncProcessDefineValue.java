package com.zendavel.qsyncpro.process;

/**
 * Values of the sync process.
 */
public class SyncProcessDefineValue {

    /** How a file compares with its other copy (the NAS file, or the record kept of it). */
    public enum CompareResult {
        /** Same size and modification time: nothing to transfer. */
        EQUAL,
        /** The copies differ, or one of them is unknown. */
        DIFFERENT
    }
}
