package com.zendavel.qsyncpro.globalsettings;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import com.zendavel.qsyncpro.R;
import com.zendavel.qsyncpro.common.SystemConfig;
import com.zendavel.qsyncpro.serverlogin.ChoosePhotoAutoUploadServer;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.sdcard.QCL_File;
import com.lanmetro.common.library.sdcard.QCL_SAFFunc;
import com.lanmetro.debugtools.DebugLog;

/**
 * Choosing a local folder that may lie on removable storage, where writing needs a folder access
 * grant of the Storage Access Framework: the grant is asked with the system folder picker (request
 * 100 while a sync folder is chosen, 101 while a folder is added) and kept across restarts. The
 * pages that ask hand their results here (shouldSetDocumentFolderPermission,
 * doRequestCodeChooseDocumentFolder, identifyUserSelectFolderPermission).
 */
public class ChooseFolderWithPermission {
    private static final String TAG = "ChooseFolderWithPermission - ";
    private static final int REQUEST_CODE_CHOOSE_SYNC_FOLDER = 100;
    private static final int REQUEST_CODE_ADD_FOLDER = 101;

    /** Told the local folder the user chose, with the dialog's add-folder action. */
    public interface IChooseFolderCallback {
        void onChooseFolderResult(String localPath, View.OnClickListener listener);
    }

    /** The folder the running grant request is for. */
    private static String sPermissionChooseFolder = "";
    /** The add-folder action to run again once its grant is given. */
    private static View.OnClickListener sAddFolderListener = null;
    /** The chosen sync folder waits for its grant before the NAS is chosen for it. */
    private static boolean sServerChoicePending = false;

    /** Chooses a local folder only: the callback gets it (after asking for a grant if it needs one). */
    public static void gotoChooseFolderSyncDirectory(Activity activity, QCL_Server server, IChooseFolderCallback callback) {
        gotoChooseFolderSyncDirectory(true, activity, server, null, callback);
    }

    /**
     * Chooses the local folder to sync, starting in the download folder of the preferences
     * ("download_folder_path"). The callback gets the folder. Unless onlyChooseFolder, the NAS to
     * sync it with is chosen next (ChoosePhotoAutoUploadServer, "FolderSync"), once the folder has
     * the grant it needs.
     */
    public static void gotoChooseFolderSyncDirectory(final boolean onlyChooseFolder, final Activity activity, final QCL_Server server,
                                                     SharedPreferences preferences, final IChooseFolderCallback callback) {
        if (activity == null) {
            return;
        }
        String startFolder = SystemConfig.getDownloadPath(activity);
        if (preferences != null) {
            startFolder = preferences.getString("download_folder_path", startFolder);
        }
        ChooseSDCardSubFolderDialog.show(activity, startFolder, SystemConfig.getDefaultDownloadPath(activity),
                new ChooseSDCardSubFolderDialog.OnChooseFolderDialogListener() {
                    @Override
                    public void onChooseFolder(String folderPath, View.OnClickListener clickListener) {
                        if (callback != null) {
                            callback.onChooseFolderResult(folderPath, clickListener);
                        }
                        QCL_File folder = new QCL_File(activity, folderPath);
                        if (folder.shouldGetPermission() && folder.getPermissionInfo() == null) {
                            sServerChoicePending = !onlyChooseFolder;
                            showChooseDocumentFolderForPermission(activity, folderPath, REQUEST_CODE_CHOOSE_SYNC_FOLDER);
                        } else if (!onlyChooseFolder) {
                            chooseFolderSyncServer(activity, folderPath, server);
                        }
                    }
                }, ChooseSDCardSubFolderDialog.TYPE_FOLDER_SYNC);
    }

    /** Opens the NAS choice for syncing the local folder. */
    private static void chooseFolderSyncServer(Activity activity, String folderPath, QCL_Server server) {
        Intent intent = ChoosePhotoAutoUploadServer.createIntent(activity);
        intent.putExtra("chooseFrom", "FolderSync");
        intent.putExtra("chooseFolder", folderPath);
        intent.putExtra("server", server);
        activity.startActivity(intent);
    }

