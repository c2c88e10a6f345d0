/*
 * Tells callers whether the device runs at least a given Android release by comparing SDK_INT with
 * that release's version code.
 */
package com.lanmetro.common.library.util;

import android.os.Build;

public class QCL_AndroidVersion {

    public static boolean isHoneycombOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    public static boolean isKitKatOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }
}
