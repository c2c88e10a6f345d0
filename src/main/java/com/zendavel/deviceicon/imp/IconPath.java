package com.zendavel.deviceicon.imp;

/**
 * Where the icon of a device model is stored.
 */
public class IconPath {

    /**
     * Absolute path of the icon file.
     */
    public String path;

    public IconPath(String path) {
        this.path = path;
    }
}
