package com.zendavel.qsyncpro.transferstatus;

import com.zendavel.qsyncpro.QsyncApplication;
import com.zendavel.qsyncpro.controller.AuthController;
import com.lanmetro.base.wrapper.loginmanager.QBW_SessionManager;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.base.wrapper.loginmanager.datastruct.QBW_SessionManagerConfiguration;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;

/**
 * The app's sessions: the library QBW_SessionManager with the app's login (AuthController), set
 * up on first use when the transfer service has not done it yet.
 */
public class SessionManager {

    private static final SessionManager sInstance = new SessionManager();

    private SessionManager() {
    }

    public static SessionManager getSingletonObject() {
        return sInstance;
    }

    /**
     * A session of the server, kept or new; null without a server, a session without sid when
     * the login failed (the reason in the controller).
     */
    public QCL_Session acquireSession(QCL_Server server, QBW_CommandResultController commandResultController) {
        return manager().acquireSession(server, false, commandResultController);
    }

    /**
     * As acquireSession, but a kept session is verified with the NAS first.
     */
    public QCL_Session acquireSessionForceVerify(QCL_Server server, QBW_CommandResultController commandResultController) {
        return manager().acquireSessionForceVerify(server, commandResultController);
    }

    private static QBW_SessionManager manager() {
        QBW_SessionManager manager = QBW_SessionManager.getSingletonObject();
        if (!manager.isInited() && QsyncApplication.mAppContext != null) {
            synchronized (sInstance) {
                if (!manager.isInited()) {
                    QBW_SessionManagerConfiguration configuration
                            = new QBW_SessionManagerConfiguration.Builder(QsyncApplication.mAppContext)
                            .setAuthenticationAPI(new AuthController(QsyncApplication.mAppContext))
                            .seLoginStatusListener(null)
                            .setSupportRedirect(true)
                            .build();
                    manager.init(configuration);
                }
            }
        }
        return manager;
    }
}
