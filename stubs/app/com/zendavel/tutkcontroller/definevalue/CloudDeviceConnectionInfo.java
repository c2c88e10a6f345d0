package com.zendavel.tutkcontroller.definevalue;

import java.util.ArrayList;

/**
 * Stand-in for the vendor's cloud link library (not rebuilt): how a cloud device was reached. No
 * cloud device is ever reached here, so every field stays empty (no vlink id, no port, no address).
 */
public class CloudDeviceConnectionInfo {
    private String clientPublicIp = "";
    private String vlinkId = "";
    private int internalPort = 0;
    private int internalSslPort = 0;
    private int externalPort = 0;
    private int externalSslPort = 0;
    private ArrayList<String> wanIpV4List = new ArrayList<String>();
    private ArrayList<String> ddnsList = new ArrayList<String>();

    /** The public address the cloud saw this client come from. */
    public String getClientPublicIp() {
        return clientPublicIp;
    }

    public String getVlinkId() {
        return vlinkId;
    }

    public int getInternalPort() {
        return internalPort;
    }

    public int getInternalSslPort() {
        return internalSslPort;
    }

    public int getExternalPort() {
        return externalPort;
    }

    public int getExternalSslPort() {
        return externalSslPort;
    }

    public ArrayList<String> getWanIpV4List() {
        return wanIpV4List;
    }

    public ArrayList<String> getDdnsList() {
        return ddnsList;
    }
}
