// Stand-in for the NAS: /cgi-bin/qsync/qsyncsrv.cgi, the sync service.
package standin.nas;

/**
 * The sync service's CGI (only while its package runs, else 404). Functions:
 * - none: {"status":1}, or {"status":3} when a sid is given and not valid (the login only asks
 *   whether the CGI exists);
 * - qbox_get_nas_uid (sid): the identity reply of QsyncPrepareCgi for the session's user.
 */
final class QsyncSrvCgi extends FuncCgi {

    QsyncSrvCgi() {
        super("func");
        on("", (request, state) -> request.has("sid") && state.getSessionAccount(request.param("sid")) == null
                ? QsyncPrepareCgi.sessionInvalid()
                : CgiReply.json(new Json().put("status", 1)));
        on("qbox_get_nas_uid", UtilRequestCgi::nasUid);
    }
}
