package com.lanmetro.base.ui.widget.permission;

import java.util.ArrayList;

/**
 * Result of a permission check made through QBU_DynamicPermission. Exactly one of the two methods
 * is called once per check, on the main thread.
 */
public interface QBU_DynamicPermissionCallback {

    /**
     * Every requested permission code is granted (also when all of them already were).
     */
    void onPermissionsGranted();

    /**
     * At least one code was refused; the list holds the refused permission codes.
     */
    void onPermissionsDenied(ArrayList<Integer> deniedList);
}
