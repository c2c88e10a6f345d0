/*
 * Immutable login settings put together by the nested Builder: its setters collect the values,
 * build copies them once into the final fields, and the getters only read them afterwards, so
 * changing the builder later does not alter a configuration already built.
 */
package com.lanmetro.base.wrapper.loginmanager.datastruct;

import android.content.Context;

import com.lanmetro.base.wrapper.loginmanager.QBW_AuthenticationAPI;
import com.lanmetro.base.wrapper.loginmanager.QBW_LoginStatusListener;

/**
 * How QBW_SessionManager logs in: the app's QBW_AuthenticationAPI, the listener that hears the
 * login (may be null), and whether a login redirected from http to https is followed.
 */
public class QBW_SessionManagerConfiguration {
    /**
     * The application context of the context given to the Builder, or null when that was null.
     */
    private final Context mContext;
    private final QBW_AuthenticationAPI mAuthenticationAPI;
    private final QBW_LoginStatusListener mLoginStatusListener;
    private final boolean mSupportRedirect;

    /**
     * Only Builder.build calls this, so every configuration comes from a builder.
     */
    private QBW_SessionManagerConfiguration(Builder builder) {
        mContext = builder.mContext;
        mAuthenticationAPI = builder.mAuthenticationAPI;
        mLoginStatusListener = builder.mLoginStatusListener;
        mSupportRedirect = builder.mSupportRedirect;
    }

    public Context getContext() {
        return mContext;
    }

    public QBW_AuthenticationAPI getAuthenticationAPI() {
        return mAuthenticationAPI;
    }

    public QBW_LoginStatusListener getLoginStatusListener() {
        return mLoginStatusListener;
    }

    public boolean isSupportRedirect() {
        return mSupportRedirect;
    }

    public static class Builder {
        private final Context mContext;
        private QBW_AuthenticationAPI mAuthenticationAPI = null;
        private QBW_LoginStatusListener mLoginStatusListener = null;
        /**
         * Redirects are not followed unless setSupportRedirect(true) is called, and the API and
         * listener stay null unless they are set.
         */
        private boolean mSupportRedirect = false;

        public Builder(Context context) {
            // The application context is kept instead of the given one, so a configuration that
            // outlives a screen does not keep that screen's context alive.
            mContext = context != null ? context.getApplicationContext() : null;
        }

        public Builder setAuthenticationAPI(QBW_AuthenticationAPI authenticationAPI) {
            mAuthenticationAPI = authenticationAPI;
            return this;
        }

        public Builder seLoginStatusListener(QBW_LoginStatusListener loginStatusListener) {
            mLoginStatusListener = loginStatusListener;
            return this;
        }

        public Builder setSupportRedirect(boolean supportRedirect) {
            mSupportRedirect = supportRedirect;
            return this;
        }

        /**
         * Each call makes a new configuration from the builder's current values, so one builder
         * can produce several.
         */
        public QBW_SessionManagerConfiguration build() {
            return new QBW_SessionManagerConfiguration(this);
        }
    }
}
