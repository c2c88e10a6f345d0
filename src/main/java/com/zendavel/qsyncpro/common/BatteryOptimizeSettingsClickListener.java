/*
 * Handles the positive choice of the battery-optimization dialog: it launches the given settings
 * intent for a result under RESULT_CODE_BATTERY_OPTIMIZE_SETTINGS, refreshes the options menu,
 * then calls the caller's optional listener. The outcome reaches the activity's onActivityResult,
 * so the activity must recognise that code.
 */
package com.zendavel.qsyncpro.common;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

class BatteryOptimizeSettingsClickListener implements DialogInterface.OnClickListener {
    final DynamicPermissionManager manager;
    final Activity activity;
    final Intent intent;
    final DialogInterface.OnClickListener positiveBtnClickListener;

    BatteryOptimizeSettingsClickListener(DynamicPermissionManager manager, Activity activity,
                                         Intent intent, DialogInterface.OnClickListener positiveBtnClickListener) {
        this.manager = manager;
        this.activity = activity;
        this.intent = intent;
        this.positiveBtnClickListener = positiveBtnClickListener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Unlike the cancel path, this listener does not dismiss the dialog itself. A null caller
        // listener is skipped.
        activity.startActivityForResult(intent, DynamicPermissionManager.RESULT_CODE_BATTERY_OPTIMIZE_SETTINGS);
        activity.invalidateOptionsMenu();
        if (positiveBtnClickListener != null) {
            positiveBtnClickListener.onClick(dialog, which);
        }
    }
}
