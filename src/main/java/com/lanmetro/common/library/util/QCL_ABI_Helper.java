package com.lanmetro.common.library.util;

import android.os.Build;

public class QCL_ABI_Helper {

    /**
     * True when the device lists the ABI (e.g. "x86_64") among the ones it supports.
     */
    public static boolean isSupported(String abi) {
        if (abi == null || Build.SUPPORTED_ABIS == null) {
            return false;
        }
        for (String supported : Build.SUPPORTED_ABIS) {
            if (abi.equalsIgnoreCase(supported)) {
                return true;
            }
        }
        return false;
    }
}
