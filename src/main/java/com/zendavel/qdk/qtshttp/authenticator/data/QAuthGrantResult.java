package com.zendavel.qdk.qtshttp.authenticator.data;

/**
 * The NAS's answer to a sign-in approval: the grant it gave and its result code.
 */
public class QAuthGrantResult {

    public String grant = "";
    /** The reply's result; -1 when it gave none. */
    public int errorCode = -1;
}
