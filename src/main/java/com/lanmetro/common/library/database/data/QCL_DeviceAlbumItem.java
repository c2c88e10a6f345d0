package com.lanmetro.common.library.database.data;

/**
 * A photo album of the device (a media store bucket), as a row of the auto-upload album table:
 * display_name, bucket_id and album_id.
 */
public class QCL_DeviceAlbumItem {

    private String bucketId = "";
    private String albumName = "";
    private String albumId = "";

    public void setBucketId(String bucketId) { this.bucketId = bucketId; }
    public void setAlbumName(String albumName) { this.albumName = albumName; }
    public void setAlbumId(String albumId) { this.albumId = albumId; }
}
