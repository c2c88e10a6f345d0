/*
 * Dialogs are always built and shown on the main thread through runOnUi, while the actions their
 * buttons start are left to a subclass such as QBW_NASLoginHandler, which runs them on worker
 * threads. Every Cancel button, and the OK of an error page, goes through declineListener to
 * onDialogDeclined, which turns the code held in mCommandResultController into a result and
 * delivers it through reportLoginFinished on a worker thread via runOffUi.
 * mCommandResultController and mServer are shared with the subclass, which replaces them for each
 * login, and a dialog reads them when it is answered, not when it is built. Dialogs need an
 * Activity context: without one, showConfirm declines at once so the pending result is still
 * reported.
 */
package com.lanmetro.base.wrapper.loginmanager;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.lanmetro.base.wrapper.R;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.common.library.datastruct.QCL_IPInfoItem;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.common.library.datastruct.QCL_VolumeInfo;
import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;

/**
 * The dialogs of a NAS login: progress, connection choice, account, two-step verification,
 * certificate, HTTPS redirect, station and error pages. Each dialog leads to one of the abstract
 * actions (log in, enable or install the station...), which a subclass carries out with its
 * QBW_AuthenticationAPI. A dialog closed without an action reports the pending login result (the
 * code in mCommandResultController) to the listener, when there is a pending login.
 */
public abstract class QBW_NASLoginHandlerDialog {
    private static final String TAG = "QBW_NASLoginHandlerDialog - ";

    /**
     * Must be an Activity that is not finishing for any dialog to appear; an application context
     * makes canShowDialog false, which hides progress and makes every showConfirm page decline at
     * once.
     */
    protected Context mContext;
    /**
     * May start as null; the subclass sets it for each login. It titles showConfirm pages and is
     * attached to reported sessions, read at the moment a result is delivered.
     */
    protected QCL_Server mServer;
    /** The controller of the login the dialogs belong to; null when there is none. */
    protected QBW_CommandResultController mCommandResultController = null;
    /** The code field of the two-step dialog while it is shown, else null. */
    protected EditText mSecurityCodeEdit = null;
    /**
     * Bound to the main looper, so runOnUi can post dialog work from the worker threads that
     * logins run on.
     */
    protected final Handler mUiHandler = new Handler(Looper.getMainLooper());
    /**
     * Only touched on the main thread; created on first use, reused while showing and set back to
     * null once dismissed.
     */
    private ProgressDialog mProgressDialog = null;

    /**
     * The subclass passes a null server here and fills mServer in when each login starts.
     */
    public QBW_NASLoginHandlerDialog(Context context, QCL_Server server) {
        mContext = context;
        mServer = server;
    }

    // ----- actions the dialogs lead to

    /** Logs in to the server, through the given address only when it has one. */
    public abstract void NASLogin(QBW_LoginStatusListener loginStatusListener, QCL_Server server, QCL_IPInfoItem item);

    /**
     * In QBW_NASLoginHandler this enables the station and, when that works, logs in again through
     * the same address.
     */
    public abstract void enableStation(QBW_LoginStatusListener loginStatusListener);

    /** Installs the station on the volume whose number is given ("" lets the NAS choose). */
    public abstract void installStation(int connectType, boolean blNoPrompt, boolean blEncryption, QBW_LoginStatusListener loginStatusListener, String volumeId);

    /**
     * QBW_NASLoginHandler answers this with chooseVolumeAndInstall, the same path as accepting
     * showInstallStationConfirmDlg.
     */
    public abstract void getVolumeForInstallStation(int connectType, boolean blNoPrompt, boolean blEncryption, QBW_LoginStatusListener loginStatusListener);

    /**
     * Reached from the OK button of showEnableWebServerConfirmDlg.
     */
    public abstract void enableWebServer(QBW_LoginStatusListener loginStatusListener);

    /** Logs in again answering two-step verification: tryLoginType 0 answer, 1 code. */
    public abstract void NASLoginWithTwoStepVerification(QBW_LoginStatusListener loginStatusListener, QCL_Server server, String password, String verificationCode, int tryLoginType);

