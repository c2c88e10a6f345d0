package com.lanmetro.common.library.login;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.lanmetro.debugtools.DebugLog;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The parameters by which a login request tells the NAS which client signs in, so that the NAS
 * can keep a login token per client.
 */
public class QCL_LoginClientUtil {
    private static final String TAG = "QCL_LoginClientUtil - ";

    /**
     * Returns "&amp;client_app=&lt;appId&gt;&amp;client_agent=&lt;device model&gt;&amp;client_id=&lt;id&gt;",
     * URL-encoded, for appending to a request's query. The id is the MD5 (hex) of the device's
     * Android ID, the app id and the user name, so it stays the same for one user of this app on
     * this device.
     */
    public static String generateClientParam(Context context, String appId, String user) {
        String app = appId != null ? appId : "";
        String agent = (Build.MANUFACTURER + " " + Build.MODEL).trim();
        String androidId = null;
        if (context != null) {
            androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        String clientId = md5((androidId != null ? androidId : "") + app + (user != null ? user : ""));
        return "&client_app=" + encode(app) + "&client_agent=" + encode(agent) + "&client_id=" + clientId;
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    private static String md5(String value) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            DebugLog.log(TAG + e);
            return "";
        }
    }
}
