package com.zendavel.qdk.qtshttp.system.appcenter;

import org.json.JSONObject;

/**
 * @file SYSAppCenterQPKGEntry.java
 * @class SYSAppCenterQPKGEntry
 * @brief An app package of the NAS's app center and its install state. A new entry names the
 *        package by type (setQpkgType); QtsHttpSystem.getQPKGStatus returns entries read from
 *        the NAS.
 *
 * Status: -1 no install task, 0 queued, 1 downloading, 2 downloaded, 3 installing, 5 installed.
 */
public class SYSAppCenterQPKGEntry
{
    /** The sync service's package. */
    public static final int QPKG_TYPE_SYNC_SERVER = 7;

    private int qpkgType = -1;
    private String qpkgName = "";
    private int qpkgStatus = -1;
    private int qpkgDownloadPercent = -1;
    private int qpkgInstallPercent = -1;
    private boolean installed = false;
    private boolean enabled = false;

    public SYSAppCenterQPKGEntry() {
    }

    /** An entry of that type read from the NAS's "qpkg" reply. */
    public SYSAppCenterQPKGEntry(int qpkgType, JSONObject qpkg) {
        this.qpkgType = qpkgType;
        qpkgName = qpkg.optString("name", "");
        qpkgStatus = qpkg.optInt("state", -1);
        qpkgDownloadPercent = qpkg.optInt("download_percent", -1);
        qpkgInstallPercent = qpkg.optInt("install_percent", -1);
        installed = qpkg.optInt("installed", 0) == 1;
        enabled = qpkg.optInt("enabled", 0) == 1;
    }

    public void setQpkgType(int qpkgType) {
        this.qpkgType = qpkgType;
    }

    public int getQpkgType() {
        return qpkgType;
    }

    /** The package's name on the NAS: as read, or the name of the entry's type. */
    public String getQpkgName() {
        if (!qpkgName.isEmpty()) {
            return qpkgName;
        }
        return qpkgType == QPKG_TYPE_SYNC_SERVER ? "QsyncServer" : "";
    }

    public int getQpkgStatus() {
        return qpkgStatus;
    }

    /** Download progress in percent, -1 when not known. */
    public int getQpkgDownloadPercent() {
        return qpkgDownloadPercent;
    }

    /** Install progress in percent, -1 when not known. */
    public int getQpkgInstallPercent() {
        return qpkgInstallPercent;
    }

    public boolean isInstalled() {
        return installed;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
