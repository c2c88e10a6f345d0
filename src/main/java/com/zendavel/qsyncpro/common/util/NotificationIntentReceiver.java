/*
 * A broadcast receiver marked deprecated; its constructor and onReceive are empty, so every
 * received intent is ignored.
 */
package com.zendavel.qsyncpro.common.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

@Deprecated
public class NotificationIntentReceiver extends BroadcastReceiver {
    public NotificationIntentReceiver(){

    }
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
