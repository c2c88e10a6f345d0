package com.lanmetro.base.wrapper.loginmanager;

import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.common.library.datastruct.QCL_IPInfoItem;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;

/**
 * Receives what a login handler reports while it logs in to a NAS.
 */
public interface QBW_LoginStatusListener {

    /**
     * The login ended. resultType is 0 on success, else the error code (also in the controller);
     * the session always carries the server, and a sid only on success.
     */
    void loginFinished(int resultType, QCL_Session session, QBW_CommandResultController commandResultController);

    /** True while a two-step verification dialog is shown, false once it is gone. */
    void notifyTwoStepVerification(boolean isShowDlg);

    /** Called before the login to targetServer starts, with the address item it was started with. */
    void notifyOnNasLoginStart(QCL_Server targetServer, QCL_IPInfoItem ipInfoItem);

    /** Called after the login to targetServer ended, whatever its result. */
    void notifyOnNasLoginEnd(QCL_Server targetServer, QCL_IPInfoItem ipInfoItem);

    /** The server was switched to SSL because the NAS forces it. */
    void updateServerAsForceSSL(QCL_Server targetServer);

    /** A line of information about the connection (e.g. the tunnel mode). */
    void sendInformation(String information);

    /** Battery level and charging status reported by a portable NAS. */
    void notifyBatteryInfo(String level, String status);

    /** The address (or step) the login is trying now. */
    void notifyConnectionTypeChange(String connType);
}
