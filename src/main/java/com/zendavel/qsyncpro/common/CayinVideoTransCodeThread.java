package com.zendavel.qsyncpro.common;

import android.content.Context;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zendavel.qsyncpro.common.util.HttpRequestUtil;
import com.zendavel.qsyncpro.filestation.CgiResult;
import com.zendavel.qsyncpro.jsonTypeRef.get_transcode_information;
import com.zendavel.qsyncpro.nasfilelist.IThreadCallback;
import com.zendavel.qsyncpro.transferstatus.SessionManager;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.debugtools.DebugLog;

/**
 * Asks the NAS's sync service whether it can transcode video on the fly now
 * (qsyncsrv.cgi?func=get_transcode_information) before such a stream is played. The callback's
 * onThreadCompleted gets the reply (get_transcode_information, null without one) and the
 * ResponseStatus ordinal as its second argument.
 */
public class CayinVideoTransCodeThread extends Thread {

    private static final String TAG = "CayinVideoTransCodeThread - ";

    public enum ResponseStatus {
        /** Video Station is on and the transcoder is ready. */
        TRANSCODE_READY,
        /** The NAS's service does not know the request: it streams as it always did. */
        FW_NOT_SUPPORT,
        /** Video Station is off or the transcoder is not ready. */
        TRANSCODE_NOT_READY,
        /** No session or no reply. */
        FAILED
    }

    private final Context mContext;
    private final QCL_Server mServer;
    private final IThreadCallback mCallback;

    public CayinVideoTransCodeThread(Context context, QCL_Server server, IThreadCallback callback) {
        super("CayinVideoTransCodeThread");
        mContext = context;
        mServer = server;
        mCallback = callback;
    }

    @Override
    public void run() {
        if (mCallback != null) {
            mCallback.onThreadStart();
        }
        get_transcode_information info = null;
        ResponseStatus status = ResponseStatus.FAILED;
        try {
            QBW_CommandResultController controller = new QBW_CommandResultController();
            QCL_Session session = mServer == null ? null
                    : SessionManager.getSingletonObject().acquireSession(mServer, controller);
            if (session != null && session.getSid() != null && !session.getSid().isEmpty()) {
                String reply = new CgiResult(mContext).getCayinTranscode(session.getServerHost(),
                        String.valueOf(session.getPortInt()), session.getSid(), mServer,
                        HttpRequestUtil.DEFAULT_CONNECT_TIMEOUT, controller);
                info = parse(reply);
                status = getStatus(info, controller.getErrorCode());
            }
        } catch (Exception e) {
            DebugLog.log(TAG + e);
        }
        DebugLog.log(TAG + "status: " + status);
        if (mCallback != null) {
            mCallback.onThreadCompleted(info, status.ordinal(), 0);
        }
    }

    /**
     * The status of a reply: no reply because the service lacks the request (HTTP 404, code 97) is
     * FW_NOT_SUPPORT; a reply without the transcoder's fields (e.g. {"status":0}) too.
     */
    static ResponseStatus getStatus(get_transcode_information info, int errorCode) {
        if (info == null) {
            return errorCode == 97 ? ResponseStatus.FW_NOT_SUPPORT : ResponseStatus.FAILED;
        }
        if (info.qts_version == null || info.qts_version.isEmpty()) {
            return ResponseStatus.FW_NOT_SUPPORT;
        }
        return (info.video_enable == 1 && info.transcode_ready == 1)
                ? ResponseStatus.TRANSCODE_READY : ResponseStatus.TRANSCODE_NOT_READY;
    }

    private static get_transcode_information parse(String reply) {
        if (reply == null || reply.trim().isEmpty()) {
            return null;
        }
        try {
            ObjectMapper mapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            return mapper.readValue(reply, get_transcode_information.class);
        } catch (Exception e) {
            DebugLog.log(TAG + "cannot read the reply: " + e);
            return null;
        }
    }
}
