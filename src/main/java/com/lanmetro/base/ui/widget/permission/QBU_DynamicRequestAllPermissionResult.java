package com.lanmetro.base.ui.widget.permission;

import java.util.ArrayList;

/**
 * Result of the first check of all the permissions an app needs (QBU_Toolbar.firstCheckAllPermission).
 */
public interface QBU_DynamicRequestAllPermissionResult {

    /**
     * Called once the user has answered; deniedList holds the refused permission codes and is
     * empty when everything is granted.
     */
    void onRequestAllPermissionResult(ArrayList<Integer> deniedList);
}
