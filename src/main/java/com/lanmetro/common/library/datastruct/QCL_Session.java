/*
 * Holds one NAS login as a Parcelable. The constructors fill in the address, account and sid, and
 * writeToParcel and readFromParcel move every field except extraInfo, in one fixed order. The copy
 * constructor reuses that pair by writing the source into a scratch Parcel and reading it back.
 * isValid needs a server, which the constructors with arguments leave null until setServer is
 * called, and a non-empty sid. getPort and getPortInt both work from the port string, and
 * getPortInt falls back on the scheme held in ssl.
 */
package com.lanmetro.common.library.datastruct;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;

/**
 * A login to a NAS: the address used, the account, and the sid the NAS gave. getSSL returns the
 * URL scheme ("http://" or "https://") and getPort the ":port" part, so callers build a URL as
 * getSSL() + getServerHost() + getPort() + path.
 */
public class QCL_Session implements Parcelable {

    /**
     * Null until setServer is called or a Parcel that carries a server is read, so a freshly built
     * session fails isValid.
     */
    private QCL_Server server = null;
    private String serverName = "";
    private String serverHost = "";
    private String port = "";
    private String username = "";
    private String password = "";
    private boolean isAdmin = false;
    private String sid = "";
    private String qsyncSid = "";
    private String ssl = "http://";
    private String firmwareVersion = "";
    private String clientIP = "";
    private int connectiveType = 0;
    private boolean isToGoBox = false;
    private long verifiedPeriod = 0;
    private int loginMethod = 0;
    private String vlinkId = "";
    private String qWebPort = "";
    private String qWebSSLPort = "";
    private String wfmPort = "";
    private String wfmSSLPort = "";
    private String xForwardIp = "";
    private String oauthAccessToken = "";
    private String oauthRefreshToken = "";
    private String oauthTokenType = "";
    /** Objects a login step hands to a later page; not carried through a Parcel. */
    private HashMap<String, Object> extraInfo = new HashMap<String, Object>();

    /**
     * All fields keep their defaults: plain http, no port, empty sid and no server.
     */
    public QCL_Session() {
    }

    /** A session over plain http that has no sid yet. */
    public QCL_Session(String serverName, String serverHost, int port, String username, String password) {
        this.serverName = serverName;
        this.serverHost = serverHost;
        // For example, 8080 is stored as "8080", so getPort gives ":8080" and getPortInt gives
        // 8080.
        this.port = Integer.toString(port);
        this.username = username;
        this.password = password;
    }

    /**
     * A logged-in session. ssl is the server's flag: "1" means https, anything else http; an
     * already formed scheme is kept.
     */
    public QCL_Session(String serverName, String serverHost, String username, String password, boolean isAdmin,
            String sid, String port, String ssl, String firmwareVersion, String clientIP) {
        this.serverName = serverName;
        this.serverHost = serverHost;
        this.username = username;
        this.password = password;
        this.isAdmin = isAdmin;
        this.sid = sid;
        this.port = port;
        this.ssl = ("1".equals(ssl) || "https://".equals(ssl)) ? "https://" : "http://";
        this.firmwareVersion = firmwareVersion;
        this.clientIP = clientIP;
    }

    /** Copies the session; the server is copied too, so the two can change apart. */
    public QCL_Session(QCL_Session other) {
        // A pooled Parcel serves as a scratch buffer, and the finally block recycles it even if
        // reading fails.
        Parcel parcel = Parcel.obtain();
        try {
            other.writeToParcel(parcel, 0);
            // Rewinds to the start. Without this, reading would begin after the data just written
            // and find nothing.
            parcel.setDataPosition(0);
            readFromParcel(parcel);
        } finally {
            parcel.recycle();
        }
        // extraInfo is not part of the Parcel format, so its entries are copied here into this
        // object's own map, and the stored values are shared with the source.
        extraInfo.putAll(other.extraInfo);
    }

    protected QCL_Session(Parcel in) {
        readFromParcel(in);
    }

