/*
 * Runs a two-step security login screen. startSecurityLogin sends the start request on a worker
 * thread and posts the result back to the main looper. Types 2 and 4 are then polled every 3
 * seconds; other types check the user's code once through getLoginStatus. A main-thread countdown
 * runs alongside. The API, controller and server must all be set first, because every network
 * method does nothing while any of them is null. The session id saved at start is reused by
 * polling and cancel, and success reports to the login listener before leaving the screen.
 */
package com.lanmetro.base.wrapper.securitylogin;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.lanmetro.base.ui.activity.toolbar.QBU_Toolbar;
import com.lanmetro.base.ui.widget.securitylogin.QBU_SecurityLoginFragment;
import com.lanmetro.base.wrapper.loginmanager.QBW_AuthenticationAPI;
import com.lanmetro.base.wrapper.loginmanager.QBW_NASLoginHandler;
import com.lanmetro.base.wrapper.loginmanager.QBW_SessionManager;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.base.wrapper.loginmanager.datastruct.QBW_SecurityLoginInfo;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.common.library.util.QCL_NetworkCheck;

import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class QBW_SecurityLoginFragment extends QBU_SecurityLoginFragment {

    /**
     * Key under which the returned session's extra info holds the QBW_SecurityLoginInfo read after
     * each verification request.
     */
    public static final String KEY_SECURITY_LOGIN_INFO = "SECURITY_LOGIN_INFO";

    //total time limit : 5 minute = 300 seconds
    private static final int SEND_EMAIL_REMAIN_TIME = 300;
    //total time limit : 3 minute = 180 seconds
    private static final int OTP_REMAIN_TIME = 180;
    /**
     * Seconds left on screen; each countdown tick lowers it by one, and a positive remain value
     * from the server overwrites it.
     */
    private int mRemainTime = OTP_REMAIN_TIME;

    private QBW_AuthenticationAPI mAuthAPI;
    private QBW_CommandResultController mCommandResultController;
    private QBW_NASLoginHandler.LoginServerStatusListener mLoginServerListener;
    private String mSessionId;
    /**
     * Handle of the running poll; getLoginStatus starts a new poll only while this is null or
     * cancelled, so two polls never overlap.
     */
    private ScheduledFuture mCheckRequestFuture = null;
    /**
     * Executor of the pending start request; cancelSecurityLogin shuts it down so that a late
     * result no longer touches the UI.
     */
    private ExecutorService mStartExecutor = null;

    @Override
    public void startSecurityLogin() {
        if (mAuthAPI != null && mServer != null && mCommandResultController != null) {
            final Handler handler = new Handler(Looper.getMainLooper());
            final ExecutorService startExecutor = Executors.newSingleThreadScheduledExecutor();

            mStartExecutor = startExecutor;
            showProgressDialog(true);
            updateUI(true, false);
            updateActionUI(true, false);

            // The API call blocks, so it runs on the worker thread and only its outcome is posted
            // to the main thread.
            startExecutor.execute(() -> {
                QBW_SecurityLoginInfo loginInfo = mAuthAPI.startSecurityLogin(mLastVerifyType, mServer, mCommandResultController);
                if (loginInfo != null) {
                    // Kept for the later poll and cancel requests; a null result leaves the
                    // previous id in place.
                    mSessionId = loginInfo.getSessionId();
                }
                // If cancelSecurityLogin shut this executor down while the request ran, the result
                // is dropped and the UI is left unchanged.
                if (startExecutor != null && !startExecutor.isShutdown()) {
                    handler.post(() -> {
                        updateUI(loginInfo);
                        showProgressDialog(false);

                        updateUI(false, false);
                        updateActionUI(false, false);
                        // These two types need no typed code, so polling for the result starts at
                        // once.
                        if (mLastVerifyType == 4 || mLastVerifyType == 2) {
                            getLoginStatus();
                        }
                    });
                }
            });
        }
    }

    @Override
    public void cancelSecurityLogin() {
        // Shutting the executor down first makes a still-running start task skip its UI post.
        if (mStartExecutor != null) {
            mStartExecutor.shutdown();
            mStartExecutor = null;
        }

        cancelTimerPooling();

        // The cancel request is sent on its own thread because the call blocks; mSessionId may
        // still be null if the start request has not returned.
        if (mAuthAPI != null && mServer != null && mCommandResultController != null) {
            ScheduledExecutorService cancelExecutor = Executors.newSingleThreadScheduledExecutor();
            cancelExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    mAuthAPI.cancelSecurityLogin(mLastVerifyType, mSessionId, mServer, mCommandResultController);
                }
            });
        }
    }

    @Override
    public void getLoginStatus() {
        if (QCL_NetworkCheck.networkIsAvailable(getActivity()) && mAuthAPI != null && mServer != null && mCommandResultController != null) {
            QBW_SecurityLoginInfo info = new QBW_SecurityLoginInfo();
            info.setSessionId(mSessionId);
            info.setVerifyType(mLastVerifyType);

            if (mLastVerifyType == 4 || mLastVerifyType == 2) {
                //If there is a polling that's not over, don't create a new one.
                if (mCheckRequestFuture == null || mCheckRequestFuture.isCancelled()) {
                    pollingVerifyResult(info);
                }
            } else {
                showProgressDialog(true);
                getVerifyResult(info);
            }
        }
    }

    /**
     * Calls acquireSessionTwoStepVerification with an empty verify code at once and then 3 seconds
     * after each call ends, handling every reply on the main thread. The loop runs until
     * cancelTimerPooling cancels mCheckRequestFuture.
     */
    private void pollingVerifyResult(QBW_SecurityLoginInfo info) {
        final Handler handler = new Handler(Looper.getMainLooper());
        ScheduledExecutorService checkRequestExecutor = Executors.newSingleThreadScheduledExecutor();
        mCheckRequestFuture = checkRequestExecutor.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                info.setVerifyCode("");
                //aquireSession get polling result
                QCL_Session session = QBW_SessionManager.getSingletonObject().acquireSessionTwoStepVerification(mServer, mCommandResultController, info);
                QBW_SecurityLoginInfo tempInfo = null;
                if (session != null) {
                    tempInfo = (QBW_SecurityLoginInfo) session.getExtraInfo(KEY_SECURITY_LOGIN_INFO);
                }
                final QBW_SecurityLoginInfo finalResultInfo = tempInfo;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A null session or missing info simply waits for the next poll.
                        if (finalResultInfo == null) {
                            return;
                        }
                        // A positive remain resyncs the local countdown with the server; zero or
                        // less leaves it running.
                        if (finalResultInfo.getRemain() > 0) {
                            mRemainTime = finalResultInfo.getRemain();
                            updateTime(mRemainTime);
                        }
                        // Checked in order: authPass 1 finishes the login, authPass above 1 shows
                        // the denial, and only after that does errorCode 1 end the wait as a
                        // timeout. Any other reply keeps polling.
                        if (finalResultInfo.getAuthPass() == 1) {
                            verifySuccess(session);
                        } else if (finalResultInfo.getAuthPass() > 1) {
                            showVerifyDenied();
                        } else if (finalResultInfo.getErrorCode() == 1) {
                            remainTimeEnd();
                        }
                    }
                });
            }
        }, 0, 3, TimeUnit.SECONDS);
    }

    /**
     * Sends one request with the code from getInputCode. Any reply without authPass 1, a null
     * session included, counts as failure. The progress dialog opened by getLoginStatus closes
     * after either outcome.
     */
    private void getVerifyResult(QBW_SecurityLoginInfo info) {
        final Handler handler = new Handler(Looper.getMainLooper());
        ScheduledExecutorService execute = Executors.newSingleThreadScheduledExecutor();
        execute.execute(new Runnable() {
            @Override
            public void run() {
                info.setVerifyCode(getInputCode());
                QCL_Session session = QBW_SessionManager.getSingletonObject().acquireSessionTwoStepVerification(mServer, mCommandResultController, info);
                QBW_SecurityLoginInfo tempInfo = null;
                if (session != null) {
                    tempInfo = (QBW_SecurityLoginInfo) session.getExtraInfo(KEY_SECURITY_LOGIN_INFO);
                }
                final int authPass = tempInfo != null ? tempInfo.getAuthPass() : 0;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (authPass == 1) {
                            verifySuccess(session);
                        } else {
                            verifyFail();
                        }
                        showProgressDialog(false);
                    }
                });
            }
        });
    }

    /**
     * Hands the same callback, controller and API to the alternate verification screen, with the
     * server and enabled list as arguments. requireNonNull throws if the fragment is detached, and
     * the cast fails unless the activity is a QBU_Toolbar.
     */
    @Override
    protected void gotoAnotherWayFragment() {
        QBW_VerifyAnotherWayFragment vaf = new QBW_VerifyAnotherWayFragment();
        vaf.setTwoStepCallback(mTwoStepCallback);
        vaf.setCommandResultController(mCommandResultController);
        vaf.setAuthenticationAPI(mAuthAPI);
        Bundle args = new Bundle();
        args.putParcelable("server", mServer);
        args.putIntegerArrayList("EnabledVerifyList", mEnabledVerifyList);
        vaf.setArguments(args);
        ((QBU_Toolbar) Objects.requireNonNull(getActivity())).addFragmentToMainContainer(vaf, true);
    }

    public void setAuthenticationAPI(QBW_AuthenticationAPI authAPI) {
        mAuthAPI = authAPI;
    }

    public void setCommandResultController(QBW_CommandResultController controller) {
        mCommandResultController = controller;
    }

    public void setLoginServerListener(QBW_NASLoginHandler.LoginServerStatusListener loginServerListener) {
        mLoginServerListener = loginServerListener;
    }

    /**
     * Each message lowers mRemainTime by one and schedules the next tick 1 second later. Starting
     * from 180, after 121 ticks the value is 59 and the actions are disabled. After 181 ticks it
     * reaches -1, and remainTimeEnd runs with no further tick.
     */
    private final Handler mCountDownTimeHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            mRemainTime--;
            //time is up, cancel the security login and leave this page
            if (mRemainTime == -1) {
                remainTimeEnd();
            } else {
                //the last 1 minute, disable the button(new code)
                if (mRemainTime < 60) {
                    updateActionUI(false, true);
                }
                updateTime(mRemainTime);
                mCountDownTimeHandler.sendEmptyMessageDelayed(0, 1000);
            }

            return true;
        }
    });

    /**
     * Clears pending ticks so that only one countdown chain runs, then picks the start value.
     * Types 1 and 64 use fixed times instead of the server's remain. Types 2 and 4 keep info's
     * remain, or the previous value when info is null. The immediate tick lowers the value first,
     * so a start of 180 shows 179.
     */
    private void updateUI(QBW_SecurityLoginInfo info) {
        mCountDownTimeHandler.removeMessages(0);
        if (info != null) {
            mRemainTime = info.getRemain();
        }

        switch (mLastVerifyType) {
            case 1:
                mRemainTime = OTP_REMAIN_TIME;
                break;
            case 2:
                if (info != null && info.getQrCodeBytes() != null && info.getQrCodeBytes().length > 0) {
                    updateQrCode(info.getQrCodeBytes());
                }
                break;
            case 4:
                if (info != null) {
                    updateApproveCode(info.getVerifyCode());
                }
                break;
            case 64:
                mRemainTime = SEND_EMAIL_REMAIN_TIME;
                break;
        }
        mCountDownTimeHandler.sendEmptyMessage(0);
    }

    /**
     * Needs both a session and a listener, otherwise nothing happens. After reporting, the polled
     * types cancel the whole login, which also sends the cancel request; other types only stop the
     * timers. One back press then closes the screen.
     */
    private void verifySuccess(QCL_Session session) {
        if (session != null) {
            if (mLoginServerListener != null) {
                mLoginServerListener.loginFinished(50, session, mCommandResultController);
                if (mLastVerifyType == 4 || mLastVerifyType == 2) {
                    cancelSecurityLogin();
                } else {
                    cancelTimerPooling();
                }
                if (getActivity() != null) {
                    getActivity().onBackPressed();
                }
            }
        }
    }

    /**
     * A second back press is sent when this fragment is hidden after the first one.
     */
    private void remainTimeEnd() {
        cancelSecurityLogin();
        if (getActivity() != null) {
            getActivity().onBackPressed();
            if (isHidden()) {
                getActivity().onBackPressed();
            }
        }
    }

    /**
     * cancel(true) may interrupt a poll request that is in progress. Clearing the field lets
     * getLoginStatus start a new poll later.
     */
    private void cancelTimerPooling() {
        mCountDownTimeHandler.removeMessages(0);
        if (mCheckRequestFuture != null) {
            mCheckRequestFuture.cancel(true);
            mCheckRequestFuture = null;
        }
    }
}
