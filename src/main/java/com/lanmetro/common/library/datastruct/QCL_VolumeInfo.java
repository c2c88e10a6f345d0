package com.lanmetro.common.library.datastruct;

/**
 * A NAS volume, or a storage pool on a ZFS NAS, that an app package can be installed to.
 */
public class QCL_VolumeInfo {

    private final boolean mIsStoragePool;
    private String mVolumeLabel = "";
    private int mVolumeNumber = 0;

    public QCL_VolumeInfo() {
        this(false);
    }

    /**
     * @param isStoragePool true when the entry is a storage pool rather than a volume
     */
    public QCL_VolumeInfo(boolean isStoragePool) {
        mIsStoragePool = isStoragePool;
    }

    public boolean isStoragePool() {
        return mIsStoragePool;
    }

    public String getVolumeLabel() {
        return mVolumeLabel;
    }

    public void setVolumeLabel(String volumeLabel) {
        mVolumeLabel = volumeLabel;
    }

    /**
     * The volume number, or the pool id for a storage pool.
     */
    public int getVolumeNumber() {
        return mVolumeNumber;
    }

    public void setVolumeNumber(int volumeNumber) {
        mVolumeNumber = volumeNumber;
    }
}
