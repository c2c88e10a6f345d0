/*
 * Adapts the base NAS login dialog by routing the station, web-server, two-step and mail-code
 * actions to a QBW_NASLoginHandlerV2 built on demand. Each handler gets an AuthController and the
 * server given at construction. Actions that report to a listener also get the login error code
 * that TransferStatusManager has buffered for that server. Plain login skips the handler and asks
 * TransferStatusManager to connect, while every dialog-showing override only calls the base
 * version. The context and server from the constructor are reused by each call, so one instance
 * serves a single server.
 */
package com.zendavel.qsyncpro.nasfilelist;

import android.content.Context;

import com.zendavel.qsyncpro.controller.AuthController;
import com.zendavel.qsyncpro.transferstatus.TransferStatusManager;
import com.lanmetro.base.wrapper.loginmanager.QBW_AuthenticationAPI;
import com.lanmetro.base.wrapper.loginmanager.QBW_LoginStatusListener;
import com.lanmetro.base.wrapper.loginmanager.QBW_NASLoginHandlerDialog;
import com.lanmetro.base.wrapper.loginmanager.QBW_NASLoginHandlerV2;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.common.library.datastruct.QCL_IPInfoItem;
import com.lanmetro.common.library.datastruct.QCL_Server;

public class LoginHandlerDialog extends QBW_NASLoginHandlerDialog {

    /**
     * Context and server are stored here as well as passed to the base constructor, since every
     * delegating method below needs them to build its handler.
     */
    private Context mContext;
    private QCL_Server mServer;

    public LoginHandlerDialog(Context context, QCL_Server server) {
        super(context, server);
        mContext = context;
        mServer = server;
    }

    @Override
    public void enableStation(QBW_LoginStatusListener loginStatusListener) {
        // Looked up by the server's unique ID on each call, so the handler starts from whatever
        // result TransferStatusManager has buffered for that server at this moment rather than
        // from a stored copy.
        QBW_CommandResultController alreadyUsedCtx = TransferStatusManager.getInstance(null).getBufferedLoginErrorCode(mServer.getUniqueID());

        // No handler is kept in a field: each call builds a new one with a new AuthController and
        // the given listener, then immediately forwards the request to the handler's method of the
        // same name.
        new QBW_NASLoginHandlerV2.Builder(mContext)
                .setQBW_AuthenticationAPI(new AuthController(mContext))
                .setServer(mServer)
                .setAlreadyUsedCtx(alreadyUsedCtx)
                .setLoginListener(loginStatusListener).create().enableStation(loginStatusListener);
    }

    /**
     * Same build-and-forward pattern as enableStation; connectType, the prompt and encryption
     * flags and stationID pass through untouched.
     */
    @Override
    public void installStation(int connectType, boolean blNoPrompt, boolean blEncryption, QBW_LoginStatusListener loginStatusListener, String stationID) {
        QBW_CommandResultController alreadyUsedCtx = TransferStatusManager.getInstance(null).getBufferedLoginErrorCode(mServer.getUniqueID());
        new QBW_NASLoginHandlerV2.Builder(mContext)
                .setQBW_AuthenticationAPI(new AuthController(mContext))
                .setServer(mServer)
                .setAlreadyUsedCtx(alreadyUsedCtx)
                .setLoginListener(loginStatusListener).create().installStation(connectType, blNoPrompt, blEncryption, loginStatusListener, stationID);
    }

    /**
     * Builds a fresh handler the same way and asks it for the volume used before installing a
     * station, with the same arguments as installStation minus the station ID.
     */
    @Override
    public void getVolumeForInstallStation(int connectType, boolean blNoPrompt, boolean blEncryption, QBW_LoginStatusListener loginStatusListener) {
        QBW_CommandResultController alreadyUsedCtx = TransferStatusManager.getInstance(null).getBufferedLoginErrorCode(mServer.getUniqueID());
        new QBW_NASLoginHandlerV2.Builder(mContext)
                .setQBW_AuthenticationAPI(new AuthController(mContext))
                .setServer(mServer)
                .setAlreadyUsedCtx(alreadyUsedCtx)
                .setLoginListener(loginStatusListener).create().getVolumeForInstallStation(connectType, blNoPrompt, blEncryption, loginStatusListener);
    }

