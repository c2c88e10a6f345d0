package com.lanmetro.common.library.startupwizard;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.Locale;

/**
 * The region the device is used in.
 */
public class QCL_RegionUtil {
    private static final String CHINA_COUNTRY_CODE = "cn";

    /**
     * True when the device is in mainland China: by the SIM's country, else the mobile network's,
     * else the locale's.
     */
    public static boolean isInChina(Context context) {
        String country = "";
        if (context != null) {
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
