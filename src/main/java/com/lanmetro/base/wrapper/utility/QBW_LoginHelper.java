/*
 * Probes a server address and runs a few login-time queries against it over HTTP or HTTPS.
 * checkUrlIsExist builds a probe URL from the address, port and SSL flag and sends it through
 * setUrlRequest. It then reads the firmware version and cuid from the JSON or XML reply into a
 * QBW_QuickLoginInfo, and classifies failures by the numeric error code that setUrlRequest leaves
 * on the shared QBW_CommandResultController. setUrlRequest is the one GET path used by each
 * request method here; the controller also carries the live connection, the cancel flag and any
 * redirect target. getMappedInitPort and getPortInfo pick ports by precedence among user input,
 * cloud link info, server fields and the link controller, and the last three methods query license
 * and OAuth token endpoints for an existing session.
 */
package com.lanmetro.base.wrapper.utility;

import android.content.Context;
import android.text.TextUtils;

import com.zendavel.tutkcontroller.VlinkController1_1;
import com.zendavel.tutkcontroller.definevalue.CloudDeviceConnectionInfo;
import com.lanmetro.base.wrapper.loginmanager.cloud.QBW_CloudLinkInfoManager;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.base.wrapper.loginmanager.datastruct.QBW_QuickLoginInfo;
import com.lanmetro.common.library.datastruct.QCL_IPInfoItem;
import com.lanmetro.common.library.datastruct.QCL_RedirectInfo;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.common.library.parser.QCL_JsonParser;
import com.lanmetro.common.library.util.QCL_CommandHelper;
import com.lanmetro.common.library.util.QCL_CommonFunctions;
import com.lanmetro.common.library.util.QCL_HelperUtil;
import com.lanmetro.common.library.util.QCL_QNAPCommonResource;
import com.lanmetro.debugtools.DebugLog;
import com.lanmetro.util.HttpRequestSSLUtil;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Date;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Holds only static methods and one static string, so there is no instance state; all per-request
 * state travels in the QBW_CommandResultController passed in.
 */
public class QBW_LoginHelper {

    /**
     * Marker put into nasFirmware when a probe succeeds but the reply has no firmware version, so
     * callers can tell it apart from the empty string left on failure, on a non-200 JSON code or
     * on a cuid mismatch.
     */
    public static String NO_FIRMWARE_RETURN = "no firmware info";