    /**
     * Same pattern again, forwarding only the listener to the handler's enableWebServer.
     */
    @Override
    public void enableWebServer(QBW_LoginStatusListener loginStatusListener) {
        QBW_CommandResultController alreadyUsedCtx = TransferStatusManager.getInstance(null).getBufferedLoginErrorCode(mServer.getUniqueID());
        new QBW_NASLoginHandlerV2.Builder(mContext)
                .setQBW_AuthenticationAPI(new AuthController(mContext))
                .setServer(mServer)
                .setAlreadyUsedCtx(alreadyUsedCtx)
                .setLoginListener(loginStatusListener).create().enableWebServer(loginStatusListener);
    }

    /**
     * The login is sent for mServer, the server held since construction; the server parameter of
     * this method is not read, while password, verification code and tryLoginType pass through.
     */
    @Override
    public void NASLoginWithTwoStepVerification(QBW_LoginStatusListener loginStatusListener, QCL_Server server, String password, String verificationCode, int tryLoginType) {
        QBW_CommandResultController alreadyUsedCtx = TransferStatusManager.getInstance(null).getBufferedLoginErrorCode(mServer.getUniqueID());
        new QBW_NASLoginHandlerV2.Builder(mContext)
                .setQBW_AuthenticationAPI(new AuthController(mContext))
                .setServer(mServer)
                .setAlreadyUsedCtx(alreadyUsedCtx)
                .setLoginListener(loginStatusListener).create().NASLoginWithTwoStepVerification(loginStatusListener, mServer, password, verificationCode, tryLoginType);
    }

    /**
     * Same pattern for requesting a security code by mail, with the buffered error code attached.
     */
    @Override
    public void sendSecurityCodeByMail(QBW_LoginStatusListener loginStatusListener) {
        QBW_CommandResultController alreadyUsedCtx = TransferStatusManager.getInstance(null).getBufferedLoginErrorCode(mServer.getUniqueID());
        new QBW_NASLoginHandlerV2.Builder(mContext)
                .setQBW_AuthenticationAPI(new AuthController(mContext))
                .setServer(mServer)
                .setAlreadyUsedCtx(alreadyUsedCtx)
                .setLoginListener(loginStatusListener).create().sendSecurityCodeByMail(loginStatusListener);
    }

    /**
     * The three authenticator helpers build the handler with neither a buffered error code nor a
     * listener, because they return a boolean at once instead of reporting through a callback.
     */
    @Override
    public boolean isGoogleAuthenticatorInstalled() {
        return new QBW_NASLoginHandlerV2.Builder(mContext)
                .setQBW_AuthenticationAPI(new AuthController(mContext))
                .setServer(mServer).create().isGoogleAuthenticatorInstalled();
    }

    @Override
    public boolean downloadGoogleAuthenticator() {
        return new QBW_NASLoginHandlerV2.Builder(mContext)
                .setQBW_AuthenticationAPI(new AuthController(mContext))
                .setServer(mServer).create().downloadGoogleAuthenticator();
    }

    @Override
    public boolean launchGoogleAuthenticator() {
        return new QBW_NASLoginHandlerV2.Builder(mContext)
                .setQBW_AuthenticationAPI(new AuthController(mContext))
                .setServer(mServer).create().launchGoogleAuthenticator();
    }

    /**
     * Bypasses QBW_NASLoginHandlerV2: TransferStatusManager.connectToNas is called for the given
     * server with both flags false, and neither the listener nor the IP item is passed on.
     */
    @Override
    public void NASLogin(QBW_LoginStatusListener loginStatusListener, QCL_Server server, QCL_IPInfoItem item) {
        TransferStatusManager tsm = TransferStatusManager.getInstance(null);
        tsm.connectToNas(server, false, false);
    }

