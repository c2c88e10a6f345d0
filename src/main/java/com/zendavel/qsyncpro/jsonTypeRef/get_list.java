package com.zendavel.qsyncpro.jsonTypeRef;

import com.lanmetro.debugtools.DebugLog;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;

/**
 * The NAS's folder list (func=get_list): {"status":1,"total":n,"datas":[{"filename","isfolder",
 * "filesize","epochmt"}...]}, read by ListController.JSONParser.
 */
public class get_list {

    /**
     * Writes NAS folder items into a list file of the sync engine, one line an item, like a
     * listing of "ls": the kind (D folder, F file), the size in bytes, the modify time in seconds
     * and the full NAS path (a folder's ending with "/"), separated by tabs:
     * "F\t35\t1700000000\t/Public/sync/a.txt". Lines are appended to what the file holds.
     */
    public static class WriteItemToFormatlsCommand {
        private static final String TAG = "WriteItemToFormatlsCommand - ";

        private final String mListFile;
        private BufferedWriter mWriter = null;

        public WriteItemToFormatlsCommand(String listFile) {
            mListFile = listFile;
        }

        /** Appends one item; false when the file cannot be written. */
        public boolean write(String fullPath, boolean isFolder, long size, long mtimeSeconds) {
            try {
                if (mWriter == null) {
                    mWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(mListFile, true), StandardCharsets.UTF_8));
                }
                mWriter.write(line(fullPath, isFolder, size, mtimeSeconds));
                mWriter.newLine();
                return true;
            } catch (IOException e) {
                DebugLog.log(TAG + "cannot write " + mListFile + ": " + e);
                return false;
            }
        }

        public void close() {
            if (mWriter != null) {
                try {
                    mWriter.close();
                } catch (IOException e) {
                    DebugLog.log(TAG + "cannot close " + mListFile + ": " + e);
                }
                mWriter = null;
            }
        }

        /**
         * Appends the line of an empty folder (size and time 0), so that a folder with nothing in
         * it is in the list too.
         */
        public static void createEmptyMetadataFile(String listFile, String folderPath) {
            WriteItemToFormatlsCommand writer = new WriteItemToFormatlsCommand(listFile);
            String path = folderPath == null ? "/" : folderPath;
            writer.write(path.endsWith("/") ? path : path + "/", true, 0, 0);
            writer.close();
        }

        private static String line(String fullPath, boolean isFolder, long size, long mtimeSeconds) {
            return (isFolder ? "D" : "F") + "\t" + (isFolder ? 0 : size) + "\t" + mtimeSeconds + "\t" + fullPath;
        }
    }
}
