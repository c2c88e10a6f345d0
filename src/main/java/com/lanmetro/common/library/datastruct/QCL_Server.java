/*
 * Holds one saved NAS: the settings persisted in the serverlist table plus state that lives only
 * during a login. The object is Parcelable, and writeToParcel and readFromParcel walk every field,
 * persisted and in-memory alike, in one fixed order. The copy constructor reuses that pair to
 * build an independent copy. During a login, addresses are recorded with addAlreadyTryAddress and
 * checked with isAlreadyTry. cleanLoginRelatedList empties that record before the next login.
 * isSupport tests masks against the function bits, and updateModifiedTime stamps time_used.
 */
package com.lanmetro.common.library.datastruct;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * One saved NAS. The persisted fields match columns of the serverlist table (the column is named
 * beside each field); QCL_ServerListDatabaseManager maps them. The rest lives only in memory for
 * the current login. Flags kept as "0"/"1" strings (SSL, remember password) follow the callers.
 */
public class QCL_Server implements Parcelable {

    /** Host name that stands for the QTS of the box the app runs on (TV remote by auto). */
    public static final String QTS_HOST = "localhost";
    /** Format of the modified time: fixed width, so string order is time order. */
    public static final String MODIFIED_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";

    private String uniqueID = "";                 // unique_id
    private String name = "";                     // name
    private String host = "";                     // hostip
    private String externalIP = "";               // internetip
    /**
     * The map reaches the parcel as two parallel lists, keys then values, and readFromParcel pairs
     * them again by index. A null map is never stored, because setLocalIP swaps null for an empty
     * map.
     */
    private HashMap<String, String> localIP = new HashMap<String, String>(); // localip, comma list
    private String mycloudnas = "";               // mycloudnas
    private String DDNS = "";                     // ddns
    private String username = "";                 // login_id
    private String password = "";                 // login_password
    /**
     * Only the exact string "1" turns isSSL true. Any other value, such as "true" or "", reads as
     * off.
     */
    private String rememberPassword = "0";        // remember_password
    private String SSL = "0";                     // ssl_login
    /**
     * Kept as text. getPortInt gives the number: the default "8080" becomes 8080, while "" or a
     * value that is not a number becomes 0.
     */
    private String port = "8080";                 // port
    private String systemPort = "";               // system_port
    private String systemSSLPort = "";            // system_ssl_port
    private String modifiedTime = "";             // time_used
    private String webDavPort = "";               // webdav_port
    private String loginRefresh = "";             // login_refresh
    private String displayPhotoAutoUploadPath = ""; // photo_auto_upload_displaypath
    private String NASUid = "";                   // nas_uid
    private String FWversion = "";                // fw_version
    private String MAC0 = "";                     // mac0
    private int internalHttpPort = 0;             // internal_http_port
    private int internalHttpsPort = 0;            // internal_https_port
    private int externalHttpPort = 0;             // external_http_port
    private int externalHttpsPort = 0;            // external_https_port
    private String lastConnectAddr = "";          // last_connect_address
    private String lastConnectPort = "";          // last_connect_port
    private int lastConnectType = -1;             // last_connect_type
    /**
     * Starts true, so a new server uses automatic ports until a caller sets this to false.
     */
    private boolean useAutoPort = true;           // use_auto_port
    private String userInputInternalPort = "";    // user_input_internal_port
    private String userInputExternalPort = "";    // user_input_external_port
    private int hostUseInputPortMode = 0;         // user_input_port_mode
    private String modelName = "";                // model_name
    private String internalModelName = "";        // internal_model_name
    private String displayModelName = "";         // display_model_name
    private boolean isQGenie = false;             // is_qgenie
    private boolean isGuestLogin = false;         // is_guest_login
    private boolean unknownDomainIP = false;      // unknown_domainip
    private String qsyncVersion = "";             // qsync_ver
    private boolean sslCertificatePass = false;   // ssl_certificate_stored
    private String qtoken = "";                   // qtoken
    private boolean TVRemoteByAuto = false;       // tv_remote_devices
    private String openinUploadPath = "";         // openin_upload_path
    private boolean hasSSLLoginPass = false;      // has_ssl_login_pass
    private String nasUserId = "";                // NasUserUid
    private String qid = "";                      // cloud_qid
    private String deviceId = "";                 // cloud_device_id
    private int cloudDeviceBelongType = -1;       // cloud_device_type, -1: not a cloud device
    /**
     * A bit mask. isSupport compares the masks it is given against it.
     */
    private long functionBit = 0;                 // func_bit
    private String cuid = "";                     // cuid
    private String organizationName = "";         // organization_name

