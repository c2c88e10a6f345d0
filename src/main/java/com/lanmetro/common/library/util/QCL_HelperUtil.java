package com.lanmetro.common.library.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.lanmetro.common.library.datastruct.QCL_RedirectInfo;
import com.lanmetro.debugtools.DebugLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class QCL_HelperUtil {

    private static final String TAG = "QCL_HelperUtil - ";
    /** Asset of key=value lines describing this app to the maker's shared code. */
    static final String VLINK_INFO_ASSET = "Vlink_Info_1_1.txt";
    private static final String KEY_PACKAGE_NAME = "package_name";
    private static final String TIME_FORMAT = "yyyy/MM/dd HH:mm";
    private static final String DATE_TIME_FORMAT = "yyyy/MM/dd HH:mm:ss";

    private static volatile String sVlinkAppPackageName = null;

    /**
     * The package name under which the maker's shared code (database name, tables, app checks)
     * knows this app: the "package_name" value of the Vlink_Info_1_1.txt asset, or the app's own
     * package name when the asset or the key is missing. The value is read once.
     */
    public static String getVlinkAppPackageName(Context context) {
        String packageName = sVlinkAppPackageName;
        if (packageName == null) {
            packageName = readVlinkInfo(context, KEY_PACKAGE_NAME);
            if (TextUtils.isEmpty(packageName)) {
                packageName = context.getPackageName();
            }
            sVlinkAppPackageName = packageName;
        }
        return packageName;
    }

    /**
     * The value of the first "key=value" line of the Vlink_Info_1_1.txt asset whose key is the
     * given one, trimmed, or null when the asset or the key is missing.
     */
    static String readVlinkInfo(Context context, String key) {
        BufferedReader reader = null;
        try {
            InputStream is = context.getAssets().open(VLINK_INFO_ASSET);
            reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
            String line;
            while ((line = reader.readLine()) != null) {
                int equal = line.indexOf('=');
                if (equal > 0 && line.substring(0, equal).trim().equals(key)) {
                    return line.substring(equal + 1).trim();
                }
            }
        } catch (IOException e) {
            DebugLog.log(TAG + "no " + VLINK_INFO_ASSET + ": " + e.getMessage());
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    DebugLog.log(e);
                }
            }
        }
        return null;
    }

    /**
     * The local date and time now as text, e.g. "2024/05/01 13:45:10", shown as a task's start
     * time.
     */
    public static String getDateTimeNow() {
        return new SimpleDateFormat(DATE_TIME_FORMAT, Locale.getDefault()).format(new Date());
    }

    /**
     * Now as milliseconds since the epoch (UTC) in decimal text. Stored times compare and parse
     * as numbers, and transferTimeFormat shows them in local time.
     */
    public static String getUTCDateTimeNow() {
        return String.valueOf(System.currentTimeMillis());
    }

    /**
     * A time in milliseconds since the epoch as local date and time, e.g. "2024/05/01 13:45".
     */
    public static String transferTimeFormat(long timeMillis) {
        return new SimpleDateFormat(TIME_FORMAT, Locale.getDefault()).format(new Date(timeMillis));
    }

    /**
     * The same for a time in decimal text. Empty or null gives ""; text that is not a number (a
     * time formatted already) is given back as it is.
     */
    public static String transferTimeFormat(String timeMillis) {
        if (TextUtils.isEmpty(timeMillis)) {
            return "";
        }
        try {
            return transferTimeFormat(Long.parseLong(timeMillis.trim()));
        } catch (NumberFormatException e) {
            return timeMillis;
        }
    }

    /**
     * Shows a toast on the activity's UI thread, from any thread. Nothing happens once the
     * activity is finishing.
     */
    public static void toastMessage(final Activity activity, final String message, final int duration) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, message, duration).show();
            }
        });
    }

    /**
     * Checks an opened plain-http connection for a redirect to https (the NAS forcing secure
     * connections): a 3xx answer whose Location is an https URL, or a connection that already
     * ended on an https URL. Gives the target host and port (443 when the URL names none), or null
     * when there is no such redirect or the response cannot be read.
     */
    public static QCL_RedirectInfo getRedirectAddress(HttpURLConnection connection, String url) {
        if (connection == null || url == null) {
            return null;
        }
        try {
            String target = null;
            int responseCode = connection.getResponseCode();
            if (responseCode >= 300 && responseCode < 400) {
                target = connection.getHeaderField("Location");
            } else if (connection.getURL() != null && !url.equals(connection.getURL().toString())) {
                target = connection.getURL().toString();
            }
            if (TextUtils.isEmpty(target)) {
                return null;
            }
            URL targetUrl = new URL(new URL(url), target);
            if (!"https".equalsIgnoreCase(targetUrl.getProtocol())) {
                return null;
            }
            int port = targetUrl.getPort() == -1 ? targetUrl.getDefaultPort() : targetUrl.getPort();
            DebugLog.log(TAG + "redirect to " + targetUrl.getHost() + ":" + port);
            return new QCL_RedirectInfo(targetUrl.getHost(), port);
        } catch (IOException e) {
            DebugLog.log(e);
            return null;
        }
    }

    /**
     * Deletes the file, or the folder with everything in it. True when nothing is left.
     */
    public static boolean deleteFileRecursive(File file) {
        if (file == null || !file.exists()) {
            return true;
        }
        File[] children = file.isDirectory() ? file.listFiles() : null;
        if (children != null) {
            for (File child : children) {
                deleteFileRecursive(child);
            }
        }
        return file.delete();
    }

    /**
     * Downloads the URL into the file on the calling thread. The body goes to a ".tmp" file next to
     * it that is renamed when complete, so the file exists only when the download finished.
     * useCaches is passed to the connection. True on success.
     */
    public static boolean getFileFromServer(File file, String url, boolean useCaches) {
        if (file == null || TextUtils.isEmpty(url)) {
            return false;
        }
        HttpURLConnection connection = null;
        File tempFile = new File(file.getPath() + ".tmp");
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setUseCaches(useCaches);
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                DebugLog.log(TAG + "getFileFromServer HTTP " + connection.getResponseCode());
                return false;
            }
            File parent = file.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(tempFile);
            try {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            } finally {
                out.close();
                in.close();
            }
            return tempFile.renameTo(file);
        } catch (IOException e) {
            DebugLog.log(e);
            return false;
        } finally {
            if (tempFile.exists()) {
                tempFile.delete();
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    public static boolean isApplicationInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Starts the app's launcher activity in a new task. False when the app has none.
     */
    public static boolean launchApplication(Context context, String packageName) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent == null) {
            return false;
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        return true;
    }

    /**
     * True when the sysinfo answer lacks any of firmware version, model name, display model name
     * or cuid, so the login must ask the NAS for them another way.
     */
    public static boolean needCallSysinfoReq(String firmwareVersion, String modelName, String displayModelName, String cuid) {
        return TextUtils.isEmpty(firmwareVersion) || TextUtils.isEmpty(modelName)
                || TextUtils.isEmpty(displayModelName) || TextUtils.isEmpty(cuid);
    }
}
