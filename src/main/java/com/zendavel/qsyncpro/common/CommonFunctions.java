package com.zendavel.qsyncpro.common;

import android.app.Activity;
import android.content.Intent;

import com.zendavel.qsyncpro.serverlogin.ServerLoginActivity;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.debugtools.DebugLog;

/**
 * Checks on names the user types (new folders, renames, search keys) and the way back to the
 * login screen.
 */
public class CommonFunctions {

    private static final String TAG = "CommonFunctions - ";

    /** Characters that no name on the NAS may hold. */
    private static final String INVALID_CHARACTERS = "\\/:*?\"<>|";

    /**
     * True when the text can be a file or folder name: not empty or only blanks, not "." or
     * "..", and free of \ / : * ? " < > | and control characters.
     */
    public static boolean validateFileName(String name) {
        if (name == null || name.trim().isEmpty()) {
            return false;
        }
        String refined = name.trim();
        if (refined.equals(".") || refined.equals("..")) {
            return false;
        }
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (c < 0x20 || INVALID_CHARACTERS.indexOf(c) >= 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * False when the name begins with ".": the NAS treats such names as hidden, so a new folder
     * would vanish from lists that do not show hidden files. An empty name passes here;
     * validateFileName refuses it.
     */
    public static boolean validateFileNameStartWith(String name) {
        return name == null || !name.startsWith(".");
    }

    /**
     * The name as it is sent to the NAS: without the blanks around it, which the user seldom
     * means to type.
     */
    public static String getRefinedFileName(String name) {
        return name == null ? "" : name.trim();
    }

    /**
     * Leaves the screen for the login screen (brought to the front, the screens above it closed),
     * e.g. when the screen lost the session it was built on.
     */
    public static void backToLogin(Activity activity, QCL_Server server) {
        if (activity == null) {
            return;
        }
        DebugLog.log(TAG + "backToLogin, server: " + (server == null ? "null" : server.getName()));
        Intent intent = ServerLoginActivity.createIntent(activity);
        // Without this extra the login screen closes itself at once (it is only ever shown as
        // the list of saved servers).
        intent.putExtra(ServerLoginActivity.INTENT_KEY_ONLY_SHOW_SERVER_LIST, true);
        activity.startActivity(intent);
        activity.finish();
    }
}
