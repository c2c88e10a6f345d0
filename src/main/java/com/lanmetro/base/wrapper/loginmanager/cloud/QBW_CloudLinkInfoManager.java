package com.lanmetro.base.wrapper.loginmanager.cloud;

import android.content.Context;
import android.text.TextUtils;

import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.base.wrapper.loginmanager.datastruct.QBW_VlinkInfoConfiguration;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.util.QCL_QNAPCommonResource;
import com.lanmetro.debugtools.DebugLog;
import com.zendavel.tutkcontroller.VlinkController1_1;
import com.zendavel.tutkcontroller.definevalue.CloudDeviceConnectionInfo;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Keeps, per server (unique id), how its cloud device was last reached through the cloud link:
 * the controller that reached it and a copy of the server holding the device's ports. Logins read
 * it to map ports; a QID sign-out clears it. Only servers named by a cloud host name have a cloud
 * device.
 */
public class QBW_CloudLinkInfoManager {
    private static final String TAG = "QBW_CloudLinkInfoManager - ";

    private static final QBW_CloudLinkInfoManager sInstance = new QBW_CloudLinkInfoManager();

    private Context mContext = null;
    private final HashMap<String, VlinkController1_1> mControllers = new HashMap<String, VlinkController1_1>();
    private final HashMap<String, QCL_Server> mCloudServers = new HashMap<String, QCL_Server>();

    public static QBW_CloudLinkInfoManager getInstance() {
        return sInstance;
    }

    public synchronized void init(Context context) {
        mContext = context != null ? context.getApplicationContext() : null;
    }

    /**
     * Reaches the cloud device of the configured server and keeps what was found. Returns the
     * controller that reached it, or null when the server has no cloud host name or the device
     * cannot be reached. Without forceRefresh a controller kept from before is returned as is.
     */
    public VlinkController1_1 getVlinkInfo(QBW_VlinkInfoConfiguration configuration, QBW_CommandResultController commandResultController,
            boolean forceRefresh) {
        QCL_Server server = configuration != null ? configuration.getServer() : null;
        if (server == null || TextUtils.isEmpty(QCL_QNAPCommonResource.getVlinkHostName(server))) {
            return null;
        }
        if (!forceRefresh) {
            VlinkController1_1 kept = getVlinkControllerByServer(server);
            if (kept != null) {
                return kept;
            }
        }
        if (commandResultController != null && commandResultController.isCancelled()) {
            return null;
        }
        Context context = configuration.getContext() != null ? configuration.getContext() : mContext;
        VlinkController1_1 controller = new VlinkController1_1(context);
        CloudDeviceConnectionInfo info = controller.getCloudDeviceConnectionInfo();
        if (info == null || TextUtils.isEmpty(info.getVlinkId())) {
            DebugLog.log(TAG + "no cloud device reached for " + server.getUniqueID());
            return null;
        }
        QCL_Server cloudServer = new QCL_Server(server);
        cloudServer.setVlinkId(info.getVlinkId());
        cloudServer.setDeviceId(controller.getSearchDeviceId());
        cloudServer.setInternalHttpPort(info.getInternalPort());
        cloudServer.setInternalHttpsPort(info.getInternalSslPort());
        cloudServer.setExternalHttpPort(info.getExternalPort());
        cloudServer.setExternalHttpsPort(info.getExternalSslPort());
        synchronized (this) {
            mControllers.put(server.getUniqueID(), controller);
            mCloudServers.put(server.getUniqueID(), cloudServer);
        }
        if (commandResultController != null) {
            commandResultController.setVlinkController(controller);
        }
        return controller;
    }

    /** The controller that last reached this server's cloud device, or null. */
    public synchronized VlinkController1_1 getVlinkControllerByServer(QCL_Server server) {
        return server != null ? mControllers.get(server.getUniqueID()) : null;
    }

    /** A copy of the server holding its cloud device's ports, or null when none was reached. */
    public synchronized QCL_Server getServerCloudLinkInfo(QCL_Server server) {
        return server != null ? mCloudServers.get(server.getUniqueID()) : null;
    }

    /** Forgets the cloud devices of these servers, as after their QID signed out. */
    public synchronized void clearServerCloudLinkInfoByQid(ArrayList<QCL_Server> serverList) {
        if (serverList == null) {
            return;
        }
        for (QCL_Server server : serverList) {
            mControllers.remove(server.getUniqueID());
            mCloudServers.remove(server.getUniqueID());
        }
    }
}