    /**
     * Called from the mail button of the code dialog, which is shown again right after so the user
     * can type the mailed code.
     */
    public abstract void sendSecurityCodeByMail(QBW_LoginStatusListener loginStatusListener);

    public abstract boolean isGoogleAuthenticatorInstalled();

    public abstract boolean downloadGoogleAuthenticator();

    public abstract boolean launchGoogleAuthenticator();

    // ----- progress

    protected void showProgressDialog(final String message) {
        // Without a page to draw on nothing is shown; unlike showConfirm, no result is reported
        // here, since progress is not a question.
        if (!canShowDialog()) {
            return;
        }
        runOnUi(new Runnable() {
            @Override
            public void run() {
                // An existing dialog is reused, so repeated calls only change the text, as the
                // station progress updates do while a step runs.
                if (mProgressDialog == null) {
                    mProgressDialog = new ProgressDialog(mContext);
                    // Back cannot hide it while a request runs; only disableProgressDialog closes
                    // it.
                    mProgressDialog.setCancelable(false);
                }
                mProgressDialog.setMessage(message);
                if (!mProgressDialog.isShowing()) {
                    mProgressDialog.show();
                }
            }
        });
    }

    /**
     * Has no canShowDialog check, so it still closes a dialog left over after the page started
     * finishing.
     */
    public void disableProgressDialog() {
        runOnUi(new Runnable() {
            @Override
            public void run() {
                if (mProgressDialog != null) {
                    // Dismissing can throw when the window that owned the dialog is gone; the
                    // error is logged and the reference dropped anyway.
                    try {
                        mProgressDialog.dismiss();
                    } catch (Exception e) {
                        DebugLog.log(e);
                    }
                    // Cleared so the next showProgressDialog builds a new dialog rather than reuse
                    // one tied to a closed window.
                    mProgressDialog = null;
                }
            }
        });
    }

    // ----- connection and account

