/*
 * Lists mounted storage volumes and maps between document URIs of the external storage provider
 * and absolute file paths, then creates, deletes, renames and writes files on removable storage
 * through a persisted tree grant. getStorageInfo finds the volume roots, and getAbsolutePath turns
 * a document id of the form "volume:relative" into a path by matching the volume id against those
 * roots. findPermission picks the innermost persisted writable tree that covers a path, and
 * getDocumentUri maps a path back into that tree so that createDocument, delete, rename and
 * openOutputStream can address it. Nothing is cached: each lookup queries the volumes and the
 * persisted grants again.
 */
package com.lanmetro.common.library.sdcard;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.UriPermission;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.DocumentsContract;

import com.lanmetro.debugtools.DebugLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Storage volumes, and file work on removable storage through the Storage Access Framework
 * (document trees the user granted with ACTION_OPEN_DOCUMENT_TREE).
 */
public class QCL_SAFFunc {
    private static final String TAG = "QCL_SAFFunc - ";

    /**
     * Only URIs of this authority are mapped to paths; getAbsolutePath returns null for any other
     * authority.
     */
    private static final String EXTERNAL_STORAGE_AUTHORITY = "com.android.externalstorage.documents";
    /**
     * The provider's volume id for primary storage; it is compared ignoring case.
     */
    private static final String PRIMARY_VOLUME_ID = "primary";
    /**
     * Marker that splits an app folder path on a secondary volume into that volume's root.
     */
    private static final String APP_DATA_DIR = "/Android/data/";

    /**
     * Lists the mounted volumes, the primary storage first. The list is a new, modifiable one;
     * it is empty for a null context.
     */
    public static List<QCL_StorageInfo> getStorageInfo(Context context) {
        ArrayList<QCL_StorageInfo> storageInfoList = new ArrayList<>();
        if (context == null) {
            return storageInfoList;
        }
        // Primary storage is listed only when mounted read-write or read-only; otherwise the list
        // may start with a secondary volume.
        String primaryState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(primaryState) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(primaryState)) {
            // When the emulation check throws, primary storage counts as emulated, through the
            // default of true.
            storageInfoList.add(new QCL_StorageInfo(getInternalStorageRoot(), null, "",
                    QCL_StorageInfo.StorageType.Internal, isEmulated(Environment.getExternalStorageDirectory(), true)));
        }

