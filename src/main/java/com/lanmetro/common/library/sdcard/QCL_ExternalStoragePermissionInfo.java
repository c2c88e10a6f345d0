package com.lanmetro.common.library.sdcard;

import android.net.Uri;

/**
 * A folder tree on removable storage that the user granted write access to through the Storage
 * Access Framework: the persisted tree URI and the folder's absolute path.
 */
public class QCL_ExternalStoragePermissionInfo {
    final Uri mTreeUri;
    final String mRootPath;

    QCL_ExternalStoragePermissionInfo(Uri treeUri, String rootPath) {
        mTreeUri = treeUri;
        mRootPath = rootPath;
    }
}