    /**
     * From here down each override only forwards to the base dialog with the same arguments, so
     * the dialogs shown match QBW_NASLoginHandlerDialog; changing one of them affects only that
     * dialog.
     */
    @Override
    public void showSelectConnectDlg(QBW_LoginStatusListener loginStatusListener, QCL_Server server) {
        super.showSelectConnectDlg(loginStatusListener, server);
    }

    @Override
    protected void showSimpleErrorConnectionDlg(QBW_LoginStatusListener loginStatusListener, QCL_Server server, boolean lanConnectFail) {
        super.showSimpleErrorConnectionDlg(loginStatusListener, server, lanConnectFail);
    }

    @Override
    protected void showQidLoginConfirmDlg(QBW_LoginStatusListener loginStatusListener, QCL_Server server, boolean lanConnectFail) {
        super.showQidLoginConfirmDlg(loginStatusListener, server, lanConnectFail);
    }

    @Override
    protected void showEnableStationConfirmDlg(QBW_LoginStatusListener loginStatusListener, QCL_Server server, String serviceName) {
        super.showEnableStationConfirmDlg(loginStatusListener, server, serviceName);
    }

    @Override
    protected void showInstallStationConfirmDlg(QBW_LoginStatusListener loginStatusListener, QCL_Server server, String stationID, QBW_AuthenticationAPI authApi) {
        super.showInstallStationConfirmDlg(loginStatusListener, server, stationID, authApi);
    }

    @Override
    protected void showEnableWebServerConfirmDlg(QBW_LoginStatusListener loginStatusListener, QCL_Server server, String stationID) {
        super.showEnableWebServerConfirmDlg(loginStatusListener, server, stationID);
    }

    @Override
    protected void showEditModeUsernamePasswordErrorDlg(QBW_LoginStatusListener loginStatusListener, QCL_Server server, boolean isAPPLogin) {
        super.showEditModeUsernamePasswordErrorDlg(loginStatusListener, server, isAPPLogin);
    }

    @Override
    protected void showTokenExpiredConfirmDlg(QBW_LoginStatusListener loginStatusListener, QCL_Server server, boolean lanConnectFail) {
        super.showTokenExpiredConfirmDlg(loginStatusListener, server, lanConnectFail);
    }

    @Override
    protected void showLoginUsernamePasswordErrorDlg(QBW_LoginStatusListener loginStatusListener, QCL_Server server, boolean isAPPLogin) {
        super.showLoginUsernamePasswordErrorDlg(loginStatusListener, server, isAPPLogin);
    }

    @Override
    protected void showQGenieGuestErrorDlg(QBW_LoginStatusListener loginStatusListener, QCL_Server server) {
        super.showQGenieGuestErrorDlg(loginStatusListener, server);
    }

    @Override
    protected void showEditModeConnectErrorDlg(QBW_LoginStatusListener loginStatusListener, QCL_Server server, boolean lanConnectFail) {
        super.showEditModeConnectErrorDlg(loginStatusListener, server, lanConnectFail);
    }

    @Override
    protected void showForceSSLRedirectDlg(QBW_LoginStatusListener loginStatusListener, QCL_Server server) {
        super.showForceSSLRedirectDlg(loginStatusListener, server);
    }

    /**
     * Three certificate confirmation variants are forwarded: this one with a message and an IP
     * info item, the next with the message only, and the third with the message plus an encrypted
     * message.
     */
    @Override
    protected void showVerifyCertificateConfirmDlgV3(QBW_LoginStatusListener loginStatusListener, QCL_Server server, String message, QCL_IPInfoItem ipInfoItem) {
        super.showVerifyCertificateConfirmDlgV3(loginStatusListener, server, message, ipInfoItem);
    }

