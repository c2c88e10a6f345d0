package org.talraren.util;

import com.lanmetro.common.library.util.QCL_FileSizeConvert;

import java.io.File;

/**
 * Size text and folder sizes for callers without a Context. The logic lives in
 * QCL_FileSizeConvert; these methods only forward to it, so both give the same results.
 */
public class FileSizeConvert {

    /**
     * The size as text with 1024-based units, e.g. 1536 gives "1.5 KB" (QCL_FileSizeConvert
     * reads no Context for this).
     */
    public static String convertToStringRepresentation(long size) {
        return QCL_FileSizeConvert.convertToStringRepresentation(null, size);
    }

    /**
     * Bytes of the file, or of all files in the folder and its sub-folders; 0 when it is missing.
     */
    public static long getFileSize(File file) {
        return QCL_FileSizeConvert.getFileListSize(file);
    }
}
