/*
 * Holds a user's sign-in settings as public mutable fields with no logic of its own; every field
 * starts as false, 0 or "", so a setting left unfilled reads as off, zero or empty.
 */
package com.zendavel.qdk.qtshttp.authenticator.data;

/**
 * A user's sign-in settings on the NAS: cloud sign-in, e-mail, device limits, two-step
 * verification and password-less sign-in.
 */
public class QAuthLoginSetting {

    public boolean isMyQnapCloudEnabled = false;
    public String backupEmail = "";
    public boolean isUsePersonalEmail = false;
    public String personalEmail = "";
    public int maxAllDeviceNumber = 0;
    public int maxDeviceNumber = 0;
    public int deviceNumber = 0;

    /**
     * Two-step verification group: whether it is supported, enabled or forced, and which of its
     * methods are on.
     */
    public boolean is2svSupport = false;
    public boolean is2svEnabled = false;
    public long date2sv = 0;
    public boolean isForce2svEnabled = false;
    public boolean isForce2svEffect = false;
    public int user2svState = 0;
    public boolean isSecurityCodeEnabled = false;
    public boolean isQrcode2svEnabled = false;
    public boolean isApproveLogin2svEnabled = false;
    public boolean isVCodeEnabled = false;

    /**
     * Password-less sign-in group, laid out like the two-step group, with its own date held as a
     * long.
     */
    public boolean isPasswordLessSupport = false;
    public boolean isPasswordLessEnabled = false;
    public long datePasswordLess = 0;
    public boolean isQrcodePasswordLessEnabled = false;
    public boolean isApproveLoginPasswordLessEnabled = false;
}
