package com.zendavel.qsyncpro.common.broadcastreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zendavel.qsyncpro.transferstatus.SyncFileManager;
import com.lanmetro.debugtools.DebugLog;

/**
 * The auto-sync alarm (registered by TransferService for ACTION_AUTO_SYNC, set by
 * TransferManager.startAutoUpdateOnCharging): each time it goes off while the device charges, the
 * sync folders and offline files are brought up to date with the NAS
 * (SyncFileManager.doAutoUpdateOnCharging) at the interval chosen in the settings, kept in
 * qsync_preferences "auto_sync_interval" (ms).
 */
public class AlarmReceiver extends BroadcastReceiver {

    private static final String TAG = "AlarmReceiver - ";

    private static final String ACTION_AUTO_SYNC = "com.zendavel.qsyncpro.autosync.interval";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || !ACTION_AUTO_SYNC.equals(intent.getAction())) {
            return;
        }
        SyncFileManager syncFileManager = SyncFileManager.getInstance(context);
        long interval = context.getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE).getLong("auto_sync_interval", -1);
        DebugLog.log(TAG + "auto sync alarm, interval:" + interval + ", charging:" + syncFileManager.isCharging());
        if (syncFileManager.isCharging()) {
            syncFileManager.doAutoUpdateOnCharging(true, interval);
        }
    }
}
