/*
 * Callbacks for network status, drawer connection display and action bar menu changes.
 */
package com.zendavel.qsyncpro.nasfilelist;

public interface INotifyToFragCallback {
    void onNetworkStatusChanged(boolean status);
    void onDrawerDisplayConnectChanged();
    void onActionBarMenuChanged();
}
