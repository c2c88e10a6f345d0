/*
 * Holds the settings and live state of one pairing between a local folder and a remote folder on a
 * server. Jackson serialises it through its fields only, since getter and setter detection is
 * switched off, and the private no-argument constructor lets Jackson build instances. The status
 * is kept as an int ordinal of PAIR_FOLDER_STATUS, so it serialises as a number, and getStatus and
 * setStatus translate it.
 */
package com.zendavel.qsyncpro.commonType;

import android.content.Context;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.zendavel.qsyncpro.common.broadcastreceiver.ExternalStorageReceiver;
import com.zendavel.qsyncpro.nasfilelist.FolderSyncPairManager;
import com.zendavel.qsyncpro.transferstatus.SyncUtils;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE)
public final class PairFolderInfo {
    public boolean isSyncing = false;
    public boolean isTeamFolder = false;

    private boolean isErrorPaused = false;
    private boolean isNasPairFolderLost = false;
    private boolean isNasRealPathLost = false;
    private boolean isPermissionDeny = false;
    /**
     * Defaults to SYNCED; getStatus indexes values() with it, so a number outside the enum's range
     * throws ArrayIndexOutOfBoundsException.
     */
    private int status = EnumUtil.PAIR_FOLDER_STATUS.SYNCED.ordinal();
    private boolean isAlreadyPaused = false;

    public String serverUniqueId;
    public String serverUid;
    public String localPath;
    public String remotePath;
    public String sdcardUUID;

    public EnumUtil.SyncMethod syncMethod;
    public boolean enabled;
    public long maxQsyncLog;
    public String remoteRoot;
    public int groupStatus;
    public String nasRealPath;

    private PairFolderInfo() { }

    public PairFolderInfo(Context context, String serverUniqueId, String serverUid, String localPath, String remotePath, String nasRealPath, final EnumUtil.SyncMethod syncMethod, boolean enabled, boolean isTeamFolderFlag, long maxQsyncLog) {
        this.serverUniqueId = serverUniqueId;
        this.serverUid = serverUid;
        this.localPath = localPath;
        this.remotePath = remotePath;
        this.nasRealPath = nasRealPath;
        this.syncMethod = syncMethod;
        this.enabled = enabled;
        isTeamFolder = isTeamFolderFlag;
        this.maxQsyncLog = maxQsyncLog;
        // remoteRoot is the root folder with its first slash removed; for example, if
        // getRootFolder returns "/Public" for "/Public/docs", remoteRoot becomes "Public". With an
        // empty root it stays null.
        if (SyncUtils.isStringNotEmpty(SyncUtils.getRootFolder(remotePath))) {
            this.remoteRoot = SyncUtils.getRootFolder(this.remotePath).replaceFirst("/", "");
        }
    }

	/**
	 * Looks up the SD card id for localPath only when that path has a non-empty root folder;
	 * otherwise sdcardUUID keeps its current value.
	 */
	public void setSdcardUUID(Context context) {
		if (SyncUtils.isStringNotEmpty(SyncUtils.getRootFolder(this.localPath))) {
			this.sdcardUUID = ExternalStorageReceiver.getInstance().getSdUUID(context, this.localPath);
		}
	}

    /**
     * isAlreadyPaused becomes true only when the pair is already disabled, is disabled again, and
     * the server is not in pause-all; enabling always clears it. Example: with enabled false,
     * setEnabled(false) outside pause-all sets it, while the same call under pause-all leaves it
     * unchanged.
     */
    public void setEnabled(boolean flag) {
        if (!FolderSyncPairManager.getInstance(null).isPauseAll(serverUniqueId)) {
            if (enabled == false && flag == false) {
                isAlreadyPaused = true;
            }
        }
        if (flag) {
            isAlreadyPaused = false;
        }
        enabled = flag;
    }

    public void setStatus(EnumUtil.PAIR_FOLDER_STATUS status) {
        this.status = status.ordinal();
    }

    public EnumUtil.PAIR_FOLDER_STATUS getStatus() {
        return EnumUtil.PAIR_FOLDER_STATUS.values()[status];
    }

    public int getGroupStatus() {
        return groupStatus;
    }

    public void setGroupStatus(int groupStatus) {
        this.groupStatus = groupStatus;
    }

    public String getLocalPath() {
        return localPath;
    }

    public boolean isErrorPaused() {
        return isErrorPaused;
    }

    public void setErrorPaused(boolean errorPaused) {
        isErrorPaused = errorPaused;
    }

    public boolean isNasPairFolderLost() {
        return isNasPairFolderLost;
    }

    public void setNasPairFolderLost(boolean nasPairFolderLost) {
        isNasPairFolderLost = nasPairFolderLost;
    }

    public boolean isNasRealPathLost() {
        return isNasRealPathLost;
    }

    public void setNasRealPathLost(boolean nasRealPathLost) {
        isNasRealPathLost = nasRealPathLost;
    }

    public boolean isPermissionDeny() {
        return isPermissionDeny;
    }

    public void setPermissionDeny(boolean permissionDeny) {
        isPermissionDeny = permissionDeny;
    }

    public boolean isAlreadyPaused() {
        return isAlreadyPaused;
    }
}