    /**
     * Always returns a non-null info whose nasFirmware is non-empty only for a usable reply; ctrl
     * is called directly inside the try, so it must be non-null, and its error code is the way a
     * caller learns why the firmware came back empty.
     */
    public static QBW_QuickLoginInfo checkUrlIsExist(Context ctx, QCL_IPInfoItem ipInfo, QCL_Server server, int timeout, QBW_CommandResultController ctrl) {
        String nasIP = ipInfo.getAddress();
        String nasPort = ipInfo.getPort();
        String firmwareVer = "";
        String urlCheckPath = "";
        String destURL = "";
        // statusStr is used only for the timing log written in the finally block; it does not
        // reach the returned info.
        String statusStr = "Unknown Error";
        boolean isQneLogin = ipInfo.isQNELogin();

        QBW_QuickLoginInfo info = new QBW_QuickLoginInfo();
        String str = "";

        try {
            boolean isHttps = server.getSSL().equals("1");
            String uniqueID = server.getUniqueID();
            boolean certificatePass = server.isSslCertificatePass();
            // Check status 2 stays in place unless the reply's cuid equals the stored cuid
            // ignoring case, which is the only path that sets 1.
            info.setCheckCuidStatus(2);
            // start as timeout until the request reports otherwise
            ctrl.setErrorCode(66);
            // The start time is used only to compute the elapsed milliseconds written to the
            // success log lines.
            Date processStartedDate = new Date();

            String URL_Prog_Headless;
            if (isHttps) {
                URL_Prog_Headless = "https://";
            } else {
                URL_Prog_Headless = "http://";
            }

            if (nasIP.equalsIgnoreCase("my_qnap_cloud_link")) {
                nasIP = "127.0.0.1";
            }

            // QNE logins probe an endpoint that answers in JSON, others a CGI that answers in XML;
            // the parsing below branches on the same flag.
            if (isQneLogin) {
                urlCheckPath = "/info/system";
            } else {
                urlCheckPath = "/cgi-bin/authLogin.cgi?";
            }

            destURL = URL_Prog_Headless + nasIP + ":" + nasPort + urlCheckPath;

            DebugLog.log("0824 checkUrlIsExist => " + destURL);
            DebugLog.logLoginTimeStart(String.format("Ping %s", nasIP));
            // timeout is in seconds here; setUrlRequest multiplies it by 1000 for both connect and
            // read timeouts.
            str = setUrlRequest(ctx, destURL, isHttps, ctrl, uniqueID, certificatePass, timeout, isQneLogin);
            // setUrlRequest returns an empty string both on failure and on an SSL redirect, so the
            // else branch reads the controller's error code to tell them apart.
            if (str != null && str.length() > 0) {
                if (isQneLogin) {
                    JSONObject jbject = new JSONObject(str);
                    // getInt throws when "code" is missing or not numeric, which lands in the
                    // generic catch and leaves firmwareVer empty.
                    int statusValue = jbject.getInt("code");
                    if (statusValue == 200) {// 200 ->status ok
                        int processTime = (int) (new Date().getTime() - processStartedDate.getTime());
                        // optString returns the text form of a nested object, so the firmware
                        // field is parsed again as JSON; for
                        // {"code":200,"firmware":{"version":"5.0"}} the result is "5.0".
                        String firmwareStr = jbject.optString("firmware");//string type
                        if (!TextUtils.isEmpty(firmwareStr)) {//is json type
                            JSONObject firmwareObject = new JSONObject(firmwareStr);
                            firmwareVer = firmwareObject.optString("version");
                        }
                        DebugLog.log("0824 putValidAddressToQueue. ping success => " + destURL + " , firmware: " + firmwareVer + ",processTime : " + processTime);
                        statusStr = "";
                        if (TextUtils.isEmpty(firmwareVer)) {
                            firmwareVer = NO_FIRMWARE_RETURN;
                        }
                    } else {
                        statusStr = "Unknown Error";
                    }

                } else {
                    int processTime = (int) (new Date().getTime() - processStartedDate.getTime());
                    // This is a plain substring test on the raw reply, so the XML is parsed only
                    // when "firmware" appears somewhere in the text.
                    if (str.contains("firmware")) {
                        QCL_CommonFunctions qcf = new QCL_CommonFunctions(str);
                        firmwareVer = parseFirmwareVersion(qcf.getDoc());
                        DebugLog.log("0824 putValidAddressToQueue. ping success => " + destURL + " , firmware: " + firmwareVer + ",processTime : " + processTime);
                    } else {
                        firmwareVer = NO_FIRMWARE_RETURN;
                    }

                    // When the server has no stored cuid, any reply cuid is accepted and saved
                    // into info, but the check status stays 2.
                    if (str.contains("cuid")) {
                        QCL_CommonFunctions qcf = new QCL_CommonFunctions(str.toString());
                        String cuidTemp = qcf.getTagValue("cuid");
                        if (cuidTemp != null && !cuidTemp.isEmpty()) {
                            info.setCuid(cuidTemp);
                            if (server.getCuid() != null && !server.getCuid().isEmpty()) {
                                if (cuidTemp.equalsIgnoreCase(server.getCuid())) {
                                    info.setCheckCuidStatus(1);
                                    statusStr = "";
                                } else {
                                    // A cuid mismatch clears the firmware version, so the caller
                                    // sees this address as unusable even though it answered.
                                    statusStr = "Compare NAS UUID Fail";
                                    firmwareVer = "";
                                }
                            } else {
                                statusStr = "";
                            }
                        } else {
                            statusStr = "";
                        }
                    } else {
                        statusStr = "";
                    }
                }
            } else {
                // Codes come from setUrlRequest: 65 certificate, 128 SSL redirect, 66 timeout, 67
                // or 70 exception or connect error; any other code leaves the status text as
                // "Unknown Error".
                if (ctrl.getErrorCode() == 65) {
                    // invalid certificate
                    statusStr = "No Certificate";
                    DebugLog.log("0824 putValidAddressToQueue. ping fail ctx.getErrorCode() == ErrorCode.URL_STATUS_FAIL_INVALID_CERTIFICATE=> " + destURL);
                } else if (ctrl.getErrorCode() == 128) {
                    // redirected to SSL
                    DebugLog.log("0824 putValidAddressToQueue. ping fail ctx.getErrorCode() == ErrorCode.URL_STATUS_FAIL_SSL_REDIRECT_ERROR=> " + destURL);

                    // Only the redirect case copies data into info, taking the target address and
                    // port that setUrlRequest stored on the controller.
                    info.setRedirectIpAddress(ctrl.getRedirectIpAddress());
                    info.setRedirectPort(ctrl.getRedirectPort());
                    info.setQNE(isQneLogin);
                    statusStr = "SSL Redirect";
                } else if (ctrl.getErrorCode() == 66) {
                    // socket timeout
                    statusStr = "Timeout";
                } else if (ctrl.getErrorCode() == 67 || ctrl.getErrorCode() == 70) {
                    // socket exception or connect error
                    statusStr = "Exception Error";
                }
                DebugLog.log("0824 putValidAddressToQueue. ping fail => " + destURL);
            }
        } catch (IllegalArgumentException e) {
            statusStr = "Exception Error";
            DebugLog.log("0824 putValidAddressToQueue. ping fail => " + destURL);
            System.out.println("Problem, timeout was invalid:");
            e.printStackTrace();
            // Sets the generic exception code on the controller, replacing whatever code the
            // request had left.
            ctrl.setErrorCode(67);
        } catch (Exception e) {
            DebugLog.log("putValidAddressToQueue. Exception" + e.getMessage());
            statusStr = "Exception Error";
        } finally {
            String tempStr = nasIP + " > " + statusStr;
            DebugLog.logLoginTimeEnd(String.format("Ping %s", tempStr));
        }
        // Set after the try, so on an exception the firmware holds whatever had been assigned
        // before the exception was thrown, usually the empty string.
        info.setNasFirmware(firmwareVer);
        return info;
    }


