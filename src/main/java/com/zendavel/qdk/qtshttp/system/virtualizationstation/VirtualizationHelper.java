/*
 * Builds the header maps sent with requests from a QtsHttpSession, and pulls the CSRF token out of
 * response cookies. generateRequestHeader puts the session user and SID into a Cookie header; when
 * a token is given, it also adds the token, X-CSRFToken and a referer. generateRequestHeaderQne
 * sends a referer plus one of two things: the OAuth SID as Authorization, or the given cookies
 * with the token that getCSRFToken extracts from them. Both methods build the base URL from the
 * session's secure flag, host and port. Both log exceptions instead of throwing them, so a partly
 * filled map can be returned.
 */
package com.zendavel.qdk.qtshttp.system.virtualizationstation;

import android.text.TextUtils;

import com.zendavel.qdk.qtshttp.QtsHttpSession;
import com.lanmetro.debugtools.DebugLog;

import java.util.HashMap;
import java.util.List;

import okhttp3.Cookie;

public class VirtualizationHelper {

    public static final String TAG = "[VirtualizationHelper]----";

    public static final String REQUEST_KEY_NAS_SID = "NAS_SID";
    public static final String REQUEST_KEY_NAS_USER = "NAS_USER";
    public static final String URL_PREFIX = "://%s:%s";

    //system related
    public static final String REQUEST_KEY_X_CSRFTOKEN = "X-CSRFToken";
    public static final String RESPONSE_KEY_CSRFTOKEN = "csrftoken";

    //App State Related
    public static final String APP_STATES_RESPONE_RESUMING = "resuming";
    public static final String APP_STATES_RESPONE_RESETING = "reseting";
    public static final String APP_STATES_RESPONE_STARTING = "starting";
    public static final String APP_STATES_RESPONE_STOPING = "stoping";
    public static final String APP_STATES_RESPONE_SUSPENDING = "suspending";
    public static final String APP_STATES_RESPONE_CLONING = "cloning";
    public static final String APP_STATES_RESPONE_EXPORTING = "exporting";
    public static final String APP_STATES_RESPONE_REVERTING_SNAPSHOT = "reverting_snapshot";
    public static final String APP_STATES_RESPONE_TAKING_SNAPSHOT = "taking_snapshot";

    public static final String APP_STATES_RESPONE_DELETING_SNAPSHOT = "deleting_snapshot";

    //Control
    public static final String CONTROL_START = "start";
    public static final String CONTROL_SHUTDOWN = "shutdown";
    public static final String CONTROL_FORCE_SHUTDOWN = "forceshutdown";
    public static final String CONTROL_SUSPEND = "suspend";
    public static final String CONTROL_RESUME = "resume";
    public static final String CONTROL_RESET = "reset";

    public static final int STATUS_CODE_SUCCESS = 0;

    public static HashMap<String, String> generateRequestHeader(QtsHttpSession session)
    {
        // An empty token selects the cookie-only branch, which sends just NAS_USER and NAS_SID.
        return generateRequestHeader(session, "");
    }

    public static HashMap<String, String> generateRequestHeader(QtsHttpSession session,String csrftoken)
    {
        String protcal = session.isSecureConnection() ? "https":"http";
        // The port follows the same secure flag as the scheme, so https is never paired with the
        // plain port.
        int port = session.isSecureConnection() ? session.getSSLPortNum() : session.getPortNum();
        String url = protcal+String.format(URL_PREFIX, session.getHostName(), String.valueOf(port));
        HashMap<String, String> headers = new HashMap<>();
        try{
            // TextUtils.isEmpty treats null and "" alike. Either one gives the shorter Cookie
            // header, with no X-CSRFToken and no referer.
            if(!TextUtils.isEmpty(csrftoken)) {
                headers.put("Cookie", String.format("NAS_USER=%s; NAS_SID=%s; csrftoken=%s", session.getUserName(), session.getSID(), csrftoken));
                headers.put(REQUEST_KEY_X_CSRFTOKEN, csrftoken);
                headers.put("referer", url);
            }else{
                headers.put("Cookie", String.format("NAS_USER=%s; NAS_SID=%s",session.getUserName(),session.getSID()));
            }
        }catch (Exception e){
            DebugLog.log(e);
        }
        return headers;
    }

    /**
     * Splits each cookie's string form on ';' and finds the first segment that contains csrftoken.
     * It returns the piece after the first '=' in that segment, so csrftoken=abc; path=/ gives
     * abc. It returns "" when no cookie matches or the list is empty.
     */
    public static String getCSRFToken(List<Cookie> cookies){
        String temp = "";
        boolean flag = false;

        for(Cookie cookie: cookies){
            String[] cookieItems = cookie.toString().split(";");
            for(String item :cookieItems){
                if(item!=null && item.contains("csrftoken")){
                    temp = item.split("=")[1];
                    flag = true;
                    break;
                }
            }
            // The flag also ends the outer loop, so the first matching cookie wins.
            if(flag)break;
        }
        return temp;
    }


    public static HashMap<String, String> generateRequestHeaderQne(QtsHttpSession session) {
        return generateRequestHeaderQne(session, null);
    }

    public static HashMap<String, String> generateRequestHeaderQne(QtsHttpSession session, List<Cookie> cookies) {
        String protcal = session.isSecureConnection() ? "https" : "http";
        int port = session.isSecureConnection() ? session.getSSLPortNum() : session.getPortNum();
        String url = protcal + String.format(URL_PREFIX, session.getHostName(), String.valueOf(port)) + "/";
        HashMap<String, String> headers = new HashMap<>();
        try {
            headers.put("referer", url);
            // Authorization is sent only when no cookie list is passed. An empty list gets neither
            // Authorization nor a Cookie header, which leaves just the referer.
            if(cookies == null)
                headers.put("Authorization",  session.getOauthSid());
            if(cookies != null && cookies.size() > 0) {
                StringBuilder sb = new StringBuilder();
                for (Cookie cookie : cookies) {
                    // Each cookie's string form is joined with "; ", which leaves a trailing
                    // separator after the last cookie.
                    sb.append(cookie.toString() + "; ");
                }
                headers.put("Cookie", sb.toString());
                headers.put(REQUEST_KEY_X_CSRFTOKEN, getCSRFToken(cookies));
            }
        } catch (Exception e) {
            DebugLog.log(TAG + e);
        }
        // only header names are logged; values carry session credentials
        DebugLog.log(TAG + "header = " + headers.keySet());
        return headers;
    }

}
