package com.zendavel.qsyncpro.jsonTypeRef;

/**
 * The status of the sync service's login (qsyncsrv_login.cgi): 1 success, 0 wrong password, -50
 * two-step verification needed... CgiResult also writes it to build a reply of its own.
 */
public class qsyncsrv_login {
    public int status = 0;
}
