package com.zendavel.chromecast;

/**
 * Stand-in for the maker's cast library (not rebuilt): the media item handed to a cast device,
 * as the app fills it (title, file URL, mime type, cover image URL).
 */
public class CastMediaItem {

    private String mTitle = "";
    private String mFileUrl = "";
    private String mMimeaType = "";
    private String mImageUrl = "";

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getFileUrl() {
        return mFileUrl;
    }

    public void setFileUrl(String fileUrl) {
        mFileUrl = fileUrl;
    }

    public String getMimeaType() {
        return mMimeaType;
    }

    public void setMimeaType(String mimeType) {
        mMimeaType = mimeType;
    }

    public String getImageUrl() {
        return mImageUrl;
    }

    public void setImageUrl(String imageUrl) {
        mImageUrl = imageUrl;
    }
}
