package com.zendavel.qnapcloudlinkp2p;

import android.content.Context;

import com.lanmetro.debugtools.DebugLog;

/**
 * Stand-in for the vendor's cloud log recording service (not rebuilt). Recording is only noted in
 * the debug log: nothing is sent anywhere, and the detailed P2P log stays off.
 */
public class CloudAPIController {
    public static boolean mIsOpenDetailLog = false;

    private static final CloudAPIController mInstance = new CloudAPIController();

    public static CloudAPIController getInstance() {
        return mInstance;
    }

    public void startRecordLog(Context context) {
        DebugLog.log("CloudAPIController - log recording on (stand-in: nothing is uploaded)");
    }

    public void stopRecordLog() {
        DebugLog.log("CloudAPIController - log recording off");
    }
}
