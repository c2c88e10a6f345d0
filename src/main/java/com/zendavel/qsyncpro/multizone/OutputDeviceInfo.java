package com.zendavel.qsyncpro.multizone;

/**
 * The output device media play on: a renderer that the NAS reaches (its id and name as the NAS
 * lists them, and its base type such as "Nas dlna device").
 */
public class OutputDeviceInfo {

    private String mRenderDeviceID = "";
    private String mRenderDeviceName = "";
    private String mRenderDeviceType = "";

    public String getRenderDeviceID() {
        return mRenderDeviceID;
    }

    public void setRenderDeviceID(String renderDeviceID) {
        mRenderDeviceID = renderDeviceID;
    }

    public String getRenderDeviceName() {
        return mRenderDeviceName;
    }

    public void setRenderDeviceName(String renderDeviceName) {
        mRenderDeviceName = renderDeviceName;
    }

    public String getRenderDeviceType() {
        return mRenderDeviceType;
    }

    public void setRenderDeviceType(String renderDeviceType) {
        mRenderDeviceType = renderDeviceType;
    }
}
