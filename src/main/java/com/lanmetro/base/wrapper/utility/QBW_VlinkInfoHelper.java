package com.lanmetro.base.wrapper.utility;

import android.content.Context;

import com.lanmetro.debugtools.DebugLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * The app's cloud link settings, read from the "key=value" lines of the Vlink_Info_1_1.txt asset.
 * mAppId ("app_id") names the app to the NAS in the login client parameters; it is "" when the
 * asset or the line is missing.
 */
public class QBW_VlinkInfoHelper {
    private static final String TAG = "QBW_VlinkInfoHelper - ";
    private static final String VLINK_INFO_ASSET = "Vlink_Info_1_1.txt";
    private static final String KEY_APP_ID = "app_id";

    public String mAppId = "";

    /** Reads the asset; a missing asset or key leaves the value "". */
    public static QBW_VlinkInfoHelper loadDataFromAsset(Context context) {
        QBW_VlinkInfoHelper info = new QBW_VlinkInfoHelper();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(context.getAssets().open(VLINK_INFO_ASSET),
                    StandardCharsets.UTF_8));
            String line;
            while ((line = reader.readLine()) != null) {
                int equal = line.indexOf('=');
                if (equal > 0 && line.substring(0, equal).trim().equals(KEY_APP_ID)) {
                    info.mAppId = line.substring(equal + 1).trim();
                    break;
                }
            }
        } catch (IOException e) {
            DebugLog.log(TAG + "no " + VLINK_INFO_ASSET + ": " + e.getMessage());
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    DebugLog.log(e);
                }
            }
        }
        return info;
    }
}
