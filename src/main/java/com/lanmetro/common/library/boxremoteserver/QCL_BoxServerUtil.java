package com.lanmetro.common.library.boxremoteserver;

import android.os.Build;

import com.lanmetro.common.library.datastruct.QCL_Server;

import java.util.Locale;

/**
 * The app running on a NAS box device ("TAS"): an Android system on the NAS itself, which reaches
 * the NAS's own system under the host name QCL_Server.QTS_HOST.
 */
public class QCL_BoxServerUtil {

    /** Address of the NAS system as seen from the box's Android side. */
    public static final String QTS_HOSTIP = "127.0.0.1";

    /** Prefix of the NAS's own volume paths as the box reports them for local files. */
    public static final String TAS_DEFAULT_PRE_LOCAL_PATH = "/share/";

    private static final String TAS_MODEL_PREFIX = "TAS-";

    /** True when the app runs on a NAS box device, known by its model name "TAS-...". */
    public static boolean isTASDevice() {
        return Build.MODEL != null && Build.MODEL.toUpperCase(Locale.US).startsWith(TAS_MODEL_PREFIX);
    }

    /**
     * On a box device the NAS host name is replaced by its address; any other host is returned
     * as it is.
     */
    public static String transferHostNameToIP(String host) {
        if (host != null && isTASDevice() && host.equalsIgnoreCase(QCL_Server.QTS_HOST)) {
            return QTS_HOSTIP;
        }
        return host;
    }
}
