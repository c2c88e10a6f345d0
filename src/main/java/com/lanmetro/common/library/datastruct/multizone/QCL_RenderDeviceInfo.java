package com.lanmetro.common.library.datastruct.multizone;

/**
 * A media renderer that the NAS can stream to (DLNA, AirPlay or Chromecast behind the NAS), as
 * the NAS lists it.
 */
public class QCL_RenderDeviceInfo {

    private String mDeviceID = "";
    private String mDeviceName = "";
    private String mBaseDeviceType = "";

    public String getDeviceID() {
        return mDeviceID;
    }

    public void setDeviceID(String deviceID) {
        mDeviceID = deviceID;
    }

    public String getDeviceName() {
        return mDeviceName;
    }

    public void setDeviceName(String deviceName) {
        mDeviceName = deviceName;
    }

    /**
     * The NAS's kind of device, for example "Nas dlna device", "Nas Airplay device" or
     * "Nas chromecast device".
     */
    public String getBaseDeviceType() {
        return mBaseDeviceType;
    }

    public void setBaseDeviceType(String baseDeviceType) {
        mBaseDeviceType = baseDeviceType;
    }
}
