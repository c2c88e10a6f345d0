package com.lanmetro.debugtools;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The log-report setting of the device: whether logs are recorded for a report, and the log
 * filter they were turned on with. It is kept in the app's preferences; a listener hears when it
 * is switched.
 */
public class LogReporter {

    private static final String TAG = "LogReporter - ";
    private static final String PREFERENCES_NAME = "log_reporter";
    private static final String KEY_ENABLED = "enabled";
    private static final String KEY_FILTER = "filter";

    /**
     * Told when the setting is switched, and after the recorded logs were cleaned.
     */
    public interface StateChangeListener {
        void onSettingChange(boolean newValue);

        void onAfterCleanLog();
    }

    private static volatile StateChangeListener sStateChangeListener = null;

    /**
     * Replaces any earlier listener; null stops the calls.
     */
    public static void setStateChangeListener(StateChangeListener listener) {
        sStateChangeListener = listener;
    }

    /**
     * Saves the setting with its filter. The listener hears of it when the on/off value changes.
     */
    public static void setLogReorter(Context context, boolean enabled, String filter) {
        boolean oldValue = getLogReorterEnabled(context);
        getPreferences(context).edit()
                .putBoolean(KEY_ENABLED, enabled)
                .putString(KEY_FILTER, filter == null ? "" : filter)
                .apply();
        DebugLog.log(TAG + "enabled: " + enabled + ", filter: " + filter);
        StateChangeListener listener = sStateChangeListener;
        if (listener != null && oldValue != enabled) {
            listener.onSettingChange(enabled);
        }
    }

    public static boolean getLogReorterEnabled(Context context) {
        return getPreferences(context).getBoolean(KEY_ENABLED, false);
    }

    /**
     * True when logs are recorded and the setting was made with this filter.
     */
    public static boolean isLogReorterEnabled(Context context, String filter) {
        SharedPreferences preferences = getPreferences(context);
        return preferences.getBoolean(KEY_ENABLED, false)
                && preferences.getString(KEY_FILTER, "").equals(filter == null ? "" : filter);
    }

    /**
     * The developer settings (where the recording is switched and the logs are sent) are shown
     * while logs are recorded.
     */
    public static boolean isShowLogReportUI(Context context) {
        return getLogReorterEnabled(context);
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }
}