    /**
     * Same request with isQneLogin false and no session.
     */
    public static String setUrlRequest(Context ctx, String url, boolean isHttps, QBW_CommandResultController ctr, String uniqueID, boolean certificatePass, int timeout) {
        return setUrlRequest(ctx, url, isHttps, ctr, uniqueID, certificatePass, timeout, false);
    }

    /**
     * Same request without a session, so no forwarding header is sent.
     */
    public static String setUrlRequest(Context context, String url, boolean isHttps, QBW_CommandResultController ctr, String uniqueID, boolean certificatePass, int timeout, boolean isQneLogin) {
        return setUrlRequest(context, url, isHttps, ctr, uniqueID, certificatePass, timeout, isQneLogin, null);
    }

    /**
     * Sends a GET and returns the body with "\n" after each line, or "" on any failure, redirect
     * or cancel; it sets 64 on success, 66 timeout, 65 certificate, 70 connect error or cancel,
     * 128 redirect, 67 otherwise; a null ctr is replaced by a local controller, so such callers
     * get only the string.
     */
    public static String setUrlRequest(Context context, String url, boolean isHttps, QBW_CommandResultController ctr, String uniqueID, boolean certificatePass, int timeout, boolean isQneLogin, QCL_Session session) {
        HttpURLConnection connection = null;
        BufferedReader br = null;
        // The User-Agent is this agent name, a space, then the app's version name; when the
        // version lookup fails the header ends with the space.
        String appAgent = QCL_CommandHelper.getAPPUserAgentName(context);

        QBW_CommandResultController ctx;
        if (ctr == null) {
            ctx = new QBW_CommandResultController();
        } else {
            ctx = ctr;
        }

        StringBuilder httpResponse = null;
        String versionName;
        try {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            e.printStackTrace();
            versionName = "";
        }

        try {
            connection = (HttpURLConnection) (new URL(url)).openConnection();
            DebugLog.log("session = " + session);
            // The X-Forwarded-For header is added only when a session is given and its forward
            // address is non-empty.
            if (session != null && !TextUtils.isEmpty(session.getXForwardIp())) {
                DebugLog.log("session.getXForwardIp() = " + session.getXForwardIp());
                connection.setRequestProperty("x-Forwarded-For", session.getXForwardIp());
            }
            connection.setUseCaches(false);
            connection.setDoOutput(false);
            connection.setDoInput(true);
            connection.setRequestMethod("GET");
            connection.setRequestProperty("User-Agent", appAgent + " " + versionName);
            // For example 60 seconds becomes 60000 ms; a negative timeout makes the setters throw
            // IllegalArgumentException, which the generic catch turns into code 67.
            int timeout1000 = timeout*1000;
            connection.setConnectTimeout(timeout1000);
            connection.setReadTimeout(timeout1000);
            // HTTPS connections are handed to HttpRequestSSLUtil with the server's unique ID and
            // certificate flag before the request is sent.
            if (connection instanceof HttpsURLConnection) {
                HttpRequestSSLUtil ssl = new HttpRequestSSLUtil(context, uniqueID, certificatePass);
                ssl.setConnectionInfo((HttpsURLConnection) connection);
            }
            if (ctx != null) {
                // Exposes the live connection through the controller while the request runs; the
                // tail below clears it after the normal or caught-exception paths.
                ctx.setHttpUrlConnection(connection);
            }
            // getInputStream sends the request; an HTTP error status or failed connect throws here
            // and is mapped by the catch blocks.
            br = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            if (connection != null) {
                // Redirect detection runs only for plain http URLs when the request is not
                // cancelled; a found redirect returns "" at once with code 128 and the target on
                // the controller.
                if (!isHttps && url != null) {
                    if (url.startsWith("http:") && !ctx.isCancelled()) {
                        QCL_RedirectInfo redirect = QCL_HelperUtil.getRedirectAddress(connection, url);
                        if (redirect != null) {
                            // SSL redirect
                            ctx.setErrorCode(128);
                            ctx.setRedirectIpAddress(redirect.getRedirectIp());
                            ctx.setRedirectPort(redirect.getRedirectPort());
                            ctx.setQNE(isQneLogin);
                            return "";
                        }
                    }
                }
            }
            httpResponse = new StringBuilder();
            String line = null;

            // Cancellation is checked after every line; on cancel the connection is closed and the
            // buffer dropped so the result is "", and although 64 is then set, the cancel check at
            // the end turns it into 70.
            while ((line = br.readLine()) != null) {
                httpResponse.append(line + "\n");
                if (ctx != null && ctx.isCancelled()) {
                    connection.disconnect();
                    httpResponse = null;
                    break;
                }
            }
            // success
            ctx.setErrorCode(64);
            br.close();
        } catch (SocketTimeoutException connectionTimeout) {
            ctx.setErrorCode(66);
            DebugLog.log(connectionTimeout);
        } catch (EOFException eofException) {
            ctx.setErrorCode(67);
            DebugLog.log(eofException);
        } catch (SSLHandshakeException certificateError) {
            ctx.setErrorCode(65);  //Error invalid certificate with probably bad SSL certificate
            DebugLog.log(certificateError);
        } catch (ConnectException e) {
            ctx.setErrorCode(70);
            DebugLog.log(e);
        } catch (IOException ioe) {
            // An IOException whose message contains "not verified" is treated as a certificate
            // failure; other I/O errors get the generic code.
            if (ioe.getMessage().contains("not verified")) {
                ctx.setErrorCode(65);//Certificates not verified
            } else {
                ctx.setErrorCode(67);
            }
            DebugLog.log(ioe);
        } catch (Exception other) {
            DebugLog.log(other);
            ctx.setErrorCode(67);
        }
        // After a normal or caught-exception end the connection is detached from the controller,
        // and a cancelled request ends with code 70 whatever code it had before.
        if (ctx != null) {
            ctx.setHttpUrlConnection(null);
            if (ctx.isCancelled()) {// a cancelled request reports a connect error
                ctx.setErrorCode(70);
            }
        }
        return (httpResponse != null) ? httpResponse.toString() : "";
    }

