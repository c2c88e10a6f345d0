package com.zendavel.qsyncpro.common.broadcastreceiver;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;

import com.lanmetro.debugtools.DebugLog;

/**
 * Watches the media store for new photos and videos (the camera writes them there, often before a
 * file observer of the folder sees them) and reports the file path of each one added.
 */
public class MediaContentObserver extends ContentObserver {

    private static final String TAG = "MediaContentObserver - ";

    /** Hears the path of a photo or video the media store got. */
    public interface ObserverCallback {
        void onReceive(String filePath);
    }

    private static final Uri[] WATCHED_URIS = {
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            MediaStore.Video.Media.EXTERNAL_CONTENT_URI
    };

    private final Context mContext;
    private final ObserverCallback mCallback;
    private boolean mRegistered = false;

    /** The handler's thread runs the callbacks. */
    public MediaContentObserver(Handler handler, Context context, ObserverCallback callback) {
        super(handler);
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        mCallback = callback;
    }

    public synchronized void registerObserver() {
        if (mRegistered) {
            return;
        }
        for (Uri uri : WATCHED_URIS) {
            mContext.getContentResolver().registerContentObserver(uri, true, this);
        }
        mRegistered = true;
    }

    public synchronized void unregisterObserver() {
        if (!mRegistered) {
            return;
        }
        mContext.getContentResolver().unregisterContentObserver(this);
        mRegistered = false;
    }

    @Override
    public void onChange(boolean selfChange) {
        onChange(selfChange, null);
    }

    @Override
    public void onChange(boolean selfChange, Uri uri) {
        if (mCallback == null) {
            return;
        }
        String path = queryPath(uri);
        if (path != null) {
            mCallback.onReceive(path);
        }
    }

    /**
     * The file path of the changed row; without a row id, the path of the newest row of the
     * table (or of the images when the table is unknown).
     */
    private String queryPath(Uri uri) {
        Uri table = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        String selection = null;
        String[] selectionArgs = null;
        if (uri != null) {
            String id = uri.getLastPathSegment();
            if (id != null && id.matches("\\d+")) {
                selection = MediaStore.MediaColumns._ID + "=?";
                selectionArgs = new String[]{id};
            }
            if (uri.toString().startsWith(MediaStore.Video.Media.EXTERNAL_CONTENT_URI.toString())) {
                table = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            }
        }
        Cursor cursor = null;
        try {
            cursor = mContext.getContentResolver().query(table, new String[]{MediaStore.MediaColumns.DATA},
                    selection, selectionArgs, MediaStore.MediaColumns.DATE_ADDED + " DESC");
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        } catch (Exception e) {
            DebugLog.log(TAG + "cannot read " + uri + ": " + e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }
}
