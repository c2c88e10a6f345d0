package com.zendavel.qsyncpro.operation;

import android.content.Context;

import com.lanmetro.common.library.datastruct.QCL_Server;

/**
 * What every operation task of a screen shares: the context it runs in and the NAS it talks to.
 * Used by OperationAsyncTask and TeamFolderOperationAsyncTask.
 */
public class OperationTaskInitInfo {

    private final Context mContext;
    private final QCL_Server mServer;

    public OperationTaskInitInfo(Context context, QCL_Server server) {
        mContext = context;
        mServer = server;
    }

    public Context getContext() {
        return mContext;
    }

    public QCL_Server getServer() {
        return mServer;
    }
}
