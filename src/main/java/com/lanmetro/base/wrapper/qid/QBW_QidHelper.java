package com.lanmetro.base.wrapper.qid;

import android.content.Context;

import com.lanmetro.base.wrapper.loginmanager.controller.QBW_QidController;
import com.lanmetro.debugtools.DebugLog;
import com.zendavel.tutkcontroller.VlinkController1_1;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the cloud devices of the signed-in QIDs up to date. The vendor's QID sign-in service is not
 * part of this build, so no QID token can be refreshed: the devices stored for a QID are taken as
 * expired and dropped, and the QID has to be signed in again (which QBW_QidLogin2 reports as not
 * available).
 */
public class QBW_QidHelper {
    private static final String TAG = "QBW_QidHelper - ";

    /**
     * Refreshes the information of every stored QID on a worker thread.
     */
    public static void updateAllQIDInfoByThread(final Context context) {
        final Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    dropExpiredQids(new QBW_QidController(appContext));
                } catch (Exception e) {
                    DebugLog.log(e);
                }
            }
        }, "QBW_QidHelper").start();
    }

    /**
     * Refreshes the cloud devices of the stored QIDs. Each QID whose token cannot be refreshed
     * loses its devices; the callback then hears onRemoveQid once, and onQidSignIn for the first
     * such QID (one sign-in page at a time). Runs on the caller's thread.
     */
    public static void refreshCloudDevice(QBW_QidController qidController, VlinkController1_1 vlinkController,
            Context context, QBW_QidTokenExpireCallback callback) {
        if (qidController == null) {
            return;
        }
        List<String> expired = dropExpiredQids(qidController);
        if (callback != null && !expired.isEmpty()) {
            callback.onRemoveQid();
            callback.onQidSignIn(expired.get(0));
        }
    }

    /**
     * Drops the stored cloud devices of every QID whose token cannot be refreshed and returns those
     * QIDs. Without the sign-in service that is every stored QID.
     */
    private static List<String> dropExpiredQids(QBW_QidController qidController) {
        List<String> expired = new ArrayList<String>();
        for (String qid : qidController.getQidListFromDB()) {
            DebugLog.log(TAG + "token of a QID cannot be refreshed (no sign-in service), devices dropped");
            qidController.deleteCloudDeviceListFromDB(qid);
            expired.add(qid);
        }
        return expired;
    }
}
