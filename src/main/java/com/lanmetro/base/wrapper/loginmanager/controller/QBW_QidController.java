package com.lanmetro.base.wrapper.loginmanager.controller;

import android.content.Context;
import android.database.Cursor;

import com.lanmetro.common.library.database.QCL_QidInfoDatabaseManager;
import com.lanmetro.common.library.database.QCL_SQLiteDatabaseManager;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.login.QCL_CloudUtil;
import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;

/**
 * The cloud (QID) accounts stored on this device (qidinfo table) and the cloud devices of those
 * accounts, matched with saved servers. The devices come from the vendor's cloud sign-in service,
 * which is not in this build: no account signs in, so there is no device to match.
 */
public class QBW_QidController {
    private static final String TAG = "QBW_QidController - ";

    private final Context mContext;

    public QBW_QidController(Context context) {
        mContext = context;
    }

    /** The accounts (QIDs) stored on this device. */
    public ArrayList<String> getQidListFromDB() {
        ArrayList<String> qids = new ArrayList<String>();
        QCL_QidInfoDatabaseManager database = new QCL_QidInfoDatabaseManager(mContext,
                QCL_SQLiteDatabaseManager.getDefaultDatabaseName(mContext), null,
                QCL_SQLiteDatabaseManager.getDefaultDatabaseVersion(mContext));
        Cursor cursor = database.query();
        if (cursor == null) {
            return qids;
        }
        try {
            int column = cursor.getColumnIndexOrThrow(QCL_QidInfoDatabaseManager.COLUMNNAME_QID);
            while (cursor.moveToNext()) {
                qids.add(cursor.getString(column));
            }
        } finally {
            cursor.close();
            database.close();
        }
        return qids;
    }

    /** Drops the cloud device list the sign-in service kept for an account. */
    public void deleteCloudDeviceListFromDB(String qid) {
        QCL_CloudUtil.deleteCloudDeviceListFromDB(mContext, qid);
    }

    /** How many cloud devices the signed-in accounts have: none, as no account signs in here. */
    public int getCloudDeviceListCount() {
        return 0;
    }

    /**
     * True when the server (cloud name, MAC0) is a cloud device of a signed-in account; never
     * here, as no account signs in.
     */
    public boolean isServerLoginQid(String mycloudnas, String mac0) {
        DebugLog.log(TAG + "isServerLoginQid: no account is signed in");
        return false;
    }

    /**
     * Binds the server to its matching cloud device (account, device id, cloud name). No device
     * matches here, so the server comes back as it was.
     */
    public QCL_Server updateSimilarCloudDeviceToServer(QCL_Server server) {
        return server;
    }

    /** Like updateSimilarCloudDeviceToServer, for the account and device ids only. */
    public QCL_Server updateSimilarCloudDeviceQidInfoToServer(QCL_Server server) {
        return server;
    }
}