    /**
     * Returns the trimmed text of the first version element inside the first firmware element, or
     * "" when any step is missing; for <firmware><version> 5.1.0 </version></firmware> it returns
     * "5.1.0".
     */
    public static String parseFirmwareVersion(Document doc) {
        String firmwareVersion = "";
        if (null != doc) {
            // normalize merges adjacent text nodes, so the first child of the version element
            // holds its whole text.
            doc.getDocumentElement().normalize();
            // only the first firmware element is read
            NodeList firmwareNodeList = doc.getElementsByTagName("firmware");
            if (null != firmwareNodeList) {
                Node firmwareNode = firmwareNodeList.item(0);
                if (null != firmwareNode && firmwareNode.hasChildNodes()) {
                    NodeList versionNodeList = ((Element) firmwareNode).getElementsByTagName("version");
                    if (null != versionNodeList) {
                        Node versionNode = versionNodeList.item(0);
                        if (null != versionNode) {
                            NodeList versionValueNodeList = versionNode.getChildNodes();
                            if (versionValueNodeList != null && versionValueNodeList.item(0) != null) {
                                String str = versionValueNodeList.item(0).getNodeValue();
                                DebugLog.log("Firmware Version: " + str);
                                if (null != str) {
                                    firmwareVersion = str.trim();
                                }
                            } else {
                                DebugLog.log("versionNodeList or versionNodeList.item(0) is null! wth!?");
                            }
                        } else {
                            DebugLog.log("versionNode is null! wth!?");
                        }
                    } else {
                        DebugLog.log("versionNodeList is null! wth!?");
                    }
                }
            }
        } else {
            DebugLog.log("doc is null! wth!?");
        }
        return firmwareVersion;
    }

