package com.lanmetro.debugtools;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Toasts for developers: shown only while enabled (the app's internal debug mode), from any
 * thread.
 */
public class DebugToast {

    private static volatile boolean mEnable = false;

    public static void setEnable(boolean enable) {
        mEnable = enable;
    }

    /**
     * Shows the message for the duration (Toast.LENGTH_SHORT or LENGTH_LONG) when enabled.
     */
    public static void show(final Context context, final String message, final int duration) {
        if (!mEnable || context == null) {
            return;
        }
        Runnable showToast = new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, message, duration).show();
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            showToast.run();
        } else {
            new Handler(Looper.getMainLooper()).post(showToast);
        }
    }
}
