package com.lanmetro.base.wrapper.loginmanager.datastruct;

import com.lanmetro.base.wrapper.loginmanager.QBW_LoginStatusListener;
import com.lanmetro.common.library.datastruct.QCL_IPInfoItem;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.zendavel.tutkcontroller.VlinkController1_1;

import java.util.ArrayList;

/**
 * What a login hands to QBW_AuthenticationAPI.login: the server, the addresses to try in order, the
 * cloud link controller for cloud addresses (null without one), the listener that hears the
 * progress (may be null), and whether the addresses were already probed (checkUrlIsExist).
 */
public class QBW_AuthInfo {
    private final QCL_Server mServer;
    private final ArrayList<QCL_IPInfoItem> mIPInfoList;
    private final VlinkController1_1 mVlinkController;
    private final QBW_LoginStatusListener mLoginStatusListener;
    private final boolean mCheckUrl;

    public QBW_AuthInfo(QCL_Server server, ArrayList<QCL_IPInfoItem> ipInfoList, VlinkController1_1 vlinkController,
            QBW_LoginStatusListener loginStatusListener, boolean checkUrl) {
        mServer = server;
        mIPInfoList = ipInfoList != null ? ipInfoList : new ArrayList<QCL_IPInfoItem>();
        mVlinkController = vlinkController;
        mLoginStatusListener = loginStatusListener;
        mCheckUrl = checkUrl;
    }

    public QCL_Server getServer() {
        return mServer;
    }

    public ArrayList<QCL_IPInfoItem> getIPInfoList() {
        return mIPInfoList;
    }

    public VlinkController1_1 getVlinkController() {
        return mVlinkController;
    }

    public QBW_LoginStatusListener getLoginStatusListener() {
        return mLoginStatusListener;
    }

    public boolean isCheckUrl() {
        return mCheckUrl;
    }
}
