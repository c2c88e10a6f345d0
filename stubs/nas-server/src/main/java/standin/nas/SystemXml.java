// Stand-in for the NAS: the system facts its XML replies carry.
package standin.nas;

/**
 * The system part of the XML replies of authLogin.cgi and sysinfoReq.cgi: firmware, model, cuid,
 * the ports of the web server and the file manager (the stand-in serves both on its one port and
 * has no https, so the SSL ports are 0), and the storage flags halSupport and zfsSupport.
 */
final class SystemXml {

    private SystemXml() {
    }

    static Xml write(Xml xml, NasState state, int port) {
        NasIdentity identity = state.getIdentity();
        return xml.start("firmware")
                .value("version", identity.firmwareVersion)
                .end("firmware")
                .start("model")
                .value("modelName", identity.modelName)
                .value("displayModelName", identity.displayModelName)
                .end("model")
                .value("hostname", identity.hostName)
                .value("DeviceModelName", identity.deviceModelName)
                .value("cuid", identity.cuid)
                .value("QWebPort", port)
                .value("QWebSSLPort", 0)
                .value("wfmPort", port)
                .value("wfmSSLPort", 0)
                .value("halSupport", identity.halSupport ? 1 : 0)
                .value("zfsSupport", identity.zfsSupport ? 1 : 0);
    }
}
