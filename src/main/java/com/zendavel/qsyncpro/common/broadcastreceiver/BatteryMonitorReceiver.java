package com.zendavel.qsyncpro.common.broadcastreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Looper;

import com.lanmetro.debugtools.DebugLog;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Tells its watchers how the device is powered (USB, AC, wireless) whenever that changes. One
 * receiver serves every watcher: it listens to the battery broadcasts while at least one watcher
 * is registered (startMonitor) and stops when the last one leaves (stopMonitor).
 */
public class BatteryMonitorReceiver extends BroadcastReceiver {

    private static final String TAG = "BatteryMonitorReceiver - ";

    /** A watcher of the power source. */
    public interface IPowerConnection {
        void onPowerChanged(boolean isCharged_Usb, boolean isCharged_Ac, boolean isCharged_Wireless);
    }

    private static BatteryMonitorReceiver sInstance = null;

    private final Map<String, IPowerConnection> mWatchers = new LinkedHashMap<>();
    private boolean mRegistered = false;
    /** BatteryManager.BATTERY_PLUGGED_* bits last reported, -1 before the first report. */
    private int mLastPlugged = -1;

    public static synchronized BatteryMonitorReceiver getInstance() {
        if (sInstance == null) {
            sInstance = new BatteryMonitorReceiver();
        }
        return sInstance;
    }

    /**
     * Adds (or replaces) the watcher under the name. The current power state is reported to it
     * soon after, on the main thread, when known.
     */
    public synchronized void startMonitor(Context context, String name, IPowerConnection listener) {
        if (context == null || listener == null) {
            return;
        }
        mWatchers.put(name, listener);
        if (!mRegistered) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_BATTERY_CHANGED);
            filter.addAction(Intent.ACTION_POWER_CONNECTED);
            filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
            try {
                // ACTION_BATTERY_CHANGED is sticky: registering returns the current state.
                Intent sticky = context.getApplicationContext().registerReceiver(this, filter);
                mRegistered = true;
                if (sticky != null) {
                    mLastPlugged = sticky.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
                }
            } catch (Exception e) {
                DebugLog.log(TAG + "cannot register: " + e);
            }
        }
        if (mLastPlugged >= 0) {
            // Posted, not called: the watcher may be starting the monitor from its own constructor.
            final int plugged = mLastPlugged;
            final IPowerConnection watcher = listener;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    report(watcher, plugged);
                }
            });
        }
    }

    /** Drops the watcher; the receiver is unregistered when none is left. */
    public synchronized void stopMonitor(Context context, String name) {
        mWatchers.remove(name);
        if (mWatchers.isEmpty() && mRegistered && context != null) {
            try {
                context.getApplicationContext().unregisterReceiver(this);
            } catch (Exception e) {
                DebugLog.log(TAG + "cannot unregister: " + e);
            }
            mRegistered = false;
            mLastPlugged = -1;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || intent.getAction() == null) {
            return;
        }
        int plugged;
        String action = intent.getAction();
        if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
            plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
        } else if (Intent.ACTION_POWER_DISCONNECTED.equals(action)) {
            plugged = 0;
        } else if (Intent.ACTION_POWER_CONNECTED.equals(action)) {
            // The source comes with the next battery broadcast; the sticky one may already hold it.
            Intent sticky = context.getApplicationContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            plugged = sticky != null ? sticky.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) : 0;
            if (plugged == 0) {
                return;
            }
        } else {
            return;
        }
        Map<String, IPowerConnection> watchers;
        synchronized (this) {
            // Battery broadcasts come often (level changes); only a change of source is reported.
            if (plugged == mLastPlugged) {
                return;
            }
            mLastPlugged = plugged;
            watchers = new LinkedHashMap<>(mWatchers);
        }
        DebugLog.log(TAG + "plugged:" + plugged);
        for (IPowerConnection watcher : watchers.values()) {
            report(watcher, plugged);
        }
    }

    private static void report(IPowerConnection watcher, int plugged) {
        watcher.onPowerChanged((plugged & BatteryManager.BATTERY_PLUGGED_USB) != 0,
                (plugged & BatteryManager.BATTERY_PLUGGED_AC) != 0,
                (plugged & BatteryManager.BATTERY_PLUGGED_WIRELESS) != 0);
    }
}
