package com.lanmetro.base.wrapper.loginmanager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.widget.Toast;

import com.lanmetro.base.wrapper.R;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.common.library.datastruct.QCL_IPInfoItem;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.common.library.util.QCL_NetworkCheck;
import com.lanmetro.debugtools.DebugLog;

/**
 * Logs in to a NAS from a page: shows progress, tries the server's addresses through the
 * QBW_AuthenticationAPI it is built with, and asks the user where the NAS needs it (two-step
 * verification, an untrusted certificate, a forced HTTPS redirect when redirects are supported,
 * enabling or installing the station). The listener hears notifyOnNasLoginStart, then
 * notifyOnNasLoginEnd and loginFinished (on a worker thread) with 0 or the error code, once per
 * NASLoginWithUDP. After cancel() loginFinished is not called.
 */
public class QBW_NASLoginHandler extends QBW_NASLoginHandlerDialog {
    private static final String TAG = "QBW_NASLoginHandler - ";

    /** Launch behavior of a login that reconnects an open session. */
    private static final int LAUNCH_BEHAVIOR_RECONNECT = 3;

    /** Hears the end of a login finished on a two-step verification page. */
    public interface LoginServerStatusListener {
        void loginFinished(int resultType, QCL_Session session, QBW_CommandResultController commandResultController);
    }

    public static class Builder {
        private final Context mContext;
        private QBW_AuthenticationAPI mAuthAPI;
        private int mLaunchBehavior = 1;
        private boolean mSupportRedirect = false;

        public Builder(Context context) {
            mContext = context;
        }

        public Builder setQBW_AuthenticationAPI(QBW_AuthenticationAPI authAPI) {
            mAuthAPI = authAPI;
            return this;
        }

        /**
         * Where the login was started: 1 a server list, 3 a reconnect of an open session, 4 a
         * choose-server page. It sets the progress message.
         */
        public Builder setLaunchBehavior(int launchBehavior) {
            mLaunchBehavior = launchBehavior;
            return this;
        }

        /** Whether a NAS that redirects to HTTPS may be followed (after the user agrees). */
        public Builder setSupportRedirect(boolean supportRedirect) {
            mSupportRedirect = supportRedirect;
            return this;
        }

        public QBW_NASLoginHandler create() {
            return new QBW_NASLoginHandler(this);
        }
    }

    private final QBW_AuthenticationAPI mAuthAPI;
    private final int mLaunchBehavior;
    private final boolean mSupportRedirect;

    private QBW_NASLoginHandlerV2 mEngine = null;
    private QBW_LoginStatusListener mListener = null;
    private QCL_IPInfoItem mIPInfoItem = new QCL_IPInfoItem();
    private volatile boolean mCancelled = false;
    private volatile boolean mFinished = false;
    private volatile int mErrorCode = 0;
    private volatile long mStartTime = 0;
    private volatile long mLoginProcessTime = 0;

    private QBW_NASLoginHandler(Builder builder) {
        super(builder.mContext, null);
        mAuthAPI = builder.mAuthAPI;
        mLaunchBehavior = builder.mLaunchBehavior;
        mSupportRedirect = builder.mSupportRedirect;
    }

    /**
     * Logs in to the server: through ipInfo only when it names an address, else through all the
     * server's addresses in turn (see QBW_NASLoginHandlerV2.buildIPInfoList).
     */
    public void NASLoginWithUDP(QBW_LoginStatusListener loginStatusListener, final QCL_Server server, QCL_IPInfoItem ipInfo) {
        synchronized (this) {
            mServer = server;
            mListener = loginStatusListener;
            mIPInfoItem = ipInfo != null ? ipInfo : new QCL_IPInfoItem();
            mCancelled = false;
            mFinished = false;
            mErrorCode = 0;
            mLoginProcessTime = 0;
            mCommandResultController = new QBW_CommandResultController();
            mEngine = new QBW_NASLoginHandlerV2(mContext, mAuthAPI, server, mCommandResultController, loginStatusListener);
            mStartTime = SystemClock.elapsedRealtime();
        }
        showProgressDialog(mContext.getString(mLaunchBehavior == LAUNCH_BEHAVIOR_RECONNECT ? R.string.qbw_reconnecting : R.string.qbw_logging_in));
        if (loginStatusListener != null) {
            loginStatusListener.notifyOnNasLoginStart(server, mIPInfoItem);
        }
        final QCL_IPInfoItem item = mIPInfoItem;
        runStep(new Step() {
            @Override
            public QCL_Session run() {
                if (!QCL_NetworkCheck.networkIsAvailable(mContext)) {
                    mCommandResultController.setErrorCode(1);
                    return null;
                }
                return mEngine.login(server, item);
            }
        });
    }