    /*
    * check mapped init  port.
    * */
    public static int getMappedInitPort(QCL_Server server, VlinkController1_1 vlinkController) {
        // A null server falls back to the resource's SSL-off system port constant.
        if (server == null) {
            return QCL_QNAPCommonResource.SYSTEM_PORT_SSL_OFF_INT;
        }
        QCL_Server cloudServer = QBW_CloudLinkInfoManager.getInstance().getServerCloudLinkInfo(server);
        // a user-defined internal port takes priority.
        if (!server.isUseAutoPort()) {
            try {
                // A non-numeric or null user port throws NumberFormatException and a value of 0 or
                // less is skipped; either way the search continues with the cloud ports.
                int inputPort = Integer.parseInt(server.getUserInputInternalPort());
                if (inputPort > 0) {
                    return inputPort;
                }
            } catch (NumberFormatException e) {
                //ignore
            }
        }

        // use the ports known from the cloud link info.
        if (cloudServer != null) {
            // The cloud port is chosen by the server's SSL flag and used only when positive.
            if (server.isSSL()) {
                if (cloudServer.getInternalHttpsPort() > 0) {
                    return cloudServer.getInternalHttpsPort();
                }
            } else {
                if (cloudServer.getInternalHttpPort() > 0) {
                    return cloudServer.getInternalHttpPort();
                }
            }
        }
        // get execute port info.
        try {
            // Any failure here, such as an empty or non-numeric port string, falls through to
            // server.getPortInt; for example auto port off with user port "8080" returns 8080
            // before reaching this step.
            String fixedPort = getPortInfo(server, vlinkController).getInternalPort();
            DebugLog.log("getMappedInitPort getPortInfo:" + fixedPort);
            return Integer.parseInt(fixedPort);
        } catch (Exception e) {
            // falls back to server.getPortInt
            e.printStackTrace();
        }
        DebugLog.log("getMappedInitPort default server.getPortInt" + server.getPortInt());
        return server.getPortInt();
    }

