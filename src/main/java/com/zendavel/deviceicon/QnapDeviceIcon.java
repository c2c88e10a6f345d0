package com.zendavel.deviceicon;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import com.lanmetro.base.ui.R;
import com.lanmetro.common.library.util.QCL_ScreenUtil;
import com.lanmetro.debugtools.DebugLog;
import com.zendavel.deviceicon.imp.IDeviceIcon;
import com.zendavel.deviceicon.imp.IconPath;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Maps a NAS model name to the icon of its device type. The icon set is the one bundled with the
 * app (one icon per device type: desktop and rackmount); it is installed as files under the app's
 * files dir, where getPath finds it. checkUpdate installs the set again when files are missing or
 * differ and tells the observers when anything changed.
 */
public class QnapDeviceIcon {

    private static final String TAG = "QnapDeviceIcon - ";

    private static final String ICON_DIR = "device_icon";
    private static final String PREFERENCES = "qbu_device_icon";
    private static final String KEY_LAST_CHECK = "last_check_time";
    private static final long DAY_MS = 24L * 60 * 60 * 1000;

    private static final String TYPE_DESKTOP = "desktop";
    private static final String TYPE_RACKMOUNT = "rackmount";

    /**
     * A model part like "1277xu" or "832u": a number followed by letters ending in 'u' marks a
     * rackmount unit ("ts-1277xu-rp" is rackmount, "ts-453d" is not).
     */
    private static final Pattern RACKMOUNT_PART = Pattern.compile("[a-z]*\\d+[a-z]*u");

    private static Context sContext = null;
    private static boolean sIsChina = false;
    private static final Map<LifecycleOwner, IDeviceIcon.DataChangeCallback> sObservers = new LinkedHashMap<>();
    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());

    private QnapDeviceIcon() {
    }

    public static synchronized void initContext(Context context) {
        sContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * The region whose icon source applies. The bundled set is the same for every region, so this
     * is only recorded.
     */
    public static synchronized void setChina(boolean isChina) {
        sIsChina = isChina;
    }

    /**
     * Checks the stored icons when the last check is at least intervalDays old (0 checks now), on
     * a background thread. Observers are told when files were written.
     */
    public static void checkUpdate(int intervalDays) {
        final Context context;
        synchronized (QnapDeviceIcon.class) {
            context = sContext;
        }
        if (context == null) {
            return;
        }
        final SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        long now = System.currentTimeMillis();
        long lastCheck = preferences.getLong(KEY_LAST_CHECK, 0);
        if (intervalDays > 0 && lastCheck > 0 && now - lastCheck < intervalDays * DAY_MS) {
            return;
        }
        preferences.edit().putLong(KEY_LAST_CHECK, now).apply();
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean changed = false;
                for (String type : new String[]{TYPE_DESKTOP, TYPE_RACKMOUNT}) {
                    try {
                        changed |= installIcon(context, type, true);
                    } catch (IOException e) {
                        DebugLog.log(TAG + "checkUpdate " + type + ": " + e);
                    }
                }
                DebugLog.log(TAG + "checkUpdate changed:" + changed + " china:" + sIsChina);
                if (changed) {
                    notifyDataChanged();
                }
            }
        }, "DeviceIconCheckUpdate").start();
    }

    /**
     * Registers the owner's callback for icon data changes, replacing an earlier one of the same
     * owner; it is dropped when the owner is destroyed.
     */
    public static void observeDataChange(final LifecycleOwner owner, IDeviceIcon.DataChangeCallback callback) {
        if (owner == null || callback == null) {
            return;
        }
        if (owner.getLifecycle().getCurrentState() == Lifecycle.State.DESTROYED) {
            return;
        }
        boolean isNewOwner;
        synchronized (sObservers) {
            isNewOwner = !sObservers.containsKey(owner);
            sObservers.put(owner, callback);
        }
        if (isNewOwner) {
            owner.getLifecycle().addObserver(new LifecycleEventObserver() {
                @Override
                public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
                    if (event == Lifecycle.Event.ON_DESTROY) {
                        synchronized (sObservers) {
                            sObservers.remove(owner);
                        }
                        source.getLifecycle().removeObserver(this);
                    }
                }
            });
        }
    }

    /**
     * The icon of the model's device type, or null when there is no model name, no context or the
     * icon cannot be stored.
     */
    public static IconPath getPath(String modelName) {
        Context context;
        synchronized (QnapDeviceIcon.class) {
            context = sContext;
        }
        if (context == null || TextUtils.isEmpty(modelName)) {
            return null;
        }
        String type = getDeviceType(modelName);
        try {
            installIcon(context, type, false);
        } catch (IOException e) {
            DebugLog.log(TAG + "getPath " + modelName + ": " + e);
            return null;
        }
        return new IconPath(getIconFile(context, type).getAbsolutePath());
    }

    /**
     * The colour icons are tinted with in the current style: light icons in the dark theme, dark
     * ones otherwise; null before initContext.
     */
    public static String getCurrentStyleColorString() {
        Context context;
        synchronized (QnapDeviceIcon.class) {
            context = sContext;
        }
        if (context == null) {
            return null;
        }
        return QCL_ScreenUtil.isDarkMode(context) ? "#E0E0E0" : "#424242";
    }

    private static String getDeviceType(String modelName) {
        String[] parts = modelName.toLowerCase(Locale.ENGLISH).trim().split("-");
        for (int i = 1; i < parts.length; i++) {
            if (RACKMOUNT_PART.matcher(parts[i]).matches()) {
                return TYPE_RACKMOUNT;
            }
        }
        return TYPE_DESKTOP;
    }

    private static int getIconResId(String type) {
        return TYPE_RACKMOUNT.equals(type) ? R.drawable.qbu_device_icon_rackmount : R.drawable.qbu_device_icon_desktop;
    }

    private static File getIconFile(Context context, String type) {
        return new File(new File(context.getFilesDir(), ICON_DIR), type + ".png");
    }

    /**
     * Writes the bundled icon of the type to its file when the file is missing, or, with
     * compare, when its content differs. True when the file was written.
     */
    private static synchronized boolean installIcon(Context context, String type, boolean compare) throws IOException {
        File file = getIconFile(context, type);
        if (file.exists() && !compare) {
            return false;
        }
        byte[] bundled = readResource(context, getIconResId(type));
        if (file.exists() && Arrays.equals(bundled, readFile(file))) {
            return false;
        }
        File dir = file.getParentFile();
        if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        File temp = new File(dir, type + ".tmp");
        OutputStream out = new FileOutputStream(temp);
        try {
            out.write(bundled);
        } finally {
            out.close();
        }
        if (!temp.renameTo(file)) {
            temp.delete();
            throw new IOException("cannot write " + file);
        }
        return true;
    }

    private static byte[] readResource(Context context, int resId) throws IOException {
        InputStream in = context.getResources().openRawResource(resId);
        try {
            return readAll(in);
        } finally {
            in.close();
        }
    }

    private static byte[] readFile(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            return readAll(in);
        } finally {
            in.close();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        return out.toByteArray();
    }

    private static void notifyDataChanged() {
        sMainHandler.post(new Runnable() {
            @Override
            public void run() {
                ArrayList<IDeviceIcon.DataChangeCallback> callbacks;
                synchronized (sObservers) {
                    callbacks = new ArrayList<>(sObservers.values());
                }
                for (IDeviceIcon.DataChangeCallback callback : callbacks) {
                    callback.onDeviceIconDataChanged();
                }
            }
        });
    }
}
