package com.lanmetro.common.library.sdcard;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import androidx.core.content.FileProvider;

import com.lanmetro.debugtools.DebugLog;

import java.io.File;
import java.util.List;

/**
 * URIs for local files handed to other apps. A file is shared as a content URI of the app's file
 * provider (authority "&lt;package&gt;.qcl.fileprovider", paths resource xml/qcl_file_paths,
 * which maps the whole file system under "root"), with read and write access granted on the
 * intent; {@link #getPath(Uri)} turns such a URI back into the file path.
 */
public class QCL_Uri {
    private static final String TAG = "QCL_Uri - ";

    private static final String AUTHORITY_SUFFIX = ".qcl.fileprovider";
    private static final String ROOT_PATH_NAME = "root";

    /**
     * A shareable URI of the file; the access grant is added to the intent when one is given.
     * Without a registered provider the plain file URI is returned.
     */
    public static Uri fromFile(File file, Context context, Intent intent) {
        if (file == null) {
            return null;
        }
        if (context == null) {
            return Uri.fromFile(file);
        }
        try {
            Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + AUTHORITY_SUFFIX, file);
            if (intent != null) {
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }
            return uri;
        } catch (IllegalArgumentException e) {
            DebugLog.log(TAG + "no file provider for " + file + ": " + e);
            return Uri.fromFile(file);
        }
    }

    /**
     * Parses a link; a "file://" link is turned into a shareable URI as in
     * {@link #fromFile(File, Context, Intent)}.
     */
    public static Uri parse(String link, Context context, Intent intent) {
        if (link == null) {
            return null;
        }
        Uri uri = Uri.parse(link);
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme()) && uri.getPath() != null) {
            return fromFile(new File(uri.getPath()), context, intent);
        }
        return uri;
    }

    /**
     * True for a URI made by {@link #fromFile(File, Context, Intent)}.
     */
    public static boolean isPermissionUri(Uri uri) {
        if (uri == null || !ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())
                || uri.getAuthority() == null || !uri.getAuthority().endsWith(AUTHORITY_SUFFIX)) {
            return false;
        }
        List<String> segments = uri.getPathSegments();
        return segments.size() > 1 && ROOT_PATH_NAME.equals(segments.get(0));
    }

    /**
     * The file path of a URI made by fromFile or of a file URI; for other URIs their path part.
     */
    public static String getPath(Uri uri) {
        if (uri == null) {
            return null;
        }
        if (isPermissionUri(uri)) {
            List<String> segments = uri.getPathSegments();
            StringBuilder path = new StringBuilder();
            for (String segment : segments.subList(1, segments.size())) {
                path.append('/').append(segment);
            }
            return path.toString();
        }
        return uri.getPath();
    }

    /**
     * Display name and size (as text, "" when unknown) of a document another app handed over;
     * null when it cannot be read.
     */
    public static String[] getFileInfoFromContentUri(Activity activity, Uri uri) {
        if (activity == null || uri == null) {
            return null;
        }
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            File file = new File(uri.getPath());
            return new String[]{file.getName(), String.valueOf(file.length())};
        }
        Cursor cursor = null;
        try {
            cursor = activity.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
                String name = nameIndex >= 0 ? cursor.getString(nameIndex) : null;
                String size = sizeIndex >= 0 && !cursor.isNull(sizeIndex) ? String.valueOf(cursor.getLong(sizeIndex)) : "";
                return new String[]{name, size};
            }
        } catch (Exception e) {
            DebugLog.log(TAG + "cannot read " + uri + ": " + e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }
}
