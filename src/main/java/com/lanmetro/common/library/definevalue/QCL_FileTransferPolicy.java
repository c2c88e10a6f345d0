package com.lanmetro.common.library.definevalue;

/**
 * What a transfer does when its destination already holds a file of the same name.
 */
public class QCL_FileTransferPolicy {

    /** The rules; a rule's int value is its ordinal. */
    public enum OverWriteRule {
        /** Keep the existing file and leave the transfer skipped. */
        SKIP,
        /** Replace the existing file. */
        OVERWRITE
    }

    /** Int value of {@link OverWriteRule#OVERWRITE}. */
    public static final int OVERWRITE_RULE_OVERWRITE = 1;
}
