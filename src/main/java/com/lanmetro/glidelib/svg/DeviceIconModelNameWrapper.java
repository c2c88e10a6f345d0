package com.lanmetro.glidelib.svg;

import com.zendavel.deviceicon.imp.IconPath;

/**
 * Glide model for the icon of a NAS model (loaded through QBU_GlideModule's loader).
 */
public class DeviceIconModelNameWrapper {

    /**
     * Prefix of the cache keys of device icons.
     */
    private static final String CACHE_KEY_PREFIX = "DI_";

    private final String mModelName;
    private final IconPath mIconPath;

    /**
     * @param modelName the NAS model name
     * @param iconPath  the icon to load, or null to look it up by model name when loading
     */
    public DeviceIconModelNameWrapper(String modelName, IconPath iconPath) {
        mModelName = modelName;
        mIconPath = iconPath;
    }

    public String getModelName() {
        return mModelName;
    }

    public IconPath getIconPath() {
        return mIconPath;
    }

    public String getCacheKey() {
        return CACHE_KEY_PREFIX + mModelName + (mIconPath != null ? "_" + mIconPath.path : "");
    }
}