    /**
     * Lists "automatic" and each address of the server; the login then uses the chosen one. A
     * server without a remembered account first asks for it.
     */
    public void showSelectConnectDlg(final QBW_LoginStatusListener loginStatusListener, final QCL_Server server) {
        // The labels are one longer than the items: label 0 is automatic and label i+1 belongs to
        // items[i], e.g. two addresses give three labels.
        final ArrayList<QCL_IPInfoItem> items = QBW_NASLoginHandlerV2.buildIPInfoList(server, null);
        final String[] labels = new String[items.size() + 1];
        labels[0] = mContext.getString(R.string.qbw_connection_auto);
        for (int i = 0; i < items.size(); i++) {
            QCL_IPInfoItem item = items.get(i);
            // Each address is formatted into the local or remote label, chosen by isLocalAddress.
            labels[i + 1] = mContext.getString(QBW_NASLoginHandlerV2.isLocalAddress(item)
                    ? R.string.qbw_connection_local : R.string.qbw_connection_remote, item.getAddress());
        }
        // The address list is built on the calling thread; only the dialog itself is built on the
        // main thread.
        runOnUi(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(mContext)
                        .setTitle(R.string.qbw_select_connection)
                        .setCancelable(false)
                        .setItems(labels, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Choice 0 gives an empty item, which the login reads as trying
                                // all the addresses; e.g. choice 2 picks items[1].
                                final QCL_IPInfoItem chosen = which == 0 ? new QCL_IPInfoItem() : items.get(which - 1);
                                // An account counts as known only when the remember flag is
                                // exactly "1" and a username is stored; otherwise the account
                                // dialog is asked first and the same NASLogin runs from its OK.
                                boolean hasAccount = "1".equals(server.getDoRememberPassword()) && !TextUtils.isEmpty(server.getUsername());
                                if (hasAccount) {
                                    NASLogin(loginStatusListener, server, chosen);
                                } else {
                                    showEditUserPsdDlg(loginStatusListener, new QBW_NASLoginHandlerV2.doSelectConnectType() {
                                        @Override
                                        public void selectConnectType() {
                                            NASLogin(loginStatusListener, server, chosen);
                                        }
                                    }, server, QBW_NASLoginHandlerV2.isLocalAddress(chosen));
                                }
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, declineListener(loginStatusListener))
                        .show();
            }
        });
    }

    /**
     * The plain overload logs in through all addresses (empty item) and uses the non-local title.
     */
    protected void showEditUserPsdDlg(final QBW_LoginStatusListener loginStatusListener, final QCL_Server server) {
        showEditUserPsdDlg(loginStatusListener, new QBW_NASLoginHandlerV2.doSelectConnectType() {
            @Override
            public void selectConnectType() {
                NASLogin(loginStatusListener, server, new QCL_IPInfoItem());
            }
        }, server, false);
    }

    /**
     * Asks for the username and password, puts them in the server and runs connectType. The title
     * tells whether the connection goes through the local network.
     */
    protected void showEditUserPsdDlg(final QBW_LoginStatusListener loginStatusListener, final QBW_NASLoginHandlerV2.doSelectConnectType connectType,
            final QCL_Server server, final boolean isLocalConnect) {
        runOnUi(new Runnable() {
            @Override
            public void run() {
                // Two text fields stacked vertically make up the dialog body.
                LinearLayout layout = new LinearLayout(mContext);
                layout.setOrientation(LinearLayout.VERTICAL);
                final EditText username = new EditText(mContext);
                username.setHint(R.string.qbw_username);
                username.setSingleLine(true);
                // The stored username is filled in; the password field starts empty, so it is
                // typed again each time.
                username.setText(server.getUsername());
                final EditText password = new EditText(mContext);
                password.setHint(R.string.qbw_password);
                password.setSingleLine(true);
                // Masks the typed password.
                password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                layout.addView(username);
                layout.addView(password);
                String title = mContext.getString(R.string.qbw_edit_account);
                if (isLocalConnect) {
                    // For a local connection the title is formatted into the local-connection
                    // string.
                    title = mContext.getString(R.string.qbw_connection_local, title);
                }
                new AlertDialog.Builder(mContext)
                        .setTitle(title)
                        .setView(layout)
                        .setCancelable(false)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Only the username is trimmed; the password is stored exactly as
                                // typed, so leading or trailing spaces stay part of it.
                                server.setUsername(username.getText().toString().trim());
                                server.setPassword(password.getText().toString());
                                // The callback starts the login; Cancel instead reports the
                                // pending result.
                                connectType.selectConnectType();
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, declineListener(loginStatusListener))
                        .show();
            }
        });
    }

    // ----- two-step verification

    public void show2StepBeforeEnableInstallConfirmDlg(final QBW_LoginStatusListener loginStatusListener, final QCL_Server server,
            final QBW_CommandResultController preResult) {
        // OK opens the code dialog bound to preResult, so a later Cancel reports the code held
        // there.
        showConfirm(loginStatusListener, mContext.getString(R.string.qbw_two_step_before_station), android.R.string.ok, new Runnable() {
            @Override
            public void run() {
                show2StepVerificationDlgV2(loginStatusListener, server, "code", preResult);
            }
        });
    }

    protected void show2StepVerificationDlg(QBW_LoginStatusListener loginStatusListener, QCL_Server server, String type) {
        // Uses whatever controller the current login holds.
        show2StepVerificationDlgV2(loginStatusListener, server, type, mCommandResultController);
    }

    /**
     * Asks for the two-step verification: type "answer" for the answer to the security question,
     * anything else for the security code (which can also be mailed). The listener hears
     * notifyTwoStepVerification while the dialog is up.
     */
    protected void show2StepVerificationDlgV2(QBW_LoginStatusListener loginStatusListener, QCL_Server server, String type,
            QBW_CommandResultController result) {
        // A non-null controller becomes the one that Cancel and the redirect port are read from;
        // null keeps the current one.
        if (result != null) {
            mCommandResultController = result;
        }
        // Only the exact type "answer" selects the answer field; with an empty question no message
        // is shown.
        showTwoStepInput(loginStatusListener, server, "answer".equals(type), "");
    }

    /** Shows the security question and asks for its answer. */
    protected void show2StepVerificationQuestionDlg(QBW_LoginStatusListener loginStatusListener, QCL_Server server, String msg) {
        showTwoStepInput(loginStatusListener, server, true, msg);
    }

    private void showTwoStepInput(final QBW_LoginStatusListener loginStatusListener, final QCL_Server server, final boolean answer,
            final String question) {
        runOnUi(new Runnable() {
            @Override
            public void run() {
                // One field serves for both the code and the answer; the mode decides its hint,
                // keyboard and the buttons.
                final EditText input = new EditText(mContext);
                input.setSingleLine(true);
                if (answer) {
                    input.setHint(R.string.qbw_two_step_answer_hint);
                } else {
                    input.setHint(R.string.qbw_two_step_code_hint);
                    // Code mode gets a number keyboard, and the field is published so
                    // setSecurtiyCode in the subclass can fill it from outside.
                    input.setInputType(InputType.TYPE_CLASS_NUMBER);
                    mSecurityCodeEdit = input;
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext)
                        .setTitle(R.string.qbw_two_step_title)
                        .setView(input)
                        .setCancelable(false)
                        .setPositiveButton(R.string.qbw_verify, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The password already stored in the server is sent again with the
                                // trimmed input; it is not asked for here.
                                NASLoginWithTwoStepVerification(loginStatusListener, server, server.getPassword(),
                                        input.getText().toString().trim(), answer ? 0 : 1);
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, declineListener(loginStatusListener));
                // A message only appears for the security question, as show2StepVerificationDlgV2
                // passes an empty one.
                if (!TextUtils.isEmpty(question)) {
                    builder.setMessage(question);
                }
                if (!answer) {
                    // Only the code mode can have the code mailed; the button closes the dialog,
                    // so a new one is opened with the same question.
                    builder.setNeutralButton(R.string.qbw_two_step_email_code, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            sendSecurityCodeByMail(loginStatusListener);
                            showTwoStepInput(loginStatusListener, server, false, question);
                        }
                    });
                }
                AlertDialog dialog = builder.create();
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface d) {
                        // The identity check keeps the field of a newer dialog, e.g. the one
                        // opened by the mail button, if this dialog's dismissal arrives after it
                        // was shown.
                        if (mSecurityCodeEdit == input) {
                            mSecurityCodeEdit = null;
                        }
                        if (loginStatusListener != null) {
                            loginStatusListener.notifyTwoStepVerification(false);
                        }
                    }
                });
                // The listener hears true before the dialog appears and false from its dismissal,
                // whichever button closed it.
                if (loginStatusListener != null) {
                    loginStatusListener.notifyTwoStepVerification(true);
                }
                dialog.show();
            }
        });
    }

    // ----- certificate and HTTPS

    protected void showVerifyCertificateConfirmDlg(QBW_LoginStatusListener loginStatusListener, QCL_Server server, String message) {
        // An empty item makes the retry use all the server's addresses.
        showCertificateConfirm(loginStatusListener, server, message, new QCL_IPInfoItem());
    }

    protected void showVerifyCertificateConfirmDlgV2(QBW_LoginStatusListener loginStatusListener, QCL_Server server, String message,
            String encryptMessage) {
        // The two messages are put on separate lines above the stock certificate text.
        showCertificateConfirm(loginStatusListener, server, message + "\n" + encryptMessage, new QCL_IPInfoItem());
    }

    /** Like showVerifyCertificateConfirmDlg, but logs in again through ipInfoItem only. */
    protected void showVerifyCertificateConfirmDlgV3(QBW_LoginStatusListener loginStatusListener, QCL_Server server, String message,
            QCL_IPInfoItem ipInfoItem) {
        // A null item is replaced by an empty one, so the retry then tries all addresses.
        showCertificateConfirm(loginStatusListener, server, message, ipInfoItem != null ? ipInfoItem : new QCL_IPInfoItem());
    }

    /** Accepting trusts the server's certificate from now on and logs in again. */
    private void showCertificateConfirm(final QBW_LoginStatusListener loginStatusListener, final QCL_Server server, String message,
            final QCL_IPInfoItem item) {
        // A given message goes above the stock certificate text; with an empty message only the
        // stock text is shown.
        String text = mContext.getString(R.string.qbw_certificate_not_verified);
        if (!TextUtils.isEmpty(message)) {
            text = message + "\n" + text;
        }
        showConfirm(loginStatusListener, text, android.R.string.ok, new Runnable() {
            @Override
            public void run() {
                // Marked before the retry so that code 41 does not stop at this dialog again; the
                // subclass only asks while isSslCertificatePass is false.
                server.setSslCertificatePass(true);
                NASLogin(loginStatusListener, server, item);
            }
        });
    }

    /**
     * The NAS only takes HTTPS: accepting switches the server to SSL, on the port the NAS
     * redirected to when it gave one, tells the listener and logs in again.
     */
    protected void showForceSSLRedirectDlg(final QBW_LoginStatusListener loginStatusListener, final QCL_Server server) {
        showConfirm(loginStatusListener, mContext.getString(R.string.qbw_force_ssl), android.R.string.ok, new Runnable() {
            @Override
            public void run() {
                // "1" is the SSL flag the server takes.
                server.setSSL("1");
                // The port changes only when the controller holds a positive redirect port;
                // otherwise the current port is kept.
                if (mCommandResultController != null && mCommandResultController.getRedirectPort() > 0) {
                    server.setPort(Integer.toString(mCommandResultController.getRedirectPort()));
                }
                // Cleared before the retry over HTTPS.
                server.cleanLoginRelatedList();
                if (loginStatusListener != null) {
                    // The listener hears of the change before the retry, so it can store the
                    // switched server.
                    loginStatusListener.updateServerAsForceSSL(server);
                }
                NASLogin(loginStatusListener, server, new QCL_IPInfoItem());
            }
        });
    }

    // ----- station and web server

    protected void showEnableStationConfirmDlg(final QBW_LoginStatusListener loginStatusListener, QCL_Server server, String serviceName) {
        // serviceName is formatted into the message; OK enables the station.
        showConfirm(loginStatusListener, mContext.getString(R.string.qbw_station_not_enabled, serviceName), android.R.string.ok, new Runnable() {
            @Override
            public void run() {
                enableStation(loginStatusListener);
            }
        });
    }

    /**
     * Accepting asks authApi whether the NAS offers a choice of volumes; if so the user picks one,
     * else the NAS chooses. Then the station is installed.
     */
    protected void showInstallStationConfirmDlg(final QBW_LoginStatusListener loginStatusListener, final QCL_Server server, String stationID,
            final QBW_AuthenticationAPI authApi) {
        showConfirm(loginStatusListener, mContext.getString(R.string.qbw_station_not_installed, stationID), android.R.string.ok, new Runnable() {
            @Override
            public void run() {
                chooseVolumeAndInstall(loginStatusListener, server, authApi);
            }
        });
    }

    protected void chooseVolumeAndInstall(final QBW_LoginStatusListener loginStatusListener, final QCL_Server server,
            final QBW_AuthenticationAPI authApi) {
        // Without a login controller a new one is made for the volume query; it is not stored, so
        // a later Cancel reports nothing.
        final QBW_CommandResultController ctrl = mCommandResultController != null ? mCommandResultController : new QBW_CommandResultController();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The query makes a request, so it runs on its own thread; a null authApi counts
                // as no choice of volume.
                final boolean selectable = authApi != null && authApi.isInstallStationVolumeSelectable(ctrl);
                final ArrayList<QCL_VolumeInfo> volumes = ctrl.getVolumeInfoArrayList();
                runOnUi(new Runnable() {
                    @Override
                    public void run() {
                        // With no choice, or no volumes in the list, the station is installed with
                        // "" so the NAS picks the volume, and no list is shown.
                        if (!selectable || volumes.isEmpty()) {
                            // The last connection type and the server's SSL setting are passed on,
                            // with no further prompt.
                            installStation(server.getLastConnectType(), true, server.isSSL(), loginStatusListener, "");
                            return;
                        }
                        // Labels run parallel to volumes, so the chosen index picks both the label
                        // and the volume whose number is sent as text.
                        String[] labels = new String[volumes.size()];
                        for (int i = 0; i < labels.length; i++) {
                            labels[i] = volumes.get(i).getVolumeLabel();
                        }
                        new AlertDialog.Builder(mContext)
                                .setTitle(R.string.qbw_select_volume)
                                .setCancelable(false)
                                .setItems(labels, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        installStation(server.getLastConnectType(), true, server.isSSL(), loginStatusListener,
                                                Integer.toString(volumes.get(which).getVolumeNumber()));
                                    }
                                })
                                .setNegativeButton(android.R.string.cancel, declineListener(loginStatusListener))
                                .show();
                    }
                });
            }
        }).start();
    }

    protected void showEnableWebServerConfirmDlg(final QBW_LoginStatusListener loginStatusListener, QCL_Server server, String stationID) {
        // OK enables the web server; the subclass then logs in again when that works.
        showConfirm(loginStatusListener, mContext.getString(R.string.qbw_web_server_not_enabled), android.R.string.ok, new Runnable() {
            @Override
            public void run() {
                enableWebServer(loginStatusListener);
            }
        });
    }

    // ----- cloud (QID)

    /** Accepting reports 60: the caller signs in with a QID. */
    protected void showQidLoginConfirmDlg(final QBW_LoginStatusListener loginStatusListener, QCL_Server server, boolean lanConnectFail) {
        // A failed LAN connection puts its line above the QID message; see withLanFailure.
        showConfirm(loginStatusListener, withLanFailure(lanConnectFail, R.string.qbw_qid_login_confirm), android.R.string.ok, new Runnable() {
            @Override
            public void run() {
                // No session is passed; reportLoginFinished gives the listener one carrying the
                // server. The subclass sends this through finishLogin, so it ends the running
                // login once.
                reportLoginFinished(loginStatusListener, 60, null);
            }
        });
    }

    /** Accepting reports 61: the caller signs in again with the server's QID. */
    protected void showTokenExpiredConfirmDlg(final QBW_LoginStatusListener loginStatusListener, QCL_Server server, boolean lanConnectFail) {
        showConfirm(loginStatusListener, withLanFailure(lanConnectFail, R.string.qbw_qid_token_expired), android.R.string.ok, new Runnable() {
            @Override
            public void run() {
                // Like the QID confirm, but with 61; the subclass never passes the API's own 61
                // through unchanged, so the listener gets 61 only from this OK.
                reportLoginFinished(loginStatusListener, 61, null);
            }
        });
    }

    protected void showCloudServerErrorConfirmDlg(QBW_LoginStatusListener loginStatusListener, QCL_Server server) {
        showError(loginStatusListener, mContext.getString(R.string.qbw_cloud_server_error));
    }

    // ----- errors

    protected void showSimpleErrorConnectionDlg(QBW_LoginStatusListener loginStatusListener, QCL_Server server, boolean lanConnectFail) {
        // The LAN text is used when the local connection failed, the general one otherwise.
        showError(loginStatusListener, mContext.getString(lanConnectFail ? R.string.qbw_connect_failed_lan : R.string.qbw_connect_failed));
    }

    protected void showEditModeConnectErrorDlg(QBW_LoginStatusListener loginStatusListener, QCL_Server server, boolean lanConnectFail) {
        showSimpleErrorConnectionDlg(loginStatusListener, server, lanConnectFail);
    }

    /** Connection failure with a retry and the choice of another connection. */
    protected void showConnectErrorDlg(final QBW_LoginStatusListener loginStatusListener, final QCL_Server server) {
        // Retry uses all addresses through an empty item; the second button lets the user pick one
        // address instead.
        showConfirm(loginStatusListener, mContext.getString(R.string.qbw_connect_failed), R.string.qbw_retry, new Runnable() {
            @Override
            public void run() {
                NASLogin(loginStatusListener, server, new QCL_IPInfoItem());
            }
        }, R.string.qbw_select_connection, new Runnable() {
            @Override
            public void run() {
                showSelectConnectDlg(loginStatusListener, server);
            }
        });
    }

    /** isAPPLoginFail: the NAS answered but the app's own login failed. */
    public void showAPPLoginConnectErrorDlg(QBW_LoginStatusListener loginStatusListener, QCL_Server server, boolean lanConnectFail, boolean isAPPLoginFail) {
        // An app login failure shows its own page with just OK; otherwise the plain connection
        // error is shown.
        if (isAPPLoginFail) {
            showError(loginStatusListener, mContext.getString(R.string.qbw_app_login_failed));
        } else {
            showSimpleErrorConnectionDlg(loginStatusListener, server, lanConnectFail);
        }
    }

    protected void showDemoSiteLoginConnectErrorDlg(QBW_LoginStatusListener loginStatusListener, QCL_Server server) {
        showError(loginStatusListener, mContext.getString(R.string.qbw_demo_site_connect_failed));
    }

    protected void showIPchangeDlg(final QBW_LoginStatusListener loginStatusListener, final QCL_Server server) {
        // The only action offered is choosing another connection; Cancel reports the pending
        // result.
        showConfirm(loginStatusListener, mContext.getString(R.string.qbw_address_changed), R.string.qbw_select_connection, new Runnable() {
            @Override
            public void run() {
                showSelectConnectDlg(loginStatusListener, server);
            }
        });
    }

    /** Wrong account, with the choice to edit it and log in again. */
    protected void showLoginUsernamePasswordErrorDlg(final QBW_LoginStatusListener loginStatusListener, final QCL_Server server, boolean isAPPLogin) {
        // Editing the account leads to the short account overload, which logs in again through all
        // addresses.
        showConfirm(loginStatusListener, mContext.getString(R.string.qbw_wrong_username_password), R.string.qbw_edit_account, new Runnable() {
            @Override
            public void run() {
                showEditUserPsdDlg(loginStatusListener, server);
            }
        });
    }

    protected void showUsernamePasswordErrorDlg(QBW_LoginStatusListener loginStatusListener, QCL_Server server, boolean lanConnectFail) {
        showLoginUsernamePasswordErrorDlg(loginStatusListener, server, false);
    }

    protected void showEditModeUsernamePasswordErrorDlg(QBW_LoginStatusListener loginStatusListener, QCL_Server server, boolean isAPPLogin) {
        // Unlike showLoginUsernamePasswordErrorDlg, there is only OK here, which reports the
        // pending result.
        showError(loginStatusListener, mContext.getString(R.string.qbw_wrong_username_password));
    }

    protected void showQGenieGuestErrorDlg(QBW_LoginStatusListener loginStatusListener, QCL_Server server) {
        showError(loginStatusListener, mContext.getString(R.string.qbw_qgenie_guest_no_permission));
    }

    // ----- results

    /**
     * Reports a login result. A missing session (or one without its server) is replaced by one
     * that carries the server, without a sid.
     */
    protected void reportLoginFinished(final QBW_LoginStatusListener loginStatusListener, final int resultType, final QCL_Session session) {
        // With no listener nothing is reported, not even through the subclass override.
        if (loginStatusListener != null) {
            // The controller is taken now; with none a new, empty one is sent.
            final QBW_CommandResultController ctrl = mCommandResultController != null ? mCommandResultController : new QBW_CommandResultController();
            runOffUi(new Runnable() {
                @Override
                public void run() {
                    // mServer is read when the runnable runs, so a server changed meanwhile is the
                    // one attached.
                    loginStatusListener.loginFinished(resultType, QBW_NASLoginHandlerV2.sessionWithServer(session, mServer), ctrl);
                }
            });
        }
    }

    /** A dialog was closed without its action: the pending login, if any, ends with its code. */
    protected void onDialogDeclined(QBW_LoginStatusListener loginStatusListener) {
        // No controller means no login is pending, so nothing is reported; otherwise the code
        // comes from the controller alone, as no session exists.
        if (mCommandResultController != null) {
            reportLoginFinished(loginStatusListener, QBW_NASLoginHandlerV2.resultCode(null, mCommandResultController), null);
        }
    }

    // ----- helpers

    protected boolean canShowDialog() {
        // Android dialogs need an Activity window, and one that is finishing can no longer show
        // them.
        return mContext instanceof Activity && !((Activity) mContext).isFinishing();
    }

    protected void runOnUi(Runnable runnable) {
        // On the main thread the work runs at once, keeping its order with the caller; from other
        // threads it is posted.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mUiHandler.post(runnable);
        }
    }

    /** Results go out on a worker thread, as listeners may make requests when they hear them. */
    protected void runOffUi(Runnable runnable) {
        // The opposite of runOnUi: from the main thread a new thread is started, from a worker the
        // runnable runs in place.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            new Thread(runnable).start();
        } else {
            runnable.run();
        }
    }

    /**
     * One listener serves every Cancel button and the OK of error pages, so all of them end the
     * login the same way.
     */
    private DialogInterface.OnClickListener declineListener(final QBW_LoginStatusListener loginStatusListener) {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onDialogDeclined(loginStatusListener);
            }
        };
    }

    private String withLanFailure(boolean lanConnectFail, int messageId) {
        String message = mContext.getString(messageId);
        // With a LAN failure the result has two lines, the LAN text first and then the message;
        // otherwise only the message.
        return lanConnectFail ? mContext.getString(R.string.qbw_connect_failed_lan) + "\n" + message : message;
    }

    private void showError(QBW_LoginStatusListener loginStatusListener, String message) {
        // Zero texts and null actions give a page with OK only, which declines.
        showConfirm(loginStatusListener, message, 0, null, 0, null);
    }

    private void showConfirm(QBW_LoginStatusListener loginStatusListener, String message, int positiveText, Runnable onPositive) {
        showConfirm(loginStatusListener, message, positiveText, onPositive, 0, null);
    }

    /**
     * A message with an action button (and an optional second one) and Cancel; without an action
     * just OK. Cancel and OK count as declining.
     */
    private void showConfirm(final QBW_LoginStatusListener loginStatusListener, final String message, final int positiveText,
            final Runnable onPositive, final int neutralText, final Runnable onNeutral) {
        // Without a page the message is logged and treated as declined, so the listener still
        // hears the pending result instead of nothing.
        if (!canShowDialog()) {
            DebugLog.log(TAG + "no activity to show: " + message);
            onDialogDeclined(loginStatusListener);
            return;
        }
        runOnUi(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext)
                        .setTitle(mServer != null ? mServer.getName() : "")
                        .setMessage(message)
                        .setCancelable(false);
                if (onPositive == null) {
                    // An OK-only page declines, as Cancel does elsewhere.
                    builder.setPositiveButton(android.R.string.ok, declineListener(loginStatusListener));
                } else {
                    builder.setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            onPositive.run();
                        }
                    });
                    builder.setNegativeButton(android.R.string.cancel, declineListener(loginStatusListener));
                }
                // The second action button appears only when an action is given; neutralText is
                // read only then.
                if (onNeutral != null) {
                    builder.setNeutralButton(neutralText, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            onNeutral.run();
                        }
                    });
                }
                builder.show();
            }
        });
    }
}
