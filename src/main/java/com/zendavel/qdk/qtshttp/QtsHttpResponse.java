package com.zendavel.qdk.qtshttp;

/**
 * @file QtsHttpResponse.java
 * @class QtsHttpResponse
 * @brief The HTTP status code and the body text of a reply
 */
public class QtsHttpResponse
{
    private int statusCode;
    private String responseString;

    /** constructor */
    public QtsHttpResponse(int statusCode, String responseString) {
        this.statusCode = statusCode;
        this.responseString = responseString != null ? responseString : "";
    }

    public int getStatusCode() {
        return statusCode;
    }

    /** The body, "" when there was none. */
    public String getResponseString() {
        return responseString;
    }
}
