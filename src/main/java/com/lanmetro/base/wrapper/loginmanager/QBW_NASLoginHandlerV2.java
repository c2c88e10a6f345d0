package com.lanmetro.base.wrapper.loginmanager;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.lanmetro.base.wrapper.R;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.base.wrapper.loginmanager.datastruct.QBW_AuthInfo;
import com.lanmetro.common.library.datastruct.QCL_IPInfoItem;
import com.lanmetro.common.library.datastruct.QCL_NASControlInfo;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.common.library.util.QCL_QNAPCommonResource;
import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

/**
 * Logs in to one server through a QBW_AuthenticationAPI and runs the steps that follow a failed
 * login (two-step verification, station enable/install, web server, security code mail), without
 * dialogs. The public actions run on a worker thread and end with loginFinished on the listener
 * given to them (0 and a session with a sid on success, else the error code).
 */
public class QBW_NASLoginHandlerV2 {
    private static final String TAG = "QBW_NASLoginHandlerV2 - ";

    // Connect IP types of the addresses (QCL_IPInfoItem); the login reports the one that worked.
    /** The host the user entered. */
    static final int CONNECT_TYPE_HOST = 0;
    /** An address of the NAS on the local network. */
    static final int CONNECT_TYPE_LOCAL_IP = 1;
    /** The Internet address, DDNS name or cloud name of the NAS. */
    static final int CONNECT_TYPE_INTERNET = 3;

    /** Login codes after which the next address is tried: cannot connect, timeout, unreachable. */
    private static final int[] CONNECTION_FAILURE_CODES = {2, 48, 70};

    /** Message sent by QBW_AuthenticationAPI.installStation to its progress handler. */
    static final int MSG_STATION_PROGRESS = 10;

    /** Runs once the user has chosen how to connect (and given the account when needed). */
    public interface doSelectConnectType {
        void selectConnectType();
    }

    private final Context mContext;
    private final QBW_AuthenticationAPI mAuthAPI;
    private final QCL_Server mServer;
    private final QBW_CommandResultController mCommandResultController;
    private final QBW_LoginStatusListener mLoginListener;

    public static class Builder {
        private final Context mContext;
        private QBW_AuthenticationAPI mAuthAPI;
        private QCL_Server mServer;
        private QBW_CommandResultController mAlreadyUsedCtx;
        private QBW_LoginStatusListener mLoginListener;

        public Builder(Context context) {
            mContext = context;
        }

        public Builder setQBW_AuthenticationAPI(QBW_AuthenticationAPI authAPI) {
            mAuthAPI = authAPI;
            return this;
        }

        public Builder setServer(QCL_Server server) {
            mServer = server;
            return this;
        }

        /**
         * The controller of an earlier login to the server: the steps after it (two-step, station)
         * need the address and the system login it holds. Without it a new controller is used.
         */
        public Builder setAlreadyUsedCtx(QBW_CommandResultController alreadyUsedCtx) {
            mAlreadyUsedCtx = alreadyUsedCtx;
            return this;
        }

        /** Hears the progress of the logins (connection changes); the results go to each action's listener. */
        public Builder setLoginListener(QBW_LoginStatusListener loginListener) {
            mLoginListener = loginListener;
            return this;
        }

        public QBW_NASLoginHandlerV2 create() {
            return new QBW_NASLoginHandlerV2(mContext, mAuthAPI, mServer,
                    mAlreadyUsedCtx != null ? mAlreadyUsedCtx : new QBW_CommandResultController(), mLoginListener);
        }
    }

    QBW_NASLoginHandlerV2(Context context, QBW_AuthenticationAPI authAPI, QCL_Server server,
            QBW_CommandResultController commandResultController, QBW_LoginStatusListener loginListener) {
        mContext = context;
        mAuthAPI = authAPI;
        mServer = server;
        mCommandResultController = commandResultController;
        mLoginListener = loginListener;
    }

    // ----- actions: each runs on a worker thread and reports to the listener

    public void NASLoginWithTwoStepVerification(final QBW_LoginStatusListener loginStatusListener, final QCL_Server server,
            final String password, final String verificationCode, final int tryLoginType) {
        runAndReport(loginStatusListener, new Step() {
            @Override
            public QCL_Session run() {
                return loginTwoStep(server, password, verificationCode, tryLoginType);
            }
        });
    }

