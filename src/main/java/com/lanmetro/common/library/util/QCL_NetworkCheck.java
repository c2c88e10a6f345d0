package com.lanmetro.common.library.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Enumeration;

/**
 * Network state. A check with a context stores the result, which isAvailable, getConnectiveType
 * and is3GConnected then give without a context.
 */
public class QCL_NetworkCheck {

    private static final int CONNECTIVE_TYPE_NONE = 0;
    private static final int CONNECTIVE_TYPE_MOBILE = 1;
    private static final int CONNECTIVE_TYPE_WIFI = 2;
    private static final int CONNECTIVE_TYPE_OTHER = 3;

    private static volatile boolean sAvailable = false;
    private static volatile int sConnectiveType = CONNECTIVE_TYPE_NONE;

    /**
     * True when the active network is connected. Stores the result and the connection type.
     */
    public static boolean networkIsAvailable(Context context) {
        boolean available = false;
        int type = CONNECTIVE_TYPE_NONE;
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        if (info != null && info.isConnected()) {
            available = true;
            switch (info.getType()) {
                case ConnectivityManager.TYPE_WIFI:
                    type = CONNECTIVE_TYPE_WIFI;
                    break;
                case ConnectivityManager.TYPE_MOBILE:
                    type = CONNECTIVE_TYPE_MOBILE;
                    break;
                default:
                    type = CONNECTIVE_TYPE_OTHER;
                    break;
            }
        }
        sAvailable = available;
        sConnectiveType = type;
        return available;
    }

    /**
     * The same check as networkIsAvailable.
     */
    public static boolean isNetworkAvailable(Context context) {
        return networkIsAvailable(context);
    }

    /**
     * The result of the last check.
     */
    public static boolean isAvailable() {
        return sAvailable;
    }

    /**
     * The connection type of the last check: 0 none, 1 mobile data, 2 Wi-Fi, 3 other (e.g.
     * Ethernet).
     */
    public static int getConnectiveType() {
        return sConnectiveType;
    }

    /**
     * True when the last check found a mobile-data connection.
     */
    public static boolean is3GConnected() {
        return sAvailable && sConnectiveType == CONNECTIVE_TYPE_MOBILE;
    }

    /**
     * The first non-loopback address of the device, IPv4 or IPv6 as asked (without an IPv6 zone),
     * or "" when there is none.
     */
    public static String getIPAddress(boolean useIPv4) {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            if (interfaces == null) {
                return "";
            }
            for (NetworkInterface networkInterface : Collections.list(interfaces)) {
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    if (address.isLoopbackAddress()) {
                        continue;
                    }
                    if (useIPv4 && address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                    if (!useIPv4 && address instanceof Inet6Address) {
                        String text = address.getHostAddress();
                        int zone = text.indexOf('%');
                        return zone < 0 ? text : text.substring(0, zone);
                    }
                }
            }
        } catch (SocketException e) {
            return "";
        }
        return "";
    }
}
