package com.lanmetro.common.library.startupwizard;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Whether the user accepted the privacy terms, and who is told about it.
 */
public class QCL_NewPrivacyUtil {
    private static final String PREFERENCES_NAME = "qcl_privacy";
    private static final String KEY_USER_ACCEPTED = "user_accepted";

    /** The listener told when the user accepts the terms later (the last one set). */
    private static OnUserAcceptListener sListener = null;

    /**
     * Told whether the user accepted the privacy terms.
     */
    public interface OnUserAcceptListener {
        void onUserAccept(boolean isAccept);
    }

    /**
     * Tells the listener at once when the user has accepted the terms (the acceptance is stored
     * in the preferences "qcl_privacy", key "user_accepted"); otherwise it is kept and told when
     * setUserAccepted stores the acceptance.
     */
    public static void setUserAcceptListener(Context context, OnUserAcceptListener listener) {
        if (listener != null && isUserAccepted(context)) {
            listener.onUserAccept(true);
            return;
        }
        sListener = listener;
    }

    /**
     * Stores the user's answer to the privacy terms; an acceptance is told to the waiting
     * listener, once.
     */
    public static void setUserAccepted(Context context, boolean accepted) {
        if (context == null) {
            return;
        }
        context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit()
                .putBoolean(KEY_USER_ACCEPTED, accepted).commit();
        OnUserAcceptListener listener = sListener;
        if (accepted && listener != null) {
            sListener = null;
            listener.onUserAccept(true);
        }
    }

    /** True when the user's acceptance of the privacy terms is stored. */
    public static boolean isUserAccepted(Context context) {
        if (context == null) {
            return false;
        }
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        return preferences.getBoolean(KEY_USER_ACCEPTED, false);
    }
}
