/*
 * Opens a cloud peer-to-peer session to a remote device through the ValsaVex library and maps it
 * to a local port that callers can connect to. generateP2PSession drives the work: it creates the
 * session, registers this object as its state-change listener, then repeats doCloudConnect
 * followed by doStartTunnel for up to five attempts until a port above zero is returned or the job
 * is cancelled. The session handle, mapped port, job status and cancel flag are shared between
 * that loop, the listener callback and the synchronized closeSession. A failed or auth-error
 * callback closes the session on a new thread. Each connect attempt and each port-mapping attempt
 * is recorded through QCL_PrivacyUtil analytics, tagged with the current connection type.
 */
package com.zendavel.qnapcloudlinkp2p;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;

import valsaVex.CallbackContext;
import valsaVex.ValsaVex;
import valsaVex.P2PSession;
import valsaVex.StateChangeCallback;

import com.lanmetro.common.library.ping.QCL_MobilePingHelper;
import com.lanmetro.common.library.startupwizard.QCL_PrivacyUtil;
import com.lanmetro.debugtools.DebugLog;

public class P2PSessionJob implements StateChangeCallback {
    private String deviceId = "";
    private String token = "";
    /**
     * Local port returned by the tunnel start; a value above zero is the only success signal the
     * retry loop and generateP2PSession check.
     */
    private long mConnectingPort;
    private P2PSession mP2pSession = null;
    private Context mContext = null;
    /**
     * Uptime stamp of the current session, compared with the createTime carried by each callback
     * context so callbacks from a closed session can be told apart.
     */
    private long mSessionCreateTime = 0;
    /**
     * Last state reported by any callback, stored before the session check in stateChange, so it
     * can also hold a value from an older session.
     */
    private int connectState = 0;
    private int mPort = 0;
    private CallbackContext mCallbackConext = null;
    /**
     * Progress marker read through getJobStatus; closeSession resets it to JOBSTATUS_NONE.
     */
    private int mJobStatus = P2PSessionJob.JOBSTATUS_NONE;
    /**
     * Checked by the retry loop and before each connect and tunnel call; generateP2PSession resets
     * it to false, so a cancel set before that call is discarded.
     */
    private boolean mJobCancel = false;
    private String mServerId = "";
    public static final String P2PSessionJobTag = "P2PSessionJob - ";

    public static final int JOBSTATUS_NONE = 0;
    public static final int JOBSTATUS_CONNECT_START = 1;
    public static final int JOBSTATUS_CONNECT_END = 2;
    public static final int JOBSTATUS_MAPPEDPORT_START = 3;
    public static final int JOBSTATUS_MAPPEDPORT_END = 4;

    private static final String CLOUDSITE_DEV_SITE = "https://dev-site.example";
    private static final String CLOUDSITE_ALPHA_SITE = "https://alpha-site.example";


    /**
     * These codes are matched against the end of an exception's text with endsWith, not parsed; in
     * this class only the -2 and -3 suffixes are checked.
     */
    private static final String FAIL_AUTHENTICATION_ERROR = "-1";
    private static final String FAIL_PERMISSION_ERROR = "-2";
    private static final String FAIL_SESSION_IS_NOT_CONNECTED = "-3";
    private static final String FAIL_SESSION_ALREADY_CONNECTED = "-3";
    private static final String FAIL_REMOTE_DEVICE_NOT_REACHABLE = "-4";
    private static final String FAIL_STUN_TURN_SIGNALLING_ERROR = "-101";
    private static final String FAIL_CANNOT_BIND_TO_THE_LOCAL_PORT = "-1";
    private static final String FAIL_ALREADY_START_PROXY = "-2";


    public static final int CONNECT_STATE_UNKNOWN		= 0;
    public static final int CONNECT_STATE_NEW			= 1;
    public static final int CONNECT_STATE_SIGNALING 	= 2;
    public static final int CONNECT_STATE_CONNECTING		= 3;
    public static final int CONNECT_STATE_CONNECTED		= 4;
    public static final int CONNECT_STATE_DISONNECTED       = 5;
    public static final int CONNECT_STATE_FAILED            = 6;
    public static final int CONNECT_STATE_AUTHERROR		= 7;