        // Secondary volumes are found through the app's own folder on each of them,
        // e.g. /storage/1234-5678/Android/data/<package>/files.
        File[] appDirs = context.getExternalFilesDirs(null);
        StorageManager storageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        // The loop starts at 1 because index 0 of getExternalFilesDirs is the primary storage,
        // which is already handled above.
        for (int i = 1; appDirs != null && i < appDirs.length; i++) {
            File appDir = appDirs[i];
            if (appDir == null) {
                // Not mounted.
                continue;
            }
            String path = appDir.getAbsolutePath();
            int index = path.indexOf(APP_DATA_DIR);
            // A result of -1 (no marker) or 0 (marker at the very start, so no root) skips the
            // entry.
            if (index <= 0) {
                continue;
            }
            // For example, "/storage/1234-5678/Android/data/pkg/files" gives the root
            // "/storage/1234-5678".
            String root = path.substring(0, index);
            String uuid = null;
            String description = "";
            // getStorageVolume(File) exists only from API 24, so older versions go straight to the
            // fallback below.
            if (storageManager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                StorageVolume volume = storageManager.getStorageVolume(appDir);
                if (volume != null) {
                    uuid = volume.getUuid();
                    String volumeDescription = volume.getDescription(context);
                    description = volumeDescription != null ? volumeDescription : "";
                }
            }
            if (uuid == null) {
                // The fallback takes the root's last path part, "1234-5678" in the example above,
                // which is what getAbsolutePath compares with a URI's volume id.
                uuid = new File(root).getName();
            }
            // No public API names the bus, so a volume described as USB counts as a USB drive.
            boolean isUsb = description.toLowerCase(Locale.US).contains("usb");
            storageInfoList.add(new QCL_StorageInfo(root, uuid, isUsb ? "usb" : "sd",
                    isUsb ? QCL_StorageInfo.StorageType.USB : QCL_StorageInfo.StorageType.ExternalSD,
                    isEmulated(appDir, false)));
        }
        return storageInfoList;
    }

    private static boolean isEmulated(File path, boolean defaultValue) {
        try {
            // Environment.isExternalStorageEmulated(File) throws when the path is on no known
            // volume; the caller's default is used then.
            return Environment.isExternalStorageEmulated(path);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * Root of the primary shared storage, e.g. "/storage/emulated/0".
     */
    public static String getInternalStorageRoot() {
        File root = Environment.getExternalStorageDirectory();
        return root != null ? root.getAbsolutePath() : null;
    }

    /**
     * Absolute path of a document (isTreeUri false) or document tree (isTreeUri true) of the
     * external storage provider, e.g. tree "1234-5678:Music" gives "/storage/1234-5678/Music".
     * Null when the URI is of another provider or its volume is not mounted.
     */
    public static String getAbsolutePath(Activity activity, Uri uri, boolean isTreeUri) {
        return getAbsolutePath((Context) activity, uri, isTreeUri);
    }

    static String getAbsolutePath(Context context, Uri uri, boolean isTreeUri) {
        if (context == null || uri == null || !EXTERNAL_STORAGE_AUTHORITY.equals(uri.getAuthority())) {
            return null;
        }
        String documentId;
        try {
            documentId = isTreeUri ? DocumentsContract.getTreeDocumentId(uri) : DocumentsContract.getDocumentId(uri);
        } catch (IllegalArgumentException e) {
            DebugLog.log(TAG + "not a document uri: " + uri);
            return null;
        }
        // The id "1234-5678:Music/Rock" splits into volumeId "1234-5678" and relativePath
        // "Music/Rock"; an id without a colon names a whole volume.
        int colon = documentId.indexOf(':');
        String volumeId = colon >= 0 ? documentId.substring(0, colon) : documentId;
        String relativePath = colon >= 0 ? documentId.substring(colon + 1) : "";

        String root = null;
        if (PRIMARY_VOLUME_ID.equalsIgnoreCase(volumeId)) {
            root = getInternalStorageRoot();
        } else {
            for (QCL_StorageInfo storageInfo : getStorageInfo(context)) {
                // The primary entry has a null UUID, so it never matches here; primary ids are
                // handled by the branch above.
                if (volumeId.equalsIgnoreCase(storageInfo.mUUID)) {
                    root = storageInfo.mAbsolutePath;
                    break;
                }
            }
        }
        if (root == null) {
            return null;
        }
        // Trailing slashes are removed so that a tree id such as "X:Music/" yields ".../Music" and
        // not ".../Music/".
        while (relativePath.endsWith("/")) {
            relativePath = relativePath.substring(0, relativePath.length() - 1);
        }
        return relativePath.isEmpty() ? root : root + "/" + relativePath;
    }

    /**
     * Keeps the read and write access the user granted to a document tree across restarts.
     */
    public static void setDocumentFolderPermission(Activity activity, Uri treeUri) {
        if (activity == null || treeUri == null) {
            return;
        }
        try {
            // The call throws SecurityException when the URI was not granted as persistable; that
            // is only logged, so callers get no sign of the failure.
            activity.getContentResolver().takePersistableUriPermission(treeUri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            DebugLog.log(TAG + "permission kept for " + getAbsolutePath(activity, treeUri, true));
        } catch (SecurityException e) {
            DebugLog.log(TAG + "permission not granted for " + treeUri + ": " + e);
        }
    }

    /**
     * The granted document tree that holds the path (the innermost one), or null.
     */
    static QCL_ExternalStoragePermissionInfo findPermission(Context context, String path) {
        if (context == null || path == null) {
            return null;
        }
        QCL_ExternalStoragePermissionInfo found = null;
        for (UriPermission permission : context.getContentResolver().getPersistedUriPermissions()) {
            Uri uri = permission.getUri();
            // Read-only grants and single-document grants are skipped, because the file operations
            // need a writable tree.
            if (!permission.isWritePermission() || !isTreeUri(uri)) {
                continue;
            }
            String root = getAbsolutePath(context, uri, true);
            // The longer root wins. With grants for "/storage/X" and "/storage/X/Music", the path
            // "/storage/X/Music/a.mp3" takes the Music grant; between roots of equal length, the
            // first one found is kept.
            if (root != null && isSameOrUnder(path, root)
                    && (found == null || root.length() > found.mRootPath.length())) {
                found = new QCL_ExternalStoragePermissionInfo(uri, root);
            }
        }
        return found;
    }

    private static boolean isTreeUri(Uri uri) {
        List<String> segments = uri.getPathSegments();
        // A tree URI's path looks like "/tree/<id>/...", so it has at least two segments and the
        // first one is "tree".
        return segments.size() >= 2 && "tree".equals(segments.get(0));
    }

    static boolean isSameOrUnder(String path, String root) {
        String cleanPath = trimSeparator(path);
        String cleanRoot = trimSeparator(root);
        // Appending "/" to the root stops "/storage/X/Musicals" from counting as under
        // "/storage/X/Music". Paths are compared as text, with no canonicalisation.
        return cleanPath.equals(cleanRoot) || cleanPath.startsWith(cleanRoot + "/");
    }

    private static String trimSeparator(String path) {
        String result = path;
        // The length check keeps "/" itself from becoming an empty string.
        while (result.length() > 1 && result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    /** The document URI of a path inside a granted tree. */
    static Uri getDocumentUri(QCL_ExternalStoragePermissionInfo info, String path) {
        String treeDocumentId = DocumentsContract.getTreeDocumentId(info.mTreeUri);
        // The path must already be the root or under it, as callers check; the substring then
        // drops the root. With root "/storage/X/Music" and tree id "X:Music", the path
        // "/storage/X/Music/Rock/a.mp3" gives "Rock/a.mp3" and so the id "X:Music/Rock/a.mp3".
        String relativePath = trimSeparator(path).substring(trimSeparator(info.mRootPath).length());
        while (relativePath.startsWith("/")) {
            relativePath = relativePath.substring(1);
        }
        String documentId = treeDocumentId;
        if (!relativePath.isEmpty()) {
            // A volume-root tree id such as "X:" takes the relative path with no slash, for
            // example "X:Rock".
            documentId = treeDocumentId.endsWith(":") ? treeDocumentId + relativePath : treeDocumentId + "/" + relativePath;
        }
        return DocumentsContract.buildDocumentUriUsingTree(info.mTreeUri, documentId);
    }

    /** Creates one folder whose parent exists. */
    static boolean createDirectory(Context context, QCL_ExternalStoragePermissionInfo info, File dir) {
        return createDocument(context, info, dir, DocumentsContract.Document.MIME_TYPE_DIR) != null;
    }

    private static Uri createDocument(Context context, QCL_ExternalStoragePermissionInfo info, File file, String mimeType) {
        File parent = file.getParentFile();
        // The parent must lie inside the tree, so the tree root itself cannot be created through
        // the grant.
        if (parent == null || !isSameOrUnder(parent.getPath(), info.mRootPath)) {
            return null;
        }
        try {
            // The new document is created in the parent's document, so the parent must already
            // exist; mkdirs in QCL_File creates folders top-down for that reason.
            return DocumentsContract.createDocument(context.getContentResolver(), getDocumentUri(info, parent.getPath()), mimeType, file.getName());
        } catch (Exception e) {
            DebugLog.log(TAG + "create failed: " + file + ": " + e);
            return null;
        }
    }

    static boolean delete(Context context, QCL_ExternalStoragePermissionInfo info, File file) {
        try {
            return DocumentsContract.deleteDocument(context.getContentResolver(), getDocumentUri(info, file.getPath()));
        } catch (Exception e) {
            DebugLog.log(TAG + "delete failed: " + file + ": " + e);
            return false;
        }
    }

    static boolean rename(Context context, QCL_ExternalStoragePermissionInfo info, File file, String newName) {
        try {
            // The rename stays inside the same parent folder; the provider returns the new URI,
            // and any non-null result counts as success.
            return DocumentsContract.renameDocument(context.getContentResolver(), getDocumentUri(info, file.getPath()), newName) != null;
        } catch (Exception e) {
            DebugLog.log(TAG + "rename failed: " + file + ": " + e);
            return false;
        }
    }

    /** Opens the file for writing from its start, creating it when missing. */
    static OutputStream openOutputStream(Context context, QCL_ExternalStoragePermissionInfo info, File file, boolean append) throws FileNotFoundException {
        ContentResolver resolver = context.getContentResolver();
        // A missing file is first created as "application/octet-stream" in its existing parent
        // inside the tree.
        Uri uri = file.exists() ? getDocumentUri(info, file.getPath()) : createDocument(context, info, file, "application/octet-stream");
        // Null means the parent is outside the tree or the provider refused to create the file.
        if (uri == null) {
            throw new FileNotFoundException("cannot create " + file);
        }
        // Mode "wa" appends to the existing content, while "wt" truncates it before writing.
        OutputStream outputStream = resolver.openOutputStream(uri, append ? "wa" : "wt");
        if (outputStream == null) {
            throw new FileNotFoundException("cannot open " + file);
        }
        return outputStream;
    }
}
