/*
 * Decides whether the app may use shared storage and asks the user when it may not, and can prompt
 * for an exemption from battery optimizations. On Android 11 and later, storage access means the
 * all-files-access grant. That grant is checked through reflection on Environment and requested by
 * opening the matching Settings screen with REQUEST_CODE_MANAGE_EXTERNAL_STORAGE. On older
 * versions the code falls back to the permission library's code-based requests, which need the
 * activity to be a QBU_Toolbar. Results from the settings screens come back through the activity's
 * onActivityResult with the request codes declared here. The single eagerly built instance holds
 * no state.
 */
package com.zendavel.qsyncpro.common;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.provider.Settings;

import androidx.fragment.app.Fragment;

import com.zendavel.qsyncpro.R;
import com.lanmetro.base.ui.activity.toolbar.QBU_Toolbar;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogManagerV2;
import com.lanmetro.base.ui.widget.permission.QBU_DynamicPermission;
import com.lanmetro.base.ui.widget.permission.QBU_DynamicPermissionCallback;
import com.lanmetro.base.ui.widget.permission.QBU_DynamicRequestAllPermissionResult;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class DynamicPermissionManager {
    private static final DynamicPermissionManager ourInstance = new DynamicPermissionManager();
    public static final int REQUEST_CODE_MANAGE_EXTERNAL_STORAGE = 10302;
    public static final int RESULT_CODE_BATTERY_OPTIMIZE = 289;
    public static final int RESULT_CODE_BATTERY_OPTIMIZE_SETTINGS = 290;

    public static DynamicPermissionManager getInstance() {
        return ourInstance;
    }

    private DynamicPermissionManager() {
    }

    /**
     * Returns a new list on each call, holding codes 200 and 130 in that order, so a caller can
     * modify it without affecting others.
     */
    public ArrayList<Integer> getPermissionList() {
        return new ArrayList<Integer>() {
            {
                add(200);
                add(130);
            }
        };
    }

    @Deprecated
    public void checkAllPermission(QBU_Toolbar toolbar, QBU_DynamicRequestAllPermissionResult callBack) {
        // A null toolbar makes this a silent no-op, and the callback is then never invoked.
        if (toolbar == null) {
            return;
        }
        toolbar.firstCheckAllPermission(getPermissionList(), callBack);
    }

    /**
     * Calls onPermissionsGranted immediately when access is already held. Otherwise, on Android 11
     * and later, it shows the all-files-access note dialog and the callback is not invoked on that
     * path. On older versions it requests permission through the library with requestCode.
     */
    public void checkAllStoragePermission(Activity activity, int requestCode, QBU_DynamicPermissionCallback callback) {
        if (isSupportManageExternalStoragePermission()) {
            if (isGetManageExternalStoragePermission()){
                callback.onPermissionsGranted();
            } else {
                getManageExternalStoragePermission(activity, getScopeStoragePermissionPositiveBtnClickListener(activity));
            }
        } else {
            if (hasStoragePermission(activity)) {
                callback.onPermissionsGranted();
            } else {
                checkPermission(activity, requestCode, callback);
            }
        }
    }

    /**
     * Precondition: the activity must be a QBU_Toolbar, or the cast throws ClassCastException. The
     * request object is attached to the toolbar before the check starts.
     */
    private void checkPermission(Activity activity, int requestCode, QBU_DynamicPermissionCallback callback) {
        QBU_DynamicPermission myPermission = new QBU_DynamicPermission(activity, callback);
        QBU_Toolbar mQbuToolbar = (QBU_Toolbar) activity;
        mQbuToolbar.setQbuDynamicPermission(myPermission);
        myPermission.checkPermission(requestCode);
    }

    /**
     * Works like the activity variant but for a fragment. fragment.getActivity() must be a
     * non-null QBU_Toolbar, so call this only while the fragment is attached.
     */
    public void checkPermission(Fragment fragment, ArrayList<Integer> permissionList, QBU_DynamicPermissionCallback callback) {
        QBU_DynamicPermission myPermission = new QBU_DynamicPermission(fragment, callback);
        QBU_Toolbar mQbuToolbar = (QBU_Toolbar) fragment.getActivity();
        mQbuToolbar.setQbuDynamicPermission(myPermission);
        myPermission.checkPermission(permissionList);
    }

    /**
     * Example: on Android 13 with codes (200, 130), 200 goes into the returned skip list and only
     * 130 is requested. Below Android 13 both codes are requested and the returned list is empty.
     * The request still runs with an empty list when every code is skipped.
     */
    public List<Integer> checkPermissionIfNeeded(Fragment fragment, QBU_DynamicPermissionCallback callback, Integer... permissionCodes) {
        List<Integer> skipList = new ArrayList<>();
        ArrayList<Integer> requestList = new ArrayList<>();

        if (Build.VERSION.SDK_INT >= 33) {
            // On Android 13 and later the storage permission is not requested; it is returned as skipped
            for (Integer code : permissionCodes) {
                if (code == 200) {
                    skipList.add(code);
                } else {
                    requestList.add(code);
                }
            }
        } else {
            requestList.addAll(Arrays.asList(permissionCodes));
        }
        checkPermission(fragment, requestList, callback);
        return skipList;
    }

    public boolean hasPermission(Context context, int permissionCode) {
        // A new library object is created for each check.
        QBU_DynamicPermission dp = new QBU_DynamicPermission();
        return dp.hasPermission(context, permissionCode);
    }

    /**
     * On Android 11 and later only the all-files-access grant counts, even if code 200 was
     * granted. Below that, code 200 is checked.
     */
    public boolean hasStoragePermission(Context context) {
        if (isSupportManageExternalStoragePermission()) {
            return isGetManageExternalStoragePermission();
        } else {
            return hasPermission(context, 200);
        }
    }

    public boolean isIgnoringBatteryOptimizations(Context context) {
        boolean grant = false;
        PowerManager powerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
        // The PowerManager check exists from Android 6. Earlier versions are reported as exempt.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            grant = powerManager.isIgnoringBatteryOptimizations(context.getPackageName());
        } else {
            grant = true;
        }
        return grant;
    }

    /**
     * Returns false on every path, whether or not the dialog appeared, so callers cannot learn
     * from the result whether it was shown. With ENABLE_WHITE_LIST_OF_BATTERY_OPTIMIZE set to
     * false in IFDEF, the body is skipped.
     */
    public boolean showBatteryOptimizeDialog(Activity activity, DialogInterface.OnClickListener positiveBtnListener, DialogInterface.OnClickListener cancelBtnListener) {
        if (IFDEF.ENABLE_WHITE_LIST_OF_BATTERY_OPTIMIZE) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!isIgnoringBatteryOptimizations(activity)) {
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                    // The request targets this app through its runtime package name.
                    intent.setData(Uri.parse("package:" + activity.getPackageName()));

                    DialogInterface.OnClickListener onPositiveClickListener = new BatteryOptimizeSettingsClickListener(this, activity, intent, positiveBtnListener);
                    DialogInterface.OnClickListener onNegativeClickListener = new BatteryOptimizeCancelClickListener(this, activity, cancelBtnListener);

                    // The cancel wrapper is passed twice, as the first listener and alongside the
                    // never-show label. The settings wrapper goes with the detail label, and both
                    // wrappers refresh the options menu.
                    QBU_DialogManagerV2.showMessageDialog2(activity,
                            activity.getString(R.string.str_battery_optimize_shutdown_title),
                            activity.getString(R.string.str_battery_optimize_shutdown_msg),
                            true,
                            "",
                            onNegativeClickListener,
                            activity.getString(R.string.str_detail),
                            onPositiveClickListener,
                            activity.getString(R.string.str_never_show),
                            onNegativeClickListener);

                    return false;
                }
            }
        }
        return false;
    }

    public static boolean isSupportManageExternalStoragePermission() {
        // SDK_INT greater than Q means API 30 or higher.
        return (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q); // Support on Android 11(SDK 30)
    }

    public static boolean isGetManageExternalStoragePermission() {
        boolean isExternalStorageManager = false;
        try {
            Method isExternalStorageManagerMethod = null;
            try {
                // Looked up by reflection, so the code also runs on SDK levels that lack the
                // method; a missing method leaves the result false.
                isExternalStorageManagerMethod = Environment.class.getMethod("isExternalStorageManager");
            } catch (NoSuchMethodException | SecurityException me) {}

            if (isExternalStorageManagerMethod != null) {
                // The method is static, so the receiver argument is ignored. An exception thrown
                // during the call is printed and false is returned.
                isExternalStorageManager = (boolean) isExternalStorageManagerMethod.invoke(Environment.class);
            }

        } catch (IllegalAccessException | InvocationTargetException e) {
            e.printStackTrace();
        }
        return isExternalStorageManager;
    }

    /**
     * Returns true below Android 11 or when access is already granted. Otherwise it shows a note
     * dialog and returns false at once, without waiting for the user. The OK button gets the
     * listener from getScopeStoragePermissionPositiveBtnClickListener, and the cancel button gets
     * none.
     */
    public static boolean getManageExternalStoragePermission(Activity activity, DialogInterface.OnClickListener positiveBtnListener) {
        boolean isExternalStorageManager = false;
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {   //  the "All files access permission" function have started from Android 11(SDK 30)
            isExternalStorageManager = isGetManageExternalStoragePermission();
            if (!isExternalStorageManager) {
                QBU_DialogManagerV2.showMessageDialog2(activity, activity.getString(R.string.str_note), activity.getString(R.string.need_manage_external_storage_permission_message, activity.getString(R.string.appName)), false, "",
                        null,
                        activity.getString(R.string.str_ok),
                        getScopeStoragePermissionPositiveBtnClickListener(activity),
                        activity.getString(R.string.cancel),
                        null);
            }
        } else {
            isExternalStorageManager = true;
        }
        return isExternalStorageManager;
    }

    public static DialogInterface.OnClickListener getScopeStoragePermissionPositiveBtnClickListener(final Activity activity) {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    // The Settings action constant is read by reflection. On SDK levels without
                    // it, the exception is printed and nothing is launched.
                    Field field = Settings.class.getField("ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION");
                    if (field != null) {
                        Uri uri = Uri.parse("package:com.zendavel.qsyncpro");
                        String action = (String) field.get(null);
                        Intent intent = new Intent(action, uri);
                        // The result returns to the activity under
                        // REQUEST_CODE_MANAGE_EXTERNAL_STORAGE, where
                        // isGetManageExternalStoragePermission can be checked again.
                        activity.startActivityForResult(intent, REQUEST_CODE_MANAGE_EXTERNAL_STORAGE);
                    }
                } catch (NoSuchFieldException | IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
        };
    }
}