    /**
     * With 5 attempts and a 500 ms pause before every attempt but the first, a run that never gets
     * a port waits at least 4 × 500 = 2000 ms in sleeps.
     */
    private static final int RETRY_MAX = 5;
    private static final int RETRY_INTERVAL_MILLISECONDS = 500;

    private static final int CLOUDSITE_CONNECT_MODE_BOTH = 0;
    private static final int CLOUDSITE_CONNECT_MODE_P2P = 1;
    private static final int CLOUDSITE_CONNECT_MODE_RELAY = 2;
    private static final int CLOUDSITE_CONNECT_MODE_HOST = 3;


    public P2PSessionJob(){
        mContext = null;
        mConnectingPort = 0;
        mServerId = "";
    }


    public void setJobCancel(boolean isCancel){
        mJobCancel = isCancel;
    }


    /**
     * Runs on whatever thread the library uses for callbacks; besides logging, its only actions
     * are closing the session on failure or auth error and pinging on disconnect.
     */
    @Override
    public void stateChange(long newState, CallbackContext context){
        connectState = (int)newState;

        String status = P2PSessionJobTag + "stateChange :" + transferState(connectState);

        if (context != null){
            // The cast assumes every context passed in is the QUTKCallbackContext built in
            // generateP2PSession; a null context skips the age check and is handled as current.
            long sessionCreateTime = ((QUTKCallbackContext)context).createTime;

            // Ignore callbacks that belong to an older session
            if (sessionCreateTime != mSessionCreateTime){
                DebugLog.log(P2PSessionJobTag + "stateChange : this > " + sessionCreateTime + ", current > " + mSessionCreateTime);
                return;
            }
        }

        switch (connectState)
        {
            case CONNECT_STATE_NEW:
                break;
            case CONNECT_STATE_SIGNALING:
                break;
            case CONNECT_STATE_CONNECTING:
                break;
            case CONNECT_STATE_CONNECTED:
                break;
            case CONNECT_STATE_DISONNECTED:
                break;
            // closeSession runs on a new thread rather than on the callback thread; it is
            // synchronized, so it cannot overlap another close.
            case CONNECT_STATE_FAILED:
            {
                new Thread(new Runnable() {
                    public void run()
                    {
                        closeSession();
                    }
                }).start();

            }
            break;
            case CONNECT_STATE_AUTHERROR:
            {
                new Thread(new Runnable() {
                    public void run()
                    {
                        closeSession();
                    }
                }).start();
            }
            break;
            // Covers CONNECT_STATE_UNKNOWN and any unlisted value, e.g. state 9 logs
            // "P2PSessionJob - stateChange :other error: 9".
            default :
                status = String.format("%s %d", status, newState);
                break;
        }

        // Compares the raw long, so this also runs for a disconnect reported through any path
        // above.
        if (newState == CONNECT_STATE_DISONNECTED){
            QCL_MobilePingHelper.doPing(mContext);
        }

        if (CloudAPIController.mIsOpenDetailLog) {
            DebugLog.log(status);
        }
    }



