/*
 * Handles the negative choice of the battery-optimization dialog built by
 * DynamicPermissionManager: it refreshes the activity's options menu, dismisses the dialog, then
 * forwards the click to the caller's optional listener.
 */
package com.zendavel.qsyncpro.common;

import android.app.Activity;
import android.content.DialogInterface;

class BatteryOptimizeCancelClickListener implements DialogInterface.OnClickListener {
    final DynamicPermissionManager manager;
    final Activity activity;
    final DialogInterface.OnClickListener negativeBtnClickListener;

    BatteryOptimizeCancelClickListener(DynamicPermissionManager manager, Activity activity,
                                       DialogInterface.OnClickListener negativeBtnClickListener) {
        this.manager = manager;
        this.activity = activity;
        this.negativeBtnClickListener = negativeBtnClickListener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The order is menu refresh, dismissal, then the caller's listener. A null dialog or a
        // null listener is skipped rather than causing a failure, and the listener receives the
        // same dialog and button id.
        activity.invalidateOptionsMenu();
        if (dialog != null) {
            dialog.dismiss();
        }
        if (negativeBtnClickListener != null) {
            negativeBtnClickListener.onClick(dialog, which);
        }
    }
}
