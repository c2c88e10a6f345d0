package com.zendavel.qsyncpro.common.util;

import com.lanmetro.common.library.util.QCL_FirmwareParserUtil;

/**
 * Feature checks on the version of the NAS sync service.
 */
public class VersionHelper {

    /**
     * True when the version is 4.0.1 or newer ("4.0.1.0512", "4.1"); the sync service reports
     * user descriptions (nicknames) from that version on. Empty or unreadable versions are older.
     */
    public static boolean isVersionThen_FourZeroOne(String version) {
        return QCL_FirmwareParserUtil.validNASFWversion("4.0.1", version);
    }
}