    /** A choice made in a dialog: part of the running login, or a new login when none runs. */
    @Override
    public void NASLogin(QBW_LoginStatusListener loginStatusListener, final QCL_Server server, final QCL_IPInfoItem item) {
        if (!isRunning()) {
            NASLoginWithUDP(loginStatusListener, server, item);
            return;
        }
        if (!canGoOn()) {
            return;
        }
        mServer = server;
        mIPInfoItem = item != null ? item : new QCL_IPInfoItem();
        server.cleanLoginRelatedList();
        mCommandResultController.reset();
        showProgressDialog(mContext.getString(R.string.qbw_logging_in));
        runStep(new Step() {
            @Override
            public QCL_Session run() {
                return mEngine.login(server, mIPInfoItem);
            }
        });
    }

    @Override
    public void NASLoginWithTwoStepVerification(QBW_LoginStatusListener loginStatusListener, final QCL_Server server, final String password,
            final String verificationCode, final int tryLoginType) {
        if (!canGoOn()) {
            DebugLog.log(TAG + "two-step answer without a running login");
            return;
        }
        showProgressDialog(mContext.getString(R.string.qbw_logging_in));
        runStep(new Step() {
            @Override
            public QCL_Session run() {
                return mEngine.loginTwoStep(server, password, verificationCode, tryLoginType);
            }
        });
    }

    @Override
    public void enableStation(QBW_LoginStatusListener loginStatusListener) {
        if (!canGoOn()) {
            return;
        }
        final Handler progress = stationProgressHandler();
        runStep(new Step() {
            @Override
            public QCL_Session run() {
                return mEngine.enableStationNow(progress) ? mEngine.login(mServer, mIPInfoItem) : null;
            }
        });
    }

    @Override
    public void installStation(int connectType, boolean blNoPrompt, boolean blEncryption, QBW_LoginStatusListener loginStatusListener,
            final String volumeId) {
        if (!canGoOn()) {
            return;
        }
        final Handler progress = stationProgressHandler();
        runStep(new Step() {
            @Override
            public QCL_Session run() {
                return mEngine.installStationNow(volumeId, progress) ? mEngine.login(mServer, mIPInfoItem) : null;
            }
        });
    }

    @Override
    public void getVolumeForInstallStation(int connectType, boolean blNoPrompt, boolean blEncryption, QBW_LoginStatusListener loginStatusListener) {
        chooseVolumeAndInstall(loginStatusListener, mServer, mAuthAPI);
    }

    @Override
    public void enableWebServer(QBW_LoginStatusListener loginStatusListener) {
        if (!canGoOn()) {
            return;
        }
        runStep(new Step() {
            @Override
            public QCL_Session run() {
                return mEngine.enableWebServerNow() ? mEngine.login(mServer, mIPInfoItem) : null;
            }
        });
    }

