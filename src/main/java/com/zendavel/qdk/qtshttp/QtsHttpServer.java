package com.zendavel.qdk.qtshttp;

import android.content.Context;
import android.text.TextUtils;

import com.lanmetro.common.library.util.QCL_EncodeStringHelper;
import com.lanmetro.common.library.util.QCL_PasswordEncode;
import com.lanmetro.debugtools.DebugLog;
import com.zendavel.qdk.qtshttp.exception.QtsHttpForceTwoStepException;
import com.zendavel.qdk.qtshttp.exception.QtsHttpNeedTwoStepException;
import com.zendavel.qdk.qtshttp.exception.QtsHttpNotAuthorizedException;
import com.zendavel.qdk.qtshttp.system.QtsHttpSystem;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * @file QtsHttpServer.java
 * @class QtsHttpServer
 * @brief A NAS to log in to. The system login posts user, pwd (QCL_PasswordEncode.ezEncode) and,
 *        for two-step verification, security_answer or security_code to /cgi-bin/authLogin.cgi,
 *        whose XML reply gives authPassed, authSid and isAdmin, or need_2sv / force_2sv. The
 *        same CGI with no parameters gives the system information (firmware, model names,
 *        halSupport, zfsSupport) without a login.
 */
public class QtsHttpServer
{
    private static final String TAG = "QtsHttpServer - ";
    private static final String AUTH_LOGIN = "/cgi-bin/authLogin.cgi";
    private static final int TIMEOUT = 30000;

    private final QtsHttpServerInfo serverInfo;
    private final QtsHttpConnection connection;
    private int systemPortNum = 8080;
    private int systemSSLPortNum = 443;
    private String sid;
    private String isAdmin = "0";
    private QtsHttpVerifyType verifyType = null;
    private String verifyString = "";

    public QtsHttpServer(QtsHttpServerInfo serverInfo, Context context) {
        this.serverInfo = serverInfo;
        this.sid = serverInfo.getSid();
        connection = new QtsHttpConnection(context, serverInfo.getServerUniqueId(), serverInfo.isSslCertificatePass(), TIMEOUT);
    }

    /** The port of the NAS's web server for http (default 8080). */
    public void setSystemPortNum(int port) {
        systemPortNum = port;
    }

    /** The port of the NAS's web server for https (default 443). */
    public void setSystemSSLPortNum(int port) {
        systemSSLPortNum = port;
    }

    /**
     * Reads the system information, which needs no login, into the server info; the system
     * returned carries the session as it is (no SID before a login).
     */
    public QtsHttpSystem getSystemInformation(QtsHttpCancelController cancelController) throws IOException {
        QtsHttpResponse response = connection.get(createSession().getBaseUrl() + AUTH_LOGIN, cancelController);
        Element root = parseReply(response);
        readSystemFacts(root);
        return new QtsHttpSystem(connection, createSession(), serverInfo, isAdmin);
    }

    /**
     * Logs in with the user name and password. Only the system station is served here.
     *
     * @throws QtsHttpNeedTwoStepException  the user has two-step verification: set the answer or
     *                                      code with set2StepVerifyString, then loginBy2Step
     * @throws QtsHttpForceTwoStepException the user must set up two-step verification first
     * @throws QtsHttpNotAuthorizedException wrong user name or password
     */
    public void login(QtsHttpStationType stationType, QtsHttpCancelController cancelController)
            throws IOException, QtsHttpNeedTwoStepException, QtsHttpForceTwoStepException, QtsHttpNotAuthorizedException {
        systemLogin(stationType, "", cancelController);
    }

    /** The answer or code that loginBy2Step sends; the answer as the NAS takes it, form-encoded. */
    public void set2StepVerifyString(QtsHttpVerifyType type, String verifyString) {
        this.verifyType = type;
        this.verifyString = verifyString != null ? verifyString : "";
    }