    /**
     * Returns true when the library connect call returns normally or its exception text ends with
     * the already-connected code; isReconnect is not read here.
     */
    private boolean doCloudConnect(String deviceId, String token, boolean isReconnect){
        // Wall-clock time used only as the analytics start time, unlike mSessionCreateTime, which
        // uses uptime.
        long sessionCreateTime = System.currentTimeMillis();
        if (mP2pSession == null){

            if (CloudAPIController.mIsOpenDetailLog) {
                DebugLog.log(P2PSessionJobTag + "doCloudConnect mP2pSession == null");
            }

            return false;
        }


        String status = "Success";
        String message = "";
        // True when connected, or when the session was already connected
        boolean isConnected = false;

        DebugLog.logLoginTimeStart("QUTK Connect");

        if (CloudAPIController.mIsOpenDetailLog) {
            DebugLog.log(P2PSessionJobTag + "generateP2PSession cloudlink_p2p_connect start");
        }

        try {
            // Returning here still runs the finally block, so the status moves to
            // JOBSTATUS_CONNECT_END and an analytics record is sent.
            if (mJobCancel) {
                return false;
            }

            mJobStatus = JOBSTATUS_CONNECT_START;
            ValsaVex.cloudlink_p2p_connect(mP2pSession, deviceId, token);
            isConnected = true;
        } catch (Exception e) {
            String errorMessage = e.toString();
            DebugLog.log(P2PSessionJobTag + "doCloudConnect Exception! :" + errorMessage);

            e.printStackTrace();

            // An exception text ending in -3 counts as connected, letting the caller go on to
            // start the tunnel.
            if (!TextUtils.isEmpty(errorMessage) && errorMessage.endsWith(FAIL_SESSION_ALREADY_CONNECTED)) {
                isConnected = true;
            }else {
                status = "Failure";
                message = "Unknown Error : " + errorMessage;
            }
        }finally {
            mJobStatus = JOBSTATUS_CONNECT_END;
            // getConnectTypeForAnalytics asks the session for its mode at this moment, so the
            // record shows the mode reached by the end of the attempt.
            QCL_PrivacyUtil.addCgiAnalytics(mContext, "QUTK", "QUTK Connect", sessionCreateTime, getConnectTypeForAnalytics(), status, message, mServerId);
        }

        DebugLog.logLoginTimeEnd("QUTK Connect");
        return isConnected;
    }

    /**
     * Sets mConnectingPort on success; on failure it closes the session unless the error text ends
     * with -2 or -3, and it records one mapped-port analytics entry on every path past the null
     * check.
     */
    private void doStartTunnel(boolean isReconnect){
        if (mP2pSession == null){

            if (CloudAPIController.mIsOpenDetailLog) {
                DebugLog.log(P2PSessionJobTag + "doStartTunnel mP2pSession == null");
            }

            return;
        }

        String errorMessage = "";
        long sessionCreateTime = System.currentTimeMillis();

        DebugLog.logLoginTimeStart("QUTK StartProxy");

        if (CloudAPIController.mIsOpenDetailLog) {
            DebugLog.log(P2PSessionJobTag + "generateP2PSession cloudlink_p2p_start_proxy start : " + mPort);
        }

        try {

            // A cancel here still reaches the finally block, which records a failure entry because
            // the port is still zero.
            if (mJobCancel) {
                return ;
            }
            mJobStatus = JOBSTATUS_MAPPEDPORT_START;
            // mPort is the remote service port given to generateP2PSession; the returned value
            // becomes the local port callers use.
            mConnectingPort = ValsaVex.cloudlink_p2p_start_tunnel(mP2pSession, 0, mPort);

            DebugLog.log(P2PSessionJobTag + "doStartProxy mConnectingPort :" + mConnectingPort);

        } catch (Exception e) {

            errorMessage = e.toString();
            DebugLog.log(P2PSessionJobTag + "doStartTunnel Exception! :" + errorMessage);

            e.printStackTrace();
            // Keep the session when the proxy is already started or the session is not connected
            if (TextUtils.isEmpty(errorMessage)
                    || !(errorMessage.endsWith(FAIL_ALREADY_START_PROXY) || errorMessage.endsWith(FAIL_SESSION_IS_NOT_CONNECTED))) {
                closeSession();
            }
        }
        finally {
            DebugLog.logLoginTimeEnd("QUTK StartProxy");

            mJobStatus = JOBSTATUS_MAPPEDPORT_END;
            // The outcome is judged by the port value, not by whether an exception occurred.
            if (mConnectingPort > 0) {
                sendMappedPortLogTask(sessionCreateTime, "Success", String.valueOf(mConnectingPort));
            }else {
                sendMappedPortLogTask(sessionCreateTime, "Failure", "Mappedport Fail:" + errorMessage);
            }
        }
    }

