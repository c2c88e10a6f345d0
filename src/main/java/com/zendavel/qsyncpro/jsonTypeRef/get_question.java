package com.zendavel.qsyncpro.jsonTypeRef;

/**
 * The security question of a two-step login (authLogin.cgi get_question=1), read from the NAS's
 * XML. security_question_no 4 marks the user's own question (security_question_text); any other
 * number is a question of the system (system_question_text).
 */
public class get_question {
    public int security_question_no = 0;
    public String security_question_text = "";
    public String system_question_text = "";
}
