package com.lanmetro.common.library.login;

import android.content.Context;
import android.text.TextUtils;

import com.lanmetro.debugtools.DebugLog;

import java.io.File;

/**
 * Account (QID) details kept by the cloud sign-in service. That service is not part of this
 * build, so the device is never signed in: there is no account detail and no cloud device list to
 * give, and these members answer accordingly.
 */
public class QCL_CloudUtil {
    private static final String TAG = "QCL_CloudUtil - ";

    private static final String AVATAR_DIR = "qid_avatar";

    /** Sign-in site of the account; "" as no account is signed in. */
    public static String getSigninSiteByQid(Context context, String qid) {
        return "";
    }

    /** E-mail address of the account; "" as no account is signed in. */
    public static String getEmailInfo(Context context, String qid) {
        return "";
    }

    /** Nickname of the account; "" as no account is signed in (callers then show the qid). */
    public static String getNickInfo(Context context, String qid) {
        return "";
    }

    /** Link to the account's avatar; "" as no account is signed in. */
    public static String getQIDAvatarLink(Context context, String qid) {
        return "";
    }

    /**
     * Where the account's avatar is cached: qid_avatar/&lt;qid&gt;.png in the app's files folder;
     * null without a context or qid.
     */
    public static File getQIDIconPath(Context context, String qid) {
        if (context == null || TextUtils.isEmpty(qid)) {
            return null;
        }
        File dir = new File(context.getFilesDir(), AVATAR_DIR);
        return new File(dir, qid.replaceAll("[^A-Za-z0-9@._-]", "_") + ".png");
    }

    /**
     * Drops the account's cloud device list. None is ever stored, as no account signs in.
     */
    public static void deleteCloudDeviceListFromDB(Context context, String qid) {
        DebugLog.log(TAG + "no cloud device list kept for " + qid);
    }
}
