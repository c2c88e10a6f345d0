// Stand-in for the NAS: /cgi-bin/authLogin.cgi, the system login.
package standin.nas;

/**
 * The system login and its two-step verification. Every reply is XML with the system facts
 * (SystemXml); by parameters:
 * - none: the system facts, authPassed 0;
 * - user, pwd [, security_answer | security_code]: a password login. Passed: authPassed 1, a new
 *   session in authSid, a new login token in qtoken, isAdmin. An account with two-step
 *   verification passes only with its answer, its code or the last code mailed to it, and
 *   otherwise gets need_2sv 1 (with lost_phone 1 when its second step is the security answer, so
 *   that the client asks the question); an account that must set it up gets force_2sv 1;
 * - user, qtoken: a login by token, authPassed 1 and a new authSid while the token is valid;
 * - get_question=1, user, pwd: security_question_no (1 for an account with a security answer,
 *   0 otherwise) and system_question_text;
 * - send_mail=1, user, pwd: mails a security code: send_result 1 sent, 0 failed (wrong password,
 *   or emergency_try_limit mails sent), 2 the account has no two-step verification.
 * pwd is the Base64 text of the password, read as sent.
 */
final class AuthLoginCgi implements CgiHandler {

    static final String SECURITY_QUESTION = "What is the name of your first pet?";

    @Override
    public CgiReply handle(CgiRequest request, NasState state) {
        if (request.isSet("get_question")) {
            return question(request, state);
        }
        if (request.isSet("send_mail")) {
            return sendMail(request, state);
        }
        if (request.has("qtoken")) {
            Account account = state.getQtokenAccount(request.param("qtoken"));
            if (account == null || (request.has("user") && !account.name.equals(request.param("user")))) {
                return refused(request, state, account, 0, 0);
            }
            return passed(request, state, account, state.openSession(account), request.param("qtoken"));
        }
        if (request.has("user")) {
            return login(request, state);
        }
        return CgiReply.xml(SystemXml.write(new Xml().value("authPassed", 0), state, request.port));
    }

    private CgiReply login(CgiRequest request, NasState state) {
        Account account = checkPassword(request, state);
        if (account == null) {
            return refused(request, state, null, 0, 0);
        }
        if (account.twoStep == Account.TwoStep.SETUP) {
            return refused(request, state, account, 0, 1);
        }
        if (account.twoStep != Account.TwoStep.NONE
                && !account.answerMatches(request.param("security_answer"))
                && !account.codeMatches(request.param("security_code"))
                && !state.useMailedCode(account, request.param("security_code"))) {
            return refused(request, state, account, 1, 0);
        }
        return passed(request, state, account, state.openSession(account), state.issueQtoken(account));
    }

    private CgiReply passed(CgiRequest request, NasState state, Account account, String sid, String qtoken) {
        Xml xml = new Xml().value("authPassed", 1)
                .value("authSid", sid)
                .value("qtoken", qtoken)
                .value("username", account.name)
                .value("isAdmin", account.admin ? 1 : 0)
                .value("need_2sv", 0)
                .value("force_2sv", 0);
        return CgiReply.xml(SystemXml.write(xml, state, request.port));
    }

    private CgiReply refused(CgiRequest request, NasState state, Account account, int need2sv, int force2sv) {
        Xml xml = new Xml().value("authPassed", 0)
                .value("need_2sv", need2sv)
                .value("force_2sv", force2sv)
                .value("lost_phone", account != null && account.twoStep == Account.TwoStep.ANSWER ? 1 : 0)
                .value("emergency_try_count", account == null ? 0 : state.getMailCount(account))
                .value("emergency_try_limit", NasState.MAIL_LIMIT);
        return CgiReply.xml(SystemXml.write(xml, state, request.port));
    }

    private CgiReply question(CgiRequest request, NasState state) {
        Account account = checkPassword(request, state);
        Xml xml = new Xml();
        if (account == null) {
            xml.value("authPassed", 0);
        } else if (account.twoStep == Account.TwoStep.ANSWER) {
            xml.value("security_question_no", 1).value("system_question_text", SECURITY_QUESTION);
        } else {
            xml.value("security_question_no", 0).value("system_question_text", "");
        }
        return CgiReply.xml(xml);
    }

    private CgiReply sendMail(CgiRequest request, NasState state) {
        Account account = checkPassword(request, state);
        int result;
        if (account == null) {
            result = 0;
        } else if (account.twoStep == Account.TwoStep.NONE || account.twoStep == Account.TwoStep.SETUP) {
            result = 2;
        } else {
            result = state.mailSecurityCode(account) != null ? 1 : 0;
        }
        return CgiReply.xml(new Xml().value("send_result", result)
                .value("emergency_try_count", account == null ? 0 : state.getMailCount(account))
                .value("emergency_try_limit", NasState.MAIL_LIMIT));
    }

    /** The account of "user" when "pwd" is its password, else null. */
    private static Account checkPassword(CgiRequest request, NasState state) {
        Account account = state.getAccount(request.param("user"));
        return account != null && account.passwordMatches(request.rawParam("pwd")) ? account : null;
    }
}
