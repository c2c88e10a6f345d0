/*
 * Reads the permissions this app's own manifest requests and maps each recognized one to a
 * PermissionGroup. It then builds an HTML bullet list of localized group descriptions, with each
 * group listed once. getPermissionStrings is the public entry point and delegates to the private
 * getPrivacyPermissionContents, which queries the PackageManager and collapses permissions into
 * groups ordered by enum declaration. Nothing is cached, so every call re-reads the package info.
 * Unrecognized permissions are ignored, and an exception during lookup is logged and turned into
 * an empty result.
 */
package com.lanmetro.common.library.startupwizard;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.lanmetro.common.library.R;
import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stateless helper whose members are all static, so it is used without an instance.
 */
public class QCL_ChinaPrivacyUtil {
    /**
     * Full permission names, compared by exact string match in the switch below. A requested
     * permission with no constant and case here is silently skipped.
     */
    private static final String INTERNET = "android.permission.INTERNET";
    private static final String ACCESS_NETWORK_STATE = "android.permission.ACCESS_NETWORK_STATE";
    private static final String READ_EXTERNAL_STORAGE = "android.permission.READ_EXTERNAL_STORAGE";
    private static final String WRITE_EXTERNAL_STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";
    private static final String RECEIVE_BOOT_COMPLETED = "android.permission.RECEIVE_BOOT_COMPLETED";
    private static final String CAMERA = "android.permission.CAMERA";
    private static final String READ_CONTACTS = "android.permission.READ_CONTACTS";
    private static final String PHONE_STATE = "android.permission.READ_PHONE_STATE";
    private static final String ACCESS_FINE_LOCATION = "android.permission.ACCESS_FINE_LOCATION";
    private static final String ACCESS_COARSE_LOCATION = "android.permission.ACCESS_COARSE_LOCATION";
    private static final String VIBRATE = "android.permission.VIBRATE";
    private static final String RECORD_AUDIO = "android.permission.RECORD_AUDIO";
    private static final String ACCESS_MEDIA_LOCATION = "android.permission.ACCESS_MEDIA_LOCATION";
    private static final String MOUNT_UNMOUNT_FILESYSTEMS = "android.permission.MOUNT_UNMOUNT_FILESYSTEMS";
    private static final String CHANGE_NETWORK_STATE = "android.permission.CHANGE_NETWORK_STATE";
    private static final String FOREGROUND_SERVICE = "android.permission.FOREGROUND_SERVICE";
    private static final String POST_NOTIFICATIONS = "android.permission.POST_NOTIFICATIONS";
    private static final String WAKE_LOCK = "android.permission.WAKE_LOCK";
    private static final String BLUETOOTH = "android.permission.BLUETOOTH";
    private static final String BLUETOOTH_CONNECT = "android.permission.BLUETOOTH_CONNECT";
    private static final String USE_BIOMETRIC = "android.permission.USE_BIOMETRIC";
    private static final String CHANGE_WIFI_MULTICAST_STATE = "android.permission.CHANGE_WIFI_MULTICAST_STATE";
    private static final String ACCESS_WIFI_STATE = "android.permission.ACCESS_WIFI_STATE";
    private static final String MANAGE_EXTERNAL_STORAGE = "android.permission.MANAGE_EXTERNAL_STORAGE";
    private static final String READ_MEDIA_IMAGES = "android.permission.READ_MEDIA_IMAGES";
    private static final String READ_MEDIA_AUDIO = "android.permission.READ_MEDIA_AUDIO";
    private static final String READ_MEDIA_VIDEO = "android.permission.READ_MEDIA_VIDEO";
    private static final String MODIFY_AUDIO_SETTINGS = "android.permission.MODIFY_AUDIO_SETTINGS";
    /**
     * Not an android.permission name, yet it is counted as a notification permission alongside
     * POST_NOTIFICATIONS.
     */
    private static final String FIREBASE_MESSAGING = "com.google.android.c2dm.permission.RECEIVE";
    private static final String BLUETOOTH_ADMIN = "android.permission.BLUETOOTH_ADMIN";
    private static final String BLUETOOTH_ADVERTISE = "android.permission.BLUETOOTH_ADVERTISE";
    private static final String BLUETOOTH_SCAN = "android.permission.BLUETOOTH_SCAN";
    private static final String USE_FINGERPRINT = "android.permission.USE_FINGERPRINT";

