package com.lanmetro.base.wrapper.loginmanager.controller;

import com.lanmetro.common.library.datastruct.QCL_VolumeInfo;
import com.lanmetro.debugtools.DebugLog;
import com.zendavel.qdk.qtshttp.system.QtsHttpSystem;
import com.zendavel.tutkcontroller.VlinkController1_1;

import java.net.HttpURLConnection;
import java.util.ArrayList;

/**
 * Travels with one request or one login: it carries the outcome back to the caller (error code,
 * the address that answered, two-step details, station install progress...) and lets the caller
 * cancel. Cancelling also disconnects the HTTP connection the request registered, so a blocked
 * read ends at once.
 */
public class QBW_CommandResultController {

    private static final String TAG = "QBW_CommandResultController - ";

    private volatile int mErrorCode = 0;
    private volatile boolean mCancelled = false;
    private volatile HttpURLConnection mHttpUrlConnection = null;
    private boolean mContinueLogin = false;
    private boolean mBreakFlag = false;
    private String mNewIP = "";
    private String mRedirectIpAddress = "";
    private int mRedirectPort = 0;
    private boolean mQNE = false;

    // The address of the last login step that answered, reused by the two-step requests.
    private String mLastConnectionIP = "";
    private String mLastConnectionPort = "";
    private int mLastConnectIPType = -1;

    // Two-step verification.
    private String mSecurityAnswer = "";
    private String mSecurityCode = "";
    private int mLostPhone = 0;
    private String mEmergencyTryCount = "";
    private String mEmergencyTryLimit = "";

    // Station (the app's NAS package) install.
    private QtsHttpSystem mQdkSystem = null;
    private int mStationStatus = 0;
    private int mStationInstallStatus = 0;
    private int mStationDownloadingProgress = 0;
    private int mStationInstallingProgress = 0;
    private final ArrayList<QCL_VolumeInfo> mVolumeInfoList = new ArrayList<QCL_VolumeInfo>();

    // Cloud link.
    private int mCloudWithVlinkStatus = 0;
    private VlinkController1_1 mVlinkController = null;

