package com.lanmetro.common.library.ping;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.lanmetro.debugtools.DebugLog;

/**
 * Checks the network after the cloud link dropped. The cloud relay that a ping would reach is
 * part of the cloud service, which is not in this build (no cloud device is ever set up), so no
 * packet is sent: the state of the active network is written to the debug log.
 */
public class QCL_MobilePingHelper {
    private static final String TAG = "QCL_MobilePingHelper - ";

    public static void doPing(Context context) {
        if (context == null) {
            return;
        }
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;
        if (networkInfo == null) {
            DebugLog.log(TAG + "no active network");
        } else {
            DebugLog.log(TAG + "network " + networkInfo.getTypeName() + ", connected:" + networkInfo.isConnected());
        }
    }
}
