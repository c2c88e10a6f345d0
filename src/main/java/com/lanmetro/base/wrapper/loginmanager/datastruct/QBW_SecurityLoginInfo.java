package com.lanmetro.base.wrapper.loginmanager.datastruct;

/**
 * One step of a two-step verification page (QR code, approval, code...): what the page sends (the
 * verify type, the page's session id, the code typed) and what the NAS answers (time left, QR code,
 * whether the login passed, error).
 */
public class QBW_SecurityLoginInfo {
    private int mVerifyType = 0;
    private String mSessionId = "";
    private String mVerifyCode = "";
    private int mRemain = 0;
    private byte[] mQrCodeBytes = null;
    /** 0 still waiting, 1 passed, above 1 denied. */
    private int mAuthPass = 0;
    /** 1 when the page's time ran out on the NAS. */
    private int mErrorCode = 0;

    public int getVerifyType() {
        return mVerifyType;
    }

    public void setVerifyType(int verifyType) {
        mVerifyType = verifyType;
    }

    public String getSessionId() {
        return mSessionId;
    }

    public void setSessionId(String sessionId) {
        mSessionId = sessionId != null ? sessionId : "";
    }

    /** The code the user typed, or (approval page) the code the NAS shows to compare. */
    public String getVerifyCode() {
        return mVerifyCode;
    }

    public void setVerifyCode(String verifyCode) {
        mVerifyCode = verifyCode != null ? verifyCode : "";
    }

    /** Seconds left before the page expires on the NAS. */
    public int getRemain() {
        return mRemain;
    }

    public void setRemain(int remain) {
        mRemain = remain;
    }

    public byte[] getQrCodeBytes() {
        return mQrCodeBytes;
    }

    public void setQrCodeBytes(byte[] qrCodeBytes) {
        mQrCodeBytes = qrCodeBytes;
    }

    public int getAuthPass() {
        return mAuthPass;
    }

    public void setAuthPass(int authPass) {
        mAuthPass = authPass;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public void setErrorCode(int errorCode) {
        mErrorCode = errorCode;
    }
}
