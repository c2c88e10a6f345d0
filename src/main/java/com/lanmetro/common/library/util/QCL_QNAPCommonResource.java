package com.lanmetro.common.library.util;

import android.content.Context;
import android.text.TextUtils;

import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.debugtools.DebugLog;
import com.lanmetro.util.HttpRequestSSLUtil;

import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

/**
 * NAS facts shared by the maker's apps: the default system port, the cloud-link host names
 * (hosts under the cloud domain) and model checks.
 */
public class QCL_QNAPCommonResource {

    private static final String TAG = "QCL_QNAPCommonResource - ";
    /** The NAS system port when SSL is off. */
    public static final int SYSTEM_PORT_SSL_OFF_INT = 8080;
    private static final String KEY_CLOUD_DOMAIN = "cloud_domain";
    private static final String DEFAULT_CLOUD_DOMAIN = "cloudlink.example";

    private static volatile String sCloudDomain = DEFAULT_CLOUD_DOMAIN;

    /**
     * Takes the cloud domain from the "cloud_domain" line of the Vlink_Info_1_1.txt asset when
     * there is one; otherwise the default stays.
     */
    public static void updateMyqnapcloudDefString(Context context) {
        String domain = QCL_HelperUtil.readVlinkInfo(context, KEY_CLOUD_DOMAIN);
        if (!TextUtils.isEmpty(domain)) {
            sCloudDomain = trimDots(domain.toLowerCase(Locale.US));
        }
        DebugLog.log(TAG + "cloud domain: " + sCloudDomain);
    }

    /**
     * True when the host is a name under the cloud domain, e.g. "mynas.<domain>".
     */
    public static boolean checkIsMyQNAPcloud(String host) {
        if (TextUtils.isEmpty(host)) {
            return false;
        }
        return trimDots(host.trim().toLowerCase(Locale.US)).endsWith("." + sCloudDomain);
    }

    /**
     * True when the address holds the cloud domain anywhere, e.g. in a URL or with a port.
     */
    public static boolean checkHasQNAPcloudName(String address) {
        return !TextUtils.isEmpty(address) && address.toLowerCase(Locale.US).contains(sCloudDomain);
    }

    /**
     * The server's cloud name as a full host name when it has one (a bare device name gets the
     * cloud domain added), otherwise its host.
     */
    public static String getFullHostName(QCL_Server server) {
        String cloudName = server.getMycloudnas();
        if (TextUtils.isEmpty(cloudName)) {
            return server.getHost() == null ? "" : server.getHost();
        }
        return checkIsMyQNAPcloud(cloudName) ? cloudName : trimDots(cloudName) + "." + sCloudDomain;
    }

    /**
     * The cloud host name through which the server can be reached by cloud link, or "" when it
     * has none.
     */
    public static String getVlinkHostName(QCL_Server server) {
        if (server == null) {
            return "";
        }
        String name = getFullHostName(server);
        return checkIsMyQNAPcloud(name) ? name : "";
    }

    /**
     * Clears what a login left on the server so the next login starts afresh: the login token,
     * the last connected address and port and the lists of addresses tried. The account and the
     * saved password stay. Returns the same server, for the caller to store.
     */
    public static QCL_Server cleanSever(QCL_Server server, Context context) {
        if (server == null) {
            return null;
        }
        server.setQtoken("");
        server.setLastConnectAddr("");
        server.setLastConnectPort("");
        server.cleanLoginRelatedList();
        return server;
    }

    /**
     * Sets up the https connection for the server: see HttpRequestSSLUtil.
     */
    public static void setConnectionInfo(HttpsURLConnection connection, String serverUniqueId, boolean certificatePass, Context context) {
        new HttpRequestSSLUtil(context, serverUniqueId, certificatePass).setConnectionInfo(connection);
    }

    /**
     * True for the boat-type device models, whose model name holds "boat".
     */
    public static boolean isQboat(String modelName) {
        return modelName != null && modelName.toLowerCase(Locale.US).contains("boat");
    }

    /**
     * True for a cloud-hosted NAS, whose display model name holds "cloud".
     */
    public static boolean isQtsCloud(String displayModelName) {
        return displayModelName != null && displayModelName.toLowerCase(Locale.US).contains("cloud");
    }

    private static String trimDots(String name) {
        int start = 0;
        int end = name.length();
        while (start < end && name.charAt(start) == '.') {
            start++;
        }
        while (end > start && name.charAt(end - 1) == '.') {
            end--;
        }
        return name.substring(start, end);
    }
}
