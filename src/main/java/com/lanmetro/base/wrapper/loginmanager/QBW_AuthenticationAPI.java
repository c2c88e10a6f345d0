package com.lanmetro.base.wrapper.loginmanager;

import android.os.Handler;

import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.base.wrapper.loginmanager.datastruct.QBW_AuthInfo;
import com.lanmetro.base.wrapper.loginmanager.datastruct.QBW_SecurityLoginInfo;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;

/**
 * What an app gives the login library to reach its NAS: the login itself, two-step verification,
 * and the station (the app's NAS package) checks. The login handlers and the session manager call
 * it; results and error codes go back through the command result controller.
 */
public interface QBW_AuthenticationAPI {

    /**
     * Tries the addresses of authInfo in order. Returns a session with a sid on success; otherwise a
     * session without one, with the error code (49: two-step verification needed) in the
     * controller.
     */
    QCL_Session login(QBW_AuthInfo authInfo, QBW_CommandResultController commandResultController);

    /**
     * Logs in again on the address the controller last used, answering two-step verification:
     * tipType 0 with the controller's security answer, 1 with its security code, 2 plain.
     */
    QCL_Session loginTwoStepVerification(QBW_AuthInfo authInfo, QBW_CommandResultController commandResultController, int tipType);

    /** Asks the NAS for the account's security question; "" when it gives none. */
    String getSecurityQuestion(QCL_Server server, QBW_CommandResultController commandResultController);

    /** Has the NAS mail a security code: 1 sent, 0 failed, anything else mail disabled. */
    int sendSecurityCodeByMail(QCL_Server server, QBW_CommandResultController commandResultController);

    /** Starts a two-step page (QR code, approval...) of the given verify type. */
    QBW_SecurityLoginInfo startSecurityLogin(int twoStepVerifyType, QCL_Server server, QBW_CommandResultController commandResultController);

    /** Stops the two-step page started with the given session id. */
    QBW_SecurityLoginInfo cancelSecurityLogin(int twoStepVerifyType, String Sid, QCL_Server server, QBW_CommandResultController commandResultController);

    /** Logs in with the result of a two-step page. */
    QCL_Session loginWithSecurityLogin(QBW_AuthInfo authInfo, QBW_SecurityLoginInfo verifyInfo, QBW_CommandResultController commandResultController);

    /** True while the session is still accepted by the NAS. */
    boolean verify(QCL_Session session, QBW_CommandResultController commandResultController);

    boolean logout(QCL_Session session, QBW_CommandResultController commandResultController);

    /** Gets the sync sid of a logged-in session into it; returns 0 on success. */
    int getQsyncSid(QCL_Session session, QBW_CommandResultController commandResultController);

    boolean qsyncLogout(QCL_Session session, QBW_CommandResultController commandResultController);

    /** Tells the NAS SDK side about the server of a new session. */
    void updateQDKServerInfo(QCL_Session session);

    /** True while the station on the session's NAS is usable. */
    boolean validateStationStatus(QCL_Session session, QBW_CommandResultController commandResultController);

    /** The install state of the station (package state), -1 when it cannot be read. */
    int getStationInstallStatus(QBW_CommandResultController commandResultController);

    /** True when the NAS offers more than one volume to install the station on. */
    boolean isInstallStationVolumeSelectable(QBW_CommandResultController commandResultController);

    /** Installs the station on the volume; progress is posted to progressDialogHandler. */
    boolean installStation(Object nasControlInfoObj, String volumeId, QBW_CommandResultController commandResultController, Handler progressDialogHandler);

    boolean enableStation(Object nasControlInfoObj, QBW_CommandResultController commandResultController, Handler progressDialogHandler);

    boolean enableWebServer(Object nasControlInfoObj, QBW_CommandResultController commandResultController);
}
