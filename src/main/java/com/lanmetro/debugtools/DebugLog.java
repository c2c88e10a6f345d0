/*
 * Keeps a process-wide debug switch and, while it is on, sends each message to logcat and to an
 * append-only text file. setEnable saves the switch in preferences, and isEnableDebugMode reads it
 * back on a later launch. write opens the file writer on first use, keeps it open between
 * messages, and releases it on close or when the switch is turned off. write, close and setEnable
 * share the class lock, so the writer and file fields change together. Login step timings are kept
 * in a map that has its own lock.
 */
package com.lanmetro.debugtools;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * The debug log. Messages always go to logcat's debug level when enabled; with a context given to
 * setEnable they are also appended to debug_log.txt in the app's files folder until close().
 * Login steps are timed by name between logLoginTimeStart and logLoginTimeEnd.
 */
public class DebugLog {

    private static final String TAG = "DebugLog";
    private static final String PREFERENCES_NAME = "debug_log";
    private static final String KEY_DEBUG_MODE = "debug_mode";
    private static final String LOG_FILE_NAME = "debug_log.txt";

    /**
     * Volatile so that log can test it without taking the class lock.
     */
    private static volatile boolean mEnable = false;
    private static File mLogFile = null;
    private static PrintWriter mWriter = null;
    /**
     * Maps a step name to its start time in ms. An entry stays until its end call, so a start that
     * never ends stays in the map.
     */
    private static final HashMap<String, Long> mLoginTimeStart = new HashMap<String, Long>();

    /**
     * The debug mode saved on this device, or defaultValue when none was saved.
     */
    public static boolean isEnableDebugMode(Context context, boolean defaultValue) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        return preferences.getBoolean(KEY_DEBUG_MODE, defaultValue);
    }

    /**
     * Turning on only chooses the file; the writer opens at the first message. Turning off closes
     * the writer and drops the file, so write does nothing until the next enable.
     */
    public static synchronized void setEnable(Context context, boolean enable) {
        mEnable = enable;
        context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit()
                .putBoolean(KEY_DEBUG_MODE, enable).apply();
        if (enable) {
            mLogFile = new File(context.getFilesDir(), LOG_FILE_NAME);
        } else {
            close();
            mLogFile = null;
        }
    }

    public static boolean getEnable() {
        return mEnable;
    }

    public static void log(String message) {
        if (mEnable) {
            Log.d(TAG, message);
            write("D", message);
        }
    }

    public static void log(Throwable throwable) {
        if (mEnable) {
            StringWriter trace = new StringWriter();
            throwable.printStackTrace(new PrintWriter(trace));
            Log.d(TAG, trace.toString());
            write("D", trace.toString());
        }
    }

    /**
     * Errors are logged whether or not debug mode is on.
     */
    public static void logE(String message) {
        Log.e(TAG, message);
        if (mEnable) {
            write("E", message);
        }
    }

    public static void logLoginTimeStart(String step) {
        synchronized (mLoginTimeStart) {
            // A second start of the same step replaces the earlier time. The time is recorded even
            // while logging is off, though the line below is then not logged.
            mLoginTimeStart.put(step, System.currentTimeMillis());
        }
        log("[Login time] " + step + " start");
    }

    public static void logLoginTimeEnd(String step) {
        Long start;
        synchronized (mLoginTimeStart) {
            // Removing the entry means a second end call for the same step reports no start.
            start = mLoginTimeStart.remove(step);
        }
        if (start == null) {
            log("[Login time] " + step + " end (no start)");
        } else {
            // For example, a start at 1000 ms and an end at 1250 ms give "end: 250 ms".
            log("[Login time] " + step + " end: " + (System.currentTimeMillis() - start) + " ms");
        }
    }

    public static void logLoginTimeInfo(String info) {
        log("[Login time] " + info);
    }

    /**
     * Closes the log file; the next message opens it again.
     */
    public static synchronized void close() {
        if (mWriter != null) {
            mWriter.close();
            mWriter = null;
        }
    }

    private static synchronized void write(String level, String message) {
        if (mLogFile == null) {
            return;
        }
        try {
            if (mWriter == null) {
                // Appends to any earlier content. If opening fails, the writer stays null and the
                // next message tries again.
                mWriter = new PrintWriter(new FileWriter(mLogFile, true));
            }
            String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
            mWriter.println(time + " " + level + " " + message);
            // Flushing each line keeps it in the file even if close never runs.
            mWriter.flush();
        } catch (IOException e) {
            // The line is lost from the file only; the caller has already sent it to logcat.
            Log.e(TAG, "write log file failed", e);
        }
    }
}
