package com.lanmetro.base.wrapper.loginmanager;

import android.os.SystemClock;
import android.text.TextUtils;

import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.base.wrapper.loginmanager.datastruct.QBW_AuthInfo;
import com.lanmetro.base.wrapper.loginmanager.datastruct.QBW_SecurityLoginInfo;
import com.lanmetro.base.wrapper.loginmanager.datastruct.QBW_SessionManagerConfiguration;
import com.lanmetro.common.library.datastruct.QCL_IPInfoItem;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * Keeps one logged-in session per server (by unique id) for the jobs that talk to a NAS in the
 * background. A kept session is handed out again while it is fresh; an older one, or any one when
 * the caller forces it, is first verified with the NAS, and a session the NAS no longer accepts is
 * replaced by a new login through the app's QBW_AuthenticationAPI.
 */
public class QBW_SessionManager {
    private static final String TAG = "QBW_SessionManager - ";
    /** A session verified or logged in within this time is handed out without asking the NAS. */
    private static final long VERIFY_INTERVAL_MS = 60 * 1000;

    private static final QBW_SessionManager sInstance = new QBW_SessionManager();
    private static volatile boolean sSupportQuickChangeIp = false;

    private volatile QBW_SessionManagerConfiguration mConfiguration = null;
    private final HashMap<String, KeptSession> mSessions = new HashMap<String, KeptSession>();
    /** One lock per server, so two jobs never log in to the same server at once. */
    private final HashMap<String, Object> mServerLocks = new HashMap<String, Object>();

    private static class KeptSession {
        final QCL_Session session;
        long verifiedAt;

        KeptSession(QCL_Session session) {
            this.session = session;
            this.verifiedAt = SystemClock.elapsedRealtime();
        }
    }

    public static QBW_SessionManager getSingletonObject() {
        return sInstance;
    }

    public static QBW_SessionManager acquireSingletonObject() {
        return sInstance;
    }

    /**
     * With quick change, a new login tries the address that answered last before the others, so a
     * job gets back to the NAS fastest after the network changed and came back.
     */
    public static void setSupportQuickChangeIp(boolean support) {
        sSupportQuickChangeIp = support;
    }

    public void init(QBW_SessionManagerConfiguration configuration) {
        mConfiguration = configuration;
    }

    public boolean isInited() {
        return mConfiguration != null && mConfiguration.getAuthenticationAPI() != null;
    }

    /** Same as acquireSession(server, true, controller). */
    public QCL_Session acquireSessionForceVerify(QCL_Server server, QBW_CommandResultController commandResultController) {
        return acquireSession(server, true, commandResultController);
    }

    /**
     * A session of the server that the NAS accepts, logging in when needed. forceVerify asks the
     * NAS about a kept session even when it is fresh. Returns null without a server or before
     * init; otherwise what the login gave (a session without sid on failure, the reason in the
     * controller).
     */
    public QCL_Session acquireSession(QCL_Server server, boolean forceVerify, QBW_CommandResultController commandResultController) {
        QBW_CommandResultController ctrl = commandResultController != null ? commandResultController : new QBW_CommandResultController();
        QBW_SessionManagerConfiguration configuration = mConfiguration;
        if (server == null || configuration == null || configuration.getAuthenticationAPI() == null) {
            DebugLog.log(TAG + "acquireSession: " + (server == null ? "no server" : "not initialised"));
            ctrl.setErrorCode(2);
            return null;
        }
        QBW_AuthenticationAPI api = configuration.getAuthenticationAPI();
        synchronized (lockOf(server.getUniqueID())) {
            KeptSession kept;
            synchronized (mSessions) {
                kept = mSessions.get(server.getUniqueID());
            }
            if (kept != null && kept.session.isValid() && sameAccount(kept.session, server)) {
                boolean fresh = SystemClock.elapsedRealtime() - kept.verifiedAt < VERIFY_INTERVAL_MS;
                if (!forceVerify && fresh) {
                    return kept.session;
                }
                if (api.verify(kept.session, ctrl)) {
                    kept.verifiedAt = SystemClock.elapsedRealtime();
                    return kept.session;
                }
                DebugLog.log(TAG + "session of " + server.getUniqueID() + " no longer accepted, login again");
            }
            removeServerSessions(server.getUniqueID());
            if (ctrl.isCancelled()) {
                return null;
            }
            ctrl.setRedirectIpAddress("");
            QCL_Session session = api.login(new QBW_AuthInfo(server, addressesOf(server), null,
                    configuration.getLoginStatusListener(), false), ctrl);
            if (!isLoggedIn(session) && configuration.isSupportRedirect() && !ctrl.isCancelled()
                    && !TextUtils.isEmpty(ctrl.getRedirectIpAddress())) {
                // The NAS sends plain http to https: log in again at the address it named.
                DebugLog.log(TAG + "login redirected to " + ctrl.getRedirectIpAddress() + ":" + ctrl.getRedirectPort());
                server.setSSL("1");
                ArrayList<QCL_IPInfoItem> redirected = new ArrayList<QCL_IPInfoItem>();
                redirected.add(new QCL_IPInfoItem(ctrl.getRedirectIpAddress(), Integer.toString(ctrl.getRedirectPort()),
                        0, 0, false, true, ctrl.isQNE()));
                session = api.login(new QBW_AuthInfo(server, redirected, null, configuration.getLoginStatusListener(), false), ctrl);
            }
            keepIfLoggedIn(api, session, ctrl);
            return session;
        }
    }