    /** Enables the station, then logs in again. */
    public void enableStation(final QBW_LoginStatusListener loginStatusListener) {
        runAndReport(loginStatusListener, new Step() {
            @Override
            public QCL_Session run() {
                return enableStationNow(progressHandler(loginStatusListener)) ? login(mServer, null) : null;
            }
        });
    }

    /**
     * Installs the station on the volume whose number is given ("" lets the NAS choose), then logs
     * in again. The connect type and the two flags leave the install as it is: the login after it
     * tries the server's addresses as usual.
     */
    public void installStation(int connectType, boolean blNoPrompt, boolean blEncryption,
            final QBW_LoginStatusListener loginStatusListener, final String volumeId) {
        runAndReport(loginStatusListener, new Step() {
            @Override
            public QCL_Session run() {
                return installStationNow(volumeId, progressHandler(loginStatusListener)) ? login(mServer, null) : null;
            }
        });
    }

    /**
     * Reads the volumes the station can be installed on into the controller, then reports through
     * loginFinished (no sid): the caller reads getVolumeInfoArrayList and calls installStation.
     */
    public void getVolumeForInstallStation(int connectType, boolean blNoPrompt, boolean blEncryption,
            final QBW_LoginStatusListener loginStatusListener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                mCommandResultController.reset();
                mAuthAPI.isInstallStationVolumeSelectable(mCommandResultController);
                QBW_LoginStatusListener listener = loginStatusListener != null ? loginStatusListener : mLoginListener;
                if (listener != null) {
                    listener.loginFinished(mCommandResultController.getErrorCode(), sessionWithServer(null, mServer),
                            mCommandResultController);
                }
            }
        }).start();
    }

    /** Turns on the web server of the NAS, then logs in again. */
    public void enableWebServer(final QBW_LoginStatusListener loginStatusListener) {
        runAndReport(loginStatusListener, new Step() {
            @Override
            public QCL_Session run() {
                return enableWebServerNow() ? login(mServer, null) : null;
            }
        });
    }

    /** Has the NAS mail a security code; the listener hears the outcome through sendInformation. */
    public void sendSecurityCodeByMail(final QBW_LoginStatusListener loginStatusListener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String message = mailResultMessage(mContext, sendMailNow());
                QBW_LoginStatusListener listener = loginStatusListener != null ? loginStatusListener : mLoginListener;
                if (listener != null) {
                    listener.sendInformation(message);
                }
            }
        }).start();
    }

    /** True when an authenticator app (one that takes otpauth:// links) is installed. */
    public boolean isGoogleAuthenticatorInstalled() {
        return authenticatorPackage() != null;
    }

    /** Opens the app store on authenticator apps; false when no store is there. */
    public boolean downloadGoogleAuthenticator() {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=authenticator"));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            DebugLog.log(TAG + "no app store: " + e.getMessage());
            return false;
        }
    }

    /** Opens the installed authenticator app; false when there is none. */
    public boolean launchGoogleAuthenticator() {
        String packageName = authenticatorPackage();
        if (packageName == null) {
            return false;
        }
        Intent intent = mContext.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent == null) {
            return false;
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
        return true;
    }

    private String authenticatorPackage() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("otpauth://totp/"));
        List<ResolveInfo> apps = mContext.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (apps == null || apps.isEmpty() || apps.get(0).activityInfo == null) {
            return null;
        }
        return apps.get(0).activityInfo.packageName;
    }

    // ----- steps, on the caller's thread

    /**
     * Logs in through the addresses of buildIPInfoList, one at a time. After a failure the next
     * address is tried only when the API left continueLogin set or the failure was a connection
     * one (codes 2, 48, 70); any other code (wrong password, two-step, certificate...) ends the
     * login there. Returns the last session the API gave (null when there was no address).
     */
    QCL_Session login(QCL_Server server, QCL_IPInfoItem ipInfoItem) {
        ArrayList<QCL_IPInfoItem> items = buildIPInfoList(server, ipInfoItem);
        QCL_Session session = null;
        if (items.isEmpty()) {
            mCommandResultController.setErrorCode(2);
            return null;
        }
        for (QCL_IPInfoItem item : items) {
            if (mCommandResultController.isCancelled()) {
                break;
            }
            mCommandResultController.setErrorCode(0);
            mCommandResultController.setContinueLogin(false);
            ArrayList<QCL_IPInfoItem> one = new ArrayList<QCL_IPInfoItem>();
            one.add(item);
            DebugLog.log(TAG + "login, connect type " + item.getConnectIPType());
            session = mAuthAPI.login(new QBW_AuthInfo(server, one, null, mLoginListener, false), mCommandResultController);
            if (isLoggedIn(session) || !shouldTryNextAddress(mCommandResultController)) {
                break;
            }
        }
        return session;
    }

    /**
     * Answers two-step verification on the address of the failed login (kept in the controller):
     * tipType 0 with the answer, 1 with the code. A non-empty password replaces the server's.
     */
    QCL_Session loginTwoStep(QCL_Server server, String password, String verificationCode, int tipType) {
        if (!TextUtils.isEmpty(password)) {
            server.setPassword(password);
        }
        if (tipType == 0) {
            mCommandResultController.setSecurityAnswer(verificationCode != null ? verificationCode : "");
        } else if (tipType == 1) {
            mCommandResultController.setSecurityCode(verificationCode != null ? verificationCode : "");
        }
        mCommandResultController.setErrorCode(0);
        QBW_AuthInfo authInfo = new QBW_AuthInfo(server, buildIPInfoList(server, null), null, mLoginListener, false);
        return mAuthAPI.loginTwoStepVerification(authInfo, mCommandResultController, tipType);
    }

    boolean enableStationNow(Handler progressHandler) {
        return mAuthAPI.enableStation(controlInfo(), mCommandResultController, progressHandler);
    }

    boolean installStationNow(String volumeId, Handler progressHandler) {
        return mAuthAPI.installStation(controlInfo(), volumeId != null ? volumeId : "", mCommandResultController, progressHandler);
    }

    boolean enableWebServerNow() {
        return mAuthAPI.enableWebServer(controlInfo(), mCommandResultController);
    }

    int sendMailNow() {
        return mAuthAPI.sendSecurityCodeByMail(mServer, mCommandResultController);
    }

    /** The server and the address of the last login, for the station steps. */
    private QCL_NASControlInfo controlInfo() {
        return new QCL_NASControlInfo(mServer, mCommandResultController.getLastConnectionIP(),
                mCommandResultController.getLastConnectionPort());
    }

    private interface Step {
        QCL_Session run();
    }

    private void runAndReport(final QBW_LoginStatusListener loginStatusListener, final Step step) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                QCL_Session session = null;
                try {
                    session = step.run();
                } catch (Exception e) {
                    DebugLog.log(e);
                    mCommandResultController.setErrorCode(2);
                }
                QBW_LoginStatusListener listener = loginStatusListener != null ? loginStatusListener : mLoginListener;
                if (listener != null) {
                    listener.loginFinished(resultCode(session, mCommandResultController), sessionWithServer(session, mServer),
                            mCommandResultController);
                }
            }
        }).start();
    }

    /** Forwards the install progress to the listener as information lines. */
    private Handler progressHandler(final QBW_LoginStatusListener loginStatusListener) {
        return new Handler(Looper.getMainLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                QBW_LoginStatusListener listener = loginStatusListener != null ? loginStatusListener : mLoginListener;
                if (msg.what == MSG_STATION_PROGRESS && listener != null) {
                    listener.sendInformation(stationProgressText(mContext, mCommandResultController));
                }
                return true;
            }
        });
    }

    // ----- shared rules

    /**
     * The addresses a login tries, in order: only ipInfoItem when it names an address; otherwise
     * the last address that worked (with its port and type), the local addresses, the host the
     * user entered, the Internet address, the cloud name and the DDNS name, each once. Port "0"
     * stands for the server's port. Cloud link (tunnel) addresses are not listed: this build has
     * no tunnel.
     */
    static ArrayList<QCL_IPInfoItem> buildIPInfoList(QCL_Server server, QCL_IPInfoItem ipInfoItem) {
        ArrayList<QCL_IPInfoItem> items = new ArrayList<QCL_IPInfoItem>();
        if (ipInfoItem != null && !TextUtils.isEmpty(ipInfoItem.getAddress())) {
            items.add(new QCL_IPInfoItem(ipInfoItem.getAddress(), ipInfoItem.getPort(), ipInfoItem.getConnectIPType(),
                    ipInfoItem.getPorttype(), ipInfoItem.isUseUserInputPort(), true, ipInfoItem.isQNELogin()));
            return items;
        }
        HashSet<String> added = new HashSet<String>();
        String lastPort = server.getLastConnectPort();
        if (TextUtils.isEmpty(lastPort) || !TextUtils.isDigitsOnly(lastPort)) {
            lastPort = "0";
        }
        int lastType = server.getLastConnectType() >= CONNECT_TYPE_HOST && server.getLastConnectType() <= CONNECT_TYPE_INTERNET
                ? server.getLastConnectType() : CONNECT_TYPE_HOST;
        addAddress(items, added, server, server.getLastConnectAddr(), lastPort, lastType);
        ArrayList<String> localIPs = new ArrayList<String>(server.getLocalIP().keySet());
        Collections.sort(localIPs);
        for (String localIP : localIPs) {
            addAddress(items, added, server, localIP, "0", CONNECT_TYPE_LOCAL_IP);
        }
        addAddress(items, added, server, server.getHost(), "0", CONNECT_TYPE_HOST);
        addAddress(items, added, server, server.getExternalIP(), "0", CONNECT_TYPE_INTERNET);
        if (!TextUtils.isEmpty(server.getMycloudnas())) {
            addAddress(items, added, server, QCL_QNAPCommonResource.getFullHostName(server), "0", CONNECT_TYPE_INTERNET);
        }
        addAddress(items, added, server, server.getDDNS(), "0", CONNECT_TYPE_INTERNET);
        return items;
    }

    private static void addAddress(ArrayList<QCL_IPInfoItem> items, HashSet<String> added, QCL_Server server, String address,
            String port, int type) {
        if (TextUtils.isEmpty(address) || TextUtils.isEmpty(address.trim())) {
            return;
        }
        String key = address.trim().toLowerCase(Locale.US);
        if (!added.add(key)) {
            return;
        }
        // When the user gave ports, Internet addresses are retried on the external one and the
        // others on the internal one.
        int portType = type == CONNECT_TYPE_INTERNET ? 1 : 0;
        boolean hasUserPort = !TextUtils.isEmpty(portType == 1 ? server.getUserInputExternalPort() : server.getUserInputInternalPort());
        items.add(new QCL_IPInfoItem(address.trim(), port, type, portType, hasUserPort, false, false));
    }

    static boolean isLocalAddress(QCL_IPInfoItem item) {
        return item.getConnectIPType() == CONNECT_TYPE_LOCAL_IP;
    }

    static boolean shouldTryNextAddress(QBW_CommandResultController ctrl) {
        if (ctrl.isCancelled()) {
            return false;
        }
        if (ctrl.isContinueLogin()) {
            return true;
        }
        for (int code : CONNECTION_FAILURE_CODES) {
            if (ctrl.getErrorCode() == code) {
                return true;
            }
        }
        return false;
    }

    static boolean isLoggedIn(QCL_Session session) {
        return session != null && !TextUtils.isEmpty(session.getSid());
    }

    /** 0 for a session with a sid, else the controller's code (2 when it holds none). */
    static int resultCode(QCL_Session session, QBW_CommandResultController ctrl) {
        if (isLoggedIn(session)) {
            return 0;
        }
        int code = ctrl.getErrorCode();
        return code == 0 ? 2 : code;
    }

    /** The session, or one without a sid, so that the result always carries the server. */
    static QCL_Session sessionWithServer(QCL_Session session, QCL_Server server) {
        if (session != null && session.getServer() != null) {
            return session;
        }
        if (server == null) {
            return session != null ? session : new QCL_Session();
        }
        QCL_Session result = new QCL_Session(server.getName(), server.getHost(), server.getPortInt(),
                server.getUsername(), server.getPassword());
        result.setServer(server);
        return result;
    }

    /** The text shown for a security code mail result: 1 sent, 0 failed, else mail disabled. */
    static String mailResultMessage(Context context, int result) {
        if (result == 1) {
            return context.getString(R.string.a_security_code_has_been_emailed_to_you);
        } else if (result == 0) {
            return context.getString(R.string.failed_to_email_the_security_code);
        }
        return context.getString(R.string.the_email_notification_service_is_currently_disabled);
    }

    /** The station install step and its percentage, from the controller. */
    static String stationProgressText(Context context, QBW_CommandResultController ctrl) {
        String station = context.getString(R.string.qbw_station_name);
        switch (ctrl.getStationInstallStatus()) {
            case 3:
                return context.getString(R.string.qbw_station_progress, station, ctrl.getStationDownloadingProgress());
            case 5:
                return context.getString(R.string.qbw_station_progress, station, ctrl.getStationInstallingProgress());
            default:
                return context.getString(R.string.qbw_station_working, station);
        }
    }
}
