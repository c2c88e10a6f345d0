package com.zendavel.qsyncpro.transferstatus;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.zendavel.qsyncpro.common.NotificationMgr;
import com.zendavel.qsyncpro.nasfilelist.FolderSyncActivity;
import com.lanmetro.debugtools.DebugLog;

import java.io.Serializable;

/**
 * Target of the app's notifications (NotificationMgr), shown without a screen of its own: it
 * opens the screen the notification names in NotificationMgr.INTENT_NOTIFICATION_OPEN_ACTIVITY
 * with its "server". An activity class is started itself; any other (a page of the main screen,
 * e.g. TransferStatusViewPager) opens the main screen FolderSyncActivity, which gets both extras
 * and shows the page.
 */
public class NotificationLaunchActivity extends Activity {

    private static final String TAG = "NotificationLaunchActivity - ";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent source = getIntent();
        Intent target = new Intent();
        Class<?> openClass = null;
        if (source != null) {
            Serializable extra = source.getSerializableExtra(NotificationMgr.INTENT_NOTIFICATION_OPEN_ACTIVITY);
            if (extra instanceof Class) {
                openClass = (Class<?>) extra;
            }
            if (source.getExtras() != null) {
                target.putExtras(source.getExtras());
            }
        }
        if (openClass != null && Activity.class.isAssignableFrom(openClass)) {
            target.setClass(this, openClass);
        } else {
            target.setClass(this, FolderSyncActivity.class);
        }
        target.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        DebugLog.log(TAG + "open " + target.getComponent().getClassName() + (openClass == null ? "" : " for " + openClass.getSimpleName()));
        startActivity(target);
        finish();
    }
}
