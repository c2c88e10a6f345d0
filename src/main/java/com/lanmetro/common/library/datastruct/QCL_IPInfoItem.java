package com.lanmetro.common.library.datastruct;

/**
 * One address a login tries for a server: host or IP, port, and the kind of address it is (the
 * connect IP type the login reports back). A port below 1 tells the login to use the server's port.
 */
public class QCL_IPInfoItem {

    private String address = "";
    private String port = "0";
    private int connectIPType = -1;
    /** 1 selects the user's external port when the user port is retried, else the internal one. */
    private int portType = 0;
    private boolean useUserInputPort = false;
    /** Try this address even when the current login has already tried it. */
    private boolean oneTry = false;
    private boolean qneLogin = false;

    public QCL_IPInfoItem() {
    }

    public QCL_IPInfoItem(String address, String port, int connectIPType, int portType,
            boolean useUserInputPort, boolean oneTry, boolean qneLogin) {
        this.address = address;
        this.port = port;
        this.connectIPType = connectIPType;
        this.portType = portType;
        this.useUserInputPort = useUserInputPort;
        this.oneTry = oneTry;
        this.qneLogin = qneLogin;
    }

    public String getAddress() { return address; }
    public String getPort() { return port; }
    public int getConnectIPType() { return connectIPType; }
    public int getPorttype() { return portType; }
    public boolean isUseUserInputPort() { return useUserInputPort; }
    public boolean getOneTry() { return oneTry; }
    public boolean isQNELogin() { return qneLogin; }
}
