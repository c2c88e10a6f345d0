package com.zendavel.qdk.qtshttp;

import android.content.Context;

import com.lanmetro.cerificate.CertificateHelper;
import com.lanmetro.debugtools.DebugLog;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * @file QtsHttpConnection.java
 * @class QtsHttpConnection
 * @brief Sends requests to a NAS over OkHttp.
 *
 * Certificates: one the system trusts always passes. Otherwise, when the user accepted the
 * server's certificate (certificatePass), any certificate and host name pass and the certificate
 * is noted for the server (CertificateHelper.setSeenCertificate), so a successful login can keep
 * it; without that acceptance only the certificate kept for the server passes.
 */
public class QtsHttpConnection
{
    private static final String TAG = "QtsHttpConnection - ";
    private static final MediaType FORM = MediaType.get("application/x-www-form-urlencoded; charset=utf-8");

    private final OkHttpClient client;

    /**
     * @param timeout connect, read and write timeout in ms
     */
    public QtsHttpConnection(Context context, String serverUniqueId, boolean certificatePass, int timeout) {
        client = buildClient(context, serverUniqueId, certificatePass, timeout);
    }

    /**
     * A client for the server's https (and http) requests, with the certificate rules above.
     *
     * @param serverUniqueId  the app's id of the server, under which its certificate is kept
     * @param certificatePass true when the user accepted the server's certificate
     * @param timeout         connect, read and write timeout in ms
     */
    public static OkHttpClient generateSSLOkHttpClient(String serverUniqueId, boolean certificatePass, int timeout) {
        return buildClient(null, serverUniqueId, certificatePass, timeout);
    }

    /** GET; a cancel through the controller ends the request with an IOException. */
    public QtsHttpResponse get(String url, QtsHttpCancelController cancelController) throws IOException {
        return execute(new Request.Builder().url(url).get().build(), cancelController);
    }

    /**
     * POST of a form body, which must already be encoded ("a=1&b=x%20y").
     */
    public QtsHttpResponse post(String url, String formBody, QtsHttpCancelController cancelController) throws IOException {
        return execute(new Request.Builder().url(url).post(RequestBody.create(formBody, FORM)).build(), cancelController);
    }

    /**
     * Runs the call as a task that the cancel controller holds, so its setCancel() cancels the
     * call while it runs.
     */
    private QtsHttpResponse execute(Request request, QtsHttpCancelController cancelController) throws IOException {
        if (cancelController != null && cancelController.isCancelled()) {
            throw new IOException("cancelled");
        }
        final Call call = client.newCall(request);
        FutureTask<QtsHttpResponse> task = new FutureTask<QtsHttpResponse>(new Callable<QtsHttpResponse>() {
            @Override
            public QtsHttpResponse call() throws IOException {
                try (Response response = call.execute()) {
                    ResponseBody body = response.body();
                    return new QtsHttpResponse(response.code(), body != null ? body.string() : "");
                }
            }
        }) {
            @Override
            public boolean cancel(boolean mayInterruptIfRunning) {
                call.cancel();
                return super.cancel(mayInterruptIfRunning);
            }
        };
        if (cancelController != null) {
            cancelController.setObject(task);
        }
        task.run();
        try {
            return task.get();
        } catch (CancellationException | InterruptedException e) {
            // the cancel interrupted this thread; the request is over, so clear the flag
            Thread.interrupted();
            throw new IOException("cancelled", e);
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            throw cause instanceof IOException ? (IOException) cause : new IOException(cause);
        }
    }

    private static OkHttpClient buildClient(final Context context, final String serverUniqueId, final boolean certificatePass, int timeout) {
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .connectTimeout(timeout, TimeUnit.MILLISECONDS)
                .readTimeout(timeout, TimeUnit.MILLISECONDS)
                .writeTimeout(timeout, TimeUnit.MILLISECONDS);
        try {
            final X509TrustManager systemTrustManager = getSystemTrustManager();
            X509TrustManager trustManager = new X509TrustManager() {
                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                    systemTrustManager.checkClientTrusted(chain, authType);
                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                    try {
                        systemTrustManager.checkServerTrusted(chain, authType);
                    } catch (CertificateException e) {
                        if (chain == null || chain.length == 0) {
                            throw e;
                        }
                        if (certificatePass) {
                            CertificateHelper.setSeenCertificate(context, serverUniqueId, chain[0]);
                        } else if (!CertificateHelper.isWhiteListed(context, serverUniqueId, chain[0])) {
                            DebugLog.log(TAG + "certificate not trusted for server " + serverUniqueId);
                            throw e;
                        }
                    }
                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return systemTrustManager.getAcceptedIssuers();
                }
            };
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, new TrustManager[]{trustManager}, null);
            final HostnameVerifier systemVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
            builder.sslSocketFactory(sslContext.getSocketFactory(), trustManager)
                    .hostnameVerifier(new HostnameVerifier() {
                        @Override
                        public boolean verify(String hostname, SSLSession session) {
                            if (certificatePass || systemVerifier.verify(hostname, session)) {
                                return true;
                            }
                            return CertificateHelper.isWhiteListed(context, serverUniqueId, getServerCertificate(session));
                        }
                    });
        } catch (GeneralSecurityException e) {
            // the client keeps the system's own checks
            DebugLog.log(e);
        }
        return builder.build();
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
}
