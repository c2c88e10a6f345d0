package org.talraren.filemanager.util;

import java.util.HashMap;
import java.util.Locale;

/**
 * MIME types by file extension, as MimeTypeParser reads them from R.xml.mimetypes.
 */
public class MimeTypes {

    private final HashMap<String, String> mMimeTypes = new HashMap<String, String>();

    /**
     * Adds or replaces the type of an extension; a leading dot and the case are ignored.
     */
    void put(String extension, String mimeType) {
        mMimeTypes.put(normalize(extension), mimeType);
    }

    /**
     * Returns the MIME type for the extension of a file name or path, ignoring case; for example
     * "IMG_01.JPG" gives "image/jpeg". Returns null when the name is null, has no extension, or
     * the extension is not in the table.
     */
    public String getMimeType(String filename) {
        if (filename == null) {
            return null;
        }
        int dot = filename.lastIndexOf('.');
        int separator = filename.lastIndexOf('/');
        if (dot < 0 || dot < separator || dot == filename.length() - 1) {
            return null;
        }
        return mMimeTypes.get(normalize(filename.substring(dot + 1)));
    }

    private static String normalize(String extension) {
        String ext = extension.trim().toLowerCase(Locale.ROOT);
        return ext.startsWith(".") ? ext.substring(1) : ext;
    }
}
