// Stand-in for the NAS: /cgi-bin/qsync/qsyncsrv_login.cgi, the sync service's login.
package standin.nas;

/**
 * Logs in to the sync service with user and pwd, or with the sid of a system login (authSid).
 * JSON: status 1 with sid, func_bits, admingroup (1 admin, 0 not) and servername; status 0 for a
 * wrong user, password or sid; status -50 when the password is right but the account has two-step
 * verification, which only the system login (authLogin.cgi) handles. A sid login keeps that sid.
 * The client's device fields (qbox_computer, uid, ...) are not kept.
 */
final class QsyncLoginCgi implements CgiHandler {

    @Override
    public CgiReply handle(CgiRequest request, NasState state) {
        if (request.has("sid")) {
            Account account = state.getSessionAccount(request.param("sid"));
            return account == null ? status(0) : passed(state, account, request.param("sid"));
        }
        Account account = state.getAccount(request.param("user"));
        if (account == null || !account.passwordMatches(request.rawParam("pwd"))) {
            return status(0);
        }
        if (account.twoStep != Account.TwoStep.NONE) {
            return status(-50);
        }
        return passed(state, account, state.openSession(account));
    }

    private static CgiReply passed(NasState state, Account account, String sid) {
        return CgiReply.json(new Json().put("status", 1)
                .put("sid", sid)
                .put("func_bits", state.getIdentity().funcBits)
                .put("admingroup", account.admin ? 1 : 0)
                .put("servername", state.getIdentity().hostName));
    }

    private static CgiReply status(int status) {
        return CgiReply.json(new Json().put("status", status));
    }
}
