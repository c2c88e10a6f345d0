// Stand-in for the NAS: /cgi-bin/sysinfoReq.cgi, the system information.
package standin.nas;

/**
 * subfunc=info with a valid sid: XML with authPassed 1 and the system facts (SystemXml); with a
 * missing or wrong sid: authPassed 0 only.
 */
final class SysinfoReqCgi extends FuncCgi {

    SysinfoReqCgi() {
        super("subfunc");
        on("info", (request, state) -> state.getSessionAccount(request.param("sid")) == null
                ? CgiReply.xml(new Xml().value("authPassed", 0))
                : CgiReply.xml(SystemXml.write(new Xml().value("authPassed", 1), state, request.port)));
    }
}
