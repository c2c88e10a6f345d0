package org.talraren.filemanager;

/**
 * One entry of a scanned local folder: its display name, its size text, its time text and where
 * it is. The comparators in CommonComparator sort by these texts, and the file lists turn each
 * entry into a FileItem.
 */
public class IconifiedText {

    private String mText = "";
    private String mInfo = "";
    private String mTime = "";
    private boolean mIsDirectory = false;
    private String mPath = "";

    /**
     * @param text        the name shown for the entry
     * @param info        the size in bytes as decimal text for a file; may be empty for a folder
     * @param time        the modification time as text
     * @param isDirectory true for a folder
     * @param path        the entry's full path
     */
    public IconifiedText(String text, String info, String time, boolean isDirectory, String path) {
        mText = text;
        mInfo = info;
        mTime = time;
        mIsDirectory = isDirectory;
        mPath = path;
    }

    public String getText() {
        return mText;
    }

    public String getInfo() {
        return mInfo;
    }

    public String getTime() {
        return mTime;
    }

    public boolean isDirectory() {
        return mIsDirectory;
    }

    public String getPath() {
        return mPath;
    }
}
