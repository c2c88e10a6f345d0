package com.lanmetro.cerificate;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;

import com.lanmetro.debugtools.DebugLog;

import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The server certificates the app trusts although no authority vouches for them (a NAS usually
 * has a self-signed one). While the user's acceptance is in force for a server, the certificate
 * it presents is noted; after a login over SSL succeeds, addWhiteList keeps that certificate for
 * the server, so later connections to it are trusted while it presents the same certificate. A
 * certificate is kept as the SHA-256 digest of its encoding, in the app's preferences.
 */
public class CertificateHelper {

    private static final String TAG = "CertificateHelper - ";
    private static final String PREFERENCES_NAME = "certificate_white_list";

    /** Server unique id to the digest of the certificate last presented while accepted. */
    private static final ConcurrentHashMap<String, String> sSeenCertificates = new ConcurrentHashMap<String, String>();
    private static volatile Context sAppContext = null;

    /**
     * Keeps the certificate that the server presented during its last accepted connection as the
     * server's trusted one. Nothing happens when none was noted.
     */
    public static void addWhiteList(String serverUniqueId) {
        if (TextUtils.isEmpty(serverUniqueId)) {
            return;
        }
        String digest = sSeenCertificates.get(serverUniqueId);
        SharedPreferences preferences = getPreferences(null);
        if (digest == null || preferences == null) {
            return;
        }
        preferences.edit().putString(serverUniqueId, digest).apply();
        DebugLog.log(TAG + "white list: " + serverUniqueId);
    }

    /**
     * Forgets the trusted and the noted certificate of the server, e.g. when it is deleted.
     */
    public static void removeCertification(String serverUniqueId, Context context) {
        if (TextUtils.isEmpty(serverUniqueId)) {
            return;
        }
        sSeenCertificates.remove(serverUniqueId);
        SharedPreferences preferences = getPreferences(context);
        if (preferences != null) {
            preferences.edit().remove(serverUniqueId).apply();
        }
    }

    /**
     * Notes the certificate a server presented while the user's acceptance was in force.
     */
    public static void setSeenCertificate(Context context, String serverUniqueId, X509Certificate certificate) {
        if (context != null && sAppContext == null) {
            sAppContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }
        String digest = digest(certificate);
        if (!TextUtils.isEmpty(serverUniqueId) && digest != null) {
            sSeenCertificates.put(serverUniqueId, digest);
        }
    }

    /**
     * True when the certificate is the one kept for the server.
     */
    public static boolean isWhiteListed(Context context, String serverUniqueId, X509Certificate certificate) {
        if (TextUtils.isEmpty(serverUniqueId)) {
            return false;
        }
        SharedPreferences preferences = getPreferences(context);
        String digest = digest(certificate);
        return preferences != null && digest != null && digest.equals(preferences.getString(serverUniqueId, null));
    }

    private static SharedPreferences getPreferences(Context context) {
        Context preferencesContext = context != null ? context : sAppContext;
        if (preferencesContext == null) {
            DebugLog.log(TAG + "no context for the white list");
            return null;
        }
        return preferencesContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    private static String digest(X509Certificate certificate) {
        if (certificate == null) {
            return null;
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(certificate.getEncoded());
            return Base64.encodeToString(digest, Base64.NO_WRAP);
        } catch (Exception e) {
            DebugLog.log(e);
            return null;
        }
    }
}
