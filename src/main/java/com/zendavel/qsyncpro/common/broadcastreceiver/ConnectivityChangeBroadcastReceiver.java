package com.zendavel.qsyncpro.common.broadcastreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.zendavel.qsyncpro.transferstatus.TransferManager;
import com.zendavel.qsyncpro.transferstatus.TransferStatusManager;
import com.lanmetro.debugtools.DebugLog;

/**
 * Follows the device's network (registered by TransferService for CONNECTIVITY_ACTION): whether
 * one is connected, of which type, and whether that changed lately. On a change the Wi-Fi-only
 * transfer rule is applied again and the link status hears whether the device is online.
 */
public class ConnectivityChangeBroadcastReceiver extends BroadcastReceiver {

    private static final String TAG = "ConnectivityChangeBroadcastReceiver - ";

    /**
     * How long a change counts as recent: sessions made before it may be bound to the old
     * network, so callers verify them again during this time.
     */
    static final long CHANGE_PERIOD_MS = 30 * 1000;

    /** No network known yet counts as connected, so nothing waits before the first broadcast. */
    private static boolean sConnected = true;
    /** ConnectivityManager.TYPE_* of the connected network, -1 for none, -2 before any check. */
    private static int sNetworkType = -2;
    private static long sLastChangeTime = 0;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || !ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            return;
        }
        if (updateState(context)) {
            onConnectionChanged(context);
        }
    }

    /** True while the device has a connected network. */
    public static boolean isConnection() {
        return sConnected;
    }

    /** True when the network came, went or changed type in the last CHANGE_PERIOD_MS. */
    public static boolean isConnectionChanged() {
        return sLastChangeTime > 0 && System.currentTimeMillis() - sLastChangeTime < CHANGE_PERIOD_MS;
    }

    /**
     * Reads the network again (e.g. when a screen comes back, as broadcasts may have been held
     * back meanwhile) and treats a different type or state like a broadcast would.
     */
    public static void delayByNetworkType(Context context) {
        if (context == null) {
            return;
        }
        if (updateState(context)) {
            onConnectionChanged(context);
        }
    }

    /** Stores the current network; true when it differs from the one known before. */
    static synchronized boolean updateState(Context context) {
        boolean connected = false;
        int type = -1;
        try {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
            if (info != null && info.isConnected()) {
                connected = true;
                type = info.getType();
            }
        } catch (Exception e) {
            DebugLog.log(TAG + "cannot read the network: " + e);
            return false;
        }
        boolean first = sNetworkType == -2;
        boolean changed = !first && (connected != sConnected || type != sNetworkType);
        sConnected = connected;
        sNetworkType = type;
        if (changed) {
            sLastChangeTime = System.currentTimeMillis();
            DebugLog.log(TAG + "network changed, connected:" + connected + ", type:" + type);
        }
        return changed;
    }

    private static void onConnectionChanged(Context context) {
        try {
            TransferStatusManager.getInstance(context).onNetworkChanged(sConnected);
            TransferManager manager = TransferManager.getInstance();
            if (manager != null) {
                // The Wi-Fi-only rule is the one a network change concerns.
                manager.transferRuleBySettings(sConnected, false, true, false);
            }
        } catch (Exception e) {
            DebugLog.log(TAG + "cannot apply the change: " + e);
        }
    }
}
