package com.lanmetro.common.library.sdcard;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A local file that may live on removable storage. Such storage is written only through a folder
 * tree the user granted with the Storage Access Framework: when the path needs it
 * ({@link #shouldGetPermission()}) and a grant covers it ({@link #getPermissionInfo()}),
 * mkdir, mkdirs, delete and renameTo go through that grant; reading works as for any file.
 */
public class QCL_File extends File {
    private final Context mContext;

    public QCL_File(Context context, String path) {
        super(path);
        mContext = context != null && context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public QCL_File(Activity activity, String path) {
        this((Context) activity, path);
    }

    public QCL_File(Context context, String parent, String name) {
        super(parent, name);
        mContext = context != null && context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * True when the path is on removable storage outside the app's own folder there, and the app
     * has no access to all files, so writing needs a Storage Access Framework grant.
     */
    public boolean shouldGetPermission() {
        if (mContext == null) {
            return false;
        }
        String path = getAbsolutePath();
        for (QCL_StorageInfo storageInfo : QCL_SAFFunc.getStorageInfo(mContext)) {
            if (storageInfo.mStorageType != QCL_StorageInfo.StorageType.Internal
                    && QCL_SAFFunc.isSameOrUnder(path, storageInfo.mAbsolutePath)) {
                String appDir = storageInfo.mAbsolutePath + "/Android/data/" + mContext.getPackageName();
                if (QCL_SAFFunc.isSameOrUnder(path, appDir)) {
                    return false;
                }
                return Build.VERSION.SDK_INT < Build.VERSION_CODES.R || !Environment.isExternalStorageManager();
            }
        }
        return false;
    }

    /**
     * The granted folder tree that holds this file, or null when none does.
     */
    public QCL_ExternalStoragePermissionInfo getPermissionInfo() {
        return QCL_SAFFunc.findPermission(mContext, getAbsolutePath());
    }

    /**
     * 1 when the file exists and can be read; -1 when that cannot be told (the file or its folder
     * cannot be read, or its storage is not mounted); 0 when it does not exist.
     */
    public int existsAndPermission() {
        if (exists()) {
            return canRead() ? 1 : -1;
        }
        String state = null;
        try {
            state = Environment.getExternalStorageState(this);
        } catch (Exception e) {
            // Not on shared storage.
        }
        if (state != null && !Environment.MEDIA_UNKNOWN.equals(state)
                && !Environment.MEDIA_MOUNTED.equals(state) && !Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            return -1;
        }
        File parent = getParentFile();
        if (parent != null && parent.exists() && !parent.canRead()) {
            return -1;
        }
        return 0;
    }

    @Override
    public QCL_File getParentFile() {
        String parent = getParent();
        return parent == null ? null : new QCL_File(mContext, parent);
    }

    @Override
    public boolean mkdir() {
        QCL_ExternalStoragePermissionInfo info = getGrant();
        if (info == null) {
            return super.mkdir();
        }
        return !exists() && QCL_SAFFunc.createDirectory(mContext, info, this);
    }

    @Override
    public boolean mkdirs() {
        QCL_ExternalStoragePermissionInfo info = getGrant();
        if (info == null) {
            return super.mkdirs();
        }
        if (exists()) {
            return false;
        }
        // Create the missing folders from the top down.
        List<File> missing = new ArrayList<>();
        for (File dir = getAbsoluteFile(); dir != null && !dir.exists(); dir = dir.getParentFile()) {
            missing.add(0, dir);
        }
        for (File dir : missing) {
            if (!QCL_SAFFunc.createDirectory(mContext, info, dir)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean delete() {
        QCL_ExternalStoragePermissionInfo info = getGrant();
        if (info == null) {
            return super.delete();
        }
        return exists() && QCL_SAFFunc.delete(mContext, info, this);
    }

    /**
     * Through a grant, only a rename inside the same folder is possible; a move elsewhere returns
     * false (QCL_FileUtils then copies and deletes).
     */
    @Override
    public boolean renameTo(File dest) {
        QCL_ExternalStoragePermissionInfo info = getGrant();
        if (info == null) {
            return super.renameTo(dest);
        }
        File parent = getAbsoluteFile().getParentFile();
        File destParent = dest.getAbsoluteFile().getParentFile();
        if (parent == null || !parent.equals(destParent) || dest.exists()) {
            return false;
        }
        return QCL_SAFFunc.rename(mContext, info, this, dest.getName());
    }

    /** Opens the file for writing (at its end when append), through the grant where one is needed. */
    public OutputStream getOutputStream(boolean append) throws FileNotFoundException {
        QCL_ExternalStoragePermissionInfo info = getGrant();
        if (info == null) {
            return new FileOutputStream(this, append);
        }
        return QCL_SAFFunc.openOutputStream(mContext, info, this, append);
    }

    Context getContext() {
        return mContext;
    }

    /** The grant to write through, or null when the path is written directly. */
    private QCL_ExternalStoragePermissionInfo getGrant() {
        return shouldGetPermission() ? getPermissionInfo() : null;
    }
}
