/*
 * Builds and sends the HTTP requests a sync client makes to a storage server's CGI endpoints.
 * These cover a multi-stage login (stored qtoken, auth sid, plain user/password and two-step
 * verification), a system info lookup, and many sid-authenticated calls for folders, quota,
 * sharing, events, logs, deletes and downloads. Each URL is built as scheme +
 * "://host:port/cgi-bin/..." and sent through HttpRequestUtil with the caller's timeout, server
 * and result controller. Most endpoint methods switch between qsyncsrv.cgi and
 * filemanager/utilRequest.cgi with SyncUtils.isUseQsyncClustor, return raw response text, log and
 * swallow exceptions, and set error code 90 when an argument is missing. LoginEntry records in the
 * static mIsUseQToken whether a qtoken was used, and getParsedSystemInfo reads that flag later, so
 * the login has to run first for that branch to apply.
 */
package com.zendavel.qsyncpro.filestation;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;
import com.zendavel.qsyncpro.common.util.HttpRequestUtil;
import com.zendavel.qsyncpro.controller.AuthController;
import com.zendavel.qsyncpro.controller.ListController;
import com.zendavel.qsyncpro.jsonTypeRef.SysinfoReq;
import com.zendavel.qsyncpro.jsonTypeRef.authLogin;
import com.zendavel.qsyncpro.jsonTypeRef.get_question;
import com.zendavel.qsyncpro.jsonTypeRef.qsyncsrv_login;
import com.zendavel.qsyncpro.transferstatus.SyncUtils;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_ServerController;
import com.lanmetro.base.wrapper.utility.QBW_VlinkInfoHelper;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.common.library.login.QCL_LoginClientUtil;
import com.lanmetro.common.library.parser.QCL_JsonParser;
import com.lanmetro.common.library.util.QCL_AndroidDevice;
import com.lanmetro.common.library.util.QCL_EncodeStringHelper;
import com.lanmetro.common.library.util.QCL_HelperUtil;
import com.lanmetro.common.library.util.QCL_MD5;
import com.lanmetro.common.library.util.QCL_PasswordEncode;
import com.lanmetro.common.library.util.QCL_QNAPCommonResource;
import com.lanmetro.debugtools.DebugLog;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

/**
 * Instances hold only a Context. The one piece of state that crosses calls is the static
 * mIsUseQToken, which is shared by every instance in the process, so a login made through one
 * instance changes the system-info path taken by another.
 */
public class CgiResult
{
    /**
     * Sentinel strings that getQToken writes into authLogin.qtoken when the server refuses a
     * password login and asks for a second factor. LoginEntry and getParsedSystemInfo compare
     * against them to tell these refusals apart from a real token, so they must never collide with
     * a token the server can return.
     */
    public static final String LOGIN_ERROR_BY_NEED_2SV = "need_2sv";
    public static final String LOGIN_ERROR_BY_SETUP_2SV = "force_2sv";

    private static final String DEFINE_HTTP = "http";
    private static final String DEFINE_HTTPS = "https";
    private static final String TAG = "CgiResult - ";

    /**
     * Because it is static, it outlives each CgiResult and is shared by all of them. LoginEntry
     * sets it to 1 on the qtoken paths, including just before asking for a new qtoken even if that
     * request then fails, and to 0 after a plain login. getParsedSystemInfo only takes its extra
     * authLogin step when it is 1.
     */
    private static int mIsUseQToken = -1;   //1: logged in through qtoken, 0: plain login, -1: not decided yet

    /**
     * Passed to every HttpRequestUtil call; also used to read the Android id, to build the client
     * identify parameters and to update stored servers.
     */
    private Context mContext;

    public CgiResult(Context context)
    {
        mContext = context;
    }

    /**
     * Logs in and returns the server's JSON login reply, or a dummy JSON that carries only a
     * status. defaultSessionTimeout doubles as the two-step switch: 0 or more means the caller is
     * answering a two-step challenge (0 for a security answer, 1 for a security code), and a
     * negative value means a normal login. ipv4 and ipv6 fill the host and port slots of every
     * URL. The order is: try the stored qtoken, then a plain login, then, on status -50 or in
     * two-step mode, fetch a new qtoken and log in with the auth sid it yields.
     */
    public String LoginEntry(String ipv4, String ipv6, int iniPVerType, int defaultSessionTimeout, String serverUniqueID, String clientVersion, QCL_Server server, int timeout, QBW_CommandResultController controller)
    {
        // Example: a value of 1 gives twoStepOnline true and the security-code request; -1 gives
        // false and a plain password login first.
        boolean twoStepOnline = false;
        int oStatus;
        if (defaultSessionTimeout >= 0)
            twoStepOnline = true;
        else
            twoStepOnline = false;

        String qtoken = server.getQtoken();
        // The stored-qtoken shortcut runs only when
        // AuthController.isNasIdInfoResponseValidBeforeLogin() returns false; otherwise the method
        // goes straight to the plain or two-step login below. When the shortcut runs, the qtoken
        // is dereferenced, so the server must hold a non-null, possibly empty, token.
        if (!AuthController.isNasIdInfoResponseValidBeforeLogin())
        {
            //Try qtoken and authSid
            if(!qtoken.isEmpty())
            {
                // Exchanges the stored qtoken for an auth sid through authLogin.cgi; an empty
                // string means the token was refused, the reply was unreadable or the request
                // failed.
                String authSid = getAuthSid(server,qtoken,ipv4,ipv6, timeout, controller);
                if(!authSid.isEmpty())
                {
                    // The sid login appends the client identify parameters to its URL, which the
                    // plain password login does not.
                    String authSidLoginResult = LoginByAuthSid(authSid, ipv4, ipv6, serverUniqueID, clientVersion, server, timeout, controller);
                    try
                    {
                        QCL_JsonParser resultParser = new QCL_JsonParser(authSidLoginResult);
                        // Any status other than "15", and also a reply with no status tag at all,
                        // counts as success and is returned unchanged. On "15" the token is
                        // cleared and persisted, and control falls through to the normal login
                        // below.
                        if(resultParser.hasTagValue("status") && "15".equals(resultParser.getTagValue("status")))
                        {
                            //status 15: clear the stored qtoken
                            DebugLog.log("[SYNC] - status is 15 for special value");
                            server.setQtoken("");
                            // Persisting the cleared token through the server controller keeps the
                            // next LoginEntry call from trying the same token again.
                            QBW_ServerController serverController = new QBW_ServerController(mContext);
                            serverController.updateServer(server.getUniqueID(), server);
                        }
                        else
                        {
                            //if not, login success
                            mIsUseQToken = 1;
                            return authSidLoginResult;
                        }
                    }
                    catch(Exception e)
                    {
                        // A parse failure of the sid login reply does not return it; control falls
                        // through to the normal login with the qtoken still stored on the server.
                        DebugLog.log(e);
                    }
                }
                else
                {
                    DebugLog.log("[SYNC] - authSid is empty");
                }
            }
            else
                DebugLog.log("[SYNC] - qtoken is not stored");
        }
        // Stays empty in two-step mode. It is returned only by the plain-login exit at the end,
        // which two-step mode never reaches, because the forced -50 sends it into a branch where
        // every path returns.
        String oResult = "";
        if(twoStepOnline)
        {
            //two step - go to the qtoken login
            oStatus = -50;
        }
        else
        {
            //one step - get normal result
            oResult = Login(ipv4, ipv6, serverUniqueID, clientVersion, server, timeout, controller);
            // An empty reply, for instance when LoginByAuthSid rejects an empty host or port,
            // yields status 0 and therefore the plain-login exit with an empty result.
            if(!TextUtils.isEmpty(oResult))
            {
                // Reads only /status from the JSON; unknown fields are ignored and names match
                // without regard to case. Example: {"status":-50} gives -50 and enters the qtoken
                // branch; {"status":1} gives 1 and the reply is returned as is; a body without
                // status reads as 0 because asInt on a missing node returns 0.
                ObjectMapper jsonMapper = new ObjectMapper();
                jsonMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
                jsonMapper.configure(MapperFeature.ACCEPT_CASE_INSENSITIVE_PROPERTIES, true);
                try
                {
                    JsonNode root = jsonMapper.readTree(oResult);
                    oStatus = root.at("/status").asInt();
                }
                catch (Exception e)
                {
                    // Unparseable text is treated as status 0, so the raw text is still handed
                    // back by the last line of the method.
                    e.printStackTrace();
                    oStatus = 0;
                }
            }
            else
            {
                oStatus = 0;
            }
        }

        DebugLog.log("[SYNC] - oStatus:" + oStatus + ", isTwoStep:" + twoStepOnline + ", mIsUseQToken:" +mIsUseQToken);
        // Reached either from two-step mode or when the plain password login itself answered -50.
        if(oStatus == -50)
        {
            //need 2 step or force 2 step
            mIsUseQToken = 1;
            // mIsUseQToken is already 1 at this point, whether or not a token comes back.
            // getQToken sends the security answer or code in two-step mode and the password
            // otherwise, and marks a refusal that needs a second factor by putting a sentinel in
            // qtoken.
            authLogin qToken = getQToken(twoStepOnline, server, defaultSessionTimeout, ipv4, ipv6, iniPVerType, timeout, controller);
            // A null object or an empty token, which covers a failed request, unreadable XML or a
            // refusal without a two-step flag, ends with dummy status 0.
            if(qToken != null && !TextUtils.isEmpty(qToken.qtoken))
            {
                // WARNING - ERROR_NEED_2SV = -5001; ERROR_FORCE_2SV = -5002;
                boolean oAuth = !LOGIN_ERROR_BY_NEED_2SV.equals(qToken.qtoken);
                // oAuth is false only for the two sentinel strings, so a real token skips the
                // early returns and continues to the sid exchange.
                oAuth = oAuth && !LOGIN_ERROR_BY_SETUP_2SV.equals(qToken.qtoken);
                // IF - NEED 2 STEP or 2 STEP has to be set up
                if(!oAuth)
                {
                    // need_2sv is tested first, so the else branch is reached only for force_2sv.
                    if(LOGIN_ERROR_BY_NEED_2SV.equals(qToken.qtoken))
                        return createDummyResponseJson(-5001);
                    else
                        return createDummyResponseJson(-5002);
                }
            }
            else
            {
                return createDummyResponseJson(0);
            }

            // The new token is set on the in-memory server only; unlike the clearing paths, no
            // updateServer call persists it here.
            server.setQtoken(qToken.qtoken);
            // Same exchange as in the stored-token path, now with the freshly issued token.
            String authSid = getAuthSid(server,qToken.qtoken,ipv4,ipv6, timeout, controller);
            if(!authSid.isEmpty())
            {
                String authSidLoginResult = LoginByAuthSid(authSid, ipv4, ipv6, serverUniqueID, clientVersion, server, timeout, controller);
                QCL_JsonParser resultParser = new QCL_JsonParser(authSidLoginResult);
                // Status "15" here clears and persists the token and retries with the plain
                // password login, whose reply replaces the sid reply. Any other status, or none,
                // returns the sid login reply unchanged.
                if (resultParser.hasTagValue("status"))
                {
                    String statusValue=resultParser.getTagValue("status");
                    if("15".equals(statusValue))
                    {
                        DebugLog.log("[SYNC] - status is 15 for special value - 2");
                        server.setQtoken("");
                        QBW_ServerController serverController = new QBW_ServerController(mContext);
                        serverController.updateServer(server.getUniqueID(), server);
                        //Use plain login
                        authSidLoginResult = Login(ipv4,ipv6,serverUniqueID,clientVersion,server,timeout, controller);
                    }
                }
                return authSidLoginResult;
            }
            else
                return createDummyResponseJson(0);
        }
        // Plain-login exit: records that no qtoken was used and returns the raw reply, which may
        // be empty.
        mIsUseQToken = 0;
        return oResult;
    }

    /**
     * Entry for the two-step retry. It passes empty serverUniqueID and clientVersion; those still
     * feed the device id hash and the client version parameter if LoginEntry reaches
     * LoginByAuthSid. A defaultSessionTimeout of 0 sends the security answer and 1 sends the
     * security code.
     */
    public String LoginTwoStep(String ipv4, String ipv6, int iniPVerType, int defaultSessionTimeout, QCL_Server server,int timeout, QBW_CommandResultController controller)
    {
        return LoginEntry(ipv4,  ipv6,  iniPVerType,  defaultSessionTimeout, "", "", server,timeout, controller);
    }

