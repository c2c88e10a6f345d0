package com.zendavel.qsyncpro.nasfilelist;

import android.database.Cursor;
import android.provider.MediaStore;

import com.zendavel.qsyncpro.R;

import java.io.File;
import java.util.ArrayList;

/**
 * Uploads photos of the device's gallery (the media store's images, newest first) to the NAS
 * folder the file list shows, as UploadFilesActivity does with files.
 */
public class UploadPhotoGalleryActivity extends UploadFilesActivity {

    @Override
    protected int getTitleResId() {
        return R.string.select_dialog_upload_photo;
    }

    /** The gallery's photos that exist as files; the folder is not used. */
    @Override
    protected ArrayList<File> loadEntries(File folder) {
        ArrayList<File> photos = new ArrayList<>();
        String[] projection = {MediaStore.Images.Media.DATA};
        try (Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection,
                null, null, MediaStore.Images.Media.DATE_MODIFIED + " DESC")) {
            while (cursor != null && cursor.moveToNext()) {
                String path = cursor.getString(0);
                if (path != null && new File(path).isFile()) {
                    photos.add(new File(path));
                }
            }
        }
        return photos;
    }

    /** The photo list has no folders to go up from. */
    @Override
    public void onBackPressed() {
        finish();
    }
}
