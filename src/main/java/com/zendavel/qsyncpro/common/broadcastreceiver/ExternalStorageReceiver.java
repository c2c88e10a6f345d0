package com.zendavel.qsyncpro.common.broadcastreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.lanmetro.common.library.sdcard.QCL_SAFFunc;
import com.lanmetro.common.library.sdcard.QCL_StorageHelper;
import com.lanmetro.common.library.sdcard.QCL_StorageInfo;
import com.lanmetro.debugtools.DebugLog;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Follows the SD card (registered by TransferService for MEDIA_MOUNTED and MEDIA_EJECT) and tells
 * its listeners, each registered under a name, when a card is mounted or ejected. Card roots are
 * given as directories ("/storage/1A2B-3C4D/"), the form the pair folders keep.
 *
 * Kept in the preferences "storage_info": "external_sd_path", the root of the card last known
 * mounted (the "old" root a mount reports).
 */
public class ExternalStorageReceiver extends BroadcastReceiver {

    private static final String TAG = "ExternalStorageReceiver - ";
    private static final String PREFERENCES = "storage_info";
    private static final String KEY_SD_PATH = "external_sd_path";

    /** A listener of the SD card. */
    public interface ExternalStorageListener {
        /** A card was ejected; its root. */
        void onSDCardEject(String sdcardPath);

        /**
         * A card was mounted: its root, the root of the card known before (the same root when
         * none was), and true when no card was in before, i.e. the card came back.
         */
        void onSDCardMounted(String sdcardPath, String sdcardOldPath, boolean isRemount);
    }

    private static ExternalStorageReceiver sInstance = null;

    private final Map<String, ExternalStorageListener> mListeners = new LinkedHashMap<>();
    /** Whether a card was in at the last init, mount or eject. */
    private boolean mSDInserted = false;

    public static synchronized ExternalStorageReceiver getInstance() {
        if (sInstance == null) {
            sInstance = new ExternalStorageReceiver();
        }
        return sInstance;
    }

    /** Reads which card is in now and remembers its root. */
    public synchronized void init(Context context) {
        if (context == null) {
            return;
        }
        String root = QCL_StorageHelper.getSDRoot(context, false);
        mSDInserted = root != null;
        if (root != null) {
            getPreferences(context).edit().putString(KEY_SD_PATH, toDir(root)).apply();
        }
    }

    public synchronized void setExternalStorageListenerCallback(String name, ExternalStorageListener listener) {
        if (name != null && listener != null) {
            mListeners.put(name, listener);
        }
    }

    public synchronized void removeExternalStorageListenerCallback(String name) {
        mListeners.remove(name);
    }

    /** True while an SD card is mounted. */
    public boolean isInsertExternalSD(Context context) {
        return context != null && QCL_StorageHelper.getSDRoot(context, false) != null;
    }

    /**
     * The UUID of the removable volume that holds the path, or null when the path lies on the
     * device's own storage (or on no mounted volume).
     */
    public String getSdUUID(Context context, String path) {
        if (context == null || path == null) {
            return null;
        }
        String dir = toDir(path);
        for (QCL_StorageInfo info : QCL_SAFFunc.getStorageInfo(context)) {
            if (info.mStorageType != QCL_StorageInfo.StorageType.Internal && info.mAbsolutePath != null
                    && dir.startsWith(toDir(info.mAbsolutePath))) {
                return info.mUUID;
            }
        }
        return null;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || intent.getAction() == null) {
            return;
        }
        Uri data = intent.getData();
        String root = (data != null && data.getPath() != null) ? toDir(data.getPath()) : null;
        String action = intent.getAction();
        SharedPreferences preferences = getPreferences(context);
        if (Intent.ACTION_MEDIA_MOUNTED.equals(action)) {
            if (root == null) {
                return;
            }
            boolean isRemount;
            String oldRoot;
            synchronized (this) {
                isRemount = !mSDInserted;
                mSDInserted = true;
                oldRoot = preferences.getString(KEY_SD_PATH, root);
                preferences.edit().putString(KEY_SD_PATH, root).apply();
            }
            DebugLog.log(TAG + "mounted " + root + ", before " + oldRoot + ", remount:" + isRemount);
            for (ExternalStorageListener listener : snapshot()) {
                listener.onSDCardMounted(root, oldRoot, isRemount);
            }
        } else if (Intent.ACTION_MEDIA_EJECT.equals(action)) {
            if (root == null) {
                return;
            }
            synchronized (this) {
                mSDInserted = false;
            }
            DebugLog.log(TAG + "ejected " + root);
            for (ExternalStorageListener listener : snapshot()) {
                listener.onSDCardEject(root);
            }
        }
    }

    private synchronized Iterable<ExternalStorageListener> snapshot() {
        return new LinkedHashMap<>(mListeners).values();
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    private static String toDir(String path) {
        return path.endsWith("/") ? path : path + "/";
    }
}
