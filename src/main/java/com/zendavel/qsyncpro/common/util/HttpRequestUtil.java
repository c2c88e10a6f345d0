/*
 * Builds and runs HTTP and HTTPS requests against a server and turns each outcome into an integer
 * status on a QBW_CommandResultController. The two get and post paths share the same steps: open
 * the connection, apply TLS settings for HTTPS, add headers, pick timeouts from the server's last
 * connect type or from the caller, read the body line by line while watching for cancellation,
 * then map any exception to a status in a finally block. postAndGetConnection instead sends a
 * session-based POST and hands the open connection back to the caller. getTimeOutByConnectType and
 * isLongTimeoutConnectionType map connect-type integers to timeout choices.
 */
package com.zendavel.qsyncpro.common.util;

import android.content.Context;

import com.zendavel.qsyncpro.QsyncApplication;
import com.zendavel.qsyncpro.common.CommonResource;
import com.zendavel.qsyncpro.controller.AuthController;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.common.library.datastruct.QCL_RedirectInfo;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.common.library.util.QCL_HelperUtil;
import com.lanmetro.common.library.util.QCL_QNAPCommonResource;
import com.lanmetro.debugtools.DebugLog;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.conn.ConnectTimeoutException;

public final class HttpRequestUtil {
    /**
     * Thirty seconds in milliseconds; the default for both TimeOutClass timeouts, and the same
     * value getTimeOutByConnectType returns for unlisted connect types.
     */
    public static final int DEFAULT_CONNECT_TIMEOUT = 30*1000;

    /**
     * Only two codes count as a timeout here: 84, which get and post set on SocketTimeoutException
     * or ConnectTimeoutException, and 103, which they set on ConnectException; a null result
     * counts as no timeout.
     */
    public static boolean isConnectionTimeout(QBW_CommandResultController result) {
        if(result == null)
            return false;

        if(result.getErrorCode() == 84
                || result.getErrorCode() == 103)
            return true;
        else
            return false;
    }

    /**
     * Carries the timeout choice into get; the no-argument form means "derive from connect type"
     * with 30-second fallbacks.
     */
    public static final class TimeOutClass {
        /**
         * When true and get receives a non-null server, the two millisecond fields below are
         * ignored and the timeout comes from the server's last connect type; without a server the
         * fields always apply.
         */
        private boolean isTimeOutByConnectType = true;
        private int connectTimeout = DEFAULT_CONNECT_TIMEOUT;
        private int readTimeout = DEFAULT_CONNECT_TIMEOUT;

        public TimeOutClass() {

        }

        public TimeOutClass(boolean _isTimeOutByConnectType, int _connectTimeout, int _readTimeout) {
            isTimeOutByConnectType = _isTimeOutByConnectType;
            connectTimeout = _connectTimeout;
            readTimeout = _readTimeout;
        }
    }

    /**
     * Uses one value for both timeouts with the connect-type flag set, so with a server the
     * argument is ignored: a call passing 10000 for a server whose last connect type is 3 still
     * uses 60000.
     */
    public static final String get(Context context, String urlStr, int timeout, QCL_Server server, QBW_CommandResultController result) {
        return get(context, urlStr, new TimeOutClass(true, timeout, timeout), server, result);
    }

