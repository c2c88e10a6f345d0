package com.zendavel.tutkcontroller;

import android.content.Context;

import com.lanmetro.common.library.login.QCL_CloudInfo;
import com.lanmetro.debugtools.DebugLog;
import com.zendavel.tutkcontroller.definevalue.CloudDeviceConnectionInfo;

/**
 * Stand-in for the vendor's cloud link controller (not rebuilt). It searches and connects cloud
 * devices through the vendor's cloud and ID (QID) service, which is not here: no account is ever
 * signed in, so no device is found and the connection info stays empty.
 */
public class VlinkController1_1 {
    private static final String TAG = "VlinkController1_1 - ";

    private final CloudDeviceConnectionInfo mConnectionInfo = new CloudDeviceConnectionInfo();

    public VlinkController1_1(Context context) {
    }

    /** Whether the cloud's test site is used instead of the public one: never here. */
    public static boolean useAlphaSite() {
        return false;
    }

    /** How the last searched device was reached; empty, as no device is reached here. */
    public CloudDeviceConnectionInfo getCloudDeviceConnectionInfo() {
        return mConnectionInfo;
    }

    /** The cloud device id of the last searched device; "" as none is found. */
    public String getSearchDeviceId() {
        return "";
    }

    /** Signs the account out of the cloud; there is nothing to sign out, as none signs in. */
    public void signOutQid(QCL_CloudInfo cloudInfo, boolean keepDevice) {
        DebugLog.log(TAG + "signOutQid: no account is signed in");
    }
}
