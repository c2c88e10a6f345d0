package com.zendavel.qsyncpro.preference;

/**
 * The name-conflict policies of folder sync, by the codes stored in the server profile
 * ("conflict_policy") and set on the NAS: 1 rename the local file, 2 rename the file on the NAS,
 * 3 replace the NAS file with the local one (upload), 4 replace the local file with the NAS one
 * (download), 5 ask each time. Each array maps a position in a list of choices to its code.
 */
public class PreferenceDefineValue {

    /**
     * The settings list, in the order of the labels of the string array
     * set_up_policies_to_handle_name_conflicts_during_file_synchronization: ask each time (the
     * default, also shown when no value matches), rename on the NAS, rename local, upload, download.
     */
    public static final int[] mOptionOrder = {5, 2, 1, 3, 4};

    /** The conflict dialog of two-way sync: rename on the NAS, rename local, upload, download. */
    public static final int[] mOptionOrderUserSelect = {2, 1, 3, 4};

    /** The conflict dialog of download-only sync: rename local, download. */
    public static final int[] mOptionOrderUserSelectDownloadOnly = {1, 4};

    /** The conflict dialog of upload-only sync: rename on the NAS, upload. */
    public static final int[] mOptionOrderUserSelectUploadOnly = {2, 3};
}