    /**
     * Returns the session only when a mapped port was obtained; an empty deviceId or token returns
     * null before any session is created, though the fields are already overwritten.
     */
    public P2PSession generateP2PSession(Context context, String serverId, String deviceId, String token, int port, boolean isReconnect){

        mContext = context;
        this.deviceId = deviceId;
        this.token = token;
        this.mPort = port;
        mServerId = serverId;

        if (CloudAPIController.mIsOpenDetailLog) {
            DebugLog.log(P2PSessionJobTag + "generateP2PSession deviceId :" + this.deviceId);
            DebugLog.log(P2PSessionJobTag + "generateP2PSession token set :" + !TextUtils.isEmpty(this.token));
        }

        if (TextUtils.isEmpty(this.deviceId) || TextUtils.isEmpty(this.token)) {
            return null;
        }


        try {
            mJobCancel = false;

            mP2pSession = ValsaVex.cloudlink_p2p_create_session();
            mConnectingPort = 0;
            mJobStatus = JOBSTATUS_NONE;

            // Stamped into the callback context below so that stateChange can ignore callbacks
            // from a session created earlier.
            mSessionCreateTime = SystemClock.uptimeMillis();
            DebugLog.log(P2PSessionJobTag + "generateP2PSession mSessionCreateTime : " + mSessionCreateTime);
            mCallbackConext = new QUTKCallbackContext(mSessionCreateTime);
            ValsaVex.cloudlink_p2p_set_state_change_callback(mP2pSession, this, mCallbackConext);

            int retryCount = 0;
            // Stops on the first positive port, after RETRY_MAX attempts, or when cancelled
            // between attempts; the same session is reused across attempts unless a failed tunnel
            // start closed it.
            while ((mConnectingPort <= 0) && (retryCount < RETRY_MAX) && (!mJobCancel)){
                if (retryCount != 0){
                    Thread.sleep(RETRY_INTERVAL_MILLISECONDS);
                }

                if (CloudAPIController.mIsOpenDetailLog) {
                    DebugLog.log(P2PSessionJobTag + "generateP2PSession retry connect:" + retryCount);
                }

                // The tunnel is started only after a connect reported success; once the session
                // has been closed, doCloudConnect returns false and later attempts do nothing but
                // ping.
                if (doCloudConnect(this.deviceId, this.token, isReconnect)){
                    doStartTunnel(isReconnect);
                }

                retryCount++;

                // Runs after every attempt without a port, including the last, before the loop
                // condition is checked again.
                if (mConnectingPort <= 0) {
                    QCL_MobilePingHelper.doPing(mContext);
                }
            }

            DebugLog.logLoginTimeInfo(String.format("Connect Type %s", getConnectTypeString()));

            DebugLog.log(P2PSessionJobTag +  "generateP2PSession type :" + getConnectTypeString());
            DebugLog.log(P2PSessionJobTag + "generateP2PSession mJobCancel :" + mJobCancel);
        } catch (Exception e) {
            e.printStackTrace();
            DebugLog.log(P2PSessionJobTag + "generateP2PSession Exception! :" + e.toString());
            // Also reached when the sleep is interrupted, so an interrupt ends the attempts and
            // closes the session.
            closeSession();
        }

        if (mP2pSession == null){
            mConnectingPort = 0;
        }

        // A session that never produced a port is closed, so the value returned below is null
        // unless mConnectingPort is positive.
        if ((mConnectingPort <= 0) && (mP2pSession != null)){
            closeSession();
        }

        // Sets the finished status for callers polling getJobStatus, since closeSession was not
        // run on this path.
        if (mConnectingPort > 0){
            mJobStatus = JOBSTATUS_MAPPEDPORT_END;
        }

        DebugLog.log(P2PSessionJobTag + "generateP2PSession finish! :" + mConnectingPort );
        return mP2pSession;
    }


    public String getConnectTypeString(){
        String status = "Cloudlink None";

        long connectype = getConnectType();

        // Connection modes: 1 = P2P, 2 = relay, 3 = LAN
        if (connectype == 1){
            status = "Cloudlink P2P";
        }else if (connectype == 2){
            status = "Cloudlink Relay";
        }else if (connectype == 3){
            status = "Cloudlink Lan";
        }

        return status;
    }