    @Override
    protected void showVerifyCertificateConfirmDlg(QBW_LoginStatusListener loginStatusListener, QCL_Server server, String message) {
        super.showVerifyCertificateConfirmDlg(loginStatusListener, server, message);
    }

    @Override
    protected void showVerifyCertificateConfirmDlgV2(QBW_LoginStatusListener loginStatusListener, QCL_Server server, String message, String encryptMessage) {
        super.showVerifyCertificateConfirmDlgV2(loginStatusListener, server, message, encryptMessage);
    }

    /**
     * Public, unlike most dialog hooks here, and passes the preceding command result through to
     * the base dialog.
     */
    @Override
    public void show2StepBeforeEnableInstallConfirmDlg(QBW_LoginStatusListener loginStatusListener, QCL_Server server, QBW_CommandResultController preResult) {
        super.show2StepBeforeEnableInstallConfirmDlg(loginStatusListener, server, preResult);
    }

    @Override
    protected void show2StepVerificationDlg(QBW_LoginStatusListener loginStatusListener, QCL_Server server, String type) {
        super.show2StepVerificationDlg(loginStatusListener, server, type);
    }

    @Override
    protected void show2StepVerificationDlgV2(QBW_LoginStatusListener loginStatusListener, QCL_Server server, String type, QBW_CommandResultController result) {
        super.show2StepVerificationDlgV2(loginStatusListener, server, type, result);
    }

    @Override
    protected void show2StepVerificationQuestionDlg(QBW_LoginStatusListener loginStatusListener, QCL_Server server, String msg) {
        super.show2StepVerificationQuestionDlg(loginStatusListener, server, msg);
    }

    @Override
    protected void showConnectErrorDlg(QBW_LoginStatusListener loginStatusListener, QCL_Server server) {
        super.showConnectErrorDlg(loginStatusListener, server);
    }

    @Override
    protected void showIPchangeDlg(QBW_LoginStatusListener loginStatusListener, QCL_Server server) {
        super.showIPchangeDlg(loginStatusListener, server);
    }

    @Override
    protected void showCloudServerErrorConfirmDlg(QBW_LoginStatusListener loginStatusListener, QCL_Server server) {
        super.showCloudServerErrorConfirmDlg(loginStatusListener, server);
    }

    @Override
    public void showAPPLoginConnectErrorDlg(QBW_LoginStatusListener loginStatusListener, QCL_Server server, boolean lanConnectFail, boolean isAPPLoginFail) {
        super.showAPPLoginConnectErrorDlg(loginStatusListener, server, lanConnectFail, isAPPLoginFail);
    }

    @Override
    protected void showDemoSiteLoginConnectErrorDlg(QBW_LoginStatusListener loginStatusListener, QCL_Server server) {
        super.showDemoSiteLoginConnectErrorDlg(loginStatusListener, server);
    }

    @Override
    public void disableProgressDialog() {
        super.disableProgressDialog();
    }

    @Override
    protected void showUsernamePasswordErrorDlg(QBW_LoginStatusListener loginStatusListener, QCL_Server server, boolean lanConnectFail) {
        super.showUsernamePasswordErrorDlg(loginStatusListener, server, lanConnectFail);
    }

    @Override
    protected void showEditUserPsdDlg(QBW_LoginStatusListener loginStatusListener, QCL_Server server) {
        super.showEditUserPsdDlg(loginStatusListener, server);
    }

    /**
     * Overload of showEditUserPsdDlg that also carries the chosen connect type and whether the
     * connection is local; both overloads defer to the base class.
     */
    @Override
    protected void showEditUserPsdDlg(QBW_LoginStatusListener loginStatusListener, QBW_NASLoginHandlerV2.doSelectConnectType connectType, QCL_Server server, boolean isLocalConnect) {
        super.showEditUserPsdDlg(loginStatusListener, connectType, server, isLocalConnect);
    }
}
