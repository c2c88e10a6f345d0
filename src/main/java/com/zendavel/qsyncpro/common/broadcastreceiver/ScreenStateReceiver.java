package com.zendavel.qsyncpro.common.broadcastreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lanmetro.debugtools.DebugLog;

/**
 * Hears the screen go on and off (registered by TransferService). While the screen is off the
 * system may hold network broadcasts back, so when it comes on the network is read again and a
 * change found is handled as a connectivity broadcast would be.
 */
public class ScreenStateReceiver extends BroadcastReceiver {

    private static final String TAG = "ScreenStateReceiver - ";

    private static ScreenStateReceiver sInstance = null;

    public static synchronized ScreenStateReceiver getInstance() {
        if (sInstance == null) {
            sInstance = new ScreenStateReceiver();
        }
        return sInstance;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }
        DebugLog.log(TAG + intent.getAction());
        if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
            ConnectivityChangeBroadcastReceiver.delayByNetworkType(context);
        }
    }
}
