/*
 * Logs a sync client into a NAS and reports each result as an error code on a shared command
 * result controller, which callers read after every call. login walks the candidate address
 * entries in order. For each entry it asks for the NAS identity info without a session, checks
 * identity, install state and a running backup or restore, sends the login request and fetches
 * system info, then hands the reply to loginFillData, which builds the session and updates the
 * stored server record. When login fails with certain codes, checkStationInstallOrNot logs in
 * through a system object built by createQtsHttpSystem to read the sync server package state;
 * getStationInstallStatus, installStation and enableStation later use that object from the
 * controller. A static map of forwarded client IPs, filled during login, is read by setRequest for
 * every plain GET sent to the loopback tunnel address.
 */
package com.zendavel.qsyncpro.controller;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zendavel.qdk.qtshttp.QtsHttpCancelController;
import com.zendavel.qdk.qtshttp.QtsHttpServer;
import com.zendavel.qdk.qtshttp.QtsHttpServerInfo;
import com.zendavel.qdk.qtshttp.QtsHttpStationType;
import com.zendavel.qdk.qtshttp.QtsHttpVerifyType;
import com.zendavel.qdk.qtshttp.exception.QtsHttpForceTwoStepException;
import com.zendavel.qdk.qtshttp.exception.QtsHttpNeedTwoStepException;
import com.zendavel.qdk.qtshttp.exception.QtsHttpNotAuthorizedException;
import com.zendavel.qdk.qtshttp.system.QtsHttpSystem;
import com.zendavel.qdk.qtshttp.system.SYSAvailableAppEntry;
import com.zendavel.qdk.qtshttp.system.appcenter.SYSAppCenterQPKGEntry;
import com.zendavel.qdk.qtshttp.system.storagesnapshots.SYSVolumeInfo;
import com.zendavel.qdk.qtshttp.system.storagesnapshots.StorageSnapshotsPoolInfo;
import com.zendavel.qsyncpro.QsyncApplication;
import com.zendavel.qsyncpro.R;
import com.zendavel.qsyncpro.common.CommonResource;
import com.zendavel.qsyncpro.common.SystemConfig;
import com.zendavel.qsyncpro.common.nassystem.XMLGettersSettersGetAllMacAddress;
import com.zendavel.qsyncpro.common.util.HttpRequestUtil;
import com.zendavel.qsyncpro.filestation.CgiResult;
import com.zendavel.qsyncpro.jsonTypeRef.SysinfoReq;
import com.zendavel.qsyncpro.jsonTypeRef.qsyncPrepare;
import com.zendavel.qsyncpro.transferstatus.SyncUtils;
import com.zendavel.tutkcontroller.TutkTunnelWrapper;
import com.zendavel.tutkcontroller.VlinkController1_1;
import com.zendavel.tutkcontroller.definevalue.CloudDeviceConnectionInfo;
import com.lanmetro.base.wrapper.loginmanager.QBW_AuthenticationAPI;
import com.lanmetro.base.wrapper.loginmanager.QBW_LoginStatusListener;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.base.wrapper.loginmanager.datastruct.QBW_AuthInfo;
import com.lanmetro.base.wrapper.loginmanager.datastruct.QBW_SecurityLoginInfo;
import com.lanmetro.cerificate.CertificateHelper;
import com.lanmetro.common.library.boxremoteserver.QCL_BoxServerUtil;
import com.lanmetro.common.library.datastruct.QCL_IPInfoItem;
import com.lanmetro.common.library.datastruct.QCL_NASControlInfo;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.common.library.datastruct.QCL_VolumeInfo;
import com.lanmetro.common.library.parser.QCL_JsonParser;
import com.lanmetro.common.library.parser.QCL_SaxXMLParser;
import com.lanmetro.common.library.util.QCL_EncodeStringHelper;
import com.lanmetro.common.library.util.QCL_FirmwareParserUtil;
import com.lanmetro.common.library.util.QCL_MessageEvent;
import com.lanmetro.common.library.util.QCL_NetworkCheck;
import com.lanmetro.common.library.util.QCL_QNAPCommonResource;
import com.lanmetro.debugtools.DebugLog;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Callers learn the outcome of each interface method from its return value and from the error code
 * it leaves on the QBW_CommandResultController, so the order of setErrorCode calls inside a method
 * decides which code the caller finally sees.
 */
public class AuthController implements QBW_AuthenticationAPI {
    private static final String TAG = "AuthController - ";
    private static final String loginSubTag = "&service=1&serviceKey=1&force_to_check_2sv=1";
    private Context mContext = null;

    /**
     * These values are used directly as indexes into QtsHttpVerifyType.values() in
     * initSystemLogin, so each must remain a valid ordinal of that enum; checkStationInstallOrNot
     * passes TWO_STEP_VERIFY_BY_NORMAL when it retries through loginTwoStepVerification.
     */
    public final static int TWO_STEP_VERIFY_BY_ANSWER = 0;
    public final static int TWO_STEP_VERIFY_BY_CODE = 1;
    public final static int TWO_STEP_VERIFY_BY_NORMAL = 2;

    /**
     * Result codes from getQsyncSid and verifyQsyncSid: 0 is success, 1 a general failure, and the
     * two negative values tell a disabled feature apart from a user who is not enabled for it.
     */
    public final static int WMF2_FAILED = 1;
    public final static int WMF2_SUCCESS = 0;
    public final static int WMF2_QSYNC_NOT_ENABLE = -1;
    public final static int WMF2_NOT_QSYNC_USER = -2;

    /**
     * Version limit that fillNasInfoAndCompareMac0 compares with the sync version the NAS reports;
     * a negative comparison result stops login with error 131.
     */
    private static final String LOGIN_QSYNC_STATION_LIMIT = "4.0.2";

    /**
     * Used by setRequest for both the connect and the read timeout, in milliseconds, unless a
     * long-timeout method selects 60000 instead.
     */
    private static final int DEFAULT_CONNECT_TIMEOUT = 30000;

    /**
     * Rewritten by login for each address entry after the identity info is fetched without a
     * session; loginFillData reads it to decide whether to fetch the info again with the new sid.
     * As a static field, the last login attempt in the process sets it for every instance.
     */
    private static boolean isNasIdInfoResponseValidBeforeLogin = false;
    /**
     * Only takes effect together with SystemConfig.SYSTEM_DEBUG_MODE: verify then reports failure,
     * and fillNasInfoAndCompareHBS sets the backup-or-restore flag on the identity info it is
     * given.
     */
    public static boolean mTestHBSWorking = false;

    private static HashMap<String, String> mXForwardIpMapServerUniqueId = new HashMap<>();

    /**
     * The context serves network checks, string resources and the HTTP server objects built in
     * createQtsHttpSystem.
     */
    public AuthController(Context context) {
        mContext = context;
    }

    /**
     * Reflects only the most recent address entry that login probed, in any instance.
     */
    public static boolean isNasIdInfoResponseValidBeforeLogin() {
        return isNasIdInfoResponseValidBeforeLogin;
    }

    public static String getXForwardIpByServerUniqueId(String serverUniqueId, String requestUrl) {
        if (!requestUrl.startsWith("http://127.0.0.1") && !requestUrl.startsWith("https://127.0.0.1")) {
            return "";
        }
        // A missing key yields null from the map, which becomes the empty-string result below.
        String xforwardIp = mXForwardIpMapServerUniqueId.get(serverUniqueId);
        if (xforwardIp != null) {
            return xforwardIp;
        }
        return "";
    }

    /**
     * Sends a query entry that has only the sync server package type set; the returned entry
     * carries the live status. Any exception is logged and becomes null, which
     * checkStationInstallOrNot treats as no package information and leaves the station status
     * unchanged.
     */
    public SYSAppCenterQPKGEntry getQpkgStatus(QtsHttpSystem system, QtsHttpCancelController cancelController) {
        DebugLog.log(TAG + "MailStationAPI getQpkgStatus()");
        try {
            SYSAppCenterQPKGEntry checkStation = new SYSAppCenterQPKGEntry();
            checkStation.setQpkgType(SYSAppCenterQPKGEntry.QPKG_TYPE_SYNC_SERVER);
            return system.getQPKGStatus(checkStation, cancelController);
        } catch (Exception e) {
            DebugLog.logE(e.toString());
        }
        return null;
    }

    /**
     * Reads system information without logging in; createQtsHttpSystem uses it only to copy model
     * names to the server record before the real login, and a failure just returns null.
     */
    private QtsHttpSystem initSystemLoginWithoutSid(QtsHttpServer httpServer, QtsHttpCancelController cancelController) {
        DebugLog.log(TAG + "MailStationAPI initSystemLoginWithoutSid()");
        QtsHttpSystem system = null;
        try {
            system = httpServer.getSystemInformation(cancelController);
        } catch (Exception e) {
            DebugLog.log("Exception e:" + e);
        }
        return system;
    }

    /**
     * Logs into the system station and stores the resulting system object on the controller so
     * later calls can reuse it. A two-step challenge is answered according to verifyType and the
     * login is retried once; a refused login leaves the object null and sets error 2 (not
     * authorized), 134 (two-step setup required) or 49 (two-step retry failed).
     */
    private QtsHttpSystem initSystemLogin(QtsHttpServer httpServer, QBW_CommandResultController commandResultController, QtsHttpCancelController cancelController, int verifyType) {
        DebugLog.log("MailStationAPI initSystemLogin()");
        QtsHttpSystem system = null;
        try {
            httpServer.login(QtsHttpStationType.QTS_HTTP_STATION_TYPE_SYSTEM, cancelController);
            system = httpServer.openSystem();
        } catch (QtsHttpNeedTwoStepException te) {
            // A negative verifyType, such as the -1 that login passes down, sets no verify string
            // and retries with whatever the server object already holds.
            if (verifyType >= 0) {
                // The verify type number picks the enum constant by ordinal: 0 gives the first
                // constant, 1 the second, 2 the third.
                QtsHttpVerifyType qtsHttpVerifyType = QtsHttpVerifyType.values()[verifyType];
                String verifyString;
                if (verifyType == TWO_STEP_VERIFY_BY_ANSWER) {
                    try {
                        // URLEncoder turns spaces into '+', which replaceBlank rewrites to %20;
                        // for example an answer of "red car" becomes "red+car" and then
                        // "red%20car". An encoding failure sends an empty answer.
                        verifyString = replaceBlank(URLEncoder.encode(commandResultController.getSecurityAnswer(), "UTF-8"));
                    } catch (Exception e1) {
                        e1.printStackTrace();
                        verifyString = "";
                    }
                } else if (verifyType == TWO_STEP_VERIFY_BY_CODE) {
                    // The code is sent as typed, without URL encoding.
                    verifyString = commandResultController.getSecurityCode();
                } else {
                    verifyString = "";
                }
                // The verify string must be set before loginBy2Step, which sends it.
                httpServer.set2StepVerifyString(qtsHttpVerifyType, verifyString);
            }
            try {
                // If this second attempt throws, the lost-phone and emergency counts recorded
                // below come from the original challenge exception te, not from the exception of
                // the retry.
                httpServer.loginBy2Step(QtsHttpStationType.QTS_HTTP_STATION_TYPE_SYSTEM, cancelController);
                system = httpServer.openSystem();
            } catch (Exception ex) {
                ex.printStackTrace();
                commandResultController.setErrorCode(49);
                commandResultController.setLostPhone(te.getLostPhone());
                commandResultController.setEmergencyTryCount(Integer.toString(te.getEmergencyTryCount()));
                commandResultController.setEmergencyTryLimit(Integer.toString(te.getEmergencyTryLimit()));
                DebugLog.log("initSystemLogin() QtsHttpAuthorizationFailedException e:" + te);
            }
        } catch (QtsHttpNotAuthorizedException e) {
            // The system stays null; setQdkSystem below still receives it.
            commandResultController.setErrorCode(2);
            DebugLog.log("====Login fail LOGIN_CONNECT_TO_SERVER_FAILED===");
            DebugLog.log("initSystemLogin() QtsHttpNotAuthorizedException e:" + e);
        } catch (QtsHttpForceTwoStepException e) {
            commandResultController.setErrorCode(134);
            DebugLog.log("====Login fail LOGIN_NEED_SETUP_TWO_STEP_VERIFICATION===");
            DebugLog.log("initSystemLogin() QtsHttpForceTwoStepException e:" + e);
        } catch (Exception e) {
            DebugLog.log("initSystemLogin() Exception e:" + e);
        }
        // Reached on every path, so the controller is handed this attempt's result, including a
        // null after any failure.
        commandResultController.setQdkSystem(system);
        return system;
    }

