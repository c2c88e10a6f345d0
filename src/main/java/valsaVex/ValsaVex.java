/*
 * Exposes the native cloudlink_p2p_* API as static methods. Session calls take a P2PSession from
 * cloudlink_p2p_create_session, configure it, connect it or start a proxy or tunnel, and read
 * state, mode and PoolConns statistics back through that handle. Global settings such as log
 * level, site, proxy and request properties take no session. Modes and states travel as the long
 * constants declared here, and class initialization runs Seq.touch() and then _init().
 */
package valsaVex;

import go.Seq;

public abstract class ValsaVex {
    private ValsaVex() {}

    private static native void _init();

    public static native void cloudlink_p2p_clear_request_properties();

    public static native void cloudlink_p2p_close(P2PSession session);

    public static native void cloudlink_p2p_close_prepared_connections();

    /**
     * This call, set_log_path, set_log_retention, start_proxy and start_tunnel are the only ones
     * declared to throw Exception.
     */
    public static native void cloudlink_p2p_connect(P2PSession session, String deviceId, String token) throws Exception;

    public static native P2PSession cloudlink_p2p_create_session();

    public static native String cloudlink_p2p_get_cloud_info(String query, String options);

    /**
     * Pairs with cloudlink_p2p_set_connection_mode; the ConnectionMode* constants below span -1
     * (None) to 3 (Host).
     */
    public static native long cloudlink_p2p_get_connection_mode(P2PSession session);

    public static native PoolConns cloudlink_p2p_get_connection_stats(P2PSession session);

    public static native long cloudlink_p2p_get_state(P2PSession session);

    public static native void cloudlink_p2p_set_auto_ice_restart(P2PSession session, boolean enabled);

    public static native void cloudlink_p2p_set_buffer_size(P2PSession session, long sendSize, long receiveSize);

    public static native void cloudlink_p2p_set_connection_mode(P2PSession session, long mode);

    public static native void cloudlink_p2p_set_failed_timeout(P2PSession session, long timeout);

    public static native void cloudlink_p2p_set_log_level(long level);

    public static native void cloudlink_p2p_set_log_path(String path) throws Exception;

    public static native void cloudlink_p2p_set_log_retention(long maxAge, long maxCount) throws Exception;

    public static native void cloudlink_p2p_set_multipath(P2PSession session, boolean enabled);

    public static native void cloudlink_p2p_set_protocol(P2PSession session, long protocol);

    public static native void cloudlink_p2p_set_proxy(String proxy);

    public static native void cloudlink_p2p_set_qos(P2PSession session, long qosType);

    public static native void cloudlink_p2p_set_request_property(String key, String value);

    public static native void cloudlink_p2p_set_site(long site);

    /**
     * Any CallbackContext can be passed as context, including P2PSession, PoolConns or
     * PoolConnStats; callbacks coming back from native code are wrapped as
     * proxyStateChangeCallback.
     */
    public static native void cloudlink_p2p_set_state_change_callback(P2PSession session, StateChangeCallback callback, CallbackContext context);

    public static native void cloudlink_p2p_set_turn_mode(P2PSession session, long mode);

    public static native long cloudlink_p2p_start_proxy(P2PSession session, long port, boolean option) throws Exception;

    public static native long cloudlink_p2p_start_tunnel(P2PSession session, long localPort, long remotePort) throws Exception;

    public static native void cloudlink_p2p_unset_proxy();

    public static native String cloudlink_p2p_version();

    public static native Exception getErrAuth();

    public static native Exception getErrDeviceUnreachable();

    public static native Exception getErrPerm();

    public static native Exception getErrProxyBind();

    public static native Exception getErrProxyExist();

    public static native Exception getErrSessionConnected();

    public static native Exception getErrSessionDisconnected();

    public static native void setErrAuth(Exception exception);

    public static native void setErrDeviceUnreachable(Exception exception);

    public static native void setErrPerm(Exception exception);

    public static native void setErrProxyBind(Exception exception);

    public static native void setErrProxyExist(Exception exception);

