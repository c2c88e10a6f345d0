package com.zendavel.qdk.qtshttp.exception;

/**
 * @file QtsHttpNotAuthorizedException.java
 * @class QtsHttpNotAuthorizedException
 * @brief The NAS refused the user name and password, or the session is no longer valid
 */
public class QtsHttpNotAuthorizedException extends Exception
{
    public QtsHttpNotAuthorizedException(String message) {
        super(message);
    }
}
