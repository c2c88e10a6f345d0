/*
 * Checks whether notifications are switched on, both app-wide and for one notification channel,
 * through QCL_NotificationHelper. Below API level N the checks are skipped and the answer is
 * enabled. Channel ids are strings made either from a fixed number or from generateNotificationID,
 * which sums character codes. A private helper can also show a dialog that sends the user to the
 * notification settings page.
 */
package com.zendavel.qsyncpro.common.util;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;

import com.zendavel.qsyncpro.R;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogDef;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogMgr;
import com.lanmetro.common.library.util.QCL_NotificationHelper;
import com.lanmetro.debugtools.DebugLog;

public final class NotificationUtil {
    public static String AUDIO_TYPE = "audio";

    /**
     * Checks only the channel, not the app-wide permission, and returns true without any query
     * below API 24.
     */
    public static boolean isNotificationPermissionEnable(Context context, String channelID){
        boolean isEnable = true;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            isEnable = QCL_NotificationHelper.isNotificationChannelEnabled(context, channelID);
        }
        return isEnable;
    }
    @Deprecated
    public static boolean checkNotificationPermissionEnable(final Activity activity, final DialogInterface.OnClickListener negativeBtnListener){
        return checkNotificationPermissionEnable(activity, String.valueOf(5664784), negativeBtnListener);
    }
    public static boolean checkNotificationMediaControlEnable(final Activity activity, String mediaType, final DialogInterface.OnClickListener negativeBtnListener){
        String packageName = activity.getApplication().getPackageName();
        // The channel id is the character-code sum of the package name followed by "audio",
        // written in decimal; for example, package "ab" gives "abaudio", whose sum is 725.
        int notificationID = generateNotificationID(packageName+ AUDIO_TYPE);
        return checkNotificationPermissionEnable(activity, String.valueOf(notificationID), negativeBtnListener);
    }

    /**
     * The channel is queried only when app-wide notifications are on, so a disabled app returns
     * false without a channel lookup.
     */
    private static boolean checkNotificationPermissionEnable(final Activity activity, String channelID, final DialogInterface.OnClickListener negativeBtnListener) {
        boolean isEnable = true;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            isEnable = QCL_NotificationHelper.isNotificationPermissionEnable(activity);
            if(isEnable){
                isEnable = QCL_NotificationHelper.isNotificationChannelEnabled(activity, channelID);
            }
        }
        return isEnable;
    }
    private static void showDialogForAskUser(final Activity activity, final DialogInterface.OnClickListener negativeBtnListener){
        // The dialog is built on the application context, while the positive button opens the
        // settings page for the activity itself. Any exception while building or showing it is
        // logged and not rethrown.
        Context context = activity.getApplicationContext();
        try {
            QBU_DialogMgr.getInstance().createDialog(context, QBU_DialogDef.MessageDialog)
                    .setTitle(context.getString(R.string.str_note))
                    .setMessage("Do you want to turn on the notification ?")
                    .setCancelable(false).setCanceledOnTouchOutside(false).setPositiveBtnStringResId(R.string.ok)
                    .setPositiveBtnClickListener(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            QCL_NotificationHelper.gotoNotificationSettingPage(activity);
                        }
                    })
                    .setShowPositiveBtn(true)
                    .setNegativeBtnStringResId(R.string.no)
                    .setNegativeBtnClickListener(negativeBtnListener)
                    .setShowNegativeBtn(true)
                    .show();
        }catch (Exception e){
            DebugLog.log(e);
        }
    }
    /**
     * Adds each char's UTF-16 value into an int: "ab" gives 97 + 98 = 195, and an empty string
     * gives 0.
     */
    public static int generateNotificationID(String id){
        int notificationId = 0;
        for (char ch : id.toCharArray()){
            notificationId += ch;
        }
        return notificationId;
    }
}