    /** login() with the two-step answer or code set before; without one it is a plain login. */
    public void loginBy2Step(QtsHttpStationType stationType, QtsHttpCancelController cancelController)
            throws IOException, QtsHttpNeedTwoStepException, QtsHttpForceTwoStepException, QtsHttpNotAuthorizedException {
        String verifyParam = "";
        if (verifyType == QtsHttpVerifyType.QTS_HTTP_VERIFY_TYPE_SECURITY_ANSWER) {
            verifyParam = "&security_answer=" + verifyString;
        } else if (verifyType == QtsHttpVerifyType.QTS_HTTP_VERIFY_TYPE_SECURITY_CODE) {
            verifyParam = "&security_code=" + verifyString;
        }
        systemLogin(stationType, verifyParam, cancelController);
    }

    /** The system API of the session logged in. */
    public QtsHttpSystem openSystem() throws QtsHttpNotAuthorizedException {
        if (TextUtils.isEmpty(sid)) {
            throw new QtsHttpNotAuthorizedException("not logged in");
        }
        return new QtsHttpSystem(connection, createSession(), serverInfo, isAdmin);
    }

    private void systemLogin(QtsHttpStationType stationType, String verifyParam, QtsHttpCancelController cancelController)
            throws IOException, QtsHttpNeedTwoStepException, QtsHttpForceTwoStepException, QtsHttpNotAuthorizedException {
        if (stationType != QtsHttpStationType.QTS_HTTP_STATION_TYPE_SYSTEM) {
            throw new IllegalArgumentException("only the system station logs in here: " + stationType);
        }
        // pwd goes as its Base64 text, not form-encoded, as the NAS reads it
        String body = "user=" + QCL_EncodeStringHelper.urlEncode(serverInfo.getUserName())
                + "&pwd=" + QCL_PasswordEncode.ezEncode(serverInfo.getPassword())
                + "&serviceKey=1&service=1&force_to_check_2sv=1&remme=0" + verifyParam;
        QtsHttpResponse response = connection.post(createSession().getBaseUrl() + AUTH_LOGIN, body, cancelController);
        Element root = parseReply(response);
        readSystemFacts(root);
        if ("1".equals(tagText(root, "authPassed"))) {
            sid = tagText(root, "authSid");
            isAdmin = "1".equals(tagText(root, "isAdmin")) ? "1" : "0";
            DebugLog.log(TAG + "system login passed, admin: " + isAdmin);
            return;
        }
        if ("1".equals(tagText(root, "need_2sv"))) {
            throw new QtsHttpNeedTwoStepException("two-step verification needed", tagInt(root, "lost_phone"),
                    tagInt(root, "emergency_try_count"), tagInt(root, "emergency_try_limit"));
        }
        if ("1".equals(tagText(root, "force_2sv"))) {
            throw new QtsHttpForceTwoStepException("two-step verification must be set up");
        }
        throw new QtsHttpNotAuthorizedException("wrong user name or password");
    }

    private QtsHttpSession createSession() {
        return new QtsHttpSession(serverInfo.getHostName(), systemPortNum, systemSSLPortNum, serverInfo.isSSL(),
                serverInfo.getUserName(), sid);
    }

    /** Replies without the model (e.g. from another kind of NAS) leave the facts as they were. */
    private void readSystemFacts(Element root) {
        if (root.getElementsByTagName("model").getLength() == 0) {
            return;
        }
        serverInfo.setSystemFacts(tagText(root, "modelName"), tagText(root, "displayModelName"),
                "1".equals(tagText(root, "halSupport")), "1".equals(tagText(root, "zfsSupport")));
    }

    /** The root element of an XML reply; an HTTP error or a body that is not XML throws. */
    private static Element parseReply(QtsHttpResponse response) throws IOException {
        if (response.getStatusCode() != 200) {
            throw new IOException("HTTP " + response.getStatusCode());
        }
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(response.getResponseString()))).getDocumentElement();
        } catch (Exception e) {
            throw new IOException("not an XML reply", e);
        }
    }

    /** The trimmed text of the first element of that name, "" when there is none. */
    private static String tagText(Element root, String tag) {
        NodeList nodes = root.getElementsByTagName(tag);
        return nodes.getLength() > 0 ? nodes.item(0).getTextContent().trim() : "";
    }

    private static int tagInt(Element root, String tag) {
        try {
            return Integer.parseInt(tagText(root, tag));
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
