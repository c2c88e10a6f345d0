package com.lanmetro.common.library.sdcard;

/**
 * One mounted storage volume, as listed by {@link QCL_SAFFunc#getStorageInfo}.
 */
public class QCL_StorageInfo {

    public enum StorageType {
        /** The primary (built-in) shared storage. */
        Internal,
        /** A removable SD card. */
        ExternalSD,
        /** A removable USB drive. */
        USB
    }

    /** Root of the volume, without a trailing separator, e.g. "/storage/1234-5678". */
    public String mAbsolutePath;
    /** Volume UUID, e.g. "1234-5678"; null for the primary storage. */
    public String mUUID;
    /** "usb" or "sd" for removable volumes, "" for built-in storage. */
    public String mSubSystem;
    public StorageType mStorageType;
    /** "Yes" when the volume is emulated on internal storage, otherwise "No". */
    public String mIsEmulated;

    QCL_StorageInfo(String absolutePath, String uuid, String subSystem, StorageType storageType, boolean isEmulated) {
        mAbsolutePath = absolutePath;
        mUUID = uuid;
        mSubSystem = subSystem;
        mStorageType = storageType;
        mIsEmulated = isEmulated ? "Yes" : "No";
    }
}
