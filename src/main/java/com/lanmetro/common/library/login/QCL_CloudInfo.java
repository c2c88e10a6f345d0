package com.lanmetro.common.library.login;

/**
 * The keys of a cloud sign-in: device id, account id (QID) and access token.
 */
public class QCL_CloudInfo {
    private final String mDeviceId;
    private final String mQid;
    private final String mAccessToken;

    public QCL_CloudInfo(String deviceId, String qid, String accessToken) {
        mDeviceId = deviceId;
        mQid = qid;
        mAccessToken = accessToken;
    }
}
