/*
 * Immutable holder of the three values the cloud device lookup needs, filled through the nested
 * Builder and read through getters. Unlike the session configuration's builder, this one takes no
 * constructor argument, keeps the context exactly as given, and leaves every value null until its
 * setter is called.
 */
package com.lanmetro.base.wrapper.loginmanager.datastruct;

import android.content.Context;

import com.lanmetro.base.wrapper.loginmanager.QBW_LoginStatusListener;
import com.lanmetro.common.library.datastruct.QCL_Server;

/**
 * What QBW_CloudLinkInfoManager.getVlinkInfo needs to reach a server's cloud device: the server,
 * a context and the listener that hears the progress (may be null).
 */
public class QBW_VlinkInfoConfiguration {
    private final QCL_Server mServer;
    private final Context mContext;
    private final QBW_LoginStatusListener mLoginStatusListener;

    /**
     * Copies the builder's values once; only Builder.build calls it.
     */
    private QBW_VlinkInfoConfiguration(Builder builder) {
        mServer = builder.mServer;
        mContext = builder.mContext;
        mLoginStatusListener = builder.mLoginStatusListener;
    }

    public QCL_Server getServer() {
        return mServer;
    }

    public Context getContext() {
        return mContext;
    }

    public QBW_LoginStatusListener getLoginStatusListener() {
        return mLoginStatusListener;
    }

    public static class Builder {
        private QCL_Server mServer = null;
        private Context mContext = null;
        private QBW_LoginStatusListener mLoginStatusListener = null;

        public Builder setServer(QCL_Server server) {
            mServer = server;
            return this;
        }

        public Builder setContext(Context context) {
            // Stored as given, not turned into the application context.
            mContext = context;
            return this;
        }

        public Builder setLoginStatusListener(QBW_LoginStatusListener loginStatusListener) {
            mLoginStatusListener = loginStatusListener;
            return this;
        }

        /**
         * Builds without checking that a server or context was set, so either may be null.
         */
        public QBW_VlinkInfoConfiguration build() {
            return new QBW_VlinkInfoConfiguration(this);
        }
    }
}
