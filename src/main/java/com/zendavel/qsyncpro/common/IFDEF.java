package com.zendavel.qsyncpro.common;

import com.zendavel.qsyncpro.QsyncApplication;
import com.zendavel.qsyncpro.R;

/**
 * Feature switches. Literal values are compile-time constants inlined into callers, so disabled
 * branches drop out and changing a value requires rebuilding every user.
 */
public interface IFDEF {
    /**
     * Debug-only switches kept apart from release features.
     */
    interface DEBUG_ONLY{
        boolean ENABLE_AUTOSYNC_DEBUG_OPTION = false;
    }

    boolean ENABLE_SELECTED_SYNC_FOLDER = false;
    boolean ENABLE_CHECK_APP_UPDATE = true;
    /**
     * Follows SystemConfig.SYSTEM_DEBUG_MODE rather than a literal.
     */
    boolean SHOW_INITIAL_SETUP_MENU_OPTION= SystemConfig.SYSTEM_DEBUG_MODE;
    boolean ENABLE_EDIT_NAS = true;
    boolean ENABLE_MIGRATE_NAS = false;
    /**
     * When the sdcard root path has been converted to SAF, use SAF to choose a sdcard root.
     */
    boolean SAF_CHOOSE_SD_ROOT = true;
    boolean ENABLE_FOLDER_SYNC_SELECT_SUB_FOLDER = true;
    boolean ENABLE_SHOW_CASE = true;
    boolean ENABLE_MULTIPART_UPLOAD = false;
    boolean ENABLE_SINGLE_LOGIN_NAS = true;
    boolean ENABLE_SMART_DELETE = true;
    boolean ENABLE_SMART_DELETE_CENTER_UI = true;
    boolean ENABLE_AUTO_PHOTO_UPLOAD = false;
    boolean OFFLINE_BROWSING_SINGLE_LAYER = true;
    boolean ENABLE_RESCAN_EACH_FOLDER_PAIR = true; //Rescan pair when folder exist
    boolean ENABLE_GET_QSYNC_LOG_WITH_MULTIPLE_SHARE_FOLDER = true;
    boolean ENABLE_SYNC_FAB = false; //Move sync button from toolbar to FAB view
    boolean ENABLE_SUPPORT_SINGLE_LOGIN_QID = true; // Support SINGLE Login Authentication : QID
    boolean ENABLE_TUTK_POWER_SAVE = true; //Disconnect while app is not foreground
    boolean ENABLE_FOLDER_STATUS_OK_UNTIL_TASK_COMPLETE = false;
    boolean ENABLE_TEAMFOLDER_CAN_SET_AS_SUB_FOLDER = true;
    boolean ENABLE_AIRPLAY_DLNA = false;
    boolean ENABLE_STREAM_TO = false;
    boolean ENABLE_FORCE_REMEMBER_LOGIN_PASSWD = true;
    boolean ENABLE_GET_METADATA_WHEN_TRANSFER_LIMIT = true;
    boolean ENABLE_OVERVIEW_NAS_PROFILE_MODIFY = false;
    boolean ENABLE_RESCAN_FOLDERSYNC = false;
    boolean ENABLE_FOLDERSYNC_FRAGMENT_ITEM_SHOW_SUB_ICON = false;
    boolean ENABLE_CGI_SUPPORT_SUB_FOLDER = true;
    boolean ENABLE_SET_PARENT_FOLDER_DISABLE_OFFLINE = false;
    boolean ENABLE_SET_PARENT_FOLDER_ENABLE_OFFLINE = false;
    boolean ENABLE_EXEC_FULL_SCAN_WHEN_INSERT_DIFF_SDCARD = true;

    boolean ENABLE_SYNC_METHOD = true;
    boolean ENABLE_CAYIN_VIDEO_TRANSCODE = true;
    boolean ENABLE_SEND_EVENT_ON_BAD_FILE_OBSERVER = true;
    boolean ENABLE_HBS_CHECK = true; //HBS3 Sync party app
    boolean ENABLE_CHECK_LARGE_FILES_IN_ONE_FOLDER = false;
    /**
     * Gates showBatteryOptimizeDialog; while false, that method shows nothing.
     */
    boolean ENABLE_WHITE_LIST_OF_BATTERY_OPTIMIZE = false; //to white list Q Sync to shutdown battery optimize
    /**
     * Read from resources once, when the interface initializes; QsyncApplication.mAppContext must
     * already be set. Only "true", in any case, gives true.
     */
    boolean ENABLE_MANAGE_EXTERNAL_STORAGE = Boolean.valueOf(QsyncApplication.mAppContext.getString(R.string.MANAGE_EXTERNAL_STORAGE));
}
