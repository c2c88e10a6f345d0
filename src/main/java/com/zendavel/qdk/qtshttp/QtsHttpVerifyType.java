package com.zendavel.qdk.qtshttp;

/**
 * @file QtsHttpVerifyType.java
 * @class QtsHttpVerifyType
 * @brief What a two-step verification string is: the order is the callers' numbering (0 answer,
 *        1 code).
 */
public enum QtsHttpVerifyType
{
    QTS_HTTP_VERIFY_TYPE_SECURITY_ANSWER,   //!< The answer to the security question, sent as security_answer
    QTS_HTTP_VERIFY_TYPE_SECURITY_CODE,     //!< A security code (authenticator app or mailed), sent as security_code
}