    // In memory only.
    private String ID = "";                       // _id of the row it was read from
    /**
     * Entries are built by tryKey, so the address part is lower case. addAlreadyTryAddress keeps
     * each key at most once.
     */
    private ArrayList<String> alreadyTryList = new ArrayList<String>(); // "address:port" tried by this login
    private String vlinkId = "";
    private int mappedLocalPort = 0;
    private String fileStationAppVersion = "";
    private ArrayList<String> ddnsList = new ArrayList<String>();
    private boolean sameNasConfirmSuccess = false;
    private int battery = 100;                    // percent; full until a QGenie reports it
    private boolean isCharging = false;
    private boolean isDemoSite = false;
    /**
     * Defaults to true. It changes only through readFromParcel, because the class has no setter
     * for it.
     */
    private boolean isConfigured = true;

    /**
     * Every field keeps the default written beside it: port "8080", flags "0", type fields -1,
     * battery 100.
     */
    public QCL_Server() {
    }

    /** Copies every field, so the copy can be changed without touching the original. */
    public QCL_Server(QCL_Server other) {
        // The copy goes through a pooled Parcel, so every written field is copied, the in-memory
        // ones included. The copy gets new map and list objects, so editing its containers leaves
        // the original alone.
        Parcel parcel = Parcel.obtain();
        try {
            other.writeToParcel(parcel, 0);
            // Writing leaves the position at the end of the data. Without this rewind,
            // readFromParcel would start reading past everything just written.
            parcel.setDataPosition(0);
            readFromParcel(parcel);
        } finally {
            // Hands the Parcel back to the pool even if writing or reading throws, so pooled
            // parcels are not leaked.
            parcel.recycle();
        }
    }

    /**
     * Used by CREATOR. Reads the fields in the order writeToParcel wrote them.
     */
    protected QCL_Server(Parcel in) {
        readFromParcel(in);
    }

