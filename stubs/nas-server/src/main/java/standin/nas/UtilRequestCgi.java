// Stand-in for the NAS: /cgi-bin/filemanager/utilRequest.cgi, the file manager.
package standin.nas;

/**
 * The file manager's CGI. Functions:
 * - none: {"version": the file manager's version} (no session needed);
 * - qbox_get_nas_uid (sid): the identity reply of QsyncPrepareCgi for the session's user;
 * - qbox_get_qbox_info (sid): qbox_function_enable (1 while the sync package runs) and
 *   qbox_user_enable (1).
 * A missing or wrong sid gets {"status":3}.
 */
final class UtilRequestCgi extends FuncCgi {

    UtilRequestCgi() {
        super("func");
        on("", (request, state) -> CgiReply.json(new Json().put("version", state.getIdentity().fileManagerVersion)));
        on("qbox_get_nas_uid", UtilRequestCgi::nasUid);
        on("qbox_get_qbox_info", (request, state) -> {
            if (state.getSessionAccount(request.param("sid")) == null) {
                return QsyncPrepareCgi.sessionInvalid();
            }
            NasPackage sync = state.getPackage(NasState.SYNC_PACKAGE);
            return CgiReply.json(new Json().put("qbox_function_enable", sync != null && sync.isRunning() ? 1 : 0)
                    .put("qbox_user_enable", 1));
        });
    }

    static CgiReply nasUid(CgiRequest request, NasState state) {
        Account account = state.getSessionAccount(request.param("sid"));
        return account == null ? QsyncPrepareCgi.sessionInvalid() : CgiReply.json(QsyncPrepareCgi.nasId(state, account));
    }
}
