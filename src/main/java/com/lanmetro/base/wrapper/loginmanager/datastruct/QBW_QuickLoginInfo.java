package com.lanmetro.base.wrapper.loginmanager.datastruct;

/**
 * What probing one address of a NAS (QBW_LoginHelper.checkUrlIsExist) found: the firmware it
 * reported ("" when the address failed), its cuid and whether that matched the stored one
 * (1 matched, 2 not checked), and where a plain http address redirected to.
 */
public class QBW_QuickLoginInfo {
    private String mNasFirmware = "";
    private String mCuid = "";
    private int mCheckCuidStatus = 2;
    private String mRedirectIpAddress = "";
    private int mRedirectPort = 0;
    private boolean mQNE = false;

    public String getNasFirmware() {
        return mNasFirmware;
    }

    public void setNasFirmware(String nasFirmware) {
        mNasFirmware = nasFirmware != null ? nasFirmware : "";
    }

    public String getCuid() {
        return mCuid;
    }

    public void setCuid(String cuid) {
        mCuid = cuid != null ? cuid : "";
    }

    public int getCheckCuidStatus() {
        return mCheckCuidStatus;
    }

    public void setCheckCuidStatus(int checkCuidStatus) {
        mCheckCuidStatus = checkCuidStatus;
    }

    public String getRedirectIpAddress() {
        return mRedirectIpAddress;
    }

    public void setRedirectIpAddress(String redirectIpAddress) {
        mRedirectIpAddress = redirectIpAddress != null ? redirectIpAddress : "";
    }

    public int getRedirectPort() {
        return mRedirectPort;
    }

    public void setRedirectPort(int redirectPort) {
        mRedirectPort = redirectPort;
    }

    public boolean isQNE() {
        return mQNE;
    }

    public void setQNE(boolean isQNE) {
        mQNE = isQNE;
    }
}