    /**
     * Android looks up this static CREATOR to rebuild QCL_Server objects from a Parcel, including
     * arrays of them.
     */
    public static final Creator<QCL_Server> CREATOR = new Creator<QCL_Server>() {
        @Override
        public QCL_Server createFromParcel(Parcel in) {
            return new QCL_Server(in);
        }

        @Override
        public QCL_Server[] newArray(int size) {
            return new QCL_Server[size];
        }
    };

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uniqueID);
        dest.writeString(name);
        dest.writeString(host);
        dest.writeString(externalIP);
        // keySet and values of the same unchanged HashMap iterate in the same order. So index i of
        // both lists describes one entry; for example, key list [a, b] with value list [x, y]
        // restores a→x and b→y.
        dest.writeStringList(new ArrayList<String>(localIP.keySet()));
        dest.writeStringList(new ArrayList<String>(localIP.values()));
        dest.writeString(mycloudnas);
        dest.writeString(DDNS);
        dest.writeString(username);
        dest.writeString(password);
        dest.writeString(rememberPassword);
        dest.writeString(SSL);
        dest.writeString(port);
        dest.writeString(systemPort);
        dest.writeString(systemSSLPort);
        dest.writeString(modifiedTime);
        dest.writeString(webDavPort);
        dest.writeString(loginRefresh);
        dest.writeString(displayPhotoAutoUploadPath);
        dest.writeString(NASUid);
        dest.writeString(FWversion);
        dest.writeString(MAC0);
        dest.writeInt(internalHttpPort);
        dest.writeInt(internalHttpsPort);
        dest.writeInt(externalHttpPort);
        dest.writeInt(externalHttpsPort);
        dest.writeString(lastConnectAddr);
        dest.writeString(lastConnectPort);
        dest.writeInt(lastConnectType);
        // The login's tried-address list travels too, so a parcelled or copied server remembers
        // which addresses were already tried.
        dest.writeStringList(alreadyTryList);
        dest.writeInt(useAutoPort ? 1 : 0);
        dest.writeString(userInputInternalPort);
        dest.writeString(userInputExternalPort);
        dest.writeInt(hostUseInputPortMode);
        dest.writeString(modelName);
        dest.writeString(internalModelName);
        dest.writeString(displayModelName);
        dest.writeInt(isQGenie ? 1 : 0);
        dest.writeInt(isGuestLogin ? 1 : 0);
        dest.writeInt(unknownDomainIP ? 1 : 0);
        dest.writeString(qsyncVersion);
        dest.writeInt(sslCertificatePass ? 1 : 0);
        dest.writeString(qtoken);
        dest.writeInt(TVRemoteByAuto ? 1 : 0);
        dest.writeString(openinUploadPath);
        dest.writeInt(hasSSLLoginPass ? 1 : 0);
        dest.writeString(nasUserId);
        dest.writeString(qid);
        dest.writeString(deviceId);
        dest.writeInt(cloudDeviceBelongType);
        dest.writeLong(functionBit);
        dest.writeString(cuid);
        dest.writeString(organizationName);
        // From here on, only in-memory fields are written. They survive passing the object between
        // components even though no table holds them.
        dest.writeString(ID);
        dest.writeString(vlinkId);
        dest.writeInt(mappedLocalPort);
        dest.writeString(fileStationAppVersion);
        dest.writeStringList(ddnsList);
        dest.writeInt(sameNasConfirmSuccess ? 1 : 0);
        dest.writeInt(battery);
        dest.writeInt(isCharging ? 1 : 0);
        dest.writeInt(isDemoSite ? 1 : 0);
        dest.writeInt(isConfigured ? 1 : 0);
    }

    /**
     * Must mirror writeToParcel exactly, type for type: readString where a string was written,
     * readInt for an int, readLong for the long.
     */
    private void readFromParcel(Parcel in) {
        uniqueID = in.readString();
        name = in.readString();
        host = in.readString();
        externalIP = in.readString();
        // Keys come first, then values, matching the two writeStringList calls.
        ArrayList<String> localIPKeys = in.createStringArrayList();
        ArrayList<String> localIPValues = in.createStringArrayList();
        // A fresh map replaces the old one, so entries from an earlier state do not survive a
        // read.
        localIP = new HashMap<String, String>();
        for (int i = 0; i < localIPKeys.size(); i++) {
            localIP.put(localIPKeys.get(i), localIPValues.get(i));
        }
        mycloudnas = in.readString();
        DDNS = in.readString();
        username = in.readString();
        password = in.readString();
        rememberPassword = in.readString();
        SSL = in.readString();
        port = in.readString();
        systemPort = in.readString();
        systemSSLPort = in.readString();
        modifiedTime = in.readString();
        webDavPort = in.readString();
        loginRefresh = in.readString();
        displayPhotoAutoUploadPath = in.readString();
        NASUid = in.readString();
        FWversion = in.readString();
        MAC0 = in.readString();
        internalHttpPort = in.readInt();
        internalHttpsPort = in.readInt();
        externalHttpPort = in.readInt();
        externalHttpsPort = in.readInt();
        lastConnectAddr = in.readString();
        lastConnectPort = in.readString();
        lastConnectType = in.readInt();
        alreadyTryList = in.createStringArrayList();
        // Only 1 becomes true, matching the 1/0 encoding used in writeToParcel.
        useAutoPort = in.readInt() == 1;
        userInputInternalPort = in.readString();
        userInputExternalPort = in.readString();
        hostUseInputPortMode = in.readInt();
        modelName = in.readString();
        internalModelName = in.readString();
        displayModelName = in.readString();
        isQGenie = in.readInt() == 1;
        isGuestLogin = in.readInt() == 1;
        unknownDomainIP = in.readInt() == 1;
        qsyncVersion = in.readString();
        sslCertificatePass = in.readInt() == 1;
        qtoken = in.readString();
        TVRemoteByAuto = in.readInt() == 1;
        openinUploadPath = in.readString();
        hasSSLLoginPass = in.readInt() == 1;
        nasUserId = in.readString();
        qid = in.readString();
        deviceId = in.readString();
        cloudDeviceBelongType = in.readInt();
        functionBit = in.readLong();
        cuid = in.readString();
        organizationName = in.readString();
        ID = in.readString();
        vlinkId = in.readString();
        mappedLocalPort = in.readInt();
        fileStationAppVersion = in.readString();
        ddnsList = in.createStringArrayList();
        sameNasConfirmSuccess = in.readInt() == 1;
        battery = in.readInt();
        isCharging = in.readInt() == 1;
        isDemoSite = in.readInt() == 1;
        isConfigured = in.readInt() == 1;
    }

    /** Forgets the addresses tried by the previous login, so a new login tries them all again. */
    public void cleanLoginRelatedList() {
        // Clears the same list in place rather than replacing it.
        alreadyTryList.clear();
    }

    /** Marks address:port as tried by the current login. Addresses compare without case. */
    public void addAlreadyTryAddress(String address, String port) {
        // For example, ("NAS.Local", "8080") becomes "nas.local:8080". Calling again with
        // ("nas.local", "8080") adds nothing, because that key is already present.
        String key = tryKey(address, port);
        if (!alreadyTryList.contains(key)) {
            alreadyTryList.add(key);
        }
    }

    public boolean isAlreadyTry(String address, String port) {
        // Uses the same key as addAlreadyTryAddress, so the address ignores case but the port must
        // match as text: "8080" and "08080" are different keys.
        return alreadyTryList.contains(tryKey(address, port));
    }

    private static String tryKey(String address, String port) {
        // A null address or port counts as "", so (null, null) gives ":". Locale.US keeps
        // lower-casing independent of the device language; a Turkish locale, for instance, would
        // change how "I" is lowered.
        return (address == null ? "" : address.toLowerCase(Locale.US)) + ":" + (port == null ? "" : port);
    }

    /** Drops the binding to a cloud (QID) account, as after the account signs out. */
    public void resetQIDInfo() {
        // Clears only these four fields. cuid, organizationName and nasUserId stay as they were.
        qid = "";
        deviceId = "";
        vlinkId = "";
        cloudDeviceBelongType = -1;
    }

    /** True when every bit of every given value is set in the NAS function bits. */
    public boolean isSupport(long[] bits) {
        // Each value may hold several bits, and all of them must be present. With functionBit
        // 0b0110, {0b0010, 0b0100} passes, but {0b0011} fails because 0b0110 & 0b0011 is 0b0010.
        // An empty array returns true, and a null array throws NullPointerException.
        for (long bit : bits) {
            if ((functionBit & bit) != bit) {
                return false;
            }
        }
        return true;
    }

    /** Stamps the modified time (time_used) with now. */
    public void updateModifiedTime() {
        // A new formatter is built on each call, so no SimpleDateFormat instance, which is not
        // thread-safe, is shared. The time is in the device's default time zone.
        modifiedTime = new SimpleDateFormat(MODIFIED_TIME_FORMAT, Locale.US).format(new Date());
    }

    public boolean isSSL() {
        // Compares in this order so a null SSL value gives false instead of throwing.
        return "1".equals(SSL);
    }

    /** The port as a number, 0 when it is not one. */
    public int getPortInt() {
        try {
            // Trims first, so " 443 " gives 443. A null port, text that is not a number, and a
            // number beyond int range all reach the catch and give 0.
            return Integer.parseInt(port.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    public String getUniqueID() { return uniqueID; }
    public void setUniqueID(String uniqueID) { this.uniqueID = uniqueID; }
    public void setID(String ID) { this.ID = ID; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getHost() { return host; }
    public void setHost(String host) { this.host = host; }
    public String getExternalIP() { return externalIP; }
    public void setExternalIP(String externalIP) { this.externalIP = externalIP; }
    /**
     * Returns the live map, so a caller's changes to it change this server.
     */
    public HashMap<String, String> getLocalIP() { return localIP; }
    /**
     * Keeps the caller's map itself rather than a copy, and turns null into an empty map so
     * parceling and callers can rely on a non-null map.
     */
    public void setLocalIP(HashMap<String, String> localIP) { this.localIP = localIP != null ? localIP : new HashMap<String, String>(); }
    public String getMycloudnas() { return mycloudnas; }
    public void setMycloudnas(String mycloudnas) { this.mycloudnas = mycloudnas; }
    public String getDDNS() { return DDNS; }
    public void setDDNS(String DDNS) { this.DDNS = DDNS; }
    public String getUsername() { return username; }
    public void setUsername(String username) { this.username = username; }
    public String getPassword() { return password; }
    public void setPassword(String password) { this.password = password; }
    /**
     * Returns the stored "0"/"1" text, not a boolean.
     */
    public String getDoRememberPassword() { return rememberPassword; }
    public void setRememberPassword(String rememberPassword) { this.rememberPassword = rememberPassword; }
    public String getSSL() { return SSL; }
    public void setSSL(String SSL) { this.SSL = SSL; }
    public String getPort() { return port; }
    public void setPort(String port) { this.port = port; }
    public String getSystemPort() { return systemPort; }
    public void setSystemPort(String systemPort) { this.systemPort = systemPort; }
    public String getSystemSSLPort() { return systemSSLPort; }
    public void setSystemSSLPort(String systemSSLPort) { this.systemSSLPort = systemSSLPort; }
    public String getModifiedTime() { return modifiedTime; }
    public void setModifiedTime(String modifiedTime) { this.modifiedTime = modifiedTime; }
    public String getWebDavPort() { return webDavPort; }
    public void setWebDavPort(String webDavPort) { this.webDavPort = webDavPort; }
    public String getLoginRefresh() { return loginRefresh; }
    public void setLoginRefresh(String loginRefresh) { this.loginRefresh = loginRefresh; }
    public String getDisplayPhotoAutoUploadPath() { return displayPhotoAutoUploadPath; }
    public void setDisplayPhotoAutoUploadPath(String path) { this.displayPhotoAutoUploadPath = path; }
    public String getNASUid() { return NASUid; }
    public void setNASUid(String NASUid) { this.NASUid = NASUid; }
    public String getFWversion() { return FWversion; }
    public void setFWversoin(String FWversion) { this.FWversion = FWversion; }
    public String getMAC0() { return MAC0; }
    public void setMAC0(String MAC0) { this.MAC0 = MAC0; }
    public int getInternalHttpPort() { return internalHttpPort; }
    public void setInternalHttpPort(int port) { this.internalHttpPort = port; }
    public int getInternalHttpsPort() { return internalHttpsPort; }
    public void setInternalHttpsPort(int port) { this.internalHttpsPort = port; }
    public int getExternalHttpPort() { return externalHttpPort; }
    public void setExternalHttpPort(int port) { this.externalHttpPort = port; }
    public int getExternalHttpsPort() { return externalHttpsPort; }
    public void setExternalHttpsPort(int port) { this.externalHttpsPort = port; }
    public String getLastConnectAddr() { return lastConnectAddr; }
    public void setLastConnectAddr(String lastConnectAddr) { this.lastConnectAddr = lastConnectAddr; }
    public String getLastConnectPort() { return lastConnectPort; }
    public void setLastConnectPort(String lastConnectPort) { this.lastConnectPort = lastConnectPort; }
    public int getLastConnectType() { return lastConnectType; }
    public void setLastConnectType(int lastConnectType) { this.lastConnectType = lastConnectType; }
    public boolean isUseAutoPort() { return useAutoPort; }
    public void setUseAutoPort(boolean useAutoPort) { this.useAutoPort = useAutoPort; }
    public String getUserInputInternalPort() { return userInputInternalPort; }
    public void setUserInputInternalPort(String port) { this.userInputInternalPort = port; }
    public String getUserInputExternalPort() { return userInputExternalPort; }
    public void setUserInputExternalPort(String port) { this.userInputExternalPort = port; }
    public int getHostUseInputPortMode() { return hostUseInputPortMode; }
    public void setHostUseInputPortMode(int mode) { this.hostUseInputPortMode = mode; }
    public String getModelName() { return modelName; }
    public void setModelName(String modelName) { this.modelName = modelName; }
    public String getInternalModelName() { return internalModelName; }
    public void setInternalModelName(String internalModelName) { this.internalModelName = internalModelName; }
    public String getDisplayModelName() { return displayModelName; }
    public void setDisplayModelName(String displayModelName) { this.displayModelName = displayModelName; }
    public boolean isQGenie() { return isQGenie; }
    public void setIsQGenie(boolean isQGenie) { this.isQGenie = isQGenie; }
    public boolean isGuestLogin() { return isGuestLogin; }
    public void setIsGuestLogin(boolean isGuestLogin) { this.isGuestLogin = isGuestLogin; }
    public boolean isUnknownDomainIP() { return unknownDomainIP; }
    public void setUnknownDomainIP(boolean unknownDomainIP) { this.unknownDomainIP = unknownDomainIP; }
    public String getQsyncVersion() { return qsyncVersion; }
    public void setQsyncVersion(String qsyncVersion) { this.qsyncVersion = qsyncVersion; }
    public boolean isSslCertificatePass() { return sslCertificatePass; }
    public void setSslCertificatePass(boolean pass) { this.sslCertificatePass = pass; }
    public String getQtoken() { return qtoken; }
    public void setQtoken(String qtoken) { this.qtoken = qtoken; }
    public boolean isTVRemoteByAuto() { return TVRemoteByAuto; }
    public void setTVRemoteByAuto(boolean TVRemoteByAuto) { this.TVRemoteByAuto = TVRemoteByAuto; }
    public String getOpeninUploadPath() { return openinUploadPath; }
    public void setOpeninUploadPath(String openinUploadPath) { this.openinUploadPath = openinUploadPath; }
    public boolean isHasSSLLoginPass() { return hasSSLLoginPass; }
    public void setHasSSLLoginPass(boolean hasSSLLoginPass) { this.hasSSLLoginPass = hasSSLLoginPass; }
    public String getNasUserId() { return nasUserId; }
    public void setNasUserId(String nasUserId) { this.nasUserId = nasUserId; }
    public String getQid() { return qid; }
    public void setQid(String qid) { this.qid = qid; }
    public String getDeviceId() { return deviceId; }
    public void setDeviceId(String deviceId) { this.deviceId = deviceId; }
    public int getCloudDeviceBelongType() { return cloudDeviceBelongType; }
    public void setCloudDeviceBelongType(int type) { this.cloudDeviceBelongType = type; }
    public long getFunctionBit() { return functionBit; }
    public void setFunctionBit(long functionBit) { this.functionBit = functionBit; }
    public String getCuid() { return cuid; }
    public void setCuid(String cuid) { this.cuid = cuid; }
    public String getOrganizationName() { return organizationName; }
    public void setOrganizationName(String organizationName) { this.organizationName = organizationName; }
    public String getVlinkId() { return vlinkId; }
    public void setVlinkId(String vlinkId) { this.vlinkId = vlinkId; }
    public int getMappedLocalPort() { return mappedLocalPort; }
    public void setMappedLocalPort(int mappedLocalPort) { this.mappedLocalPort = mappedLocalPort; }
    public void setFileStationAppVersion(String version) { this.fileStationAppVersion = version; }
    /**
     * Takes a copy of the caller's list and turns null into an empty list, so later changes to the
     * caller's list do not reach this server.
     */
    public void setDdnsList(List<String> ddnsList) { this.ddnsList = ddnsList != null ? new ArrayList<String>(ddnsList) : new ArrayList<String>(); }
    public boolean isSameNasConfirmSuccess() { return sameNasConfirmSuccess; }
    public void setSameNasConfirmSuccess(boolean success) { this.sameNasConfirmSuccess = success; }
    /**
     * battery, isCharging, isDemoSite and isConfigured have no setters here. They change only
     * through readFromParcel, from a parcel or through the copy constructor.
     */
    public int getBattery() { return battery; }
    public boolean isCharging() { return isCharging; }
    public boolean getIsDemoSite() { return isDemoSite; }
    public boolean getIsConfigured() { return isConfigured; }
}
