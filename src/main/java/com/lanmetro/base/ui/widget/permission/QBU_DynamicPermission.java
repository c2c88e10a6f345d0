package com.lanmetro.base.ui.widget.permission;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;

/**
 * Asks the user for runtime permissions named by the library's permission codes and reports the
 * outcome to a QBU_DynamicPermissionCallback.
 * <p>
 * Codes: 200 storage (read, and write below Android 11), 130 camera. An unknown code is never
 * granted.
 * <p>
 * On a FragmentActivity the request runs through a small headless fragment, so the result comes
 * back here without the activity forwarding anything; on other activities the activity must pass
 * its onRequestPermissionsResult on to {@link #onRequestPermissionsResult}.
 */
public class QBU_DynamicPermission {
    private static final String TAG = "QBU_DynamicPermission - ";

    private static final int PERMISSION_CODE_STORAGE = 200;
    private static final int PERMISSION_CODE_CAMERA = 130;

    /** Request code of the system permission request (16 bits, as fragments require). */
    private static final int REQUEST_CODE_PERMISSION = 0x5142;
    private static final String REQUEST_FRAGMENT_TAG = "QBU_DynamicPermission.request";

    private Activity mActivity = null;
    private Fragment mFragment = null;
    private QBU_DynamicPermissionCallback mCallback = null;
    /** Codes of the request waiting for the user's answer; null when none is pending. */
    private ArrayList<Integer> mPendingCodes = null;

    /**
     * For {@link #hasPermission} only.
     */
    public QBU_DynamicPermission() {
    }

    public QBU_DynamicPermission(Activity activity, QBU_DynamicPermissionCallback callback) {
        mActivity = activity;
        mCallback = callback;
    }

    /**
     * The request is made on the fragment's activity, which must be attached when checking.
     */
    public QBU_DynamicPermission(Fragment fragment, QBU_DynamicPermissionCallback callback) {
        mFragment = fragment;
        mCallback = callback;
    }

    /**
     * True when every Android permission behind the code is granted.
     */
    public boolean hasPermission(Context context, int permissionCode) {
        String[] permissions = getAndroidPermissions(permissionCode);
        if (context == null || permissions == null) {
            return false;
        }
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public void checkPermission(int permissionCode) {
        ArrayList<Integer> codes = new ArrayList<>();
        codes.add(permissionCode);
        checkPermission(codes);
    }

    /**
     * Reports at once when every code is already granted (or when there is no activity to ask
     * from: then all missing codes are denied); otherwise asks the user for the missing ones.
     */
    public void checkPermission(ArrayList<Integer> permissionCodes) {
        Activity activity = getActivity();
        ArrayList<Integer> missing = new ArrayList<>();
        ArrayList<String> toRequest = new ArrayList<>();
        if (permissionCodes != null) {
            for (Integer code : permissionCodes) {
                if (code == null || missing.contains(code) || hasPermission(activity, code)) {
                    continue;
                }
                missing.add(code);
                String[] permissions = getAndroidPermissions(code);
                if (permissions != null) {
                    for (String permission : permissions) {
                        if (!toRequest.contains(permission)) {
                            toRequest.add(permission);
                        }
                    }
                }
            }
        }
        if (missing.isEmpty()) {
            notifyResult(missing);
            return;
        }
        if (activity == null || toRequest.isEmpty()) {
            DebugLog.log(TAG + "cannot request " + missing + ", activity: " + activity);
            notifyResult(missing);
            return;
        }
        mPendingCodes = missing;
        String[] permissions = toRequest.toArray(new String[0]);
        if (activity instanceof FragmentActivity) {
            FragmentManager fm = ((FragmentActivity) activity).getSupportFragmentManager();
            PermissionRequestFragment fragment = new PermissionRequestFragment();
            fragment.mPermission = this;
            fm.beginTransaction().add(fragment, REQUEST_FRAGMENT_TAG).commitNowAllowingStateLoss();
            fragment.requestPermissions(permissions, REQUEST_CODE_PERMISSION);
        } else {
            ActivityCompat.requestPermissions(activity, permissions, REQUEST_CODE_PERMISSION);
        }
    }

    /**
     * The system's answer. The codes asked for are checked again, so a dismissed request (empty
     * results) counts as denied. Other request codes are ignored.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQUEST_CODE_PERMISSION || mPendingCodes == null) {
            return;
        }
        ArrayList<Integer> codes = mPendingCodes;
        mPendingCodes = null;
        Activity activity = getActivity();
        ArrayList<Integer> denied = new ArrayList<>();
        for (Integer code : codes) {
            if (!hasPermission(activity, code)) {
                denied.add(code);
            }
        }
        notifyResult(denied);
    }

    private void notifyResult(ArrayList<Integer> denied) {
        if (mCallback == null) {
            return;
        }
        if (denied.isEmpty()) {
            mCallback.onPermissionsGranted();
        } else {
            mCallback.onPermissionsDenied(denied);
        }
    }

    private Activity getActivity() {
        if (mFragment != null) {
            return mFragment.getActivity();
        }
        return mActivity;
    }

    private static String[] getAndroidPermissions(int permissionCode) {
        switch (permissionCode) {
            case PERMISSION_CODE_STORAGE:
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                    return new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
                }
                return new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
            case PERMISSION_CODE_CAMERA:
                return new String[]{Manifest.permission.CAMERA};
            default:
                return null;
        }
    }

    /**
     * Headless fragment that makes the system request and hands the answer back; it removes itself
     * once answered. After a re-creation it has no owner and only removes itself.
     */
    public static class PermissionRequestFragment extends Fragment {
        QBU_DynamicPermission mPermission = null;

        @Override
        public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
            if (isAdded()) {
                getParentFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            }
            if (mPermission != null) {
                mPermission.onRequestPermissionsResult(requestCode, permissions, grantResults);
                mPermission = null;
            }
        }
    }
}
