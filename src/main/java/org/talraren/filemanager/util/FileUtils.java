package org.talraren.filemanager.util;

import android.media.MediaMetadataRetriever;

import com.lanmetro.debugtools.DebugLog;

import java.io.File;

/**
 * Local file helpers of the file lists and players.
 */
public class FileUtils {

    private static final String TAG = "FileUtils - ";

    /**
     * Returns the extension of a file name with its dot, for example ".pdf" for "report.pdf", or
     * "" when the name has none. Rename appends it to a new name typed without a dot.
     */
    public static String getExtension(String name) {
        if (name == null) {
            return "";
        }
        int dot = name.lastIndexOf('.');
        if (dot < 0 || dot < name.lastIndexOf('/')) {
            return "";
        }
        return name.substring(dot);
    }

    /**
     * Returns the file named name inside the folder path.
     */
    public static File getFile(String path, String name) {
        return new File(path, name);
    }

    /**
     * Returns the play length of a local audio or video file in whole seconds, or 0 when the file
     * cannot be read as media.
     */
    public static int getLocalFileDuration(String filePath) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(filePath);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (duration == null || duration.isEmpty()) {
                return 0;
            }
            return (int) (Long.parseLong(duration) / 1000);
        } catch (Exception e) {
            DebugLog.log(TAG + "getLocalFileDuration " + filePath + ": " + e);
            return 0;
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                DebugLog.log(TAG + e);
            }
        }
    }
}
