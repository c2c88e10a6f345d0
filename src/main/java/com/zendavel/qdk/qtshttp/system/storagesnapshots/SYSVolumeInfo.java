package com.zendavel.qdk.qtshttp.system.storagesnapshots;

import org.json.JSONObject;

/**
 * @file SYSVolumeInfo.java
 * @class SYSVolumeInfo
 * @brief A storage volume of the NAS
 */
public class SYSVolumeInfo
{
    private final int volumeNumber;
    private final String volumeLabel;
    private final int volumeStatus;

    /** An entry of the "volumes" list: number, label, status. */
    public SYSVolumeInfo(JSONObject volume) {
        volumeNumber = volume.optInt("number", 0);
        volumeLabel = volume.optString("label", "");
        volumeStatus = volume.optInt("status", 0);
    }

    public int getVolumeNumber() {
        return volumeNumber;
    }

    public String getVolumeLabel() {
        return volumeLabel;
    }

    /** Below 0 for a failed volume. */
    public int getVolumeStatus() {
        return volumeStatus;
    }
}