    /** Asks the grant for the folder with request code 100 (choosing a sync folder). */
    public static void showChooseDocumentFolderForPermission(Activity activity, String folderPath) {
        showChooseDocumentFolderForPermission(activity, folderPath, REQUEST_CODE_CHOOSE_SYNC_FOLDER);
    }

    /**
     * Opens the system folder picker, where the user picks the folder (or one above it) to grant
     * access to; the result comes to the activity with requestCode.
     */
    public static void showChooseDocumentFolderForPermission(Activity activity, String folderPath, int requestCode) {
        if (activity == null) {
            return;
        }
        sPermissionChooseFolder = folderPath != null ? folderPath : "";
        Toast.makeText(activity, activity.getString(R.string.choose_folder_to_allow_access, sPermissionChooseFolder), Toast.LENGTH_LONG).show();
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        try {
            activity.startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            DebugLog.log(TAG + e);
        }
    }

    /**
     * Keeps the access the user granted with the folder picker (requests 100 and 101). True when
     * a grant was kept.
     */
    public static boolean shouldSetDocumentFolderPermission(Activity activity, int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE_CHOOSE_SYNC_FOLDER && requestCode != REQUEST_CODE_ADD_FOLDER) {
            return false;
        }
        if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
            return false;
        }
        QCL_SAFFunc.setDocumentFolderPermission(activity, data.getData());
        return true;
    }

    /**
     * The end of choosing a sync folder that needed a grant (request 100): a refused picker leaves
     * it unfinished; a grant that covers chooseFolder goes on to the NAS choice when one waits.
     */
    public static void doRequestCodeChooseDocumentFolder(Activity activity, String chooseFolder, QCL_Server server,
                                                         int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE_CHOOSE_SYNC_FOLDER) {
            return;
        }
        boolean serverChoicePending = sServerChoicePending;
        sServerChoicePending = false;
        if (resultCode != Activity.RESULT_OK) {
            Toast.makeText(activity, R.string.setting_incomplete, Toast.LENGTH_LONG).show();
            return;
        }
        if (chooseFolder == null || chooseFolder.isEmpty()) {
            return;
        }
        if (identifyUserSelectFolderPermission(activity, chooseFolder, requestCode, resultCode, data) && serverChoicePending) {
            chooseFolderSyncServer(activity, chooseFolder, server);
        }
    }

    /**
     * True when the picker's result grants access to the folder (the picked folder is the folder
     * or holds it); the grant is then kept. Else the user is told the pick does not cover it.
     */
    public static boolean identifyUserSelectFolderPermission(Activity activity, String folderPath, int requestCode, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null || folderPath == null) {
            return false;
        }
        Uri treeUri = data.getData();
        String pickedPath = QCL_SAFFunc.getAbsolutePath(activity, treeUri, true);
        if (pickedPath != null && isSameOrUnder(folderPath, pickedPath)) {
            QCL_SAFFunc.setDocumentFolderPermission(activity, treeUri);
            return true;
        }
        DebugLog.log(TAG + "picked " + pickedPath + " does not cover " + folderPath);
        Toast.makeText(activity, activity.getString(R.string.choose_folder_to_allow_access, folderPath), Toast.LENGTH_LONG).show();
        return false;
    }

    static boolean isSameOrUnder(String path, String root) {
        String cleanPath = trimSeparator(path);
        String cleanRoot = trimSeparator(root);
        return cleanPath.equals(cleanRoot) || cleanPath.startsWith(cleanRoot + "/");
    }

    private static String trimSeparator(String path) {
        String result = path;
        while (result.length() > 1 && result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    /** The folder the last grant request was for. */
    public static String getPermissionChooseFolder() {
        return sPermissionChooseFolder;
    }

    public static void setAddFolderListener(View.OnClickListener listener) {
        sAddFolderListener = listener;
    }

    public static View.OnClickListener getAddFolderListener() {
        return sAddFolderListener;
    }
}
