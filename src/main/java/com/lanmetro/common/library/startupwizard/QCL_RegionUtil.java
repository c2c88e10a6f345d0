package com.lanmetro.common.library.startupwizard;

import android.content.Context;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.Locale;

/**
 * The region the device is used in.
 */
public class QCL_RegionUtil {
    private static final String CHINA_COUNTRY_CODE = "cn";
    /** Where the region screen (QBU_RegionSettingActivity) keeps the user's choice. */
    private static final String PREFERENCES_NAME = "qbu_region_setting";
    private static final String KEY_IN_CHINA = "in_china";

    /**
     * True when the device is in mainland China: by the region the user chose, else by the SIM's
     * country, else the mobile network's, else the locale's.
     */
    public static boolean isInChina(Context context) {
        String country = "";
        if (context != null) {
            SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
            if (preferences.contains(KEY_IN_CHINA)) {
                return preferences.getBoolean(KEY_IN_CHINA, false);
            }
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager != null) {
                country = telephonyManager.getSimCountryIso();
                if (TextUtils.isEmpty(country)) {
                    country = telephonyManager.getNetworkCountryIso();
                }
            }
        }
        if (TextUtils.isEmpty(country)) {
            country = Locale.getDefault().getCountry();
        }
        return CHINA_COUNTRY_CODE.equalsIgnoreCase(country);
    }
}
