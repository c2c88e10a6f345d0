package com.lanmetro.common.library.util;

import android.content.Context;

public class QCL_CommandHelper {

    /**
     * The app part of the User-Agent header: the app's label and " for Android"; callers append
     * the version.
     */
    public static String getAPPUserAgentName(Context context) {
        CharSequence label = context.getApplicationInfo().loadLabel(context.getPackageManager());
        return label + " for Android";
    }
}