    /**
     * Asks authLogin.cgi for the account's security question and returns its text: the user's own
     * text when security_question_no is 4, otherwise the system question text. The raw reply is
     * returned when it is empty, which is also the case after a failed request, and when XML
     * parsing throws. The password goes out encoded by QCL_PasswordEncode.ezEncode and the
     * language code comes from AuthController.
     */
    public String getSecurityQuestion(QCL_Server server, String ipv4, String ipv6, int timeout, QBW_CommandResultController controller)
    {
        String destUrl="";
        String responseResult = "";
        String username="";

        try
        {
            username= QCL_EncodeStringHelper.urlEncode(server.getUsername());
            String password = server.getPassword();
            password = QCL_PasswordEncode.ezEncode(password);
            String language = AuthController.securityQuestionLanguageMapping();
            // ipv4 fills the host slot and ipv6 the port slot. The query carries the user name and
            // encoded password, which is why the log line below cuts the URL at "?".
            String question_path = String.format(Locale.US,"://%s:%s/cgi-bin/authLogin.cgi?get_question=1&user=%s&pwd=%s&q_lang=%s&serviceKey=1&service=1&force_to_check_2sv=1",ipv4,ipv6,username,password,language);
            // Client identify parameters are appended after the formatted query, as in every
            // authLogin request here.
            question_path = createQTokenIdentifyData(question_path, server);

            // SSL flag "1" selects https and any other value gives http; the same choice is
            // repeated in each request builder below.
            if(server!=null && server.getSSL().equals("1"))
                destUrl = DEFINE_HTTPS + question_path;
            else
                destUrl = DEFINE_HTTP + question_path;

            // Only the part before "?" is logged, keeping the user name and encoded password out
            // of the log.
            DebugLog.log(TAG + "getSecurityQuestion - serverUid:" + server.getUniqueID() + ", destUrl:" + destUrl.split("\\?")[0]);
            responseResult = HttpRequestUtil.post(mContext, destUrl, timeout, server, controller);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        try
        {
            String question="";
            String system_question_text =  "";
            if (!TextUtils.isEmpty(responseResult))
            {
                get_question getquestionjson = null;
                XmlMapper xmlMapper = new XmlMapper();
                xmlMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
                xmlMapper.configure(MapperFeature.ACCEPT_CASE_INSENSITIVE_PROPERTIES, true);
                // Parses the XML body into get_question; unknown elements are skipped and element
                // names match without regard to case.
                getquestionjson = xmlMapper.readValue(responseResult, get_question.class);

                // Example: security_question_no 4 returns security_question_text; a value such as
                // 1 returns system_question_text instead.
                if(getquestionjson.security_question_no  ==4)
                {
                    question = getquestionjson.security_question_text;
                }
                else
                {
                    system_question_text = getquestionjson.system_question_text;
                    question = system_question_text;
                }
                return question;
            }

            return responseResult;
        }
        catch (Exception e)
        {
            DebugLog.log(e);
        }
        return responseResult;
    }

    /**
     * Asks authLogin.cgi to mail an emergency code and returns send_result as an int; the result
     * is 0 when the request fails, the body is empty, the element is missing or parsing throws.
     * When a body arrives it also copies emergency_try_count and emergency_try_limit onto the
     * controller as text, with missing elements stored as empty strings, so the controller must be
     * non-null in that case.
     */
    public int sendEmergencyCodeByMail(QCL_Server server, String ipv4, String ipv6, int timeout, QBW_CommandResultController controller)
    {
        String destUrl = "";
        String responseResult = "";
        String username="";
        int value = 0;
        String emergency_try_count = "";
        String emergency_try_limit = "";

        try
        {
            username= QCL_EncodeStringHelper.urlEncode(server.getUsername());
            String password = server.getPassword();
            password = QCL_PasswordEncode.ezEncode(password);
            // Same credential query as the security question request, with send_mail=1 in place of
            // get_question and no language parameter.
            String question_path = String.format(Locale.US,"://%s:%s/cgi-bin/authLogin.cgi?send_mail=1&user=%s&pwd=%s&serviceKey=1&service=1&force_to_check_2sv=1",ipv4,ipv6,username,password);
            question_path = createQTokenIdentifyData(question_path, server);

            if(server!=null && server.getSSL().equals("1"))
                destUrl = DEFINE_HTTPS + question_path;
            else
                destUrl = DEFINE_HTTP + question_path;

            DebugLog.log(TAG + "sendEmergencyCodeByMail - serverUid:" + server.getUniqueID() + ", destUrl:" + destUrl.split("\\?")[0]);
            responseResult = HttpRequestUtil.post(mContext, destUrl, timeout, server, controller);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        try
        {
            if (!TextUtils.isEmpty(responseResult))
            {
                XmlMapper xmlMapper = new XmlMapper();
                xmlMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
                xmlMapper.configure(MapperFeature.ACCEPT_CASE_INSENSITIVE_PROPERTIES, true);

                // readTree on XML exposes the root element's children as fields, so
                // has("send_result") tests for a direct child element. at("/send_result").asInt()
                // turns element text such as "1" into 1.
                JsonNode mailJosnResult = xmlMapper.readTree(responseResult);

                if (mailJosnResult.has("send_result"))
                    value = mailJosnResult.at("/send_result").asInt();
                if (mailJosnResult.has("emergency_try_count"))
                    emergency_try_count = mailJosnResult.at("/emergency_try_count").asText();
                if (mailJosnResult.has("emergency_try_limit"))
                    emergency_try_limit = mailJosnResult.at("/emergency_try_limit").asText();
                DebugLog.log(" sendSecurityCodeByMail emergencyTryCount:" + emergency_try_count);
                DebugLog.log(" sendSecurityCodeByMail emergencyTryLimit:" + emergency_try_limit);
                // Both counters are written even when their elements were missing, in which case
                // the empty strings set at the top are stored.
                controller.setEmergencyTryCount(emergency_try_count);
                controller.setEmergencyTryLimit(emergency_try_limit);
            }
            return value;
        }
        catch (Exception e)
        {
            DebugLog.log(e);
        }
        return value;
    }

    /**
     * Builds a login-shaped JSON reply whose status is the given code, so LoginEntry can report
     * local outcomes in the same form as a server reply and callers read both with the same
     * /status lookup. Other fields keep whatever defaults qsyncsrv_login gives them. Returns an
     * empty string if serialization throws. Example: -5001 gives JSON whose status field is -5001.
     */
    private String createDummyResponseJson(int status)
    {
        String resultJson = "";
        qsyncsrv_login dummyloginObj = new qsyncsrv_login();
        dummyloginObj.status = status;
        ObjectMapper jsonMapper = new ObjectMapper();
        jsonMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        jsonMapper.configure(MapperFeature.ACCEPT_CASE_INSENSITIVE_PROPERTIES, true);
        try
        {
            resultJson = jsonMapper.writeValueAsString(dummyloginObj);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            resultJson = "";
        }
        return resultJson;
    }

    /**
     * Sends the user name and a qtoken, with no password, to authLogin.cgi and returns the raw
     * XML, or an empty string when an exception is thrown. getAuthSid parses this reply for the
     * sid, and getParsedSystemInfo reuses the same raw text to read firmware and model info.
     */
    private String getAuthSidResponse(QCL_Server server, String qtoken, String ipv4, String ipv6, int timeout, QBW_CommandResultController controller)
    {
        String destUrl="";
        DebugLog.logLoginTimeStart(String.format("System Login %s",ipv4));
        try
        {
            String username="";
            username= QCL_EncodeStringHelper.urlEncode(server.getUsername());
            String deviceUniqueName = QCL_EncodeStringHelper.urlEncode(QCL_AndroidDevice.getDeviceName().replaceAll("[^a-z|A-Z|0-9|-]","-"));
            // remme is fixed at 1 here, whereas the password requests take it from the server's
            // remember-password flag.
            String question_path = String.format(Locale.US,"://%s:%s/cgi-bin/authLogin.cgi?user=%s&qtoken=%s&serviceKey=1&service=1&force_to_check_2sv=1&remme=%d",ipv4,ipv6,username,qtoken, 1);
            question_path = createQTokenIdentifyData(question_path, server);

            if(server!=null && server.getSSL().equals("1"))
                destUrl = DEFINE_HTTPS + question_path;
            else
                destUrl = DEFINE_HTTP + question_path;

            DebugLog.log(TAG + "getAuthSid - serverUid:" + server.getUniqueID() + ", destUrl:" + destUrl.split("\\?")[0]);
            // Returning from inside try still runs the finally block, so every logLoginTimeStart
            // is paired with a logLoginTimeEnd even on failure.
            return HttpRequestUtil.post(mContext, destUrl, timeout, server, controller);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            DebugLog.logLoginTimeEnd(String.format("System Login %s",ipv4));
        }
        return "";
    }

    /**
     * Returns the auth sid when the reply's authPassed is 1, and stores the reported firmware
     * version on the server; otherwise returns an empty string. Because oResult is assigned before
     * the firmware read, an exception thrown there still returns the sid.
     */
    private String getAuthSid(QCL_Server server, String qtoken, String ipv4, String ipv6, int timeout, QBW_CommandResultController controller)
    {
        String resultXML = "";
        String oResult = "";
        try
        {
            resultXML = getAuthSidResponse(server, qtoken, ipv4, ipv6, timeout, controller);
            if (!TextUtils.isEmpty(resultXML))
            {
                XmlMapper xmlMapper = new XmlMapper();
                xmlMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
                xmlMapper.configure(MapperFeature.ACCEPT_CASE_INSENSITIVE_PROPERTIES, true);
                authLogin resultAuthObj = xmlMapper.readValue(resultXML, authLogin.class);
                // Example: authPassed 1 with authSid "abc" returns "abc"; authPassed 0 logs the
                // value and returns "".
                boolean oAuth = resultAuthObj != null && resultAuthObj.authPassed == 1;
                if(oAuth)
                {
                    oResult = resultAuthObj.authSid;
                    server.setFWversoin(resultAuthObj.firmware.version);
                }
                else
                {
                    if(resultAuthObj == null)
                        DebugLog.log("[SYNC] - authLogin, authLoginAuthSid is null");
                    else
                        DebugLog.log("[SYNC] - authLogin, authSid is not passed, value:" + resultAuthObj.authPassed);
                }
            }
        }
        catch (Exception e)
        {
            DebugLog.log(e);
        }
        return oResult;
    }

    /**
     * Sends the password together with the second factor to authLogin.cgi and returns the raw XML,
     * or an empty string on exception. defaultSessionTimeout chooses the factor: 0 sends the
     * controller's security answer, URL-encoded as UTF-8 and passed through
     * ListController.replaceBlank; 1 sends the controller's security code as given. Only these two
     * values select a template.
     */
    private String getQtokenByTwoStepResponse(QCL_Server server, String ipv4, String ipv6, int defaultSessionTimeout, int timeout, QBW_CommandResultController controller)
    {
        String destUrl="";
        String responseResult = "";

        try
        {
            String username="";
            username= QCL_EncodeStringHelper.urlEncode(server.getUsername());
            String password = server.getPassword();
            password = QCL_PasswordEncode.ezEncode(password);

            String authLoginPath = "";
            String twoStepmethodVerifyFor = "";
            //0: security answer, 1: security code
            if(defaultSessionTimeout == 0)
            {
                authLoginPath = "://%s:%s/cgi-bin/authLogin.cgi?user=%s&pwd=%s&security_answer=%s&serviceKey=1&service=1&force_to_check_2sv=1&remme=%d";
                twoStepmethodVerifyFor = ListController.replaceBlank(URLEncoder.encode(controller.getSecurityAnswer(), "UTF-8"));
            }
            else  if(defaultSessionTimeout == 1)
            {
                authLoginPath = "://%s:%s/cgi-bin/authLogin.cgi?user=%s&pwd=%s&security_code=%s&serviceKey=1&service=1&force_to_check_2sv=1&remme=%d";
                twoStepmethodVerifyFor = controller.getSecurityCode();
            }
            // Argument order fits both templates: host, port, user, encoded password, factor,
            // remme. Example: remember flag "1" gives remme=1; any other flag value gives remme=0.
            authLoginPath = String.format(Locale.US,authLoginPath,ipv4,ipv6,username,password,twoStepmethodVerifyFor, (server.getDoRememberPassword().equals("1") ? 1 : 0));

            // Identify parameters are appended after the formatted query, as in the other
            // authLogin requests.
            authLoginPath = createQTokenIdentifyData(authLoginPath, server);
            if(server!=null && server.getSSL().equals("1"))
                destUrl = DEFINE_HTTPS + authLoginPath;
            else
                destUrl = DEFINE_HTTP + authLoginPath;

            DebugLog.log(TAG + "getQToken_2_step - serverUid:" + server.getUniqueID() + ", destUrl:" + destUrl.split("\\?")[0]);
            responseResult = HttpRequestUtil.post(mContext, destUrl, timeout, server, controller);
        }
        catch (Exception e)
        {
            try{
                e.printStackTrace();

            }catch(Exception e1){
                DebugLog.log(e1);
            }
        }
        return responseResult;
    }
    
    //GET qtoken
    private String getQTokenResponse(QCL_Server server, String ipv4, String ipv6, int timeout, QBW_CommandResultController controller)
    {
        // Password login to authLogin.cgi with force_to_check_2sv=1, returning the raw XML, or an
        // empty string on exception; getQToken reads the token or the two-step flags from it.
        // remme follows the server's remember-password flag, "1" giving 1.
        String destUrl="";
        DebugLog.logLoginTimeStart(String.format("System Login %s",ipv4));
        try
        {
            String username="";
            username= QCL_EncodeStringHelper.urlEncode(server.getUsername());
            String password = server.getPassword();
            password = QCL_PasswordEncode.ezEncode(password);
            String question_path = String.format(Locale.US,"://%s:%s/cgi-bin/authLogin.cgi?user=%s&pwd=%s&serviceKey=1&service=1&force_to_check_2sv=1&remme=%d",ipv4,ipv6,username,password, (server.getDoRememberPassword().equals("1") ? 1 : 0));
            question_path = createQTokenIdentifyData(question_path, server);
            if(server!=null && server.getSSL().equals("1"))
                destUrl  = DEFINE_HTTPS + question_path;
            else
                destUrl  = DEFINE_HTTP + question_path;

            DebugLog.log(TAG + "getQToken - serverUid:" + server.getUniqueID() + ", destUrl:" + destUrl.split("\\?")[0]);
            return HttpRequestUtil.post(mContext, destUrl, timeout, server, controller);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            DebugLog.logLoginTimeEnd(String.format("System Login %s",ipv4));
        }
        return "";
    }
    
    /**
     * Fetches and parses an authLogin reply, using the two-step request when twoStepOnline is true
     * and the password request otherwise. Returns null when the reply is empty or cannot be
     * parsed. With authPassed 1 the object is returned as parsed. On refusal, qtoken is replaced
     * by a sentinel (need_2sv first, force_2sv only outside two-step mode), and the lost-phone
     * flag, emergency counters and last host, port and address type are copied onto the
     * controller, which must then be non-null.
     */
    private authLogin getQToken(boolean twoStepOnline, QCL_Server server, int defaultSessionTimeout, String ipv4, String ipv6, int iniPVerType, int timeout, QBW_CommandResultController controller)
    {
        String resultXML = "";
        authLogin resultAuthObj = null;

        try
        {
            if(twoStepOnline)
            {
                //two step - verify with the security answer or code
                resultXML = getQtokenByTwoStepResponse(server, ipv4, ipv6, defaultSessionTimeout, timeout, controller);
            }
            else
            {
                resultXML = getQTokenResponse(server, ipv4, ipv6, timeout, controller);
            }
            // An empty reply returns null after a log line and leaves the controller untouched.
            if (!TextUtils.isEmpty(resultXML))
            {
                XmlMapper xmlMapper = new XmlMapper();
                xmlMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
                xmlMapper.configure(MapperFeature.ACCEPT_CASE_INSENSITIVE_PROPERTIES, true);
                resultAuthObj = xmlMapper.readValue(resultXML, authLogin.class);
                boolean oAuth = resultAuthObj != null && resultAuthObj.authPassed == 1;
                if(!oAuth)
                {
                    if(resultAuthObj == null)
                    {
                        DebugLog.log("[SYNC] - authLogin, authLoginQtoken is null");
                    }
                    else
                    {
                        // need_2sv wins when both flags are 1. Example: need_2sv 0 with force_2sv
                        // 1 yields "force_2sv" for a password login, but only a log line in
                        // two-step mode, where qtoken keeps its parsed value.
                        if(resultAuthObj.need_2sv == 1)
                        {
                            //need two step
                            resultAuthObj.qtoken = LOGIN_ERROR_BY_NEED_2SV;
                            DebugLog.log("[SYNC] - authLogin, need 2 step");
                        }
                        else
                        {
                            if(!twoStepOnline && resultAuthObj.force_2sv == 1)
                            {
                                resultAuthObj.qtoken = LOGIN_ERROR_BY_SETUP_2SV;
                                DebugLog.log("[SYNC] - authLogin, client should force use 2 step");
                            }
                            else
                            {
                                DebugLog.log("[SYNC] - authLogin, auth is not passed, value:" + resultAuthObj.authPassed);
                            }
                        }

                        // These controller fields are set for every refused reply, whichever
                        // branch above ran; ipv4 and ipv6 are stored as the last IP and port.
                        controller.setLostPhone(resultAuthObj.lost_phone);
                        controller.setEmergencyTryCount(String.valueOf(resultAuthObj.emergency_try_count));
                        controller.setEmergencyTryLimit(String.valueOf(resultAuthObj.emergency_try_limit));
                        controller.setLastConnectionIP(ipv4);
                        controller.setLastConnectionPort(ipv6);
                        controller.setLastConnectIPType(iniPVerType);
                    }
                }
            }
            else
            {
                DebugLog.log("[SYNC] - response is empty @getQToken");
            }
        }
        catch (Exception e)
        {
            DebugLog.log(e);
        }
        return resultAuthObj;
    }

    /**
     * Appends the result of QCL_LoginClientUtil.generateClientParam, built from the app id read
     * from assets and the user name, to the end of url. No separator is added here, so the url
     * passed in must already end where those parameters belong. server must be non-null, and the
     * asset is read again on each call.
     */
    private String createQTokenIdentifyData(String url,QCL_Server server)
    {
        String oUrl = url;
        oUrl += QCL_LoginClientUtil.generateClientParam(mContext, QBW_VlinkInfoHelper.loadDataFromAsset(mContext).mAppId, server.getUsername());
        return oUrl;
    }

    /**
     * Plain password login: LoginByAuthSid with a null sid, which selects the user/password URL
     * and leaves out the client identify parameters.
     */
    public String Login(String ipv4, String ipv6, String serverUniqueID, String clientVersion, QCL_Server server, int timeout, QBW_CommandResultController controller)
    {   
        return LoginByAuthSid(null,ipv4,ipv6,serverUniqueID,clientVersion,server,timeout, controller);
    }
    
    /**
     * Logs in to qsync/qsyncsrv_login.cgi and returns the raw reply. An empty authSid sends the
     * user and encoded password; otherwise the sid replaces them and the client identify
     * parameters are appended. Both forms send the device id, a cleaned device name and the client
     * version. A null or empty ipv4 or ipv6 sets error code 90 on a non-null controller and
     * returns ""; an exception is logged and leaves the result empty.
     */
    private String LoginByAuthSid(String authSid, String ipv4, String ipv6, String serverUniqueID, String clientVersion, QCL_Server server, int timeout, QBW_CommandResultController controller)
    {   
        String destUrl="";
        String responseResult = "";

        if(ipv4!=null && !ipv4.equals("") && ipv6!=null && !ipv6.equals(""))
        {
            // The device id hashes the Android id, the serial id, this server's unique id and the
            // caller's serverUniqueID, so the same phone yields a different id for each server
            // entry.
            String deviceId = getLoginDeviceId(server.getUniqueID(), serverUniqueID);
            DebugLog.log("login deviceId:" + deviceId);
            String logString = "QPKG Login %s";
            if(TextUtils.isEmpty(authSid))
            {
            	logString = "QPKG Login %s";
            }
            else
            {
            	logString = "QPKG Login Change Sid %s";
            }
            try
            {
                // Escaping special characters in URL
                String username = QCL_EncodeStringHelper.urlEncode(server.getUsername());
                String password = server.getPassword();
                password = QCL_PasswordEncode.ezEncode(password);

                // Characters outside letters, digits, "-" and "|" become "-"; the "|" signs sit
                // inside the character class and so are literal. Example: "My Phone" becomes
                // "My-Phone", which qbox_computer carries after the fixed prefix in the template.
                String deviceName = QCL_EncodeStringHelper.urlEncode(QCL_AndroidDevice.getDeviceName().replaceAll("[^a-z|A-Z|0-9|-]","-"));
                DebugLog.logLoginTimeStart(String.format(logString,ipv4));
                String urlString = "";
                if(TextUtils.isEmpty(authSid))
                {
	                // The integers 1 and 2 go into %s slots, which print them as "1" and "2".
	                urlString = String.format(Locale.US,"://%s:%s/cgi-bin/qsync/qsyncsrv_login.cgi?user=%s&pwd=%s&qbox_user=%s&qbox_computer=Qsync-%s&uid=%s&qbox_device_type=%s&Qsync_client_version=%s",
	                        ipv4,ipv6,username,password,1,deviceName, deviceId, 2, clientVersion);
                }
                else
                {
                	// qsyncsrv_login.cgi?sid=auth_sid
    	            urlString = String.format(Locale.US,"://%s:%s/cgi-bin/qsync/qsyncsrv_login.cgi?sid=%s&qbox_user=%s&qbox_computer=Qsync-%s&uid=%s&qbox_device_type=%s&Qsync_client_version=%s",
    	            		ipv4,ipv6,authSid,1,deviceName, deviceId, 2, clientVersion);
                    // Only the sid form gets the identify parameters, appended after the client
                    // version.
                    urlString = createQTokenIdentifyData(urlString, server);
                }
                if(server!=null && server.getSSL().equals("1"))
                {
                    destUrl = DEFINE_HTTPS + urlString;
                }
                else
                {
                    destUrl = DEFINE_HTTP + urlString;
                }

                DebugLog.log(TAG + "220316 - LOGIN_TAG - serverUid:" + server.getUniqueID() + ", destUrl:" + destUrl.split("\\?")[0]);
                responseResult = HttpRequestUtil.post(mContext, destUrl, timeout, server, controller);
            }
            catch(Exception e)
            {
                DebugLog.log(e);
            }
            finally
            {
                DebugLog.logLoginTimeEnd(String.format(logString,ipv4));
            }
            return responseResult;
        }
        else
        {
            if (controller != null)
                controller.setErrorCode(90);
            return responseResult;
        }
    }

    /**
     * Returns Settings.Secure.ANDROID_ID, or "" when context is null or the lookup throws; an
     * empty id still feeds the device id hash.
     */
    private String getAndroidId(Context context)
    {
        String result = "";
        if (context != null)
        {
            try
            {
                result = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        return result;
    }

    // Device id: MD5 of the Android id, the serial id and both given ids
    private String getLoginDeviceId(String pref, String uniqueID)
    {
        // Concatenates the four strings with no separators and hashes their default-charset bytes
        // with QCL_MD5. Example: Android id "a", serial "b", pref "c" and uniqueID "d" hash the
        // bytes of "abcd".
        return QCL_MD5.getMD5((this.getAndroidId(mContext) + QCL_AndroidDevice.getSerialId() + pref + uniqueID).getBytes());
    }

    /**
     * Returns parsed system info (firmware, model, cuid, authPassed) or null. Without an authSid
     * it reads bare authLogin.cgi once. With a sid it reads sysinfoReq.cgi, asks
     * QCL_HelperUtil.needCallSysinfoReq whether to go on, tries an authLogin reply fetched by
     * qtoken when the last login used one, and finally falls back to bare authLogin.cgi. A null or
     * empty host or port sets error 90 on a non-null controller and returns null. sslPVerType is
     * only passed on to getQToken.
     */
    public SysinfoReq getParsedSystemInfo(String authSid, String ipv4, String ipv6, int sslPVerType, QCL_Server server, int timeout, QBW_CommandResultController controller)
    {
        SysinfoReq sysinfoObj = null;
        if(ipv4!=null && !ipv4.equals("") && ipv6!=null && !ipv6.equals(""))
        {
            String destUrl="";
            String responseResult = "";
            XmlMapper xmlMapper = new XmlMapper();
            xmlMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            xmlMapper.configure(MapperFeature.ACCEPT_CASE_INSENSITIVE_PROPERTIES, true);
            // Bare authLogin.cgi URL with no query, used both for the no-sid case and for the
            // final fallback.
            String standLonePath = String.format(Locale.US,"://%s:%s/cgi-bin/authLogin.cgi",ipv4,ipv6);

            //Without sid, read the system info from authLogin.cgi only
            if(TextUtils.isEmpty(authSid))
            {
                try
                {
                    if(server!=null && server.getSSL().equals("1"))
                        destUrl = DEFINE_HTTPS + standLonePath;
                    else
                        destUrl = DEFINE_HTTP + standLonePath;

                    DebugLog.log(TAG + "destUrl_1: " + destUrl);
                    responseResult = HttpRequestUtil.get(mContext,destUrl, timeout, server, controller);
                }
                catch (Exception e)
                {
                    DebugLog.log(e);
                }
                if(!TextUtils.isEmpty(responseResult))
                {
                    try
                    {
                        // A parse failure drops through to the null return below.
                        return xmlMapper.readValue(responseResult, SysinfoReq.class);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
                return null;
            }

            String standLonePath_2 = String.format(Locale.US,"://%s:%s/cgi-bin/sysinfoReq.cgi?subfunc=info&sid=%s",ipv4,ipv6,authSid);
            if(server!=null && server.getSSL().equals("1"))
                destUrl = DEFINE_HTTPS + standLonePath_2;
            else
                destUrl = DEFINE_HTTP + standLonePath_2;

            DebugLog.log(TAG + "destUrl_2: " + destUrl);
            responseResult = HttpRequestUtil.get(mContext,destUrl, timeout, server, controller);

            // Starts true, so an empty sysinfoReq reply goes straight to the bare authLogin.cgi
            // fallback.
            boolean oReqFirmwareInfo = true;
            if(!TextUtils.isEmpty(responseResult))
            {
                int isAuthPassed=0;
                try
                {
                    // isAuthPassed is only logged further down; it does not affect the flow.
                    sysinfoObj = xmlMapper.readValue(responseResult, SysinfoReq.class);
                    isAuthPassed = sysinfoObj.authPassed;
                }
                catch(Exception e)
                {
                    // unreadable result keeps the firmware info request
                }

                try
                {
                    // A failed parse above leaves sysinfoObj null, and reading it here throws into
                    // the catch below, which is how that case keeps oReqFirmwareInfo true.
                    oReqFirmwareInfo = QCL_HelperUtil.needCallSysinfoReq(sysinfoObj.FIRMWARE.version, sysinfoObj.MODEL.modelName, sysinfoObj.MODEL.displayModelName, sysinfoObj.cuid);
                }
                catch (Exception e)
                {
                    // missing info keeps the firmware info request
                }

                //logged in by qtoken: get the info from a new authLogin response
                if(oReqFirmwareInfo && mIsUseQToken == 1)
                {
                    DebugLog.log("isAuthPassed:" + isAuthPassed);
                    try
                    {
                        // A stored qtoken is reused directly. Otherwise a new one is fetched by
                        // password login (twoStepOnline false, -1) and used only when it is a real
                        // token, not a sentinel. Every failure path clears responseResult, so the
                        // older sysinfoReq text is not parsed a second time.
                        if(!TextUtils.isEmpty(server.getQtoken()))
                        {
                            responseResult = getAuthSidResponse(server, server.getQtoken(), ipv4, ipv6, timeout, controller);
                        }
                        else
                        {
                            // This may write refusal details onto the controller, as getQToken
                            // does for any refused login.
                            authLogin resultAuthObj = getQToken(false, server, -1, ipv4, ipv6, sslPVerType, timeout, controller);
                            if(resultAuthObj != null && !TextUtils.isEmpty(resultAuthObj.qtoken))
                            {
                                //need_2sv and force_2sv give no qtoken
                                boolean oAuth = !LOGIN_ERROR_BY_NEED_2SV.equals(resultAuthObj.qtoken);
                                oAuth = oAuth && !LOGIN_ERROR_BY_SETUP_2SV.equals(resultAuthObj.qtoken);
                                if(oAuth)
                                    responseResult = getAuthSidResponse(server, resultAuthObj.qtoken, ipv4, ipv6, timeout, controller);
                                else
                                    responseResult = "";
                            }
                            else
                            {
                                responseResult = "";
                            }
                        }
                    }
                    catch (Exception e)
                    {
                        DebugLog.log(e);
                        responseResult = "";
                    }
                    if (!TextUtils.isEmpty(responseResult))
                    {
                        try
                        {
                            // On success the authLogin reply replaces sysinfoObj and the check is
                            // repeated; if it now returns false, the final fallback is skipped. If
                            // anything throws, the flag keeps its earlier value.
                            sysinfoObj = xmlMapper.readValue(responseResult, SysinfoReq.class);
                            oReqFirmwareInfo = QCL_HelperUtil.needCallSysinfoReq(sysinfoObj.FIRMWARE.version, sysinfoObj.MODEL.modelName, sysinfoObj.MODEL.displayModelName, sysinfoObj.cuid);
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                }
            }
            // Last resort: replaces sysinfoObj with the bare authLogin.cgi reply when that parses;
            // otherwise the earlier object, possibly null, is returned.
            if(oReqFirmwareInfo)
            {
                try
                {
                    if(server!=null && server.getSSL().equals("1"))
                        destUrl = DEFINE_HTTPS + standLonePath;
                    else
                        destUrl = DEFINE_HTTP + standLonePath;

                    DebugLog.log(TAG + "destUrl_3: " + destUrl);
                    responseResult = HttpRequestUtil.get(mContext, destUrl, timeout, server, controller);
                }
                catch (Exception e)
                {
                    DebugLog.log(e);
                }

                if (!TextUtils.isEmpty(responseResult))
                {
                    try
                    {
                        sysinfoObj = xmlMapper.readValue(responseResult, SysinfoReq.class);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }
            return sysinfoObj;
        }
        else
        {
            if (controller != null)
                controller.setErrorCode(90);
        }
        return sysinfoObj;
    }

    /**
     * Requests the server id info before login, sending only the user name to
     * qsync/qsyncsrvPrepare.cgi, and returns the raw reply. If the controller holds error code 97
     * after that request, the same query is retried on filemanager/qsyncPrepare.cgi and that reply
     * is returned instead. Once host and port are present, the controller is read without a null
     * check, so it must be non-null.
     */
    public String getQsyncNasIdInfoWithoutLogin(String ipv4,String ipv6,QCL_Server server, int timeout, QBW_CommandResultController controller)
    {
        if(ipv4!=null && !ipv4.equals("") && ipv6!=null && !ipv6.equals(""))
        {
            String responseResult = "";
            try
            {
                String username="";
                username= QCL_EncodeStringHelper.urlEncode(server.getUsername());
                String response_path = String.format(Locale.US,"://%s:%s/cgi-bin/qsync/qsyncsrvPrepare.cgi?&user=%s",ipv4,ipv6,username);

                if(server!=null && server.getSSL().equals("1"))
                    response_path = DEFINE_HTTPS + response_path;
                else
                    response_path = DEFINE_HTTP + response_path;

                String destUrl = response_path;
                DebugLog.log(TAG + "destUrl: " + destUrl);
                responseResult = HttpRequestUtil.get(mContext, destUrl, timeout, server, controller);
            }
            catch(Exception e)
            {
                DebugLog.log(e);
            }
            // The code read here is whatever the controller holds after the first request; any
            // value other than 97 returns the first reply as it is.
            int errorCode = controller.getErrorCode();
            DebugLog.log(TAG + "errorCode:" + errorCode);
            //if error code is 97, retry with filemanager/qsyncPrepare.cgi
            if(errorCode == 97)
            {
                try
                {
                    String username="";
                    username= QCL_EncodeStringHelper.urlEncode(server.getUsername());
                    String response_path = String.format(Locale.US,"://%s:%s/cgi-bin/filemanager/qsyncPrepare.cgi?&user=%s",ipv4,ipv6,username);

                    if(server!=null && server.getSSL().equals("1"))
                        response_path = DEFINE_HTTPS + response_path;
                    else
                        response_path = DEFINE_HTTP + response_path;

                    String destUrl = response_path;
                    DebugLog.log(TAG + "destUrl: " + destUrl);
                    responseResult = HttpRequestUtil.get(mContext, destUrl, timeout, server, controller);
                }
                catch(Exception e)
                {
                    DebugLog.log(e);
                }
            }
            return responseResult;
        }
        else
        {
            if (controller != null)
                controller.setErrorCode(90);
            return "";
        }
    }


    /**
     * Asks for the server uid with an existing sid, on qsyncsrv.cgi when
     * SyncUtils.isUseQsyncClustor accepts the server's version and on filemanager/utilRequest.cgi
     * otherwise. A missing host, port or sid sets error 90; the raw reply, or "" on failure, is
     * returned.
     */
    public String getQsyncNasIdInfoAfterLogin(String usableSid, String ipv4, String ipv6, QCL_Server server, int timeout, QBW_CommandResultController controller)
    {
        String responseResult = "";
        String usableSidString = "";
        try
        {
            // The guard sits inside the try, so an exception from the version lookup is logged and
            // "" returned, just like a failed request.
            if(ipv4!=null && !ipv4.equals("") && ipv6!=null && !ipv6.equals("") && usableSid!=null && !usableSid.equals(""))
            {
                if(SyncUtils.isUseQsyncClustor(server.getQsyncVersion()))
                {
                    usableSidString = "://%s:%s/cgi-bin/qsync/qsyncsrv.cgi?func=qbox_get_nas_uid&sid=%s";
                }
                else
                    usableSidString = "://%s:%s/cgi-bin/filemanager/utilRequest.cgi?func=qbox_get_nas_uid&sid=%s";

                // Host, port and sid are inserted as given; the sid is not URL-encoded.
                String response_path = String.format(Locale.US, usableSidString,ipv4,ipv6,usableSid);

                if(server!=null && server.getSSL().equals("1"))
                    response_path = DEFINE_HTTPS + response_path;
                else
                    response_path = DEFINE_HTTP + response_path;
                String destUrl = response_path;

                DebugLog.log("destUrl: " + destUrl);
                responseResult = HttpRequestUtil.get(mContext,destUrl, timeout, server, controller);
            }
            else
            {
                if (controller != null)
                    controller.setErrorCode(90);
            }
        }
        catch(Exception e)
        {
            DebugLog.log(e);
        }
        return responseResult;
    }

    /**
     * Lists the folders being synced, using the same sid guard and endpoint switch as the uid
     * request. forLink adds detail=1&refresh=0 after the sid. Example: a cluster server with
     * forLink true gets
     * ".../qsyncsrv.cgi?func=qbox_get_syncing_folder_list&sid=S&detail=1&refresh=0".
     */
    public String getQsyncingFolderList(boolean forLink, String ipv4,String ipv6,String usableSid,QCL_Server server, int timeout, QBW_CommandResultController controller)
    {
        String responseResult = "";
        if(ipv4!=null && !ipv4.equals("") && ipv6!=null && !ipv6.equals("") && usableSid!=null && !usableSid.equals(""))
        {
            String usableSidString = "";
            if(SyncUtils.isUseQsyncClustor(server.getQsyncVersion()))
            {
                usableSidString = "://%s:%s/cgi-bin/qsync/qsyncsrv.cgi?func=qbox_get_syncing_folder_list&sid=%s";
            }
            else
                usableSidString = "://%s:%s/cgi-bin/filemanager/utilRequest.cgi?func=qbox_get_syncing_folder_list&sid=%s";
            try
            {
                String response_path = String.format(Locale.US, usableSidString,ipv4,ipv6,usableSid);
                if(forLink)
                    response_path += "&detail=1&refresh=0";
                if(server!=null && server.getSSL().equals("1"))
                    response_path = DEFINE_HTTPS + response_path;
                else
                    response_path = DEFINE_HTTP + response_path;

                String destUrl = response_path;
                DebugLog.log(TAG + "destUrl: " + destUrl);
                responseResult = HttpRequestUtil.get(mContext,destUrl, timeout, server, controller);
            }
            catch(Exception e)
            {
                DebugLog.log(e);
            }
        }
        else
        {
            if (controller != null)
                controller.setErrorCode(90);
        }
        return responseResult;
    }

    /**
     * Reads the quota with get_all=1 on either endpoint. A missing host, port or sid sets error
     * 90; exceptions are logged and leave "".
     */
    public String getQuotaInfo(String ipv4,String ipv6,String usableSid,QCL_Server server, int timeout, QBW_CommandResultController controller)
    {
        String responseResult = "";
        if(ipv4!=null && !ipv4.equals("") && ipv6!=null && !ipv6.equals("") && usableSid!=null && !usableSid.equals(""))
        {
            String usableSidString = "";
            if(SyncUtils.isUseQsyncClustor(server.getQsyncVersion()))
            {
                usableSidString = "://%s:%s/cgi-bin/qsync/qsyncsrv.cgi?func=qbox_get_quota_info&sid=%s&get_all=1";
            }
            else
                usableSidString = "://%s:%s/cgi-bin/filemanager/utilRequest.cgi?func=qbox_get_quota_info&sid=%s&get_all=1";
            try
            {
                String response_path = String.format(Locale.US, usableSidString,ipv4,ipv6,usableSid);

                if(server!=null && server.getSSL().equals("1"))
                    response_path = DEFINE_HTTPS + response_path;
                else
                    response_path = DEFINE_HTTP + response_path;
                String destUrl = response_path;
                DebugLog.log(TAG + "destUrl: " + destUrl);
                responseResult = HttpRequestUtil.get(mContext,destUrl, timeout, server, controller);
            }
            catch(Exception e)
            {
                DebugLog.log(e);
            }
        }
        else
        {
            if (controller != null)
                controller.setErrorCode(90);
        }
        return responseResult;
    }

    /**
     * Unlike its neighbours it has a single endpoint, backup/qboxRequest.cgi, for every server
     * version, and sends apply=1, setQboxGeneral=1 and Qbox_enable=1 with the sid.
     */
    public String enableQsyncStation(String ipv4,String ipv6,String usableSid,QCL_Server server, int timeout, QBW_CommandResultController controller)
    {
        String responseResult = "";
        if(ipv4!=null && !ipv4.equals("") && ipv6!=null && !ipv6.equals("") && usableSid!=null && !usableSid.equals(""))
        {
            try
            {
                // The query is split over two literals joined by +, so sid is the only placeholder
                // after host and port.
                String response_path = String.format(Locale.US,"://%s:%s/cgi-bin/backup/qboxRequest.cgi?subfunc=qbox&apply=1&setQboxGeneral=1&Qbox_enable=1"+
                "&sid=%s",ipv4,ipv6,usableSid);

                if(server!=null && server.getSSL().equals("1"))
                    response_path = DEFINE_HTTPS + response_path;
                else
                    response_path = DEFINE_HTTP + response_path;
    
                String destUrl = response_path;
                DebugLog.log(TAG + "destUrl: " + destUrl);
                responseResult = HttpRequestUtil.get(mContext,destUrl, timeout, server, controller);
            }
            catch(Exception e)
            {
                DebugLog.log(e);
            }
        }
        else
        {
            if (controller != null)
                controller.setErrorCode(90);
        }
        return responseResult;
    }
    /**
     * Stats several files in one folder with func=stat. Host, port, sid, fileFolderPath, fileTotal
     * and a non-empty name list are all required, otherwise error 90 is set. fileTotal is sent as
     * given and is not compared with the size of the list.
     */
    public String getMediaFileMoreInfo(String ipv4,String ipv6,String usableSid,QCL_Server server,
    String fileFolderPath,String fileTotal,ArrayList<String> argFileNameList, int timeout, QBW_CommandResultController controller)
    {
        String responseResult = "";
        String filename = "";
        if(ipv4!=null && !ipv4.equals("") && ipv6!=null && !ipv6.equals("") && usableSid!=null && !usableSid.equals("") && fileFolderPath !=null && !fileFolderPath.equals("") && fileTotal !=null && !fileTotal.equals("") && argFileNameList !=null && argFileNameList.size()!= 0)
        {
            try
            {
                if(argFileNameList.size()>0)
                {
                    // Joins encoded names so the template's single file_name slot expands into
                    // repeated parameters. Example: ["a", "b"] gives "a&file_name=b", so the query
                    // ends "file_name=a&file_name=b".
                    for (int i = 0; i < argFileNameList.size(); i++)
                    {
                        filename+= QCL_EncodeStringHelper.urlEncode(argFileNameList.get(i));
                        if (i < argFileNameList.size() - 1)
                        {
                            filename += "&file_name=";
                        }
                    }
                }
                String usableSidString = "";
                if(SyncUtils.isUseQsyncClustor(server.getQsyncVersion()))
                {
                    usableSidString = "://%s:%s/cgi-bin/qsync/qsyncsrv.cgi?func=stat&sid=%s&path=%s&file_total=%s&file_name=%s";
                }
                else
                    usableSidString = "://%s:%s/cgi-bin/filemanager/utilRequest.cgi?func=stat&sid=%s&path=%s&file_total=%s&file_name=%s";
                // The folder path is URL-encoded here; the file names were already encoded in the
                // loop, so they are not encoded twice.
                String response_path = String.format(Locale.US, usableSidString,ipv4,ipv6,usableSid,QCL_EncodeStringHelper.urlEncode(fileFolderPath),fileTotal,filename);

                if(server!=null && server.getSSL().equals("1"))
                    response_path = DEFINE_HTTPS + response_path;
                else
                    response_path = DEFINE_HTTP + response_path;
    
                String destUrl = response_path;
                DebugLog.log(TAG + "destUrl: " + destUrl);
                responseResult = HttpRequestUtil.get(mContext,destUrl, timeout, server, controller);
            }
            catch(Exception e)
            {
                DebugLog.log(e);
            }
        }
        else
        {
            if (controller != null)
                controller.setErrorCode(90);
        }
        return responseResult;
    }
    /**
     * Marks the start of a sync; syncingFolderCount is sent as the channel parameter, printed in
     * decimal through its %s slot.
     */
    public String setSyncStart(String ipv4,String ipv6,String usableSid,int syncingFolderCount,QCL_Server server, int timeout, QBW_CommandResultController controller)
    {
        String responseResult = "";
        if(ipv4!=null && !ipv4.equals("") && ipv6!=null && !ipv6.equals("") && usableSid!=null && !usableSid.equals(""))
        {
            try
            {
                String usableSidString = "";
                if(SyncUtils.isUseQsyncClustor(server.getQsyncVersion()))
                {
                    usableSidString = "://%s:%s/cgi-bin/qsync/qsyncsrv.cgi?func=qbox_sync_start&sid=%s&channel=%s";
                }
                else
                    usableSidString = "://%s:%s/cgi-bin/filemanager/utilRequest.cgi?func=qbox_sync_start&sid=%s&channel=%s";
                String response_path = String.format(Locale.US, usableSidString,ipv4,ipv6,usableSid,syncingFolderCount);
                if(server!=null && server.getSSL().equals("1"))
                    response_path = DEFINE_HTTPS + response_path;
                else
                    response_path = DEFINE_HTTP + response_path;

                String destUrl = response_path;
                DebugLog.log(TAG + "destUrl: " + destUrl);
                responseResult = HttpRequestUtil.get(mContext,destUrl, timeout, server, controller);
            }
            catch(Exception e)
            {
                DebugLog.log(e);
            }
        }
        else
        {
            if (controller != null)
                controller.setErrorCode(90);
        }
        return responseResult;
    }

    /**
     * Marks a sync as done; syncingFolderNumber goes into the number parameter, printed in
     * decimal.
     */
    public String setSyncDone(String ipv4,String ipv6,String usableSid,int syncingFolderNumber,QCL_Server server, int timeout, QBW_CommandResultController controller)
    {
        String responseResult = "";
        if(ipv4!=null && !ipv4.equals("") && ipv6!=null && !ipv6.equals("") && usableSid!=null && !usableSid.equals(""))
        {
            try
            {
                String usableSidString = "";
                if(SyncUtils.isUseQsyncClustor(server.getQsyncVersion()))
                {
                    usableSidString = "://%s:%s/cgi-bin/qsync/qsyncsrv.cgi?func=qbox_sync_done&sid=%s&number=%s";
                }
                else
                    usableSidString = "://%s:%s/cgi-bin/filemanager/utilRequest.cgi?func=qbox_sync_done&sid=%s&number=%s";
                String response_path = String.format(Locale.US, usableSidString,ipv4,ipv6,usableSid,syncingFolderNumber);
                if(server!=null && server.getSSL().equals("1"))
                    response_path = DEFINE_HTTPS + response_path;
                else
                    response_path = DEFINE_HTTP + response_path;
                String destUrl = response_path;
                DebugLog.log(TAG + "destUrl: " + destUrl);
                responseResult = HttpRequestUtil.get(mContext,destUrl, timeout, server, controller);
            }
            catch(Exception e)
            {
                DebugLog.log(e);
            }
        }
        else
        {
            if (controller != null)
                controller.setErrorCode(90);
        }
        return responseResult;
    }

    /**
     * Reads get_ad_info with the sid, using the same guard, endpoint switch and error handling as
     * the other sid calls.
     */
    public String getAdInfo(String ipv4, String ipv6, String usableSid, QCL_Server server, int timeout, QBW_CommandResultController controller)
    {
        String responseResult = "";
        if(ipv4!=null && !ipv4.equals("") && ipv6!=null && !ipv6.equals("") && usableSid!=null && !usableSid.equals(""))
        {
            String usableSidString = "";
            try
            {
                if(SyncUtils.isUseQsyncClustor(server.getQsyncVersion()))
                {
                    usableSidString = "://%s:%s/cgi-bin/qsync/qsyncsrv.cgi?func=get_ad_info&sid=%s";
                }
                else
                    usableSidString = "://%s:%s/cgi-bin/filemanager/utilRequest.cgi?func=get_ad_info&sid=%s";
                String response_path = String.format(Locale.US,usableSidString,ipv4,ipv6,usableSid);
                if(server!=null && server.getSSL().equals("1"))
                    response_path = DEFINE_HTTPS + response_path;
                else
                    response_path = DEFINE_HTTP + response_path;

                String destUrl = response_path;
                DebugLog.log(TAG + "destUrl: " + destUrl);
                responseResult = HttpRequestUtil.get(mContext,destUrl, timeout, server, controller);
            }
            catch(Exception e)
            {
                DebugLog.log(e);
            }
        }
        else
        {
            if (controller != null)
                controller.setErrorCode(90);
        }
        return responseResult;
    }
    /**
     * Pages through users between lower and upper; both must be 0 or more with lower <= upper, so
     * 0..49 passes while 50..10 sets error 90. user_type is 2 for DOMAIN_USER and 1 for any other
     * type. Only filter is URL-encoded here; netbios and domain go in as given, and a null in any
     * of the three becomes "".
     */
    public String getUserList(String ipv4, String ipv6, String usableSid, QtsFileStationDefineValue.UserType argUserType, int lower, int upper, String argNetbios, String argDomain, String argFilter, QCL_Server server, int timeout, QBW_CommandResultController controller)
    {
        String responseResult = "";
        if(ipv4 != null && !ipv4.equals("") && ipv6 != null && !ipv6.equals("") && usableSid != null && !usableSid.equals("") && lower >= 0 && upper >= 0 && lower <= upper)
        {
            String domain = argDomain == null ? "" : argDomain;
            String netbios = argNetbios == null ? "" : argNetbios;
            String filter  = argFilter == null ? "" : QCL_EncodeStringHelper.urlEncode(argFilter);
            int userType   = 1;
            switch (argUserType)
            {
                case DOMAIN_USER:
                    userType = 2;
                    break;
                default:
                    ;
            }
            try
            {
                String usableSidString = "";
                if(SyncUtils.isUseQsyncClustor(server.getQsyncVersion()))
                {
                    usableSidString = "://%s:%s/cgi-bin/qsync/qsyncsrv.cgi?func=qbox_get_user_list&sid=%s&user_type=%s&lower=%s&upper=%s&netbios=%s&domain=%s&filter=%s";
                }
                else
                    usableSidString = "://%s:%s/cgi-bin/filemanager/utilRequest.cgi?func=qbox_get_user_list&sid=%s&user_type=%s&lower=%s&upper=%s&netbios=%s&domain=%s&filter=%s";
                // The numbers are turned into text first because every slot in the template is %s.
                String response_path = String.format(Locale.US, usableSidString, ipv4, ipv6, usableSid, Integer.toString(userType), Integer.toString(lower), Integer.toString(upper), netbios, domain, filter);
                if(server!=null && server.getSSL().equals("1"))
                    response_path = DEFINE_HTTPS + response_path;
                else
                    response_path = DEFINE_HTTP + response_path;

                String destUrl = response_path;
                DebugLog.log(TAG + "destUrl: " + destUrl);
                responseResult = HttpRequestUtil.get(mContext,destUrl, timeout, server, controller);
            }
            catch(Exception e)
            {
                DebugLog.log(e);
            }
        }
        else
        {
            if (controller != null)
                controller.setErrorCode(90);
        }
        return responseResult;
    }
    /**
     * Asks whether a folder may be shared, via qbox_team_folder_check_nested; host, port, sid and
     * a non-empty path are required. The folder path is URL-encoded before it goes into the query.
     */
    public String isFolderCanbeShare(String ipv4, String ipv6, String usableSid, String argFolderPath, QCL_Server server, int timeout, QBW_CommandResultController controller)
    {
        String responseResult = "";
        if(ipv4 != null && !ipv4.equals("") && ipv6 != null && !ipv6.equals("") && usableSid != null && !usableSid.equals("") && argFolderPath != null && !argFolderPath.equals(""))
        {
            try
            {
                String usableSidString = "://%s:%s/cgi-bin/filemanager/utilRequest.cgi?func=qbox_team_folder_check_nested&sid=%s&path=%s";
                if(SyncUtils.isUseQsyncClustor(server.getQsyncVersion()))
                {
                    usableSidString = "://%s:%s/cgi-bin/qsync/qsyncsrv.cgi?func=qbox_team_folder_check_nested&sid=%s&path=%s";
                    //folderpath for qsyncsrv.cgi should not start with "/".
                    if(argFolderPath.startsWith("/"))
                    {
                        // Example: "/Team/A" becomes "Team/A" before encoding; the utilRequest.cgi
                        // form keeps the leading slash.
                        argFolderPath = argFolderPath.substring(1);
                    }
                }
                String response_path = String.format(Locale.US,usableSidString, ipv4, ipv6, usableSid, QCL_EncodeStringHelper.urlEncode(argFolderPath));
                if(server!=null && server.getSSL().equals("1"))
                    response_path = DEFINE_HTTPS + response_path;
                else
                    response_path = DEFINE_HTTP + response_path;

                String destUrl = response_path;
                DebugLog.log(TAG + "destUrl: " + destUrl);
                responseResult = HttpRequestUtil.get(mContext, destUrl, timeout, server, controller);
            }
            catch(Exception e)
            {
                DebugLog.log(e);
            }
        }
        else
        {
            if (controller != null)
                controller.setErrorCode(90);
        }
        return responseResult;
    }
    /**
     * Shares fileList with the entries of targetList by POST. Cluster servers use
     * func=qbox_team_folder_share_to, others qbox_share_to. target_number must be 0 or more and is
     * sent as given, not checked against the list size. An empty targetList is accepted and sends
     * no target names.
     */
    public String shareTo(String ipv4, String ipv6, String usableSid, int target_number,ArrayList<String> targetList,String fileList, QCL_Server server, int timeout, QBW_CommandResultController controller)
    {
        String responseResult = "";
        if(ipv4 != null && !ipv4.equals("") && ipv6 != null && !ipv6.equals("") && usableSid != null && !usableSid.equals("") && target_number >=0 && targetList != null  && fileList != null && !fileList.equals(""))
        {
            try
            {
                String targetName = "";
                for (int i = 0; i < targetList.size(); i++)
                {
                    // Each target adds "&target_nameN=" followed by its encoded name, with N
                    // counting from 0.
                    targetName += "&target_name" + i + "=" + QCL_EncodeStringHelper.urlEncode(targetList.get(i));
                }
                String usableSidString = "://%s:%s/cgi-bin/filemanager/utilRequest.cgi?func=qbox_share_to&sid=%s&target_number=%s&file=%s" ;
                if(SyncUtils.isUseQsyncClustor(server.getQsyncVersion()))
                {
                    usableSidString = "://%s:%s/cgi-bin/qsync/qsyncsrv.cgi?func=qbox_team_folder_share_to&sid=%s&target_number=%s&file=%s" ;
                }
                String response_path = String.format(Locale.US,usableSidString,ipv4,ipv6,usableSid,Integer.toString(target_number),QCL_EncodeStringHelper.urlEncode(fileList));
                // split cuts at "?": the first part becomes the POST URL and the second part,
                // followed by the target names, becomes the body. Example: targets ["x", "y"] give
                // a body ending "&file=F&target_name0=x&target_name1=y".
                String [] response_paths = response_path.split("\\?");
                String destUrl =  "";
                String responseBody = "";
                if (response_paths != null)
                {
                    destUrl = response_paths[0];
                    if (response_paths.length > 1)
                        responseBody = response_paths[1]+targetName;
                    if(server!=null && server.getSSL().equals("1"))
                        destUrl = DEFINE_HTTPS + destUrl;
                    else
                        destUrl = DEFINE_HTTP + destUrl;

                    DebugLog.log(TAG + "destUrl: " + destUrl);
                    responseResult = HttpRequestUtil.post(mContext,destUrl, responseBody, timeout, server, controller);
                }
            }
            catch(Exception e)
            {
                DebugLog.log(e);
            }
        }
        else
        {
            if (controller != null)
                controller.setErrorCode(90);
        }
        return responseResult;
    }

    /**
     * Polls qbox_get_progress for the process id pid; host, port, sid and pid are required, and
     * pid is inserted without encoding.
     */
    public String getProcess(String ipv4, String ipv6, String usableSid, String pid, QCL_Server server, int timeout, QBW_CommandResultController controller)
    {
        String responseResult = "";
        if(ipv4 != null && !ipv4.equals("") && ipv6 != null && !ipv6.equals("") && usableSid != null && !usableSid.equals("")&& pid != null && !pid.equals(""))
        {
            try
            {
                String usableSidString = "";
                if(SyncUtils.isUseQsyncClustor(server.getQsyncVersion()))
                {
                    usableSidString = "://%s:%s/cgi-bin/qsync/qsyncsrv.cgi?func=qbox_get_progress&sid=%s&pid=%s";
                }
                else
                    usableSidString = "://%s:%s/cgi-bin/filemanager/utilRequest.cgi?func=qbox_get_progress&sid=%s&pid=%s";
                String response_path = String.format(Locale.US, usableSidString, ipv4, ipv6, usableSid,pid);
                if(server!=null && server.getSSL().equals("1"))
                    response_path = DEFINE_HTTPS + response_path;
                else
                    response_path = DEFINE_HTTP + response_path;
                String destUrl = response_path;
                DebugLog.log(TAG + "destUrl: " + destUrl);
                responseResult = HttpRequestUtil.get(mContext,destUrl, timeout, server, controller);
            }
            catch(Exception e)
            {
                DebugLog.log(e);
            }
        }
        else
        {
            if (controller != null)
                controller.setErrorCode(90);
        }
        return responseResult;
    }

    /**
     * Reads share info. Non-cluster servers get qbox_get_share_info with file=...; cluster servers
     * get qbox_team_folder_get_info with path=..., after every "/home/.Qsync/" in the id has been
     * removed. Example: "/home/.Qsync/Team" becomes "Team"; the id is URL-encoded on both routes.
     */
    public String getShareInfo(String ipv4, String ipv6, String sid, String non_ec_event_id, QCL_Server server, int timeout, QBW_CommandResultController controller)
    {
        String responseResult = "";
        if(ipv4 != null && !ipv4.equals("") && ipv6 != null && !ipv6.equals("") && sid != null && !sid.equals("") && non_ec_event_id != null && !non_ec_event_id.equals(""))
        {
            try
            {
                String usableSidString = "://%s:%s/cgi-bin/filemanager/utilRequest.cgi?func=qbox_get_share_info&sid=%s&file=%s" ;
                if(SyncUtils.isUseQsyncClustor(server.getQsyncVersion()))
                {
                    usableSidString = "://%s:%s/cgi-bin/qsync/qsyncsrv.cgi?func=qbox_team_folder_get_info&sid=%s&path=%s" ;
                    non_ec_event_id = non_ec_event_id.replace("/home/.Qsync/", "");
                }
                String response_path = String.format(Locale.US, usableSidString, ipv4, ipv6, sid, QCL_EncodeStringHelper.urlEncode(non_ec_event_id));
                if(server!=null && server.getSSL().equals("1"))
                    response_path = DEFINE_HTTPS + response_path;
                else
                    response_path = DEFINE_HTTP + response_path;
                String destUrl = response_path;
                DebugLog.log(TAG + "destUrl: " + destUrl);
                responseResult = HttpRequestUtil.get(mContext,destUrl, timeout, server, controller);
            }
            catch(Exception e)
            {
                DebugLog.log(e);
            }
        }
        else
        {
            if (controller != null)
                controller.setErrorCode(90);
        }
        return responseResult;
    }

    /**
     * Accepts a share. eventId is required by the guard on both routes, but the cluster route
     * sends the encoded displayName and the shareId instead, and only the other route sends
     * eventId.
     */
    public String acceptShare(String ipv4, String ipv6, String sid, String eventId, String displayName, String shareId, QCL_Server server, int timeout, QBW_CommandResultController controller)
    {
        String responseResult = "";
        if(ipv4 != null && !ipv4.equals("") && ipv6 != null && !ipv6.equals("") && sid != null && !sid.equals("") && eventId != null && !eventId.equals(""))
        {
            try
            {
                String usableSidString = "://%s:%s/cgi-bin/filemanager/utilRequest.cgi?func=qbox_accept_share&sid=%s&event_id=%s" ;
                if(SyncUtils.isUseQsyncClustor(server.getQsyncVersion()))
                {
                    usableSidString = "://%s:%s/cgi-bin/qsync/qsyncsrv.cgi?func=qbox_team_folder_accept_share&sid=%s&display_name=%s&share_id=%s" ;
                    // displayName is URL-encoded; shareId is inserted as given.
                    usableSidString = String.format(Locale.US, usableSidString, ipv4, ipv6, sid, QCL_EncodeStringHelper.urlEncode(displayName), shareId);
                }
                else
                    usableSidString = String.format(Locale.US, usableSidString, ipv4, ipv6, sid, eventId);
                String response_path = usableSidString ;
                if(server!=null && server.getSSL().equals("1"))
                    response_path = DEFINE_HTTPS + response_path;
                else
                    response_path = DEFINE_HTTP + response_path;
                String destUrl = response_path;
                DebugLog.log(TAG + "destUrl: " + destUrl);
                responseResult = HttpRequestUtil.get(mContext,destUrl, timeout, server, controller);
            }
            catch(Exception e)
            {
                DebugLog.log(e);
            }
        }
        else
        {
            if (controller != null)
                controller.setErrorCode(90);
        }
        return responseResult;
    }

    /**
     * Declines a share. On cluster servers eventId is replaced by shareId before formatting, so
     * the share_id slot carries shareId; the guard checks eventId, not shareId.
     */
    public String denyShare(String ipv4, String ipv6, String sid, String eventId, String shareId, QCL_Server server, int timeout, QBW_CommandResultController controller)
    {
        String responseResult = "";
        if(ipv4 != null && !ipv4.equals("") && ipv6 != null && !ipv6.equals("") && sid != null && !sid.equals("") && eventId != null && !eventId.equals(""))
        {
            try
            {
                String usableSidString = "://%s:%s/cgi-bin/filemanager/utilRequest.cgi?func=qbox_deny_share&sid=%s&event_id=%s" ;
                if(SyncUtils.isUseQsyncClustor(server.getQsyncVersion()))
                {
                    usableSidString = "://%s:%s/cgi-bin/qsync/qsyncsrv.cgi?func=qbox_team_folder_deny_share&sid=%s&share_id=%s" ;
                    // Reusing eventId as the value lets one format call serve both templates.
                    eventId = shareId;
                }
                String response_path = String.format(Locale.US, usableSidString, ipv4, ipv6, sid, eventId) ;
                if(server!=null && server.getSSL().equals("1"))
                    response_path = DEFINE_HTTPS + response_path;
                else
                    response_path = DEFINE_HTTP + response_path;
                String destUrl = response_path;
                DebugLog.log(TAG + "destUrl: " + destUrl);
                responseResult = HttpRequestUtil.get(mContext,destUrl, timeout, server, controller);
            }
            catch(Exception e)
            {
                DebugLog.log(e);
            }
        }
        else
        {
            if (controller != null)
                controller.setErrorCode(90);
        }
        return responseResult;
    }

    /**
     * Leaves a share, with the same eventId-for-shareId swap on cluster servers as denyShare, and
     * the same guard on eventId.
     */
    public String leaveShare(String ipv4, String ipv6, String sid, String eventId, String shareId, QCL_Server server, int timeout, QBW_CommandResultController controller)
    {
        String responseResult = "";
        if(ipv4 != null && !ipv4.equals("") && ipv6 != null && !ipv6.equals("") && sid != null && !sid.equals("") && eventId != null && !eventId.equals(""))
        {
            try
            {
                String usableSidString = "://%s:%s/cgi-bin/filemanager/utilRequest.cgi?func=qbox_leave_share&sid=%s&event_id=%s" ;
                if(SyncUtils.isUseQsyncClustor(server.getQsyncVersion()))
                {
                    usableSidString = "://%s:%s/cgi-bin/qsync/qsyncsrv.cgi?func=qbox_team_folder_leave_share&sid=%s&share_id=%s" ;
                    eventId = shareId;
                }
                String response_path = String.format(Locale.US, usableSidString, ipv4, ipv6, sid, eventId) ;
                if(server!=null && server.getSSL().equals("1"))
                    response_path = DEFINE_HTTPS + response_path;
                else
                    response_path = DEFINE_HTTP + response_path;
                String destUrl = response_path;
                DebugLog.log(TAG + "destUrl: " + destUrl);
                responseResult = HttpRequestUtil.get(mContext,destUrl, timeout, server, controller);
            }
            catch(Exception e)
            {
                DebugLog.log(e);
            }
        }
        else
        {
            if (controller != null)
                controller.setErrorCode(90);
        }
        return responseResult;
    }
    /**
     * Removes a share; fileName is sent as share_id without encoding, and cluster servers use
     * qbox_team_folder_unshare_ex.
     */
    public String unshare(String ipv4, String ipv6, String sid, String fileName, QCL_Server server, int timeout, QBW_CommandResultController controller)
    {
        String responseResult = "";
        if(ipv4 != null && !ipv4.equals("") && ipv6 != null && !ipv6.equals("") && sid != null && !sid.equals("") && fileName != null && !fileName.equals(""))
        {
            String usableSidString = "";
            if(SyncUtils.isUseQsyncClustor(server.getQsyncVersion()))
            {
                usableSidString = "://%s:%s/cgi-bin/qsync/qsyncsrv.cgi?func=qbox_team_folder_unshare_ex&sid=%s&share_id=%s";
            }
            else
                usableSidString = "://%s:%s/cgi-bin/filemanager/utilRequest.cgi?func=qbox_unshare&sid=%s&share_id=%s";
            try
            {
                String response_path = String.format(Locale.US, usableSidString, ipv4, ipv6, sid, fileName);
                if(server!=null && server.getSSL().equals("1"))
                    response_path = DEFINE_HTTPS + response_path;
                else
                    response_path = DEFINE_HTTP + response_path;
                String destUrl = response_path;
                DebugLog.log(TAG + "destUrl: " + destUrl);
                responseResult = HttpRequestUtil.get(mContext,destUrl, timeout, server, controller);
            }
            catch(Exception e)
            {
                DebugLog.log(e);
            }
        }
        else
        {
            if (controller != null)
                controller.setErrorCode(90);
        }
        return responseResult;
    }

    /**
     * Deletes one file or folder with func=delete plus check_qbox_* parameters carrying the
     * profile flag, the full path, the existence flag, a type flag and, for files, size and
     * modification time. Host, port and sid come from the session. A null session returns ""
     * without touching the controller.
     */
    public String deleteAfterCheck(QCL_Session session, String filePath, String fileName, boolean isFolder, long fileSize, long lastModify, int timeout, QBW_CommandResultController controller)
    {
        String responseResult = "";
        if (session == null)
            return "";
        // The server is taken from the session and must be non-null for the version checks below.
        QCL_Server server = session.getServer();
        String usableSidString = "";
        if(isFolder)
        {
            if(SyncUtils.isUseQsyncClustor(server.getQsyncVersion()))
            {
                // Cluster servers use /cgi-bin/qsync/utilRequest.cgi here rather than
                // qsyncsrv.cgi.
                usableSidString = "://%s:%s/cgi-bin/qsync/utilRequest.cgi?func=delete&sid=%s&file_name=%s&file_total=1&path=%s&check_qbox_file_profile=1&check_qbox_file_path=%s&check_qbox_file_exist=1&check_qbox_file_type=1";
            }
            else
                usableSidString = "://%s:%s/cgi-bin/filemanager/utilRequest.cgi?func=delete&sid=%s&file_name=%s&file_total=1&path=%s&check_qbox_file_profile=1&check_qbox_file_path=%s&check_qbox_file_exist=1&check_qbox_file_type=1";
        }
        else
        {
            if(SyncUtils.isUseQsyncClustor(server.getQsyncVersion()))
            {
                usableSidString = "://%s:%s/cgi-bin/qsync/utilRequest.cgi?func=delete&sid=%s&file_name=%s&file_total=1&path=%s&check_qbox_file_profile=1&check_qbox_file_path=%s&check_qbox_file_exist=1&check_qbox_file_type=0&check_qbox_file_size=%s&check_qbox_file_time=%s";
            }
            else
                usableSidString = "://%s:%s/cgi-bin/filemanager/utilRequest.cgi?func=delete&sid=%s&file_name=%s&file_total=1&path=%s&check_qbox_file_profile=1&check_qbox_file_path=%s&check_qbox_file_exist=1&check_qbox_file_type=0&check_qbox_file_size=%s&check_qbox_file_time=%s";
        }
        // holeFilePath is the joined path from SyncUtils.formatPath; it fills check_qbox_file_path
        // while filePath alone fills path.
        String holeFilePath = SyncUtils.formatPath(filePath, fileName);
        String encodeFileName = QCL_EncodeStringHelper.urlEncode(fileName);
        String encodeFilePath = QCL_EncodeStringHelper.urlEncode(filePath);
        String encodeHoleFilePath = QCL_EncodeStringHelper.urlEncode(holeFilePath);
        // Converts milliseconds to seconds by integer division. Example: 5999 ms gives ctime 5.
        long ctime = lastModify / 1000;
        long fsize = fileSize;
        try
        {
            // The folder templates have six slots, so fsize and ctime are left over there;
            // String.format ignores extra arguments.
            String response_path = String.format(Locale.US,usableSidString, session.getServerHost(), session.getPortInt(), session.getSid(), encodeFileName, encodeFilePath, encodeHoleFilePath, fsize, ctime);
            if(server!=null && server.getSSL().equals("1"))
                response_path = DEFINE_HTTPS + response_path;
            else
                response_path = DEFINE_HTTP + response_path;
            String destUrl = response_path;
            DebugLog.log(TAG + "destUrl: " + destUrl);
            responseResult = HttpRequestUtil.get(mContext, destUrl, timeout, server, controller);
        }
        catch (Exception e)
        {
            DebugLog.log(e);
        }
        return responseResult;
    }

    /**
     * Stats one file on filemanager/utilRequest.cgi for every server version; get_privilege is "1"
     * only for PrivilegeType.GET and "0" otherwise. Path and file name are URL-encoded.
     */
    public String getFileStat(String ipv4,String ipv6,String usableSid,String path,String filename,QtsFileStationDefineValue.PrivilegeType privilegeType,QCL_Server server, int timeout, QBW_CommandResultController controller)
    {
        String responseResult = "";
        if(ipv4!=null && !ipv4.equals("") && ipv6!=null && !ipv6.equals("") && usableSid != null && !usableSid.equals("") && path != null && !path.equals("") && filename != null && !filename.equals(""))
        {
            String privilegeRequest = "0";
            switch (privilegeType)
            {
                case GET:
                    privilegeRequest = "1";
                    break;
                default:
                    ;
            }
            try
            {
                String response_path = String.format(Locale.US,"://%s:%s/cgi-bin/filemanager/utilRequest.cgi?func=stat&sid=%s&path=%s&file_total=1&file_name=%s&get_privilege=%s"
                        ,ipv4, ipv6, usableSid, QCL_EncodeStringHelper.urlEncode(path), QCL_EncodeStringHelper.urlEncode(filename), privilegeRequest);
                if(server!=null && server.getSSL().equals("1"))
                    response_path = DEFINE_HTTPS + response_path;
                else
                    response_path = DEFINE_HTTP + response_path;
    
                String destUrl = response_path;
                DebugLog.log(TAG + "destUrl: " + destUrl);
                responseResult = HttpRequestUtil.get(mContext, destUrl, timeout, server, controller);
            }
            catch(Exception e)
            {
                DebugLog.log(e);
            }
        }
        else
        {
            if (controller != null)
                controller.setErrorCode(90);
        }
        return responseResult;
    }

    /**
     * Lists events within a lower..upper range under the same range rule as getUserList. Cluster
     * servers use qbox_team_folder_get_list, others qbox_get_my_event. Example: RECEIVE with
     * eventStatus 1 and range 0..19 gives event_type=2&event_status=1&lower=0&upper=19.
     */
    public String getMyEvent(String ipv4,String ipv6,String usableSid, QtsFileStationDefineValue.EventType eventType,int eventStatus, int lower, int upper, QCL_Server server, int timeout, QBW_CommandResultController controller)
    {
        String responseResult = "";
        if(ipv4!=null && !ipv4.equals("") && ipv6!=null && !ipv6.equals("") && usableSid != null && !usableSid.equals("") && lower >= 0 && upper >= 0 && lower <= upper)
        {
            String eventTypeParameter = String.valueOf(0);
            switch (eventType)
            {
                case ALL:
                    eventTypeParameter = String.valueOf(0);
                    break;
                case SEND:
                    eventTypeParameter = String.valueOf(1);
                    break;
                case RECEIVE:
                    eventTypeParameter = String.valueOf(2);
                    break;
                case SHARE:
                    eventTypeParameter = String.valueOf(4);
                    break;
                case SHARED:
                    eventTypeParameter = String.valueOf(8);
                    break;
                default:
                    ;
            }
            String usableSidString = "";
            if(SyncUtils.isUseQsyncClustor(server.getQsyncVersion()))
            {
                usableSidString = "://%s:%s/cgi-bin/qsync/qsyncsrv.cgi?func=qbox_team_folder_get_list&sid=%s&event_type=%s&event_status=%s&lower=%s&upper=%s";
            }
            else
                usableSidString = "://%s:%s/cgi-bin/filemanager/utilRequest.cgi?func=qbox_get_my_event&sid=%s&event_type=%s&event_status=%s&lower=%s&upper=%s";
            try
            {
                String response_path = String.format(Locale.US, usableSidString, ipv4, ipv6, usableSid, eventTypeParameter, Integer.toString(eventStatus), Integer.toString(lower), Integer.toString(upper));
                if(server!=null && server.getSSL().equals("1"))
                    response_path = DEFINE_HTTPS + response_path;
                else
                    response_path = DEFINE_HTTP + response_path;

                String destUrl = response_path;
                DebugLog.log(TAG + "destUrl: " + destUrl);
                responseResult = HttpRequestUtil.get(mContext, destUrl, timeout, server, controller);
            }
            catch(Exception e)
            {
                DebugLog.log(e);
            }
        }
        else
        {
            if (controller != null)
                controller.setErrorCode(90);
        }
        return responseResult;
    }

    /**
     * Removes an event by id; eventId is inserted without encoding.
     */
    public String removeEvent(String ipv4, String ipv6, String sid, String eventId,QCL_Server server, int timeout, QBW_CommandResultController controller)
    {
        String responseResult = "";
        if(ipv4 != null && !ipv4.equals("") && ipv6 != null && !ipv6.equals("") && sid != null && !sid.equals("") && eventId != null && !eventId.equals(""))
        {
            try
            {
                String usableSidString = "";
                if(SyncUtils.isUseQsyncClustor(server.getQsyncVersion()))
                {
                    usableSidString = "://%s:%s/cgi-bin/qsync/qsyncsrv.cgi?func=qbox_remove_event&sid=%s&event_id=%s";
                }
                else
                    usableSidString = "://%s:%s/cgi-bin/filemanager/utilRequest.cgi?func=qbox_remove_event&sid=%s&event_id=%s";
                String response_path =  String.format(Locale.US, usableSidString, ipv4, ipv6, sid, eventId);
                if(server!=null && server.getSSL().equals("1"))
                    response_path = DEFINE_HTTPS + response_path;
                else
                    response_path = DEFINE_HTTP + response_path;

                String destUrl = response_path;
                DebugLog.log(TAG + "destUrl: " + destUrl);
                responseResult = HttpRequestUtil.get(mContext, destUrl, timeout, server, controller);
            }
            catch(Exception e)
            {
                DebugLog.log(e);
            }
        }
        else
        {
            if (controller != null)
                controller.setErrorCode(90);
        }
        return responseResult;
    }

    /**
     * Lists members of a share with the same range rule and user type mapping as getUserList.
     * Unlike there, netbios, domain and filter are all URL-encoded, with null becoming "". eventId
     * fills the share_id slot.
     */
    public  String getShareMember(String ipv4, String ipv6, String sid, String eventId, int lower, int upper, QtsFileStationDefineValue.UserType argUserType, String argNetbios, String argDomain, String argFilter, QCL_Server server, int timeout, QBW_CommandResultController controller)
    {
        String responseResult = "";
        if(ipv4!=null && !ipv4.equals("") && ipv6!=null && !ipv6.equals("") && sid != null && !sid.equals("") && eventId != null && !eventId.equals("") && lower >= 0 && upper >= 0 && lower <= upper)
        {
            String domain = QCL_EncodeStringHelper.urlEncode(argDomain == null ? "" : argDomain);
            String netbios = QCL_EncodeStringHelper.urlEncode(argNetbios == null ? "" : argNetbios);
            String filter  = QCL_EncodeStringHelper.urlEncode(argFilter == null ? "" : argFilter);
            int userType   = 1;
            switch (argUserType)
            {
                case DOMAIN_USER:
                    userType = 2;
                    break;
                default:
                    ;
            }

            String usableSidString = "";
            if(SyncUtils.isUseQsyncClustor(server.getQsyncVersion()))
            {
                usableSidString = "://%s:%s/cgi-bin/qsync/qsyncsrv.cgi?func=qbox_team_folder_get_member&sid=%s&share_id=%s&lower=%s&upper=%s&user_type=%s&netbios=%s&domain=%s&filter=%s";
            }
            else
                usableSidString = "://%s:%s/cgi-bin/filemanager/utilRequest.cgi?func=qbox_get_share_member&sid=%s&share_id=%s&lower=%s&upper=%s&user_type=%s&netbios=%s&domain=%s&filter=%s";
            try
            {
                String response_path = String.format(Locale.US, usableSidString, ipv4, ipv6, sid, eventId, Integer.toString(lower), Integer.toString(upper), Integer.toString(userType), netbios, domain, filter);
                if(server!=null && server.getSSL().equals("1"))
                    response_path = DEFINE_HTTPS + response_path;
                else
                    response_path = DEFINE_HTTP + response_path;

                String destUrl = response_path;
                DebugLog.log(TAG + "destUrl: " + destUrl);
                responseResult = HttpRequestUtil.get(mContext, destUrl, timeout, server, controller);
            }
            catch(Exception e)
            {
                DebugLog.log(e);
            }
        }
        else
        {
            if (controller != null)
                controller.setErrorCode(90);
        }
        return responseResult;
    }

    /**
     * Sends member changes by POST, splitting the URL at "?" into endpoint and body as shareTo
     * does. Each member adds action and user parameters numbered from 0; the action is "0" for
     * KICK_OUT, which also adds event_id, and "1" otherwise. totalNumber is sent as user_number
     * and not checked against the list, which may be empty.
     */
    public String setShareMember(String ipv4, String ipv6, String sid, String eventId, int totalNumber, ArrayList<ShareMemberInfo> memberList, QCL_Server server, int timeout, QBW_CommandResultController controller)
    {
//      http://{nas-ip-address}:{nas-port}/cgi-bin/filemanager/utilRequest.cgi
//      ?func=qbox_set_share_member&sid={user-sid}&share_id={share_id}&user_number={number_of_user}&[action0={action0}&user0={user0}&action1={action1}&user1={user1}..]
        String responseResult = "";
        if(ipv4!=null && !ipv4.equals("") && ipv6!=null && !ipv6.equals("") && sid != null && !sid.equals("") && eventId != null && !eventId.equals("") && memberList != null)
        {
            try
            {
                String memberString = "";
                int index = 0;
                for(ShareMemberInfo memberInfo : memberList)
                {
                    String action = "1";
                    String userSid = memberInfo.getEncodedName();
                    switch (memberInfo.getEventAction())
                    {
                        case KICK_OUT:
                            action = "0";
                            break;
                        default:
                            ;
                    }
                    // Example: an added member "u1" followed by a kicked member "u2" with event id
                    // 7 gives "&action0=1&user0=u1&action1=0&user1=u2&event_id1=7". Names come
                    // from getEncodedName and are not encoded again.
                    memberString += "&action" + index + "=" + action + "&user" + index + "=" + userSid;
                    if(action.equals("0"))
                    {
                        memberString += "&event_id" + index + "=" + memberInfo.getEventId();
                    }
                    ++index;
                }
                String usableSidString = "";
                if(SyncUtils.isUseQsyncClustor(server.getQsyncVersion()))
                {
                    usableSidString = "://%s:%s/cgi-bin/qsync/qsyncsrv.cgi?func=qbox_team_folder_set_member&sid=%s&share_id=%s&user_number=%s";
                }
                else
                    usableSidString = "://%s:%s/cgi-bin/filemanager/utilRequest.cgi?func=qbox_set_share_member&sid=%s&share_id=%s&user_number=%s";
                String response_path = String.format(Locale.US, usableSidString, ipv4, ipv6, sid, eventId, Integer.toString(totalNumber));
                String [] response_paths = response_path.split("\\?");
                String destUrl =  "";
                String responseBody = "";
                if (response_paths != null)
                {
                    destUrl = response_paths[0];
                    if (response_paths.length > 1)
                        responseBody = response_paths[1] + memberString;
                    if(server!=null && server.getSSL().equals("1"))
                        destUrl = DEFINE_HTTPS + destUrl;
                    else
                        destUrl = DEFINE_HTTP + destUrl;

                    DebugLog.log(TAG + "destUrl: " + destUrl);
                    responseResult = HttpRequestUtil.post(mContext,destUrl, responseBody, timeout, server, controller);
                }
            }
            catch(Exception e)
            {
                DebugLog.log(e);
            }
        }
        else
        {
            if (controller != null)
                controller.setErrorCode(90);
        }
        return responseResult;
    }

    /**
     * Reads the share policy with the sid, switching endpoint by server version; missing arguments
     * set error 90.
     */
    public String getSharePolicy(String ipv4, String ipv6, String sid, QCL_Server server, int timeout, QBW_CommandResultController controller)
    {
        String responseResult = "";
        if(ipv4!=null && !ipv4.equals("") && ipv6!=null && !ipv6.equals("") && sid != null && !sid.equals(""))
        {
            try
            {
                String usableSidString = "";
                if(SyncUtils.isUseQsyncClustor(server.getQsyncVersion()))
                    usableSidString = "://%s:%s/cgi-bin/qsync/qsyncsrv.cgi?func=qbox_get_policy&sid=%s";
                else
                    usableSidString = "://%s:%s/cgi-bin/filemanager/utilRequest.cgi?func=qbox_get_policy&sid=%s";

                String response_path = String.format(Locale.US,usableSidString, ipv4, ipv6, sid);
                if(server!=null && server.getSSL().equals("1"))
                    response_path = DEFINE_HTTPS + response_path;
                else
                    response_path = DEFINE_HTTP + response_path;

                String destUrl = response_path;
                DebugLog.log(TAG + "destUrl: " + destUrl);
                responseResult = HttpRequestUtil.get(mContext, destUrl, timeout, server, controller);
            }
            catch(Exception e)
            {
                DebugLog.log(e);
            }
        }
        else
        {
            if (controller != null)
                controller.setErrorCode(90);
        }
        return responseResult;
    }

    /**
     * Writes the share policy: CHECK, DENY and ALLOW map to 16, 32 and 64, sent as decimal text;
     * any other value keeps 16.
     */
    public String setSharePolicy(String ipv4, String ipv6, String sid, QtsFileStationDefineValue.SharePolicy policy, QCL_Server server, int timeout, QBW_CommandResultController controller)
    {
        String responseResult = "";
        if(ipv4 != null && !ipv4.equals("") && ipv6 != null && !ipv6.equals("") && sid != null && !sid.equals(""))
        {
            String policyString = Integer.toString(16);
            switch (policy)
            {
                case CHECK:
                    policyString = Integer.toString(16); //0x10
                    break;
                case DENY:
                    policyString = Integer.toString(32);  //0x20
                    break;
                case ALLOW:
                    policyString = Integer.toString(64); //0x40
                    break;
                default:
            }
            try
            {
                String usableSidString = "";
                if(SyncUtils.isUseQsyncClustor(server.getQsyncVersion()))
                    usableSidString = "://%s:%s/cgi-bin/qsync/qsyncsrv.cgi?func=qbox_set_policy&sid=%s&share_policy=%s";
                else
                    usableSidString = "://%s:%s/cgi-bin/filemanager/utilRequest.cgi?func=qbox_set_policy&sid=%s&share_policy=%s";

                String response_path = String.format(Locale.US, usableSidString, ipv4, ipv6, sid, policyString);
                if(server!=null && server.getSSL().equals("1"))
                    response_path = DEFINE_HTTPS + response_path;
                else
                    response_path = DEFINE_HTTP + response_path;
                String destUrl = response_path;
                DebugLog.log(TAG + "destUrl: " + destUrl);
                responseResult = HttpRequestUtil.get(mContext, destUrl, timeout, server, controller);
            }
            catch(Exception e)
            {
                DebugLog.log(e);
            }
        }
        else
        {
            if (controller != null)
                controller.setErrorCode(90);
        }
        return responseResult;
    }

    /**
     * Reads the path of a share; shareId and sid are inserted without encoding, and missing
     * arguments set error 90.
     */
    public String getSharePath(String ipv4, String ipv6, String sid, String shareId, QCL_Server server, int timeout, QBW_CommandResultController controller)
    {
        String responseResult = "";
        if(ipv4!=null && !ipv4.equals("") && ipv6!=null && !ipv6.equals("") && sid != null && !sid.equals("") && shareId != null && !shareId.equals(""))
        {
            try
            {
                SyncUtils.isUseQsyncClustor(server.getQsyncVersion());
                //the share path is always read from utilRequest.cgi
                String usableSidString = "://%s:%s/cgi-bin/filemanager/utilRequest.cgi?func=qbox_get_share_path&sid=%s&share_id=%s";
                String response_path = String.format(Locale.US,usableSidString, ipv4, ipv6, sid, shareId);
                if(server!=null && server.getSSL().equals("1"))
                    response_path = DEFINE_HTTPS + response_path;
                else
                    response_path = DEFINE_HTTP + response_path;

                String destUrl = response_path;
                DebugLog.log(TAG + "destUrl: " + destUrl);
                responseResult = HttpRequestUtil.get(mContext,destUrl, timeout, server, controller);
            }
            catch(Exception e)
            {
                DebugLog.log(e);
            }
        }
        else
        {
            if (controller != null)
                controller.setErrorCode(90);
        }
        return responseResult;
    }
    /**
     * Reads the server status with the sid; unlike most calls here, exceptions go to
     * printStackTrace instead of DebugLog.
     */
    public String getNasStatus(String ipv4,String ipv6,String sid,QCL_Server server, int timeout, QBW_CommandResultController controller)
    {
        String responseResult = "";
        if(ipv4 != null && !ipv4.equals("") && ipv6 != null && !ipv6.equals("") && sid != null && !sid.equals(""))
        {
            try
            {
                String usableSidString = "";
                if(SyncUtils.isUseQsyncClustor(server.getQsyncVersion()))
                    usableSidString = "://%s:%s/cgi-bin/qsync/qsyncsrv.cgi?func=qbox_get_nas_status&sid=%s";
                else
                    usableSidString = "://%s:%s/cgi-bin/filemanager/utilRequest.cgi?func=qbox_get_nas_status&sid=%s";

                String response_path = String.format(Locale.US, usableSidString, ipv4, ipv6, sid);
                if(server!=null && server.getSSL().equals("1"))
                    response_path = DEFINE_HTTPS + response_path;
                else
                    response_path = DEFINE_HTTP + response_path;
    
                String destUrl = response_path;
                DebugLog.log(TAG + "destUrl: " + destUrl);
                responseResult = HttpRequestUtil.get(mContext,destUrl, timeout, server, controller);
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
        else
        {
            if (controller != null)
                controller.setErrorCode(90);
        }
        return responseResult;
    }
    
    /**
     * Only host and port are required. With a sid it calls the endpoint root with just the sid
     * (qsyncsrv.cgi on cluster servers, utilRequest.cgi otherwise).
     */
    public String getVerifyNasStatus(String ipv4,String ipv6,String usableSid,QCL_Server server, int timeout, QBW_CommandResultController controller)
    {
        String responseResult = "";
        if(ipv4 != null && !ipv4.equals("") && ipv6 != null && !ipv6.equals(""))
        {
            try
            {
                String usableSidString = "://%s:%s/cgi-bin/filemanager/utilRequest.cgi?sid=%s";
                String response_path = "";
                if(usableSid != null && !usableSid.equals(""))
                {
                    if(SyncUtils.isUseQsyncClustor(server.getQsyncVersion()))
                    {
                        usableSidString = "://%s:%s/cgi-bin/qsync/qsyncsrv.cgi?sid=%s";
                    }
                    response_path = String.format(Locale.US, usableSidString, ipv4, ipv6, usableSid);
                }
                else
                {
                    // Without a sid the request goes to bare qsyncsrv.cgi with no query, for every
                    // server version.
                    response_path = String.format(Locale.US,"://%s:%s/cgi-bin/qsync/qsyncsrv.cgi",ipv4,ipv6);
                }

                if(server!=null && server.getSSL().equals("1"))
                    response_path = DEFINE_HTTPS + response_path;
                else
                    response_path = DEFINE_HTTP + response_path;
    
                String destUrl = response_path;
                DebugLog.log(TAG + "destUrl: " + destUrl);
                responseResult = HttpRequestUtil.get(mContext,destUrl, timeout, server, controller);
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
        else
        {
            if (controller != null)
                controller.setErrorCode(90);
        }
        return responseResult;
    }

    /**
     * Asks qsyncsrv.cgi for get_transcode_information for every server version; there is no
     * endpoint switch here.
     */
    public String getCayinTranscode(String ipv4,String ipv6, String usableSid, QCL_Server server,
                                    int timeout, QBW_CommandResultController controller)
    {
        String responseResult = "";
        if(ipv4 != null && !ipv4.equals("") && ipv6 != null && !ipv6.equals("") && usableSid != null && !usableSid.equals(""))
        {
            try
            {
                String usableSidString = "://%s:%s/cgi-bin/qsync/qsyncsrv.cgi?func=get_transcode_information&sid=%s";
                String response_path = String.format(Locale.US, usableSidString, ipv4, ipv6, usableSid);
                if(server!=null && server.getSSL().equals("1"))
                    response_path = DEFINE_HTTPS + response_path;
                else
                    response_path = DEFINE_HTTP + response_path;

                String destUrl = response_path;
                DebugLog.log(TAG + "destUrl: " + destUrl);
                responseResult = HttpRequestUtil.get(mContext,destUrl, timeout, server, controller);
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
        else
        {
            if (controller != null)
                controller.setErrorCode(90);
        }
        return responseResult;
    }

    /**
     * Reads the activity log from qsync/qboxRequest.cgi with sort=1 and genQboxLog=1. logStartTime
     * and logEndTime fill the lower and upper parameters, printed as decimal longs. filterUser,
     * computerName and keyword are URL-encoded; filterAction and type go in as given.
     */
    public String getXmlQsyncLog(String ipv4, String ipv6, String sid, long logStartTime, long logEndTime, String filterUser,
                                 String computerName, String filterAction, String keyword, String type,
                                 QCL_Server server, int timeout, QBW_CommandResultController controller)
    {
        String responseResult = "";
        if(ipv4!=null && !ipv4.equals("") && ipv6!=null && !ipv6.equals("") && sid != null && !sid.equals(""))
        {
            try
            {
                // These reassign the parameters, so the format call below uses the encoded values.
                filterUser = QCL_EncodeStringHelper.urlEncode(filterUser);
                computerName = QCL_EncodeStringHelper.urlEncode(computerName);
                keyword = QCL_EncodeStringHelper.urlEncode(keyword);

                String usableSidString = "://%s:%s/cgi-bin/qsync/qboxRequest.cgi?sid=%s&subfunc=qbox&sort=1&genQboxLog=1&lower=%s&upper=%s&filteruser=%s&computer=%s&filteraction=%s&keyword=%s&type=%s";

                String response_path = String.format(Locale.US, usableSidString, ipv4, ipv6, sid, logStartTime,
                                        logEndTime, filterUser, computerName, filterAction, keyword, type);

                if(server!=null && server.getSSL().equals("1"))
                    response_path = DEFINE_HTTPS + response_path;
                else
                    response_path = DEFINE_HTTP + response_path;

                String destUrl = response_path;
                DebugLog.log(TAG + "destUrl: " + destUrl);
                responseResult = HttpRequestUtil.get(mContext, destUrl, timeout, server, controller);
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
        else
        {
            if (controller != null)
                controller.setErrorCode(90);
        }
        return responseResult;
    }

    /**
     * Overload that returns the raw reply rather than the sid: a GET to qsync/authLogin.cgi with
     * the user, encoded password, serviceKey=1 and r=1, without the client identify parameters.
     * Callers parse the reply themselves. Missing host or port sets error 90.
     */
    public String getAuthSid(String ipv4, String ipv6, QCL_Server server, int timeout, QBW_CommandResultController controller)
    {
        String destUrl = "";
        String responseResult = "";
        if(ipv4 != null && !ipv4.equals("") && ipv6 != null && !ipv6.equals(""))
        {
            try
            {
                String username = QCL_EncodeStringHelper.urlEncode(server.getUsername());
                String password = server.getPassword();
                password = QCL_PasswordEncode.ezEncode(password);
                String response_path = String.format(Locale.US,"://%s:%s/cgi-bin/qsync/authLogin.cgi?user=%s&serviceKey=1&pwd=%s&r=1", ipv4, ipv6, username, password);
                if(server!=null && server.getSSL().equals("1"))
                    response_path = DEFINE_HTTPS + response_path;
                else
                    response_path = DEFINE_HTTP + response_path;
    
                destUrl = response_path;
                DebugLog.log(TAG + "destUrl: " + destUrl.split("\\?")[0]);
                responseResult = HttpRequestUtil.get(mContext,destUrl, timeout, server, controller);
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
        else
        {
            if (controller != null)
                controller.setErrorCode(90);
        }

        return responseResult;
    }

    /**
     * Static: opens a POST download connection for one file. The URL stops at "?" and func, sid,
     * path, name and source_total go in the body. filepath and filename are inserted as given,
     * with no encoding here. Returns null if HttpRequestUtil.postAndGetConnection throws
     * IOException; otherwise the connection is handed to the caller to read.
     */
    public static HttpURLConnection genPostUrlDownloadOneFile(QCL_Session session,String filepath, String filename)
    {
        // Cluster servers get qsyncsrv.cgi and others filemanager/utilRequest.cgi; both forms end
        // with "?", since the body carries the parameters.
        String path = SyncUtils.isUseQsyncClustor(session.getServer().getQsyncVersion()) ? "://%s:%s/cgi-bin/qsync/qsyncsrv.cgi?":"://%s:%s/cgi-bin/filemanager/utilRequest.cgi?";
        String url_path = String.format(Locale.US, path, session.getServerHost(),session.getPortInt());

        if (session.getServer()!=null && session.getServer().getSSL().equals("1"))
            url_path = DEFINE_HTTPS + url_path;
        else
            url_path = DEFINE_HTTP + url_path;

        String urlString = "";
        urlString = url_path;
        // %d prints source_total as 1, so exactly one source is requested.
        String postData = String.format(Locale.US, "func=download&sid=%s&isfolder=0&source_path=%s&source_file=%s&source_total=%d", session.getSid(), filepath, filename, 1);
        HttpURLConnection conn = null;
        try
        {
            conn = HttpRequestUtil.postAndGetConnection(urlString, session, postData);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        return conn;
    }
    
    /**
     * Same download request as a single GET URL string with every parameter in the query; nothing
     * is sent here, and filepath and filename are inserted unencoded.
     */
    public static String genUrlDownloadOneFile(QCL_Session session,String filepath, String filename)
    {
        String urlString = SyncUtils.isUseQsyncClustor(session.getServer().getQsyncVersion())? "://%s:%s/cgi-bin/qsync/qsyncsrv.cgi?func=download&sid=%s&isfolder=0&source_path=%s&source_file=%s&source_total=%d":"://%s:%s/cgi-bin/filemanager/utilRequest.cgi?func=download&sid=%s&isfolder=0&source_path=%s&source_file=%s&source_total=%d";
        String url_path = String.format(Locale.US, urlString, session.getServerHost(),session.getPortInt(), session.getSid(), filepath, filename, 1);
        
        if(session.getServer()!=null && session.getServer().getSSL().equals("1"))
            url_path = DEFINE_HTTPS + url_path;
        else
            url_path = DEFINE_HTTP + url_path;
        
        return url_path;
    }

    /**
     * Builds a thumbnail URL; the cluster form adds option=3. thumbSize prints in decimal, for
     * example 400 gives size=400. path and photoName are inserted unencoded.
     */
    public static String genUrlGetThumb(QCL_Session session, String path, String photoName, int thumbSize)
    {
        String urlString = SyncUtils.isUseQsyncClustor(session.getServer().getQsyncVersion())? "://%s:%s/cgi-bin/qsync/qsyncsrv.cgi?func=get_thumb&sid=%s&path=%s&name=%s&size=%d&option=3":"://%s:%s/cgi-bin/filemanager/utilRequest.cgi?func=get_thumb&sid=%s&path=%s&name=%s&size=%d";
        String url_path = String.format(Locale.US, urlString, session.getServerHost(),session.getPortInt(),session.getSid(),path,photoName,thumbSize);
        if(session.getServer()!=null && session.getServer().getSSL().equals("1"))
            url_path = DEFINE_HTTPS + url_path;
        else
            url_path = DEFINE_HTTP + url_path;
        return url_path;
    }

    /**
     * Hands the connection, the server's unique id and its certificate-pass flag to the common
     * resource helper's setConnectionInfo; a null server leaves the connection untouched.
     */
    private void setConnectionInfo(HttpsURLConnection conn, QCL_Server server, String ip)
    {
        if (server != null)
            QCL_QNAPCommonResource.setConnectionInfo(conn, server.getUniqueID(), server.isSslCertificatePass(), mContext);
    }

    /**
     * Maps a command result code to a login result code, with 2 for any code not listed. Examples:
     * 81 gives 0, 85 and 104 both give 1, 98, 99, 101 and 103 all give 70, and 100 gives 2.
     */
    public static int CommandResultCodeToLoginResultCode(int commandCode)
    {
        int result = 2;
        switch (commandCode) {
            case 81:
                result = 0;
                break;
            case 84:
                result = 48;
                break;
            case 85:
            case 104:
                result = 1;
                break;
            case 94:
                result = 6;
                break;
            case 95:
                result = 61;
                break;
            case 98:
            case 99:
            case 101:
            case 103:
                result = 70;
                break;
            case 102:
                result = 41;
                break;
            case 112:
                result = 129;
                break;
            default:
                break;
        }
        return result;
    }
}