    /**
     * Returns -1 when no session exists; otherwise the library's mode value, which the two string
     * helpers map for the values 1, 2 and 3.
     */
    public long getConnectType(){
        long mode;

        if (mP2pSession == null){
            mode = -1;
            return mode;
        }

        mode = ValsaVex.cloudlink_p2p_get_connection_mode(mP2pSession);

        return mode;
    }



    /**
     * Shared by callback threads and the connecting thread; it resets the port, callback context
     * and status even when no session exists.
     */
    public synchronized void  closeSession(){
        if (mP2pSession == null){
            if (CloudAPIController.mIsOpenDetailLog) {
                DebugLog.log(P2PSessionJobTag + "do closeSession mP2pSession == null");
            }
        }else {

            if (CloudAPIController.mIsOpenDetailLog) {
                DebugLog.log(P2PSessionJobTag + "do closeSession");
            }

            try {
                ValsaVex.cloudlink_p2p_close(mP2pSession);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Cleared in finally so a close that throws still drops the handle and later calls
                // see no session.
                mP2pSession = null;
            }
        }

        mConnectingPort = 0;
        mCallbackConext = null;
        mJobStatus = P2PSessionJob.JOBSTATUS_NONE;
    }

    public long getConnectingPort(){
        return mConnectingPort;
    }
    public P2PSession getP2pSession(){
        return mP2pSession;
    }

    public int getConnectState(){
        return this.connectState;
    }

    /**
     * Queries the library directly, unlike getConnectState, which returns the last callback value;
     * any exception or missing session gives CONNECT_STATE_UNKNOWN.
     */
    public int getSessionState(){
        int state = CONNECT_STATE_UNKNOWN;
        try {
            if (mP2pSession == null){
                if (CloudAPIController.mIsOpenDetailLog) {
                    DebugLog.log(P2PSessionJobTag + "getSessionState mP2pSession == null");
                }
            }else {
                state = (int)ValsaVex.cloudlink_p2p_get_state(mP2pSession);

                if (CloudAPIController.mIsOpenDetailLog) {
                    DebugLog.log(P2PSessionJobTag + "cloudlink_p2p_get_state : " + state);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
            state = CONNECT_STATE_UNKNOWN;
        }

        return state;
    }



    /**
     * Maps a state code to a log label, e.g. 7 gives "auth error : token Expired"; 0 and unlisted
     * codes give "other error:".
     */
    public String transferState(int state){
        String status = "other error:";
        switch (state)
        {
            case CONNECT_STATE_NEW:
                status = "new";
                break;
            case CONNECT_STATE_SIGNALING:
                status = "signaling";
                break;
            case CONNECT_STATE_CONNECTING:
                status = "connecting";
                break;
            case CONNECT_STATE_CONNECTED:
                status = "connected";
                break;
            case CONNECT_STATE_DISONNECTED:
                status = "disconnected";
                break;
            case CONNECT_STATE_FAILED:
                status = "failed";
                break;
            case CONNECT_STATE_AUTHERROR:
                status = "auth error : token Expired";
                break;
            default:
                break;
        }

        return status;
    }

    public int getJobStatus(){
        return mJobStatus;
    }

    public int getPort(){
        return mPort;
    }

    public String getDeviceId(){
        return deviceId;
    }

    /**
     * Same mapping as getConnectTypeString with a "V2" prefix; a missing session (-1) or an
     * unlisted mode gives "V2 Cloudlink None".
     */
    public String getConnectTypeForAnalytics(){
        String status = "V2 Cloudlink None";

        long connectype = getConnectType();

        if (connectype == 1){
            status = "V2 Cloudlink P2P";
        }else if (connectype == 2){
            status = "V2 Cloudlink Relay";
        }else if (connectype == 3){
            status = "V2 Cloudlink Lan";
        }

        return status;
    }

    /**
     * Records a port-mapping result under the same analytics category as the connect record, using
     * the caller's start time.
     */
    private void sendMappedPortLogTask(long time, String status, String message){
        QCL_PrivacyUtil.addCgiAnalytics(mContext, "QUTK", "QUTK Mappedport", time, getConnectTypeForAnalytics(), status, message, mServerId);
    }
}
