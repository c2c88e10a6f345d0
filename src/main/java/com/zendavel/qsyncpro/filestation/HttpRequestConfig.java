package com.zendavel.qsyncpro.filestation;

import com.zendavel.qsyncpro.transferstatus.SyncUtils;

/**
 * Where the NAS answers the sync requests (func=qbox_...).
 */
public class HttpRequestConfig {

    private static final String CGI_QSYNC_SERVICE = "/cgi-bin/qsync/qsyncsrv.cgi?";
    private static final String CGI_FILE_MANAGER = "/cgi-bin/filemanager/utilRequest.cgi?";

    /**
     * The CGI path for the version of the NAS sync service, ending in "?" so that the parameters
     * follow: the sync service's own CGI when that version runs it (SyncUtils.isUseQsyncClustor),
     * else the file manager's.
     */
    public static String getCgiFile(String qsyncVersion) {
        return SyncUtils.isUseQsyncClustor(qsyncVersion) ? CGI_QSYNC_SERVICE : CGI_FILE_MANAGER;
    }
}