    /** Has the NAS mail a security code and shows the outcome in a toast. */
    @Override
    public void sendSecurityCodeByMail(QBW_LoginStatusListener loginStatusListener) {
        final QBW_NASLoginHandlerV2 engine = mEngine;
        if (engine == null) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String message = QBW_NASLoginHandlerV2.mailResultMessage(mContext, engine.sendMailNow());
                runOnUi(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }).start();
    }

    @Override
    public boolean isGoogleAuthenticatorInstalled() {
        return helperEngine().isGoogleAuthenticatorInstalled();
    }

    @Override
    public boolean downloadGoogleAuthenticator() {
        return helperEngine().downloadGoogleAuthenticator();
    }

    @Override
    public boolean launchGoogleAuthenticator() {
        return helperEngine().launchGoogleAuthenticator();
    }

    /** Stops the login: requests end at once and loginFinished is not called for it. */
    public void cancel() {
        mCancelled = true;
        QBW_CommandResultController ctrl = mCommandResultController;
        if (ctrl != null) {
            ctrl.cancel();
        }
    }

    /** 0 after a successful login, else the code reported by the last login. */
    public int getErrorCode() {
        return mErrorCode;
    }

    /** Milliseconds from NASLoginWithUDP to the result (so far, while it runs). */
    public long getLoginProcessTime() {
        if (mFinished || mStartTime == 0) {
            return mLoginProcessTime;
        }
        return SystemClock.elapsedRealtime() - mStartTime;
    }

    /** Puts the code into the two-step dialog when it is shown (e.g. pasted from the clipboard). */
    public void setSecurtiyCode(final String code) {
        runOnUi(new Runnable() {
            @Override
            public void run() {
                if (mSecurityCodeEdit != null && code != null) {
                    mSecurityCodeEdit.setText(code.trim());
                }
            }
        });
    }

    @Override
    protected void reportLoginFinished(QBW_LoginStatusListener loginStatusListener, int resultType, QCL_Session session) {
        finishLogin(resultType, session);
    }

    // ----- internals

    private interface Step {
        QCL_Session run();
    }

    private boolean isRunning() {
        return mEngine != null && !mFinished;
    }

    /** False when no login runs, or when it was cancelled (which then ends it without a result). */
    private boolean canGoOn() {
        if (!isRunning()) {
            return false;
        }
        if (mCancelled) {
            finishLogin(QBW_NASLoginHandlerV2.resultCode(null, mCommandResultController), null);
            return false;
        }
        return true;
    }

    private void runStep(final Step step) {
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
                handleLoginResult(session);
            }
        }, "QBW_NASLoginHandler").start();
    }

    /**
     * Ends the login, or asks the user when the code calls for it and a page can show a dialog.
     * Code 61 of the API (NAS firmware too old) is reported as 11, as 61 from a handler means
     * "sign in with the server's QID" to its listener.
     */
    private void handleLoginResult(QCL_Session session) {
        QBW_CommandResultController ctrl = mCommandResultController;
        int code = QBW_NASLoginHandlerV2.resultCode(session, ctrl);
        if (code != 0 && !mCancelled && canShowDialog()) {
            switch (code) {
                case 49:
                    disableProgressDialog();
                    askTwoStepVerification();
                    return;
                case 86:
                    disableProgressDialog();
                    show2StepBeforeEnableInstallConfirmDlg(mListener, mServer, ctrl);
                    return;
                case 41:
                    if (!mServer.isSslCertificatePass()) {
                        disableProgressDialog();
                        showVerifyCertificateConfirmDlgV3(mListener, mServer, ctrl.getLastConnectionIP(), mIPInfoItem);
                        return;
                    }
                    break;
                case 129:
                    if (mSupportRedirect && !mServer.isSSL()) {
                        disableProgressDialog();
                        showForceSSLRedirectDlg(mListener, mServer);
                        return;
                    }
                    break;
                case 51:
                    disableProgressDialog();
                    showEnableStationConfirmDlg(mListener, mServer, mContext.getString(R.string.qbw_station_name));
                    return;
                case 100:
                    disableProgressDialog();
                    showInstallStationConfirmDlg(mListener, mServer, mContext.getString(R.string.qbw_station_name), mAuthAPI);
                    return;
                default:
                    break;
            }
        }
        finishLogin(code == 61 ? 11 : code, session);
    }

    /** With a lost phone the security question is asked, else the code. Runs on the worker. */
    private void askTwoStepVerification() {
        if (mCommandResultController.getLostPhone() == 1) {
            String question = mAuthAPI.getSecurityQuestion(mServer, mCommandResultController);
            if (!TextUtils.isEmpty(question)) {
                show2StepVerificationQuestionDlg(mListener, mServer, question);
                return;
            }
        }
        show2StepVerificationDlgV2(mListener, mServer, "code", mCommandResultController);
    }

    /** Ends the login once: records the code and time, then tells the listener off the UI thread. */
    private void finishLogin(final int code, final QCL_Session session) {
        synchronized (this) {
            if (mFinished || mEngine == null) {
                return;
            }
            mFinished = true;
            mErrorCode = code;
            mLoginProcessTime = SystemClock.elapsedRealtime() - mStartTime;
        }
        disableProgressDialog();
        DebugLog.log(TAG + "login finished, code " + code + ", " + mLoginProcessTime + " ms");
        final QBW_LoginStatusListener listener = mListener;
        if (listener == null) {
            return;
        }
        final QCL_Server server = mServer;
        final QCL_IPInfoItem item = mIPInfoItem;
        final QBW_CommandResultController ctrl = mCommandResultController;
        runOffUi(new Runnable() {
            @Override
            public void run() {
                listener.notifyOnNasLoginEnd(server, item);
                if (!mCancelled) {
                    listener.loginFinished(code, QBW_NASLoginHandlerV2.sessionWithServer(session, server), ctrl);
                }
            }
        });
    }

    private Handler stationProgressHandler() {
        showProgressDialog(QBW_NASLoginHandlerV2.stationProgressText(mContext, mCommandResultController));
        return new Handler(Looper.getMainLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if (msg.what == QBW_NASLoginHandlerV2.MSG_STATION_PROGRESS) {
                    showProgressDialog(QBW_NASLoginHandlerV2.stationProgressText(mContext, mCommandResultController));
                }
                return true;
            }
        });
    }

    private QBW_NASLoginHandlerV2 helperEngine() {
        return mEngine != null ? mEngine : new QBW_NASLoginHandlerV2(mContext, mAuthAPI, mServer, new QBW_CommandResultController(), mListener);
    }
}
