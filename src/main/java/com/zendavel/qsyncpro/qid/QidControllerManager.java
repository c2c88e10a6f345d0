package com.zendavel.qsyncpro.qid;

import android.content.Context;

import com.lanmetro.base.wrapper.loginmanager.controller.QBW_QidController;

/**
 * Holds the app's one QBW_QidController: the cloud (QID) accounts of this device and their cloud
 * devices, shared by the login screens and CommonResource.
 */
public class QidControllerManager {
    private static QBW_QidController sQidController = null;

    /**
     * The shared controller, made on first use over the application context; null only when no
     * context was ever given.
     */
    public static synchronized QBW_QidController getInstance(Context context) {
        if (sQidController == null && context != null) {
            sQidController = new QBW_QidController(context.getApplicationContext());
        }
        return sQidController;
    }
}