    public static native void setErrSessionConnected(Exception exception);

    public static native void setErrSessionDisconnected(Exception exception);

    public static native String getQcloudCoreURL();

    public static native String getQcloudUtilityURL();

    /**
     * The long parameters above take these values as-is, so Java does no range check before the
     * native call.
     */
    public static final long ConnectionModeAny = 0;
    public static final long ConnectionModeHost = 3;
    public static final long ConnectionModeNone = -1;
    public static final long ConnectionModeP2P = 1;
    public static final long ConnectionModeRelay = 2;
    public static final long ConnectionProtocolAny = 0;
    public static final long ConnectionProtocolTCP = 1;
    public static final long ConnectionProtocolUDP = 2;
    /**
     * Levels rise from Trace (-1) through Panic (5); Absent (6) and Disabled (7) sit above them.
     */
    public static final long LogLevelAbsent = 6;
    public static final long LogLevelDebug = 0;
    public static final long LogLevelDisabled = 7;
    public static final long LogLevelError = 3;
    public static final long LogLevelFatal = 4;
    public static final long LogLevelInfo = 1;
    public static final long LogLevelPanic = 5;
    public static final long LogLevelTrace = -1;
    public static final long LogLevelWarn = 2;
    public static final long QoSTypeRTT = 1;
    public static final long QoSTypeThroughput = 0;
    public static final long QoSTypeUnspecified = -1;
    public static final long SessionStateAuthError = 7;
    public static final long SessionStateConnected = 4;
    public static final long SessionStateConnecting = 3;
    public static final long SessionStateDisconnected = 5;
    public static final long SessionStateFailed = 6;
    public static final long SessionStateNew = 1;
    public static final long SessionStateNone = 0;
    public static final long SessionStateSignaling = 2;
    /**
     * Each China site is its counterpart plus 4: Dev 1 to 5, QA 2 to 6, Alpha 3 to 7, Production 4
     * to 8.
     */
    public static final long SiteAlpha = 3;
    public static final long SiteAlphaChina = 7;
    public static final long SiteDev = 1;
    public static final long SiteDevChina = 5;
    public static final long SiteProduction = 4;
    public static final long SiteProductionChina = 8;
    public static final long SiteQA = 2;
    public static final long SiteQAChina = 6;
    public static final long SiteUnknown = 0;
    /**
     * TurnMode values other than None are distinct powers of two: 1, 2, 4 and 8.
     */
    public static final long TurnModeDTLS = 8;
    public static final long TurnModeNone = 0;
    public static final long TurnModeTCP = 1;
    public static final long TurnModeTLS = 4;
    public static final long TurnModeUDP = 2;

    /**
     * Java wrapper for a StateChangeCallback object on the native side; stateChange forwards to it
     * through refnum.
     */
    private static final class proxyStateChangeCallback implements Seq.Proxy, StateChangeCallback {
        private final int refnum;

        @Override
        public final int incRefnum() {
            Seq.incGoRef(this.refnum, this);
            return this.refnum;
        }

        proxyStateChangeCallback(int refnum) {
            this.refnum = refnum;
            Seq.trackGoRef(refnum, this);
        }

        @Override
        public native void stateChange(long state, CallbackContext ctx);
    }

    /**
     * Wraps a native CallbackContext by refnum and adds nothing beyond reference counting.
     */
    private static final class proxyCallbackContext implements Seq.Proxy, CallbackContext {
        private final int refnum;

        @Override
        public final int incRefnum() {
            Seq.incGoRef(this.refnum, this);
            return this.refnum;
        }

        proxyCallbackContext(int refnum) {
            this.refnum = refnum;
            Seq.trackGoRef(refnum, this);
        }
    }

    /**
     * The body is empty, but a first call still triggers this class's static initializer. This is
     * why P2PSession, PoolConns and PoolConnStats call it from their own static blocks.
     */
    public static void touch() {
    }

    static {
        // Seq is initialized first, so the bridge is in place when _init runs.
        Seq.touch();
        _init();
    }
}
