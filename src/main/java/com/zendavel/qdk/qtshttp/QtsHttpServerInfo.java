package com.zendavel.qdk.qtshttp;

/**
 * @file QtsHttpServerInfo.java
 * @class QtsHttpServerInfo
 * @brief A NAS: where and as whom to log in, and what the NAS reported about itself (model
 *        names, storage layer) once QtsHttpServer has read its system information
 */
public class QtsHttpServerInfo
{
    private final String hostName;
    private final String userName;
    private final String password;
    private final boolean ssl;
    private final String sid;
    private final String serverUniqueId;
    private final boolean sslCertificatePass;

    private String modelName = "";
    private String displayModelName = "";
    private boolean hal = false;
    private boolean zfsSupport = false;

    /**
     * @param hostName           the NAS's address
     * @param ssl                true to connect by https (the system SSL port)
     * @param sid                the session of an earlier system login to go on with, "" for none
     * @param serverUniqueId     the app's id of the server, under which its certificate is kept
     * @param sslCertificatePass true when the user accepted the server's certificate
     */
    public QtsHttpServerInfo(String hostName, String userName, String password, boolean ssl, String sid,
                             String serverUniqueId, boolean sslCertificatePass) {
        this.hostName = hostName;
        this.userName = userName != null ? userName : "";
        this.password = password != null ? password : "";
        this.ssl = ssl;
        this.sid = sid != null ? sid : "";
        this.serverUniqueId = serverUniqueId;
        this.sslCertificatePass = sslCertificatePass;
    }

    String getHostName() {
        return hostName;
    }

    String getUserName() {
        return userName;
    }

    String getPassword() {
        return password;
    }

    boolean isSSL() {
        return ssl;
    }

    String getSid() {
        return sid;
    }

    String getServerUniqueId() {
        return serverUniqueId;
    }

    boolean isSslCertificatePass() {
        return sslCertificatePass;
    }

    void setSystemFacts(String modelName, String displayModelName, boolean hal, boolean zfsSupport) {
        this.modelName = modelName;
        this.displayModelName = displayModelName;
        this.hal = hal;
        this.zfsSupport = zfsSupport;
    }

    public String getModelName() {
        return modelName;
    }

    public String getDisplayModelName() {
        return displayModelName;
    }

    /** True when the NAS's storage is on the newer volume layer, where an app's install volume can be chosen. */
    public boolean isHAL() {
        return hal;
    }

    /** True when the NAS's storage is made of pools with snapshots (ZFS) rather than volumes. */
    public boolean isZfsSupport() {
        return zfsSupport;
    }
}
