package com.lanmetro.common.library.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class QCL_PhotoUtil {

    /**
     * Decodes the image file scaled down by the largest power of two that keeps it at least
     * minWidth by minHeight pixels, to save memory. Null when the file is not an image.
     */
    public static Bitmap decodeImageBitmap(String path, int minWidth, int minHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        int sampleSize = 1;
        if (minWidth > 0 && minHeight > 0) {
            while (options.outWidth / (sampleSize * 2) >= minWidth && options.outHeight / (sampleSize * 2) >= minHeight) {
                sampleSize *= 2;
            }
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeFile(path, options);
    }
}
