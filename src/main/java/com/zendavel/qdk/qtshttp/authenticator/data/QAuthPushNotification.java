/*
 * Plain holder for one decoded authenticator push notification. QAuthHelper.parsePushNotification
 * fills it, and the remaining fields are left for callers to set.
 */
package com.zendavel.qdk.qtshttp.authenticator.data;

import com.zendavel.qdk.qtshttp.authenticator.QAuthDefineValue;

import java.util.Date;

public class QAuthPushNotification {

    public String cuid = "";
    public String mac0 = "";
    public String userName = "";
    public String sessionId = "";
    public String op = "";
    public String verifyCode = "";
    public int authType = -1;
    public String myqnapcloud = "";
    public String extIpList = "";
    public String localIpList = "";
    public int port = 0;
    public int sslPort = 0;
    public int extPort = 0;
    public int extSslPort = 0;
    public String geo = "";
    public String webAgent = "";
    public int remain = -1;
    public int errorCode = -1;

    public Date receivedTime;

    /**
     * Any code other than 0, 4 or 14 counts as an error. parsePushNotification never sets
     * errorCode, so a freshly parsed notification still holds -1 and reports an error until a
     * caller assigns a code.
     */
    public boolean hasPnError()
    {
        if(errorCode != QAuthDefineValue.ERROR_CODE_SUCCESS  && errorCode != QAuthDefineValue.ERROR_CODE_NO_PUSH_NOTIFICATION && errorCode != QAuthDefineValue.ERROR_CODE_2SV_PWLESS_NOT_ENABLED)
        {
            return true;
        }
        return false;
    }



}