    /**
     * Marks the request as cancelled and disconnects its registered connection. The disconnect
     * runs on its own thread, as closing a socket must not run on the caller's (often the UI)
     * thread.
     */
    public void cancel() {
        mCancelled = true;
        final HttpURLConnection connection = mHttpUrlConnection;
        if (connection != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        connection.disconnect();
                    } catch (Exception e) {
                        DebugLog.log(TAG + "disconnect: " + e.getMessage());
                    }
                }
            }).start();
        }
    }

    public boolean isCancelled() {
        return mCancelled;
    }

    /** Clears the cancel only, keeping the rest of the outcome. */
    public void resetCancel() {
        mCancelled = false;
    }

    /**
     * Clears the outcome of the previous request (error code, cancel, redirect, break, station
     * progress and volumes) so the controller can carry a new one. What the login learned about
     * the connection stays: last address, two-step answers, system login and cloud controller.
     */
    public synchronized void reset() {
        mErrorCode = 0;
        mCancelled = false;
        mHttpUrlConnection = null;
        mContinueLogin = false;
        mBreakFlag = false;
        mNewIP = "";
        mRedirectIpAddress = "";
        mRedirectPort = 0;
        mCloudWithVlinkStatus = 0;
        mStationStatus = 0;
        mStationInstallStatus = 0;
        mStationDownloadingProgress = 0;
        mStationInstallingProgress = 0;
        mVolumeInfoList.clear();
    }

    /**
     * The connection of the running request, or null once it ends. A connection registered after
     * a cancel is disconnected at once.
     */
    public void setHttpUrlConnection(HttpURLConnection connection) {
        mHttpUrlConnection = connection;
        if (connection != null && mCancelled) {
            cancel();
        }
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public void setErrorCode(int errorCode) {
        mErrorCode = errorCode;
    }

    /** True when the login may go on with the next address after this one failed. */
    public boolean isContinueLogin() {
        return mContinueLogin;
    }

    public void setContinueLogin(boolean continueLogin) {
        mContinueLogin = continueLogin;
    }

    /** True when the login must stop trying further addresses. */
    public boolean getBreakFlag() {
        return mBreakFlag;
    }

    public void setBreakFlag(boolean breakFlag) {
        mBreakFlag = breakFlag;
    }

    /** An address the login was told to move to ("" for none). */
    public String getNewIP() {
        return mNewIP;
    }

    public void setNewIP(String newIP) {
        mNewIP = newIP != null ? newIP : "";
    }

    public String getRedirectIpAddress() {
        return mRedirectIpAddress;
    }

    public void setRedirectIpAddress(String redirectIpAddress) {
        mRedirectIpAddress = redirectIpAddress != null ? redirectIpAddress : "";
    }

    public int getRedirectPort() {
        return mRedirectPort;
    }

    public void setRedirectPort(int redirectPort) {
        mRedirectPort = redirectPort;
    }

    /** Whether the redirected address belongs to a QNE system. */
    public boolean isQNE() {
        return mQNE;
    }

    public void setQNE(boolean isQNE) {
        mQNE = isQNE;
    }

    public String getLastConnectionIP() {
        return mLastConnectionIP;
    }

    public void setLastConnectionIP(String lastConnectionIP) {
        mLastConnectionIP = lastConnectionIP != null ? lastConnectionIP : "";
    }

    public String getLastConnectionPort() {
        return mLastConnectionPort;
    }

    public void setLastConnectionPort(String lastConnectionPort) {
        mLastConnectionPort = lastConnectionPort != null ? lastConnectionPort : "";
    }

    public int getLastConnectIPType() {
        return mLastConnectIPType;
    }

    public void setLastConnectIPType(int lastConnectIPType) {
        mLastConnectIPType = lastConnectIPType;
    }

    /** The answer to the security question the user typed, for the two-step login. */
    public String getSecurityAnswer() {
        return mSecurityAnswer;
    }

    public void setSecurityAnswer(String securityAnswer) {
        mSecurityAnswer = securityAnswer != null ? securityAnswer : "";
    }

    /** The one-time or mailed security code the user typed, for the two-step login. */
    public String getSecurityCode() {
        return mSecurityCode;
    }

    public void setSecurityCode(String securityCode) {
        mSecurityCode = securityCode != null ? securityCode : "";
    }

    /** 1 when the account marked its phone lost, so the two-step login asks another way. */
    public int getLostPhone() {
        return mLostPhone;
    }

    public void setLostPhone(int lostPhone) {
        mLostPhone = lostPhone;
    }

    public String getEmergencyTryCount() {
        return mEmergencyTryCount;
    }

    public void setEmergencyTryCount(String emergencyTryCount) {
        mEmergencyTryCount = emergencyTryCount != null ? emergencyTryCount : "";
    }

    public String getEmergencyTryLimit() {
        return mEmergencyTryLimit;
    }

    public void setEmergencyTryLimit(String emergencyTryLimit) {
        mEmergencyTryLimit = emergencyTryLimit != null ? emergencyTryLimit : "";
    }

    /** The system login the station checks and install run on; null when it failed. */
    public QtsHttpSystem getQdkSystem() {
        return mQdkSystem;
    }

    public void setQdkSystem(QtsHttpSystem qdkSystem) {
        mQdkSystem = qdkSystem;
    }

    /** 1 when the station is installed but not enabled, 2 when it is neither; 0 otherwise. */
    public int getStationStatus() {
        return mStationStatus;
    }

    public void setStationStatus(int stationStatus) {
        mStationStatus = stationStatus;
    }

    /** 1 preparing, 2 queued, 3 downloading, 4 downloaded, 5 installing, 0 unknown. */
    public int getStationInstallStatus() {
        return mStationInstallStatus;
    }

    public void setStationInstallStatus(int stationInstallStatus) {
        mStationInstallStatus = stationInstallStatus;
    }

    public int getStationDownloadingProgress() {
        return mStationDownloadingProgress;
    }

    public void setStationDownloadingProgress(int progress) {
        mStationDownloadingProgress = progress;
    }

    public int getStationInstallingProgress() {
        return mStationInstallingProgress;
    }

    public void setStationInstallingProgress(int progress) {
        mStationInstallingProgress = progress;
    }

    /** The volumes (or storage pools) the station can be installed on, in the order found. */
    public synchronized ArrayList<QCL_VolumeInfo> getVolumeInfoArrayList() {
        return new ArrayList<QCL_VolumeInfo>(mVolumeInfoList);
    }

    /** Adds one volume to the list. */
    public synchronized void setVolumeInfoArrayList(QCL_VolumeInfo volumeInfo) {
        if (volumeInfo != null) {
            mVolumeInfoList.add(volumeInfo);
        }
    }

    /** The state the cloud link reported for the login's cloud device; 0 until it reports. */
    public int getCloudWithVlinkStatus() {
        return mCloudWithVlinkStatus;
    }

    public void setCloudWithVlinkStatus(int status) {
        mCloudWithVlinkStatus = status;
    }

    /** The cloud link controller the login reached the NAS through, or null. */
    public VlinkController1_1 getVlinkController() {
        return mVlinkController;
    }

    public void setVlinkController(VlinkController1_1 vlinkController) {
        mVlinkController = vlinkController;
    }
}