    public static final Creator<QCL_Session> CREATOR = new Creator<QCL_Session>() {
        @Override
        public QCL_Session createFromParcel(Parcel in) {
            return new QCL_Session(in);
        }

        @Override
        public QCL_Session[] newArray(int size) {
            return new QCL_Session[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The 1/0 marker written before the server tells readFromParcel whether server data
        // follows. Every write below must keep the same order and types as the reads in
        // readFromParcel, or each later field would be read from the wrong place.
        dest.writeInt(server != null ? 1 : 0);
        if (server != null) {
            server.writeToParcel(dest, flags);
        }
        dest.writeString(serverName);
        dest.writeString(serverHost);
        dest.writeString(port);
        dest.writeString(username);
        dest.writeString(password);
        dest.writeInt(isAdmin ? 1 : 0);
        dest.writeString(sid);
        dest.writeString(qsyncSid);
        dest.writeString(ssl);
        dest.writeString(firmwareVersion);
        dest.writeString(clientIP);
        dest.writeInt(connectiveType);
        dest.writeInt(isToGoBox ? 1 : 0);
        dest.writeLong(verifiedPeriod);
        dest.writeInt(loginMethod);
        dest.writeString(vlinkId);
        dest.writeString(qWebPort);
        dest.writeString(qWebSSLPort);
        dest.writeString(wfmPort);
        dest.writeString(wfmSSLPort);
        dest.writeString(xForwardIp);
        dest.writeString(oauthAccessToken);
        dest.writeString(oauthRefreshToken);
        dest.writeString(oauthTokenType);
    }

    private void readFromParcel(Parcel in) {
        // Reads the marker, then the server's own data only when the marker is 1, mirroring
        // writeToParcel.
        server = in.readInt() == 1 ? QCL_Server.CREATOR.createFromParcel(in) : null;
        serverName = in.readString();
        serverHost = in.readString();
        port = in.readString();
        username = in.readString();
        password = in.readString();
        isAdmin = in.readInt() == 1;
        sid = in.readString();
        qsyncSid = in.readString();
        // Read back as stored, already in scheme form, so no flag mapping happens here.
        ssl = in.readString();
        firmwareVersion = in.readString();
        clientIP = in.readString();
        connectiveType = in.readInt();
        isToGoBox = in.readInt() == 1;
        verifiedPeriod = in.readLong();
        loginMethod = in.readInt();
        vlinkId = in.readString();
        qWebPort = in.readString();
        qWebSSLPort = in.readString();
        wfmPort = in.readString();
        wfmSSLPort = in.readString();
        xForwardIp = in.readString();
        oauthAccessToken = in.readString();
        oauthRefreshToken = in.readString();
        oauthTokenType = in.readString();
    }

    /** A session can be used when it belongs to a server and holds a sid. */
    public boolean isValid() {
        // Both parts are required: a session with a sid but no server, or with a server and an
        // empty or null sid, is not valid.
        return server != null && sid != null && sid.length() > 0;
    }

    /** ":port", or "" when no port is known (the scheme's default port is then used). */
    public String getPort() {
        // Traced: "8080" gives ":8080", while null or "" gives "", so the URL carries no port.
        return (port == null || port.isEmpty()) ? "" : ":" + port;
    }

    /** The port as a number; with no port, the default of the scheme. */
    public int getPortInt() {
        try {
            // Surrounding spaces are ignored, so " 8080 " gives 8080. A null or non-numeric port
            // throws, and the catch turns that into the fallback below.
            return Integer.parseInt(port.trim());
        } catch (Exception e) {
            return "https://".equals(ssl) ? 443 : 80;
        }
    }

    public Object getExtraInfo(String key) {
        return extraInfo.get(key);
    }

    public void putExtraInfo(String key, Object value) {
        extraInfo.put(key, value);
    }

    public QCL_Server getServer() { return server; }
    public void setServer(QCL_Server server) { this.server = server; }
    public String getServerName() { return serverName; }
    public String getServerHost() { return serverHost; }
    public String getUsername() { return username; }
    public String getPassword() { return password; }
    public boolean isAdmin() { return isAdmin; }
    public String getSid() { return sid; }
    public void setSid(String sid) { this.sid = sid; }
    public String getQsyncSid() { return qsyncSid; }
    public void setQsyncSid(String qsyncSid) { this.qsyncSid = qsyncSid; }
    public String getSSL() { return ssl; }
    public String getFirmwareVersion() { return firmwareVersion; }
    public void setConnectiveType(int connectiveType) { this.connectiveType = connectiveType; }
    public boolean isToGoBox() { return isToGoBox; }
    public void setIsToGoBox(boolean isToGoBox) { this.isToGoBox = isToGoBox; }
    public void setVerifiedPeriod(long verifiedPeriod) { this.verifiedPeriod = verifiedPeriod; }
    public int getLoginMethod() { return loginMethod; }
    public void setLoginMethod(int loginMethod) { this.loginMethod = loginMethod; }
    public void setVlinkId(String vlinkId) { this.vlinkId = vlinkId; }
    public void setQWebPort(String qWebPort) { this.qWebPort = qWebPort; }
    public void setQWebSSLPort(String qWebSSLPort) { this.qWebSSLPort = qWebSSLPort; }
    public void setWfmPort(String wfmPort) { this.wfmPort = wfmPort; }
    public void setWfmSSLPort(String wfmSSLPort) { this.wfmSSLPort = wfmSSLPort; }
    public String getXForwardIp() { return xForwardIp; }
    public String getOauth_accessToken() { return oauthAccessToken; }
    public void setOauth_accessToken(String token) { this.oauthAccessToken = token; }
    public String getOauth_refreshToken() { return oauthRefreshToken; }
    public void setOauth_tokenType(String tokenType) { this.oauthTokenType = tokenType; }
}