    /**
     * Returns the response body with each line ending in "\n", or "" on redirect, cancellation,
     * empty body or any error; the outcome status is written to result in the finally block.
     */
    public static final String get(Context context, String urlStr, TimeOutClass objTimeOutObj, QCL_Server server, QBW_CommandResultController result) {
        String ret = "";
        URL url = null;
        HttpURLConnection urlConnection = null;
        BufferedReader bufReader = null;
        URLConnection myUrlConnection = null;
        int status = 80;
        boolean bCancelled = false;

        try {
            url = new URL(urlStr);
            myUrlConnection = url.openConnection();
            // Only HTTPS connections receive the server's certificate settings; plain HTTP is cast
            // directly.
            if ((myUrlConnection instanceof HttpsURLConnection)) {
                urlConnection = (HttpsURLConnection) myUrlConnection;
                setConnectionInfo(context, (HttpsURLConnection) urlConnection, server);
            } else {
                urlConnection = (HttpURLConnection) myUrlConnection;
            }
            urlConnection.setRequestMethod("GET");
            urlConnection.setUseCaches(false);
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(false);
            // Asks the server to close after one response, so each call uses a fresh connection.
            urlConnection.setRequestProperty("Connection", "close");
            urlConnection.setRequestProperty("Charset", "UTF-8");
            urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");

            // The forwarded-for value is looked up per server and URL, and the header is added
            // only when that lookup is non-empty.
            String strXForwardIP = null;
            if (server != null)
                strXForwardIP = AuthController.getXForwardIpByServerUniqueId(server.getUniqueID(), urlStr);
            if (strXForwardIP != null && strXForwardIP.length() > 0)
                urlConnection.setRequestProperty("X-Forwarded-For", strXForwardIP);

            String userAgent = "QNAP Qsync for Android " + QsyncApplication.getVersion();
            if (userAgent != null && userAgent.length() > 0)
                urlConnection.setRequestProperty("User-Agent", userAgent);

            // A null timeout object falls back to the defaults, so the null-server branch below
            // never dereferences null.
            if (objTimeOutObj == null) {
                objTimeOutObj = new TimeOutClass();
            }

            if (server != null) {
                int nConnTimeout = 0;
                int nReadTimeout = 0;

                if (objTimeOutObj.isTimeOutByConnectType) {
                    nConnTimeout = getTimeOutByConnectType(server.getLastConnectType());
                    nReadTimeout = nConnTimeout;
                } else {
                    nConnTimeout = objTimeOutObj.connectTimeout;
                    nReadTimeout = objTimeOutObj.readTimeout;
                }
                urlConnection.setConnectTimeout(nConnTimeout);
                urlConnection.setReadTimeout(nReadTimeout);
            } else {
                urlConnection.setConnectTimeout(objTimeOutObj.connectTimeout);
                urlConnection.setReadTimeout(objTimeOutObj.readTimeout);
            }

            // Hands the live connection to the result before any network traffic, so holders of
            // result can reach it while the request is in progress.
            if(result != null) {
                result.setHttpUrlConnection(urlConnection);
            }
            // The redirect probe runs only for plain "http:" URLs and only while result is absent
            // or not cancelled; a detected redirect stores the target address and port on result
            // and returns before reading any body.
            if (urlConnection instanceof HttpURLConnection && urlConnection != null && urlStr != null) {
                if (urlStr.startsWith("http:")) {
                    if (result == null || !result.isCancelled()) {
                        QCL_RedirectInfo redirectInfo = QCL_HelperUtil.getRedirectAddress(urlConnection, urlStr);
                        if (redirectInfo != null) {
                            // redirected: report the target and return without reading
                            status = 112;
                            if (result != null) {
                                result.setErrorCode(129);
                                result.setRedirectIpAddress(redirectInfo.getRedirectIp());
                                result.setRedirectPort(redirectInfo.getRedirectPort());
                            }
                            return "";
                        }
                    }
                }
            }
            // readLine drops line terminators, so each line is re-terminated with "\n";
            // cancellation is checked after each line is appended, so at least one line is read
            // before a cancel is noticed.
            bufReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
            String line;
            StringBuilder builder = new StringBuilder();
            while ((line = bufReader.readLine()) != null) {
                builder.append(line + "\n");
                if(result != null) {
                    if(result.isCancelled()) {
                        bCancelled = true;
                        // a cancelled read returns no partial content
                        builder = null;
                        break;
                    }
                }
            }
            if(builder != null) {
                ret = builder.toString();
            } else {
                ret = "";
            }

            // A non-empty body gives 81; an empty one gives 94 if cancelled and 89 otherwise, so a
            // successful response with no body is reported as 89.
            if(ret != null && !ret.equals(""))
            {
                status = 81;
            } else {
                if(bCancelled == true) {
                    status = 94;
                } else {
                    status = 89;
                }
            }
        } catch (SocketTimeoutException ex) {
            ret = "";
            DebugLog.log(ex);
            status = 84;
        } catch (ConnectTimeoutException ex) {
            ret = "";
            DebugLog.log(ex);
            status = 84;
        } catch (ConnectException ex) {
            ret = "";
            DebugLog.log(ex);
            status = 103;
        } catch (java.io.FileNotFoundException ex) {
            ret = "";
            DebugLog.log(ex);
            status = 97;
        }catch (javax.net.ssl.SSLException ex) {
            ret = "";
            DebugLog.log(ex);
            status = 102;
        } catch (Exception ex) {
            ret = "";
            DebugLog.log(ex);
            status = 88;
        } finally {
            // A failure while closing the reader replaces whatever status the try block produced
            // with 96.
            if(bufReader != null) {
                try {
                    bufReader.close();
                } catch (IOException ioe) {
                    DebugLog.log(ioe);
                    status = 96;
                }
            }
            // when the resource was not found, still query the response code
            if(status == 97 && urlConnection != null) {
                try {
                    // Only a failure matters here; the returned code is discarded, and an
                    // IOException turns 97 into 96.
                    urlConnection.getResponseCode();
                } catch (IOException ex) {
                    DebugLog.log(ex);
                    status = 96;
                }
            }
            if(urlConnection != null) {
                urlConnection.disconnect();
            }
            // Being inside finally, this runs on every exit path, including the early return taken
            // after a redirect.
            if(result != null) {
                result.setErrorCode(status);
            }
        }
        return ret;
    }

