package com.zendavel.qdk.qtshttp.system;

import org.json.JSONObject;

/**
 * @file SYSAvailableAppEntry.java
 * @class SYSAvailableAppEntry
 * @brief An app the NAS's app center offers, from its app list
 */
public class SYSAvailableAppEntry
{
    private final String qpkgName;
    private final int installToVolumeSelectable;

    /** An entry of the "apps" list: name, volume_select. */
    public SYSAvailableAppEntry(JSONObject app) {
        qpkgName = app.optString("name", "");
        installToVolumeSelectable = app.optInt("volume_select", 0);
    }

    public String getQpkgName() {
        return qpkgName;
    }

    /** How the install volume may be chosen, as the NAS reports it (volume_select). */
    public int getInstallToVolumeSelectable() {
        return installToVolumeSelectable;
    }
}