    /**
     * Logs in with the result of a two-step verification page; the session carries the page's
     * answer under QBW_SecurityLoginFragment.KEY_SECURITY_LOGIN_INFO. A session with sid is kept.
     */
    public QCL_Session acquireSessionTwoStepVerification(QCL_Server server, QBW_CommandResultController commandResultController,
            QBW_SecurityLoginInfo verifyInfo) {
        QBW_SessionManagerConfiguration configuration = mConfiguration;
        if (server == null || configuration == null || configuration.getAuthenticationAPI() == null) {
            DebugLog.log(TAG + "acquireSessionTwoStepVerification: " + (server == null ? "no server" : "not initialised"));
            return null;
        }
        QBW_AuthenticationAPI api = configuration.getAuthenticationAPI();
        QBW_CommandResultController ctrl = commandResultController != null ? commandResultController : new QBW_CommandResultController();
        synchronized (lockOf(server.getUniqueID())) {
            QCL_Session session = api.loginWithSecurityLogin(new QBW_AuthInfo(server, addressesOf(server), null,
                    configuration.getLoginStatusListener(), false), verifyInfo, ctrl);
            keepIfLoggedIn(api, session, ctrl);
            return session;
        }
    }

    /** Forgets the session's server session; the NAS is not asked, so this suits the UI thread. */
    public void removeSession(QCL_Session session) {
        if (session != null && session.getServer() != null) {
            removeServerSessions(session.getServer().getUniqueID());
        }
    }

    /** Forgets every session kept for the server. */
    public void removeAllSession(QCL_Server server) {
        if (server != null) {
            removeServerSessions(server.getUniqueID());
        }
    }

    private void removeServerSessions(String uniqueId) {
        synchronized (mSessions) {
            mSessions.remove(uniqueId);
        }
    }

    private Object lockOf(String uniqueId) {
        synchronized (mServerLocks) {
            Object lock = mServerLocks.get(uniqueId);
            if (lock == null) {
                lock = new Object();
                mServerLocks.put(uniqueId, lock);
            }
            return lock;
        }
    }

    private void keepIfLoggedIn(QBW_AuthenticationAPI api, QCL_Session session, QBW_CommandResultController ctrl) {
        if (!isLoggedIn(session)) {
            return;
        }
        // The sync requests run on the sync sid, which the app derives from the login.
        api.getQsyncSid(session, ctrl);
        synchronized (mSessions) {
            mSessions.put(session.getServer().getUniqueID(), new KeptSession(session));
        }
    }

    private static boolean isLoggedIn(QCL_Session session) {
        return session != null && session.isValid();
    }

    /** A kept session only serves the account the server is saved with now. */
    private static boolean sameAccount(QCL_Session session, QCL_Server server) {
        return TextUtils.equals(session.getServer().getUsername(), server.getUsername())
                && TextUtils.equals(session.getServer().getPassword(), server.getPassword());
    }

    /**
     * The addresses a background login tries: the server's host, the address that answered last,
     * its LAN addresses, internet address, DDNS and cloud name, each address and port once (port
     * "0" stands for the server's port). With quick change the address that answered last comes
     * first.
     */
    private static ArrayList<QCL_IPInfoItem> addressesOf(QCL_Server server) {
        ArrayList<QCL_IPInfoItem> items = new ArrayList<QCL_IPInfoItem>();
        ArrayList<String> seen = new ArrayList<String>();
        String lastPort = server.getLastConnectPort();
        boolean hasLast = !TextUtils.isEmpty(server.getLastConnectAddr()) && !TextUtils.isEmpty(lastPort)
                && TextUtils.isDigitsOnly(lastPort);
        int lastType = Math.max(server.getLastConnectType(), 0);
        if (hasLast && sSupportQuickChangeIp) {
            addAddress(items, seen, server, server.getLastConnectAddr(), lastPort, lastType);
        }
        addAddress(items, seen, server, server.getHost(), "0", 0);
        if (hasLast) {
            addAddress(items, seen, server, server.getLastConnectAddr(), lastPort, lastType);
        }
        for (String localIP : server.getLocalIP().keySet()) {
            addAddress(items, seen, server, localIP, "0", 1);
        }
        addAddress(items, seen, server, server.getExternalIP(), "0", 3);
        addAddress(items, seen, server, server.getDDNS(), "0", 3);
        addAddress(items, seen, server, server.getMycloudnas(), "0", 3);
        return items;
    }

    private static void addAddress(ArrayList<QCL_IPInfoItem> items, ArrayList<String> seen, QCL_Server server,
            String address, String port, int connectType) {
        if (TextUtils.isEmpty(address)) {
            return;
        }
        String key = address.toLowerCase(Locale.US) + ":" + ("0".equals(port) ? server.getPort() : port);
        if (seen.contains(key)) {
            return;
        }
        seen.add(key);
        // oneTry: tried even when an earlier login of this server already tried the address.
        items.add(new QCL_IPInfoItem(address, port, connectType, 0, false, true, false));
    }
}
