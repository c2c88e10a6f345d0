package com.zendavel.qdk.qtshttp;

/**
 * @file QtsHttpSession.java
 * @class QtsHttpSession
 * @brief A login session on a NAS: how it is reached and its session id (SID)
 */
public class QtsHttpSession
{
    private final String hostName;
    private final int portNum;
    private final int sslPortNum;
    private final boolean secureConnection;
    private final String userName;
    private final String sid;

    QtsHttpSession(String hostName, int portNum, int sslPortNum, boolean secureConnection, String userName, String sid) {
        this.hostName = hostName;
        this.portNum = portNum;
        this.sslPortNum = sslPortNum;
        this.secureConnection = secureConnection;
        this.userName = userName;
        this.sid = sid;
    }

    public String getHostName() {
        return hostName;
    }

    public int getPortNum() {
        return portNum;
    }

    public int getSSLPortNum() {
        return sslPortNum;
    }

    /** True when requests go by https to the SSL port. */
    public boolean isSecureConnection() {
        return secureConnection;
    }

    public String getUserName() {
        return userName;
    }

    /** The session id, "" before a login. */
    public String getSID() {
        return sid;
    }

    /**
     * The OAuth token of a token-based login. The system login (authLogin.cgi) gives a SID only,
     * so this is "".
     */
    public String getOauthSid() {
        return "";
    }

    /** "http(s)://host:port", the port following the scheme. */
    public String getBaseUrl() {
        return (secureConnection ? "https://" : "http://") + hostName + ":" + (secureConnection ? sslPortNum : portNum);
    }
}
