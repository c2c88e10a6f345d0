package com.lanmetro.common.library.startupwizard;

import android.content.Context;

import com.lanmetro.debugtools.DebugLog;

/**
 * Usage analytics of the app's requests. The analytics service of the cloud is not in this
 * build, so an event is kept in the debug log only, and only after the user accepted the
 * privacy terms.
 */
public class QCL_PrivacyUtil {
    private static final String TAG = "QCL_PrivacyUtil - ";

    /**
     * Records one event: its category and action, when it started (ms), the connection type,
     * its status and message, and the server it concerns.
     */
    public static void addCgiAnalytics(Context context, String category, String action, long startTime,
                                       String connectType, String status, String message, String serverId) {
        if (!QCL_NewPrivacyUtil.isUserAccepted(context)) {
            return;
        }
        DebugLog.log(TAG + category + " / " + action + ", start:" + startTime + ", type:" + connectType
                + ", status:" + status + ", message:" + message + ", server:" + serverId);
    }
}
