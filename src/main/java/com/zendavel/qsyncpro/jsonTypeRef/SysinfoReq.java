package com.zendavel.qsyncpro.jsonTypeRef;

/**
 * The system information XML of sysinfoReq.cgi?subfunc=info and of authLogin.cgi without
 * parameters, read with Jackson's XmlMapper (elements matched in any case): authPassed, the
 * firmware and model, the cuid, the ports of the web server (QWebPort, QWebSSLPort) and of the file
 * manager (wfmPort, wfmSSLPort), and the hardware model (DeviceModelName).
 */
public class SysinfoReq {
    public int authPassed = 0;
    public Firmware FIRMWARE = new Firmware();
    public Model MODEL = new Model();
    public String cuid = "";
    public String QWebPort = "";
    public String QWebSSLPort = "";
    public String wfmPort = "";
    public String wfmSSLPort = "";
    public String DeviceModelName = "";

    /** The element firmware. */
    public static class Firmware {
        public String version = "";
    }

    /** The element model. */
    public static class Model {
        public String modelName = "";
        public String displayModelName = "";
    }
}