    /**
     * Both ports start at server.getPort; with auto port each later source that yields a valid
     * value overrides: system port (not empty, "0" or "-1"), then positive server fields, then
     * positive link controller values; without auto port both come from user input.
     */
    public static PortInfo getPortInfo(QCL_Server server, VlinkController1_1 vlinkController) {
        PortInfo result = new PortInfo();
        String internalPort = server.getPort();
        String externalPort = server.getPort();

        boolean isSSL = server.getSSL().equals("1");
        if (server.isUseAutoPort()) {
            String convertedSystemPort = "";
            if (isSSL) {
                convertedSystemPort = server.getSystemSSLPort();
            } else {
                convertedSystemPort = server.getSystemPort();
            }
            if (!TextUtils.isEmpty(convertedSystemPort)) {
                if (!convertedSystemPort.equals("0") && !convertedSystemPort.equals("-1")) {
                    internalPort = convertedSystemPort;
                    externalPort = internalPort;
                }
            }

            if (isSSL ? server.getInternalHttpsPort() > 0 : server.getInternalHttpPort() > 0) {
                // For example port "8080", SSL, system SSL port "443", internal HTTPS port 0 and
                // link internal SSL port 8443 give internal "8443" and external "443".
                internalPort = Integer.toString(isSSL ? server.getInternalHttpsPort() : server.getInternalHttpPort());
            }
            if (isSSL ? server.getExternalHttpsPort() > 0 : server.getExternalHttpPort() > 0) {
                externalPort = Integer.toString(isSSL ? server.getExternalHttpsPort() : server.getExternalHttpPort());
            }
            if (vlinkController != null) {
                CloudDeviceConnectionInfo linkToDeviceInfo = vlinkController.getCloudDeviceConnectionInfo();
                int linkInternalPort = isSSL ? linkToDeviceInfo.getInternalSslPort() : linkToDeviceInfo.getInternalPort();
                if (linkInternalPort > 0) {
                    internalPort = Integer.toString(linkInternalPort);
                }

                int linkExternalPort = isSSL ? linkToDeviceInfo.getExternalSslPort() : linkToDeviceInfo.getExternalPort();
                if (linkExternalPort > 0) {
                    externalPort = Integer.toString(linkExternalPort);
                }
            }
            // A port of 0 or less falls back to the user input value; a non-numeric string makes
            // parseInt throw, and the exception goes to the caller, which getMappedInitPort
            // catches.
            if (!internalPort.isEmpty() && Integer.parseInt(internalPort) <= 0) {
                internalPort = server.getUserInputInternalPort();
            }
            if (!externalPort.isEmpty() && Integer.parseInt(externalPort) <= 0) {
                externalPort = server.getUserInputExternalPort();
            }
        } else {
            internalPort = server.getUserInputInternalPort();
            externalPort = server.getUserInputExternalPort();
        }
        result.setInternalPort(internalPort);
        result.setExternalPort(externalPort);
        return result;
    }

    /**
     * Ports are kept as strings, defaulting to "", so empty or unparsed values reach callers
     * unchanged and must be parsed by them.
     */
    public static class PortInfo {
        private String internalPort = "";
        private String externalPort = "";

        public PortInfo() {
        }

        public String getInternalPort() {
            return internalPort;
        }

        public void setInternalPort(String iPort) {
            this.internalPort = iPort;
        }

        public String getExternalPort() {
            return externalPort;
        }

        public void setExternalPort(String ePort) {
            this.externalPort = ePort;
        }

    }

