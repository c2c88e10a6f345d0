package com.zendavel.deviceicon.imp;

/**
 * Callbacks of the device icon library.
 */
public interface IDeviceIcon {

    /**
     * Told on the main thread when the stored icon data changed, so that shown icons can be
     * loaded again.
     */
    interface DataChangeCallback {
        void onDeviceIconDataChanged();
    }
}
