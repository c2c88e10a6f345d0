package com.lanmetro.common.library.datastruct;

/**
 * The server a login reached and the address and port it reached it on, handed to the station
 * install/enable steps.
 */
public class QCL_NASControlInfo {

    private QCL_Server server;
    private String connectionIp;
    private String connectionPort;

    public QCL_NASControlInfo(QCL_Server server, String connectionIp, String connectionPort) {
        this.server = server;
        this.connectionIp = connectionIp;
        this.connectionPort = connectionPort;
    }

    public QCL_Server getServer() { return server; }
    public String getConnectionIp() { return connectionIp; }
    public String getConnectionPort() { return connectionPort; }
}
