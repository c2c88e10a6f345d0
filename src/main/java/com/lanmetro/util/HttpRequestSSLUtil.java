package com.lanmetro.util;

import android.content.Context;

import com.lanmetro.cerificate.CertificateHelper;
import com.lanmetro.debugtools.DebugLog;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * The trust decisions for an https connection to a NAS. A certificate and host name that the
 * system trusts always pass. Otherwise:
 * - verifier state 0 (the user accepted the server's certificate, or the caller asks for no
 *   check): any certificate and host name pass, and the certificate is noted for the server so
 *   CertificateHelper.addWhiteList can keep it after a successful login;
 * - verifier state 1 (check): only the certificate kept for the server passes, whatever host
 *   name it was reached by; anything else fails the handshake, which the callers report as a
 *   certificate error so the user can be asked.
 */
public class HttpRequestSSLUtil {

    private static final String TAG = "HttpRequestSSLUtil - ";
    private static final int VERIFIER_STATE_PASS = 0;
    private static final int VERIFIER_STATE_CHECK = 1;

    private final Context mContext;
    private final String mServerUniqueId;
    private int mVerifierState;

    /**
     * certificatePass: the user accepted the server's certificate; it gives state 0, else 1.
     */
    public HttpRequestSSLUtil(Context context, String serverUniqueId, boolean certificatePass) {
        mContext = context;
        mServerUniqueId = serverUniqueId == null ? "" : serverUniqueId;
        mVerifierState = certificatePass ? VERIFIER_STATE_PASS : VERIFIER_STATE_CHECK;
    }

    /**
     * 0 lets any certificate pass, any other value checks it (see the class note).
     */
    public void setVerifierState(int state) {
        mVerifierState = state == VERIFIER_STATE_PASS ? VERIFIER_STATE_PASS : VERIFIER_STATE_CHECK;
    }

    /**
     * Puts the trust decisions on the connection; call it before the connection is opened. When the
     * system's trust store cannot be loaded, the connection keeps the system's own checks.
     */
    public void setConnectionInfo(HttpsURLConnection connection) {
        if (connection == null) {
            return;
        }
        try {
            final X509TrustManager systemTrustManager = getSystemTrustManager();
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, new TrustManager[]{new ServerTrustManager(systemTrustManager)}, null);
            connection.setSSLSocketFactory(sslContext.getSocketFactory());
            final HostnameVerifier systemVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
            connection.setHostnameVerifier(new HostnameVerifier() {
                @Override
                public boolean verify(String hostname, SSLSession session) {
                    if (mVerifierState == VERIFIER_STATE_PASS || systemVerifier.verify(hostname, session)) {
                        return true;
                    }
                    return CertificateHelper.isWhiteListed(mContext, mServerUniqueId, getServerCertificate(session));
                }
            });
        } catch (GeneralSecurityException e) {
            DebugLog.log(e);
        }
    }

    private static X509TrustManager getSystemTrustManager() throws GeneralSecurityException {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init((KeyStore) null);
        for (TrustManager trustManager : factory.getTrustManagers()) {
            if (trustManager instanceof X509TrustManager) {
                return (X509TrustManager) trustManager;
            }
        }
        throw new GeneralSecurityException("no X509TrustManager");
    }

    private static X509Certificate getServerCertificate(SSLSession session) {
        try {
            Certificate[] certificates = session.getPeerCertificates();
            if (certificates != null && certificates.length > 0 && certificates[0] instanceof X509Certificate) {
                return (X509Certificate) certificates[0];
            }
        } catch (SSLPeerUnverifiedException e) {
            DebugLog.log(e);
        }
        return null;
    }

    private class ServerTrustManager implements X509TrustManager {

        private final X509TrustManager mSystemTrustManager;

        ServerTrustManager(X509TrustManager systemTrustManager) {
            mSystemTrustManager = systemTrustManager;
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            mSystemTrustManager.checkClientTrusted(chain, authType);
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            try {
                mSystemTrustManager.checkServerTrusted(chain, authType);
                return;
            } catch (CertificateException e) {
                if (chain == null || chain.length == 0) {
                    throw e;
                }
                if (mVerifierState == VERIFIER_STATE_PASS) {
                    CertificateHelper.setSeenCertificate(mContext, mServerUniqueId, chain[0]);
                    return;
                }
                if (CertificateHelper.isWhiteListed(mContext, mServerUniqueId, chain[0])) {
                    return;
                }
                DebugLog.log(TAG + "certificate not trusted for server " + mServerUniqueId);
                throw e;
            }
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return mSystemTrustManager.getAcceptedIssuers();
        }
    }
}
