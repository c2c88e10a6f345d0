package com.lanmetro.common.library.datastruct;

/**
 * Where an http request was redirected to (as to the https address of the NAS): host and port.
 */
public class QCL_RedirectInfo {

    private String redirectIp;
    private int redirectPort;

    public QCL_RedirectInfo(String redirectIp, int redirectPort) {
        this.redirectIp = redirectIp;
        this.redirectPort = redirectPort;
    }

    public String getRedirectIp() { return redirectIp; }
    public int getRedirectPort() { return redirectPort; }
}
