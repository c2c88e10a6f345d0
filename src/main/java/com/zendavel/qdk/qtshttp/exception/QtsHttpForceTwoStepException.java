package com.zendavel.qdk.qtshttp.exception;

/**
 * @file QtsHttpForceTwoStepException.java
 * @class QtsHttpForceTwoStepException
 * @brief The NAS requires two-step verification for the user, who has not set it up yet
 */
public class QtsHttpForceTwoStepException extends Exception
{
    public QtsHttpForceTwoStepException(String message) {
        super(message);
    }
}
