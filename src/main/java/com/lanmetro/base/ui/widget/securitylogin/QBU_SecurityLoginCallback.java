package com.lanmetro.base.ui.widget.securitylogin;

/**
 * Tells the two-step verification screen which verify type the user picked on the "verify another
 * way" screen.
 */
public interface QBU_SecurityLoginCallback {

    /**
     * @param verifyType 1 authenticator code, 2 QR code, 4 approve login, 8 verification code,
     *                   64 code by e-mail
     */
    void onSelectedVerifyType(int verifyType);
}
