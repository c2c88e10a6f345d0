package com.zendavel.qdk.qtshttp.system.storagesnapshots;

import org.json.JSONObject;

/**
 * @file StorageSnapshotsPoolInfo.java
 * @class StorageSnapshotsPoolInfo
 * @brief A storage pool of a NAS whose storage is made of pools (ZFS)
 */
public class StorageSnapshotsPoolInfo
{
    private final int poolID;

    /** An entry of the "pools" list: id. */
    public StorageSnapshotsPoolInfo(JSONObject pool) {
        poolID = pool.optInt("id", 0);
    }

    public int getPoolID() {
        return poolID;
    }
}
