package com.lanmetro.common.library.sdcard;

import org.apache.commons.io.FileExistsException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copy, move, create and delete for {@link QCL_File}s, with the same rules and exceptions as
 * commons-io's FileUtils, writing through a Storage Access Framework grant where the path needs
 * one. Copies keep the last-modified time where the storage allows it.
 */
public class QCL_FileUtils {
    private static final String TAG = "QCL_FileUtils - ";

    private static final int BUFFER_SIZE = 64 * 1024;

    /**
     * Creates the folder and its missing parents.
     *
     * @throws IOException when a file of that name is in the way or the folder cannot be made
     */
    public static void forceMkdir(QCL_File directory) throws IOException {
        if (directory.exists()) {
            if (!directory.isDirectory()) {
                throw new IOException(TAG + directory + " exists and is not a directory");
            }
            return;
        }
        if (!directory.mkdirs() && !directory.isDirectory()) {
            throw new IOException(TAG + "cannot create directory " + directory);
        }
    }

    /**
     * Deletes a file, or a folder with everything in it.
     *
     * @throws FileNotFoundException when it does not exist
     * @throws IOException           when something cannot be deleted
     */
    public static void forceDelete(QCL_File file) throws IOException {
        if (!file.exists()) {
            throw new FileNotFoundException(TAG + file + " does not exist");
        }
        if (file.isDirectory()) {
            String[] names = file.list();
            if (names != null) {
                for (String name : names) {
                    forceDelete(child(file, name));
                }
            }
        }
        if (!file.delete()) {
            throw new IOException(TAG + "cannot delete " + file);
        }
    }

    /**
     * Copies a file onto destFile, replacing it, and creates destFile's folder if needed.
     */
    public static void copyFile(QCL_File srcFile, QCL_File destFile) throws IOException {
        if (!srcFile.exists()) {
            throw new FileNotFoundException(TAG + srcFile + " does not exist");
        }
        if (srcFile.isDirectory()) {
            throw new IOException(TAG + srcFile + " is a directory");
        }
        if (srcFile.getCanonicalPath().equals(destFile.getCanonicalPath())) {
            throw new IOException(TAG + srcFile + " and " + destFile + " are the same");
        }
        if (destFile.isDirectory()) {
            throw new IOException(TAG + destFile + " is a directory");
        }
        QCL_File parent = destFile.getParentFile();
        if (parent != null) {
            forceMkdir(parent);
        }
        InputStream in = new FileInputStream(srcFile);
        try {
            OutputStream out = destFile.getOutputStream(false);
            try {
                byte[] buffer = new byte[BUFFER_SIZE];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
        if (srcFile.length() != destFile.length()) {
            throw new IOException(TAG + "copy of " + srcFile + " to " + destFile + " is incomplete");
        }
        destFile.setLastModified(srcFile.lastModified());
    }

    /**
     * Copies a folder's content into destDir (created if needed), replacing files of the same
     * names.
     */
    public static void copyDirectory(QCL_File srcDir, QCL_File destDir) throws IOException {
        if (!srcDir.exists()) {
            throw new FileNotFoundException(TAG + srcDir + " does not exist");
        }
        if (!srcDir.isDirectory()) {
            throw new IOException(TAG + srcDir + " is not a directory");
        }
        String srcPath = srcDir.getCanonicalPath();
        String destPath = destDir.getCanonicalPath();
        if (srcPath.equals(destPath) || destPath.startsWith(srcPath + File.separator)) {
            throw new IOException(TAG + "cannot copy " + srcDir + " into itself (" + destDir + ")");
        }
        forceMkdir(destDir);
        String[] names = srcDir.list();
        if (names == null) {
            throw new IOException(TAG + "cannot list " + srcDir);
        }
        for (String name : names) {
            QCL_File src = child(srcDir, name);
            QCL_File dest = child(destDir, name);
            if (src.isDirectory()) {
                copyDirectory(src, dest);
            } else {
                copyFile(src, dest);
            }
        }
        destDir.setLastModified(srcDir.lastModified());
    }

    /**
     * Moves a file to destFile, by renaming where possible, otherwise by copying and deleting.
     *
     * @throws FileExistsException when destFile exists
     */
    public static void moveFile(QCL_File srcFile, QCL_File destFile) throws IOException {
        if (!srcFile.exists()) {
            throw new FileNotFoundException(TAG + srcFile + " does not exist");
        }
        if (srcFile.isDirectory()) {
            throw new IOException(TAG + srcFile + " is a directory");
        }
        if (destFile.exists()) {
            throw new FileExistsException(TAG + destFile + " already exists");
        }
        if (destFile.isDirectory()) {
            throw new IOException(TAG + destFile + " is a directory");
        }
        if (!srcFile.renameTo(destFile)) {
            copyFile(srcFile, destFile);
            if (!srcFile.delete()) {
                destFile.delete();
                throw new IOException(TAG + "cannot delete " + srcFile + " after copying it to " + destFile);
            }
        }
    }

    /**
     * Moves a folder to destDir, by renaming where possible, otherwise by copying and deleting.
     *
     * @throws FileExistsException when destDir exists
     */
    public static void moveDirectory(QCL_File srcDir, QCL_File destDir) throws IOException {
        if (!srcDir.exists()) {
            throw new FileNotFoundException(TAG + srcDir + " does not exist");
        }
        if (!srcDir.isDirectory()) {
            throw new IOException(TAG + srcDir + " is not a directory");
        }
        if (destDir.exists()) {
            throw new FileExistsException(TAG + destDir + " already exists");
        }
        if (!srcDir.renameTo(destDir)) {
            copyDirectory(srcDir, destDir);
            forceDelete(srcDir);
        }
    }

    /**
     * Moves a file into destDir, keeping its name.
     *
     * @param createDestDir create destDir when it is missing
     */
    public static void moveFileToDirectory(QCL_File srcFile, QCL_File destDir, boolean createDestDir) throws IOException {
        prepareDestDir(destDir, createDestDir);
        moveFile(srcFile, child(destDir, srcFile.getName()));
    }

    /**
     * Moves a folder into destDir, keeping its name.
     *
     * @param createDestDir create destDir when it is missing
     */
    public static void moveDirectoryToDirectory(QCL_File srcDir, QCL_File destDir, boolean createDestDir) throws IOException {
        prepareDestDir(destDir, createDestDir);
        moveDirectory(srcDir, child(destDir, srcDir.getName()));
    }

    private static void prepareDestDir(QCL_File destDir, boolean createDestDir) throws IOException {
        if (!destDir.exists() && createDestDir) {
            forceMkdir(destDir);
        }
        if (!destDir.exists()) {
            throw new FileNotFoundException(TAG + destDir + " does not exist");
        }
        if (!destDir.isDirectory()) {
            throw new IOException(TAG + destDir + " is not a directory");
        }
    }

    private static QCL_File child(QCL_File dir, String name) {
        return new QCL_File(dir.getContext(), dir.getPath(), name);
    }
}
