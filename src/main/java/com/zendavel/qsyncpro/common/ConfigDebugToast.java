package com.zendavel.qsyncpro.common;

import android.content.Context;

import com.lanmetro.debugtools.DebugToast;

/**
 * The app's name for the developer toast: links and settings shown only in internal debug mode.
 * It is the library's DebugToast, which the application enables with that mode.
 */
public class ConfigDebugToast {

    public static void show(Context context, String message, int duration) {
        DebugToast.show(context, message, duration);
    }
}
