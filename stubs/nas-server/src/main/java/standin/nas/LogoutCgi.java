// Stand-in for the NAS: /cgi-bin/authLogout.cgi and /cgi-bin/filemanager/wfm2Logout.cgi.
package standin.nas;

/**
 * Ends the session of "sid". authLogout.cgi answers XML, logout 1 when the session ended, 0 when
 * the sid was not valid; wfm2Logout.cgi answers JSON, status 0 when the session ended, 3 when the
 * sid was not valid.
 */
final class LogoutCgi implements CgiHandler {

    private final boolean json;

    LogoutCgi(boolean json) {
        this.json = json;
    }

    @Override
    public CgiReply handle(CgiRequest request, NasState state) {
        boolean ended = state.closeSession(request.param("sid"));
        if (json) {
            return CgiReply.json(new Json().put("status", ended ? 0 : 3));
        }
        return CgiReply.xml(new Xml().value("logout", ended ? 1 : 0));
    }
}