    /**
     * Declaration order decides output order, because each constant's ordinal is the sort key in
     * the TreeMap. Reordering or inserting constants therefore reorders the displayed list, e.g.
     * STORAGE_READ (0) always precedes VIBRATE (19).
     */
    public enum PermissionGroup {
        STORAGE_READ,
        STORAGE_WRITE,
        MEDIA_PHOTO_VIDEO,
        MEDIA_AUDIO,
        MEDIA_MODIFY_AUDIO,
        CAMERA,
        MICROPHONE,
        PHONE_STATE,
        CONTACT,
        GPS_LOCATION,
        GPS_MEDIA_LOCATION,
        NETWORK_WIFI,
        NOTIFICATION,
        BIOMETRIC,
        WAKE_LOCK,
        FOREGROUND_SERVICE,
        BOOT_COMPLETED,
        BLUETOOTH_PAIR,
        BLUETOOTH_ACCESS,
        VIBRATE,
    }

    /**
     * Returns null for a null context, an app that requests no permissions, one whose permissions
     * are all unrecognized, or any exception. Otherwise it returns a non-empty list of localized
     * descriptions.
     */
    private static ArrayList<String> getPrivacyPermissionContents(Context context) {
        if (context == null) {
            return null;
        }
        try {
            PackageManager packageManager = context.getPackageManager();
            // GET_PERMISSIONS is required for requestedPermissions to be filled in. Without that
            // flag the array comes back null and the method returns null.
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            String[] permissionArray = packageInfo.requestedPermissions;
            // Checks the array for null or empty, since either means there is nothing to group.
            if (permissionArray == null || permissionArray.length <= 0) {
                return null;
            }
            // Keyed by group ordinal so the list comes out in group order without duplicates
            Map<Integer, String> permissionMap = new TreeMap<>();
            // Several permissions share one key, so duplicates collapse. For example, requesting
            // both INTERNET and ACCESS_WIFI_STATE puts the NETWORK_WIFI text at key 11 twice, and
            // the second put just overwrites the first, leaving one entry.
            for (String permissionString : permissionArray) {
                switch (permissionString) {
                    case READ_EXTERNAL_STORAGE:
                        permissionMap.put(PermissionGroup.STORAGE_READ.ordinal(), context.getString(R.string.permission_group_storage_read));
                        break;
                    case WRITE_EXTERNAL_STORAGE:
                    case MOUNT_UNMOUNT_FILESYSTEMS:
                    case MANAGE_EXTERNAL_STORAGE:
                        permissionMap.put(PermissionGroup.STORAGE_WRITE.ordinal(), context.getString(R.string.permission_group_storage_write));
                        break;
                    case READ_MEDIA_IMAGES:
                    case READ_MEDIA_VIDEO:
                        permissionMap.put(PermissionGroup.MEDIA_PHOTO_VIDEO.ordinal(), context.getString(R.string.permission_group_media_photo_video));
                        break;
                    case READ_MEDIA_AUDIO:
                        permissionMap.put(PermissionGroup.MEDIA_AUDIO.ordinal(), context.getString(R.string.permission_group_media_audio));
                        break;
                    case MODIFY_AUDIO_SETTINGS:
                        permissionMap.put(PermissionGroup.MEDIA_MODIFY_AUDIO.ordinal(), context.getString(R.string.permission_group_media_modify_audio));
                        break;
                    // Handled early in the switch, but its ordinal 16 places it after
                    // FOREGROUND_SERVICE (15) in the output; switch order has no effect on the
                    // result.
                    case RECEIVE_BOOT_COMPLETED:
                        permissionMap.put(PermissionGroup.BOOT_COMPLETED.ordinal(), context.getString(R.string.permission_group_boot_completed));
                        break;
                    case CAMERA:
                        permissionMap.put(PermissionGroup.CAMERA.ordinal(), context.getString(R.string.permission_group_camera));
                        break;
                    case RECORD_AUDIO:
                        permissionMap.put(PermissionGroup.MICROPHONE.ordinal(), context.getString(R.string.permission_group_microphone));
                        break;
                    case PHONE_STATE:
                        permissionMap.put(PermissionGroup.PHONE_STATE.ordinal(), context.getString(R.string.permission_group_phone_state));
                        break;
                    case READ_CONTACTS:
                        permissionMap.put(PermissionGroup.CONTACT.ordinal(), context.getString(R.string.permission_group_contact));
                        break;
                    case ACCESS_FINE_LOCATION:
                    case ACCESS_COARSE_LOCATION:
                        permissionMap.put(PermissionGroup.GPS_LOCATION.ordinal(), context.getString(R.string.permission_group_gps_location));
                        break;
                    case ACCESS_MEDIA_LOCATION:
                        permissionMap.put(PermissionGroup.GPS_MEDIA_LOCATION.ordinal(), context.getString(R.string.permission_group_gps_media_location));
                        break;
                    case INTERNET:
                    case ACCESS_NETWORK_STATE:
                    case CHANGE_NETWORK_STATE:
                    case CHANGE_WIFI_MULTICAST_STATE:
                    case ACCESS_WIFI_STATE:
                        permissionMap.put(PermissionGroup.NETWORK_WIFI.ordinal(), context.getString(R.string.permission_group_network_wifi));
                        break;
                    case POST_NOTIFICATIONS:
                    case FIREBASE_MESSAGING:
                        permissionMap.put(PermissionGroup.NOTIFICATION.ordinal(), context.getString(R.string.permission_group_notification));
                        break;
                    case USE_BIOMETRIC:
                        permissionMap.put(PermissionGroup.BIOMETRIC.ordinal(), context.getString(R.string.permission_group_biometric));
                        break;
                    case FOREGROUND_SERVICE:
                        permissionMap.put(PermissionGroup.FOREGROUND_SERVICE.ordinal(), context.getString(R.string.permission_group_foreground_service));
                        break;
                    // Only the legacy BLUETOOTH permission maps to the pairing group. The admin,
                    // connect, scan and advertise permissions form a separate group, so an app
                    // requesting both kinds shows two Bluetooth lines.
                    case BLUETOOTH:
                        permissionMap.put(PermissionGroup.BLUETOOTH_PAIR.ordinal(), context.getString(R.string.permission_group_bluetooth_pair));
                        break;
                    case BLUETOOTH_ADMIN:
                    case BLUETOOTH_CONNECT:
                    case BLUETOOTH_SCAN:
                    case BLUETOOTH_ADVERTISE:
                        permissionMap.put(PermissionGroup.BLUETOOTH_ACCESS.ordinal(), context.getString(R.string.permission_group_bluetooth_access));
                        break;
                    case VIBRATE:
                        permissionMap.put(PermissionGroup.VIBRATE.ordinal(), context.getString(R.string.permission_group_vibrate));
                        break;
                    // Shares the BIOMETRIC key with USE_BIOMETRIC, so requesting either or both
                    // produces a single biometric line.
                    case USE_FINGERPRINT:
                        permissionMap.put(PermissionGroup.BIOMETRIC.ordinal(), context.getString(R.string.permission_group_biometric));
                        break;
                    case WAKE_LOCK:
                        permissionMap.put(PermissionGroup.WAKE_LOCK.ordinal(), context.getString(R.string.permission_group_wake_lock));
                        break;
                    // Any permission not listed above contributes nothing to the list.
                    default:
                        break;
                }
            }
            // An empty map, meaning no recognized permissions, skips this block and falls through
            // to return null.
            if (permissionMap.size() > 0) {
                ArrayList<String> privacyPermissionContentList = new ArrayList<>();
                // TreeMap iterates in ascending key order. If the manifest lists VIBRATE, CAMERA
                // and INTERNET, keys 19, 5 and 11 yield the camera, network and vibrate texts in
                // that order.
                for (Map.Entry<Integer, String> entry : permissionMap.entrySet()) {
                    privacyPermissionContentList.add(entry.getValue());
                }
                return privacyPermissionContentList;
            }
        } catch (Exception ex) {
            // Catches the package-not-found exception from getPackageInfo as well as resource
            // lookup failures. Partial results gathered so far are discarded and null is returned.
            DebugLog.log(ex);
        }
        return null;
    }

    /**
     * Never returns null: a null context or an app with no recognized permissions gives an empty
     * string. This lets callers concatenate the result directly.
     */
    public static String getPermissionStrings(Context context) {
        if (context == null) {
            return "";
        }
        ArrayList<String> permissionStringList = getPrivacyPermissionContents(context);
        StringBuilder permissionStringBuilder = new StringBuilder();
        // A null list from the helper is treated the same as an empty one.
        if (permissionStringList != null) {
            for (String permissionString : permissionStringList) {
                // Each entry starts with an HTML line break, then a bullet between two pairs of
                // non-breaking spaces, so the result is meant for HTML rendering and begins with a
                // break. For groups A and B:
                // "<br>&nbsp;&nbsp;&#8226;&nbsp;&nbsp;A<br>&nbsp;&nbsp;&#8226;&nbsp;&nbsp;B".
                permissionStringBuilder.append("<br>&nbsp;&nbsp;&#8226;&nbsp;&nbsp;").append(permissionString);
            }
        }
        // Each distinct group contributes one bullet item, in PermissionGroup declaration order.
        return permissionStringBuilder.toString();
    }
}
