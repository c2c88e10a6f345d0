package com.zendavel.qdk.qtshttp;

import com.lanmetro.debugtools.DebugLog;

import java.util.HashMap;
import java.util.List;

import okhttp3.Cookie;

/**
 * @file QtsHttpResponseHasCookie.java
 * @class QtsHttpResponseHasCookie
 * @brief An HTTP response that also carries cookies
 * @see    QtsHttpResponse
 */
public class QtsHttpResponseHasCookie extends QtsHttpResponse
{
    private HashMap<String, List<Cookie>> cookies = new HashMap<>();



    /** constructor */
    public QtsHttpResponseHasCookie(int statusCode, String responseString,HashMap<String, List<Cookie>> cookies) {
        super(statusCode, responseString);
        this.cookies=cookies;
        // Only the keys are logged; cookie values may hold session secrets
        DebugLog.log("QtsHttpResponseHasCookie cookies = "+(this.cookies != null ? this.cookies.keySet() : null));

    }

    public HashMap<String, List<Cookie>> getCookies() {
        return cookies;
    }

    public void setCookies(HashMap<String, List<Cookie>> cookies) {
        this.cookies = cookies;
    }
}