    /**
     * Same check with isQneLogin false.
     */
    public static boolean isQtsCloudLicenseVailid(Context ctx, QCL_Session session){
        return isQtsCloudLicenseVailid(ctx, session, false);
    }
    /**
     * Returns false for a null ctx or session; models that isQtsCloud rejects pass with true
     * without a request; otherwise the first license entry with app_internal_name "vqtscloud"
     * decides, true only when its status is "valid", and an empty reply, no match or an exception
     * gives false.
     */
    public static boolean isQtsCloudLicenseVailid(Context ctx, QCL_Session session, boolean isQneLogin){
        if(ctx != null && session != null) {
            if (QCL_QNAPCommonResource.isQtsCloud(session.getServer().getDisplayModelName())) {
                try {
                    // The URL is built by plain concatenation of the session's SSL, host and port
                    // values, and the sid goes into the query; the logged URL leaves the sid off.
                    String tempUrl = session.getSSL() + session.getServerHost() + session.getPort() + "/cgi-bin/qid/qlicenseRequest.cgi?cmd=get_installed_license_list&sid=" + session.getSid();
                    DebugLog.log("isQtsCloudLicenseVailid destUrl: " + session.getSSL() + session.getServerHost() + session.getPort() + "/cgi-bin/qid/qlicenseRequest.cgi?cmd=get_installed_license_list");
                    boolean isHttps = session.getServer().getSSL().equals("1");
                    String uniqueID = session.getServer().getUniqueID();
                    boolean certificatePass = session.getServer().isSslCertificatePass();
                    // A fresh controller is passed, so the request's error code is not visible to
                    // the caller, and the timeout is fixed at 60 seconds.
                    String jsonObject = setUrlRequest(ctx, tempUrl, isHttps, new QBW_CommandResultController(), uniqueID, certificatePass, 60, isQneLogin);
                    DebugLog.log("isQtsCloudLicenseVailid jsonString: " + jsonObject);
                    if (!TextUtils.isEmpty(jsonObject)) {
                        QCL_JsonParser parser = new QCL_JsonParser(jsonObject);
                        if (parser.hasTagValue("result")) {
                            JSONArray array = parser.getJsonArray("result");
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject obj = array.getJSONObject(i);
                                String tempStatus = obj.has("status") ? obj.getString("status") : "";
                                DebugLog.log("");
                                if (obj.has("license_info")) {
                                    JSONObject licenseInfo = obj.getJSONObject("license_info");
                                    if (licenseInfo.has("app_internal_name")) {
                                        if (licenseInfo.getString("app_internal_name").equalsIgnoreCase("vqtscloud")) {
                                            if (tempStatus.equalsIgnoreCase("valid")) {
                                                return true;
                                            } else {
                                                return false;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    DebugLog.log("e = " + e);
                }
            } else {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true only when the tokeninfo reply has a non-empty access_token; ctrl is passed
     * through so the caller can read the request's error code, and the request always runs in QNE
     * mode.
     */
    public static boolean isOauthAccessTokenVailid(Context ctx, QCL_Session session , QBW_CommandResultController ctrl){
        if(ctx != null && session != null) {
            try {
                // The access token travels in the query string, while the log line leaves it off.
                String tempUrl = session.getSSL() + session.getServerHost() + session.getPort() + "/qne/oauth/tokeninfo?access_token=" + session.getOauth_accessToken();
                DebugLog.log("isOauthAccessTokenVailid destUrl: " + session.getSSL() + session.getServerHost() + session.getPort() + "/qne/oauth/tokeninfo");
                String jsonObject = setUrlRequest(ctx, tempUrl, session.getServer().getSSL().equals("1"), ctrl, session.getServer().getUniqueID(), session.getServer().isSslCertificatePass(), 60, true);
                if (!TextUtils.isEmpty(jsonObject)) {
                    QCL_JsonParser parser = new QCL_JsonParser(jsonObject);
                    if (parser.hasTagValue("access_token")) {
                        String tempAccessToken = parser.getTagValue("access_token");
                        if (!TextUtils.isEmpty(tempAccessToken)) {
                            return true;
                        }
                    }
                }
            } catch (Exception e) {
                DebugLog.log("isOauthAccessTokenVailid e = " + e);
            }
        }
        return false;
    }

    /**
     * Returns a new QCL_Session built from session with the refreshed token, or null for a null
     * ctx or session, an empty reply, a missing or empty access_token, or an exception.
     */
    public static QCL_Session oauthRefreshAccessToken(Context ctx, QCL_Session session , QBW_CommandResultController ctrl){
        if(ctx != null && session != null) {
            try {
                // All setters below act on this new object, not on the session that was passed in.
                QCL_Session oauthRefreshSession = new QCL_Session(session);
                // The refresh token travels in the query string, while the log line leaves it off.
                String tempUrl = session.getSSL() + session.getServerHost() + session.getPort() + "/qne/oauth/token?grant_type=refresh_token&refresh_token=" + session.getOauth_refreshToken();
                DebugLog.log("oauthRefreshAccessToken destUrl: " + session.getSSL() + session.getServerHost() + session.getPort() + "/qne/oauth/token?grant_type=refresh_token");
                String jsonObject = setUrlRequest(ctx, tempUrl, session.getServer().getSSL().equals("1"), ctrl, session.getServer().getUniqueID(), session.getServer().isSslCertificatePass(), 60, true);
                if (!TextUtils.isEmpty(jsonObject)) {
                    QCL_JsonParser parser = new QCL_JsonParser(jsonObject);
                    if (parser.hasTagValue("access_token")) {
                        String tagValue = parser.getTagValue("access_token");
                        if (!TextUtils.isEmpty(tagValue)){
                            oauthRefreshSession.setOauth_accessToken(tagValue);
                            // The new token also becomes the sid, which request methods such as
                            // isQtsCloudLicenseVailid put into their query strings.
                            oauthRefreshSession.setSid(tagValue);
                            // The token type is updated only when the reply carries a non-empty
                            // value; otherwise the copied value is kept.
                            if(parser.hasTagValue("token_type")){
                                tagValue = parser.getTagValue("token_type");
                                if (!TextUtils.isEmpty(tagValue)) {
                                    oauthRefreshSession.setOauth_tokenType(tagValue);
                                }
                            }
                            return oauthRefreshSession;
                        }
                    }
                }
            } catch (Exception e) {
                DebugLog.log("oauthRefreshAccessToken e = " + e);
            }
        }
        return null;
    }
}