    /**
     * Makes two package queries: the first, with a type-only entry, returns the entry to track,
     * and the second returns its live status. The status goes into the controller via
     * setStationInstallStatus, and the raw package status is returned, or -1 when either step
     * fails. Error 82 marks a missing system object or a failing first query; 104 marks a lost
     * network.
     */
    @Override
    public int getStationInstallStatus(QBW_CommandResultController commandResultController) {
        int installStatus = -1;
        QtsHttpCancelController cancelController = new QtsHttpCancelController();
        QtsHttpSystem system = commandResultController.getQdkSystem();
        if (system != null) {
            try {
                SYSAppCenterQPKGEntry checkStation = new SYSAppCenterQPKGEntry();
                checkStation.setQpkgType(SYSAppCenterQPKGEntry.QPKG_TYPE_SYNC_SERVER);
                SYSAppCenterQPKGEntry qpkgEntryQueue = null;
                // The result of this first query is the entry passed to the second query, which
                // then refers to the installed or queued package.
                qpkgEntryQueue = system.getQPKGStatus(checkStation, cancelController);
                if (qpkgEntryQueue != null) {
                    try {
                        // Without a network the second query is skipped and -1 is returned with
                        // error 104.
                        if (QCL_NetworkCheck.isNetworkAvailable(mContext)) {
                            SYSAppCenterQPKGEntry qpkgEntry = system.getQPKGStatus(qpkgEntryQueue, cancelController);
                            // Runs before the return value is set, so the controller shows the
                            // translated state even when the raw status is unknown.
                            setStationInstallStatus(commandResultController, qpkgEntry, "getStationInstallStatus");
                            DebugLog.log("AuthController - Qsync Central getStationInstallStatus() status: " + qpkgEntry.getQpkgStatus());
                            installStatus = qpkgEntry.getQpkgStatus();
                        } else {
                            commandResultController.setErrorCode(104);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (commandResultController != null) {
                    commandResultController.setErrorCode(82);
                }
            }
        } else {
            if (commandResultController != null) {
                commandResultController.setErrorCode(82);
            }
        }

        return installStatus;
    }

    /**
     * Translates a raw package status into the controller's install state: 0 becomes 2, 1 becomes
     * 3, 2 becomes 4, 3 becomes 5 and any other value 0. For example status 1 with a download
     * percent of 40 sets state 3 and progress 40.
     */
    private void setStationInstallStatus(QBW_CommandResultController commandResultController,
            SYSAppCenterQPKGEntry entryStatus, String logTitle) {
        switch (entryStatus.getQpkgStatus()) {
        case 0:
            DebugLog.log(logTitle + ": queue");
            commandResultController.setStationInstallStatus(2);
            break;
        case 1:
            DebugLog.log(logTitle + ": download: " + entryStatus.getQpkgDownloadPercent() + "%");
            commandResultController.setStationInstallStatus(3);
            // A percent of -1 means none was reported, so the previous progress value is kept.
            if (entryStatus.getQpkgDownloadPercent() != -1) {
                commandResultController.setStationDownloadingProgress(entryStatus.getQpkgDownloadPercent());
            }
            break;
        case 2:
            DebugLog.log(logTitle + ": download complete");
            commandResultController.setStationInstallStatus(4);
            break;
        case 3:
            DebugLog.log(logTitle + ": install: " + entryStatus.getQpkgInstallPercent() + "%");
            commandResultController.setStationInstallStatus(5);
            if (entryStatus.getQpkgInstallPercent() != -1) {
                commandResultController.setStationInstallingProgress(entryStatus.getQpkgInstallPercent());
            }
            break;
        // Includes status 5, but installStation checks for 5 before calling here, so a finished
        // install never reaches this default from that path.
        default:
            DebugLog.log(logTitle + ": unknown");
            commandResultController.setStationInstallStatus(0);
        }
    }

    /**
     * Only HAL systems can allow a volume choice. The sync server entry in the app list must
     * report a selectable value of 1 or 3; pools (ZFS) or volumes are then added to the
     * controller, and true is returned only when more than one was added. Any exception, or a
     * missing or non-HAL system, returns false.
     */
    @Override
    public boolean isInstallStationVolumeSelectable(QBW_CommandResultController commandResultController) {
        int qsyncVolumeCount = 0;
        QtsHttpCancelController cancelController = new QtsHttpCancelController();
        QtsHttpSystem system = commandResultController.getQdkSystem();
        if (system != null && system.getSystemInfo().isHAL()) {
            try {
                ArrayList<SYSAvailableAppEntry> mAppList = system.getAvailableAppsList(cancelController);
                for (int idx = 0; idx < mAppList.size(); idx++) {
                    // The name match ignores case and the loop stops at the first match; with no
                    // match the checks below still run.
                    if (mAppList.get(idx).getQpkgName().equalsIgnoreCase("QsyncServer")) {
                        if (mAppList.get(idx).getInstallToVolumeSelectable() != 1
                                && mAppList.get(idx).getInstallToVolumeSelectable() != 3) {
                            return false;
                        }
                        break;
                    }
                }
                // ZFS systems list storage pools as the install targets; other systems list
                // volumes.
                if (system.isZfsSupport()) {
                    ArrayList<StorageSnapshotsPoolInfo> arrayList = system.getStorageSnapshotsPoolInfoList(cancelController);
                    if (arrayList != null) {
                        Iterator<StorageSnapshotsPoolInfo> it = arrayList.iterator();
                        while (it.hasNext()) {
                            StorageSnapshotsPoolInfo spInfo = it.next();
                            QCL_VolumeInfo pInfo = new QCL_VolumeInfo(true);
                            String volumeLabel = "";
                            try {
                                // Label is the storage_pool string followed by " :" and the pool
                                // ID; if the resource lookup fails the label stays empty and the
                                // pool is still counted.
                                volumeLabel = mContext.getString(R.string.storage_pool) + " :" + spInfo.getPoolID();
                            } catch (Exception e) {
                            }
                            pInfo.setVolumeLabel(volumeLabel);
                            pInfo.setVolumeNumber(spInfo.getPoolID());
                            commandResultController.setVolumeInfoArrayList(pInfo);
                            qsyncVolumeCount++;
                        }
                    }
                } else {
                    ArrayList<SYSVolumeInfo> volumeInfos = system.getVolumeInfo(cancelController);
                    // A single volume adds nothing, so the count stays 0 and the method returns
                    // false.
                    if (volumeInfos != null && volumeInfos.size() > 1) {
                        for (int i = 0; i < volumeInfos.size(); i++) {
                            // Volumes with a negative status are neither added nor counted; two
                            // volumes of which one is negative give a count of 1 and a false
                            // result.
                            if (volumeInfos.get(i).getVolumeStatus() < 0) {
                                continue;
                            }
                            QCL_VolumeInfo qclVolumeInfo = new QCL_VolumeInfo();
                            qclVolumeInfo.setVolumeLabel(volumeInfos.get(i).getVolumeLabel());
                            qclVolumeInfo.setVolumeNumber(volumeInfos.get(i).getVolumeNumber());
                            commandResultController.setVolumeInfoArrayList(qclVolumeInfo);
                            qsyncVolumeCount++;
                        }
                    }
                }
            } catch (Exception x) {
                x.printStackTrace();
                return false;
            }
            // For example two pools give a count of 2 and true; one pool gives 1 and false.
            return qsyncVolumeCount > 1;
        }
        return false;
    }

    /**
     * Blocks the calling thread: after the install request it polls the package status every 3 s
     * and then always waits a further 12 s. Success means a package status of 5; the loop also
     * ends on a status outside 0 to 3, a lost network (error 104) or any exception. A missing
     * system object or a failing request sets error 82.
     */
    @Override
    public boolean installStation(Object object, String volumeId, QBW_CommandResultController commandResultController, Handler progressDialogHandler) {
        DebugLog.log(TAG + "Qsync Agent installStation()");
        boolean installSuccess = false;
        long st = System.currentTimeMillis();
        QtsHttpCancelController cancelController = new QtsHttpCancelController();

        QtsHttpSystem system = commandResultController.getQdkSystem();
        if (system != null) {
            try {
                // State 1 marks the preparing step, before any status has been read.
                commandResultController.setStationInstallStatus(1);
                DebugLog.log("installStation: preparing");
                SYSAppCenterQPKGEntry checkStation = new SYSAppCenterQPKGEntry();
                checkStation.setQpkgType(SYSAppCenterQPKGEntry.QPKG_TYPE_SYNC_SERVER);
                SYSAppCenterQPKGEntry qpkgEntryQueue = system.getQPKGStatus(checkStation, cancelController);
                // When the install request returns false no polling happens and the result stays
                // false.
                if (system.installQPKG(qpkgEntryQueue, volumeId, cancelController)) {
                    while (true) {
                        SYSAppCenterQPKGEntry qpkgEntry;
                        try {
                            // The network is checked before each poll; losing it ends polling with
                            // error 104 and no success.
                            if (!QCL_NetworkCheck.isNetworkAvailable(mContext)) {
                                commandResultController.setErrorCode(104);
                                break;
                            }
                            qpkgEntry = system.getQPKGStatus(qpkgEntryQueue, cancelController);
                            DebugLog.log(TAG + "Qsync Agent installStation() status: " + qpkgEntry.getQpkgStatus());
                            // Checked before the translation below, so status 5 is never passed to
                            // setStationInstallStatus.
                            if (qpkgEntry.getQpkgStatus() == 5) {
                                installSuccess = true;
                                break;
                            }
                            setStationInstallStatus(commandResultController, qpkgEntry, "installStation");

                            // Message 10 asks the handler to refresh its progress display; an
                            // exception here, as anywhere in this try block, ends polling without
                            // success.
                            progressDialogHandler.sendEmptyMessage(10);

                            // Sets the polling interval; the status check below runs only after
                            // this sleep.
                            Thread.sleep(3000);
                        } catch (Exception ex) {
                            break;
                        }

                        DebugLog.log("installStation qpkg status:" + qpkgEntry.getQpkgStatus());
                        // Statuses 0 to 3 keep polling; any other value, for example 4, ends the
                        // loop with installSuccess still false.
                        if (qpkgEntry.getQpkgStatus() != 1
                                && qpkgEntry.getQpkgStatus() != 3
                                && qpkgEntry.getQpkgStatus() != 0
                                && qpkgEntry.getQpkgStatus() != 2) {
                            break;
                        }
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
                if (commandResultController != null) {
                    commandResultController.setErrorCode(82);
                }
            }
        } else {
            if (commandResultController != null) {
                commandResultController.setErrorCode(82);
            }
        }
        // This 12 s wait runs on every path, including failures and a missing system object.
        try {
            Thread.sleep(12000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        DebugLog.log(TAG + "Qsync AgentInstall() time: " + (System.currentTimeMillis() - st) + "ms ,result: " + installSuccess);
        return installSuccess;
    }

    /**
     * Enables the sync server by one of two paths, chosen by the server's sync version. A
     * cluster-capable version enables the package through the system object and returns its
     * result; other versions send the enable request through ListController with a temporary
     * session and report true. A null info object returns false with error 82 at once; every other
     * path then waits 18 s.
     */
    @Override
    public boolean enableStation(Object nasControlInfoObj, QBW_CommandResultController commandResultController, Handler progressDialogHandler) {
        DebugLog.log("QNAP----" + "enableStation()");
        long st = System.currentTimeMillis();
        boolean result = false;
        QCL_NASControlInfo nasControlInfo = (QCL_NASControlInfo) nasControlInfoObj;
        if (nasControlInfo != null) {
            QCL_Server server = nasControlInfo.getServer();
            // The version stored on the server record picks the path, so it must have been filled
            // by an earlier login.
            if (SyncUtils.isUseQsyncClustor(server.getQsyncVersion())) {
                QtsHttpSystem system = commandResultController.getQdkSystem();
                if (system != null) {
                    try {
                        SYSAppCenterQPKGEntry enableQsync = new SYSAppCenterQPKGEntry();
                        enableQsync.setQpkgType(SYSAppCenterQPKGEntry.QPKG_TYPE_SYNC_SERVER);
                        result = system.enableQPKG(enableQsync, new QtsHttpCancelController());
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (commandResultController != null) {
                            commandResultController.setErrorCode(82);
                        }
                    }
                } else {
                    if (commandResultController != null) {
                        commandResultController.setErrorCode(82);
                    }
                }
            } else {
                // The system object from the controller is needed here only for its sid.
                QtsHttpSystem system = commandResultController.getQdkSystem();
                if (system != null) {
                    String sid = system.getSid();
                    // The temporary session takes the server's credentials and the logged-in
                    // system's sid, so the enable request runs under the existing login.
                    QCL_Session tempSession = new QCL_Session(server.getName(), server.getHost(), server.getPortInt(), server.getUsername(), server.getPassword());
                    tempSession.setSid(sid);
                    tempSession.setServer(server);
                    // A fresh controller is passed, so errors from that call do not reach the
                    // caller, and the result is set to true without checking them.
                    ListController.setEnableQsyncStation(mContext, nasControlInfo.getConnectionIp(), nasControlInfo.getConnectionPort(), tempSession.getSid(), nasControlInfo.getServer(), new QBW_CommandResultController());
                    result = true;
                } else {
                    if (commandResultController != null) {
                        commandResultController.setErrorCode(82);
                    }
                }
            }
        } else {
            DebugLog.log("NASControlInfo is null");
            if (commandResultController != null) {
                commandResultController.setErrorCode(82);
            }
            return result;
        }
        // The fixed 18 s wait runs whenever info was present, whatever the outcome.
        try {
            Thread.sleep(18000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        DebugLog.log(TAG + "QsyncAgentEnable() time: " + (System.currentTimeMillis() - st) + "ms ,result: " + result);
        return result;
    }

    /**
     * Sends a GET to the file manager util request with no query and returns the "version" field
     * of the JSON reply. A null session, an empty or non-JSON reply, or any exception returns an
     * empty string.
     */
    public String getFileStationAppVersion(QCL_Session session, QBW_CommandResultController commandResultController) {
        String version = "";
        try {
            String server_host = "";
            if (session != null) {
                server_host = session.getServerHost();
            }
            if (server_host != "") {
                String app_path = "/cgi-bin/filemanager/utilRequest.cgi";
                String query = "";
                String destUrl = session.getSSL() + server_host + session.getPort() + app_path + query;
                DebugLog.log("destUrl: " + destUrl);
                String response = "";
                // getSSL holds the URL scheme prefix; a true flag to setRequest selects a plain
                // HTTP connection and false an HTTPS one.
                if (session.getSSL().equals("http://")) {
                    response = setRequest(session, null, destUrl, true, commandResultController);
                } else {
                    response = setRequest(session, null, destUrl, false, commandResultController);
                }
                DebugLog.log("response: " + response.toString());
                // An empty reply from setRequest makes the JSON parse throw, which the catch turns
                // into an empty version.
                JSONObject jsonObj = new JSONObject(response);
                if (jsonObj.has("version")) {
                    version = jsonObj.getString("version");
                }
            }
        } catch (Exception e) {
            DebugLog.log(e);
        }
        return version;
    }

    @Override
    public QBW_SecurityLoginInfo cancelSecurityLogin(int twoStepVerifyType, String Sid, QCL_Server server, QBW_CommandResultController commandResultController) {
        return null;
    }

    @Override
    public void updateQDKServerInfo(QCL_Session session) {
    }

    @Override
    public boolean enableWebServer(Object nasControlInfoObj, QBW_CommandResultController commandResultController) {
        return false;
    }

    @Override
    public boolean validateStationStatus(QCL_Session session, QBW_CommandResultController commandResultController) {
        return true;
    }

    @Override
    public QBW_SecurityLoginInfo startSecurityLogin(int twoStepVerifyType, QCL_Server server, QBW_CommandResultController commandResultController) {
        return null;
    }

    @Override
    public QCL_Session loginWithSecurityLogin(QBW_AuthInfo authInfo, QBW_SecurityLoginInfo verifyInfo, QBW_CommandResultController commandResultController) {
        return null;
    }

    /**
     * Repeats the login after a two-step challenge, using the address, port and connection type of
     * the controller's last attempt and the given tipType. The reply's status and sid go to
     * loginFillData, which builds the session; the method returns the default empty session unless
     * loginFillData replaced it.
     */
    @Override
    public QCL_Session loginTwoStepVerification(QBW_AuthInfo authInfo_ArrayList, QBW_CommandResultController commandResultController, int tipType) {
        // A one-element array, so loginFillData can replace the session object.
        QCL_Session session[] = new QCL_Session[]{new QCL_Session()};

        QCL_Server server = authInfo_ArrayList.getServer();
        String connectAddr = commandResultController.getLastConnectionIP();
        String port = commandResultController.getLastConnectionPort();
        int tryConnectType = commandResultController.getLastConnectIPType();

        VlinkController1_1 vlinkController = authInfo_ArrayList.getVlinkController();
        QBW_LoginStatusListener loginStatusListener = authInfo_ArrayList.getLoginStatusListener();
        SyncUtils.BreakFlag breakFlag = new SyncUtils.BreakFlag();

        CgiResult cgiResult = new CgiResult(CommonResource.getApplicationContext());

        try {
            // One-element arrays act as out-parameters that loginFillData updates.
            boolean certificateException[] = {false};
            boolean bCheckMac0[] = {true};
            boolean bSameNasConfirmSuccess[] = {false};

            QCL_IPInfoItem connectItem = null;
            // Finds the address entry of the last tried type; loginFillData needs it for the
            // user-input-port retry, and it stays null when none matches.
            if (authInfo_ArrayList != null && authInfo_ArrayList.getIPInfoList() != null) {
                for (QCL_IPInfoItem ipInfoItem : authInfo_ArrayList.getIPInfoList()) {
                    if (ipInfoItem.getConnectIPType() == tryConnectType) {
                        connectItem = ipInfoItem;
                        break;
                    }
                }
            }
            HashMap<String, String> alreadyTryPortList = new HashMap<>();
            // Marks the last port as tried so that loginFillData's fallback port attempts do not
            // repeat it.
            alreadyTryPortList.put(port, port);
            String userInputPort = server.getPort();
            // Here a first login is decided only by a missing stored firmware version, which is
            // looser than the test in login.
            boolean bIsFirstLogin = TextUtils.isEmpty(server.getFWversion());
            // Example: type 4 gives method 5 and a 60000 ms timeout; type 1 gives method 0 and
            // 30000 ms.
            int tryConnectMethod = getMethodByConnectType(tryConnectType);
            int httpTimeout = getConnectionTimeout(tryConnectMethod);
            String loginResponse = cgiResult.LoginTwoStep(connectAddr, port, tryConnectType, tipType, server, httpTimeout, commandResultController);

            int statusRequest = -1;
            String sidValue = "";
            // With an empty reply statusRequest stays -1, so loginFillData sets error 2 and runs
            // the station check.
            if (!TextUtils.isEmpty(loginResponse)) {
                ObjectMapper objectMapper = new ObjectMapper();
                objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
                objectMapper.configure(MapperFeature.ACCEPT_CASE_INSENSITIVE_PROPERTIES, true);
                JsonNode root = null;
                try {
                    root = objectMapper.readTree(loginResponse);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                statusRequest = root.at("/status").asInt();
                sidValue = root.at("/sid").asText();
            }
            final SysinfoReq parsedSystemInfo[] = new SysinfoReq[]{null};
            // Identity info is passed as null, so loginFillData always fetches it again with the
            // new sid.
            int result = loginFillData(session, loginResponse,
                    statusRequest, sidValue, server, port, null, connectAddr, port, authInfo_ArrayList, bIsFirstLogin,
                    certificateException, bCheckMac0, bSameNasConfirmSuccess, alreadyTryPortList, userInputPort, connectAddr, tryConnectType,
                    connectItem, vlinkController, loginStatusListener, breakFlag, commandResultController, tipType, parsedSystemInfo);
            // BREAK covers both a finished login and a stopping error; the session is returned
            // either way.
            if (result == LOGIN_FILL_RESULT_BREAK) {
                return session[0];
            } else if (result == LOGIN_FILL_RESULT_NOT_SYNC_USER) {
                // Do nothing
            } else if (result == LOGIN_FILL_RESULT_FINISH) {
                // FINISH means the identity check found a different NAS; error 12 stops further
                // attempts.
                commandResultController.setErrorCode(12);
                commandResultController.setContinueLogin(false);
                DebugLog.log("Login fail, cuid or mac0 error @1");
                return session[0];
            }
        } catch (Exception e) {
            DebugLog.log(e);
        }
        return session[0];
    }

    /**
     * Uses the last connection of the controller; the timeout follows the connection type, for
     * example type 3 gives method 2 and 60000 ms.
     */
    @Override
    public int sendSecurityCodeByMail(QCL_Server server, QBW_CommandResultController ctx) {
        String host = ctx.getLastConnectionIP();
        String port = ctx.getLastConnectionPort();
        int tryConnectType = ctx.getLastConnectIPType();
        int method = getMethodByConnectType(tryConnectType);
        int httpTimeout = getConnectionTimeout(method);
        CgiResult cgiResult = new CgiResult(CommonResource.getApplicationContext());
        return cgiResult.sendEmergencyCodeByMail(server, host, port, httpTimeout, ctx);
    }

    /**
     * Same connection reuse as sendSecurityCodeByMail; the question text comes back as CgiResult
     * returns it.
     */
    @Override
    public String getSecurityQuestion(QCL_Server server, QBW_CommandResultController ctx) {

        String host = ctx.getLastConnectionIP();
        String port = ctx.getLastConnectionPort();
        int tryConnectType = ctx.getLastConnectIPType();
        int method = getMethodByConnectType(tryConnectType);
        int httpTimeout = getConnectionTimeout(method);
        CgiResult cgiResult = new CgiResult(CommonResource.getApplicationContext());

        return cgiResult.getSecurityQuestion(server, host, port, httpTimeout, ctx);
    }

    /**
     * Maps the default locale to the three-letter language code used for security questions.
     * Chinese is split by country, TW giving TCH and any other country SCH; for example ja gives
     * JPN, and a language with no match gives ENG.
     */
    public static String securityQuestionLanguageMapping() {
        String language = "";
        String country = "";
        // If reading the locale throws, the language becomes ENG, which matches no branch below
        // and so also ends in ENG.
        try {
            language = Locale.getDefault().getLanguage();
            DebugLog.log("language = " + language);
            country = Locale.getDefault().getCountry();
            DebugLog.log("country is " + country);
        } catch (Exception e) {
            DebugLog.log("e = " + e);
            language = "ENG";
        }
        // Only the zh test is case-sensitive; all the other comparisons ignore case.
        if (language.equals("zh")) {
            if (country.equalsIgnoreCase("TW")) {
                return "TCH";
            } else {
                return "SCH";
            }
        } else if (language.equalsIgnoreCase("ja")) {
            return "JPN";
        } else if (language.equalsIgnoreCase("ro")) {
            return "ROM";
        } else if (language.equalsIgnoreCase("el")) {
            return "GRK";
        } else if (language.equalsIgnoreCase("ge")) {
            return "GER";
        } else if (language.equalsIgnoreCase("es")) {
            return "SPA";
        } else if (language.equalsIgnoreCase("pl")) {
            return "POL";
        } else if (language.equalsIgnoreCase("nl")) {
            return "DUT";
        } else if (language.equalsIgnoreCase("cz")) {
            return "CZE";
        } else if (language.equalsIgnoreCase("it")) {
            return "ITA";
        } else if (language.equalsIgnoreCase("pt")) {
            return "POR";
        } else if (language.equalsIgnoreCase("hu")) {
            return "HUN";
        } else if (language.equalsIgnoreCase("fi")) {
            return "FIN";
        } else if (language.equalsIgnoreCase("fr")) {
            return "FRE";
        } else if (language.equalsIgnoreCase("ko")) {
            return "KOR";
        } else if (language.equalsIgnoreCase("th")) {
            return "THA";
        } else if (language.equalsIgnoreCase("ru")) {
            return "RUS";
        } else if (language.equalsIgnoreCase("da")) {
            return "DAN";
        } else if (language.equalsIgnoreCase("nb")) {
            return "NOR";
        } else if (language.equalsIgnoreCase("tr")) {
            return "TUR";
        } else if (language.equalsIgnoreCase("sv")) {
            return "SWE";
        } else if (language.equalsIgnoreCase("es")) {
            return "ESM";
        } else if (language.equalsIgnoreCase("en")) {
            return "ENG";
        } else {
            return "ENG";
        }

    }

    /**
     * Checks that the session's NAS still answers through ListController.verifyNasStatus with a
     * 10000 ms timeout. It returns that result and sets error 0 on success or 2 on failure; a null
     * session or empty host gives false with error 2.
     */
    @Override
    public boolean verify(QCL_Session session, QBW_CommandResultController ctx) {
        boolean verifySustained = false;
        try {
            if (session != null) {
                // A null controller is replaced with a new one, so the status call always has one;
                // the caller then receives no error code.
                if (ctx == null) {
                    ctx = new QBW_CommandResultController();
                } else {
                    // Clears a previous cancel so an earlier cancelled operation does not abort
                    // this check.
                    ctx.resetCancel();
                }
                String server_host = session.getServerHost();
                if (SyncUtils.isStringNotEmpty(server_host)) {

                    verifySustained = ListController.verifyNasStatus(session, mContext, 10000, ctx);
                    // Debug override that forces a failed check, reported as error 2.
                    if (SystemConfig.SYSTEM_DEBUG_MODE && mTestHBSWorking) {
                        verifySustained = false;
                    }
                    if (verifySustained) {
                        if (ctx != null) {
                            ctx.setErrorCode(0);
                        }
                    } else {
                        if (ctx != null) {
                            ctx.setErrorCode(2);
                        }
                    }
                } else {
                    if (ctx != null) {
                        ctx.setErrorCode(2);
                    }
                }
            } else {
                if (ctx != null) {
                    ctx.setErrorCode(2);
                }
            }
        } catch (Exception e) {
            DebugLog.log(e);
        }
        return verifySustained;
    }

    /**
     * Sends authLogout with the session's sid; any non-empty reply counts as success, clears the
     * session sid and sets error 0. Otherwise error 2 is set, unless the controller was cancelled.
     */
    @Override
    public boolean logout(QCL_Session session, QBW_CommandResultController ctx) {
        boolean logoutSustained = false;
        if (session != null) {
            try {
                String server_host = session.getServerHost();
                if (server_host != "") {
                    DebugLog.log("user.getServerHost(): " + session.getServerHost());
                    DebugLog.log("user.getPort(): " + session.getPort());
                    String app_path = "/cgi-bin/authLogout.cgi";
                    // The sid travels in the query string together with logout=1.
                    String query = "?sid=" + session.getSid() + "&logout=1";
                    String destUrl = session.getSSL() + session.getServerHost() + session.getPort() + app_path + query;
                    DebugLog.log("destUrl: " + destUrl);
                    String response = "";
                    if (session.getSSL().equals("http://")) {
                        response = setRequest(session, null, destUrl, true, ctx);
                    } else {
                        response = setRequest(session, null, destUrl, false, ctx);
                    }
                    DebugLog.log("response: " + response.toString());
                    // The reply's content is not examined; its length alone decides success.
                    if (response != null && response.length() > 0) {
                        logoutSustained = true;
                        session.setSid("");
                        if (ctx != null) {
                            ctx.setErrorCode(0);
                        }
                    }
                }
            } catch (Exception e) {
                DebugLog.log(e);
            }
        }
        // The early return keeps the error-2 fallback below from running after a success.
        if (logoutSustained)
            return logoutSustained;
        if (ctx != null && !ctx.isCancelled()) {
            ctx.setErrorCode(2);
        }
        return logoutSustained;
    }

    /**
     * Requests the net_setting subfunction and returns the first MAC address from the XML reply in
     * upper case. If the list is empty, the single MAC field is used; a null session or any
     * exception gives an empty string.
     */
    public String getNASMac0Info(QCL_Session tempSession, QBW_CommandResultController ctx) {
        String entrance = "/cgi-bin/sys/sysRequest.cgi";
        final String subfunc = "net_setting";
        String xmlData = "";
        String macAddress = "";

        if (tempSession == null)
            return "";
        try {
            String server_host = tempSession.getServerHost();
            if (server_host != "") {
                // A random count from 0 to 99999 gives each request a different query string.
                int count = (int) (Math.random() * 100000);
                String query = "?subfunc=" + subfunc + "&count=" + count + "&sid=" + tempSession.getSid();
                String destUrl = tempSession.getSSL() + server_host + tempSession.getPort() + entrance + query;
                DebugLog.log("destUrl: " + destUrl);
                if (tempSession.getSSL().equals("http://")) {
                    xmlData = setRequest(tempSession, null, destUrl, true, ctx);
                } else {
                    xmlData = setRequest(tempSession, null, destUrl, false, ctx);
                }
                DebugLog.log("response: " + xmlData.toString());
            }

            // Parsing runs even when no request was sent, with empty input.
            XMLGettersSettersGetAllMacAddress xmlGetter = new XMLGettersSettersGetAllMacAddress();
            QCL_SaxXMLParser parser = new QCL_SaxXMLParser(xmlData, xmlGetter);
            XMLGettersSettersGetAllMacAddress parseData = (XMLGettersSettersGetAllMacAddress) parser.getParseData();

            // The list entry takes precedence; the single field is a fallback for an empty first
            // entry.
            ArrayList<String> macAddressList = parseData.getAllMacAddressList();
            if (macAddressList != null && macAddressList.size() > 0) {
                macAddress = macAddressList.get(0);
            }
            if (macAddress == null || macAddress.isEmpty()) {
                macAddress = parseData.getMacAddress();
            }

        } catch (Exception e) {
            DebugLog.log(e);
            return "";
        }

        // Only non-empty values are upper-cased; a null result is returned as an empty string.
        if (macAddress != null) {
            if (!macAddress.isEmpty()) {
                macAddress = macAddress.toUpperCase();
            }
        } else {
            macAddress = "";
        }

        return macAddress;
    }

    /**
     * Reads MAC0 from the identity info request sent without a login. The host name is first
     * resolved to an IP, and the twelve characters are regrouped into colon pairs in upper case.
     * The controller's error code is translated to a login code, and any exception, including
     * malformed JSON, sets 88.
     */
    public String getMAC0BeforeLogin(QCL_Server server, String IPAddr, int method, String Port, QBW_CommandResultController ctx) {
        String MAC0 = "";
        String setNasIpAddr = QCL_BoxServerUtil.transferHostNameToIP(IPAddr);
        try {
            int httpTimeout = getConnectionTimeout(method);
            CgiResult cgiResult = new CgiResult(CommonResource.getApplicationContext());
            String requestResult = cgiResult.getQsyncNasIdInfoWithoutLogin(setNasIpAddr, Port, server, httpTimeout, ctx);
            // An empty reply leaves MAC0 empty but still translates the error code below.
            if (!requestResult.equals("")) {
                JSONObject jsonObj = new JSONObject(requestResult);
                if (requestResult.contains("MAC0")) {
                    MAC0 = jsonObj.getString("MAC0");
                    // Example: "0011aabbccdd" becomes "00:11:AA:BB:CC:DD".
                    MAC0 = (MAC0.substring(0, 2) + ":" + MAC0.substring(2, 4) + ":" + MAC0.substring(4, 6) + ":" + MAC0.substring(6, 8) + ":" + MAC0.substring(8, 10) + ":" + MAC0.substring(10)).toUpperCase();
                }
            }
            if (ctx != null) {
                // The controller holds a command result code at this point; the conversion turns
                // it into the matching login result code.
                ctx.setErrorCode(CgiResult.CommandResultCodeToLoginResultCode(ctx.getErrorCode()));
            }
        } catch (Exception e) {
            DebugLog.log(e);
            if (ctx != null) {
                ctx.setErrorCode(88);
            }
        }
        return MAC0;
    }

    /**
     * Asks for the NAS verify status without a login, only to learn whether that call leaves error
     * 97. The answer goes into isCgiNotFound[0], which checkInstallQsyncStation reads; an
     * exception leaves the flag as it was.
     */
    public static void verifyIsInstallQsyncQpkg(boolean[] isCgiNotFound, Context context, QCL_Server server, String IPAddr, int method, String Port, QBW_CommandResultController ctx) {

        int httpTimeout = AuthController.getConnectionTimeout(method);
        try {
            CgiResult cgiResult = new CgiResult(context);
            cgiResult.getVerifyNasStatus(IPAddr, Port, null, server, httpTimeout, ctx);
            if (ctx != null) {
                // Must be read before the conversion below, which may change the code.
                if (ctx.getErrorCode() == 97) {
                    isCgiNotFound[0] = true;
                } else {
                    isCgiNotFound[0] = false;
                }
                ctx.setErrorCode(CgiResult.CommandResultCodeToLoginResultCode(ctx.getErrorCode()));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches the identity info without a session and maps it with Jackson, ignoring unknown
     * fields and letter case, into a qsyncPrepare whose MAC0 is then regrouped. Error 97 sets
     * isCgiNotFound[0]. Any exception, including a parse failure, gives null and error 88, which
     * login treats as a connection failure.
     */
    public static qsyncPrepare getQsyncNasIdInfo(boolean[] isCgiNotFound, QCL_Server server, String getNasInfoTryIpAddr, int connectMethod, String getNasInfoTryPort, QBW_CommandResultController ctx) {
        qsyncPrepare qsyncPrepareObj = null;
        try {
            int httpTimeout = getConnectionTimeout(connectMethod);
            CgiResult cgiResult = new CgiResult(CommonResource.getApplicationContext());

            String response = cgiResult.getQsyncNasIdInfoWithoutLogin(getNasInfoTryIpAddr, getNasInfoTryPort, server, httpTimeout, ctx);
            // A fresh mapper per call with lenient settings, so extra or differently-cased fields
            // in the reply do not fail the parse.
            ObjectMapper objectMapper = new ObjectMapper();
            objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            objectMapper.configure(MapperFeature.ACCEPT_CASE_INSENSITIVE_PROPERTIES, true);
            if (!TextUtils.isEmpty(response)) {
                // An empty reply skips the parse and returns null, which
                // checkNasIdInfoValidBeforeLogin treats as invalid.
                qsyncPrepareObj = objectMapper.readValue(response, qsyncPrepare.class);
                processMac0(qsyncPrepareObj);
            }
            // The 97 test must come before the code conversion on the next lines.
            if (ctx != null) {
                if (ctx.getErrorCode() == 97) {
                    isCgiNotFound[0] = true;
                } else {
                    isCgiNotFound[0] = false;
                }
                ctx.setErrorCode(CgiResult.CommandResultCodeToLoginResultCode(ctx.getErrorCode()));
            }

        } catch (Exception e) {
            DebugLog.log(e);
            if (ctx != null) {
                ctx.setErrorCode(88);
            }
        }
        return qsyncPrepareObj;
    }

    /**
     * Same as getQsyncNasIdInfo but sends the login sid and does not report the 97 case;
     * loginFillData and WaitNASBootingCompleted use it once a sid exists.
     */
    public static qsyncPrepare getQsyncNasIdInfoAfterLogin(String SID, QCL_Server server, String getNasInfoTryIpAddr, int connectMethod, String getNasInfoTryPort, QBW_CommandResultController ctx) {
        qsyncPrepare qsyncPrepareObj = null;
        try {
            int httpTimeout = getConnectionTimeout(connectMethod);
            CgiResult cgiResult = new CgiResult(CommonResource.getApplicationContext());

            String response = cgiResult.getQsyncNasIdInfoAfterLogin(SID, getNasInfoTryIpAddr, getNasInfoTryPort, server, httpTimeout, ctx);
            ObjectMapper objectMapper = new ObjectMapper();
            objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            objectMapper.configure(MapperFeature.ACCEPT_CASE_INSENSITIVE_PROPERTIES, true);
            if (!TextUtils.isEmpty(response)) {
                qsyncPrepareObj = objectMapper.readValue(response, qsyncPrepare.class);
                processMac0(qsyncPrepareObj);
            }
            // Parse failures skip this conversion and set 88 in the catch instead.
            if (ctx != null) {
                ctx.setErrorCode(CgiResult.CommandResultCodeToLoginResultCode(ctx.getErrorCode()));
            }

        } catch (Exception e) {
            DebugLog.log(e);
            if (ctx != null) {
                ctx.setErrorCode(88);
            }
        }
        return qsyncPrepareObj;
    }

    /**
     * Expects MAC0 as twelve characters without separators and rewrites it in place as six
     * colon-separated upper-case pairs; null or empty values stay as they are. For example
     * "a1b2c3d4e5f6" becomes "A1:B2:C3:D4:E5:F6".
     */
    private static void processMac0(qsyncPrepare qsyncPrepareObj) {
        if (qsyncPrepareObj != null && SyncUtils.isStringNotEmpty(qsyncPrepareObj.getMAC0())) {
            String MAC0 = qsyncPrepareObj.getMAC0();
            MAC0 = (MAC0.substring(0, 2) + ":" + MAC0.substring(2, 4) + ":" + MAC0.substring(4, 6) + ":"
                    + MAC0.substring(6, 8) + ":" + MAC0.substring(8, 10) + ":" + MAC0.substring(10)).toUpperCase();
            qsyncPrepareObj.setMAC0(MAC0);
        }
    }

    /**
     * Returns the trimmed text of the first version element inside the first firmware element; any
     * missing element, text node or document gives an empty string. For example a version element
     * holding " X " gives "X".
     */
    public String parseFirmwareVersion(Document doc) {
        if (doc != null) {
            // Normalizing merges adjacent text nodes, so item(0) below holds the whole text of the
            // element.
            doc.getDocumentElement().normalize();

            DebugLog.log("Xml document root: " + doc.getDocumentElement().getNodeName());

            // Only the first firmware element found anywhere in the document is read.
            NodeList firmwareNodeList = doc.getElementsByTagName("firmware");
            if (firmwareNodeList != null) {
                Element firmwareElement = (Element) firmwareNodeList.item(0);
                if (firmwareElement != null && firmwareElement.hasChildNodes()) {
                    NodeList versionNodeList = firmwareElement.getElementsByTagName("version");
                    if (versionNodeList != null) {
                        Element versionElement = (Element) versionNodeList.item(0);
                        if (versionElement != null) {
                            // The first child node of the version element is expected to be its
                            // text.
                            versionNodeList = versionElement.getChildNodes();
                            if (versionNodeList != null && versionNodeList.item(0) != null) {
                                String firmwareVersion = versionNodeList.item(0).getNodeValue();
                                DebugLog.log("Firmware Version: " + firmwareVersion);
                                return firmwareVersion != null ? firmwareVersion.trim() : "";
                            } else {
                                DebugLog.log("versionNodeList or versionNodeList.item(0) is null! wth!?");
                            }
                        } else {
                            DebugLog.log("versionNode is null! wth!?");
                        }
                    } else {
                        DebugLog.log("versionNodeList is null! wth!?");
                    }
                }
            }
        } else {
            DebugLog.log("doc is null! wth!?");
        }
        return "";
    }

    /**
     * Same lookup as parseFirmwareVersion, using the first modelName element inside the first
     * model element.
     */
    public String parseModelName(Document doc) {
        if (doc != null) {
            doc.getDocumentElement().normalize();

            DebugLog.log("Xml document root: " + doc.getDocumentElement().getNodeName());

            NodeList modelNodeList = doc.getElementsByTagName("model");
            if (modelNodeList != null) {
                Element modelElement = (Element) modelNodeList.item(0);
                if (modelElement != null && modelElement.hasChildNodes()) {
                    NodeList modelNameNodeList = modelElement.getElementsByTagName("modelName");
                    if (modelNameNodeList != null) {
                        Element modelNameElement = (Element) modelNameNodeList.item(0);
                        if (modelNameElement != null) {
                            modelNameNodeList = modelNameElement.getChildNodes();
                            if (modelNameNodeList != null && modelNameNodeList.item(0) != null) {
                                String modelName = modelNameNodeList.item(0).getNodeValue();
                                DebugLog.log("modelName: " + modelName);
                                return modelName != null ? modelName.trim() : "";
                            } else {
                                DebugLog.log("nameNodeList or versionNodeList.item(0) is null! wth!?");
                            }
                        } else {
                            DebugLog.log("modelNameElement is null! wth!?");
                        }
                    } else {
                        DebugLog.log("modelNameNodeList is null! wth!?");
                    }
                } else {
                    DebugLog.log("modelElement is null or has no child nodes! wth!?");
                }
            } else {
                DebugLog.log("modelNodeList is null! wth!?");
            }
        } else {
            DebugLog.log("doc is null! wth!?");
        }
        return "";
    }

    /**
     * Passes a login method of -1, so the timeout is taken from the session's own login method,
     * which requires a non-null session.
     */
    private String setRequest(QCL_Session session, QCL_Server server, String destUrl, boolean inWifi,
            QBW_CommandResultController ctx) {
        return setRequest(session, server, destUrl, inWifi, -1, ctx);
    }

    /**
     * Sends a GET and returns the body, with each line followed by "\n", or an empty string on
     * failure or cancellation. The error code records why it failed: 48 for a timeout, 4 for EOF,
     * 41 for a certificate problem and 2 for other I/O errors; none is set once the controller is
     * cancelled, and other exceptions are only logged.
     */
    private String setRequest(QCL_Session session, QCL_Server server, String destUrl, boolean inWifi, int loginMethod,
            QBW_CommandResultController ctx) {
        StringBuilder respond = null;
        try {
            // true builds an HttpURLConnection, false an HttpsURLConnection; both branches
            // otherwise set the same headers and timeouts.
            if (inWifi) {
                URL url = new URL(destUrl);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setUseCaches(false);
                conn.setDoOutput(false);
                conn.setDoInput(true);
                conn.setRequestMethod("GET");
                // The app version comes from QsyncApplication and is appended to the fixed
                // User-Agent text.
                conn.setRequestProperty("User-Agent",
                        "QNAP Qsync for Android " + QsyncApplication.getVersion());

                // The unique ID comes from the server if given, else from the session's server,
                // else is empty; getXForwardIpByServerUniqueId returns an IP only for loopback
                // URLs.
                String xForwardIp = getXForwardIpByServerUniqueId((server != null) ? server.getUniqueID() : (session != null ? session.getServer().getUniqueID() : ""), destUrl);
                if (xForwardIp != null && xForwardIp.length() > 0) {
                    conn.setRequestProperty("X-Forwarded-For", xForwardIp);
                }

                // A loginMethod of 5 ends with 60000 ms for both timeouts; any other non-negative
                // value ends with the 30000 ms default.
                if (loginMethod >= 0) {
                    if (loginMethod == 6) {
                        DebugLog.log("loginMethod: " + loginMethod);
                        conn.setConnectTimeout(60000);
                        conn.setReadTimeout(60000);
                    }
                    if (loginMethod == 5) {
                        DebugLog.log("loginMethod: " + loginMethod);
                        conn.setConnectTimeout(60000);
                        conn.setReadTimeout(60000);
                    } else {
                        conn.setConnectTimeout(DEFAULT_CONNECT_TIMEOUT);
                        conn.setReadTimeout(DEFAULT_CONNECT_TIMEOUT);
                    }
                } else {
                    // With no explicit method, the session's login method decides between 60000
                    // and 30000 ms through HttpRequestUtil.
                    if (HttpRequestUtil.isLongTimeoutConnectionType(session.getLoginMethod())) {
                        conn.setConnectTimeout(60000);
                        conn.setReadTimeout(60000);
                    } else {
                        conn.setConnectTimeout(DEFAULT_CONNECT_TIMEOUT);
                        conn.setReadTimeout(DEFAULT_CONNECT_TIMEOUT);
                    }
                }

                // The open connection is held on the controller while the request runs; the
                // finally block always hands it null afterwards.
                if (ctx != null) {
                    ctx.setHttpUrlConnection(conn);
                }

                // getInputStream sends the request; failures from here are sorted into error codes
                // by the catch blocks below.
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(conn.getInputStream()));
                String line;
                respond = new StringBuilder();
                while ((line = reader.readLine()) != null) {
                    // Every line is followed by "\n", so a non-empty body always ends with a
                    // newline.
                    respond.append(line + "\n");
                    // Cancellation is checked after each line; a cancelled read disconnects and
                    // returns an empty string rather than a partial body.
                    if (ctx != null && ctx.isCancelled()) {
                        conn.disconnect();
                        respond = null;
                        break;
                    }
                }
                // The reader is closed only on the normal path.
                reader.close();
            } else {
                URL url = new URL(destUrl);
                // The HTTPS branch mirrors the plain branch; the only extra step is the
                // CommonResource setup on the next line.
                HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
                // Receives the server unique ID and its certificate-pass flag, taken from the
                // server or else the session's server, before any request property is set.
                CommonResource.setConnectionInfo(conn, (server != null) ? server.getUniqueID() : (session != null ? session.getServer().getUniqueID() : ""), (server != null) ? server.isSslCertificatePass() : (session != null ? session.getServer().isSslCertificatePass() : false), null);
                conn.setUseCaches(false);
                conn.setDoOutput(false);
                conn.setDoInput(true);
                conn.setRequestMethod("GET");
                conn.setRequestProperty("User-Agent",
                        "QNAP Qsync for Android " + QsyncApplication.getVersion());
                String xForwardIp = getXForwardIpByServerUniqueId((server != null) ? server.getUniqueID() : (session != null ? session.getServer().getUniqueID() : ""), destUrl);
                if (xForwardIp != null && xForwardIp.length() > 0) {
                    conn.setRequestProperty("X-Forwarded-For", xForwardIp);
                }

                if (loginMethod >= 0) {
                    if (loginMethod == 6) {
                        DebugLog.log("loginMethod: " + loginMethod);
                        conn.setConnectTimeout(60000);
                        conn.setReadTimeout(60000);
                    }
                    if (loginMethod == 5) {
                        DebugLog.log("loginMethod: " + loginMethod);
                        conn.setConnectTimeout(60000);
                        conn.setReadTimeout(60000);
                    } else {
                        conn.setConnectTimeout(DEFAULT_CONNECT_TIMEOUT);
                        conn.setReadTimeout(DEFAULT_CONNECT_TIMEOUT);
                    }
                } else {
                    if (HttpRequestUtil.isLongTimeoutConnectionType(session.getLoginMethod())) {
                        conn.setConnectTimeout(60000);
                        conn.setReadTimeout(60000);
                    } else {
                        conn.setConnectTimeout(DEFAULT_CONNECT_TIMEOUT);
                        conn.setReadTimeout(DEFAULT_CONNECT_TIMEOUT);
                    }
                }

                if (ctx != null) {
                    ctx.setHttpUrlConnection(conn);
                }

                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(conn.getInputStream()));
                String line;
                respond = new StringBuilder();
                while ((line = reader.readLine()) != null) {
                    respond.append(line + "\n");
                    if (ctx != null && ctx.isCancelled()) {
                        conn.disconnect();
                        respond = null;
                        break;
                    }
                }
                reader.close();
            }
        } catch (SocketTimeoutException ste) {
            // Cancelled requests keep whatever code was set before, so a cancel does not turn into
            // a timeout error.
            if (ctx != null && !ctx.isCancelled()) {
                ctx.setErrorCode(48);
            }
            DebugLog.log(ste);
        } catch (EOFException eofe) {
            if (ctx != null && !ctx.isCancelled()) {
                ctx.setErrorCode(4);
            }
            DebugLog.log(eofe);
        } catch (SSLHandshakeException sslhe) {
            if (ctx != null && !ctx.isCancelled()) {
                ctx.setErrorCode(41);
            }
            DebugLog.log(sslhe);
        } catch (IOException ie) {
            if (ctx != null) {
                // Matched on the message text, since this case arrives as a plain IOException
                // rather than a handshake exception.
                if (ie.getMessage() != null && ie.getMessage().contains("was not verified")) {
                    if (!ctx.isCancelled()) {
                        ctx.setErrorCode(41);
                    }
                } else if (!ctx.isCancelled()) {
                    ctx.setErrorCode(2);
                }
            }
            DebugLog.log(ie);
        } catch (Exception e) {
            DebugLog.log(e);
        } finally {
            if (ctx != null) {
                ctx.setHttpUrlConnection(null);
            }
        }
        // Never returns null: failures and cancellations both give an empty string.
        return (respond != null) ? respond.toString() : "";
    }

    /**
     * Starts with a retry count of 0.
     */
    @Override
    public int getQsyncSid(QCL_Session session, QBW_CommandResultController commandResultController) {
        return getQsyncSid(session, 0, commandResultController);
    }

    /**
     * Copies the login sid into the sync sid and reports WMF2_SUCCESS without any request.
     */
    public int getQsyncSid(QCL_Session session, int retryCount, QBW_CommandResultController commandResultController) {
        session.setQsyncSid(session.getSid());
        return WMF2_SUCCESS;
    }

    /**
     * Asks for the info via qbox_get_qbox_info with the session sid. Success needs both
     * qbox_function_enable and qbox_user_enable equal to 1; otherwise the sync sid is cleared, and
     * a disabled function takes precedence over a disabled user. For example function 1 and user 0
     * gives WMF2_NOT_QSYNC_USER; function 2 and user 2 gives WMF2_FAILED.
     */
    public int verifyQsyncSid(QCL_Session session, QBW_CommandResultController ctx) {
        int result;
        int qbox_function_enable = 0;
        int qbox_user_enable = 0;
        try {
            String app_path = "/cgi-bin/filemanager/utilRequest.cgi";
            // The sid goes in the query string.
            String query = "?func=qbox_get_qbox_info&sid=" + session.getSid();
            String destUrl = session.getSSL() + session.getServerHost() + session.getPort() + app_path + query;
            DebugLog.log("destUrl: " + destUrl);

            String response = "";
            if (session.getSSL().equals("http://")) {
                response = setRequest(session, null, destUrl, true, ctx);
            } else {
                response = setRequest(session, null, destUrl, false, ctx);
            }
            DebugLog.log("response: " + response);

            // An empty reply leaves both flags at 0, so the result is WMF2_QSYNC_NOT_ENABLE.
            if (SyncUtils.isStringNotEmpty(response)) {
                JSONObject obj = new JSONObject(response);
                qbox_function_enable = obj.has("qbox_function_enable") ? obj.getInt("qbox_function_enable") : 0;
                qbox_user_enable = obj.has("qbox_user_enable") ? obj.getInt("qbox_user_enable") : 0;
            }

            if (qbox_function_enable == 1 && qbox_user_enable == 1) {
                result = WMF2_SUCCESS;
            } else {
                // Cleared on every failed outcome, including the exception path below.
                session.setQsyncSid("");
                result = WMF2_FAILED;
                // The function flag is tested first, so both flags at 0 report
                // WMF2_QSYNC_NOT_ENABLE.
                if (qbox_function_enable == 0) {
                    result = WMF2_QSYNC_NOT_ENABLE;
                } else if (qbox_user_enable == 0) {
                    result = WMF2_NOT_QSYNC_USER;
                }
            }
        } catch (Exception e) {
            // A reply that is not JSON, or a flag that is not an integer, lands here as
            // WMF2_FAILED.
            DebugLog.log(e);
            result = WMF2_FAILED;
            session.setQsyncSid("");
        }
        return result;
    }

    /**
     * Logs out of the file manager session and clears both sids only when the JSON reply has
     * status 0. An empty or non-JSON reply throws inside the try and gives false.
     */
    @Override
    public boolean qsyncLogout(QCL_Session session, QBW_CommandResultController commandResultController) {
        if (session == null)
            return false;
        try {
            String server_host = session.getServerHost();
            if (server_host != "") {
                String app_path = "/cgi-bin/filemanager/wfm2Logout.cgi";
                String query = "?sid=" + session.getSid() + "&logout=1";
                String destUrl = session.getSSL() + session.getServerHost() + session.getPort() + app_path + query;
                DebugLog.log("destUrl: " + destUrl);
                String response = "";
                if (session.getSSL().equals("http://")) {
                    response = setRequest(session, null, destUrl, true, commandResultController);
                } else {
                    response = setRequest(session, null, destUrl, false, commandResultController);
                }

                // An empty reply from setRequest makes this constructor throw, which leads to a
                // false result.
                JSONObject obj = new JSONObject(response);

                // Only status 0 counts as success; both sids stay set otherwise.
                if (obj.getInt("status") == 0) {
                    session.setQsyncSid("");
                    session.setSid("");
                    return true;
                }
            }
        } catch (Exception e) {
            DebugLog.log(e);
        }
        return false;
    }

    /**
     * Rewrites every '+' as %20; only used on the URL-encoded security answer in initSystemLogin.
     */
    private String replaceBlank(String str) {
        if (str.contains("+")) {
            str = str.replace("+", "%20");
        }
        return str;
    }

    /**
     * BREAK tells login to stop and return the session it holds, whether the login finished or
     * failed.
     */
    private final static int LOGIN_FILL_RESULT_BREAK = -1;
    /**
     * NOT_SYNC_USER tells login to move on to the next address entry.
     */
    private final static int LOGIN_FILL_RESULT_NOT_SYNC_USER = -2;
    /**
     * FINISH means the NAS identity did not match; callers then set error 12 and stop. Any other
     * return value, such as 0 or 1, lets the caller carry on.
     */
    private final static int LOGIN_FILL_RESULT_FINISH = -3;

    /**
     * Maps a login reply status to an error code and returns true when the caller should stop with
     * it. Status 1 (success) and -1 return false; -1 also sets error 2. An empty reply returns
     * false with no change, and a reply without status counts as -5000, which ends in the default
     * branch with error 2.
     */
    private boolean isLoginErrorCase(QCL_Server server, String response, QBW_CommandResultController commandResultController) {
        boolean result = false;
        if (!TextUtils.isEmpty(response)) {
            QCL_JsonParser jsonParser = new QCL_JsonParser(response);
            int statusRequest = 0;
            String status_str = jsonParser.getTagValue("status");
            // An empty status string becomes -5000, which no case matches.
            statusRequest = (status_str.equals("")) ? -5000 : Integer.parseInt(status_str);
            String isAdmin_str = jsonParser.getTagValue("admingroup");
            // Only "1" counts as admin; used solely by status 8.
            boolean isAdmin = isAdmin_str.equals("1");

            DebugLog.log("[SYNC] - statusRequest:" + status_str + ", isAdmin:" + isAdmin);

            // For example status -4 sets error 53 and returns true; status 1 returns false with
            // the error code untouched.
            switch (statusRequest) {
                case -5002:
                    commandResultController.setErrorCode(134);
                    break;
                case -5001:
                    commandResultController.setErrorCode(49);
                    break;
                case -101:
                    commandResultController.setErrorCode(58);
                    break;
                case -46:
                    commandResultController.setErrorCode(130);
                    break;
                case -19:
                    commandResultController.setErrorCode(57);
                    // Besides error 57, status -19 sends message event 7 with the server and runs
                    // the offline-file wipe processing for it.
                    QCL_MessageEvent.send(7, server);
                    CommonResource.deviceWipedOfflineFileProcess(mContext, server, true);
                    break;
                case -10:
                    commandResultController.setErrorCode(54);
                    break;
                case -4:
                    commandResultController.setErrorCode(53);
                    break;
                // Status 8 gives error 13 for admin-group users and 14 for others.
                case 8:
                    if (isAdmin) {
                        commandResultController.setErrorCode(13);
                    } else {
                        commandResultController.setErrorCode(14);
                    }
                    break;
                case -16:
                    commandResultController.setErrorCode(56);
                    break;
                case -15:
                    commandResultController.setErrorCode(55);
                    break;
                case -2:
                    commandResultController.setErrorCode(52);
                    break;
                // Not treated as a stop: error 2 is set but the caller continues.
                case -1:
                    commandResultController.setErrorCode(2);
                    return false;
                case 1:
                    return false;
                // Status 0 is the only case that also turns off further login attempts (the log
                // names it a wrong user name or password).
                case 0:
                    commandResultController.setErrorCode(3);
                    commandResultController.setContinueLogin(false);
                    DebugLog.log("====Login fail WRONG_USERNAME_OR_PASSWORD===");
                    break;
                default:
                    commandResultController.setErrorCode(2);
                    break;
            }
            // Reached by every case that breaks out of the switch, so each of them asks the caller
            // to stop.
            result = true;

        }
        return result;
    }

    /**
     * Tries the address entries of authInfo in order until one logs in or a stop condition
     * returns. For each entry it probes the identity info without a session, checks identity,
     * install state and backups, sends the login request, fetches system info, enforces firmware
     * 4.2.0 or later, and hands the result to loginFillData. Entries that end without a decision
     * go through checkStationInstallOrNot before the next entry.
     */
    @Override
    public QCL_Session login(QBW_AuthInfo authInfo, QBW_CommandResultController commandResultController) {
        // An empty session; a successful loginFillData replaces it through the sessions array.
        QCL_Session session = new QCL_Session();
        // Shared with loginFillData so system info fetched once per entry is not fetched again.
        final SysinfoReq parsedSystemInfo[] = new SysinfoReq[1];
        // true means MAC0 still needs checking; fillNasInfoAndCompareMac0 clears it when the NAS
        // UID and user ID already match the stored ones.
        boolean bCheckMac0[] = {true};
        boolean bSameNasConfirmSuccess[] = {false};
        boolean certificateException[] = {false};
        SyncUtils.BreakFlag breakFlag = new SyncUtils.BreakFlag();
        // Ports already tried for the current address; cleared for each entry so loginFillData's
        // fallback ports are only skipped within one entry.
        HashMap<String, String> alreadyTryPortList = new HashMap<>();

        CgiResult cgiResult = new CgiResult(CommonResource.getApplicationContext());

        VlinkController1_1 vlinkController = authInfo.getVlinkController();
        QBW_LoginStatusListener loginStatusListener = authInfo.getLoginStatusListener();
        QCL_Server server = authInfo.getServer();

        try {
            try {
                String vlinkHostName = QCL_QNAPCommonResource.getVlinkHostName(server);
                // The login counts as a repeat only if the server record holds both a firmware
                // version and a NAS UID, or both a MAC0 and a Qid.
                boolean bIsFirstLogin = true;
                if (!TextUtils.isEmpty(server.getFWversion()) && !TextUtils.isEmpty(server.getNASUid())) {
                    bIsFirstLogin = false;
                } else if ((server.getMAC0() != null && !server.getMAC0().isEmpty()) &&
                        (server.getQid() != null && !server.getQid().isEmpty())) {
                    bIsFirstLogin = false;
                }

                // checkUrl decides whether the listener is told the address when debug logging is
                // off.
                boolean checkUrl = authInfo.isCheckUrl();
                String userInputPort = server.getPort();
                String response = "";

                // Entries are tried in the order the list gives.
                for (QCL_IPInfoItem ipInfoItem : authInfo.getIPInfoList()) {
                    // Reset for each entry; only a skipped entry sets it to true, so after the
                    // loop it tells the caller whether the last entry was skipped.
                    commandResultController.setContinueLogin(false);
                    alreadyTryPortList.clear();
                    // Cancellation is checked here and again after each listener notification, so
                    // a cancel returns the session held so far without a new request.
                    if (commandResultController != null && commandResultController.isCancelled()) {
                        return session;
                    }
                    if (breakFlag.isBreakFlag()) {
                        break;
                    }

                    String connectAddr = ipInfoItem.getAddress().toLowerCase();
                    int tryConnectType = ipInfoItem.getConnectIPType();
                    int tryConnectMethod = getMethodByConnectType(tryConnectType);
                    String usePort = ipInfoItem.getPort();
                    // Ports below 1 fall back to the server's port; a port that is not a number
                    // throws into the outer catch, which sets error 2.
                    if (Integer.valueOf(usePort) < 1) {
                        usePort = server.getPort();
                    }

                    // An address and port pair tried in an earlier login is skipped unless the
                    // entry is marked one-try or its type is 5.
                    if (!ipInfoItem.getOneTry() && server.isAlreadyTry(connectAddr, usePort) && tryConnectType != 5) {
                        commandResultController.setContinueLogin(true);
                        continue;
                    }

                    // The retry cloud-link marker is shown as the first one; with debug logging
                    // on, the port-mapping step is shown instead, marked First for method 5 and
                    // Retry otherwise.
                    if (loginStatusListener != null) {
                        String notifyAddr = connectAddr.equals("my_qnap_cloud_link_retry")
                                ? "my_qnap_cloud_link" : connectAddr;
                        if (DebugLog.getEnable() && (connectAddr.equals("my_qnap_cloud_link")
                                || connectAddr.equals("my_qnap_cloud_link_retry"))) {
                            notifyAddr = "127.0.0.1 : prepare port mapping(" + (tryConnectMethod == 5 ? "First" : "Retry") + ")";
                        }
                        loginStatusListener.notifyConnectionTypeChange(notifyAddr);
                    }

                    if (commandResultController != null && commandResultController.isCancelled()) {
                        return session;
                    }

                    // Cloud link entries are reached through the local tunnel
                    if (connectAddr.equals("my_qnap_cloud_link") || connectAddr.equals("my_qnap_cloud_link_retry")) {
                        // Method 5 applies to the first cloud-link marker and 6 when the entry's
                        // type is 5, matching what getMethodByConnectType gives for types 4 and 5.
                        tryConnectMethod = 5;
                        if (tryConnectType == 5) {
                            tryConnectMethod = 6;
                        }
                        connectAddr = "127.0.0.1";
                    }

                    // With debug logging on, the listener sees the actual address and port;
                    // otherwise it is told only when checkUrl is set.
                    if (loginStatusListener != null) {
                        if (DebugLog.getEnable()) {
                            loginStatusListener.notifyConnectionTypeChange(connectAddr + ":" + usePort);
                        } else if (checkUrl) {
                            String newConnectAddr = !connectAddr.equals("my_qnap_cloud_link_retry") ? connectAddr : "my_qnap_cloud_link";
                            loginStatusListener.notifyConnectionTypeChange(newConnectAddr);
                        }
                    }

                    if (commandResultController != null && commandResultController.isCancelled()) {
                        return session;
                    }

                    // Computed after the cloud-link remap, so tunneled entries get 60000 ms.
                    int httpTimeout = getConnectionTimeout(tryConnectMethod);
                    // Since ports below 1 were replaced above, this only skips an entry when the
                    // server's own port is negative.
                    if (usePort != null && !usePort.equals("") && Integer.parseInt(usePort) < 0) {
                        continue;
                    }

                    // Stores the client public IP for this server, so that setRequest adds it as
                    // X-Forwarded-For to loopback requests.
                    if (connectAddr.equalsIgnoreCase("127.0.0.1") && vlinkController != null
                            && vlinkController.getCloudDeviceConnectionInfo() != null) {
                        String qnapDDNSXForwardIp = vlinkController.getCloudDeviceConnectionInfo().getClientPublicIp();
                        if (!TextUtils.isEmpty(qnapDDNSXForwardIp)) {
                            mXForwardIpMapServerUniqueId.put(server.getUniqueID(), qnapDDNSXForwardIp);
                        }
                    }

                    // isCgiNotFound is filled here but not read by login.
                    boolean[] isCgiNotFound = {false};
                    qsyncPrepare nasIdInfo = AuthController.getQsyncNasIdInfo(isCgiNotFound, server, connectAddr, tryConnectMethod, usePort, commandResultController);
                    // A valid result needs non-null info with a non-null MAC0.
                    isNasIdInfoResponseValidBeforeLogin = checkNasIdInfoValidBeforeLogin(nasIdInfo);
                    DebugLog.log("isNasIdInfoResponseValidBeforeLogin, value:" + isNasIdInfoResponseValidBeforeLogin);

                    // Error 41 with SSL on marks a certificate problem and stops; the last address
                    // lets the caller retry after the certificate is accepted.
                    if (commandResultController.getErrorCode() == 41 && server.getSSL().equals("1")) {
                        certificateException[0] = true;
                        commandResultController.setLastConnectionIP(connectAddr);
                        return session;
                    } else if (commandResultController.getErrorCode() == 129) {
                        // Error 129 stops all entries and remembers the address.
                        commandResultController.setLastConnectionIP(connectAddr);
                        commandResultController.setContinueLogin(false);
                        return session;
                    } else if (commandResultController.getErrorCode() == 88) {
                        // Error 88 means the identity request failed or could not be parsed; it is
                        // reported as error 2 and login stops.
                        commandResultController.setErrorCode(2);
                        commandResultController.setContinueLogin(false);
                        return session;
                    }
                    // Reset for each entry before the identity comparison fills them again.
                    bCheckMac0[0] = true;
                    bSameNasConfirmSuccess[0] = false;

                    if (isNasIdInfoResponseValidBeforeLogin) {
                        // An empty sid is passed, so a NAS that reports booting is polled again
                        // without a session.
                        int operation = fillNasInfoAndCompareMac0(nasIdInfo, "", server, bIsFirstLogin, commandResultController
                                , bCheckMac0, bSameNasConfirmSuccess, checkUrl, connectAddr, loginStatusListener
                                , connectAddr, tryConnectMethod, usePort);

                        if (operation == LOGIN_FILL_RESULT_BREAK) {
                            return session;
                        }
                        if (operation == LOGIN_FILL_RESULT_NOT_SYNC_USER) {
                            continue;
                        } else if (operation == LOGIN_FILL_RESULT_FINISH) {
                            commandResultController.setErrorCode(12);
                            commandResultController.setContinueLogin(false);
                            DebugLog.log("Login fail, cuid or mac0 error @2");
                            return session;
                        }
                        // Runs the install check before sending credentials; it only returns a
                        // session when the verify probe left error 97.
                        QCL_Session resultSession = checkInstallQsyncStation(server, connectAddr, tryConnectMethod, usePort, session, connectAddr, usePort, authInfo, commandResultController, breakFlag, -1);
                        if (resultSession != null) {
                            return resultSession;
                        }
                        // A running backup or restore stops login with the session held so far.
                        if (fillNasInfoAndCompareHBS(nasIdInfo, commandResultController)) {
                            return session;
                        }
                    } else if (commandResultController.getErrorCode() == 84) {
                        // Invalid identity info together with error 84 skips to the next entry
                        // without a login request.
                        continue;
                    }

                    if (commandResultController != null && commandResultController.isCancelled()) {
                        return session;
                    }

                    DebugLog.log("==== setRequest start ==");
                    int tempStatusRequest;
                    String sidValue;
                    // The assignment inside the condition keeps the login reply in response for
                    // loginFillData.
                    if (!TextUtils.isEmpty(connectAddr)
                            && SyncUtils.isStringNotEmpty(response = cgiResult.LoginEntry(connectAddr, usePort, tryConnectType, -1, server.getUsername(), CommonResource.getInternalVersion(), server, httpTimeout, commandResultController))) {

                        // An error reply ends login with that code. For error 3 on a cloud-named
                        // host whose identity does not match, the loop below waits up to 20 × 300
                        // ms, 6 s in all, for a cloud status other than 0.
                        if (isLoginErrorCase(server, response, commandResultController)) {
                            // Evaluated before the error branches because it also records a
                            // confirmed match on the server record.
                            boolean isTheSameNas = checkIsTheSameNas(nasIdInfo, server);
                            commandResultController.setContinueLogin(false);
                            if (commandResultController.getErrorCode() == 3) {
                                if (QCL_QNAPCommonResource.checkIsMyQNAPcloud(vlinkHostName) && !isTheSameNas) {
                                    // Give the cloud link a short time to report its status
                                    for (int i = 0; i < 20; i++) {
                                        if (commandResultController.getCloudWithVlinkStatus() != 0) {
                                            DebugLog.log("171011 - cloudlink:" + commandResultController.getCloudWithVlinkStatus() + ", i:" + i);
                                            break;
                                        }
                                        Thread.sleep(300);
                                    }
                                }
                            } else if (commandResultController.getErrorCode() == 2) {
                                commandResultController.setErrorCode(2);
                            }
                            return session;
                        }

                        // Jackson is used here for status, sid and func_bits; loginFillData parses
                        // the same reply again with QCL_JsonParser.
                        ObjectMapper objectMapper = new ObjectMapper();
                        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
                        objectMapper.configure(MapperFeature.ACCEPT_CASE_INSENSITIVE_PROPERTIES, true);
                        JsonNode root = objectMapper.readTree(response);
                        tempStatusRequest = root.at("/status").asInt();
                        long funcBit = root.at("/func_bits").asLong();
                        sidValue = root.at("/sid").asText();

                        // The function bits from the reply are stored on the server record, which
                        // later logins read.
                        server.setFunctionBit(funcBit);
                        server.addAlreadyTryAddress(ipInfoItem.getAddress(), usePort);
                        alreadyTryPortList.put(usePort, usePort);
                    } else {
                        // A status of -1 makes loginFillData set error 2 and go straight to the
                        // station check.
                        sidValue = "";
                        tempStatusRequest = -1;
                    }

                    // Fetched even with an empty sid; a null result stops login with error 2.
                    parsedSystemInfo[0] = cgiResult.getParsedSystemInfo(sidValue, connectAddr, usePort, tryConnectType, server, httpTimeout, commandResultController);
                    if (parsedSystemInfo[0] == null) {
                        if (commandResultController != null) {
                            commandResultController.setErrorCode(2);
                        }
                        return session;
                    }

                    try {
                        String tempFirmwareVersion = parsedSystemInfo[0].FIRMWARE.version;
                        // Firmware older than 4.2.0 stops login with error 61; any exception while
                        // reading the version, such as a missing FIRMWARE part, is ignored.
                        if (!TextUtils.isEmpty(tempFirmwareVersion) && !QCL_FirmwareParserUtil.validNASFWversion("4.2.0", tempFirmwareVersion)) {
                            if (commandResultController != null) {
                                commandResultController.setErrorCode(61);
                            }
                            return session;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Wraps the session so loginFillData can replace it.
                    QCL_Session[] sessions = new QCL_Session[]{session};
                    int loginFillResult = loginFillData(
                            sessions, response, tempStatusRequest, sidValue, server, usePort, nasIdInfo,
                            connectAddr, usePort, authInfo, bIsFirstLogin, certificateException, bCheckMac0,
                            bSameNasConfirmSuccess, alreadyTryPortList, userInputPort,
                            connectAddr, tryConnectType, ipInfoItem, vlinkController, loginStatusListener,
                            breakFlag, commandResultController, -1, parsedSystemInfo
                    );

                    // BREAK returns the session that loginFillData filled, or the one it kept.
                    if (loginFillResult == LOGIN_FILL_RESULT_BREAK) {
                        return sessions[0];
                    }
                    // NOT_SYNC_USER skips the station check below and goes to the next entry.
                    if (loginFillResult == LOGIN_FILL_RESULT_NOT_SYNC_USER) {
                        continue;
                    } else if (loginFillResult == LOGIN_FILL_RESULT_FINISH) {
                        commandResultController.setErrorCode(12);
                        commandResultController.setContinueLogin(false);
                        DebugLog.log("Login fail, cuid or mac0 error @3");
                        return sessions[0];
                    }
                    // Only acts on error 91, 2, 41 or 97; its result becomes the session for the
                    // next entry and for the final return.
                    session = checkStationInstallOrNot(null, sessions[0], server, connectAddr, usePort, authInfo, commandResultController, breakFlag, -1);
                }

                // The certificate flag set in loginFillData wins over any later code and stops
                // further attempts.
                if (certificateException[0]) {
                    commandResultController.setErrorCode(41);
                    commandResultController.setContinueLogin(false);
                } else if (commandResultController.getErrorCode() == 3) {
                    commandResultController.setContinueLogin(false);
                }
                return session;
            } catch (Exception e) {
                // Unexpected exceptions are reported as error 2 unless the user cancelled.
                if (commandResultController != null && !commandResultController.isCancelled()) {
                    commandResultController.setErrorCode(2);
                    commandResultController.setContinueLogin(false);
                }
                DebugLog.log(e);
                return session;
            }
        } finally {
            // Runs on every return path, so 81 is never handed back; the log text names it the
            // event-OK code turned into login success.
            if (commandResultController != null && commandResultController.getErrorCode() == 81) {
                DebugLog.log("Transfer errorcode from EVENT_RESULT_OK to LOGIN_SUCCESS");
                commandResultController.setErrorCode(0);
            }
        }
    }

    /**
     * Finishes one login attempt from the reply and status already read, and returns a
     * LOGIN_FILL_RESULT code or 0. On status 1 it builds session[0] and updates the server record;
     * otherwise it may retry through the auto port or user-input ports and then maps the failure
     * to an error code. The arrays are in-out state shared with login across calls.
     */
    private int loginFillData(QCL_Session[] session, String response, int statusRequest, String sidValue, QCL_Server server, String usePort, qsyncPrepare nasIdInfoValue,
            String setNasIpAddr, String getNasInfoTryPort, QBW_AuthInfo authInfo, boolean bIsFirstLogin, boolean[] certificateException, boolean[] bCheckMac0, boolean[] bSameNasConfirmSuccess,
            HashMap<String, String> alreadyTryPortList, String userInputPort, String connectAddr, int tryConnectType, QCL_IPInfoItem connectItem, VlinkController1_1 vlinkController, QBW_LoginStatusListener loginStatusListener,
            SyncUtils.BreakFlag breakFlag, QBW_CommandResultController commandResultController, int tipType, SysinfoReq[] parsedSystemInfo) {
        // Method and timeout are worked out again from the connection type, so the cloud-link
        // remap in login, which sets method 5 or 6 for other types, does not reach this method.
        CgiResult cgiResult = new CgiResult(CommonResource.getApplicationContext());
        int tryConnectMethod = getMethodByConnectType(tryConnectType);
        int httpTimeout = getConnectionTimeout(tryConnectMethod);
        boolean checkUrl = authInfo.isCheckUrl();
        // Error 41 or 129 left by an earlier request, with SSL on, marks a certificate problem and
        // stops.
        if (commandResultController.getErrorCode() == 41 && server.getSSL().equals("1")) {
            certificateException[0] = true;
            commandResultController.setErrorCode(41);
            commandResultController.setLastConnectionIP(connectAddr);
            return LOGIN_FILL_RESULT_BREAK;
        } else if (commandResultController.getErrorCode() == 129 && server.getSSL().equals("1")) {
            certificateException[0] = true;
            commandResultController.setErrorCode(129);
            commandResultController.setLastConnectionIP(connectAddr);
            return LOGIN_FILL_RESULT_BREAK;
        } else if (statusRequest == -1) {
            // Status -1 means no usable reply; error 2 is set first so checkStationInstallOrNot
            // takes its login path.
            commandResultController.setErrorCode(2);
            session[0] = checkStationInstallOrNot(null, session[0], server, connectAddr, usePort, authInfo, commandResultController, breakFlag, tipType);
            return LOGIN_FILL_RESULT_BREAK;
        }

        qsyncPrepare nasIdInfo;

        // Identity info is fetched with the sid when none was passed, or when the probe before
        // login was invalid and a sid exists.
        if (nasIdInfoValue == null || (!isNasIdInfoResponseValidBeforeLogin && SyncUtils.isStringNotEmpty(sidValue))) {
            nasIdInfo = AuthController.getQsyncNasIdInfoAfterLogin(sidValue, server, setNasIpAddr, tryConnectMethod, getNasInfoTryPort, commandResultController);
            // The sid is passed, so any booting wait polls with the session.
            int nextOperate = fillNasInfoAndCompareMac0(nasIdInfo, sidValue, server, bIsFirstLogin, commandResultController
                    , bCheckMac0, bSameNasConfirmSuccess, checkUrl, connectAddr, loginStatusListener
                    , setNasIpAddr, tryConnectMethod, getNasInfoTryPort);

            if (nextOperate == LOGIN_FILL_RESULT_BREAK) {
                return LOGIN_FILL_RESULT_BREAK;
            } else if (nextOperate == LOGIN_FILL_RESULT_NOT_SYNC_USER) {
                return LOGIN_FILL_RESULT_NOT_SYNC_USER;
            } else if (nextOperate == LOGIN_FILL_RESULT_FINISH) {
                return LOGIN_FILL_RESULT_FINISH;
            } else {
                // A non-null session from the install check ends the attempt with that session.
                QCL_Session resultSession = checkInstallQsyncStation(server, setNasIpAddr, tryConnectMethod, getNasInfoTryPort, session[0], connectAddr, usePort, authInfo, commandResultController, breakFlag, tipType);
                if (resultSession == null) {
                    // Backup checks and the firmware limit run only when the install check did not
                    // finish the attempt.
                    if (fillNasInfoAndCompareHBS(nasIdInfo, commandResultController)) {
                        return LOGIN_FILL_RESULT_BREAK;
                    }
                    // This firmware check uses the version stored on the server record, not the
                    // one in the current reply.
                    if (!TextUtils.isEmpty(server.getFWversion()) && !QCL_FirmwareParserUtil.validNASFWversion("4.2.0", server.getFWversion())) {
                        if (commandResultController != null) {
                            commandResultController.setErrorCode(61);
                        }
                        return LOGIN_FILL_RESULT_BREAK;
                    }
                } else {
                    session[0] = resultSession;
                    return LOGIN_FILL_RESULT_BREAK;
                }
            }
        } else {
            // Info fetched by login before the request is reused as is.
            nasIdInfo = nasIdInfoValue;
        }

        // URL-encoded, then compared with "guest" only for the device-kind branch further down.
        String userName = QCL_EncodeStringHelper.urlEncode(server.getUsername());
        // Stays "0" when the reply is empty and no retry replaces it.
        String status_str = "0";

        // Reading the status here lets the user-input port test below see the real status.
        if (response.length() > 0) {
            QCL_JsonParser jsonParser = new QCL_JsonParser(response);
            status_str = jsonParser.getTagValue("status");
        } else if (server.isUseAutoPort() && response.length() == 0 && !connectAddr.equals("127.0.0.1")
                && (alreadyTryPortList.get(userInputPort) == null) && !TextUtils.isEmpty(connectAddr)) {
            // With auto port on, an empty reply leads to one more try on the port the user typed,
            // if not yet tried, on a non-loopback address. A status of 1 adopts that port; for
            // example entry port 8080 failing with typed 443 answering makes 443 the port in use.
            response = cgiResult.LoginEntry(connectAddr, userInputPort, tryConnectType, -1, server.getUsername(), CommonResource.getInternalVersion(), server, httpTimeout, commandResultController);
            alreadyTryPortList.put(userInputPort, userInputPort);

            if (response.length() > 0) {
                QCL_JsonParser jsonParser = new QCL_JsonParser(response);
                status_str = jsonParser.getTagValue("status");
                String bitStr = jsonParser.getTagValue("func_bits");

                if (SyncUtils.isStringNotEmpty(bitStr)) {
                    server.setFunctionBit(Long.parseLong(bitStr));
                }
                // Only a successful status switches usePort; otherwise the first port stays in use
                // for the session fields.
                if (status_str.equals(Integer.toString(1))) {
                    usePort = userInputPort;
                }
            }
        }

        // A user-input port is tried on a non-loopback address when the reply is empty, or when
        // MAC0 checking is still pending and status is 0; the entry must allow user-input ports
        // and the server's mode must be 0 or 1.
        if (!connectAddr.equals("127.0.0.1") && ((response.length() == 0 || (bCheckMac0[0] == true && !TextUtils.isEmpty(status_str) && Integer.parseInt(status_str) == 0))
                && connectItem != null
                && connectItem.isUseUserInputPort() &&
                (server.getHostUseInputPortMode() == 0
                        || server.getHostUseInputPortMode() == 1))) {
            // Port type 1 selects the external port the user entered; any other type selects the
            // internal one.
            String tryPort_str = connectItem.getPorttype() == 1
                    ? server.getUserInputExternalPort()
                    : server.getUserInputInternalPort();

            // The tried-ports map keeps this attempt from repeating a port already sent for this
            // entry.
            if (alreadyTryPortList.get(tryPort_str) == null) {
                if (commandResultController != null) {
                    if (commandResultController.isCancelled()) {
                        return LOGIN_FILL_RESULT_BREAK;
                    }
                    if (loginStatusListener != null) {
                        if (DebugLog.getEnable()) {
                            loginStatusListener.notifyConnectionTypeChange(connectAddr + ":" + tryPort_str);
                        }
                    }
                }

                // An empty address sends nothing, and the earlier reply stays in use.
                if (!TextUtils.isEmpty(connectAddr)) {
                    response = cgiResult.LoginEntry(connectAddr, tryPort_str, tryConnectType, -1, server.getUsername(), CommonResource.getInternalVersion(), server, httpTimeout, commandResultController);
                    alreadyTryPortList.put(tryPort_str, tryPort_str);
                    if (response.length() > 0) {
                        QCL_JsonParser jsonParser = new QCL_JsonParser(response);
                        status_str = jsonParser.getTagValue("status");
                        String bitStr = jsonParser.getTagValue("func_bits");

                        if (SyncUtils.isStringNotEmpty(bitStr)) {
                            server.setFunctionBit(Long.parseLong(bitStr));
                        }
                        // As with the auto port, only a status of 1 adopts the new port.
                        if (status_str.equals(Integer.toString(1))) {
                            usePort = tryPort_str;
                        }

                    }
                }
            }
        }

        // For tunneled methods 5 and 6 the current tunnel mode is reported to the listener and the
        // log: 0 P2P, 1 Relay, 2 Lan, -1 none; other values report nothing.
        if (tryConnectMethod == 5 || tryConnectMethod == 6) {
            int mode = TutkTunnelWrapper.acquireSingletonObject().getTUTKConnectionMode();
            switch (mode) {
                case 0:
                    if (loginStatusListener != null) {
                        loginStatusListener.sendInformation("Tutk mode: P2P");
                    }
                    DebugLog.log("Tutk mode: P2P");
                    break;
                case 1:
                    if (loginStatusListener != null) {
                        loginStatusListener.sendInformation("Tutk mode: Relay");
                    }
                    DebugLog.log("Tutk mode: Relay");
                    break;
                case 2:
                    if (loginStatusListener != null) {
                        loginStatusListener.sendInformation("Tutk mode: Lan");
                    }
                    DebugLog.log("Tutk mode: Lan");
                    break;
                case -1:
                    if (loginStatusListener != null) {
                        loginStatusListener.sendInformation("Tutk mode: none");
                    }
                    DebugLog.log("Tutk mode: none");
                    break;
            }
        }


        DebugLog.log("==== setRequest end ==");



        // The reply is parsed once more, since either retry above may have replaced it.
        if (response.length() > 0) {
            QCL_JsonParser jsonParser = new QCL_JsonParser(response);
            status_str = jsonParser.getTagValue("status");
            // System info is fetched here only if login did not already provide it.
            if (parsedSystemInfo[0] == null) {
                parsedSystemInfo[0] = cgiResult.getParsedSystemInfo(sidValue, connectAddr, usePort, tryConnectType, server, httpTimeout, commandResultController);
            }
            // Status 1 is the only success; every other status goes to the error handling below.
            if (status_str.equals(Integer.toString(1))) {
                DebugLog.log("====Login success====");

                // A success without system info still fails with error 2, since the session fields
                // below come from it.
                if (parsedSystemInfo[0] == null) {
                    DebugLog.log("Get system info fail, parsedSystemInfo:" + parsedSystemInfo[0]);
                    if (commandResultController != null) {
                        commandResultController.setErrorCode(2);
                    }
                    return LOGIN_FILL_RESULT_BREAK;
                }

                // isAdmin and the sid come from the login reply, while firmware, ports and model
                // names come from system info.
                boolean isAdmin = false;
                isAdmin = jsonParser.getTagValue("admingroup").equals("1");
                String Sid = jsonParser.getTagValue("sid");
                String firmwareVersion = parsedSystemInfo[0].FIRMWARE.version;
                String systemPort = parsedSystemInfo[0].QWebPort;
                String systemSSLPort = parsedSystemInfo[0].QWebSSLPort;
                String WFM2Port = parsedSystemInfo[0].wfmPort;
                String WFM2SSLPort = parsedSystemInfo[0].wfmSSLPort;
                String deviceModelName = parsedSystemInfo[0].DeviceModelName;
                String modelName = parsedSystemInfo[0].MODEL.modelName;
                String displayModelName = parsedSystemInfo[0].MODEL.displayModelName;
                String clientIP = QCL_NetworkCheck.getIPAddress(true); // IPv4
                // The IPv6 address is used only when no IPv4 address is available.
                if (TextUtils.isEmpty(clientIP)) {
                    clientIP = QCL_NetworkCheck.getIPAddress(false); // IPv6
                }
                // Replaces the session the caller passed in; the sync sid below starts equal to
                // the login sid.
                session[0] = new QCL_Session(server.getName(), connectAddr, server.getUsername(), server.getPassword(), isAdmin, Sid, usePort, server.getSSL(), firmwareVersion, clientIP);
                session[0].setQsyncSid(Sid);

                DebugLog.log("LOGIN_TAG - login serverUid:" + server.getUniqueID());
                // The current network type is stored with the session.
                int connectiveType = QCL_NetworkCheck.getConnectiveType();
                session[0].setConnectiveType(connectiveType);

                // A device model name that is missing or does not start with "tgb" clears both
                // device-kind flags; a "tgb" name leaves them as they were.
                if (deviceModelName == null || !(deviceModelName.toLowerCase().startsWith("tgb"))) {
                    session[0].setIsToGoBox(false);
                    server.setIsQGenie(false);
                }

                // Uptime at login, later compared to decide when the session needs verifying
                // again.
                session[0].setVerifiedPeriod(SystemClock.uptimeMillis());
                session[0].setLoginMethod(tryConnectMethod);

                // The vlink ID of the live cloud connection takes precedence over the one stored
                // on the server.
                if (vlinkController != null && vlinkController.getCloudDeviceConnectionInfo() != null) {
                    session[0].setVlinkId(vlinkController.getCloudDeviceConnectionInfo().getVlinkId());
                } else {
                    session[0].setVlinkId(server.getVlinkId());
                }
                // These NAS ports come from system info and are kept on the session for later
                // requests.
                session[0].setQWebPort(systemPort);
                session[0].setQWebSSLPort(systemSSLPort);
                session[0].setWfmPort(WFM2Port);
                session[0].setWfmSSLPort(WFM2SSLPort);
                // Starts true, so a missing MAC0 from the NAS passes the check.
                boolean bCheckMAC0Success = true;
                String NasCuid = "";
                String NasMAC0 = "";
                if (nasIdInfo != null) {
                    NasMAC0 = nasIdInfo.getMAC0();
                }

                // The second assignment below only repeats the first when the CUID is non-empty.
                NasCuid = (nasIdInfo != null) ? nasIdInfo.getCUID() : "";
                if (nasIdInfo != null && nasIdInfo.getCUID() != null && !nasIdInfo.getCUID().isEmpty()) {
                    NasCuid = nasIdInfo.getCUID();
                }

                // A stored MAC0 must equal the NAS's, ignoring case; a server with none adopts it.
                // For example stored "00:11:AA:BB:CC:DD" against a different NAS value fails with
                // error 12.
                if (!TextUtils.isEmpty(NasMAC0)) {
                    if (TextUtils.isEmpty(server.getMAC0())) {
                        server.setMAC0(NasMAC0);
                    } else if (NasMAC0.equalsIgnoreCase(server.getMAC0())) {
                        bSameNasConfirmSuccess[0] = true;
                    } else {
                        bCheckMAC0Success = false;
                    }
                }

                // Only a passed MAC0 check updates the server record.
                if (bCheckMAC0Success) {
                    // A CUID is adopted only when the server has none, so a stored CUID is never
                    // overwritten here.
                    if ((server.getCuid() == null || server.getCuid().isEmpty()) && SyncUtils.isStringNotEmpty(NasCuid)) {
                        server.setCuid(NasCuid);
                    }

                    DebugLog.log("====Login success  (bCheckMAC0Success == true)==");
                    // The last working address, type and port are kept on the server so later
                    // logins and requests can start there.
                    server.setLastConnectAddr(connectAddr);
                    server.setLastConnectType(tryConnectType);
                    server.setLastConnectPort(usePort);
                    server.setFWversoin(firmwareVersion != null ? firmwareVersion : "");
                    server.setModelName(modelName);
                    server.setInternalModelName(jsonParser.getTagValue("servername"));
                    server.setDisplayModelName(displayModelName);

                    // Remembers that an SSL login once succeeded on this server.
                    if (session[0].getSSL().equals("https://")) {
                        server.setHasSSLLoginPass(true);
                    }

                    // A login through the loopback tunnel always counts as the same NAS.
                    if (connectAddr.equals("127.0.0.1")) {
                        bSameNasConfirmSuccess[0] = true;
                    }
                    server.setSameNasConfirmSuccess(bSameNasConfirmSuccess[0]);

                    // Ports from the cloud connection info overwrite the stored internal and
                    // external ports.
                    if (vlinkController != null) {
                        CloudDeviceConnectionInfo tempCloudDeviceConnectionInfo = vlinkController.getCloudDeviceConnectionInfo();
                        if (tempCloudDeviceConnectionInfo != null) {
                            server.setInternalHttpPort(tempCloudDeviceConnectionInfo.getInternalPort());
                            server.setInternalHttpsPort(tempCloudDeviceConnectionInfo.getInternalSslPort());
                            server.setExternalHttpPort(tempCloudDeviceConnectionInfo.getExternalPort());
                            server.setExternalHttpsPort(tempCloudDeviceConnectionInfo.getExternalSslPort());
                        }
                    }

                    // An internal tunnel port wins; otherwise the port in use becomes the system
                    // port only when SSL is off. For example internal port 8080 gives "8080" even
                    // on an SSL login.
                    if (server.getInternalHttpPort() > 0) {
                        server.setSystemPort(Integer.toString(server.getInternalHttpPort()));
                    } else if (server.getSSL().equals("0")) {
                        server.setSystemPort(usePort);
                    }

                    // The same rule for the SSL port, using the internal HTTPS port or, with SSL
                    // on, the port in use.
                    if (server.getInternalHttpsPort() > 0) {
                        server.setSystemSSLPort(Integer.toString(server.getInternalHttpsPort()));
                    } else if (server.getSSL().equals("1")) {
                        server.setSystemSSLPort(usePort);
                    }

                    // SSL servers are added to the certificate whitelist by unique ID after a
                    // successful login.
                    if (server.getSSL().equals("1")) {
                        CertificateHelper.addWhiteList(server.getUniqueID());
                    }

                    // The NAS UID and user ID are stored for the identity checks of later logins.
                    if (nasIdInfo != null) {
                        server.setNASUid(nasIdInfo.getSUID());
                        server.setNasUserId(nasIdInfo.getUID());
                    }
                    session[0].setServer(server);

                    // The controller's last connection fields are what loginTwoStepVerification
                    // and the security-question calls reuse.
                    commandResultController.setErrorCode(0);
                    commandResultController.setLastConnectionIP(connectAddr);
                    commandResultController.setLastConnectIPType(tryConnectType);
                    commandResultController.setLastConnectionPort(usePort);

                    // Runs the wipe-process step with false for every successful login.
                    CommonResource.deviceWipedOfflineFileProcess(mContext, session[0].getServer(), false);

                    DebugLog.log("====Login SUCCESS===");
                    return LOGIN_FILL_RESULT_BREAK;
                } else {
                    // The just-created session is logged out again because it belongs to a
                    // different NAS; error 12 is then reported.
                    logout(session[0], commandResultController);
                    commandResultController.setErrorCode(12);
                    DebugLog.log("====Login fail:MAC0 error===");
                    // A break flag or a new IP on the controller stops all entries; otherwise
                    // login tries the next one.
                    if (commandResultController.getBreakFlag() || !TextUtils.isEmpty(commandResultController.getNewIP())) {
                        return LOGIN_FILL_RESULT_BREAK;
                    } else {
                        return LOGIN_FILL_RESULT_NOT_SYNC_USER;
                    }
                }
            } else if (commandResultController != null) {
                // Device kind is taken again from system info, which this branch expects to be
                // present.
                String deviceModelName = parsedSystemInfo[0].DeviceModelName;
                boolean isQGenie = (deviceModelName != null && (deviceModelName.toLowerCase().startsWith("tgb")));
                // For a repeat login on an ordinary device, an identity already confirmed
                // (bCheckMac0 false) lets the reply's status decide; an unconfirmed one becomes
                // error 2 and moves on unless the break flag is set.
                if (!bIsFirstLogin && !isQGenie) {
                    if (!(bCheckMac0[0] == true)) {
                        if (isLoginErrorCase(session[0].getServer(), response, commandResultController)) {
                            return LOGIN_FILL_RESULT_BREAK;
                        }
                    } else {
                        commandResultController.setErrorCode(2);
                        DebugLog.log("====Login fail LOGIN_CONNECT_TO_SERVER_FAILED===");
                        if (!commandResultController.getBreakFlag()) {
                            return LOGIN_FILL_RESULT_NOT_SYNC_USER;
                        }
                    }
                } else {
                    // For a first login or a "tgb" device: a device of that kind rejects "guest"
                    // with 39 and any other user with 3; other devices follow the same confirmed
                    // or unconfirmed split as above.
                    if (isQGenie) {
                        if (userName.equalsIgnoreCase("guest")) {
                            commandResultController.setErrorCode(39);
                            DebugLog.log("====Login fail LOGIN_QGENIE_GUEST_NO_PERMISSION===");
                        } else {
                            commandResultController.setErrorCode(3);
                            DebugLog.log("====Login fail WRONG_USERNAME_OR_PASSWORD===");
                        }
                    } else {
                        if (!(bCheckMac0[0] == true)) {
                            if (isLoginErrorCase(session[0].getServer(), response, commandResultController)) {
                                return LOGIN_FILL_RESULT_BREAK;
                            }
                        } else {
                            checkIsTheSameNas(nasIdInfo, server);
                            commandResultController.setErrorCode(2);
                            DebugLog.log("====Login fail LOGIN_CONNECT_TO_SERVER_FAILED===");
                        }
                    }

                    // Hosts with the cloud name go on to the next entry with continueLogin set;
                    // other hosts let the reply status decide whether to stop.
                    if (QCL_QNAPCommonResource.checkHasQNAPcloudName(connectAddr)) {
                        commandResultController.setContinueLogin(true);
                        return LOGIN_FILL_RESULT_NOT_SYNC_USER;
                    } else {
                        if (isLoginErrorCase(session[0].getServer(), response, commandResultController)) {
                            return LOGIN_FILL_RESULT_BREAK;
                        }
                    }
                }
            }
        } else {
            // An empty final reply is error 2; a 41 under SSL is kept in the certificate flag so
            // that login can report 41 after its loop.
            if (commandResultController.getBreakFlag()) {
                return LOGIN_FILL_RESULT_BREAK;
            } else if (commandResultController.getErrorCode() == 41 && server.getSSL().equals("1")) {
                certificateException[0] = true;
            }
            commandResultController.setErrorCode(2);
            DebugLog.log("====Login fail LOGIN_CONNECT_TO_SERVER_FAILED===");
        }

        // Stops when the controller's break flag is set or credentials were wrong; 0 lets login
        // run the station check and move on.
        if (commandResultController.getBreakFlag() || commandResultController.getErrorCode() == 3) {
            commandResultController.setContinueLogin(false);
            return LOGIN_FILL_RESULT_BREAK;
        } else {
            return 0;
        }
    }

    /**
     * Returns a session only when the verify probe left error 97, through
     * checkStationInstallOrNot; null tells the caller to carry on.
     */
    private QCL_Session checkInstallQsyncStation(QCL_Server server, String setNasIpAddr, int tryConnectMethod, String getNasInfoTryPort, QCL_Session session, String connectAddr, String usePort, QBW_AuthInfo authInfo, QBW_CommandResultController commandResultController, SyncUtils.BreakFlag breakFlag, int tipType) {
        boolean[] isCgiNotFound = {false};
        // Uses the identity-info address, method and port, which may differ from the login address
        // and port used below.
        verifyIsInstallQsyncQpkg(isCgiNotFound, mContext, server, setNasIpAddr, tryConnectMethod, getNasInfoTryPort, commandResultController);
        if (isCgiNotFound[0]) {
            return checkStationInstallOrNot(null, session, server, connectAddr, usePort, authInfo, commandResultController, breakFlag, tipType);
        }

        return null;
    }

    /**
     * Valid means non-null info with a non-null MAC0; an empty MAC0 string still counts as valid.
     */
    private boolean checkNasIdInfoValidBeforeLogin(qsyncPrepare nasIdInfo) {
        return (!(nasIdInfo == null || nasIdInfo.equals("") || nasIdInfo.getMAC0() == null));
    }

    /**
     * A NAS that reports a running backup or restore stops login with error 133. A null nasIdInfo
     * (no sid to ask with) reports none, and the debug flag changes the object itself.
     */
    private boolean fillNasInfoAndCompareHBS(qsyncPrepare nasIdInfo, QBW_CommandResultController commandResultController) {
        // With the debug switches on, the flag is forced to 1 so the backup-in-progress path can
        // be exercised.
        if (SystemConfig.SYSTEM_DEBUG_MODE && mTestHBSWorking) {
            nasIdInfo.setIs_backuping_restoring(1);
        }
        // Returning true makes callers stop and return the session they hold.
        if (nasIdInfo != null && nasIdInfo.getIs_backuping_restoring() == 1) {
            commandResultController.setErrorCode(133);
            commandResultController.setContinueLogin(false);
            DebugLog.log("[SYNC] - HBS is working..");
            return true;
        }

        return false;
    }

    /**
     * Returns 1 to let the login go on, or one of the LOGIN_FILL_RESULT codes. An empty version
     * string in the ID info, or no ID info (a refused two-step login has no sid to ask with),
     * skips every check here.
     */
    private int fillNasInfoAndCompareMac0(qsyncPrepare nasIdInfo, String SID, QCL_Server server, boolean bIsFirstLogin, QBW_CommandResultController commandResultController
            , boolean[] bCheckMac0, boolean[] bSameNasConfirmSuccess, boolean checkUrl, String connectAddr, QBW_LoginStatusListener loginStatusListener
            , String setNasIpAddr, int tryConnectMethod, String getNasInfoTryPort) {
        // Every check depends on the reported sync version; without it only a log line is written
        // and 1 is returned.
        if (nasIdInfo != null && !TextUtils.isEmpty(nasIdInfo.getQsync_version())) {
            String oldNasUid;
            String oldNasUserId;
            String newNasUid;
            String newNasUserId;
            // The limit applies only when the info also reports a versioning version.
            if (nasIdInfo.getVersioning_version() != null &&
                QCL_FirmwareParserUtil.compareAPPversion(LOGIN_QSYNC_STATION_LIMIT, nasIdInfo.getQsync_version()) < 0)
            {
                commandResultController.setErrorCode(131);
                return LOGIN_FILL_RESULT_BREAK;
            }
            // The stored IDs are read before the NAS values can overwrite them further down.
            oldNasUid = server.getNASUid();
            oldNasUserId = server.getNasUserId();
            newNasUid = nasIdInfo.getSUID();
            newNasUserId = nasIdInfo.getUID();

            // A different CUID or MAC0 ends with FINISH, which callers report as error 12.
            boolean isTheSameNas = checkIsTheSameNas(nasIdInfo, server);
            if (!isTheSameNas) {
                return LOGIN_FILL_RESULT_FINISH;
            }
            // The version on the server record decides the enable path in enableStation and the
            // cluster check in checkStationInstallOrNot.
            server.setQsyncVersion(nasIdInfo.getQsync_version());
            // Written into a static field, so every part of the app sees the package version of
            // the NAS logged into last.
            SystemConfig.QSYNC_QPKG_VERSION = nasIdInfo.getQsync_qpkg_version();
            // Stored IDs on a repeat login are compared; otherwise the NAS's IDs are adopted as
            // they are.
            if (!bIsFirstLogin && !TextUtils.isEmpty(oldNasUid) && !TextUtils.isEmpty(oldNasUserId)) {
                // Given the outer test, only an empty SUID or UID from the NAS reaches the first
                // branch, which skips this entry.
                if (TextUtils.isEmpty(oldNasUid) || TextUtils.isEmpty(oldNasUserId) || TextUtils.isEmpty(newNasUid) || TextUtils.isEmpty(newNasUserId)) {
                    DebugLog.logE("AuthController - Error info - oldNasUid = " + oldNasUid + " , oldNasUserId = " + oldNasUserId);
                    DebugLog.logE("AuthController - Error info - newNasUid = " + newNasUid + " , newNasUserId = " + newNasUserId);
                    return LOGIN_FILL_RESULT_NOT_SYNC_USER;
                } else {
                    // A different NAS UID stops everything when the controller's break flag is set
                    // and otherwise skips to the next entry.
                    if (!oldNasUid.equalsIgnoreCase(newNasUid)) {
                        if (commandResultController.getBreakFlag()) {
                            return LOGIN_FILL_RESULT_BREAK;
                        } else {
                            DebugLog.log("Check oldNasUid not equals newNasUid");
                            return LOGIN_FILL_RESULT_NOT_SYNC_USER;
                        }
                    } else {
                        // Same NAS and same user: identity is confirmed, so loginFillData skips
                        // MAC0-based retries and error handling for this attempt.
                        if (oldNasUserId.equals(nasIdInfo.getUID())) {
                            bCheckMac0[0] = false;
                            bSameNasConfirmSuccess[0] = true;

                            // A booting NAS is waited for; a cancel during the wait stops login.
                            if (nasIdInfo.getIs_booting() == 1) {
                                boolean isStop = WaitNASBootingCompleted(SID, checkUrl, connectAddr, loginStatusListener, server, setNasIpAddr, tryConnectMethod, getNasInfoTryPort, commandResultController);
                                if (isStop) {
                                    return LOGIN_FILL_RESULT_BREAK;
                                }
                            }
                        } else {
                            // Same NAS with a different user ID: the new user ID is stored and
                            // login goes on.
                            server.setNasUserId(nasIdInfo.getUID());
                        }
                    }
                }
            } else {
                server.setNASUid(nasIdInfo.getSUID());
                server.setNasUserId(nasIdInfo.getUID());
            }
        } else {
            // Missing info also lands here and returns 1, so identity checks fall to
            // loginFillData.
            DebugLog.log("AuthController - Error Info - Qsync version is empty");
        }
        return 1;
    }

    /**
     * Compares stored and reported identity: CUIDs when both are present, else MAC0s when both are
     * present, else assumes a match. A null server gives false and null info true. For example
     * matching CUIDs with different MAC0s still match.
     */
    private boolean checkIsTheSameNas(qsyncPrepare nasIdInfo, QCL_Server server) {
        if (server == null) {
            return false;
        }
        if (nasIdInfo == null) {
            return true;
        }

        boolean isTheSameNas = false;
        // When both CUIDs exist only their case-insensitive equality decides; MAC0 is not
        // consulted.
        if (SyncUtils.isStringNotEmpty(server.getCuid()) && SyncUtils.isStringNotEmpty(nasIdInfo.getCUID())) {
            if (!SyncUtils.isStringNotEmpty(server.getCuid()) || !SyncUtils.isStringNotEmpty(nasIdInfo.getCUID()) || server.getCuid().equalsIgnoreCase(nasIdInfo.getCUID())) {
                isTheSameNas = true;
            } else {
                DebugLog.log("Cuid is different, getCuid:" + server.getCuid() + ", nasInfo.cuid:" + nasIdInfo.getCUID());
            }
        } else {
            // MAC0 is compared only when either side lacks a CUID.
            if (SyncUtils.isStringNotEmpty(server.getMAC0()) && SyncUtils.isStringNotEmpty(nasIdInfo.getMAC0())) {
                if (!server.getMAC0().equalsIgnoreCase(nasIdInfo.getMAC0())) {
                    DebugLog.log("MAC0 is different");
                } else {
                    isTheSameNas = true;
                }
            } else {
                // With too little data on either side the NAS is assumed to be the same.
                isTheSameNas = true;
            }
        }
        DebugLog.log("isTheSameNas:" + isTheSameNas);
        // Only a confirmed match is written to the server; a mismatch leaves any earlier
        // confirmation in place.
        if (isTheSameNas) {
            server.setSameNasConfirmSuccess(isTheSameNas);
        }
        return isTheSameNas;
    }

    /**
     * Builds an HTTP server object from the server's credentials, SSL flag and certificate flag on
     * the resolved address and given port, then logs in. The unauthenticated system info step only
     * refreshes the model names. Synchronized on this instance so two logins do not build objects
     * at once.
     */
    private synchronized QtsHttpSystem createQtsHttpSystem(QCL_Server server, String connectAddr, String usePort, QBW_CommandResultController commandResultController, QtsHttpCancelController cancelController, int tipType) throws Exception {
        // The host name is turned into an IP before the server info is built.
        String serverIP = QCL_BoxServerUtil.transferHostNameToIP(connectAddr);
        QtsHttpServerInfo serverInfo = new QtsHttpServerInfo(serverIP, server.getUsername(), server.getPassword(), server.isSSL(), "",
                server.getUniqueID(), server.isSslCertificatePass());
        QtsHttpServer httpServer = new QtsHttpServer(serverInfo, mContext);
        // The port goes into the SSL or plain slot depending on the server's SSL flag; a port that
        // is not a number throws to the caller.
        if (server.isSSL()) {
            httpServer.setSystemSSLPortNum(Integer.valueOf(usePort));
        } else {
            httpServer.setSystemPortNum(Integer.valueOf(usePort));
        }
        // A null result here only skips the model name update; login still runs.
        QtsHttpSystem system = initSystemLoginWithoutSid(httpServer, cancelController);
        if (system != null) {
            server.setModelName(system.getModelName());
            server.setDisplayModelName(system.getDisPlayModelName());
        }
        // The cancel controller is reset before the second request.
        cancelController.reset();
        // tipType becomes the verify type, so login's -1 sends no two-step answer while
        // loginTwoStepVerification's type is passed through.
        return initSystemLogin(httpServer, commandResultController, cancelController, tipType);
    }

    @Deprecated
    private boolean checkFileStationEnableOrNot(QBW_CommandResultController commandResultController, QCL_Session session, String IP, String usePort,
            int tryConnectMethod, QCL_Server server, String enable, boolean isAdmin, String SID, String firmwareVersion) {
        String response;
        if (commandResultController != null) {
            if (commandResultController.isCancelled()) {
                return false;
            }
            int enable_int = Integer.parseInt((TextUtils.isEmpty(enable)) ? "1" : enable);
            if (enable_int == 1) {
                if ((!TextUtils.isEmpty(firmwareVersion) && !QCL_FirmwareParserUtil.validNASFWversion("4.0.0", firmwareVersion))
                        || server.getUsername().equals("admin")) {
                    commandResultController.setErrorCode(0);
                } else {
                    if (server.getSSL().equals("1")) {
                        String entrance = "/cgi-bin/sysinfoReq.cgi";
                        String query = "?appsjson=1" + "&sid=" + SID;
                        String destUrl = "https://" + IP + ":" + usePort + entrance + query;
                        DebugLog.log("destUrl: " + destUrl);
                        response = setRequest(session, server, destUrl, false, tryConnectMethod, commandResultController);
                    } else {
                        String entrance = "/cgi-bin/sysinfoReq.cgi";
                        String query = "?appsjson=1" + "&sid=" + SID;
                        String destUrl = "http://" + IP + ":" + usePort + entrance + query;
                        DebugLog.log("destUrl: " + destUrl);
                        response = setRequest(session, server, destUrl, true, tryConnectMethod, commandResultController);
                    }

                    if (commandResultController.isCancelled()) {
                        return false;
                    }

                    try {
                        if (response.length() > 0) {
                            DebugLog.log("220930- xmlData.length() > 0");
                            boolean hasWebFileManagerPermission = false;
                            hasWebFileManagerPermission = response.contains("webFileManager");
                            DebugLog.log("220930- hasWebFileManagerPermission:" + hasWebFileManagerPermission);
                            if (hasWebFileManagerPermission) {
                                commandResultController.setErrorCode(0);
                            } else {
                                commandResultController.setErrorCode(0);
                            }
                        } else {
                            DebugLog.log("220930- xmlData.length() = 0");
                            commandResultController.setErrorCode(0);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        DebugLog.log("220930- found exception");
                    }
                }
            } else {
                DebugLog.log("220930- enable = 0, isAdmin:" + isAdmin);
                if (isAdmin) {
                    commandResultController.setErrorCode(13);
                } else {
                    logout(session, commandResultController);
                    commandResultController.setErrorCode(14);
                }
            }
        }
        return true;
    }

    /**
     * Acts only when the current error is 91, 2, 41 or 97; any other code returns the session
     * unchanged. It logs in through a system object to learn why the sync server is unusable and
     * sets a station error: 99 while downloading or installing, 51 when not enabled, 100 when not
     * installed, 101 for non-admin users. Each handled case stops further login attempts.
     */
    private synchronized QCL_Session checkStationInstallOrNot(QtsHttpSystem system, QCL_Session session, QCL_Server server, String tryConnectAddr, String usePort,
            QBW_AuthInfo authInfo, QBW_CommandResultController commandResultController, SyncUtils.BreakFlag breakFlag, int tipType) {

        // Error 2 reaches here from loginFillData's no-reply path, so most failed attempts lead to
        // this system login.
        if (commandResultController.getErrorCode() == 91
                || commandResultController.getErrorCode() == 2
                || commandResultController.getErrorCode() == 41
                || commandResultController.getErrorCode() == 97) {
            DebugLog.log("AuthController - Before call initSystemLogin()");
            QtsHttpCancelController cancelController = new QtsHttpCancelController();
            QtsHttpSystem httpSystem;
            //login and get system info
            if (system == null) {
                // An exception while building the system object returns the session untouched and
                // keeps the current error code.
                try {
                    httpSystem = createQtsHttpSystem(server, tryConnectAddr, usePort, commandResultController, cancelController, tipType);
                } catch (Exception e) {
                    e.printStackTrace();
                    return session;
                }
            } else {
                httpSystem = system;
            }

            // Without a system object the address is remembered and the break flag set. Error 49
            // from the two-step retry becomes 86, and error 2 clears the stored token and retries
            // through loginTwoStepVerification with the normal verify type, which can reach this
            // method again.
            if (httpSystem == null) {
                commandResultController.setLastConnectionIP(tryConnectAddr);
                commandResultController.setLastConnectionPort(usePort);
                if (breakFlag != null) {
                    breakFlag.setBreakFlag(true);
                }
                if (commandResultController.getErrorCode() == 49) {
                    commandResultController.setErrorCode(86);
                } else if (commandResultController.getErrorCode() == 2) {
                    server.setQtoken("");
                    session = loginTwoStepVerification(authInfo, commandResultController, TWO_STEP_VERIFY_BY_NORMAL);
                }
                return session;
            }
            // The admin flag comes from the system object; only admins can read or change the
            // package state.
            String isAdmin = httpSystem.getIsAdmin();
            DebugLog.log("AuthController - ====Login Failed isAdmin:" + isAdmin);
            // Example: isAdmin "0" goes straight to error 101.
            if (isAdmin.equals("1")) {
                cancelController.reset();
                // Cluster-capable versions read the package state; older ones are always reported
                // as not enabled with error 51.
                if (SyncUtils.isUseQsyncClustor(server.getQsyncVersion())) {
                    SYSAppCenterQPKGEntry installStation = getQpkgStatus(httpSystem, cancelController);

                    if (installStation != null) {
                        // Neither enabled nor installed sets station status 2; installed but
                        // disabled sets 1; enabled leaves the status as it was.
                        if (!installStation.isEnabled() && !installStation.isInstalled()) {
                            commandResultController.setStationStatus(2);
                        } else if (!installStation.isEnabled()) {
                            commandResultController.setStationStatus(1);
                        }
                    }

                    // Reads the system object that createQtsHttpSystem stored on the controller,
                    // and returns the raw package status.
                    int result = getStationInstallStatus(commandResultController);
                    DebugLog.log("AuthController - ====Login installStatus: " + result);
                    // Raw statuses 1 and 3 are the download and install steps, and 2 a finished
                    // download; all three report 99.
                    if (result == 1 || result == 3 || result == 2) {
                        commandResultController.setErrorCode(99);
                    }

                    // Except during download or install, the station status replaces the code: for
                    // example raw status 2 with station status 2 ends as 100 instead of 99.
                    if (!(result == 1 || result == 3)) {
                        if (commandResultController.getStationStatus() == 1) {
                            commandResultController.setErrorCode(51);
                        } else if (commandResultController.getStationStatus() == 2) {
                            commandResultController.setErrorCode(100);
                        }
                    }
                } else {
                    // Older versions always report station status 1 with error 51.
                    commandResultController.setStationStatus(1);
                    commandResultController.setErrorCode(51);
                }
            } else {
                commandResultController.setErrorCode(101);
            }
            // The address and port are kept for the caller's follow-up actions, such as install or
            // enable.
            commandResultController.setLastConnectionIP(tryConnectAddr);
            commandResultController.setLastConnectionPort(usePort);
            commandResultController.setContinueLogin(false);
            DebugLog.log("AuthController - ====Login Failed Station not enable===");
        }
        return session;
    }

    /**
     * Polls the identity info until the NAS stops reporting it is booting, using the sid when one
     * is given and otherwise no session. The listener shows the booting text during the wait and
     * the connection label again when done, unless checkUrl is set. Returns true only when the
     * controller was cancelled.
     */
    private boolean WaitNASBootingCompleted(String SID, boolean checkUrl, String connectAddr, QBW_LoginStatusListener loginStatusListener, QCL_Server server, String setNasIpAddr, int tryConnectMethod, String getNasInfoTryPort, QBW_CommandResultController commandResultController) {
        String isBootingNotify = "";
        qsyncPrepare nasIdInfo;
        do {
            // The booting text is sent again on each round of polling.
            if (loginStatusListener != null) {
                isBootingNotify = (mContext != null) ? mContext.getString(R.string.qsync_is_booting) : "";
                if (!TextUtils.isEmpty(isBootingNotify)) {
                    loginStatusListener.notifyConnectionTypeChange(isBootingNotify);
                }
            }
            boolean[] isCgiNotFound = {false};
            // An empty SID uses the request without a login, as for the check that runs before
            // login.
            if (TextUtils.isEmpty(SID)) {
                nasIdInfo = AuthController.getQsyncNasIdInfo(isCgiNotFound, server, setNasIpAddr, tryConnectMethod, getNasInfoTryPort, commandResultController);
            } else {
                nasIdInfo = AuthController.getQsyncNasIdInfoAfterLogin(SID, server, setNasIpAddr, tryConnectMethod, getNasInfoTryPort, commandResultController);
            }
            // Booting flag 0 ends the wait; the return value then reports whether a cancel arrived
            // meanwhile.
            if (nasIdInfo.getIs_booting() == 0) {
                if (loginStatusListener != null) {
                    // The label mirrors the one login shows before probing, including the debug
                    // port-mapping text for cloud-link markers.
                    if (!checkUrl) {
                        String temp = connectAddr.equals("my_qnap_cloud_link_retry")
                                ? "my_qnap_cloud_link" : connectAddr;
                        if (DebugLog.getEnable()
                                && (connectAddr.equals("my_qnap_cloud_link")
                                || connectAddr.equals("my_qnap_cloud_link_retry"))) {
                            temp = "127.0.0.1" + " : " + "prepare port mapping" + "(" + (tryConnectMethod == 5 ? "First" : "Retry") + ")";
                        }

                        loginStatusListener.notifyConnectionTypeChange(temp);
                    }
                }
                return commandResultController != null && commandResultController.isCancelled();
            }
            // A cancel while the NAS is still booting ends the wait and stops login.
            if (commandResultController != null && commandResultController.isCancelled()) {
                return true;
            }
        } while (nasIdInfo.getIs_booting() == 1);
        return false;
    }

    /**
     * Methods 2, 3, 5 and 6 get 60000 ms, and every other method, including 0 and 4, gets 30000
     * ms. For example type 2 maps to method 4 and so 30000 ms.
     */
    private static int getConnectionTimeout(int sessionMethod) {
        switch (sessionMethod) {
        case 2:
        case 3:
            return 60000;
        case 5:
        case 6:
            return 60000;
        default:
            return 30000;
        }
    }

    /**
     * Maps connection type to login method: 2 gives 4, 3 gives 2, 4 gives 5, 5 gives 6, and any
     * other type gives 0, which getConnectionTimeout turns into the 30000 ms default.
     */
    public static int getMethodByConnectType(int connectType) {
        int method = 0;
        switch (connectType) {
        case 2:
            method = 4;
            break;
        case 3:
            method = 2;
            break;
        case 4:
            method = 5;
            break;
        case 5:
            method = 6;
            break;
        }
        return method;
    }
}
