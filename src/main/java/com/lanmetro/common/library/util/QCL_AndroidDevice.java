package com.lanmetro.common.library.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

public class QCL_AndroidDevice {

    private static final String PLAY_SERVICES_PACKAGE = "com.google.android.gms";

    /**
     * The device's name for people, e.g. "Maker Model", without the maker twice when the model
     * name already starts with it.
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER;
        String model = Build.MODEL == null ? "" : Build.MODEL;
        if (manufacturer.isEmpty() || model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
            return capitalize(model);
        }
        return capitalize(manufacturer) + " " + model;
    }

    /**
     * The hardware serial number that the platform gives apps ("unknown" where it is withheld).
     */
    @SuppressWarnings("deprecation")
    public static String getSerialId() {
        return Build.SERIAL == null ? "" : Build.SERIAL;
    }

    /**
     * True on Android 12 and later, whose own dialogs have rounded corners, so the app's dialogs
     * take the rounded style too.
     */
    public static boolean isSupportUiRounded() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S;
    }

    /**
     * True when the Play services package is installed and enabled.
     */
    public static boolean isGooglePlayServicesAvailable(Context context) {
        try {
            return context.getPackageManager().getApplicationInfo(PLAY_SERVICES_PACKAGE, 0).enabled;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private static String capitalize(String text) {
        if (text.isEmpty() || Character.isUpperCase(text.charAt(0))) {
            return text;
        }
        return Character.toUpperCase(text.charAt(0)) + text.substring(1);
    }
}
