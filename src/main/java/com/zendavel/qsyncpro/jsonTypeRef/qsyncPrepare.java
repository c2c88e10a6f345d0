package com.zendavel.qsyncpro.jsonTypeRef;

/**
 * The NAS's identity as the sync service reports it before login (qsyncsrvPrepare.cgi or
 * filemanager/qsyncPrepare.cgi) and after it (func=qbox_get_nas_uid): MAC0 (12 hex digits without
 * separators; AuthController formats it in place), CUID, SUID (the NAS's id for the sync service),
 * UID (the user's id), the versions of the sync service and the boot / backup flags. Read with
 * Jackson, keys matched in any case; unknown keys are ignored by the callers' mappers.
 */
public class qsyncPrepare {

    private String MAC0 = null;
    private String CUID = "";
    private String SUID = "";
    private String UID = "";
    private String qsync_version = "";
    private String versioning_version = null;
    private String qsync_qpkg_version = "";
    /** 1 while the NAS is still starting up. */
    private int is_booting = 0;
    /** 1 while a backup or restore of the NAS runs. */
    private int is_backuping_restoring = 0;

    public String getMAC0() {
        return MAC0;
    }

    public void setMAC0(String MAC0) {
        this.MAC0 = MAC0;
    }

    public String getCUID() {
        return CUID;
    }

    public void setCUID(String CUID) {
        this.CUID = CUID;
    }

    public String getSUID() {
        return SUID;
    }

    public void setSUID(String SUID) {
        this.SUID = SUID;
    }

    public String getUID() {
        return UID;
    }

    public void setUID(String UID) {
        this.UID = UID;
    }

    public String getQsync_version() {
        return qsync_version;
    }

    public void setQsync_version(String qsync_version) {
        this.qsync_version = qsync_version;
    }

    public String getVersioning_version() {
        return versioning_version;
    }

    public void setVersioning_version(String versioning_version) {
        this.versioning_version = versioning_version;
    }

    public String getQsync_qpkg_version() {
        return qsync_qpkg_version;
    }

    public void setQsync_qpkg_version(String qsync_qpkg_version) {
        this.qsync_qpkg_version = qsync_qpkg_version;
    }

    public int getIs_booting() {
        return is_booting;
    }

    public void setIs_booting(int is_booting) {
        this.is_booting = is_booting;
    }

    public int getIs_backuping_restoring() {
        return is_backuping_restoring;
    }

    public void setIs_backuping_restoring(int is_backuping_restoring) {
        this.is_backuping_restoring = is_backuping_restoring;
    }
}
