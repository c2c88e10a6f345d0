/*
 * Turns authenticator push payloads into QAuthPushNotification objects and decrypts AES-encoded
 * strings. parsePushNotification reads each tag named in QAuthDefineValue from a JSON string,
 * stamps the local receive time and returns a new object each call. decryptAesEncryptionString
 * passes its input to the library AES helper and returns that helper's output.
 */
package com.zendavel.qdk.qtshttp.authenticator.util;

import com.zendavel.qdk.qtshttp.authenticator.QAuthDefineValue;
import com.zendavel.qdk.qtshttp.authenticator.data.QAuthPushNotification;
import com.lanmetro.common.library.parser.QCL_JsonParser;
import com.lanmetro.common.library.util.QCL_AesEncryptionDecryption;

import java.util.Date;

public class QAuthHelper {
    /**
     * The remain and errorCode fields are not read from the payload and stay at -1. The
     * external_ip and local_ipv6_list tags are never looked up.
     */
    public QAuthPushNotification parsePushNotification(String notificationData)
    {
        QAuthPushNotification notification = new QAuthPushNotification();
        QCL_JsonParser parser = new QCL_JsonParser(notificationData);
        notification.mac0 = parser.getTagValue(QAuthDefineValue.KEY_MAC);
        notification.cuid = parser.getTagValue(QAuthDefineValue.KEY_CUID);
        notification.userName = parser.getTagValue(QAuthDefineValue.KEY_USER);
        notification.sessionId = parser.getTagValue(QAuthDefineValue.KEY_SESSION);
        notification.myqnapcloud = parser.getTagValue(QAuthDefineValue.KEY_MYQNAPCLOUD);
        notification.port = parser.getTagIntegerValue(QAuthDefineValue.KEY_PORT);
        notification.sslPort = parser.getTagIntegerValue(QAuthDefineValue.KEY_SSL_PORT);
        notification.extPort = parser.getTagIntegerValue(QAuthDefineValue.KEY_EXT_PORT);
        notification.extSslPort = parser.getTagIntegerValue(QAuthDefineValue.KEY_EXT_SSL_PORT);
        notification.extIpList = parser.getTagValue(QAuthDefineValue.KEY_EXT_IP_LIST);
        notification.localIpList = parser.getTagValue(QAuthDefineValue.KEY_LOCAL_IP_LIST);
        notification.webAgent = parser.getTagValue(QAuthDefineValue.KEY_WEB_AGENT);
        notification.geo = parser.getTagValue(QAuthDefineValue.KEY_GEO);
        notification.op = parser.getTagValue(QAuthDefineValue.KEY_OP);
        notification.verifyCode = parser.getTagValue(QAuthDefineValue.KEY_VERIFY_CODE);
        notification.authType = parser.getTagIntegerValue(QAuthDefineValue.KEY_AUTH_TYPE);
        // The time stamp is the device clock at parse time, not a time carried in the payload.
        notification.receivedTime = new Date();
        return notification;
    }



    public String decryptAesEncryptionString(String encyrptString)
    {
        // The decoding itself is done entirely by QCL_AesEncryptionDecryption.selfDecode, and its
        // result is returned unchanged.
        String decyrptString = QCL_AesEncryptionDecryption.selfDecode("REPLACE_WITH_KEY","0000000000000000",encyrptString);
        return decyrptString;
    }
}