    public static final String post(Context context, String urlStr, int timeout, QCL_Server server, QBW_CommandResultController result) {
        try {
            URL url = new URL(urlStr);
            String query = url.getQuery();
            urlStr = urlStr.replace("?" + query, "");
            return post(context, urlStr, query, timeout, server, result);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Unlike get, this takes no TimeOutClass and makes no redirect probe; qParams is written as
     * the request body before the response is read.
     */
    public static final String post(Context context, String urlStr, String qParams, int timeout, QCL_Server server, QBW_CommandResultController result) {
        String ret = "";
        DataOutputStream fWriter = null;
        URL url = null;
        HttpURLConnection urlConnection = null;
        BufferedReader bufReader = null;
        URLConnection myUrlConnection = null;
        int status = 80;
        boolean bCancelled = false;

        try {
            url = new URL(urlStr);
            myUrlConnection = url.openConnection();
            if ((myUrlConnection instanceof HttpsURLConnection)) {
                setConnectionInfo(context, (HttpsURLConnection) myUrlConnection, server);
                urlConnection = (HttpsURLConnection) myUrlConnection;
            } else {
                urlConnection = (HttpURLConnection) myUrlConnection;
            }

            urlConnection.setRequestMethod("POST");
            urlConnection.setUseCaches(false);
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
            urlConnection.setRequestProperty("Connection", "close");
            urlConnection.setRequestProperty("Charset", "UTF-8");
            urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");

            String strXForwardIP = null;
            if (server != null)
                strXForwardIP = AuthController.getXForwardIpByServerUniqueId(server.getUniqueID(), urlStr);
            if (strXForwardIP != null && strXForwardIP.length() > 0)
                urlConnection.setRequestProperty("X-Forwarded-For", strXForwardIP);

            String userAgent = "QNAP Qsync for Android " + QsyncApplication.getVersion();
            if (userAgent != null && userAgent.length() > 0)
                urlConnection.setRequestProperty("User-Agent", userAgent);

            // With a server, the connect-type timeout always wins and the timeout argument is used
            // only when server is null.
            if (server != null) {
                int nTimeout = getTimeOutByConnectType(server.getLastConnectType());
                urlConnection.setConnectTimeout(nTimeout);
                urlConnection.setReadTimeout(nTimeout);
            } else {
                urlConnection.setConnectTimeout(timeout);
                urlConnection.setReadTimeout(timeout);
            }

            if(result != null) {
                result.setHttpUrlConnection(urlConnection);
            }

            // writeBytes keeps only the low byte of each char, so qParams is expected to be
            // already URL-encoded ASCII; a null qParams sends a POST with no body.
            if(qParams != null) {
                fWriter = new DataOutputStream(urlConnection.getOutputStream());
                fWriter.writeBytes(qParams);
                fWriter.flush();
            }
            // Same line-by-line read as in get: a cancel noticed after any line discards
            // everything read so far.
            bufReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
            String line;
            StringBuilder builder = new StringBuilder();
            while ((line = bufReader.readLine()) != null) {
                builder.append(line + "\n");
                if(result != null) {
                    if(result.isCancelled()) {
                        bCancelled = true;
                        // a cancelled read returns no partial content
                        builder = null;
                        break;
                    }
                }
            }

            if(builder != null) {
                ret = builder.toString();
            } else {
                ret = "";
            }

            if(ret != null && !ret.equals(""))
            {
                status = 81;
            } else {
                if(bCancelled == true) {
                    status = 94;
                } else {
                    status = 89;
                }
            }
        } catch (SocketTimeoutException ex) {
            ret = "";
            DebugLog.log(ex);
            status = 84;
        } catch (ConnectTimeoutException ex) {
            ret = "";
            DebugLog.log(ex);
            status = 84;
        } catch (ConnectException ex) {
            ret = "";
            DebugLog.log(ex);
            status = 103;
        } catch (java.io.FileNotFoundException ex) {
            ret = "";
            DebugLog.log(ex);
            status = 97;
        } catch (javax.net.ssl.SSLHandshakeException ex) {
            ret = "";
            DebugLog.log(ex);
            status = 102;
        } catch (Exception ex) {
            ret = "";
            DebugLog.log(ex);

            // an unverified host name is reported like a certificate error
            if(ex.getMessage() != null && ex.getMessage().contains("was not verified")) {
                status = 102;
            } else {
                status = 88;
            }
        } finally {
            // Both streams are closed independently, and a failure on either one sets 96.
            if(bufReader != null) {
                try {
                    bufReader.close();
                } catch (IOException ioe) {
                    DebugLog.log(ioe);
                    status = 96;
                }
            }
            if(fWriter != null) {
                try {
                    fWriter.close();
                } catch (IOException ioe) {
                    DebugLog.log(ioe);
                    status = 96;
                }
            }

            // when the resource was not found, still query the response code
            if(status == 97 && urlConnection != null) {
                try {
                    urlConnection.getResponseCode();
                } catch (IOException ex) {
                    DebugLog.log(ex);
                    status = 96;
                }
            }
            if(urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        // Written after the finally block; every exception is caught above, so this is reached on
        // every path.
        if(result != null) {
            result.setErrorCode(status);
        }
        return ret;
    }

    /**
     * With a null server, nothing is applied and the HTTPS connection keeps its default TLS
     * behaviour.
     */
    private final static void setConnectionInfo(Context context, HttpsURLConnection httpsConnection, QCL_Server server) {
        if (server != null) {
            String uniqueid = server.getUniqueID();
            boolean bPass = server.isSslCertificatePass();
            QCL_QNAPCommonResource.setConnectionInfo(httpsConnection, uniqueid, bPass, context);
        }
    }
    /**
     * Passing null headers makes the main overload send its default Charset, Content-Type and
     * Keep-Alive headers.
     */
    static public final HttpURLConnection postAndGetConnection(String urlPost, QCL_Session session, String parameters) throws IOException {
        HashMap<String, String> paramsMap = null;

        return postAndGetConnection(urlPost, session, parameters, paramsMap);
    }
    /**
     * Returns the connection after the body has been sent and the response code requested, or null
     * when parameters is null; the caller owns the returned connection and must read and
     * disconnect it.
     */
    static public final HttpURLConnection postAndGetConnection(String urlPost, QCL_Session session, String parameters,
                                                               HashMap<String, String> mapHeaders) throws IOException {
        HttpURLConnection httpURLConnection = null;
        if (parameters == null)
            return httpURLConnection;

        // getBytes uses the platform default charset, and the resulting length fixes the
        // Content-Length below.
        byte[] data = parameters.getBytes();
        if (data == null)
            return httpURLConnection;

        URL url = null;

        if (session.getSSL().equals("http://"))
        {
            url = new URL(urlPost);
            httpURLConnection = (HttpURLConnection) url.openConnection();
        }
        else
        {
            url = new URL(urlPost);
            httpURLConnection = (HttpsURLConnection) url.openConnection();
            CommonResource.setConnectionInfo((HttpsURLConnection) httpURLConnection, session.getServer().getUniqueID(), session.getServer().isSslCertificatePass(), null);
        }

        httpURLConnection.setDoInput(true);
        httpURLConnection.setDoOutput(true);
        httpURLConnection.setUseCaches(false);
        httpURLConnection.setRequestMethod("POST");

        String userAgent = "QNAP Qsync for Android " + QsyncApplication.getVersion();
        httpURLConnection.setRequestProperty("User-Agent", userAgent);

        // Both branches set 60-second read and connect timeouts.
        if (isLongTimeoutConnectionType(session.getLoginMethod())) {
            httpURLConnection.setReadTimeout(60*1000);
            httpURLConnection.setConnectTimeout(60*1000);
        } else {
            httpURLConnection.setReadTimeout(60*1000);
            httpURLConnection.setConnectTimeout(60*1000);
        }
        // Fixed-length streaming sends without buffering, so exactly data.length bytes must be
        // written; a different count fails the request.
        httpURLConnection.setFixedLengthStreamingMode(data.length);

        // A supplied header map replaces the defaults entirely, so callers must include
        // Content-Type themselves if the server needs it.
        if (mapHeaders != null) {
            Set<Map.Entry<String, String>> mapEntry = mapHeaders.entrySet();
            for (Map.Entry<String, String> entry : mapEntry) {
                httpURLConnection.setRequestProperty(entry.getKey(), entry.getValue());
            }
        } else {
            httpURLConnection.setRequestProperty("Charset", "UTF-8");
            httpURLConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            httpURLConnection.setRequestProperty("Connection", "Keep-Alive");
        }
        String strXForwardIP = AuthController.getXForwardIpByServerUniqueId(session.getServer().getUniqueID(), urlPost);
        if (strXForwardIP != null && strXForwardIP.length() > 0)
            httpURLConnection.setRequestProperty("X-Forwarded-For", strXForwardIP);
        // The output stream is not closed here; the bytes go out when getResponseCode completes
        // the request.
        DataOutputStream outputStream = new DataOutputStream(httpURLConnection.getOutputStream());

        outputStream.write(data);

        try {
            // Calling getResponseCode sends the request and waits for the status line; any failure
            // is only printed, and the connection is still returned.
            int responseCode = httpURLConnection.getResponseCode();
            DebugLog.log("201027 - httpResponseCode@postAndGetConnection:" + responseCode);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return httpURLConnection;
    }

    /**
     * Turns form-encoded spaces into percent-encoding, for example "a+b" becomes "a%20b"; str must
     * not be null.
     */
    static public final String replaceBlank(String str) {
        if(str.contains("+")) {
            return str.replace("+", "%20");
        }
        return str;
    }

    /**
     * Connect types 0, 3, 4 and 5 get 60000 ms, and every other value, including negatives, gets
     * 30000 ms.
     */
    public static int getTimeOutByConnectType(int nConnectType) {
        int nTimeOut;
        switch (nConnectType) {
            case 0:
            case 3:
            case 4:
            case 5:
                nTimeOut = 60 * 1000;
                break;
            default:
                nTimeOut = 30 * 1000;
                break;
        }
        return  nTimeOut;
    }

    /**
     * The long-timeout set (2, 3, 5, 6) differs from the 60-second set in getTimeOutByConnectType:
     * types 0 and 4 return false here, while 2 and 6 return true.
     */
    public static boolean isLongTimeoutConnectionType(int nConnectType) {
        boolean bLongTimeOut = false;
        switch (nConnectType) {
            case 2:
            case 3:
            case 5:
            case 6:
                bLongTimeOut = true;
                break;
            default:
                bLongTimeOut = false;
                break;
        }
        return  bLongTimeOut;
    }
}
