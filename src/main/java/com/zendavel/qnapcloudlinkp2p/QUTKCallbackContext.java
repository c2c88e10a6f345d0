package com.zendavel.qnapcloudlinkp2p;

import valsaVex.CallbackContext;

/**
 * The context P2PSessionJob registers with a session's state callback: when the session was
 * created, so that a state change can be told apart from one of an older session.
 */
public class QUTKCallbackContext implements CallbackContext {
    public final long createTime;

    public QUTKCallbackContext(long createTime) {
        this.createTime = createTime;
    }
}
